/*
 * Static helpers without shared state: truncated digests, byte and digit checksums, a Luhn-style
 * sum, a hash-based decimal code, DES key derivation from a serial number, and DES/3DES/AES
 * ciphering through Bouncy Castle engines. encrypt and decrypt pass the algorithm code, key and
 * data through checkArguments before runCipher does the work. vdsDESCipher maps its own mode codes
 * to a DES or 3DES CBC algorithm and calls runCipher without that check. runCipher picks the
 * engine from the algorithm code and chooses CBC or plain block mode from it.
 */
package com.cyvevex.digipass.util;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class VDS_Crypto {
    /**
     * Digest selectors for VDS_bHash; any other value falls back to SHA-1.
     */
    public static final short MD5=3 , SHA_1=4 ,    SHA_256=5;
    /**
     * ENCR_S, DECR_S, ENCR_T and DECR_T are modes for vdsDESCipher; the 16..21 values are
     * algorithm codes for encrypt, decrypt and runCipher.
     */
    public static final byte ENCR_S = 0,
            DECR_S = 1,
            DES_ECB=16, DES_CBC = 17,
            DES3_ECB=18,DES3_CBC = 19,
            AES_ECB=20,AES_CBC = 21,
            ENCR_T=8, DECR_T=9;

    public static byte[] VDS_bHash(String szValue, int eAlg, int iLenPwd) {
        // getBytes() uses the platform default charset, so non-ASCII input can hash differently on
        // other platforms.
        return VDS_bHash(szValue.getBytes(), eAlg, iLenPwd);
    }

    public static byte[] VDS_bHash(byte[] bByteStr, int eAlg, int iLenPwd) {
        byte[] bHashPwd = new byte[iLenPwd];
        Digest myDigest;
        switch (eAlg) {

            case MD5:
                myDigest = new MD5Digest();
                break;
            case SHA_1:
                myDigest = new SHA1Digest();
                break;
            case SHA_256:
                myDigest = new SHA256Digest();
                break;
            default:
                myDigest = new SHA1Digest();

                break;
        }
        byte[] bHashPasswd = new byte[myDigest.getDigestSize()];

        myDigest.update(bByteStr, 0, bByteStr.length);
        myDigest.doFinal(bHashPasswd, 0);

        // Keeps only the first iLenPwd bytes of the digest; a value above the digest size (16 for
        // MD5, 20 for SHA-1, 32 for SHA-256) makes arraycopy throw.
        System.arraycopy(bHashPasswd, 0, bHashPwd, 0, iLenPwd);
        return bHashPwd;
    }

    public static String VDS_szHash(String szPassword, int eAlg, int iLenHash) {

        // Requests iLenHash/2 bytes, rounding down, so 9 gives 4 bytes.
        return VDS_Utils.BytesToHexString(VDS_bHash(szPassword, eAlg, iLenHash / 2));

    }

    /**
     * Derives an odd-parity key from the serial number and stores it at offset 5 of the master key.
     *
     */
    public static byte[] deriveMKInSV(byte[] szMasterKey, String szSerialNumber) {

        byte[] bKey = VDS_bHash(szSerialNumber, SHA_256, 8);
        // Bouncy Castle sets each byte's low bit so that every byte has odd parity, as DES keys
        // expect.
        DESParameters.setOddParity(bKey);
        // Writes into the caller's array at bytes 5..12, so it needs at least 13 bytes, and that
        // same array is returned.
        System.arraycopy(bKey, 0, szMasterKey, 5,8);



        return szMasterKey;
    }

    public static int calcLUHNCheckSum(String szChar) {
        int iLuhnSum = 0;
        boolean flgAlt = true;


        // ucData[0] is read as the digit count and the digits follow from index 1 as ASCII
        // characters.
        byte[] ucData = VDS_Utils.DigitsToBytesLngIn0(szChar);

        for (int iCur = 1; iCur <= ucData[0]; iCur++) {
            int iDig = (ucData[iCur] - '0');

            // Doubling starts with the first digit: "59" gives 5→10→1 plus 9, a sum of 10.
            if (flgAlt) {
                iDig <<= 1;

                if (iDig > 9)
                    iDig -= 9;
                iLuhnSum += iDig;
            } else
                iLuhnSum += iDig;

            flgAlt = !flgAlt;
        }

        // Returns the sum modulo 32, not a check digit.
        return (iLuhnSum % 32);

    }

    // *********getCheckSum********************************

    public static byte VDS_Checksum(byte[] szInput, int iLen) {

        int iIdx;
        int iCum = 0;

        for (iIdx = 0; iIdx < iLen; iIdx++) {
            // Bytes are treated as unsigned, and reducing modulo 255 keeps the sum in 0..254: 0xFF
            // then 0x01 gives 0 and then 1.
            iCum += szInput[iIdx] & 0x00FF;
            iCum = iCum % 255;
        }

        return ((byte) iCum);
    }

    public static byte VDS_Checksum(String szInput, int iLen) {
        int iIdx;
        int iCum = 0;

        // iLen must not exceed the length of the converted array.
        byte[] szContent = VDS_Utils.DigitsToBytesVC(szInput, szInput.length());
        for (iIdx = 0; iIdx < iLen; iIdx++) {
            iCum = (iCum + ((szContent[iIdx]) & 0x00FF)) % 255;
        }
        return (byte) iCum;
    }

    public static byte VDS_Checksum(String szInput) {
        int iIdx;
        int iCum = 0;
        byte[] szContent = VDS_Utils.DigitsToBytesVC(szInput, szInput.length());

        for (iIdx = 0; iIdx < szContent.length; iIdx++) {
            iCum = (iCum + ((szContent[iIdx]) & 0x00FF)) % 255;
        }

        return (byte) iCum;
    }

    // The 128 bits HQAiChk, its 16 bytes purged hash of (iApId||szOTP||szHQAiKey),
    // its formatted as follow:
    // bHQAiChk [ 0.. 15 ] : 128 bits purged hash
    // bHQAiChk [ 16 ] : checksum of bHQAiChk [ 0.. 15 ]
    public static byte[] calc_HQAi_Chk(int iHostID, String szOTP, String szHQAiKey) {

        // Concatenates the decimal host id, the OTP and the key: 12, "34", "ab" gives "1234ab".
        String szHashInput = "" + iHostID + szOTP + szHQAiKey;
        byte[] bHash, bHQAiChk = new byte[16 + 1];

        // SHA-1 yields 20 bytes, of which only the first 16 are kept.
        bHash = VDS_bHash(szHashInput, SHA_1, 20);
        System.arraycopy(bHash, 0, bHQAiChk, 0, 16);
        bHQAiChk[16] = VDS_Checksum(bHQAiChk, 16);

        return bHQAiChk;
    }

    /**
     * Builds a decimal hash of at most iNbDigits digits from the input value.
     */
    public static String sz_HashMe(String szInputValue, int iNbDigits) {

        String szPassword;
        // String.hashCode of the hex form; negative results are negated before formatting.
        int iRes = VDS_Utils.BytesToHexString_LngIn0(VDS_Utils.DigitsToBytesArrayLngIn0(szInputValue)).hashCode();
        if (iRes < 0)
            iRes = -iRes;
        String szTmp = Integer.toString(iRes);

        // Keeps the leading digits without padding, so 123456789 with 6 gives "123456", and
        // shorter results are returned whole.
        if (szTmp.length() > iNbDigits)
            szPassword = szTmp.substring(0, iNbDigits);
        else
            szPassword = szTmp;

        return szPassword;
    }

    /**
     * Runs DES CBC (ENCR_S/DECR_S) or 3DES CBC (other modes) on bIn.
     *
     */
    public static byte[] vdsDESCipher(byte eMode, byte[] bKeyCipher, byte[] bIn, byte[] bVectorInit) {

        boolean flgEncrypt = false;
        byte eAlgCrypt = DES3_CBC;

        // DECR_T and any mode not listed keep the defaults, which means 3DES CBC decryption.
        switch (eMode) {
            case ENCR_S:
                flgEncrypt = true;
                eAlgCrypt = DES_CBC;
                break;
            case DECR_S:
                flgEncrypt = false;
                eAlgCrypt = DES_CBC;
                break;

            case ENCR_T:
                flgEncrypt = true;
                eAlgCrypt = DES3_CBC;
                break;

            case DECR_T:
                break;

        }

        byte[] bKeyTemp = bKeyCipher;

        // Single-DES keys longer than 8 bytes are cut to their first 8; shorter keys make
        // arraycopy throw.
        if (((eMode == ENCR_S) || (eMode == DECR_S)) && (bKeyCipher.length != 8)) {
            bKeyTemp = new byte[8];
            System.arraycopy(bKeyCipher, 0, bKeyTemp, 0, 8);
        }
        return runCipher(flgEncrypt, eAlgCrypt, bKeyTemp, bVectorInit, bIn);

    }

    //Encryption function
    public static byte[] encrypt(byte eAlg, byte[] bDataKey, byte[] bVectData, byte[] bInData){

        checkArguments(eAlg, bDataKey, bInData);
        return runCipher(true, eAlg, bDataKey, bVectData, bInData);

    }

    //Decryption function
    public static byte[] decrypt(byte eAlg, byte[] bDataKey, byte[] bVectData, byte[] bInData){

        checkArguments(eAlg, bDataKey, bInData);
        return runCipher(false, eAlg, bDataKey, bVectData, bInData);
    }

    private static byte[] runCipher( boolean flgEncrypt, byte eAlg, byte[] bDataKey, byte[] bVectData, byte[] bInData){

        boolean flgDoCbC ;
        byte[] bOutDataBuf;
        KeyParameter oKeyParameter = null;
        BlockCipher oBlockCipher;

        // CBC is decided by the algorithm code alone, and the ECB codes go through
        // BufferedBlockCipher.
        flgDoCbC = eAlg == DES_CBC || eAlg == DES3_CBC || eAlg == AES_CBC;

        // The output is the same size as the input with no padding, so the input must be whole
        // blocks.
        bOutDataBuf = new byte[bInData.length];
        switch (eAlg) {
            case DES_CBC:
            case DES_ECB:
                oBlockCipher = new DESEngine();
                break;
            case DES3_ECB:
            case DES3_CBC:
                oBlockCipher = new DESedeEngine();
                break;
            // AES handles AES_ECB, AES_CBC and any code not listed.
            default:
                oBlockCipher = new AESEngine();
        }
        oKeyParameter = new KeyParameter(bDataKey);
        CipherParameters oCipHerPar = oKeyParameter;

        // When no IV is given only the key is passed, and Bouncy Castle's CBC then starts from an
        // all-zero IV.
        if (bVectData != null) {
            oCipHerPar = new ParametersWithIV(oKeyParameter, bVectData);

        }
        if (!flgDoCbC){
            BufferedBlockCipher oBufferedBlockCipher = new BufferedBlockCipher(oBlockCipher);
            oBufferedBlockCipher.init(flgEncrypt, oCipHerPar);
            oBufferedBlockCipher.processBytes(bInData, 0, bInData.length, bOutDataBuf, 0);

        }else{
            CBCBlockCipher oCBCBlockCipher = new CBCBlockCipher(oBlockCipher);
            oCBCBlockCipher.init(flgEncrypt, oCipHerPar);
            // processBlock returns the block size it consumed, and the chaining state carries
            // across iterations; a trailing partial block makes Bouncy Castle throw.
            for (int i = 0, status = 0; i < bOutDataBuf.length; i += status)
                status = oCBCBlockCipher.processBlock(bInData, i, bOutDataBuf, i);
        }

        return bOutDataBuf;

    }
    //Checking the arguments
    private static void checkArguments(byte eAlg , byte[] key, byte[] bInData) {
        // Any code other than these six is rejected before a cipher is built.
        if (eAlg == DES_ECB ||
                eAlg == DES_CBC ||
                eAlg == DES3_ECB ||
                eAlg == DES3_CBC ||
                eAlg == AES_ECB ||
                eAlg == AES_CBC){

            switch (eAlg) {

                case DES_ECB :
                case DES_CBC :
                    if (key == null || key.length != 8)
                        throw new IllegalArgumentException ("Cipher key must be 8 bytes array for DES cipher");
                    if (bInData == null || bInData.length %8 != 0)
                        throw new IllegalArgumentException ("Array to process must be 8 bytes multiple for 3DES cipher");
                    break;
                case DES3_ECB :
                case DES3_CBC :
                    // Accepts 16- or 24-byte keys, for two-key or three-key 3DES.
                    if (key == null || ! (key.length == 16 || key.length == 24 ))
                        throw new IllegalArgumentException ("Cipher key must be 16/24 bytes array for 3DES cipher");
                    if (bInData == null || bInData.length %8 != 0)
                        throw new IllegalArgumentException ("Array to process must be 8 bytes multiple for 3DES cipher");
                    break;

                default :
                    // AES keys of 128, 192 or 256 bits; the data must be a multiple of the 16-byte
                    // AES block.
                    if (key == null || ! (key.length == 16 || key.length == 24 || key.length == 32))
                        throw new IllegalArgumentException ("Cipher key must be 16/24/32 bytes array for AES cipher");
                    if (bInData == null || bInData.length %16 != 0)
                        throw new IllegalArgumentException ("Array to process must be 16 bytes multiple for AES cipher");
					break;
            }

        }else {

            throw new IllegalArgumentException("Mechanism not managed, use DES_ECB, DES_CBC, DES3_ECB, DES3_CBC, AES_ECB or AES_CBC");

        }
    }

}
