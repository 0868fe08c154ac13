package com.telmerex.mobile.sdk.command;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import com.telmerex.mobile.sdk.filestore.FileAccessException;
import com.telmerex.mobile.sdk.storage.ReaderConfig;
import com.telmerex.mobile.sdk.storage.CardFile;
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.model3.RfInterfaces;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.plugintypes.FileBinding;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;
import com.telmerex.mobile.sdk.apdu.ApduException;

/**
 * Static validation helpers for channel frames. Failures raise ApduException with code 2 for
 * sequence and frame errors, 3 for length and range errors, and 1 or -128 otherwise.
 */
class ChannelChecks {


  /**
   * The old counter must lie in [nCnt, nCntMax] and the new one must be exactly old + 1. E.g.
   * nCnt=5, nCntMax=9, old=9, new=10 passes; old=10 fails.
   */
  static void checkSequence(int nCnt, int nCntMax, int nCntOld, int nCntNew)
    throws ApduException {
    // the old counter must lie within [nCnt, nCntMax]
    if (!((nCntOld >= nCnt) && (nCntOld <= nCntMax))) {
      throw new ApduException((byte) 2);
    }

    if ((nCntOld + 1) != nCntNew) {
      throw new ApduException((byte) 2);
    }
  }


  /**
   * The chaining index must match the expected one and advance by exactly one, so duplicate or
   * skipped frames are rejected.
   */
  static void checkFrame(int nChaining, int nChainingOld, int nChainingNew)
    throws ApduException {
    if (nChaining != nChainingOld) {
      throw new ApduException((byte) 2);
    }
    if ((nChainingOld + 1) != nChainingNew) {
      throw new ApduException((byte) 2);
    }
  }

  static void checkEquals(int nExpected, int nGiven) throws ApduException {
    if (nExpected != nGiven) {
      throw new ApduException((byte) 3);
    }
  }
  
  /**
   * The expected length is rounded up to a multiple of 16 before comparing: 17 becomes 32, 32
   * stays 32, 0 stays 0.
   */
  static void checkPaddedLength(int nExpected, int nGiven) throws ApduException {
    if (nExpected % 16 > 0) {
      nExpected += 16 - nExpected % 16;
    }
    checkEquals(nExpected, nGiven);
  }

  /**
   * Requires a block of 16..224 bytes, with offset and length both multiples of 16, ending within
   * the chunk. E.g. offset 32, length 48, chunk 80 passes.
   */
  static void checkRange(int nBufferLen, int nOffset, long nChunkSize) throws ApduException {
    if (nBufferLen  < 16 || nBufferLen > 0xE0) {
      throw new ApduException((byte) 3); // buffer size out of bounds (16..224)
    }
    if (nOffset < 0 || nOffset % 16 != 0) {
      throw new ApduException((byte) 3); // offset is not a multiple of 16
    }
    if (nBufferLen % 16 != 0) {
      throw new ApduException((byte) 3); // block length is not a multiple of 16
    }
    if ((long) nOffset + nBufferLen > nChunkSize) {
      throw new ApduException((byte) 3); // offset + block length exceeds the size
    }
  }

  /**
   * The last 8 bytes are the MAC over everything before them. Data of 8 bytes or fewer returns
   * false before the session is checked.
   */
  static boolean verifyMac(SecureSession session, byte[] data) throws ApduException {
    ByteBuffer inBuffer = ByteBuffer.wrap(data);
    byte[] macBytes = new byte[8];
    int macDataLength = data.length - macBytes.length;

    if (macDataLength < 1) {
      return false;
    }
    if (null == session) {
      throw new ApduException((byte) 1);
    }

    // This advances the session chain even if the comparison fails, so each received message must
    // be verified exactly once, in order.
    byte[] computedMac = session.computeMac(data, macDataLength);

    inBuffer.position(macDataLength);
    inBuffer.get(macBytes, 0, macBytes.length);
    return Arrays.equals(computedMac, macBytes);
  }

  static byte[] macStream(SecureSession session, ByteArrayOutputStream bos)
    throws ApduException {
    if (null == session) {
      throw new ApduException((byte) 1);
    }
    // The MAC covers the whole stream content and advances the chain as well.
    return session.computeMac(bos.toByteArray(), bos.size());
  }
  
  /**
   * Resolves the fid: fully blank means the active binding, a blank file part means a lookup by
   * project id, otherwise the fid is used as given. The entry must then pass isAccessAllowed and enable
   * the channel's transport; any other transport gives code 1.
   */
  static CardFile selectCard(Channel channel, FileId fid, Session session, ReaderConfig config) throws ApduException {
    try {
      // Directory search: resolve the fid, look up the card file and check it
      // against the bindings of the session and the transport of the channel.
      if (ByteUtils.isEmpty(fid.toBytes())) {
        // case #1 - default state, the active binding must be selected:
        FileBinding active = session.getActiveBinding();
        if (active == null) {
          throw new ApduException((byte) -128);
        } else {
          fid = active.getFileId();
        }
      } else if (ByteUtils.isEmpty(fid.getFileId())) {
        // case #2 - shortcut, find the binding by project id:
        FileBinding binding = session.findBindingById(fid.getProjectId());
        if (binding == null) {
          throw new ApduException((byte) -128);
        } else {
          fid = binding.getFileId();
        }
      }

      // case #3 - find the card file based on fid and return it, otherwise throw exception!
      CardFile cardFile = null;
      try {
        cardFile = config.findFile(fid, false);
      } catch (FileAccessException e) {
        throw new ApduException((byte) -128);
      }
      if (!isAccessAllowed(cardFile, session)) {
        throw new ApduException((byte) -128);
      }
      RfInterfaces rfi = cardFile.getRfInterfaces();
      if (channel.getTransport() == PluginInterfaceSource.BLE) {
        if (!rfi.getBleEnabled()) {
          throw new ApduException((byte) -128);
        }
      } else if (channel.getTransport() == PluginInterfaceSource.HCE) {
        if (!rfi.getHceEnabled()) {
          throw new ApduException((byte) -128);
        }
      } else {
        throw new ApduException((byte) 1);
      }      
      return cardFile;
      
    } catch (Exception e) {
      // Every failure is rethrown as a new exception that keeps only the code; the cause is not
      // attached.
      if (e instanceof ApduException) {
        throw new ApduException(((ApduException)e).getCode());
      } else {
        throw new ApduException((byte) 1);
      }
    }
  }    
       
  /**
   * Entries that are not file-bound use the override fid, and having neither gives code 1. Returns
   * true only if a binding exists and allows access.
   */
  static boolean isAccessAllowed(CardFile entry, Session session) throws ApduException {
    try {
      // non-file bound entries carry an override file id
      FileId fid = null;
      if (!entry.isAuthorized()) {
        fid = entry.getLinkedFileId();
        if (fid == null) {
          // entry is neither file-bound nor has override, not usable!
          throw new ApduException((byte) 1);
        }
      } else {
        fid = entry.getFileId();
      }

      FileBinding binding = session.getBinding(fid);
      if (binding == null) {
        // could not find such a binding for the provided fid
        return false;
      } else {
        // found binding, result depends on its access state
        return binding.isAccessAllowed();
      }
    } catch (Exception e) {
      if (e instanceof ApduException) {
        throw new ApduException(((ApduException)e).getCode());
      } else {
        throw new ApduException((byte) 1);
      }
    }
  }
  
}
