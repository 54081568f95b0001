// Small replacement for the sticky timeline view library: the look of the section headers.
package xyz.sangcomz.stickytimelineview.model;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class RecyclerViewAttributes {
    public int sectionHeight;
    public int sectionBackgroundColor = 0xFFEEEEEE;
    public int sectionTextColor = 0xFF616161;
    public float sectionTextSize;

    /**
     * Height, colours and text size are fixed defaults.
     */
    public RecyclerViewAttributes(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        sectionHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, metrics));
        sectionTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
    }
}
