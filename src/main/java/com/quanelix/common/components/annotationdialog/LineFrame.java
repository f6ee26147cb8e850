/*
 * Edits a line width for an annotation with a spinner that starts at 1 and allows 0 to 99.
 */
package com.quanelix.common.components.annotationdialog;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The line part of the annotation properties: the line width.
 */
public class LineFrame extends JPanel {

    private JLabel widthLabel = new JLabel("Width");
    private JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(1, 0, 99, 1));

    public LineFrame() {
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        setBorder(BorderFactory.createTitledBorder("Line"));
        add(widthLabel);
        add(widthSpinner);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // super.setEnabled does not reach child components, so the label and spinner are set here.
        widthLabel.setEnabled(enabled);
        widthSpinner.setEnabled(enabled);
    }

    public void setLineSize(int size) {
        widthSpinner.setValue(size);
    }

    public int getLineSize() {
        // The spinner model holds a Number; intValue turns it into the int width.
        return ((Number) widthSpinner.getValue()).intValue();
    }
}
