package norvora.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.Test;

/**
 * Both tests read NORVORA_ENCRYPTION_KEY from the environment, so both fail while it is unset.
 */
public class EncryptionUtilTest {

  @Test
  public void decryptsValueMadeWithOpenssl() throws Exception {
    // printf '%s' 'weblogic1' | openssl enc -aes-128-ecb
    //     -K $NORVORA_ENCRYPTION_KEY -base64, with the key pom.xml sets
    assertEquals("weblogic1",
        EncryptionUtil.decryptPassword("IDErU5eAshQTDJKUxhZCAK=="));
  }

  /**
   * Passes only while the environment key differs from this one.
   */
  @Test
  public void throwsOnValueNotMadeWithTheKey() {
    // 'weblogic1' encrypted with the key 000102030405060708090a0b0c0d0e0f
    assertThrows(GeneralSecurityException.class,
        () -> EncryptionUtil.decryptPassword("+3exi27VQX3JpRcL6GbKxm=="));
  }
}
