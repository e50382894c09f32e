package pl.dormeria.pszczyna;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture, fitted inside it at first, is zoomed with two fingers (from the
 * fitted size up to MAX_ZOOM times it) and moved with one finger once zoomed.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so zoom stays between 1 and MAX_ZOOM. At zoom 2, a pinch
                // factor of 3 becomes 2 (zoom 4) and 0.3 becomes 0.5 (back to fitted).
                float factor = Math.max(1f / zoom, Math.min(MAX_ZOOM / zoom, detector.getScaleFactor()));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
        // Off so that a double tap and drag does not zoom; only a two-finger pinch changes zoom.
        scaleDetector.setQuickScaleEnabled(false);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Every new picture starts fitted, as a plain ImageView shows it.
        super.setImageBitmap(bm);
        // Back in FIT_CENTER, the next touch copies the fitted matrix afresh, so a new picture
        // never inherits the old zoom or offset.
        setScaleType(ScaleType.FIT_CENTER);
        zoom = 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            // Touch handling starts from the fitted picture.
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        scaleDetector.onTouchEvent(event);
        // Drag only with one finger, outside a pinch, and only when zoomed beyond the fitted size.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress() && zoom > 1f) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        // When a finger lifts, the drag goes on from the one that stays.
        int pointer = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // Set on every event, DOWN included, so the first MOVE measures from where the finger
        // landed.
        lastX = event.getX(pointer);
        lastY = event.getY(pointer);
        return true;
    }

}
