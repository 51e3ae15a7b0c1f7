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
public class ShoutcastInfoTask extends MetadataTask<String> {

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            URL page = new URL(new URL(uris[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder body = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line);
                }
            } finally {
                connection.disconnect();
            }
            String[] fields = body.toString().replaceAll("<[^>]*>", "").split(",", 7);
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (IOException | RuntimeException e) {
            status = String.valueOf(e.getMessage());
            return TrackInfo.empty();
        }
    }
}
