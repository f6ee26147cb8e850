package com.quanelix.common.components.base;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * This class derives from JPanel and represents a tabbed view of contents.  It has a small class
 * JComponent in its north area which loops through a vector of TabData and creates "tabs".
 *
 * The center area of this class contains an instance of Component also passed into the constructor.
 * This tab control does not know or care about the data being displayed.
 */
public class TabPanel extends JPanel
	implements TabListener
{
	/** The Tab control class this Panel represents for the north edge */
	protected TabControl tabControl;
	/** Any component can be passed in and displayed in the "center" area of this panel. */
	protected Component activeComponent;

	protected Vector tabListeners;

	public TabPanel(Vector vTabData, Component component, boolean showTabs) {
		init(vTabData, component,showTabs);
	}

	/**
	 * Leaves tabControl and tabListeners unset until init is called.
	 */
	public TabPanel() {
	}

	public TabPanel(TabData tabData, Component component,boolean showTabs) {
		Vector vTabData = new Vector();
		vTabData.addElement(tabData);

		init(vTabData, component,showTabs);
	}

	public void init(Vector tabData, Component component,boolean showTabs) {
		setLayout(new BorderLayout());
		tabListeners = new Vector();
		// The control is created even when tabs are hidden, so tab data and activation still work
		// without a visible strip.
		tabControl = new TabControl(tabData, this);

		if(showTabs)
		{
			add(tabControl, BorderLayout.NORTH);
		}

		activeComponent = component;
		add(activeComponent, BorderLayout.CENTER);

		// The panel listens to itself, so activating a tab swaps the centre component.
		addTabListener(this);
	}

	/**
	 * Proxies to the contained TabControl
	 */
	public void addTab(TabData tabData, boolean asActive) {
		if (tabControl != null) {
			tabControl.addTab(tabData, asActive);
		}
	}

	/**
	 * Notifies the tab listeners that the active tab has changed.
	 */
	public void setActiveTab(AbstractTab activeTab, AbstractTab previousTab) {
			updateTabListeners(activeTab, previousTab);
	}

	public boolean setClosingTab(AbstractTab closingTab) {
		return updateTabListenersClosing(closingTab);

	}

	protected void updateTabListeners(AbstractTab activeTab, AbstractTab previousTab) {
		for(int i = 0; i < tabListeners.size(); i++) {
			TabListener listener = (TabListener) tabListeners.elementAt(i);

			// For each listener, deactivation comes before activation. The previous tab may be
			// null.
			listener.tabDeactivated(previousTab);
			listener.tabActivated(activeTab);
		}
	}

	protected boolean updateTabListenersClosing(AbstractTab closingTab) {
		boolean closeAllowed = true;
		//return true if all TabListeners return true
		for(int i = 0; i < tabListeners.size(); i++) {
			TabListener listener = (TabListener) tabListeners.elementAt(i);
			// The && stops at the first false, so listeners after a veto are not asked.
			closeAllowed = closeAllowed && listener.tabClosed(closingTab);
		}
		return closeAllowed;
	}

	public TabControl getTabControl() {
		return tabControl;
	}

	/**
	 * Returns a vector of TabData objects currently contained in the TabControl
	 */
	public Vector getTabDataVector() {
		return tabControl.getTabDataVector();
	}

	/**
	 * Adds a TabListener.
	 */
	public void addTabListener(TabListener listener) {
		tabListeners.addElement(listener);
	}

	/**
	 * Implements the @see TabListener interface: shows the tab's component in the center area.
	 */
	public void tabActivated(AbstractTab tab) {
			remove(activeComponent);
			// The tab's action object must be a Component, or the cast throws ClassCastException.
			activeComponent = (Component) tab.getActionObject();
			add(activeComponent, BorderLayout.CENTER);
			// Re-validates and repaints so the new centre component is laid out and shown (one
			// shown before keeps its bounds, so validating alone does not paint it).
			validate();
			repaint();
	}

	public void tabDeactivated(AbstractTab tab) {
	}

	public boolean tabClosed(AbstractTab tab) {
		return true;
	}
}
