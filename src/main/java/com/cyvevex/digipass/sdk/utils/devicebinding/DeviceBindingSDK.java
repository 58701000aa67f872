package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.content.Context;
import android.provider.Settings;

import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.nio.charset.StandardCharsets;

public class DeviceBindingSDK {

    /**
     * A stable fingerprint of this device and the salt: the hex of SHA-256 over the salt, the
     * device's Android id and the app's package name. -4401 for a null context, -4402 where the
     * id may not be read, -4400 for any other failure.
     */
    public static String getDeviceFingerprint(String salt, Context context) throws DeviceBindingSDKException {
        if (context == null) {
            throw new DeviceBindingSDKException(-4401, null);
        }
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String source = salt + "|" + androidId + "|" + context.getPackageName();
            return VDS_Utils.BytesToHexString(VDS_Crypto.VDS_bHash(source.getBytes(StandardCharsets.UTF_8), VDS_Crypto.SHA_256, 32));
        } catch (SecurityException e) {
            throw new DeviceBindingSDKException(-4402, e);
        } catch (RuntimeException e) {
            throw new DeviceBindingSDKException(-4400, e);
        }
    }
}
