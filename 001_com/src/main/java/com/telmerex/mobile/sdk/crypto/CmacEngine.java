package com.telmerex.mobile.sdk.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES-128 CMAC. init must run before update or doFinal. Each init starts a new MAC from the given
 * IV, or from a zero block if none is given.
 */
public final class CmacEngine {
  private Cipher cipher = null;
  private CmacState state = null; 
  private byte[] mac = null;

  // Initializes the CMAC state and derives the subkeys k1 and k2
  void init(Key key, AlgorithmParameterSpec algorithmParameterSpec)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    this.state = new CmacState();

    if (algorithmParameterSpec != null) {
      // A non-null IV replaces the zero start value, which lets successive MACs chain.
      mac = ((IvParameterSpec) algorithmParameterSpec).getIV();
    } else {
      mac = AesEngine.fillBytes(16, (byte) 0x00);
    }
    try {
      cipher = Cipher.getInstance("AES/ECB/NoPadding");
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidAlgorithmParameterException();
    } catch (NoSuchPaddingException e) {
      throw new InvalidAlgorithmParameterException();
    }
    cipher.init(Cipher.ENCRYPT_MODE, key);
    state.bufferLength = 0;

    // 0x87 is the reduction constant applied when doubling a 128-bit block shifts out a set top
    // bit.
    int const_Rb = 0x87;
    int lastByte = 15;
    
    // Encrypt the zero block
    Arrays.fill(state.k1, (byte) 0x00);
    try {
      state.k1 = cipher.doFinal(state.k1);
    } catch (RuntimeException runtimeException) {
      throw runtimeException; // rethrow
    } catch (Exception exception) {
      // fall back to a zero block
      state.k1 = AesEngine.fillBytes(16, (byte) 0x00);
    }
    // k1 is the encrypted zero block doubled: shift left one bit, and if the top bit was set, XOR
    // the last byte with 0x87. E.g. 0x80 followed by zeros gives zeros ending in 0x87.
    int msb = (state.k1[0] & 0x80);
    // Shift left by one bit
    for (int i = 0; i < lastByte; i++) {
      state.k1[i] <<= 1;
      if ((state.k1[i + 1] & 0x80) == 128) // carry the high bit of the next byte
      {
        state.k1[i] |= 0x01;
      }
    }
    // Unrolled the last loop
    state.k1[lastByte] <<= 1;
    if (msb > 0) {
      state.k1[lastByte] ^= const_Rb;
    }
    // k2 is k1 doubled the same way.
    state.k2 = Arrays.copyOf(state.k1, state.k1.length);
    msb = (state.k2[0] & 0x80);
    // Shift left by one bit
    for (int i = 0; i < lastByte; i++) {
      state.k2[i] <<= 1;
      if ((state.k2[i + 1] & 0x80) == 128) // carry the high bit of the next byte
      {
        state.k2[i] |= 0x01;
      }
    }
    // Unrolled the last loop
    state.k2[lastByte] <<= 1;
    if (msb > 0) {
      state.k2[lastByte] ^= const_Rb;
    }
  }

  // Update, can be called multiple times. 
  // Remark - this is not Crypto update, it updates a CMAC
  void update(byte[] data) {
    processBlocks(data, data.length);
  }

  // Finalize the MAC, no matter if CMAC has been updated or not
  byte[] doFinal() {
    if (mac == null) {
      throw new IllegalStateException("CMAC not initialized");
    }
    // A full last block is masked with k1. A partial or empty one gets 0x80 after its data and is
    // masked with k2; e.g. with 5 bytes buffered, 0x80 goes at index 5.
    if (state.bufferLength == 16) {
      mac = AesEngine.xorBlock(mac, state.buffer);
      mac = AesEngine.xorBlock(mac, state.k1);
    } else {
      int index = 0;
      while (index < state.bufferLength) {
        mac[index] ^= state.buffer[index];
        index++;
      }
      mac[index] ^= 0x80;
      mac = AesEngine.xorBlock(mac, state.k2);
    }
    try {
      mac = cipher.doFinal(mac);
    } catch (RuntimeException runtimeException) {
      throw runtimeException; // rethrow
    } catch (Exception exception) {
      throw new IllegalStateException(exception);
    }
    state.bufferLength = 0;           //Reset the input
    return mac;
  }

  // Feeds full blocks into the MAC and keeps the rest buffered
  private void processBlocks(byte[] data, int length) {
    int offset = 0;
    // throw remaining full blocks in cipher
    while (length + state.bufferLength > offset + 16) {
      System.arraycopy(data, offset, state.buffer, state.bufferLength, 16 - state.bufferLength);
      offset += 16 - state.bufferLength;
      state.bufferLength = 0;
      mac = AesEngine.xorBlock(mac, state.buffer);
      try {
        mac = cipher.doFinal(mac);
      } catch (RuntimeException runtimeException) {
        throw runtimeException; // rethrow
      } catch (Exception exception) {
        throw new IllegalStateException(exception);
      }
    }
    System.arraycopy(data, offset, state.buffer, state.bufferLength, length - offset);
    state.bufferLength += length - offset;
  }
}
