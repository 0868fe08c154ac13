/*
 * Handles a MAC-protected command that writes one block of data into the file named by the
 * connection's pending operation, then builds a MAC-protected reply. The request is checked in
 * this order: length byte, authenticated connection state, request MAC, file lookup and access
 * rights, then the block range. Only after those checks is the data written, between acquire and
 * release on the RF state manager. The request check and the reply MAC both go through the
 * connection's SecureChannel, and each of those calls advances its chaining value, so the reply
 * MAC depends on the request.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.CommandHandler.ReaderState;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.secureelement.CommandListener;
import com.telmerex.mobile.sdk.filestore.FileAccessException;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.io.ByteArrayOutputStream;

public class ReadFileCommand extends CommandValidator {

	public byte[] readFile(final byte[] input, final FileObjectManager fileManager,
			final RfStateManager rfStateManager, final CommandListener cl, final ConnectionContext ctx)
					throws ApduException {
		final ByteArrayOutputStream response = new ByteArrayOutputStream(10);
		// Byte 0 counts every byte after it. For example, 28 means 29 bytes in all: the length
		// byte, bytes 1 to 4 (address in 2 and 3, block length in 4), 16 data bytes and an 8-byte
		// MAC.
		final int inputLen = input[0] & 0xFF;

		try {
			checkRangeAndLength(28, 236, inputLen, input.length);

			final ReaderState state = ctx.getState();
			if (state != ReaderState.eLC_State_file_rw_authenticated
					&& state != ReaderState.eLC_State_file_wo_authenticated) {

				// A completed connection gets its own error code instead of the general
				// wrong-state code.
				if (ctx.isCompleted()) {
					throw new ApduException((byte) -126);
				}

				throw new ApduException((byte) 4);
			}

			if (!this.verifyMac(ctx.getService(), input)) {
				throw new ApduException((byte) -128);
			}

			ctx.touch();

			final ShtFilename target = ctx.peekOperation();
			if (target == null) {
				throw new ApduException((byte) -127);
			}

			final StoredFile file;
			try {
				file = fileManager.loadFileCached(target, false);
			} catch (final FileAccessException e) {
				throw new ApduException((byte) -127);
			}

			/*
			 * Check if the file has the proper attributes.
			 */
			if (!this.isAccessValid(file, rfStateManager)) {
				throw new ApduException((byte) -127);
			}

			final int readAddr = ((input[2] & 0xFF) << 8) | (input[3] & 0xFF);

			final int readLen = input[4] & 0xFF;

			this.checkFileRange(readLen, readAddr, file.getPhysicalDataSize());
			// Ties the block length to the request length, for example 28 - 12 = 16 data bytes, so
			// the copy below stays inside the input.
			this.checkEqual(readLen, inputLen - 12);

			final byte[] data = new byte[readLen];

			// the data follows the address and length bytes
			System.arraycopy(input, 5, data, 0, readLen);

			if (!rfStateManager.acquire()) {
				throw new ApduException((byte) 1);
			}

			fileManager.writeBlock(file, readAddr, data);

			if (cl != null) {
				cl.notifyTransferEnd(file.getFileId(), file.getLinkedFileId(), file.isIdMatching(), ctx.getDeviceType(),
						ctx.getUuid(), readAddr, readLen);
			}

			// Result
			response.write(0x0A);
			response.write(0x04);
			response.write(0x00);

			/*
			 * Add MAC to the response.
			 */
			byte[] mac = this.computeResponseMac(ctx.getService(), response);
			response.write(mac);
			rfStateManager.release();
			return response.toByteArray();
		} catch (final Exception e) {
			// Failures that are not ApduException are reported as code 1. The manager is released
			// on this path too, and the short error reply travels inside the thrown exception.
			byte code = 1;
			if (e instanceof ApduException) {
				code = ((ApduException) e).getCode();
			}

			rfStateManager.release();

			response.write(0x02);
			response.write(0x04); // L
			response.write(code);
			throw new ApduException((byte) 4, code, response.toByteArray());
		}
	}

}
