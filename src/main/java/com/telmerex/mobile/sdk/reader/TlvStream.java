/*
 * Reads and builds TLV entries that have a one-byte tag and a one-byte length. load copies a byte
 * array into a big-endian direct buffer, and findTlv scans it from the start, entry by entry
 * through readTlv, until a tag matches. The static encoders write entries in the same layout.
 */
package com.telmerex.mobile.sdk.reader;

import com.telmerex.mobile.sdk.apdu.Tlv;
import com.telmerex.mobile.sdk.apdu.TlvException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TlvStream {
	private ByteBuffer buffer = null;

	public TlvStream() {

	}

	public void load(byte[] stream) throws TlvException {
		if (stream == null) {
			throw new TlvException("Stream is not valid");
		}
		this.buffer = ByteBuffer.allocateDirect(stream.length);
		this.buffer.order(ByteOrder.BIG_ENDIAN);
		this.buffer.put(stream);
	}

	/**
	 * Each search rewinds first, so a lookup does not depend on earlier ones. When no entry has
	 * the tag, the scan runs past the end, and readTlv's underflow is thrown as TlvException.
	 */
	public Tlv findTlv(int nextTag) throws TlvException {
		if (this.buffer == null) {
			throw new TlvException("TlvStream not initialized.");
		}
		this.buffer.rewind();
		Tlv entry = readTlv();
		while (entry.getTag() != nextTag) {
			entry = readTlv();
		}
		return entry;
	}

	public static byte[] encodeTlv(int tag, byte[] data) {
		byte[] tlvEntry = new byte[data.length + 2];
		tlvEntry[0] = (byte) (tag & 0xff);
		tlvEntry[1] = (byte) (data.length & 0xff);
		System.arraycopy(data, 0, tlvEntry, 2, data.length);
		return tlvEntry;
	}

	/**
	 * Example: encodeShortTlv(0x10, 0x1234) gives {0x10, 0x02, 0x12, 0x34}, with the high byte of
	 * the value first.
	 */
	public static byte[] encodeShortTlv(int tag, int data) {
		byte[] tlvEntry = new byte[4];
		tlvEntry[0] = (byte) (tag & 0xff);
		tlvEntry[1] = (byte) (2 & 0xff);
		tlvEntry[2] = (byte) ((data >> 8) & 0xff);
		tlvEntry[3] = (byte) (data & 0xff);
		return tlvEntry;
	}

	private Tlv readTlv() throws TlvException {
		int entryTag = 0;
		int entryLength = 0;
		byte[] entryData = null;

		try {
			entryTag = this.buffer.get() & 0xff;
			entryLength = this.buffer.get() & 0xff;
			entryData = new byte[entryLength];
			// A length byte larger than the bytes left also underflows here and is thrown as
			// TlvException.
			this.buffer.get(entryData, 0, entryLength);
		} catch (BufferUnderflowException exc) {
			throw new TlvException(exc);
		}

		return new Tlv(entryTag, entryData);
	}
}
