/*
 * The settings a rounded layout exposes: background clipping, circle mode, per-corner radii,
 * stroke width and colour. Radius setters take whole pixels as ints while the corner getters
 * return floats.
 */
package com.belraria.videodownloader.thirdpackage.rclayout.helper;

/**
 * Rounded-corner, circle-clip and stroke settings of a layout that draws through RCHelper.
 */
public interface RCAttrs {
    void setClipBackground(boolean clipBackground);

    void setRoundAsCircle(boolean roundAsCircle);

    void setRadius(int radius);

    void setTopLeftRadius(int topLeftRadius);

    void setTopRightRadius(int topRightRadius);

    void setBottomLeftRadius(int bottomLeftRadius);

    void setBottomRightRadius(int bottomRightRadius);

    void setStrokeWidth(int strokeWidth);

    void setStrokeColor(int strokeColor);

    boolean isClipBackground();

    boolean isRoundAsCircle();

    float getTopLeftRadius();

    float getTopRightRadius();

    float getBottomLeftRadius();

    float getBottomRightRadius();

    int getStrokeWidth();

    int getStrokeColor();
}
