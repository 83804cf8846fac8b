/*
 * Runs an OAuth2 authorization-code login in a WebView and stores the access token it receives for
 * later API calls. onCreate clears the WebView cache, form data, history and cookies, and then
 * loads the authorize URL. The chrome client waits for a fully loaded page at the redirect URI,
 * checks the state parameter, and starts PostRequestAsyncTask with the token-exchange URL. That
 * task POSTs the request, reads expires_in and access_token from the JSON reply, and saves the
 * token with its absolute expiry time. Its onPostExecute sets RESULT_OK or RESULT_CANCELED and
 * finishes. The progress dialog pd is shared: it is dismissed whenever a page finishes and again
 * after the exchange.
 */
package com.bosch.measuringmaster.ui.activity.procore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.utils.Procore.ProcoreOAuthUtil;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to receive a code as result from the Procore API in order to authorized the user.<br>
 */
public class OAuth2ProcoreActivity extends AbstractBaseActivity {

    private WebView webView;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth2_procore);
        webView = (WebView) findViewById(R.id.procore_login_web_view);

        //clearing cache
        webView.loadUrl("about:blank");
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();

        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 cookies are cleared asynchronously and the result reaches the callback;
        // older versions use the synchronous removeAllCookie.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    Log.d("AbstractBaseActivity", "Cookie removed: " + aBoolean);

                }
            });
        } else {
            cookieManager.removeAllCookie();
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);
        // Shown before the first load; onPageFinished dismisses it after any page.
        pd = ProgressDialog.show(this, "", getString(R.string.loading), true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                Log.d("AbstractBaseActivity", "setWebViewClient - onPageFinished " + url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                Log.v("inside setWebChromeClient()-onProgressChanged: ", String.valueOf(progress));
                // Acts only once the page reports progress 100 and its URL begins with the
                // redirect URI passed in both generated URLs.
                if (view.getProgress() == 100) {
                    Log.v("inside setWebChromeClient()-onProgressChanged: ", "***All done!!***");
                    final String url = view.getUrl();

                    if (url.startsWith("https://oauth-redirect.example")) {
                        Log.i("Authorize", "");
                        Uri uri = Uri.parse(url);

                        // Check for any possible attack
                        String stateToken = uri.getQueryParameter("state");
                        // The state must equal the value sent in getAuthorizationUrl; if it is
                        // missing or different the method returns, no token is requested, and the
                        // activity stays open.
                        if (stateToken == null || !stateToken.equals("E3ZYKC1T6H2yP4z")) {
                            Log.e("Authorize", "State token doesn't match");
                            return;
                        }

                        // Get the auth code to exchange with an access code
                        String authorizationToken = uri.getQueryParameter("code");
                        // A missing code is only logged; execution continues to build the exchange
                        // URL.
                        if (authorizationToken == null) {
                            Log.i("Authorize", "The user doesn't allow authorization.");
                        }
                        Log.i("Authorize", "Auth token received");

                        // Generate URL for requesting Access Token
                        String accessTokenUrl = getAccessTokenUrl(authorizationToken);

                        //Get the access token using a web async task
                        PostRequestAsyncTask task = new PostRequestAsyncTask();
                        Log.i("Authorize", "Requesting access token");

                        task.execute(accessTokenUrl);
                    }
                }
            }
        });

        // Generate URL for requesting Dialog
        String authUrl = getAuthorizationUrl();
        Log.i("Authorize", "Loading Auth Url: " + authUrl);

        //Load the procore dialog in a webView
        webView.loadUrl(authUrl);
    }

    /**
     * Puts grant_type=authorization_code, the code, the client id, the same redirect URI and the
     * client secret in the query string of the token endpoint; the values are appended without URL
     * encoding.
     */
    private static String getAccessTokenUrl(String authorizationToken) {
        return ProcoreOAuthUtil.getLoginUrl() + "/oauth/token" + "?grant_type=" + "authorization_code"
                + "&code=" + authorizationToken
                + "&client_id=" + "YOUR_CLIENT_ID"
                + "&redirect_uri=" + "https://oauth-redirect.example"
                + "&client_secret=" + "YOUR_CLIENT_SECRET";
    }

    /**
     * Requests response_type=code with the client id, the state checked in onProgressChanged, and
     * the redirect URI that the chrome client watches for.
     */
    private static String getAuthorizationUrl() {
        return ProcoreOAuthUtil.getLoginUrl() + "/oauth/authorize" + "?response_type=" + "code"
                + "&client_id=" + "YOUR_CLIENT_ID"
                + "&state=" + "E3ZYKC1T6H2yP4z"
                + "&redirect_uri=" + "https://oauth-redirect.example";
    }

    /**
     * A non-static inner class, so it can use pd, getSharedPreferences, setResult and finish from
     * the enclosing activity.
     */
    private class PostRequestAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (params.length > 0) {

                String url = params[0];
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost getTokenRequest = new HttpPost(url);
                try {
                    HttpResponse response = httpClient.execute(getTokenRequest);


                    // Only status 200 is accepted; anything else returns false.
                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        String result = EntityUtils.toString(response.getEntity());
                        JSONObject json = new JSONObject(result);
                        // Missing fields default to 0 and null, so the check below rejects them;
                        // for example, expires_in 7200 gives an expiry of now plus 7200 seconds in
                        // epoch milliseconds.
                        int expiresIn = json.has("expires_in") ? json.getInt("expires_in") : 0;
                        String accessToken = json.has("access_token") ? json.getString("access_token") : null;

                        if (expiresIn > 0 && accessToken != null) {
                            Log.i("Authorize", "Access Token received. It will expires in " + expiresIn + " secs");

                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.SECOND, expiresIn);
                            long expireDate = calendar.getTimeInMillis();

                            // The keys written here match those read by
                            // HttpRequestAsyncTask.getAccessToken; commit writes synchronously,
                            // which is fine on this background thread.
                            SharedPreferences.Editor pref = getSharedPreferences("procore_authtoken", Context.MODE_PRIVATE).edit();
                            pref.putLong("expires", expireDate);
                            pref.putString("accessToken", accessToken);
                            pref.commit();
                            return true;
                        }
                    }
                } catch (IOException e) {
                    Log.e("Authorize", "Error Http response " + e.getLocalizedMessage());
                } catch (ParseException e) {
                    Log.e("Authorize", "Error Parsing Http response " + e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.e("Authorize", "Error Parsing Http response " + e.getLocalizedMessage());
                }
            }
            // Every failure path ends here, which leads to RESULT_CANCELED.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // The returned intent carries no extras, so the caller sees only the result code.
            Intent intentReturned = new Intent();
            if (result) {
                setResult(RESULT_OK, intentReturned);
            } else {
                setResult(RESULT_CANCELED, intentReturned);
            }
            finish();
        }
    }


}
