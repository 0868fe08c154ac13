/*
 * Runs a challenge-response handshake and then a secured channel over one AesEngine.
 * createChallenge loads the caller's key and issues an encrypted random challenge. verifyResponse
 * checks the peer's answer, derives a MAC key and an encryption key from both challenges, and
 * moves to the authenticated state. After that, computeMac, encryptChained and decryptChained all
 * read and advance one shared chain block, so both sides must make the same calls in the same
 * order to stay in step. reset drops the keys, challenge and chain block and returns to the
 * unauthenticated state.
 */
package com.telmerex.mobile.sdk.command;

import java.nio.charset.Charset;
import java.util.Arrays;

import com.telmerex.mobile.sdk.crypto.AesEngine;
import com.telmerex.mobile.sdk.crypto.CipherException;
import com.telmerex.mobile.sdk.apdu.ApduException;

public class SecureSession {

  /** Session states */
  private enum SessionState { eCS_file_not_authenticated, eCS_file_challenge, eCS_file_authenticated }
  
  private byte[] challenge;
  private byte[] macKeyC;
  private byte[] macKeyE;
  /**
   * Fixed 16-byte CBC start value, used to decrypt the handshake answer and copied into the first
   * chain block after it.
   */
  private byte[] initVector = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
  /**
   * The two 16-byte labels are encrypted under the seed in deriveSessionKeys to give the MAC key
   * and the encryption key.
   */
  private byte[] labelKeyC = "INITVECTOR KEY4C".getBytes(Charset.forName("US-ASCII"));
  private byte[] labelKeyE = "INITVECTOR KEY4E".getBytes(Charset.forName("US-ASCII"));
  private SessionState state;
  /**
   * Rolling 16-byte value: set from initVector after a good handshake, then replaced by each full
   * MAC and by the last cipher block of every chained encryption or decryption.
   */
  private byte[] chainBlock;
  private AesEngine aes;
  
  public SecureSession() throws CipherException {
    this.aes = new AesEngine();
    this.state = SessionState.eCS_file_not_authenticated;
  }
  
  public void reset() {
    initVector = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
    this.state = SessionState.eCS_file_not_authenticated;
    this.macKeyC = null;
    this.macKeyE = null;
    this.challenge = null;
    this.chainBlock = null;
  }  
  
  /**
   * Create Challenge-Response
   * 
   * @param diversifiedKeyBytes AES key used to encrypt the challenge
   * @return Challenge-Response
   * @throws ApduException on a crypto error
   */
  public byte[] createChallenge(byte[] diversifiedKeyBytes) throws ApduException {
    byte[] challengeResponse = null;
    try {
      this.challenge = AesEngine.randomBytes(16);
      // The key stays loaded in aes, and verifyResponse decrypts the answer and encrypts the peer
      // challenge under it, so createChallenge must come first.
      aes.setKey(diversifiedKeyBytes);
      challengeResponse = aes.encryptEcb(challenge);
      state = SessionState.eCS_file_challenge;
    } catch (CipherException cryptoException) {
      throw new ApduException((byte) 1, cryptoException); // Crypto Exception
    }
    return challengeResponse;
  }

