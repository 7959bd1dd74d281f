package norvora.util.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
  * Decrypts the passwords that Norvora's properties files hold encrypted.
  */
public final class EncryptionUtil {

  // ___________________________________________________________________________
  private static final String kTransformation = "AES/ECB/PKCS5Padding";

  /**
   * Environment variable that holds the 128-bit AES key, in hex.
   */
  private static final String kKeyVariable = "NORVORA_ENCRYPTION_KEY";

  // ___________________________________________________________________________
  /**
   * Constructor.
   */
  private EncryptionUtil() {
  }

  // ___________________________________________________________________________
  /**
   * Decrypts a password.
   * @param encryptedPassword
   *          Base64 of the password encrypted with AES/ECB/PKCS5Padding.
   * @return The plain-text password.
   * @throws GeneralSecurityException
   *           If the key is not set or the value was not encrypted with it.
   */
  public static String decryptPassword(String encryptedPassword)
      throws GeneralSecurityException {
    // System.getenv gives null only when the variable is absent, so only that case gets this
    // message.
    String key = System.getenv(kKeyVariable);
    if (key == null) {
      throw new GeneralSecurityException(kKeyVariable + " is not set.");
    }
    Cipher cipher = Cipher.getInstance(kTransformation);
    // SecretKeySpec takes any length, so the hex sets the AES size: 32 digits give 16 bytes,
    // AES-128. Other byte counts than 16, 24 or 32 fail in init.
    cipher.init(Cipher.DECRYPT_MODE,
        new SecretKeySpec(HexFormat.of().parseHex(key), "AES"));
    // A wrong key usually fails the padding check in doFinal with BadPaddingException. Malformed
    // Base64 throws the unchecked IllegalArgumentException instead.
    return new String(cipher.doFinal(Base64.getDecoder().decode(
        encryptedPassword)), StandardCharsets.UTF_8);
  }
}
