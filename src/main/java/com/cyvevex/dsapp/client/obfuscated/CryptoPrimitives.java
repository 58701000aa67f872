package com.cyvevex.dsapp.client.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.dsapp.client.exceptions.DSAPPException;

import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The primitives under the DSAPP registration protocol: AES in counter mode (the output keeps the
 * input's length), random bytes, EC key pairs and ECDH on the curve that DSAPPClient names.
 */
public class CryptoPrimitives {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] aesProcess(boolean encrypt, byte[] key, byte[] data, byte[] iv) throws DSAPPException {
        return aesProcessWithIv(encrypt, key, data, iv);
    }

    /** Counter mode, so encryption and decryption are one operation; the flag is kept for callers. */
    public static byte[] aesProcessWithIv(boolean encrypt, byte[] key, byte[] data, byte[] iv) throws DSAPPException {
        try {
            return UtilitiesSDK.decrypt(UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, key, iv, data).getOutputData();
        } catch (RuntimeException e) {
            throw new DSAPPException(-4501, e);
        }
    }

    public static byte[] generateRandomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static AsymmetricCipherKeyPair generateKeyPair() {
        X9ECParameters curve = X962NamedCurves.getByName(UtilitiesSDK.xsVUhL4q6C("1DA42178614F791A8412"));
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(new ECDomainParameters(curve.getCurve(), curve.getG(),
                curve.getN(), curve.getH()), RANDOM));
        return generator.generateKeyPair();
    }

    /** The first 16 bytes of SHA-256 over the shared x coordinate. */
    public static byte[] deriveSharedSecret(ECPrivateKeyParameters privateKey, ECPublicKeyParameters publicKey) {
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(privateKey);
        byte[] shared = BigIntegers.asUnsignedByteArray(agreement.getFieldSize(), agreement.calculateAgreement(publicKey));
        return VDS_Crypto.VDS_bHash(shared, VDS_Crypto.SHA_256, 16);
    }

    /**
     * The 16-byte client encryption key from the shared data: SHA-256 of it with key derivation
     * (V2), MD5 without (V1). Null shared data counts as empty.
     */
    public static byte[] buildRegistrationPayload(String sharedData, boolean keyDerivation) {
        byte[] data = sharedData == null ? new byte[0] : sharedData.getBytes(StandardCharsets.UTF_8);
        return VDS_Crypto.VDS_bHash(data, keyDerivation ? VDS_Crypto.SHA_256 : VDS_Crypto.MD5, 16);
    }
}
