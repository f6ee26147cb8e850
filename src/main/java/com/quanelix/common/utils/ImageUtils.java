package com.quanelix.common.utils;

import Snow.Snowbnd;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * The sizing and fit helpers are static. getInstance is needed only for getStringWidth and
 * getImageResource.
 */
public class ImageUtils {

    /* images utility singleton */
    private static ImageUtils instance = null;
    /**
     * Monitor that makes getInstance create at most one instance.
     */
    private static Object block = new Object();

    /* private constructor to prevent multiple instances */
    private ImageUtils() {
    }

    /**
     * Calculates the size of a thumbnail given the max dimension the thumb is allowed.
     * @param maxDim the max dimension of the thumb
     * @param imageWidth the width of the image
     * @param imageHeight the height of the image
     * @param xDPI the horizontal DPI of the image
     * @param yDPI the vertical DPI of the image
     * @return a Dimension object containing the thumb size
     */
    public static Dimension getThumbnailSize(int maxDim, int imageWidth, int imageHeight, int xDPI, int yDPI){
        // DPIs are clamped to at least 1 so the physical-size comparison never divides by zero or
        // by a negative.
        int thumbHeight;
        int thumbWidth;
        // guarantee that x and y are both at least 1
        xDPI = Math.max(xDPI, 1);
        // Pixels divided by DPI gives inches, so the physically longer side takes maxDim. Example:
        // 300x600 px at 100x100 dpi is 3 by 6 inches, so height is 100 and width is 50.
        yDPI = Math.max(yDPI, 1);

        // We want the zoom factor (magnification value
        // to be equal for both the height and width dimensions. We will
        // apply by its value to the width and height of the image to get the
        // dimensions of the thumbnail.  From this, we determine which image direction
        // we need to set to the thumbnail size limit (to match our aspect ratio)
        // and then compute the other direction.

        if ( ((double)imageHeight / (double)yDPI) > ((double)imageWidth / (double)xDPI )) {
            // we need to set image height to the max dimension
            thumbHeight = maxDim;

            // and then, we need to compute the image width
            thumbWidth = getOtherDimension(imageHeight, imageWidth, thumbHeight, yDPI, xDPI);

        }
        else {
             // Ties (equal physical sizes) land here, so width takes maxDim.
             thumbWidth = maxDim;

             // compute image height
             thumbHeight = getOtherDimension(imageWidth, imageHeight, thumbWidth, xDPI, yDPI);
        }

        return new Dimension(thumbWidth, thumbHeight);
    }

    private static int getOtherDimension(int realKnown, int realUnknown, int newKnown,
                                         int knownDPI, int unknownDPI) {
        // guarantee that knownDPI and unknownDPI are both at least 1

        knownDPI = Math.max(knownDPI, 1);
        unknownDPI = Math.max(unknownDPI, 1);
        // Scales the other side by newKnown/realKnown and converts between DPIs, truncating toward
        // zero. A realKnown of 0 gives a non-finite double, and the int cast turns that into 0 or
        // Integer.MAX_VALUE.
        return (int)(((double)newKnown / (double)realKnown) * realUnknown * knownDPI / unknownDPI);
    }

    /**
     * Adjusts the dimensions of an image so that its horizontal and vertical DPI's are equal.
     * @param myImage the Snowbnd object to adjust.
     * @return true if the Snowbnd was adjusted, false otherwise.
     */
    public static boolean adjustForXYDPI(Snowbnd myImage){
        // Check to see if the image actually has any valid XDPI and YDPIs
        if(myImage.getYdpi() == 0){
            // A vertical DPI of 0 means there is nothing to compare, so the image is left
            // unchanged.
            return false;
        }
        if(myImage.getXdpi() != myImage.getYdpi()){
            int newWidth = myImage.getWidth();
            // Width is kept and height is rescaled into X-DPI pixels. Example: 100x200 px at
            // 200x100 dpi gives a height of 200*200/100 = 400. Multiplying before dividing keeps
            // integer precision.
            int newHeight = (myImage.getXdpi() * myImage.getHeight() )/ myImage.getYdpi();
            myImage.IMG_resize_bitmap(newWidth, newHeight);
            // make the vertical DPI match the horizontal DPI
            myImage.setYdpi(myImage.getXdpi());
            return true;
        }
        return false;
    }

    /**
     * returns an instance of the images utility singletron
     */
    public static ImageUtils getInstance() {
        synchronized (block) {
            if (instance == null) {
                instance = new ImageUtils();
            }
            return instance;
        }
    }

    public static String[] splitString(String source, String separator) {
        StringTokenizer st = new StringTokenizer(source, separator);
        // The separator is a set of delimiter characters, not a substring, and empty tokens are
        // skipped. Example: "a,,b" with "," gives [a, b].
        String[] retVal = new String[st.countTokens()];

        int i = 0;
        while (st.hasMoreTokens()) {
            retVal[i++] = st.nextToken();
        }

        return retVal;
    }

