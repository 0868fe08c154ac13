package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.PluginSettings;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.filestore.FileAccessException;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Checks shared by channel commands; each failure raises ApduException with the code the command
 * reports.
 */
abstract class CommandValidator {

	void checkRangeAndLength(final int minVal, final int maxVal, final int val,
			final int totalLen) throws ApduException {
		if (val < minVal || val > maxVal) {
			throw new ApduException((byte) 2);
		}
		// Length byte counts the bytes after itself, so the whole array is one byte longer.
		if (val + 1 != totalLen) {
			throw new ApduException((byte) 2);
		}
	}

	void checkSequence(final int requested, final int current, final int max) throws ApduException {
		if (current != requested) {
			throw new ApduException((byte) 2);
		}
		// The requested block must also be the last one, e.g. max 3 accepts only current 2.
		if (current + 1 != max) {
			throw new ApduException((byte) 2);
		}
	}

	void checkEqual(final int expected, final int found) throws ApduException {
		if (expected != found) {
			throw new ApduException((byte) 3);
		}
	}

	/**
	 * Rounds the length up to a multiple of 16 and compares it with the requested length.
	 */
	void checkPaddedLength(final int totalLen, final int requestedLen) throws ApduException {
		int tempLen = totalLen;
		final int remainder = totalLen % 16;
		if (remainder > 0) {
			tempLen += (16 - remainder);
		}
		// E.g. 17 becomes 32, 32 stays 32 and 0 stays 0.
		this.checkEqual(tempLen, requestedLen);
	}

	void checkFileRange(final int requestedLen, final int requestedStart,
			final long fileLen) throws ApduException {
		if (requestedLen < 16 || requestedLen > 224) {
			throw new ApduException((byte) 3);
		}
		if (requestedStart < 0 || requestedStart % 16 != 0) {
			throw new ApduException((byte) 3);
		}
		if (requestedLen % 16 != 0) {
			throw new ApduException((byte) 3);
		}
		// E.g. start 32 and length 48 need a file of at least 80 bytes.
		if ((long) requestedStart + requestedLen > fileLen) {
			throw new ApduException((byte) 3);
		}
	}

	/**
	 * Compares the 8 byte MAC at the end of the input with the one computed over the rest.
	 */
	boolean verifyMac(final SecureChannel channel, final byte[] input)
			throws ApduException {
		final ByteBuffer dataBuf = ByteBuffer.wrap(input);
		final byte[] receivedMac = new byte[8];

		int endOfInput = input.length - 8;
		// At least one byte must precede the MAC, so input needs 9 or more bytes.
		if (endOfInput < 1) {
			return false;
		}

		/*
		 * Compute expected mac.
		 */
		if (channel != null) {
			// The MAC covers everything before it, the length byte included.
			final byte[] computedMac = channel.computeMac(input, endOfInput);
			dataBuf.position(endOfInput);
			dataBuf.get(receivedMac, 0, 8);

			return Arrays.equals(computedMac, receivedMac);
		}

		// A missing channel is an error, not a mismatch.
		throw new ApduException((byte) 1);
	}

	byte[] computeResponseMac(final SecureChannel channel, final ByteArrayOutputStream response)
			throws ApduException {
		if (channel != null) {
			// Advances the chain, so call it once after the whole response payload is written.
			return channel.computeMac(response.toByteArray(), response.size());
		}

		throw new ApduException((byte) 1);
	}

	/**
	 * Loads the target file, checks that it is accessible and that it supports the
	 * interface of the current connection.
	 *
	 * @param connection  current connection
	 * @param target      file to load
	 * @param rfManager   RfStateManager
	 * @param fileManager file store to load from
	 * @return the loaded file
	 * @throws ApduException file not found, not accessible or other error
	 */
	StoredFile resolveCardEntry(final ConnectionContext connection, final ShtFilename target,
			final RfStateManager rfManager, final FileObjectManager fileManager)
			throws ApduException {
		try {
			final StoredFile targetFile;
			try {
				targetFile = fileManager.loadFileCached(target, false);
			} catch (final FileAccessException e) {
				throw new ApduException((byte) -128);
			}

			if (!this.isAccessValid(targetFile, rfManager)) {
				throw new ApduException((byte) -128);
			}

			final RfInterfaces supportedIf = targetFile.getRfInterfaces();

			// check interface on which we currently are.
			if (connection.getDeviceType() == PluginInterfaceSource.BLE_PERIPHERAL) {
				if (!supportedIf.isBlePeripheral()) {
					throw new ApduException((byte) -128);
				}
			} else if (connection.getDeviceType() == PluginInterfaceSource.BLE_CENTRAL) {
				if (!supportedIf.isBleCentral()) {
					throw new ApduException((byte) -128);
				}
			} else if (connection.getDeviceType() == PluginInterfaceSource.HCE) {
				if (!supportedIf.isHceHardware()) {
					throw new ApduException((byte) -128);
				}
			} else {
				// Any other connection type is rejected with code 1.
				throw new ApduException((byte) 1);
			}

			return targetFile;

		} catch (final Exception e) {
			if (e instanceof ApduException) {
				// Rethrown with only its code.
				throw new ApduException(((ApduException) e).getCode());
			}

			throw new ApduException((byte) 1);
		}
	}

	/**
	 * Returns whether the entry of the file, or of its linked file if the IDs do not
	 * match, is readable.
	 *
	 * @param toCheck   Entry to check
	 * @param rfManager RfStateManager
	 * @return true if readable, false if no entry exists
	 * @throws ApduException
	 */
	boolean isAccessValid(final StoredFile toCheck, final RfStateManager rfManager)
			throws ApduException {
		try {
			final ShtFilename fileId;
			// When the IDs differ the linked file's entry decides access, and that link must
			// exist.
			if (!toCheck.isIdMatching()) {
				final ShtFilename linkId = toCheck.getLinkedFileId();

				if (linkId == null) {
					throw new ApduException((byte) 1);
				}

				fileId = linkId;
			} else {
				fileId = toCheck.getFileId();
			}

			final PluginSettings favProperty = rfManager.getEntry(fileId);
			if (favProperty == null) {
				return false;
			}

			return favProperty.isReadable();
		} catch (final Exception e) {
			if (e instanceof ApduException) {
				throw new ApduException(((ApduException) e).getCode());
			}

			throw new ApduException((byte) 1);
		}
	}

	ShtFilename resolvePeerKey(final ShtFilename shtFile, final RfStateManager rfManager)
			throws ApduException {
		final PluginSettings property;

		try {

			// Empty name picks any ready entry; empty file ID looks up by project ID.
			if (ByteUtils.isEmpty(shtFile.toBytes())) {
				property = rfManager.findReadyEntry();
				if (property == null) {
					throw new ApduException((byte) -128);
				}
				return property.getKey();
			}

			if (ByteUtils.isEmpty(shtFile.getFileId())) {
				property = rfManager.findEntryById(shtFile.getProjectId());
				if (property == null) {
					throw new ApduException((byte) -128);
				}
				return property.getKey();
			}
		} catch (final Exception e) {
			if (e instanceof ApduException) {
				throw new ApduException(((ApduException) e).getCode());
			}

			throw new ApduException((byte) 1);
		}

		// Reached when a file ID is given.
		return null;
	}

}
