/*
 * Creates a named JToolBar that is vertical from construction.
 */
package com.quanelix.common.components;

import javax.swing.JToolBar;

/**
 * A vertical tool bar.
 */
public class VerticalSnowJToolbar extends JToolBar {

    public VerticalSnowJToolbar(String name) {
        super(name, JToolBar.VERTICAL);
    }
}
