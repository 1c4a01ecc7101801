/*
 * Fetches a URL with a plain HTTP GET, joins the response lines as UTF-8 text and parses them as
 * one JSON object, recording in a flag, read through getSuccess(), whether that worked.
 */
package com.cn.jalrerex.freeringtone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JSONParser {
    /**
     * Set only on success and never cleared, so an instance reports true after any successful
     * call; RingPlay makes a new parser for each task.
     */
    private boolean success = false;

    /** GETs the URL and parses the body; returns null, with getSuccess() false, when either fails. */
    public JSONObject getJSONFromUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            JSONObject json = new JSONObject(result.toString());
            success = true;
            return json;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public boolean getSuccess() {
        return success;
    }
}
