/*
 * Wraps one TextView for numeric readouts, showing values with one decimal under Locale.US, so
 * 12.345f appears as 12.3 with a dot on any device locale. The object remembers a pixel text size
 * and re-applies it on every showValue; until setTextSize is called, that size is 1 px. resetValue
 * shows 0.0 without touching the size.
 */
package pl.weldevo.metaldetector;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class ReadoutText {
    private float textSize;
    private final android.widget.TextView textView;
    private final AppCompatActivity context;

    public ReadoutText(AppCompatActivity context, android.widget.TextView textView) {
        this.textView = textView;
        this.context = context;
        this.textSize = 1;
    }

    public void showValue(float value) {
        setTextSize(textSize);
        this.setText(String.format(Locale.US, "%.1f", value));
    }

    public void setColor(int color) {
        textView.setTextColor(color);
    }

    public void setFont(String assetPath) {
        android.graphics.Typeface tf = android.graphics.Typeface.createFromAsset(context.getAssets(), assetPath);
        textView.setTypeface(tf);
    }

    public void setText(String text) {
        this.textView.setText(text);
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        this.textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void resetValue() {
        setText("0.0");
    }

}
