package com.quanelix.common.components.base;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * A tab that is not active: a label with a bar on its right. A click activates it.
 */
public class InactiveTab extends AbstractTab {

	private boolean drawRightBar = true;

	public InactiveTab(TabControl tabControl, TabData tabData, int index) {
		super(tabControl, tabData, index);
	}

	/** Turned off for the tab just left of the active tab, which draws its own edge. */
	public void setDrawRightBar(boolean drawRightBar) {
		this.drawRightBar = drawRightBar;
	}

	protected void tabClicked(MouseEvent e) {
		tabControl.setActiveTab(this);
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintLabel(g);
		if (drawRightBar) {
			g.setColor(TabControl.gLineColor);
			int x = getSize().width - 1;
			g.drawLine(x, 4, x, TAB_HEIGHT - 5);
		}
	}
}
