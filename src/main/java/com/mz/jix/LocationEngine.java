/*
 * Gathers the device location and reports it as GpsLocationChanged events through EventManager.
 * The single instance, made on first use, registers observers for the EnableGps and DisableGps
 * events: DisableGps stops updates, while EnableGps goes through ActivityDelegate.
 * collectAndSendLocationInfo registers the shared listener, trying criteria-based updates first
 * and a single best provider second, and posts GpsLocationFailed when neither works. It then feeds
 * any last known location to the listener at once. The _listening flag records whether the
 * listener is registered and guards both re-registration and removal.
 */
package com.mz.jix;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.HashMap;

public class LocationEngine {
    private static LocationEngine _instance;
    /**
     * Created lazily on the first call, which also registers the two event observers; later calls
     * return the same instance.
     */
    public static @NonNull
    LocationEngine instance() {
        if (_instance == null) {
            _instance = new LocationEngine();
        }
        return _instance;
    }

    /**
     * Minimum time between updates in milliseconds, one minute; the distance passed alongside it
     * is 0, so movement alone never holds back an update.
     */
    private static final long kMinimumUpdateTime = 60000;
    private static final String kEnableGpsNote = "EnableGps";
    private static final String kDisableGpsNote = "DisableGps";
    private static final String kGpsLocationFailed = "GpsLocationFailed";
    private static final String kGpsLocationChanged = "GpsLocationChanged";

    private final LocationManager _locationService;
    private final @NonNull LocationListener _listener;
    private boolean _listening;

    private LocationEngine() {
        _locationService = (LocationManager) Core.getApp().getSystemService(Context.LOCATION_SERVICE);
        Core.logd("Location service: " + _locationService);
        _listener = new IxLocationListener();
        EventManager.instance().registerObserver(kEnableGpsNote, new EnableLocationObserver());
        EventManager.instance().registerObserver(kDisableGpsNote, new DisableLocationObserver());
    }

    private boolean allowFusedProvider() {
        // Returns false when the manufacturer string contains "Genymotion", sending such devices
        // straight to the single-provider path.
        return !Build.MANUFACTURER.contains("Genymotion");
    }

    /**
     * Returns null instead of throwing when permission is lacking or the provider is rejected,
     * including a null name coming from getBestProvider.
     */
    private @Nullable Location lastKnownLocation(@Nullable String provider) {
        try {
            return _locationService.getLastKnownLocation(provider);
        } catch (SecurityException ex) {
            Core.logw("Not permitted to get last known location from provider: " + provider);
        } catch (IllegalArgumentException ex) {
            Core.logw("Unknown location provider: " + provider);
        }
        return null;
    }

    @UiThread
    private void enableLocationListening() {
        ActivityDelegate.requestLocationInfo();
    }

    @UiThread
    public void collectAndSendLocationInfo(boolean highAccuracy) {
        // An earlier registration is removed first, so the listener is never registered twice and
        // _listening starts false for the steps below.
        if (_listening) {
            Core.logw("LocationEngine: removing already registered listener");
            disableLocationListening();
        }

        Location lastLocation = null;
        Criteria criteria = new Criteria();
        // Fine accuracy is requested only when highAccuracy is true; the same criteria drive both
        // the criteria-based request and getBestProvider.
        criteria.setAccuracy(highAccuracy ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);

        if (allowFusedProvider()) { // Request criteria-based updates and take the fused provider's last location
            try {
                // A null looper delivers callbacks on the calling thread's looper, so a call from
                // the UI thread receives them there.
                _locationService.requestLocationUpdates(kMinimumUpdateTime, 0.0f, criteria, _listener, null);
                _listening = true;
            } catch (SecurityException e) {
                Core.logw("LocationEngine does not have permission to enable");
            } catch (IllegalArgumentException e) {
                Core.logw("LocationEngine: no provider matches the criteria");
            }

            lastLocation = lastKnownLocation(LocationManager.FUSED_PROVIDER);
        }

        if (!_listening) { // Fall back to the best matching provider
            // Prefers an enabled provider and accepts a disabled one only when no enabled provider
            // matches.
            String provider = _locationService.getBestProvider(criteria, true);
            if (provider == null) {
                provider = _locationService.getBestProvider(criteria, false);
            }
            if (provider != null) {
                try {
                    _locationService.requestLocationUpdates(provider, kMinimumUpdateTime, 0.0f, _listener, null);
                    _listening = true;
                } catch (SecurityException e) {
                    Core.logw("LocationEngine does not have permission to enable");
                }
            }
        }

        if (!_listening) { // still not listening
            HashMap<String, Object> error = new HashMap<>();
            error.put("error", "Failed to register the coarse " + (highAccuracy ? "and fine providers" : "provider"));
            // The failure event is posted but the method carries on, so a last known location can
            // still be reported.
            EventManager.instance().postIxNote(kGpsLocationFailed, error);
        }

        // Without a fused location, fall back to the last known location of the best provider.
        if (lastLocation == null) {
            // Here any provider is tried before enabled-only ones, the reverse of the order used
            // for registration.
            lastLocation = lastKnownLocation(_locationService.getBestProvider(criteria, false));
            if (lastLocation  == null) {
                lastLocation = lastKnownLocation(_locationService.getBestProvider(criteria, true));
            }
        }

        if (lastLocation != null) {
            // The last known location goes through the listener, so it reaches EventManager as an
            // ordinary GpsLocationChanged event before any live update.
            _listener.onLocationChanged(lastLocation);
        }
    }

    @UiThread
    private void disableLocationListening() {
        if (_listening) {
            try {
                _locationService.removeUpdates(_listener);
            } catch (SecurityException e) {
                Core.logw("LocationEngine: lacking permission to unregister from location updates");
            } finally {
                // Cleared in finally, so a failed removal is not retried on the next call.
                _listening = false;
            }
        }
    }

    private class DisableLocationObserver implements EventObserver
    {

        @Override
        public void onIxEvent(String event, HashMap<String, Object> data) {
            Core.logd("LocationEngine.DisableLocationObserver.onIxEvent event=" + event);
            disableLocationListening();
        }
    }

    private class EnableLocationObserver implements EventObserver
    {

        @Override
        public void onIxEvent(String event, HashMap<String, Object> data) {
            Core.logd("LocationEngine.EnableLocationObserver.onIxEvent event=" + event);
            enableLocationListening();
        }
    }

    /**
     * Listener used to get updates from the LocationManager service.
     */
    private class IxLocationListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location location)
        {
            // Formats with the app's current locale, which decides the decimal separator shown for
            // the accuracy.
            Core.logd(String.format(
                Core.getCurrentLocale(),
                "LocationEngine: onLocationChanged {provider: %1$s; accuracy: %2$f}",
                location.getProvider(),
                location.getAccuracy()));

            // Latitude, longitude and altitude are doubles; the time is the fix time in
            // milliseconds since the epoch.
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("lat", location.getLatitude());
            eventData.put("long", location.getLongitude());
            eventData.put("alt", location.getAltitude());
            eventData.put("time", location.getTime());

            EventManager.instance().postIxNote(kGpsLocationChanged, eventData);
            Core.logd("LocationEngine: send gps location info to ix : " + eventData.toString());
        }

        /**
         * The remaining callbacks only log; provider changes leave _listening as it is.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Core.logd("LocationEngine: location status changed : provider=" + provider + ", status = " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Core.logd("LocationEngine: location provider enabled: provider=" + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Core.logd("LocationEngine: location provider disabled: provider=" + provider);
        }
    }
}
