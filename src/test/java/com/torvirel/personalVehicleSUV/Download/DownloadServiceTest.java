/*
 * Tests DownloadService by calling onHandleIntent directly on a Robolectric-built service, with a
 * ResultReceiver that records each progress value. A blob from the test server must land byte for
 * byte at the fixed sdcard path the test reads, with progress that never drops and ends at 100. A
 * missing blob must send no progress at all.
 */
package com.torvirel.personalVehicleSUV.Download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvirel.personalVehicleSUV.ServerBacked;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadServiceTest extends ServerBacked {

    /** Runs the service on url; returns the progress it sent. */
    private static List<Integer> download(String url) {
        List<Integer> progress = new ArrayList<>();
        // With a null Handler, onReceiveResult runs on the sending thread, so the list is complete
        // as soon as onHandleIntent returns.
        Intent intent = new Intent().putExtra("url", url).putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Every result the service sends must be a progress update.
                assertEquals(DownloadService.UPDATE_PROGRESS, resultCode);
                progress.add(resultData.getInt("progress"));
            }
        });
        // Calling onHandleIntent directly runs the download on the test thread instead of the
        // service's worker thread.
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
        return progress;
    }

    @Test
    public void downloadsTheUrlWithProgress() throws Exception {
        File apk = new File("/sdcard/BarcodeScanner-debug.apk");
        // mkdirs returns true only when it created the directory, so the cleanup removes only what
        // this test made.
        boolean madeSdcard = apk.getParentFile().mkdirs();
        String url = blob("pages.zip");
        List<Integer> progress;
        try {
            progress = download(url);
            byte[] expected;
            // Fetches the same URL separately to get the bytes the file must match.
            try (InputStream in = new URL(url).openStream()) {
                expected = in.readAllBytes();
            }
            assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));
        } finally {
            // Runs even when an assertion above fails, so no file is left for the next test.
            apk.delete();
            if (madeSdcard) {
                apk.getParentFile().delete();
            }
        }
        // An empty list makes get(-1) throw, which also fails the test.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
    }

    @Test
    public void failedDownloadIsNotReportedComplete() {
        // The server's error status must end the download before any progress is sent.
        assertEquals(List.of(), download(blob("missing.zip")));
    }
}
