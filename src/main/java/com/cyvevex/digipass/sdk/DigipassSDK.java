package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The software token. Its formats and codes:
 * <ul>
 * <li>Activation data (FAD), as the server issues it: "DPF1", the serial number (10 digits), the
 * token seed (32 hex characters), then 2 hex characters of VDS_Checksum over all before them.</li>
 * <li>Reactivation counter (ERC): 8 digits, then calcLUHNCheckSum of them as 2 digits.</li>
 * <li>Static vector: "DPS1", serial (10), the seed AES-encrypted under SHA-256(fingerprint +
 * serial) (16), the binding tag SHA-256("bind" + fingerprint + serial) (8), a checksum byte.</li>
 * <li>Dynamic vector: "DPD1", status (1 active, 2 locked), wrong-password count, ERC counter (4),
 * password salt (8), SHA-256(salt hex + password) (16), a checksum byte. Five wrong passwords in a
 * row lock the token; a right one resets the count.</li>
 * <li>Codes: 8 digits, {@link #computeCode}: the application key is AES(seed, block of the
 * application index); the code is the last AES-CBC block under it (zero IV) of the time step
 * ((UTC seconds + shift) / 30, 8 bytes) and a 16-byte payload, its first 4 bytes as a positive
 * integer modulo 10^8. The payload is zeros for a response-only OTP, SHA-256(data fields joined by
 * '|', '|', challenge) for a signature, and SHA-256(serial + ERC) for the derivation code.</li>
 * </ul>
 */
public class DigipassSDK {

    public static final int STATUS_ACTIVATED = 1, STATUS_LOCKED = 2;
    public static final int PASSWORD_FATAL_LIMIT = 5;
    public static final int TIME_STEP_SECONDS = 30;

    private static final int OK = 0, STATIC_VECTOR_INVALID = -4001, DYNAMIC_VECTOR_INVALID = -4002,
            PASSWORD_WRONG = -4003, LOCKED = -4004, FAD_INVALID = -4005, ERC_INVALID = -4006,
            PASSWORD_INVALID = -4007, FINGERPRINT_INVALID = -4008, DATA_FIELDS_INVALID = -4009,
            CHALLENGE_INVALID = -4010, APPLICATION_INDEX_INVALID = -4011;

    private static final int STATIC_LENGTH = 4 + 10 + 16 + 8 + 1, DYNAMIC_LENGTH = 4 + 1 + 1 + 4 + 8 + 16 + 1;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static ActivationResponse activateOnlineWithFingerprint(String fad, String erc, String serialNumber,
            String activationCode, String password, String fingerprint, String platformFingerprint) {
        if (fad == null || !fad.matches("DPF1[0-9]{10}[0-9A-F]{34}")
                || !String.format("%02X", VDS_Crypto.VDS_Checksum(fad.substring(0, 46).getBytes(StandardCharsets.US_ASCII), 46) & 0xFF).equals(fad.substring(46))) {
            return new ActivationResponse(FAD_INVALID, null, null);
        }
        if (erc == null || !erc.matches("[0-9]{10}")
                || VDS_Crypto.calcLUHNCheckSum(erc.substring(0, 8)) != Integer.parseInt(erc.substring(8))) {
            return new ActivationResponse(ERC_INVALID, null, null);
        }
        if (!isPasswordValid(password)) {
            return new ActivationResponse(PASSWORD_INVALID, null, null);
        }
        if (fingerprint == null || fingerprint.isEmpty()) {
            return new ActivationResponse(FINGERPRINT_INVALID, null, null);
        }
        String serial = fad.substring(4, 14);
        byte[] seed = UtilitiesSDK.hexaToBytes(fad.substring(14, 46));
        ByteBuffer vector = ByteBuffer.allocate(STATIC_LENGTH);
        vector.put("DPS1".getBytes(StandardCharsets.US_ASCII)).put(serial.getBytes(StandardCharsets.US_ASCII));
        vector.put(VDS_Crypto.encrypt(VDS_Crypto.AES_ECB, bindingKey(fingerprint, serial), null, seed));
        vector.put(bindingTag(fingerprint, serial));
        byte[] staticVector = sealed(vector.array());
        Token token = new Token();
        token.status = STATUS_ACTIVATED;
        token.ercCounter = Integer.parseInt(erc.substring(0, 8));
        token.setPassword(password);
        return new ActivationResponse(OK, staticVector, token.toBytes());
    }

    public static GenerationResponse generateResponseOnly(byte[] staticVector, byte[] dynamicVector, String password,
            long clientServerTimeShift, int applicationIndex, String fingerprint) {
        Token token = new Token();
        int code = token.open(staticVector, dynamicVector, fingerprint, applicationIndex);
        if (code == OK) {
            code = token.checkPassword(password);
        }
        String response = code == OK ? computeCode(token.seed, applicationIndex, timeStep(clientServerTimeShift), new byte[16]) : null;
        return new GenerationResponse(code, response, token.dynamicVector(dynamicVector));
    }

