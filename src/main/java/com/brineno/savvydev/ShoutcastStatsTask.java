/*
 * doInBackground builds the stats page URL from the stream URL, downloads the page and parses it.
 * onPostExecute sends the result either to a Listener or to the TrackInfoLoader callback. Each
 * instance uses exactly one of the two, chosen by its constructor, and a null statsListener
 * selects the callback.
 */
package com.brineno.savvydev;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from the 7.html stats page of its SHOUTcast server, at the root
 * of the stream's host and port. The page's body is "current,status,peak,max,unique,bitrate,
 * stream title".
 */
public class ShoutcastStatsTask extends TrackInfoLoader<String> {

    /** Gets the stats, or null when the page could not be read or parsed. */
    public interface Listener {
        void onStatsLoaded(ShoutcastStats stats);
    }

    /**
     * Null when the task was built with a callback. onPostExecute uses that null to pick the
     * callback path.
     */
    private final Listener statsListener;

    ShoutcastStatsTask(TrackInfoLoaderCallback callback) {
        super(callback);
        statsListener = null;
    }

    ShoutcastStatsTask(Listener statsListener) {
        // No callback here, so onPostExecute reports only to statsListener.
        super((TrackInfoLoaderCallback) null);
        this.statsListener = statsListener;
    }

    /**
     * Returns null when the text is not seven comma-separated fields with six numbers first. The
     * stream title is the rest of the line, so it may hold commas.
     */
    static ShoutcastStats parse(String page) {
        // Tags are stripped first, so "<body>12,1,40,100,30,128,A - B</body>" becomes
        // "12,1,40,100,30,128,A - B". The limit of 7 leaves later commas inside the title, as in
        // "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // For example "12,1" has two fields and gives null.
        if (fields.length < 7)
            return null;
        try {
            return new ShoutcastStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            // Any of the first six fields that isn't an integer, such as "12.5", gives null.
            return null;
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast server answers a client that does not name a browser with the stream
            // itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 s each for connecting and reading. A timeout throws an IOException, and the task
            // then returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // The whole body is read into memory and then decoded as UTF-8 before parsing.
                while ((count = in.read(buffer)) != -1)
                    body.write(buffer, 0, count);
                return parse(body.toString("UTF-8"));
            } finally {
                // Runs whether reading, parsing or an exception ends the block.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result, from a read or parse failure, reaches the listener as null. The callback
        // path reports it as onTrackInfoLoadFailed with ERROR_READ instead. Both callback calls
        // pass null as the track.
        ShoutcastStats stats = (ShoutcastStats) result;
        if (statsListener != null)
            statsListener.onStatsLoaded(stats);
        else if (stats != null)
            callback.onTrackInfoLoaded(null, stats);
        else
            callback.onTrackInfoLoadFailed(null, ERROR_READ, 0);
    }
}
