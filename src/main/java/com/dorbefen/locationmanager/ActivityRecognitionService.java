/*
 * Receives activity-recognition intents on the IntentService worker thread, pulls out the
 * ActivityRecognitionResult, and posts the whole result to the default EventBus when its most
 * probable activity is in vehicle, on bicycle, on foot, running, walking or still. Tilting,
 * unknown and any other type are dropped without a post. A separate NoSubscriberEvent handler logs
 * a warning and stops the service. The service name and log text all come from StringDecoder.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {
    private static final String serviceName = StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));

    public ActivityRecognitionService() {
        // IntentService needs a name for its worker thread, so the constructor passes a decoded
        // name to super.
        super(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")));
    }

    // EventBus NoSubscriber handler.
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(StringDecoder.decode(LocationService$ActivityRecognitionService.l(""))));
        // EventBus posts NoSubscriberEvent when an event it was given had no subscriber; here that
        // case logs a warning and ends the service.
        this.stopSelf();
    }

    /**
     * IntentService automatically creates a worker thread to execute the contents of this method
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // hasResult guards extractResult, so an intent that carries no recognition result is
        // ignored with nothing posted.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult arr  = ActivityRecognitionResult.extractResult(intent);
            // Post only when the most probable detected activity is a motion type of interest
            DetectedActivity probableActivity = arr.getMostProbableActivity();
            // Every listed case only breaks, so all six motion types share the single post after
            // the switch.
            switch(probableActivity.getType()) {
                case DetectedActivity.IN_VEHICLE: {
                    break;
                }
                case DetectedActivity.ON_BICYCLE:
                    break;
                case DetectedActivity.ON_FOOT:
                    break;
                case DetectedActivity.RUNNING:
                    break;
                case DetectedActivity.WALKING:
                    break;
                case DetectedActivity.STILL:
                    break;
                // TILTING, UNKNOWN and any unlisted type return here, so no event reaches the bus
                // for them.
                default:
                    return;
            }

            // The full result is posted, not just the most probable activity, so subscribers can
            // also read the other detected activities and their confidences.
            EventBus.getDefault().post(arr);
        }
    }

    /**
     * Maps a DetectedActivity type to a decoded label, with one case per type and a separate
     * decoded fallback for any value not listed.
     */
    private String getActivityName(int type)
    {
        switch(type) {
            case DetectedActivity.IN_VEHICLE: {
                return StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
            }
            case DetectedActivity.ON_BICYCLE: {
                return StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
            }
            case DetectedActivity.ON_FOOT: {
                return StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
            }
            case DetectedActivity.RUNNING: {
                return StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
            }
            case DetectedActivity.WALKING: {
                return StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
            }
            case DetectedActivity.STILL: {
                return StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
            }
            case DetectedActivity.TILTING: {
                return StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
            }
            case DetectedActivity.UNKNOWN: {
                return StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
            }
            default: {
                return StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
            }
        }
    }
}
