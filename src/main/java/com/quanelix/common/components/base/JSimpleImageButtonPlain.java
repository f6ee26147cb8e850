/*
 * A push button built on a panel that draws one of three images depending on whether it is enabled
 * and whether it is pressed. The four-argument constructor runs the no-argument one to register
 * the panel as its own mouse listener, stores the images, and fills a missing disabled image with
 * JSimpleImageButton.createDisabledImage. Mouse handlers flip the pressed and mouse_over flags and
 * request repaints, and paintComponent reads those flags. Tooltip text goes to ToolTipListeners on
 * enter and exit, and an ActionEvent fires on a release inside the bounds. Enablement comes from
 * Component.isEnabled(), so setEnabled controls both input and drawing.
 */
package com.quanelix.common.components.base;

import com.quanelix.common.utils.ToolTipListener;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
 *This Class represents a simple Push button.  It is not meant to be used in a
 * JContainer like a toolbar since it does not know how to draw itself in all the
 * cases( it does when there's a toolbar).  It is meant to be used in Controls
 * like an ImageScaler
 */
public class JSimpleImageButtonPlain extends JPanel implements MouseListener, MouseMotionListener {

    protected Image enabledImage;
    protected Image pressedImage;
    protected Image disabledImage;
    protected boolean pressed = false;
    protected boolean mouse_over = false;
    private Vector toolTipListeners;
    private Vector actionListeners;


    public JSimpleImageButtonPlain(Image enabledSrc,
                                   String helpStr) {
        // Passes the same image for all three states, so the disabled state looks the same as the
        // enabled one.
        this(enabledSrc, enabledSrc, enabledSrc, helpStr);
    }


    public JSimpleImageButtonPlain(Image enabledSrc,
                                   Image pressedImageSrc,
                                   Image disabledSrc,
                                   String helpstr) {
        this();
        setToolTipText(helpstr);

        enabledImage = enabledSrc;
        pressedImage = pressedImageSrc;
        disabledImage = disabledSrc;
        // A null disabledSrc is replaced by a gray copy of enabledImage.
        if (disabledSrc == null) {
            disabledImage = JSimpleImageButton.createDisabledImage(enabledImage, this);
        }
    }


    public JSimpleImageButtonPlain() {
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
        // Also resizes at once, so the new size applies before a layout pass.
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
            // One shared event with an empty command string goes to each listener, in the order
            // they were added.
            ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
            for (int i = 0; i < actionListeners.size(); i++) {
                ActionListener listener = (ActionListener) actionListeners.elementAt(i);

                listener.actionPerformed(ae);
            }
        }
    }


    public void mouseDragged(MouseEvent me) {
    }

    public void mouseMoved(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
        // Uses Component.isEnabled(), so after setEnabled(false) hovering neither sets the flag
        // nor sends a tooltip.
        if(isEnabled()) {
            mouse_over = true;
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
        // Runs even when disabled, so hover state is always cleared on exit.
        if (!pressed) {
            fireToolTip("");
        }
        mouse_over = false;
        repaint();
    }

    public void mouseClicked(MouseEvent me) {
        if(isEnabled()) {
            pressed = true;
            repaint();
            pressed = false;

            repaint();
        }
    }

    public void mousePressed(MouseEvent me) {
        if(isEnabled()) {
            // Stays true until mouseReleased or reset, so paintComponent shows the pressed image
            // while the button is held.
            pressed = true;
            repaint();
        }
    }


    /**
     * Clears both flags without repainting.
     */
    public void reset() {
        pressed = false;
        mouse_over = false;
    }


    public void mouseReleased(MouseEvent me) {
        if(isEnabled()) {
            pressed = false;
            repaint();
            // Fires only if the release is inside the panel; with a height of 16, y = 15 fires and
            // y = 16 does not.
            if (me.getX() >= 0 &&
                me.getX() < getSize().width &&
                me.getY() >= 0 &&
                me.getY() < getSize().height) {
                fireActionEvent();
            }
        }

    }

    /**This paints the image for the button's current state
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g); //paints background

        // The checks run in order: enabled and not pressed, then pressed, then disabled. Each
        // image is drawn unscaled at the top-left corner, and a missing image leaves only the
        // background.
        if (isEnabled() && !pressed) {
            if (enabledImage != null) {
                g.drawImage(enabledImage, 0, 0, null);
            }
            return;
        }
        if (pressed) {
            if (pressedImage != null) {
                g.drawImage(pressedImage, 0, 0, null);
            }
            return;
        }
        //else, must be disabled
        if (!isEnabled()) {
            // Reaching here means the button is disabled and not pressed.
            if (disabledImage != null) {
                g.drawImage(disabledImage, 0, 0, null);
            }
        }
    }
}
