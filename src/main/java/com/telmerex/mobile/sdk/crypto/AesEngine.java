/*
 * Wraps AES-128 for the secured channel. JCE ECB and CBC ciphers without padding share one
 * encryption key set by setKey, while a CmacEngine keeps a separate MAC key set by setCmacKey.
 * Each ECB or CBC call re-initializes its cipher with the key current at that moment, after
 * checking that the input is a whole number of 16-byte blocks, so the last setKey before a call
 * decides which key is used. cmacStart restarts the MAC from a given start block and feeds data,
 * and cmacFinish ends it. Static helpers supply random bytes, block XOR and filled arrays for the
 * CMAC code.
 */
package com.telmerex.mobile.sdk.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesEngine {
  private Cipher cbcCipher = null;
  private Cipher ecbCipher = null;
  
  private CmacEngine cmac = null;
  
  /**
   * Start block from the last setCmacKey; cmacStart does not read it and takes its own.
   */
  private IvParameterSpec macIv = null;

  /**
   * Null until setKey, and every ECB and CBC call refuses to run without it.
   */
  private SecretKeySpec encKey = null;
  private SecretKeySpec macKey = null;

  /**
   * One generator shared by all instances, used only by randomBytes.
   */
  static private SecureRandom random = new SecureRandom();

  public AesEngine() throws CipherException {
    try {
      ecbCipher = Cipher.getInstance("AES/ECB/NoPadding");
      cbcCipher = Cipher.getInstance("AES/CBC/NoPadding");
      cmac = new CmacEngine();
    } catch (NoSuchAlgorithmException e) {
      throw new CipherException("Error during Crypto Lib init",e);
    } catch (NoSuchPaddingException e) {
      throw new CipherException("Error during Crypto Lib init",e);
    } catch (Exception e) {
      // This broad catch also wraps any failure while building the CmacEngine.
      throw new CipherException("Error during Crypto Lib init",e);
    }
  }

  public void setKey(byte[] bKey) throws CipherException {
    // Only 128-bit keys pass; 24- or 32-byte keys are rejected here even though JCE AES would take
    // them.
    if (bKey.length != 16) {
      throw new CipherException("Wrong key length");
    }
    try {
      encKey = new SecretKeySpec(bKey, "AES");
    } catch (IllegalArgumentException e) {
      throw new CipherException("Wrong key" , e);
    } catch (Exception e) {
      throw new CipherException("Crypto Lib Error", e);
    }
  }

  /**
   * Encrypts each 16-byte block on its own under the current encryption key; for the single block
   * of the handshake this is one AES call.
   */
  public final byte[] encryptEcb(byte[] input) throws CipherException {
    byte[] bEncBytes = null;

    if (null == encKey) {
      throw new CipherException("No such key");
    }

    if (null == ecbCipher) {
      throw new CipherException("ECB Algorithm not ready");
    }
    try {
      // Throws before the cipher is touched when the input is empty or not block aligned, since
      // NoPadding ciphers need whole blocks.
      checkAlgorithm(CryptoAlgorithms.Algorithm.eAlgo_AES128, input.length);
      ecbCipher.init(Cipher.ENCRYPT_MODE, encKey);
      bEncBytes = ecbCipher.doFinal(input);
    } catch (InvalidKeyException e) {
      throw new CipherException("Invalid key",e);
    } catch (IllegalBlockSizeException e) {
      throw new CipherException("Wrong Block size", e);
    } catch (BadPaddingException e) {
      throw new CipherException("Wrong or missing padding", e);
    } catch (IllegalStateException e) {
      throw new CipherException("Wrong state, not initialized for encryption or decryption", e);
    } catch (Exception e) {
      throw new CipherException("Crypto Lib Error", e);
    }
    return bEncBytes;
  }

  /**
   * Decrypts whole blocks in CBC mode with the encryption key and the given start block; no
   * padding is removed, so output length equals input length.
   */
  public final byte[] decryptCbc(byte[] input, byte[] bIV) throws CipherException {
    byte[] bDecBytes = null;
    if (null == encKey) {
      throw new CipherException("No such key");
    }

    if (null == cbcCipher) {
      throw new CipherException("CBC Algorithm not ready");
    }
    try {
      checkAlgorithm(CryptoAlgorithms.Algorithm.eAlgo_AES128, input.length);
      // A new IvParameterSpec on each call means the start block passed in applies to this
      // operation alone.
      cbcCipher.init(Cipher.DECRYPT_MODE, encKey, new IvParameterSpec(bIV));
      bDecBytes = cbcCipher.doFinal(input);
    } catch (InvalidKeyException e) {
      throw new CipherException("Invalid key", e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new CipherException("Wrong IV", e);
    } catch (IllegalBlockSizeException e) {
      throw new CipherException("Wrong block size", e);
    } catch (BadPaddingException e) {
      throw new CipherException("Wrong or missing padding", e);
    } catch (Exception e) {
      throw new CipherException("Crypt Lib Error", e);
    }
    return bDecBytes;
  }

  public final byte[] encryptCbc(byte[] input, byte[] bIV) throws CipherException {
    byte[] bEncBytes = null;
    if (null == encKey) {
      throw new CipherException("No such key");
    }
    if (null == cbcCipher) {
      throw new CipherException("CBC Algorithm not ready");
    }
    try {
      checkAlgorithm(CryptoAlgorithms.Algorithm.eAlgo_AES128, input.length);
      cbcCipher.init(Cipher.ENCRYPT_MODE, encKey, new IvParameterSpec(bIV));
      bEncBytes = cbcCipher.doFinal(input);
    } catch (InvalidKeyException e) {
      throw new CipherException("Invalid key", e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new CipherException("Wrong IV", e);
    } catch (IllegalBlockSizeException e) {
      throw new CipherException("Wrong Block size", e);
    } catch (BadPaddingException e) {
      throw new CipherException("Wrong or missing padding", e);
    }
    return bEncBytes;
  }

  public void setCmacKey(byte[] bKey, byte[] bIV) throws CipherException {
    if (null == cmac) {
      throw new CipherException("CMAC engine not ready");
    }
    if (bKey.length != 16) {
      throw new CipherException("Wrong key length");
    }
    try {
      macKey = new SecretKeySpec(bKey, "AES");
      // A null start block is passed on as null, and CmacEngine then picks its own default start
      // value.
      if (bIV == null) {
        macIv = null;
      } else {
        macIv = new IvParameterSpec(bIV);
      }
      initMac(macKey,macIv);
    } catch (IllegalArgumentException | InvalidKeyException e) {
      throw new CipherException("Wrong key", e);
    } catch (Exception e) {
      throw new CipherException("Crypto Lib Error", e);
    }
  }

  private void initMac (SecretKeySpec key, IvParameterSpec iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
    cmac.init(key, iv);
  }

  public void cmacStart(byte[] data, int length, byte[] iv) throws CipherException {
    if (null == cmac) {
      throw new CipherException("CMAC engine not ready");
    }
    try {
      // Re-initializing on every start discards partial data from an earlier MAC and recomputes
      // the subkeys; the MAC key must already be set by setCmacKey.
      initMac(macKey, new IvParameterSpec(iv));
      cmacUpdate(data, length);
    } catch (Exception e) {
      throw new CipherException("Crypto Lib Error", e);
    }
  }
  
  public void cmacUpdate(byte[] data, int length) throws CipherException {
    if (null == cmac) {
      throw new CipherException("CMAC engine not ready");
    }
    try {
      // Copies only the first length bytes because the CMAC engine consumes its whole argument;
      // length 0 feeds an empty array, and a length beyond data throws and is wrapped.
      byte[] trimmed = new byte[length];
      if (length > 0) {
        System.arraycopy(data, 0, trimmed, 0, length);
      }
      cmac.update(trimmed);
    } catch (Exception e) {
      throw new CipherException("Crypto Lib Error", e);
    }
  }  
  
  public byte[] cmacFinish() throws CipherException {
    if (null == cmac) {
      throw new CipherException("CMAC engine not ready");
    }
    try {
      return cmac.finish();
    } catch (Exception e) {
      throw new CipherException("Crypto Lib Error", e);
    }
  }

  /**
   * Zero length is rejected; any other length returns that many bytes from the shared
   * SecureRandom.
   */
  public static byte[] randomBytes(int length) throws CipherException {
    if (length == 0) {
      throw new CipherException("Wrong length");
    }
    byte[] bBytes = new byte[length];
    try {
      random.nextBytes(bBytes);
    } catch (Exception e) {
      throw new CipherException("Error during random generator" , e);
    }
    return bBytes;
  }

  private boolean checkAlgorithm(CryptoAlgorithms.Algorithm algType, int length) throws CipherException {
    switch (algType) {
      case eAlgo_AES128: {
        // Masking with 0x0F keeps the remainder mod 16: 20 & 0x0F = 4 fails, 32 & 0x0F = 0 passes,
        // and 0 passes this test but fails the next one.
        if ((length & 0x0F) != 0) {
          throw new CipherException("Data is not block aligned");
        }
        if (length < 16) {
          throw new CipherException("Be at least as large as the minimum block size");
        }
        return true;
      }
      default: {
        throw new CipherException("Not supported Algorithm");
      }
    }
  }

  /**
   * XORs in2 into in1 in place and returns in1 itself, so callers see in1 changed (0x0F ^ 0xF0
   * gives 0xFF in a byte). Lengths that differ or are not 16 give an empty array and leave in1 as
   * it was.
   */
  static byte[] xorBlock(byte[] in1, byte[] in2) {
    byte[] result = null;
    // Block size are equal - just to be sure :)
    if (in1.length != in2.length) {
      result = new byte[0];
      return result;
    }
    // Only full 16 byte blocks
    if (in1.length != 16) {
      result = new byte[0];
      return result;
    }
    // Loop unroll - yeah
    in1[0] ^= in2[0];
    in1[1] ^= in2[1];
    in1[2] ^= in2[2];
    in1[3] ^= in2[3];
    in1[4] ^= in2[4];
    in1[5] ^= in2[5];
    in1[6] ^= in2[6];
    in1[7] ^= in2[7];
    in1[8] ^= in2[8];
    in1[9] ^= in2[9];
    in1[10] ^= in2[10];
    in1[11] ^= in2[11];
    in1[12] ^= in2[12];
    in1[13] ^= in2[13];
    in1[14] ^= in2[14];
    in1[15] ^= in2[15];
    return in1;
  }

  /**
   * Returns a new array of size bytes, all set to fill; size 0 gives an empty array.
   */
  static byte[] fillBytes(int size, byte fill) {
    byte[] returnValue = new byte[size];
    int i = 0;
    while (i < size) {
      returnValue[i] = fill;
      i++;
    }
    return returnValue;
  }
  
}
