/*
 * Checks that purchase data was signed by the holder of an RSA public key. verifyPurchase rejects
 * empty input, parsePublicKey turns the Base64 X.509 key text into a PublicKey, and verify decodes
 * the Base64 signature and runs SHA1withRSA or SHA256withRSA over the data's bytes.
 */
package com.quanovia.lib;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.cocos2dx.cpp.DLog;

public class SignatureVerifier {
    /**
     * Enum for signature algorithm
     */
    public enum SignatureAlgorithm {
        SHA_1, SHA_256
    }

    /**
     * Text that decodes but is not a valid RSA key becomes IOException.
     * Malformed Base64 propagates IllegalArgumentException from decode.
     */
    public static PublicKey parsePublicKey(String key) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException e) {
            // RSA is a standard algorithm, so its absence is rethrown as an unchecked error
            // instead of being reported as a failed check.
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            DLog.e("IABUtil/Security", msg);
            throw new IOException(msg);
        }
    }

    /**
     * Returns false for an undecodable signature, for a key the Signature engine rejects and for a
     * signature that does not match. Only a missing algorithm escapes, as RuntimeException.
     */
    public static boolean verify(PublicKey key, String signedData, String signature,
                                 SignatureAlgorithm algo) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e) {
            DLog.e("IABUtil/Security", "Base64 decoding failed.");
            return false;
        }
        try {
            // SHA1withRSA is the default, and only SHA_256 changes it, so any other value keeps
            // SHA-1.
            String algoName = "SHA1withRSA";
            switch (algo) {
                case SHA_256:
                    algoName = "SHA256withRSA"; break;
            }
            Signature signatureAlgorithm = Signature.getInstance(algoName);
            signatureAlgorithm.initVerify(key);
            // getBytes() uses the platform default charset, so signedData must encode to exactly
            // the bytes that were signed.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                DLog.e("IABUtil/Security", "Signature verification failed.");
                return false;
            }
            return true;
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        catch (InvalidKeyException e) {
            DLog.e("IABUtil/Security", "Invalid key specification.");
        }
        catch (SignatureException e) {
            DLog.e("IABUtil/Security", "Signature exception.");
        }
        return false;
    }

    /**
     * A null or empty argument returns false before any parsing, since TextUtils.isEmpty treats
     * null and the empty string alike. Key parsing errors propagate as IOException or
     * IllegalArgumentException, while signature problems give false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature, SignatureAlgorithm algo) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            DLog.e("IABUtil/Security", "Purchase verification failed: missing data.");
            return false;
        }
        PublicKey key = parsePublicKey(base64PublicKey);
        return verify(key, signedData, signature,algo);
    }
}
