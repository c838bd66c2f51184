package io.jalvato;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;

import io.jalvato.annotation.DeepLinkAnnotator;
import io.jalvato.networking.RequestOperator;
import io.jalvato.routing.DeepLinkFilter;
import io.jalvato.routing.DeepLinkHandler;
import io.jalvato.routing.Router;
import io.jalvato.statistics.DeviceInfo;
import io.jalvato.statistics.Stats;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.x500.X500Principal;

/**
 * Entry point with only static state. init must run first, because the context, app id and queue
 * used by the other calls are all set there.
 */
public class JalvaTo {

    /**
     * * JalvaTo App ID
     * Enter the JalvaTo App ID given when you registered the JalvaTo Cloud Service.
    */
    public static String appId;

    /**
     * JalvaTo App Token
     *
     */
    public static String appToken;

    public static boolean ensureRequestMode = true;

    /**
     * debug mode for developers. If this option is set true, logcat will display all log.
     */
    static boolean isDebugMode = false;

    /**
     * Handlers and filters are appended in registration order and never deduplicated, so adding
     * one twice stores it twice.
     */
    static List<DeepLinkHandler> slHandler = new ArrayList<>();
    static List<DeepLinkHandler> handlers = new ArrayList<>();
    static List<DeepLinkFilter> filters = new ArrayList<>();
    /**
     * Caches isAppDebuggable(); once the cache flag is set, both a true and a false result are
     * reused without checking the signature again.
     */
    private static boolean isAppDebuggable;
    private static boolean isAppDebuggableCached;

    private static Context context;


    public static CountDownTimer initiateTimer = null;
    /**
     * Count of 1, released by DeviceInfo. A CountDownLatch cannot be reset, so after the first
     * release later awaits return at once.
     */
    public static final CountDownLatch gaidLatch = new CountDownLatch(1);

    public static Control control;

    /**
     * Volatile because the timer callbacks write these fields while other threads may read them.
     */
    static class Control {
        public volatile boolean tooLongToDeferredAction = false;
        public volatile int time = 0;
    }


    /**
     * JalvaTo 초기화
     *
     * @param context 컨텍스트 ( application )
     * @param appId JalvaTo App ID
     * @param appToken JalvaTo App Token
     *                  <p>
     *                  AirBridge를 초기화 하고 딥링크를 핸들링을 위하여 사용자의 AndroidManifest.xml의 Activity를 순회합니다.
     *                  딥링크 핸들링중 가장 처음으로 만나는 핸들러가 딥링크를 핸들링 하게 됩니다.
     *                  </p>
     */
    public static void init(Context context, String appId, String appToken) {
        // Both checks run before any field is assigned, so a rejected call leaves earlier values
        // in place. Empty strings pass.
        if (appId == null) throw new IllegalArgumentException("App ID was not given!");
        if (appToken == null) throw new IllegalArgumentException("App Token was not given!");
        // Keeps the application context, so a passed Activity is not held by this static field.
        JalvaTo.context = context.getApplicationContext();
        JalvaTo.appId = appId;
        JalvaTo.appToken = appToken;
        // Must follow the context assignment: Stats.init builds RequestOperator, whose field
        // initializers call getContext(), and casts the context to Application.
        Stats.init();
        DeepLinkAnnotator.scanAndRegister(context);
        TransactionStore.initAndLoad(context);

        control = new Control();
        boolean isReferrerFinished = SyncInstallFetched.getInstance().getInstallFetch(context);
        if(!isReferrerFinished){

           // CountDownTimer posts to the calling thread's Looper, so init must be called on a
           // thread that has one. time grows by 100 per tick; after 5 s onFinish sets
           // tooLongToDeferredAction.
           new CountDownTimer(5000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    control.time += 100;
                }

                @Override
                public void onFinish() {
                    control.tooLongToDeferredAction = true;
                }
            }.start();

        }

        int mWaitReferrerCheck = 1500;


        // Runs on its own thread so the GAID wait and referrer delay do not block the caller.
        new Thread(new Runnable() {

            @Override
            public void run() {
                DeviceInfo.initialStaticClass(gaidLatch);

                try {
                    // No timeout. If DeviceInfo never counts the latch down, install handling
                    // below never runs.
                    gaidLatch.await();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("JalvaTo", "Could not fetch GAID");
                }

                //Wait until getting Referrer
                for (int mCount = 0; mCount < mWaitReferrerCheck; ) {
                    // 15 steps of 100 ms, about 1.5 s, giving DeferredLinkReceiver.referrer time
                    // to be set.
                    mCount += 100;
                    SystemClock.sleep(100);
                }

                // After Waiting
                InstallHandler.startInstallHandle(DeferredLinkReceiver.referrer);
                // Needed even though startInstallHandle also sets it: that method returns early
                // without doing so when an initial transaction id already exists.
                RequestOperator.setInstallFinished();

                Stats.simpleLinkClicked();
            }
        }).start();


