/*
 * Holds a location's maintenance data as two lists of label and value pairs, which Jackson fills
 * from the info and observations fields of the JSON answer. A list stays null when its field is
 * missing.
 */
package com.miletix.uadmin.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Class used to define the maintenance info of a location
 */
public class MaintenanceInfo {

    @JsonProperty("info")
    private List<Data> info;
    @JsonProperty("observations")
    private List<Data> observations;

    public List<Data> getInfo() {
        return info;
    }

    public List<Data> getObservations() {
        return observations;
    }

    public static class Data {
        @JsonProperty("label")
        private String label;
        @JsonProperty("value")
        private String value;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
