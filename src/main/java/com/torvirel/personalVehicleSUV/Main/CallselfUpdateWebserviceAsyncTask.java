/*
 * Asks the self-update service for release records of this app's package while a non-cancelable
 * progress dialog is shown and the request runs on a background thread. The reply's "ResultObject"
 * array becomes SelfUpdateResponse entries. On the main thread the dialog is dismissed, and a
 * non-empty list goes to onJSONParse while an empty list or null reply goes to onNoUpdate with "No
 * Update".
 */
package com.torvirel.personalVehicleSUV.Main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.torvirel.personalVehicleSUV.Common.CommonUtils;
import com.torvirel.personalVehicleSUV.Connection.ConnectionClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallselfUpdateWebserviceAsyncTask extends AsyncTask<Void, Void, String> {
    private CallselfUpdateWebserviceAsyncTask.PostUpdateUrl callback;
    private ProgressDialog pDialog;
    boolean condition = true;
    Context mContext;

    /**
     * The context is kept only to build the progress dialog.
     */
    public CallselfUpdateWebserviceAsyncTask(Context mContext,CallselfUpdateWebserviceAsyncTask.PostUpdateUrl postUpdateUrl) {
        callback = postUpdateUrl;
        this.mContext = mContext;
    }
    /**
     * Creates the dialog once and reuses it; exceptions from creating or showing it are ignored so
     * the request still proceeds.
     */
    private void showProgressDialog() {

        try {
            if (pDialog == null) {
                pDialog = new ProgressDialog(mContext);
                pDialog.setMessage("Loading. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
            }
            pDialog.show();
        }catch (Exception ex){}
    }

    /**
     * Safe to call when the dialog never appeared, since it checks both existence and visibility.
     */
    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    @Override
    protected String doInBackground(final Void... unused) {
        return callUpdateJson(CommonUtils.URL + CommonUtils.GET_CONTENT);
    }

    @Override
    protected void onPostExecute(String jsonResponse) {
        super.onPostExecute(jsonResponse);
        System.out.println("jsonResponse"+jsonResponse);
        // A reply whose JSON cannot be parsed still takes this branch and ends in onNoUpdate
        // through an empty list.
        if (jsonResponse != null) {
            List<SelfUpdateResponse> dataList = parseJsonResponse(jsonResponse);
            try {
                dismissProgressDialog();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Any entry at all counts as an available update; the entries' contents are left to
            // the callback.
            if (dataList.size() > 0) {

                    callback.onJSONParse(dataList);

                } else {
                    callback.onNoUpdate("No Update");
                }

        } else {
            try {
                dismissProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

            callback.onNoUpdate("No Update");
        }
    }

    /**
     * Implemented by the caller and invoked on the main thread from onPostExecute.
     */
    public interface PostUpdateUrl {

        void onJSONParse(List<SelfUpdateResponse> jsonObj);

        void onNoUpdate(String str);
    }

    /**
     * Every listed key is required; VERSION_CODE is read as a double and RELEASE_NO as an int. A
     * JSONException stops the loop, keeping earlier entries, and an unparseable reply gives an
     * empty list.
     */
    private List<SelfUpdateResponse> parseJsonResponse(String jsonString) {

        List<SelfUpdateResponse> dataList = new ArrayList<SelfUpdateResponse>();
        try {
            JSONObject jsonObjectBig = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObjectBig.getJSONArray("ResultObject");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                SelfUpdateResponse dataObject = new SelfUpdateResponse();
                dataObject.setPACKAGENAME(jsonObject.getString("PACKAGE_NAME"));
                dataObject.setVERSIONCODE(jsonObject.getDouble("VERSION_CODE"));
                dataObject.setRELEASEDATE(jsonObject.getString("RELEASE_DATE"));
                dataObject.setRELEASENO(jsonObject.getInt("RELEASE_NO"));
                dataObject.setSTATUS(jsonObject.getString("STATUS"));
                dataObject.setBETA(jsonObject.getBoolean("BETA"));

                dataObject.setPREVERVALIDITY(jsonObject.getString("PRE_VER_VALIDITY"));
                dataObject.setFORCEUPDATE(jsonObject.getBoolean("FORCE_UPDATE"));
                dataObject.setDOWNLOADLINK(jsonObject.getString("DOWNLOADLINK"));
                dataList.add(dataObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataList;
    }
    public String callUpdateJson(String serviceCall) {

        JSONObject json = new JSONObject();
        // Starting from an empty string rather than null means a failed post reaches onPostExecute
        // as non-null text and ends in onNoUpdate through an empty parsed list, not the null
        // branch.
        String str = "";
        try {
            json.put("PACKAGE_NAME", "com.torvirel.personalVehicleSUV");
            json.put("AppType", "ANDROID");
            // Posts to CommonUtils.selfupdate_url with the package name and platform; the third
            // argument is false here, where the content task passes true.
            str = ConnectionClass.postSelfUpdate(CommonUtils.selfupdate_url, json,false);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }
}
