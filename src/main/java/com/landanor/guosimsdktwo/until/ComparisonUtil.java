package com.landanor.guosimsdktwo.until;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Compares a key's bound IMSI / phone number with this phone's own, read through the Context that
 * SavaSharedPreferences.init keeps.
 */
public class ComparisonUtil {

    @SuppressLint("MissingPermission")
    public static boolean comparisonImsi(String bindImsi) {
        return bindImsi != null && bindImsi.equals(telephonyManager().getSubscriberId());
    }

    @SuppressLint("MissingPermission")
    public static boolean comparisonPhone(String bindPhone) {
        return bindPhone != null && bindPhone.equals(telephonyManager().getLine1Number());
    }

    private static TelephonyManager telephonyManager() {
        return (TelephonyManager) SavaSharedPreferences.context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
