package com.quariro.android.cellplayer.support;

import android.location.Location;
import android.location.LocationListener;

class TrackerLocationListener implements LocationListener {
    final UsageTracker tracker;

    TrackerLocationListener(UsageTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (this.tracker.latitude == 100) {
            //first fix
            tracker.longitude = (int) (location.getLongitude() * 10000);
            tracker.latitude = (int) (location.getLatitude() * 10000);

            tracker.upload();
        }
    }
}
