/*
 * A push button built on a panel that tracks its own hover and press state from mouse events and
 * tells registered listeners about it. The four-argument constructor first runs the no-argument
 * one, which registers the panel as its own mouse listener. It then stores the images and builds a
 * gray disabled image when none is given. Mouse handlers update the pressed and mouse_over flags,
 * request repaints, send tooltip text to ToolTipListeners on enter and exit, and fire an
 * ActionEvent on a release inside the bounds. Both listener vectors are created lazily on the
 * first add. The static helpers createDisabledImage and drawError need no instance state.
 */
package com.quanelix.common.components.base;

import com.quanelix.common.utils.ImageUtils;
import com.quanelix.common.utils.ToolTipListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.GrayFilter;
import javax.swing.JPanel;

/**
 *This Class represents a simple Push button.  It is not meant to be used in a
 * JContainer like a toolbar since it does not know how to draw itself in all the
 * cases( it does when there's a toolbar).  It is meant to be used in Controls
 * like an ImageScaler
 */
public class JSimpleImageButton extends JPanel implements MouseListener, MouseMotionListener {

    /**
     * The text drawError centres in the given area.
     */
    private static final String ERROR_STRING = "!";
    private static final int DISABLED_DARKNESS = 0xFFafafaf;

    protected Image enabledImage;
    protected Image pressedImage;
    protected Image disabledImage;
    protected Image mouseOverImage;
    protected boolean pressed = false;
    /**
     * Kept so getName returns the help string given to the constructor.
     */
    private String helpst;
    /**
     * This field, not Component.isEnabled(), gates mouseEntered, mouseClicked, mousePressed and
     * mouseReleased.
     */
    protected boolean enabled = true;
    protected boolean mouse_over = false;
    private Vector toolTipListeners;
    private Vector actionListeners;
    private String menuTag;

    public JSimpleImageButton(Image enabledSrc, String helpString) {
        // Passes a null disabled image so the four-argument constructor builds a gray copy of
        // enabledSrc.
        this(enabledSrc, enabledSrc, null, helpString);
    }


    public JSimpleImageButton(Image enabledSrc,
                              Image pressedImageSrc,
                              Image disabledSrc,
                              String helpstr) {
        // Runs first so the mouse listeners are registered and the Mac opacity is set before the
        // images are stored.
        this();
        helpst = helpstr;
        setToolTipText(helpstr);
        enabledImage = enabledSrc;
        pressedImage = pressedImageSrc;
        disabledImage = disabledSrc;

        // A null enabled image leaves the disabled image null as well.
        if (disabledImage == null && enabledImage != null) {
            disabledImage = createDisabledImage(enabledImage, this);
        }
    }

    /**
     * mouse over is an optional image for when the user hovers over the button
     * @param image the image
     */
    public void setMouseOverImage(Image image) {
        mouseOverImage = image;
    }


    public static Image createDisabledImage(Image enabledImage, Component mediaTrackerComponent) {
        Image grayImage = GrayFilter.createDisabledImage(enabledImage);
        // Waiting on a MediaTracker makes the filtered image fully loaded before it is returned;
        // any exception, including interruption, is ignored and the image is returned as it is.
        MediaTracker mt = new MediaTracker(mediaTrackerComponent);
        mt.addImage(grayImage, 0);
        try {
            mt.waitForAll();
        } catch (Exception e) {
        }
        return grayImage;
    }


    public JSimpleImageButton() {
        String osName = System.getProperty("os.name");
        // The match ignores case, so an os.name of "Mac OS X" becomes "mac os x" and matches.
        boolean isMac = (osName.toLowerCase().indexOf("mac") != -1);
        // the panel is not opaque for Mac.
        if (isMac) {

            setOpaque(false);
        }
        addMouseMotionListener(this);
        addMouseListener(this);
    }

    @Override
    public Dimension getMinimumSize() {
        // Minimum and maximum both follow the preferred size, so size-aware layouts keep the
        // button at a fixed size.
        return getPreferredSize();
    }

    @Override
    public void setPreferredSize(Dimension size) {
        super.setPreferredSize(size);
        // Also resizes at once, so the new size applies even before a layout pass.
        setSize(size);
    }

    @Override
    public Dimension getMaximumSize() {
        return super.getPreferredSize();
    }

    public Image getImage() {
        return enabledImage;
    }

    public void addToolTipListener(ToolTipListener listener) {
        if (toolTipListeners == null) {
            toolTipListeners = new Vector();
        }
        toolTipListeners.addElement(listener);
    }

    public void addActionListener(ActionListener listener) {
        if (actionListeners == null) {
            actionListeners = new Vector();
        }
        actionListeners.addElement(listener);
    }

    protected void fireActionEvent() {
        if (actionListeners != null) {
            // One event object with an empty command string goes to every listener, in the order
            // they were added.
            ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
            for (int i = 0; i < actionListeners.size(); i++) {
                ActionListener listener = (ActionListener) actionListeners.elementAt(i);

                listener.actionPerformed(ae);
            }
        }
    }

    @Override
    public String getName() {
        return this.helpst;
    }


    public void mouseDragged(MouseEvent me) {
    }

    public void mouseMoved(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
        if(this.enabled) {
            mouse_over = true;
            // A pointer that re-enters while the button is held does not announce the tooltip
            // again.
            if (!pressed) {
                fireToolTip(getToolTipText());
            }
            repaint();
        }
    }

    private void fireToolTip(String tip) {
        if (toolTipListeners != null) {
            for (int i = 0; i < toolTipListeners.size(); i++) {
                ToolTipListener toolListener = (ToolTipListener) toolTipListeners.elementAt(i);
                toolListener.fireToolTip(tip);
            }
        }
    }

    public void mouseExited(MouseEvent me) {
        // Runs whether or not the button is enabled. The tooltip is cleared only when not pressed,
        // while the hover flag is always cleared.
        if (!pressed) {
            fireToolTip("");
        }
        mouse_over = false;
        repaint();
    }

    public void mouseClicked(MouseEvent me) {
        if(this.enabled) {
            pressed = true;
            repaint();
            pressed = false;

            repaint();
        }
    }

    public void mousePressed(MouseEvent me) {
        if(this.enabled) {
            pressed = true;
            repaint();
        }
    }


    /**
     * Clears both flags without repainting; the next paint shows the plain state.
     */
    public void reset() {
        pressed = false;
        mouse_over = false;
    }


    public void mouseReleased(MouseEvent me) {
        if(this.enabled) {
            pressed = false;
            repaint();
            // Fires only if the release lands inside the panel; with a width of 20, x = 19 fires
            // and x = 20 does not.
            if (me.getX() >= 0 &&
                me.getX() < getSize().width &&
                me.getY() >= 0 &&
                me.getY() < getSize().height) {
                fireActionEvent();
            }
        }

    }

    public static void drawError(Graphics g, int offset, Dimension size) {

        int width = size.width;
        int height = size.height;

        g.setColor(Color.black);
        // Font size and baseline both use height - 3; for a height of 16, a 13-point font with its
        // baseline at offset + 13, and with a width of 16 and a string width of 4, x = offset + 6.
        g.setFont(new Font("Arial", Font.BOLD, height - 3));

        g.drawString(ERROR_STRING, offset + (width - ImageUtils.getInstance().getStringWidth(g, ERROR_STRING)) / 2, offset + height - 3);
    }

    public String getMenuTag() {
        return menuTag;
    }

    /**
     * usually the items menu tag
     */
    public void setMenuTag(String menuTag) {
        this.menuTag = menuTag;
    }
}
