/*
 * Creates and checks offline student access codes. generateBundle hashes the normalised student id
 * and draws a random nonce. From the nonce and instructor PIN it derives ten distinct level PINs,
 * packs one tag per PIN into the payload, and signs that payload. verify checks the signature with
 * the embedded public key before reading any field, then compares the stored id hash with the hash
 * of the entered id. verifyLevelPin runs verify again and compares a recomputed tag, so the PINs
 * themselves never appear in a code.
 */
package com.velvivio.shared;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Shared access-code crypto. Codes are signed with an EC private key and verified offline with the
 * embedded public key.
 *
 * Format: DCS2.base64url(signed_payload).base64url(ECDSA_signature)
 * Payload: [1-byte ver][1-byte course][2-byte days][6-byte SHA-256(student-id)][4-byte random nonce]
 *          followed by ten 8-byte level-PIN verification tags.
 *
 * Student IDs are carried only as a truncated hash. The signature plus student-id binding prevents
 * changing the course, validity duration, student, or nonce.
 */
public final class AccessCodeCrypto {
    private static final String PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE12BRXOuNCbBtTBYzUs3vRrvoE+bqJPDyoxn+Yooa4/H/1sKCKtC0/UPPDvshR7LEuAqMofh0L/objTTKiqMazQ==";
    private static final String PRIVATE_KEY_B64 = "";
    private static final SecureRandom RNG = new SecureRandom();
    private AccessCodeCrypto() {}

    /**
     * The PINs are returned here in level order; only their tags go into the code.
     */
    public static final class GeneratedAccess {
        public final String code;
        public final String[] levelPins;
        GeneratedAccess(String code, String[] levelPins) { this.code = code; this.levelPins = levelPins; }
    }
    public static final class Verification {
        public final boolean ok; public final String error; public final char courseCode; public final int days; public final String nonceHex; public final String codeId;
        /**
         * Tags stay private so callers can test a PIN only through verifyLevelPin.
         */
        private final byte[][] levelPinTags;
        private Verification(boolean ok, String error, char courseCode, int days, String nonceHex, String codeId, byte[][] levelPinTags) {
            this.ok = ok; this.error = error; this.courseCode = courseCode; this.days = days; this.nonceHex = nonceHex; this.codeId = codeId; this.levelPinTags = levelPinTags;
        }
        /**
         * Failure results carry course '?', zero days, empty ids and no tags.
         */
        static Verification bad(String error) { return new Verification(false, error, '?', 0, "", "", new byte[0][]); }
    }

    public static GeneratedAccess generateBundle(String studentId, char course, int validityDays, String instructorPin) throws Exception {
        String id = normalizeId(studentId); if (id.isEmpty()) throw new IllegalArgumentException("Student ID required");
        if ("PGBR".indexOf(course) < 0) throw new IllegalArgumentException("Invalid course");
        // The 1-365 range fits the 2-byte days field, which verify reads back as unsigned.
        if (validityDays < 1 || validityDays > 365) throw new IllegalArgumentException("Duration must be 1-365 days");
        if (instructorPin == null || !instructorPin.matches("\\d{6,12}")) throw new IllegalArgumentException("Instructor PIN must be 6-12 digits");
        byte[] nonce = new byte[4]; RNG.nextBytes(nonce);
        byte[] sidHash = Arrays.copyOf(sha256(("SID|" + id).getBytes(StandardCharsets.UTF_8)), 6);
        String nonceHex = hex(nonce);
        String[] pins = makeLevelPins(nonceHex, instructorPin);
        // 1+1+2+6+4+80 = 94 bytes, the exact length verify requires.
        ByteBuffer b = ByteBuffer.allocate(1 + 1 + 2 + 6 + 4 + 10 * 8);
        b.put((byte) 2).put(courseByte(course)).putShort((short) validityDays).put(sidHash).put(nonce);
        for (int lvl = 1; lvl <= 10; lvl++) b.put(levelPinTag(nonceHex, lvl, pins[lvl - 1]));
        byte[] payload = b.array();
        Signature s = Signature.getInstance("SHA256withECDSA"); s.initSign(privateKey()); s.update(payload); byte[] sig = s.sign();
        return new GeneratedAccess("DCS2." + b64u(payload) + "." + b64u(sig), pins);
    }

    public static String generate(String studentId, char course, int validityDays, String instructorPin) throws Exception {
        return generateBundle(studentId, course, validityDays, instructorPin).code;
    }

