/*
 * Hosts three panels (search list, single ringtone, upload form) and exposes its views, its
 * context and the shared MediaPlayer through static fields, so task classes such as RingPlay can
 * switch panels and update widgets without holding the activity. The click handlers start those
 * tasks: search and retry run a list query, upload opens the form, and choose picks an audio file
 * whose path send later passes on. The statics are filled in onCreate and point at the most
 * recently created activity, so tasks must run after it.
 */
package com.cn.jalrerex.freeringtone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

public class MainActivity extends Activity {
    /**
     * Read by the tasks when they build request URLs, and reassigned by the tests to point at a
     * local server.
     */
    public static String SERVER_URL = "https://ringserver.example/wp-appservice/";
    public static Context context;
    public static View contentMain;
    public static View contentSingle;
    public static View contentUpload;
    public static MediaPlayer mediaPlayer;
    public static Button btnPlayPause;
    public static Button btnRetry;
    public static Button btnPrevious;
    public static Button btnNext;
    public static ListView listView;
    public static Spinner stCate;
    public static EditText ettitle;
    public static EditText etsinger;
    public static TextView tvTitle;
    private String query;
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before any task runs, since tasks use it for their dialogs and the
        // connectivity check.
        context = this;
        contentMain = findViewById(R.id.contentMain);
        contentSingle = findViewById(R.id.contentSingle);
        contentUpload = findViewById(R.id.contentUpload);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnRetry = findViewById(R.id.btnRetry);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);
        listView = findViewById(R.id.listView);
        stCate = findViewById(R.id.stCate);
        ettitle = findViewById(R.id.ettitle);
        etsinger = findViewById(R.id.etsinger);
        tvTitle = findViewById(R.id.tvTitle);
    }

    public void onSearch(View v) {
        query = ((EditText) findViewById(R.id.etSearch)).getText().toString();
        // onRetry reuses the stored query, so the retry button repeats the last search instead of
        // reading the search box again.
        onRetry(v);
    }

    public void onRetry(View v) {
        SearchList mSearch = new SearchList();
        mSearch.setQuery(query);
        mSearch.run();
    }

    public void onUpload(View v) {
        new RingUpload().run();
    }

    public void onPlayPause(View v) {
        // Null until a ringtone has been loaded, so the button does nothing before the first
        // playback.
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            btnPlayPause.setText("Play");
        } else {
            mediaPlayer.start();
            btnPlayPause.setText("Pause");
        }
    }

    public void onChoose(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        startActivityForResult(intent, RingUpload.RINGTONE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RingUpload.RINGTONE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // The URI's path is taken as a file path, which holds for file: URIs such as the ones
            // the tests return; filePath stays null until a pick succeeds.
            filePath = data.getData().getPath();
            ((Button) findViewById(R.id.btnChoose)).setText(new File(filePath).getName());
        }
    }

    public void onSend(View v) {
        UploadTask mUpload = new UploadTask(this);
        mUpload.setTitle(ettitle.getText().toString());
        mUpload.setSinger(etsinger.getText().toString());
        Object cate = stCate.getSelectedItem();
        // With nothing selected the category is sent as an empty string, not null.
        mUpload.setCate(cate == null ? "" : cate.toString());
        mUpload.setFilePath(filePath);
        mUpload.run();
    }
}
