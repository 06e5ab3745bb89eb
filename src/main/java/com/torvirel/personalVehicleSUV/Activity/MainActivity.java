/*
 * Downloads a list of content packages, unpacks each one and then shows a bundled HTML page in a
 * WebView, resuming across launches where it stopped. Items are stored through
 * SequenceDownloadDbHelper, and when none are pending, CallWebserviceAsyncTask fetches a new list,
 * which comes back through onJSONParse and is saved. downLoadUrlContent drives a chain of
 * callbacks: DownloadFileAsync fetches the item, UnpackDataAsyncTask unpacks it, and then the
 * saved preference currentDownloadPosition moves forward, until it reaches the list size and
 * openHtml loads the page. The position, CommonUtils.tempFolder and the contentDetails field are
 * shared by every step, so the steps run one at a time in that order.
 */
package com.torvirel.personalVehicleSUV.Activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torvirel.personalVehicleSUV.Common.CommonUtils;
import com.torvirel.personalVehicleSUV.Common.SharedPreference;
import com.torvirel.personalVehicleSUV.Common.UpdateResponseModel;
import com.torvirel.personalVehicleSUV.Download.DownloadFileAsync;
import com.torvirel.personalVehicleSUV.Main.CallWebserviceAsyncTask;
import com.torvirel.personalVehicleSUV.Main.Data;
import com.torvirel.personalVehicleSUV.Main.SequenceDownloadDbHelper;
import com.torvirel.personalVehicleSUV.R;
import com.torvirel.personalVehicleSUV.Webservice.AnalyticsWebInterface;
import com.torvirel.personalVehicleSUV.Webservice.UnpackDataAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the web service callbacks onJSONParse, openHtml and showToastMsg, and passes itself as the
 * listener whenever it starts CallWebserviceAsyncTask.
 */
public class MainActivity extends AppCompatActivity implements CallWebserviceAsyncTask.PostUpdateUrl {

    public static final int progress_bar_type = 0;
    WebView webHtml;
    RelativeLayout rlAsset;
    /**
     * Built on first use by showProgressDialog and then reused, and dismissProgressDialog acts on
     * it only while it is showing.
     */
    public ProgressDialog dialogLoader;
    Button downloadContent;
    /**
     * Each finished step replaces this list with a new read from the database rather than editing
     * it, so the download and unzip flags it holds match the stored rows.
     */
    ArrayList<Data> contentDetails = new ArrayList<>();
    /**
     * Loaded from preferences at start, while the download chain itself reads the preference
     * directly each time it needs the position.
     */
    int downloadPosition = 0;
    /**
     * Holds the file from the most recent finished download.
     */
    private File fileName;
    TextView  tvProgressStatus, tvCurrentStatus;
    SequenceDownloadDbHelper sequenceDownloadDbHelper;
    /**
     * The progress bar used by both the download phase and the unpack phase, driven by their
     * progress callbacks.
     */
    public ProgressBar pDialog;
    String deviceID,deviceModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings and blanks it in
        // the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        sequenceDownloadDbHelper = new SequenceDownloadDbHelper(this);
        // Runs before any content query below, and every such query goes through this helper.
        sequenceDownloadDbHelper.createDataBase();
        // This id is sent with each web service request and written into deviceID.js.
        deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceModel = android.os.Build.MODEL;
        initView();
        webViewSettings();

        // Runs before checkConditionIfAllFilesDownload assigns CommonUtils.tempFolder, so the
        // folder path uses whatever value tempFolder holds at this moment.
        createFile(SharedPreference.getValueInt(MainActivity.this,"currentVersion"),deviceID);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// to keep the screen on always

        downloadPosition = SharedPreference.getValueInt(MainActivity.this, "currentDownloadPosition");

        System.out.println("downloadPosition"+downloadPosition);

        downloadContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (CommonUtils.isNetworkAvailable(getApplicationContext())) {
                // Requests content for the stored version, and the parsed reply arrives in
                // onJSONParse, which starts the download chain.
                new CallWebserviceAsyncTask(MainActivity.this, SharedPreference.getValueInt(MainActivity.this,"currentVersion"),deviceID, MainActivity.this).execute();
                }else {
                    Toast.makeText(getApplicationContext(),"No Internet Available",Toast.LENGTH_SHORT).show();
                    // The button stays usable with no network so the user can try again.
                    downloadContent.setClickable(true);
                    downloadContent.setVisibility(View.VISIBLE);
                }
            }
        });

        // onCreate already runs on the main thread, so runOnUiThread runs this check at once
        // instead of posting it for later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkConditionIfAllFilesDownload();
            }
        });

    }

    /**
     * Chooses what to do at launch: with stored rows it resumes if any row is not yet downloaded
     * and otherwise asks the server for an update, and with no rows it shows the asset layout that
     * holds the download button.
     */
    private void checkConditionIfAllFilesDownload(){

        if (sequenceDownloadDbHelper.getContentDetails().size() > 0) {
            // The first stored row names the folder for this content set, and openHtmlFile builds
            // its path from that folder.
            CommonUtils.tempFolder=sequenceDownloadDbHelper.getContentDetails().get(0).getInterventionId();

            if (contentDetails.size() > 0) {
                contentDetails.clear();
            }
                contentDetails = sequenceDownloadDbHelper.getNotDownloadedContentDetails();

                if (contentDetails.size() > 0) {
                    // The full list is passed rather than the pending one, because
                    // currentDownloadPosition counts rows in the full list; for example, with
                    // three rows and position 2, only the third row is handled.
                    downLoadUrlContent(sequenceDownloadDbHelper.getContentDetails());
                }else {
                    new CallWebserviceAsyncTask(MainActivity.this, SharedPreference.getValueInt(MainActivity.this,"currentVersion"),deviceID, MainActivity.this).execute();
                }
        }
        else {
            // Nothing is stored yet, so the page stays hidden and the download button is shown.
            webHtml.setVisibility(View.GONE);
            rlAsset.setVisibility(View.VISIBLE);
        }
    }

    private void webViewSettings(){

        webHtml.getSettings().setJavaScriptEnabled(true);
        webHtml.getSettings().setAllowFileAccess(true);
        webHtml.getSettings().setAllowContentAccess(true);
        webHtml.getSettings().setAllowFileAccessFromFileURLs(true);
        webHtml.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webHtml.getSettings().setDomStorageEnabled(true);
    }

    private void initView() {

        pDialog = findViewById(R.id.progressbar);
        rlAsset =  findViewById(R.id.rlAsset);
        webHtml = findViewById(R.id.wb_html);
        tvProgressStatus = findViewById(R.id.tv_progress_status);
        tvCurrentStatus = findViewById(R.id.tv_current_status);
        downloadContent =  findViewById(R.id.bt_compare);
        // Stays hidden until the first progress callback makes it visible.
        pDialog.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onJSONParse(List<Data> updateResponseModel) {

        System.out.println("updateResponseModel String"+updateResponseModel.toString());
        sequenceDownloadDbHelper.InsertContentDetails(updateResponseModel);


        if (contentDetails.size() > 0) {
            contentDetails.clear();
        }

            contentDetails = sequenceDownloadDbHelper.getContentDetails();
            if (contentDetails.size() > 0) {
                downLoadUrlContent(contentDetails);
            }
    }


    /**
     * Handles one step for the row at the saved position p: it downloads the row when its download
     * flag is 0, and otherwise unpacks it when its unzip flag is 0. Only the loop pass where i
     * equals p acts. If both flags are already set, no step starts. When p is not below the list
     * size, every row is done and the page opens. For example, with three rows, p = 1 and row 1
     * downloaded but not unzipped, unzipURL(row 1) runs, then p becomes 2 and this method runs
     * again for row 2.
     */
    private void downLoadUrlContent(ArrayList<Data> contentDetails) {

        // Sets the shared content folder again from the first row, so later paths match the list
        // being handled.
        CommonUtils.tempFolder=contentDetails.get(0).getInterventionId();


        if (SharedPreference.getValueInt(MainActivity.this, "currentDownloadPosition") < contentDetails.size()) {
            for (int i = 0; i < contentDetails.size(); i++) {

                if (contentDetails.get(SharedPreference.getValueInt(MainActivity.this, "currentDownloadPosition")).getDownload() == 0) {
                    if (SharedPreference.getValueInt(MainActivity.this, "currentDownloadPosition") == i) {
                        downloadURL(contentDetails.get(i));
                    }
                } else if (contentDetails.get(SharedPreference.getValueInt(MainActivity.this, "currentDownloadPosition")).getUnzip() == 0) {
                    if (SharedPreference.getValueInt(MainActivity.this, "currentDownloadPosition") == i) {
                        unzipURL(contentDetails.get(i));
                    }
                }
            }
        } else {

            // Reached when the position has gone past the last row, meaning every row has been
            // downloaded and unpacked.
            openHtml();
        }
    }



    /**
     * Unpacks the archive that downloadURL saved at
     * dataPath/<package>/<interventionId>/<blobName>, so both methods must build the same path.
     */
    private void unzipURL(final Data data) {

        new UnpackDataAsyncTask(data, new File(CommonUtils.dataPath + getApplicationContext().getPackageName() + File.separator + data.getInterventionId() + File.separator + data.getBlobName()), MainActivity.this, new UnpackDataAsyncTask.OnDataUnpackListener() {

            @Override
            public void onUnpackDone() {
                tvCurrentStatus.setText("File Unzip Completed");
                // Marks the row as unzipped, found by its blob URL, before the list is reread.
                sequenceDownloadDbHelper.updateWhenUnzipComplete(data.getBlobURL(), 1);

                // Deletes the archive once its contents are unpacked.
                CommonUtils.deleteFile(MainActivity.this,data.getInterventionId(),data.getBlobName());

                // Moving the position forward is what takes the chain to the next row; without it,
                // downLoadUrlContent would find this row fully done and start nothing.
                SharedPreference.saveInt(MainActivity.this, SharedPreference.getValueInt(MainActivity.this, "currentDownloadPosition") + 1, "currentDownloadPosition");

                if (contentDetails.size() > 0) {
                    contentDetails.clear();
                }

                contentDetails = sequenceDownloadDbHelper.getContentDetails();

                // Goes on with the next row, or opens the page if this was the last one.
                downLoadUrlContent(contentDetails);
            }

            @Override
            public void onUnpackProgress(int progress) {
                pDialog.setProgress(progress);
                tvCurrentStatus.setText("File Unzipping " + data.getBlobName());
                tvProgressStatus.setText(progress + "%");
                tvProgressStatus.setVisibility(View.VISIBLE);
                System.out.println("unzipping progress " + progress + " %");
                downloadContent.setVisibility(View.GONE);

                pDialog.setVisibility(View.VISIBLE);

            }

            @Override
            public void onUnpackError() {
                tvCurrentStatus.setText("Unzip Error");
                downloadContent.setClickable(true);
                downloadContent.setVisibility(View.VISIBLE);

                // The position is saved unchanged, so the next button press or the next launch
                // tries the same row again.
                SharedPreference.saveInt(MainActivity.this, SharedPreference.getValueInt(MainActivity.this, "currentDownloadPosition"), "currentDownloadPosition");
                tvProgressStatus.setVisibility(View.INVISIBLE);
                webHtml.setVisibility(View.GONE);
                rlAsset.setVisibility(View.VISIBLE);
                pDialog.setVisibility(View.INVISIBLE);
                downloadContent.setVisibility(View.VISIBLE);
                downloadContent.setClickable(true);
            }

            @Override
            public void onDataError() {

                downloadContent.setClickable(true);
                downloadContent.setVisibility(View.VISIBLE);

                tvProgressStatus.setVisibility(View.INVISIBLE);
                webHtml.setVisibility(View.GONE);
                rlAsset.setVisibility(View.VISIBLE);
                pDialog.setVisibility(View.INVISIBLE);

                // Recovers like onUnpackError but leaves the status text as it was, and keeps the
                // same row as the next one to try.
                SharedPreference.saveInt(MainActivity.this, SharedPreference.getValueInt(MainActivity.this, "currentDownloadPosition"), "currentDownloadPosition");

            }
        }).execute("");
    }

    /**
     * Creates the target folder, hides the download button while the transfer runs, and downloads
     * the row's blob URL to dataPath/<package>/<interventionId>/<blobName>.
     */
    private void downloadURL(final Data contentData) {


        File file = new File(CommonUtils.dataPath  + getApplicationContext().getPackageName()+ File.separator + contentData.getInterventionId());
        // The intervention folder has to exist before DownloadFileAsync writes the file into it.
        file.mkdirs();

        // Disabling the button keeps a second chain from starting while this one runs.
        downloadContent.setClickable(false);
        downloadContent.setVisibility(View.GONE);

        tvCurrentStatus.setText("Download Starting ....." + contentData.getBlobName());
        pDialog.setVisibility(View.INVISIBLE);
        tvProgressStatus.setVisibility(View.INVISIBLE);

        new DownloadFileAsync(CommonUtils.dataPath + getApplicationContext().getPackageName() + File.separator + contentData.getInterventionId() + File.separator + contentData.getBlobName(), MainActivity.this, new DownloadFileAsync.PostDownload() {
            @Override
            public void downloadDone(File file1) {
                Log.i(getLocalClassName(), "file download completed");
                tvCurrentStatus.setText("Download Complete");
                // Setting the download flag to 1 makes the next pass through downLoadUrlContent
                // unpack this row instead of downloading it again.
                sequenceDownloadDbHelper.updateWhenDownloadComplete(contentData.getBlobURL(), 1);

                if (contentDetails.size() > 0) {
                    contentDetails.clear();
                }
                contentDetails = sequenceDownloadDbHelper.getContentDetails();
                fileName = file1;
                downLoadUrlContent(contentDetails);
            }


            @Override

            public void progressUpdate(int progress) {
                // The loading dialog is closed as soon as real progress arrives.
                dismissProgressDialog();
                tvCurrentStatus.setText("Downloading " + contentData.getBlobName());

                tvProgressStatus.setVisibility(View.VISIBLE);
                pDialog.setVisibility(View.VISIBLE);
                pDialog.setProgress(progress);
                tvProgressStatus.setText(progress + "%");
                System.out.println("downloading progress " + progress + " %");
                downloadContent.setVisibility(View.GONE);

            }

            @Override
            public void downloadInterrupted(String msgInterrupted){
                dismissProgressDialog();

                // Keeps the position on the interrupted row so a later attempt starts over with
                // it.
                SharedPreference.saveInt(MainActivity.this, SharedPreference.getValueInt(MainActivity.this, "currentDownloadPosition"), "currentDownloadPosition");

                try {
                    tvCurrentStatus.setText(msgInterrupted);
                    Log.i(getLocalClassName(), "download interrupted");
                    webHtml.setVisibility(View.GONE);
                    rlAsset.setVisibility(View.VISIBLE);
                    pDialog.setVisibility(View.INVISIBLE);
                    downloadContent.setClickable(true);
                    downloadContent.setVisibility(View.VISIBLE);
                    tvProgressStatus.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void msgNoSpace(String msg) {
                dismissProgressDialog();
                // Tells the user the storage message, then brings back the button and keeps the
                // same position for a retry.
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                downloadContent.setClickable(true);
                tvProgressStatus.setVisibility(View.INVISIBLE);
                webHtml.setVisibility(View.GONE);
                rlAsset.setVisibility(View.VISIBLE);
                pDialog.setVisibility(View.INVISIBLE);
                downloadContent.setClickable(true);
                downloadContent.setVisibility(View.VISIBLE);

                SharedPreference.saveInt(MainActivity.this, SharedPreference.getValueInt(MainActivity.this, "currentDownloadPosition"), "currentDownloadPosition");

            }
        }).execute(contentData.getBlobURL());
    }

    @Override
    public void openHtml() {
        openHtmlFile();
    }

    /**
     * Builds the dialog only once, as non-cancelable, and later calls show the same instance
     * again.
     */
    public void showProgressDialog() {
        if (dialogLoader == null) {
            dialogLoader = new ProgressDialog(this);
            dialogLoader.setMessage("Loading. Please wait...");
            dialogLoader.setIndeterminate(false);
            dialogLoader.setCancelable(false);
        }
        dialogLoader.show();
    }

    private void dismissProgressDialog() {
        if (dialogLoader != null && dialogLoader.isShowing())
            dialogLoader.dismiss();
    }


    /**
     * Writes a one-line script, deviceID.js, under filesDir/<tempFolder>/<srcFolder>, giving the
     * device id and the content version. For example, id abc and version 3 give: var deviceId =
     * 'abc', version = 3. Opening the stream replaces any earlier contents.
     */
    public void createFile(int version, String deviceid){

        File root = new File(getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + CommonUtils.tempFolder + File.separator + CommonUtils.srcFolder);
        root.mkdirs();

        File file = new File(root,"deviceID.js");

        if (file.exists()){

            try {
                FileOutputStream ostream = new FileOutputStream(file);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(ostream);
                myOutWriter.append(" var deviceId = \'" + deviceid +"\', version = "+ version);
                myOutWriter.close();
                ostream.close();
                System.out.println("FILE CREATED");
                readFile();

            } catch (Exception e) {

            }

        }else {

            try {
                file.createNewFile();
                // A missing file is first created empty, and then this method calls itself, which
                // now takes the exists branch and writes the contents.
                createFile(version,deviceid);
                readFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Reads deviceID.js back line by line and prints it, and a read error leaves the printed text
     * empty.
     */
    public void readFile(){

        File root = new File(getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + CommonUtils.tempFolder + File.separator + CommonUtils.srcFolder);

        File file = new File(root,"deviceID.js");

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {


        }
        System.out.println("TEXT FROM FILE DEVICEID.TXT"+text.toString());

    }


    /**
     * Method to open the saved html file.
     */
    private void openHtmlFile() {

        // Builds the page path from dataPath, the package name, the current tempFolder, srcFolder
        // and htmlFile, so tempFolder must already be set by the chain or the launch check.
        String mUrl = CommonUtils.dataPath  + getApplicationContext().getPackageName()+ File.separator + CommonUtils.tempFolder + File.separator + CommonUtils.srcFolder + File.separator + CommonUtils.htmlFile;

        System.out.println("PATH"+mUrl);
        checkIfHtmlExist(mUrl);
    }

    /**
     * Method to check if html file exist and load it into the web view.
     *
     * @param mUrl path of the html file.
     * @return return true if html file found.
     */
    public boolean checkIfHtmlExist(String mUrl) {
        File sampleFile = new File(mUrl);
        if (sampleFile.exists()) {
            webHtml.setVisibility(View.VISIBLE);
            rlAsset.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The bridge is added only on API 17 and later, where a page can call only the
                // methods marked for JavaScript. It is added before loadUrl so the loaded page can
                // reach it.
                webHtml.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
            } else {
                Log.w("HomeActivity.Class", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
            }

            webHtml.loadUrl("file:///" + mUrl );
            // Returning false keeps link navigation inside this WebView instead of handing it to
            // another app.
            webHtml.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
            return true;
        } else {
            // With no page on disk, the download button comes back so the content can be fetched
            // again.
            pDialog.setVisibility(View.INVISIBLE);
            webHtml.setVisibility(View.GONE);
            rlAsset.setVisibility(View.VISIBLE);
            downloadContent.setClickable(true);
            downloadContent.setVisibility(View.VISIBLE);
            return false;
        }

    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action with a confirmation dialog.
        openAlertWindow(false, null);
    }

    private void openAlertWindow(final boolean isUpdate, UpdateResponseModel updateResponseModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        View view = getLayoutInflater().inflate(R.layout.inflate_alertview, null);
        builder.setView(view);
        // The dialog can be closed only by its own controls, not by tapping outside it or by
        // pressing back.
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();


        final TextView tvYes = view.findViewById(R.id.tv_yes);
        final TextView tvNo = view.findViewById(R.id.tv_no);
        ImageView ivClose = view.findViewById(R.id.iv_altclose);
        TextView tvAlertMessage = view.findViewById(R.id.tv_alertmessage);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        if (!isUpdate) {
            // The exit text is used when the dialog comes from onBackPressed, which always passes
            // false.
            tvAlertMessage.setText(getResources().getString(R.string.save_alert_text));
        } else {
            tvAlertMessage.setText(getResources().getString(R.string.update_alert));
        }
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isUpdate) {
                    // With isUpdate false, Yes ends the whole process.
                    System.exit(0);
                    MainActivity.this.finish();
                } else {
                    // In the update case, Yes hides the button when online, and without a network
                    // it shows a toast and leaves the button usable.
                    if (CommonUtils.isNetworkAvailable(getApplicationContext())) {
                        downloadContent.setClickable(false);
                        downloadContent.setVisibility(View.INVISIBLE);
                    } else {
                        Toast.makeText(getApplicationContext(),"No Internet Available",Toast.LENGTH_SHORT).show();
                        downloadContent.setClickable(true);
                        downloadContent.setVisibility(View.VISIBLE);
                    }
                }
                alertDialog.cancel();
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                if (isUpdate) {
                    downloadContent.setClickable(true);
                    downloadContent.setVisibility(View.VISIBLE);
                    // Declining an update brings the button back and shows the content already on
                    // disk.
                    openHtmlFile();

                }
            }
        });
    }

    @Override
    public void showToastMsg(String message) {

    }
}
