/*
 * Checks DownloadHandler against a download service run entirely by the test, which sets each
 * request's status, reason and byte counts through its shadow. setUp builds a new activity and
 * handler for every test, and the helpers enqueue through the handler before touching the shadow
 * requests. The parted-download test runs a second thread that plays the service: it marks each
 * part done while the main thread sits blocked inside StartDownloadParted. That shows when the
 * handler enqueues the next part and where it stops.
 */
package com.jalrora.downloadhandlerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {
    /**
     * The name carries a three-digit counter before the extension, which StartDownloadParted
     * replaces to get the URL and file of each part.
     */
    private static final String URL = "http://example.test/video/clip000.mp4.cup";
    private static final String FILE = "file:///sdcard/clip000.mp4.cup";

    private ShadowDownloadService service;
    private DownloadHandler handler;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The cast only holds when ShadowDownloadService is the active shadow for DownloadManager;
        // a new activity per test means request ids begin again from 0.
        service = Shadow.extract(activity.getSystemService(Context.DOWNLOAD_SERVICE));
        handler = new DownloadHandler(activity);
    }

    private ShadowRequest request(long id) {
        return Shadow.extract(service.getRequest(id));
    }

    /**
     * Enqueues through the handler and then fakes its progress, so download(1500000, 3000000) is a
     * download halfway through; its status is left at the shadow's default.
     */
    private long download(long bytesSoFar, long totalSize) {
        long id = handler.StartDownload(URL, FILE, "Video");
        request(id).setBytesSoFar(bytesSoFar);
        request(id).setTotalSize(totalSize);
        return id;
    }

    @Test
    public void startDownloadEnqueuesTheRequestAndRefusesOtherSchemes() {
        long id = handler.StartDownload(URL, FILE, "Video");
        ShadowRequest request = request(id);
        assertEquals(Uri.parse(URL), request.getUri());
        assertEquals(Uri.parse(FILE), request.getDestination());
        assertEquals("Video", request.getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());

        // A non-http scheme gives -1 without enqueueing, so the count stays at the one request
        // above.
        assertEquals(-1, handler.StartDownload("ftp://example.test/a", FILE, "Video"));
        assertEquals(1, service.getRequestCount());
    }

    @Test
    public void startDownloadPartedWaitsForEachPartAndStopsAtAFailure() throws Exception {
        List<Integer> enqueuedWhenDone = new CopyOnWriteArrayList<>();
        // Waits for each part to be enqueued, then finishes it, so the handler only gets past a
        // part when this thread says so.
        Thread downloads = new Thread(() -> {
            try {
                // The service numbers its downloads from 0.
                for (int part = 0; part < 3; part++) {
                    while (service.getRequestCount() <= part) {
                        Thread.sleep(10);
                    }
                    // The pause gives the handler time to enqueue a next part too early, which
                    // would then show up in the recorded count.
                    Thread.sleep(300);
                    enqueuedWhenDone.add(service.getRequestCount());
                    request(part).setTotalSize(100);
                    // Part 2 fails, so parts 0 and 1 succeed and part 3 of the 4 asked for must
                    // never be enqueued.
                    request(part).setStatus(part == 2 ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        downloads.start();
        try {
            // This call blocks until a part fails and is expected to throw IllegalStateException
            // rather than return.
            handler.StartDownloadParted(URL, FILE, 4);
            fail();
        } catch (IllegalStateException expected) {
        }
        // The timeout keeps a stuck helper thread from hanging the test.
        downloads.join(1000);

        // A count of part + 1 at each completion proves that no part was enqueued before the
        // previous one finished.
        assertEquals(Arrays.asList(1, 2, 3), enqueuedWhenDone);
        assertEquals(3, service.getRequestCount());
        for (int part = 0; part < 3; part++) {
            // Part 1 of clip000 becomes clip001, and so on for each part.
            String name = "clip00" + part + ".mp4.cup";
            assertEquals(Uri.parse("http://example.test/video/" + name), request(part).getUri());
            assertEquals(Uri.parse("file:///sdcard/" + name), request(part).getDestination());
        }
        try {
            // StartDownload refuses part 0 here, so the handler throws before it waits for
            // anything.
            handler.StartDownloadParted("ftp://example.test/clip000.mp4.cup", FILE, 1);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Part 0 could not be started: ftp://example.test/clip000.mp4.cup", expected.getMessage());
        }
        try {
            // A name without the numbered pattern makes the handler's substring step throw.
            handler.StartDownloadParted("clip.mp4", FILE, 1);
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void getDownloadStatusAnswersTheServiceStatusAndFailedForNoDownload() {
        long id = download(0, 100);
        request(id).setStatus(DownloadManager.STATUS_RUNNING);
        assertEquals(DownloadManager.STATUS_RUNNING, handler.GetDownloadStatus(id));
        handler.CancelDownload(id);
        // After cancelling there is no row for the id, and the handler reports FAILED instead of
        // throwing.
        assertEquals(DownloadManager.STATUS_FAILED, handler.GetDownloadStatus(id));
    }

    @Test
    public void getDownloadProgressIsAPercentageAndFailsOnZeroTotal() {
        // 1,500,000 of 3,000,000 bytes gives 50; an id with no row gives 0.
        assertEquals(50, handler.GetDownloadProgress(download(1500000, 3000000)));
        assertEquals(0, handler.GetDownloadProgress(-1));
        try {
            // A total of 0 makes the percentage divide by zero.
            handler.GetDownloadProgress(download(0, 0));
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void getBytesAnswersTheCountsAndZeroForNoDownload() {
        long id = download(1500000, 3000000);
        assertEquals(1500000, handler.GetBytesDownloaded(id));
        assertEquals(3000000, handler.GetBytesTotal(id));
        // id + 1 was never enqueued, so both counts come back as 0.
        assertEquals(0, handler.GetBytesDownloaded(id + 1));
        assertEquals(0, handler.GetBytesTotal(id + 1));
    }

    @Test
    public void getDownloadErrorAnswersTheReasonAndEmptyForNoDownload() {
        long id = download(0, 100);
        service.setReason(id, 404);
        // The reason is returned as its decimal text, and a missing row gives an empty string.
        assertEquals("404", handler.GetDownloadError(id));
        assertEquals("", handler.GetDownloadError(id + 1));
    }

    @Test
    public void logDownloadWritesProgressAndCounts() {
        long id = download(1500000, 3000000);
        // Clearing first means only the line written by LogDownload is counted.
        ShadowLog.clear();
        handler.LogDownload(id);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityLog");
        assertEquals(1, logs.size());
        // The format is the percentage, then bytes so far and total: 1,500,000 of 3,000,000 gives
        // 50.
        assertEquals("Progress: 50 | 1500000/3000000", logs.get(0).msg);
    }

    @Test
    public void cancelDownloadRemovesOnlyThatDownload() {
        long first = download(0, 100);
        long second = download(0, 100);
        handler.CancelDownload(first);
        // An id that does not exist must neither throw nor remove the other download.
        handler.CancelDownload(-1);
        assertNull(service.getRequest(first));
        assertNotNull(service.getRequest(second));
        assertEquals(1, service.getRequestCount());
    }
}
