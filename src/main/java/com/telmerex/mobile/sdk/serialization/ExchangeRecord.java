/*
 * Carries a key together with a counter, a label and extra bytes behind the SecureData interface,
 * and copies every array on the way in and out so callers never share the stored arrays. The first
 * constructor fills only the label and key and leaves the rest empty. The second fills the
 * counter, the key prefix and suffix, and the extra bytes.
 */
package com.telmerex.mobile.sdk.serialization;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model.SecureData;

public class ExchangeRecord implements SecureData
{

  public ExchangeRecord (String label, byte[] privateKey)
  {
    this.counter = 0;
    this.secret = privateKey.clone ();
    this.keyPrefix = "";
    this.keySuffix = "";
    this.extra = new byte[]{};
    this.label = label;
  }

  public ExchangeRecord (long timestamp, byte[] privateKey, String keyPrefix, String keySuffix,
      byte[] encodedParams)
  {
    this.counter = timestamp;
    this.secret = privateKey.clone ();
    this.keyPrefix = keyPrefix;
    this.keySuffix = keySuffix;
    this.extra = encodedParams.clone ();
    this.label = "";
  }

  @Override public void setData (byte[] key)
  {
    this.secret = key.clone ();
  }

  @Override public byte[] getSecret ()
  {
    return this.secret.clone ();
  }

  @Override public byte[] getNonce ()
  {
    return this.extra.clone ();
  }

  @Override public long getTimestamp ()
  {
    return this.counter;
  }

  @Override public String getLabel ()
  {
    return this.label;
  }

  /**
   * The result is the longToBytes8 bytes of the counter followed by the UTF-8 bytes of prefix plus
   * suffix. Any failure gives an empty array instead of an exception.
   */
  @Override public byte[] getHash ()
  {
    try
    {
      byte[] swapped = ErrorFactory.longToBytes8(this.counter);
      byte[] prefix = Serializer.serializeString (this.keyPrefix + this.keySuffix);

      byte[] merged = new byte[swapped.length + prefix.length];

      System.arraycopy (swapped, 0, merged, 0, swapped.length);
      System.arraycopy (prefix, 0, merged, swapped.length, prefix.length);

      return merged;
    }
    catch (Exception ex)
    {
      return new byte[]{};
    }
  }

  private byte[] secret;
  private byte[] extra;
  private String label;
  private long counter;
  private String keyPrefix;
  private String keySuffix;
}
