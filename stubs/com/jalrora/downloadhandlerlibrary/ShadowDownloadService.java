/*
 * Stand-in for the device's download service, for the tests only: Robolectric's
 * ShadowDownloadManager keeps the enqueued requests, and this cursor answers status, reason
 * and byte counts for them as whoever plays the service sets them.
 */
package com.jalrora.downloadhandlerlibrary;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {
    private final Map<Long, Integer> reasons = new HashMap<>();

    public void setReason(long id, int reason) {
        reasons.put(id, reason);
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // The cursor holds only these four columns and ignores any status filter on the query,
        // unlike DownloadManager, which also returns columns such as id, title and URI.
        MatrixCursor cursor = new MatrixCursor(new String[] {
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        ShadowQuery shadowQuery = Shadow.extract(query);
        for (long id : shadowQuery.getIds()) {
            DownloadManager.Request request = getRequest(id);
            if (request != null) {
                ShadowRequest state = Shadow.extract(request);
                Integer reason = reasons.get(id);
                cursor.addRow(new Object[] {state.getStatus(), reason == null ? 0 : reason,
                        state.getBytesSoFar(), state.getTotalSize()});
            }
        }
        return cursor;
    }
}
