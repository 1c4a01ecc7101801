/*
 * Loads the list of ringtone categories from the server and fills the upload form's category
 * spinner. run switches the shared MainActivity views to the upload panel and stops any playback,
 * then starts the task only when ANetwork reports the device online. onPreExecute shows a progress
 * dialog, doInBackground fetches the JSON through JSONParser, and onPostExecute dismisses the
 * dialog and builds the spinner adapter from each list entry's title. An AsyncTask can execute
 * only once, so each refresh needs a new instance.
 */
package com.cn.jalrerex.freeringtone;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;

import com.cn.jalrerex.freeringtone.system.ANetwork;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RingUpload extends AsyncTask<String, String, JSONObject> {
    private JSONParser jParser;
    private ProgressDialog pDialog;
    public static final int RINGTONE_REQUEST_CODE = 10;
    private String url = MainActivity.SERVER_URL + "index.php?act=cate";

    public void run() {
        ANetwork mNetwork = new ANetwork(MainActivity.context);

        if (mNetwork.isOnline()) {
            MainActivity.contentMain.setVisibility(View.GONE);
            MainActivity.contentSingle.setVisibility(View.GONE);
            MainActivity.contentUpload.setVisibility(View.VISIBLE);
            if (MainActivity.mediaPlayer!= null) {
                MainActivity.mediaPlayer.stop();
                MainActivity.btnPlayPause.setText("Play");
            }
            // Offline calls return without showing any message or changing the panels.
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
        pDialog.dismiss();
        // jParser is created in doInBackground, so its success flag describes this fetch. If the
        // fetch fails, valid is false or a key is missing, the spinner keeps its previous adapter
        // and nothing is reported.
        if(jParser.getSuccess()) {
            try {
                if (json.getBoolean("valid")) {
                    List<String> categories = new ArrayList<String>();
                    JSONArray list = json.getJSONArray("list");
                    // Entries keep the server's order, so spinner position i matches list index i.
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject jcate = list.getJSONObject(i);
                        categories.add(jcate.getString("title"));
                    }

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainActivity.context, android.R.layout.simple_spinner_item, categories);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    MainActivity.stCate.setAdapter(dataAdapter);
                }
            } catch (JSONException e) {
            }
        }
    }
}
