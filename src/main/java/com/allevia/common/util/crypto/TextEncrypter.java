package com.allevia.common.util.crypto;

import java.io.UnsupportedEncodingException;

public class TextEncrypter
{
    private int[] ssKey = new int[8];
    private int[] key   = new int[16];

    private int hw = 0;
    private int inthere = 0;
    private int outword = 0;
    private int keyMix = 0;
    private int tKey = 0;
    private int t = 0;
    private int addend = 0;
    private int ss = 0;

    // One step of the key generator: updates ssKey[hw] and outword.
    private final void advance()
    {
        ss = (tKey + hw)% 65536;
        t = ssKey[hw];
        addend = 346;
        m = 20021;
        z = t;
        t = inthere;
        inthere = z;

        z = t;
        t = ss;
        ss = z;
        if (t != 0)
        {
            t = (t * m)% 65536;
        }

        z = t;
        t = addend;
        addend = z;
        if (t != 0)
        {
            t = t * inthere % 65536;
            addend = (t + addend) % 65536;
        }

        z = t;
        t = inthere;
        inthere = z;
        t = t * m % 65536;
        ss = (addend + ss)% 65536;
        t++;
        tKey = ss;

        ssKey[hw] = t;
        outword = t^ss;
        hw++;
    }

    // refresh the ssKey vector

    private final void miz()
    {
        // hash the 16 key values as 8 words xor'd together.
        ssKey[0]    = ((key[0] << 8) + key[1])%65536;
        advance();
        keyMix      = outword;
        ssKey[1]    = ssKey[0]^((key[2] << 8) + key[3]);
        advance();
        keyMix      ^= outword;
        ssKey[2]    = ssKey[1]^((key[4] << 8) + key[5]);
        advance();
        keyMix      ^= outword;
        ssKey[3]    = ssKey[2]^((key[6] << 8) + key[7]);
        advance();
        keyMix      ^= outword;
        ssKey[4]    = ssKey[3]^((key[8] << 8) + key[9]);
        advance();
        keyMix      ^= outword;
        ssKey[5]    = ssKey[4]^((key[10] << 8) + key[11]);
        advance();
        keyMix      ^= outword;
        ssKey[6]    = ssKey[5]^((key[12] << 8) + key[13]);
        advance();
        keyMix      ^= outword;
        ssKey[7]    = ssKey[6]^((key[14] << 8) + key[15]);
        advance();
        keyMix      ^= outword;

        hw = 0;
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

        String header = "$Placeholder$";

        result  = new StringBuffer();
        byte[] to_crypt = null;
        try
        { to_crypt = what.getBytes("UTF-8"); }
        catch( UnsupportedEncodingException exc )
        { }

        inthere     = 0;
        tKey        = 0;
        hw          = 0;
        i           = 0;

        for( i = 0; i < 16; i++ )
        {
            key[ i ] = 0x00;
        }

        iPosn = 0;
        for( i = 0; i < header.length(); ++i )
        {
            key[ iPosn++ ] = ( int)header.charAt(i);
        }

        for( int j = 0; j < to_crypt.length; ++j )
        {
            ch = (int)to_crypt[ j ];
            if( ch < 0 )
            {
                ch += 256;
            }

            miz();

            iEncMix     = (keyMix / 256);
            iEncHigh    = ((iEncMix << 8) - (keyMix % 256));
            iEncHigh    /= 256;
            iEncLow     = (keyMix% 256);
            iEncMix     = (iEncHigh ^ iEncLow );

            iPosn = 0;

            for( iPosn = 0; iPosn < 16; ++iPosn )
            {
                key[ iPosn ] ^= ch;
            }

            ch ^= iEncMix;
            // Place in buffer each 4-bit half as a letter starting at 'a'.
            hi = (int)(ch / 16);
            result.append((char)(97 + hi));
            lo = (int)( ch % 16 );
            result.append((char)(97 + lo));
        }

        return result.toString();
    }

    public String decrypt( String what )
    {
        inthere = 0;
        tKey    = 0;
        hw      = 0;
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
            key[ iPosn++ ] = ( int)cryptkey.charAt(i);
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
            ch      = (int)what.charAt( iPosn );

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
                ++iPosn;
            }

            low = (int)what.charAt(iPosn);
            if( low - 97 >= 0 )
            {
                low -= 97;
                if(( low >= 0 ) && ( low <= 15 ))
                { next = ch + low; }
            }

            miz();

            iEncMix     = (keyMix / 256);
            iEncHigh    = ((iEncMix << 8) - (keyMix % 256));
            iEncHigh    /= 256;
            iEncLow     = (keyMix% 256);
            iEncMix     = (iEncHigh ^ iEncLow );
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
        String input = cmd[0];
        System.out.println( "Text is: " + input);

        TextEncrypter scr = new TextEncrypter();
        String encText = scr.encrypt( input );
        System.out.println( "Encrypted: " + encText );

        if( !scr.decrypt( encText ).equals( input ))
        {
            System.out.println( "Failed to encrypt and decrypt text: " + input );
        }
        else
        {
            System.out.println( "Encryption is OK" );
        }
    }

    private int m = 0;
    private int z = 0;
}
