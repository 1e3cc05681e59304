/*
 * Builds and sends the app's HTTP calls to its admin server, one public method per remote
 * operation, and turns each reply into a typed result. Every method fills a RequestForm or
 * RequestJson with a URI from UriMiletix and a header list. It then hands that request to the
 * shared DataSource's makeRequest together with an anonymous DataProcessor. The processor turns
 * the Response into the value of the returned FutureData: a list unwrapped from ResponseWrapper, a
 * "result" string from the JSON body, or a Boolean taken from the status code. Login and logout
 * take an explicit base URL, while all other calls use the server stored in UserController.
 * LocationsParameter collects location filters and turns them into query pairs for getLocations.
 */
package com.miletix.uadmin.controller;

import android.content.Context;
import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inqbarna.datasource.DataSource;
import com.inqbarna.datasource.FutureData;
import com.inqbarna.datasource.RequestForm;
import com.inqbarna.datasource.RequestInterface;
import com.inqbarna.datasource.RequestJson;
import com.inqbarna.datasource.Response;
import com.miletix.uadmin.App;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Incidence;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.domain.MaintenanceInfo;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.domain.ResponseWrapper;
import com.miletix.uadmin.domain.Zone;
import com.miletix.uadmin.net.DataProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiController {
    private static final int CACHE_SIZE_BYTE = 1024 * 1024;
    /**
     * Set on the first getInstance call and then reused, so every caller shares the one
     * DataSource, UserController and ObjectMapper below.
     */
    private static ApiController instance = null;
    private final UserController userController;
    private final DataSource dataSource;
    private final ObjectMapper mapper;

    /**
     * Creates the controller lazily on first use, and every later call returns that same object.
     */
    public static ApiController getInstance() {
        if (instance == null)
            instance = new ApiController();

        return instance;
    }

    /**
     * Cookies are turned off on the data source, so no cookie state passes between requests; the
     * user is identified only through the IDENTITY_KEY header added per request.
     */
    private ApiController() {
        DataSource.Builder builder = DataSource.builder();
        builder.disableCookies();
        dataSource = builder.build();
        userController = new UserController(App.getInstance());
        mapper = new ObjectMapper();
        // With visibility NONE, Jackson's automatic detection of getters, setters, creators and
        // fields is off, so domain classes bind only the members they mark explicitly with Jackson
        // annotations.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);
        // Extra JSON properties that the domain classes do not declare are skipped rather than
        // failing the whole parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A polymorphic type id that cannot be resolved still makes deserialization throw, so an
        // unexpected subtype surfaces as an exception from ProcessResult2.
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, true);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Reads the token from UserController each time a request is built, so a token stored after
     * login takes effect on the next call without rebuilding this controller.
     */
    private List<Pair<String, String>> createAuthorizationHeader() {
        return createAuthorizationHeader(userController.getUserToken());
    }

    /**
     * Takes the token as an argument so logout can send the token it is given rather than the
     * stored one. The token header comes first, followed by the platform headers.
     */
    private List<Pair<String, String>> createAuthorizationHeader(String userToken) {
        List<Pair<String, String>> headers = new ArrayList<>();

        headers.add(new Pair<>("IDENTITY_KEY", userToken));

        return addDefaultHeaders(headers);
    }

    /**
     * This method add only platform headers
     */
    private List<Pair<String, String>> defaultHeaders() {
        // Starts from a fresh mutable ArrayList because addDefaultHeaders appends to the list it
        // receives.
        return addDefaultHeaders(new ArrayList<Pair<String, String>>());
    }

    /**
     * Appends to the given list and returns that same list, so the caller must pass a list that
     * supports add. The values come from the device defaults, for example language "es" and
     * timezone ID "Europe/Madrid".
     */
    private List<Pair<String, String>> addDefaultHeaders(List<Pair<String, String>> headers) {
        headers.add(new Pair<>("Accept-Language", Locale.getDefault().getLanguage()));
        headers.add(new Pair<>("Accept-Timezone", TimeZone.getDefault().getID()));

        return headers;
    }


    /**
     * Sends email and password as POST form fields with only the platform headers, because no
     * token exists yet. The FutureData yields the "result" string of the JSON reply.
     */
    public FutureData<String> login(Context context, String baseUrl, String email, String password) {
        RequestForm req = new RequestForm(UriMiletix.login.getUri(baseUrl),
                Arrays.asList(
                        new Pair<>("email", email),
                        new Pair<>("password", password)
                ),
                RequestInterface.RequestMethod.POST,
                defaultHeaders());

        return getDataSource().makeRequest(context, req, new DataProcessor<String>() {
            @Override
            public String ProcessResult2(Response r) throws Exception {
                // getString throws when "result" is missing or null, and ProcessResult2 passes
                // that exception on to the data source instead of returning a value.
                return r.getJSON().getString("result");
            }
        }, null);
    }

    /**
     * Sends a PUT with no form fields, authorised by the given token. Any 2xx status counts as
     * success: 204 gives true, while 302 or 401 give false.
     */
    public FutureData<Boolean> logout(Context context, final String userToken, String baseUrl) {

        RequestForm req = new RequestForm(UriMiletix.logout.getUri(baseUrl),
                null,
                RequestInterface.RequestMethod.PUT,
                createAuthorizationHeader(userToken));

        return getDataSource().makeRequest(context, req, new DataProcessor<Boolean>() {
            @Override
            public Boolean ProcessResult2(Response r) throws Exception {
                int statusCode = r.getResponseCode();
                return statusCode >= 200 && statusCode < 300;
            }
        }, null);
    }

    /**
     * Sends the keyword as a GET parameter and returns the data list from the wrapped reply.
     */
    public FutureData<List<DomainController.ProjectZoneIds>> search(Context context, String keyword) {
        RequestForm req = new RequestForm(UriMiletix.search.getUri(userController.getServer()),
                Arrays.asList(
                        new Pair<>("keyword", keyword)
                ),
                RequestInterface.RequestMethod.GET,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<List<DomainController.ProjectZoneIds>>() {
            @Override
            public List<DomainController.ProjectZoneIds> ProcessResult2(Response r) throws Exception {
                // The anonymous TypeReference subclass keeps the full generic type, so Jackson
                // builds ProjectZoneIds objects inside the list instead of plain maps.
                ResponseWrapper<List<DomainController.ProjectZoneIds>> data = mapper.readValue(r.getInputStream(), new TypeReference<ResponseWrapper<List<DomainController.ProjectZoneIds>>>() {});
                return data.getData();
            }
        }, null);
    }

    /**
     * Takes no parameters and relies only on the stored server and token.
     */
    public FutureData<List<Project>> getProjects(Context context) {
        RequestForm req = new RequestForm(UriMiletix.getProjects.getUri(userController.getServer()),
                null,
                RequestInterface.RequestMethod.GET,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<List<Project>>() {
            @Override
            public List<Project> ProcessResult2(Response r) throws Exception {
                ResponseWrapper<List<Project>> data = mapper.readValue(r.getInputStream(), new TypeReference<ResponseWrapper<List<Project>>>() {});
                return data.getData();
            }
        }, null);
    }

    /**
     * Restricts the zone list to one project through the projectId parameter.
     */
    public FutureData<List<Zone>> getZones(Context context, String projectId) {
        RequestForm req = new RequestForm(UriMiletix.getZones.getUri(userController.getServer()),
                Arrays.asList(
                        new Pair<>("projectId", projectId)
                ),
                RequestInterface.RequestMethod.GET,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<List<Zone>>() {
            @Override
            public List<Zone> ProcessResult2(Response r) throws Exception {
                ResponseWrapper<List<Zone>> data = mapper.readValue(r.getInputStream(), new TypeReference<ResponseWrapper<List<Zone>>>() {});
                return data.getData();
            }
        }, null);
    }

    /**
     * parameters must not be null, since buildQueryParameters is called on it directly. Unlike the
     * other GET calls, this uses the RequestForm overload that receives the query pairs
     * separately, with null in the following argument.
     */
    public FutureData<List<Location>> getLocations(Context context, LocationsParameter parameters) {

        RequestForm req = new RequestForm(UriMiletix.getLocations.getUri(userController.getServer()),
                parameters.buildQueryParameters(),
                null,
                RequestInterface.RequestMethod.GET,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<List<Location>>() {
            @Override
            public List<Location> ProcessResult2(Response r) throws Exception {
                ResponseWrapper<List<Location>> data = mapper.readValue(r.getInputStream(), new TypeReference<ResponseWrapper<List<Location>>>() {});
                return data.getData();
            }
        }, null);
    }

    /**
     * A null zoneId is sent as "*", and a null email picks the plain maintenance URI instead of
     * the email one. For example, zoneId 12 with email "a@b" sends zoneId "12" to
     * reportZoneEmailMaintenance.
     */
    public FutureData<Boolean> reportMaintenance(Context context, final String projectId, final Integer zoneId, final String email) {
        return report(context, projectId, zoneId == null ? "*" : zoneId.toString(), email, email == null ? UriMiletix.reportZoneMaintenance : UriMiletix.reportZoneEmailMaintenance);
    }

    /**
     * Applies the same zone and email rules as reportMaintenance, but with the installation URIs.
     */
    public FutureData<Boolean> reportInstallation(Context context, final String projectId, final Integer zoneId, final String email) {
        return report(context, projectId, zoneId == null ? "*" : zoneId.toString(), email, email == null ? UriMiletix.reportZoneInstallation : UriMiletix.reportZoneEmailInstallation);
    }

    /**
     * The pairs are typed Object so both variants share one RequestForm constructor. The email
     * pair is added only when an email is given, matching the URI the caller chose.
     */
    private FutureData<Boolean> report(Context context, final String projectId, final String zoneId, final String email, UriMiletix uri) {
        List<Pair<String, Object>> params;

        if (email == null)
            params = Arrays.asList(
                    new Pair<String, Object>("projectId", projectId),
                    new Pair<String, Object>("zoneId", zoneId)
            );
        else
            params = Arrays.asList(
                    new Pair<String, Object>("projectId", projectId),
                    new Pair<String, Object>("zoneId", zoneId),
                    new Pair<String, Object>("email", email)
            );

        RequestForm req = new RequestForm(uri.getUri(userController.getServer()),
                params,
                RequestInterface.RequestMethod.GET,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<Boolean>() {
            @Override
            public Boolean ProcessResult2(Response r) throws Exception {
                int responseCode = r.getResponseCode();
                // Any 2xx status is accepted here, unlike the device calls below, which need
                // exactly 200.
                return responseCode >= 200 && responseCode < 300;
            }
        }, null);
    }

    /**
     * Builds a JSON body in which the device id goes under the key "elementId". techversion is
     * included only when a technical version is given.
     */
    public FutureData<Boolean> installDevice(Context context, String pomId, String deviceId, String technicalVerion) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pomId", pomId);
        jsonObject.put("elementId", deviceId);
        if (technicalVerion != null) {
            jsonObject.put("techversion", technicalVerion);
        }

        RequestJson req = new RequestJson(UriMiletix.installDevice.getUri(userController.getServer()),
                jsonObject,
                RequestInterface.RequestMethod.POST,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<Boolean>() {
            @Override
            public Boolean ProcessResult2(Response r) throws Exception {
                // Only status 200 counts as success, so a 201 or 204 reply yields false.
                return r.getResponseCode() == 200;
            }
        }, null);
    }

    /**
     * Sends pomId and deviceId through the same overload as getLocations, with a DELETE method.
     */
    public FutureData<Boolean> uninstallDevice(Context context, String pomId, String deviceId) {
        RequestForm req = new RequestForm(UriMiletix.uninstallDevice.getUri(userController.getServer()),
                Arrays.asList(
                        new Pair<String, String>("pomId", pomId),
                        new Pair<String, String>("deviceId", deviceId)
                ),
                null,
                RequestInterface.RequestMethod.DELETE,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<Boolean>() {
            @Override
            public Boolean ProcessResult2(Response r) throws Exception {
                return r.getResponseCode() == 200;
            }
        }, null);
    }

    /**
     * Passes null for every sensor field, so the body holds only the pomId, old and new element
     * ids and the optional techversion.
     */
    public FutureData<Boolean> replaceDevice(Context context, String pomId, String oldDeviceId, String newDeviceId, String newTechnicalVerion) throws JSONException {
        return replaceDeviceAndSensor(context, pomId, oldDeviceId, newDeviceId, newTechnicalVerion, null, null, null);
    }

    /**
     * Replaces the element at pomId and can also attach a sensor in the same PUT request.
     */
    public FutureData<Boolean> replaceDeviceAndSensor(Context context, String pomId, String oldDeviceId, String newDeviceId, String newDeviceTechnicalVerion, String sensorId, String sensorTechnicalVerion, String sensorType) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pomId", pomId);
        jsonObject.put("elementIdOld", oldDeviceId);
        jsonObject.put("elementIdNew", newDeviceId);
        if (newDeviceTechnicalVerion != null) {
            jsonObject.put("techversion", newDeviceTechnicalVerion);
        }
        // Both sensor keys are written when either one is given. org.json's put with a null value
        // removes the key, so sensorId "S1" with a null sensorType sends only sensorId.
        if (sensorId != null || sensorType != null) {
            jsonObject.put("sensorId", sensorId);
            jsonObject.put("productTypeCode", sensorType);
        }
        // The sensor technical version is sent independently of the sensor id check above.
        if (sensorTechnicalVerion != null) {
            jsonObject.put("sensorTechversion", sensorTechnicalVerion);
        }

        RequestJson req = new RequestJson(UriMiletix.replaceDevice.getUri(userController.getServer()),
                jsonObject,
                RequestInterface.RequestMethod.PUT,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<Boolean>() {
            @Override
            public Boolean ProcessResult2(Response r) throws Exception {
                return r.getResponseCode() == 200;
            }
        }, null);
    }

    /**
     * The deviceId argument is sent as "sensorId". productTypeCode is always put, so a null
     * sensorCodeType leaves that key out of the body.
     */
    public FutureData<Boolean> installSensor(Context context, String pomId, String deviceId, String technicalVerion, String sensorCodeType) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pomId", pomId);
        jsonObject.put("sensorId", deviceId);
        jsonObject.put("productTypeCode", sensorCodeType);
        if (technicalVerion != null) {
            jsonObject.put("techversion", technicalVerion);
        }

        RequestJson req = new RequestJson(UriMiletix.installSensor.getUri(userController.getServer()),
                jsonObject,
                RequestInterface.RequestMethod.POST,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<Boolean>() {
            @Override
            public Boolean ProcessResult2(Response r) throws Exception {
                return r.getResponseCode() == 200;
            }
        }, null);
    }

    /**
     * Identifies the sensor only by its pomId and removes it with DELETE.
     */
    public FutureData<Boolean> uninstallSensor(Context context, String pomId) {
        RequestForm req = new RequestForm(UriMiletix.uninstallSensor.getUri(userController.getServer()),
                Arrays.asList(
                        new Pair<String, String>("pomId", pomId)
                ),
                null,
                RequestInterface.RequestMethod.DELETE,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<Boolean>() {
            @Override
            public Boolean ProcessResult2(Response r) throws Exception {
                return r.getResponseCode() == 200;
            }
        }, null);
    }

    /**
     * Sends pomId as a GET parameter, and only a 200 status counts as success.
     */
    public FutureData<Boolean> cancelInstallDevice(Context context, String pomId) {
        RequestForm req = new RequestForm(UriMiletix.cancelInstallDevice.getUri(userController.getServer()),
                Arrays.asList(
                        new Pair<String, Object>("pomId", pomId)
                ),
                RequestInterface.RequestMethod.GET,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<Boolean>() {
            @Override
            public Boolean ProcessResult2(Response r) throws Exception {
                return r.getResponseCode() == 200;
            }
        }, null);
    }

    /**
     * Returns a single object rather than a list.
     */
    public FutureData<MaintenanceInfo> getMaintenanceInfo(Context context, String pomId) {
        RequestForm req = new RequestForm(UriMiletix.getMaintenanceInfo.getUri(userController.getServer()),
                Arrays.asList(
                        new Pair<String, Object>("pomId", pomId)
                ),
                RequestInterface.RequestMethod.GET,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<MaintenanceInfo>() {
            @Override
            public MaintenanceInfo ProcessResult2(Response r) throws Exception {
                // The body is read directly as MaintenanceInfo, without the ResponseWrapper used
                // by the list calls.
                return mapper.readValue(r.getInputStream(), new TypeReference<MaintenanceInfo>() {});
            }
        }, null);
    }

    /**
     * Returns the device types the server offers; they are the same type that
     * LocationsParameter.setTypes accepts.
     */
    public FutureData<List<DeviceType>> getDeviceTypes(Context context) {
        RequestForm req = new RequestForm(UriMiletix.deviceTypes.getUri(userController.getServer()),
                null,
                RequestInterface.RequestMethod.GET,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<List<DeviceType>>() {
            @Override
            public List<DeviceType> ProcessResult2(Response r) throws Exception {
                ResponseWrapper<List<DeviceType>> data = mapper.readValue(r.getInputStream(), new TypeReference<ResponseWrapper<List<DeviceType>>>() {});
                return data.getData();
            }
        }, null);
    }

    /**
     * Lists the incidences recorded for one pomId, unwrapped from ResponseWrapper.
     */
    public FutureData<List<Incidence>> getIncidences(Context context, String pomId) {
        RequestForm req = new RequestForm(UriMiletix.incidences.getUri(userController.getServer()),
                Arrays.asList(
                        new Pair<String, Object>("pomId", pomId)
                ),
                RequestInterface.RequestMethod.GET,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<List<Incidence>>() {
            @Override
            public List<Incidence> ProcessResult2(Response r) throws Exception {
                ResponseWrapper<List<Incidence>> data = mapper.readValue(r.getInputStream(), new TypeReference<ResponseWrapper<List<Incidence>>>() {});
                return data.getData();
            }
        }, null);
    }

    /**
     * Posts a new incidence that is always marked unsolved. The FutureData yields the "result"
     * string from the JSON reply.
     */
    public FutureData<String> uploadIncidence(Context context, String projectId, String pomId, String description, Double latitude, Double longitude) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("projectId", projectId);
        jsonObject.put("incidence", description);
        jsonObject.put("pomId", pomId);
        jsonObject.put("solved", false);

        // New coordinates are sent only when both are present, so a latitude without a longitude
        // sends neither.
        if (latitude != null && longitude != null) {
            jsonObject.put("newLatitude", latitude);
            jsonObject.put("newLongitude", longitude);
        }

        RequestJson req = new RequestJson(UriMiletix.addIncidence.getUri(userController.getServer()),
                jsonObject,
                RequestInterface.RequestMethod.POST,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<String>() {
            @Override
            public String ProcessResult2(Response r) throws Exception {
                return r.getJSON().getString("result");
            }
        }, null);
    }

    /**
     * The pairs are typed Object so that the File can sit beside the string id in one form.
     * Success means exactly 200.
     */
    public FutureData<Boolean> uploadIncidencePhoto(Context context, String incidenceId, File photo) {
        RequestForm req = new RequestForm(UriMiletix.addIncidencePhoto.getUri(userController.getServer()),
                Arrays.asList(
                        new Pair<String, Object>("incidenceId", incidenceId),
                        new Pair<String, Object>("fileToUpload", photo)
                ),
                RequestInterface.RequestMethod.POST,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<Boolean>() {
            @Override
            public Boolean ProcessResult2(Response r) throws Exception {
                return r.getResponseCode() == 200;
            }
        }, null);
    }

    /**
     * car is unboxed for the ternary, so a null value throws NullPointerException before any
     * request is built. true is sent as presence "1" and false as "0".
     */
    public FutureData<Boolean> uspotOccupancy(Context context, String pomId, Boolean car) {
        RequestForm req = new RequestForm(UriMiletix.uspotOccupancy.getUri(userController.getServer()),
                Arrays.asList(
                        new Pair<String, String>("pomId", pomId),
                        new Pair<String, String>("presence", car ? "1" : "0")
                ),
                null,
                RequestInterface.RequestMethod.POST,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<Boolean>() {
            @Override
            public Boolean ProcessResult2(Response r) throws Exception {
                return r.getResponseCode() == 200;
            }
        }, null);
    }

    /**
     * Deletes the incidence with the given id and treats only a 200 reply as success.
     */
    public FutureData<Boolean> removeIncidence(Context context, String incidenceId) {
        RequestForm req = new RequestForm(UriMiletix.deleteIncidence.getUri(userController.getServer()),
                Arrays.asList(
                        new Pair<String, String>("incidenceId", incidenceId)
                ),
                null,
                RequestInterface.RequestMethod.DELETE,
                createAuthorizationHeader());

        return getDataSource().makeRequest(context, req, new DataProcessor<Boolean>() {
            @Override
            public Boolean ProcessResult2(Response r) throws Exception {
                return r.getResponseCode() == 200;
            }
        }, null);
    }

    /**
     * Project and zone are fixed at construction, and every other filter is an optional setting
     * applied before buildQueryParameters is called.
     */
    public static final class LocationsParameter {
        private final String projectId;
        private final String zoneId;
        private boolean onlyDisconnected = false;
        private boolean onlySensors = false;
        private boolean onlyCommunication = false;
        private String pomId;
        private String keyword;
        private List<DeviceType> types;
        private List<DeviceStatus> states;

        public LocationsParameter(String projectId, String zoneId) {
            this.projectId = projectId;
            this.zoneId = zoneId;
        }

        /**
         * projectId and zoneId are always added, even when null, and then each optional filter is
         * appended in a fixed order. onlySensors is checked before onlyCommunication, so "sensor"
         * is sent whenever that flag is set.
         */
        public List<Pair<String, String>> buildQueryParameters() {
            List<Pair<String, String>> queryParameters = new ArrayList<>();

            queryParameters.add(new Pair<>("projectId", projectId));
            queryParameters.add(new Pair<>("zoneId", zoneId));

            if (onlyDisconnected)
                queryParameters.add(new Pair<>("filter", "disconnected"));

            if (onlySensors)
                queryParameters.add(new Pair<>("type", "sensor"));
            else if (onlyCommunication)
                queryParameters.add(new Pair<>("type", "communications"));

            if (pomId != null)
                queryParameters.add(new Pair<>("pomId", pomId));

            // An empty keyword is treated the same as no keyword and adds no parameter.
            if (keyword != null && !keyword.equals(""))
                queryParameters.add(new Pair<>("keyword", keyword));

            // Joins the type codes into one comma-separated value; codes "x", "y" and "z" become
            // "x,y,z". An empty list adds no parameter.
            if (types != null && !types.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                // The first flag puts a comma before every code except the first, so the value has
                // no leading or trailing comma.
                boolean first = true;

                for (DeviceType type : this.types) {
                    if (first)
                        first = false;
                    else
                        stringBuilder.append(",");

                    stringBuilder.append(type.getCode());
                }

                queryParameters.add(new Pair<>("types", stringBuilder.toString()));
            }

            // Builds the same comma-joined form from the status codes, such as "a,b". A null or
            // empty list adds nothing.
            if (states != null && !states.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                boolean first = true;

                for (DeviceStatus state : this.states) {
                    if (first)
                        first = false;
                    else
                        stringBuilder.append(",");

                    stringBuilder.append(state.getCode());
                }

                queryParameters.add(new Pair<>("states", stringBuilder.toString()));
            }

            return queryParameters;
        }

        public void onlyDisconnected() {
            onlyDisconnected = true;
        }

        /**
         * The flag is set before the check, so if onlyCommunication was already called, this
         * throws IllegalStateException and both flags stay true.
         */
        public void onlySensors() {
            onlySensors = true;

            if (onlySensors && onlyCommunication)
                throw new IllegalStateException();
        }

        /**
         * Mirrors onlySensors: the flag is set first, then the exception is thrown if the sensor
         * filter is already on.
         */
        public void onlyCommunication() {
            onlyCommunication = true;

            if (onlySensors && onlyCommunication)
                throw new IllegalStateException();
        }

        public void setPomId(String pomId) {
            this.pomId = pomId;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        /**
         * Stores the caller's list itself, so changes made to it before buildQueryParameters runs
         * appear in the query.
         */
        public void setTypes(List<DeviceType> types) {
            this.types = types;
        }

        public void setStates(List<DeviceStatus> states) {
            this.states = states;
        }
    }
}
