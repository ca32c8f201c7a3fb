/*
 * Turns magnetometer readings into a detector display and alarm. Resuming the activity toggles
 * measuring on, which registers for the magnetic field sensor at game rate and enables the Alarm;
 * pausing, or the power button while on, unregisters it, stops the alarm and resets needle,
 * readouts and plot. Each sensor event's vector length goes to the alarm at most every 10 ms and
 * onto the dial, readouts and plot at most every 150 ms. Tapping the plot hands its samples to a
 * full-screen plot activity and takes them back in onActivityResult, with fullScreenOpen keeping
 * onUserLeaveHint from stopping the alarm in between. A popup menu leads to links, an about box,
 * quitting and, after an ad, a settings dialog whose result rebuilds the alarm.
 */
package pl.weldevo.metaldetector;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Calendar;

import io.paperdb.Paper;

import pl.weldevo.metaldetector.alarm.Alarm;
import pl.weldevo.metaldetector.alarm.AlarmFactory;
import pl.weldevo.netigenapi.AdCallback;
import pl.weldevo.netigenapi.AdsActivity;
import pl.weldevo.netigenapi.PlayStoreUtils;

/**
 * Main detector screen: reads the magnetic field sensor, passes the field magnitude to an Alarm,
 * and shows it on a needle dial, four digit readouts and a plot.
 */
public class MainMenu extends AdsActivity implements SensorEventListener, View.OnTouchListener, PlotTapListener, SettingsListener {

    /**
     * Read once in onCreate; its width sets the dial span in createArrowAnimation and its height
     * sizes the readouts.
     */
    DisplayMetrics displayMetrics;
    private SensorManager sensorManager;

    /**
     * True while the user has measuring switched on. It is set false in onCreate and onPause and
     * flipped by toggleMeasuring; onPlotTap leaves it set while the sensor is unregistered, so
     * onActivityResult can tell whether to resume.
     */
    private boolean measuring;

    /**
     * Time in ms of the last alarm sample; reset when measuring starts so the 10 ms gap counts
     * from then.
     */
    private long lastSampleMillis;
    /**
     * Time in ms of the last display update, with the same 150 ms rule and reset as the alarm
     * stamp.
     */
    private long lastPlotMillis;

    PlotView plotView;

    PopupWindow settingsPopup;
    PopupWindow aboutPopup;

    private ImageView powerButton;

    /**
     * True from a plot tap until the full-screen plot returns.
     */
    private boolean fullScreenOpen;

    AppPreferences settings;
    Alarm alarm;

    ReadoutText xDisplay;
    ReadoutText yDisplay;
    ReadoutText zDisplay;
    ReadoutText mainDisplay;

    ImageView arrow;
    /**
     * Rotation centre, in pixels within the needle view, used by every needle animation.
     */
    PointF arrowPivot;
    /**
     * Angle in degrees the needle was last sent to, which is where the next animation starts.
     */
    float arrowAngle;

    Vibrator vibrator;

    private GestureHelper gestureHelper;

    // Maps a reading of 0..300 onto the dial, with 150 pointing straight up.
    private RotateAnimation createArrowAnimation(int durationMillis, float value) {
        // The whole dial spans span degrees and widens with the screen: at 1080 px it is 88 +
        // 18.36 = 106.36, so a reading of 0 gives -150 x 106.36 / 300 = -53.18 degrees, 150 gives
        // 0 and 300 gives +53.18.
        float span = 88.0F + 0.017F * this.displayMetrics.widthPixels;
        float sign = value < 150.0F ? -1.0F : 1.0F;
        float angle = sign * (value < 150.0F ? 150.0F - value : value - 150.0F) * span / 300.0F;
        angle = angle + (arrowAngle - Math.abs(arrowAngle) * Math.signum(arrowAngle));
        // Starts from the angle the previous call left, so consecutive updates move the needle
        // smoothly.
        RotateAnimation result = new RotateAnimation(this.arrowAngle, angle, this.arrowPivot.x, this.arrowPivot.y);
        this.arrowAngle = angle;
        result.setStartOffset(0L);
        result.setDuration(durationMillis);
        result.setRepeatCount(0);
        // Keeps the needle at the end angle once the animation finishes instead of snapping back.
        result.setFillAfter(true);
        return result;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cleared so that onUserLeaveHint stops the alarm again on later exits.
        this.fullScreenOpen = false;
        // Request 1 is the full-screen plot from onPlotTap, which stopped the alarm and
        // unregistered the sensor. Both are restored only if measuring was on.
        if (requestCode == 1) {
            // The plot screen returns its history under the same key used when launching it; the
            // plot's samples are replaced only when that extra is present.
            ReadingHistory data = (ReadingHistory) intent.getSerializableExtra("plot_data_extras");
            if (data != null) {
                this.plotView.samples = data;
            }
            // The covering plot screen makes onPause run first, which sets measuring false, so
            // this branch is normally skipped and the toggle in onResume restarts the sensor and
            // alarm instead.
            if (this.measuring) {
                this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
                this.alarm.enable();
            }
        }
    }

