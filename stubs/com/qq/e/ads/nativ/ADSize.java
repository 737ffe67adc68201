// Stand-in for the Tencent ad SDK (com.qq.e): the size asked of a native ad. Here it only holds
// the two numbers (no ad is ever laid out).
package com.qq.e.ads.nativ;

public class ADSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    private int mWidth;
    private int mHeight;

    public ADSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }
}
