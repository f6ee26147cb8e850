/*
 * Holds one page image as a thumbnail. It decodes or receives a Snowbnd image, shrinks it to fit
 * the panel's preferred size, and paints it centered on a light background. A blue rectangle marks
 * the part of the page visible in the main view, using fractions set through setTheZoomRect, and a
 * red border marks the selected thumb. Image setters and getters are synchronized on the panel,
 * while painting locks the image itself.
 */
package com.quanelix.common.components;

import Snow.Snowbnd;

import com.quanelix.common.utils.ImageUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Contains the code to create and paint a thumb image.
 */
public class ThumbPanel extends JPanel {
    private Snowbnd mDispImage;

    private static final Color THUMB_BACKGROUND = new Color(238, 242, 251);
    /**
     * Stays -1 until a caller assigns a position with setIndex.
     */
    private int index = -1;
    private static Image gLoadingImage;
    private boolean selected = false;
    /**
     * These are fractions of the image size, not pixels; paintComponent multiplies them by the
     * image width or height.
     */
    private double zoomRectX, zoomRectY, zoomRectWidth, zoomRectHeight;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTheZoomRect(double rectX, double rectY, double rectWidth,
                               double rectHeight) {
        zoomRectX = rectX;
        zoomRectY = rectY;
        zoomRectWidth = rectWidth;
        zoomRectHeight = rectHeight;
    }

    public int getIndex() {
        return index;
    }

    public static void setLoadingImage(Image loadingImage) {
        ThumbPanel.gLoadingImage = loadingImage;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * createThumb creates a scaled thumb image for display
     *
     * @param c        not used
     * @param dispImage the image that is loaded and ready to create the thumb from
     */
    public synchronized void createThumb(Container c, Snowbnd dispImage) {
        createThumb(dispImage);
    }

    public synchronized void createThumb(Snowbnd dispImage) {
        mDispImage = dispImage;

        // scale the image to fit into the frame provided
        double ratio = ImageUtils.fitToFrame(dispImage, getPreferredSize());

        // The crop rectangle covers the whole image, so the thumbnail is made from the full page.
        dispImage.set_croprect(0, 0, dispImage.getWidth(), dispImage
                .getHeight());

        // One ratio scales both sides. For example, a ratio of 0.25 on an 800 by 1000 image gives
        // a 200 by 250 thumbnail, and the int casts drop any fraction.
        int dispHit = (int) (ratio * dispImage.getHeight());
        int dispWid = (int) (ratio * dispImage.getWidth());

        dispImage.IMG_create_thumbnail(dispWid, dispHit);

        repaint();
    }

    public synchronized void createThumb (String name) {
        createThumb(name, 0);
    }

    public synchronized void createThumb(String name, int page)  {

        Snowbnd tmpImg = new Snowbnd();
        int stat = -1;
        // Names starting with "http" go through the stream decoder; anything else is read as a
        // local file.
        if (name.startsWith("http")) {
            stat = tmpImg.IMG_decompress_bitmap_stream(name, page);
        } else {
            stat = tmpImg.IMG_decompress_bitmap(name, page);
        }
        // A negative status means decoding failed. In that case the current image is kept and
        // nothing is repainted.
        if (stat >= 0) {
            createThumb(tmpImg);
        }

    }

    public synchronized Snowbnd getImage() {
        return mDispImage;
    }

    /**
     * paintComponent draws the thumb image in the label
     *
     * @param g the graphics context to be rendered
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (g == null) {
            return;
        }

        g.setColor(THUMB_BACKGROUND);
        g.fillRect(0, 0, this.getSize().width, this.getSize().height);

        g.setColor(Color.black);
        g.drawRect(0, 0, this.getSize().width - 1, this.getSize().height - 1);

        if (mDispImage != null) {
            int imageWidth = mDispImage.getWidth();
            int imageHeight = mDispImage.getHeight();

            // Centers the image: a 100-pixel-wide panel with an 80-pixel image gives startx 10,
            // and the bitmap is then drawn from x 11 at width 78, inside the black border.
            int startx = (this.getSize().width - imageWidth) / 2;
            int starty = (this.getSize().height - imageHeight) / 2;

            // PrintStack is switched off for this draw and then restored to whatever the caller
            // had set.
            boolean wasPrintStack = mDispImage.PrintStack;
            mDispImage.PrintStack = false;
            synchronized(mDispImage){
                mDispImage.IMG_display_bitmap(g, startx + 1, starty + 1, imageWidth - 2, imageHeight - 2);
            }
            mDispImage.PrintStack = wasPrintStack;

            //paint a blue rectangle to let the user know what is showing in the main view
            g.setColor(Color.blue);

            // Continuing the example, zoomRectX 0.5 on the 80-pixel image gives zoomX = 10 + 1 +
            // 40 = 51.
            int zoomX = (int) (startx + 1 + zoomRectX * imageWidth);
            int zoomY = (int) (starty + 1 + zoomRectY * imageHeight);
            int zoomWidth = (int) (zoomRectWidth * imageWidth);
            int zoomHeight = (int) (zoomRectHeight * imageHeight);

            g.drawRect(zoomX, zoomY, zoomWidth, zoomHeight);
        }

        if (isSelected()) {
            // draw border around thumb
            g.setColor(Color.red);
            // Drawn last, over the black border, so selection shows as a red outline.
            g.drawRect(0, 0, this.getSize().width - 1,
                    this.getSize().height - 1);
        }

    }

    public synchronized void updateThumb(Snowbnd dispImage) throws Exception {

        mDispImage = dispImage;
        // Clears the zoom fractions, which collapses the blue rectangle to zero size at the
        // image's top-left until new values are set.
        setTheZoomRect(0, 0, 0, 0);

        repaint();
    }

}
