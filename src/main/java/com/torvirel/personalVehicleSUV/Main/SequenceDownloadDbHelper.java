/*
 * Manages a SQLite database that ships prebuilt in the app's assets and is copied into the app's
 * database folder, then reads and writes two of its tables. Content rows describe blobs by URL,
 * along with Download and Unzip flags. InsertContentDetails adds only URLs not already stored, the
 * two update methods set the flags, and getNotDownloadedContentDetails returns rows with either
 * step still at 0. Usage rows hold JSON text that is inserted, read back with its id, and deleted
 * by that id. createDataBase is meant to run before any query so the asset copy exists, and every
 * query method opens the shared db field and closes it again.
 */
package com.torvirel.personalVehicleSUV.Main;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torvirel.personalVehicleSUV.Model.UsageSessionModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SequenceDownloadDbHelper extends SQLiteOpenHelper {
    
    /**
     * Only onUpgrade uses this relative path; createDataBase and checkDataBase resolve the file
     * through Context.getDatabasePath instead.
     */
    private static final String DB_PATH = "data/data/com.torvirel.personalVehicleSUV/databases/";
    
    /**
     * Serves both as the asset file name that is copied and as the on-device database name passed
     * to SQLiteOpenHelper.
     */
    private static final String DATABASE_NAME = "Mahindra_MasterDB";
    private static final String tbl_CONTENT = "tab_contentDetails";
    /**
     * Public and not final, so any code can reassign it and change which table the three usage
     * methods touch.
     */
    public static String tbl_USAGE_SESSION = "tab_fge_t_USAGE_SESSION";
    private static final int DATABASE_VERSION = 1;
    
    /**
     * Reassigned by each query method and closed before that method returns, so no connection is
     * meant to outlive a call.
     */
    private SQLiteDatabase db;
    
    private final Context myContext;
    
    public SequenceDownloadDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext = context;
    }
    
    /**
     * Copies the stream in 1024-byte chunks until read returns -1; try-with-resources closes both
     * streams in reverse order even on failure, and every exception is only printed, so callers
     * cannot tell a failed copy from a good one.
     */
    private static void copyAssetFiles(InputStream inputStream, OutputStream outputStream) {
        try (inputStream; outputStream) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // The sync after flush forces the copied bytes onto storage before SQLite opens the
            // file; the cast requires the output to be a FileOutputStream, which both callers
            // pass.
            outputStream.flush();
            ((FileOutputStream) outputStream).getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Left empty because the tables come from the copied asset rather than from DDL here.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version increase replaces the file: the old database is deleted and the asset is
        // copied over it, discarding any rows written locally.
        if (oldVersion < newVersion) {
            try {
                Log.d("1111111111", "DB copy");
                SQLiteDatabase.deleteDatabase(new File(DB_PATH.concat(DATABASE_NAME)));
                InputStream inputfile = myContext.getAssets().open(DATABASE_NAME);
                OutputStream outputFile = new FileOutputStream(DB_PATH.concat(DATABASE_NAME));
                copyAssetFiles(inputfile, outputFile);
            } catch (IOException e) {
                e.printStackTrace();
                // Turns a failed asset open or file create into an Error, which stops the upgrade
                // instead of leaving it half done.
                throw new Error("Error copying database");
            }
        } else {
            Log.d("Sample Data", oldVersion + "onUpgrade : " + newVersion);
        }
    }
    
    /**
     * Copies the asset only when no database file exists yet; an existing file is kept as is, even
     * if it is older than the asset.
     */
    public void createDataBase() {
        boolean dbExist = checkDataBase();
        if (dbExist) {
            Log.d("Message", "DB already Exist");
        } else {
            // Opening and closing through the helper creates the databases folder and an empty
            // file, since onCreate adds nothing, so the FileOutputStream below has a directory to
            // write into.
            this.getReadableDatabase();
            this.close();
            AssetManager assetManager = myContext.getAssets();
            InputStream inputfile = null;
            try {
                inputfile = assetManager.open(DATABASE_NAME);
            } catch (IOException e) {
                e.printStackTrace();
            }
            OutputStream outputFile = null;
            try {
                // If the asset open or this file open failed, the stream stays null and the copy
                // ends in the printed NullPointerException branch.
                outputFile = new FileOutputStream(myContext.getDatabasePath(DATABASE_NAME));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            copyAssetFiles(inputfile, outputFile);
        }
    }
    
    /**
     * Reports only whether the file exists, not whether it holds the expected tables.
     */
    public boolean checkDataBase() {
        boolean checkDB2 = false;
        try {
            File dbFile = myContext.getDatabasePath(DATABASE_NAME);
            checkDB2 = dbFile.exists();
        } catch (SQLiteException e) {
            
        }
        return checkDB2;
    }
    
    /**
     * Runs any SQL string as given; a failure is only printed and the method returns normally.
     */
    public void executeQueryFromServer(String str_query) {
        try {
            this.db = this.getReadableDatabase();
            db.execSQL(str_query);
            System.out.println("Master update add" + str_query + "Success");
            db.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
    
    public int getTableCount(String Table_name) {
        this.db = this.getReadableDatabase();
        String countQuery = "SELECT COUNT(*) FROM " + Table_name;
        Cursor cursor = db.rawQuery(countQuery, null);
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even for an empty table.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        cursor.close();
        db.close();
        return count;
    }
    
    public void InsertContentDetails(List<Data> list) {
        this.db = this.getWritableDatabase();
        
        // Rows are inserted one by one, so duplicates within the same list are also dropped: given
        // two items with URL "a", the first inserts and the second finds "a" already present and
        // adds nothing. String.valueOf turns a null field into the text "null".
        for (int j = 0; j < list.size(); j++) {
            
            // Inserts the row only if no row with the same BlobURL exists yet
            db.execSQL("insert into " + tbl_CONTENT + "(InterventionId,ModelCode,BlobName,LastModified,BlobDirectoryPath,BlobURL,BlobContentType,Download,Unzip) " +
                    "SELECT * FROM (SELECT ?,?,?,?,?,?,?,?,?" +
                    ") AS tmp WHERE NOT EXISTS ( SELECT BlobURL FROM "+tbl_CONTENT+" WHERE  BlobURL = ? ) LIMIT 1",
                    new Object[]{
                            String.valueOf(list.get(j).getInterventionId()),
                            String.valueOf(list.get(j).getModelCode()),
                            String.valueOf(list.get(j).getBlobName()),
                            String.valueOf(list.get(j).getLastModified()),
                            String.valueOf(list.get(j).getBlobDirectoryPath()),
                            String.valueOf(list.get(j).getBlobURL()),
                            String.valueOf(list.get(j).getBlobContentType()),
                            list.get(j).getDownload(),
                            list.get(j).getUnzip(),
                            String.valueOf(list.get(j).getBlobURL())
                    });
            
            System.out.println("Successfully inserted1");
            
        }
        db.close();
    }
    
    public void updateWhenDownloadComplete(String blobURL, int unzip){
        this.db = this.getWritableDatabase();
        
        // Writes the value of the parameter named unzip into the Download column; the URL is a
        // bound argument and the integer is concatenated into the SQL.
        db.execSQL("UPDATE "+tbl_CONTENT+" SET Download = "+unzip+" WHERE BlobURL = ?", new Object[]{String.valueOf(blobURL)});
        db.close();
    }
    
    public void updateWhenUnzipComplete(String blobURL, int unzip){
        this.db = this.getWritableDatabase();
        
        // Same as the method above, but sets the Unzip column for the matching URL.
        db.execSQL("UPDATE "+tbl_CONTENT+" SET Unzip = "+unzip+" WHERE BlobURL = ?", new Object[]{String.valueOf(blobURL)});
        db.close();
    }
    
    /**
     * Maps every content row into a Data object, reading the two flags as ints; an empty table
     * returns an empty list.
     */
    public ArrayList<Data> getContentDetails(){
        Cursor cursor = null;
        ArrayList<Data> dataArrayList = new ArrayList<>();
        
        this.db = this.getReadableDatabase();
        String query = "Select * from " + tbl_CONTENT;
        System.out.println("Usage Session Limit query:: "+query+" LIMIT 25");
        
        cursor = db.rawQuery("Select * from " + tbl_CONTENT, null);
        try {
            if(cursor != null){
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    do {
                        Data data = new Data();
                        data.setInterventionId(cursor.getString(cursor.getColumnIndexOrThrow("InterventionId")));
                        data.setModelCode(cursor.getString(cursor.getColumnIndexOrThrow("ModelCode")));
                        data.setBlobName(cursor.getString(cursor.getColumnIndexOrThrow("BlobName")));
                        data.setLastModified(cursor.getString(cursor.getColumnIndexOrThrow("LastModified")));
                        data.setBlobDirectoryPath(cursor.getString(cursor.getColumnIndexOrThrow("BlobDirectoryPath")));
                        data.setBlobURL(cursor.getString(cursor.getColumnIndexOrThrow("BlobURL")));
                        data.setBlobContentType(cursor.getString(cursor.getColumnIndexOrThrow("BlobContentType")));
                        data.setDownload(cursor.getInt(cursor.getColumnIndexOrThrow("Download")));
                        data.setUnzip(cursor.getInt(cursor.getColumnIndexOrThrow("Unzip")));
                        dataArrayList.add(data);
                    } while (cursor.moveToNext());
                }
            }
            
        } catch (Exception e){
            // A mapping error stops the loop, and the rows read so far are still returned after
            // the finally block closes the cursor and database.
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }
        return dataArrayList;
    }
    
    public ArrayList<Data> getNotDownloadedContentDetails(){
        Cursor cursor = null;
        ArrayList<Data> dataArrayList = new ArrayList<>();
        
        this.db = this.getReadableDatabase();
        String query = "Select * from " + tbl_CONTENT;
        System.out.println("Usage Session Limit query:: "+query+" LIMIT 25");
        
        // Picks rows where either step is pending; for example, a row with Download 1 and Unzip 0
        // is returned so the unzip can be retried.
        cursor = db.rawQuery("Select * from " + tbl_CONTENT +"  where Download = 0 OR  Unzip =0", null);
       if(cursor != null) {
           if (cursor.getCount() != 0) {
               cursor.moveToFirst();
               do {
                   Data data = new Data();
                   data.setInterventionId(cursor.getString(cursor.getColumnIndexOrThrow("InterventionId")));
                   data.setModelCode(cursor.getString(cursor.getColumnIndexOrThrow("ModelCode")));
                   data.setBlobName(cursor.getString(cursor.getColumnIndexOrThrow("BlobName")));
                   data.setLastModified(cursor.getString(cursor.getColumnIndexOrThrow("LastModified")));
                   data.setBlobDirectoryPath(cursor.getString(cursor.getColumnIndexOrThrow("BlobDirectoryPath")));
                   data.setBlobURL(cursor.getString(cursor.getColumnIndexOrThrow("BlobURL")));
                   data.setBlobContentType(cursor.getString(cursor.getColumnIndexOrThrow("BlobContentType")));
                   data.setDownload(cursor.getInt(cursor.getColumnIndexOrThrow("Download")));
                   data.setUnzip(cursor.getInt(cursor.getColumnIndexOrThrow("Unzip")));
                   dataArrayList.add(data);
               } while (cursor.moveToNext());
           }
           cursor.close();
       }
       db.close();
        return dataArrayList;
    }
    
    
    public void InsertUsageDetails (String UsageJson){
        this.db = this.getWritableDatabase();
        System.out.println("insert into " + tbl_USAGE_SESSION+"(Usage_Json) " + "SELECT '" + UsageJson + "'");
        // The JSON is passed as a bound argument, so quotes inside it do not break this insert;
        // only the printed text above splices it in.
        db.execSQL("insert into " + tbl_USAGE_SESSION+"(Usage_Json) " + "SELECT ?", new Object[]{String.valueOf(UsageJson)});
        System.out.println("Successfully inserted1");
        db.close();
    }
    
    /**
     * Returns every stored usage row with its Usage_ID, which the caller passes to
     * deleteUsageSession once the row has been handled.
     */
    public ArrayList<UsageSessionModel> getUsageData(){
        Cursor cursor = null;
        UsageSessionModel usageSessionModel1;
        ArrayList<UsageSessionModel> usageSessionModels = new ArrayList<>();
        
        this.db = this.getReadableDatabase();
        cursor = db.rawQuery("Select * from " + tbl_USAGE_SESSION, null);
        if(cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                do {
                    usageSessionModel1 = new UsageSessionModel();
                    usageSessionModel1.setUsageId(cursor.getInt(cursor.getColumnIndexOrThrow("Usage_ID")));
                    usageSessionModel1.setUsageString(cursor.getString(cursor.getColumnIndexOrThrow("Usage_Json")));
                    usageSessionModels.add(usageSessionModel1);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return usageSessionModels;
    }
    
    public void deleteUsageSession(int id){
        try {
            this.db = this.getWritableDatabase();
            // The int id is concatenated into the SQL; an id with no matching row deletes nothing
            // and still prints success.
            db.execSQL("Delete from " + tbl_USAGE_SESSION + " where Usage_ID = " + id);
            System.out.println("Successfully delete "+id);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
