/*
 * Runs once after the tracker's location requests have had time to answer. If the latitude still
 * holds its initial value, it takes the last known network location when one exists and then
 * uploads the tracker's statistics packet.
 */
package com.quariro.android.cellplayer.support;

import android.location.Location;
import android.location.LocationManager;

class LocationUpdater implements Runnable {
    final UsageTracker tracker;

    LocationUpdater(UsageTracker tracker){
        this.tracker = tracker;
    }

    @Override
    public void run() {
        // 100 is the value the UsageTracker constructor sets before requesting a fix.
        if(this.tracker.latitude == 100){
            //not updated
            Location location = UsageTracker.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                // Coordinates are kept in ten-thousandths of a degree, truncated toward zero; for
                // example, 51.50735 becomes 515073.
                tracker.longitude = (int) (location.getLongitude() * 10000);
                tracker.latitude = (int) (location.getLatitude() * 10000);
            }

            tracker.upload();
        }

    }
}
