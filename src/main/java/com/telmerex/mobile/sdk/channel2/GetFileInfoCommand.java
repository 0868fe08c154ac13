/*
 * Answers a file-info request (command code 6). Like the card-info request, it resolves the
 * requested 16-byte id to a stored file, possibly through a peer id, and pushes that file as the
 * selected operation. It returns the description as a TLV whose tag and size width depend on
 * whether the file is small. Tag 1 carries a 15-byte entry with a 16-bit size, and tag 2 carries a
 * 17-byte entry with a 32-bit size. Other commands in this package read the pushed file back
 * through peekOperation.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.CommandHandler.ReaderState;
import com.telmerex.mobile.sdk.apdu.TlvParser;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;

import java.io.ByteArrayOutputStream;

public class GetFileInfoCommand extends CommandValidator {

   @SuppressWarnings("Duplicates")
   public byte[] getFileInfo(byte[] request, FileObjectManager fileManager, RfStateManager rfStateManager, ConnectionContext context) throws ApduException {
      byte status = (byte) 0x00;
      int requestSize = request[0] & 0xFF;
      int requestSizeCheck = 17;
      ByteArrayOutputStream response = new ByteArrayOutputStream(16);

      byte[] requestFileData = new byte[16];

      ShtFilename fileId;
      try {
         checkSequence(requestSizeCheck, requestSize, request.length);

         context.touch();

         System.arraycopy(request, 2, requestFileData, 0, 16);
         fileId = new ShtFilename(requestFileData);

         ShtFilename peerFileId = resolvePeerKey(fileId, rfStateManager);
         if (peerFileId != null) {
            fileId = peerFileId;
         }

         StoredFile file = resolveCardEntry(context, fileId, rfStateManager, fileManager);
         fileId = file.getFileId();
         byte fileType = file.getFileType();
         // A file reached through a peer id is described only when its type is not above 2;
         // otherwise the request ends with code 1 before the context state changes.
         if (peerFileId != null && fileType > 2) {
            throw new ApduException((byte) 1);
         }
         context.setState(ReaderState.eLC_State_file_selected);
         context.pushOperation(fileId);

         boolean isSmallFile = file.isSmallFile();
         long physicalSize = file.getFileSize();
         byte[] keyDeriveInfo = file.getKeyDeriveInfo();
         byte[] gapHash = new byte[15];
         byte[] gaeHash = new byte[17];
         byte[] ecdhHashRo = file.getKeyK2ROHash();
         byte[] ecdhHashRw = file.getKeyK2RWHash();
         byte[] ecdhHashWo = file.getKeyK2WOHash();
         byte[] ecdhHashE = file.getKeyK2EHash();

         byte[] fileInfo;
         // Both entries share the first 12 bytes (derive info, then two bytes of each key hash at
         // 4, 6, 8 and 10) and end with the file type; they differ only in the width of the size
         // field.
         if (isSmallFile) {
            System.arraycopy(keyDeriveInfo, 0, gapHash, 0, keyDeriveInfo.length);
            System.arraycopy(ecdhHashRo, 0, gapHash, 4, 2);
            System.arraycopy(ecdhHashRw, 0, gapHash, 6, 2);
            System.arraycopy(ecdhHashWo, 0, gapHash, 8, 2);
            System.arraycopy(ecdhHashE, 0, gapHash, 10, 2);
            // Small files keep only the low 16 bits of the size: 0x1234 is sent as 12 34, and
            // 0x12345 would be sent as 23 45.
            gapHash[12] = (byte) ((physicalSize >> 8) & 0xFF);
            gapHash[13] = (byte) ((physicalSize) & 0xFF);
            gapHash[14] = fileType;

            fileInfo = TlvParser.encodeTlv(1, gapHash);
         } else {
            System.arraycopy(keyDeriveInfo, 0, gaeHash, 0, keyDeriveInfo.length);
            System.arraycopy(ecdhHashRo, 0, gaeHash, 4, 2);
            System.arraycopy(ecdhHashRw, 0, gaeHash, 6, 2);
            System.arraycopy(ecdhHashWo, 0, gaeHash, 8, 2);
            System.arraycopy(ecdhHashE, 0, gaeHash, 10, 2);
            // Large files send the size as four big-endian bytes, so 70000 is sent as 00 01 11 70.
            gaeHash[12] = (byte) ((physicalSize >> 24) & 0xFF);
            gaeHash[13] = (byte) ((physicalSize >> 16) & 0xFF);
            gaeHash[14] = (byte) ((physicalSize >> 8) & 0xFF);
            gaeHash[15] = (byte) ((physicalSize) & 0xFF);
            gaeHash[16] = fileType;

            fileInfo = TlvParser.encodeTlv(2, gaeHash);
         }

         // The length byte covers the command byte, the status byte and the whole encoded TLV.
         response.write((byte) (fileInfo.length + 2));
         response.write(6);
         response.write(status);
         response.write(fileInfo);

         return response.toByteArray();
      } catch (Exception e) {
         byte errCode = 1;
         if (e instanceof ApduException) {
            ApduException ae = (ApduException) e;
            errCode = ae.getCode();
         }

         // The error frame is length 2, command 6, then the error code; non-APDU exceptions map to
         // code 1.
         response.write(2);
         response.write(6);
         response.write(errCode);
         ApduException ae = new ApduException((byte) 6, errCode, response.toByteArray());
         throw ae;
      }
   }
}
