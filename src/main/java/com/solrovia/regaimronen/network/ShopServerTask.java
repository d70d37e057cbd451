/*
 * Runs one HTTP request per task: onPreExecute may show a spinner, doInBackground sends a JSON
 * body when one is given and reads the whole reply on a background thread, and onPostExecute
 * closes the spinner, toasts on failure and hands the text to the subclass's onAnswer on the main
 * thread. serverUrl is static and read at each request, which is how the tests point every task at
 * their local port.
 */
package com.solrovia.regaimronen.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solrovia.regaimronen.R;
import com.solrovia.regaimronen.utils.MyLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** One request to the shop server, GET or POST; an error shows a toast and reaches onAnswer as null. */
public abstract class ShopServerTask extends AsyncTask<Void, Void, String> {
    /** The shop server's address. */
    public static String serverUrl = "http://localhost:8080/";

    private final Context mContext;
    private final String mPath;
    private final String mBody;
    private final boolean mShowProgress;
    /**
     * Set only when mShowProgress is true; onPostExecute checks for null before dismissing.
     */
    private ProgressDialog mProgressDialog;

    ShopServerTask(Context context, String path, String body, boolean showProgress) {
        mContext = context;
        mPath = path;
        mBody = body;
        mShowProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if (mShowProgress)
            mProgressDialog = ProgressDialog.show(mContext, null, null, true);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + mPath).openConnection();
            if (mBody != null) {
                // setDoOutput makes HttpURLConnection send POST instead of its default GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(mBody.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request after the body is written; any status but 200,
            // such as 404 or 400, ends here as null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body has no token and gives "" instead of throwing.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            // The exception is logged, not thrown; onPostExecute then shows the error toast for
            // the null.
            MyLog.d("Shop server not reached: %s", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        if (answer == null)
            Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_SHORT).show();
        // onAnswer is called on null too, so every subclass must check for it.
        onAnswer(answer);
    }

    protected abstract void onAnswer(String answer);
}