    public static Verification verify(String token, String enteredStudentId) {
        try {
            if (token == null) return Verification.bad("Access code is missing.");
            // The DCS2 prefix is matched case-insensitively and is not covered by the signature,
            // which spans only the payload.
            String[] parts = token.trim().split("\\."); if (parts.length != 3 || !"DCS2".equalsIgnoreCase(parts[0])) return Verification.bad("Secure level-protected code format is not recognised.");
            // Malformed base64url throws IllegalArgumentException, which the catch below turns
            // into the generic failure.
            byte[] payload = b64ud(parts[1]), sig = b64ud(parts[2]);
            if (payload.length != 1 + 1 + 2 + 6 + 4 + 80) return Verification.bad("Secure code data is invalid.");
            Signature v = Signature.getInstance("SHA256withECDSA"); v.initVerify(publicKey()); v.update(payload);
            if (!v.verify(sig)) return Verification.bad("The secure access-code signature is not valid.");
            ByteBuffer b = ByteBuffer.wrap(payload);
            if ((b.get() & 0xff) != 2) return Verification.bad("Unsupported secure code version.");
            char course = courseChar(b.get()); int days = b.getShort() & 0xffff;
            byte[] codeSid = new byte[6]; b.get(codeSid); byte[] nonce = new byte[4]; b.get(nonce);
            byte[][] tags = new byte[10][8]; for (int i = 0; i < 10; i++) b.get(tags[i]);
            // An unknown course byte decodes to '?' and fails here even after the signature
            // passed.
            if (!"PGBR".contains(String.valueOf(course)) || days < 1 || days > 365) return Verification.bad("Secure code data is invalid.");
            // The entered id gets the same normalisation and SID| prefix as in generation, so " ab
            // 12 " and "AB12" hash alike.
            byte[] requested = Arrays.copyOf(sha256(("SID|" + normalizeId(enteredStudentId)).getBytes(StandardCharsets.UTF_8)), 6);
            if (!MessageDigest.isEqual(codeSid, requested)) return Verification.bad("This code does not match that Student ID.");
            // For nonce bytes 1A 2B 3C 4D, nonceHex is "1A2B3C4D" and codeId "L-1A2B3C4D".
            String nonceHex = hex(nonce); return new Verification(true, "", course, days, nonceHex, "L-" + nonceHex, tags);
        } catch (Exception e) { return Verification.bad("The secure access code could not be verified."); }
    }

    public static boolean verifyLevelPin(String token, String enteredStudentId, int level, String enteredPin) {
        // Each call re-verifies the whole code. A level outside 1-10 or a PIN that is not exactly
        // eight digits returns false without computing a tag.
        try { Verification v = verify(token, enteredStudentId); if (!v.ok || level < 1 || level > 10 || enteredPin == null || !enteredPin.matches("\\d{8}")) return false; return MessageDigest.isEqual(v.levelPinTags[level - 1], levelPinTag(v.nonceHex, level, enteredPin)); } catch (Exception e) { return false; }
    }
    private static byte[] levelPinTag(String nonceHex, int level, String pin) throws Exception { return Arrays.copyOf(sha256(("LPIN|" + nonceHex + "|" + level + "|" + pin).getBytes(StandardCharsets.UTF_8)), 8); }
    private static String[] makeLevelPins(String nonceHex, String instructorPin) throws Exception {
        String[] out = new String[10]; Set<String> seen = new HashSet<>();
        // Each level takes the first four digest bytes as an unsigned int modulo 100000000,
        // zero-padded to eight digits: 0x0A000000 is 167772160, giving "67772160". If an earlier
        // level already holds that PIN, the attempt counter rises and the hash is redone. So all
        // ten PINs differ, and each depends only on the nonce, instructor PIN and level.
        for (int level = 1; level <= 10; level++) { for (int attempt = 0; ; attempt++) { byte[] d = sha256(("LEVEL|" + nonceHex + "|" + instructorPin + "|" + level + "|" + attempt).getBytes(StandardCharsets.UTF_8)); long n = ByteBuffer.wrap(d).getInt() & 0xffffffffL; String pin = String.format(Locale.ROOT, "%08d", n % 100000000L); if (seen.add(pin)) { out[level-1] = pin; break; } } }
        return out;
    }
    public static String normalizeId(String id) { return id == null ? "" : id.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", ""); }
    /**
     * P, G, B and R map to bytes 1 to 4; courseChar reverses this and returns '?' for anything
     * else.
     */
    private static byte courseByte(char c) { return (byte) ("PGBR".indexOf(c) + 1); }
    private static char courseChar(byte b) { int i = (b & 0xff) - 1; return i >= 0 && i < 4 ? "PGBR".charAt(i) : '?'; }
    private static byte[] sha256(byte[] b) throws Exception { return MessageDigest.getInstance("SHA-256").digest(b); }
    private static String b64u(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    private static byte[] b64ud(String s) { return Base64.getUrlDecoder().decode(s); }
    /**
     * Gives uppercase hex, two digits per byte; the same string feeds PIN derivation, the tags and
     * codeId.
     */
    private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.ROOT, "%02X", x)); return s.toString(); }
    private static PublicKey publicKey() throws Exception { return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY_B64))); }
    private static PrivateKey privateKey() throws Exception { if (PRIVATE_KEY_B64.isEmpty()) throw new GeneralSecurityException("Private key unavailable"); return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY_B64))); }
}
