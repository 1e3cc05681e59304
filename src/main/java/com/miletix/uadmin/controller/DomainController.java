/*
 * Process-wide holder that turns ApiController futures into plain results, blocking until each one
 * arrives. Every read goes through get, which maps failures to MiletixException but keeps
 * ExpiredSessionException as its own type, so callers can tell an ended session from a network
 * fault. Methods that touch the cached lists are synchronized on the instance. search builds on
 * the cached projects and zones, so it may itself trigger their first reads.
 */
package com.miletix.uadmin.controller;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.inqbarna.datasource.FutureData;
import com.miletix.uadmin.App;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Incidence;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.domain.MaintenanceInfo;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.domain.ProjectZone;
import com.miletix.uadmin.domain.Zone;
import com.miletix.uadmin.exception.ExpiredSessionException;
import com.miletix.uadmin.exception.MiletixException;
import com.miletix.uadmin.exception.NetworkException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The domain of the user logged in, as read from the server through {@link ApiController}.
 * Projects, zones and device types are kept once read; locations, maintenance info and
 * incidences are read afresh each time.
 */
public class DomainController {
    /**
     * Created lazily with the App instance as its context, so getInstance must not run before
     * App.onCreate.
     */
    private static DomainController instance = null;

    private final Context context;
    private List<Project> projects = null;
    private final Map<String, List<Zone>> zones = new HashMap<>();
    private List<DeviceType> deviceTypes = null;

    public static synchronized DomainController getInstance() {
        if (instance == null)
            instance = new DomainController(App.getInstance());

        return instance;
    }

    /**
     * Drops the holder and all of its caches; the next getInstance builds an empty one that reads
     * from the server again.
     */
    public static synchronized void removeInstance() {
        instance = null;
    }

    private DomainController(Context context) {
        this.context = context;
    }

    /**
     * Blocks on future.get(). When the future failed, its cause is rethrown as is if it is an
     * ExpiredSessionException; otherwise it is wrapped in a NetworkException with its toString()
     * as the message. Any other exception from get, such as an interrupt, is wrapped the same way.
     * The specific catch has to stay before catch (Exception).
     */
    private static <T> T get(FutureData<T> future) throws MiletixException {
        try {
            return future.get();
        } catch (FutureData.FutureExecutionException e) {
            Exception cause = e.getCauseException();
            if (cause instanceof ExpiredSessionException)
                throw (ExpiredSessionException) cause;
            throw new NetworkException(cause.toString(), cause);
        } catch (Exception e) {
            throw new NetworkException(e.toString(), e);
        }
    }

    /**
     * Reads from the server on the first call or when forceRefresh is true. Otherwise it returns
     * the list kept from before, the same object each time.
     */
    public synchronized List<Project> getProjects(boolean forceRefresh) throws MiletixException {
        if (projects == null || forceRefresh)
            projects = get(ApiController.getInstance().getProjects(context));

        return projects;
    }

    /**
     * Zones are kept per project id, and a refresh replaces only that project's entry. For
     * example, refreshing "p1" leaves the zones of "p2" in place.
     */
    public synchronized List<Zone> getZones(String projectId, boolean forceRefresh) throws MiletixException {
        List<Zone> list = zones.get(projectId);
        if (list == null || forceRefresh) {
            list = get(ApiController.getInstance().getZones(context, projectId));
            zones.put(projectId, list);
        }

        return list;
    }

    public List<Location> getLocations(String projectId, int zoneId, String keyword, ArrayList<DeviceType> types,
                                       ArrayList<DeviceStatus> states, boolean forceRefresh) throws MiletixException {
        // The zone id is sent as text, so zone 7 becomes "7".
        ApiController.LocationsParameter parameters = new ApiController.LocationsParameter(projectId, String.valueOf(zoneId));
        parameters.setKeyword(keyword);
        parameters.setTypes(types);
        parameters.setStates(states);

        return get(ApiController.getInstance().getLocations(context, parameters));
    }

