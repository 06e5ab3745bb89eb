/*
 * Unpacks a zip archive on a background thread into a per-intervention directory under the app's
 * private data path, then reports progress and the outcome to an optional listener. Either
 * constructor fixes the archive path and a Data whose intervention id names the target directory.
 * doInBackground hashes the archive, then streams each entry out: it rejects paths that resolve
 * outside the target, creates directories, copies the bytes and restores timestamps. It returns a
 * result code, which onPostExecute turns into one listener callback. onProgressUpdate and
 * onPostExecute run on the UI thread, as AsyncTask does.
 */
package com.torvirel.personalVehicleSUV.Webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torvirel.personalVehicleSUV.Common.CommonUtils;
import com.torvirel.personalVehicleSUV.Main.Data;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnpackDataAsyncTask extends AsyncTask<String, String, Integer> {

    /**
     * Result codes from doInBackground; ERROR_CHECKSUM is returned only when a
     * NullPointerException is caught.
     */
    private static final int SUCCESS = 0;
    private static final int ERROR_UNPACK = 1;
    private static final int ERROR_CHECKSUM = 2;
    private File file;
    private Context mContext;
    private OnDataUnpackListener mOnDataUnpackListener;

    Data data;
    File filePath;

    /**
     * The intervention id is the name of the archive's parent directory, so /x/42/data.zip unpacks
     * into a directory named 42; the file must have a parent.
     */
    public UnpackDataAsyncTask(File file, Context mContext, OnDataUnpackListener mOnDataUnpackListener) {
        this.file = file;
        this.filePath = file;
        this.data = new Data();
        this.data.setInterventionId(file.getParentFile().getName());
        this.mContext = mContext;
        this.mOnDataUnpackListener = mOnDataUnpackListener;

    }

    /**
     * The caller's Data supplies the intervention id that names the target directory.
     */
    public UnpackDataAsyncTask(Data data, File filePath, Context mContext,
                               OnDataUnpackListener mOnDataUnpackListener) {
        this.mContext = mContext;
        this.mOnDataUnpackListener = mOnDataUnpackListener;
        this.filePath = filePath;
        this.data = data;
    }

    @Override
    protected Integer doInBackground(String... params) {
        int result;
        try {
            // The target is /data/data/<package>/<interventionId>/.
            File targetDirectory = new File("/data/data/" + mContext.getPackageName() + File.separator + data.getInterventionId()
                    + File.separator);
            if (targetDirectory.exists()) {
                targetDirectory = new File("/data/data/" + mContext.getPackageName() + File.separator +
                        data.getInterventionId() + File.separator);
            }
            System.out.println("targetDirectory " + targetDirectory.toString());

            System.out.println("filePath" + filePath);

            // File.length() is 0 for an empty or nonexistent file, and both cases end in
            // ERROR_UNPACK through the FileNotFoundException below.
            if (filePath.length() > 0) {
                long filesize = filePath.length();

                // The whole file is read once for its MD5 digest; that stream is used up, so the
                // zip pass below opens a fresh one.
                InputStream inputStream = new FileInputStream(filePath);
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                byte[] bytes = new byte[8192];
                int byteCount;
                while ((byteCount = inputStream.read(bytes)) != -1) {
                    messageDigest.update(bytes, 0, byteCount);
                }
                inputStream.close();
                String md5 = CommonUtils.convertHashToString(messageDigest.digest());

                ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new
                        FileInputStream(filePath)));
                try {
                    ZipEntry zipEntry;
                    int count;
                    long unzipped_bytes = 0;
                    byte[] buffer = new byte[8192];
                    // Entries must stay inside the target directory
                    String targetPath = targetDirectory.getCanonicalPath() + File.separator;
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                        if (mOnDataUnpackListener != null) {
                            // Progress is the running total of compressed sizes over the archive
                            // size, multiplied before dividing so the long math keeps precision;
                            // 2500 of 10000 bytes publishes "25".
                            unzipped_bytes += zipEntry.getCompressedSize();
                            publishProgress(String.valueOf((int) ((unzipped_bytes * 100) / filesize)));

                        }

                        File file = new File(targetDirectory, zipEntry.getName());
                        // Canonicalising resolves "..", so an entry like ../x is refused with an
                        // IOException, which gives ERROR_UNPACK; entries already written stay on
                        // disk.
                        if (!file.getCanonicalPath().startsWith(targetPath)) {
                            throw new IOException("Entry outside target directory: " + zipEntry.getName());
                        }
                        // Creating the parent for file entries lets nested files unpack even when
                        // the archive has no matching directory entry, or lists it later.
                        File dir = zipEntry.isDirectory() ? file : file.getParentFile();
                        if (!dir.isDirectory() && !dir.mkdirs()) {
                            throw new FileNotFoundException("Failed to ensure directory: " +
                                    dir.getAbsolutePath());
                        }
                        if (zipEntry.isDirectory())
                            continue;
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive.
                            while ((count = zipInputStream.read(buffer)) != -1)
                                fileOutputStream.write(buffer, 0, count);
                        } finally {
                            fileOutputStream.close();
                        }
                        // getTime is -1 when the entry has no time, so only positive times are
                        // applied.
                        long time = zipEntry.getTime();
                        if (time > 0)
                            file.setLastModified(time);
                    }
                } finally {
                    zipInputStream.close();
                }
            } else {
                throw new FileNotFoundException("Empty archive: " + filePath);
            }

            result = SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            result = ERROR_UNPACK;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = ERROR_UNPACK;
        } catch (NullPointerException e) {
            e.printStackTrace();
            result = ERROR_CHECKSUM;
        }
        // Runs after every outcome and logs the tree of the app's files directory.
        this.listFilesAndDirs(0, mContext.getFilesDir());
        return result;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (mOnDataUnpackListener != null) {
            // values[0] is the percent string passed to publishProgress.
            mOnDataUnpackListener.onUnpackProgress(Integer.parseInt(values[0]));
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (mOnDataUnpackListener != null) {
            // Any code other than SUCCESS or ERROR_CHECKSUM is reported as an unpack error; with
            // no listener the result is dropped.
            if (integer == SUCCESS) {
                mOnDataUnpackListener.onUnpackDone();
            } else if (integer == ERROR_CHECKSUM) {
                mOnDataUnpackListener.onDataError();
            } else {
                mOnDataUnpackListener.onUnpackError();
            }
        }
    }

    /**
     * Walks depth first, logging each entry with one space plus four per level of depth, so depth
     * 2 gives nine spaces.
     */
    private void listFilesAndDirs(int depth, File f) {
        File[] list = f.listFiles();

        for (int i = 0; i < list.length; i++) {
            String ch = " ";
            for (int j = 0; j < depth; j++)
                ch += "    ";
            if (list[i].isDirectory()) {
                Log.d("Dir Struct", "DIR" + ch + list[i].getName());
                this.listFilesAndDirs(depth + 1, list[i]);
            } else {
                Log.d("Dir Struct", "FILE" + ch + list[i].getName());
            }
        }
    }

    /**
     * Callbacks that run on the UI thread: progress as a percentage, then exactly one of done,
     * unpack error or data error.
     */
    public interface OnDataUnpackListener {
        void onUnpackProgress(int value);

        void onUnpackDone();

        void onUnpackError();

        void onDataError();
    }
}
