package com.nortevia.xas;

import android.content.Context;

import com.nortevia.xas.stub.XasServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library in use, as an app calls it, under Robolectric. It does the host's part: starts the
 * XAS server stand-in with the app registered, and installs the APK (xas.apk, or a small signed
 * one that it makes) and the native stand-ins. Not a test: run it with mvn -q test-compile exec:exec.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Example.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String apkPath = System.getProperty("xas.apk", "");
        File apk = apkPath.isEmpty()
                ? SignedApks.signed(Files.createTempDirectory("example").toFile(), "app.apk", "example") : new File(apkPath);
        String appId = System.getProperty("xas.appId", "A");
        String appVersion = System.getProperty("xas.appVersion", "1.0");

        try (XasServer server = new XasServer()) {
            server.register(appId + "|" + appVersion, SignedApks.v2Digest(apk));
            Context context = RuntimeEnvironment.getApplication();
            InstalledAppTest.installApk(context, apk.getAbsolutePath());

            XecureAppShield shield = XecureAppShield.getInstance();
            shield.setXASContext(server.domain(), appId, appVersion, false);
            int code = shield.checkApp(context);
            System.out.println("APK: " + apk);
            System.out.println("checkApp: " + code + " (" + shield.GetErrorMsg(code) + ")");
            System.out.println("SID: " + shield.getSID() + ", token: " + shield.getToken());
            System.out.println("checkAppSkip: " + shield.checkAppSkip(context));
        }
    }
}
