/*
 * Loads the license on a background thread and stores the result, even null, in
 * LicenseManager.currentLicense.
 */
package com.quariro.license;

import android.os.AsyncTask;

class LicenseFetchTask extends AsyncTask<String, Integer, Integer> {

    final LicenseManager manager;
    LicenseFetchTask(LicenseManager manager){
        this.manager = manager;
    }

    @Override
    protected Integer doInBackground(String... vars) {
        LicenseManager.currentLicense = manager.loadLicense();
        if(LicenseManager.currentLicense != null && LicenseManager.currentLicense.issuer == null ){
        }
        return 0;
    }
}
