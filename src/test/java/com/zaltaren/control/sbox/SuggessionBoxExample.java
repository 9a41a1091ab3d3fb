/*
 * Opens a window with four SuggessionBox instances over one fruit list, each under a label naming
 * the settings it was built with, so each mode can be tried by typing and compared side by side.
 */
package com.zaltaren.control.sbox;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** A window to try SuggessionBox by hand: mvn -q test-compile exec:java */
public class SuggessionBoxExample extends Application {

    @Override public void start(Stage stage) {
        // The mixed capitals and lower-case first letters show how the box orders entries and
        // matches them regardless of case.
        ObservableList<String> fruits = FXCollections.observableArrayList(
            "Banana", "apricot", "Apple", "Avocado", "Cherry", "cranberry", "Grape", "grapefruit", "Lemon", "Mango");

        SuggessionBox plain = new SuggessionBox(fruits);

        SuggessionBox strict = new SuggessionBox(fruits);
        strict.setStrict(true);

        SuggessionBox strictFirst = new SuggessionBox(fruits);
        strictFirst.setStrict(true);
        strictFirst.setSelect_first(true);

        // Built empty and filled afterwards with setData, to try that path beside the list
        // constructor used above.
        SuggessionBox filled = new SuggessionBox();
        filled.setData(fruits);
        filled.setSelection(true);
        filled.setBackSpaceListAll(true);

        VBox root = new VBox(6,
            new Label("Plain (list constructor)"), plain,
            new Label("setStrict(true)"), strict,
            new Label("setStrict(true), setSelect_first(true)"), strictFirst,
            new Label("No-arg constructor, setData, setSelection(true), setBackSpaceListAll(true)"), filled);
        root.setPadding(new Insets(12));
        stage.setTitle("SuggessionBox example");
        stage.setScene(new Scene(root, 560, 320));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