    public static GenerationResponse generateSignature(byte[] staticVector, byte[] dynamicVector, String[] dataFields,
            String challenge, long clientServerTimeShift, int applicationIndex, String fingerprint) {
        Token token = new Token();
        int code = token.open(staticVector, dynamicVector, fingerprint, applicationIndex);
        if (code == OK && token.status == STATUS_LOCKED) {
            code = LOCKED;
        } else if (code == OK && dataFields == null) {
            code = DATA_FIELDS_INVALID;
        } else if (code == OK && challenge == null) {
            code = CHALLENGE_INVALID;
        }
        String response = null;
        if (code == OK) {
            String signed = String.join("|", dataFields) + "|" + challenge;
            response = computeCode(token.seed, applicationIndex, timeStep(clientServerTimeShift),
                    VDS_Crypto.VDS_bHash(signed.getBytes(StandardCharsets.UTF_8), VDS_Crypto.SHA_256, 16));
        }
        return new GenerationResponse(code, response, token.dynamicVector(dynamicVector));
    }

    public static GenerateDerivationCodeResponse generateDerivationCode(byte[] staticVector, byte[] dynamicVector,
            String password, long clientServerTimeShift, int applicationIndex, String fingerprint, String platformFingerprint) {
        Token token = new Token();
        int code = token.open(staticVector, dynamicVector, fingerprint, applicationIndex);
        if (code == OK) {
            code = token.checkPassword(password);
        }
        String derivationCode = code == OK ? computeCode(token.seed, applicationIndex, timeStep(clientServerTimeShift),
                derivationPayload(token.serial, token.ercCounter)) : null;
        return new GenerateDerivationCodeResponse(code, derivationCode, token.dynamicVector(dynamicVector));
    }

    public static GenericResponse changePasswordWithFingerprint(byte[] staticVector, byte[] dynamicVector,
            String oldPassword, String newPassword, String fingerprint) {
        Token token = new Token();
        int code = token.open(staticVector, dynamicVector, fingerprint, 1);
        if (code == OK) {
            code = token.checkPassword(oldPassword);
        }
        if (code == OK && !isPasswordValid(newPassword)) {
            code = PASSWORD_INVALID;
        }
        if (code == OK) {
            token.setPassword(newPassword);
        }
        return new GenericResponse(code, token.dynamicVector(dynamicVector));
    }

    public static DigipassPropertiesResponse getDigipassProperties(byte[] staticVector, byte[] dynamicVector) {
        Token token = new Token();
        if (!isSealed(staticVector, STATIC_LENGTH, "DPS1")) {
            return new DigipassPropertiesResponse(STATIC_VECTOR_INVALID, 0, 0);
        }
        if (!token.read(dynamicVector)) {
            return new DigipassPropertiesResponse(DYNAMIC_VECTOR_INVALID, 0, 0);
        }
        return new DigipassPropertiesResponse(OK, token.status, token.fatalCounter);
    }

    /** The shift to add to this device's clock, from the server time in UTC seconds. */
    public static long computeClientServerTimeShiftFromServerTime(long serverTime) {
        return serverTime - System.currentTimeMillis() / 1000;
    }

    /** The time step of this device's clock with the client-server shift. */
    public static long timeStep(long clientServerTimeShift) {
        return (System.currentTimeMillis() / 1000 + clientServerTimeShift) / TIME_STEP_SECONDS;
    }

    /** The payload of the derivation code. */
    public static byte[] derivationPayload(String serial, int ercCounter) {
        return VDS_Crypto.VDS_bHash(String.format("%s%08d", serial, ercCounter), VDS_Crypto.SHA_256, 16);
    }

    /** An 8-digit code of the token seed, as the class comment says. */
    public static String computeCode(byte[] seed, int applicationIndex, long timeStep, byte[] payload) {
        byte[] indexBlock = new byte[16];
        indexBlock[0] = (byte) applicationIndex;
        byte[] applicationKey = VDS_Crypto.encrypt(VDS_Crypto.AES_ECB, seed, null, indexBlock);
        byte[] message = ByteBuffer.allocate(32).putLong(timeStep).put(payload).array();
        byte[] chain = VDS_Crypto.encrypt(VDS_Crypto.AES_CBC, applicationKey, new byte[16], message);
        int value = ByteBuffer.wrap(chain, 16, 4).getInt() & 0x7FFFFFFF;
        return String.format("%08d", value % 100000000);
    }

