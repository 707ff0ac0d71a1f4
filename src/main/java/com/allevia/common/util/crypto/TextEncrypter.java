/*
 * Turns a string into lowercase letters and back, running the same key generator steps as the
 * crypto streams, but on int fields and with a key string fixed in the code. encrypt masks each
 * UTF-8 byte with a value from refreshKey, feeds the plain byte into the key, and writes the
 * result as two letters counted from 'a'; decrypt reverses this pair by pair. Both reset the
 * generator fields first, and those fields belong to the instance, so calls on one instance must
 * not overlap.
 */
package com.allevia.common.util.crypto;

import java.io.UnsupportedEncodingException;

public class TextEncrypter
{
    private int[] keyWords = new int[8];
    private int[] key   = new int[16];

    private int index = 0;
    private int accum = 0;
    private int outword = 0;
    private int keyMix = 0;
    private int feedback = 0;
    private int work = 0;
    private int addend = 0;
    private int mixed = 0;

    // One step of the key generator: updates keyWords[index] and outword.
    private final void advance()
    {
        mixed = (feedback + index)% 65536;
        work = keyWords[index];
        addend = 346;
        multiplr = 20021;
        temp = work;
        work = accum;
        accum = temp;

        temp = work;
        work = mixed;
        mixed = temp;
        if (work != 0)
        {
            work = (work * multiplr)% 65536;
        }

        temp = work;
        work = addend;
        addend = temp;
        if (work != 0)
        {
            work = work * accum % 65536;
            addend = (work + addend) % 65536;
        }

        temp = work;
        work = accum;
        accum = temp;
        work = work * multiplr % 65536;
        mixed = (addend + mixed)% 65536;
        work++;
        feedback = mixed;

        keyWords[index] = work;
        outword = work^mixed;
        index++;
    }

    // refresh the keyWords vector

    private final void refreshKey()
    {
        // hash the 16 key values as 8 words xor'd together.
        keyWords[0] = ((key[0] << 8) + key[1])%65536;
        advance();
        keyMix      = outword;
        keyWords[1] = keyWords[0]^((key[2] << 8) + key[3]);
        advance();
        keyMix      ^= outword;
        keyWords[2] = keyWords[1]^((key[4] << 8) + key[5]);
        advance();
        keyMix      ^= outword;
        keyWords[3] = keyWords[2]^((key[6] << 8) + key[7]);
        advance();
        keyMix      ^= outword;
        keyWords[4] = keyWords[3]^((key[8] << 8) + key[9]);
        advance();
        keyMix      ^= outword;
        keyWords[5] = keyWords[4]^((key[10] << 8) + key[11]);
        advance();
        keyMix      ^= outword;
        keyWords[6] = keyWords[5]^((key[12] << 8) + key[13]);
        advance();
        keyMix      ^= outword;
        keyWords[7] = keyWords[6]^((key[14] << 8) + key[15]);
        advance();
        keyMix      ^= outword;

        index = 0;
    }

    public String encrypt ( String what )
    {
        int i;
        int iPosn;
        int iEncMix;
        int iEncHigh, iEncLow;
        int ch;
        int hi, lo;
        StringBuffer result;

        String cryptkey = "$Placeholder$";

        result  = new StringBuffer();
        byte[] to_crypt = null;
        try
        { to_crypt = what.getBytes("UTF-8"); }
        catch( UnsupportedEncodingException exc )
        { }

        accum       = 0;
        feedback    = 0;
        index       = 0;
        i           = 0;

        for( i = 0; i < 16; i++ )
        {
            key[ i ] = 0x00;
        }

        iPosn = 0;
        for( i = 0; i < cryptkey.length(); ++i )
        {
            // Each character of the key string fills one key slot with its char code; slots past
            // its length stay zero.
            key[ iPosn++ ] = cryptkey.charAt(i);
        }

        for( int j = 0; j < to_crypt.length; ++j )
        {
            ch = to_crypt[ j ];
            // Java bytes are signed, so 0x80 and above arrive negative; adding 256 maps them to
            // 0..255, so -61 becomes 195.
            if( ch < 0 )
            {
                ch += 256;
            }

            refreshKey();

            // For keyMix 4660 (0x1234): iEncMix is 18, iEncHigh is (4608 - 52) / 256 = 17, and
            // iEncLow is 52, so the mask is 17 ^ 52 = 37; the high part comes out one below the
            // high byte here because the low byte is not zero.
            iEncMix     = (keyMix / 256);
            iEncHigh    = ((iEncMix << 8) - (keyMix % 256));
            iEncHigh    /= 256;
            iEncLow     = (keyMix% 256);
            iEncMix     = (iEncHigh ^ iEncLow );

            iPosn = 0;

            // The key takes the plain byte before it is masked, so decrypt can repeat this step
            // with the byte it recovers.
            for( iPosn = 0; iPosn < 16; ++iPosn )
            {
                key[ iPosn ] ^= ch;
            }

            ch ^= iEncMix;
            // Place in buffer each 4-bit half as a letter starting at 'a'.
            hi = ch / 16;
            // 97 is 'a', so a result of 103 (0x67) is written as 'g' then 'h'; the output has two
            // letters per UTF-8 byte.
            result.append((char)(97 + hi));
            lo = ch % 16;
            result.append((char)(97 + lo));
        }

        return result.toString();
    }

