/*
 * Checks AccessCodeCrypto without Android: which error message verify returns for each kind of bad
 * code, and which exception and message generate and generateBundle give for bad input or a
 * missing private key. code builds a DCS2. code from a payload and a signature, each URL-safe
 * Base64 without padding.
 */
package com.velvivio.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;
import java.util.Base64;

import org.junit.Test;

public class AccessCodeCryptoTest {
  private static String code(byte[] payload, byte[] signature) {
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    return "DCS2." + b64.encodeToString(payload) + "." + b64.encodeToString(signature);
  }

  private static String error(String code) {
    return AccessCodeCrypto.verify(code, "S-1").error;
  }

  @Test public void verifyRejectsMissingMalformedShortUnreadableAndForgedCodes() {
    // A 94-byte payload with its first byte set to 2 gets past the data check and reaches
    // signature verification, while 93 bytes fails the data check.
    byte[] payload = new byte[94];
    payload[0] = 2;
    assertEquals("Access code is missing.", error(null));
    assertEquals("Secure level-protected code format is not recognised.", error("DCS2.abc"));
    assertEquals("Secure code data is invalid.", error(code(new byte[93], new byte[8])));
    assertEquals("The secure access-code signature is not valid.", error(code(payload, new byte[] {0x30, 6, 2, 1, 1, 2, 1, 1})));
    // The @ character is outside the URL-safe Base64 alphabet; the expected result is the general
    // could-not-be-verified message.
    assertEquals("The secure access code could not be verified.", error("DCS2.@@.@@"));
  }

  @Test public void generateChecksItsInputThenRefusesWithoutThePrivateKey() {
    // Each call breaks one input rule, with the others valid: a blank student ID, an unknown
    // course letter, 366 days and a five-digit PIN.
    assertEquals("Student ID required", assertThrows(IllegalArgumentException.class, () -> AccessCodeCrypto.generate(" ", 'P', 30, "123456")).getMessage());
    assertEquals("Invalid course", assertThrows(IllegalArgumentException.class, () -> AccessCodeCrypto.generate("S-1", 'X', 30, "123456")).getMessage());
    assertEquals("Duration must be 1-365 days", assertThrows(IllegalArgumentException.class, () -> AccessCodeCrypto.generate("S-1", 'P', 366, "123456")).getMessage());
    assertEquals("Instructor PIN must be 6-12 digits", assertThrows(IllegalArgumentException.class, () -> AccessCodeCrypto.generate("S-1", 'P', 30, "12345")).getMessage());
    // Valid input still fails here because no private key is available.
    assertEquals("Private key unavailable", assertThrows(GeneralSecurityException.class, () -> AccessCodeCrypto.generateBundle("S-1", 'P', 30, "123456")).getMessage());
  }
}
