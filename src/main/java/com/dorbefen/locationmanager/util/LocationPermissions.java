/*
 * Checks and requests Android runtime permissions through PermissionManager, and logs each outcome
 * with TSLog before passing it on to the caller's listener. Every permission name and log message
 * is stored as text that goes first through StringDecoderFallback.decrypt and then through
 * StringDecoder.decrypt.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.intentfilter.androidpermissions.PermissionManager;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

public class LocationPermissions {
    /**
     * Both messages are decoded once, when the class is initialized, and the callbacks in
     * requestPermissions reuse them.
     */
    public static String permissionGrantedMessage = StringDecoder.decrypt(StringDecoderFallback.decrypt(""));
    public static String permissionDeniedMessage = StringDecoder.decrypt(StringDecoderFallback.decrypt(""));
    /**
     * Returns true only when the one permission named by the decoded string is granted for this
     * context.
     */
    public static boolean hasLocationPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, StringDecoder.decrypt(StringDecoderFallback.decrypt(""))) == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestPermissions(Context context, final PermissionManager.PermissionRequestListener listener) {
        // Logs the current grant state before asking, so the log shows whether the request was
        // needed.
        TSLog.logger.debug(TSLog.info(StringDecoder.decrypt(StringDecoderFallback.decrypt("")) + hasLocationPermission(context)));
        // Both decoded names go to checkPermissions in a single call.
        List<String> permissions = new ArrayList<>();
        permissions.add(StringDecoder.decrypt(StringDecoderFallback.decrypt("")));
        permissions.add(StringDecoder.decrypt(StringDecoderFallback.decrypt("")));

        PermissionManager permissionManager = PermissionManager.getInstance(context);
        // The anonymous wrapper logs the result first and then forwards it, so listener must be
        // non-null or the callback throws.
        permissionManager.checkPermissions(permissions, new PermissionManager.PermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
                TSLog.logger.info(TSLog.ok(permissionGrantedMessage));
                listener.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied() {
                TSLog.logger.warn(TSLog.warn(permissionDeniedMessage));
                listener.onPermissionDenied();
            }
        });
    }
}
