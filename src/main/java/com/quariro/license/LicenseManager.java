/*
 * Manages the app's license for the current host. setHost, given a new host that is non-empty and
 * does not start with '/', clears the license and loads it in the background. loadLicense reads a
 * cached original license, or downloads, decodes and caches it, and then prefers an extended
 * license that matches it. Every license text is URL-safe Base64, RSA-decrypted with the customer
 * public key from an XML resource, and parsed by License. isValid checks currentLicense's device
 * id and expiry.
 */
package com.quariro.license;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

public class LicenseManager {
    /**
     * These fields are filled by loadCustomer from the customer element; customerKey holds the
     * Base64 X.509 RSA public key that decryptWithKey uses.
     */
    public static int customerId = 0;
    public static String customerName;
    public static String productName;
    private static String customerKey;

    private static String host;
    /**
     * Written by LicenseFetchTask from a background thread; null until a load finishes and again
     * after the host changes.
     */
    static License currentLicense = null;

    private static LicenseManager instance = null;

    /**
     * Output of the latest decryptWithKey call, read by buildLicense; null after a failed
     * decryption.
     */
    private byte[] decryptedData = null;
    private Activity activity = null;

    private LicenseManager(){

    }

    /**
     * The activity is recorded only on a call that finds no instance yet; later calls return the
     * instance unchanged.
     */
    public static LicenseManager getInstance(Activity act){//activity is needed to determine context
        if(instance == null){
            synchronized(LicenseManager.class) {
                if(instance == null) {
                    instance = new LicenseManager();
                }
                if(act != null)
                    instance.activity = act;
            }

        }
        return instance;
    }

