/*
 * Fills the view with the red colour resource, clipped to a shape whose left edge curves inward
 * between the top-left and bottom-left corners. onDraw gets the outline from getPath, sized to the
 * canvas, clips to it, then paints a full-canvas rectangle.
 */
package me.brivira.sendeeapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import me.brivira.sendeeapp.R;

public class MatchView extends View {
    public MatchView(final Context context) {
        super(context);
    }

    public MatchView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public MatchView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MatchView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Path wallpath = getPath(canvas);
        // Clipping before drawing means the full-size rectangle below only colours the area inside
        // the path.
        canvas.clipPath(wallpath);

        final Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.red));
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        super.onDraw(canvas);
    }

    private Path getPath(final Canvas canvas) {
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        final int middle = width / 2;

        final Path path = new Path();

        // the drawing path
        path.moveTo(0, 0);
        // The control point (middle, height / 2) bows the curve to a quarter of the width at
        // mid-height: for 400 by 200 it reaches x = 100 at y = 100.
        path.quadTo(middle, height / 2, 0, height);
        path.lineTo(width, height);
        path.lineTo(width, 0);
        path.close();

        return path;
    }
}
