/*
 * Edits the colors, line width and font of one annotation graphic held by a SnowAnn. updateValues
 * copies the settings of the graphic that graphic_num points at into the font, line and color
 * frames, and enables only the frames that apply to its type. applyValues writes the frame values
 * back and repaints the image panel. OK applies and closes, Cancel closes without applying, and
 * both then set graphic_num to -1 and return focus to the image panel.
 */
package com.quanelix.common.components.annotationdialog;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.SnowAnn;

import com.quanelix.common.components.base.SnowDialog;
import com.quanelix.common.utils.AssetManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * When closed, the dialog sets the annotation's graphic_num to -1.
 */
public class AnnotationPropertiesDialog extends SnowDialog {
    private static final Dimension DIALOG_SIZE = new Dimension(420, 210);

    protected SnowAnn Sann;

    protected Container imagePanel;
    protected FontFrame fontFrame = new FontFrame();
    protected LineFrame lineFrame = new LineFrame();
    protected ColorFrame colorFrame = new ColorFrame();
    private int currentId;


    private JButton butOK;
    private JButton butCancel;

    private AssetManager mAssets = AssetManager.getInstance();

    public AnnotationPropertiesDialog(Frame parent, Container imagePanel,
                                      boolean modal, SnowAnn Sann) {


        super(parent, "Annotation Properties", modal);

        this.Sann = Sann;
        this.imagePanel = imagePanel;
        // Records graphic_num as it was when the dialog was built.
        currentId = Sann.graphic_num;

        setSize(DIALOG_SIZE);
        setResizable(true);

        setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();
        // With a null layout, the three frames are placed by the absolute bounds below and do not
        // move when the dialog is resized.
        mainPanel.setLayout(null);

        fontFrame.setBounds(new Rectangle(10, 10, 200, 75));
        mainPanel.add(fontFrame);

        lineFrame.setBounds(new Rectangle(10, 90, 200, 50));
        mainPanel.add(lineFrame);

        colorFrame.setBounds(new Rectangle(215, 10, 187, 130));
        mainPanel.add(colorFrame);

        JPanel buttonPanel = new JPanel();
        FlowLayout buttonPanelLayout = new FlowLayout();
        buttonPanelLayout.setAlignment(FlowLayout.CENTER);
        buttonPanel.setLayout(buttonPanelLayout);
        butOK = new JButton(mAssets.getString("dialog.ok-button.str", "OK"));
        butOK.setPreferredSize(STANDARD_BUTTON_SIZE);
        butCancel = new JButton(mAssets.getString("dialog.cancel-button.str", "Cancel"));
        butCancel.setPreferredSize(STANDARD_BUTTON_SIZE);

        buttonPanel.add(butOK);
        buttonPanel.add(butCancel);

        add(mainPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        centerLocation();
        // Runs after both buttons exist, since it attaches listeners to them.
        addListeners();

        validate();
        doLayout();
    }

    public void selectiveEnable(int graphic_id) {
        colorFrame.resetRadio();
        // enable only the property frames that apply to this graphic type
        switch (graphic_id) {
            // Ids 1, 2, 6, 8 and 11 get only the foreground color; the font and line frames are
            // disabled.
            case 1:
            case 2:
            case 6:
            case 8:
            case 11:
                fontFrame.setEnabled(false);
                colorFrame.setEnabled(true);
                lineFrame.setEnabled(false);
                colorFrame.setForegroundEnabled(true);
                colorFrame.setBackgroundEnabled(false);
                break;

            // These ids add the line frame to the foreground color.
            case 3:
            case 4:
            case 5:
            case 7:
            case 10:
            case 12:
                fontFrame.setEnabled(false);
                colorFrame.setEnabled(true);
                lineFrame.setEnabled(true);
                colorFrame.setForegroundEnabled(true);
                colorFrame.setBackgroundEnabled(false);
                break;

            // Id 9 is the only case that enables the background color, together with the font and
            // the foreground color.
            case 9:
                fontFrame.setEnabled(true);
                colorFrame.setEnabled(true);
                lineFrame.setEnabled(false);
                colorFrame.setForegroundEnabled(true);
                colorFrame.setBackgroundEnabled(true);
                break;
            case 13:
                fontFrame.setEnabled(true);
                colorFrame.setEnabled(true);
                lineFrame.setEnabled(false);
                colorFrame.setForegroundEnabled(true);
                colorFrame.setBackgroundEnabled(false);
                break;

            // Id 16 enables all three frames, with the foreground color only.
            case 16:
                fontFrame.setEnabled(true);
                lineFrame.setEnabled(true);
                colorFrame.setEnabled(true);
                colorFrame.setForegroundEnabled(true);
                colorFrame.setBackgroundEnabled(false);
                break;

            // Any other id leaves each frame's enabled state as the previous call set it.
            default:
                break;
        }
    }

    public void updateAnnotation(SnowAnn Sann) {
        this.Sann = Sann;
    }

    public void updateValues() {
        if ((colorFrame == null) || lineFrame == null || fontFrame == null
                || Sann == null) {
            return;
        }

        // A negative graphic_num, such as the -1 left after the dialog closes, is stored back as 0
        // and read as graphic 0, here and in applyValues.
        if (Sann.graphic_num < 0) {
            Sann.graphic_num = 0;
        }
        ANN_GRAPHIC_STRUCT annInfo = Sann
                .SANN_get_object_info(Sann.graphic_num);

        colorFrame.setForeColor(annInfo.fred, annInfo.fgreen, annInfo.fblue);

        colorFrame.setBackColor(annInfo.bred, annInfo.bgreen, annInfo.bblue);

        lineFrame.setLineSize(annInfo.line_width);
        fontFrame.setFontFace(annInfo.font_name);
        fontFrame.setFontSize(annInfo.font_height);

        // The graphic's type id from the fetched info, not graphic_num, decides which frames
        // apply.
        selectiveEnable(annInfo.graphic_id);
    }

    public void applyValues() {
        if ((colorFrame == null) || lineFrame == null || fontFrame == null
                || Sann == null) {
            return;
        }

        if (Sann.graphic_num < 0) {
            Sann.graphic_num = 0;
        }

        ANN_GRAPHIC_STRUCT annInfo = Sann
                .SANN_get_object_info(Sann.graphic_num);

        // Each color is split into red, green and blue because the graphic info keeps them as
        // separate fields.
        Color foreColor = colorFrame.getForeColor();
        annInfo.fred = foreColor.getRed();
        annInfo.fgreen = foreColor.getGreen();
        annInfo.fblue = foreColor.getBlue();

        Color backColor = colorFrame.getBackColor();
        annInfo.bred = backColor.getRed();
        annInfo.bgreen = backColor.getGreen();
        annInfo.bblue = backColor.getBlue();

        annInfo.line_width = lineFrame.getLineSize();

        annInfo.font_name = fontFrame.getFontFace();
        annInfo.font_height = fontFrame.getFontSize();

        // Repaints so the image panel shows the changed annotation.
        imagePanel.repaint();

    }

    public void doOk() {
        // applyValues must run before graphic_num is set to -1. In the other order, its negative
        // check would send the values to graphic 0.
        applyValues();
        Sann.graphic_num = -1;
        setVisible(false);
        dispose();
        imagePanel.requestFocus();

    }

    public void doCancel() {
        // Nothing from the frames is written back on cancel; only the selection is cleared and the
        // dialog disposed.
        Sann.graphic_num = -1;
        setVisible(false);
        dispose();
        imagePanel.requestFocus();
    }

    public void addListeners() {


        // action listener for OK button
        butOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doOk();

            }
        });

        // action listener for Cancel button
        butCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
    }

}
