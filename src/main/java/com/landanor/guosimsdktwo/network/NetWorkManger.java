/*
 * Holds the key server's endpoint URLs as static fields and posts forms to them asynchronously.
 * The static block reads the server base from guosim.properties when the class loads and passes it
 * to initUrl; any later initUrl call overwrites all eight URLs together.
 */
package com.landanor.guosimsdktwo.network;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The key server's endpoints and the asynchronous form post to them. The default server is the
 * setting "server" in guosim.properties; initUrl points every endpoint at another one.
 */
public class NetWorkManger {

    public static String devices, appDevices, getAppToken, pushDeviceBattery, pushRecord, appPushRecord,
            pushHistoryPush, appPushHistoryPush;
    private static final OkHttpClient client = new OkHttpClient();

    static {
        Properties properties = new Properties();
        try (InputStream in = NetWorkManger.class.getClassLoader().getResourceAsStream("guosim.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // Read errors are rethrown unchecked, so class initialisation fails instead of leaving
            // the endpoints null.
            throw new IllegalStateException("guosim.properties", e);
        }
        initUrl(properties.getProperty("server"));
    }

    /**
     * @param url 服务器地址，以"/"结尾
     */
    public static void initUrl(String url) {
        // Plain concatenation: a base ending in "api/" gives "api/devices", so the base must end
        // in "/" as the parameter note says.
        devices = url + "devices";
        appDevices = url + "appDevices";
        getAppToken = url + "getAppToken";
        pushDeviceBattery = url + "pushDeviceBattery";
        pushRecord = url + "pushRecord";
        appPushRecord = url + "appPushRecord";
        pushHistoryPush = url + "pushHistoryPush";
        appPushHistoryPush = url + "appPushHistoryPush";
    }

    public static void post(Context context, FormBody.Builder formBody, String url, Callback callback) {
        // enqueue returns at once; the callback runs later on an OkHttp background thread, so
        // callers must move to the main thread for UI work.
        client.newCall(new Request.Builder().url(url).post(formBody.build()).build()).enqueue(callback);
    }
}
