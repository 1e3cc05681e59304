/*
 * The API endpoints, as paths appended to a server's base URL. getUri is plain concatenation: a
 * base ending in /api gives /api/projects for getProjects, so a base ending with a slash would
 * produce a double slash.
 */
package com.miletix.uadmin.controller;

/**
 * The paths of the Miletix server's API, relative to the base URL of the server
 */
public enum UriMiletix {
    login("/login"),
    logout("/logout"),
    search("/search"),
    getProjects("/projects"),
    getZones("/zones"),
    getLocations("/locations"),
    reportZoneMaintenance("/report/maintenance"),
    reportZoneEmailMaintenance("/report/maintenance/email"),
    reportZoneInstallation("/report/installation"),
    reportZoneEmailInstallation("/report/installation/email"),
    installDevice("/device/install"),
    uninstallDevice("/device/uninstall"),
    replaceDevice("/device/replace"),
    installSensor("/sensor/install"),
    uninstallSensor("/sensor/uninstall"),
    cancelInstallDevice("/device/cancelInstall"),
    getMaintenanceInfo("/maintenanceInfo"),
    deviceTypes("/deviceTypes"),
    incidences("/incidences"),
    addIncidence("/incidence"),
    addIncidencePhoto("/incidence/photo"),
    uspotOccupancy("/uspot/occupancy"),
    deleteIncidence("/incidence/delete"),
    /**
     * getUri leaves :incidenceId in the path as literal text, so the caller has to put the id in.
     */
    incidenceImage("/incidence/:incidenceId/image");

    private final String path;

    UriMiletix(String path) {
        this.path = path;
    }

    public String getUri(String baseUrl) {
        return baseUrl + path;
    }
}
