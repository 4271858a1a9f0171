/*
 * Wraps one private SharedPreferences file named guosim, holding plain strings and a device list
 * decoded with Gson. init must run first: it stores the application Context in a package-visible
 * static that ComparisonUtil reads, and it returns a new wrapper on each call.
 */
package com.landanor.guosimsdktwo.until;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landanor.guosimsdktwo.ble.Mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's stored state (token, device list, cached unlock records) in one SharedPreferences file.
 * init keeps the application Context for the other helpers of this package.
 */
public class SavaSharedPreferences {

    /**
     * Stays null until some init call; the application Context is kept so that no Activity is
     * held.
     */
    static Context context;
    private final SharedPreferences preferences;

    private SavaSharedPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SavaSharedPreferences init(Context context) {
        SavaSharedPreferences.context = context.getApplicationContext();
        return new SavaSharedPreferences(SavaSharedPreferences.context.getSharedPreferences("guosim", Context.MODE_PRIVATE));
    }

    public void save(String key, String value) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // following getSaveString sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    //没有保存时返回""
    public String getSaveString(String key) {
        return preferences.getString(key, "");
    }

    //保存的设备列表(JSON)，没有保存时返回空列表
    public List<Mapping> getSaveMapping(String key) {
        String json = getSaveString(key);
        if ("".equals(json)) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<List<Mapping>>() {
        }.getType());
    }

    public void cleanKey(String key) {
        preferences.edit().remove(key).apply();
    }
}
