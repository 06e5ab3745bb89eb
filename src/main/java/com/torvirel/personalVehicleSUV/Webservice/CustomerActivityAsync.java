/*
 * Uploads one queued customer-activity record in the background and reports the outcome to its
 * owner. doInBackground posts the stored JSON text to the customer-activity endpoint.
 * onPostExecute passes a non-empty reply, together with the record's usageId, to
 * customerActivityResponse, and turns a null result into showToastMsg through onError. Unlike the
 * update-check tasks, it shows no progress dialog.
 */
package com.torvirel.personalVehicleSUV.Webservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.torvirel.personalVehicleSUV.Common.CommonUtils;
import com.torvirel.personalVehicleSUV.Connection.ConnectionClassScrap;
import com.torvirel.personalVehicleSUV.Connection.ConnectionClass;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerActivityAsync extends AsyncTask<Void, Void, String>  implements ConnectionClassScrap.ConnectionPostResponse
{
    String ResponseData;
    InputStream inputStream;
    HttpURLConnection urlConnection;
    byte[] outputBytes;
    boolean condition=false;
    String query;
    Context mContext;
    private ProgressDialog pDialog;
    private PostUpdateUrl callback;
    /**
     * Database id of the record being sent; it is passed back unchanged so the owner can delete
     * the matching row.
     */
    int usageId;
    public CustomerActivityAsync(Context context, String query,PostUpdateUrl callback, int usageId)
    {
        this.query = query;
        this.callback=callback;
        this.mContext=context;
        this.usageId=usageId;
    }
    public interface PostUpdateUrl
    {
        void showToastMsg(String m);
        void customerActivityResponse(String response,int id);
    }
    private void showProgressDialog() {

        if (pDialog == null) {
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage("Loading. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }

        pDialog.show();
    }

    private void dismissProgressDialog() {

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params)
    {
        return callUpdateJson(CommonUtils.URL + CommonUtils.SAVE_CUSTOMERACTIVITES,query);
    }

    @Override
    protected void onPostExecute(String strData)
    {
        super.onPostExecute(strData);
        // An empty reply triggers neither callback, so the owner's chain stops for this pass and
        // the row stays queued; exceptions thrown by the callback are printed and dropped.
        if (strData != null) {
            try {
                if (strData.length() != 0) {
                    callback.customerActivityResponse(strData,usageId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            onError("Customer activity not sent");
        }

    }

    @Override
    public void showToastMsg(String msg) {

    }

    /**
     * Forwards the description to the owner's showToastMsg, which in AnalyticsWebInterface clears
     * toContinue.
     */
    @Override
    public void onError(String description) {
        callback.showToastMsg(description);
    }

    /**
     * Returns null rather than an empty string when jsonString is not valid JSON or the post
     * throws, which onPostExecute treats as a failed send; the result is also printed together
     * with the usage id.
     */
    public String callUpdateJson(String url,String jsonString){
        String res = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            res = ConnectionClass.postData(url, jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("customerApiResponse "+usageId+"\t "+res);
        return res;
    }

    @Override
    public void connectionResponse(String response) {
    }

    @Override
    public void customerActivityResponse(String response, int usageID) {
    }

}
