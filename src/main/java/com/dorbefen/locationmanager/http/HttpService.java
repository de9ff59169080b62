/*
 * Uploads stored locations to the configured URL with OkHttp, either one record per request or in
 * batches as the settings choose, and deletes each record once its request completes successfully.
 * A flush marks the service busy, reads the first record or a batch from the DAO, wraps the JSON
 * under the configured root property with extra params merged in, and enqueues an asynchronous
 * call. ResponseCallback either resends the same records to a 307 or 308 redirect target or passes
 * the result to onRequestComplete. That method posts the result on the EventBus and then either
 * deletes the records and fetches more, or unlocks them and ends the run. When a fetch finds
 * nothing, finish hands every record synced in the run to the waiting callback and clears the busy
 * flag.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.ActivityTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {
    private final static String TAG = StringDecoder.decode(StringDecoderAlt.decode(""));
    /**
     * Content type of every request body that buildRequest creates.
     */
    public static final MediaType JSON = MediaType.parse(StringDecoder.decode(StringDecoderAlt.decode("")));

    /**
     * Shared instance created lazily; volatile so a thread that reads it without the lock sees a
     * fully built object.
     */
    private static volatile HttpService mInstance = null;


    /**
     * Redirects are turned off here so that 3xx responses reach ResponseCallback, which decides
     * itself which ones to follow.
     */
    private final OkHttpClient httpClient;

    /**
     * Holds the application context, never the caller's, because the singleton outlives any single
     * component.
     */
    private Context context;
    /**
     * Callback of the caller that started the current sync through flush(callback); null when none
     * is waiting, and reset to null once success or failure has been reported.
     */
    private TSSyncCallback callback;

    /**
     * Records deleted after successful posts during the current run; finish copies and clears it.
     */
    private List<LocationModel> syncedRecords = new ArrayList<>();

    /**
     * True from flush until finish or a failed request; while it is true, further flush calls
     * return at once.
     */
    private Boolean isBusy = false;

    public static HttpService getInstance(Context context) {
        // Unlocked check first, so only the first callers pay for the synchronized path that
        // creates the instance.
        if (mInstance == null) {
            mInstance = getInstanceSynchronized(context.getApplicationContext());
        }
        return mInstance;
    }

    private synchronized static HttpService getInstanceSynchronized(Context context) {
        if (mInstance == null) {
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;
    }

    private HttpService(Context context) {
        this.context = context.getApplicationContext();

        httpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .build();

        EventBus eventBus = EventBus.getDefault();
        // The check keeps the singleton from registering twice on the default bus.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Handle config change event.
     * This may trigger the auto-sync of new locations.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Runs on an EventBus background thread, and syncs only when one particular setting
        // changed, a URL is set, auto-sync is on and a network is connected.
        if (Settings.changed(StringDecoder.decode(StringDecoderAlt.decode("")))) {
            if (!Settings.getUrl().isEmpty() && Settings.getAutoSync() && isNetworkAvailable()) {
                flush();
            }
        }
    }

    /**
     * Fire a request to sync-to-server.
     */
    public synchronized void flush(TSSyncCallback callback) {
        if (this.callback != null) {
            // A sync that has a callback is running: keep that callback and tell this one.
            callback.onFailure("A sync is already in progress");
            return;
        }
        // The callback is stored before flush runs, so if an auto-sync run is already busy, flush
        // returns and that run's finish or failure reports to this callback.
        this.callback = callback;
        flush();
    }

    public synchronized void flush() {
        // A request made while busy is dropped, not queued; the running run keeps fetching until
        // the table is empty.
        if (isBusy) {
            TSLog.logger.info(TSLog.info(StringDecoder.decode(StringDecoderAlt.decode(""))));
            return;
        }

        isBusy = true;

        TSLog.logger.debug(TSLog.header(StringDecoder.decode(StringDecoderAlt.decode(""))));

        // The batch setting picks the path, and each path keeps looping through its own
        // onRequestComplete overload until a fetch comes back empty.
        if (Settings.getBatchSync()) {
            scheduleBatchPost();
        } else {
            schedulePost();
        }
    }

    // Schedules a single-location post.
    private void schedulePost() {
        SQLiteLocationDAO db = BackgroundGeolocation.getLocationDAO(context);
        LocationModel model = db.first();
        // A null record means nothing is left to send, so the run ends through finish.
        if (model != null) {
            createRequest(Settings.getUrl(), model);
        } else {
            finish();
        }
    }

    // Schedules a batched set of locations.
    private void scheduleBatchPost() {
        SQLiteLocationDAO db = BackgroundGeolocation.getLocationDAO(context);
        // Fetches at most the configured batch size; these records are destroyed on success or
        // unlocked on failure in onRequestComplete.
        List<LocationModel> locations = db.allWithLocking(Settings.getMaxBatchSize());
        if (locations.size() > 0) {
            createRequest(Settings.getUrl(), locations);
        } else {
            finish();
        }
    }

    // Build single-location request.
    private void createRequest(String url, LocationModel model) {
        TSLog.logger.info(TSLog.notice(StringDecoder.decode(StringDecoderAlt.decode(""))
                + Settings.getHttpMethod().toUpperCase()
                + StringDecoder.decode(StringDecoderAlt.decode(""))
                + model.getUUID()));

        try {
            // getJson is treated as a plain Object because it may not be a JSONObject, and only a
            // JSONObject can take merged extras.
            Object params = model.getJson();

            String rootProperty = Settings.getHttpRootProperty();
            JSONObject extras = Settings.getParams();

            // When the root property matches this fixed value, the location JSON is sent at top
            // level; otherwise it is wrapped, so a root of "location" gives {"location": {...}}
            // with the extra params merged beside it.
            if (rootProperty.equalsIgnoreCase(StringDecoder.decode(StringDecoderAlt.decode("")))) {
                if (params instanceof JSONObject) {
                    if (extras != null) {
                        params = ActivityTypes.merge((JSONObject) params, extras);
                    }
                } else if (extras != null){
                    TSLog.logger.warn(StringDecoder.decode(StringDecoderAlt.decode("")));
                }
            } else {
                JSONObject locationData = new JSONObject();
                locationData.put(rootProperty, params);

                if (extras != null) {
                    locationData = ActivityTypes.merge(locationData, extras);
                }

                params = locationData;
            }

            // Request.Builder throws IllegalArgumentException for a URL it cannot parse, and the
            // catch below turns that into a failed request.
            Request request = buildRequest(url, params.toString());
            httpClient.newCall(request).enqueue(new ResponseCallback(model));
        } catch (JSONException|IllegalArgumentException e) {
            // Build errors are reported as status 0, so the normal failure path unlocks the
            // record, clears busy and tells the callback.
            TSLog.logger.error(TSLog.error(e.getMessage()));
            onRequestComplete(new HttpResponse(0, e.getMessage()), model);
            e.printStackTrace();
        }
    }

    /**
     * Build a batch request.
     */
    private void createRequest(String url, List<LocationModel> models) {
        TSLog.logger.info(TSLog.notice(StringDecoder.decode(StringDecoderAlt.decode(""))
                + Settings.getHttpMethod().toUpperCase()
                + StringDecoder.decode(StringDecoderAlt.decode(""))
                + models.size()
                + StringDecoder.decode(StringDecoderAlt.decode(""))));

        // Each record's JSON goes into the array in the order the DAO returned the records.
        JSONArray jsonArray = new JSONArray();
        for (LocationModel model : models) {
            jsonArray.put(model.getJson());
        }

        try {
            Object root = null;
            JSONObject extras = Settings.getParams();
            String rootProperty = Settings.getHttpRootProperty();

            // An array at top level cannot hold extra params, so they are dropped with a warning;
            // in the other branch they are merged into the wrapping object.
            if (rootProperty.equalsIgnoreCase(StringDecoder.decode(StringDecoderAlt.decode("")))) {
                root = jsonArray;
                if (extras != null) {
                    TSLog.logger.warn(StringDecoder.decode(StringDecoderAlt.decode("")));
                }
            } else {
                JSONObject json = new JSONObject();
                json.put(rootProperty, jsonArray);
                if (extras != null) {
                    json = ActivityTypes.merge(json, extras);
                }
                root = json;
            }

            Request request = buildRequest(url, root.toString());
            // The callback keeps the same list, so a redirect or completion acts on exactly these
            // records.
            httpClient.newCall(request).enqueue(new ResponseCallback(models));
        } catch (JSONException|IllegalArgumentException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            onRequestComplete(new HttpResponse(0, e.getMessage()), models);
            e.printStackTrace();
        }
    }

    // Build OkHttp Request
    private Request buildRequest(String url, String json) throws JSONException {
        // OkHttp's method() rejects a body for GET, which surfaces as IllegalArgumentException and
        // is caught by createRequest.
        Request.Builder builder = new Request.Builder()
                .url(url)
                .method(Settings.getHttpMethod(), RequestBody.create(JSON, json));

        // Each configured header is set with header(), which replaces any earlier value under the
        // same name.
        JSONObject headers = Settings.getHeaders();
        Iterator<?> keys = headers.keys();
        while( keys.hasNext() ){
            String key = (String)keys.next();
            if (key != null) {
                builder.header(key, headers.getString(key));
            }
        }
        return builder.build();
    }

    public boolean isBusy() {
        return isBusy;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False when the system reports no active network or a network that is not connected.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    // Handle Http Completion for batch requests.
    private void onRequestComplete(HttpResponse response, List<LocationModel> models) {
        // The result is posted before any database change, for any subscriber that wants every
        // response, failures included.
        EventBus.getDefault().post(response);

        SQLiteLocationDAO db = BackgroundGeolocation.getLocationDAO(context);
        if (response.isSuccess()) {
            // Success deletes the batch and fetches the next one, so 250 records with a batch size
            // of 100 go out as 100, 100 and 50, and the fourth fetch is empty and calls finish.
            for (LocationModel model : models) {
                syncedRecords.add(model);
            }
            db.destroyAll(models);
            scheduleBatchPost();
        } else {
            // Failure unlocks the batch so a later flush can send it again, and the run ends
            // without finish; syncedRecords keeps its entries for the next run's finish.
            db.unlock(models);
            isBusy = false;

            if (callback != null) {
                callback.onFailure(response.responseText);
                callback = null;
            }
        }
    }
    // Handle Http Completion for single-location requests.
    private void onRequestComplete(HttpResponse response, LocationModel model) {
        EventBus.getDefault().post(response);

        SQLiteLocationDAO db = BackgroundGeolocation.getLocationDAO(context);
        if (response.isSuccess()) {
            // Same loop as the batch path, one record at a time: record it, delete it, then look
            // for the next first record.
            syncedRecords.add(model);
            db.destroy(model);
            schedulePost();
        } else {
            // The record stays in the table for a later run, and busy is cleared here because
            // finish is not reached.
            db.unlock(model);
            isBusy = false;
            if (callback != null) {
                callback.onFailure(response.responseText);
                callback = null;
            }
        }
    }

    // Called when request queue is complete.
    private void finish() {
        // The callback gets a copy, so clearing syncedRecords afterwards does not empty the list
        // it received.
        List<LocationModel> locations = new ArrayList<>(syncedRecords);
        syncedRecords.clear();
        isBusy = false;
        if (callback != null) {
            callback.onSuccess(locations);
            callback = null;
        }
    }

    // OkHttp Response Callback
    private class ResponseCallback implements Callback {

        private LocationModel model;
        private List<LocationModel> models;
        /**
         * Set only by the list constructor, it picks which overload of createRequest and
         * onRequestComplete is used.
         */
        private boolean batch = false;

        public ResponseCallback(LocationModel model) {
            this.model = model;
        }
        public ResponseCallback(List<LocationModel> models) {
            this.models = models;
            batch = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            HttpResponse httpResponse = null;
            if (!isRedirect(response)) {
                int status = response.code();
                String responseText = null;

                try {
                    // Reading the whole body also closes it; if reading fails, the status message
                    // is used as the response text.
                    responseText = response.body().string();
                } catch (IOException e) {
                    responseText = response.message();
                }

                // Success only changes the log level here; onRequestComplete makes the real
                // decision through HttpResponse.isSuccess.
                if (response.isSuccessful()) {
                    TSLog.logger.info(TSLog.notice(StringDecoder.decode(StringDecoderAlt.decode(""))
                            + status));
                } else {
                    TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringDecoderAlt.decode(""))
                            + status
                            + StringDecoder.decode(StringDecoderAlt.decode(""))
                            + response.message()));
                }
                httpResponse = new HttpResponse(status, responseText);
            } else {
                // The body of a redirect is never read, so it is closed to release the connection.
                response.close();
                // Only 307 and 308 are followed; a 301 or 302 becomes a response with its own code
                // and goes down the failure path.
                if (isSafeRedirect(response)) {
                    String url = redirectUrlFor(response);
                    TSLog.logger.info(TSLog.info(StringDecoder.decode(StringDecoderAlt.decode(""))
                            + response.code()
                            + StringDecoder.decode(StringDecoderAlt.decode(""))
                            + url));

                    // The same records are resent to the new URL; they stay locked and busy stays
                    // true until that request completes.
                    if (batch) {
                        createRequest(url, models);
                    } else {
                        createRequest(url, model);
                    }
                } else {
                    TSLog.logger.error(TSLog.warn(StringDecoder.decode(StringDecoderAlt.decode(""))
                            + response.code()
                            + StringDecoder.decode(StringDecoderAlt.decode(""))));
                    httpResponse = new HttpResponse(response.code(), response.code()
                            + StringDecoder.decode(StringDecoderAlt.decode("")));
                }
            }

            // httpResponse is null only when a redirect was followed, and the new request's
            // callback then completes the run.
            if (httpResponse != null) {
                if (batch) {
                    onRequestComplete(httpResponse, models);
                } else {
                    onRequestComplete(httpResponse, model);
                }
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringDecoderAlt.decode(""))
                    + 0
                    + StringDecoder.decode(StringDecoderAlt.decode(""))
                    + e.getMessage()));

            // Transport errors such as timeouts or refused connections use status 0, the same code
            // as build errors in createRequest.
            HttpResponse response = new HttpResponse(0, e.getMessage());
            if (batch) {
                onRequestComplete(response, models);
            } else {
                onRequestComplete(response, model);
            }
        }
    }

    private boolean isRedirect(Response response) {
        // Codes outside this list, 303 included, are treated as ordinary responses.
        switch (response.code()) {
            case 301:
            case 302:
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }
    private boolean isSafeRedirect(Response response) {
        switch (response.code()) {
            case 307:
            case 308:
                // 307 Temporary Redirect: Same method
                // 308 Permanent Redirect: same method
                return true;
            default:
                return false;
        }
    }

    private String redirectUrlFor(Response response) {
        String location = response.header(StringDecoder.decode(StringDecoderAlt.decode("")));
        // A header value that parses as a full URL is returned unchanged.
        if ((location != null) && (HttpUrl.parse(location) != null)) {
            // An absolute Location is used as it stands.
            return location;
        }
        // Otherwise the target is rebuilt from the original request's scheme and host with the
        // header value appended.
        HttpUrl httpUrl = response.request().url();
        String url = httpUrl.scheme()
                + StringDecoder.decode(StringDecoderAlt.decode(""))
                + httpUrl.host();
        // Any port other than 80 is added, so a request on 443 keeps :443 in the rebuilt URL while
        // one on 80 leaves it out.
        if (httpUrl.port() != 80) {
            url += StringDecoder.decode(StringDecoderAlt.decode(""))
                    + httpUrl.port();
        }
        return url + location;
    }

    /**
     * Only unsubscribes from config events; the singleton instance and any request in flight are
     * left as they are.
     */
    public void destroy() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
