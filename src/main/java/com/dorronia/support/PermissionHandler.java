/*
 * Turns runtime permission results delivered to TabsActivity into follow-up actions chosen by
 * request code. When every permission in a request is granted, it starts the matching feature.
 * Otherwise it pairs each permission with an ApiResult holding a rationale and a denial message,
 * and requestMissing either explains and asks again or reports a lasting denial. All dialogs and
 * feature starts go through the activity passed to the constructor.
 */
package com.dorronia.support;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.dorronia.modules.TabsActivity;
import com.dorronia.pro.R;

import java.util.HashMap;

public class PermissionHandler {

    private TabsActivity activity;

    public PermissionHandler(TabsActivity activity) {
        this.activity = activity;
    }

    /**
     * Counts the entries equal to PERMISSION_GRANTED; for example, {GRANTED, DENIED, GRANTED}
     * gives 2. handleResult compares this count with the array length to tell "all granted" from
     * "some denied".
     */
    private int countGranted(int [] results) {
        int result = 0;
        for (int i=0; i<results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                result++;
            }
        }

        return result;
    }

    /**
     * Every entry of permissions must be a key in apiResultsMap, because the rationale branch
     * reads that entry's message. The re-request covers the whole permissions array, so
     * permissions already granted are included again.
     */
    private void requestMissing(final String[] permissions, HashMap<String, ApiResult> apiResultsMap, final int requestCode) {
        // Explain the first permission that needs a rationale and ask again.
        for (int i=0; i<permissions.length; i++) {
            final String permission = permissions[i];
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission)) {
                ApiResult apiResult = apiResultsMap.get(permission);
                // The Runnable re-issues the request with the same requestCode, so its result
                // returns to handleResult under the same case.
                activity.showPermissionDialog(apiResult.getMessage(), new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                }, null);

                return;
            }
        }

        // Otherwise tell the user about a permission that stays denied.
        for (int i=0; i<permissions.length; i++) {
            // HashMap iteration order is unspecified, so which denied permission's message is shown is
            // not fixed.
            for (ApiResult result : apiResultsMap.values()) {
                if (!result.isSuccess()) {
                    // Only the first unsuccessful entry found gets a dialog, and then the method
                    // returns.
                    activity.showAlertDialog("AlertDialogFragment", 0, 0, result.getDeniedMessage(), null, null);
                    return;
                }
            }
        }
    }

    /**
     * grantResults arrives empty when the platform interrupts the request, and then every case
     * takes no action.
     */
    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        int granted;
        switch (requestCode) {
            case 1: {
                // Only the first result is checked. If it is granted and checkPlayServices(true)
                // passes, ScheduledLocationManager is started as a service.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (this.activity.checkPlayServices(true)) {
                        Intent intent = new Intent(this.activity.getApplicationContext(), ScheduledLocationManager.class);
                        this.activity.startService(intent);
                    }
                }
                break;
            }
            case 5004: {
                granted = countGranted(grantResults);
                // All results are granted when the count equals the length; for example, 4 of 4
                // starts the broadcast, while 3 of 4 builds the map.
                if (grantResults.length > 0 && grantResults.length == granted) {
                    this.activity.onStartCast(this.activity.getString(R.string.STARTING_BROADCAST));
                }
                else if (grantResults.length > 0) {
                    // When any permission is denied, both arrays must hold at least four entries.
                    // Indexes 0 to 3 are paired with the camera, audio recording, phone state and
                    // location strings, in that order.
                    HashMap<String, ApiResult> apiResultsMap = new HashMap<>(permissions.length);
                    apiResultsMap.put(permissions[0], new ApiResult(grantResults[0], permissions[0], this.activity.getString(R.string.REQUEST_CAMERA_RATIONALE), this.activity.getString(R.string.NO_CAMERA_PERMISSIONS)));
                    apiResultsMap.put(permissions[1], new ApiResult(grantResults[1], permissions[1], this.activity.getString(R.string.REQUEST_RECORD_AUDIO_RATIONALE), this.activity.getString(R.string.NO_AUDIO_RECORD_PERMISSIONS)));
                    apiResultsMap.put(permissions[2], new ApiResult(grantResults[2], permissions[2], this.activity.getString(R.string.REQUEST_PHONE_STATE_RATIONALE), this.activity.getString(R.string.NO_PHONE_STATE_PERMISSION)));
                    apiResultsMap.put(permissions[3], new ApiResult(grantResults[3], permissions[3], this.activity.getString(R.string.NO_LOCATION_FOR_START_BROADCAST), this.activity.getString(R.string.NO_LOCATION_PERMISSIONS)));


                    requestMissing(permissions, apiResultsMap, 5004);
                }

                break;
            }
            case 5005: {
                granted = countGranted(grantResults);
                if (grantResults.length > 0 && grantResults.length == granted) {
                    // This case has the same flow for two permissions: all granted joins the
                    // broadcast.
                    this.activity.joinBroadcast();
                }
                else if (grantResults.length > 0) {
                    // When any permission is denied, indexes 0 and 1 must exist and are paired
                    // with the audio recording and phone state strings.
                    HashMap<String, ApiResult> apiResultsMap = new HashMap<>(permissions.length);
                    apiResultsMap.put(permissions[0], new ApiResult(grantResults[0], permissions[0], this.activity.getString(R.string.REQUEST_RECORD_AUDIO_RATIONALE), this.activity.getString(R.string.NO_AUDIO_RECORD_PERMISSIONS)));
                    apiResultsMap.put(permissions[1], new ApiResult(grantResults[1], permissions[1], this.activity.getString(R.string.REQUEST_PHONE_STATE_RATIONALE), this.activity.getString(R.string.NO_PHONE_STATE_PERMISSION)));

                    requestMissing(permissions, apiResultsMap, 5005);
                }

                break;
            }
        }
    }
}
