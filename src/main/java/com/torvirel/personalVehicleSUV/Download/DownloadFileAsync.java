/*
 * Downloads one URL to a file off the main thread, reporting percentages and ending with exactly
 * one of three callbacks. doInBackground passes the outcome as a string: null means the whole file
 * arrived; any other string goes to msgNoSpace when the noSpace flag was set, or otherwise to
 * downloadInterrupted. The context must be a MainActivity, because onPreExecute casts it to show
 * the progress dialog. Only the first URL given to execute is used.
 */
package com.torvirel.personalVehicleSUV.Download;

import android.content.Context;
import android.os.AsyncTask;

import com.torvirel.personalVehicleSUV.Activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL it is run with to targetPath, reporting the progress in percent.
 */
public class DownloadFileAsync extends AsyncTask<String, Integer, String> {

    private final String targetPath;
    private final Context mContext;
    private final PostDownload callback;
    /**
     * Set on the background thread and read in onPostExecute; AsyncTask guarantees the write is
     * visible there.
     */
    private boolean noSpace;

    public DownloadFileAsync(String targetPath, Context mContext, PostDownload callback) {
        this.targetPath = targetPath;
        this.mContext = mContext;
        this.callback = callback;
    }

    public interface PostDownload {
        void downloadDone(File file);

        void progressUpdate(int progress);

        void downloadInterrupted(String msgInterrupted);

        void msgNoSpace(String msg);
    }

    /**
     * Runs on the main thread before the download starts; a Context that is not a MainActivity
     * throws ClassCastException here.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ((MainActivity) mContext).showProgressDialog();
    }

    /**
     * @return null when the whole file is saved, else the message for the user.
     */
    @Override
    protected String doInBackground(String... urls) {
        File file = new File(targetPath);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                // Anything but 200 ends the task; for example, 404 yields "Download interrupted:
                // the server answered 404".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Download interrupted: the server answered " + connection.getResponseCode();
                }
                // This is -1 when the server sends no Content-Length (for example, a chunked
                // body). In that case the space check passes, no progress is published, and total
                // < -1 never holds, so the download counts as complete.
                long length = connection.getContentLengthLong();
                // targetPath must have a parent directory. A length larger than any disk, such as
                // 2^60 in the tests, sets noSpace.
                if (length > file.getParentFile().getUsableSpace()) {
                    noSpace = true;
                    return "Not enough free space to download " + file.getName();
                }
                long total = 0;
                // Creates or truncates the target file; if its directory is missing, the
                // IOException becomes an interrupted message.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        total += count;
                        if (length > 0) {
                            // The product is computed in long, so it cannot overflow. For example,
                            // 8192 of 100000 bytes gives 819200 / 100000 = 8.
                            publishProgress((int) (total * 100 / length));
                        }
                    }
                }
                // Catches a server that closes early: Content-Length 100000 with only 100 bytes
                // sent gives "100 of 100000 bytes received".
                if (total < length) {
                    return "Download interrupted: " + total + " of " + length + " bytes received";
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "Download interrupted: " + e.getMessage();
        }
        // Null tells onPostExecute that the file at targetPath is complete.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        callback.progressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(String message) {
        // Runs on the main thread. Success hands over a fresh File for targetPath.
        if (message == null) {
            callback.downloadDone(new File(targetPath));
        } else if (noSpace) {
            callback.msgNoSpace(message);
        } else {
            callback.downloadInterrupted(message);
        }
    }
}
