/*
 * Passes x, y, width and height straight to Rectangle2D.Double and adds nothing else.
 */
package com.quanelix.common.components;

import java.awt.geom.Rectangle2D;

/**
 * A rectangle in double precision.
 */
public class DoubleRect extends Rectangle2D.Double {

    public DoubleRect(double x, double y, double width, double height) {
        super(x, y, width, height);
    }
}
