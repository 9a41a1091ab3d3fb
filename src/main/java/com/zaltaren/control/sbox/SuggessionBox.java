/*
 * A text field that shows a popup list of suggestions drawn from a list of strings, matched
 * case-insensitively by prefix against the typed text. A key-typed filter reacts to Enter, Tab and
 * Escape right away, and defers other keys with Platform.runLater so the list is rebuilt from the
 * text after the keystroke is applied. In strict mode, the text listener reverts edits that match
 * no entry, and losing focus clears the text or replaces it. In selection mode, highlighting a
 * suggestion puts its text in the field and selects the completed tail.
 */
package com.zaltaren.control.sbox;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;

public class SuggessionBox extends TextField{
   
    private ListView listview;
    private Popup popup; 
    private  ObservableList<String> data=FXCollections.observableArrayList();
    private boolean STRICT=false;
    private boolean SELECTION=false;
    private boolean SELECT_FIRST=false;  //in strict mode, replace unmatched text with the first suggestion when focus is lost
    private boolean BCK_LIST_ALL=false; 
    
    /**
     * Typed text saved when list highlighting starts; its length marks where the selected
     * completion begins.
     */
    private String OLD_TEXT="";
    public SuggessionBox(ObservableList<String> data)
    {
    this.data=data; 
    // Sorts the caller's list in place, so the caller sees the reordering; setData keeps whatever
    // order it is given.
    FXCollections.sort(this.data);
    init();
    }
    
    public SuggessionBox()
    {
    FXCollections.sort(data);
    init();
    }   

    /**
     * Forces the user to select item from the list. If STRICT is true user can only enter items from
     * the list.
     * @param STRICT 
     */
    public void setStrict(boolean STRICT) {
        this.STRICT = STRICT;
    }

    public void setSelection(boolean SELECTION) {
        this.SELECTION = SELECTION;
    }
    
    public void setData(ObservableList<String> data) {
        this.data = data;
    }

    public void setSelect_first(boolean SELECT_FIRST) {
        this.SELECT_FIRST = SELECT_FIRST;
    }   

    public void setBackSpaceListAll(boolean BCK_LIST_ALL) {
        this.BCK_LIST_ALL = BCK_LIST_ALL;
    }     
       
      
    private void init()
    {
       listview= new ListView();
       popup= new Popup();
       popup.setAutoHide(true);
       popup.getContent().add(listview);
       listen();
    }       
    
    private void hidePopup()
    {
      popup.hide();    
    }
    
    private void showPopup()
    {
      // Places the popup just below the field in screen coordinates: field bounds in parent, plus
      // parent position in scene, scene offset in window and window position. For example, field
      // maxY 35, parent scene y 40, scene y 30 and window y 100 give y 205.
      listview.setPrefWidth(getWidth());
      Parent parent = getParent();
      Bounds childBounds = getBoundsInParent();
      Bounds parentBounds = parent.localToScene(parent.getBoundsInLocal());
      double layoutX = childBounds.getMinX() + parentBounds.getMinX() + parent.getScene().getX() + parent.getScene().getWindow().getX();
      double layoutY = childBounds.getMaxY() + parentBounds.getMinY() + parent.getScene().getY() + parent.getScene().getWindow().getY();
      popup.show(this, layoutX,layoutY);
      // Clears the selection so no highlight carries over from the last time the popup was open.
      listview.getSelectionModel().clearSelection();
    }  
    
    private void select_List_item()
    {
      Object item=listview.getSelectionModel().getSelectedItem();      
      if(item!=null)
      {
       setText(item.toString());
       requestFocus(); 
       requestLayout();
       end();
       hidePopup();
      }      
    }
    
    private ObservableList getSuggestedList()
    {
       ObservableList list=FXCollections.observableArrayList();

       String compare=getText().toLowerCase();       
       
       // Empty text yields an empty list, which makes change_list hide the popup. Otherwise "ap"
       // matches "Apple" and "apricot".
       if(!compare.equals(""))
       {
        for(Object dat:data) 
        {
           String str=dat.toString().toLowerCase();
           if(str.startsWith(compare))
           {
            list.add(dat);
           } 
        }
       } 
       return list;
    }

    private void change_list() {
        if (isEditable()) {           
            listview.setItems(getSuggestedList());
            listview.getSelectionModel().clearSelection();
            // Rebuilds the suggestion list a second time to get its size.
            if (getSuggestedList().size() > 0) {
               // Width and position are only set when the popup opens, so an open popup stays
               // where it was while the items change.
               if (!popup.isShowing()) {showPopup();}                
            } else {
                hidePopup();
            }
        }
    } 
    
