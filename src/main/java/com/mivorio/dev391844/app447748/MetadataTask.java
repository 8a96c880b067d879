package com.mivorio.dev391844.app447748;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the status page ("/7.html") on the stream's own server:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE in the
 * page body. On success the callback gets onMetadata with the values; on failure it gets
 * onError(stream url, code) and then onMetadata(null).
 */
final class MetadataTask extends InfoTask<String, TrackMetadata> {

    interface ItemCallback {
        void onMetadata(TrackMetadata metadata);

        /** url is the stream URL the task was given. */
        void onError(String url, int code);
    }

    /** The page did not hold seven values. The screens remember the stream and skip it next time. */
    static final int ERROR_VALUE_COUNT = -1;
    /** The page could not be read (no server, timeout, HTTP error); worth trying again later. */
    static final int ERROR_NOT_READ = -2;
    /** One of the six numbers is not a number. Remembered like ERROR_VALUE_COUNT. */
    static final int ERROR_NOT_A_NUMBER = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;

    private final ItemCallback callback;
    private String url;
    private int errorCode;

    MetadataTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = readStatusPage(url);
        } catch (IOException e) {
            errorCode = ERROR_NOT_READ;
            return null;
        }
        // The title may contain commas, so only the first six split.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length != 7) {
            errorCode = ERROR_VALUE_COUNT;
            return null;
        }
        try {
            return new TrackMetadata(
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()),
                    unescape(values[6]));
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_A_NUMBER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onError(url, errorCode);
        }
        callback.onMetadata(metadata);
    }

    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Servers give the status page to browsers; other clients get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    @SuppressWarnings("deprecation")
    private static String unescape(String text) {
        return Html.fromHtml(text).toString().trim();
    }
}
