package com.telmerex.mobile.sdk.api.types;

/**
 *
 * An error reason can be one of three types of error codes:
 * <ul>
 *  <li>an SDK status to indicate what the problem was.</li>
 *  <li>HTTP error codes to have a hint on what the problem was from an HTTP perspective.</li>
 *  <li>the Backend error code to have a mapping to the used Backend error codes.</li>
 * </ul>
 *
 */
public interface TelmerexMobileSdkErrorReason
{
  /**
   * Returns the type of this error reason.
   *
   * @return the type of this error
   */
  Type getReasonType();


  /**
   * Values 0 to 3 happen to match declaration order, but getValue() is the number to use, not
   * ordinal().
   */
  enum Type
  {
    /**
     * No error.
     */
    OK(0),
    /**
     * There was an error inside the SDK.
     */
    SDK_ERROR(1),

    /**
     * There was an HTTP error.
     */
    HTTP_ERROR(2),

    /**
     * There was an error on Backend side
     */
    BACKEND_ERROR(3);

    private int mValue;

    Type(final int value)
    {
      mValue = value;
    }

    public int getValue()
    {
      return mValue;
    }
  }

  /**
   * Returns the error code for HTTP error codes.
   *
   * @return the error code as int
   */
  int getErrorCode();

  /**
   * Returns the error code for SDK error codes.
   *
   * @return the SDK error code
   */
  SdkError getSdkErrorCode();

  String getErrorDescription();


  /**
   * Codes are sparse and grouped by tens, so ordinal() differs from the code. For example,
   * NOT_STARTED has ordinal 3 but code 5. Store or compare getValue() instead.
   */
  enum SdkError
  {
    /**
     * No error.
     */
    OK(0),
    /**
     * Other error.
     */
    GENERAL_ERROR(1),
    /**
     * Wrong parameter.
     */
    WRONG_PARAMETER(2),
    /**
     * There was an attempt to call SDK function without starting the SDK first.
     */
    NOT_STARTED(5),
    /**
     * A file an application tried to access by file name was not found.
     */
    FILE_NOT_FOUND(10),
    /**
     * A file was intended to operate on but is in wrong state.
     */
    FILE_IN_WRONG_STATE(11),
    /**
     * The interface an application tried to use is not registered.
     */
    INTERFACE_NOT_REGISTERED(20),
    /**
     * The interface an application tried to use is not active.
     */
    RF_INTERFACE_NOT_ACTIVE(21),
    /**
     * The interface an application tried to use is not enabled in the hardware.
     */
    RF_INTERFACE_NOT_HW_ENABLED(22),
    /**
     * The interface is overloaded.
     */
    RF_INTERFACE_OVERLOAD(23),
    /**
     * The backend configuration is wrong.
     */
    BACKEND_CONFIGURATION_ERROR(30),
    /**
     * The SDK could not communicate with the backend.
     */
    BACKEND_COMMUNICATION_ERROR(31),
    /**
     * The SDK is not registered.
     */
    SDK_NOT_REGISTERED(40),
    /**
     * The message queue of the SDK is full.
     */
    LC_MESSAGE_QUEUE_FULL(50),
    /**
     * The message queue for the backend is full.
     */
    LC_MESSAGE_QUEUE_FOR_BACKEND_FULL(51),
    /**
     * The password queue is full.
     */
    PASSWORD_QUEUE_FULL(60),
    /**
     * The device storage is full.
     */
    DEVICE_STORAGE_FULL(70),
    /**
     * A reader found report passed to connect to a reader is not valid.
     */
    READER_FOUND_REPORT_INVALID(80),
    /**
     * The connection to a reader timed out.
     */
    CONNECTION_FAILED_TIMEOUT(81),
    /**
     * The connection to a reader was aborted by the application.
     */
    CONNECTION_FAILED_ABORTED_BY_APP(82);

    /**
     * Set only by the constructor, so each constant keeps one fixed code.
     */
    private int mValue;

    SdkError(final int value)
    {
      mValue = value;
    }

    /**
     * Maps a numeric code back to its constant, so fromInt(x.getValue()) returns x for every
     * constant. A new constant therefore needs both its number and a matching case below.
     */
    public static SdkError fromInt(final int sdkErrorCode)
    {
      switch(sdkErrorCode)
      {
        case 0:
          return OK;
        case 1:
          return GENERAL_ERROR;
        case 2:
          return WRONG_PARAMETER;
        case 5:
          return NOT_STARTED;
        case 10:
          return FILE_NOT_FOUND;
        case 11:
          return FILE_IN_WRONG_STATE;
        case 20:
          return INTERFACE_NOT_REGISTERED;
        case 21:
          return RF_INTERFACE_NOT_ACTIVE;
        case 22:
          return RF_INTERFACE_NOT_HW_ENABLED;
        case 23:
          return RF_INTERFACE_OVERLOAD;
        case 30:
          return BACKEND_CONFIGURATION_ERROR;
        case 31:
          return BACKEND_COMMUNICATION_ERROR;
        case 40:
          return SDK_NOT_REGISTERED;
        case 50:
          return LC_MESSAGE_QUEUE_FULL;
        case 51:
          return LC_MESSAGE_QUEUE_FOR_BACKEND_FULL;
        case 60:
          return PASSWORD_QUEUE_FULL;
        case 70:
          return DEVICE_STORAGE_FULL;
        case 80:
          return READER_FOUND_REPORT_INVALID;
        case 81:
          return CONNECTION_FAILED_TIMEOUT;
        case 82:
          return CONNECTION_FAILED_ABORTED_BY_APP;
      }
      // Any code without a case, such as the gaps 3, 4 or 12, or a negative number, falls back to
      // GENERAL_ERROR instead of throwing.
      return GENERAL_ERROR;
    }

    public int getValue()
    {
      return mValue;
    }
  }

}
