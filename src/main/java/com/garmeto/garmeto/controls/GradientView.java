/*
 * Draws the palette as two full-size rectangles, a left-to-right hue gradient under a
 * top-to-bottom white fade, plus a ring that marks the current hue and saturation. Touches write
 * hue and saturation into the shared mHsv array, redraw and report the colour, while setColor
 * writes the same array without reporting. Drawing depends on the shaders that onSizeChanged
 * builds from the view's size.
 */
package com.garmeto.garmeto.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour palette: hue runs from left to right, saturation from full at the top to white at the
 * bottom. A touch picks the colour under the finger and reports it as an opaque ARGB int.
 */
public class GradientView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(GradientView gradientView, int color);
    }

    /**
     * Seven stops, evenly spaced at one every 60 degrees of hue, with red at both ends, so the
     * strip matches the x-to-hue mapping in onTouchEvent from 0 to 360.
     */
    private static final int[] HUES = {
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    };

    private final Paint mHuePaint = new Paint();
    private final Paint mWhitePaint = new Paint();
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mMarkerRadius;

    /** Hue, saturation and value of the colour shown by the marker. */
    private final float[] mHsv = {0f, 1f, 1f};

    private OnColorChangedListener mListener;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Radius 10dp and stroke 3dp converted to pixels; at density 2 these are 20 and 6.
        mMarkerRadius = 10 * density;
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(3 * density);
        mMarkerPaint.setColor(Color.BLACK);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * Moves the marker to the given colour; the listener is not called.
     */
    public void setColor(int color) {
        // Value may come out below 1 here, but the marker places only hue and saturation.
        Color.colorToHSV(color, mHsv);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHuePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        // Runs from transparent white at the top to opaque white at the bottom, so the top row
        // shows full saturation and the bottom row plain white.
        mWhitePaint.setShader(new LinearGradient(0, 0, 0, h, 0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, mHuePaint);
        canvas.drawRect(0, 0, w, h, mWhitePaint);
        // For a 300 by 200 view, hue 120 and saturation 0.5 put the marker at (100, 100).
        canvas.drawCircle(mHsv[0] / 360f * w, (1f - mHsv[1]) * h, mMarkerRadius, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The position is scaled to 0..1 and clamped, so a finger dragged outside the view
                // pins to the edge; the max with 1 avoids dividing by zero before layout.
                float x = Math.min(Math.max(event.getX() / Math.max(getWidth(), 1), 0f), 1f);
                float y = Math.min(Math.max(event.getY() / Math.max(getHeight(), 1), 0f), 1f);
                mHsv[0] = x * 360f;
                mHsv[1] = 1f - y;
                mHsv[2] = 1f;
                invalidate();
                if (mListener != null) {
                    mListener.onColorChanged(this, Color.HSVToColor(mHsv));
                }
                // Returning true for ACTION_DOWN makes the view receive the moves and the up that
                // follow.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
