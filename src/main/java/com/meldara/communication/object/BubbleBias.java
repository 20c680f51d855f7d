/*
 * Mutable x and y offset with a direction, where any negative Dir means no direction; a new
 * instance starts at zero offset with Dir -1, which toString prints as "--".
 */
package com.meldara.communication.object;

public class BubbleBias implements Cloneable {
    //气泡的x偏移
    public double X;
    //气泡的y偏移
    public double Y;
    //气泡偏移方向(小于0表示无)
    public double Dir;

    public BubbleBias() {
        super();
        X = 0.0;
        Y = 0.0;
        Dir = -1.0;
    }

    @Override
    public String toString() {
        String locStr = "x: " + String.valueOf(X) + ", y: " + String.valueOf(Y);
        String dirStr = ", dir: " + (Dir < 0 ? "--" : String.valueOf(Dir));
        return locStr + dirStr;
    }

    /**
     * Copies the three doubles into a fresh instance, so the copy shares no state with the
     * original.
     */
    @Override
    public Object clone() {
        BubbleBias bb = new BubbleBias();
        bb.X = X;
        bb.Y = Y;
        bb.Dir = Dir;
        return bb;
    }
}
