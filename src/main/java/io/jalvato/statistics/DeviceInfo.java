/*
 * Collects, once, the values that stat requests carry: advertising id, limit-ad-tracking flag, app
 * version name, screen size and a per-install UUID. It signals a CountDownLatch when done. Static
 * getters hand them out, and they return null until collection has run.
 */
package io.jalvato.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import io.jalvato.Constants;
import io.jalvato.JalvaTo;
import io.jalvato.Logger;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Device values that stat requests carry, collected once by JalvaTo.init.
 */
public class DeviceInfo {

    private static final String DEVICE_UUID = "deviceUuid";

    /**
     * Volatile because one thread collects the values and other threads read them.
     */
    private static volatile String gaid = null;
    /**
     * Stays false when Play services cannot be reached.
     */
    private static volatile boolean lat = false;
    private static volatile String appVersion = null;
    private static volatile String screenSize = null;
    private static volatile String deviceUuid = null;

    /**
     * Collects the values, then always counts the latch down.
     */
    public static void initialStaticClass(CountDownLatch latch) {
        Context context = JalvaTo.getContext();
        // An exception at any step leaves the later values null, but the latch is still counted
        // down so the waiter is not blocked.
        try {
            fetchAdvertisingId(context);
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Width by height in pixels for the current orientation, such as "1080x1920".
            screenSize = metrics.widthPixels + "x" + metrics.heightPixels;

            SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
            deviceUuid = prefs.getString(DEVICE_UUID, null);
            // Generated on the first run and saved, so later runs reuse it until the app's data is
            // cleared.
            if (deviceUuid == null) {
                deviceUuid = UUID.randomUUID().toString();
                prefs.edit().putString(DEVICE_UUID, deviceUuid).apply();
            }
        } catch (Exception e) {
            Logger.e("[JalvaTo] Could not collect device info", e);
        } finally {
            latch.countDown();
        }
    }

    /**
     * Play services' AdvertisingIdClient is looked up by name, so apps without it still work.
     */
    private static void fetchAdvertisingId(Context context) {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // Invoked with a null receiver because getAdvertisingIdInfo is a static method.
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            gaid = (String) info.getClass().getMethod("getId").invoke(info);
            lat = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
        } catch (Exception e) {
            // Without Play services, stats go without an advertising id.
        }
    }

    public static String getGAID() {
        return gaid;
    }

    public static boolean getLAT() {
        return lat;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getScreenSize() {
        return screenSize;
    }

    /**
     * Returns the same stored UUID as getDeviceUuid.
     */
    public static String getDeviceUniqueId() {
        return deviceUuid;
    }

    public static String getDeviceUuid() {
        return deviceUuid;
    }
}
