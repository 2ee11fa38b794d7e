/*
 * Draws a bar that fills linearly from the left over totalDuration milliseconds. startProgress
 * runs a ProgressAnimation. On each frame the animation recomputes drawnWidth from its
 * interpolated factor and invalidates, so onDraw paints the new rectangle; when the animation
 * ends, reset empties the bar. totalDuration is static and shared by every instance, and
 * updateBlockSize copies it into fullWidth, remaining and the animation duration. updateBlockSize
 * runs from reset and from the surface callbacks, so a new totalDuration takes effect only after
 * one of them.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilab.R;

public class BlockProgressView extends SurfaceView implements SurfaceHolder.Callback {
    private Paint paint;
    private ProgressAnimation animation;
    /**
     * In milliseconds, and shared by every instance; each animation frame reads it, and
     * updateBlockSize reads it too.
     */
    public static int totalDuration;

    private int drawnWidth = 0;
    public float progress;

    private int fullWidth;
    private int remaining;

    /**
     * 0 while idle and 1 while a run is in progress; applyTransformation and onAnimationEnd branch
     * on it.
     */
    private int animState = 0;

    public BlockProgressView(Context context) {
        super(context);
        initPaint(context);
    }

    public void reset() {
        drawnWidth = 0;
        animState = 0;
        remaining = totalDuration;

        clearAnimation();

        invalidate();

        updateBlockSize();
    }

    protected void initPaint(Context context) {
        getHolder().addCallback(this);
        setZOrderOnTop(true);

        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.board_progress));
        paint.setStyle(Paint.Style.FILL);

        animation = new ProgressAnimation();
        // The animation is its own listener, so its onAnimationEnd can reach reset through the
        // outer instance.
        animation.setAnimationListener(animation);
        animation.setInterpolator(new LinearInterpolator());
    }

    protected void updateBlockSize() {
        int pixelPerSec = getResources().getDimensionPixelSize(R.dimen.board_block_width);
        // The integer division drops the fraction of a second first: 2500 ms with 40 px per second
        // gives 2 × 40 = 80 px.
        fullWidth = totalDuration / 1000 * pixelPerSec;
        remaining = totalDuration;

        animation.setDuration(totalDuration);
    }

    public float getDrawingPixel() {
        return drawnWidth;
    }

    public int getRemain() {
        return remaining;
    }

    protected void startProgress() {
        startAnimation(animation);
        animState = 1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // SurfaceView skips onDraw by default; without this call the rectangle is never painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawnWidth != 0) {
            // The right edge is drawnWidth - 1, so a width of 40 covers x from 0 to 39.
            canvas.drawRect(0, 0, drawnWidth - 1, getHeight(), paint);
        }
    }

    private class ProgressAnimation extends Animation implements Animation.AnimationListener {
        @Override
        protected void applyTransformation(float factor, Transformation transformation) {
            // After reset remaining equals totalDuration, so the first term is 0 and the width is
            // factor × fullWidth, e.g. 0.5 × 80 = 40 px.
            int newDrawn = (int)(((float)(totalDuration - getRemain()) / totalDuration + factor) * fullWidth);

            if(animState == 1) {
                drawnWidth = newDrawn;
                // Measured in seconds of the whole-second duration: 2500 ms at factor 0.5 gives 2
                // × 0.5 = 1.0.
                progress = (totalDuration / 1000) * factor;

                BlockProgressView.this.invalidate();
            } else if (animState == 0) {
                progress = 0;
                remaining = 0;

                drawnWidth = 0;
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if(animState == 1) {
                // reset sets animState back to 0, so a frame that arrives late takes the zeroing
                // branch.
                reset();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        updateBlockSize();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A transparent surface format together with setZOrderOnTop lets only the filled rectangle
        // show over the views below.
        holder.setFormat(PixelFormat.TRANSPARENT);
        updateBlockSize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
