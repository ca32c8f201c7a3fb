/*
 * Keeps the latest readings for each axis in three independent rolling windows of at most 100
 * values, and is serializable.
 */
package pl.weldevo.metaldetector;

import java.io.Serializable;
import java.util.Vector;

public class ReadingHistory implements Serializable {
    Vector<Float> xValues = new Vector<Float>();
    Vector<Float> yValues = new Vector<Float>();
    Vector<Float> zValues = new Vector<Float>();

    /**
     * Adding the 101st value removes the oldest at index 0, so each window holds the newest 100.
     * The axes are not kept in step, so callers add to each one.
     */
    public void addXValue(float x) {
        xValues.add(x);
        if (xValues.size() > 100) {
            xValues.remove(0);
        }
    }

    public void addYValue(float y) {
        yValues.add(y);
        if (yValues.size() > 100) {
            yValues.remove(0);
        }
    }

    public void addZValue(float z) {
        zValues.add(z);
        if (zValues.size() > 100) {
            zValues.remove(0);
        }
    }

    public void clearValues(){
        xValues.clear();
        yValues.clear();
        zValues.clear();
    }
    /**
     * The field itself is returned, so changes made by the caller alter the stored history.
     */
    public Vector<Float> getXValues() {
        return this.xValues;
    }

    public Vector<Float> getYValues() {
        return this.yValues;
    }

    public Vector<Float> getZValues() {
        return this.zValues;
    }
}
