package com.evvitro.games.lib.util;

/**
 * A colour as four bytes, in the blue, green, red, alpha order of a BGRA pixel.
 */
public class ByteColor {
    public byte blue;
    public byte green;
    public byte red;
    public byte alpha;

    public ByteColor(byte blue, byte green, byte red, byte alpha) {
        this.blue = blue;
        this.green = green;
        this.red = red;
        this.alpha = alpha;
    }
}
