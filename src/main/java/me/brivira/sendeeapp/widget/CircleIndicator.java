/*
 * Draws one dot per page of the ViewPager set through setViewPager, in a horizontal row centred in
 * the view. Nothing is drawn until that call is made and the pager has an adapter. The page count
 * is read again on every draw. The view redraws when a page is selected, when either colour
 * changes, when the pager changes, and when the observer from getDataSetObserver is notified,
 * which happens only if the caller has registered it on the adapter.
 */
package me.brivira.sendeeapp.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager, centred in the view; the current page's dot has the selected
 * colour.
 */
public class CircleIndicator extends View {

    /**
     * Both sizes are in dp and are scaled by the display density in onDraw; the distance is
     * measured from one dot's centre to the next.
     */
    private static final float DOT_RADIUS_DP = 4;
    private static final float DOT_DISTANCE_DP = 16;

    /**
     * Null until setViewPager is called, and onDraw draws nothing while it is null.
     */
    private ViewPager viewPager;
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.GRAY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Only onPageSelected redraws, so the highlight jumps to the new dot when a page is selected
     * rather than following the scroll.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }
    };

    public CircleIndicator(Context context) {
        super(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * May be called again, for the same or another pager.
     */
    public void setViewPager(ViewPager viewPager) {
        // Unhooks the old pager, so its page changes no longer trigger redraws of this view.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageChangeListener);
        invalidate();
    }

    /**
     * Register it on the pager's adapter, so the dots follow the page count.
     */
    public DataSetObserver getDataSetObserver() {
        return dataSetObserver;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        invalidate();
    }

    public void setUnselectedColor(int unselectedColor) {
        this.unselectedColor = unselectedColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        float density = getResources().getDisplayMetrics().density;
        float distance = DOT_DISTANCE_DP * density;
        // The first dot sits left of centre by half the row's length. Example: width 360 px,
        // density 2 and 3 pages give distance 32 and x = 180 - 32 * 2 / 2 = 148, so the dots are
        // at 148, 180 and 212. With one page, the single dot sits at the centre; with zero pages,
        // the loop draws nothing.
        float x = getWidth() / 2f - distance * (count - 1) / 2f;
        for (int i = 0; i < count; i++) {
            // A dot is drawn in the selected colour only when its index equals the pager's current
            // item.
            paint.setColor(i == viewPager.getCurrentItem() ? selectedColor : unselectedColor);
            canvas.drawCircle(x + i * distance, getHeight() / 2f, DOT_RADIUS_DP * density, paint);
        }
    }
}
