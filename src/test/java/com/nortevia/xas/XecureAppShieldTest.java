/*
 * Tests checkApp, checkAppSkip and GetErrorMsg against the XasServer from InstalledAppTest, where
 * the genuine APK is registered as "A|1.0". The cases cover a session issued by the server,
 * refusals by the server, a server that is gone, failures on the Java side, a rooting check that
 * needs no server, and settings that must reach the server.
 */
package com.nortevia.xas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.nortevia.xas.stub.XasServer;

import java.util.Map;

import org.junit.Test;

public class XecureAppShieldTest extends InstalledAppTest {
    @Test
    public void aGenuineApkGetsTheSessionThatTheServerIssued() {
        assertEquals(shield.SUCCESS_CODE, shield.checkApp(context));

        // The server answers with the SID in decimal but stores the session under eight upper-case
        // hex digits (255 becomes "000000FF"), so this lookup finds it only if getSID gives that
        // hex form.
        Map<String, String> session = server.session(shield.getSID());
        assertNotNull(session);
        assertEquals(session.get("token"), shield.getToken());
        assertEquals("A|1.0", session.get("app"));

        // The overload with a user opens a new session, and the shield's token must follow it.
        assertEquals(shield.SUCCESS_CODE, shield.checkApp(context, "user"));
        assertEquals(server.session(shield.getSID()).get("token"), shield.getToken());
    }

    @Test
    public void theServerRefusesAResignedApkAndAnUnregisteredApp() {
        // The resigned APK is signed with another key, so its v2 digest differs from the
        // registered one.
        installApk(context, resigned.getPath());
        assertEquals(XasServer.SIGNATURE_MISMATCH, shield.checkApp(context));
        assertTrue(shield.GetErrorMsg(XasServer.SIGNATURE_MISMATCH).contains("signature"));

        installApk(context, genuine.getPath());
        // Nothing is registered as "B|1.0".
        shield.setXASContext(server.domain(), "B", "1.0", false);
        assertEquals(XasServer.UNKNOWN_APP, shield.checkApp(context, "user"));
        assertTrue(shield.GetErrorMsg(XasServer.UNKNOWN_APP).contains("not registered"));
    }

    @Test
    public void noServerAtTheDomainGivesTheLibrarysOwnError() {
        String domain = server.domain();
        // With the server closed, nothing answers at its port, so any error code comes from the
        // library itself rather than the server.
        server.close();
        shield.setXASContext(domain, "A", "1.0", false);

        int code = shield.checkApp(context);

        assertEquals(-10, code);
        assertTrue(shield.GetErrorMsg(code).contains("could not be reached"));
    }

    @Test
    public void aCheckThatThrowsOnTheJavaSideGivesMinus100() {
        // With a null publicSourceDir the check throws on the Java side, and both overloads must
        // turn that into -100.
        installApk(context, null);

        assertEquals(-100, shield.checkApp(context));
        assertEquals(-100, shield.checkApp(context, "user"));
        assertTrue(shield.GetErrorMsg(-100).contains("Java side"));
    }

    @Test
    public void aLiveUpdateWithoutTheBundledVersionFileGivesMinus100() {
        shield.setXASContext(server.domain(), "A", "1.0", true);
        // Resources over an empty AssetManager hide the app's assets, so live update cannot find
        // the bundled version file.
        Context noAssets = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return new Resources(new AssetManager(), null, null);
            }
        };

        assertEquals(-100, shield.checkApp(noAssets));
    }

    @Test
    public void theRootingCheckAloneFindsNoSuHere() {
        // Neither the domain nor the app can pass a server check, so results of 0 show that
        // checkAppSkip gives its result without the server.
        shield.setXASContext("http://127.0.0.1:1/", "unregistered", "0", false);

        assertEquals(0, shield.checkAppSkip(context));
        assertEquals(0, shield.checkAppSkip(context, "user"));
    }

    @Test
    public void theHashFunctionAndSslSettingsReachTheServer() {
        shield.setHashFunction(XASConfig.HASH_ALGORITHM.SHA1);
        shield.setSSLConfig(XASConfig.SSL_TYPE.EXTERNAL, XASConfig.SSL_VERSION.TLS12);

        assertEquals(shield.SUCCESS_CODE, shield.checkApp(context));

        Map<String, String> session = server.session(shield.getSID());
        // The server keeps the request fields as they were sent, so these are the numeric codes
        // that SHA1, EXTERNAL and TLS12 travel as.
        assertEquals("1", session.get("hash"));
        assertEquals("2", session.get("ssltype"));
        assertEquals("3", session.get("sslversion"));
    }
}
