/*
 * Robolectric tests that drive MainActivity by clicks and check its public static views against a
 * RingServer started fresh on a free port for each test, so ringtone ids begin at 1. The
 * background step of each AsyncTask runs inline, and each click is followed by idling the main
 * looper so the posted UI callbacks finish before the assertions. Some tests swap SERVER_URL or
 * the active network mid-test to reach the offline and unreachable paths.
 */
package com.cn.jalrerex.freeringtone;

import static com.cn.jalrerex.freeringtone.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ringserver.RingServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ConnectivityManager network;

    @Before
    public void setUp() throws Exception {
        // Runs each task's background step synchronously where it is submitted, so fetches are
        // complete by the time a test asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Set before the activity is built, because tasks read SERVER_URL when they are created.
        SERVER_URL = RingServer.start(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        network = activity.getSystemService(ConnectivityManager.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the callbacks the click posted, such as onPostExecute, so the UI shows the
        // finished task.
        shadowOf(activity.getMainLooper()).idle();
    }

    private void search(String query) {
        ((EditText) activity.findViewById(R.id.etSearch)).setText(query);
        click(R.id.btnSearch);
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String closedServer() throws Exception {
        // The socket is closed when the try block ends, so the returned URL names a port with
        // nothing listening and connections to it are normally refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            return "http://127.0.0.1:" + closed.getLocalPort() + "/wp-appservice/";
        }
    }

    /**
     * Runs the whole upload flow: it opens the form, answers the pick intent with a file: URI so
     * onActivityResult records the path, fills in the fields and sends. It returns the bytes so a
     * test can compare them with what the server hands back.
     */
    private byte[] upload(String title, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        byte[] bytes = {0, 1, (byte) 255, 13, 10, 45, 45, 66};
        Files.write(file.toPath(), bytes);
        click(R.id.btnUpload);
        click(R.id.btnChoose);
        Intent picked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picked.getAction());
        assertEquals("audio/*", picked.getType());
        shadowOf(activity).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ettitle.setText(title);
        etsinger.setText("Ann");
        stCate.setSelection(1);
        click(R.id.btnSend);
        return bytes;
    }

    @Test
    public void startShowsMainPanelOnly() {
        assertEquals(View.VISIBLE, contentMain.getVisibility());
        assertEquals(View.GONE, contentSingle.getVisibility());
        assertEquals(View.GONE, contentUpload.getVisibility());
        assertEquals(View.GONE, btnRetry.getVisibility());
    }

    @Test
    public void searchListsMatchingRingtones() throws Exception {
        upload("Happy Bell", "bell.mp3");
        upload("Rain", "rain.mp3");
        search("bell");
        assertEquals(1, listView.getAdapter().getCount());
        // A null convertView forces the adapter to inflate a fresh row.
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Happy Bell", text(row.findViewById(R.id.title)));
        assertEquals("0 view - 0 download", text(row.findViewById(R.id.desc)));
    }

    @Test
    public void retryShowsWhenOfflineOrUnreachableAndSearchesAgain() throws Exception {
        upload("Bell", "bell.mp3");
        String server = SERVER_URL;
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes ANetwork.isOnline() return false.
        shadowOf(network).setActiveNetworkInfo(null);
        search("bell");
        assertEquals(View.VISIBLE, btnRetry.getVisibility());

        shadowOf(network).setActiveNetworkInfo(online);
        SERVER_URL = closedServer();
        search("bell");
        assertEquals(View.VISIBLE, btnRetry.getVisibility());
        // With the server unreachable no adapter is set, which shows the failed fetch produced no
        // list.
        assertNull(listView.getAdapter());

        SERVER_URL = server;
        // Retry reruns the stored query "bell" against the restored server.
        click(R.id.btnRetry);
        assertEquals(View.GONE, btnRetry.getVisibility());
        assertEquals(1, listView.getAdapter().getCount());
    }

    @Test
    public void tappingRowPlaysAndButtonTogglesUntilNewSearch() throws Exception {
        // Every data source reports a 5000 ms duration and no preparation delay, so the shadow
        // player can prepare and play the server's link.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        upload("Bell", "bell.mp3");
        search("bell");
        // Fires the item click for position 0, the single "Bell" row; idling then finishes the
        // single-ringtone fetch.
        listView.performItemClick(null, 0, 0);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, contentSingle.getVisibility());
        assertEquals(View.GONE, contentMain.getVisibility());
        assertEquals("Bell", text(tvTitle));
        assertEquals(DataSource.toDataSource(SERVER_URL + "file.php?id=1"), shadowOf(mediaPlayer).getDataSource());
        assertTrue(mediaPlayer.isPlaying());
        assertEquals("Pause", text(btnPlayPause));

        click(R.id.btnPlayPause);
        assertFalse(mediaPlayer.isPlaying());
        assertEquals("Play", text(btnPlayPause));
        click(R.id.btnPlayPause);
        assertTrue(mediaPlayer.isPlaying());

        // A new search is expected to stop playback and reset the button label.
        search("bell");
        assertFalse(mediaPlayer.isPlaying());
        assertEquals("Play", text(btnPlayPause));
    }

    @Test
    public void uploadOpensPanelWithCategoriesUnlessOffline() {
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        click(R.id.btnUpload);
        assertEquals(View.VISIBLE, contentMain.getVisibility());
        assertNull(stCate.getAdapter());

        shadowOf(network).setActiveNetworkInfo(online);
        click(R.id.btnUpload);
        assertEquals(View.VISIBLE, contentUpload.getVisibility());
        assertEquals(View.GONE, contentMain.getVisibility());
        // The categories arrive in server order, so index 1 is "Funny".
        assertEquals(4, stCate.getAdapter().getCount());
        assertEquals("Funny", stCate.getAdapter().getItem(1));
    }

    @Test
    public void sendUploadsPickedFileThenSearchFindsIt() throws Exception {
        byte[] bytes = upload("My Tone", "tone.mp3");
        assertEquals("tone.mp3", text(activity.findViewById(R.id.btnChoose)));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Uploading", shadowOf(dialog).getMessage().toString());
        assertEquals("Upload success! We will review and publish ringtone on app", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(ettitle) + text(etsinger));

        search("tone");
        assertEquals(1, listView.getAdapter().getCount());
        // Downloads ringtone 1 directly to check that the stored file matches the picked bytes
        // exactly.
        assertArrayEquals(bytes, new URL(SERVER_URL + "file.php?id=1").openStream().readAllBytes());

        SERVER_URL = closedServer();
        upload("Bell", "bell.mp3");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Upload failed"));

        // From here on, tasks are queued but never run, so the next upload stays in progress with
        // its dialog open.
        ShadowPausedAsyncTask.overrideExecutor(task -> {});
        upload("Bell", "bell.mp3");
        // Cancelling that dialog is expected to leave the latest wake lock released.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sendRefusesMissingFileOrTitle() throws Exception {
        click(R.id.btnUpload);
        ettitle.setText("Bell");
        etsinger.setText("Ann");
        click(R.id.btnSend);
        assertEquals("You must select a ringtone file", ShadowToast.getTextOfLatestToast());
        upload("", "tone.mp3");
        assertEquals("You must enter a ringtone title", ShadowToast.getTextOfLatestToast());
        // An empty query matches every stored title, so a count of 0 shows that neither refused
        // send reached the server.
        search("");
        assertEquals(0, listView.getAdapter().getCount());
    }
}