    public Location getLocation(String projectId, int zoneId, String pomId, boolean forceRefresh) throws MiletixException {
        ApiController.LocationsParameter parameters = new ApiController.LocationsParameter(projectId, String.valueOf(zoneId));
        parameters.setPomId(pomId);

        // The location is looked up by pomId. An empty answer becomes a NetworkException, and when
        // several locations come back only the first is used.
        List<Location> list = get(ApiController.getInstance().getLocations(context, parameters));
        if (list.isEmpty())
            throw new NetworkException("Location not found: " + pomId, null);

        return list.get(0);
    }

    public List<Location> getFailingCommunicationDevices(String projectId, boolean forceRefresh) throws MiletixException {
        // "*" is passed where the other lookups pass a zone id.
        ApiController.LocationsParameter parameters = new ApiController.LocationsParameter(projectId, "*");
        parameters.onlyDisconnected();
        parameters.onlyCommunication();

        return get(ApiController.getInstance().getLocations(context, parameters));
    }

    public List<Location> getFailingOtherDevices(String projectId, boolean forceRefresh) throws MiletixException {
        ApiController.LocationsParameter parameters = new ApiController.LocationsParameter(projectId, "*");
        parameters.onlyDisconnected();
        parameters.onlySensors();

        return get(ApiController.getInstance().getLocations(context, parameters));
    }

    /**
     * Turns the ids the search returns into objects by matching them against the cached projects
     * and their zones. A pair is kept only when both its project id and its zone id are found, so
     * ids the cache does not know are dropped. For example, the pairs (p1,3) and (p9,1), with only
     * p1 known and zone 3 in p1, give one ProjectZone.
     */
    public List<ProjectZone> search(String keyword) throws MiletixException {
        List<ProjectZoneIds> ids = get(ApiController.getInstance().search(context, keyword));

        List<ProjectZone> list = new ArrayList<>();
        for (ProjectZoneIds projectZoneIds : ids) {
            for (Project project : getProjects(false)) {
                if (project.getId().equals(projectZoneIds.projectId)) {
                    for (Zone zone : getZones(project.getId(), false)) {
                        if (zone.getId() == projectZoneIds.zoneId)
                            list.add(new ProjectZone(project, zone));
                    }
                }
            }
        }

        return list;
    }

    public MaintenanceInfo getMaintenanceInfo(String pomId) throws MiletixException {
        return get(ApiController.getInstance().getMaintenanceInfo(context, pomId));
    }

    public List<Incidence> getIncidences(String pomId) throws MiletixException {
        return get(ApiController.getInstance().getIncidences(context, pomId));
    }

    /**
     * On the first read, every type gets fillParent with the whole list before the list is kept.
     * Each call returns a new list, so changing it leaves the cache alone, although the DeviceType
     * objects themselves are shared.
     */
    public synchronized List<DeviceType> findAllDeviceTypes() throws MiletixException {
        if (deviceTypes == null) {
            List<DeviceType> list = get(ApiController.getInstance().getDeviceTypes(context));
            for (DeviceType deviceType : list)
                deviceType.fillParent(list);
            deviceTypes = list;
        }

        return new ArrayList<>(deviceTypes);
    }

    /**
     * Linear scan by code; returns null when no type has that code.
     */
    public DeviceType findDeviceType(String code) throws MiletixException {
        for (DeviceType deviceType : findAllDeviceTypes()) {
            if (deviceType.getCode().equals(code))
                return deviceType;
        }

        return null;
    }

    /**
     * Types whose base type equals base, leaving out base itself.
     */
    public List<DeviceType> findAllChildDeviceTypes(DeviceType base) throws MiletixException {
        List<DeviceType> list = new ArrayList<>();
        for (DeviceType deviceType : findAllDeviceTypes()) {
            if (!deviceType.equals(base) && deviceType.getBaseDeviceType().equals(base))
                list.add(deviceType);
        }

        return list;
    }

    /**
     * The ids of a project and a zone, as the search answers them
     */
    public static class ProjectZoneIds {
        @JsonProperty("projectId")
        private String projectId;
        @JsonProperty("zoneId")
        private int zoneId;

        private ProjectZoneIds() {
        }
    }
}
