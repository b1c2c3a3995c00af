package com.calnovo.epg.model;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * A background colour or gradient: colors ("#RRGGBB" or "#AARRGGBB", in order), angle (0 left
 * to right, 90 bottom to top, 180 right to left, 270 top to bottom, as in Android gradients)
 * and style (GradientDrawable gradient type: 0 linear, 1 radial, 2 sweep).
 */
public class BackColorStyle {
    private List<String> colors;
    private int angle;
    private int style;

    public List<String> getColors() {
        return colors;
    }

    public void setColors(List<String> colors) {
        this.colors = colors;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * The colours as colour ints, or null when there are none. A colour that does not parse is
     * left out.
     */
    @JSONField(serialize = false)
    public int[] getGradualColor() {
        if (colors == null || colors.isEmpty()) {
            return null;
        }
        int[] parsed = new int[colors.size()];
        int count = 0;
        for (String color : colors) {
            try {
                parsed[count] = Color.parseColor(color);
                count++;
            } catch (RuntimeException e) {
                // not a colour
            }
        }
        if (count == 0) {
            return null;
        }
        int[] result = new int[count];
        System.arraycopy(parsed, 0, result, 0, count);
        return result;
    }

    @JSONField(serialize = false)
    public GradientDrawable.Orientation getGradientOrientation() {
        switch (((angle % 360) + 360) % 360) {
            case 45:
                return GradientDrawable.Orientation.BL_TR;
            case 90:
                return GradientDrawable.Orientation.BOTTOM_TOP;
            case 135:
                return GradientDrawable.Orientation.BR_TL;
            case 180:
                return GradientDrawable.Orientation.RIGHT_LEFT;
            case 225:
                return GradientDrawable.Orientation.TR_BL;
            case 270:
                return GradientDrawable.Orientation.TOP_BOTTOM;
            case 315:
                return GradientDrawable.Orientation.TL_BR;
            default:
                return GradientDrawable.Orientation.LEFT_RIGHT;
        }
    }
}
