package com.quanelix.common.utils;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;

/**
 * A collection of Component related utilities
 */
public class ComponentUtils {


    /**
     * Gets the screen location of a Component. This is computed by iterating down
     * the component container hierachy, and totalling up the location.
     * @param pComp the component whose screen location is being requested.
     * @return the screen location of the Component in question.
     */
    public static Point getScreenLocation(Component pComp) {
        // Each getLocation is relative to the parent, so the offsets of all ancestors are summed.
        // Example: a frame at (100,50) with a child at (10,20) gives (110,70).
        Component parent = pComp.getParent();
        Point originalLocation = pComp.getLocation();
        if (parent != null) {
            Point parentLocation = getScreenLocation(parent);
            return new Point(parentLocation.x + originalLocation.x, parentLocation.y + originalLocation.y);
        } else {
            return originalLocation; // top of the hierarchy, no parent to add
        }
    }

    /**
     * Method for determining if a point falls within a Component's area.
     * @param pPoint a Point, in screen coordinates
     * @param pComp a Component whose shape we want to compare pPoint to.
     * @return true, if the point falls within the component bounds, false, otherwise.
     */
    public static boolean pointOnComponent(Point pPoint, Component pComp) {
        Point screenLocation = getScreenLocation(pComp);
        // The comparisons are strict, so a point on any edge counts as outside.
        if(pPoint.x > screenLocation.x &&
            pPoint.x < screenLocation.x + pComp.getSize().width &&
            pPoint.y > screenLocation.y &&
            pPoint.y< screenLocation.y + pComp.getSize().height) {
                 return true;
        }
        return false;
    }

    public static boolean modifierMatch(int mask, int pModifier){
        // Dividing by a single-bit mask shifts that bit to position 0, and %2 reads it. Example:
        // mask 3, pModifier 2 gives 3/2 = 1, and 1%2 = 1, so true.
        if(mask/pModifier%2 == 1) return true;
        return false;
    }

    public static boolean hasShift(int mask){
        return modifierMatch(mask, InputEvent.SHIFT_MASK);
    }

    public static boolean hasRightClick(int mask){
        return modifierMatch(mask, InputEvent.BUTTON3_MASK);
    }

    public static boolean hasControl(int mask){
        return modifierMatch(mask, InputEvent.CTRL_MASK);
    }
    
    public static boolean hasAlt(int mask){
        return modifierMatch(mask, InputEvent.ALT_MASK);
    }
}
