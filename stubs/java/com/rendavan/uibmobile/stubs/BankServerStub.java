/*
 * Runs a local HTTP server that routes every request through handle by path suffix and answers
 * JSON of a header and a body, or 404 with an error message for any other path. Each exchange
 * keeps its state in an Enrolment, held in a concurrent map under a random hex request id that the
 * first continue call creates and returns. So the calls must come in order: the ephemeral key
 * first, then the evidence, which sets the serial and seed, then the derivation code, which needs
 * that seed and sets codeChecked. The final step and checkResponseOnly accept only enrolments
 * whose code was checked. Codes are compared at the step DigipassSDK.timeStep(0) gives and at one
 * step on either side.
 */
package com.rendavan.uibmobile.stubs;

import com.cyvevex.digipass.sdk.DigipassSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.srp.SRP6VascoUtils;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.dsapp.client.constants.SrpGroupConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the bank's MobileFirst adapters and the authentication server behind them, which
 * can't be had here. It answers the calls that VascoService makes, computing each answer:
 * <ul>
 * <li>GET .../adapters/Invoke/vasco/getServerTime: the time in UTC seconds.</li>
 * <li>POST .../adapters/Invoke/core/continue, told apart by its fields: the client's ephemeral key
 * (SRP-6a server side for a registration of the file: its id is the SRP user name, its activation
 * password the SRP password), the client evidence (checked; answers the server evidence and a new
 * token's FAD and ERC, encrypted and MACed under keys derived from the session key), the derivation
 * code (checked against the token issued), then the set-device-transactional step.</li>
 * <li>POST .../adapters/Invoke/checkResponseOnly: whether the OTP is one that the token issued gives now.</li>
 * </ul>
 * A wrong registration, evidence or code is answered with HTTP 400, which the client reports as a
 * failure. Start: BankServerStub [port] [registrations file of "registrationId=activationPassword" lines].
 */
public class BankServerStub {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** An SRP exchange and the token it issues, by request id. */
    private static class Enrolment {
        String registrationId;
        byte[] salt;
        SRP6Server server;
        BigInteger clientPublic, serverPublic;
        String serial;
        byte[] seed;
        int ercCounter = 1;
        boolean codeChecked;
    }

    private final Properties registrations;
    private final Map<String, Enrolment> enrolments = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BankServerStub(int port, Properties registrations) throws IOException {
        this.registrations = registrations;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10080;
        Properties registrations = new Properties();
        try (Reader reader = new FileReader(args.length > 1 ? args[1] : "stubs/registrations.properties")) {
            registrations.load(reader);
        }
        new BankServerStub(port, registrations).start();
        System.out.println("Bank server stand-in on localhost:" + port + ", registrations " + registrations.stringPropertyNames());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer;
        try {
            JSONObject input = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            if (path.endsWith("/adapters/Invoke/vasco/getServerTime")) {
                answer = answer(header(), new JSONObject().put("result", String.valueOf(System.currentTimeMillis() / 1000)));
            } else if (path.endsWith("/adapters/Invoke/core/continue")) {
                answer = proceed(input);
            } else if (path.endsWith("/adapters/Invoke/checkResponseOnly")) {
                answer = answer(header(), new JSONObject().put("valid", checkResponseOnly(input)));
            } else {
                status = 404;
                answer = new JSONObject().put("errorMsg", "no such resource " + path);
            }
        } catch (RefusedException | JSONException | CryptoException e) {
            status = 400;
            answer = new JSONObject();
            try {
                answer.put("header", header().put("statusCode", "400").put("messageType", "ERROR")).put("errorMsg", e.getMessage());
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class RefusedException extends Exception {
        RefusedException(String message) {
            super(message);
        }
    }

    private static JSONObject header() throws JSONException {
        return new JSONObject().put("statusCode", "000");
    }

    private static JSONObject answer(JSONObject header, JSONObject body) throws JSONException {
        return new JSONObject().put("header", header).put("body", body);
    }

    private static JSONObject info(String requestId) throws JSONException {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return header().put("messageType", "INFO").put("encryptedKey", UtilitiesSDK.bytesToHexa(key)).put("requestId", requestId);
    }

    private JSONObject proceed(JSONObject input) throws JSONException, RefusedException, CryptoException {
        if (input.has("provfldEncryptedClientPublicKeyNonce")) {
            return startSrp(input);
        }
        Enrolment enrolment = enrolments.get(input.optString("requestId"));
        if (enrolment == null) {
            throw new RefusedException("unknown request");
        }
        if (input.has("provfldClientEvidentMessage")) {
            return issueToken(enrolment, input);
        }
        if (input.has("provfldDerivationCode")) {
            String code = input.getString("provfldDerivationCode");
            if (enrolment.seed == null || !isCodeNow(enrolment, DigipassSDK.derivationPayload(enrolment.serial, enrolment.ercCounter), code)) {
                throw new RefusedException("wrong derivation code");
            }
            enrolment.codeChecked = true;
            return answer(info(input.getString("requestId")), new JSONObject());
        }
        if (!enrolment.codeChecked) {
            throw new RefusedException("the derivation code was not checked");
        }
        // set device transactional: the binding is complete
        return answer(info(input.getString("requestId")), new JSONObject().put("result", "BOUND"));
    }

    private JSONObject startSrp(JSONObject input) throws JSONException, RefusedException {
        Enrolment enrolment = new Enrolment();
        enrolment.registrationId = input.optString("provfldRegistrationid");
        String password = registrations.getProperty(enrolment.registrationId);
        if (password == null) {
            throw new RefusedException("unknown registration");
        }
        enrolment.salt = new byte[16];
        RANDOM.nextBytes(enrolment.salt);
        SRP6VerifierGenerator verifiers = new SRP6VerifierGenerator();
        verifiers.init(SrpGroupConstants.MODULUS, SrpGroupConstants.GENERATOR, new SHA256Digest());
        BigInteger verifier = verifiers.generateVerifier(enrolment.salt, enrolment.registrationId.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8));
        enrolment.server = new SRP6Server();
        enrolment.server.init(SrpGroupConstants.MODULUS, SrpGroupConstants.GENERATOR, verifier, new SHA256Digest(), RANDOM);
        enrolment.serverPublic = enrolment.server.generateServerCredentials();
        enrolment.clientPublic = new BigInteger(input.getString("provfldEncryptedClientPublicKeyNonce"), 16);
        String requestId = Long.toHexString(RANDOM.nextLong());
        enrolments.put(requestId, enrolment);
        return answer(info(requestId), new JSONObject().put("result", new JSONObject()
                .put("serverEphemeralPublicKey", enrolment.serverPublic.toString(16).toUpperCase())
                .put("salt", UtilitiesSDK.bytesToHexa(enrolment.salt))));
    }

    private JSONObject issueToken(Enrolment enrolment, JSONObject input) throws JSONException, RefusedException, CryptoException {
        BigInteger secret = enrolment.server.calculateSecret(enrolment.clientPublic);
        byte[] sessionKey = BigIntegers.asUnsignedByteArray(32, SRP6Util.calculateKey(new SHA256Digest(), SrpGroupConstants.MODULUS, secret));
        byte[] expected = SRP6VascoUtils.calculateClientEvidenceMessage(UtilitiesSDK.ALG_SHA_256, SrpGroupConstants.MODULUS,
                SrpGroupConstants.GENERATOR, enrolment.clientPublic, enrolment.serverPublic, sessionKey,
                enrolment.registrationId.getBytes(StandardCharsets.UTF_8), enrolment.salt).getOutputData();
        byte[] clientEvidence = UtilitiesSDK.hexaToBytes(input.getString("provfldClientEvidentMessage"));
        if (!Arrays.equals(expected, clientEvidence)) {
            throw new RefusedException("wrong client evidence");
        }
        byte[] serverEvidence = SRP6VascoUtils.calculateServerEvidenceMessage(UtilitiesSDK.ALG_SHA_256, SrpGroupConstants.MODULUS,
                enrolment.clientPublic, clientEvidence, sessionKey).getOutputData();

        enrolment.serial = String.format("%010d", (RANDOM.nextLong() & Long.MAX_VALUE) % 10000000000L);
        enrolment.seed = new byte[16];
        RANDOM.nextBytes(enrolment.seed);
        String fad = "DPF1" + enrolment.serial + UtilitiesSDK.bytesToHexa(enrolment.seed);
        fad += String.format("%02X", VDS_Crypto.VDS_Checksum(fad.getBytes(StandardCharsets.US_ASCII), fad.length()) & 0xFF);
        String ercDigits = String.format("%08d", enrolment.ercCounter);
        String erc = ercDigits + String.format("%02d", VDS_Crypto.calcLUHNCheckSum(ercDigits));

        JSONObject standard = new JSONObject()
                .put("activationCode", sealed(sessionKey, fad))
                .put("eventReactivationCounter", sealed(sessionKey, erc));
        return answer(info(input.getString("requestId")), new JSONObject().put("result", new JSONObject()
                .put("serverEvidenceMessage", UtilitiesSDK.bytesToHexa(serverEvidence)).put("standard", standard)));
    }

    /** AES in counter mode under the 0xB0 key, the counter block being a fresh session number and zeros; HMAC-SHA-256 under the 0xB2 key. */
    private static JSONObject sealed(byte[] sessionKey, String text) throws JSONException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Arrays.fill(iv, 8, 16, (byte) 0);
        String sessionNumber = UtilitiesSDK.bytesToHexa(Arrays.copyOf(iv, 8));
        byte[] encrypted = UtilitiesSDK.decrypt(UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, SRP6VascoUtils.deriveKey(sessionKey, (byte) 0xB0).getOutputData(),
                iv, text.getBytes(StandardCharsets.US_ASCII)).getOutputData();
        String encryptedHex = UtilitiesSDK.bytesToHexa(encrypted);
        byte[] mac = UtilitiesSDK.hmac(UtilitiesSDK.ALG_SHA_256, UtilitiesSDK.hexaToBytes(encryptedHex + sessionNumber),
                SRP6VascoUtils.deriveKey(sessionKey, (byte) 0xB2).getOutputData()).getOutputData();
        return new JSONObject().put("encryptedData", encryptedHex).put("mac", UtilitiesSDK.bytesToHexa(mac))
                .put("encryptionCounter", sessionNumber);
    }

    /** The response-only OTP of a bound token of this registration (any, without one) at the present time step. */
    private boolean checkResponseOnly(JSONObject input) {
        String otp = input.optString("provfldEncryptedClientPublicKeyNonce");
        String registrationId = input.optString("provfldRegistrationid", "");
        for (Enrolment enrolment : enrolments.values()) {
            if (enrolment.codeChecked && (registrationId.isEmpty() || registrationId.equals(enrolment.registrationId))
                    && isCodeNow(enrolment, new byte[16], otp)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCodeNow(Enrolment enrolment, byte[] payload, String code) {
        long step = DigipassSDK.timeStep(0);
        for (long candidate = step - 1; candidate <= step + 1; candidate++) {
            if (DigipassSDK.computeCode(enrolment.seed, 1, candidate, payload).equals(code)) {
                return true;
            }
        }
        return false;
    }
}
