package com.quanelix.common.components.base;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base of the dialogs: a JDialog with a standard button size that can centre itself.
 */
public class SnowDialog extends JDialog {

    public static final Dimension STANDARD_BUTTON_SIZE = new Dimension(85, 25);

    public SnowDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
    }

    /** Centres the dialog over its owner, or on the screen when it has none. */
    public void centerLocation() {
        setLocationRelativeTo(getOwner());
    }
}
