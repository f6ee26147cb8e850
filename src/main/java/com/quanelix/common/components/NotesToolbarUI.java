/*
 * Toolbar UI for NotesToolbar that docks only where a docking constraint exists and floats in a
 * resizable titled JFrame.
 */
package com.quanelix.common.components;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;

public class NotesToolbarUI extends VerticalFlexSnapToolbarUI {
   public boolean canDock(Component c, Point p) {
      // A null point never docks.
      boolean retVal = p != null && getDockingConstraint(c, p) != null;

      return retVal;
   }

   protected boolean isFloatingFrameResizable() {
      return true;
   }

   protected RootPaneContainer createFloatingWindow(JToolBar toolbar) {
      // The cast throws ClassCastException unless the toolbar is a NotesToolbar.
      NotesToolbar notesToolbar = (NotesToolbar) toolbar;
      JFrame frame = new JFrame(toolbar.getName());
      frame.setResizable(isFloatingFrameResizable());
      WindowListener windowListener = createFrameListener();
      frame.addWindowListener(windowListener);
      return frame;
   }
}
