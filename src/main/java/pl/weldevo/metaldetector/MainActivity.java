/*
 * Runs the detector screen. onCreate shows a splash fragment and wires up the readouts, the
 * scrolling plot, the needle arrow and an alarm built from AppPreferences, then creates a
 * DetectorManager. Readings enter through processSensorSample, which throttles alarm updates and
 * display updates separately. It picks the raw magnitude or its deviation from a base value
 * depending on the geomagnetic layout mode. The power flag, the lifecycle callbacks and
 * updatePowerState together start and stop detection. The menu popup leads to SettingsPopup, whose
 * save calls onSettingsChanged to rebuild the alarm, and the full-screen plot activity hands the
 * sample history back through onActivityResult.
 */
package pl.weldevo.metaldetector;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdSize;

import appcore.library.core.activity.BaseAdsActivity;
import appcore.library.core.ads.interstitial.InterstitialAdBuilder;
import appcore.library.core.utils.StoreUtils;
import appcore.library.monetization.config.AdsConfig;

import io.paperdb.Paper;

import java.util.Calendar;

import kotlin.Unit;

import pl.weldevo.metaldetector.alarm.Alarm;
import pl.weldevo.metaldetector.alarm.AlarmFactory;

public class MainActivity extends BaseAdsActivity implements SettingsListener {
    /**
     * Toggled only by powerClick. Pausing stops detection without clearing this flag, so onResume
     * restarts detection while it is still true.
     */
    private boolean powerOn = true;
    ImageView arrow;
    /**
     * Angle the arrow was last sent to; each new animation starts from here, so the needle swings
     * from its previous target.
     */
    float arrowAngle;
    PlotView plot;
    DisplayMetrics displayMetrics;
    private ImageView powerButton;
    PopupWindow settingsPopup;
    PopupWindow aboutPopup;
    AppPreferences settings;
    /**
     * True while the full-screen plot activity is open; onUserLeaveHint then leaves the alarm
     * alone, and onActivityResult clears it again.
     */
    private boolean fullScreenOpen;
    Alarm alarm;
    ReadoutText readoutX;
    ReadoutText readoutY;
    ReadoutText readoutZ;
    ReadoutText readoutBig;
    ReadoutText readoutSmall;

    Vibrator vibrator;

    private LinearLayout textLayout;
    private TextView bigText;
    /**
     * Starts false, so an initial applyGeoMagneticSetting(false) changes nothing;
     * processSensorSample reads it to choose deviation or raw magnitude.
     */
    private boolean geoMagneticMode;

    /**
     * Cleared just before the full-screen button shows its interstitial, so the pause that follows
     * keeps detection running; onResume sets it again.
     */
    private boolean stopOnPause = true;

    /**
     * Stops detection and returns the display to rest without touching powerOn, so onResume can
     * restart detection.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (stopOnPause) {
            detectorManager.stopDetection();
            powerButton.setImageResource(R.drawable.power);
            arrow.startAnimation(createArrowAnimation(300, 0.0f));
            readoutBig.resetValue();
            readoutX.resetValue();
            readoutY.resetValue();
            readoutZ.resetValue();
            plot.reset();
            alarm.stop();
        }

    }

    @Override
    public void onBackPressed() {
        // If a fragment tagged "splash" exists and is visible, the activity finishes. The
        // default back handling still runs afterwards.
        if (getSupportFragmentManager().findFragmentByTag("splash") != null) {
            if (getSupportFragmentManager().findFragmentByTag("splash").isVisible()) {
                finish();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Cleared for every request code, before the request-code check.
            fullScreenOpen = false;
            // Request code 1 is the one fullScreenClick passes to startActivityForResult.
            if (requestCode == 1) {
                if (data != null && data.getSerializableExtra("plot_data_extras") != null) {
                    // Replaces the plot's history with the one returned under the extra key that
                    // fullScreenClick used.
                    plot.samples = (ReadingHistory) data.getSerializableExtra("plot_data_extras");
                }
                // fullScreenClick stopped the alarm, so it is re-enabled only while power is still
                // on.
                if (powerOn) {
                    alarm.enable();
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Removes the given splash fragment, applies the power state that onResume skipped while the
     * splash was showing, and shows an interstitial.
     */
    void showFragment(SplashFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        // commitAllowingStateLoss lets the removal go through even after the activity state has
        // been saved.
        transaction.commitAllowingStateLoss();
        updatePowerState();
        showInterstitialAd();
        // From here on, onResume calls updatePowerState itself.
        showingSplash = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app stops the alarm unless the user is moving to the full-screen plot.
        if (!fullScreenOpen) {
            alarm.stop();
        }
    }

