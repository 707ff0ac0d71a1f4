/*
 * Encrypts or decrypts a whole byte array in memory by pumping it one byte at a time through
 * CryptoOutputStream or CryptoInputStream over array streams. The password's bytes in the platform
 * default charset form the key, so decrypt restores the input only when given the same password
 * string under the same default charset. Output is always the same length as the input.
 */
package com.allevia.common.util.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Supports string/password encryption/obscuring through calls to classes
 * 'CryptoInputStream' and 'CryptoOutputStream'.
 **/
public class CryptoHelper
{
    public static byte[] encrypt( byte[] buffer, String password ) throws Exception
    {
        byte[] retval = null;
        
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream( (buffer.length + 1) );
            ByteArrayInputStream bais = new ByteArrayInputStream( buffer );
            CryptoOutputStream ofile = new CryptoOutputStream( baos, password.getBytes() );
            int ch = bais.read();

            while( ch != -1 )
            {
                // CryptoOutputStream.write hands each masked byte straight to the array stream, so
                // toByteArray below sees every byte without a flush.
                ofile.write( ch );
                ch = bais.read();
            }

            retval = baos.toByteArray();
        }

        catch( Exception ex )
        {
            throw ex;
        }

        return retval;
    }

    public static byte[] decrypt( byte[] buffer, String crypto ) throws Exception
    {
        byte[] retval = null;
        
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream( buffer );
            CryptoInputStream ifile = new CryptoInputStream( bais, crypto.getBytes() );
            ByteArrayOutputStream baos = new ByteArrayOutputStream( (buffer.length + 1) );
            // The decrypting stream is built fresh and starts at the first byte, which it must,
            // because each byte's mask depends on all the bytes before it.
            int ch = ifile.read();

            while( ch != -1 )
            {
                baos.write( ch );
                ch = ifile.read();
            }

            retval = baos.toByteArray();
        }

        catch( Exception ex )
        {
            throw ex;
        }

        return retval;
    }
}
