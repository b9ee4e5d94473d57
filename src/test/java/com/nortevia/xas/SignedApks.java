package com.nortevia.xas;

import com.android.apksig.ApkSigner;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.v2.V2SchemeVerifier;
import com.android.apksig.util.DataSource;
import com.android.apksig.util.DataSources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/** Makes small APKs for the tests and the example, signed with keys that keytool makes. */
public final class SignedApks {
    /** The unsigned APK that the build makes of the library's manifest and assets with aapt. */
    public static final File UNSIGNED = new File("target/xas-resources.ap_");
    private static final char[] PASSWORD = "password".toCharArray();

    private SignedApks() {}

    /** UNSIGNED signed (v1 and v2) with the key named keyName, made on first use. */
    public static File signed(File dir, String name, String keyName) throws Exception {
        File apk = new File(dir, name);
        KeyStore keyStore = keyStore(dir, keyName);
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder(keyName,
                (PrivateKey) keyStore.getKey(keyName, PASSWORD),
                List.of((X509Certificate) keyStore.getCertificate(keyName))).build();
        new ApkSigner.Builder(List.of(signer)).setInputApk(UNSIGNED)
                .setOutputApk(apk).setMinSdkVersion(21).build().sign();
        return apk;
    }

    /** The v2 content digest of the APK's signer, as apksig's own verifier reads it. */
    public static byte[] v2Digest(File apk) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(apk, "r")) {
            DataSource data = DataSources.asDataSource(in);
            return V2SchemeVerifier.verify(data, ApkUtils.findZipSections(data))
                    .signers.get(0).contentDigests.get(0).getValue();
        }
    }

    private static KeyStore keyStore(File dir, String keyName) throws Exception {
        File file = new File(dir, keyName + ".p12");
        if (!file.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", keyName, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=" + keyName).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }
}
