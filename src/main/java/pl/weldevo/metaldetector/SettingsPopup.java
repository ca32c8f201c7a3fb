/*
 * Shows the threshold settings popup: two seek bars with number labels, a save button, a
 * reset-ad-preferences button and a location-sharing checkbox. The constructor builds everything
 * and loads the bars from the given AppPreferences; the caller then sets a listener and calls
 * show. Moving a bar only updates its label. The thresholds are written back to AppPreferences
 * when the popup closes, and the listener is told of each write. The checkbox skips that path and
 * stores its value in SettingsStore right away.
 */
package pl.weldevo.metaldetector;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

public class SettingsPopup implements SeekBar.OnSeekBarChangeListener {


    AppCompatActivity activity;
    PopupWindow popup;
    View popupView;
    SeekBar th1Bar;
    SeekBar th2Bar;
    TextView th1Label;
    TextView th2Label;
    AppPreferences settings;
    private AppCompatCheckBox shareLocationBox;

    /**
     * Set by setListener after construction; buildPopup clears it, so only a later setListener
     * call takes effect.
     */
    private SettingsListener listener;

    public SettingsPopup(AppCompatActivity activity, AppPreferences settings) {
        this.settings = settings;
        this.activity = activity;
        buildPopup();

    }

    /**
     * Runs on every dismissal, including back or an outside tap, so moved bars are always saved;
     * the save button's own dismiss also ends up here.
     */
    private void onPopupDismissed() {
        saveSettings();
        popup = null;
    }

    private void onSaveClicked(View v) {
        saveSettings();
        popup.dismiss();
        popup = null;
    }

    /**
     * Only a MainActivity resets ad preferences; other screens ignore the button.
     */
    private void onResetClicked(View v) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).resetAds();
        }

    }

    private void buildPopup() {
        LayoutInflater layoutInflater =
                (LayoutInflater) activity.getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = layoutInflater.inflate(R.layout.settings_1, null);
        this.popup = new PopupWindow(
                this.popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Drawable background = new BitmapDrawable();
        popup.setBackgroundDrawable(background);
        popup.setOnDismissListener(this::onPopupDismissed);
        popupView.findViewById(R.id.settings_save_button).setOnClickListener(this::onSaveClicked);
        popupView.findViewById(R.id.reset_ad_preferences_button).setOnClickListener(this::onResetClicked);
        this.th1Label = popupView.findViewById(R.id.seekBar_th1_textView);
        this.th2Label = popupView.findViewById(R.id.seekBar_th2_textView);
        this.th1Bar = popupView.findViewById(R.id.seekBar_th1);
        this.th2Bar = popupView.findViewById(R.id.seekBar_th2);
        this.th1Bar.setOnSeekBarChangeListener(this);
        this.th2Bar.setOnSeekBarChangeListener(this);
        // When this changes a bar's progress, onProgressChanged also fills in the bar's label.
        this.th1Bar.setProgress(this.settings.getThreshold1());
        this.th2Bar.setProgress(this.settings.getThreshold2());
        shareLocationBox = popupView.findViewById(R.id.shareLocationCheckbox);
        shareLocationBox.setChecked(SettingsStore.getInstance().isAnagogEnabled());
        shareLocationBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Stored right away, independently of save and dismiss.
            SettingsStore.getInstance().setAnagogEnabled(isChecked);
        });
        listener = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both user drags and programmatic setProgress calls land here; setTh1Value or setTh2Value
        // then sets the same progress again and updates the label.
        if (seekBar.equals(this.th1Bar)) {
            this.setTh1Value(progress);

        }
        if (seekBar.equals(this.th2Bar)) {
            this.setTh2Value(progress);

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void saveSettings() {
        // Each setter commits to SharedPreferences and marks the cached value stale, so a listener
        // reading the settings sees the new values.
        this.settings.setThreshold1(this.th1Bar.getProgress());
        this.settings.setThreshold2(this.th2Bar.getProgress());
        if (listener != null) {
            listener.onSettingsChanged(settings);
        }
    }


    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    public void setTh1Value(int value) {
        this.th1Bar.setProgress(value);
        this.th1Label.setText(Integer.toString(value));
    }

    public void setTh2Value(int value) {
        this.th2Bar.setProgress(value);
        this.th2Label.setText(Integer.toString(value));
    }

    public void show() {
        popup.setFocusable(true);
        // Centred over the activity's view with id mainRelativeLayout; focusable so it receives
        // back and other key events.
        popup.showAtLocation((View) activity.findViewById(R.id.mainRelativeLayout), Gravity.CENTER, 0, 0);
    }


}
