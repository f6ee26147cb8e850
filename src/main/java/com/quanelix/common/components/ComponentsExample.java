package com.quanelix.common.components;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.SnowAnn;
import Snow.Snowbnd;

import com.quanelix.common.components.annotationdialog.AnnotationPropertiesDialog;
import com.quanelix.common.components.base.TabData;
import com.quanelix.common.components.base.TabPanel;
import com.quanelix.common.components.print.Print;
import com.quanelix.common.transport.DocumentInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.Date;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A short example of the components in one window: a TabPanel whose tabs hold a notes panel and
 * the first page of the given document in a ThumbPanel and in an AwtImageThumbPanel, a button that
 * edits an annotation of that page in the AnnotationPropertiesDialog and a button that prints the
 * document through Print. Argument: the document's file name (default documents/sample.tif).
 */
public class ComponentsExample {

    /** An annotation layer as the server hands it out: one red rectangle on the first page. */
    private static final String ANNOTATION_XML = "<snowAnnotations><page number=\"0\" width=\"850\" height=\"1100\">"
            + "<object type=\"3\" left=\"100\" top=\"150\" right=\"750\" bottom=\"500\" fred=\"255\" line_width=\"6\"/>"
            + "</page></snowAnnotations>";

    private final String fileName;
    private final JFrame frame = new JFrame("Components example");
    private final SnowAnn annotation = new SnowAnn(0, 0);
    private final ThumbPanel thumbPanel = new ThumbPanel();
    private final AwtImageThumbPanel awtThumbPanel = new AwtImageThumbPanel(new Dimension(300, 390));
    private final JLabel status = new JLabel();
    private TabPanel tabPanel;

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new ComponentsExample(args.length > 0 ? args[0] : "documents/sample.tif");
            }
        });
    }

    ComponentsExample(String fileName) {
        this.fileName = fileName;
        annotation.SANN_read_ann(new DataInputStream(new ByteArrayInputStream(ANNOTATION_XML.getBytes())), 0);
        thumbPanel.setPreferredSize(new Dimension(300, 390));
        SingleNotePanel.setImages(deleteImage(Color.gray), deleteImage(Color.red));
        NotesPanel notesPanel = new NotesPanel(new DocumentNotes());

        Vector tabs = new Vector();
        tabs.add(new TabData("Notes", notesPanel));
        tabs.add(new TabData("ThumbPanel", centred(thumbPanel)));
        tabs.add(new TabData("AwtImageThumbPanel", centred(awtThumbPanel)));
        tabPanel = new TabPanel(tabs, notesPanel, true);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(button("Annotation properties...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editAnnotation();
            }
        }));
        buttons.add(button("Print...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                print();
            }
        }));
        buttons.add(status);

        frame.add(tabPanel, BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(720, 520);
        showPage();
        frame.setVisible(true);
    }

    /** Draws the first page with its annotation into both thumbnails. */
    private void showPage() {
        Snowbnd page = new Snowbnd();
        int stat = page.IMG_decompress_bitmap(fileName, 0);
        if (stat < 0) {
            status.setText(fileName + ": error " + stat);
            return;
        }
        annotation.SANN_merge_annotations(page, null);
        thumbPanel.createThumb(new Snowbnd(page));
        awtThumbPanel.createThumb(page);
        ANN_GRAPHIC_STRUCT rect = annotation.SANN_get_object_info(0);
        status.setText(String.format("Annotation: colour #%02x%02x%02x, line width %d",
                rect.fred, rect.fgreen, rect.fblue, rect.line_width));
    }

    /** Selects the rectangle as a click on it would and edits it; the page is drawn again after. */
    private void editAnnotation() {
        annotation.ui_wm_lbuttondown(tabPanel, 400, 300, null);
        AnnotationPropertiesDialog dialog = new AnnotationPropertiesDialog(frame, tabPanel, true, annotation);
        dialog.updateValues();
        dialog.setVisible(true);
        showPage();
    }

    /** All pages through the Java 2D path; the print dialog picks the printer. */
    private void print() {
        final int pageCount = new Snowbnd().IMGLOW_get_pages(fileName);
        new Thread() {
            public void run() {
                Print print = new Print(tabPanel, frame, true);
                print.setFile(fileName);
                // in file-name mode the document id is the path
                DocumentInfo[] documents = { new DocumentInfo(fileName, new File(fileName).getName()) };
                print.print(0, pageCount - 1, null, documents, 300, "Components example", true, null, false, null, false, false);
            }
        }.start();
    }

    private static JButton button(String label, ActionListener listener) {
        JButton button = new JButton(label);
        button.addActionListener(listener);
        return button;
    }

    private static JPanel centred(JPanel panel) {
        JPanel holder = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 20));
        holder.add(panel);
        return holder;
    }

    /** The note delete icon: a cross. */
    private static BufferedImage deleteImage(Color color) {
        BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.drawLine(2, 2, 9, 9);
        g.drawLine(2, 9, 9, 2);
        return image;
    }

    /** The notes of one document, newest first, with a toolbar to add a note and change the font size. */
    static class NotesPanel extends DocumentNotesPanel {
        private final DocumentNotes notes;
        private final JPanel list = new JPanel();

        NotesPanel(DocumentNotes notes) {
            this.notes = notes;
            setLayout(new BorderLayout());
            list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
            JPanel top = new JPanel(new BorderLayout());
            top.add(list, BorderLayout.NORTH);
            add(new JScrollPane(top), BorderLayout.CENTER);

            NotesToolbar toolbar = new NotesToolbar("Notes");
            toolbar.add(button("Add note", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    NotesPanel.this.notes.addNewNote(new Note(System.getProperty("user.name"), new Date(),
                            "Note " + (NotesPanel.this.notes.getNoteCount() + 1), null));
                    update();
                }
            }));
            toolbar.add(button("A+", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SingleNotePanel.increaseFonts();
                    update();
                }
            }));
            toolbar.add(button("A-", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SingleNotePanel.decreaseFonts();
                    update();
                }
            }));
            add(toolbar, BorderLayout.WEST);
            update();
        }

        /** Builds a SingleNotePanel per note; the fonts apply to panels built afterwards. */
        public void update() {
            list.removeAll();
            for (int i = 0; i < notes.getNoteCount(); i++) {
                list.add(new SingleNotePanel(notes.getNote(i), new MouseAdapter() { }, this, notes.getPermissionLevel()));
            }
            list.revalidate();
            list.repaint();
        }

        public void deleteNote(Note note) {
            notes.deleteNote(note);
            update();
        }

        public void clearAllNotes() {
            while (notes.getNoteCount() > 0) {
                notes.deleteNote(notes.getNote(0));
            }
            update();
        }
    }
}
