package com.quanelix.common.components;

import javax.swing.JPanel;

/**
 * This can be used to display a collection of notes.
 *
 */

public abstract class DocumentNotesPanel extends JPanel {

   /**
    * Subclasses supply refresh, single-note removal and clearing of all notes.
    */
   abstract public void update();

   abstract public void deleteNote(Note note);

   abstract public void clearAllNotes();

}
