/*
 * Posts the current intervention id and last-updated date to the content service on a background
 * thread while a non-cancelable progress dialog is shown. The reply's "Data" array becomes a list
 * of Data entries sorted by their LastModified text. Back on the main thread the dialog is
 * dismissed and the PostUpdateUrl callback gets the list through onJSONParse, or openHtml when the
 * reply is null or condition is false.
 */
package com.torvirel.personalVehicleSUV.Main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torvirel.personalVehicleSUV.Common.CommonUtils;
import com.torvirel.personalVehicleSUV.Common.UpdateResponseModel;
import com.torvirel.personalVehicleSUV.Connection.ConnectionClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask
 */
public class CallWebserviceAsyncTask extends AsyncTask<Void, Void, String> {
    String  query;
    int valueInt;
    private CallWebserviceAsyncTask.PostUpdateUrl callback;
    private ProgressDialog pDialog;
    /**
     * Chooses between onJSONParse (true) and openHtml (false) in onPostExecute; parseJson sets it
     * from IsSuccessful, or to false when that JSON cannot be read.
     */
    boolean condition = true;
    Context mContext;
    /**
     * The context is kept only to build the progress dialog, so it must be able to host a dialog.
     */
    public CallWebserviceAsyncTask(Context mContext,int passedValueInt, String passedQueryString, CallWebserviceAsyncTask.PostUpdateUrl postUpdateUrl) { //query, and other variables passed
        query = passedQueryString;
        valueInt = passedValueInt;
        callback = postUpdateUrl;
        this.mContext = mContext;
    }
    /**
     * Creates the dialog once and reuses it on later calls; any exception from creating or showing
     * it is ignored, so the background request still runs.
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
     * Only dismisses a dialog that exists and is showing, so calling it when show failed does
     * nothing.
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
        // The endpoint is the CommonUtils base URL followed by the content path; a null result
        // means the request or body building failed.
        return callUpdateJson(CommonUtils.URL + CommonUtils.GET_CONTENT);
    }

    @Override
    protected void onPostExecute(String jsonResponse) {
        super.onPostExecute(jsonResponse);
        System.out.println("jsonResponse"+jsonResponse);
        if (jsonResponse != null) {
            // Parsing happens before the dialog is dismissed, so the dialog stays up until the
            // list is built and sorted.
            List<Data> dataList = parseJsonResponse(jsonResponse);
            try {
                dismissProgressDialog();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if(condition) {
                   if (jsonResponse != null) {

                    callback.onJSONParse(dataList);

                } else {
                    callback.showToastMsg("Response null");
                }
            }

            else{

                  callback.openHtml();

            }
        } else {
            try {
                dismissProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null reply always ends in openHtml, whatever condition holds.
            callback.openHtml();
        }
    }

    /**
     * Implemented by the caller; every method is invoked on the main thread from onPostExecute.
     */
    public interface PostUpdateUrl {

        void onJSONParse(List<Data> jsonObj);

        void showToastMsg(String str);
        void openHtml();
    }
    /**
     * Every key is read with a strict getter, so a missing or mistyped key throws, leaving the
     * model partly filled and condition false.
     */
    private UpdateResponseModel parseJson(String result) {
        UpdateResponseModel model = new UpdateResponseModel();
        try {
            JSONObject json = new JSONObject(result);
            model.setMessageCode(json.getInt("MessageCode"));
            model.setMessage(json.getString("Message"));
            model.setSuccessful(json.getBoolean("IsSuccessful"));
            model.setVersion(json.getInt("Version"));
            model.setUpdateUrl(json.getString("UpdateUrl"));
            model.setDescription(json.getString("Description"));
            model.setFolderName(json.getString("FolderName"));

            condition = model.isSuccessful();

        } catch (JSONException e) {

            e.printStackTrace();
            condition = false;
        }
        return model;
    }
    /**
     * Each element of the "Data" array becomes one Data entry with download and unzip set to 0.
     * All listed keys are required; a JSONException stops the loop, keeping entries already added
     * and dropping the rest, and an unparseable reply gives an empty list.
     */
    private List<Data> parseJsonResponse(String jsonString) {

        List<Data> dataList = new ArrayList<Data>();
        try {
            JSONObject jsonObjectBig = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObjectBig.getJSONArray("Data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Data dataObject = new Data();
                dataObject.setBlobURL(jsonObject.getString("BlobURL"));
                dataObject.setInterventionId(jsonObject.getString("InterventionId"));
                dataObject.setBlobName(jsonObject.getString("BlobName"));
                dataObject.setModelCode(jsonObject.getString("ModelCode"));
                dataObject.setLastModified(jsonObject.getString("LastModified"));
                dataObject.setBlobDirectoryPath(jsonObject.getString("BlobDirectoryPath"));
                dataObject.setBlobContentType(jsonObject.getString("BlobContentType"));
                dataObject.setDownload(0);
                dataObject.setUnzip(0);
                dataList.add(dataObject);
                Log.d("URL TO DOWNLOAD", "Length of the file: " + jsonObject.getString("BlobURL"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Sorting compares LastModified as plain strings, so order is by character: "10" sorts
        // before "9"; dates order correctly only if their text sorts the same way.
        Collections.sort(dataList, new Comparator<Data>() {
            @Override
            public int compare(Data o1, Data o2) {
                String date1 = o1.getLastModified();
                String date2 = o2.getLastModified();

                return date1.compareTo(date2);
            }
        });
        return dataList;
    }


    /**
     * Builds the request body from the static CommonUtils intervention id and last-updated date,
     * then posts it. Returns null if building the JSON or the post fails.
     */
    public String callUpdateJson(String serviceCall) {

        JSONObject json = new JSONObject();
        String str = null;
        try {
            json.put("InterventionId", CommonUtils.interventionID);
            json.put("LastUpdatedDate", CommonUtils.lastUpdatedDate);
            str = ConnectionClass.postData(serviceCall, json,true);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }
}
