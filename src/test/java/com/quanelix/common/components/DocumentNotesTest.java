/*
 * Checks the DocumentNotes XML round trip and the rules that SingleNotePanel applies from the
 * permission level and from where a note came from. Notes are held newest first, keep escaped text
 * and flags through XML, and reload with the same checksum. Editing a reloaded note marks it as
 * edited in the next XML. Each panel test first gives SingleNotePanel small images through its
 * static setImages. It then builds the panel over a ComponentsExample.NotesPanel parent.
 */
package com.quanelix.common.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanelix.common.components.base.JImageButton;
import com.quanelix.common.transport.PermissionLevels;
import com.quanelix.common.utils.ToolTipListener;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class DocumentNotesTest {

    @Test
    public void notesReadBackFromXML() {
        DocumentNotes notes = new DocumentNotes();
        // The text holds XML special characters, to prove they are escaped on writing and restored
        // on reading.
        notes.addNewNote(new Note("ann", new Date(1000000000000L), "first <&> note", null));
        notes.addNewNote(new Note("bob", new Date(1100000000000L), "second", "IDX"));
        // getNote(0) is already the second note added. 1100000000000 ms after the epoch is
        // 2004-11-09 11:33:20 UTC, so notes are kept newest first and toString shows the UTC time
        // to the minute.
        assertTrue(notes.getNote(0).toString().contains("Date (UTC) : Nov 09, 2004 11:33"));
        String xml = notes.toXML();
        // Notes added in this session are written with the state created.
        assertTrue(xml.contains("<modified>created</modified>"));

        DocumentNotes read = new DocumentNotes(xml);
        assertEquals(2, read.getNoteCount());
        // The reloaded set keeps the same order, newest first.
        Note newest = read.getNote(0);
        Note older = read.getNote(1);
        assertEquals("bob", newest.getUserId());
        assertEquals("second", newest.getText());
        assertEquals("IDX", newest.getIdxFlag());
        assertEquals("first <&> note", older.getText());
        assertNull(older.getIdxFlag());
        // A note read from XML does not count as created this session, unlike the notes it was
        // written from.
        assertFalse(older.createdThisSession());
        // a reloaded set reads as unmodified: the checksum DocumentModel keeps is unchanged
        assertEquals(notes.getChecksum(), read.getChecksum());

        // Editing the reloaded older note changes its written state from created to edited and
        // adds a modify date.
        older.setText("changed");
        String edited = read.toXML();
        assertTrue(edited.contains("<modified>edited</modified>"));
        assertTrue(edited.contains("<modifyDate>"));
    }

    /**
     * A stored note shows its delete button only at delete level, while a note made in this
     * session shows it even at view level. After a double click the text pane is enabled from edit
     * level upward, or at view level for one's own new note.
     */
    @Test
    public void permissionLevelDecidesDeleteAndEdit() {
        // SingleNotePanel reads its images from static state, so they are set before any panel is
        // built.
        SingleNotePanel.setImages(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), null);
        DocumentNotes saved = new DocumentNotes();
        saved.addNewNote(new Note("ann", new Date(), "stored", null));
        // The note goes through XML so that it counts as stored and not as created this session.
        DocumentNotes notes = new DocumentNotes(saved.toXML());
        Note stored = notes.getNote(0);
        Note mine = new Note("me", new Date(), "mine", null);
        int view = PermissionLevels.getPermissionLevel("PERM_VIEW");
        int edit = PermissionLevels.getPermissionLevel("PERM_EDIT");
        int delete = PermissionLevels.getPermissionLevel("PERM_DELETE");

        assertFalse(panel(notes, stored, edit).deleteButton.isVisible());
        assertTrue(panel(notes, stored, delete).deleteButton.isVisible());
        assertTrue(panel(notes, mine, view).deleteButton.isVisible());

        assertFalse(doubleClicked(panel(notes, stored, view)).mTextPane.isEnabled());
        assertTrue(doubleClicked(panel(notes, stored, edit)).mTextPane.isEnabled());
        assertTrue(doubleClicked(panel(notes, mine, view)).mTextPane.isEnabled());
    }

    /**
     * A mouse-entered event on the delete button hands its tip text to registered
     * ToolTipListeners. The Vector's toString shows that exactly one tip, Delete, was fired.
     */
    @Test
    public void deleteButtonHelpGoesToToolTipListeners() {
        SingleNotePanel.setImages(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), null);
        JImageButton button = panel(new DocumentNotes(), new Note("me", new Date(), "mine", null), 0).deleteButton;
        final Vector<String> tips = new Vector<String>();
        button.addToolTipListener(new ToolTipListener() {
            public void fireToolTip(String tip) {
                tips.add(tip);
            }
        });
        button.mouseEntered(new MouseEvent(button, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
        assertEquals("[Delete]", tips.toString());
    }

    /**
     * Pressing Finish on the event thread must store the edited text in the note, and the parent's
     * relayout must also run on the event thread. The overridden doLayout records which thread
     * each layout ran on.
     */
    @Test(timeout = 5000)
    public void finishLeavesEditingOnTheEventThread() throws Exception {
        SingleNotePanel.setImages(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), null);
        final Note note = new Note("me", new Date(), "mine", null);
        final Vector<Boolean> onEventThread = new Vector<Boolean>();
        final DocumentNotesPanel parent = new ComponentsExample.NotesPanel(new DocumentNotes()) {
            public void doLayout() {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
                super.doLayout();
            }
        };
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                SingleNotePanel panel = new SingleNotePanel(note, new MouseAdapter() { }, parent, 0);
                panel.setTextEntryMode(true);
                panel.mTextPane.setText("edited");
                // Drops the entries recorded while the panel was being built, so only layouts
                // caused by Finish are checked.
                onEventThread.clear();
                panel.mFinishButton.doClick();
            }
        });
        // The relayout may be posted to run later, so the test polls until one is recorded. The
        // 5-second timeout ends the test if none arrives.
        while (onEventThread.isEmpty()) {
            Thread.sleep(10);
        }
        assertTrue(onEventThread.get(0));
        assertEquals("edited", note.getText());
    }

    /**
     * Sets the permission on the DocumentNotes and then passes the level read back from it, so the
     * panel gets whatever level DocumentNotes holds after setPermissions.
     */
    private static SingleNotePanel panel(DocumentNotes notes, Note note, int permissionLevel) {
        notes.setPermissions(permissionLevel);
        ComponentsExample.NotesPanel parent = new ComponentsExample.NotesPanel(notes);
        return new SingleNotePanel(note, new MouseAdapter() { }, parent, notes.getPermissionLevel());
    }

    private static SingleNotePanel doubleClicked(SingleNotePanel panel) {
        // A click count of 2 at (5, 5) makes this event a double click on the panel.
        panel.mouseClicked(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
        return panel;
    }
}
