// Small replacement for the sticky timeline view library: a RecyclerView carrying the header look.
package xyz.sangcomz.stickytimelineview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import xyz.sangcomz.stickytimelineview.p177a.C3584a;

public class TimeLineRecyclerView extends RecyclerView {
    public C3584a f12129M;

    public TimeLineRecyclerView(Context context) {
        super(context);
        f12129M = new C3584a(context);
    }

    public TimeLineRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        f12129M = new C3584a(context);
    }

    public TimeLineRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        f12129M = new C3584a(context);
    }
}