        // Only builds signed with the debug certificate send the SDK-installed notice.
        if (isAppDebuggable()) {
            Stats.sdkInstalled();
        }
    }

    /**
     * 3rd Party SDK를 통한 SDK 설치 알림
     *
     */
    public static void noticeSdkInstallFrom3rdPartySDK(String os_type, String version) {
        if (isAppDebuggable()) {
            Stats.sdkInstalled(os_type, version);
        }
    }

    /**
     * 시작 DeepLink 핸들러를 등록합니다.
     *
     * @param handler a {@link DeepLinkHandler} handler
     */
    public static void addSimpleLinkHandler(DeepLinkHandler handler) {
        slHandler.add(handler);
    }

    /**
     * DeepLink 핸들러를 등록합니다.
     *
     * @param handler a {@link DeepLinkHandler} handler
     */
    public static void addHandler(DeepLinkHandler handler) {
        handlers.add(handler);
    }

    /**
     * DeepLink 핸들려에 전달될 이벤트를 핸들링 하여 핸들러의 실행 여부를 결정합니다. (false return 시 core android Link handling 실행)
     *
     * @param filter a {@link DeepLinkFilter} filter
     */
    public static void addFilter(DeepLinkFilter filter) {
        filters.add(filter);
    }


    /**
     * DeepLink 경로 매칭 핸들러를 등록합니다.
     *
     * @param path a {@link java.lang.String} object
     * @param handler a {@link DeepLinkHandler} handler
     */
    public static void addRoute(String path, DeepLinkHandler handler) {
        Router.getInstance().register(path, handler);
    }

    public static boolean isFromDeepLink(Activity activity) {
        // True only when the activity's current intent carries a "udl" extra.
        return activity.getIntent() != null && activity.getIntent().hasExtra("udl");
    }

    /**
     * 유저가 앱에 가입했을 때 호출해야 하는 메소드입니다.
     *
     * @param value 회원가입한 유저 고유 식별자
     */
    public static void userSignup(String value) {
        // Sign-up and sign-in are goals with a fixed reserved label; the user id is passed as the
        // goal token.
        goal("$$BASIC$$GOAL$$REGIST$$", null, value);
    }

    /**
     * 유저가 앱에 로그인 했을 때 호출해야 하는 메소드입니다.
     *
     * @param value 로그인한 유저 고유 식별자
     */
    public static void userSignin(String value) {
        goal("$$BASIC$$GOAL$$LOGIN$$", null, value);
    }

    /**
     * 앱 이벤트를 남깁니다.
     *
     * @param label 이벤트의 이름을 입력합니다.
     */
    public static void goal(String label) {
        goal(label, null, null);
    }

    /**
     * 앱 이벤트를 남깁니다.
     *
     * @param label 이벤트의 이름을 의미합니다.
     * @param category 이벤트의 카테고리를 의미합니다.
     */
    public static void goal(String label, String category) {
        goal(label, category, null);
    }

    /**
     * 앱 이벤트를 남깁니다.
     *
     * @param label 이벤트의 이름을 의미합니다.
     * @param category 이벤트의 카테고리를 의미합니다.
     * @param goalToken 이벤트를 일으킨 유저 고유 식별자
     */
    public static void goal(String label, String category, String goalToken) {
        // Order matters: Stats.goal reads the current transaction id while building its request,
        // so this goal still carries it and later events do not.
        Stats.goal(label, category, goalToken);
        TransactionStore.clearTransactionId();
    }

    public static void setDebugMode(boolean enabled) {
        isDebugMode = enabled;
    }

    public static void setEnsureRequestMode(boolean enabled){
        ensureRequestMode= enabled;
    }

    public static Context getContext() {
        return context;
    }



    /**
     * Compared against the certificate subject of a debug-signed build.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * If called before init, the null context throws inside the try, and false is then cached for
     * the rest of the process.
     */
    static boolean isAppDebuggable() {
        if (isAppDebuggableCached) {
            return isAppDebuggable;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = packageInfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (Signature signature : signatures) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                // A single matching certificate among the signatures is enough.
                isAppDebuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (isAppDebuggable) {
                    isAppDebuggableCached = true;
                    return true;
                }
            }
        } catch (Exception e) {
            // Should never catch this, as we are looking up our own package.
        }
        // Lookup failures and no-match results are cached as false as well.
        isAppDebuggableCached = true;
        return false;
    }



}
