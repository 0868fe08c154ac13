/*
 * Handles encrypted secure-channel requests (command code 9) once the connection is in one of the
 * three authenticated file states. The payload is decrypted with the context's service, the
 * request MAC is checked, and the first decrypted byte selects a sub-command. Sub-command 0
 * forwards data to the listener and returns a polled device message; 1 starts a tag-data buffer, 2
 * appends to it, and 3 appends a last piece and asks the listener to verify the whole buffer
 * against the selected file. Sub-commands 1, 2 and 3 must come in that order, and the context's
 * busy flag marks an open buffer. Each reply body is zero-padded to a multiple of 16 bytes,
 * encrypted, and followed by a response MAC.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.secureelement.CommandListener;
import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.CommandHandler.ReaderState;
import com.telmerex.mobile.sdk.control.ConnectionContext;

import java.io.ByteArrayOutputStream;

public class SecureCommandHandler extends CommandValidator {

   @SuppressWarnings("Duplicates")
   public byte[] handleSecureCommand(byte[] request, CommandListener commandListener, ConnectionContext context) throws ApduException {
      int offset = 0;
      byte status = (byte) 0x00;
      ByteArrayOutputStream response = new ByteArrayOutputStream(219);
      ByteArrayOutputStream responseBody;

      int requestSize = (request[offset++] & 0xFF);
      int minimumRequestSize = 25;
      int maximumRequestSize = 233;

      try {
         // Secure messages are accepted only after authentication; otherwise a completed
         // connection gets code -127 and any other state gets code 1.
         ReaderState fileState = context.getState();
         if (fileState == ReaderState.eLC_State_file_rw_authenticated ||
               fileState == ReaderState.eLC_State_file_ro_authenticated ||
               fileState == ReaderState.eLC_State_file_wo_authenticated) {

            if (context.getService() == null) {
               throw new ApduException((byte) 1);
            }

            // The size byte must lie between 25 and 233 and agree with the array length as
            // checkRangeAndLength judges it.
            checkRangeAndLength(minimumRequestSize, maximumRequestSize, requestSize, request.length);

            // The payload runs from byte 2 up to the last eight bytes, which stay in the request
            // for verifyMac; a 42-byte request gives a 32-byte payload.
            int reqPayloadLen = request.length - 10;
            byte[] payload = new byte[reqPayloadLen];
            System.arraycopy(request, 2, payload, 0, reqPayloadLen);

            // At least one 16-byte block is required before decryption.
            if (reqPayloadLen < 16) {
               throw new ApduException((byte) 1);
            }
            // Decryption happens before the MAC check, and the check runs on the original request
            // bytes, not on the decrypted payload.
            payload = context.getService().decrypt(payload);

            if (!verifyMac(context.getService(), request)) {
               throw new ApduException((byte) 1);
            }

            context.touch();

            offset = 0;
            byte deviceType = payload[offset++];
            responseBody = new ByteArrayOutputStream();
            int responseLength;
            switch (deviceType) {
               case 0: {
                  byte[] responseData;
                  // Byte 1 of the decrypted payload is an unsigned data length; 0 skips forwarding
                  // and only polls for a reply.
                  int dataLength = payload[offset++];
                  dataLength &= 0xFF;
                  if (dataLength > 0) {
                     // Lengths over 200 (233 minus 33) end with code 3.
                     if (dataLength > (maximumRequestSize - 33)) {
                        throw new ApduException((byte) 3);
                     }
                     checkPaddedLength(dataLength + 2, reqPayloadLen);
                     context.clearQueues();

                     byte[] commandData = new byte[dataLength];
                     System.arraycopy(payload, offset, commandData, 0, dataLength);

                     if (commandListener != null) {
                        commandListener.notifyResult(commandData, context.getDeviceType(), context.getUuid());
                     }
                  }

                  responseData = context.pollDeviceMessage();
                  responseLength = responseData.length;
                  // An empty device message is not an error: the reply still succeeds, but it
                  // carries status -128 (0x80) and a body of just the type and a zero length.
                  if (responseData.length == 0) {
                     status = (byte) -128;
                  }

                  responseBody.write(deviceType);
                  responseBody.write(responseLength);
                  responseBody.write(responseData);
                  responseLength += 2;
                  break;
               }

               case 1: {
                  // Busy is dropped while the buffer is reset and raised only after the first
                  // fragment is stored, so a fragment that fails to copy leaves busy false and
                  // sub-commands 2 and 3 are refused until a new start.
                  context.setBusy(false);

                  int fragmentLength = payload[offset++] & 0xFF;
                  // Fragments over 210 bytes (233 minus 23) end with code 3; a fragment longer
                  // than what is left of the payload fails in the copy and maps to code 1.
                  if (fragmentLength > (maximumRequestSize - 23)) {
                     throw new ApduException((byte) 3);
                  }
                  byte[] currentFragment = new byte[fragmentLength];
                  System.arraycopy(payload, offset, currentFragment, 0, fragmentLength);

                  context.clearTagBuffer();
                  context.appendTagData(currentFragment);
                  context.setBusy(true);

                  responseLength = 0;
                  responseBody.write(deviceType);
                  responseBody.write(responseLength);
                  responseBody.write(new byte[0]);
                  responseLength += 2;
                  break;
               }

               case 2: {
                  // Appending is allowed only while a buffer opened by sub-command 1 is still
                  // marked busy.
                  if (!context.isBusy()) {
                     throw new ApduException((byte) 1);
                  }

                  int fragmentLength = payload[offset++] & 0xFF;
                  if (fragmentLength > (maximumRequestSize - 23)) {
                     throw new ApduException((byte) 3);
                  }
                  byte[] fragment = new byte[fragmentLength];
                  System.arraycopy(payload, offset, fragment, 0, fragmentLength);

                  context.appendTagData(fragment);

                  responseLength = 0;
                  responseBody.write(deviceType);
                  responseBody.write(responseLength);
                  responseBody.write(new byte[0]);
                  responseLength += 2;
                  break;
               }

               case 3: {
                  if (!context.isBusy()) {
                     throw new ApduException((byte) 1);
                  }

                  int verifyLength = payload[offset++] & 0xFF;
                  if (verifyLength > (maximumRequestSize - 23)) {
                     throw new ApduException((byte) 3);
                  }
                  byte[] verifyData = new byte[verifyLength];
                  System.arraycopy(payload, offset, verifyData, 0, verifyLength);

                  context.appendTagData(verifyData);
                  byte[] tagData = context.getTagData();

                  if (commandListener != null) {
                     // The listener sees the whole buffer plus the file selected by an earlier
                     // info request; a false result, or no listener at all, ends with code 1 and
                     // leaves the buffer and busy flag as they were.
                     boolean verifyResult = commandListener.notifyVerify(tagData, context.getDeviceType(), context.peekOperation(), context.getUuid());
                     if (!verifyResult) {
                        throw new ApduException((byte) 1);
                     }
                  } else {
                     throw new ApduException((byte) 1);
                  }
                  context.setBusy(false);
                  context.clearTagBuffer();

                  responseLength = 0;
                  responseBody.write(deviceType);
                  responseBody.write(responseLength);
                  responseBody.write(new byte[0]);
                  responseLength += 2;
                  break;
               }

               default: {
                  throw new ApduException((byte) 3);
               }
            }

            // pad the body to a multiple of 16 bytes before encryption
            int p = responseBody.size();
            // Every case writes at least the type and length bytes, so the body is never empty and
            // always gets encrypted; a two-byte body gets 14 zeros to reach 16, and a case-0 body
            // of 22 bytes is padded to 32.
            if (p % 16 != 0) {
               int deficit = 16 - p % 16;

               for (int i = 0; i < deficit; i++) {
                  responseBody.write(0x00);
               }
            }

            byte[] responseBytes = responseBody.toByteArray();
            if (responseBody.size() > 0) {
               responseBytes = context.getService().encrypt(responseBytes);
            }

            // The length byte is the encrypted body plus 10, so a 16-byte body gives 26; the MAC
            // is computed over the frame written so far.
            response.write(responseBytes.length + 10);
            response.write(9);
            response.write(status);
            response.write(responseBytes);
            response.write(computeResponseMac(context.getService(), response));
         } else if (context.isCompleted()) {
            throw new ApduException((byte) -127);
         } else {
            throw new ApduException((byte) 1);
         }

         return response.toByteArray();
      } catch (Exception e) {
         byte errCode = 1;
         if (e instanceof ApduException) {
            ApduException ae = (ApduException) e;
            errCode = ae.getCode();
         }

         // The error frame is length 3, command 9, the error code, then a zero byte.
         response.write(3);
         response.write(9);
         response.write(errCode);
         response.write(0);
         ApduException ae = new ApduException((byte) 9, errCode, response.toByteArray());
         throw ae;
      }
   }
}
