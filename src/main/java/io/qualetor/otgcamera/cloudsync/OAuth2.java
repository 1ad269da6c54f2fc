/*
 * Runs the authorization-code flow against one client. getAuthorizationUrl builds the sign-in page
 * address, and onRedirected takes the code from the redirect. signIn instead reuses a stored
 * access token or sends the stored refresh token. Both exchanges go through requestToken, which
 * posts an OkHttp call on OkHttp's own thread. The answer is stored by saveTokens and reported to
 * OAuth2Callback through finishTokenRequest. mTokenCall is guarded by this object's lock. The
 * tokens and their expiry live in GlobalSettings, so they outlast the instance.
 */
package io.qualetor.otgcamera.cloudsync;

import android.content.Context;
import android.net.Uri;

import io.qualetor.otgcamera.GlobalSettings;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

// OAuth2 authorization-code flow; the tokens are kept in the app's settings.
public class OAuth2 {

    /**
     * Called on OkHttp's callback thread while this object's lock is held, and only after a call
     * that returned asyncOperationStarted.
     */
    public interface OAuth2Callback {
        void oauth2Success();
        void oauth2Failure(CloudSync.CloudSyncError error);
    }

    private final Context mContext;
    private final String mClientId;
    private final String mRedirectUri;
    private final String mAuthServerUrl;
    private final String mTokenServerUrl;
    private final OAuth2Callback mCallback;
    /**
     * Created on the first token request and reused for later ones.
     */
    private OkHttpClient mHttpClient;
    // The token request in flight; while it runs, signIn answers asyncOperationStarted without a second one.
    private Call mTokenCall;

    /**
     * providerId is sent as client_id, both in the authorization URL and in every token form.
     */
    public OAuth2(Context context, String providerId, String redirectUri, String authServerUrl, String tokenServerUrl, OAuth2Callback callback) {
        mContext = context;
        mClientId = providerId;
        mRedirectUri = redirectUri;
        mAuthServerUrl = authServerUrl;
        mTokenServerUrl = tokenServerUrl;
        mCallback = callback;
    }

    public String getAuthorizationUrl(String scope, String state) {
        // buildUpon keeps any query already in the server URL and appends these encoded
        // parameters.
        Uri.Builder builder = Uri.parse(mAuthServerUrl).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", mClientId)
                .appendQueryParameter("redirect_uri", mRedirectUri);
        // A null scope or state is left out of the URL entirely.
        if (scope != null)
            builder.appendQueryParameter("scope", scope);
        if (state != null)
            builder.appendQueryParameter("state", state);
        return builder.build().toString();
    }

    // takes the code from the redirect and exchanges it for tokens
    public CloudSync.CloudSyncError onRedirected(String url) {
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        // "?code=abc" goes on to the exchange. "?error=access_denied", or a URL with both code and
        // error, returns authorizationRefused without a network call.
        if (code == null || uri.getQueryParameter("error") != null)
            return CloudSync.CloudSyncError.authorizationRefused;

        // The redirect_uri sent here is the same value used in getAuthorizationUrl, as the code
        // grant requires.
        return requestToken(new FormBody.Builder().add("grant_type", "authorization_code").add("code", code)
                .add("redirect_uri", mRedirectUri));
    }

