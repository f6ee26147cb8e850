package com.quanelix.common.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;

import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * Tool bar UI for vertical tool bars: they dock on the left or right edge only.
 */
public class VerticalFlexSnapToolbarUI extends BasicToolBarUI {

    /**
     * Where a tool bar dragged to p (in c's coordinates) would dock in c: BorderLayout.WEST or
     * EAST within a tool bar's width of that edge, otherwise null.
     */
    protected String getDockingConstraint(Component c, Point p) {
        if (!c.contains(p)) {
            return null;
        }
        int edge = toolBar.getWidth();
        if (p.x < edge) {
            return BorderLayout.WEST;
        }
        if (p.x >= c.getWidth() - edge) {
            return BorderLayout.EAST;
        }
        return null;
    }
}
