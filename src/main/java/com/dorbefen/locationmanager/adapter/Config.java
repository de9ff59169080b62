/*
 * Holds a set of tracking, sync, notification and logging settings as nullable boxed values,
 * together with a JSONObject that mirrors them and a list of keys recorded as changed. A Builder
 * is filled either from a JSONObject, where each key is matched by reflection to a Builder field
 * of the same name, or through chained setters that each store the field, write the value into the
 * JSON mirror and record a changed key. build() wraps the Builder without copying it, so a Config
 * keeps reading the Builder's live fields. A null result from a getter means the value was never
 * supplied, except for debug, logLevel and logMaxDays, which have defaults.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    /**
     * The Builder this Config reads from; it is shared, not copied, so setter calls on that
     * Builder after build() also change what this Config returns.
     */
    private Builder config;

    /**
     * Private, so a Config can be made only through Builder.build().
     */
    private Config(Builder config) {
        this.config = config;
    }

    /**
     * Returns the Builder's own JSONObject, not a copy, so changes made by the caller reach this
     * Config and its Builder. For a Builder made from JSON this is the object passed in, and it
     * keeps every key it had, including keys that matched no field and so have no getter.
     */
    public JSONObject toJson() {
        return config.json;
    }

    /**
     * Linear search of the keys the setters recorded, compared with equals. Builder(JSONObject)
     * records nothing, so a Config built only from JSON answers false for every key until a setter
     * is called on its Builder.
     */
    public boolean didChange(String key) {
        return config.changed.contains(key);
    }

    /**
     * Like every getter here, this returns the boxed field as is, so callers must expect null when
     * neither JSON nor a setter supplied the value.
     */
    public Boolean getIsMoving() { return config.isMoving; }
    public Boolean getEnabled() { return config.enabled; }

    /**
     * No setter in Builder assigns trackingMode, schedulerEnabled, enabled or odometer, and the
     * fields are private, so these values can come only through the JSON constructor.
     */
    public String getTrackingMode() { return config.trackingMode; }
    public Boolean getSchedulerEnabled() { return  config.schedulerEnabled; }

    /**
     * Narrows the stored Double to float, keeping null as null; for example 1234.5 becomes
     * 1234.5f, while values needing more than float precision lose digits.
     */
    public Float getOdometer() { return (config.odometer != null) ? config.odometer.floatValue() : null; }
    /**
     * Always a Double even when the JSON held a whole number, because setValue widens it: a JSON
     * 50 arrives here as 50.0.
     */
    public Double getdistanceFilter() { return config.distanceFilter; }
    public Integer getDesiredAccuracy() { return config.desiredAccuracy; }
    public Double getDesiredOdometerAccuracy() { return config.desiredOdometerAccuracy; }
    /**
     * setValue widens a JSON Integer such as 10000 to 10000L, so this stays a Long for both JSON
     * input and setLocationUpdateInterval.
     */
    public Long getLocationUpdateInterval() { return config.locationUpdateInterval; }
    public Long getFastestLocationUpdateInterval() { return config.fastestLocationUpdateInterval; }
    public Integer getLocationTimeout() { return config.locationTimeout; }
    public Long getDeferTime() { return config.deferTime; }
    public Boolean getDisableElasticity() { return config.disableElasticity; }
    public Double getElasticityMultiplier() { return config.elasticityMultiplier; }
    public Boolean getAllowIdenticalLocations() { return config.allowIdenticalLocations; }

    public Long getActivityRecognitionInterval() { return config.activityRecognitionInterval; }
    public Integer getMinimumActivityRecognitionConfidence() { return config.minimumActivityRecognitionConfidence; }
    public String getTriggerActivities() { return config.triggerActivities; }
    public Boolean getDisableStopDetection() { return config.disableStopDetection; }

    public Integer getStationaryRadius() { return config.stationaryRadius; }
    public Long getStopTimeout() { return  config.stopTimeout; }

    public Boolean getStopOnStationary() {
        return config.stopOnStationary;
    }

    public Boolean getPersist() { return config.persist; }
    public Integer getMaxDaysToPersist() { return config.maxDaysToPersist; }
    public Integer getMaxRecordsToPersist() { return config.maxRecordsToPersist; }

    public String getUrl() { return config.url; }
    public String getMethod() { return config.method; }
    public Boolean getAutoSync() { return config.autoSync; }
    public Integer getAutoSyncThreshold() { return config.autoSyncThreshold; }
    public Boolean getBatchSync() { return config.batchSync; }
    public Integer getMaxBatchSize() { return config.maxBatchSize; }
    /**
     * The same JSONObject instance that setParams stored and that the JSON mirror holds, so
     * changes to it are seen through toJson as well.
     */
    public JSONObject getParams() { return config.params; }
    /**
     * After setHeader this is the object that setHeader created or extended, and the mirror holds
     * that same instance.
     */
    public JSONObject getHeaders() { return config.headers; }
    public JSONObject getExtras() { return config.extras; }
    public String getHttpRootProperty() { return config.httpRootProperty; }
    public String getLocationTemplate() { return config.locationTemplate; }
    public String getGeofenceTemplate() { return config.geofenceTemplate; }
    public String getLocationsOrderDirection() { return config.locationsOrderDirection; }
    public Integer getHttpTimeout() { return config.httpTimeout; }

    public Long getGeofenceProximityRadius() { return config.geofenceProximityRadius; }
    public Boolean getGeofenceInitialTriggerEntry() { return config.geofenceInitialTriggerEntry; }

    public Boolean getStopOnTerminate() { return config.stopOnTerminate; }
    public Boolean getStartOnBoot() { return config.startOnBoot; }
    public Integer getStopAfterElapsedMinutes() { return config.stopAfterElapsedMinutes; }

    public Boolean getForceReloadOnLocationChange() { return config.forceReloadOnLocationChange; }
    public Boolean getForceReloadOnMotionChange() { return config.forceReloadOnMotionChange; }
    public Boolean getForceReloadOnGeofence() { return config.forceReloadOnGeofence; }
    public Boolean getForceReloadOnBoot() { return config.forceReloadOnBoot; }
    public Boolean getForceReloadOnHeartbeat() { return config.forceReloadOnHeartbeat; }
    public Boolean getForceReloadOnSchedule() { return config.forceReloadOnSchedule; }
    public Integer getHeartbeatInterval() { return config.heartbeatInterval; }

    public Boolean getForegroundService() { return config.foregroundService; }
    public Integer getNotificationPriority() { return config.notificationPriority; }
    public String getNotificationTitle() { return config.notificationTitle; }
    public String getNotificationText() { return config.notificationText; }
    public String getNotificationColor() { return config.notificationColor; }
    public String getNotificationSmallIcon() { return config.notificationSmallIcon; }
    public String getNotificationLargeIcon() { return config.notificationLargeIcon; }

    /**
     * The JSONArray built by setSchedule, or whatever array the JSON constructor assigned.
     */
    public JSONArray getSchedule() { return config.schedule; }
    public String getHeadlessJobService() { return  config.headlessJobService; }
    public Boolean getEnableHeadless() { return  config.enableHeadless; }

    /**
     * Unlike most getters, this one and the two below never return null unless null was set
     * explicitly, since Builder starts them at false, 5 and 3.
     */
    public Boolean getDebug() { return config.debug; }
    public Integer getLogLevel() { return config.logLevel; }
    public Integer getLogMaxDays() { return config.logMaxDays; }

    /**
     * Mutable holder for every setting. Each setter assigns its field, writes the value into json
     * and then appends a key to changed, in that order, and returns this for chaining. Nothing
     * here checks ranges or consistency between values.
     */
    public static class Builder  {
        /**
         * One entry per setter call, so setting the same value twice adds the key twice; didChange
         * only asks whether the key is present.
         */
        private ArrayList<String> changed   = new ArrayList<>();
        /**
         * Mirror of the settings in JSON form; either a fresh empty object or the caller's object
         * adopted by the JSON constructor.
         */
        private JSONObject json;

        private Boolean isMoving;
        private Boolean enabled;

        private String trackingMode;
        private Boolean schedulerEnabled;

        private Double odometer;
        private Double distanceFilter;
        private Integer desiredAccuracy;
        private Double desiredOdometerAccuracy;
        private Long locationUpdateInterval;
        private Long fastestLocationUpdateInterval;
        private Integer locationTimeout;
        private Long deferTime;
        private Boolean disableElasticity;
        private Double elasticityMultiplier;
        private Boolean allowIdenticalLocations;

        private Long activityRecognitionInterval;
        private Integer minimumActivityRecognitionConfidence;
        private String triggerActivities;
        private Boolean disableStopDetection;

        private Integer stationaryRadius;
        private Long stopTimeout;
        private Boolean stopOnStationary;

        private Boolean persist;
        private Integer maxDaysToPersist;
        private Integer maxRecordsToPersist;

        private String url;
        private String method;
        private Boolean autoSync;
        private Integer autoSyncThreshold;
        private Boolean batchSync;
        private Integer maxBatchSize;
        private JSONObject params;
        private JSONObject headers;
        private JSONObject extras;
        private String httpRootProperty;
        private String locationTemplate;
        private String geofenceTemplate;
        private String locationsOrderDirection;
        private Integer httpTimeout;

        private Long geofenceProximityRadius;
        private Boolean geofenceInitialTriggerEntry;

        private Boolean stopOnTerminate;
        private Boolean startOnBoot;
        private Integer stopAfterElapsedMinutes;

        private Boolean forceReloadOnLocationChange;
        private Boolean forceReloadOnMotionChange;
        private Boolean forceReloadOnGeofence;
        private Boolean forceReloadOnBoot;
        private Boolean forceReloadOnHeartbeat;
        private Boolean forceReloadOnSchedule;
        private Integer heartbeatInterval;

        private Boolean foregroundService;
        private Integer notificationPriority;
        private String notificationTitle;
        private String notificationText;
        private String notificationColor;
        private String notificationSmallIcon;
        private String notificationLargeIcon;

        private JSONArray schedule;
        private String headlessJobService;
        private Boolean enableHeadless;

        /**
         * These defaults hold only until a setter or a matching JSON key replaces them; with the
         * empty constructor they are not written into json.
         */
        private Boolean debug = false;
        private Integer logLevel = 5;
        private Integer logMaxDays = 3;

        /**
         * Starts with an empty mirror; only setter calls add keys to it.
         */
        public Builder() {
            json = new JSONObject();
        }

        /**
         * Adopts the given object as the mirror without copying, so later setter calls write into
         * the caller's JSONObject. Each key goes through setValue, which assigns fields directly,
         * so changed stays empty after construction.
         */
        public Builder(JSONObject json) {
            this.json = json;
            // keys() yields the object's String names, which makes the cast on the next line hold.
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    setValue(key, json.get(key));
                } catch (JSONException e) {
                    // Logs and moves on, so one key that cannot be read does not stop the
                    // remaining keys from being applied.
                    TSLog.logger.error(StringDecoder.decode(StringDecoderAlt.decode("")) + e.getMessage());
                }

            }
        }

        // Assigns a JSON value to the Builder field of the same name via reflection.
        private void setValue(String fieldName, Object value) {
            try {
                // Looks only at fields declared in Builder itself, private ones included, and
                // matches the key exactly and case-sensitively: a key "logLevel" sets logLevel,
                // while "LogLevel" matches nothing.
                java.lang.reflect.Field field = this.getClass().getDeclaredField(fieldName);
                // JSON keeps whole numbers as Integer (or Long): widen them for Double and Long fields.
                if ((value instanceof Number) && (field.getType() == Double.class)) {
                    value = ((Number) value).doubleValue();
                } else if ((value instanceof Number) && (field.getType() == Long.class)) {
                    value = ((Number) value).longValue();
                }
                // Assigns without calling a setter, so json is not rewritten and no changed key is
                // recorded. A value whose type does not fit, such as a String for a Boolean field
                // or a Long for an Integer field, makes this throw.
                field.set(this, value);
            } catch (IllegalArgumentException e) {
                TSLog.logger.error(TSLog.error(StringDecoder.decode(StringDecoderAlt.decode("")) + fieldName + StringDecoder.decode(StringDecoderAlt.decode("")) + value + StringDecoder.decode(StringDecoderAlt.decode("")) + e.getMessage()));
            } catch (NoSuchFieldException e) {
                // keys without a matching field are ignored
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(StringDecoder.decode(StringDecoderAlt.decode("")) + fieldName + StringDecoder.decode(StringDecoderAlt.decode("")) + value + StringDecoder.decode(StringDecoderAlt.decode("")) + e.getMessage()));
            }
        }

        /**
         * The Config reads this Builder directly, so several build() calls on one Builder give
         * Configs that all see the same and any later values.
         */
        public Config build() {
            return new Config(this);
        }

        /**
         * Appends to the list that didChange searches.
         */
        private void changed(String key) {
            changed.add(key);
        }
        /**
         * Sets the field first, then the JSON mirror, then records the change; if the JSON write
         * fails it is only logged, and the field and changed list are still updated.
         */
        public Builder setIsMoving(Boolean value) {
            isMoving = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }


        /**
         * A NaN or infinite Double is rejected by JSONObject.put; set logs that, yet
         * distanceFilter still holds the value and the key is still recorded as changed.
         */
        public Builder setDistanceFilter(Double value) {
            distanceFilter = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setDesiredAccuracy(Integer value) {
            desiredAccuracy = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setDesiredOdometerAccuracy(Double value) {
            desiredOdometerAccuracy = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        /**
         * Stored as given in milliseconds or any other unit the caller uses; no conversion or
         * bounds check happens here.
         */
        public Builder setLocationUpdateInterval(Long value) {
            locationUpdateInterval = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setFastestLocationUpdateInterval(Long value) {
            fastestLocationUpdateInterval = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setLocationTimeout(Integer value) {
            locationTimeout = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setDeferTime(Long value) {
            deferTime = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setDisableElasticity(Boolean value) {
            disableElasticity = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        /**
         * Assigns elasticityMultiplier, which getElasticityMultiplier returns.
         */
        public Builder setDlasticityMultiplier(Double value) {
            elasticityMultiplier = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setAllowIdenticalLocations(Boolean value) {
            allowIdenticalLocations = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }

        public Builder setActivityRecognitionInterval(Long value) {
            activityRecognitionInterval = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setMinimumActivityRecognitionConfidence(Integer value) {
            minimumActivityRecognitionConfidence = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setTriggerActivities(String value) {
            triggerActivities = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setDisableStopDetection(Boolean value) {
            disableStopDetection = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }

        public Builder setStationaryRadius(Integer value) {
            stationaryRadius = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setStopTimeout(Long value) {
            stopTimeout = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setStopOnStationary(Boolean value) {
            stopOnStationary = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }

        public Builder setPersist(Boolean value) {
            persist = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setMaxDaysToPersist(Integer value) {
            maxDaysToPersist = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setMaxRecordsToPersist(Integer value) {
            maxRecordsToPersist = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }

        public Builder setUrl(String value) {
            url = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setMethod(String value) {
            method = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setAutoSync(Boolean value) {
            autoSync = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setAutoSyncThreshold(Integer value) {
            autoSyncThreshold = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setBatchSync(Boolean value) {
            batchSync = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setMaxBatchSize(Integer value) {
            maxBatchSize = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setParams(JSONObject value) {
            params = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        /**
         * Adds or replaces one header instead of replacing the whole map. Both set and changed run
         * only if the put succeeds; a failed put leaves json and changed untouched.
         */
        public Builder setHeader(String name, String value) {
            // Created on first use, so the first setHeader on a Builder with no headers starts a
            // new object.
            if (headers == null) {
                headers = new JSONObject();
            }
            try {
                headers.put(name, value);
                set(StringDecoder.decode(StringDecoderAlt.decode("")), headers);
                changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            return this;
        }
        /**
         * Replaces the map with the caller's object; a later setHeader then adds entries into that
         * same caller-owned object.
         */
        public Builder setHeaders(JSONObject value) {
            headers = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setExtras(JSONObject value) {
            extras = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setHttpRootProperty(String value) {
            httpRootProperty = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setLocationTemplate(String value) {
            locationTemplate = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setGeofenceTemplate(String value) {
            geofenceTemplate = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setLocationsOrderDirection(String value) {
            locationsOrderDirection = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setHttpTimeout(Integer value) {
            httpTimeout = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }

        public Builder setGeofenceProximityRadius(Long value) {
            geofenceProximityRadius = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setGeofenceInitialTriggerEntry(Boolean value) {
            geofenceInitialTriggerEntry = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }

        public Builder setStopOnTerminate(Boolean value) {
            stopOnTerminate = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setStartOnBoot(Boolean value) {
            startOnBoot = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setStopAfterElapsedMinutes(Integer value) {
            stopAfterElapsedMinutes = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }

        public Builder setForceReloadOnLocationChange(Boolean value) {
            forceReloadOnLocationChange = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setForceReloadOnMotionChange(Boolean value) {
            forceReloadOnMotionChange = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setForceReloadOnGeofence(Boolean value) {
            forceReloadOnGeofence = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setForceReloadOnBoot(Boolean value) {
            forceReloadOnBoot = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setForceReloadOnHeartbeat(Boolean value) {
            forceReloadOnHeartbeat = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setForceReloadOnSchedule(Boolean value) {
            forceReloadOnSchedule = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setHeartbeatInterval(Integer value) {
            heartbeatInterval = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }

        public Builder setForegroundService(Boolean value) {
            foregroundService = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setNotificationPriority(Integer value) {
            notificationPriority = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setNotificationTitle(String value) {
            notificationTitle = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setNotificationText(String value) {
            notificationText = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setNotificationColor(String value) {
            notificationColor = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setNotificationSmallIcon(String value) {
            notificationSmallIcon = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setNotificationLargeIcon(String value) {
            notificationLargeIcon = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        /**
         * Copies each string into a new JSONArray in list order; an empty list gives an empty
         * array, and value must not be null because the loop iterates over it.
         */
        public Builder setSchedule(ArrayList<String> value) {
            // A local array shadows the field until it is fully filled, then it is assigned to
            // this.schedule below.
            JSONArray schedule = new JSONArray();
            for (String item : value ) {
                schedule.put(item);
            }
            this.schedule = schedule;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), schedule);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setEnableHeadless(Boolean value) {
            enableHeadless = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        public Builder setHeadlessJobService(String value) {
            headlessJobService = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        /**
         * Replaces the default of false set at construction.
         */
        public Builder setDebug(Boolean value) {
            debug = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        /**
         * Replaces the default of 5; no range check is made.
         */
        public Builder setLogLevel(Integer value) {
            logLevel = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }
        /**
         * Replaces the default of 3.
         */
        public Builder setLogMaxDays(Integer value) {
            logMaxDays = value;
            set(StringDecoder.decode(StringDecoderAlt.decode("")), value);
            changed(StringDecoder.decode(StringDecoderAlt.decode("")));
            return this;
        }

        /**
         * The overloads differ only in parameter type: each boxed argument matches
         * JSONObject.put(String, Object) without unboxing, so a null value removes the key from
         * json instead of throwing, and errors are logged rather than passed to the setter.
         */
        private void set(String key, Boolean value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        }
        private void set(String key, String value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        }
        private void set(String key, Integer value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        }
        private void set(String key, Long value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        }
        /**
         * A NaN or infinite value makes put throw; the error is logged and json keeps its earlier
         * entry for the key.
         */
        private void set(String key, Double value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        }
        private void set(String key, JSONObject value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        }
        /**
         * Stores the array instance itself, so json and the schedule field share it.
         */
        private void set(String key, JSONArray value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        }
    }
}
