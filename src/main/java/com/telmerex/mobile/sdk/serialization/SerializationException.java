/*
 * Gives the serialization package its own SdkException2 subtype, built from an SdkStatus2 alone or
 * from one plus a cause, with both constructors passing their arguments unchanged to the
 * superclass.
 */
package com.telmerex.mobile.sdk.serialization;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Carries an SdkStatus2. getStatus only forwards to the superclass.
 */
public class SerializationException extends SdkException2
{
  public SerializationException (SdkStatus2 status)
  {
    super (status);
  }

  public SerializationException (SdkStatus2 status, Throwable chain)
  {
    super (status, chain);
  }

  @Override public SdkStatus2 getStatus ()
  {
    return super.getStatus ();
  }
}
