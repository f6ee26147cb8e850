/*
 * Checks AnnotationLayerManager's edge cases: moves with no selection, selection after an earlier
 * layer is removed, and a sole visible layer named by an unknown id. Each test builds its manager
 * with one layer per id, added in the order given.
 */
package com.quanelix.snapserv.transport.pagedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AnnotationLayerManagerTest {

    /**
     * Layers are added in argument order, so index 0 holds the first id.
     */
    private static AnnotationLayerManager manager(String... ids) {
        AnnotationLayerManager manager = new AnnotationLayerManager();
        for (String id : ids) {
            manager.addLayer(new AnnotationLayerInfo(id, "", false, "", null, true, false, 60));
        }
        return manager;
    }

    @Test
    public void movesWithNoSelectionLeaveTheOrder() {
        AnnotationLayerManager manager = manager("A", "B");
        // -1 selects nothing; the moves must then change neither the order nor the selection.
        manager.setSelected(-1);
        manager.toFront();
        manager.moveForward();
        assertEquals("A", manager.getLayer(0).getAnnotationId());
        assertEquals(-1, manager.getSelectedIndex());
    }

    @Test
    public void removingAnEarlierLayerKeepsTheSelectedOne() {
        AnnotationLayerManager manager = manager("A", "B", "C", "D");
        manager.setSelected(2);
        // Removing index 0 shifts C from index 2 to 1; the selection must follow C and not stay at
        // index 2, where D now sits.
        manager.removeLayer(manager.getLayer(0));
        assertEquals("C", manager.getSelectedLayer().getAnnotationId());
    }

    @Test
    public void soleVisibleLayerByUnknownNameHidesAll() {
        AnnotationLayerManager manager = manager("A");
        // No layer matches "Z", so every layer, A included, ends up hidden.
        manager.setSoleVisibleLayer("Z");
        assertFalse(manager.getLayer(0).isVisible());
    }
}
