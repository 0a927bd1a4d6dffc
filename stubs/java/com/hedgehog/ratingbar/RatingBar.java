// Stand-in for com.hedgehog.ratingbar.RatingBar (a star-rating widget library not served by any
// reachable registry): five stars drawn on a canvas, set by touch or setStar, in whole or (with
// halfStar(true)) half steps. Usable from XML with android:layout_* attributes only; it reads no
// custom attributes. The listener hears every setStar and every touch that changes the rating.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws five ten-point star paths side by side: each is painted grey, then clipped to the filled
 * share of that star and painted amber. Star size is the smaller of the inner height and one fifth
 * of the inner width less the four 6dp gaps, or 24dp when that comes to zero or less. Both touch
 * and setStar go through snap, which clamps the value to 0..5 and rounds it to halves or whole
 * stars.
 */
public class RatingBar extends View {

    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }

    private static final int STAR_COUNT = 5;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private final float density;
    private boolean halfStar = true;
    private float star;
    private OnRatingChangeListener listener;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        fillPaint.setColor(Color.rgb(0xFF, 0xB4, 0x00));
        fillPaint.setStyle(Paint.Style.FILL);
        emptyPaint.setColor(Color.rgb(0xD8, 0xD8, 0xD8));
        emptyPaint.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    /** true allows half stars; false keeps the rating a whole number. */
    public void halfStar(boolean halfStar) {
        this.halfStar = halfStar;
        star = snap(star);
        invalidate();
    }

    /** Sets the rating (clamped to 0..5, snapped to the step) and tells the listener. */
    public void setStar(float starCount) {
        star = snap(starCount);
        invalidate();
        if (listener != null) listener.onRatingChange(star);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    private float snap(float value) {
        float v = Math.max(0f, Math.min(STAR_COUNT, value));
        return halfStar ? Math.round(v * 2f) / 2f : Math.round(v);
    }

    private float gap() {
        return 6 * density;
    }

    private float starSize() {
        float byHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float byWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - gap() * (STAR_COUNT - 1))
                / STAR_COUNT;
        float size = Math.min(byHeight, byWidth);
        return size > 0 ? size : 24 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float size = 24 * density;
        int w = (int) (size * STAR_COUNT + gap() * (STAR_COUNT - 1)) + getPaddingLeft() + getPaddingRight();
        int h = (int) size + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = starSize();
        float top = getPaddingTop();
        for (int i = 0; i < STAR_COUNT; i++) {
            float left = getPaddingLeft() + i * (size + gap());
            buildStar(left, top, size);
            canvas.drawPath(starPath, emptyPaint);
            float filled = Math.max(0f, Math.min(1f, star - i));
            if (filled > 0f) {
                canvas.save();
                canvas.clipRect(left, top, left + size * filled, top + size);
                canvas.drawPath(starPath, fillPaint);
                canvas.restore();
            }
        }
    }

    private void buildStar(float left, float top, float size) {
        starPath.reset();
        float cx = left + size / 2f;
        float cy = top + size / 2f;
        float outer = size / 2f;
        float inner = outer * 0.4f;
        for (int k = 0; k < 10; k++) {
            double angle = Math.toRadians(-90 + k * 36);
            float r = (k % 2 == 0) ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (k == 0) starPath.moveTo(x, y);
            else starPath.lineTo(x, y);
        }
        starPath.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            float size = starSize();
            // With density 1, size is 24 and gap is 6. A touch at x=40 gives pos 40/30=1.33, so
            // full is 1 and inStar is 0.33*30/24=0.42, which gives 1.5 in half mode. A touch in
            // the gap after a star makes inStar above 1, so it counts as the whole star.
            float pos = Math.max(0f, event.getX() - getPaddingLeft()) / (size + gap());
            int full = (int) pos;
            float inStar = (pos - full) * (size + gap()) / size;
            float value = full + ((halfStar && inStar <= 0.5f) ? 0.5f : 1f);
            float newStar = snap(value);
            if (newStar != star) {
                star = newStar;
                invalidate();
                if (listener != null) listener.onRatingChange(star);
            }
            if (action == MotionEvent.ACTION_UP) performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
