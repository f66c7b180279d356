// Stand-in for the Kochava SDK v3 attribution listener, which no registry serves.
package com.kochava.base;

public interface AttributionUpdateListener {
    void onAttributionUpdated(String attributionData);
}
