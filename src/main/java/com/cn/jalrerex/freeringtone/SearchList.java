/*
 * Runs a ringtone search against the server and shows the results in the main list. setQuery must
 * be called before run, because it builds the url that doInBackground passes to JSONParser. run
 * switches to the main panel, stops playback, hides the retry and paging buttons and executes;
 * when offline it only shows retry. onPostExecute turns each list entry into a RowItem, installs a
 * CustomBaseAdapter on the shared list view and sends item clicks to RingPlay; every failure path
 * shows the retry button instead.
 */
package com.cn.jalrerex.freeringtone;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.cn.jalrerex.freeringtone.system.ANetwork;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchList extends AsyncTask<String, String, JSONObject> {
    private JSONParser jParser;
    private ProgressDialog pDialog;
    private List<RowItem> rowItems;
    private String url;
    public void setQuery(String query) {
        // The query is appended exactly as given, so setQuery("abc") yields SERVER_URL +
        // "index.php?act=list&type=search&query=abc".
        url = MainActivity.SERVER_URL + "index.php?act=list&type=search&query="+query;
    }
    public void run() {
        ANetwork mNetwork = new ANetwork(MainActivity.context);

        if (mNetwork.isOnline()) {
            MainActivity.contentSingle.setVisibility(View.GONE);
            MainActivity.contentUpload.setVisibility(View.GONE);
            MainActivity.contentMain.setVisibility(View.VISIBLE);
            if (MainActivity.mediaPlayer!= null) {
                MainActivity.mediaPlayer.stop();
                MainActivity.btnPlayPause.setText("Play");
            }
            // Retry is hidden while a request is in flight and shown again only on a failure path.
            // Previous and next are hidden here, and nothing in this class shows them again.
            MainActivity.btnRetry.setVisibility(View.GONE);
            MainActivity.btnPrevious.setVisibility(View.GONE);
            MainActivity.btnNext.setVisibility(View.GONE);
            execute();
        } else {
            MainActivity.btnRetry.setVisibility(View.VISIBLE);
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
        if(jParser.getSuccess()) {
        // The click listener reads this field, so each position indexes the list built by this
        // response.
        rowItems = new ArrayList<RowItem>();

            try {
                if (json.getBoolean("valid")) {
                    JSONArray list = json.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject jringtone = list.getJSONObject(i);
                        String id = jringtone.getString("id");
                        String title = jringtone.getString("title");
                        // A row with view 12 and download 3 gets the description "12 view - 3
                        // download".
                        String desc = jringtone.getString("view") + " view - " + jringtone.getString("download") + " download";
                        RowItem item = new RowItem(id, R.mipmap.icon_list_ringtone, title, desc);
                        rowItems.add(item);
                    }

                    CustomBaseAdapter adapter = new CustomBaseAdapter(MainActivity.context, rowItems);
                    MainActivity.listView.setAdapter(adapter);
                    MainActivity.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The adapter was built from rowItems in the same order, so the
                            // clicked position maps straight to its ringtone id.
                            RingPlay mPlay = new RingPlay(rowItems.get(position).getId());
                            mPlay.run();
                        }
                    });

                } else {
                    // A response with valid set to false is handled the same way as a network or
                    // parse failure.
                    MainActivity.btnRetry.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                MainActivity.btnRetry.setVisibility(View.VISIBLE);
            }
        } else {
            MainActivity.btnRetry.setVisibility(View.VISIBLE);
        }
    }
}
