/*
 * Shows one note as a row of a notes list: the author label and a delete button across the top,
 * the note text in the center, and the date at the bottom, with a two-line separator painted
 * above. A double click by a user allowed to edit swaps the date for a Finish button and puts the
 * text pane into text entry mode, and Finish (or finishNote) swaps them back. Both swaps go
 * through setTextEntryMode, which also lays out the parent DocumentNotesPanel again. Deleting is
 * handed to that same parent. Fonts and delete-button images are static, shared by every panel,
 * and read only when a panel is built.
 */
package com.quanelix.common.components;

import com.quanelix.common.components.base.JImageButton;
import com.quanelix.common.transport.PermissionLevels;
import com.quanelix.common.utils.AssetManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SingleNotePanel extends JPanel implements MouseListener {
    /**
     * The date label joins these two formats, giving the hour and minutes followed directly by the
     * lowercase am/pm marker with no space between them.
     */
    private static final SimpleDateFormat LOCAL_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy h:mm");
    private static final SimpleDateFormat LOCAL_AM_PM_FORMAT = new SimpleDateFormat("aa");
    private static final Color DATE_TEXT_COLOR = new Color(128, 128, 128);
    private static final Color SEPARATOR_COLOR_1 = new Color(208, 218, 231);
    private static final Color SEPARATOR_COLOR_2 = Color.WHITE;

    /**
     * These defaults are used when the asset manager has no entry for the matching key in the
     * static block below.
     */
    private static Font USER_FONT = new Font("Helvetica", Font.BOLD, 12);
    private static Font DATE_FONT = new Font("Helvetica", Font.PLAIN, 12);
    private static Font TEXT_FONT = new Font("Helvetica", Font.PLAIN, 12);
    private static int FONT_SIZE = 12;
    JLabel mDateLabel;
    JLabel mUserLabel;
    JButton mFinishButton;
    NoteTextPane mTextPane;
    JImageButton deleteButton;
    Note mNote;
    DocumentNotesPanel parentNotesPanel;
    /**
     * Set through setImages, and must be non-null before any panel is constructed, since the
     * constructor reads the delete image's width and height.
     */
    private static Image deleteNoteOverImg;
    private static Image deleteNoteImg;
    private int notesPermissions;

    private static AssetManager gAssets = AssetManager.getInstance();

    static {
        // Runs once at class load, so these asset values replace the defaults before any panel is
        // created.
        USER_FONT = gAssets.getFont("notes.user.font", USER_FONT);
        DATE_FONT = gAssets.getFont("notes.date.font", DATE_FONT);
        TEXT_FONT = gAssets.getFont("notes.text.font", TEXT_FONT);
    }

    public boolean containsNote(Note note) {
        // Compares by reference, so an equal but distinct Note object does not match.
        return note == mNote;
    }

    @Override
    public Insets getInsets() {
        // The 8-pixel top inset keeps the header clear of the two separator lines drawn on rows 0
        // and 1. There is no bottom or right inset.
        return new Insets(8, 5, 0, 0);
    }

    public static void setImages(Image enabled, Image over) {
        deleteNoteImg = enabled;
        deleteNoteOverImg = over;
    }

    /**
     * Each call grows all three fonts by one point, for example from 12 to 13. These static fonts
     * are applied only in the constructor, so panels already on screen keep their old size until
     * they are rebuilt.
     */
    public static void increaseFonts() {
        USER_FONT = USER_FONT.deriveFont(((float) USER_FONT.getSize() + 1f));
        DATE_FONT = DATE_FONT.deriveFont(((float) DATE_FONT.getSize() + 1f));
        TEXT_FONT = TEXT_FONT.deriveFont(((float) TEXT_FONT.getSize() + 1f));
    }

    /**
     * Sets all three fonts to the same point size, which also affects only panels built
     * afterwards.
     */
    public static void setFontSize(int size){
        USER_FONT = USER_FONT.deriveFont( (float)size  );
        DATE_FONT = DATE_FONT.deriveFont( (float)size  );
        TEXT_FONT = TEXT_FONT.deriveFont( (float)size  );
    }

    public static void decreaseFonts() {
        USER_FONT = USER_FONT.deriveFont(((float) USER_FONT.getSize() - 1f));
        DATE_FONT = DATE_FONT.deriveFont(((float) DATE_FONT.getSize() - 1f));
        TEXT_FONT = TEXT_FONT.deriveFont(((float) TEXT_FONT.getSize() - 1f));
    }

    public void deleteNote() {
        // The parent owns the note list, so removing this panel is left to it.
        parentNotesPanel.deleteNote(mNote);
    }

    /**
     * @param pNote               The note object this panel will contain
     * @param rightClickListener  The mouse listener which intercepts entered MouseEvents
     * @param parentNotesPanel    The notes panel this panel is in
     * @param notesPermissions    The permisions of this panel
     * @see com.quanelix.common.transport.PermissionLevels
     */
    public SingleNotePanel(Note pNote, MouseListener rightClickListener, DocumentNotesPanel parentNotesPanel, int notesPermissions) {
        this.parentNotesPanel = parentNotesPanel;
        this.notesPermissions = notesPermissions;
        mNote = pNote;
        this.setOpaque(false);
        BorderLayout layout = new BorderLayout(5, 5);

        this.setLayout(layout);
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.setOpaque(false);


        mUserLabel = new JLabel(mNote.getUserId());
        mUserLabel.setFont(USER_FONT);
        mUserLabel.setOpaque(false);
        topPanel.add(mUserLabel, BorderLayout.WEST);

        deleteButton = new JImageButton(deleteNoteImg, null, "Delete");
        deleteButton.setPreferredSize(new Dimension(deleteNoteImg.getWidth(null), deleteNoteImg.getHeight(null)));
        deleteButton.setMouseOverImage(deleteNoteOverImg);
        deleteButton.setOpaque(false);

        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteNote();
            }
        });
        topPanel.add(deleteButton, BorderLayout.EAST);

        // The button is always created and wired, but it is shown only when the note was made in
        // this session or the permission level reaches PERM_DELETE.
        boolean canDeleteNote = mNote.createdThisSession() || notesPermissions >= PermissionLevels.PERM_DELETE.intValue();
        deleteButton.setVisible(canDeleteNote);

        add(topPanel, BorderLayout.NORTH);

        mTextPane = new NoteTextPane(mNote, rightClickListener, this);
        mTextPane.setFont(TEXT_FONT);
        mTextPane.setBackground(Color.white);
        mTextPane.setOpaque(false);

        add(mTextPane, BorderLayout.CENTER);

        Date noteDate = mNote.getDate();
        String dateText = LOCAL_DATE_FORMAT.format(noteDate) + LOCAL_AM_PM_FORMAT.format(noteDate).toLowerCase();
        mDateLabel = new JLabel(dateText);
        mDateLabel.setFont(DATE_FONT);
        mDateLabel.setForeground(DATE_TEXT_COLOR);
        mDateLabel.setOpaque(false);
        add(mDateLabel, BorderLayout.SOUTH);

        // Not added here. setTextEntryMode places it in the SOUTH slot in place of the date label
        // while editing.
        mFinishButton = new JButton("Finish");

        mFinishButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // finishNote runs later on the event thread, after the click has been handled.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        finishNote();
                    }
                });
            }
        });
       // Both the shared right-click listener and this panel's own click handling receive every
       // mouse event on the panel.
       addMouseListener(rightClickListener);
        addMouseListener(this);
    }

    public void finishNote() {
        setTextEntryMode(false);
    }

    /**
     * BorderLayout keeps one component per region, so the date label is removed before the Finish
     * button goes into SOUTH, and the reverse happens on exit. The text pane is switched too, and
     * the parent is laid out and repainted because the row height can change.
     */
    public void setTextEntryMode(boolean pFlag) {
        if (pFlag) {
            remove(mDateLabel);
            add(mFinishButton, BorderLayout.SOUTH);
        } else {
            remove(mFinishButton);
            add(mDateLabel, BorderLayout.SOUTH);
            doLayout();
        }
        mTextPane.setTextEntryMode(pFlag);
        invalidate();
        repaint();
        parentNotesPanel.doLayout();
        parentNotesPanel.repaint();
        parentNotesPanel.validate();
        parentNotesPanel.invalidate();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Draws a light blue-gray line on the top row and a white line just below it, forming the
        // separator between notes.
        g.setColor(SEPARATOR_COLOR_1);
        g.drawLine(0, 0, getWidth(), 0);
        g.setColor(SEPARATOR_COLOR_2);
        g.drawLine(0, 1, getWidth(), 1);
    }

    public void mouseClicked(MouseEvent evt) {
        // Same rule as deletion but checked against PERM_EDIT: notes made in this session qualify,
        // and other notes qualify only at that permission level or higher. Only a double click
        // enters edit mode, so single clicks do nothing here.
        boolean canEditNote = mNote.createdThisSession() || notesPermissions >= PermissionLevels.PERM_EDIT.intValue();
        if (evt.getClickCount() == 2 && canEditNote) {
            setTextEntryMode(true);
        }
    }

    public void mouseEntered(MouseEvent arg0) {

    }

    public void mouseExited(MouseEvent arg0) {

    }

    public void mousePressed(MouseEvent arg0) {

    }

    public void mouseReleased(MouseEvent arg0) {

    }
}
