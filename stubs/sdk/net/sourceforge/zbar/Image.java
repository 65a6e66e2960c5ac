// Stand-in for ZBar's Image (ZBar's decoder is a native Android library that no JVM loads): a
// grey image ("Y800" or "GREY": one luminance byte a pixel, row by row, e.g. the Y plane at the
// start of an NV21 camera frame).
package net.sourceforge.zbar;

public class Image {

    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFormat() {
        return format;
    }
}
