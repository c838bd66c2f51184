/*
 * Builds and sends analytics events. init must run first: it fetches the RequestOperator used for
 * enqueueing. On API 14 and later it also casts the context to Application and registers
 * background and foreground detectors on it. Most methods gather device and transaction data into
 * a clientData Param, wrap it in a StatRequest with an event category code, and enqueue it, where
 * it waits until install handling finishes. Basic events need both initial and current transaction
 * ids, while simple-link events need a non-empty initial id; linkClicked and goal send the
 * simple-link version first. deferredCheck and noticeFinishReferrerWithChannelType skip the queue
 * and deliver the reply to a callback.
 */
package io.jalvato.statistics;

import android.app.Application;
import android.os.Build;

import io.jalvato.JalvaTo;
import io.jalvato.Constants;
import io.jalvato.TransactionStore;
import io.jalvato.networking.ABRequest;
import io.jalvato.networking.Param;
import io.jalvato.networking.RequestOperator;

/**
 * Statistic, JalvaTo service to collect user's transaction.
 *
 */
public class Stats {
    /**
     * Codes written as eventCategory; the channel code is public because InstallHandler passes it
     * as the channel type.
     */
    static final int EVENT_LINK_CLICKED = 101;
    static final int EVENT_GOAL = 102;
    static final int EVENT_BACKGROUND = 103;
    static final int EVENT_DEFERRED_CHECK = 104;
    static final int EVENT_VIEW = 105;
    static final int EVENT_ACTION = 106;
    static final int EVENT_FOREGROUND = 107;
    static final int EVENT_SIMPLE_LINK_CLICKED = 108;
    static final int EVENT_SIMPLE_GOAL = 109;
    static final int EVENT_SIMPLE_INSTALL = 110;
    public static final int EVENT_REFERRER_CHANNELTYPE_GOOGLEADWORDS = 120;


    /**
     * Set by init; each method that enqueues needs init to have run first.
     */
    private static RequestOperator queue;