    private void back_list(){
     if(isEditable())
     {       
      // Shows every entry, not a filtered list.
      listview.setItems(data);
      listview.getSelectionModel().clearSelection();
           if (data.size() > 0) {
               if (!popup.isShowing()) {showPopup();}                
            } else {
                hidePopup();
            }       
     }
    }
    
    private void strict_field(String old,String newText)
    {
        if(!check_startswith(newText))
         {
          // Empty text is always allowed so the field can be cleared. With data {"Red","Rose"},
          // typing "x" after "R" gives "Rx", which matches nothing and is reset to "R".
          if(!newText.equals("")){setText(old);} 
         } 
    }
   
    private boolean check_startswith(String newText)
    { 
      for(String str:data)
      {
       if(str.toLowerCase().startsWith(newText.toLowerCase()))
       {return true;}
      }
     return false;
    }
    
    private boolean check_contains(String newText)
    { 
      for(String str:data)
      {
       if(str.toLowerCase().startsWith(newText.toLowerCase()))
       {return true;}
      }
     return false;
    }    

    
    private void set_focuslost()
    {
          // The contains test is exact and case-sensitive, so "red" is not accepted for "Red". The
          // first list item may come from the full list if back_list filled it last.
          if(!data.contains(getText()) && STRICT==true)
         {
             if(SELECT_FIRST)
             {
                if(listview.getItems().size()>0 && getText().length()>0)
                {
                 Object item=listview.getItems().get(0);
                 if(item!=null)
                 {setText(item.toString());}
                 else
                 {setText("");}
                }
                else
                {setText("");}                  
             }
             else
             {
              setText("");
             }
         }
         hidePopup(); 
    }
    
    private void listen()
    {    
    this.textProperty().addListener(new ChangeListener<String>() { 
               @Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                   if(STRICT)
                   {strict_field(oldValue,newValue);} 
               }
    });    
    
    this.focusedProperty().addListener(new ChangeListener<Boolean>(){ 
               @Override public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
               // A change from true means focus was lost.
               if(oldValue)  
                 {set_focuslost();}   
               } 
    });
    
    this.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>(){
        @Override public void handle(KeyEvent event) { 
        // KEY_TYPED characters use control codes here: 13 is Enter, 9 is Tab, 27 is Escape and 8
        // is Backspace.
        char c=event.getCharacter().charAt(0);        
        if(c==13)           //enter
        {
         select_List_item();
        }
        else if(c==9 || c==27) //tab or esc
        {         
         hidePopup();
        }
        else
        {
            // Filters run before the field applies the key, so the list work is posted to run
            // afterwards, when getText returns the updated text.
            if(check_bck_space(c))
            {
                 Platform.runLater(new Runnable(){
                 public void run() {back_list();}
                 }); 
            }
            else
            {
                 Platform.runLater(new Runnable() { 
                 public void run() {change_list(); } 
                 });
            }          
        }          
     }
    });      
    
    listview.itemsProperty().addListener(new ChangeListener(){
              public void changed(ObservableValue observable,Object oldValue,Object newValue)
              {                  
               // Each row is allowed 25 pixels, and the height is capped at 150 above six items;
               // for example, four items give 100.
               if(listview.getItems().size()>6)
               {listview.setPrefHeight(150);}
               else
               {listview.setPrefHeight(listview.getItems().size()*25);}               
              }              
    });
        
    listview.setOnMouseClicked(new EventHandler<MouseEvent>(){
              @Override public void handle(MouseEvent event) {select_List_item();}           
    });
    
    listview.getSelectionModel().selectedItemProperty().addListener(new ChangeListener(){
              public void changed(ObservableValue observable,Object oldValue,Object newValue)
              { 
                      if(SELECTION)
                      {
                          // A null old value means this is the first highlight since the selection
                          // was cleared, so the text typed so far is saved only then.
                          if(oldValue ==null)
                             {set_old_text();} 
                          if(newValue !=null)
                             {set_new_txt_selection(newValue.toString()); }
                      } 
              }           
    });           
  }

    private boolean check_bck_space(char c) {
     // getText still holds the text from before the deletion, so this is only true when Backspace
     // is pressed in a field that is already empty.
     if(c==8 && getText().length()==0 && BCK_LIST_ALL){return true;}
     return false;
    }
    
    private void set_old_text() {
     OLD_TEXT=getText(); 
    }
    
    private void set_new_txt_selection(String str) {
     setText(str);
     // Selects only the appended part so the next keystroke replaces it. With "ap" typed and
     // "apple" highlighted, characters 2 to 5 ("ple") are selected.
     selectRange(OLD_TEXT.length(),getText().length()); 
    }
}
