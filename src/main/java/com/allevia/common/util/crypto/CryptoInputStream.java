/*
 * Decrypts, one byte per read, a stream written by CryptoOutputStream with the same key. Each byte
 * is XORed with a mask taken from a 16-byte key, and then the key is XORed with the recovered
 * plain byte. The generator fields accum and feedback also carry over between bytes, so every mask
 * depends on all earlier bytes. That is why the stream has to start at the first byte and see each
 * byte once, and why the bulk read and skip both go through read().
 */
package com.allevia.common.util.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CryptoInputStream extends FilterInputStream
{
   public CryptoInputStream( InputStream is, byte crypt[] )
   {
      super( is );

      // Field initializers run after super(), so keyBytes already exists here; a key shorter than
      // 16 bytes leaves the rest zero, and a longer one is cut to 16.
      System.arraycopy( crypt, 0, keyBytes, 0, Math.min(16,crypt.length) );
   }

   @Override
   public int read() throws IOException
   {
      int ch = in.read();

      // At end of stream the key state is left untouched, so a -1 does not shift later masks.
      if( ch != -1 )
      {
         refreshKey();

         keyHigh     = (char) (keyWord >> 8);
         keyLow      = (char) (keyWord & 0xFF);

         int cipher  = ch;
         // The mask is the XOR of keyWord's two bytes: keyWord 0x1234 gives 0x12 ^ 0x34 = 0x26, so
         // cipher 0x67 comes back as 0x41.
         int plain   = (cipher ^ (keyHigh ^ keyLow));

         byteIndex   = 0;

         // feed the plain byte back into the key
         while( byteIndex <= 15 )
         {
            keyBytes[ byteIndex ]   ^= plain;
            byteIndex++;
         }

         ch          = plain;
      }

      return ch;
   }

   // Bulk reads and skips go through read() so that every byte is decrypted.
   @Override
   public int read( byte b[], int off, int len ) throws IOException
   {
      int count = 0;
      int ch;

      while( count < len && (ch = read()) != -1 )
      {
         b[ off + count ] = (byte) ch;
         count++;
      }

      // A zero-length request returns 0; -1 comes back only when a positive request got no byte at
      // all.
      return (count == 0 && len > 0) ? -1 : count;
   }

   @Override
   public long skip( long n ) throws IOException
   {
      long count = 0;

      while( count < n && read() != -1 )
      {
         count++;
      }

      return count;
   }

   // One step of the key generator: updates keyWords[index] and outWord.
   public final void advance()
   {
      // The % 65536 and the char cast keep each value to 16 bits, and an int product that
      // overflows still ends up right modulo 65536 because the cast keeps the low 16 bits. Net
      // effect, with k the old keyWords[index]: keyWords[index] becomes k * 20021 + 1, accum
      // becomes 346 * k, and mixed, which is also the next feedback, becomes (feedback + index) *
      // 20021 + 346 * k + old accum.
      mixed    = (char) (feedback + index);
      work     = keyWords[ index ];
      addend   = (char) (346);
      multiplr = (char) (20021);
      temp     = work;
      work     = accum;
      accum    = temp;
      temp     = work;
      work     = mixed;
      mixed    = temp;
      if( work != 0 )
      {
         work = (char) ((work * multiplr)% 65536);
      }

      temp     = work;
      work     = addend;
      addend   = temp;
      if( work != 0 )
      {
         work = (char) ((work * accum)% 65536);
         addend = (char) ((work + addend)% 65536);
      }

      temp     = work;
      work     = accum;
      accum    = temp;
      work     = (char) ((work * multiplr)% 65536);
      mixed    = (char) ((addend + mixed)% 65536);
      work++;
      feedback = mixed;

      keyWords[ index ] = work;
      outWord  = (char) ((work ^ mixed));
      index++;

      return;
   }

   // Rebuilds the key words from keyBytes and folds their outputs into keyWord.
   private final void refreshKey()
   {
      keyWords[ 0 ]    = (char) (((keyBytes[ 0 ] << 8) + keyBytes[ 1 ])% 65536);
      advance();
      keyWord          = outWord;
      keyWords[ 1 ]    = (char) (keyWords[ 0 ] ^ ((keyBytes[ 2 ] << 8) + keyBytes[ 3 ]));
      advance();
      keyWord         ^= outWord;
      keyWords[ 2 ]    = (char) (keyWords[ 1 ] ^ ((keyBytes[ 4 ] << 8) + keyBytes[ 5 ]));
      advance();
      keyWord         ^= outWord;
      keyWords[ 3 ]    = (char) (keyWords[ 2 ] ^ ((keyBytes[ 6 ] << 8) + keyBytes[ 7 ]));
      advance();
      keyWord         ^= outWord;
      keyWords[ 4 ]    = (char) (keyWords[ 3 ] ^ ((keyBytes[ 8 ] << 8) + keyBytes[ 9 ]));
      advance();
      keyWord         ^= outWord;
      keyWords[ 5 ]    = (char) (keyWords[ 4 ] ^ ((keyBytes[ 10 ] << 8) + keyBytes[ 11 ]));
      advance();
      keyWord         ^= outWord;
      keyWords[ 6 ]    = (char) (keyWords[ 5 ] ^ ((keyBytes[ 12 ] << 8) + keyBytes[ 13 ]));
      advance();
      keyWord         ^= outWord;
      keyWords[ 7 ]    = (char) (keyWords[ 6 ] ^ ((keyBytes[ 14 ] << 8) + keyBytes[ 15 ]));
      advance();
      keyWord         ^= outWord;
      index            = 0;
   }

   public char index, keyHigh, keyLow;
   public char byteIndex, keyWord, outWord;
   public char keyWords[] = new char[ 8 ];
   public byte keyBytes[] = new byte[ 17 ];
   public char temp, addend, accum, multiplr;
   public char feedback, mixed, work;
}
