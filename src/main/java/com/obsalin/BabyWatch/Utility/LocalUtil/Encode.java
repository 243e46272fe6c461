package com.obsalin.BabyWatch.Utility.LocalUtil;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encode {

    /**
     * 3DES (DESede/ECB/PKCS5Padding) with the 24-byte UTF-8 key; the result is Base64 without
     * line breaks.
     */
    public static String encryptUseDES3(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "DESede"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
