package com.quanelix.common.components.base;

import com.quanelix.common.utils.ComponentUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * This class derives from JPanel and represents a tabbed view of contents.
 */
public class TabControl
	extends JPanel
	implements TabClosingListener, ComponentListener, MouseMotionListener {

	private Color activeGradientBaseColor = null;
	private Color activeGradientActiveColor = null;

	/** The line color. */
	public static Color gLineColor = new Color(172, 168, 153);
	/** The line shadow color. */
	private static Color gLineShadowColor = new Color(214, 211, 195);
	/** The background color. */
	private static Color gBackgroundColor = new Color(236, 233, 216);
	/** The active color. */
	private static Color gActiveColor = Color.white;
	/** The label color. */
	private static Color gLabelColor = Color.black;

	/** A flag indicating whether or not tabs "mouse-over" is enabled */
	private boolean tabsOver = true;

	/** A vector of TabData instances that represent the data for tabs in this tab control */
	private Vector vTabData;

	/** This is the active tab for display and for launching actions, etc. */
	private ActiveTab activeTab;

	/** the index of the active tab in the vector of tabdata */
	private int activeIndex = 0;

	/** the object representing the panel to which the tab belongs */
	TabPanel parent;

	/** any excess tabs that won't fit on screen */
	Vector vExcessTabs;

	/** the edge button that launches the popup menu for overflow tabs */
	ExcessTabLauncher excessTabLauncher;

	/** This constructor accepts a vector of TabData objects to use to construct the tabs */
	public TabControl(Vector vData, TabPanel parent) {
		// Tabs are laid out before the panel has a size, so every inactive tab goes to the
		// overflow list until the first resize calls layoutTabs again.
		setBackground(gBackgroundColor);
		addComponentListener(this);
		if (vData != null) {
			// The given vector is used directly, not copied. getTabDataVector returns this same
			// vector, so outside changes show only after the next layoutTabs.
			vTabData = vData;
		} else {
			vTabData = new Vector();
		}

		this.parent = parent;

		FlowLayout flowLayout = new FlowLayout();
		// Zero gaps and left alignment make the tabs sit side by side from the left edge, with the
		// overflow button last.
		flowLayout.setHgap(0);
		flowLayout.setVgap(0);
		flowLayout.setAlignment(FlowLayout.LEFT);

		setLayout(flowLayout);
		layoutTabs();
	}

	public void removeAllTabs() {
		vTabData.clear();

		layoutTabs();
	}

	public void setGradientColors(Color baseGradient, Color activeGradient) {
		activeGradientActiveColor = activeGradient;
		activeGradientBaseColor = baseGradient;
	}

	public boolean hasTab(TabData candidate) {
		// A candidate without an activation object never matches. Otherwise only the label is
		// compared, case-sensitively.
		if (candidate == null || candidate.getActivationObject() == null) {
			return false;
		}

		for (int vIndex = 0; vIndex < vTabData.size(); vIndex++) {
			TabData existingData = (TabData) vTabData.elementAt(vIndex);

			if (candidate.getLabel() != null
				&& candidate.getLabel().equals(existingData.getLabel())) {
				return true;

			}
		}

		return false;
	}

	/**
	 * Only the height is fixed. The width comes from the parent's layout, for example the full
	 * width in BorderLayout.NORTH.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(0, AbstractTab.TAB_HEIGHT);
	}

	/** It doesn't really paint the tabs,
	 * just looks at the tab data and instantiates any necessary tab JPanels
	 */
	public synchronized void layoutTabs() {
		// Every call discards and rebuilds all tab components, so a tab returned by getActiveTab
		// is stale after the next layout.
		activeTab = null;
		this.removeAll();

		vExcessTabs = null;

		// For example, a 200-pixel-wide panel leaves 173 pixels for tabs. Below 27 pixels the
		// result is negative, and every inactive tab overflows.
		int widthForTabs = getSize().width - 27;

		int totalTabWidth = 0;
		boolean activeAdded = false;
		int activeWidth = 0;

		InactiveTab lastInactiveTabAdded = null;

		// Clamps activeIndex into 0..size-1. An empty vector gives -1 and then 0, and no active
		// tab is built.
		if(activeIndex > vTabData.size() - 1) {
			activeIndex = vTabData.size() - 1;
		}

		if(activeIndex == -1) {
			activeIndex = 0;
		}

		// Do the active tab
		if(vTabData.size() > 0) {
			activeTab = new ActiveTab(this, (TabData)vTabData.elementAt(activeIndex),activeIndex);
			activeTab.setForeground(getForeground());

			if(activeGradientActiveColor != null && activeGradientBaseColor != null) {
				activeTab.setGradientColors(activeGradientBaseColor, activeGradientActiveColor);
			}

			activeTab.setBackground(getBackground());
			activeWidth = activeTab.getPreferredSize().width;
		}

		for(int tabIndex = 0; tabIndex < vTabData.size(); tabIndex++) {
			if(activeIndex == tabIndex)  {
				// The active tab is always added, whether or not it fits.
				add(activeTab);
				if(lastInactiveTabAdded != null) {
					// The inactive tab shown just left of the active tab has its right bar turned
					// off.
					lastInactiveTabAdded.setDrawRightBar(false);
				}
				activeAdded = true;
				totalTabWidth += activeTab.getPreferredSize().width;
			} else {
				InactiveTab inactiveTab =
					new InactiveTab(this, (TabData) vTabData.elementAt(tabIndex), tabIndex);
				inactiveTab.setForeground(getForeground());

				// Calculate if we have enough room for this inactive tab AND the active tab
				// If not, we will use the "excessTabs" vector and button and put this in it
				int spaceNeededForThisTab = inactiveTab.getPreferredSize().width;
				// Until the active tab is placed, its width is reserved, so inactive tabs to its
				// left cannot crowd it out. With 300 pixels, an active width of 100 and 120-pixel
				// tabs: the first needs 220 and fits, leaving 180; the second needs 220 and
				// overflows.
				if(!activeAdded) {
					spaceNeededForThisTab += activeWidth;
				}

				// A tab that does not fit overflows, but a later, narrower tab may still be added.
				if(spaceNeededForThisTab <= widthForTabs - totalTabWidth) {
					add(inactiveTab);
					lastInactiveTabAdded = inactiveTab;
					totalTabWidth += inactiveTab.getPreferredSize().width;
				} else {
					if(vExcessTabs == null) {
						vExcessTabs = new Vector();
					}
					vExcessTabs.addElement(inactiveTab);
				}
			}
		}

		if(vExcessTabs != null) {
			// A fresh launcher is built on every layout, showing the current overflow count.
			excessTabLauncher = new ExcessTabLauncher(vExcessTabs.size());
			excessTabLauncher.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						showExcessTabs();
					}
				});
			add(excessTabLauncher);
		}

		invalidate();
		validate();
		repaint();
	}

	/** pops up a popupmenu with the excess tabs as menu items */
	public void showExcessTabs() {
		PopupMenu popup = new PopupMenu();

		if(vExcessTabs != null && vExcessTabs.size() > 0) {
			for(int excessIndex = 0; excessIndex < vExcessTabs.size(); excessIndex++) {
				final AbstractTab tab = (AbstractTab) vExcessTabs.elementAt(excessIndex);

				MenuItem menuItem = new MenuItem(tab.getTabData().getLabel());
				menuItem.addActionListener(
						new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								// Activation uses the tab's index, so the menu is valid only until
								// the next layout renumbers tabs.
								setActiveTab(tab);
							}
						});
				popup.add(menuItem);
			}

			add(popup);

			// The menu opens just below the tab strip, lined up with the overflow button.
			popup.show(this, excessTabLauncher.getLocation().x, getSize().height);
		}
	}

	/**
	 * Adds the given tab to the left, and if asActive is set
	 * makes it the active tab.
	 * @param tabData the @see TabData instance holding the data for
	 * the tab to add
	 * @param asActive if true, will make the tab corresponding to this
	 * the active tab.
	 */
	public void addTab(TabData tabData, boolean asActive) {
		// New tabs always go to the far left.
		vTabData.insertElementAt(tabData, 0);

		if (asActive) {
			activeIndex = 0;
		} else {
			activeIndex++;
		}

		layoutTabs();
	}

	public void addTabAtIndex(TabData tabData, boolean asActive, int index) {
		// Index must be 0..size, or Vector throws ArrayIndexOutOfBoundsException.
		vTabData.insertElementAt(tabData, index);

		if (asActive) {
			activeIndex = index;
		} else if (index <= activeIndex) {
			activeIndex++;
		}

		layoutTabs();
	}

	public void activateTab(TabData tabData) {
		for(int tabIndex = 0; tabIndex < vTabData.size(); tabIndex++) {
			TabData existing = (TabData) vTabData.elementAt(tabIndex);

			// Matches by TabData.equals, which compares label and activation object. If several
			// match, the last one becomes active.
			if(existing.equals(tabData)) {
				activeIndex = tabIndex;

				layoutTabs();
			}
		}
	}

	public void removeTab(String labelToRemove) {
		if(labelToRemove == null) return;

		// Matches by label, case-sensitively. Layout runs even when nothing was removed.
		for(int tabIndex = 0; tabIndex < vTabData.size(); tabIndex++) {
			TabData existing = (TabData) vTabData.elementAt(tabIndex);

			if(existing != null &&
					labelToRemove.equals(existing.getLabel())) {

				vTabData.removeElement(existing);
				// a tab removed left of the active tab shifts it one to the left
				if (tabIndex < activeIndex) {
					activeIndex--;
				}
			}
		}

		layoutTabs();
	}

	/**
	 * Notifies the  parent panel and the tab listeners that we
	 * are closing the given Tab.
	 */
	public void setClosingTab(AbstractTab closingTab) {
		// The tab is removed only if every TabListener allows it through tabClosed.
		boolean closeAllowed = parent.setClosingTab(closingTab);
		if (closeAllowed) {
			//change the active tab, if it is the closed one or lies right of it
			if (activeIndex != 0 && closingTab.index <= activeIndex)
				activeIndex--;
			vTabData.removeElement(closingTab.getTabData());
			layoutTabs();
			// Listeners get the newly built active tab with no previous tab.
			if (vTabData.size() != 0)
				parent.setActiveTab(activeTab, null);
		}

	}

	/** Sets the "activeTab" for this Panel.  Notifies TabListeners of change too.
	 * @param activeTab the AbstractTab representing the tab now active
	 */
	public void setActiveTab(AbstractTab activeTab) {

		activeIndex = activeTab.index;
		// Listeners are told before layoutTabs replaces this.activeTab, so they receive the
		// outgoing tab object.
		parent.setActiveTab(activeTab, this.activeTab);
		layoutTabs();

	}

	public AbstractTab getActiveTab() {
		return activeTab;
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g); //paints background
		int width = getSize().width;

		g.setColor(gLineColor);
		g.drawLine(0, 0, width, 0);
		// Top, bottom and left border of the 22-pixel strip; no right edge is drawn.
		g.drawLine(0, 21, width, 21);

		g.drawLine(0, 0, 0, 21);
	}

	public void tabClosing(AbstractTab tab) {
	}

	/**
	 * This section implements the @see ComponentListener interface.
	 */
	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	/**
	 * Layout depends on the current width, so every resize recalculates which tabs overflow.
	 */
	public void componentResized(ComponentEvent e) {
		layoutTabs();
	}

	public void componentShown(ComponentEvent e) {
	}

	public Vector getTabDataVector() {
		return vTabData;
	}

	public void mouseDragged(MouseEvent event) {
		Component sourceComponent = event.getComponent();

		// The event's source may be a child tab, so the cursor is converted to screen coordinates
		// to compare it against every tab.
		Point sourceScreenLocation = ComponentUtils.getScreenLocation(sourceComponent);
		Point cursorScreenLocation =
			new Point(
				sourceScreenLocation.x + event.getX(),
				sourceScreenLocation.y + event.getY());
		Point thisPanelScreenLocation = ComponentUtils.getScreenLocation(this);

		for (int componentIndex = 0; componentIndex < getComponentCount(); componentIndex++) {
			try {
				Component tab = getComponent(componentIndex);

				Point tabScreenLocation = ComponentUtils.getScreenLocation(tab);

				// Dragging across an inactive tab activates it. Edge pixels do not count, because
				// the comparisons are strict.
				if(cursorScreenLocation.x > tabScreenLocation.x
						&& cursorScreenLocation.x < tabScreenLocation.x + tab.getSize().width
						&& cursorScreenLocation.y > tabScreenLocation.y
						&& cursorScreenLocation.y < tabScreenLocation.y + tab.getSize().height
						&& tab instanceof InactiveTab)  {

					setActiveTab((AbstractTab) tab);
				}
			} catch (Exception e) {
			}
		}
	}

	public void mouseMoved(MouseEvent e) {

	}

	/**
	 * Loops through the TabData objects in the tab control and looks
	 * for the first TabData object whose label equals oldDocumentId
	 * (ignoring case) and then replaces its label with documentId
	 *
	 * @param oldDocumentId	old label for tab
	 * @param documentId	label for tab to be
	 *						replaced with
	 */
	public void renameTab(String oldDocumentId, String documentId) {
		for(int tabIndex = 0; tabIndex < vTabData.size(); tabIndex++) {
			TabData existing = (TabData)vTabData.elementAt(tabIndex);


			// Only the first case-insensitive match is renamed.
			if(existing != null && existing.getLabel().equalsIgnoreCase(oldDocumentId)) {
				existing.setLabel(documentId);

				layoutTabs();
				return;
			}
		}
	}

	/** loops through and removes any existing tab with the correct data, then passes all the args on to addTabAtIndex
	 */
	public void replaceOrAddTab(TabData tabData, boolean asActive) {
		int tabIndex = 0;
		// The same label is replaced in place. If none matches, tabIndex ends at size and the tab
		// is appended at the right.
		for (tabIndex = 0; tabIndex < vTabData.size(); tabIndex++) {
			TabData existing = (TabData) vTabData.elementAt(tabIndex);

			if (existing != null && existing.getLabel().equals(tabData.getLabel())) {
				vTabData.remove(tabIndex); // remove by index rather than by equality
				// the tabs right of it shift back until the replacement is inserted, and a
				// replaced active tab stays active
				if (tabIndex < activeIndex) {
					activeIndex--;
				} else if (tabIndex == activeIndex) {
					asActive = true;
				}
				break;
			}
		}

		addTabAtIndex(tabData, asActive, tabIndex);
	}

}
