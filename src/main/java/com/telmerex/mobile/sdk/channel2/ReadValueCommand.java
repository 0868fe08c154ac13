/*
 * Answers a value-read request (command code 2) for a small file of type 0 or 1. It resolves the
 * 16-byte id the same way as the info requests and pushes the file as the selected operation. It
 * then returns two TLVs: the key-derive info under tag 0 and the file size, cut to 16 bits, as a
 * word under tag 1.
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

public class ReadValueCommand extends CommandValidator {

   @SuppressWarnings("Duplicates")
   public byte[] readValue(byte[] request, FileObjectManager fileManager, RfStateManager rfStateManager, ConnectionContext context) throws ApduException {
      byte status = (byte) 0x00;
      int requestSize = request[0] & 0xFF;
      int requestSizeCheck = 17;
      ByteArrayOutputStream response = new ByteArrayOutputStream(16);

      byte[] requestFileData = new byte[16];

      ShtFilename fileId;
      try {
         checkSequence(requestSizeCheck, requestSize, request.length);

         System.arraycopy(request, 2, requestFileData, 0, 16);
         fileId = new ShtFilename(requestFileData);

         ShtFilename peerFileId = resolvePeerKey(fileId, rfStateManager);
         if (peerFileId != null) {
            fileId = peerFileId;
         }

         StoredFile file = resolveCardEntry(context, fileId, rfStateManager, fileManager);
         fileId = file.getFileId();
         byte fileType = file.getFileType();
         // The type check comes before touch, so a rejected type leaves the context's activity
         // time and selection unchanged.
         if (fileType != 0 && fileType != 1) {
            throw new ApduException((byte) 1);
         }

         context.touch();
         context.setState(ReaderState.eLC_State_file_selected);
         context.pushOperation(fileId);

         // The selection has already been pushed at this point, so a large file stays selected
         // even though this request fails with code 1.
         boolean isSmallFile = file.isSmallFile();
         if (!isSmallFile) {
            throw new ApduException((byte) 1);
         }

         int tagIndex = 0;
         long fileSize = file.getFileSize();
         // Only the low 16 bits are reported; a size of 0x12345 yields 0x2345.
         fileSize &= 0xFFFF;

         byte[] keyDeriveInfo = file.getKeyDeriveInfo();
         byte[] listLengthTlv = TlvParser.encodeTlv(tagIndex, keyDeriveInfo);
         ++tagIndex;

         byte[] valueTlv = TlvParser.encodeTlvWord(tagIndex, (int) fileSize);

         // The length byte counts the command byte, the status byte and both TLVs.
         response.write((byte) (listLengthTlv.length + 2 + valueTlv.length));
         response.write(2);
         response.write(status);
         response.write(listLengthTlv);
         response.write(valueTlv);

         return response.toByteArray();
      } catch (Exception e) {
         byte errCode = 1;
         if (e instanceof ApduException) {
            ApduException ae = (ApduException) e;
            errCode = ae.getCode();
         }

         // The error frame is length 2, command 2, then the error code.
         response.write(2);
         response.write(2);
         response.write(errCode);
         ApduException ae = new ApduException((byte) 2, errCode, response.toByteArray());
         throw ae;
      }
   }
}
