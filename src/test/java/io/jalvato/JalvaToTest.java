/*
 * Tests JalvaTo.init. It rejects a null app id or a null token. In an app whose signature is
 * replaced with the android-debug.der test certificate, it sends an install notice to
 * /mobile/install with the numeric app id and an "A"-prefixed SDK version.
 * noticeSdkInstallFrom3rdPartySDK then sends another notice with the given os_type.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JalvaToTest {

    @Test
    public void initNeedsAppIdAndToken() {
        Application app = RuntimeEnvironment.getApplication();
        assertThrows(IllegalArgumentException.class, () -> JalvaTo.init(app, null, "token"));
        assertThrows(IllegalArgumentException.class, () -> JalvaTo.init(app, "12", null));
    }

    @Test
    public void debugSignedAppNoticesSdkInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream certificate = new ByteArrayOutputStream();
        try (InputStream in = getClass().getResourceAsStream("/android-debug.der")) {
            // Copies the resource one byte at a time until read returns -1 at the end of the
            // stream.
            for (int b; (b = in.read()) != -1; ) {
                certificate.write(b);
            }
        }
        // The shadow package manager serves this PackageInfo, so setting its signatures changes
        // what the app later sees for its own package.
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.signatures = new Signature[] {new Signature(certificate.toByteArray())};
        // A stored transaction makes init's last click drain the queue.
        TransactionStore.initAndLoad(app);
        TransactionStore.setTransactionId("tx-8");
        StatsServer server = new StatsServer("").start();
        try {
            JalvaTo.init(app, "12", "token");
            JSONObject notice = Wait.request(server, "/mobile/install", "\"os_type\":\"Android\"").getJSONObject("body");
            // app_id arrives as the number 12, although init was given the string "12".
            assertEquals(12, notice.getInt("app_id"));
            assertEquals("A" + Constants.VERSION, notice.getString("version"));

            JalvaTo.noticeSdkInstallFrom3rdPartySDK("Unity", "2.0");
            // Both notices use the same path, so matching on os_type Unity tells this one apart
            // from init's Android notice.
            Wait.request(server, "/mobile/install", "\"os_type\":\"Unity\"");
        } finally {
            server.stop();
        }
    }
}
