package com.cyvevex.digipass.sdk.utils.utilities.srp;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * SRP-6a evidence messages and key derivation. Numbers enter the hashes as big-endian bytes padded
 * to the length of the modulus N:
 * <ul>
 * <li>client evidence M1 = H(H(N) xor H(g), H(I), s, A, B, K)</li>
 * <li>server evidence M2 = H(A, M1, K)</li>
 * <li>derived key = H(K, label): label 0xB0 gives the AES key, 0xB2 the HMAC key</li>
 * </ul>
 * with H = SHA-256, the only digest (type 3) that the SDK uses.
 */
public class SRP6VascoUtils {

    static Digest newDigest(byte digestType) {
        if (digestType != UtilitiesSDK.ALG_SHA_256) {
            throw new IllegalArgumentException("unsupported digest " + digestType);
        }
        return new SHA256Digest();
    }

    private static byte[] hash(Digest digest, byte[]... parts) {
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] padded(BigInteger value, BigInteger modulus) {
        return BigIntegers.asUnsignedByteArray(BigIntegers.getUnsignedByteLength(modulus), value);
    }

    public static UtilitiesSDKCryptoResponse calculateClientEvidenceMessage(byte digestType, BigInteger modulus,
            BigInteger generator, BigInteger clientPublic, BigInteger serverPublic, byte[] sessionKey, byte[] identity,
            byte[] salt) {
        try {
            Digest digest = newDigest(digestType);
            byte[] hashN = hash(digest, padded(modulus, modulus));
            byte[] hashG = hash(digest, padded(generator, modulus));
            for (int i = 0; i < hashN.length; i++) {
                hashN[i] ^= hashG[i];
            }
            return new UtilitiesSDKCryptoResponse(0, hash(digest, hashN, hash(digest, identity), salt,
                    padded(clientPublic, modulus), padded(serverPublic, modulus), sessionKey));
        } catch (RuntimeException e) {
            return new UtilitiesSDKCryptoResponse(-4201, null);
        }
    }

    public static UtilitiesSDKCryptoResponse calculateServerEvidenceMessage(byte digestType, BigInteger modulus,
            BigInteger clientPublic, byte[] clientEvidence, byte[] sessionKey) {
        try {
            return new UtilitiesSDKCryptoResponse(0, hash(newDigest(digestType), padded(clientPublic, modulus),
                    clientEvidence, sessionKey));
        } catch (RuntimeException e) {
            return new UtilitiesSDKCryptoResponse(-4201, null);
        }
    }

    public static UtilitiesSDKCryptoResponse deriveKey(byte[] sessionKey, byte label) {
        return new UtilitiesSDKCryptoResponse(0, hash(new SHA256Digest(), sessionKey, new byte[] {label}));
    }
}
