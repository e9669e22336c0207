/*
 * Fetches a stream server's 7.html statistics page on a background thread and turns its
 * comma-separated body into a CacheResult. doInBackground builds the page address, fetches the
 * page and parses it, recording any failure code in a field. onPostExecute then either passes the
 * result to the superclass's metadata path or, when a ResultListener is set, reports the failure
 * before the result. A page that arrives but is not a statistics line also goes, with its text, to
 * the metadata listener's onBadHtml.
 */
package com.galrivio.idresabkrquran;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics line, the "7.html" page of its server:
 * {@code <body>current listeners,status,peak,max,unique listeners,bitrate,song title</body>}.
 */
public class Downloads extends TrackInfoLoader<String> {

    /** Takes a stream's statistics, or the address and code of a failed fetch. */
    interface ResultListener {
        void onResult(CacheResult result);

        void onFailure(String url, int resultCode);
    }

    /** The failure codes that onFailure is given. */
    static final int FETCH_FAILED = -1;
    static final int NOT_STATISTICS = -3;

    private final ResultListener resultListener;
    private String url;
    /**
     * Zero while nothing has failed; doInBackground sets FETCH_FAILED or NOT_STATISTICS, and
     * onPostExecute reads it.
     */
    private int failure;

    public Downloads(ResultListener listener) {
        // The cast selects which superclass constructor receives null.
        super((OnMetadataListener) null);
        resultListener = listener;
    }

    public Downloads(OnMetadataListener listener) {
        super(listener);
        resultListener = null;
    }

    @Override
    protected CacheResult doInBackground(String... urls) {
        url = urls[0];
        String html;
        try {
            // Any I/O error, including a malformed address or a timeout, ends in the shared empty
            // result with FETCH_FAILED.
            html = fetch(statisticsUrl(url));
        } catch (IOException e) {
            failure = FETCH_FAILED;
            return CacheResult.empty();
        }
        CacheResult result = parse(html);
        if (result == null) {
            if (metadataListener != null) metadataListener.onBadHtml(url, html);
            failure = NOT_STATISTICS;
            return CacheResult.empty();
        }
        return result;
    }

    /** A result listener hears of a failure first, then gets the empty result. */
    @Override
    protected void onPostExecute(CacheResult result) {
        if (resultListener == null) {
            super.onPostExecute(result);
            return;
        }
        if (failure != 0) resultListener.onFailure(url, failure);
        resultListener.onResult(result);
    }

    /** The 7.html page at the root of the stream's server. */
    static String statisticsUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    /** The statistics of a 7.html page, or null when the page is not such a line. */
    static CacheResult parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        // end < start also covers a missing "</body>", where end is -1.
        if (start < 0 || end < start) return null;
        // Skips the six characters of "<body>". The limit of 7 keeps any commas of the title in
        // the last field, so "12,1,40,100,9,128,A, B" gives 12 current listeners, status 1,
        // bitrate 128 and title "A, B".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) return null;
        CacheResult result = new CacheResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.streamTitle = fields[6].trim();
        return result;
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Allows 10 s to connect and 10 s per read; past that, an IOException reaches
        // doInBackground.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Stream servers answer browsers with the statistics page, other clients with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reading stops once 64 KiB are held, so a reply that never ends, such as the stream
            // itself, still stops; the text may then be cut short.
            for (int n; (n = in.read(buffer)) != -1 && bytes.size() < 65536; )
                bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
