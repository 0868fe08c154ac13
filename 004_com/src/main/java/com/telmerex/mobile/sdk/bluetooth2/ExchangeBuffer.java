package com.telmerex.mobile.sdk.bluetooth2;

import java.util.Arrays;

/**
 * Two independent 256-byte buffers. Each has its own lock, so work on one never blocks the other.
 */
public class ExchangeBuffer
{
  public ExchangeBuffer()
  {
    this.firstLock = new Object();
    this.firstBuffer = new byte[256];
    this.firstLength = 0;
    this.secondLock = new Object();
    this.secondBuffer = new byte[256];
    this.secondLength = 0;
  }

  public boolean writeFirst(int offset, byte[] data)
  {
    synchronized(this.firstLock)
    {
      if (data == null)
        return false;

      // A write that would end past byte 256 is rejected whole, and nothing partial is copied.
      if (offset + data.length > 256)
        return false;

      try
      {
        System.arraycopy(data, 0, this.firstBuffer, offset, data.length);

        // Length becomes the end of this write, not the maximum written. Writing 3 bytes at offset
        // 0 after 10 bytes leaves length 3.
        this.firstLength = offset + data.length;

        return true;
      }
      catch (Exception ex)
      {
        return false;
      }
    }
  }

  public byte[] readFirst(int offset, int length)
  {
    synchronized(this.firstLock)
    {
      if (offset + length > 256)
        return null;

      int fill = offset + length;

      // Reads are clipped to the written length. With length 6, reading offset 4 for 10 bytes
      // returns 2 bytes.
      if (fill > this.firstLength)
        fill = this.firstLength;

      return Arrays.copyOfRange(this.firstBuffer, offset, fill);
    }
  }

  public byte[] readAllFirst()
  {
    synchronized(this.firstLock)
    {
      // Java monitors are reentrant, so readFirst can take the same lock again. Holding it here
      // keeps the length and the copy consistent.
      return readFirst(0, this.firstLength);
    }
  }

  public boolean writeSecond(byte[] data)
  {
    return writeSecondAt(0, data);
  }

  public boolean writeSecondAt(int offset, byte[] data)
  {
    synchronized(this.secondLock)
    {
      if (data == null)
        return false;

      if (offset + data.length > 256)
        return false;

      try
      {
        System.arraycopy(data, 0, this.secondBuffer, offset, data.length);

        this.secondLength = offset + data.length;

        return true;
      }
      catch (Exception ex)
      {
        return false;
      }
    }
  }

  public byte[] readSecond(int offset, int length)
  {
    synchronized(this.secondLock)
    {
      if (offset + length > 256)
        return null;

      int fill = offset + length;

      if (fill > this.secondLength)
        fill = this.secondLength;

      return Arrays.copyOfRange(this.secondBuffer, offset, fill);
    }
  }

  public byte[] readAllSecond()
  {
    synchronized(this.secondLock)
    {
      return readSecond(0, this.secondLength);
    }
  }

  public void clearSecond()
  {
    synchronized(this.secondLock)
    {
      // Only the length is reset. Old bytes stay in the array but no read reaches them.
      this.secondLength = 0;
    }
  }

  private final Object firstLock;
  private final byte[] firstBuffer;
  private int firstLength;
  private final Object secondLock;
  private final byte[] secondBuffer;
  private int secondLength;
}
