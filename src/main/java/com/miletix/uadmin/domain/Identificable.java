package com.miletix.uadmin.domain;

/**
 * Interface which every class that contains an ID has to implement
 */
public interface Identificable {
    public Object getId();
}
