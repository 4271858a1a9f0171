/*
 * Fetches a device list from the server with an access token and caches the raw JSON in shared
 * preferences, then posts battery levels and event records with that same token. Methods share
 * state only through preferences: "guosim-appToken" holds the token, "guosim-devices" the devices
 * JSON, "is_thire_app" either "false" or a user id, and "unlock-record" the event records whose
 * upload failed, joined by ";". A getDeviceData overload must run first, because
 * pushDeviceBattery, pushRecord and pushHistoryRecord read the stored token and "is_thire_app" to
 * pick their URL and fields. Every request is asynchronous and reports its result only by writing
 * preferences.
 */
package com.landanor.guosimsdktwo.ble;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landanor.guosimsdktwo.network.NetBroadcastReceiver;
import com.landanor.guosimsdktwo.network.NetWorkManger;
import com.landanor.guosimsdktwo.network.NetworkChange;
import com.landanor.guosimsdktwo.until.GetDeviceInfoUtils;
import com.landanor.guosimsdktwo.until.SavaSharedPreferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Static-only helper; apart from preferences, its single piece of state is the receiver field
 * below.
 */
public class DevicesData {

    //获取token
    public static void getDeviceData(String token, Context context) {
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("access_token", token);
        // Saving "false" here marks own-app mode, which later makes pushDeviceBattery post and
        // sends pushRecord and pushHistoryRecord to their non-app URLs.
        SavaSharedPreferences.init(context).save("guosim-appToken", token);
        SavaSharedPreferences.init(context).save("is_thire_app","false");
        getDevicesByToken(context, formBody, NetWorkManger.devices);
    }

    //第三方获取设备列表
    public static void getDeviceData(String appId, String appSecret, String userId, Context context) {
        // getDevices stores userId in "is_thire_app" and reuses any stored token before asking for
        // a new one.
        getDevices(context, appId, appSecret, userId, NetWorkManger.appDevices);
    }

    //第三方获取设备列表
    public static void getDeviceData(String url, String appid, String appsecret, String userId, Context context) {
        // The base URL is reset before the request is built, so this and every later post go to
        // the given server.
        NetWorkManger.initUrl(url);
        getDevices(context, appid, appsecret, userId, NetWorkManger.appDevices);
    }

