/*
 * Wraps the platform download service to fetch a video split into numbered parts, one after
 * another. StartDownloadParted builds each part's URL and target path, enqueues it through
 * StartDownload and then polls GetDownloadStatus until the part succeeds or fails.
 * GetDownloadProgress, GetBytesDownloaded, GetBytesTotal and GetDownloadError each run their own
 * one-row query by download id, and all methods share the service handle set up in the
 * constructor.
 */
package com.jalrora.downloadhandlerlibrary;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * The DownloadHandler handling the access to the Download Service.
 */
public class DownloadHandler {
    private Context mContext;

    private int partAmount;
    private String url;

    private DownloadManager manager;
    private long currentDownloadId;

    private Activity mActivity;
    /**
     * Set to true only when a part fails during StartDownloadParted; nothing in this class resets
     * it.
     */
    private boolean failed = false;

    //Constructor
    public DownloadHandler(Context context){
        // -1 marks "no download", the same value StartDownload returns on failure and
        // CancelDownload ignores.
        currentDownloadId = -1;
        mContext = context;
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        mActivity = (Activity) mContext;
        manager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public void StartDownloadParted(String url, String fileName, int Parts) throws InterruptedException {

        String partToDownload = url;
        String fileToStorePart = fileName;

        // The last 11 characters (part index and ".mp4.cup") are replaced by the current part index
        for(int i = 0; i < Parts; i++){
            //Download URL
            StringBuilder sb = new StringBuilder(partToDownload);
            // The name is cut back by eleven characters, three for the index plus eight for
            // ".mp4.cup". For example "clip000.mp4.cup" becomes "clip" and then "clip001.mp4.cup"
            // for part 1. Because the shortened name is saved back, each pass cuts the same stem.
            // A string shorter than eleven characters makes setLength throw
            // IndexOutOfBoundsException.
            sb.setLength(partToDownload.length() - 11);
            partToDownload = sb.toString() + String.format("%03d", i) + ".mp4.cup";
            Log.d("UnityLog", "Next Download: " + partToDownload);

            //Destination File
            StringBuilder sb2 = new StringBuilder(fileToStorePart);
            // The target path is rebuilt the same way as the URL, so part files and URLs share the
            // same three-digit index.
            sb2.setLength(fileToStorePart.length() - 11);
            fileToStorePart = sb2.toString() + String.format("%03d", i) + ".mp4.cup";
            Log.d("UnityLog", "To File: " + fileToStorePart);

            long downloadId = StartDownload(partToDownload, fileToStorePart, "Videodownload");
            // StartDownload returns -1, and logs the cause, when the part can't be enqueued.
            if(downloadId == -1){
                throw new IllegalStateException("Part " + i + " could not be started: " + partToDownload);
            }
            Log.d("UnityLog", "Download in Background starting!");
            // The status is checked every two seconds, which blocks the calling thread, so parts
            // download one after another.
            while(GetDownloadStatus(downloadId) != DownloadManager.STATUS_SUCCESSFUL){
                // The status is checked again after sleeping, so a failure seen here stops the
                // loop before any progress is logged.
                Thread.sleep(2000);
                if(GetDownloadStatus(downloadId) == DownloadManager.STATUS_FAILED) {
                    failed = true;
                    Log.d("UnityLog", "Download Failed!");
                    // A failed part ends the whole download, so no later part starts.
                    throw new IllegalStateException("Part " + i + " failed: " + GetDownloadError(downloadId));
                }

                Log.d("UnityLog", "Current Part Progress: " + i + " - " + GetDownloadProgress(downloadId));

            }
            Log.d("UnityLog", "DONE downloading Part " + i);
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public int GetDownloadProgress(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = manager.query(query);
        // A download with no row reports 0 percent instead of reading columns from an empty
        // cursor.
        if(!cursor.moveToFirst()){
            cursor.close();
            return 0;
        }

        long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        cursor.close();

        // Multiplying by 100 in long arithmetic before dividing keeps the whole percent, e.g. 512
        // of 2048 bytes gives 51200 / 2048 = 25. A total of 0 makes this division throw
        // ArithmeticException.
        return (int)((bytes_downloaded * 100L) / bytes_total);
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public int GetDownloadStatus(long downloadId){
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = manager.query(query);
        // With no matching row the download was removed or never enqueued, so it counts as failed.
        if(!cursor.moveToFirst()){
            cursor.close();
            return DownloadManager.STATUS_FAILED;
        }

        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        cursor.close();
        return  status;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public String GetDownloadError(long downloadId)
    {
        // Stays empty when the query finds no row for the id.
        String reason = "";

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = manager.query(query);
        cursor.moveToFirst();

        if(cursor != null && cursor.moveToFirst()) {
            reason = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        }
        cursor.close();

        return reason;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public long GetBytesDownloaded(long downloadId)
    {
        // Stays 0 when no row matches the id, the same default GetBytesTotal uses.
        long bytesDownloaded = 0;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = manager.query(query);
        cursor.moveToFirst();

        if(cursor != null && cursor.moveToFirst()) {
            bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        }
        cursor.close();
        return bytesDownloaded;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public long GetBytesTotal(long downloadId)
    {
        long bytesTotal = 0;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = manager.query(query);
        cursor.moveToFirst();

        if(cursor != null && cursor.moveToFirst()) {
            bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        }
        cursor.close();
        return bytesTotal;
    }

    /**
     * Each figure comes from a separate query, so the three values may be read at slightly
     * different moments.
     */
    public void LogDownload(long downloadId){
        Log.d("UnityLog",
                "Progress: " + GetDownloadProgress(downloadId) +
                        " | " + GetBytesDownloaded(downloadId) +
                        "/" + GetBytesTotal(downloadId));
    }

    public long StartDownload(String urlPath, String filePath, String title) {
        try{
            // Create request for android download manager
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlPath));
            request.setTitle(title);
            // Lets the media scanner index the finished file.
            request.allowScanningByMediaScanner();
            // The notification shows while the download runs and stays after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The destination is parsed as a URI, so filePath must be written in URI form.
            request.setDestinationUri(Uri.parse(filePath));

            // Add the download to the download manager
            return manager.enqueue(request);

        }
        catch(Exception ex){
            Log.e("Exception", ex.toString());
            // Any exception while building or enqueueing the request is logged and reported as -1,
            // the value callers check for failure.
            return -1;
        }
    }

    public void CancelDownload(long downloadId){
        // Skips the -1 failure value, so a download that never started is not passed to remove.
        if(downloadId != -1){
            manager.remove(downloadId);
        }
    }
}
