/*
 * Loads one ringtone by id from the server's single action and plays it. run() checks connectivity
 * and switches to the single panel, then the AsyncTask shows a progress dialog, fetches the JSON
 * on a worker thread and, back on the UI thread, sets the title and replaces the shared
 * MediaPlayer with one playing the returned link. Start it through run(), since calling execute()
 * directly skips the offline check and the panel switch.
 */
package com.cn.jalrerex.freeringtone;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;

import com.cn.jalrerex.freeringtone.system.ANetwork;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RingPlay extends AsyncTask<String, String, JSONObject> {
    private JSONParser jParser;
    private ProgressDialog pDialog;
    private String url;

    public RingPlay(String id) {
        // The URL is fixed at construction from the current SERVER_URL and the id is appended as
        // given; id "7" gives SERVER_URL + "index.php?act=single&id=7".
        url = MainActivity.SERVER_URL + "index.php?act=single&id=" + id;
    }

    /**
     * Shows the single panel, hides the other two, and stops any playing preview before fetching
     * the ringtone. When offline it changes nothing and starts no request.
     */
    public void run() {
        ANetwork mNetwork = new ANetwork(MainActivity.context);

        if (mNetwork.isOnline()) {
            MainActivity.contentMain.setVisibility(View.GONE);
            MainActivity.contentUpload.setVisibility(View.GONE);
            MainActivity.contentSingle.setVisibility(View.VISIBLE);
            if (MainActivity.mediaPlayer!= null) {
                MainActivity.mediaPlayer.stop();
                MainActivity.btnPlayPause.setText("Play");
            }
            execute();
        }
    }

    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(MainActivity.context);
        pDialog.setMessage("Getting Data ...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.show();
    }

    protected JSONObject doInBackground(String... args) {
        jParser = new JSONParser();
        return jParser.getJSONFromUrl(url);
    }

    protected void onPostExecute(JSONObject json) {
        // Dismissed before any check, so the dialog closes on every outcome.
        pDialog.dismiss();
        // On a failed fetch, or a response whose valid is false, nothing changes beyond what run()
        // already did.
        if(jParser.getSuccess()) {
            try {
                if (json.getBoolean("valid")) {
                    MainActivity.tvTitle.setText(json.getString("title"));
                    // The new player is prepared before the old one is released, so a bad link
                    // makes it throw into the empty catch and the previous player stays in
                    // MainActivity.mediaPlayer, although the title has already changed.
                    MediaPlayer player = new MediaPlayer();
                    player.setDataSource(json.getString("link"));
                    player.prepare();
                    if (MainActivity.mediaPlayer != null) {
                        MainActivity.mediaPlayer.release();
                    }
                    MainActivity.mediaPlayer = player;
                    player.start();
                    MainActivity.btnPlayPause.setText("Pause");
                }
            } catch (JSONException | IOException e) {
            }
        }
    }
}
