package com.quanelix.common.components.base;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * The button at the end of a TabControl that stands for the tabs that did not fit.
 */
public class ExcessTabLauncher extends JButton {

	public ExcessTabLauncher(int hiddenCount) {
		super("\u00bb" + hiddenCount);
		setMargin(new Insets(0, 2, 0, 2));
		setFocusable(false);
		setPreferredSize(new Dimension(getPreferredSize().width, AbstractTab.TAB_HEIGHT));
	}
}
