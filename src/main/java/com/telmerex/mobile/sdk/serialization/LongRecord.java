/*
 * Stores a key, a number, and either a string label or a byte array behind SecureData, and returns
 * copies of the arrays. The byte array passed as label to the second constructor is what getNonce
 * returns, and the string constructor leaves the number at 0.
 */
package com.telmerex.mobile.sdk.serialization;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model.SecureData;

public class LongRecord implements SecureData
{
  public LongRecord (String id, byte[] privateKey)
  {
    this.id = 0;
    this.header = privateKey.clone ();
    this.payload = new byte[]{};
    this.label = id;
  }

  public LongRecord (long id, byte[] privateKey, byte[] label)
  {
    this.id = id;
    this.header = privateKey.clone ();
    this.payload = label.clone ();
    this.label = "";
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
    return this.payload.clone ();
  }

  @Override public long getTimestamp ()
  {
    return this.id;
  }

  @Override public String getLabel ()
  {
    return this.label;
  }

  @Override public byte[] getHash ()
  {
    try
    {
      // Only the number feeds the hash, and any failure gives an empty array.
      return ErrorFactory.longToBytes8(this.id);
    }
    catch (Exception ex)
    {
      return new byte[]{};
    }
  }

  private byte[] header;
  private byte[] payload;
  private long id;
  private String label;
}
