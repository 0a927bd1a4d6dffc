/*
 * Draws filled circles centred in the view that grow outward every frame and fade as they near
 * half of the view's shorter side. A Runnable posted on the view advances all radii every 16 ms,
 * invalidates, and reposts itself while running is true. stop() and detaching from the window
 * remove it. A new circle starts at the image radius once the newest one has moved a full spacing
 * outward.
 */
package user.ermao.errand.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 水波纹控件：从中心向外不断扩散、逐渐变淡的圆圈（等待接单时显示）
 * 用法：setImageRadius() 设置中心图片半径，setWidth() 设置相邻两圈的间距，
 * addWave() 加入第一圈，start() 开始动画，stop() 停止。
 */
public class WaveView extends View {

    //刷新间隔（毫秒）
    private static final long FRAME_DELAY = 16;
    //每帧扩散的像素
    private static final float SPEED = 1.5f;
    //波纹颜色（不含透明度）
    private static final int WAVE_COLOR = Color.rgb(0xFF, 0x8C, 0x1A);
    //最内圈的最大不透明度
    private static final int MAX_ALPHA = 160;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    //各圈当前半径
    private final List<Float> waves = new ArrayList<Float>();
    //中心图片半径，波纹从这里开始
    private int imageRadius = 0;
    //相邻两圈的间距
    private int waveWidth = 80;
    private boolean running = false;

    /**
     * Frame loop: it reposts itself after each step, so one post keeps it going until running
     * turns false.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Ends the self-reposting loop as soon as running is false.
            if (!running) {
                return;
            }
            step();
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(WAVE_COLOR);
    }

    /**
     * 设置中心图片半径（px）
     */
    public void setImageRadius(int imageRadius) {
        this.imageRadius = Math.max(0, imageRadius);
    }

    /**
     * 设置相邻两圈波纹的间距（px）
     */
    public void setWidth(int width) {
        // Zero or negative spacing is ignored and the previous value is kept, which is 80 by
        // default.
        if (width > 0) {
            this.waveWidth = width;
        }
    }

    /**
     * 从中心加入一圈新波纹
     */
    public void addWave() {
        // During an animation, a circle added here grows together with the others on the next
        // frames.
        waves.add((float) imageRadius);
        invalidate();
    }

    /**
     * 开始扩散动画
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        if (waves.isEmpty()) {
            addWave();
        }
        // Removing any queued frame before posting keeps a single loop alive, so the circles never
        // move at double speed.
        removeCallbacks(frame);
        post(frame);
    }

    /**
     * 停止动画
     */
    public void stop() {
        running = false;
        removeCallbacks(frame);
    }

    //最大半径：控件短边的一半
    private float getMaxRadius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    //推进一帧：各圈外扩，超出的移除，最后一圈走够间距时补一圈
    private void step() {
        float maxRadius = getMaxRadius();
        // Before layout the view size is 0, and a view no bigger than the image also fails this
        // check. In both cases nothing moves, and onDraw draws nothing.
        if (maxRadius <= imageRadius) {
            return;
        }
        for (int i = 0; i < waves.size(); i++) {
            waves.set(i, waves.get(i) + SPEED);
        }
        // Walking backwards means removing an index never skips the radius after it.
        for (int i = waves.size() - 1; i >= 0; i--) {
            if (waves.get(i) >= maxRadius) {
                waves.remove(i);
            }
        }
        // With spacing 80 and speed 1.5, the newest circle is 81 px past the image after 54 frames
        // (53 frames give only 79.5). That is about 0.86 s at 16 ms per frame, after which a new
        // circle is added.
        if (waves.isEmpty() || waves.get(waves.size() - 1) - imageRadius >= waveWidth) {
            waves.add((float) imageRadius);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float maxRadius = getMaxRadius();
        if (maxRadius <= imageRadius) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        for (Float radius : waves) {
            //越往外越透明
            float fraction = (radius - imageRadius) / (maxRadius - imageRadius);
            int alpha = (int) (MAX_ALPHA * (1f - Math.min(1f, Math.max(0f, fraction))));
            paint.setAlpha(alpha);
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending frame so the Runnable stops reposting once the view leaves the
        // window.
        stop();
        super.onDetachedFromWindow();
    }
}
