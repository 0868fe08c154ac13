/*
 * Represents one reader reached over Bluetooth, pairing the platform device with a stable reader
 * UUID, its own exchange buffer, a usable MTU and flags that other code sets as the connection
 * goes on. The reader UUID is derived once in the constructor from the device address and the
 * extra address bytes, and it alone drives equals and hashCode.
 */
package com.telmerex.mobile.sdk.bluetooth2;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.plugin.InterfaceType;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Identity is readerUuid alone. equals and hashCode ignore service UUID, MTU, interface type and
 * the rejected-write flag, so changing those keeps set and map membership.
 */
public class ReaderDevice
{
  public ReaderDevice(BluetoothDevice device, byte[] address, InterfaceType interfaceType)
  {
    this.device = device;
    this.mtu = 22;
    this.interfaceType = interfaceType;
    this.closed = false;

    byte[] data = device.getAddress().getBytes(Charset.defaultCharset());
    byte[] merged = new byte[data.length + address.length];

    System.arraycopy(data, 0, merged, 0, data.length);
    System.arraycopy(address, 0, merged, data.length, address.length);

    // nameUUIDFromBytes hashes the device address text followed by the given address bytes, so the
    // same device and bytes always give the same reader UUID across runs.
    this.readerUuid = UUID.nameUUIDFromBytes(merged);
    // All-zero service UUID until setServiceUuid is called.
    this.serviceUuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
    this.buffer = new ExchangeBuffer();
    this.writeRejected = false;
  }

  public void setMtu(int mtu)
  {
    // Stores one less than the given value, so setMtu(23) stores 22, the same as the starting
    // value set in the constructor.
    this.mtu = mtu - 1;
  }

  public int getMtu()
  {
    return this.mtu;
  }

  public UUID getReaderUuid()
  {
    return this.readerUuid;
  }

  public void markClosed()
  {
    this.closed = true;
  }

  public boolean isWriteRejected()
  {
    return this.writeRejected;
  }

  public void setWriteRejected(boolean rejected)
  {
    this.writeRejected = rejected;
  }

  public void setInterfaceType(InterfaceType interfaceType)
  {
    this.interfaceType = interfaceType;
  }

  public InterfaceType getInterfaceType()
  {
    return this.interfaceType;
  }

  public void setServiceUuid(UUID id)
  {
    this.serviceUuid = id;
  }

  public UUID getServiceUuid()
  {
    return this.serviceUuid;
  }

  public ExchangeBuffer getBuffer()
  {
    return this.buffer;
  }

  public BluetoothDevice getDevice()
  {
    return this.device;
  }

  @Override public String toString()
  {
    return "TELMEREX Bluetooth device with Reader UUID " + this.readerUuid;
  }

  @Override public boolean equals(Object obj)
  {
    if (!(obj instanceof ReaderDevice))
      return false;

    if (obj == this)
      return true;

    if (!((ReaderDevice)obj).readerUuid.equals(this.readerUuid))
      return false;

    return true;
  }

  @Override public int hashCode()
  {
    // Equal readers share a reader UUID, so they also share this hash.
    int hash = 6607;
    hash += (this.readerUuid != null ? this.readerUuid.hashCode() : 0);

    return hash;
  }

  private final BluetoothDevice device;
  private final UUID readerUuid;
  private UUID serviceUuid;
  private final ExchangeBuffer buffer;
  private int mtu;
  private InterfaceType interfaceType;
  private boolean writeRejected;
  private boolean closed;
}
