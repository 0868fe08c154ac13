/*
 * Answers NFC reader commands as a host card emulation service and passes their content to the
 * NfcHceExchange service it binds in onCreate. Until onServiceConnected stores the binder,
 * registers responseListener and sets connected, every command gets the failure status. A SELECT
 * (0xA4) command records a session id and flags from its body, opens a transaction id and forwards
 * the whole command. A 0xC2 data command forwards its payload under that transaction and leaves
 * the reply pending until the library calls processReply, which reaches onApduResponse.
 * onDeactivated ends the transaction.
 */
package com.telmerex.mobile.sdk.services.nfc.hce;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.hce.HceExchangeService;
import com.telmerex.mobile.sdk.hce.IHceApduHandlerCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class NfcHceHandler extends HostApduService
{
  @Override public void onCreate ()
  {
    Intent service = new Intent (this, NfcHceExchange.class);

    getApplicationContext ().bindService (service, this.serviceConnection, Context.BIND_AUTO_CREATE);

    startService (service);
  }

  @Override public void onDestroy ()
  {
    if (this.serviceConnection != null)
      getApplicationContext ().unbindService (this.serviceConnection);
  }

  @Override
  public byte[] processCommandApdu (byte[] bytes, Bundle bundle)
  {
    if (!this.connected)
      return STATUS_FAILED.clone ();

    // Commands shorter than three bytes get no response from this call.
    if (bytes.length < 3)
      return null;

    byte ins = (byte) (bytes[1] & 0xFF);

    switch (ins)
    {
      case (byte) 0xA4:
      {
        // At least 21 bytes keeps the body after the 5-byte header 16 bytes long, which is what
        // parseHeader requires.
        if (bytes.length < 21)
          return STATUS_FAILED.clone ();

        this.parseHeader (Arrays.copyOfRange (bytes, 5, bytes.length));

        // The first SELECT of an activation opens the transaction, and later ones keep it until
        // onDeactivated clears it.
        if (this.transactionId == null)
          this.transactionId = UUID.randomUUID ();

        try
        {
          this.remoteService.deliverPacket (this.sessionId, this.flags, bytes);
        }
        catch (RemoteException ex)
        {
          return STATUS_FAILED.clone ();
        }

        return STATUS_OK.clone ();
      }

      case (byte) 0xC2:
      {
        byte[] payload = this.extractPayload (bytes);

        if (payload.length == 0)
          return null;

        if (this.transactionId == null)
          return STATUS_FAILED.clone ();

        try
        {
          this.remoteService.transmitFrame (this.sessionId, this.flags, this.transactionId.toString (),
              payload);
        }
        catch (RemoteException ex)
        {
          return STATUS_FAILED.clone ();
        }

        // Returning null after a successful forward leaves the answer to the sendResponseApdu call
        // in responseListener.
        break;
      }
      default:
      {
        return null;
      }
    }

    return null;
  }

  @Override public void onDeactivated (int reason)
  {
    this.transactionId = null;

    if (this.remoteService == null)
      return;

    try
    {
      this.remoteService.reportDeactivation (reason);
    }
    catch (RemoteException ex)
    {
    }
  }

  private byte[] extractPayload (byte[] payload)
  {
    byte[] response = new byte[]{};

    // The payload is accepted only with P1 and P2 of zero, a nonzero length byte at index 4 and a
    // zero last byte. For 00 C2 00 00 03 AA BB CC 00 the payload is AA BB CC, and in any other
    // case it is empty.
    if (payload.length > 4)
    {
      int header = payload[2] & 0xFF;
      int inst = payload[3] & 0xFF;
      int total = payload[4] & 0xFF;
      int tail = payload[payload.length - 1] & 0xFF;

      if ((header == 0) && (inst == 0) && (total > 0) && (tail == 0))
      {
        response = Arrays.copyOfRange (payload, 5, 5 + total);
      }
    }

    return response;
  }

  private boolean parseHeader (byte[] output)
  {
    // Reads a big-endian session id from body bytes 7 to 10 and the flags from byte 11. Bytes 00
    // 00 01 02 give 258, and masking each byte keeps the value non-negative even for FF FF FF FF.
    if (output.length < 16)
      return false;

    byte sidx[] = new byte[4];

    sidx[0] = output[7];
    sidx[1] = output[8];
    sidx[2] = output[9];
    sidx[3] = output[10];

    //
    // No need for endian swap here, data is in big endian byte order
    //
    byte flags = output[11];
    long sessionId = 0;

    for (int index = 0; index < 4; index++)
    {
      sessionId = (sessionId << 8) | (sidx[index] & 0xFF);
    }

    this.sessionId = sessionId;
    this.flags = flags;

    return true;
  }


  private boolean connected = false;
  private long sessionId = 0;
  private UUID transactionId;
  private byte flags = 0;

  private static final byte[] STATUS_OK = new byte[]{(byte) 0x90, 0x00};
  private static final byte[] STATUS_FAILED = new byte[]{(byte) 0x6F, 0x00};
  private IHceApduHandlerCallback responseListener = new IHceApduHandlerCallback.IHceApduHandlerCallbackStub ()
  {
    @Override public void onApduError (String string)
    {
    }

    @Override public void onApduResponse (byte[] bytes)
    {
      try
      {
        ByteArrayOutputStream response = new ByteArrayOutputStream ();

        // The library's reply gets the 90 00 success status appended before it goes to the reader.
        response.write (bytes);
        response.write (STATUS_OK);

        NfcHceHandler.this.sendResponseApdu (response.toByteArray ());
      }
      catch (IOException ex)
      {
      }
    }
  };
  private ServiceConnection serviceConnection = new ServiceConnection ()
  {
    public void onServiceConnected (ComponentName name, IBinder service)
    {
      NfcHceHandler.this.remoteService = HceExchangeService.HceExchangeServiceStub.asInterface (service);
      NfcHceHandler.this.connected = true;

      try
      {
        NfcHceHandler.this.remoteService.addEventListener (NfcHceHandler.this.responseListener);
      }
      catch (RemoteException ex)
      {
      }
    }

    public void onServiceDisconnected (ComponentName name)
    {
      NfcHceHandler.this.remoteService = null;
      NfcHceHandler.this.connected = false;
    }
  };

  private HceExchangeService remoteService;
}
