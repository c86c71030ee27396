/*
 * Takes a digest of the app's first signing certificate with the algorithm given to the
 * constructor, formats it as colon-separated uppercase hex and compares it with the list given to
 * setSha1RealCer. The setter must come before check; with no list set, the check fails and
 * finishes the context when it is an Activity.
 */
package com.code.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.solnevik.core.utils.LogUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * 签名校验：应用签名证书的指纹（大写十六进制，':' 分隔）须在下发的列表中，否则结束当前页面
 */
public class SignCheckUtil {
    private static final String TAG = "SignCheckUtil";
    private final Context context;
    private final String algorithm;
    private List<String> realCers = new ArrayList<>();

    public SignCheckUtil(Context context, String algorithm) {
        this.context = context;
        this.algorithm = algorithm;
    }

    public void setSha1RealCer(List<String> realCers) {
        this.realCers = realCers;
    }

    /**
     * 当前签名证书的指纹，取不到时为空串
     */
    private String getCertificateFingerprint() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signers = info.signatures;
            // With no signer the result is the empty string, which check never accepts.
            if (signers == null || signers.length == 0) return "";
            byte[] digest = MessageDigest.getInstance(algorithm).digest(signers[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // A colon goes before every byte but the first, so a 20-byte SHA-1 digest gives 20
                // hex pairs and 19 colons, 59 characters in all.
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
            return "";
        }
    }

    public boolean check() {
        String fingerprint = getCertificateFingerprint();
        for (String cer : realCers) {
            // Entries are trimmed and compared ignoring case, so lower-case or padded fingerprints
            // in the list still match; an empty fingerprint matches nothing.
            if (cer.trim().equalsIgnoreCase(fingerprint) && !fingerprint.isEmpty()) {
                return true;
            }
        }
        LogUtils.e(TAG, "签名校验失败: " + fingerprint);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        return false;
    }
}
