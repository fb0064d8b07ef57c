/*
 * Round-trips a list of strings through byteEncrypt and byteDecrypt, checking that the sealed
 * bytes do not show the plain text. It also round-trips a string through encrypt and decrypt.
 */
package net.fenvedex.eform.util.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A draft's parts are stored encrypted and must come back whole. */
@RunWith(RobolectricTestRunner.class)
public class SimpleCryptoUtilTest {

    @Test
    public void draftPartsSurviveEncryption() throws Exception {
        ArrayList<String> records = new ArrayList<String>(Arrays.asList("voice_1.m4a", "voice_2.m4a"));
        byte[] sealed = SimpleCryptoUtil.byteEncrypt(records);
        // ISO-8859-1 maps each byte to one char, so the search runs over the raw sealed bytes.
        assertFalse(new String(sealed, "ISO-8859-1").contains("voice_1"));
        assertEquals(records, SimpleCryptoUtil.byteDecrypt(sealed));

        String hex = SimpleCryptoUtil.encrypt("offline-secret");
        assertEquals("offline-secret", SimpleCryptoUtil.decrypt(hex));
    }
}
