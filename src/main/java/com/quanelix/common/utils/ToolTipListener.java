/*
 * Callback through which a tool-tip text string is handed to a listener.
 */
package com.quanelix.common.utils;

public interface ToolTipListener {
	public void fireToolTip(String toolTip);
}
