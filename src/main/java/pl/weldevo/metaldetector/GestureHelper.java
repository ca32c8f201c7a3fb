package pl.weldevo.metaldetector;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches fed to gestureDetector into taps for listener. The plot consumes no touch, so
 * only the first event of a gesture reaches it: a finger going down counts as the tap.
 */
public class GestureHelper {
    public GestureDetector gestureDetector;
    public PlotTapListener listener;

    public GestureHelper(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                listener.onPlotTap(event);
                return true;
            }
        });
    }
}
