/*
 * Holds the settings and small helpers shared across the app: the server endpoints and content
 * identifiers that requests are built from, the path pieces for the on-device content folder, and
 * static helpers for connectivity, file deletion, date stamps and hex text. The fields are mutable
 * statics, so reassigning one, as MainActivityTest does with URL, changes it for every later
 * caller in the process.
 */
package com.torvirel.personalVehicleSUV.Common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    // Server addresses: by default the backend replacement (stubs/server) on this machine.
    public static String URL = "http://localhost:8080/api/";
    /**
     * Path names that are appended to URL to form content API addresses, as the postData contract
     * describes.
     */
    public static String GET_CONTENT = "GetContent";
    public static String SAVE_CUSTOMERACTIVITES = "SaveCustomerActivities";
    public static String selfupdate_url = "http://localhost:8080/selfupdate";
    public static String login_url = "http://localhost:8080/login";
    /**
     * Ends with an open query parameter, so the caller must append the value, URL-encoded as
     * GetResponseForURL does.
     */
    public static String callDSCProfile = "http://localhost:8080/dscprofile?SAPCode=";

    // What the content request asks for
    public static String interventionID = "SUV001";
    public static String lastUpdatedDate = "2020-01-01 00:00:00";

    // Where the content lives: dataPath + package name + tempFolder + srcFolder + htmlFile
    public static final String dataPath = "/data/data/";
    /**
     * Copied from interventionID once, when the class is initialised, so reassigning
     * interventionID later leaves tempFolder unchanged.
     */
    public static String tempFolder = interventionID;
    public static final String srcFolder = "src";
    public static final String htmlFile = "index.html";

    /**
     * Returns false when there is no active network (a null NetworkInfo) or when it is not
     * connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns false instead of throwing when the file is missing or cannot be removed.
     */
    public static boolean deleteFile(Context context, String folder, String fileName) {
        return new File(dataPath + context.getPackageName() + File.separator + folder + File.separator + fileName).delete();
    }

    public static String getCurrentDate() {
        // Locale.US keeps the digits ASCII on any device, and the result carries no time part,
        // unlike lastUpdatedDate.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes read as unsigned, so {0x0a,
     * -1} gives "0aff". An empty array gives "".
     */
    public static String convertHashToString(byte[] hash) {
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
