package dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Passes touches that land outside the dialog's content on to the dialog, so that it can react
 * to them as outside touches.
 */
public class DialogTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int windowLeft;
    private final int windowTop;
    private final int touchSlop;

    /**
     * Only the frame's left and top are kept, and only here, so a later move of the window is not
     * seen by onTouch.
     */
    public DialogTouchListener(Dialog dialog, Rect windowFrame) {
        this.dialog = dialog;
        windowLeft = windowFrame.left;
        windowTop = windowFrame.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The content view's bounds are shifted by the window offset before they are compared with
        // the touch point.
        View decor = v.findViewById(android.R.id.content);
        // Offset from window to view
        int decorLeft = windowLeft + decor.getLeft();
        int decorRight = decorLeft + decor.getWidth();
        int decorTop = windowTop + decor.getTop();
        int decorBottom = decorTop + decor.getHeight();
        // Check if finger was on dialog view
        if ((new RectF(decorLeft, decorTop, decorRight, decorBottom)).contains(event.getX(), event.getY())) {
            // Returning false leaves touches on the content to normal handling.
            return false;
        }

        // Forward the touch outside the content to the dialog.
        MotionEvent newEvent = MotionEvent.obtain(event);
        // Only ACTION_UP becomes ACTION_OUTSIDE, and below API 28 the next step overwrites it
        // anyway.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            newEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }

        // Below API 28 the event becomes a DOWN one pixel past the window touch slop on both axes,
        // e.g. slop 16 gives (-17, -17).
        if(Build.VERSION.SDK_INT < 28) {
            newEvent.setAction(MotionEvent.ACTION_DOWN);
            newEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();
        return dialog.onTouchEvent(newEvent);
    }
}
