/*
 * Holds the string keys for passing project, zone, location and action between screens. Each
 * EXTRA_ key has the same value as its ARG_ counterpart, so either name reads the same entry.
 */
package com.miletix.uadmin;

public interface Extra {
    String EXTRA_PROJECT = "com.miletix.uadmin.PROJECT";
    String EXTRA_ZONE = "com.miletix.uadmin.ZONE";
    String EXTRA_LOCATION = "com.miletix.uadmin.LOCATION";
    String EXTRA_ACTION = "com.miletix.uadmin.ACTION";

    String ARG_PROJECT = "com.miletix.uadmin.PROJECT";
    String ARG_ZONE = "com.miletix.uadmin.ZONE";
    String ARG_LOCATION = "com.miletix.uadmin.LOCATION";
    String ARG_ACTION = "com.miletix.uadmin.ACTION";

    String ARG_FORCE_REFRESH = "com.miletix.uadmin.ARG_FORCE_REFRESH";
}
