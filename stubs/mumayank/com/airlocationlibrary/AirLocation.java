// Stand-in for the AirLocation library (not served): answers with the device's last known
// location from the LocationManager, or fails when there is none or permission is missing.
package mumayank.com.airlocationlibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AirLocation {
    public enum LocationFailedEnum { LOCATION_PERMISSION_NOT_GRANTED, LOCATION_NOT_AVAILABLE }

    public interface Callbacks {
        void onSuccess(Location location);

        void onFailed(LocationFailedEnum locationFailedEnum);
    }

    private static final int PERMISSION_REQUEST = 1235;
    private final Activity activity;
    private final Callbacks callbacks;

    /**
     * shouldWeRequestOptimization is ignored here: no location-settings prompt is shown and only
     * last known fixes are read, whereas the library asks for a fresh fix.
     */
    public AirLocation(Activity activity, Boolean shouldWeRequestPermissions, Boolean shouldWeRequestOptimization, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        if (shouldWeRequestPermissions && !permitted()) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
        }
        new Handler(Looper.getMainLooper()).post(this::answer);
    }

    private boolean permitted() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void answer() {
        if (!permitted()) {
            callbacks.onFailed(LocationFailedEnum.LOCATION_PERMISSION_NOT_GRANTED);
            return;
        }
        LocationManager manager = activity.getSystemService(LocationManager.class);
        Location latest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (latest == null || location.getTime() > latest.getTime())) latest = location;
        }
        if (latest == null) callbacks.onFailed(LocationFailedEnum.LOCATION_NOT_AVAILABLE);
        else callbacks.onSuccess(latest);
    }

    /**
     * Does nothing here; the library uses it to finish its location-settings prompt.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** A granted request is answered with the location. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            answer();
        }
    }
}
