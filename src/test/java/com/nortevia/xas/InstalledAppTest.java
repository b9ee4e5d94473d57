package com.nortevia.xas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.nortevia.xas.stub.XasServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app installed under Robolectric with the genuine APK, and a server that knows it. */
@RunWith(RobolectricTestRunner.class)
public abstract class InstalledAppTest {
    static File genuine;
    static File resigned;

    final XecureAppShield shield = XecureAppShield.getInstance();
    XasServer server;
    Context context;

    @BeforeClass
    public static void makeApks() throws Exception {
        File dir = Files.createTempDirectory("apks").toFile();
        genuine = SignedApks.signed(dir, "genuine.apk", "genuine");
        resigned = SignedApks.signed(dir, "resigned.apk", "other");
    }

    /** Does the installer's part, registers the genuine APK and resets the settings. */
    @Before
    public void install() throws Exception {
        context = RuntimeEnvironment.getApplication();
        installApk(context, genuine.getPath());
        server = new XasServer();
        server.register("A|1.0", SignedApks.v2Digest(genuine));
        shield.setXASContext(server.domain(), "A", "1.0", false);
        shield.setHashFunction(XASConfig.HASH_ALGORITHM.SHA256);
        shield.setSSLConfig(XASConfig.SSL_TYPE.INTERNAL, XASConfig.SSL_VERSION.TLS10);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The installer's part: the app's APK and the folder of its native libraries. */
    static void installApk(Context context, String path) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.publicSourceDir = path;
        context.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
    }
}
