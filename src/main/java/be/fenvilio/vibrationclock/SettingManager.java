package be.fenvilio.vibrationclock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept under one name in the app's private storage. Every instance opened with the same
 * name, in ActMain or Vibrate, reads what the others wrote.
 */
public class SettingManager {
    private SharedPreferences myPreferences;

    public SettingManager(String name, Context context) {
        myPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return(myPreferences.getInt(key, defaultValue));
    }

    public void setInt(String key, int value) {
        myPreferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return(myPreferences.getLong(key, defaultValue));
    }

    public void setLong(String key, long value) {
        myPreferences.edit().putLong(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return(myPreferences.getBoolean(key, defaultValue));
    }

    public void setBoolean(String key, boolean value) {
        myPreferences.edit().putBoolean(key, value).commit();
    }
}
