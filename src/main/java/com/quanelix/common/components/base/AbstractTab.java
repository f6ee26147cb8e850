package com.quanelix.common.components.base;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * One tab of a TabControl: shows the label of its TabData. Drags over it go to the TabControl.
 */
public abstract class AbstractTab extends JPanel {

	/** Height of the tab strip drawn by TabControl. */
	protected static final int TAB_HEIGHT = 22;
	protected static final int LABEL_PADDING = 8;

	protected TabControl tabControl;
	protected TabData tabData;
	/** the index of this tab's data in the TabControl's vector */
	protected int index;

	public AbstractTab(TabControl tabControl, TabData tabData, int index) {
		this.tabControl = tabControl;
		this.tabData = tabData;
		this.index = index;
		setOpaque(false);
		addMouseMotionListener(tabControl);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				tabClicked(e);
			}
		});
	}

	/** Called when the user clicks this tab. */
	protected abstract void tabClicked(MouseEvent e);

	public TabData getTabData() {
		return tabData;
	}

	/** The activation object of this tab's data, e.g. the component TabPanel shows for it. */
	public Object getActionObject() {
		return tabData.getActivationObject();
	}

	protected String getLabel() {
		return tabData.getLabel() == null ? "" : tabData.getLabel();
	}

	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		return new Dimension(fm.stringWidth(getLabel()) + 2 * LABEL_PADDING, TAB_HEIGHT);
	}

	protected void paintLabel(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		g.setColor(getForeground());
		g.drawString(getLabel(), LABEL_PADDING, (TAB_HEIGHT + fm.getAscent() - fm.getDescent()) / 2);
	}
}
