/*
 * Implements the client side of an elliptic-curve key agreement and of an SRP exchange as static
 * calls over hex strings. Failures are reported as DSAPPException codes, and unexpected exceptions
 * are wrapped as -4501. In the EC flow, initializeRegistrationData or initializeProtocol returns a
 * private key, an encryption key, a nonce, an IV and the encrypted public key; the caller keeps
 * these and passes them with the server reply to generateSessionKey or decryptActivationData. In
 * the SRP flow, generateSRPClientEphemeralKey feeds generateSRPSessionKey, whose session key then
 * drives verifySRPServerEvidenceMessage, decryptSRPData and verifySRPMAC. The checksum validators
 * compare a string's last character with a digit computed from the rest.
 */
package com.cyvevex.dsapp.client;

import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.srp.SRP6VascoClient;
import com.cyvevex.digipass.sdk.utils.utilities.srp.SRP6VascoUtils;
import com.cyvevex.dsapp.client.constants.SrpGroupConstants;
import com.cyvevex.dsapp.client.exceptions.DSAPPException;
import com.cyvevex.dsapp.client.obfuscated.CryptoPrimitives;
import com.cyvevex.dsapp.client.obfuscated.PrivateKeyEncoder;
import com.cyvevex.dsapp.client.responses.DecryptActivationDataResponse;
import com.cyvevex.dsapp.client.responses.GenerateSessionKeyResponse;
import com.cyvevex.dsapp.client.responses.InitializeProtocolResponse;
import com.cyvevex.dsapp.client.responses.InitializeRegistrationDataResponse;
import com.cyvevex.dsapp.client.responses.SRPClientEphemeralKeyResponse;
import com.cyvevex.dsapp.client.responses.SRPSessionKeyResponse;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Holds no state besides VERSION and each call is independent, so the caller must carry every key,
 * nonce and IV from one step to the next.
 */
public class DSAPPClient {

    public static final String VERSION = "4.17.0";

    /**
     * Produces the same key material as initializeRegistrationDataV2, since the internal call uses
     * key derivation, but packages the five values, in the same order, as an
     * InitializeProtocolResponse.
     */
    public static InitializeProtocolResponse initializeProtocol(String sharedData) throws DSAPPException {
        InitializeRegistrationDataResponse response;
        try {
            response = initializeRegistrationDataInternal(sharedData, true);
        }
        catch (DSAPPException dsappException) {
            // The internal length check raises -4502 for shared data over 512 characters; this
            // entry point reports that case as -4534, and every other code passes through
            // unchanged.
            if (dsappException.getErrorCode() == -4502) {
                throw new DSAPPException(-4534);
            }
            else {
                throw dsappException;
            }
        }

        return new InitializeProtocolResponse(response.getClientEncryptionKey(), response.getEncryptedClientPublicKeyAndNonce(),
                response.getClientPrivateKey(), response.getClientInitialVector(), response.getClientNonce());
    }

