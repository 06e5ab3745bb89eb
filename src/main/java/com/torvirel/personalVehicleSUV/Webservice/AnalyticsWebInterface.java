/*
 * Bridges JavaScript in a WebView to native code; each @JavascriptInterface method can be called
 * from page script and runs off the UI thread. Analytics calls forward events and user properties
 * to Firebase, turning a JSON parameter string into a Bundle. Login and customer-activity calls
 * build JSON bodies, post them through ConnectionClass and return the reply text, or an empty
 * string on failure. Usage records are first stored in the local database and then uploaded one at
 * a time: callWebserviceUsage starts a CustomerActivityAsync, and customerActivityResponse
 * re-enters it after each confirmed upload. The static toContinue flag halts that chain after a
 * failure.
 */
package com.torvirel.personalVehicleSUV.Webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvirel.personalVehicleSUV.Common.CommonUtils;
import com.torvirel.personalVehicleSUV.Common.GetResponseForURL;
import com.torvirel.personalVehicleSUV.Connection.ConnectionClassScrap;
import com.torvirel.personalVehicleSUV.Connection.ConnectionClass;
import com.torvirel.personalVehicleSUV.Main.SequenceDownloadDbHelper;
import com.torvirel.personalVehicleSUV.Model.UsageSessionModel;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsWebInterface implements CustomerActivityAsync.PostUpdateUrl,ConnectionClassScrap.ConnectionPostResponse{
    private FirebaseAnalytics mAnalytics;
    Context mContext;
    public static final String TAG = "AnalyticsWebInterface";
    SequenceDownloadDbHelper sequenceDownloadDbHelper;
    /**
     * Fed into the SHA-256 digest ahead of the password in convertStringToBase, so the same prefix
     * bytes are used for every user.
     */
    public static final String SALTKEY = "PBKDF2WithHmacSHA1";
    /**
     * Replaced on each callWebserviceUsage pass with the rows currently queued in the database.
     */
    ArrayList<UsageSessionModel> usageSessionModels = new ArrayList<>();
    /**
     * Maps a usage row id to the upload task last started for it, so a row whose task is still
     * running is not sent twice; entries are overwritten, not removed.
     */
    HashMap<Integer, AsyncTask<Void, Void, String>> sending = new HashMap<>();
    public AnalyticsWebInterface(Context context) {
        this.mAnalytics = FirebaseAnalytics.getInstance(context);
        mContext = context;
        sequenceDownloadDbHelper = new SequenceDownloadDbHelper(mContext);
        // Runs here so the helper is ready before any JavaScript call reaches the insert or query
        // methods.
        sequenceDownloadDbHelper.createDataBase();
    }


    @JavascriptInterface
    public void logEvent(String eventName, String jsonParams) {

        LOGD("logEvent:" + eventName + " jsonParams" + jsonParams);

        // A malformed or empty jsonParams still logs the event, just with an empty Bundle.
        mAnalytics.logEvent(eventName, this.bundleFromJson(jsonParams));

    }

    @JavascriptInterface
    public void setUserProperty(String key, String value) {

        LOGD("setUserProperty:" + key);

        mAnalytics.setUserProperty(key, value);

    }

    /**
     * Copies top-level JSON values into a Bundle by runtime type: strings, ints, longs and doubles
     * are kept, while any other value (boolean, nested object, array, JSON null) is only logged
     * and left out. For example {"a":"x","n":3,"f":true} gives a Bundle holding a="x" and n=3. A
     * null or empty string, or text that is not a JSON object, yields an empty Bundle.
     */
    private Bundle bundleFromJson(String jsonString) {


        if (TextUtils.isEmpty(jsonString)) {
            return new Bundle();
        } else {


            Bundle params = new Bundle();

            try {

                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> iter = jsonObject.keys();

                while (iter.hasNext()) {
                    String key = iter.next();

                    Object value = jsonObject.get(key);

                    if (value instanceof String) {

                        params.putString(key, (String) value);

                        Log.w(TAG, "key " + key + "value" + value);

                    } else if (value instanceof Integer) {

                        params.putInt(key, (Integer) value);

                        Log.w(TAG, "key " + key + "value" + value);

                    } else if (value instanceof Long) {

                        params.putLong(key, (Long) value);

                        Log.w(TAG, "key " + key + "value" + value);

                    } else if (value instanceof Double) {

                        params.putDouble(key, (Double) value);

                        Log.w(TAG, "key " + key + "value" + value);

                    } else {

                        Log.w(TAG, "key " + key + "value" + value);

                    }

                    Log.w(TAG, "key " + key + "result" + params.toString());

                }


                return params;

            } catch (JSONException ex) {

                Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", ex);

                return new Bundle();
            }

        }
    }

    private void LOGD(String message) {
    }


    @JavascriptInterface
    public boolean checkOnline() {
        LOGD("logEvent:" + " INSIDE ONLINE jsonParams");
        return CommonUtils.isNetworkAvailable(mContext);
    }

    /**
     * Hashes the password, posts it with accno as userid and authCode SALE to the login URL, and
     * returns the raw reply, or an empty string if the body cannot be built or the post throws.
     */
    @JavascriptInterface
    public String convertStringToBase(String accno, String pwd) {

        String generatedHashPassword = null;
        try {
            // Create SHA-256 Hash
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Digest input is the SALTKEY bytes followed by the password bytes, both in the
            // platform default charset.
            digest.update(SALTKEY.getBytes());
            byte[] hash = digest.digest(pwd.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // each byte becomes exactly two lowercase digits: byte 0x0a gives 266, then "10a",
                // then "0a".
                hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
            }
            generatedHashPassword = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }

        String response = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authCode", "SALE");
            jsonObject.put("password", generatedHashPassword);
            jsonObject.put("userid", accno);
            response = ConnectionClass.postData(CommonUtils.login_url, jsonObject, false);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Posts one customer-activity record built from the six arguments to the same endpoint
     * CustomerActivityAsync uses. It blocks the calling bridge thread until the reply arrives and
     * returns the reply text, or an empty string if building or sending fails.
     */
    @JavascriptInterface
    public String callCustomerApi(String customerNumber,String name,String contactNumber,String date,String source,String mileID) {
        String response = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CustomerId", customerNumber);
            jsonObject.put("Name", name);
            jsonObject.put("ContactNumber", contactNumber);
            jsonObject.put("Date", date);
            jsonObject.put("Source", source);
            jsonObject.put("MileID", mileID);
            response = ConnectionClass.postData(CommonUtils.URL + CommonUtils.SAVE_CUSTOMERACTIVITES,jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Fetches a profile for sapCode and hands it to parseJsonObject, which posts a
     * customer-activity record for accountName; any exception while fetching returns an empty
     * string and skips the post.
     */
    @JavascriptInterface
    public String GetDSCProfile(String sapCode,String accountName) {
        String response1 = "";
        try {
            response1 = new GetResponseForURL().getJSONObjectFromURL(CommonUtils.callDSCProfile,sapCode);
        } catch (Exception e) {
            e.printStackTrace();
            return response1;
        }
      return   parseJsonObject(response1, accountName);
    }

    /**
     * Reads DSCName, contactNumber and MILEID from the profile, adds today's date and the fixed
     * source Tablet, and posts them with accountName as CustomerId. If the profile is not a JSON
     * object or lacks any of the three keys, it returns an empty string without posting.
     */
    private String parseJsonObject(String response1,String accountName) {
        String response = "";
        String dscName = "";
        String contactNumber = "";
        String currentDate = "";
        String sourceDevice = "";
        String mileId = "";
        try {
            JSONObject jsonObject = new JSONObject(response1);
            try {
                dscName = jsonObject.getString("DSCName");
                contactNumber = jsonObject.getString("contactNumber");
                currentDate = CommonUtils.getCurrentDate();
                sourceDevice = "Tablet";
                mileId = jsonObject.getString("MILEID");
            } catch (JSONException e) {
                e.printStackTrace();
                return response;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return response;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CustomerId", accountName);
            jsonObject.put("Name", dscName);
            jsonObject.put("ContactNumber", contactNumber);
            jsonObject.put("Date", currentDate);
            jsonObject.put("Source", sourceDevice);
            jsonObject.put("MileID", mileId);
            response = ConnectionClass.postData(CommonUtils.URL + CommonUtils.SAVE_CUSTOMERACTIVITES,jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Queues the record in the database in both branches, so it is kept while offline; only when a
     * network is available does it also start draining the queue. Always returns an empty string,
     * since upload results arrive later through customerActivityResponse.
     */
    @JavascriptInterface
    public String SaveCustomerActivity(String data) {
        System.out.println("Json" + data);
        if (CommonUtils.isNetworkAvailable(mContext)) {
            try {
                sequenceDownloadDbHelper.InsertUsageDetails(data);
                callWebserviceUsage();
            } catch (Exception e) {
                // Insert or start failures are printed and dropped; a record that was inserted
                // stays queued for the next online save.
                e.printStackTrace();
            }
        } else {
            sequenceDownloadDbHelper.InsertUsageDetails(data);
        }
        return "";
    }
    /**
     * Static, so shared by every instance. It is cleared when the server rejects a record or an
     * upload returns null, and set back to true at the start of each callWebserviceUsage pass.
     */
    public static boolean toContinue;

    /**
     * Starts at most one upload per call. It walks the queued rows in the order getUsageData
     * returns them, skips rows whose text is not valid JSON and rows whose task is still running,
     * then starts a CustomerActivityAsync for the first remaining row. Synchronized because it is
     * entered both from the bridge thread and from the UI thread via customerActivityResponse.
     */
    private synchronized void callWebserviceUsage() {
        usageSessionModels = sequenceDownloadDbHelper.getUsageData();
        if (usageSessionModels.size() > 0) {
            try {
                toContinue = true;
                for (int i = 0; i < usageSessionModels.size(); i++) {
                    try {
                        if(!toContinue) {
                            break;
                        }
                        // Parsed only to validate: an invalid row throws, is skipped by the catch
                        // below and stays in the database.
                        new JSONObject(usageSessionModels.get(i).getUsageString());
                        AsyncTask<Void, Void, String> sent = sending.get(usageSessionModels.get(i).getUsageId());
                        if (sent != null && sent.getStatus() != AsyncTask.Status.FINISHED) {
                            continue;
                        }

                        sending.put(usageSessionModels.get(i).getUsageId(), new CustomerActivityAsync(mContext, usageSessionModels.get(i).getUsageString(), this, usageSessionModels.get(i).getUsageId()).execute());
                        // Sends only one row per pass; the next row goes out once this one is
                        // confirmed and customerActivityResponse calls back in.
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void connectionResponse(String response) {

    }

    @Override
    public void customerActivityResponse(String response,int usageId) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getString("Data").equalsIgnoreCase("true")) {
                    toContinue = true;
                    sequenceDownloadDbHelper.deleteUsageSession(usageId);
                    callWebserviceUsage();
                } else {
                    toContinue = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void showToastMsg(String msg) {
        // Reached through CustomerActivityAsync.onError when an upload returns null; stopping here
        // leaves the remaining rows queued for a later SaveCustomerActivity.
        toContinue = false;
    }

    @Override
    public void onError(String description) {

    }
}
