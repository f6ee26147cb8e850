/*
 * Prints a single black 600 x 600 image through Print's Printable path and its PrintJob path onto
 * a white 612 x 792 paper image. It then takes the bounding box of the dark pixels to see where,
 * in points, the page landed. The print helper writes the image to a temporary file, points both
 * Print and the single DocumentInfo slot at it, and whitens the paper, so it runs before each
 * print call. Two further tests cover the page count when notes are attached and the route taken
 * when no document set is given.
 */
package com.quanelix.common.components.print;

import static org.junit.Assert.assertEquals;

import com.quanelix.common.transport.DocumentInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A black square page printed at 300 dpi onto a Letter sheet drawn at 72 units per inch: the black
 * area is where Print put the page, in points.
 */
public class PrintGeometryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 612 x 792 is 8.5 x 11 inches at 72 units per inch.
     */
    private final BufferedImage paper = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);

    private Print print(DocumentInfo[] documents) throws Exception {
        File page = folder.newFile("black.png");
        // A TYPE_BYTE_GRAY image starts all zero, so it is black. At 300 dpi its 600 pixels are 2
        // inches.
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_BYTE_GRAY), "png", page);
        documents[0] = new DocumentInfo(page.getPath(), "black");
        Print print = new Print(null, null, false);
        print.setFile(page.getPath());
        Graphics g = paper.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 612, 792);
        return print;
    }

    @Test
    public void printableFitsThePageIntoTheImageableArea() throws Exception {
        DocumentInfo[] documents = new DocumentInfo[1];
        Print print = print(documents);
        // Letter with 1-inch margins: imageable area 468 x 648 at (72, 72)
        int result = print.new SnowPrintable(null, 0, 0, null, documents, 300, "test", null, false)
                .print(paper.getGraphics(), new PageFormat(), 0);
        assertEquals(Printable.PAGE_EXISTS, result);
        // The square is scaled to the 468-point width. Centred in the 648-point height, it starts
        // at 72 + (648 - 468) / 2 = 162.
        assertEquals(new Rectangle(72, 162, 468, 468), blackArea());
    }

    @Test
    public void printJobFitsThePageIntoThePage() throws Exception {
        DocumentInfo[] documents = new DocumentInfo[1];
        Print print = print(documents);
        PrintJob job = new PrintJob() {
            public Graphics getGraphics() {
                return paper.getGraphics();
            }

            public Dimension getPageDimension() {
                return new Dimension(612, 792);
            }

            public int getPageResolution() {
                return 72;
            }

            public boolean lastPageFirst() {
                return false;
            }

            public void end() {
            }
        };
        print.new SnowPrintThread(job, 0, 0, null, documents, 300, false, null, null, false).run();
        // This path fills the whole page width: 612 points wide, and (792 - 612) / 2 = 90 from the
        // top.
        assertEquals(new Rectangle(0, 90, 612, 612), blackArea());
    }

    /**
     * With notes attached to a one-page set, the count is 2 when the last argument is false and 1
     * when it is true.
     */
    @Test
    public void notesAreCountedForAComplexPageSet() throws Exception {
        DocumentInfo[] documents = new DocumentInfo[1];
        Print print = print(documents);
        byte[] notes = "a note".getBytes();
        assertEquals(2, print.new SnowPrintable(null, 0, 0, new int[] {0}, documents, 300, "test", notes, false)
                .getNumberOfPages());
        assertEquals(1, print.new SnowPrintable(null, 0, 0, new int[] {0}, documents, 300, "test", notes, true)
                .getNumberOfPages());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void printWithNoDocumentSetTakesThe2DPath() throws Exception {
        Print print = new Print(null, null, false) {
            public byte[] getNotesData() {
                // print2D asks for the notes before its print dialog
                throw new UnsupportedOperationException();
            }
        };
        print.print(0, 0, null, null, 300, "test", true, null, false, null, true, false);
    }

    /**
     * Grows a rectangle over every pixel whose low, blue byte is below 128, meaning dark on the
     * grey-scale print. It returns null if nothing dark was drawn.
     */
    private Rectangle blackArea() {
        Rectangle area = null;
        for (int y = 0; y < paper.getHeight(); y++) {
            for (int x = 0; x < paper.getWidth(); x++) {
                if ((paper.getRGB(x, y) & 0xff) < 128) {
                    Rectangle pixel = new Rectangle(x, y, 1, 1);
                    area = area == null ? pixel : area.union(pixel);
                }
            }
        }
        return area;
    }
}
