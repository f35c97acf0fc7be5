/*
 * Decodes a symbol's codeword grid into a DecoderResult. BitMatrixParser reads the raw codewords,
 * Reed-Solomon over the MaxiCode 64-element field corrects them in place, and
 * DecodedBitStreamParser interprets the corrected bytes. The first 20 codewords are corrected as
 * one block. The low four bits of the first codeword then choose the size of the remaining block,
 * which is corrected as two interleaved halves, and only data codewords are joined into the array
 * handed on.
 */
package app.codec;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;

public final class DataDecoder {

   private final ReedSolomonDecoder       decoder = new ReedSolomonDecoder( GenericGF.MAXICODE_FIELD_64);

   /**
    * Error-corrects the codewords in place.
    * @param mode 0: all codewords, 1: even codewords only, 2: odd codewords only
    */
   private void deinterleave( byte[] data, int offset, int dataSize, int ecSize, int mode) throws ChecksumException
   {
      // Modes 1 and 2 use every other codeword, so block and error-correction counts are halved:
      // 124 codewords with 40 for correction become 62 with 20.
      int divisor = mode == 0 ? 1 : 2;

      int totalSize = dataSize + ecSize;
      int[] codewords = new int[totalSize / divisor];
      for( int i=0; i<totalSize; i++)
      {
         if( mode == 0 || i%2 == mode-1)
            codewords[i/divisor] = data[i+offset] & 0xFF;
      }

      try
      {
         decoder.decode( codewords, ecSize / divisor);
      }
      catch( ReedSolomonException ex)
      {
         throw ChecksumException.getChecksumInstance();
      }

      // Only data positions are written back; the corrected error-correction codewords are left as
      // read.
      for( int i = 0; i<dataSize; i++)
      {
         if( mode == 0 || i%2 == mode-1)
            data[i+offset] = (byte)codewords[i/divisor];
      }
   }

   public DecoderResult decode( BitMatrix bits, Map hints) throws ChecksumException, FormatException
   {
      byte[] data = new BitMatrixParser( bits).readCodewords();
      deinterleave( data, 0, 0x0a, 0x0a, 0);
      int controlByte = data[0] & 0x0F;
      byte[] rsData;
      switch( controlByte)
      {
         case 0: case 1:
            throw FormatException.getFormatInstance();
         case 2: case 3: case 4:
            deinterleave( data, 0x14, 0x54, 0x28, 1);
            deinterleave( data, 0x14, 0x54, 0x28, 2);
            rsData = new byte[0x5e];
            break;
         case 5:
            deinterleave( data, 0x14, 0x44, 0x38, 1);
            deinterleave( data, 0x14, 0x44, 0x38, 2);
            rsData = new byte[0x4e];
            break;
         default:
            throw FormatException.getFormatInstance();
      }

      // 10 primary data bytes plus 84 or 68 secondary data bytes give 0x5e = 94 or 0x4e = 78,
      // skipping the 10 primary correction bytes at 0x0a to 0x13.
      System.arraycopy( data, 0, rsData, 0, 0xA);
      System.arraycopy( data, 0x14, rsData, 0xA, rsData.length - 0xA);
      return DecodedBitStreamParser.decode( rsData, controlByte);
   }
}