    /**
     * Validates the six hex inputs, then decrypts the server's point with the encryption key and
     * IV, derives the shared secret from the client private key and that point, checks that the
     * server echoed the client nonce, and encrypts the server nonce under the session key.
     * Expected sizes are a 16-byte key, a 32-byte private key, a 64-byte server point, a 16-byte
     * server nonce block, a 4-byte client nonce and a 16-byte IV.
     */
    public static GenerateSessionKeyResponse generateSessionKey(String clientEncryptionKey, String clientPrivateKey,
            String encryptedServerPublicKeyAndNonce, String encryptedServerNonce, String clientNonce, String clientIV)
            throws DSAPPException {
        // Fields are checked in parameter order, and each field is checked for empty, then length,
        // then hex, each with its own code; so a short non-hex key reports -4504, not -4505.
        try {
            // Check clientEncryptionKey:
            if (UtilitiesSDK.isNullOrEmpty(clientEncryptionKey)) {
                throw new DSAPPException(-4503);
            }
            else if (clientEncryptionKey.length() != 32) {
                throw new DSAPPException(-4504);
            }
            else if (!UtilitiesSDK.isHexaDecimal(clientEncryptionKey)) {
                throw new DSAPPException(-4505);
            }

            // Check clientPrivateKey:
            if (UtilitiesSDK.isNullOrEmpty(clientPrivateKey)) {
                throw new DSAPPException(-4506);
            }
            else if (clientPrivateKey.length() != 64) {
                throw new DSAPPException(-4507);
            }
            else if (!UtilitiesSDK.isHexaDecimal(clientPrivateKey)) {
                throw new DSAPPException(-4508);
            }

            // Check encryptedServerPublicKeyAndNonce:
            if (UtilitiesSDK.isNullOrEmpty(encryptedServerPublicKeyAndNonce)) {
                throw new DSAPPException(-4509);
            }
            else if (encryptedServerPublicKeyAndNonce.length() != 128) {
                throw new DSAPPException(-4510);
            }
            else if (!UtilitiesSDK.isHexaDecimal(encryptedServerPublicKeyAndNonce)) {
                throw new DSAPPException(-4511);
            }

            // Check of encryptedServerNonce:
            if (UtilitiesSDK.isNullOrEmpty(encryptedServerNonce)) {
                throw new DSAPPException(-4512);
            }
            else if (encryptedServerNonce.length() != 32) {
                throw new DSAPPException(-4513);
            }
            else if (!UtilitiesSDK.isHexaDecimal(encryptedServerNonce)) {
                throw new DSAPPException(-4514);
            }

            // Check of clientNonce:
            if (UtilitiesSDK.isNullOrEmpty(clientNonce)) {
                throw new DSAPPException(-4515);
            }
            else if (clientNonce.length() != 8) {
                // Eight hex characters match the 4-byte nonce produced by the registration step.
                throw new DSAPPException(-4516);
            }
            else if (!UtilitiesSDK.isHexaDecimal(clientNonce)) {
                throw new DSAPPException(-4517);
            }

            // Check of clientIV:
            if (UtilitiesSDK.isNullOrEmpty(clientIV)) {
                throw new DSAPPException(-4521);
            }
            else if (clientIV.length() != 32) {
                throw new DSAPPException(-4522);
            }
            else if (!UtilitiesSDK.isHexaDecimal(clientIV)) {
                throw new DSAPPException(-4523);
            }

            // Decrypt encrypted server public key and nonce:
            String decryptedServerPublicKeyAndNonceInHexa = UtilitiesSDK.bytesToHexa(CryptoPrimitives.aesProcess(false,
                    UtilitiesSDK.hexaToBytes(clientEncryptionKey), UtilitiesSDK.hexaToBytes(encryptedServerPublicKeyAndNonce),
                    UtilitiesSDK.hexaToBytes(clientIV)));

            // Client private key:
            // Create the named curve and instantiate the domain
            // parameters of the client:
            X9ECParameters x9ECParameters = X962NamedCurves.getByName(UtilitiesSDK.xsVUhL4q6C("1DA42178614F791A8412"));
            // The curve is looked up by the name returned from UtilitiesSDK.xsVUhL4q6C, and the
            // domain parameters are copied field by field from that X9 definition.
            ECDomainParameters ecDomainParameters = new ECDomainParameters(x9ECParameters.getCurve(),
                    x9ECParameters.getG(), x9ECParameters.getN(), x9ECParameters.getH());

            // Instantiate the client private key:
            BigInteger d = new BigInteger(clientPrivateKey, 16);
            // The 64-character hex private key becomes the scalar on this domain.
            ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(d, ecDomainParameters);

            // Server public key:
            // Create the named curve and instantiate the domain
            // parameters of the server:
            x9ECParameters = X962NamedCurves.getByName(UtilitiesSDK.xsVUhL4q6C("1DA42178614F791A8412"));
            // The server key is built on the same named curve, so both keys share domain
            // parameters, which the agreement needs.
            ECDomainParameters ecDomainParametersServer = new ECDomainParameters(x9ECParameters.getCurve(),
                    x9ECParameters.getG(), x9ECParameters.getN(), x9ECParameters.getH());

            // Instantiate the public key of the server:
            String xsString = decryptedServerPublicKeyAndNonceInHexa.substring(0, 64);
            // The decrypted block is read as X in hex characters 0 to 63 and Y in 64 to 127, each
            // a 32-byte big-endian coordinate, the same layout the registration step builds for
            // its own point. A shorter block makes substring throw, which is reported as -4501.
            String ysString = decryptedServerPublicKeyAndNonceInHexa.substring(64, 128);

            BigInteger xServer = new BigInteger(xsString, 16);
            BigInteger yServer = new BigInteger(ysString, 16);
            // createPoint joins the two coordinates on the curve taken from the second lookup.
            ECPoint ecPoint = x9ECParameters.getCurve().createPoint(xServer, yServer);
            ECPublicKeyParameters ecPublicKeyParametersServer = new ECPublicKeyParameters(ecPoint,
                    ecDomainParametersServer);

            // Generate the client session key:
            // Instantiate client key agreement:
            byte[] clientSessionKey = CryptoPrimitives.deriveSharedSecret(ecPrivateKeyParameters,
                    ecPublicKeyParametersServer);

            // The raw shared secret is returned in hex as the session key and is also used as the
            // AES key for the nonce steps below.
            String clientSessionKeyInHexa = UtilitiesSDK.bytesToHexa(clientSessionKey);

            // Verify echoed client nonce:
            String decryptedServerNonce = decryptAndVerifyEchoedPrefix(clientNonce, encryptedServerNonce,
                    clientSessionKey, clientIV);

            // Encrypt server nonce:
            byte[] serverNonceInBytes = UtilitiesSDK.hexaToBytes(decryptedServerNonce);
            // Sixteen fresh random bytes serve as the IV for the encryption below and are returned
            // in hex as the third response value, so repeated calls with the same inputs give
            // different output.
            byte[] encryptedServerNonce_bytes = CryptoPrimitives.generateRandomBytes(16);
            String encryptedServerNonceOut = UtilitiesSDK.bytesToHexa(encryptedServerNonce_bytes);

            // Encrypts the server nonce recovered by decryptAndVerifyEchoedPrefix under the
            // session key with that IV; the result is the second response value.
            String encryptedClientSessionKey = UtilitiesSDK.bytesToHexa(CryptoPrimitives.aesProcessWithIv(true,
                    clientSessionKey, serverNonceInBytes, encryptedServerNonce_bytes));

            return new GenerateSessionKeyResponse(clientSessionKeyInHexa, encryptedClientSessionKey,
                    encryptedServerNonceOut);
        }
        catch (DSAPPException dsappException) {
            throw dsappException;
        }
        catch (Exception exception) {
            // Codes raised above pass through as they are; any other exception, such as a
            // substring or curve error on a malformed decrypted block, becomes -4501 with the
            // cause attached.
            throw new DSAPPException(-4501, exception);
        }
    }