    private boolean showingSplash = true;
    private DetectorManager detectorManager;

    @Override
    public void onDestroy() {
        super.onDestroy();
        detectorManager.clearMagneticSensor();
    }

    @Override
    public void hideAdViews() {
        findViewById(R.id.adsLayout).setVisibility(View.GONE);
        findViewById(R.id.adsFrame).setVisibility(View.GONE);
    }

    @Override
    public void showAdViews() {
        findViewById(R.id.adsLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.adsFrame).setVisibility(View.VISIBLE);
    }

    @Override
    public AdsConfig createAdsConfig() {
        return new AppAdsConfig(this);
    }

    /**
     * The steps are ordered by dependency. Paper is initialised before SettingsStore is first
     * read, settings exist before AlarmFactory uses them, and the arrow gets its margin before its
     * first animation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // The splash goes up first; onResume will not start detection until showFragment clears
        // showingSplash.
        showSplashFragment();
        // Must precede SettingsStore.getInstance further down, which reads through Paper on first
        // use.
        Paper.init(this);
        detectorManager = new DetectorManager(this);
        displayMetrics = getResources().getDisplayMetrics();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        textLayout = findViewById(R.id.textViewLayout);
        bigText = findViewById(R.id.bigText);
        TextView smallText = findViewById(R.id.smallText);
        readoutX = new ReadoutText(this, findViewById(R.id.textview_x));
        readoutY = new ReadoutText(this, findViewById(R.id.textview_y));
        readoutZ = new ReadoutText(this, findViewById(R.id.textview_z));
        readoutBig = new ReadoutText(this, bigText);
        readoutSmall = new ReadoutText(this, smallText);
        // The axis readouts are sized to 3.6% of the screen height in pixels; for example, 2000 px
        // gives 72 px text.
        readoutX.setTextSize(displayMetrics.heightPixels * 0.036f);
        readoutY.setTextSize(displayMetrics.heightPixels * 0.036f);
        readoutZ.setTextSize(displayMetrics.heightPixels * 0.036f);
        readoutBig.setFont("font.ttf");
        readoutSmall.setFont("font.ttf");
        readoutX.setFont("font.ttf");
        readoutY.setFont("font.ttf");
        readoutZ.setFont("font.ttf");
        readoutBig.setColor(Color.WHITE);
        readoutSmall.setColor(Color.WHITE);
        readoutX.setColor(Color.GREEN);
        readoutY.setColor(Color.BLUE);
        readoutZ.setColor(Color.RED);
        readoutBig.resetValue();
        readoutSmall.resetValue();
        readoutX.resetValue();
        readoutY.resetValue();
        readoutZ.resetValue();
        fullScreenOpen = false;
        plot = findViewById(R.id.plot);
        arrow = findViewById(R.id.arrow);
        LinearLayout.LayoutParams arrowLayoutParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        // The top margin is 0.27 × 0.2 = 5.4% of heightPixels minus the banner's height. For
        // example, a difference of 1800 px gives 97.2, which is stored as 97.
        float arrowMarginTop = (getResources().getDisplayMetrics().heightPixels - AdSize.BANNER.getHeightInPixels(this)) * 0.27f * 0.2f;
        arrowLayoutParams.topMargin = (int) arrowMarginTop;
        arrow.setLayoutParams(arrowLayoutParams);
        arrowAngle = 0.0f;
        // Puts the needle at a reading of 0: with arrowAngle at 0, the target is (0 - 150) × 87 /
        // 300 = -43.5 degrees.
        arrow.startAnimation(createArrowAnimation(300, 0.0f));
        settings = new AppPreferences(this);
        alarm = AlarmFactory.createFromSettings(settings, this);
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        powerButton = findViewById(R.id.powerButton);
        powerButton.setOnClickListener(this::powerClick);
        findViewById(R.id.settingsButton).setOnClickListener(this::settingsClick);
        // Applies the stored geomagnetic mode; the layout change is posted rather than done
        // immediately.
        applyGeoMagneticSetting(SettingsStore.getInstance().isGeoMagneticOn());
        findViewById(R.id.fullScreenButton).setOnClickListener(this::onFullScreenButtonClicked);
    }

    private void onFullScreenButtonClicked(View v) {
        // Without this, the pause caused by the interstitial or by the full-screen activity would
        // stop detection in onPause.
        stopOnPause = false;
        // The full-screen plot opens in the callback whatever isOpen reports.
        getMonetization().getInterstitial().show(false, isOpen -> {
            fullScreenClick(v);
            return Unit.INSTANCE;
        });
    }

    public void resetAds() {
        getMonetization().resetAdPreferences();
    }

    public void applyGeoMagneticSetting(boolean isGeoMagneticOn) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread. The layout change runs after the current message.
        Handler handler = new Handler();
        handler.post(() -> updateGeoMagneticLayout(isGeoMagneticOn));

    }

    private void updateGeoMagneticLayout(boolean isGeoMagneticOn) {
        setGeoMagneticLayout(isGeoMagneticOn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-armed here after a trip to the full-screen plot cleared it.
        stopOnPause = true;
        // While the splash is shown, the power state waits for showFragment.
        if (!showingSplash) {
            updatePowerState();
        }

    }

    /**
     * No usable reference strength: the deviation readout stops for this run, but the stored
     * setting stays on, so the next start tries again.
     */
    public void onRecordingStopped() {
        applyGeoMagneticSetting(false);
    }


