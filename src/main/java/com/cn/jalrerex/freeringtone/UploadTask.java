/*
 * Uploads a chosen ringtone file with its title, singer and category to the server's upload.php as
 * a multipart POST, showing percentage progress. Callers set the four fields through the setters
 * and then call run. run does nothing when offline, shows the first validation message from check
 * as a toast, or executes the task. onPreExecute opens the file, records its size, shows a
 * cancellable dialog and takes a partial wake lock. doInBackground sends the metadata as query
 * parameters and streams the file, and onPostExecute clears the text fields, releases the lock and
 * reports the outcome, treating a null result as success.
 */
package com.cn.jalrerex.freeringtone;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import com.cn.jalrerex.freeringtone.system.ANetwork;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UploadTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private ProgressDialog mProgressDialog;
    /**
     * Set in onPreExecute and used as the denominator of the progress percentage.
     */
    private int fileTotalSize = 0;
    private String title;
    private String singer;
    private String cate;
    private String filePath;
    private File fileUpload;
    public UploadTask(Context context) {
        this.context = context;
    }

    String FILE_UPLOAD_URL = MainActivity.SERVER_URL + "upload.php";
    /**
     * Fields are checked in the order title, singer, cate, file, and only the first problem is
     * returned; an empty string means every check passed. The file is tested for null rather than
     * for an empty path.
     */
    private String check() {
        String res = "";
        if (title.length() == 0) {
            res = "You must enter a ringtone title";
        } else if (singer.length() == 0) {
                res = "You must enter a ringtone singer";
        } else if (cate.length() == 0) {
            res = "You must select a ringtone cate";
        } else if (filePath == null) {
            res = "You must select a ringtone file";
        }
        return res;
    }
    public void run() {

        ANetwork mNetwork = new ANetwork(MainActivity.context);

        if (mNetwork.isOnline()) {
          String chk = check();
            if (chk.length() > 0) {
                Toast.makeText(context, chk, Toast.LENGTH_LONG).show();
            } else {
                execute();
            }
        }
    }
    public void setTitle(String s) {
        title = s;
    }
    public void setSinger(String s) {
        singer = s;
    }
    public void setCate(String s) {
        cate = s;
    }
    public void setFilePath(String s) {
        filePath = s;
    }

	@Override
    protected String doInBackground(String... sUrl) {
        HttpURLConnection conn = null;
        int bytesSent = 0;
        String fName = fileUpload.getName();
		try {
			// Title, singer, category and file name travel URL-encoded in the query string. The
			// multipart body carries the file part, plus a metadata part with an empty value.
			URL url = new URL(FILE_UPLOAD_URL + "?title=" + URLEncoder.encode(title,"utf-8") + "&singer=" + URLEncoder.encode(singer,"utf-8") +  "&cate=" + URLEncoder.encode(cate,"utf-8") + "&fname=" + URLEncoder.encode(fName,"utf-8"));
			HttpURLConnection.setFollowRedirects(false);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");

            // A zero-length file skips the body and the progress loop, so fileTotalSize is never
            // used as a divisor when it is zero.
            if (fileUpload.length() > 0) {
                String twoHyphens = "--";
                String boundary = "---------------------------boundary";
                String crlf = "\r\n";
                String postBody = crlf + twoHyphens + boundary + twoHyphens + crlf;
                // The length starts as the closing boundary plus the file size, and the header
                // block is added below. String lengths equal byte counts here because writeBytes
                // writes one byte per char.
                long requestLength = postBody.length() + fileUpload.length();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setDoOutput(true);
                String contentDispositionMetadata = twoHyphens + boundary + crlf + "Content-Disposition: form-data; name=\"metadata\"" + crlf + crlf;
                String contentDisposition = twoHyphens + boundary + crlf + "Content-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + fName + "\"" + crlf + "Content-Type: " + "application/octet-stream" + crlf + "Content-Transfer-Encoding: binary"
                        + crlf;
                final String totalPostHeader = contentDisposition + "Content-length: " + requestLength + crlf;
                String totalStringData = contentDispositionMetadata + crlf
                        + totalPostHeader + crlf;
                requestLength = totalStringData.length() + requestLength;

                // Set headers
                conn.setRequestProperty("Content-length", "" + requestLength);
                // Fixed-length streaming sends the body without buffering it all, but the bytes
                // written must match this count exactly. The cast limits the request to int range.
                conn.setFixedLengthStreamingMode((int)requestLength);
                conn.connect();
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.writeBytes(totalStringData);
                out.flush();
                int maxBufferSize = 1024;
                int bytesRead;
                byte[] buffer = new byte[maxBufferSize];
                BufferedInputStream bufInput = new BufferedInputStream(new FileInputStream(fileUpload));
                bytesRead = bufInput.read(buffer);
                while (bytesRead != -1) {
                    out.write(buffer, 0, bytesRead);
                    out.flush();
                    bytesSent = bytesSent + bytesRead;

                    // Multiplying by 100L before dividing keeps the math in long. For a 3000-byte
                    // file, after the first 1024 bytes this gives 102400 / 3000 = 34 percent.
                    publishProgress((int) ((bytesSent * 100L)/fileTotalSize));
                    bytesRead = bufInput.read(buffer);
                }
                bufInput.close();
                out.writeBytes(postBody);
                out.flush();
                out.close();
            } else {
                conn.connect();
            }


            // The response is read to the end, but its text is not used. Success means only that
            // no exception was thrown, and any exception becomes the "Upload failed" message.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder result = new StringBuilder();
            String line;

            while ((line = rd.readLine()) != null) {
                result.append(line);
            }

            return null;
		} catch (Exception e) {
            return "Upload failed: " + e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The File and its size are set here on the UI thread before doInBackground reads them. A
        // null filePath is ruled out because run calls check first.
        fileUpload = new File(filePath);
        fileTotalSize = (int) fileUpload.length();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Uploading");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead
                // of onPostExecute.
                cancel(true);
            }
        });
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the upload while the screen is off; it
        // is released in onPostExecute, or in onCancelled when the dialog is cancelled.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The bar stays indeterminate until the first chunk is written, and then it switches to a
        // 0–100 scale.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onCancelled() {
        mWakeLock.release();
    }

    @Override
    protected void onPostExecute(String result) {
        // Title and singer are cleared whether the upload succeeded or failed. The category
        // selection and file path are left as they were.
        MainActivity.ettitle.setText("");
        MainActivity.etsinger.setText("");
        mWakeLock.release();
        mProgressDialog.dismiss();
        if(result != null) {
            Toast.makeText(context, result,Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Upload success! We will review and publish ringtone on app",Toast.LENGTH_SHORT).show();
        }
    }
}
