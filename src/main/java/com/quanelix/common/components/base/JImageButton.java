package com.quanelix.common.components.base;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A JSimpleImageButton that paints its image for the current state: disabled, pressed, mouse
 * over, or else enabled. A state without an image shows the enabled image.
 */
public class JImageButton extends JSimpleImageButton {

    public JImageButton(Image enabledSrc, Image pressedSrc, String helpString) {
        super(enabledSrc, pressedSrc, null, helpString);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Image image = enabledImage;
        if (!enabled) {
            image = disabledImage;
        } else if (pressed && pressedImage != null) {
            image = pressedImage;
        } else if (mouse_over && mouseOverImage != null) {
            image = mouseOverImage;
        }
        if (image != null) {
            g.drawImage(image, 0, 0, this);
        }
    }
}
