/*
 * Runs download requests one at a time on the IntentService worker thread, saving a URI to a file
 * through HttpDownloader and reporting each stage as a local broadcast that also carries the
 * request's extras. onStartCommand runs on the main thread and acts on cancel requests right away,
 * so it shares volatile state with the worker: the cancel flags, the current request's URI and
 * timestamp, and the progress listener. onHandleIntent calls downloadFile, which holds a Wi-Fi
 * lock, sends DOWNLOADING and then downloads while ProgressListener sends PROGRESS and hands back
 * the cancel flag. Afterwards the worker sends CANCELLED or DOWNLOADED; an IOException produces
 * ERROR instead.
 */
package com.mivorio.dev794332.app950418;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Actions of the outgoing broadcasts; each one also gets the DEFAULT category, so receivers
     * can filter on action plus that category.
     */
    public static final String BROADCAST_SIMPLE_DOWNLOADED = "com.mivorio.dev794332.app950418.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_SIMPLE_DOWNLOADING = "com.mivorio.dev794332.app950418.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_SIMPLE_ERROR = "com.mivorio.dev794332.app950418.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_SIMPLE_PROGRESS = "com.mivorio.dev794332.app950418.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_SIMPLE_CANCELLED = "com.mivorio.dev794332.app950418.FileDownloader.broadcast.CANCELLED";

    /**
     * A cancel arrives as a normal service start with this action; onStartCommand matches it
     * against the running download and onHandleIntent later skips it.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev794332.app950418.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev794332.app950418.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev794332.app950418.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev794332.app950418.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev794332.app950418.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev794332.app950418.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Public extras that receivers read from PROGRESS and ERROR broadcasts.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev794332.app950418.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev794332.app950418.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app950418.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev794332.app950418.extra.TIMESTAMP";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set in onCreate, before any intent is handled, and used by every send method.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Written on the main thread by onStartCommand or onDestroy and read by the worker, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /** Set once onStartCommand has broadcast the cancel, so the worker does not send it again. */
    private volatile boolean cancelReported;

    @Override
    public void onDestroy() {
        // Flagging the listener as well makes the running download see the cancel at its next
        // progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero timestamp on either side skips the check; otherwise the cancel must
                    // not be older than the running request, e.g. cancel 1000 against running 1200
                    // fails, so an old cancel does not stop a newer request for the same URI.
                    final boolean passedTimeCheck = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                    // A cancel request without a URI cancels the current download unconditionally
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && passedTimeCheck)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the running download's URI, not the one in the cancel intent.
                        sendCancelled(this.fromUri, intent);
                        // Set after the broadcast so the worker, seeing cancelled, does not send a
                        // second CANCELLED.
                        cancelReported = true;
                        this.stopSelf();
                    }
                }
            }
        }
        // The superclass call queues every intent, cancel ones included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Describe the request the worker is processing now; onStartCommand compares cancels against
     * them.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File downloadedToFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before success so a download interrupted by cancel is reported as cancelled,
            // not downloaded; a cancel that onStartCommand reported is not sent twice.
            if (cancelled) {
                if (!cancelReported) {
                    sendCancelled(fromUri, intent);
                }
                return;
            }
            // Null means downloadFile already sent ERROR, so nothing more is broadcast.
            if (downloadedToFile != null) {
                sendDownloaded(fromUri, downloadedToFile.getAbsolutePath(), intent);
            }
        } else {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Replaced for each download, and read from the main thread when a cancel arrives.
     */
    ProgressListener progressListener;

    /**
     * Returns the target file after a download or when an existing file is kept, and null after an
     * IOException, for which it has already sent ERROR.
     */
    private File downloadFile(String downloadUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (downloadUri != null && toPath != null) {
            File file = new File(toPath);
            // For a directory target, the file name guessed from the URI is appended to it.
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(downloadUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            // An existing file is returned without any download or DOWNLOADING broadcast, and the
            // caller then reports it as DOWNLOADED.
            if (!overwrite && file.exists()) {
                return file;
            }
            WifiManager.WifiLock wifiLock = null;
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                if (wifiLock != null) {
                    // Not reference counted, so a single release frees the lock; a failed acquire
                    // is only printed and the download goes on.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }
                sendDownloading(downloadUri, file.getAbsolutePath(), requestIntent);
                // The listener gets its own copy of the request intent to send with each PROGRESS.
                progressListener = new ProgressListener(downloadUri, new Intent(requestIntent));
                // Blocks until the transfer ends; the file is returned even if it stopped on
                // cancel, which is why onHandleIntent checks cancelled first.
                HttpDownloader.download(downloadUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                sendError(downloadUri, ioe.getMessage(), requestIntent);
            } finally {
                // Runs on both success and IOException, so the lock is not left held.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Request extras are copied first, so the URI and path put after them replace any request
     * extras with the same keys.
     */
    private void sendDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SIMPLE_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SIMPLE_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(String fromUri, long downloadedBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SIMPLE_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SIMPLE_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SIMPLE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Passed to HttpDownloader, which supplies the content length and progress counts; onProgress
     * returns the cancel flag to it.
     */
    final class ProgressListener implements HttpDownloader.Callback {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri=fromUri;
            this.requestIntent = requestIntent;
        }

        // Bytes between progress reports: 5% of the total, but at least 2 MiB
        @Override
        public final int getProgressInterval() {
            // E.g. 100 MiB (104857600 bytes) gives 5242880; 10 MiB gives 524288, raised to
            // 2097152; an unknown length of zero also gives 2097152.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setContentLength(long contentLength) {
            totalBytes = contentLength;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out.
            if (!cancelled) {
                sendProgress(fromUri, downloadedBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }
}
