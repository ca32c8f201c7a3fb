/*
 * Builds an alarm from a type name: "Alarm 1" gives a BeepAlarm and any other name gives a
 * VolumeAlarm, both using the given threshold.
 */
package pl.weldevo.metaldetector.alarm;

import android.content.Context;

import pl.weldevo.metaldetector.AppPreferences;

public class AlarmFactory
{
    public static Alarm create(String type, float threshold, Context context)
    {
        // A null type throws NullPointerException here.
        if (type.equals("Alarm 1"))
            return new BeepAlarm(context, threshold);
        else
            return new VolumeAlarm(context, threshold);
    }

    /**
     * The ringtone preference serves as the type name, and threshold1 serves as the threshold.
     */
    public static Alarm createFromSettings(AppPreferences preferences, Context context)
    {
        return create(preferences.getRingtone(), preferences.getThreshold1(), context);
    }
}
