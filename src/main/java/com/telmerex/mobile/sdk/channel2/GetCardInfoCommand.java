/*
 * Answers a card-info request (command code 11) for one stored file. The 16-byte file id in the
 * request is mapped to a peer id when one exists, resolved to a stored file, marked as the
 * selected file in the connection context, and described in a fixed 17-byte entry. Other commands
 * in this package read that selection back through peekOperation, so this request or a file-info
 * request has to come first. Every failure, whatever its cause, is rethrown as an ApduException
 * that carries the error frame.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.CommandHandler.ReaderState;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;

import java.io.ByteArrayOutputStream;

public class GetCardInfoCommand extends CommandValidator {

   @SuppressWarnings("Duplicates")
   public byte[] getCardInfo(byte[] request, FileObjectManager fileManager, RfStateManager rfStateManager, ConnectionContext context) throws ApduException {
      byte status = (byte) 0x00;
      // The first byte is the declared request size; checkSequence compares it against 17 and
      // against the real array length before any bytes are copied.
      int requestSize = request[0] & 0xFF;
      int requestSizeCheck = 17;
      ByteArrayOutputStream response = new ByteArrayOutputStream(16);

      byte[] requestFileData = new byte[16];

      ShtFilename fileId;
      try {
         checkSequence(requestSizeCheck, requestSize, request.length);

         context.touch();

         // Bytes 2 to 17 hold the file id; a request shorter than 18 bytes fails here with an
         // index exception, which the catch turns into error code 1.
         System.arraycopy(request, 2, requestFileData, 0, 16);
         fileId = new ShtFilename(requestFileData);

         ShtFilename peerFileId = resolvePeerKey(fileId, rfStateManager);
         if (peerFileId != null) {
            fileId = peerFileId;
         }

         StoredFile file = resolveCardEntry(context, fileId, rfStateManager, fileManager);
         // The stored file's own id replaces the requested one, so the response and the pushed
         // operation both use the resolved id.
         fileId = file.getFileId();
         byte fileType = file.getFileType();
         context.setState(ReaderState.eLC_State_file_selected);
         context.pushOperation(fileId);

         long physicalSize = file.getFileSize();
         byte[] keyDeriveInfo = file.getKeyDeriveInfo();
         byte[] cardInfoTlvEntry = new byte[17];
         byte[] ecdhHashRo = file.getKeyK2ROHash();
         byte[] ecdhHashRw = file.getKeyK2RWHash();
         byte[] ecdhHashWo = file.getKeyK2WOHash();
         byte[] ecdhHashE = file.getKeyK2EHash();

         // Entry layout: key-derive info from byte 0, two bytes of each of the four key hashes at
         // 4, 6, 8 and 10, the size big-endian in 12 to 15, and the file type at 16.
         System.arraycopy(keyDeriveInfo, 0, cardInfoTlvEntry, 0, keyDeriveInfo.length);
         System.arraycopy(ecdhHashRo, 0, cardInfoTlvEntry, 4, 2);
         System.arraycopy(ecdhHashRw, 0, cardInfoTlvEntry, 6, 2);
         System.arraycopy(ecdhHashWo, 0, cardInfoTlvEntry, 8, 2);
         System.arraycopy(ecdhHashE, 0, cardInfoTlvEntry, 10, 2);
         // Only the low 32 bits of the size are kept; a size of 70000 (0x00011170) is sent as 00
         // 01 11 70.
         cardInfoTlvEntry[12] = (byte) ((physicalSize >> 24) & 0xFF);
         cardInfoTlvEntry[13] = (byte) ((physicalSize >> 16) & 0xFF);
         cardInfoTlvEntry[14] = (byte) ((physicalSize >> 8) & 0xFF);
         cardInfoTlvEntry[15] = (byte) ((physicalSize) & 0xFF);
         cardInfoTlvEntry[16] = fileType;

         byte[] fileIdBytes = fileId.toBytes();

         // The length byte counts everything after itself: command byte, status, the 17-byte entry
         // and the id, so a 16-byte id gives 35.
         response.write((byte) (fileIdBytes.length + 19));
         response.write(11);
         response.write(status);
         response.write(cardInfoTlvEntry);
         response.write(fileIdBytes);

         return response.toByteArray();
      } catch (Exception e) {
         // Any exception that is not an ApduException, such as an index or I/O error, is reported
         // as code 1.
         byte errCode = 1;
         if (e instanceof ApduException) {
            ApduException ae = (ApduException) e;
            errCode = ae.getCode();
         }

         // The error frame is length 2, command 11, then the error code.
         response.write(2);
         response.write(11);
         response.write(errCode);
         ApduException ae = new ApduException((byte) 11, errCode, response.toByteArray());
         throw ae;
      }
   }
}
