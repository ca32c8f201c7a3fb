/*
 * Caches four app settings read from the SharedPreferences file named "weldevo". Each getter
 * reloads its field from storage only when that field's stale flag is set. The constructor marks
 * all four fields stale and calls every getter, so a new object starts with the stored values or
 * the defaults. The threshold setters write synchronously with commit and then only mark the field
 * stale, so the next getter call reads the value back from storage.
 */
package pl.weldevo.metaldetector;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

public class AppPreferences implements Serializable {
    private String directory;
    private int threshold1;
    private int threshold2;
    private String ringtone;
    private android.content.SharedPreferences prefs;

    /**
     * Stale flags: true means the cached field must be reloaded from prefs before it is returned.
     */
    private boolean ringtoneStale;
    private boolean directoryStale;
    private boolean threshold1Stale;
    private boolean threshold2Stale;


    public String getDirectory() {
        if (this.directoryStale) {
            this.directory = this.prefs.getString("dir_key", "Pictures");
            this.directoryStale = false;
        }
        return this.directory;
    }

    public String getRingtone() {
        if (this.ringtoneStale) {
            this.ringtone = this.prefs.getString("ring_key", "Alarm 1");
            this.ringtoneStale = false;
        }
        return this.ringtone;
    }

    public int getThreshold1() {
        if (this.threshold1Stale) {
            this.threshold1 = this.prefs.getInt("th1_key", 100);
            this.threshold1Stale = false;
        }

        return this.threshold1;
    }

    public int getThreshold2() {
        if (this.threshold2Stale) {
            this.threshold2 = this.prefs.getInt("th2_key", 150);
            this.threshold2Stale = false;
        }

        return this.threshold2;
    }

    /**
     * The field itself is not assigned here; the next getThreshold1 call picks the value up from
     * storage.
     */
    public void setThreshold1(int value) {
        android.content.SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("th1_key", value);
        editor.commit();
        this.threshold1Stale = true;
    }

    public void setThreshold2(int value) {
        android.content.SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("th2_key", value);
        editor.commit();
        this.threshold2Stale = true;
    }


    public AppPreferences(AppCompatActivity context) {
        // Prefs must be set before the getters below run, since each of them reads from it.
        this.prefs = context.getSharedPreferences("weldevo", android.content.Context.MODE_MULTI_PROCESS);
        this.threshold1Stale = true;
        this.threshold2Stale = true;
        this.directoryStale = true;
        this.ringtoneStale = true;
        this.getThreshold1();
        this.getThreshold2();
        this.getDirectory();
        this.getRingtone();
    }
}