    /**
     * Decrypts hex ciphertext with a 16-byte hex key and a 16-byte hex IV and returns the raw
     * bytes. The data is checked only for empty and hex, with no length rule, and it is checked
     * before the key and IV; decryptActivationData remaps its data codes.
     */
    public static byte[] decryptData(String encryptedData, String clientEncryptionKey, String clientInitialVector)
            throws DSAPPException {
        try {
            /* Check the encrypted data format & size */

            // Check if the encrypted data is null before checking the format
            if (UtilitiesSDK.isNullOrEmpty(encryptedData)) {
                throw new DSAPPException(-4532);
            }

            // Check if the encrypted data is in hexadecimal format.
            if (!UtilitiesSDK.isHexaDecimal(encryptedData)) {
                throw new DSAPPException(-4533);
            }

            /* Check the key & size */

            // Check key is null
            if (UtilitiesSDK.isNullOrEmpty(clientEncryptionKey)) {
                throw new DSAPPException(-4529);
            }

            // Check of the key size
            if (clientEncryptionKey.length() != 32) {
                throw new DSAPPException(-4530);
            }

            // Check if the key is hexadecimal format
            if (!UtilitiesSDK.isHexaDecimal(clientEncryptionKey)) {
                throw new DSAPPException(-4531);
            }

            /* Check the IV & size */

            // Check if the IV is null
            if (UtilitiesSDK.isNullOrEmpty(clientInitialVector)) {
                // The IV codes are the same -4521 to -4523 that generateSessionKey uses for
                // clientIV.
                throw new DSAPPException(-4521);
            }

            // Check of the IV size
            if (clientInitialVector.length() != 32) {
                throw new DSAPPException(-4522);
            }

            // Check if the IV is hexadecimal format
            if (!UtilitiesSDK.isHexaDecimal(clientInitialVector)) {
                throw new DSAPPException(-4523);
            }

            return CryptoPrimitives.aesProcessWithIv(false, UtilitiesSDK.hexaToBytes(clientEncryptionKey),
                    UtilitiesSDK.hexaToBytes(encryptedData), UtilitiesSDK.hexaToBytes(clientInitialVector));
        }
        catch (DSAPPException dsappException) {
            throw dsappException;
        }
        catch (Exception exception) {
            throw new DSAPPException(-4501, exception);
        }
    }

    // Decrypts the nonce and checks that the part after the prefix equals the given value
    private static String decryptAndVerifyEchoedPrefix(String plainPrefix, String encryptedServerNonce,
            byte[] clientSessionKey, String clientIV) throws DSAPPException {
        // Splits the decrypted hex at the prefix length. With clientNonce 0A1B2C3D, a decrypted
        // 112233440A1B2C3D returns 11223344. The compare is an exact case-sensitive string match,
        // so the decrypted hex must be twice the prefix length and in the letter case bytesToHexa
        // produces. A block shorter than the prefix makes substring throw, which reaches the
        // caller as -4501.
        String decryptedServerNonce;

        try {
            decryptedServerNonce = UtilitiesSDK.bytesToHexa(CryptoPrimitives.aesProcessWithIv(false, clientSessionKey,
                    UtilitiesSDK.hexaToBytes(encryptedServerNonce), UtilitiesSDK.hexaToBytes(clientIV)));
        }
        catch (DSAPPException e) {
            // A decryption failure and a nonce mismatch report the same -4524; only this path
            // keeps the original exception as its cause.
            throw new DSAPPException(-4524, e);
        }

        String serverNonce = decryptedServerNonce.substring(0, plainPrefix.length());
        String echoedPrefix = decryptedServerNonce.substring(plainPrefix.length());

        if (!plainPrefix.equals(echoedPrefix)) {
            throw new DSAPPException(-4524);
        }

        return serverNonce;
    }

    /**
     * V2 and the unversioned name both pass true for key derivation; V1 passes false to
     * buildRegistrationPayload.
     */
    public static InitializeRegistrationDataResponse initializeRegistrationDataV2(String sharedData) throws DSAPPException {
        return initializeRegistrationDataInternal(sharedData, true);
    }

    public static InitializeRegistrationDataResponse initializeRegistrationData(String sharedData) throws DSAPPException {
        return initializeRegistrationDataV2(sharedData);
    }

    public static InitializeRegistrationDataResponse initializeRegistrationDataV1(String sharedData) throws DSAPPException {
        return initializeRegistrationDataInternal(sharedData, false);
    }