    public void updatePowerState() {
        if (!powerOn) {
            powerButton.setImageResource(R.drawable.power);
            arrow.startAnimation(createArrowAnimation(300, 0.0f));
            readoutBig.resetValue();
            readoutX.resetValue();
            readoutY.resetValue();
            readoutZ.resetValue();
            plot.reset();
            alarm.stop();
            if (detectorManager != null) {
                detectorManager.stopDetection();
            }
        } else {
            powerButton.setImageResource(R.drawable.power_on);
            // Both timers restart at power-on, so the first alarm update waits more than 60 ms and
            // the first display update more than 100 ms.
            lastSampleTime = lastPlotTime = Calendar.getInstance().getTimeInMillis();
            alarm.enable();
            if (detectorManager != null) {
                // Detection starts through the manager's resume path.
                detectorManager.onResume();
            }

        }
    }

    private void setGeoMagneticLayout(boolean isGeoMagneticON) {

        // Acts only on an actual change of mode, so repeated calls with the same value leave the
        // layout alone.
        if (geoMagneticMode != isGeoMagneticON) {
            geoMagneticMode = isGeoMagneticON;
            LinearLayout.LayoutParams bigTextParams = (LinearLayout.LayoutParams) bigText.getLayoutParams();
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) textLayout.getLayoutParams();
            if (isGeoMagneticON) {
                // Geomagnetic layout: the text block takes ratio H5:3 below the big-text
                // guideline, and the big readout gets weight 3 instead of 5.
                layoutParams.dimensionRatio = "H5:3";
                layoutParams.topToBottom = R.id.guidelineTopBigText;
                bigTextParams.weight = 3.0f;
            } else {
                layoutParams.dimensionRatio = "H4:2";
                bigTextParams.weight = 5.0f;
                layoutParams.topToBottom = R.id.guidelineTopSmallText;
            }
            // The parameters are edited in place and set back, so both views are laid out again.
            textLayout.setLayoutParams(layoutParams);
            bigText.setLayoutParams(bigTextParams);

        }

    }

    public void powerClick(View v) {
        powerOn = !powerOn;
        updatePowerState();
    }

    private long lastSampleTime;
    private long lastPlotTime;

    /**
     * Does nothing while power is off. Both readings are capped at 300: value is the magnitude and
     * delta its distance from baseValue. For example, avgValue 320 with baseValue 50 gives value
     * 300 and delta 270.
     */
    public void processSensorSample(float avgValue, float[] vector, float baseValue) {
        if (powerOn) {
            float value = avgValue;
            float delta = Math.min(Math.abs(value - baseValue), 300);
            value = Math.min(value, 300);
            long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

            float x = vector[0];
            float y = vector[1];
            float z = vector[2];


            // Alarm updates are throttled to one every 60 ms or more; geomagnetic mode feeds the
            // alarm delta, otherwise it gets value.
            if (currentTimeMillis - lastSampleTime > 60) {
                if (geoMagneticMode) {
                    alarm.update(delta); // time has passed, process the float
                } else {
                    alarm.update(value); // time has passed, process the float
                }
                // The clock is read again here, so the stored time can be slightly later than
                // currentTimeMillis.
                lastSampleTime = Calendar.getInstance().getTimeInMillis();
            }
            // The plot, readouts and arrow refresh on their own timer, at most once per 100 ms or
            // more.
            if (currentTimeMillis - lastPlotTime > 100) {
                plot.addSample(x, y, z);
                readoutX.showValue(x);
                readoutY.showValue(y);
                readoutZ.showValue(z);

                // In geomagnetic mode, the big readout, the arrow and the vibration follow delta
                // and the small readout shows value. In the other mode they follow value and the
                // small readout is not updated.
                if (geoMagneticMode) {
                    readoutBig.showValue(delta);
                    readoutSmall.showValue(value);
                    arrow.startAnimation(createArrowAnimation(300, delta));
                    // Vibrates for 100 ms on every display update where the shown reading exceeds
                    // threshold 2.
                    if (delta > settings.getThreshold2()) {
                        vibrator.vibrate(100);
                    }
                } else {
                    readoutBig.showValue(value);
                    arrow.startAnimation(createArrowAnimation(300, value));
                    if (value > settings.getThreshold2()) {
                        vibrator.vibrate(100);
                    }
                }

                lastPlotTime = Calendar.getInstance().getTimeInMillis();

            }
        }
    }

    // Maps a reading of 0..300 onto the arrow's rotation, starting from the last angle.
    private RotateAnimation createArrowAnimation(int duration, float value) {
        // Linear map centred on 150: a reading of 0 gives -43.5 degrees, 150 gives 0 and 300 gives
        // 43.5.
        float rotationAngle = (value - 150.0f) * 87.0f / 300.0f;
        // The pivot sits at half the arrow's width and 1.45 times its height, which is below the
        // image, so the arrow swings like a needle around a point under it.
        RotateAnimation animation = new RotateAnimation(arrowAngle,
                rotationAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                1.45f);
        // Stored as soon as the animation is built, so the next animation starts from this target
        // even if this one has not finished.
        arrowAngle = rotationAngle;
        animation.setStartOffset(0);
        animation.setDuration(duration);
        animation.setRepeatCount(0);
        // fillAfter keeps the arrow at its final angle once the animation ends.
        animation.setFillAfter(true);
        return animation;
    }

    public void weldevoClick(View v) {
        openUrl(R.string.www_url);
    }

    private void openUrl(int urlResId) {
        String url = getString(urlResId);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(getBaseContext(), getString(R
                    .string.msg_browser_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    private void showInterstitialAd() {
        if (isActive()) {
            new InterstitialAdBuilder(this).build().show();
        }
    }

    private void rateApp(View v) {
        StoreUtils.rateApp(this, this.getPackageName());
    }

    private void onSettingsClicked(View v) {
        openSettingsDialog();
        // The menu closes after the dialog opens; clearing the field lets settingsClick build a
        // new menu next time.
        settingsPopup.dismiss();
        settingsPopup = null;
    }

    private void onNoAdsClicked(View v) {
        settingsPopup.dismiss();
        settingsPopup = null;
        // The product id is the package name with .noads appended; for example, com.example.app
        // gives com.example.app.noads.
        getMonetization().purchase(this, this.getPackageName() + ".noads");
    }

    private void onWebsiteClicked(View v) {
        settingsPopup.dismiss();
        settingsPopup = null;
        openUrl(R.string.www_url);
    }

    private void onAboutClicked(View v) {
        settingsPopup.dismiss();
        settingsPopup = null;
        showAboutPopup();
    }

    private void onMoreAppsClicked(View v) {
        settingsPopup.dismiss();
        settingsPopup = null;
        openMoreApps();
    }

    private void onSettingsDismissed() {
        // Back presses and outside dismissals clear the field too, so settingsClick can open the
        // menu again.
        settingsPopup = null;
    }

    private void showSettingsPopup() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.settings, null);
        settingsPopup = new PopupWindow(
                popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Drawable background = new BitmapDrawable();
        settingsPopup.setBackgroundDrawable(background);
        // The shared menu layout also holds the other screen's quit and facebook items.
        popupView.findViewById(R.id.quit).setVisibility(View.GONE);
        popupView.findViewById(R.id.facebook).setVisibility(View.GONE);
        popupView.findViewById(R.id.rate).setOnClickListener(this::rateApp);
        popupView.findViewById(R.id.settings).setOnClickListener(this::onSettingsClicked);
        // Once the purchase is recorded, the no-ads item is hidden; until then it starts the
        // purchase.
        if (!getMonetization().isNoAdsPurchased()) {
            popupView.findViewById(R.id.noAds).setOnClickListener(this::onNoAdsClicked);
        } else {
            popupView.findViewById(R.id.noAds).setVisibility(View.GONE);
        }

        popupView.findViewById(R.id.website).setOnClickListener(this::onWebsiteClicked);
        popupView.findViewById(R.id.about).setOnClickListener(this::onAboutClicked);
        popupView.findViewById(R.id.others).setOnClickListener(this::onMoreAppsClicked);
        settingsPopup.setOnDismissListener(this::onSettingsDismissed);
        // Focusable so the popup receives key events such as back.
        settingsPopup.setFocusable(true);
        settingsPopup.showAtLocation((View) findViewById(R.id.mainRelativeLayout), Gravity.CENTER, 0, 0);
    }

    private void showAboutPopup() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.about, null);
        aboutPopup = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Drawable background = new BitmapDrawable();
        aboutPopup.setBackgroundDrawable(background);
        Button okButton = popupView.findViewById(R.id.buttonOK);
        okButton.setOnClickListener(this::onAboutOkClicked);
        aboutPopup.setFocusable(true);
        aboutPopup.showAtLocation((View) findViewById(R.id.mainRelativeLayout), Gravity.CENTER, 0, 0);
    }

    private void onAboutOkClicked(View v) {
        aboutPopup.dismiss();
        aboutPopup = null;
    }

    private void openMoreApps() {
        StoreUtils.openMoreApps(this, getString(R.string.url_more_apps));
    }

    public void settingsClick(View v) {
        // One menu at a time: a click while settingsPopup is set does nothing.
        if (settingsPopup == null) {
            showSettingsPopup();
        }
    }

    private void openSettingsDialog() {
        // The dialog edits this same AppPreferences instance and reports back through
        // onSettingsChanged.
        SettingsPopup dialog = new SettingsPopup(this, settings);
        dialog.setListener(this);
        dialog.show();
    }

    public void fullScreenClick(View v) {
        fullScreenOpen = true;
        Intent intent = new Intent(getApplicationContext(), FullScreenPlotActivity.class);
        // Hands over the plot history, ringtone, directory and threshold 1; the history comes back
        // in onActivityResult under the same key.
        intent.putExtra("plot_data_extras", plot.samples);
        intent.putExtra("plot_tone_extras", settings.getRingtone());
        intent.putExtra("app_data_extras", settings.getDirectory());
        intent.putExtra("plot_th1_extras", settings.getThreshold1());
        // Stopped here and re-enabled on return if power is still on.
        alarm.stop();
        startActivityForResult(intent, 1);
    }

    private void showSplashFragment() {
        if (isActive()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SplashFragment fragment = new SplashFragment();
            // The tag splash is the one onBackPressed looks up.
            transaction.replace(R.id.fragments_placeholder, fragment,
                    "splash");
            transaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionCodes.LOCATION_REQUEST_CODE) {
            boolean permissionsGranted = false;
            // Counts as granted only when exactly two results arrive and at least one is granted;
            // any other length counts as denied.
            if (grantResults.length == 2) {
                permissionsGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED;
            }
            if (detectorManager != null) {
                if (permissionsGranted) {
                    detectorManager.setDetectionEnabled(true);
                    // permissionsGranted implies two entries, so index 0 exists; the geomagnetic
                    // layout is applied only when the first permission was granted.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted();
                    }
                } else {
                    detectorManager.setDetectionEnabled(false);
                }
            }
        }
    }

    /**
     * Location permission is there while the stored mode is on, so the geomagnetic layout and
     * deviation readouts apply.
     */
    public void onPermissionGranted() {
        applyGeoMagneticSetting(true);
    }

    @Override
    public void onSettingsChanged(AppPreferences settings) {
        this.settings = settings;
        if (alarm != null) {
            // The old alarm is stopped before the field is replaced, so it does not keep sounding.
            alarm.stop();
        }
        alarm = AlarmFactory.createFromSettings(settings, this);
    }

}
