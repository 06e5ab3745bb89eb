package com.torvirel.personalVehicleSUV.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torvirel.personalVehicleSUV.Common.CommonUtils;
import com.torvirel.personalVehicleSUV.Common.SharedPreference;
import com.torvirel.personalVehicleSUV.Main.CallWebserviceAsyncTask;
import com.torvirel.personalVehicleSUV.Main.Data;
import com.torvirel.personalVehicleSUV.Main.SequenceDownloadDbHelper;
import com.torvirel.personalVehicleSUV.R;
import com.torvirel.personalVehicleSUV.ServerBacked;
import com.torvirel.personalVehicleSUV.Webservice.UnpackDataAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerBacked {

    private static final String PAGE = "file:///" + CONTENT + "/src/index.html";
    private ServerSocket own;

    @After
    public void stopOwnServer() throws IOException {
        if (own != null) {
            own.close();
        }
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.wb_html)).getLastLoadedUrl();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<Data> rows() {
        return new SequenceDownloadDbHelper(RuntimeEnvironment.getApplication()).getContentDetails();
    }

    @Test
    public void downloadButtonFetchesUnpacksAndShowsThePage() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.bt_compare).performClick();
        waitFor(() -> loadedUrl(activity) != null);

        assertEquals(PAGE, loadedUrl(activity));
        WebView web = activity.findViewById(R.id.wb_html);
        assertNotNull(shadowOf(web).getJavascriptInterface("AnalyticsWebInterface"));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlAsset).getVisibility());
        assertTrue(text(activity, R.id.tv_progress_status).endsWith("%"));
        assertFalse(activity.dialogLoader.isShowing());
        assertTrue(new File(CONTENT, "src/index.html").isFile());
        assertTrue(new File(CONTENT, "src/app.js").isFile());
        assertFalse(new File(CONTENT, "pages.zip").exists());
        assertFalse(new File(CONTENT, "scripts.zip").exists());
        assertEquals(2, rows().size());
        for (Data row : rows()) {
            assertEquals(1, row.getDownload());
            assertEquals(1, row.getUnzip());
        }
    }

    @Test
    public void firstStartShowsTheDownloadPanelAndWritesDeviceId() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlAsset).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_compare).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wb_html).getVisibility());
        File js = new File(activity.getFilesDir(), CommonUtils.interventionID + "/src/deviceID.js");
        assertEquals(" var deviceId = 'a1b2c3', version = 0", Files.readString(js.toPath()));
    }

    @Test
    public void downloadWithoutNetworkShowsToast() {
        MainActivity activity = start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.bt_compare).performClick();
        assertEquals("No Internet Available", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_compare).getVisibility());
    }

    /** Stores a content row as the app does, fetched and unpacked or not (done 1 or 0). */
    private static void insertRow(String url, int done) {
        Data row = new Data();
        row.setInterventionId(CommonUtils.interventionID);
        row.setBlobName(url.substring(url.lastIndexOf('/') + 1));
        row.setBlobURL(url);
        row.setDownload(done);
        row.setUnzip(done);
        SequenceDownloadDbHelper db = new SequenceDownloadDbHelper(RuntimeEnvironment.getApplication());
        db.createDataBase();
        db.InsertContentDetails(List.of(row));
    }

    @Test
    public void restartResumesAtTheSavedPosition() {
        insertRow(blob("pages.zip"), 1);
        insertRow(blob("scripts.zip"), 0);
        SharedPreference.saveInt(RuntimeEnvironment.getApplication(), 1, "currentDownloadPosition");

        MainActivity activity = start();
        waitFor(() -> rows().get(1).getUnzip() == 1);
        assertTrue(new File(CONTENT, "src/app.js").isFile());
        assertFalse("the first blob is not fetched again", new File(CONTENT, "src/index.html").exists());
        assertEquals(2, SharedPreference.getValueInt(activity, "currentDownloadPosition"));
    }

    @Test
    public void restartUnpacksARowThatWasFetchedButNotUnpacked() throws Exception {
        insertRow(blob("pages.zip"), 0);
        new SequenceDownloadDbHelper(RuntimeEnvironment.getApplication()).updateWhenDownloadComplete(blob("pages.zip"), 1);
        fetched("pages.zip");

        MainActivity activity = start();
        waitFor(() -> loadedUrl(activity) != null);
        assertEquals(PAGE, loadedUrl(activity));
        assertTrue(new File(CONTENT, "src/index.html").isFile());
        assertFalse(new File(CONTENT, "pages.zip").exists());
        assertEquals(1, rows().get(0).getUnzip());
    }

    /** Saves the blob where a download puts it, as if it had been fetched. */
    private static File fetched(String name) throws IOException {
        CONTENT.mkdirs();
        File file = new File(CONTENT, name);
        try (InputStream in = new URL(blob(name)).openStream()) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** Runs UnpackDataAsyncTask on the archive alone, to its end; returns the listener's calls. */
    private static List<String> unpack(File archive) {
        List<String> calls = new ArrayList<>();
        UnpackDataAsyncTask task = new UnpackDataAsyncTask(archive, RuntimeEnvironment.getApplication(), new UnpackDataAsyncTask.OnDataUnpackListener() {
            @Override
            public void onUnpackProgress(int value) {
            }

            @Override
            public void onUnpackDone() {
                calls.add("done");
            }

            @Override
            public void onUnpackError() {
                calls.add(Looper.myLooper() == Looper.getMainLooper() ? "unpack error" : "unpack error off the main thread");
            }

            @Override
            public void onDataError() {
                calls.add("data error");
            }
        });
        task.execute();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return calls;
    }

    @Test
    public void anArchiveGivenAloneUnpacksBesideItselfAndAnEmptyOneFails() throws IOException {
        assertEquals(List.of("done"), unpack(fetched("pages.zip")));
        assertTrue(new File(CONTENT, "src/index.html").isFile());

        File empty = new File(CONTENT, "empty.zip");
        assertTrue(empty.createNewFile());
        assertEquals(List.of("unpack error"), unpack(empty));
    }

    @Test
    public void restartWhenAllIsDoneAsksTheServerAgain() throws Exception {
        MainActivity first = start();
        first.findViewById(R.id.bt_compare).performClick();
        waitFor(() -> loadedUrl(first) != null);

        Files.createDirectories(data.resolve("content/SUV001/images/src"));
        Files.writeString(data.resolve("content/SUV001/images/src/new.css"), "body { color: #123; }");
        String list = Files.readString(data.resolve("content.json"));
        Files.writeString(data.resolve("content.json"), list.substring(0, list.lastIndexOf(']'))
                + ",{\"InterventionId\": \"SUV001\", \"ModelCode\": \"SUV-PV\", \"Folder\": \"images\", \"LastModified\": \"2026-09-01 10:00:00\"}]");
        MainActivity second = start();
        waitFor(() -> loadedUrl(second) != null);
        assertTrue(new File(CONTENT, "src/new.css").isFile());
        assertEquals(3, rows().size());
        assertEquals(1, rows().get(2).getUnzip());

        server.stop();
        MainActivity third = start();
        waitFor(() -> loadedUrl(third) != null);
        assertEquals(PAGE, loadedUrl(third));
    }

    /** Starts the app with one row left to fetch from url; returns the status it ends on. */
    private String failedDownload(String url) {
        insertRow(url, 0);
        MainActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.bt_compare).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlAsset).getVisibility());
        assertNull(loadedUrl(activity));
        return text(activity, R.id.tv_current_status);
    }

    /** A server of the test's own: answers 200 with the header, sends body and closes the connection. */
    private String serving(String header, byte[] body) throws IOException {
        own = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = own.accept(); OutputStream out = client.getOutputStream()) {
                client.getInputStream().read(new byte[8192]);
                out.write(("HTTP/1.1 200 OK\r\n" + header + "\r\n\r\n").getBytes());
                out.write(body);
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
        return "http://localhost:" + own.getLocalPort() + "/broken.zip";
    }

    @Test
    public void unknownBlobInterruptsTheDownload() {
        assertTrue(failedDownload(blob("missing.zip")).startsWith("Download interrupted"));
    }

    @Test
    public void serverGoneMidwayInterruptsTheDownload() throws IOException {
        assertTrue(failedDownload(serving("Content-Length: 100000", new byte[100])).startsWith("Download interrupted"));
    }

    @Test
    public void noSpaceShowsToast() throws IOException {
        failedDownload(serving("Content-Length: " + (1L << 60), new byte[0]));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not enough free space"));
    }

    @Test
    public void brokenZipShowsUnzipError() throws IOException {
        byte[] broken = "PK\u0003\u0004 this is not a zip archive at all".getBytes();
        assertEquals("Unzip Error", failedDownload(serving("Content-Length: " + broken.length, broken)));
    }

    @Test
    public void contentListCutOffMidwayCountsAsNoAnswer() throws IOException {
        CommonUtils.URL = serving("Transfer-Encoding: chunked", "20\r\n{\"Data\":[".getBytes());
        List<String> calls = new ArrayList<>();
        new CallWebserviceAsyncTask(RuntimeEnvironment.getApplication(), 0, "", new CallWebserviceAsyncTask.PostUpdateUrl() {
            @Override
            public void onJSONParse(List<Data> list) {
                calls.add("parsed " + list);
            }

            @Override
            public void showToastMsg(String str) {
                calls.add(str);
            }

            @Override
            public void openHtml() {
                calls.add("openHtml");
            }
        }).execute();
        waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("openHtml"), calls);
    }

    @Test
    public void backKeyAsksBeforeExit() {
        MainActivity activity = start();
        for (int close : new int[]{R.id.tv_no, R.id.iv_altclose}) {
            activity.onBackPressed();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.save_alert_text), ((TextView) dialog.findViewById(R.id.tv_alertmessage)).getText().toString());
            dialog.findViewById(close).performClick();
            assertFalse(dialog.isShowing());
        }
    }
}
