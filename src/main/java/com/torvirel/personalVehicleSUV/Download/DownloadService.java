/*
 * Background worker that streams the resource named by the intent's "url" extra into a fixed file
 * path and reports percent progress to the ResultReceiver passed as the "receiver" extra. Each
 * 1024-byte read adds to a running byte total; when the server reports a content length, a
 * progress bundle with code UPDATE_PROGRESS is sent before the chunk is written. A final value of
 * 100 is sent only when the whole transfer finishes without an IOException.
 */
package com.torvirel.personalVehicleSUV.Download;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Download Service
 */
public class DownloadService extends IntentService {

    /**
     * Result code the receiver matches to recognise progress bundles; every send in this service
     * uses it.
     */
    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras are required: a missing "url" makes new URL fail, and a missing receiver
        // fails on the first send.
        String urlToDownload = intent.getStringExtra("url");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        try {
            URL url = new URL(urlToDownload);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = new FileOutputStream("/sdcard/BarcodeScanner-debug.apk")) {
                // Reads arrive in chunks of at most 1024 bytes; count is the number actually read,
                // so only that much is written.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress, only when the length is known
                    if (fileLength > 0) {
                        Bundle resultData = new Bundle();
                        // total is a long, so total * 100 cannot overflow for large files; e.g.
                        // 512 of 2048 bytes gives 512*100/2048 = 25.
                        resultData.putInt("progress" ,(int) (total * 100 / fileLength));
                        receiver.send(UPDATE_PROGRESS, resultData);
                    }
                    output.write(data, 0, count);
                }
                output.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Returning here skips the final 100 message, so after a failure the receiver never
            // sees completion.
            return;
        }
        // Sent after the loop so receivers get 100 even when the server gave no content length and
        // no progress was published.
        Bundle resultData = new Bundle();
        resultData.putInt("progress" ,100);
        receiver.send(UPDATE_PROGRESS, resultData);
    }
}