    public void onBackPressed() {
        // super is not called, so Back opens the menu instead of closing the screen; leaving goes
        // through the menu's quit item.
        if (this.settingsPopup == null) {
            showSettingsPopup();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The threshold dialog reads SettingsStore, which is kept by Paper.
        Paper.init(this);
        displayMetrics = getResources().getDisplayMetrics();
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.xDisplay = new ReadoutText(this, findViewById(R.id.textview_x));
        this.yDisplay = new ReadoutText(this, findViewById(R.id.textview_y));
        this.zDisplay = new ReadoutText(this, findViewById(R.id.textview_z));
        this.mainDisplay = new ReadoutText(this, findViewById(R.id.textview_main));
        // Text sizes follow screen height: at 1920 px the main readout gets about 92.2 and each
        // axis readout about 69.1.
        this.mainDisplay.setTextSize(displayMetrics.heightPixels * 0.048000004F);
        this.xDisplay.setTextSize(displayMetrics.heightPixels * 0.036000002F);
        this.yDisplay.setTextSize(displayMetrics.heightPixels * 0.036000002F);
        this.zDisplay.setTextSize(displayMetrics.heightPixels * 0.036000002F);
        this.mainDisplay.setFont("font.ttf");
        this.xDisplay.setFont("font.ttf");
        this.yDisplay.setFont("font.ttf");
        this.zDisplay.setFont("font.ttf");
        this.mainDisplay.setColor(Color.WHITE);
        this.xDisplay.setColor(Color.GREEN);
        this.yDisplay.setColor(Color.BLUE);
        this.zDisplay.setColor(Color.RED);
        this.mainDisplay.resetValue();
        this.xDisplay.resetValue();
        this.yDisplay.resetValue();
        this.zDisplay.resetValue();
        this.fullScreenOpen = false;
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        this.gestureHelper = new GestureHelper(this);
        // Taps detected on the plot come back to onPlotTap through this listener.
        this.gestureHelper.listener = this;
        this.plotView = findViewById(R.id.plot);
        this.plotView.setOnTouchListener(this);
        this.arrow = findViewById(R.id.arrow);
        // The pivot sits at the needle's centre, from its image as no layout has run yet, and 30%
        // of the screen height down.
        this.arrowPivot = new PointF(this.arrow.getDrawable().getIntrinsicWidth() / 2,
                (float) (getResources().getDisplayMetrics().heightPixels * 0.3));
        // Starts false because onResume, which always follows onCreate, flips it and so switches
        // measuring on.
        this.measuring = false;
        this.arrowAngle = 0.0F;
        // Parks the needle at the low end of the dial, the position for a reading of 0.
        this.arrow.startAnimation(createArrowAnimation(300, 0.0F));
        this.settings = new AppPreferences(this);
        // The alarm is built from saved preferences and is replaced whenever onSettingsChanged
        // delivers new ones.
        this.alarm = AlarmFactory.createFromSettings(this.settings, this);
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        powerButton = findViewById(R.id.powerButton);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        // Set directly rather than flipped, so the toggle in onResume always finds it false and
        // turns measuring back on.
        this.measuring = false;
        this.sensorManager.unregisterListener(this);
        this.powerButton.setImageResource(R.drawable.power);
        this.arrow.startAnimation(createArrowAnimation(300, 0.0F));
        this.mainDisplay.resetValue();
        this.xDisplay.resetValue();
        this.yDisplay.resetValue();
        this.zDisplay.resetValue();
        this.plotView.reset();
        this.alarm.stop();
    }

    protected void onResume() {
        super.onResume();
        toggleMeasuring();
    }

    public void onSensorChanged(SensorEvent event) {
        // Events from another sensor, or arriving after measuring is switched off, are dropped.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && this.measuring) {
            long currentMillis = Calendar.getInstance().getTimeInMillis();
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Length of the field vector in microtesla: x = 30, y = 40, z = 0 gives 50.
            float amplitude = (float) Math.sqrt(x * x + y * y + z * z);
            // The alarm gets a sample at most once per 10 ms. Plot, readouts, needle and
            // vibration update at most once per 150 ms. Both stamps are re-read after the work, so
            // each interval counts from when that work ended.
            if (currentMillis - this.lastSampleMillis > 10) {
                // The alarm gets the unclamped amplitude, even above 300.
                this.alarm.update(amplitude);
                this.lastSampleMillis = Calendar.getInstance().getTimeInMillis();
            }
            if (currentMillis - this.lastPlotMillis > 150) {
                this.plotView.addSample(x, y, z);
                this.xDisplay.showValue(x);
                this.yDisplay.showValue(y);
                this.zDisplay.showValue(z);
                // The needle and main readout stop at 300, the top of the dial: a reading of 350
                // shows as 300.
                if (amplitude < 300.0F) {
                    this.arrow.startAnimation(createArrowAnimation(150, amplitude));
                    this.mainDisplay.showValue(amplitude);
                } else {
                    this.arrow.startAnimation(createArrowAnimation(150, 300.0F));
                    this.mainDisplay.showValue(300.0F);
                }
                // Vibrates for 100 ms above the second threshold, so at most once per display
                // update.
                if (amplitude > this.settings.getThreshold2()) {
                    this.vibrator.vibrate(100);
                }
                this.lastPlotMillis = Calendar.getInstance().getTimeInMillis();
            }
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Plot touches go to the gesture detector, which reports taps back through onPlotTap.
     */
    public boolean onTouch(View v, MotionEvent event) {
        this.gestureHelper.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving for the full-screen plot is excluded, because onPlotTap already stops the
        // alarm on that path.
        if (!this.fullScreenOpen) {
            this.alarm.stop();
        }
    }

    public void weldevoClick(View v) {
        openUrl(R.string.www_url);
    }

    /**
     * Opens a link from string resources in whatever app handles ACTION_VIEW.
     */
    private void openUrl(int urlResId) {
        String url = getString(urlResId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can open the link.
            Toast.makeText(getBaseContext(), getString(R.string.msg_browser_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    public void powerClick(View v) {
        toggleMeasuring();
    }

    /**
     * Shared by the power button and onResume, so its state depends on measuring being false after
     * creation and after each pause.
     */
    public void toggleMeasuring() {
        this.measuring = !this.measuring;
        // Switching off unregisters the sensor, parks the needle at 0, clears readouts and plot
        // and stops the alarm, the same steps onPause takes.
        if (!this.measuring) {
            this.sensorManager.unregisterListener(this);
            this.powerButton.setImageResource(R.drawable.power);
            this.arrow.startAnimation(createArrowAnimation(300, 0.0F));
            this.mainDisplay.resetValue();
            this.xDisplay.resetValue();
            this.yDisplay.resetValue();
            this.zDisplay.resetValue();
            this.plotView.reset();
            this.alarm.stop();
        } else {
            this.powerButton.setImageResource(R.drawable.power_on);
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            // Both stamps start now, so the first alarm sample comes after more than 10 ms and
            // the first display update after more than 150 ms.
            this.lastSampleMillis = Calendar.getInstance().getTimeInMillis();
            this.lastPlotMillis = this.lastSampleMillis;
            this.alarm.enable();
        }
    }

    private void showAboutPopup() {
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View aboutView = inflater.inflate(R.layout.about, null);
        // Full width, as tall as its content.
        this.aboutPopup = new PopupWindow(aboutView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.aboutPopup.setBackgroundDrawable(new BitmapDrawable());
        aboutView.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The about box is dismissed only through its OK button; that handler also clears
                // the field.
                MainMenu.this.aboutPopup.dismiss();
                MainMenu.this.aboutPopup = null;
            }
        });
        // Focusable so the popup receives key input such as Back.
        this.aboutPopup.setFocusable(true);
        this.aboutPopup.showAtLocation((View) findViewById(R.id.mainRelativeLayout), Gravity.CENTER, 0, 0);
    }

    public void settingsClick(View v) {
        // Only one menu at a time: settingsPopup is non-null while a menu is shown.
        if (this.settingsPopup == null) {
            showSettingsPopup();
        }
    }

    private void showSettingsPopup() {
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.settings, null);
        this.settingsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.settingsPopup.setBackgroundDrawable(new BitmapDrawable());
        // The shared menu layout also holds the other screen's no-ads item.
        popupView.findViewById(R.id.noAds).setVisibility(View.GONE);
        View quitButton = popupView.findViewById(R.id.quit);
        quitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainMenu.this.settingsPopup.dismiss();
                MainMenu.this.settingsPopup = null;
                // The alarm is stopped before the activity finishes.
                MainMenu.this.alarm.stop();
                MainMenu.this.finish();
            }
        });
        View rateOurAppButton = popupView.findViewById(R.id.rate);
        rateOurAppButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlayStoreUtils.openAppPage(MainMenu.this, MainMenu.this.getPackageName());
            }
        });
        View settingsBtn = popupView.findViewById(R.id.settings);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The callback is set before showAd so the settings dialog opens whether the ad is
                // closed or fails to show.
                getAdManager().setAdCallback(new AdCallback() {
                    @Override
                    public void onAdClosed() {
                        showPurchaseDialog();
                    }

                    @Override
                    public void onAdFailed() {
                        showPurchaseDialog();
                    }
                });

                getAdManager().showAd();
                // The menu closes at once, without waiting for the ad.
                MainMenu.this.settingsPopup.dismiss();
                MainMenu.this.settingsPopup = null;
            }
        });
        View facebookLinkBtn = popupView.findViewById(R.id.facebook);
        facebookLinkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainMenu.this.settingsPopup.dismiss();
                MainMenu.this.settingsPopup = null;
                MainMenu.this.openUrl(R.string.facebook_url);
            }
        });
        View website = popupView.findViewById(R.id.website);
        website.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainMenu.this.settingsPopup.dismiss();
                MainMenu.this.settingsPopup = null;
                MainMenu.this.openUrl(R.string.www_url);
            }
        });
        View aboutButton = popupView.findViewById(R.id.about);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainMenu.this.settingsPopup.dismiss();
                MainMenu.this.settingsPopup = null;
                MainMenu.this.showAboutPopup();
            }
        });
        View otherButton = popupView.findViewById(R.id.others);
        otherButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainMenu.this.settingsPopup.dismiss();
                MainMenu.this.settingsPopup = null;
                MainMenu.this.openUrl(R.string.url_more_apps);
            }
        });
        // Also clears the field when the menu is dismissed by touching outside or by Back, so it
        // can be opened again.
        this.settingsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                MainMenu.this.settingsPopup = null;
            }
        });
        this.settingsPopup.setFocusable(true);
        this.settingsPopup.showAtLocation((View) findViewById(R.id.mainRelativeLayout), Gravity.CENTER, 0, 0);
    }

    private void showPurchaseDialog() {
        // The dialog starts from the current preferences and reports changes through this
        // activity's onSettingsChanged.
        SettingsPopup dialog = new SettingsPopup(this, this.settings);
        dialog.setListener(this);
        dialog.show();
    }

    @Override
    public void onPlotTap(MotionEvent event) {
        // Set before launching so onUserLeaveHint leaves the alarm alone. The measuring flag is
        // kept so onActivityResult can resume.
        this.fullScreenOpen = true;
        Intent fullScreenPlotIntent = new Intent(getApplicationContext(), FullScreenPlotActivity.class);
        // The samples travel as a serializable extra, along with the ringtone, directory and first
        // threshold from the settings.
        fullScreenPlotIntent.putExtra("plot_data_extras", this.plotView.samples);
        fullScreenPlotIntent.putExtra("plot_tone_extras", this.settings.getRingtone());
        fullScreenPlotIntent.putExtra("app_data_extras", this.settings.getDirectory());
        fullScreenPlotIntent.putExtra("plot_th1_extras", this.settings.getThreshold1());
        // Alarm and sensor stop before launch; request code 1 is what onActivityResult checks to
        // restart them.
        this.alarm.stop();
        this.sensorManager.unregisterListener(this);
        startActivityForResult(fullScreenPlotIntent, 1);
    }

    @Override
    public void onSettingsChanged(AppPreferences newSettings) {
        this.settings = newSettings;
        // The old alarm is stopped before a new one is built from the new settings.
        this.alarm.stop();
        this.alarm = AlarmFactory.createFromSettings(this.settings, this);
    }

    @Override
    public RelativeLayout getAdsLayout() {
        // Container the ads base class places ads into.
        return findViewById(R.id.adsLayout);
    }

    @Override
    public int getLayoutResId() {
        // The view lookups in onCreate rely on ids from this layout.
        return R.layout.main;
    }

    @Override
    public String getFirstAdUnitId() {
        // Ad unit ids for the ads base class; SplashActivity returns the same pair.
        return "ca-app-pub-0000000000000000/0000000001";
    }

    @Override
    public String getSecondAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000002";
    }
}
