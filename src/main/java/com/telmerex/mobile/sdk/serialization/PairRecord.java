/*
 * Holds a key and parameter bytes with two numbers, start and end, behind SecureData, cloning the
 * arrays in the constructor, in setData and in each getter. getTimestamp returns start, getEnd
 * returns end, and the label is always empty.
 */
package com.telmerex.mobile.sdk.serialization;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model.SecureData;

public class PairRecord implements SecureData
{
  public PairRecord (long timestamp, long index, byte[] key, byte[] parameters)
  {
    this.start = timestamp;
    this.end = index;
    this.header = key.clone ();
    this.body = parameters.clone ();
  }

  public long getEnd ()
  {
    return this.end;
  }

  @Override public void setData (byte[] key)
  {
    this.header = key.clone ();
  }

  @Override public byte[] getSecret ()
  {
    return this.header.clone ();
  }

  @Override public byte[] getNonce ()
  {
    return this.body.clone ();
  }

  @Override public long getTimestamp ()
  {
    return this.start;
  }

  @Override public String getLabel ()
  {
    return "";
  }

  @Override public byte[] getHash ()
  {
    try
    {
      // The hash is the longToBytes8 bytes of start followed by those of end, so two records with
      // the same pair of numbers hash alike whatever their keys.
      byte[] swapped = ErrorFactory.longToBytes8(this.start);
      byte[] suffix = ErrorFactory.longToBytes8(this.end);

      byte[] merged = new byte[swapped.length + suffix.length];

      System.arraycopy (swapped, 0, merged, 0, swapped.length);
      System.arraycopy (suffix, 0, merged, swapped.length, suffix.length);

      return merged;
    }
    catch (Exception ex)
    {
      return new byte[]{};
    }
  }

  private byte[] header;
  private byte[] body;
  private long start;
  private long end;
}
