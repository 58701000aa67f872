package com.cyvevex.digipass.sdk.utils.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

public class WBCSDK {

    /** The version number of the WBCSDK. */
    public static final String VERSION = "4.17.0";

    /**
     * Encrypts/Decrypts the bytes provided in the buffer bIn with the WBC tables.
     *
     * @param eMode the crypto mode.
     *
     * @param eTest the cipher test.
     *
     * @param oWBCSDKTables a {@link WBCSDKTables} object containing the WBC tables.
     *
     * @param bIn the array of bytes to encrypt/decrypt.
     *
     * @param bIoParam the IO parameter associated with input buffer bIn.
     *
     * @return the output buffer with the encrypted/decrypted data.
     *
     * @throws WBCSDKException if any error is encountered or <code>oWBCSDKTables==null</code>.
     *
     */
    public static byte[] encrypt(byte eMode, byte eTest, WBCSDKTables oWBCSDKTables, byte[] bIn, byte[] bIoParam)
            throws WBCSDKException {

        try {
            if (oWBCSDKTables != null) {

                MzdMatrix mWBCInitialEncoding;
                byte[][][][] bWBCTypeIA;
                byte[][][][] bWBCet_mba_32x32;
                byte[][][][][] bWBCTE_a;
                byte[][][][][] bWBCet_mba_128x128;
                byte[][][][][][] bWBCTE_b;
                byte[][][][][] bWBCet_mba_128x8;
                byte[][][][][][] bWBCTE_c;
                byte[][][][] bWBCet_mba_8x32;
                byte[][][][][] bWBCTE_d;
                MzdMatrix mWBCFinalDecoding;
                byte bWBCTypeIB[][][][];

                // any failure while reading the tables means the tables are invalid
                try {
                    mWBCInitialEncoding = oWBCSDKTables.getInitialEncoding();
                    bWBCTypeIA = oWBCSDKTables.getTypeIA_input_sbox();
                    bWBCet_mba_32x32 = oWBCSDKTables.getTypeIAs();
                    bWBCTE_a = oWBCSDKTables.getTypeIV_IAs();
                    bWBCet_mba_128x128 = oWBCSDKTables.getTypeIIs();
                    bWBCTE_b = oWBCSDKTables.getTypeIV_IIs();
                    bWBCet_mba_128x8 = oWBCSDKTables.getTypeIIIs();
                    bWBCTE_c = oWBCSDKTables.getTypeIV_IIIs();
                    bWBCet_mba_8x32 = oWBCSDKTables.getTypeIBs();
                    bWBCTE_d = oWBCSDKTables.getTypeIV_IBs();
                    mWBCFinalDecoding = oWBCSDKTables.getFinalDecoding();
                    bWBCTypeIB = oWBCSDKTables.getTypeIB_output_sbox_inv();
                } catch (Exception oException) {
                    throw new WBCSDKException(-5553);
                }


                UtilitiesSDKCryptoResponse oUtilitiesSDKCryptoResponse = UtilitiesSDK.encrypt(eMode, eTest, mWBCInitialEncoding, bWBCTypeIA, bWBCet_mba_32x32, bWBCTE_a, bWBCet_mba_128x128, bWBCTE_b,
                        bWBCet_mba_128x8, bWBCTE_c, bWBCet_mba_8x32, bWBCTE_d,
                        mWBCFinalDecoding, bWBCTypeIB, bIn, bIoParam);

                // map the utilities return codes to WBCSDK error codes
                if (oUtilitiesSDKCryptoResponse.getReturnCode() == 0) {
                    return oUtilitiesSDKCryptoResponse.getOutputData();
                } else if (oUtilitiesSDKCryptoResponse.getReturnCode() == -4201) {
                    throw new WBCSDKException(-5551);
                } else if (oUtilitiesSDKCryptoResponse.getReturnCode() == -4202) {
                    throw new WBCSDKException(-5552);
                } else if (oUtilitiesSDKCryptoResponse.getReturnCode() == -4207) {
                    throw new WBCSDKException(-5555);
                } else if (oUtilitiesSDKCryptoResponse.getReturnCode() == -4232) {
                    throw new WBCSDKException(-5554);
                } else if (oUtilitiesSDKCryptoResponse.getReturnCode() == -4206) {
                    throw new WBCSDKException(-5557);
                } else if (oUtilitiesSDKCryptoResponse.getReturnCode() == -4205) {
                    throw new WBCSDKException(-5556);
                } else if (oUtilitiesSDKCryptoResponse.getReturnCode() == -4231) {
                    throw new WBCSDKException(-5553);
                } else {
                    throw new WBCSDKException(-5550);
                }

            } else {
                throw new WBCSDKException(-5553);
            }
        } catch (WBCSDKException oWBCSDKException) {
            throw oWBCSDKException;
        } catch (Exception oException) {
            throw new WBCSDKException(-5550);
        }

    }

    /**
     * Encrypts/Decrypts the bytes provided in the buffer bIn with the WBC tables; same as
     * {@link #encrypt(byte, byte, WBCSDKTables, byte[], byte[])}.
     *
     * @param eMode the crypto mode.
     *
     * @param eTest the cipher test.
     *
     * @param oWBCSDKTables a {@link WBCSDKTables} object containing the WBC tables.
     *
     * @param bIn the array of bytes to encrypt/decrypt.
     *
     * @param bIoParam the IO parameter associated with input buffer bIn.
     *
     * @return the output buffer with the encrypted/decrypted data.
     *
     * @throws WBCSDKException if any error is encountered or <code>oWBCSDKTables==null</code>.
     *
     */
    public static byte[] decrypt(byte eMode, byte eTest, WBCSDKTables oWBCSDKTables, byte[] bIn, byte[] bIoParam)
            throws WBCSDKException {
        return encrypt(eMode, eTest, oWBCSDKTables, bIn, bIoParam);
    }

}
