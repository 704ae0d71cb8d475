/*
 * Keeps persistent usage statistics for each playback source kind and sends them as one binary
 * packet, together with device, locale, network and coarse location details. start creates the
 * single instance. Its constructor loads saved counters from the "ustat" preferences, captures the
 * locale, Wi-Fi BSSID and cell identity once, and asks for a single location fix. A
 * LocationUpdater posted five seconds later fills in a fallback location and calls upload, which
 * passes buildPacket's bytes to StatSender. addCount and addTime change counters and save them
 * immediately.
 */
package com.quariro.android.cellplayer.support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.quariro.core.StatSender;
import com.quariro.util.AppReporter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public class UsageTracker {
    /**
     * Null until start runs.
     */
    public static UsageTracker instance = null;

    /**
     * Read by LocationUpdater for the last known location; it is assigned in requestLocation
     * before that runnable is posted.
     */
    static LocationManager locationManager;

    private int localCount;
    private int customRequestCount;
    private int standardRequestCount;
    private int dvbCount;

    private int localTime;
    private int customRequestTime;
    private int standardRequestTime;
    private int dvbTime;

    private String lastSource;
    /**
     * Ten-thousandths of a degree; a latitude of 100 tells LocationUpdater that no fix has been
     * stored yet.
     */
    int latitude;
    int longitude;

    private String localeTag;
    private String wifiBssid;
    private String cellInfo;

    private Context context;

    /**
     * latitude is set before requestLocation so that the delayed updater sees 100 unless something
     * stores a fix first. The preference keys read here must match the keys save writes.
     */
    private UsageTracker(Context context) {
        this.context = context;

        latitude = 100;

        requestLocation();

        SharedPreferences setting = context.getSharedPreferences("ustat", Context.MODE_PRIVATE);
        localCount = setting.getInt("PCntLocal", 0);
        customRequestCount = setting.getInt("PCntReqCustom", 0);
        standardRequestCount = setting.getInt("PCntReqStandard", 0);
        dvbCount = setting.getInt("PCntDVB", 0);

        localTime = setting.getInt("PTimeLocal", 0);
        customRequestTime = setting.getInt("PTimeReqCustom", 0);
        standardRequestTime = setting.getInt("PTimeReqStandard", 0);
        dvbTime = setting.getInt("PTimeDVB", 0);

        Locale loc = Locale.getDefault();
        // Built as language-country, for example en-US; a locale with no country gives a trailing
        // dash, such as "en-".
        localeTag = loc.getLanguage() + "-" + loc.getCountry();

        wifiBssid = readWifiBssid();
        cellInfo = readCellInfo();
    }

    /**
     * Each call replaces any earlier instance and starts another round of location requests.
     */
    public static void start(Activity parentActivity) {
        instance = new UsageTracker(parentActivity);

        AppReporter.init(parentActivity);
    }

    /**
     * commit writes synchronously, so every addCount and addTime call waits for the disk write.
     */
    private void save() {
        SharedPreferences setting = context.getSharedPreferences("ustat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("PCntLocal", localCount).
                putInt("PCntReqCustom", customRequestCount).
                putInt("PCntReqStandard", standardRequestCount).
                putInt("PCntDVB", dvbCount).
                putInt("PTimeLocal", localTime).
                putInt("PTimeReqCustom", customRequestTime).
                putInt("PTimeReqStandard", standardRequestTime).
                putInt("PTimeDVB", dvbTime);

        editor.putString("LastSrc", lastSource);

        editor.commit();
    }

    private String readWifiBssid() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // When Wi-Fi is off, the placeholder [UNKNOWN] is stored instead of a BSSID.
        if (wifiMgr.isWifiEnabled())
            return wifiMgr.getConnectionInfo().getBSSID();
        else
            return "[UNKNOWN]";

    }

    /**
     * Starts from the network operator code and appends cell identifiers in lowercase hex; for
     * example, operator 310260 with LAC 0x1A2B and CID 0x3C4D gives 310260-1a2b-3c4d.
     */
    private String readCellInfo() {
        String strCellInfo = "[UNKNOWN]";
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneMgr != null) {
            strCellInfo = phoneMgr.getNetworkOperator();
            CellLocation cellLocation = phoneMgr.getCellLocation();
            if (cellLocation != null) {
                // The exact class is compared, so a subclass of either type falls through to the
                // generic toString branch.
                if (cellLocation.getClass().equals(GsmCellLocation.class)) {
                    GsmCellLocation location = (GsmCellLocation) cellLocation;
                    int cid = location.getCid();
                    int lac = location.getLac();

                    strCellInfo += "-" + Integer.toHexString(lac);
                    strCellInfo += "-" + Integer.toHexString(cid);
                } else if (cellLocation.getClass().equals(CdmaCellLocation.class)) {
                    CdmaCellLocation location = (CdmaCellLocation) cellLocation;
                    int baseStationId = location.getBaseStationId();
                    int networkId = location.getNetworkId();
                    // For CDMA, the system ID is appended in decimal and the network and base
                    // station IDs in hex, followed by ':' and the base station latitude and
                    // longitude in hex.
                    strCellInfo += "-" + location.getSystemId();
                    strCellInfo += "-" + Integer.toHexString(networkId);
                    strCellInfo += "-" + Integer.toHexString(baseStationId);
                    int baseStationLatitude = location.getBaseStationLatitude();
                    int baseStationLongitude = location.getBaseStationLongitude();

                    strCellInfo += ":" + Integer.toHexString(baseStationLatitude);
                    strCellInfo += "-" + Integer.toHexString(baseStationLongitude);
                } else {
                    strCellInfo += "-" + cellLocation.toString();
                }
            }

            Log.i(getClass().getName(), "cgi=" + strCellInfo);

        }

        return strCellInfo;
    }

    /**
     * Sends whatever counters and location are current at the moment of the call.
     */
    final void upload() {
        StatSender.getInstance().send(buildPacket());
    }

    /**
     * Asks each enabled provider, network and GPS, for one update; passing a null Looper delivers
     * callbacks on the calling thread's looper.
     */
    private void requestLocation() {
        LocationListener locationListener = new TrackerLocationListener(this);

        LocationManager locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationMgr.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
        }
        if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationMgr.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
        }

        // Stored before the delayed LocationUpdater is posted because that runnable reads it; new
        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one.
        locationManager = locationMgr;
        //wait for a location update for 5 secs, then fall back to the last known location
        new Handler().postDelayed(new LocationUpdater(this), 5000);
    }

    /**
     * Adds time to the matching total and saves all counters; ST_None changes nothing but still
     * saves. Totals are int and wrap on overflow. The return value is always 0.
     */
    public int addTime(StatType type, int time) {
        switch (type) {
            case ST_Local:
                localTime += time;
                break;
            case ST_ReqCustom:
                customRequestTime += time;
                break;
            case ST_ReqStandard:
                standardRequestTime += time;
                break;
            case ST_DVB:
                dvbTime += time;
                break;
            default:
                break;
        }
        save();
        return 0;
    }

    /**
     * Increments one counter and records source as the last source, even for ST_None, then saves;
     * the return value is always 0.
     */
    public int addCount(StatType type, String source) {
        switch (type) {
            case ST_Local:
                ++localCount;
                break;
            case ST_ReqCustom:
                ++customRequestCount;
                break;
            case ST_ReqStandard:
                ++standardRequestCount;
                break;
            case ST_DVB:
                ++dvbCount;
                break;
            default:
                break;
        }

        lastSource = source;

        save();
        return 0;
    }

    /**
     * Layout, big-endian by ByteBuffer default: a fixed 4-byte header value, four counts and four
     * times in StatType order, latitude, longitude, then 13 strings. Each string is written as a
     * length byte followed by exactly 200 bytes.
     */
    byte[] buildPacket() {
        ByteBuffer buf = ByteBuffer.allocate(4096);
        buf.putInt(0x57A70100);
        buf.putInt(localCount);
        buf.putInt(customRequestCount);
        buf.putInt(standardRequestCount);
        buf.putInt(dvbCount);

        buf.putInt(localTime);
        buf.putInt(customRequestTime);
        buf.putInt(standardRequestTime);
        buf.putInt(dvbTime);

        buf.putInt(latitude);
        buf.putInt(longitude);

        String properties[] = {
                lastSource,
                localeTag,
                wifiBssid,
                cellInfo,
                Build.DISPLAY,
                Build.MODEL,
                Build.BRAND,
                Build.MANUFACTURER,
                Build.HARDWARE,
                Build.DEVICE,
                Build.CPU_ABI,
                Build.CPU_ABI2,
                Build.ID
        };

        try {
            for (String str : properties) {
                // Null values are sent as the text "null".
                if (str == null) str = "null";
                // copyOf cuts or zero-pads the UTF-8 bytes to 200, so the length byte is always
                // (byte) 200 and a long value loses its tail, possibly partway through a
                // character.
                byte[] buffer = Arrays.copyOf(str.getBytes("UTF-8"), 200);
                buf.put((byte) buffer.length);
                buf.put(buffer);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Returns only the written part of the 4096-byte buffer: 4 + 10 × 4 + 13 × 201 = 2657
        // bytes.
        return Arrays.copyOf(buf.array(), buf.position());
    }
}
