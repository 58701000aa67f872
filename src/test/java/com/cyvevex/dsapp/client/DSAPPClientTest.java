/*
 * Drives DSAPPClient through checksum validation, an SRP-6 exchange, input checks and data
 * decryption, and checks VDS_Crypto primitives. The SRP test builds the server side with Bouncy
 * Castle's SRP6Server from the same group constants, salt, identity and password. This lets the
 * client's session key and evidence be compared with values computed independently. The data part
 * then encrypts and MACs a payload with keys from SRP6VascoUtils.deriveKey, and expects
 * decryptSRPData to verify and undo it. Failures are checked by the error code on DSAPPException.
 */
package com.cyvevex.dsapp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.srp.SRP6VascoUtils;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;
import com.cyvevex.dsapp.client.constants.SrpGroupConstants;
import com.cyvevex.dsapp.client.exceptions.DSAPPException;
import com.cyvevex.dsapp.client.responses.SRPClientEphemeralKeyResponse;
import com.cyvevex.dsapp.client.responses.SRPSessionKeyResponse;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

public class DSAPPClientTest {

    /**
     * Lets lambdas throw the checked DSAPPException.
     */
    private interface Call {
        void run() throws DSAPPException;
    }

    private static void assertCode(int code, Call call) {
        try {
            call.run();
            // fail raises AssertionError, which the catch does not take, so a call that returns
            // normally fails the test.
            fail("expected " + code);
        } catch (DSAPPException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void checksumsAcceptTheCommentExamplesAndRejectAWrongDigit() throws DSAPPException {
        // "1235" and "1230" pass, and changing the last digit gives -4528 in both checks.
        DSAPPClient.validateSRPUserPasswordChecksum("1235");
        DSAPPClient.validateSharedDataChecksum("1230");
        assertCode(-4528, () -> DSAPPClient.validateSRPUserPasswordChecksum("1236"));
        assertCode(-4528, () -> DSAPPClient.validateSharedDataChecksumV1("1231"));
        // A three-character input is refused with a different code per method: -5707 for the user
        // password and -4526 for the V2 shared-data check.
        assertCode(-5707, () -> DSAPPClient.validateSRPUserPasswordChecksum("125"));
        assertCode(-4526, () -> DSAPPClient.validateSharedDataChecksumV2("125"));
    }

    @Test
    public void srpExchangeAgreesWithTheServerAndDecryptsItsData() throws Exception {
        byte[] salt = UtilitiesSDK.hexaToBytes("00112233445566778899AABBCCDDEEFF");
        byte[] identity = "user0001".getBytes(StandardCharsets.UTF_8);
        byte[] password = "1235".getBytes(StandardCharsets.UTF_8);
        BigInteger n = SrpGroupConstants.MODULUS, g = SrpGroupConstants.GENERATOR;
        // The verifier is derived from the same salt bytes, identity and password that
        // generateSRPSessionKey receives as hex and plain strings. Both sides therefore agree only
        // if the client derives these values alike.
        SRP6VerifierGenerator verifiers = new SRP6VerifierGenerator();
        verifiers.init(n, g, new SHA256Digest());
        SRP6Server server = new SRP6Server();
        // SrpGroupConstants.RANDOM supplies the server's ephemeral randomness.
        server.init(n, g, verifiers.generateVerifier(salt, identity, password), new SHA256Digest(), SrpGroupConstants.RANDOM);
        BigInteger serverPublic = server.generateServerCredentials();

        SRPClientEphemeralKeyResponse ephemeral = DSAPPClient.generateSRPClientEphemeralKey();
        // Public values travel as hex strings, and the server public is passed as
        // BigInteger.toString(16).
        SRPSessionKeyResponse session = DSAPPClient.generateSRPSessionKey(ephemeral.getClientEphemeralPublicKey(),
                ephemeral.getClientEphemeralPrivateKey(), serverPublic.toString(16), "user0001", "1235",
                "00112233445566778899AABBCCDDEEFF");
        BigInteger secret = server.calculateSecret(new BigInteger(ephemeral.getClientEphemeralPublicKey(), 16));
        // The key is padded to 32 bytes, so a key with leading zero bytes still gives the
        // fixed-width hex that getSessionKey is compared with.
        byte[] serverKey = BigIntegers.asUnsignedByteArray(32, SRP6Util.calculateKey(new SHA256Digest(), n, secret));
        assertEquals(UtilitiesSDK.bytesToHexa(serverKey), session.getSessionKey());

        BigInteger clientPublic = new BigInteger(ephemeral.getClientEphemeralPublicKey(), 16);
        // The server evidence is computed from the client's public value, its evidence message and
        // the shared key. verifySRPServerEvidenceMessage accepts it, and throws -5736 once one bit
        // is flipped.
        byte[] evidence = SRP6VascoUtils.calculateServerEvidenceMessage(UtilitiesSDK.ALG_SHA_256, n, clientPublic,
                UtilitiesSDK.hexaToBytes(session.getClientEvidenceMessage()), serverKey).getOutputData();
        DSAPPClient.verifySRPServerEvidenceMessage(ephemeral.getClientEphemeralPublicKey(),
                session.getClientEvidenceMessage(), UtilitiesSDK.bytesToHexa(evidence), session.getSessionKey());
        // The lambda hex-encodes evidence when it runs, so it sees this flipped bit.
        evidence[0] ^= 1;
        assertCode(-5736, () -> DSAPPClient.verifySRPServerEvidenceMessage(ephemeral.getClientEphemeralPublicKey(),
                session.getClientEvidenceMessage(), UtilitiesSDK.bytesToHexa(evidence), session.getSessionKey()));

        String sessionNumber = "0102030405060708";
        byte[] iv = new byte[16];
        // The IV is the 8-byte session number followed by 8 zero bytes.
        System.arraycopy(UtilitiesSDK.hexaToBytes(sessionNumber), 0, iv, 0, 8);
        byte[] plain = "DPF1 activation data".getBytes(StandardCharsets.UTF_8);
        // In counter mode decrypting and encrypting are the same operation, so this call produces
        // the ciphertext, under the key deriveKey gives for 0xB0.
        byte[] encrypted = UtilitiesSDK.decrypt(UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR,
                SRP6VascoUtils.deriveKey(serverKey, (byte) 0xB0).getOutputData(), iv, plain).getOutputData();
        String encryptedHex = UtilitiesSDK.bytesToHexa(encrypted);
        // The MAC is HMAC-SHA-256 over the ciphertext bytes followed by the session number bytes,
        // keyed with the key derived for 0xB2. decryptSRPData must rebuild both keys and this
        // concatenation to return the plaintext.
        String mac = UtilitiesSDK.bytesToHexa(UtilitiesSDK.hmac(UtilitiesSDK.ALG_SHA_256, UtilitiesSDK.hexaToBytes(encryptedHex + sessionNumber),
                SRP6VascoUtils.deriveKey(serverKey, (byte) 0xB2).getOutputData()).getOutputData());
        assertArrayEquals(plain, DSAPPClient.decryptSRPData(session.getSessionKey(), encryptedHex, sessionNumber, mac));
        // Changing the first hex character of the MAC makes decryptSRPData throw -5737.
        String badMac = (mac.charAt(0) == '0' ? "1" : "0") + mac.substring(1);
        assertCode(-5737, () -> DSAPPClient.decryptSRPData(session.getSessionKey(), encryptedHex, sessionNumber, badMac));
    }

    @Test
    public void srpSessionKeyChecksItsInputsInOrder() {
        String salt = "00112233445566778899AABBCCDDEEFF";
        // Each call keeps the inputs before the one under test valid, so the code names the first
        // failing check. An empty client public gives -5700, a client public equal to the modulus
        // -5702, private key 0 -5717, and server public 0 -5713. A three-character identity gives
        // -5705 where "user" passes, and a one-byte salt gives -5709.
        assertCode(-5700, () -> DSAPPClient.generateSRPSessionKey("", "1", "2", "user", "1235", salt));
        assertCode(-5702, () -> DSAPPClient.generateSRPSessionKey(SrpGroupConstants.MODULUS.toString(16), "1", "2", "user", "1235", salt));
        assertCode(-5717, () -> DSAPPClient.generateSRPSessionKey("2", "0", "2", "user", "1235", salt));
        assertCode(-5713, () -> DSAPPClient.generateSRPSessionKey("2", "1", "0", "user", "1235", salt));
        assertCode(-5705, () -> DSAPPClient.generateSRPSessionKey("2", "1", "2", "usr", "1235", salt));
        assertCode(-5709, () -> DSAPPClient.generateSRPSessionKey("2", "1", "2", "user", "1235", "00"));
    }

    @Test
    public void ecdhCallsFailOnTheHiddenCurveName() {
        // A 513-character input returns -4534 rather than -4501, so the length check comes before
        // whatever "1235" fails on.
        assertCode(-4501, () -> DSAPPClient.initializeProtocol("1235"));
        assertCode(-4534, () -> DSAPPClient.initializeProtocol(new String(new char[513]).replace('\0', '1')));
    }

    @Test
    public void decryptDataChecksKeyAndRoundTrips() throws DSAPPException {
        // A one-byte key gives -4530.
        assertCode(-4530, () -> DSAPPClient.decryptData("00", "00", "00112233445566778899AABBCCDDEEFF"));
        String key = "000102030405060708090A0B0C0D0E0F", iv = "00112233445566778899AABBCCDDEEFF";
        // Applying decryptData twice with the same key and IV returns the original "Hello" bytes,
        // so the operation is its own inverse.
        byte[] once = DSAPPClient.decryptData("48656C6C6F", key, iv);
        assertArrayEquals("Hello".getBytes(StandardCharsets.UTF_8),
                DSAPPClient.decryptData(UtilitiesSDK.bytesToHexa(once), key, iv));
    }

    @Test
    public void vdsCryptoEnciphersAndDeciphers() {
        byte[] key = UtilitiesSDK.hexaToBytes("000102030405060708090A0B0C0D0E0F");
        byte[] block = UtilitiesSDK.hexaToBytes("00112233445566778899AABBCCDDEEFF");
        // AES_ECB takes no IV, hence null. The result equals WBCSDKTest's known block for the same
        // key.
        byte[] aes = VDS_Crypto.encrypt(VDS_Crypto.AES_ECB, key, null, block);
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", UtilitiesSDK.bytesToHexa(aes));
        assertArrayEquals(block, VDS_Crypto.decrypt(VDS_Crypto.AES_ECB, key, null, aes));
        byte[] iv = new byte[8];
        // The DES cipher takes the 16-byte key, the 16-byte block and an 8-byte IV, and decrypting
        // with the same IV restores the block.
        byte[] des = VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_T, key, block, iv);
        assertArrayEquals(block, VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_T, key, des, iv));
        // The Luhn helper returns 10 for "123", not a single digit, so callers such as erc in
        // DigipassSDKTest must allow two digits.
        assertEquals(10, VDS_Crypto.calcLUHNCheckSum("123"));
        String digits = "9999999999999999999999999999999999999999";
        // The byte-array form over DigitsToBytesVC of forty nines gives 105, and the string and
        // string-with-length forms agree with it.
        byte expected = VDS_Crypto.VDS_Checksum(VDS_Utils.DigitsToBytesVC(digits, 40), 40);
        assertEquals(105, expected);
        assertEquals(expected, VDS_Crypto.VDS_Checksum(digits));
        assertEquals(expected, VDS_Crypto.VDS_Checksum(digits, 40));
    }
}
