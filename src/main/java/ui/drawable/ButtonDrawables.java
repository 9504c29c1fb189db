package ui.drawable;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Button backgrounds built from colours given at run time: a vertical gradient with a border,
 * reversed while pressed.
 */
public class ButtonDrawables {

    /**
     * Colours are in Color.parseColor form, such as "#FF8800"; the border width is in pixels.
     */
    public static StateListDrawable createButtonDrawable(float borderWidth, String borderColor, String startColor, String endColor) {
        int border = Color.parseColor(borderColor);
        int start = Color.parseColor(startColor);
        int end = Color.parseColor(endColor);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, gradient(borderWidth, border, end, start));
        drawable.addState(new int[]{}, gradient(borderWidth, border, start, end));
        return drawable;
    }

    private static GradientDrawable gradient(float borderWidth, int border, int top, int bottom) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        gradient.setStroke(Math.round(borderWidth), border);
        return gradient;
    }
}
