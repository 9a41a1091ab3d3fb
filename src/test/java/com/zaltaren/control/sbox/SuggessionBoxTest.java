/*
 * Shows a SuggessionBox beside a second TextField on the TestFX stage, drives it with robot
 * keystrokes and with KEY_TYPED events fired straight at it, and checks its text, caret, selection
 * and suggestion popup. Each test starts by calling show, which swaps in a fresh scene. The
 * helpers wait for queued FX events so that assertions see the settled state. The popup counts as
 * hidden when no Popup is among the showing windows.
 */
package com.zaltaren.control.sbox;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

/** Drives a shown SuggessionBox headless; Enter and Backspace are typed as the desktop types them (shared/NOTES.md). */
@ExtendWith(ApplicationExtension.class)
class SuggessionBoxTest {

    private Stage stage;
    private final FxRobot robot = new FxRobot();
    /**
     * Focus target outside the box, so tests can make the box lose focus.
     */
    private TextField other;

    @Start void start(Stage stage) {
        this.stage = stage;
    }

    private static ObservableList<String> fruits() {
        return FXCollections.observableArrayList(
            "Banana", "apricot", "Apple", "Avocado", "Cherry", "almond", "Acerola", "Anise", "Amla");
    }

    /**
     * Runs on the FX thread and then focuses the box, so robot typing reaches it.
     */
    private SuggessionBox show(SuggessionBox box) {
        robot.interact(() -> {
            other = new TextField();
            stage.setScene(new Scene(new VBox(box, other), 300, 200));
            stage.show();
            box.requestFocus();
        });
        return box;
    }

    private void write(String text) {
        robot.write(text);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Fired at the box directly, not through the robot, so control characters such as Enter, Esc
     * and Tab arrive as typed characters.
     */
    private void typed(SuggessionBox box, String character) {
        robot.interact(() -> box.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, character, "", KeyCode.UNDEFINED, false, false, false, false)));
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * The robot sends the key itself, then a KEY_TYPED carrying the backspace character is fired
     * at the box as well.
     */
    private void backspace(SuggessionBox box) {
        robot.type(KeyCode.BACK_SPACE);
        typed(box, "\b");
    }

    private void down() {
        robot.type(KeyCode.DOWN);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Returns null when no Popup is showing, since Window.getWindows lists only showing windows.
     */
    private static Popup popup() {
        return (Popup) Window.getWindows().stream().filter(w -> w instanceof Popup).findFirst().orElse(null);
    }

    /**
     * The lookup searches every window, so it finds the list inside the popup.
     */
    private ListView<String> list() {
        return robot.lookup(".list-view").queryListView();
    }

    @Test void suggestsSortedCaseInsensitiveMatchesUnderTheBox() {
        SuggessionBox box = show(new SuggessionBox(fruits()));
        write("A");
        // Matching ignores case, but the order is plain String order with capitals first, so
        // almond and apricot come after Avocado.
        assertEquals(List.of("Acerola", "Amla", "Anise", "Apple", "Avocado", "almond", "apricot"), list().getItems());
        // Seven rows give 150 here and two rows give 50 below, so the height is 25 per row but
        // stops short of the 175 that seven rows would need.
        assertEquals(150, list().getPrefHeight());
        Bounds b = box.localToScreen(box.getLayoutBounds());
        // The popup is anchored at the box's bottom-left corner on screen, within 3 pixels.
        assertEquals(b.getMinX(), popup().getAnchorX(), 3);
        assertEquals(b.getMaxY(), popup().getAnchorY(), 3);
        backspace(box);
        assertNull(popup(), "an emptied box hides the popup");
        write("ap");
        assertEquals(List.of("Apple", "apricot"), list().getItems());
        assertEquals(50, list().getPrefHeight());
        write("x");
        assertNull(popup(), "no match hides the popup");
    }

    @Test void enterOrClickPicksTheSelectedRow() {
        SuggessionBox box = show(new SuggessionBox(fruits()));
        write("ap");
        down();
        typed(box, "\r");
        assertEquals("Apple", box.getText());
        // The caret lands at the end of the picked text: Apple has 5 characters, and Avocado has
        // 7.
        assertEquals(5, box.getCaretPosition());
        assertNull(popup());

        robot.interact(box::clear);
        write("av");
        robot.clickOn(robot.lookup(".list-cell").match(LabeledMatchers.hasText("Avocado")).<Node>query());
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Avocado", box.getText());
        assertEquals(7, box.getCaretPosition());
        assertNull(popup());
    }

    @Test void escOrTabClosesThePopup() {
        SuggessionBox box = show(new SuggessionBox(fruits()));
        write("a");
        typed(box, "\u001b");
        assertNull(popup());
        write("p");
        assertNotNull(popup());
        typed(box, "\t");
        assertNull(popup());
    }

    @Test void strictUndoesAnEditNoEntryStartsWithButLetsTheBoxBeCleared() {
        SuggessionBox box = show(new SuggessionBox(fruits()));
        box.setStrict(true);
        // Each character is checked as it is typed: a and aP still begin an entry such as apricot,
        // but aPz does not, so the z is undone.
        write("aPz");
        assertEquals("aP", box.getText());
        robot.interact(box::selectAll);
        backspace(box);
        assertEquals("", box.getText());
    }

    @Test void strictBoxLeftWithoutAnExactEntryIsClearedOrTakesTheFirstSuggestion() {
        SuggessionBox box = show(new SuggessionBox(fruits()));
        box.setStrict(true);
        write("ap");
        // Leaving with ap, which is only a prefix, empties the box, while an exact entry such as
        // Apple is kept.
        robot.interact(other::requestFocus);
        assertEquals("", box.getText());

        robot.interact(box::requestFocus);
        write("Apple");
        robot.interact(other::requestFocus);
        assertEquals("Apple", box.getText());

        // With select_first set, the same prefix is replaced by the first sorted suggestion
        // instead of being cleared.
        robot.interact(() -> { box.clear(); box.setSelect_first(true); box.requestFocus(); });
        write("ap");
        robot.interact(other::requestFocus);
        assertEquals("Apple", box.getText());
    }

    @Test void selectionCompletesAndHighlightsOnlyTheCompletedPart() {
        SuggessionBox box = show(new SuggessionBox(fruits()));
        box.setSelection(true);
        write("ap");
        down();
        assertEquals("Apple", box.getText());
        // Only the completed tail after the typed ap is selected; the second Down keeps that
        // two-character prefix unselected in apricot.
        assertEquals("ple", box.getSelectedText());
        down();
        assertEquals("apricot", box.getText());
        assertEquals("ricot", box.getSelectedText());
    }

    @Test void backspaceOnAnEmptyBoxListsAllOnlyWhenEnabled() {
        SuggessionBox box = show(new SuggessionBox(fruits()));
        // Without setBackSpaceListAll, Backspace in an empty box shows nothing; with it, all 9
        // entries are listed.
        backspace(box);
        assertNull(popup());
        box.setBackSpaceListAll(true);
        backspace(box);
        assertEquals(9, list().getItems().size());
    }

    @Test void listConstructorSortsTheGivenListAndSetDataReplacesTheEntries() {
        ObservableList<String> given = FXCollections.observableArrayList("b", "C", "a");
        new SuggessionBox(given);
        // The constructor sorts the caller's own list in place, in String order where C comes
        // before a.
        assertEquals(List.of("C", "a", "b"), given);

        SuggessionBox box = new SuggessionBox();
        box.setData(FXCollections.observableArrayList("Kiwi", "Kumquat"));
        show(box);
        write("k");
        assertEquals(List.of("Kiwi", "Kumquat"), list().getItems());
    }
}
