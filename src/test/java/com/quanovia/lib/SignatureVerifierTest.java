/*
 * Checks SignatureVerifier against a fresh RSA key pair. Data signed with the private key must
 * verify with the Base64 public key and the matching algorithm. Any change to the data, signature,
 * key or algorithm must give false. Key text that decodes but is no key must come out of
 * parsePublicKey as an IOException.
 */
package com.quanovia.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quanovia.lib.SignatureVerifier.SignatureAlgorithm;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    /**
     * Purchase JSON of the shape the billing stub's Purchase reads; only its exact bytes matter to
     * these checks.
     */
    private static final String DATA = "{\"productIds\":[\"chip_tier1_e\"],\"purchaseToken\":\"t\",\"purchaseState\":1}";
    private static KeyPair keys;
    private static String publicKey;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // The public key's standard X.509 encoding as Base64 text, the form verifyPurchase takes
        // as its key.
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /**
     * Signs the UTF-8 bytes of data with the private key and returns the signature as Base64, the
     * text form verifyPurchase is given.
     */
    private static String sign(String algorithm, String data) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    @Test
    public void verifiesOnlyDataSignedByTheKey() throws Exception {
        String signature = sign("SHA1withRSA", DATA);
        assertTrue(SignatureVerifier.verifyPurchase(publicKey, DATA, signature, SignatureAlgorithm.SHA_1));
        // One trailing space changes the signed bytes, so the same signature must now fail.
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, DATA + " ", signature, SignatureAlgorithm.SHA_1));
        // Text that is not Base64 gives false rather than an exception, as do the empty key and
        // the empty signature below.
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, DATA, "not*base64!", SignatureAlgorithm.SHA_1));
        assertFalse(SignatureVerifier.verifyPurchase("", DATA, signature, SignatureAlgorithm.SHA_1));
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, DATA, "", SignatureAlgorithm.SHA_1));
    }

    @Test
    public void sha256TakesItsOwnAlgorithm() throws Exception {
        String signature = sign("SHA256withRSA", DATA);
        assertTrue(SignatureVerifier.verifyPurchase(publicKey, DATA, signature, SignatureAlgorithm.SHA_256));
        // A SHA256withRSA signature fails under SHA_1, so the enum value really selects the
        // algorithm.
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, DATA, signature, SignatureAlgorithm.SHA_1));
    }

    @Test
    public void base64ThatIsNoKeyIsAnIOException() {
        // Unlike verifyPurchase, which answers false, parsePublicKey lets this failure out as an
        // IOException.
        assertThrows(IOException.class, () -> SignatureVerifier.parsePublicKey("AAAAAAAA"));
    }
}
