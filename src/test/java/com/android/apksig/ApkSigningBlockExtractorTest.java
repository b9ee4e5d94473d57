/*
 * Tests ApkSigningBlockExtractor on APKs that SignedApks makes. A v2-signed APK must give one
 * content digest. The unsigned APK from the build must give none. A text file must throw
 * ApkFormatException. findById must map signature algorithm ids to digest names. Each test builds
 * its own extractor and calls extractSigningBlockFromApk before reading getContentDigests.
 */
package com.android.apksig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.android.apksig.apk.ApkFormatException;
import com.nortevia.xas.SignedApks;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkSigningBlockExtractorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void collectsTheV2ContentDigestOfASignedApk() throws Exception {
        // The third argument names the key, which keytool makes in the temporary folder the first
        // time it is used.
        File apk = SignedApks.signed(folder.getRoot(), "app.apk", "genuine");
        ApkSigningBlockExtractor extractor = new ApkSigningBlockExtractor(apk);

        extractor.extractSigningBlockFromApk();

        assertEquals(1, extractor.getContentDigests().size());
        // The expected bytes come from apksig's V2SchemeVerifier, which reads the first digest of
        // the first signer, so the extractor is checked against a separate parser.
        assertArrayEquals(SignedApks.v2Digest(apk), extractor.getContentDigests().get(0).getValue());
    }

    @Test
    public void anApkWithoutV2SignatureLeavesTheListUnchanged() throws Exception {
        ApkSigningBlockExtractor extractor = new ApkSigningBlockExtractor(SignedApks.UNSIGNED);

        extractor.extractSigningBlockFromApk();

        // An APK with no v2 block must give an empty list rather than throw.
        assertEquals(0, extractor.getContentDigests().size());
    }

    @Test
    public void aFileThatIsNotAZipIsAnApkFormatException() throws Exception {
        File text = folder.newFile("notes.txt");
        Files.writeString(text.toPath(), "not an archive");

        assertThrows(ApkFormatException.class, () -> new ApkSigningBlockExtractor(text).extractSigningBlockFromApk());
    }

    @Test
    public void findByIdNamesTheDigestOfEachListedAlgorithmAndNullOtherwise() {
        // findById reads no file, so a null file is enough here, and extraction is never run.
        ApkSigningBlockExtractor extractor = new ApkSigningBlockExtractor(null);
        // v2 signature algorithm ids: RSA-PSS, RSA PKCS#1 v1.5 and ECDSA with SHA-256 and SHA-512, DSA with SHA-256
        int[] ids = {0x0101, 0x0102, 0x0103, 0x0104, 0x0201, 0x0202, 0x0301};
        String[] digests = {"SHA256", "SHA512", "SHA256", "SHA512", "SHA256", "SHA512", "SHA256"};
        for (int i = 0; i < ids.length; i++) {
            // The id in hex is the assertion message, so a failure names its id, for example "101"
            // for 0x0101.
            assertEquals(Integer.toHexString(ids[i]), digests[i], extractor.findById(ids[i]));
        }
        // An id that is not in the list gives null.
        assertNull(extractor.findById(0x0421));
    }
}
