package com.telmerex.mobile.sdk.backend2;

/**
 * Generic result class, since the AsyncTask needs to notify a toplevel layer
 * about an erroneous or successful result to a given request. It holds
 * either the result value or the exception that occurred.
 *
 */
public class Result<T>
{
    private T value;
    private Exception error;

    public Result(T value)
    {
        this.value = value;
    }

    public Result(Exception error)
    {
        this.error = error;
    }

    /**
     * Success depends only on a non-null value. A Result built with a null value is a failure that
     * has no error.
     */
    public boolean isSuccess()
    {
        return value != null;
    }

    public T getValue()
    {
        return value;
    }

    public Exception getError()
    {
        return error;
    }
}