    private static InitializeRegistrationDataResponse initializeRegistrationDataInternal(String sharedData, boolean keyDerivation) throws DSAPPException {
        try {
            // Null shared data is allowed and handed on to buildRegistrationPayload; only a length
            // over 512 is rejected, with -4502.
            if (sharedData != null && sharedData.length() > 512) {
                throw new DSAPPException(-4502);
            }

            // Generate an EC key pair
            AsymmetricCipherKeyPair asymmetricCipherKeyPair = CryptoPrimitives.generateKeyPair();

            // Retrieve the ECPublicKeyParameters, a point on a curve, that is
            // used generate the response 'Client Public Key':
            ECPublicKeyParameters ecPublicKeyParameters = (ECPublicKeyParameters) asymmetricCipherKeyPair.getPublic();

            // Build 'Client Public Key':
            // Retrieve X of the point on the curve:
            String clientPublicKey = ecPublicKeyParameters.getQ().getAffineXCoord().toBigInteger().toString(16);
            // Left-pad X until it is 64 characters long:
            while (clientPublicKey.length() != 64) {
                // toString(16) drops leading zero digits, so a small coordinate comes out short.
                // Prepending the pad string until the length is 64 restores the fixed width,
                // giving the same 64 plus 64 layout that generateSessionKey reads from the
                // server's point.
                clientPublicKey = UtilitiesSDK.xsVUhL4q6C("5D") + clientPublicKey;
            }

            // Retrieve Y of the point on the curve:
            String clientPublicKeyY = ecPublicKeyParameters.getQ().getAffineYCoord().toBigInteger().toString(16);
            // Left-pad Y until it is 64 characters long:
            while (clientPublicKeyY.length() != 64) {
                clientPublicKeyY = UtilitiesSDK.xsVUhL4q6C("5D") + clientPublicKeyY;
            }
            // clientPublicKey now holds X then Y, 128 hex characters.
            clientPublicKey += clientPublicKeyY;

            // Retrieve the ECPrivateKeyParameters, a big integer, that is used
            // generate the response 'Client Private Key':
            ECPrivateKeyParameters ecPrivateKeyParameters = (ECPrivateKeyParameters) asymmetricCipherKeyPair.getPrivate();

            // generateSessionKey later accepts this private key only as 64 hex characters.
            String clientPrivateKey = PrivateKeyEncoder.encode(ecPrivateKeyParameters);

            // Client encryption key generation
            byte[] clientEncryptionKeyBytes = CryptoPrimitives.buildRegistrationPayload(sharedData, keyDerivation);

            // The same bytes serve as the AES key below and, in hex, as clientEncryptionKey, which
            // generateSessionKey and decryptData accept only as 32 hex characters.
            String clientEncryptionKey = UtilitiesSDK.bytesToHexa(clientEncryptionKeyBytes);

            // Four random bytes give the 8-character nonce that generateSessionKey checks and
            // expects the server to echo.
            int clientNonceSize = 4;
            byte[] clientNonceBytes = CryptoPrimitives.generateRandomBytes(clientNonceSize);
            String clientNonce = UtilitiesSDK.bytesToHexa(clientNonceBytes);

            // The IV is returned so the caller can pass it back later as clientIV.
            byte[] clientInitialVectorPayload = CryptoPrimitives.generateRandomBytes(16);
            String clientInitialVector = UtilitiesSDK.bytesToHexa(clientInitialVectorPayload);
           
            // Client public key and nonce encryption with initial vector
            byte[] plainClientPublicKeyAndClientNonceBytes = UtilitiesSDK.hexaToBytes(clientPublicKey + clientNonce);

            // The plaintext is X, Y and the nonce: 64 + 64 + 8 = 136 hex characters, or 68 bytes,
            // encrypted under the client encryption key with the new IV.
            byte[] encryptedClientPublicKeyAndClientNonceBytes = CryptoPrimitives.aesProcess(true,                  
                    clientEncryptionKeyBytes, plainClientPublicKeyAndClientNonceBytes, clientInitialVectorPayload);
           
            String encryptedClientPublicKeyAndClientNonce = UtilitiesSDK.bytesToHexa(encryptedClientPublicKeyAndClientNonceBytes);

            return new InitializeRegistrationDataResponse(clientEncryptionKey,
                    encryptedClientPublicKeyAndClientNonce, clientPrivateKey, clientInitialVector, clientNonce);
        }
        catch (DSAPPException dsappException) {
            throw dsappException;
        }
        catch (Exception exception) {
            throw new DSAPPException(-4501, exception);
        }
    }

    /**
     * Runs generateSessionKey first, so all of its checks and codes apply before anything else. It
     * then decrypts the registration data, and the optional public data, using the hex session key
     * as the key and the same clientInitialVector as the IV.
     */
    public static DecryptActivationDataResponse decryptActivationData(String clientEncryptionKey, String clientPrivateKey,
            String encryptedServerPublicKeyAndNonce, String encryptedServerNonce, String encryptedRegistrationData,
            String encryptedRegistrationPublicData, String clientNonce, String clientInitialVector)
            throws DSAPPException {
        String regPubData = null;

        try {
            GenerateSessionKeyResponse generateSessionKeyResponse = generateSessionKey(clientEncryptionKey,
                    clientPrivateKey, encryptedServerPublicKeyAndNonce, encryptedServerNonce, clientNonce,
                    clientInitialVector);

            String clientSessionKeyHexa = generateSessionKeyResponse.getSessionKey();
            // clientNonce is reassigned to the value from getEncryptedServerNonce, and that value
            // is what the response carries in its third position.
            clientNonce = generateSessionKeyResponse.getEncryptedServerNonce();

            String regData = null;

            try {
                // The session key hex is used as a decryptData key, so it must pass the
                // 32-character key check; a failure there reaches the caller as -4530 or -4531
                // unchanged. new String decodes with the platform default charset.
                regData = new String(decryptData(encryptedRegistrationData,
                        clientSessionKeyHexa, clientInitialVector));
            }
            catch (DSAPPException dsappException) {
                // Empty registration data (-4532) becomes -4518, and non-hex data (-4533) becomes
                // -4519.
                if (dsappException.getErrorCode() == -4532) {
                    throw new DSAPPException(-4518);
                }
                else if (dsappException.getErrorCode() == -4533) {
                    throw new DSAPPException(-4519);
                }
                else {
                    throw dsappException;
                }
            }

            // The public data is optional: null, empty or the literal "0" skips it, and regPubData
            // stays null.
            if (!UtilitiesSDK.isNullOrEmpty(encryptedRegistrationPublicData) && !encryptedRegistrationPublicData.equals("0")) {
                try {
                    regPubData = new String(decryptData(encryptedRegistrationPublicData,
                            clientSessionKeyHexa, clientInitialVector));
                }
                catch (DSAPPException dsappException2) {
                    // Only the non-hex code is renamed, to -4520; empty input was skipped above,
                    // so -4532 cannot arise here.
                    if (dsappException2.getErrorCode() == -4533) {
                        throw new DSAPPException(-4520);
                    }
                    else {
                        throw dsappException2;
                    }
                }
            }

            return new DecryptActivationDataResponse(regData, regPubData,
                    clientNonce, generateSessionKeyResponse.getClientInitialVector());
        }
        catch (DSAPPException dsappException) {
            throw dsappException;
        }
        catch (Exception exception) {
            throw new DSAPPException(-4501, exception);
        }
    }

