package com.cyvevex.dsapp.client.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.BigIntegers;

public class PrivateKeyEncoder {

    /** The private value as 64 hex characters, left-padded with zeros. */
    public static String encode(ECPrivateKeyParameters privateKey) {
        return UtilitiesSDK.bytesToHexa(BigIntegers.asUnsignedByteArray(32, privateKey.getD()));
    }
}