    public int getStringWidth(Graphics g, String str) {
        // -1 signals failure, for example a null Graphics.
        int width = -1;
        try {
            FontMetrics fm = g.getFontMetrics();
            width = fm.stringWidth(str);
        }
        catch (Exception e) {
            // width stays -1
        }

        return width;
    }

    public static byte[] increaseBytes(byte[] inByte) {
        // Doubles the capacity and copies the old bytes to the front. An empty input gives an
        // empty result again.
        byte[] retBytes = new byte[inByte.length * 2];

        System.arraycopy(inByte, 0, retBytes, 0, inByte.length);

        return retBytes;
    }

    public static byte[] trimBytes(byte[] inByte, int realSize) {
        byte[] retBytes = new byte[realSize];

        // A realSize larger than inByte.length makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(inByte, 0, retBytes, 0, realSize);

        return retBytes;
    }

    // find fit
    public static double fitToHeight(Snowbnd myImage, Rectangle myFit) {
        return fitToHeight(myImage, myFit, null, false);
    }

    public static double fitToHeight(Snowbnd myImage, Rectangle myFit, Insets in, boolean scrollable) {
        if (in != null) {
            // Insets are subtracted from the caller's rectangle in place. fitToFrame passes copies
            // for this reason.
            myFit.width -= (in.left + in.right);
            myFit.height -= (in.top + in.bottom);
        }

        // Example: a fit height of 600 and an image height of 1200 give 0.5.
        double retVal = (double)myFit.height / (double)myImage.getHeight();

        if(scrollable && (retVal * myImage.getWidth() > myFit.width) ) {
            // When the scaled width would overflow, 15 pixels are taken off the height and the
            // ratio is recomputed.
            retVal = (double)(myFit.height - 15) / (double)myImage.getHeight();
        }

        return retVal;
    }

    public static double fitToWidth(Snowbnd myImage, Rectangle myFit) {
        return fitToWidth(myImage, myFit, null, false);
    }

    public static double fitToWidth(Snowbnd myImage, Rectangle myFit, Insets in, boolean scrollable) {
        if (in != null) {
            myFit.width -= (in.left + in.right);
            myFit.height -= (in.top + in.bottom);
        }

        double retVal = (double)myFit.width / (double)myImage.getWidth();

        if(scrollable && (retVal * myImage.getHeight() > myFit.height) ) {
            retVal = (double)(myFit.width - 15) / (double)myImage.getWidth();
        }

        return retVal;
    }

    public static double fitToFrame(Snowbnd myImage, Dimension myFit) {
        Rectangle fit2 = new Rectangle();

        fit2.x = 0;
        fit2.y = 0;
        fit2.width = myFit.width;
        fit2.height = myFit.height;

        return fitToFrame(myImage, fit2, null, false);
    }

    public static double fitToFrame(Snowbnd myImage, Rectangle myFit) {
        return fitToFrame(myImage, myFit, null, false);
    }

    public static double fitToFrame(Snowbnd myImage, Rectangle myFit, Insets in, boolean scrollable) {
        // take the smaller ratio so the image fits in both directions
        double widRatio = fitToWidth(myImage, new Rectangle(myFit), in, scrollable);
        double heightRatio = fitToHeight(myImage, new Rectangle(myFit), in, scrollable);

        // The smaller ratio fits both directions. Example: an 800x600 area with a 1600x800 image
        // gives 0.5 and 0.75, so 0.5.
        return widRatio < heightRatio ? widRatio : heightRatio;
    }


    public static int getVSBAdjustment(Snowbnd simage){
        int vsbAdjust = 0;
        if (simage.vsb != null) {
            // 0 when the image has no vertical bar.
            vsbAdjust = simage.vsb.getPreferredSize().width;
        }
        return vsbAdjust;
    }

    public static int getHSBAdjustment(Snowbnd simage){
        int hsbAdjust = 0;
        if (simage.hsb != null) {
            hsbAdjust = simage.hsb.getPreferredSize().height;
        }
        return hsbAdjust;
    }




    /**
     * Get an image from the classpath pathname<br>
     */
    public Image getImageResource(String name) {
        try {

            // Resolved through Frame.class, so a name without a leading "/" is looked up relative
            // to java.awt. Returns null when the resource is not found.
            URL url = Frame.class.getResource(name);
            if (url == null)
                return null;

            /*
             * Build an image instance with the specified image content.
             *
             */
            Image img = Toolkit.getDefaultToolkit().getImage(url);
            // Toolkit.getImage returns at once, and the pixels may still be loading.
            return img;
        } catch (Exception e) {
            return null;
        }
    }
}
