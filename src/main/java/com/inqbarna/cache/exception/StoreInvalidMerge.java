/*
 * Checked exception extending Exception directly rather than StoreException, so a catch of
 * StoreException does not catch it; each constructor forwards its arguments unchanged to
 * Exception.
 */
package com.inqbarna.cache.exception;

public class StoreInvalidMerge extends Exception {
	private static final long serialVersionUID = 1L;

    public StoreInvalidMerge()
    {
        super();
    }

    /**
     * Passing the underlying throwable keeps it, and its stack trace, as the cause.
     */
    public StoreInvalidMerge(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public StoreInvalidMerge(String detailMessage)
    {
        super(detailMessage);
    }

    public StoreInvalidMerge(Throwable throwable)
    {
        super(throwable);
    }
}
