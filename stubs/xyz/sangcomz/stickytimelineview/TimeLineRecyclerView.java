// Small replacement for the sticky timeline view library: a RecyclerView carrying the header look.
package xyz.sangcomz.stickytimelineview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import xyz.sangcomz.stickytimelineview.model.RecyclerViewAttributes;

public class TimeLineRecyclerView extends RecyclerView {
    public RecyclerViewAttributes recyclerViewAttributes;

    public TimeLineRecyclerView(Context context) {
        super(context);
        recyclerViewAttributes = new RecyclerViewAttributes(context);
    }

    /**
     * The attrs are ignored, so the XML attributes the library reads for the header look have no
     * effect here.
     */
    public TimeLineRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerViewAttributes = new RecyclerViewAttributes(context);
    }

    public TimeLineRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        recyclerViewAttributes = new RecyclerViewAttributes(context);
    }
}
