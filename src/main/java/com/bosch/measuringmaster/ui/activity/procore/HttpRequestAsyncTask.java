/*
 * Runs one HTTP GET in the background and returns the response body through
 * HttpRequestAsyncTaskInformer, tagged with the caller's resultCode. onPreExecute shows a modal
 * progress dialog on the app's current activity. doInBackground builds the request through
 * attachRequestHeaders and returns the body only for status 200 or 201. onPostExecute dismisses
 * the dialog and calls onTaskDone unless the task was cancelled. The headers depend on the URL:
 * matching API paths get a bearer token from shared preferences, and projects and folders paths
 * also get a company id, which must have been passed to the constructor.
 */
package com.bosch.measuringmaster.ui.activity.procore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.utils.Procore.ProcoreOAuthUtil;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

/**
 * Class that you can used to execute a get request.<br>
 *
 */
public class HttpRequestAsyncTask extends AsyncTask<String, Void, String> {

    private HttpRequestAsyncTaskInformer mCallBack;
    /**
     * Passed back to onTaskDone as its type, so one informer can tell several tasks apart.
     */
    private int resultCode = 0;
    /**
     * Null unless the three-argument constructor is used; it is required for projects and folders
     * URLs.
     */
    private String companyId = null;
    protected ProgressDialog progress;

    /**
     * Leaves mCallBack null, so onPostExecute notifies nobody.
     */
    public HttpRequestAsyncTask() {

    }

    /**
     * Constructor of the Http request asynctask
     *
     * @param cb
     *            A reference to know if the urlRequest has been done succefully
     *
     */
    public HttpRequestAsyncTask(HttpRequestAsyncTaskInformer cb, int resultCode) {
        mCallBack = cb;
        this.resultCode = resultCode;
        this.companyId = null;
    }

    /**
     * Constructor of the Http request asynctask
     *
     * @param cb
     *            A reference to know if the urlRequest has been done succefully
     *
     */
    public HttpRequestAsyncTask(HttpRequestAsyncTaskInformer cb, int resultCode, String companyId) {
        mCallBack = cb;
        this.resultCode = resultCode;
        this.companyId = companyId;
    }

    @Override
    protected void onPreExecute() {
        // Shown on the UI thread as an indeterminate dialog with an empty title on whichever
        // activity MeasuringMasterApp reports.
        progress = ProgressDialog.show(MeasuringMasterApp.getActivity(), "", "Loading please wait...", true);
        progress.setProgressStyle(android.R.attr.progressBarStyleSmall);
    }

    @Override
    protected String doInBackground(String... params) {
        // Only params[0] is used; with no arguments the result is null.
        if (params.length > 0) {

            String url = params[0];
            HttpClient httpClient = new DefaultHttpClient();
            // The IllegalArgumentException from attachRequestHeaders is raised outside the try
            // block, and the handlers below catch only IOException and ParseException.
            HttpGet getProjectsRequest = attachRequestHeaders(url);

            try {
                HttpResponse response = httpClient.execute(getProjectsRequest);

                if (response != null) {
                    Log.d("HttpRequestAsyncTask", "Response code for URL " + url + " : " + response.getStatusLine().getStatusCode());
                    // Any other status falls through to null, the same result as an I/O or parse
                    // error, so the informer cannot tell these cases apart.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {

                        String result = EntityUtils.toString(response.getEntity());
                        return result;

                    }
                }
            } catch (IOException e) {
                Log.e("HttpRequestAsyncTask", "Error Http response " + e.getLocalizedMessage());
            } catch (ParseException e) {
                Log.e("HttpRequestAsyncTask", "Error Parsing Http response " + e.getLocalizedMessage());
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        // A cancelled task does not notify the informer; otherwise the informer gets the body or
        // null.
        if (!isCancelled()) {
            if (mCallBack != null) {
                mCallBack.onTaskDone(resultCode, result);
            }
        }
    }

    public String getAccessToken() {
        SharedPreferences prefs = MeasuringMasterApp.getActivity().getSharedPreferences("procore_authtoken", Context.MODE_PRIVATE);
        // Reads the token that OAuth2ProcoreActivity's exchange task stores under the same
        // preferences name and key.
        return "Bearer " + prefs.getString("accessToken", "");
    }

    protected HttpGet attachRequestHeaders(String url) {
        HttpGet getProjectsRequest = new HttpGet(url);

        //Check if we need to add the procore auth header
        if (isProcoreAuthHeaderNeeded(url)) {
            getProjectsRequest.setHeader("Authorization", getAccessToken());
        }

        //Check if we need to add the procore company header
        if (isProcoreCompanyHeaderNeeded(url)) {
            // Only a null companyId throws; any other value is sent as the company header.
            if (companyId == null) {
                Log.d("HttpRequestAsyncTask", "CompanyId is null or empty");
                throw new IllegalArgumentException("Procore Company ID cannot be null or empty");
            } else {
                getProjectsRequest.setHeader("Procore-Company-Id", companyId);
            }
        }

        return getProjectsRequest;
    }

    protected Boolean isProcoreAuthHeaderNeeded(String url) {
        // Substring match on the API base plus the path; any URL matching "/vapid/folders/" also
        // matches "/vapid/folders". For example, base + "/vapid/projects?x=1" gets both headers,
        // while a companies URL gets only the Authorization header.
        return url.contains(ProcoreOAuthUtil.getApiUrl() + "/vapid/companies")
                || url.contains(ProcoreOAuthUtil.getApiUrl() + "/vapid/projects")
                || url.contains(ProcoreOAuthUtil.getApiUrl() + "/vapid/folders")
                || url.contains(ProcoreOAuthUtil.getApiUrl() + "/vapid/folders/")
                ;
    }

    protected Boolean isProcoreCompanyHeaderNeeded(String url) {
        return url.contains(ProcoreOAuthUtil.getApiUrl() + "/vapid/projects")
                || url.contains(ProcoreOAuthUtil.getApiUrl() + "/vapid/folders")
                || url.contains(ProcoreOAuthUtil.getApiUrl() + "/vapid/folders/")
                ;
    }

}
