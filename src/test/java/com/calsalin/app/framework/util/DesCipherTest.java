package com.calsalin.app.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remembered logins keep the password as DesCipher text and read it back at the next start. */
@RunWith(RobolectricTestRunner.class)
public class DesCipherTest {

	@Test
	public void storedPasswordReadsBackOnlyWithItsKey() {
		DesCipher cipher = new DesCipher();
		String stored = cipher.encrypt("PLACEHOLDER_PASSWORD_KEY", "secret-123");

		assertNotEquals("secret-123", stored);
		assertEquals("secret-123", new DesCipher().decrypt("PLACEHOLDER_PASSWORD_KEY", stored));
		assertNotEquals("secret-123", new DesCipher().decrypt("otherkey", stored));
		assertNull(cipher.decrypt("PLACEHOLDER_PASSWORD_KEY", null));
	}
}
