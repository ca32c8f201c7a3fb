package pl.weldevo.metaldetector;

import android.view.MotionEvent;

/**
 * Told when the plot is tapped.
 */
public interface PlotTapListener {
    void onPlotTap(MotionEvent event);
}
