/*
 * A one-method callback that is handed the AbstractTab being closed.
 */
package com.quanelix.common.components.base;

public interface TabClosingListener {

	public void tabClosing(AbstractTab tab);
}