  /**
   * Verify Response
   * 
   * @param encRfChallengeRspBytes Encrypted RF challenge
   * @return Response
   * @throws ApduException on a wrong state, a challenge mismatch or a crypto error
   */
  public byte[] verifyResponse(byte[] encRfChallengeRspBytes)
    throws ApduException {
    if (state != SessionState.eCS_file_challenge) {
      throw new ApduException((byte) 1); // Wrong session state
    }

    // Leaves the challenge state before any check, so any failure below needs a fresh
    // createChallenge.
    state = SessionState.eCS_file_not_authenticated;
    byte[] decryptionBytes = null;
    try {
      decryptionBytes = aes.decryptCbc(encRfChallengeRspBytes, this.initVector);
    } catch (CipherException cryptoException) {
      throw new ApduException((byte) 1, cryptoException); // Crypto Exception
    }

    // The decrypted answer must hold at least 32 bytes: the peer's own challenge first, then an
    // echo of ours.
    byte[] rfChallengeBytes = new byte[16]; 
    System.arraycopy(decryptionBytes, 0, rfChallengeBytes, 0, 16);
    byte[] ecsChallengeBytes = new byte[16];  
    System.arraycopy(decryptionBytes, 16, ecsChallengeBytes, 0, 16);

    boolean responseChallengeValid = Arrays.equals(challenge,ecsChallengeBytes);
    if (!responseChallengeValid) {
      throw new ApduException((byte) -128); // Challenge mismatch
    }
    
    byte[] encRfChallengeBytes = null;
    try {
      // Encrypted before deriveSessionKeys, because that call replaces the diversified key in aes
      // with the seed.
      encRfChallengeBytes = aes.encryptEcb(rfChallengeBytes);
    } catch (CipherException cryptoException) {
      throw new ApduException((byte) 1, cryptoException); // Crypto Exception
    }
    deriveSessionKeys(rfChallengeBytes,ecsChallengeBytes);
    
    if (null != initVector) {
      this.chainBlock = initVector.clone();
    }
    try {
      // The MAC key goes to the CMAC side and the encryption key to the ECB/CBC side, so later MAC
      // and cipher calls use different keys.
      aes.setCmacKey(macKeyC, chainBlock);
      aes.setKey(macKeyE);
    } catch (CipherException cryptoException) {
      throw new ApduException((byte) 1, cryptoException); // Crypto Exception
    }
    
    state = SessionState.eCS_file_authenticated;
    return encRfChallengeBytes;
  }
  
  public byte[] computeMac(byte[] data, int length) throws ApduException {
    byte[] mac = null;
    try {
      // Each MAC restarts the CMAC from the current chain block, and the full 16-byte result
      // becomes the next chain block while only its first 8 bytes are returned.
      aes.cmacStart(data, length, chainBlock);
      mac = aes.cmacFinish();
      chainBlock = mac; // Update the chain block
    } catch (CipherException cryptoException) {
      throw new ApduException((byte) -128, cryptoException);
    }

    byte[] rcMac = new byte[8];
    System.arraycopy(mac,0,rcMac,0,8);
    return rcMac;
  }

  public byte[] decryptChained(byte[] buffer) throws ApduException {
    if (buffer.length < 16) {
      throw new ApduException((byte) 1); // wrong buffer size, missing init block
    }

    try {
      byte[] newChainBlock = new byte[16];
      // The last ciphertext block is saved before decrypting because it is the next CBC start
      // value; the chain moves only when decryption succeeds.
      System.arraycopy(buffer, buffer.length - 16, newChainBlock, 0, 16);
      byte[] chainBlock = this.chainBlock;
      byte[] result = aes.decryptCbc(buffer, chainBlock);
      this.chainBlock = newChainBlock;
      return result;
    } catch (Exception e) {
      throw new ApduException((byte) 1, e); // Crypto Exception
    }
  }
  
  public byte[] encryptChained(byte[] buffer) throws ApduException {

    try {
      byte[] chainBlock = this.chainBlock;
      byte[] encrypted = aes.encryptCbc(buffer, chainBlock);
      byte[] newChainBlock = new byte[16];
      // The last output block becomes the chain block, so the next chained call continues this CBC
      // stream.
      System.arraycopy(encrypted, encrypted.length - 16, newChainBlock, 0, 16);
      this.chainBlock = newChainBlock;
      return encrypted;
    } catch (Exception e) {
      throw new ApduException((byte) 1, e); // Crypto Exception
    }
  }

  private void deriveSessionKeys(byte[] challenge, byte[] response)
    throws ApduException {
    byte[] seedBytes = new byte[16];
    // The seed is the bytewise XOR of both challenges, e.g. 0x5A ^ 0x0F = 0x55, so both sides can
    // build it once the exchange is done.
    for (int i = 0; i < 16; i++) {
      seedBytes[i] = (byte) (challenge[i] ^ response[i]);
    }

    try {
      aes.setKey(seedBytes);
      macKeyC = aes.encryptEcb(labelKeyC);
      macKeyE = aes.encryptEcb(labelKeyE);
    } catch (CipherException ex) {
      throw new ApduException((byte) 1, ex);
    }
  }
  
}
