package com.quanelix.common.components.base;

/**
 * Told by a TabPanel when its tabs are activated, deactivated or closed.
 */
public interface TabListener {

	public void tabActivated(AbstractTab tab);

	/** The tab may be null when there was no previous tab. */
	public void tabDeactivated(AbstractTab tab);

	/** @return false to keep the tab open */
	public boolean tabClosed(AbstractTab tab);
}
