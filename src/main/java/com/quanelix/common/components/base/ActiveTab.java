package com.quanelix.common.components.base;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

/**
 * The active tab: filled, framed on top and sides, open at the bottom towards the content, with
 * a close mark on its right. A click on the mark closes the tab.
 */
public class ActiveTab extends AbstractTab {

	private static final int CLOSE_SIZE = 7;
	private static final int CLOSE_WIDTH = CLOSE_SIZE + LABEL_PADDING;

	private Color gradientBaseColor;
	private Color gradientActiveColor;

	public ActiveTab(TabControl tabControl, TabData tabData, int index) {
		super(tabControl, tabData, index);
	}

	/** Fills the tab with a vertical gradient from the active colour (top) to the base colour. */
	public void setGradientColors(Color baseColor, Color activeColor) {
		gradientBaseColor = baseColor;
		gradientActiveColor = activeColor;
	}

	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		size.width += CLOSE_WIDTH;
		return size;
	}

	protected void tabClicked(MouseEvent e) {
		if (e.getX() >= getSize().width - CLOSE_WIDTH) {
			tabControl.setClosingTab(this);
		}
	}

	public void paintComponent(Graphics g) {
		int width = getSize().width;
		if (gradientBaseColor != null && gradientActiveColor != null) {
			((Graphics2D) g).setPaint(new GradientPaint(0, 0, gradientActiveColor, 0, TAB_HEIGHT, gradientBaseColor));
		} else {
			g.setColor(Color.white);
		}
		g.fillRect(0, 0, width, TAB_HEIGHT);

		g.setColor(TabControl.gLineColor);
		g.drawLine(0, 0, width - 1, 0);
		g.drawLine(0, 0, 0, TAB_HEIGHT - 1);
		g.drawLine(width - 1, 0, width - 1, TAB_HEIGHT - 1);

		paintLabel(g);

		// the close mark
		int x = width - LABEL_PADDING - CLOSE_SIZE;
		int y = (TAB_HEIGHT - CLOSE_SIZE) / 2;
		g.setColor(getForeground());
		g.drawLine(x, y, x + CLOSE_SIZE - 1, y + CLOSE_SIZE - 1);
		g.drawLine(x, y + CLOSE_SIZE - 1, x + CLOSE_SIZE - 1, y);
	}
}
