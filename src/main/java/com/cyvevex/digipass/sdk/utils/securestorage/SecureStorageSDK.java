package com.cyvevex.digipass.sdk.utils.securestorage;

import android.content.Context;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A named store of byte values in the app's private files, "<name>.sstore": a 12-byte IV, then
 * the entries AES-GCM encrypted under a key derived from the fingerprint by PBKDF2-SHA256 with the
 * given iteration count (the name as salt). Codes: -4300 internal error, -4301 invalid name, -4302
 * invalid fingerprint, -4303 invalid iteration count, -4304 null context, -4305 key not stored,
 * -4306 storage that this fingerprint does not open, -4307 null or empty key, -4308 null value.
 */
public class SecureStorageSDK {

    private final String name;
    private final Map<String, byte[]> entries = new LinkedHashMap<>();

    private SecureStorageSDK(String name) {
        this.name = name;
    }

    public static SecureStorageSDK init(String name, String fingerprint, int iterations, Context context)
            throws SecureStorageSDKException {
        File file = file(name, fingerprint, iterations, context);
        SecureStorageSDK storage = new SecureStorageSDK(name);
        if (!file.exists()) {
            return storage;
        }
        byte[] plain;
        try {
            byte[] content = Files.readAllBytes(file.toPath());
            plain = cipher(Cipher.DECRYPT_MODE, name, fingerprint, iterations, Arrays.copyOf(content, 12))
                    .doFinal(content, 12, content.length - 12);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new SecureStorageSDKException(-4306, e);
        } catch (IOException e) {
            throw new SecureStorageSDKException(-4300, e);
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                storage.entries.put(key, value);
            }
        } catch (IOException e) {
            throw new SecureStorageSDKException(-4300, e);
        }
        return storage;
    }

    public byte[] getBytes(String key) throws SecureStorageSDKException {
        checkKey(key);
        byte[] value = entries.get(key);
        if (value == null) {
            throw new SecureStorageSDKException(-4305, null);
        }
        return value.clone();
    }

    public void putBytes(String key, byte[] value) throws SecureStorageSDKException {
        checkKey(key);
        if (value == null) {
            throw new SecureStorageSDKException(-4308, null);
        }
        entries.put(key, value.clone());
    }

    /** Saves the entries, encrypted under the key of this fingerprint and iteration count. */
    public void write(String fingerprint, int iterations, Context context) throws SecureStorageSDKException {
        File file = file(name, fingerprint, iterations, context);
        try {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(plain);
            out.writeInt(entries.size());
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(iv);
            content.write(cipher(Cipher.ENCRYPT_MODE, name, fingerprint, iterations, iv).doFinal(plain.toByteArray()));
            Files.write(file.toPath(), content.toByteArray());
        } catch (GeneralSecurityException | IOException e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    private static void checkKey(String key) throws SecureStorageSDKException {
        if (key == null || key.isEmpty()) {
            throw new SecureStorageSDKException(-4307, null);
        }
    }

    private static File file(String name, String fingerprint, int iterations, Context context)
            throws SecureStorageSDKException {
        if (name == null || !name.matches("[A-Za-z0-9_.-]+")) {
            throw new SecureStorageSDKException(-4301, null);
        }
        if (fingerprint == null || fingerprint.isEmpty()) {
            throw new SecureStorageSDKException(-4302, null);
        }
        if (iterations <= 0) {
            throw new SecureStorageSDKException(-4303, null);
        }
        if (context == null) {
            throw new SecureStorageSDKException(-4304, null);
        }
        return new File(context.getFilesDir(), name + ".sstore");
    }

    private static Cipher cipher(int mode, String name, String fingerprint, int iterations, byte[] iv)
            throws GeneralSecurityException {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(fingerprint.getBytes(StandardCharsets.UTF_8), name.getBytes(StandardCharsets.UTF_8), iterations);
        byte[] key = ((KeyParameter) generator.generateDerivedParameters(256)).getKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
