/*
 * Small static helpers that build and subtract android.graphics.Point values.
 */
package com.mz.jix;

import android.graphics.Point;

public class MathUtil
{
    /**
     * Only xy[0] and xy[1] are read. Extra elements are ignored, and an array shorter than two
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Point toPoint(int[] xy)
    {
        return new Point(xy[0], xy[1]);
    }

    public static Point subtract(Point lhs, Point rhs)
    {
        // Componentwise difference, for example (5,7) minus (2,3) gives (3,4). Neither argument is
        // modified.
        return new Point(lhs.x - rhs.x, lhs.y - rhs.y);
    }
}