    /**
     * Expects the customer element's attributes in the order id, name, product, with the key as
     * its text. It returns without setting anything if the document ends first; a non-numeric id
     * throws NumberFormatException to the caller.
     */
    public static void loadCustomer(Activity activity) {
        //Customer info
        XmlResourceParser cusInfo = activity.getResources().getXml(com.quariro.core.XmlResources.license);

        try {
            //Find the first element
            while(cusInfo.next() != XmlResourceParser.START_TAG);
            cusInfo.next();

            while(cusInfo.getEventType() != XmlResourceParser.END_TAG) {
                // Advances to the next start tag and returns if the document ends first.
                while (cusInfo.getEventType() != XmlResourceParser.START_TAG) {
                    if (cusInfo.getEventType() == XmlResourceParser.END_DOCUMENT)
                        return;
                    cusInfo.next();
                };
                //Find <customer>
                if (cusInfo.getName().equals("customer")) {
                    customerId = Integer.parseInt(cusInfo.getAttributeValue(0));
                    customerName = cusInfo.getAttributeValue(1);
                    productName = cusInfo.getAttributeValue(2);
                    customerKey = cusInfo.nextText();

                    // Tags app reports as customerName.productName.
                    com.quariro.util.AppReporter.setAppTag(activity, customerName + "." + productName);
                    return;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no usable original license exists. The extended license takes its place
     * only when the .el file decrypts and matches the original in product, customer and device id.
     */
    final License loadLicense() {
        //Local license system
        License nl = null;
        License ol = null;

        // Both cache names are HostUtil.deviceId(host) plus an extension: .ol for the original and
        // .el for the extended license.
        String fileName = com.quariro.util.HostUtil.deviceId(host) + ".ol";
        File olFile = new File(activity.getFilesDir(), fileName);
        try {
            char[] buffer = new char[1024];
            FileInputStream fis = new FileInputStream(olFile);
            InputStreamReader fr = new InputStreamReader(fis);

            Log.i("LIC", "Load Orignal License from " + fileName);
            try {
                fr.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                buffer = null;
            }

            // Null text makes decryption fail, so the result is a null license.
            ol = parseLicense(buffer == null ? null : new String(buffer));
        } catch (FileNotFoundException e) {
            //Get original license online
            Log.i("LIC", "Get Orignal License from " + host);
            // The cached .ol file stores the text already decoded by fetchLicenseText, so the read
            // path above parses it without decodeText.
            String filecont = fetchLicenseText("http://" + host + ":88/");
            if (filecont != null && filecont.length() != 0) {
                try {
                    olFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(olFile);
                    OutputStreamWriter fw = new OutputStreamWriter(fos);
                    fw.write(filecont);
                    fw.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                ol = parseLicense(filecont);
            } else return null;
        }

        if (ol == null) return null;

        // Refuses a license dated in the future, one with any reserved text, and one valid for
        // more than 999 days.
        if (ol.issueDate.after(new Date()) || ol.reserved.trim().length() != 0 || ol.validDays > 999)
            return null;//Time deviation

        nl = ol;

        //Local license system
        String locFile = com.quariro.util.HostUtil.deviceId(host) + ".el";
        // saveLicense writes this file under the license's own device id.
        olFile = new File(activity.getFilesDir(), locFile);
        try {
            char[] buffer = new char[1024];
            FileInputStream fis = new FileInputStream(olFile);
            InputStreamReader fr = new InputStreamReader(fis);

            Log.i("LIC", "Load Extend License from " + locFile);
            try {
                fr.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                buffer = null;
                return nl;
            }

            ol = parseLicense(buffer == null ? null : new String(buffer));

            // An extended license that fails to decrypt, or that differs in product, customer or
            // device id, is ignored in favour of the original.
            if (ol == null ||
                    !ol.product.equals(nl.product) || !ol.customer.equals(nl.customer) ||
                    !ol.deviceId.equals(nl.deviceId)
                    )
                ol = nl;

            return ol;
        } catch (FileNotFoundException e) {
            return nl;//No local license found.
        }
    }

    /*
     * Undoes the per-class character shift of the downloaded text (keys are taken
     * from its first characters) and restores the Base64 padding.
     */
    private String decodeText(String nlText) {
        //Parse nlText

        StringBuffer sb = new StringBuffer();
        int auc = 0;
        int alc = 0;
        int dgt = 0;

        if (nlText == null || nlText.length() < 4)
            return null;

        // The first char is a digit d, and the keys start at index d + 2; for d = 0, the upper,
        // lower and digit keys are chars 2, 3 and 4 and the payload starts at 5. Chars 1 to d + 1
        // are skipped.
        int ukey = nlText.charAt(0) - '0' + 2;
        int lkey = nlText.charAt(ukey++) - 'A';
        int ckey = nlText.charAt(ukey++) - 'a';
        int nkey = nlText.charAt(ukey++) - '0';

        for (int i = ukey; i < nlText.length(); ++i) {
            char ch = nlText.charAt(i);
            // Each class keeps its own running counter, so the nth uppercase letter moves back (n
            // + lkey) mod 26 with wrap; with lkey 1, a first uppercase 'D' becomes 'B'. Other
            // chars pass through unchanged.
            if (ch >= 'A' && ch <= 'Z') {
                ++auc;
                ch -= (auc + lkey) % 26;
                if (ch < 'A') ch += 26;
            } else if (ch >= 'a' && ch <= 'z') {
                ++alc;
                ch -= (alc + ckey) % 26;
                if (ch < 'a') ch += 26;
            } else if (ch >= '0' && ch <= '9') {
                ++dgt;
                ch -= (dgt + nkey) % 10;
                if (ch < '0') ch += 10;
            }

            sb.append(ch);

        }

        // Pads to a multiple of 4: length 10 gives p = 2 and two '=', length 11 gives one '=',
        // length 12 gives none.
        int p = 4 - sb.length() % 4;
        if (p == 4) p = 0;

        if (p > 1)
            sb.append('=');
        if (p > 0)
            sb.append('=');

        return sb.toString();
    }

    /**
     * Returns currentLicense once now is past issue + (validDays − 90) days; with validDays under
     * 90 that point is before the issue date, so the license is returned at once.
     */
    public License getExpiringLicense() {
        return currentLicense != null &&
                (new Date().getTime() > currentLicense.issueDate.getTime() + (currentLicense.validDays - 90l) * 24l * 60l * 60l * 1000l) ?
                currentLicense : null;
    }

    /**
     * Loads the customer key on first use, so getInstance must already have recorded an activity;
     * returns null when decryption fails.
     */
    public License parseLicense(String nl) {
        //Customer key comes from the license xml resource
        if (customerKey == null) {
            loadCustomer(activity);
        }

        decryptWithKey(customerKey, nl);

        return buildLicense();
    }


    /**
     * Decodes the key from standard Base64 and the text from URL-safe Base64. A RuntimeException,
     * such as Base64 rejecting the text, is logged and the method returns true with decryptedData
     * still null, so buildLicense gives null.
     */
    public synchronized boolean decryptWithKey(String key, String cipher) {
        // Cleared first, so a failure never leaves an earlier result for buildLicense.
        decryptedData = null;
        KeyFactory keyFactory;
        PublicKey encryptKey = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");

            byte[] decodedKey = Base64.decode(key, Base64.NO_WRAP);
            X509EncodedKeySpec x509 = new X509EncodedKeySpec(decodedKey);

            encryptKey = keyFactory.generatePublic(x509);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }

        try {
            Cipher cipherEngine = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipherEngine.init(Cipher.DECRYPT_MODE, encryptKey);

            decryptedData = cipherEngine.doFinal(Base64.decode(cipher, Base64.NO_WRAP | Base64.URL_SAFE));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return false;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return false;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return false;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Also returns a License whose digest check failed; such a license is marked by a null issuer.
     */
    public License buildLicense() {
        return decryptedData == null ? null : new License(this, decryptedData);
    }

    /**
     * The same host, compared after normalization and ignoring case, keeps the current license and
     * starts no fetch.
     */
    public void setHost(String host) {
        host = com.quariro.util.HostUtil.normalize(host);
        if (LicenseManager.host == null || !LicenseManager.host.equalsIgnoreCase(host)) {
            //Clean status
            currentLicense = null;
            LicenseManager.host = host;

            //Empty hosts and local paths are not fetched
            if (LicenseManager.host.length() != 0 && LicenseManager.host.charAt(0) != '/') {
                LicenseFetchTask task = new LicenseFetchTask(this);
                task.execute();
            }
        }
    }

    /**
     * Only text that decrypts is stored. It is written, exactly as given, to <deviceId>.nl and
     * then moved to <deviceId>.el, where loadLicense reads it as the extended license without
     * decodeText.
     */
    public void saveLicense(String nlText) {
        License nl = parseLicense(nlText);

        if (nl != null) {
            String fileName = nl.deviceId + ".nl";
            File nlFile = new File(activity.getFilesDir(), fileName);
            try {
                nlFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(nlFile);
                OutputStreamWriter fw = new OutputStreamWriter(fos);
                fw.write(nlText);
                fw.close();
                //Local license system
                File locFile = new File(activity.getFilesDir(), nl.deviceId + ".el");

                // The old extended license is deleted before the rename, inside the same monitor
                // that decryptWithKey holds.
                synchronized (this) {
                    locFile.delete();
                    nlFile.renameTo(locFile);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Valid only when a license is loaded, its device id matches HostUtil.deviceId(host) ignoring
     * case, and isExpired is false.
     */
    public boolean isValid() {
        if (currentLicense == null || host == null || currentLicense.deviceId == null ||
                !com.quariro.util.HostUtil.deviceId(host).equalsIgnoreCase(currentLicense.deviceId)) {
            Log.w("LIC", "License invalid");
            return false;
        }

        Log.i("LIC", "ID: " + currentLicense.licenseId +
                        " issue date: " + currentLicense.issueDate +
                        " valid days: " + currentLicense.validDays +
                        " device id: " + currentLicense.reserved
        );

        if (currentLicense.isExpired()) {
            Log.w("LIC", "License expired");
            Log.w("LIC", "License invalid");
            return false;
        }
        return true;
    }

    /**
     * The parameter is a full URL. Returns null on a non-200 status or an I/O error; otherwise
     * returns the body after decodeText, which is itself null for bodies under 4 chars.
     */
    public String fetchLicenseText(String host) {
        //Encrypted
        String licText = null;

        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(host);
        try {
            HttpResponse httpResponse = client.execute(get);
            if (HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode()) {
                get.abort();
            } else {
                licText = decodeText(EntityUtils.toString(httpResponse.getEntity()));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return licText;
    }


}
