/*
 * Static helpers that turn longs, ints, booleans and strings into bytes and back, with numbers
 * going through the ErrorFactory conversions and strings through UTF-8. Each method catches any
 * exception from its conversion, including the NullPointerException of a null argument. It
 * rethrows that as an EncodingException carrying GENERAL_ERROR and the cause, so callers handle
 * one checked type. deserializeBoolean alone returns false for null before reaching that path.
 */
package com.telmerex.mobile.sdk.serialization;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.EncodingException;
import com.telmerex.mobile.sdk.core.ErrorFactory;

public abstract class Serializer
{
  public static byte[] serializeLong (long data) throws EncodingException
  {
    try
    {
      return ErrorFactory.longToBytes8(data);
    }
    catch (Exception ex)
    {
      throw new EncodingException (
          ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
              "Serialization error", ex));
    }
  }

  public static byte[] serializeInt (int data) throws EncodingException
  {
    try
    {
      return ErrorFactory.intToBytes(data);
    }
    catch (Exception ex)
    {
      throw new EncodingException (
          ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
              "Serialization error", ex));
    }
  }

  public static byte[] serializeBoolean (boolean data)
      throws EncodingException
  {
    try
    {
      // True encodes as the single byte 1 and false as 0, matching deserializeBoolean.
      return data ? new byte[]{1} : new byte[]{0};
    }
    catch (Exception ex)
    {
      throw new EncodingException (
          ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
              "Serialization error", ex));
    }
  }

  public static byte[] serializeString (String data)
      throws EncodingException
  {
    try
    {
      return data.getBytes ("UTF-8");
    }
    catch (Exception ex)
    {
      throw new EncodingException (
          ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
              "Serialization error", ex));
    }
  }

  public static boolean deserializeBoolean (byte[] data)
      throws EncodingException
  {
    // Null reads as false, while an empty array fails on the index and becomes an
    // EncodingException. Only a first byte of exactly 1 is true, so {2} reads as false.
    if (data == null)
      return false;

    try
    {
      return data[0] == 1;
    }
    catch (Exception ex)
    {
      throw new EncodingException (
          ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
              "Serialization error", ex));
    }
  }

  public static String deserializeString (byte[] data)
      throws EncodingException
  {
    try
    {
      // UTF-8 decoding here replaces malformed bytes instead of failing, so only a null array
      // leads to the EncodingException.
      return new String (data, "UTF-8");
    }
    catch (Exception ex)
    {
      throw new EncodingException (
          ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
              "Serialization error", ex));
    }
  }

  public static int deserializeInt (byte[] data)
      throws EncodingException
  {
    try
    {
      return ErrorFactory.bytesToInt(data);
    }
    catch (Exception ex)
    {
      throw new EncodingException (
          ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
              "Serialization error", ex));
    }
  }

  public static long deserializeLong (byte[] data)
      throws EncodingException
  {
    try
    {
      return ErrorFactory.bytesToLong(data);
    }
    catch (Exception ex)
    {
      throw new EncodingException (
          ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
              "Serialization error", ex));
    }
  }
}
