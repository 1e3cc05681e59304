/*
 * Holds an asynchronous load's outcome, data or an exception, which only same-package code can
 * set.
 */
package com.inqbarna.loaders;

public class AsyncResult<T> {
    private Exception exception = null;
    private T data = null;

    AsyncResult() {

    }

    public boolean hasError(){
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    public T getData() {
        return data;
    }

    public boolean isEmpty(){
        // A result holding an exception is never empty, even when its data is null.
        return !hasError() && data == null;
    }

    void setData(T data) {
        this.data = data;
    }

    void setError(Exception ex) {
        this.exception = ex;
    }
}
