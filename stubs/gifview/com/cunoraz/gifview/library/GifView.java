/*
 * Stand-in for the GifView widget (com.cunoraz.gifview), which no package registry serves: a View
 * that decodes a GIF resource with android.graphics.Movie and draws its frames while playing.
 */
package com.cunoraz.gifview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {
    private Movie movie;
    private boolean playing;
    private long startTime;
    private int pausedAt;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifResource(int resourceId) {
        movie = Movie.decodeStream(getResources().openRawResource(resourceId));
        requestLayout();
        invalidate();
    }

    public void play() {
        if (!playing) {
            playing = true;
            startTime = SystemClock.uptimeMillis() - pausedAt;
            invalidate();
        }
    }

    public void pause() {
        if (playing) {
            playing = false;
            pausedAt = currentTime();
            invalidate();
        }
    }

    private int currentTime() {
        int duration = movie == null || movie.duration() <= 0 ? 1000 : movie.duration();
        return (int) ((SystemClock.uptimeMillis() - startTime) % duration);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        movie.setTime(playing ? currentTime() : pausedAt);
        canvas.save();
        canvas.scale((float) getWidth() / Math.max(1, movie.width()), (float) getHeight() / Math.max(1, movie.height()));
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
