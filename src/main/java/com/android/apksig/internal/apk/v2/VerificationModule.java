package com.android.apksig.internal.apk.v2;

import com.android.apksig.apk.ApkFormatException;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.ApkSigningBlockUtils;
import com.android.apksig.internal.util.AndroidSdkVersion;
import com.android.apksig.util.DataSource;
import com.android.apksig.util.RunnablesExecutor;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Reads and verifies an APK's v2 signature block through apksig's V2SchemeVerifier and gives each
 * signer's content digests.
 */
public class VerificationModule {

    private VerificationModule() {}

    /**
     * Throws SignatureNotFoundException when the APK has no v2 signature block.
     */
    public static Result verify(DataSource apk, ApkUtils.ZipSections zipSections)
            throws IOException, ApkFormatException, NoSuchAlgorithmException, SignatureNotFoundException {
        ApkSigningBlockUtils.Result verified;
        try {
            verified = V2SchemeVerifier.verify(RunnablesExecutor.SINGLE_THREADED, apk, zipSections,
                    Collections.emptyMap(), new HashSet<>(), AndroidSdkVersion.N, Integer.MAX_VALUE);
        } catch (ApkSigningBlockUtils.SignatureNotFoundException e) {
            throw new SignatureNotFoundException(e.getMessage(), e);
        }
        return new Result(verified);
    }

    public static class Result {
        public final List<SignerInfo> signers = new ArrayList<>();
        private final boolean mContainsErrors;

        Result(ApkSigningBlockUtils.Result verified) {
            for (ApkSigningBlockUtils.Result.SignerInfo signer : verified.signers) {
                signers.add(new SignerInfo(signer));
            }
            mContainsErrors = verified.containsErrors();
        }

        public boolean containsErrors() {
            return mContainsErrors;
        }

        public static class SignerInfo {
            public final List<ContentDigest> contentDigests = new ArrayList<>();

            SignerInfo(ApkSigningBlockUtils.Result.SignerInfo signer) {
                for (ApkSigningBlockUtils.Result.SignerInfo.ContentDigest digest : signer.contentDigests) {
                    contentDigests.add(new ContentDigest(digest.getValue()));
                }
            }

            public static class ContentDigest {
                private final byte[] mValue;

                ContentDigest(byte[] value) {
                    mValue = value;
                }

                public byte[] getValue() {
                    return mValue;
                }
            }
        }
    }

    public static class SignatureNotFoundException extends Exception {
        public SignatureNotFoundException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
