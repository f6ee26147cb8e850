package com.quanelix.common.components.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TabPanelTest implements TabListener {

    private final Vector<String> events = new Vector<String>();
    private boolean closeAllowed = true;

    public void tabActivated(AbstractTab tab) {
        events.add("activated " + tab.getTabData().getLabel());
    }

    public void tabDeactivated(AbstractTab tab) {
        events.add("deactivated " + (tab == null ? null : tab.getTabData().getLabel()));
    }

    public boolean tabClosed(AbstractTab tab) {
        events.add("closed " + tab.getTabData().getLabel());
        return closeAllowed;
    }

    @Test
    public void tabsActivateCloseRenameAndAdd() throws Throwable {
        // on the event thread, as in a window: a resize posts a relayout there
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    tabs();
                }
            });
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private void tabs() {
        JLabel a = new JLabel("a"), b = new JLabel("b"), c = new JLabel("c");
        Vector tabs = new Vector();
        tabs.add(new TabData("A", a));
        tabs.add(new TabData("B", b));
        tabs.add(new TabData("C", c));
        TabPanel panel = new TabPanel(tabs, a, true);
        panel.addTabListener(this);
        TabControl control = panel.getTabControl();
        control.setSize(600, 22);
        control.layoutTabs();

        click(tab(control, "B"), false);
        assertSame(b, centre(panel));
        assertEquals("[deactivated A, activated B]", events.toString());

        // a vetoed close keeps the tab, and it stays active through the next layout
        closeAllowed = false;
        click(control.getActiveTab(), true);
        control.layoutTabs();
        assertEquals("B", control.getActiveTab().getTabData().getLabel());

        // closing the active tab activates the one on its left
        closeAllowed = true;
        events.clear();
        click(control.getActiveTab(), true);
        assertEquals("[closed B, deactivated null, activated A]", events.toString());
        assertSame(a, centre(panel));
        assertEquals(2, panel.getTabDataVector().size());

        control.renameTab("c", "Cee");
        assertEquals("Cee", ((TabData) panel.getTabDataVector().elementAt(1)).getLabel());
        assertTrue(tab(control, "Cee") instanceof InactiveTab);

        panel.addTab(new TabData("D", new JLabel("d")), true);
        assertEquals("D", control.getActiveTab().getTabData().getLabel());
        assertEquals("D", ((TabData) panel.getTabDataVector().elementAt(0)).getLabel());

        // too narrow: only the active tab is shown, the others behind the launcher
        control.setSize(60, 22);
        control.layoutTabs();
        assertEquals(2, control.getComponentCount());
        assertEquals("\u00bb2", ((ExcessTabLauncher) control.getComponent(1)).getText());

        // adding a tab that is not to be active, removing one left of the active tab or closing
        // one right of it keeps the active tab
        control.setSize(600, 22);
        control.layoutTabs();
        control.setActiveTab(tab(control, "A"));
        panel.addTab(new TabData("E", new JLabel("e")), false);
        assertEquals("A", control.getActiveTab().getTabData().getLabel());
        control.addTabAtIndex(new TabData("F", new JLabel("f")), false, 1);
        assertEquals("A", control.getActiveTab().getTabData().getLabel());
        control.removeTab("E");
        assertEquals("A", control.getActiveTab().getTabData().getLabel());
        control.setClosingTab(tab(control, "Cee"));
        assertEquals("A", control.getActiveTab().getTabData().getLabel());
    }

    private static AbstractTab tab(TabControl control, String label) {
        for (Component component : control.getComponents()) {
            if (component instanceof AbstractTab && label.equals(((AbstractTab) component).getTabData().getLabel())) {
                return (AbstractTab) component;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** A click on the tab, or on its close mark at the right end. */
    private static void click(AbstractTab tab, boolean onCloseMark) {
        tab.getParent().doLayout();
        int x = onCloseMark ? tab.getWidth() - 3 : 3;
        tab.dispatchEvent(new MouseEvent(tab, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false));
    }

    private static Component centre(TabPanel panel) {
        return ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
    }
}
