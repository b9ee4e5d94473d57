/*
 * Collects the content digests recorded in an APK's v2 signing block. The APK comes from a preset
 * data source or, failing that, the constructor's file, opened read-only for the call and closed
 * afterwards. Its ZIP sections are located, the v2 verifier runs over them, and each signer's
 * content digests are appended to a list that getContentDigests returns. findById separately maps
 * a numeric id to a digest name.
 */
package com.android.apksig;

import com.android.apksig.apk.ApkFormatException;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.v2.V2SchemeVerifier;
import com.android.apksig.util.DataSource;
import com.android.apksig.util.DataSources;
import com.android.apksig.zip.ZipFormatException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ApkSigningBlockExtractor {
    private File mApkFile;
    private DataSource mApkDataSource;
    /**
     * Filled only by extract and never cleared, so calling extractSigningBlockFromApk twice
     * appends the same digests again.
     */
    private List<V2SchemeVerifier.Result.SignerInfo.ContentDigest> mContentDigests = new ArrayList<>();

    public ApkSigningBlockExtractor(File apkFile) {
        mApkFile = apkFile;
    }

    public List<V2SchemeVerifier.Result.SignerInfo.ContentDigest> getContentDigests() {
        // Returns the live list, not a copy.
        return mContentDigests;
    }

    /**
     * Several ids share a name, e.g. 0x0101 and 0x0201 both give "SHA256"; any id not listed
     * returns null.
     */
    public String findById(int id) {
        String algId = null;
        switch (id) {
        case 0x0101:
            algId = "SHA256";
            break;
        case 0x0102:
            algId = "SHA512";
            break;
        case 0x0103:
            algId = "SHA256";
            break;
        case 0x0104:
            algId = "SHA512";
            break;
        case 0x0201:
            algId = "SHA256";
            break;
        case 0x0202:
            algId = "SHA512";
            break;
        case 0x0301:
            algId = "SHA256";
        }
        return algId;
    }
    public void extractSigningBlockFromApk() throws IOException, ApkFormatException, V2SchemeVerifier.SignatureNotFoundException, NoSuchAlgorithmException {
        RandomAccessFile in = null;
        try {
            DataSource apk;
            // A preset data source takes precedence over the file and is not closed here.
            if (mApkDataSource != null) {
                apk = mApkDataSource;
            } else {
                if (mApkFile != null) {
                    in = new RandomAccessFile(mApkFile, "r");
                    apk = DataSources.asDataSource(in, 0, in.length());
                } else {
                    throw new IllegalStateException("APK not provided");
                }
            }
            extract(apk);
        } finally {
            // Still null when the data source was used or the file failed to open, so only a file
            // opened here gets closed.
            if (in != null) {
                in.close();
            }
        }
    }

    private void extract(DataSource apk) throws IOException, ApkFormatException, NoSuchAlgorithmException {
        ApkUtils.ZipSections zipSections;
        try {
            zipSections = ApkUtils.findZipSections(apk);
        } catch (ZipFormatException e) {
            throw new ApkFormatException("Malformed APK: not a ZIP archive", e);
        }

        V2SchemeVerifier.Result result = null;
        try {
            // A missing v2 block is swallowed, leaving result null and the digest list unchanged
            // instead of throwing to the caller.
            result = V2SchemeVerifier.verify(apk, zipSections);
        } catch (V2SchemeVerifier.SignatureNotFoundException ignored) {
        }

        // No v2 signature block: nothing to collect
        if (result == null) {
            return;
        }

        for (V2SchemeVerifier.Result.SignerInfo signerInfo : result.signers) {
            for (V2SchemeVerifier.Result.SignerInfo.ContentDigest entry : signerInfo.contentDigests) {
                mContentDigests.add(entry);
            }
        }

        if (!result.containsErrors()) {
        }
    }
}
