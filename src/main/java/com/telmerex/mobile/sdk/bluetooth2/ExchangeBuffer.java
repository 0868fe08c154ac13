/*
 * Holds one request and one response of up to 256 bytes each for a reader exchange, and gives each
 * side its own lock so that work on one side never waits on the other. A write copies the data at
 * an offset and sets that side's length to the end of the write. A later, shorter write at offset
 * 0 therefore shortens the visible data, even though older bytes stay in the array. Reads clamp
 * their end to that length, and the read-all methods copy from 0 up to it.
 */
package com.telmerex.mobile.sdk.bluetooth2;

import java.util.Arrays;

/**
 * Two independent 256-byte buffers: the request a reader writes and the response it reads back.
 * Each has its own lock, so work on one never blocks the other.
 */
public class ExchangeBuffer
{
  public ExchangeBuffer()
  {
    this.requestLock = new Object();
    this.requestBuffer = new byte[256];
    this.requestLength = 0;
    this.responseLock = new Object();
    this.responseBuffer = new byte[256];
    this.responseLength = 0;
  }

  /**
   * Returns false on null data or when the write would run past the 256-byte end, and an arraycopy
   * failure such as a negative offset also becomes false. For example, offset 250 with 6 bytes
   * fits and sets the length to 256, while 7 bytes is refused.
   */
  public boolean writeRequest(int offset, byte[] data)
  {
    synchronized(this.requestLock)
    {
      if (data == null)
        return false;

      if (offset + data.length > 256)
        return false;

      try
      {
        System.arraycopy(data, 0, this.requestBuffer, offset, data.length);

        this.requestLength = offset + data.length;

        return true;
      }
      catch (Exception ex)
      {
        return false;
      }
    }
  }

  public byte[] readRequest(int offset, int length)
  {
    synchronized(this.requestLock)
    {
      if (offset + length > 256)
        return null;

      int fill = offset + length;

      if (fill > this.requestLength)
        fill = this.requestLength;

      return Arrays.copyOfRange(this.requestBuffer, offset, fill);
    }
  }

  public byte[] readAllRequest()
  {
    synchronized(this.requestLock)
    {
      // Java monitors are reentrant, so readRequest can take the same lock again. Holding it here
      // keeps the length and the copy consistent.
      return readRequest(0, this.requestLength);
    }
  }

  public boolean writeResponse(byte[] data)
  {
    return writeResponseAt(0, data);
  }

  public boolean writeResponseAt(int offset, byte[] data)
  {
    synchronized(this.responseLock)
    {
      if (data == null)
        return false;

      if (offset + data.length > 256)
        return false;

      try
      {
        System.arraycopy(data, 0, this.responseBuffer, offset, data.length);

        this.responseLength = offset + data.length;

        return true;
      }
      catch (Exception ex)
      {
        return false;
      }
    }
  }

  public byte[] readResponse(int offset, int length)
  {
    synchronized(this.responseLock)
    {
      if (offset + length > 256)
        return null;

      int fill = offset + length;

      if (fill > this.responseLength)
        fill = this.responseLength;

      return Arrays.copyOfRange(this.responseBuffer, offset, fill);
    }
  }

  public byte[] readAllResponse()
  {
    synchronized(this.responseLock)
    {
      return readResponse(0, this.responseLength);
    }
  }

  public void clearResponse()
  {
    synchronized(this.responseLock)
    {
      this.responseLength = 0;
    }
  }

  private final Object requestLock;
  private final byte[] requestBuffer;
  private int requestLength;
  private final Object responseLock;
  private final byte[] responseBuffer;
  private int responseLength;
}
