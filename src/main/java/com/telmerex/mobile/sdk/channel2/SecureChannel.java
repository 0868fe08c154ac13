/*
 * Runs a challenge-response handshake, then protects traffic with MACs and CBC encryption chained
 * through one shared value. createChallenge must come first: it encrypts a random 16-byte
 * challenge under the phone key and sets the state that verifyResponse requires. verifyResponse
 * checks the peer's echo of the challenge, derives session keys and seeds the chaining value from
 * the handshake IV. After that, computeMac, encrypt and decrypt each replace the chaining value,
 * so both ends must make the same calls in the same order. reset returns the object to its
 * unauthenticated start.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.crypto.AesCrypto;
import com.telmerex.mobile.sdk.crypto.CipherException;

import java.nio.charset.Charset;
import java.util.Arrays;

public class SecureChannel {

	private enum ChannelState {
		eCS_file_not_authenticated,
		eCS_file_challenge,
		eCS_file_authenticated
	}

	private byte[] handshakeIv = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
	private byte[] keyLabelC = "INITVECTOR KEY4C".getBytes(Charset.forName("US-ASCII"));
	private byte[] keyLabelE = "INITVECTOR KEY4E".getBytes(Charset.forName("US-ASCII"));

	private AesCrypto cipher;
	private ChannelState state;
	private byte[] challenge;
	private byte[] chainIv;

	public SecureChannel() throws CipherException {
		this.cipher = new AesCrypto();
		this.state = ChannelState.eCS_file_not_authenticated;
	}

	public void reset() {
		this.handshakeIv = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
		this.state = ChannelState.eCS_file_not_authenticated;
		if (this.challenge != null) {
			Arrays.fill(this.challenge, (byte) 0);
		}
		if (this.chainIv != null) {
			Arrays.fill(this.chainIv, (byte) 0);
		}
		this.cipher.clearSessionKeys();
	}

	public byte[] createChallenge(final byte[] phoneKey) throws ApduException {
		try {
			this.challenge = AesCrypto.randomBytes(16);
			this.cipher.setEcbKey(phoneKey);
			final byte[] response = this.cipher.encryptEcb(this.challenge);
			this.state = ChannelState.eCS_file_challenge;
			return response;
		} catch (final CipherException e) {
			throw new ApduException((byte) 1, e);
		}
	}

	public byte[] verifyResponse(final byte[] encryptedResponse) throws ApduException {
		if (this.state != ChannelState.eCS_file_challenge) {
			throw new ApduException((byte) 1);
		}
		// Dropping the state before any check means a failed or rejected response needs a new
		// challenge.
		this.state = ChannelState.eCS_file_not_authenticated;

		final byte[] plain;
		try {
			plain = this.cipher.decryptCbc(encryptedResponse, this.handshakeIv);
		} catch (final CipherException e) {
			throw new ApduException((byte) 1, e);
		}

		// The decrypted data holds the peer's 16-byte key in the first half and the echoed
		// challenge in the second half.
		final byte[] challengeKey = new byte[16];
		System.arraycopy(plain, 0, challengeKey, 0, 16);

		final byte[] tempChallenge = new byte[16];
		System.arraycopy(plain, 16, tempChallenge, 0, 16);

		if (!Arrays.equals(this.challenge, tempChallenge)) {
			throw new ApduException((byte) -128);
		}

		final byte[] response;
		try {
			// Runs before generateSessionKeys and applySessionKey.
			response = this.cipher.encryptEcb(challengeKey);
		} catch (final CipherException e) {
			throw new ApduException((byte) 1, e);
		}

		try {
			this.cipher.generateSessionKeys(challengeKey, tempChallenge, this.keyLabelC, this.keyLabelE);
		} catch (final CipherException e) {
			throw new ApduException((byte) 1, e);
		}

		if (this.handshakeIv != null) {
			// Copying keeps later chaining updates from changing the handshake IV array.
			this.chainIv = this.handshakeIv.clone();
		}

		try {
			this.cipher.applySessionKey(this.chainIv);
		} catch (final CipherException e) {
			throw new ApduException((byte) 1, e);
		}

		this.state = ChannelState.eCS_file_authenticated;

		return response;
	}

	public byte[] computeMac(final byte[] input, final int inputLen) throws ApduException {
		final byte[] mac;
		try {
			this.cipher.cmacUpdateWithIv(input, inputLen, this.chainIv);
			mac = this.cipher.cmacFinish();
			// The full CMAC becomes the next chaining value, but callers get only its first 8
			// bytes, which is what verifyMac compares.
			this.chainIv = mac;
		} catch (final CipherException e) {
			throw new ApduException((byte) -128, e);
		}
		final byte[] shortMac = new byte[8];
		System.arraycopy(mac, 0, shortMac, 0, 8);
		return shortMac;
	}

	public byte[] decrypt(final byte[] data) throws ApduException {
		if (data.length >= 16) {
			try {
				final byte[] nextIv = new byte[16];
				// The last ciphertext block is saved before decrypting and becomes the next IV, as
				// in CBC chaining; input shorter than 16 bytes is refused.
				System.arraycopy(data, data.length - 16, nextIv, 0, 16);
				final byte[] temp = this.cipher.decryptCbc(data, this.chainIv);
				this.chainIv = nextIv;

				return temp;
			} catch (final Exception e) {
				throw new ApduException((byte) 1, e);
			}
		}

		throw new ApduException((byte) 1);
	}

	public byte[] encrypt(final byte[] data) throws ApduException {
		try {
			byte[] temp = this.cipher.encryptCbc(data, this.chainIv);
			final byte[] nextIv = new byte[16];
			// The last block of the new ciphertext likewise becomes the IV for the next call.
			System.arraycopy(temp, temp.length - 16, nextIv, 0, 16);
			this.chainIv = nextIv;
			return temp;
		} catch (final Exception e) {
			throw new ApduException((byte) 1, e);
		}
	}

}
