/*
 * A checked exception that carries a detail message and, optionally, the underlying cause.
 */
package com.inqbarna.serialization;

public class IQSerializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public IQSerializationException(String detailMessage) {
        super(detailMessage);
    }

    public IQSerializationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
