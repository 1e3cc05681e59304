package com.miletix.uadmin.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Class which represents the object response come in every response
 */
public class ResponseWrapper<T> {

    @JsonProperty("success")
    private boolean success;
    @JsonProperty("result")
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
