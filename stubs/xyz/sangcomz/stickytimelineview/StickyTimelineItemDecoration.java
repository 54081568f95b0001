// Small replacement for the sticky timeline view library: section headers, the current one stuck on top.
package xyz.sangcomz.stickytimelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import xyz.sangcomz.stickytimelineview.model.RecyclerViewAttributes;
import xyz.sangcomz.stickytimelineview.model.SectionInfo;

/**
 * Headers here are plain full-width bands with only the title; the library's vertical timeline
 * line and dots are not drawn, and SectionInfo.subTitle is never shown.
 */
public class StickyTimelineItemDecoration extends RecyclerView.ItemDecoration {
    private final SectionCallback callback;
    private final int height;
    private final float textStart;
    private final Paint background = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface SectionCallback {
        boolean isSection(int position);

        SectionInfo getSectionHeader(int position);
    }

    public StickyTimelineItemDecoration(Context context, SectionCallback callback, RecyclerViewAttributes look) {
        this.callback = callback;
        this.height = look.sectionHeight;
        this.textStart = 16 * context.getResources().getDisplayMetrics().density;
        background.setColor(look.sectionBackgroundColor);
        text.setColor(look.sectionTextColor);
        text.setTextSize(look.sectionTextSize);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, position != RecyclerView.NO_POSITION && callback.isSection(position) ? height : 0, 0, 0);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int top = parent.getPaddingTop();
        int firstSection = RecyclerView.NO_POSITION;
        int stickyTop = top;
        boolean pushed = false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (firstSection == RecyclerView.NO_POSITION) {
                // The section of the topmost row starts at or before it.
                firstSection = position;
                while (firstSection > 0 && !callback.isSection(firstSection)) {
                    firstSection--;
                }
            } else if (!pushed && position != firstSection && callback.isSection(position)) {
                // The next section's header pushes the stuck one up as it arrives.
                stickyTop = Math.min(top, (int) child.getY() - 2 * height);
                pushed = true;
            }
            if (callback.isSection(position)) {
                drawHeader(canvas, parent, callback.getSectionHeader(position), (int) child.getY() - height);
            }
        }
        if (firstSection != RecyclerView.NO_POSITION) {
            drawHeader(canvas, parent, callback.getSectionHeader(firstSection), stickyTop);
        }
    }

    private void drawHeader(Canvas canvas, RecyclerView parent, SectionInfo label, int y) {
        if (label == null) {
            return;
        }
        canvas.drawRect(parent.getPaddingLeft(), y, parent.getWidth() - parent.getPaddingRight(), y + height, background);
        float baseline = y + height / 2f - (text.descent() + text.ascent()) / 2f;
        canvas.drawText(label.title == null ? "" : label.title, parent.getPaddingLeft() + textStart, baseline, text);
    }
}
