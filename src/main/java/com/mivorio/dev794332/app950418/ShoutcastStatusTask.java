/*
 * Fetches the status page in doInBackground and parses it there, then delivers the resulting
 * TrackInfo to the listener in onPostExecute. A failure is reported through onError first and then
 * arrives at onResult as an empty TrackInfo, so onResult is reached on both paths. Only the page's
 * text is used; its HTML markup is stripped before splitting.
 */
package com.mivorio.dev794332.app950418;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from the SHOUTcast status page of its server,
 * scheme://host:port/7.html. The page's body holds seven comma-separated values: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and the song
 * title, which may itself hold commas.
 */
final class ShoutcastStatusTask extends MetadataTask<String, TrackInfo> {
    interface StatusListener {
        /** The status, or TrackInfo.empty() after an error. On the UI thread. */
        void onResult(TrackInfo info);

        /**
         * Reports a failure before onResult, on the worker thread: code -1 when the page could
         * not be fetched, -3 when it is not the seven values.
         */
        void onError(String url, int code);
    }

    private final StatusListener listener;

    ShoutcastStatusTask(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String body;
        try {
            URL url = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
            // A SHOUTcast server answers clients other than browsers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // A non-200 answer becomes an IOException, so it is reported as -1 just like a
                // network error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // The "\A" delimiter makes the whole stream a single token, and an empty body
                // gives "".
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                body = scanner.hasNext() ? scanner.next() : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A cancel interrupts the fetch; that is no fault of the page.
            if (!isCancelled()) {
                listener.onError(urls[0], -1);
            }
            return TrackInfo.empty();
        }
        // fromHtml strips the page's markup and decodes entities. The limit of 7 keeps commas
        // inside the title, so "12,1,30,100,10,128,A, B" gives values[6] = "A, B".
        String[] values = Html.fromHtml(body).toString().trim().split(",", 7);
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
            // The constructor takes status, current, unique, peak and max listeners, then bitrate
            // and title, which is not the order the values appear on the page.
            return new TrackInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5], values[6]);
        } catch (RuntimeException e) {
            // Fewer than seven values, or one of the first six not a number.
            listener.onError(urls[0], -3);
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onResult(info);
    }
}
