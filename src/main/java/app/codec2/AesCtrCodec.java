/*
 * Encrypts a counter with AES in CTR mode through the Bouncy Castle provider and returns the first
 * 8 ciphertext bytes in Base64. The byte array argument serves as the IV and the SecretKey as the
 * cipher key.
 */
package app.codec2;

import app.util.Utility;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public abstract class AesCtrCodec {
    public static String encryptCounter( byte[] aesXKey, Long counter, SecretKey aesYKey)
            throws InvalidAlgorithmParameterException,InvalidKeyException,NoSuchAlgorithmException,
            NoSuchProviderException,IllegalBlockSizeException,BadPaddingException,
            NoSuchPaddingException {


        ByteBuffer ivLongBuffer = ByteBuffer.allocate(8 + 8);
        // The IV is these bytes followed by zeros up to 16 bytes; an array longer than 16 bytes
        // throws BufferOverflowException.
        ivLongBuffer.put(aesXKey);
        byte[] ivLong = ivLongBuffer.array();

        ByteBuffer ctrBuffer = ByteBuffer.allocate(8 + 8);
        // The counter fills the first 8 bytes in big-endian order and the last 8 stay zero, so
        // counter 1 gives 00..01 followed by eight zero bytes.
        ctrBuffer.putLong(counter.longValue());
        byte[] ctr = ctrBuffer.array();


        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivLong);
        Cipher aesCrtCipher = Cipher.getInstance("AES/CTR/NoPadding", "BC");
        aesCrtCipher.init(Cipher.ENCRYPT_MODE, aesYKey, ivParameterSpec);
        // With CTR and no padding the output is as long as the input, 16 bytes, of which only the
        // first half is kept below.
        byte[] aesResult = aesCrtCipher.doFinal(ctr);

        byte[] aesResultShort = new byte[8];
        System.arraycopy(aesResult, 0, aesResultShort, 0, 8);

        return Utility.base64Encode(aesResultShort,false);
    }
}
