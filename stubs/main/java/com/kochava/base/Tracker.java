// Stand-in for the Kochava SDK v3 tracker, which no registry serves: only the members the app
// calls. configure() keeps the configuration, so a run can deliver attribution data to the app's
// listener as the SDK would. It sends nothing over the network.
package com.kochava.base;

import android.content.Context;

public final class Tracker {
    public static final int LOG_LEVEL_NONE = 0;

    private static Configuration _configuration;

    public static void configure(Configuration configuration) {
        _configuration = configuration;
    }

    /** The configuration given to configure(), or null before it. */
    public static Configuration getConfiguration() {
        return _configuration;
    }

    public static String getVersion() {
        // Fixed text, where the SDK reports its own version.
        return "Kochava stand-in 3.0.0";
    }

    public static class Configuration {
        private final Context _context;
        private String _appGuid;
        private int _logLevel;
        private AttributionUpdateListener _attributionUpdateListener;

        public Configuration(Context context) {
            _context = context;
        }

        public Configuration setAppGuid(String appGuid) {
            _appGuid = appGuid;
            return this;
        }

        public Configuration setLogLevel(int logLevel) {
            _logLevel = logLevel;
            return this;
        }

        public Configuration setAttributionUpdateListener(AttributionUpdateListener listener) {
            _attributionUpdateListener = listener;
            return this;
        }

        public String getAppGuid() {
            return _appGuid;
        }

        public AttributionUpdateListener getAttributionUpdateListener() {
            return _attributionUpdateListener;
        }
    }
}
