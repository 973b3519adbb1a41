/*
 * Geometry helpers for touch points: the straight-line distance between two points and the
 * direction of the move from one to the other.
 */
package com.dravabex.sylvain.xhomebar.util;

public class CoordinatesUtils {

    public static double distanceBetweenTwoPoints(int x1, int y1, int x2, int y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Degrees in 0..360 of the move from the first point to the second, in screen coordinates
     * (y grows downward): 0 for a move to the left, 90 up, 180 right and 270 down.
     */
    public static double angleFrom(int x1, int y1, int x2, int y2) {
        // From (100,100) to (100,50), a move up, atan2(50, 0) is 90. Adding 360 before the modulo
        // maps atan2's -180..180 onto 0..360, so a move down gives -90 + 360 = 270.
        return (Math.toDegrees(Math.atan2(y1 - y2, x1 - x2)) + 360) % 360;
    }
}
