package com.quanelix.common.components;

public class NotesToolbar extends VerticalSnowJToolbar {

   public String locationBeforeHiding;

   /**
    * Creates the toolbar with the given tag and installs a NotesToolbarUI.
    **/
   public NotesToolbar(String tag) {
      // Replaces the UI after super so docking and floating follow NotesToolbarUI.
      super(tag);
      NotesToolbarUI ui = new NotesToolbarUI();
      setUI(ui);
   }
}