    /**
     * Initializing Statistics
     */
    public static void init() {
        queue = RequestOperator.getInstance();
        // Both registration methods exist on Application only from API 14, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Application app = (Application) JalvaTo.getContext();
            app.registerComponentCallbacks(new BackgroundDetector());

            app.registerActivityLifecycleCallbacks(new ForegroundDetector());
        }
    }

    public static void linkClicked() {

        // The simple-link click is sent whenever its own check passes; the basic click follows
        // only when both ids exist.
        simpleLinkClicked();

        if (TransactionStore.getInitialTransactionId() == null ||
                TransactionStore.getTransactionId() == null) {
            return;
        }

        Param clientData = new Param().
                put("deviceType", Build.MODEL).
                put("mobileUUID", TransactionStore.getInitialTransactionId()).
                put("appVersion", DeviceInfo.getAppVersion()).
                put("screenSize", DeviceInfo.getScreenSize()).
                put("osVersion", "Android" + Build.VERSION.RELEASE);

        queue.enqueue(new StatRequest(EVENT_LINK_CLICKED, clientData).setDefaultParams());
    }

    public static void simpleLinkClicked() {

        // Normal Usage
        if (TransactionStore.getInitialTransactionId() == null ||
                TransactionStore.getInitialTransactionId().equals("")) {
            return;
        }
        Param clientData = new Param().
                put("deviceType", Build.MODEL).
                put("gaid", DeviceInfo.getGAID()).
                put("mobileUUID", DeviceInfo.getDeviceUniqueId()).
                put("canonicalUserUUID", TransactionStore.getInitialTransactionId()).
                put("appVersion", DeviceInfo.getAppVersion()).
                put("screenSize", DeviceInfo.getScreenSize()).
                put("osVersion", "Android" + Build.VERSION.RELEASE).
                put("adTrackingEnable", DeviceInfo.getLAT()).
                put("packageName", JalvaTo.getContext().getPackageName());

        // SIMPLELINK format, so the body's transactionId is the simple-link token and
        // AdvertisingID is added.
        queue.enqueue(new StatRequest(EVENT_SIMPLE_LINK_CLICKED, clientData, StatRequest.StatRequestType.SIMPLELINK).setDefaultParams());

    }

    /**
     * JalvaTo SDK Sign Notification to server.
     */
    public static void sdkInstalled() {
        // Integer.valueOf throws NumberFormatException unless appId is a decimal integer; this is
        // a plain ABRequest with a fixed URL, so no default params are added and develop mode does
        // not change it.
        Param body = new Param().
                put("app_id", Integer.valueOf(JalvaTo.appId)).
                put("os_type", "Android").
                put("version", "A" + Constants.VERSION).
                put("device_model", Build.MODEL);
        queue.enqueue(new ABRequest("POST", "https://core.jalvato.io/mobile/install").setParameter(body));
    }

    public static void sdkInstalled(String os_type, String version) {
        Param body = new Param().
                put("app_id", Integer.valueOf(JalvaTo.appId)).
                put("os_type", os_type).
                put("version", version).
                put("device_model", Build.MODEL);
        queue.enqueue(new ABRequest("POST", "https://core.jalvato.io/mobile/install").setParameter(body));
    }

    /**
     * No id check here; the shortID reads the token InstallHandler stored just before calling.
     */
    public static void installWithReferrer(String referrerString) {

        Param clientData = new Param().
                put("deviceType", Build.MODEL).
                put("mobileUUID", TransactionStore.getInitialTransactionId()).
                put("gaid", DeviceInfo.getGAID()).
                put("shortID", TransactionStore.getSimplelinkToken()).
                put("osVersion", "Android" + Build.VERSION.RELEASE).
                put("adTrackingEnable", DeviceInfo.getLAT()).
                put("referrer", referrerString).
                put("packageName", JalvaTo.getContext().getPackageName());

        queue.enqueue(new StatRequest(EVENT_SIMPLE_INSTALL, clientData, StatRequest.StatRequestType.SIMPLELINK).setDefaultParams());
    }

    public static void goal(String label, String category, String key) {
        // The simple-link goal is sent first whenever its check passes; the basic goal needs both
        // ids.
        simpleGoal(label, category, key);

        if (TransactionStore.getInitialTransactionId() == null ||
                TransactionStore.getTransactionId() == null) {
            return;
        }

        Param clientData = new Param().
                put("mobileUUID", TransactionStore.getInitialTransactionId()).
                put("goalKey", key != null ? key : "").
                put("goalCategory", category != null ? category : "").
                put("goalLabel", label != null ? label : "");
        Param additionalData = new Param();
        queue.enqueue(new StatRequest(EVENT_GOAL, clientData).setAdditionalData(additionalData).setDefaultParams());
    }

    public static void simpleGoal(String label, String category, String key) {


        // Normal Usage
        if (TransactionStore.getInitialTransactionId() == null ||
                TransactionStore.getInitialTransactionId().equals("")) {
            return;
        }
        Param clientData = new Param().
                put("deviceType", Build.MODEL).
                put("mobileUUID", DeviceInfo.getDeviceUniqueId()).
                put("gaid", DeviceInfo.getGAID()).
                put("canonicalUserUUID", TransactionStore.getInitialTransactionId()).
                put("appVersion", DeviceInfo.getAppVersion()).
                put("screenSize", DeviceInfo.getScreenSize()).
                put("osVersion", "Android" + Build.VERSION.RELEASE).
                put("goalKey", key != null ? key : "").
                put("goalCategory", category != null ? category : "").
                put("goalLabel", label != null ? label : "").
                put("adTrackingEnable", DeviceInfo.getLAT()).
                put("packageName", JalvaTo.getContext().getPackageName());

        Param additionalData = new Param();
        queue.enqueue(new StatRequest(EVENT_SIMPLE_GOAL, clientData, StatRequest.StatRequestType.SIMPLELINK).setAdditionalData(additionalData).setDefaultParams());
    }

    /**
     * App Into Background Event
     */
    static void background() {
        // Like foreground, view and trace, this needs both the initial and current transaction
        // ids.
        if (TransactionStore.getInitialTransactionId() == null ||
                TransactionStore.getTransactionId() == null) {
            return;
        }
        Param clientData = new Param().
                put("mobileUUID", TransactionStore.getInitialTransactionId());
        queue.enqueue(new StatRequest(EVENT_BACKGROUND, clientData).setDefaultParams());
    }

    /**
     * App Into Foreground Event
     */
    static void foreground() {
        if (TransactionStore.getInitialTransactionId() == null ||
                TransactionStore.getTransactionId() == null) {
            return;
        }
        Param clientData = new Param().
                put("mobileUUID", TransactionStore.getInitialTransactionId());
        queue.enqueue(new StatRequest(EVENT_FOREGROUND, clientData).setDefaultParams());
    }

    /**
     * Sent at once through callAsync rather than the queue, so it does not wait for
     * setInstallFinished; uuid is merged as a top-level key before the defaults are added.
     */
    public static void deferredCheck(String uuid, ABRequest.Callback callback) {
        Param deferredKey = new Param().
                put("appId", JalvaTo.appId).
                put("deviceType", Build.MODEL).
                put("osVersion", "Android" + Build.VERSION.RELEASE).
                put("mobileUUID", DeviceInfo.getDeviceUuid()).
                put("appVersion", DeviceInfo.getAppVersion());

        Param clientData = new Param().
                put("deferredKey", deferredKey).
                put("mobileUUID", DeviceInfo.getDeviceUuid()).
                put("gaid", DeviceInfo.getGAID()).
                put("adTrackingEnable", DeviceInfo.getLAT()).
                put("packageName", JalvaTo.getContext().getPackageName());

        StatRequest request = new StatRequest(EVENT_DEFERRED_CHECK, clientData).setParameter(new Param().put("uuid", uuid)).setDefaultParams();
        request.callAsync(callback);
    }

    public static void noticeFinishReferrerWithChannelType(String referrer, int channelType, ABRequest.Callback callback) {

        Param clientData = new Param().
                put("deviceType", Build.MODEL).
                put("shortID", TransactionStore.getSimplelinkToken()).
                put("osVersion", "Android" + Build.VERSION.RELEASE).
                put("mobileUUID", DeviceInfo.getDeviceUuid()).
                put("gaid", DeviceInfo.getGAID()).
                put("adTrackingEnable", DeviceInfo.getLAT()).
                put("referrer", referrer).
                put("packageName", JalvaTo.getContext().getPackageName());

        // channelType becomes the event category (120 from InstallHandler) in BASIC format, so
        // transactionId is the stored transaction id, not the token.
        StatRequest request = new StatRequest(channelType, clientData).setDefaultParams();
        request.callAsync(callback);
    }


    static void view(int id, String name, String info) {
        if (TransactionStore.getInitialTransactionId() == null ||
                TransactionStore.getTransactionId() == null) {
            return;
        }
        Param clientData = new Param().
                put("mobileUUID", TransactionStore.getInitialTransactionId()).
                put("name", name).
                put("info", info);
        // id is set as eventType before setDefaultParams, so the default 0 is skipped; view(3,
        // ...) sends eventType 3 with category 105.
        queue.enqueue(new StatRequest(EVENT_VIEW, clientData).setParameter(new Param().put("eventType", id)).setDefaultParams());
    }

    static void trace(int id, String name) {
        if (TransactionStore.getInitialTransactionId() == null ||
                TransactionStore.getTransactionId() == null) {
            return;
        }
        Param clientData = new Param().
                put("mobileUUID", TransactionStore.getInitialTransactionId()).
                put("name", name);
        // Same pattern as view, with category 106 and no info field.
        queue.enqueue(new StatRequest(EVENT_ACTION, clientData).setParameter(new Param().put("eventType", id)).setDefaultParams());
    }
}
