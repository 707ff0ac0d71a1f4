package com.allevia.common.util.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CryptoTest
{
    @Test
    public void cryptoHelperGivesTheBytesBackOnlyForTheRightPassword() throws Exception
    {
        byte[] plain = "line 4 \u00e9 \u0000 \u00ff".getBytes(StandardCharsets.UTF_8);

        byte[] encrypted = CryptoHelper.encrypt(plain, "password");
        assertEquals(plain.length, encrypted.length);
        assertFalse(Arrays.equals(plain, encrypted));

        assertArrayEquals(plain, CryptoHelper.decrypt(encrypted, "password"));
        assertFalse(Arrays.equals(plain, CryptoHelper.decrypt(encrypted, "passworD")));
    }

    @Test
    public void cryptoInputStreamDecryptsBulkReadsAndSkips() throws Exception
    {
        byte[] encrypted = CryptoHelper.encrypt("line 1\nline 2".getBytes(StandardCharsets.UTF_8), "password");

        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new CryptoInputStream(new ByteArrayInputStream(encrypted), "password".getBytes()), StandardCharsets.UTF_8));
        assertEquals("line 1", reader.readLine());
        assertEquals("line 2", reader.readLine());

        CryptoInputStream in = new CryptoInputStream(new ByteArrayInputStream(encrypted), "password".getBytes());
        assertEquals(7, in.skip(7));
        assertEquals('l', in.read());
    }

    @Test
    public void textEncrypterRoundTrip()
    {
        for (String text : new String[] { "secret", "Gr\u00fc\u00dfe \u20ac 42" })
        {
            String encrypted = new TextEncrypter().encrypt(text);
            // two letters a to p for each UTF-8 byte
            assertTrue(encrypted.matches("[a-p]{" + 2 * text.getBytes(StandardCharsets.UTF_8).length + "}"));
            assertEquals(text, new TextEncrypter().decrypt(encrypted));
        }
    }
}
