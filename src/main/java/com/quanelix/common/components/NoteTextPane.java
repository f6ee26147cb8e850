/*
 * Shows one note's text in a pane that starts disabled and read-only, with black disabled text,
 * and switches between viewing and editing. Entering edit mode makes it editable, opaque, white
 * and focused. Leaving edit mode writes the pane's text back into the Note, which marks an
 * unmodified note as edited only when the text changed.
 */
package com.quanelix.common.components;

import com.quanelix.common.utils.ComponentUtils;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.JTextPane;

/**
 * This represents the sub component of the SingleNotePanel that will display the
 * text of the note.
 *
 */

public class NoteTextPane extends JTextPane implements KeyListener {

   private Note mNote;

   private SingleNotePanel parentPanel;

   public NoteTextPane(Note pNote, MouseListener rightClickListener, SingleNotePanel pParentPanel) {
      mNote = pNote;
      parentPanel = pParentPanel;
      setText(mNote.getText());
      setDisabledTextColor(Color.BLACK);
      setEnabled(false);
      addMouseListener(rightClickListener);
      // The parent panel also gets this pane's mouse events, so it must be a MouseListener.
      addMouseListener(pParentPanel);
      addKeyListener(this);
   }

   public void enterEnabledMode() {
      setEditable(true);
      setOpaque(true);
      setEnabled(true);
      setBackground(Color.white);
      requestFocus();
   }

   public void enterDisabledMode() {
      setOpaque(false);
      setEnabled(false);
      mNote.setText(getText());
   }

   public void setTextEntryMode(boolean pFlag) {
      if (pFlag)
         enterEnabledMode();
      else
         enterDisabledMode();
   }

   public void keyPressed(KeyEvent keyEvent) {
      int modifiers = keyEvent.getModifiers();
      if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER &&
          ComponentUtils.hasControl(modifiers)) {
         // Ctrl+Enter ends editing through the parent panel rather than by switching this pane
         // directly.
         parentPanel.setTextEntryMode(false);
      }
   }

   public void keyReleased(KeyEvent keyEvent) {
   }

   public void keyTyped(KeyEvent keyEvent) {
   }
}