    public static String getMessageForReturnCode(int returnCode) {
        switch (returnCode) {
            case OK: return "Success";
            case STATIC_VECTOR_INVALID: return "The static vector is invalid";
            case DYNAMIC_VECTOR_INVALID: return "The dynamic vector is invalid";
            case PASSWORD_WRONG: return "The password is wrong";
            case LOCKED: return "The DIGIPASS is locked";
            case FAD_INVALID: return "The activation data is invalid";
            case ERC_INVALID: return "The reactivation counter is invalid";
            case PASSWORD_INVALID: return "The password must have 4 to 64 characters";
            case FINGERPRINT_INVALID: return "The fingerprint does not match this DIGIPASS";
            case DATA_FIELDS_INVALID: return "The data fields are missing";
            case CHALLENGE_INVALID: return "The challenge is missing";
            case APPLICATION_INDEX_INVALID: return "The application index is invalid";
            case -4300: return "Secure storage internal error";
            case -4301: return "The storage name is invalid";
            case -4302: return "The storage fingerprint is invalid";
            case -4303: return "The iteration number is invalid";
            case -4304: return "The context is null";
            case -4305: return "The key is not in the storage";
            case -4306: return "The storage cannot be opened with this fingerprint";
            case -4307: return "The key is null or empty";
            case -4308: return "The value is null";
            case -4400: return "Device binding internal error";
            case -4401: return "The context is null";
            case -4402: return "Permission denied";
            default: return "Unknown error code " + returnCode;
        }
    }

    private static boolean isPasswordValid(String password) {
        return password != null && password.length() >= 4 && password.length() <= 64;
    }

    private static byte[] bindingKey(String fingerprint, String serial) {
        return VDS_Crypto.VDS_bHash(fingerprint + serial, VDS_Crypto.SHA_256, 16);
    }

    private static byte[] bindingTag(String fingerprint, String serial) {
        return VDS_Crypto.VDS_bHash("bind" + fingerprint + serial, VDS_Crypto.SHA_256, 8);
    }

    /** The vector with its last byte set to the checksum of the others. */
    private static byte[] sealed(byte[] vector) {
        vector[vector.length - 1] = VDS_Crypto.VDS_Checksum(vector, vector.length - 1);
        return vector;
    }

    private static boolean isSealed(byte[] vector, int length, String magic) {
        return vector != null && vector.length == length
                && new String(vector, 0, 4, StandardCharsets.US_ASCII).equals(magic)
                && vector[length - 1] == VDS_Crypto.VDS_Checksum(vector, length - 1);
    }


    /** The state of a token read from its two vectors. */
    private static class Token {
        String serial;
        byte[] seed;
        int status, fatalCounter, ercCounter;
        byte[] salt = new byte[8], passwordHash = new byte[16];
        boolean changed;

        int open(byte[] staticVector, byte[] dynamicVector, String fingerprint, int applicationIndex) {
            if (!isSealed(staticVector, STATIC_LENGTH, "DPS1")) {
                return STATIC_VECTOR_INVALID;
            }
            if (!read(dynamicVector)) {
                return DYNAMIC_VECTOR_INVALID;
            }
            if (applicationIndex != 1 && applicationIndex != 2) {
                return APPLICATION_INDEX_INVALID;
            }
            serial = new String(staticVector, 4, 10, StandardCharsets.US_ASCII);
            if (fingerprint == null || !Arrays.equals(bindingTag(fingerprint, serial), Arrays.copyOfRange(staticVector, 30, 38))) {
                return FINGERPRINT_INVALID;
            }
            seed = VDS_Crypto.decrypt(VDS_Crypto.AES_ECB, bindingKey(fingerprint, serial), null, Arrays.copyOfRange(staticVector, 14, 30));
            return OK;
        }

        boolean read(byte[] dynamicVector) {
            if (!isSealed(dynamicVector, DYNAMIC_LENGTH, "DPD1")) {
                return false;
            }
            ByteBuffer vector = ByteBuffer.wrap(dynamicVector, 4, DYNAMIC_LENGTH - 5);
            status = vector.get();
            fatalCounter = vector.get();
            ercCounter = vector.getInt();
            vector.get(salt).get(passwordHash);
            return true;
        }

        /** Counts a wrong password, locking at the limit; a right one resets the count. */
        int checkPassword(String password) {
            if (status == STATUS_LOCKED) {
                return LOCKED;
            }
            changed = true;
            if (password == null || !Arrays.equals(passwordHash, hash(password))) {
                fatalCounter++;
                if (fatalCounter >= PASSWORD_FATAL_LIMIT) {
                    status = STATUS_LOCKED;
                }
                return PASSWORD_WRONG;
            }
            fatalCounter = 0;
            return OK;
        }

        void setPassword(String password) {
            RANDOM.nextBytes(salt);
            passwordHash = hash(password);
            changed = true;
        }

        byte[] hash(String password) {
            return VDS_Crypto.VDS_bHash((VDS_Utils.BytesToHexString(salt) + password).getBytes(StandardCharsets.UTF_8),
                    VDS_Crypto.SHA_256, 16);
        }

        /** The new dynamic vector, or the given one where nothing changed. */
        byte[] dynamicVector(byte[] given) {
            return changed ? toBytes() : given;
        }

        byte[] toBytes() {
            ByteBuffer vector = ByteBuffer.allocate(DYNAMIC_LENGTH);
            vector.put("DPD1".getBytes(StandardCharsets.US_ASCII)).put((byte) status).put((byte) fatalCounter);
            vector.putInt(ercCounter).put(salt).put(passwordHash);
            return sealed(vector.array());
        }
    }
}
