/*
 * Fetches a SHOUTcast server's /7.html in the background and parses it into a TrackInfo. On
 * failure it returns TrackInfo.empty() after recording an error code and status through failed.
 * onPostExecute reports on the main thread to whichever listener the constructor set. A Listener
 * gets the status and a success flag; a TrackInfoListener gets onLoadError first when error is
 * set, then onTrackInfo.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast station's figures from its /7.html page, a line
 * "listeners,status,peak,max,unique,bitrate,title" in the page's body.
 */
public class ShoutcastInfoTask extends MetadataTask<String, TrackInfo> {
    private final Listener listener;
    private final TrackInfoFetcher.TrackInfoListener infoListener;
    /**
     * Kept from the request so onLoadError can name the stream.
     */
    private String url;
    /** 0, or the TrackInfoFetcher code of why there are no figures. */
    private int error;
    private String status = "";

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
        this.infoListener = null;
    }

    public ShoutcastInfoTask(TrackInfoFetcher.TrackInfoListener infoListener) {
        this.listener = null;
        this.infoListener = infoListener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        url = uris[0];
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A SHOUTcast server answers other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return failed(TrackInfoFetcher.NOT_FOUND, "HTTP " + connection.getResponseCode());
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Lines are joined without separators, which is enough because the figures are on
                // one line.
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
                body = page.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // String.valueOf turns a null message into "null" instead of throwing.
            return failed(TrackInfoFetcher.UNREACHABLE, String.valueOf(e.getMessage()));
        }
        try {
            // Tags are stripped and the text is split into at most seven fields, so commas in the
            // title stay in it. For example, "<body>12,1,40,100,9,128,Talk, live</body>" gives 12
            // listeners, bitrate 128 and description "Talk, live".
            String[] fields = body.replaceAll("<[^>]*>", "").split(",", 7);
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (RuntimeException e) {
            return failed(TrackInfoFetcher.UNREADABLE, "No station figures in " + body);
        }
    }

    private TrackInfo failed(int error, String status) {
        this.error = error;
        this.status = status;
        return TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (listener != null) {
            // Success is told by identity, since failed always returns the shared empty instance.
            listener.onMetadataTaskFinished(status, trackInfo != TrackInfo.empty(), trackInfo);
            return;
        }
        if (error != 0) {
            infoListener.onLoadError(url, error);
        }
        infoListener.onTrackInfo(trackInfo);
    }
}
