/*
 * Draws a scrolling strip chart of the three series kept in a ReadingHistory. It draws ten
 * horizontal grid lines, then vertical grid lines that shift left one column per redraw. The X, Y
 * and Z series follow in green, blue and red, with the newest sample at the right edge. addSample
 * appends one value to each series and invalidates, so every sample triggers a redraw and one step
 * of grid scroll; reset clears the history the same way.
 */
package pl.weldevo.metaldetector;

import android.graphics.Color;
import android.view.View;

import java.util.Vector;

public class PlotView extends View {

    /**
     * Width of one of 100 columns; recomputed from the current width on every vertical-grid draw.
     */
    private float stepWidth;
    private float scaleY;
    /**
     * Position of the first vertical grid line; it moves left one column per draw.
     */
    private float scrollOffset;

    public PlotView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        this.initPaints();
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        drawHorizontalGrid(canvas);
        drawVerticalGrid(canvas);
        // The vertical grid is drawn first because it refreshes stepWidth, which the series
        // drawing uses.
        drawSeries(canvas, samples.getXValues(), Color.GREEN);
        drawSeries(canvas, samples.getYValues(), Color.BLUE);
        drawSeries(canvas, samples.getZValues(), Color.RED);
        super.onDraw(canvas);
    }

    public ReadingHistory samples;
    android.graphics.Paint gridPaint;
    android.graphics.Paint plotPaint;

    public void addSample(float x, float y, float z) {
        this.samples.addXValue(x);
        this.samples.addYValue(y);
        this.samples.addZValue(z);
        invalidate();
    }

    public void initPaints() {
        this.gridPaint = new android.graphics.Paint();
        this.gridPaint.setColor(Color.GRAY);
        this.gridPaint.setStrokeWidth(1);
        this.gridPaint.setFlags(android.graphics.Paint.ANTI_ALIAS_FLAG);

        this.plotPaint = new android.graphics.Paint();
        this.plotPaint.setStrokeWidth(1);
        this.plotPaint.setFlags(android.graphics.Paint.ANTI_ALIAS_FLAG);
        this.plotPaint.setColor(Color.GRAY);

        float columnCount = 100;
        // Computed in the constructor, before the view is measured; drawing recalculates stepWidth
        // and scaleY from the real size.
        this.stepWidth = this.getWidth() / columnCount;
        this.scaleY = this.getHeight() / (2.0f * 70);
        this.scrollOffset = this.stepWidth * 10;
        this.samples = new ReadingHistory();
    }

    public void drawHorizontalGrid(android.graphics.Canvas canvas) {
        float numTicks = 10.0f;
        float stepHeight = this.getHeight() / numTicks;
        int width = this.getWidth();
        // Lines start one step down, so the ten lines fall at tenths of the height, with the last
        // on the bottom edge.
        int y = Math.round(stepHeight);
        for (int i = 0; i < numTicks; ++i) {
            canvas.drawLine(0, y, width, y, this.gridPaint);
            y = Math.round(y + stepHeight);
        }
    }

    public void drawVerticalGrid(android.graphics.Canvas canvas) {
        this.stepWidth = this.getWidth() / 100.0f;
        canvas.drawLine(this.getWidth(), 0, this.getWidth(), this.getHeight(), this.gridPaint);
        canvas.drawLine(0, 0, 0, this.getHeight(), this.gridPaint);
        // Ten lines, one every 10 columns, shifted by scrollOffset. For example, width 500 gives
        // stepWidth 5, and an offset of 50 puts lines at 50, 100 and so on up to 500.
        for (int i = 10; i > 0; --i) {
            canvas.drawLine(this.scrollOffset + (10.0f * (i - 1) * this.stepWidth), 0, this.scrollOffset + (10.0f * (i - 1) * this.stepWidth), this.getHeight(), this.gridPaint);
        }
        this.scrollOffset = this.scrollOffset - this.stepWidth;
        // Once the offset drops below zero it wraps back to ten columns, restarting the scroll
        // cycle.
        if (this.scrollOffset < 0)
            this.scrollOffset = 10 * this.stepWidth;
    }

    public void drawSeries(android.graphics.Canvas canvas, Vector<Float> series, int color) {
        // A sample of ±700 reaches the top or bottom edge. For example, height 700 gives scaleY 5,
        // and a value of 100 plots (100 / 10) × 5 = 50 px above the centre.
        this.scaleY = this.getHeight() / (10.0f * 2 * 7.0f);
        plotPaint.setColor(color);
        if (series.size() < 2)
            return;
        // Walks from the newest sample to the oldest, starting at the right edge (100 columns) and
        // stepping left one column per segment; x is truncated to int at each step.
        for (int i = series.size() - 1, x = (int) (100 * this.stepWidth); i > 0; --i, x = (int) (x - this.stepWidth)) {
            int y1 = (this.getHeight() / 2) - Math.round((series.get(i) / 10.0f) * this.scaleY);
            int y2 = (this.getHeight() / 2) - Math.round((series.get(i - 1) / 10.0f) * this.scaleY);
            canvas.drawLine(x, y1, (int) (x - this.stepWidth), y2, this.plotPaint);
        }
    }

    public void reset() {
        samples.clearValues();
        invalidate();
    }
}