    public String decrypt( String what )
    {
        // Resetting the same state as encrypt makes refreshKey give the same masks in the same
        // order.
        accum    = 0;
        feedback = 0;
        index    = 0;
        byte to_crypt[] = new byte[what.length() / 2 ];

        // clear the key
        for( int i = 0; i < 16; i++ )
        {
            key[ i ]= 0x00;
        }

        String cryptkey = "$Placeholder$";

        // convert ascii to byte copy
        int iPosn = 0;
        int kLen = cryptkey.length();
        for( int i = 0; i < kLen; ++i )
        {
            key[ iPosn++ ] = cryptkey.charAt(i);
        }

        int iEncMix;
        int iEncHigh, iEncLow;
        int ch, low;
        // keeps its value when a pair holds no valid letters
        int next = 0;

        // Now the input string, two letters per byte
        kLen = what.length();
        for( iPosn = 0; iPosn < kLen; ++iPosn )
        {
            ch      = what.charAt( iPosn );

            // A letter from 'a' to 'p' becomes 0..15 and moves to the high nibble, so 'g' gives
            // 96.
            if( ch - 97 >= 0 )
            {
                ch -= 97;
                if(( ch >= 0 ) && ( ch <= 15 ))
                {
                    ch      <<= 4;
                }
            }

            if( iPosn != kLen )
            {
                // Together with the loop's own ++iPosn this steps over both letters: iPosn now
                // points at the pair's second letter, so iPosn / 2 below is the pair's number and
                // letters 2 and 3 fill byte 1.
                ++iPosn;
            }

            low = what.charAt(iPosn);
            if( low - 97 >= 0 )
            {
                low -= 97;
                if(( low >= 0 ) && ( low <= 15 ))
                { next = ch + low; }
            }

            refreshKey();

            iEncMix     = (keyMix / 256);
            iEncHigh    = ((iEncMix << 8) - (keyMix % 256));
            iEncHigh    /= 256;
            iEncLow     = (keyMix% 256);
            iEncMix     = (iEncHigh ^ iEncLow );
            // Applying the same mask again undoes encrypt's masking, and the recovered byte then
            // goes into the key just as encrypt fed in the plain byte.
            next        = iEncMix ^ next;
            ch          = next;

            for( int j = 0; j < 16; ++j )
            {
                key[ j ] ^= ch;
            }

            to_crypt[ iPosn / 2 ] = (byte) ch;
        }

        String result = null;
        try
        { result = new String( to_crypt, "UTF-8" ); }
        catch( UnsupportedEncodingException exc )
        { }

        return( result );
    }

    public static void main( String[] cmd )
    {
        // Needs one command-line argument, which is encrypted and then decrypted on the same
        // instance to check that the round trip returns the text.
        String input = cmd[0];
        System.out.println( "Text is: " + input);

        TextEncrypter encrypter = new TextEncrypter();
        String encText = encrypter.encrypt( input );
        System.out.println( "Encrypted: " + encText );

        if( !encrypter.decrypt( encText ).equals( input ))
        {
            System.out.println( "Failed to encrypt and decrypt text: " + input );
        }
        else
        {
            System.out.println( "Encryption is OK" );
        }
    }

    private int multiplr = 0;
    private int temp = 0;
}
