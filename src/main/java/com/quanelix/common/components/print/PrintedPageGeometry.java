package com.quanelix.common.components.print;

import Snow.Snowbnd;

import java.awt.Dimension;
import java.awt.PrintJob;
import java.awt.print.PageFormat;

/**
 * Where and how large a page image is printed: the image fitted into the printable area with its
 * aspect kept, centred there. Print draws it at (xs + xs_offset * res / 72, ys + ys_offset * res / 72),
 * size width x height, all in dots at the print resolution res, on a Graphics of sres units per inch.
 */
public class PrintedPageGeometry {

    /** left and top of the image inside the printable area, in dots at the print resolution */
    public int xs;
    public int ys;
    /** left and top of the printable area on the paper, in points (1/72 inch) */
    public int xs_offset;
    public int ys_offset;
    /** size of the printed image, in dots at the print resolution */
    public int width;
    public int height;
    /** units per inch of the Graphics the page is drawn on */
    public int sres;

    /** For an AWT PrintJob: the printable area is its page, in units of its page resolution. */
    public static PrintedPageGeometry getOneDimensionalGeometry(PrintJob job, Snowbnd image, int res) {
        Dimension page = job.getPageDimension();
        int pageRes = job.getPageResolution();
        return fit(image, res, pageRes, 0, 0, page.width * res / pageRes, page.height * res / pageRes);
    }

    /** For a Printable: the printable area is the page format's imageable area, in points. */
    public static PrintedPageGeometry getTwoDimensionalGeometry(PageFormat format, Snowbnd image, int res) {
        int points = Print.S72_POINTS_PER_INCH;
        return fit(image, res, points,
                (int) format.getImageableX(), (int) format.getImageableY(),
                (int) (format.getImageableWidth() * res / points),
                (int) (format.getImageableHeight() * res / points));
    }

    private static PrintedPageGeometry fit(Snowbnd image, int res, int sres, int xOffset, int yOffset,
                                           int areaWidth, int areaHeight) {
        PrintedPageGeometry geometry = new PrintedPageGeometry();
        double scale = Math.min((double) areaWidth / image.getWidth(), (double) areaHeight / image.getHeight());
        geometry.width = (int) Math.round(image.getWidth() * scale);
        geometry.height = (int) Math.round(image.getHeight() * scale);
        geometry.xs = (areaWidth - geometry.width) / 2;
        geometry.ys = (areaHeight - geometry.height) / 2;
        geometry.xs_offset = xOffset;
        geometry.ys_offset = yOffset;
        geometry.sres = sres;
        return geometry;
    }
}
