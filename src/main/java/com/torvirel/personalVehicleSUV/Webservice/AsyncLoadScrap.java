/*
 * Runs an update check in the background behind a progress dialog, using the same request, parsing
 * and callback flow as AsyncLoad. The current version and device id are posted, and the reply is
 * read into an UpdateResponseModel whose IsSuccessful value sets condition. onPostExecute then
 * calls onJSONParse on success or openHtml otherwise, and reports through an
 * AsyncLoad.PostUpdateUrl callback.
 */
package com.torvirel.personalVehicleSUV.Webservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.torvirel.personalVehicleSUV.Common.UpdateResponseModel;
import com.torvirel.personalVehicleSUV.Connection.ConnectionClassScrap;
import com.torvirel.personalVehicleSUV.Connection.ConnectionClass;
import com.torvirel.personalVehicleSUV.Model.Data;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncLoadScrap extends AsyncTask<Void, Void, String>  implements ConnectionClassScrap.ConnectionPostResponse
{
    String ResponseData;
    InputStream inputStream;
    HttpURLConnection urlConnection;
    byte[] outputBytes;
    boolean condition=false;
    String query;
    Context mContext;
    int valueInt;
    private ProgressDialog pDialog;
    /**
     * Typed as AsyncLoad.PostUpdateUrl, so onJSONParse here receives an UpdateResponseModel rather
     * than a list of Data.
     */
    private AsyncLoad.PostUpdateUrl callback;
    public AsyncLoadScrap(Context context, int valueInt, String query, AsyncLoad.PostUpdateUrl callback)
    {
        this.query = query;
        this.valueInt=valueInt;
        this.callback=callback;
        this.mContext=context;
    }
    public interface PostUpdateUrl
    {
        public void onJSONParse(List<Data> updateResponseModel);
        public void showToastMsg(String m);
        public void openHtml();
    }
    /**
     * Built lazily on first use and reused; it is non-cancelable, so only dismissProgressDialog
     * removes it.
     */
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
        showProgressDialog();
    }

    @Override
    protected String doInBackground(Void... params)
    {
        return callUpdateJson("");
    }

    @Override
    protected void onPostExecute(String strData)
    {
        super.onPostExecute(strData);
        // An empty string from a failed request still enters this branch and fails to parse, so it
        // leads to openHtml like an unsuccessful reply does.
        if(strData!=null)
        {
            UpdateResponseModel responseModel = parseJson(strData);
            dismissProgressDialog();
            if(condition) {
                if (strData != null) {
                    callback.onJSONParse(responseModel);
                } else {
                    callback.showToastMsg("Response null");
                }
            }else {
                callback.openHtml();
            }
        }else {callback.openHtml();}

    }

    /**
     * Sets condition from IsSuccessful only if every field parses; any JSONException forces
     * condition false, while fields already read stay in the model.
     */
    private UpdateResponseModel parseJson(String strData) {
        UpdateResponseModel responseModel = new UpdateResponseModel();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(strData);
            responseModel.setMessageCode(jsonObject.getInt("MessageCode"));
            responseModel.setMessage(jsonObject.getString("Message"));
            responseModel.setSuccessful(jsonObject.getBoolean("IsSuccessful"));
            responseModel.setVersion(jsonObject.getInt("Version"));
            responseModel.setUpdateUrl(jsonObject.getString("UpdateUrl"));
            responseModel.setDescription(jsonObject.getString("Description"));
            responseModel.setFolderName(jsonObject.getString("FolderName"));
            if (responseModel.isSuccessful()) {
                condition = true;
            } else {
                condition = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            condition = false;
        }
        return  responseModel;
    }

    /**
     * Posts valueInt as CurrentVersion and query as DeviceUniqueId; JSON or I/O failures are
     * printed and leave the result as an empty string.
     */
    public String callUpdateJson(String url){
        String res = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CurrentVersion", valueInt);
            jsonObject.put("DeviceUniqueId", query);
            res = ConnectionClass.postData(url, jsonObject, false);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public void connectionResponse(String response) {

    }

    @Override
    public void customerActivityResponse(String response, int usageId) {

    }

    @Override
    public void showToastMsg(String msg) {

    }

    @Override
    public void onError(String description) {

    }
}