    /**
     * Shared by every token-based path; on success it overwrites "guosim-devices", and on any
     * failure it leaves the previous list untouched.
     */
    private static void getDevicesByToken(final Context context, FormBody.Builder formBody, String deviceurl) {

        // A network failure is silently dropped, so callers get no signal and the old cached list
        // stays in use.
        NetWorkManger.post(context, formBody, deviceurl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(res).getAsJsonObject();
                    // Gson's toString returns JSON text, so only a numeric 0 matches; a quoted "0"
                    // would print as "\"0\"" and be ignored.
                    if ("0".equals(jsonObject.get("err").toString())) {
                        //保存设备列表
                        Log.e("获得的设备", jsonObject.get("devices").toString());
                        // The array is saved as its JSON text, not parsed here.
                        SavaSharedPreferences.init(context).save("guosim-devices", jsonObject.get("devices").toString());
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Uses the stored token first; only when it is missing or the server answers 301 or 306 does
     * it fetch a fresh one through getAppToken.
     */
    private static void getDevices(final Context context, final String appid, final String appsecret, String userid, String deviceurl) {
        // String concatenation turns a null userid into the text "null", which then counts as a
        // user id rather than "false".
        SavaSharedPreferences.init(context).save("is_thire_app",""+userid);
        String token = SavaSharedPreferences.init(context).getSaveString("guosim-appToken");
        if (token != null && !"".equals(token)) {
            FormBody.Builder formBody = new FormBody.Builder();
            formBody.add("access_token", token);
            formBody.add("user_id", userid);
            // A successful reply saves the list and any other err value except the two retry codes
            // is ignored.
            NetWorkManger.post(context, formBody, deviceurl, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();
                    Log.e("获取设备返回：", res);
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = parser.parse(res).getAsJsonObject();
                        if ("0".equals(jsonObject.get("err").toString())) {
                            Log.e("获得的设备", jsonObject.get("devices").toString());
                            //保存设备列表
                            SavaSharedPreferences.init(context).save("guosim-devices", jsonObject.get("devices").toString());
                        } else if ("301".equals(jsonObject.get("err").toString()) || "306".equals(jsonObject.get("err").toString())) {
                            //重新获取token
                            getAppToken(context, appid, appsecret, userid);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Log.e("token22222222222222", token);
            // Reached when no token is stored, so the appid and appsecret pair is traded for one
            // before any device request.
            getAppToken(context, appid, appsecret, userid);
        }
    }

    //第三方
    private static void getAppToken(final Context context, String appid, String appsecret, final String userid) {
        // Exchanges appid and appsecret for a token; only this credential pair is sent, with no
        // user id.
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("appid", appid);
        formBody.add("appsecret", appsecret);
        NetWorkManger.post(context, formBody, NetWorkManger.getAppToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String res = response.body().string();
                    Log.e("获取token 返回:", res);
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(res).getAsJsonObject();
                    // On err 0 the "token" field is read as a plain string; a missing field throws
                    // and lands in the catch below.
                    if ("0".equals(jsonObject.get("err").toString())) {
                        //添加token
                        String token = jsonObject.get("token").getAsString();
                        Log.e("获取token:", token);
                        FormBody.Builder formBody2 = new FormBody.Builder();
                        formBody2.add("access_token", token);
                        formBody2.add("user_id", userid);
                        // The device request goes out before the token is saved, so a call made in
                        // between still reads the previous token.
                        getDevicesByToken(context, formBody2, NetWorkManger.appDevices);
                        SavaSharedPreferences.init(context).save("guosim-appToken", token);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    //直接接入第三方
    public static void getDeviceData(String token, String url, Context context) {
        // Unlike the other overloads, this one leaves "is_thire_app" untouched, so it keeps
        // whatever an earlier call stored, and it sends no user_id.
        NetWorkManger.initUrl(url);
        //添加token
        SavaSharedPreferences.init(context).save("guosim-appToken", token);
        //获取设备列表
        FormBody.Builder formBody2 = new FormBody.Builder();
        formBody2.add("access_token", token);
        getDevicesByToken(context, formBody2, NetWorkManger.devices);
    }

    //上传设备电量
    public static void pushDeviceBattery(final String device_id, int device_battery, final Context context) {
        // Only own-app mode ("is_thire_app" equal to "false") posts; in any other mode the battery
        // value is dropped without a request.
        final String token = SavaSharedPreferences.init(context).getSaveString("guosim-appToken");
        String is_thire_app= SavaSharedPreferences.init(context).getSaveString("is_thire_app");
        if("false".equals(is_thire_app)){
            FormBody.Builder formBody2 = new FormBody.Builder();
            formBody2.add("access_token", token);
            formBody2.add("device_id", device_id);
            formBody2.add("device_battery", device_battery + "");
            NetWorkManger.post(context, formBody2, NetWorkManger.pushDeviceBattery, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The reply is only logged; success is not checked and nothing is retried.
                    String res = response.body().string();
                    Log.e("上传电量 返回:", res);
                }
            });
        }
    }

    /**
     * Token and device list are cleared, while "is_thire_app" and cached "unlock-record" entries
     * stay.
     */
    public static void cleanData(Context context){
        SavaSharedPreferences.init(context).cleanKey("guosim-appToken");
        SavaSharedPreferences.init(context).cleanKey("guosim-devices");
    }

    /**
     * Posts one event with phone details; if the post fails, the status is not 1, or parsing
     * throws, the same event is appended to "unlock-record" for pushHistoryRecord to resend later.
     */
    public static void pushRecord(final String device_id, final int event_type, final Context context) {
        String token = SavaSharedPreferences.init(context).getSaveString("guosim-appToken");
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("access_token", token);
        formBody.add("device_id", device_id);
        formBody.add("event_type", event_type + "");
        formBody.add("phone_brand", GetDeviceInfoUtils.getDeviceBrand());
        formBody.add("phone_model", GetDeviceInfoUtils.getDeviceModel());
        formBody.add("phone_platform", "android");
        formBody.add("phone_system", GetDeviceInfoUtils.getDeviceAndroidVersion());
        formBody.add("app_version", GetDeviceInfoUtils.getAppVersion(context));
        // Any value other than "false", including "null" from getDevices, selects the app URL and
        // is sent as user_id.
        String is_thire_app=SavaSharedPreferences.init(context).getSaveString("is_thire_app");
        String recordUrl="";
        if("false".equals(is_thire_app)){
            //自有app
            recordUrl=NetWorkManger.pushRecord;
        }else {
            //第三方app
            recordUrl=NetWorkManger.appPushRecord;
            //用于第三方的 区分那个用户
            formBody.add("user_id", is_thire_app);
        }
        NetWorkManger.post(context, formBody, recordUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed post becomes a cached record; repeated failures grow one string, for
                // example "event_type:1,device_id:A,...;event_type:2,device_id:B,...".
                String record = SavaSharedPreferences.init(context).getSaveString("unlock-record");
                if (record.equals("")) {
                    // Each record is comma-separated key:value pairs, with date taken from
                    // System.currentTimeMillis at failure time, not at the event.
                    record = "event_type:" + event_type + ",device_id:" + device_id + ",date:" + System.currentTimeMillis() +
                            ",phoneModel:" + GetDeviceInfoUtils.getDeviceModel() + ",phonePlatform:android" +
                            ",phoneSystem:" + GetDeviceInfoUtils.getDeviceAndroidVersion() + ",phoneBrand:" + GetDeviceInfoUtils.getDeviceBrand() +
                            ",appVersion:" + GetDeviceInfoUtils.getAppVersion(context);
                } else {
                    record = record + ";" + "event_type:" + event_type + ",device_id:" + device_id + ",date:" + System.currentTimeMillis() +
                            ",phoneModel:" + GetDeviceInfoUtils.getDeviceModel() + ",phonePlatform:android" +
                            ",phoneSystem:" + GetDeviceInfoUtils.getDeviceAndroidVersion() + ",phoneBrand:" + GetDeviceInfoUtils.getDeviceBrand() +
                            ",appVersion:" + GetDeviceInfoUtils.getAppVersion(context);
                }
                SavaSharedPreferences.init(context).save("unlock-record", record);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                Log.e("上传记录 返回:", res);
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(res).getAsJsonObject();
                    // This endpoint reports success with status 1, unlike the others, which check
                    // err.
                    int status = jsonObject.get("status").getAsInt();//1成功
                    if (status != 1) {
                        Log.e("上传记录 出错:", res);
                        String record = SavaSharedPreferences.init(context).getSaveString("unlock-record");
                        if (record.equals("")) {
                            record = "event_type:" + event_type + ",device_id:" + device_id + ",date:" + System.currentTimeMillis() +
                                    ",phoneModel:" + GetDeviceInfoUtils.getDeviceModel() + ",phonePlatform:android" +
                                    ",phoneSystem:" + GetDeviceInfoUtils.getDeviceAndroidVersion() + ",phoneBrand:" + GetDeviceInfoUtils.getDeviceBrand() +
                                    ",appVersion:" + GetDeviceInfoUtils.getAppVersion(context);
                        } else {
                            record = record + ";" + "event_type:" + event_type + ",device_id:" + device_id + ",date:" + System.currentTimeMillis() +
                                    ",phoneModel:" + GetDeviceInfoUtils.getDeviceModel() + ",phonePlatform:android" +
                                    ",phoneSystem:" + GetDeviceInfoUtils.getDeviceAndroidVersion() + ",phoneBrand:" + GetDeviceInfoUtils.getDeviceBrand() +
                                    ",appVersion:" + GetDeviceInfoUtils.getAppVersion(context);
                        }
                        SavaSharedPreferences.init(context).save("unlock-record", record);
                    }
                } catch (Exception e) {
                    // Any exception here, including a reply without a numeric "status", also
                    // caches the event, so the record is not lost.
                    Log.e("上传记录 出错:", e.getMessage());
                    String record = SavaSharedPreferences.init(context).getSaveString("unlock-record");
                    if (record.equals("")) {
                        record = "event_type:" + event_type + ",device_id:" + device_id + ",date:" + System.currentTimeMillis() +
                                ",phoneModel:" + GetDeviceInfoUtils.getDeviceModel() + ",phonePlatform:android" +
                                ",phoneSystem:" + GetDeviceInfoUtils.getDeviceAndroidVersion() + ",phoneBrand:" + GetDeviceInfoUtils.getDeviceBrand() +
                                ",appVersion:" + GetDeviceInfoUtils.getAppVersion(context);
                    } else {
                        record = record + ";" + "event_type:" + event_type + ",device_id:" + device_id + ",date:" + System.currentTimeMillis() +
                                ",phoneModel:" + GetDeviceInfoUtils.getDeviceModel() + ",phonePlatform:android" +
                                ",phoneSystem:" + GetDeviceInfoUtils.getDeviceAndroidVersion() + ",phoneBrand:" + GetDeviceInfoUtils.getDeviceBrand() +
                                ",appVersion:" + GetDeviceInfoUtils.getAppVersion(context);
                    }
                    SavaSharedPreferences.init(context).save("unlock-record", record);
                }
            }
        });
    }

    //上传历史记录
    public static void pushHistoryRecord(final Context context) {
        //保存的解锁记录
        String record = SavaSharedPreferences.init(context).getSaveString("unlock-record");
        // Picks the own-app or app history URL the same way pushRecord does.
        String is_thire_app=SavaSharedPreferences.init(context).getSaveString("is_thire_app");
        String recordUrl = "";
        if ("false".equals(is_thire_app)) {
            //自有app
            recordUrl = NetWorkManger.pushHistoryPush;
        }else {
            //第三方app
            recordUrl=NetWorkManger.appPushHistoryPush;
        }
        Log.e("缓存的开锁记录", record);
        // Only a non-empty cache triggers a request; the whole ";"-joined string goes in one
        // field.
        if (!record.equals("") && record != null) {//存在，上传解锁记录
            //获取token
            String token = SavaSharedPreferences.init(context).getSaveString("guosim-appToken");
            FormBody.Builder formBody = new FormBody.Builder();
            formBody.add("access_token", token);
            formBody.add("unLockData", record);
            // user_id is sent in both modes, so in own-app mode the server receives "false".
            formBody.add("user_id", is_thire_app);
            NetWorkManger.post(context, formBody, recordUrl, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();
                    Log.e("上传历史记录 返回:", res);
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = parser.parse(res).getAsJsonObject();
                        // Success is judged by err here; a missing or non-numeric err throws and
                        // keeps the cache.
                        int errid = jsonObject.get("err").getAsInt();
                        // The uploaded records leave the cache only on err 0; records cached
                        // meanwhile stay. A failed post or any other code keeps it for the next attempt.
                        if (errid == 0) {//成功清空已上传的解锁记录
                            // Re-reads the cache because pushRecord may have appended while the
                            // upload ran.
                            String now = SavaSharedPreferences.init(context).getSaveString("unlock-record");
                            if (now.equals(record)) {
                                SavaSharedPreferences.init(context).cleanKey("unlock-record");
                            } else if (now.startsWith(record + ";")) {
                                // Example: "A;B" was uploaded and "C" arrived meanwhile, so the
                                // cache holds "A;B;C"; it starts with "A;B;", and substring(4)
                                // leaves "C". Any other cache content is left as is.
                                SavaSharedPreferences.init(context).save("unlock-record", now.substring(record.length() + 1));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Log.i("上传历史记录", "没有历史记录");
        }
    }


    //绑定一个网络监听的广播
    private static NetBroadcastReceiver netBroadcastReceiver;

    /**
     * Registers at most one receiver per process, guarded by the static field; the callback keeps
     * the context passed on the first call.
     */
    public static void initNetBoradcast(final Context context) {
        IntentFilter filter = new IntentFilter();
        // The connectivity broadcast action, so the callback fires on network changes.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        if (netBroadcastReceiver == null) {
            try {
                netBroadcastReceiver = new NetBroadcastReceiver();
                context.registerReceiver(netBroadcastReceiver, filter);
                netBroadcastReceiver.setCallBack(new NetworkChange() {
                    @Override
                    public void change(int netType) {
                        Log.e("网络发送变化回调", "NetBroadcastReceiver changed" + netType);
                        // Any network type other than -1 triggers a resend of cached records.
                        if (netType != -1) {
                            DevicesData.pushHistoryRecord(context);
                        }
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    //移除监听广播
    public static void removeBordcast(Context context) {
        // unregisterReceiver must use the same context that registered; if it throws, the field
        // stays set and initNetBoradcast will not register again.
        if (netBroadcastReceiver != null) {
            try {
                context.unregisterReceiver(netBroadcastReceiver);
                netBroadcastReceiver = null;
            } catch (Exception e) {

            }
        }
    }


}
