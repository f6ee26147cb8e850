/*
 * Edits an annotation's foreground and background colours, each held only as the background of its
 * swatch panel. The colour setters write a swatch and the colour getters read it back. The
 * selected radio decides which swatch the Change button's chooser edits. resetRadio moves the
 * choice back to foreground.
 */
package com.quanelix.common.components.annotationdialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The colour part of the annotation properties: a foreground and a background colour. The radio
 * buttons pick which one the "Change..." button edits; a narrow swatch beside each shows its colour,
 * so the labels read in full in the dialog's narrow bounds.
 */
public class ColorFrame extends JPanel {

    private JRadioButton foreRadio = new JRadioButton("Foreground");
    private JRadioButton backRadio = new JRadioButton("Background");
    private JPanel foreSwatch = new JPanel();
    private JPanel backSwatch = new JPanel();
    private JButton changeButton = new JButton("Change...");

    public ColorFrame() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder("Color"));
        // Grouped so that selecting one radio deselects the other, which is the state the Change
        // handler reads.
        ButtonGroup group = new ButtonGroup();
        group.add(foreRadio);
        group.add(backRadio);
        foreSwatch.setBorder(BorderFactory.createLineBorder(Color.black));
        backSwatch.setBorder(BorderFactory.createLineBorder(Color.black));
        foreSwatch.setPreferredSize(new Dimension(30, 20));
        backSwatch.setPreferredSize(new Dimension(30, 20));
        // gridx is left RELATIVE, so each add with the same gridy goes into the next column: radio
        // then swatch in rows 0 and 1, and the button alone in row 2.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.gridy = 0;
        add(foreRadio, c);
        add(foreSwatch, c);
        c.gridy = 1;
        add(backRadio, c);
        add(backSwatch, c);
        c.gridy = 2;
        add(changeButton, c);
        changeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any state other than background being selected edits the foreground swatch.
                JPanel swatch = backRadio.isSelected() ? backSwatch : foreSwatch;
                // The chooser opens on the swatch's current colour; cancelling returns null and
                // leaves the swatch as it was.
                Color chosen = JColorChooser.showDialog(ColorFrame.this, "Color", swatch.getBackground());
                if (chosen != null) {
                    swatch.setBackground(chosen);
                }
            }
        });
        // Done last, so the panel starts with the foreground chosen.
        resetRadio();
    }

    /** Selects the foreground colour for editing. */
    public void resetRadio() {
        foreRadio.setSelected(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disables both radios and the button; the swatches keep their colours.
        super.setEnabled(enabled);
        setForegroundEnabled(enabled);
        setBackgroundEnabled(enabled);
        changeButton.setEnabled(enabled);
    }

    public void setForegroundEnabled(boolean enabled) {
        foreRadio.setEnabled(enabled);
    }

    public void setBackgroundEnabled(boolean enabled) {
        backRadio.setEnabled(enabled);
    }

    /**
     * Each component must be 0 to 255; java.awt.Color throws IllegalArgumentException otherwise,
     * e.g. for 256.
     */
    public void setForeColor(int red, int green, int blue) {
        foreSwatch.setBackground(new Color(red, green, blue));
    }

    public void setBackColor(int red, int green, int blue) {
        backSwatch.setBackground(new Color(red, green, blue));
    }

    /**
     * Returns whatever the swatch shows, so before any set call this is the panel's look-and-feel
     * default background.
     */
    public Color getForeColor() {
        return foreSwatch.getBackground();
    }

    public Color getBackColor() {
        return backSwatch.getBackground();
    }
}
