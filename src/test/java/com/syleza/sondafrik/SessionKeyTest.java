/*
 * Checks getOrCreateSecretKey against the in-memory key store provider: the first call yields a
 * 256-bit AES key, and a second call yields the same object.
 */
package com.syleza.sondafrik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.security.Security;

import javax.crypto.SecretKey;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionKeyTest {
    @Test
    public void firstCallMakesAnAesKeyAndLaterCallsReturnIt() throws Exception {
        // The provider is installed before the activity starts, so the AndroidKeyStore type
        // resolves to it.
        Security.addProvider(new AndroidKeyStoreProvider());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SecretKey key = activity.getOrCreateSecretKey();
        assertEquals("AES", key.getAlgorithm());
        // 32 bytes is a 256-bit key.
        assertEquals(32, key.getEncoded().length);
        assertSame(key, activity.getOrCreateSecretKey());
    }
}
