/*
 * Runs the client side of SRP-6a for one group and one digest. init stores N, g, the digest type
 * and the random source. generateClientCredentials draws a and keeps it. calculateHashedSecret
 * turns the server value B and the password into the session key, and verifyServerEvidenceMessage
 * checks the server's M2 against one recomputed by SRP6VascoUtils. init must run first, since
 * every other method reads its fields. calculateHashedSecret takes a as an argument and does not
 * read privA.
 */
package com.cyvevex.digipass.sdk.utils.utilities.srp;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The client side of SRP-6a. The session key is K = H(S), S padded to the modulus length; the
 * evidence messages are those of {@link SRP6VascoUtils}.
 */
public class SRP6VascoClient {

    private BigInteger modulus;
    private BigInteger generator;
    private byte digestType;
    private Digest digest;
    private SecureRandom random;
    /**
     * Null until generateClientCredentials runs; each call replaces it.
     */
    private BigInteger privA;

    public void init(BigInteger modulus, BigInteger generator, byte digestType, SecureRandom random) {
        this.modulus = modulus;
        this.generator = generator;
        this.digestType = digestType;
        // newDigest throws IllegalArgumentException for any type but SHA-256, so a bad type fails
        // here rather than in a later call.
        this.digest = SRP6VascoUtils.newDigest(digestType);
        this.random = random;
    }

    /** Draws the private value a and returns the public value A = g^a mod N. */
    public BigInteger generateClientCredentials() {
        privA = SRP6Util.generatePrivateValue(digest, modulus, generator, random);
        return generator.modPow(privA, modulus);
    }

    public BigInteger getPrivA() {
        return privA;
    }

    /** S = (B - k g^x)^(a + u x) mod N, and the session key K = H(S). */
    public UtilitiesSDKCryptoResponse calculateHashedSecret(BigInteger serverPublic, BigInteger clientPublic,
            BigInteger clientPrivate, byte[] salt, byte[] identity, byte[] password) {
        try {
            // validatePublicValue returns B mod N and throws CryptoException when that is zero,
            // which ends in return code -4204.
            BigInteger b = SRP6Util.validatePublicValue(modulus, serverPublic);
            BigInteger x = SRP6Util.calculateX(digest, modulus, salt, identity, password);
            BigInteger u = SRP6Util.calculateU(digest, modulus, clientPublic, b);
            BigInteger k = SRP6Util.calculateK(digest, modulus, generator);
            // BigInteger.mod never returns a negative value, so B - k g^x wraps into 0..N-1 even
            // when k g^x is larger than B.
            BigInteger base = b.subtract(generator.modPow(x, modulus).multiply(k)).mod(modulus);
            BigInteger secret = base.modPow(u.multiply(x).add(clientPrivate), modulus);
            BigInteger key = SRP6Util.calculateKey(digest, modulus, secret);
            // The key is left-padded to the digest size, which is 32 bytes for SHA-256.
            return new UtilitiesSDKCryptoResponse(0, BigIntegers.asUnsignedByteArray(digest.getDigestSize(), key));
        } catch (CryptoException e) {
            return new UtilitiesSDKCryptoResponse(-4204, null);
        }
    }

    public boolean verifyServerEvidenceMessage(byte[] serverEvidence, byte[] clientEvidence, BigInteger clientPublic,
            byte[] sessionKey) {
        UtilitiesSDKCryptoResponse expected = SRP6VascoUtils.calculateServerEvidenceMessage(digestType, modulus,
                clientPublic, clientEvidence, sessionKey);
        // A failed recomputation gives false, and the comparison takes the same time wherever the
        // bytes differ.
        return expected.getReturnCode() == 0 && Arrays.constantTimeAreEqual(expected.getOutputData(), serverEvidence);
    }
}