    /**
     * The unversioned and V1 names both run the plain digit sum; V2 runs the Luhn variant over
     * character codes.
     */
    public static void validateSharedDataChecksum(String sharedData) throws DSAPPException {
        validateSharedDataChecksumInternal(sharedData, false);
    }

    public static void validateSharedDataChecksumV1(String sharedData) throws DSAPPException {
        validateSharedDataChecksum(sharedData);
    }

    public static void validateSharedDataChecksumV2(String sharedData) throws DSAPPException {
        validateSharedDataChecksumInternal(sharedData, true);
    }

    /**
     * Shared data must be 4 to 512 characters long. Its last character is the checksum, and the
     * rest is the checked string, read through getBytes in the platform default charset.
     */
    private static void validateSharedDataChecksumInternal(String sharedData, boolean isLuhn) throws DSAPPException {
        try {
            if (UtilitiesSDK.isNullOrEmpty(sharedData)) {
                throw new DSAPPException(-4525);
            }
            else if (sharedData.length() < 4) {
                throw new DSAPPException(-4526);
            }
            else if (sharedData.length() > 512) {
                throw new DSAPPException(-4527);
            }

            char checksum = sharedData.charAt(sharedData.length() - 1);
            char calculatedChecksum;

            // Plain variant: each character counts as its code minus 48, so a digit counts as its
            // value; the first, third, fifth and later alternate characters are doubled and
            // reduced by 9 when above 9. For "1230", 1 doubles to 2, 2 stays, 3 doubles to 6, the
            // sum is 10, and 10 % 10 = 0, so the expected character is '0' and it passes.
            if (!isLuhn) {
                byte checkedString[] = sharedData.substring(0, sharedData.length() - 1).getBytes();
                int i;
                int op1;
                int res = 0;
                boolean even = true;

                for (i = 0; i < checkedString.length; i++) {
                    // Non-digit characters still add their code minus 48; for example, 'A' gives
                    // 17.
                    op1 = checkedString[i] - 48;
                    if (even) {
                        op1 <<= 1;
                        if (op1 > 9) {
                            op1 -= 9;
                        }
                    }
                    res += op1;
                    even = !even;
                }

                // For a non-negative sum, res % 10 plus 48 turns the digit into a character from
                // '0' to '9' for comparison with the last character.
                calculatedChecksum = (char) ((res % 10) + 48);
            }
            else {
                // Luhn variant: each character's code is written out as decimal digits, so the
                // Luhn check runs over codes, not over the characters. For "1235", the codes 49,
                // 50 and 51 give the digits 4,9,5,0,5,1; computeLuhnCheckDigit returns 5, which
                // matches '5'.
                byte luhnDigits[] = sharedData.substring(0, sharedData.length() - 1).getBytes();

                // Split the code of each character (the checksum character
                // excluded) into its decimal digits.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                for (int i = 0; i < luhnDigits.length; i++) {
                    int digit = luhnDigits[i];
                    // The hundreds digit is written only when it is nonzero, so a code under 100
                    // gives two digits and a code of 100 or more gives three (100 gives 1,0,0).
                    // The tens and units digits are always written, even when 0.
                    if (digit / 100 != 0) {
                        baos.write(digit / 100);
                    }
                    baos.write((digit % 100) / 10);
                    baos.write(digit % 10);
                }
                // Adding 48 maps the check digit, 0 to 9, to its character.
                calculatedChecksum = (char) (computeLuhnCheckDigit(baos.toByteArray()) + 48);
            }

            if (checksum != calculatedChecksum) {
                // -4528 reports a mismatch between the given and the computed character.
                throw new DSAPPException(-4528);
            }
         }
         catch (DSAPPException dsappException) {
            throw dsappException;
         }
        catch (Exception exception) {
                throw new DSAPPException(-4501, exception);
            }
    }

    /**
     * Calculate the check digit of the provided decimal numbers array.
     *
     * @param digits bytes array of the decimal numbers used to calculate the
     *               check digit.
     * @return the check digit.
     */
    private static byte computeLuhnCheckDigit(byte digits[]) {
        // Doubled digits above 9 are reduced to their digit sum, so 18 becomes 9. The check digit
        // is what brings the total up to a multiple of 10. For 4,9,5,0,5,1 (six digits, so
        // doubling starts on the second): 4 + 9 + 5 + 0 + 5 + 2 = 25, 25 % 10 = 5, and 10 - 5 = 5.
        // A sum ending in 0 gives 0, not 10.
        byte check_digit;
        int sum = 0;

        // The doubling starts on the first digit when the count is odd, so
        // the last digit is always doubled.
        boolean even = digits.length % 2 != 0;

        for (int i = 0; i < digits.length; i++) {
            byte op1 = digits[i];
            if (even) {
                op1 <<= 1;
                if (op1 > 9) {
                    op1 = (byte) ((op1 / 10) + (op1 % 10));
                }
            }
            sum += op1;
            even = !even;
        }

        check_digit = (byte) (sum % 10);
        check_digit = (check_digit == 0)?
            (byte) 0:
            (byte)(10 - check_digit);

        return check_digit;
    }

    /**
     * Parses an SRP public value of up to 512 hex characters and rejects any value congruent to 0
     * modulo the group modulus, including 0 and the modulus itself. The format codes are -5700,
     * -5701 and -5703; the value code -5702 is checked last.
     */
    private static BigInteger parseValidatedBigInteger(String hexValue) throws DSAPPException {
        if (UtilitiesSDK.isNullOrEmpty(hexValue)) {
            throw new DSAPPException(-5700);
        }
        if (hexValue.length() > 512) {
            throw new DSAPPException(-5701);
        }
        if (!UtilitiesSDK.isHexaDecimal(hexValue)) {
            throw new DSAPPException(-5703);
        }
        BigInteger value = new BigInteger(hexValue, 16);
        if (value.mod(SrpGroupConstants.MODULUS).equals(BigInteger.ZERO)) {
            throw new DSAPPException(-5702);
        }
        return value;
    }

    /**
     * Requires exactly 64 hex characters and returns the 32 bytes; every SRP session key input
     * goes through this check.
     */
    private static byte[] parseHexBytes64(String hexValue) throws DSAPPException {
        if (UtilitiesSDK.isNullOrEmpty(hexValue)) {
            throw new DSAPPException(-5719);
        }
        if (hexValue.length() != 64) {
            throw new DSAPPException(-5720);
        }
        if (!UtilitiesSDK.isHexaDecimal(hexValue)) {
            throw new DSAPPException(-5721);
        }
        return UtilitiesSDK.hexaToBytes(hexValue);
    }

    /**
     * The password must be 4 to 64 characters long, counted as Java chars, not UTF-8 bytes.
     */
    private static void validateUserPasswordLength(String userPassword) throws DSAPPException {
        if (UtilitiesSDK.isNullOrEmpty(userPassword)) {
            throw new DSAPPException(-5706);
        }
        if (userPassword.length() < 4
        || userPassword.length() > 64) {
            throw new DSAPPException(-5707);
        }
    }

    /**
     * Checks the same 64-character hex shape as parseHexBytes64, but with the MAC codes -5728 to
     * -5730 and without converting; the caller decodes or compares the string itself.
     */
    private static void checkHex64(String hexValue) throws DSAPPException {
        if (UtilitiesSDK.isNullOrEmpty(hexValue)) {
            throw new DSAPPException(-5728);
        }
        if (hexValue.length() != 64) {
            throw new DSAPPException(-5729);
        }
        if (!UtilitiesSDK.isHexaDecimal(hexValue)) {
            throw new DSAPPException(-5730);
        }
    }

    public static void validateSRPUserPasswordChecksum(String userPassword) throws DSAPPException {
        // The length check runs first, so a password outside 4 to 64 characters fails with -5707
        // before the checksum codes are reached.
        validateUserPasswordLength(userPassword);
        validateSharedDataChecksumV2(userPassword);
    }

    /**
     * Sets up an SRP client with the shared group, SHA-256 and the group's random source, then
     * returns the public and the private ephemeral values as uppercase hex. toString(16) drops
     * leading zeros, so the lengths vary; generateSRPSessionKey accepts any length up to 512.
     */
    public static SRPClientEphemeralKeyResponse generateSRPClientEphemeralKey() throws DSAPPException {
        try {
            // In the following method, ephemeral_A is a random parameter
            SRP6VascoClient srpClient = new SRP6VascoClient();
            srpClient.init(
                    SrpGroupConstants.MODULUS,
                    SrpGroupConstants.GENERATOR,
                    UtilitiesSDK.ALG_SHA_256,
                    SrpGroupConstants.RANDOM);

            BigInteger ephemeralPublicKey = srpClient.generateClientCredentials();
            BigInteger userEphemeralPrivateKey = srpClient.getPrivA();

            return new SRPClientEphemeralKeyResponse(
                    ephemeralPublicKey.toString(16).toUpperCase(),
                    userEphemeralPrivateKey.toString(16).toUpperCase());
        }
        catch (Exception e) {
            // No DSAPPException is thrown directly in this method, so every failure here is
            // reported as -4501.
            throw new DSAPPException(-4501, e);
        }
    }

    /**
     * Validates the client public value, the private value, the server value, the user name, the
     * password and the salt, in that order. It then computes the shared secret from them, and the
     * client evidence from both public values, the secret, the name and the salt. It returns the
     * secret in hex as the session key, together with the evidence; later calls accept that
     * session key only as 64 hex characters.
     */
    public static SRPSessionKeyResponse generateSRPSessionKey(
            String ephemeralPublicKey,
            String ephemeralUserPrivate,
            String ephemeralPublicServer,
            String userName,
            String userPassword,
            String salt) throws DSAPPException {

        try {
            BigInteger publicKey = parseValidatedBigInteger(ephemeralPublicKey);

            if (UtilitiesSDK.isNullOrEmpty(ephemeralUserPrivate)) {
                throw new DSAPPException(-5715);
            }
            if (ephemeralUserPrivate.length() > 512) {
                throw new DSAPPException(-5716);
            }
            if (!UtilitiesSDK.isHexaDecimal(ephemeralUserPrivate)) {
                throw new DSAPPException(-5718);
            }
            BigInteger ephemeralUserPrivateKey = new BigInteger(ephemeralUserPrivate, 16);
            // Only zero is rejected for the private value; unlike the two public values, it is not
            // reduced modulo the group.
            if (BigInteger.ZERO.equals(ephemeralUserPrivateKey)) {
                throw new DSAPPException(-5717);
            }

            if (UtilitiesSDK.isNullOrEmpty(ephemeralPublicServer)) {
                throw new DSAPPException(-5711);
            }
            if (ephemeralPublicServer.length() > 512) {
                throw new DSAPPException(-5712);
            }
            if (!UtilitiesSDK.isHexaDecimal(ephemeralPublicServer)) {
                throw new DSAPPException(-5714);
            }
            BigInteger ephemeralPublicServerKey = new BigInteger(ephemeralPublicServer, 16);
            // The server value gets the same modulo check as the client public value, but with its
            // own codes, -5711 to -5714.
            if (ephemeralPublicServerKey.mod(SrpGroupConstants.MODULUS).equals(BigInteger.ZERO)) {
                throw new DSAPPException(-5713);
            }

            if (UtilitiesSDK.isNullOrEmpty(userName)) {
                throw new DSAPPException(-5704);
            }
            // The name's length is counted in Java chars before UTF-8 encoding, so multibyte
            // characters can make the encoded name longer than 64 bytes.
            if (userName.length() < 4
            || userName.length() > 64) {
                throw new DSAPPException(-5705);
            }
            // The password has the same length rule as the user name, with its own codes.
            validateUserPasswordLength(userPassword);

            if (UtilitiesSDK.isNullOrEmpty(salt)) {
                throw new DSAPPException(-5708);
            }
            // Thirty-two hex characters make a 16-byte salt.
            if (salt.length() != 32) {
                throw new DSAPPException(-5709);
            }
            if (!UtilitiesSDK.isHexaDecimal(salt)) {
                throw new DSAPPException(-5710);
            }
            byte[] userSalt = UtilitiesSDK.hexaToBytes(salt);
            // The UTF-8 bytes of the name and the password are the inputs to the secret and to the
            // evidence, so a different encoding would give different values for non-ASCII input.
            byte[] userNameUTF8 = userName.getBytes("UTF-8");
            byte[] userPasswordUTF8 = userPassword.getBytes("UTF-8");

            SRP6VascoClient srpClient = new SRP6VascoClient();
            // The same group, generator and digest type are passed in every SRP call in this
            // class. The values only combine correctly when these agree across steps.
            srpClient.init(SrpGroupConstants.MODULUS,
                    SrpGroupConstants.GENERATOR,
                    UtilitiesSDK.ALG_SHA_256,
                    SrpGroupConstants.RANDOM);

            // The arguments go in the order server value, client public value, private value,
            // salt, name, password; a nonzero return code becomes -4501 without a cause.
            UtilitiesSDKCryptoResponse clientHashedSecretResponse = srpClient.calculateHashedSecret(
                    ephemeralPublicServerKey,
                    publicKey,
                    ephemeralUserPrivateKey,
                    userSalt,
                    userNameUTF8,
                    userPasswordUTF8);
            if (clientHashedSecretResponse.getReturnCode() != 0) {
                throw new DSAPPException(-4501);
            }
            byte[] ephemeralPublicKeySharedSecret = clientHashedSecretResponse.getOutputData();

            // The evidence covers both public values, the secret, the name and the salt; the
            // password enters only through the secret.
            UtilitiesSDKCryptoResponse clientEvidenceMessageResponse = SRP6VascoUtils.calculateClientEvidenceMessage(
                    UtilitiesSDK.ALG_SHA_256,
                    SrpGroupConstants.MODULUS,
                    SrpGroupConstants.GENERATOR,
                    publicKey,
                    ephemeralPublicServerKey,
                    ephemeralPublicKeySharedSecret,
                    userNameUTF8,
                    userSalt);
            if (clientEvidenceMessageResponse.getReturnCode() != 0) {
                throw new DSAPPException(-4501);
            }
            byte[] clientEvidenceMessage = clientEvidenceMessageResponse.getOutputData();

            return new SRPSessionKeyResponse(
                    UtilitiesSDK.bytesToHexa(ephemeralPublicKeySharedSecret),
                    UtilitiesSDK.bytesToHexa(clientEvidenceMessage));
        }
        catch (DSAPPException dsappException) {
            // Specific codes pass through; anything else, such as an encoding or SRP library
            // exception, is wrapped as -4501.
            throw dsappException;
        }
        catch (Exception e) {
            throw new DSAPPException(-4501, e);
        }
    }


    /**
     * Checks the client public value with parseValidatedBigInteger, both evidence messages as 64
     * hex characters with separate codes, and the session key. It then asks an SRP client on the
     * same group to verify the server evidence against the client evidence, the public value and
     * the session key; a false result gives -5736.
     */
    public static void verifySRPServerEvidenceMessage(
            String ephemeralUserPublic,
            String clientEvidenceMessage,
            String serverEvidenceMessage,
            String sessionKey) throws DSAPPException {

        try {
            BigInteger userPublicKey = parseValidatedBigInteger(ephemeralUserPublic);

            if (UtilitiesSDK.isNullOrEmpty(clientEvidenceMessage)) {
                throw new DSAPPException(-5722);
            }
            if (clientEvidenceMessage.length() != 64) {
                throw new DSAPPException(-5723);
            }
            if (!UtilitiesSDK.isHexaDecimal(clientEvidenceMessage)) {
                throw new DSAPPException(-5724);
            }

            if (UtilitiesSDK.isNullOrEmpty(serverEvidenceMessage)) {
                throw new DSAPPException(-5725);
            }
            if (serverEvidenceMessage.length() != 64) {
                throw new DSAPPException(-5726);
            }
            if (!UtilitiesSDK.isHexaDecimal(serverEvidenceMessage)) {
                throw new DSAPPException(-5727);
            }

            byte[] sessionKeyBytes = parseHexBytes64(sessionKey);

            byte[] clientEvidence = UtilitiesSDK.hexaToBytes(clientEvidenceMessage);
            byte[] serverEvidence = UtilitiesSDK.hexaToBytes(serverEvidenceMessage);

            SRP6VascoClient srpClient = new SRP6VascoClient();
            srpClient.init(
                    SrpGroupConstants.MODULUS,
                    SrpGroupConstants.GENERATOR,
                    UtilitiesSDK.ALG_SHA_256,
                    SrpGroupConstants.RANDOM);

            if (!srpClient.verifyServerEvidenceMessage(serverEvidence, clientEvidence, userPublicKey, sessionKeyBytes)) {
                throw new DSAPPException(-5736);
            }
        }
        catch (DSAPPException dsappException) {
            throw dsappException;
        }
        catch (Exception e) {
            throw new DSAPPException(-4501, e);
        }
    }

    /**
     * Checks the session key, the data, the 16-character session number and the MAC, in that
     * order. It verifies the HMAC over the ciphertext bytes followed by the session number bytes,
     * and only then decrypts with AES-CTR. For example, 4 ciphertext bytes and an 8-byte session
     * number give a 12-byte MAC input.
     */
    public static byte[] decryptSRPData(
            String sessionKey,
            String encryptedData,
            String sessionNumber,
            String mac) throws DSAPPException{
        try {
            byte[] sessionKeyBytes = parseHexBytes64(sessionKey);

            if (UtilitiesSDK.isNullOrEmpty(encryptedData)) {
                throw new DSAPPException(-5734);
            }
            if (!UtilitiesSDK.isHexaDecimal(encryptedData)) {
                throw new DSAPPException(-5735);
            }

            if (UtilitiesSDK.isNullOrEmpty(sessionNumber)) {
                throw new DSAPPException(-5731);
            }
            if (sessionNumber.length() != 16) {
                throw new DSAPPException(-5732);
            }
            if (!UtilitiesSDK.isHexaDecimal(sessionNumber)) {
                throw new DSAPPException(-5733);
            }

            checkHex64(mac);

            // Concatenate encryptedData and sessionNumber to calculate MAC
            ByteArrayOutputStream macInput = new ByteArrayOutputStream();
            macInput.write(UtilitiesSDK.hexaToBytes(encryptedData));
            macInput.write(UtilitiesSDK.hexaToBytes(sessionNumber));

            // verifySRPMAC checks the session key and the MAC again and throws -5737 on a
            // mismatch, so decryption never runs on data whose MAC fails.
            verifySRPMAC(sessionKey, macInput.toByteArray(), mac);

            // Derivation byte 0xB0 gives the encryption key here, while verifySRPMAC uses 0xB2 for
            // its MAC key, so the two keys come from the same session key through different
            // derivation bytes.
            UtilitiesSDKCryptoResponse keyDerivationResponse = SRP6VascoUtils.deriveKey(sessionKeyBytes, (byte) 0xB0);
            if (keyDerivationResponse.getReturnCode() == 0) {
                byte[] encryptionKey = keyDerivationResponse.getOutputData();

                // Build IV: first 8 bytes = session number, last 8 bytes = 0
                byte[] iv = new byte[16];
                // The 8-byte session number fills IV bytes 0 to 7, and bytes 8 to 15 stay zero; so
                // 0102030405060708 gives that value followed by eight zero bytes.
                byte[] sessionNumberBytes = UtilitiesSDK.hexaToBytes(sessionNumber);
                System.arraycopy(sessionNumberBytes, 0, iv, 0, 8);
                for (int i = 8; i < 16; i++) {
                    iv[i] = 0;
                }

                // In CTR mode the plaintext has the same length as the ciphertext, so the data has
                // no block-size rule.
                UtilitiesSDKCryptoResponse decryptionResponse = UtilitiesSDK.decrypt(
                        UtilitiesSDK.ALG_AES,
                        UtilitiesSDK.MODE_CTR,
                        encryptionKey,
                        iv,
                        UtilitiesSDK.hexaToBytes(encryptedData));

                if (decryptionResponse.getReturnCode() == 0) {
                    return decryptionResponse.getOutputData();
                }
                throw new DSAPPException(-4501);
            }
            // A failed key derivation and a failed decryption both surface as -4501 without a
            // cause.
            throw new DSAPPException(-4501);
        }
        catch (DSAPPException dsappException) {
            throw dsappException;
        }
        catch (Exception e) {
            throw new DSAPPException(-4501, e);
        }
    }

    /**
     * Validates the session key, non-empty data and the 64-character hex MAC, derives the MAC key
     * with byte 0xB2, computes HMAC-SHA-256 over the data and compares the result with mac. Empty
     * data gives -5738, and a mismatch gives -5737. decryptSRPData calls this before it decrypts.
     */
    public static void verifySRPMAC(String sessionKey, byte[] data, String mac) throws DSAPPException {
        try {
            byte[] sessionKeyBytes = parseHexBytes64(sessionKey);

            if (UtilitiesSDK.isNullOrEmpty(data)) {
                throw new DSAPPException(-5738);
            }

            checkHex64(mac);

            UtilitiesSDKCryptoResponse keyDerivationResponse = SRP6VascoUtils.deriveKey(sessionKeyBytes, (byte) 0xB2);
            if (keyDerivationResponse.getReturnCode() != 0) {
                throw new DSAPPException(-4501);
            }
            byte[] macKey = keyDerivationResponse.getOutputData();

            UtilitiesSDKCryptoResponse hmacResponse = UtilitiesSDK.hmac(
                    UtilitiesSDK.ALG_SHA_256,
                    data,
                    macKey);
            if (hmacResponse.getReturnCode() != 0) {
                throw new DSAPPException(-4501);
            }

            // The comparison is an exact, case-sensitive match in constant time. The mac must use
            // the same letter case as bytesToHexa produces, and only a 64-character value can pass
            // checkHex64.
            if (!MessageDigest.isEqual(mac.getBytes(StandardCharsets.US_ASCII),
                    UtilitiesSDK.bytesToHexa(hmacResponse.getOutputData()).getBytes(StandardCharsets.US_ASCII))) {
                throw new DSAPPException(-5737);
            }
        }
        catch (DSAPPException dsappException) {
            throw dsappException;
        }
        catch (Exception e) {
            throw new DSAPPException(-4501, e);
        }
    }
}
