// Stand-in for ZBar's Config (ZBar's decoder is a native Android library that no JVM loads): the
// settings ImageScanner.setConfig takes.
package net.sourceforge.zbar;

public class Config {

    /** Turns a symbology on (value 1) or off (0); symbology 0 means all of them. */
    public static final int ENABLE = 0;

    /** Scan along the image's rows when above 0. */
    public static final int X_DENSITY = 256;

    /** Scan along the image's columns when above 0. */
    public static final int Y_DENSITY = 257;
}
