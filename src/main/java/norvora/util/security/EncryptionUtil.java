package norvora.util.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
  * Decrypts the passwords that Norvora's properties files hold encrypted.
  */
public final class EncryptionUtil {

  // ___________________________________________________________________________
  private static final String kTransformation = "AES/ECB/PKCS5Padding";

  /**
   * 128-bit AES key, hex 4e6f72766f7261574c53544b65793031.
   */
  private static final byte[] kKey = "NorvoraWLSTKey01"
      .getBytes(StandardCharsets.US_ASCII);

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
   *           If the value was not encrypted with the key.
   */
  public static String decryptPassword(String encryptedPassword)
      throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(kTransformation);
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kKey, "AES"));
    return new String(cipher.doFinal(Base64.getDecoder().decode(
        encryptedPassword)), StandardCharsets.UTF_8);
  }
}
