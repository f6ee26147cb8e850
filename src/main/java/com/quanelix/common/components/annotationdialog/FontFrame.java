/*
 * Edits a font face and size for an annotation. The face comes from an editable list of installed
 * families, and the size from a bounded spinner.
 */
package com.quanelix.common.components.annotationdialog;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The font part of the annotation properties: face and size.
 */
public class FontFrame extends JPanel {

    /**
     * Filled once, at construction, with the installed font family names.
     */
    private JComboBox<String> faceBox = new JComboBox<String>(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    private JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(12, 1, 999, 1));

    public FontFrame() {
        setLayout(new FlowLayout(FlowLayout.LEFT));
        setBorder(BorderFactory.createTitledBorder("Font"));
        // editable, so a face that is not installed can still be shown and kept
        faceBox.setEditable(true);
        // Sizes the box by this sample text rather than by the longest installed name.
        faceBox.setPrototypeDisplayValue("Times New Roman");
        add(faceBox);
        add(sizeSpinner);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // super.setEnabled does not reach child components, so each one is set here.
        for (Component child : getComponents()) {
            child.setEnabled(enabled);
        }
    }

    public void setFontFace(String face) {
        faceBox.setSelectedItem(face);
    }

    public String getFontFace() {
        // Because the box is editable, this can be text the user typed, not only a listed family.
        return (String) faceBox.getSelectedItem();
    }

    public void setFontSize(int size) {
        sizeSpinner.setValue(size);
    }

    public int getFontSize() {
        // The spinner model holds a Number; intValue drops any fraction.
        return ((Number) sizeSpinner.getValue()).intValue();
    }
}