    public synchronized CloudSync.CloudSyncError signIn() {
        // This path answers synchronously and never reaches the callback.
        if (hasValidAccessToken())
            return CloudSync.CloudSyncError.success;

        String refreshToken = GlobalSettings.getString(mContext, GlobalSettings.Name.OAuth2RefreshToken, null);
        if (refreshToken == null)
            return CloudSync.CloudSyncError.userAuthorizationRequired;

        return requestToken(new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken));
    }

    public String getAccessToken() {
        return GlobalSettings.getString(mContext, GlobalSettings.Name.OAuth2AccessToken, null);
    }

    /**
     * Checks only the stored values, with no network call.
     */
    public CloudSync.CloudSyncError getCredentialsStatus() {
        // An expired access token still counts as signed in while a refresh token can renew it.
        return (hasValidAccessToken() || GlobalSettings.getString(mContext, GlobalSettings.Name.OAuth2RefreshToken, null) != null) ?
                CloudSync.CloudSyncError.success : CloudSync.CloudSyncError.userAuthorizationRequired;
    }

    /**
     * Removing all three keys makes hasValidAccessToken false and getCredentialsStatus return
     * userAuthorizationRequired.
     */
    public synchronized void signOut() {
        GlobalSettings.remove(mContext, GlobalSettings.Name.OAuth2AccessToken);
        GlobalSettings.remove(mContext, GlobalSettings.Name.OAuth2RefreshToken);
        GlobalSettings.remove(mContext, GlobalSettings.Name.OAuth2ExpiresAt);
    }

    private boolean hasValidAccessToken() {
        // A missing expiry reads as 0, so the token counts as expired. An expiry of Long.MAX_VALUE
        // never passes.
        return getAccessToken() != null &&
                System.currentTimeMillis() < GlobalSettings.getLong(mContext, GlobalSettings.Name.OAuth2ExpiresAt, 0);
    }

    private synchronized CloudSync.CloudSyncError requestToken(FormBody.Builder form) {
        // While a call is in flight, a second request drops its own form. Its caller learns the
        // outcome from the first call's callback.
        if (mTokenCall != null)
            return CloudSync.CloudSyncError.asyncOperationStarted;

        if (mHttpClient == null)
            mHttpClient = new OkHttpClient();

        Request request = new Request.Builder().url(mTokenServerUrl).post(form.add("client_id", mClientId).build()).build();
        mTokenCall = mHttpClient.newCall(request);
        // enqueue returns at once. The outcome arrives later on OkHttp's thread, outside this lock
        // until finishTokenRequest takes it.
        mTokenCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finishTokenRequest(CloudSync.CloudSyncError.networkError);
            }

            @Override
            public void onResponse(Call call, Response response) {
                CloudSync.CloudSyncError error;
                // try-with-resources closes the body. A body that is not JSON ends as serverError
                // even on HTTP 200.
                try (ResponseBody body = response.body()) {
                    JSONObject json = new JSONObject(body.string());
                    if (response.isSuccessful()) {
                        // saveTokens reads access_token before storing anything, so an answer
                        // without it stores nothing and becomes serverError.
                        saveTokens(json);
                        error = CloudSync.CloudSyncError.success;
                    } else if ("invalid_grant".equals(json.optString("error"))) {
                        // the grant is gone for good, so the user has to authorize again
                        signOut();
                        error = CloudSync.CloudSyncError.invalidGrant;
                    } else {
                        error = CloudSync.CloudSyncError.serverError;
                    }
                } catch (IOException e) {
                    // Reading the body can fail after the status arrived; that counts as
                    // networkError.
                    error = CloudSync.CloudSyncError.networkError;
                } catch (JSONException e) {
                    error = CloudSync.CloudSyncError.serverError;
                }
                finishTokenRequest(error);
            }
        });
        return CloudSync.CloudSyncError.asyncOperationStarted;
    }

    private void saveTokens(JSONObject json) throws JSONException {
        String accessToken = json.getString("access_token");
        // Without expires_in the token does not expire; a refresh answer may keep the old refresh token.
        long expiresAt = json.has("expires_in") ? System.currentTimeMillis() + json.getLong("expires_in") * 1000 : Long.MAX_VALUE;
        GlobalSettings.putString(mContext, GlobalSettings.Name.OAuth2AccessToken, accessToken);
        GlobalSettings.putLong(mContext, GlobalSettings.Name.OAuth2ExpiresAt, expiresAt);
        // When the answer has no refresh_token, the stored one stays.
        if (json.has("refresh_token"))
            GlobalSettings.putString(mContext, GlobalSettings.Name.OAuth2RefreshToken, json.getString("refresh_token"));
    }

    // The callback runs under the lock, so a signIn meanwhile sees either the request or its result.
    private synchronized void finishTokenRequest(CloudSync.CloudSyncError error) {
        // Cleared before the callback, so a signIn made from inside the callback on this thread
        // can take the lock again and start a new request.
        mTokenCall = null;
        if (error == CloudSync.CloudSyncError.success)
            mCallback.oauth2Success();
        else
            mCallback.oauth2Failure(error);
    }
}
