/*
 * Shares the OAuth2 sign-in and token logic that cloud providers build on. Sign-in results from
 * the OAuth2 helper go to the stored AuthCallback in one of three ways: at once, after a redirect
 * passed to onAuthRedirect, or later through oauth2Success and oauth2Failure. Token requests that
 * arrive while sign-in is still running are queued under the mOAuth2 lock and released together
 * when the outcome arrives. Subclasses get a builder with a bearer header from
 * synchronousGetAuthenticatedRequest, send the request through synchronousRequest, and post such
 * blocking work with postOnRequestThread. An error saved by signOutAndReportError is reported by
 * checkSavedCredentials until the next signIn clears it.
 */
package io.qualetor.otgcamera.cloudsync;

import android.content.Context;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.util.PostableThread;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// a base class which implements some of the CloudSync.Provider interface functions for OAuth2-based providers
abstract class OAuth2Provider implements CloudSync.Provider, OAuth2.OAuth2Callback {

    // a callback to receive an authentication token, either synchronously or asynchronously
    interface TokenCallback{
        void onSuccess(String token);
        void onFailure(CloudSync.CloudSyncError error);
    }

    /**
     * Carries the non-success CloudSyncError from a token request so blocking callers can throw
     * it; the message text is fixed.
     */
    class TokenException extends Exception {
        public final CloudSync.CloudSyncError tokenError;
        public TokenException(CloudSync.CloudSyncError error) {
            super("OAuth2 exception");
            tokenError = error;
        }
    }

    /**
     * Written by the HTTP callback thread and read by the waiting caller: code 0 with no exception
     * means no result yet, -1 means the transport failed, and response is set only for a 2xx body
     * that parsed as JSON.
     */
    class ServerResponse {
        public int code;
        public JSONObject response;
        public Throwable e;

        ServerResponse(int code) {
            this.code = code;
        }
    }

    Context mContext;
    private String mRedirectUri;
    private String mScope;
    private CloudSync.AuthCallback mAuthCallback;

    private final OAuth2 mOAuth2;
    /**
     * Callbacks waiting for an in-progress sign-in; guarded by the mOAuth2 monitor and replaced
     * with a fresh list, not cleared, when drained.
     */
    private ArrayList<TokenCallback> mPendingOperations = new ArrayList<>();
    private OkHttpClient mHttpClient;
    /**
     * Once cancelOperation sets this to null, postOnRequestThread returns false for the rest of
     * this object's life.
     */
    private PostableThread mRequestThread = new PostableThread();

    OAuth2Provider(Context context, String provider_id, String redirectUri, String authServerUrl, String tokenServerUrl, String scope) {
        mContext = context;
        mRedirectUri = redirectUri;
        mScope = scope;
        mOAuth2 = new OAuth2(context, provider_id, redirectUri, authServerUrl, tokenServerUrl, this);
    }

    @Override
    public boolean signIn (CloudSync.AuthCallback authCallback) {
        // Clears any error saved by signOutAndReportError so that checkSavedCredentials reflects
        // this new attempt.
        GlobalSettings.remove(mContext, GlobalSettings.Name.SyncError);
        mAuthCallback = authCallback;
        CloudSync.CloudSyncError error;
        switch (error = mOAuth2.signIn()) {
            case success:
                authCallback.onAuthSuccess();
                break;
            case asyncOperationStarted:
                break;
            case userAuthorizationRequired:
                mAuthCallback.startOAuth2(mOAuth2.getAuthorizationUrl(mScope, null), mRedirectUri);
                break;
            default:
                // Only this path returns false; success, a pending async step and required user
                // authorization all count as a started sign-in.
                authCallback.onAuthError(error);
                return false;
        }

        return true;
    }

    @Override
    public boolean signOut() {
        mOAuth2.signOut();
        return true;
    }

    // the derived classes signal when they receive the redirect request they got from the Oauth2 server
    @Override
    public void onAuthRedirect (String redirectUrl) {
        CloudSync.CloudSyncError error = mOAuth2.onRedirected(redirectUrl);
        // Both success and asyncOperationStarted stay silent here; the final outcome of the
        // exchange arrives through oauth2Success or oauth2Failure.
        if (error != CloudSync.CloudSyncError.success && error != CloudSync.CloudSyncError.asyncOperationStarted) {
            mAuthCallback.onAuthError(error);
        }
    }

    // here we get called back when the OAuth2 SDK authenticates or fails to authenticate
    @Override
    public void oauth2Success() {
        mAuthCallback.onAuthSuccess();
        ArrayList<TokenCallback> pendingOperations;
        // The list is swapped under the same lock that getAccessTokenAsync holds while queueing,
        // so no callback is added while the batch is taken, and the callbacks then run without the
        // lock.
        synchronized (mOAuth2) {
            pendingOperations = mPendingOperations;
            mPendingOperations = new ArrayList<>();
        }

        String accessToken = mOAuth2.getAccessToken();
        for (TokenCallback operation : pendingOperations) {
            operation.onSuccess(accessToken);
        }
    }

    @Override
    public void oauth2Failure (CloudSync.CloudSyncError error) {
        mAuthCallback.onAuthError(error);

        ArrayList<TokenCallback> pendingOperations;
        synchronized (mOAuth2) {
            pendingOperations = mPendingOperations;
            mPendingOperations = new ArrayList<>();
        }

        for (TokenCallback operation : pendingOperations) {
            operation.onFailure(error);
        }
    }

    /**
     * Holds the mOAuth2 lock across signIn and the queueing so that a concurrent drain cannot miss
     * the callback; on success or failure the callback runs at once on this thread, still inside
     * the lock.
     */
    private CloudSync.CloudSyncError getAccessTokenAsync(TokenCallback tokenCallback) {
        synchronized (mOAuth2) {
            CloudSync.CloudSyncError error;
            switch (error = mOAuth2.signIn()) {
                case success:
                    String accessToken = mOAuth2.getAccessToken();
                    tokenCallback.onSuccess(accessToken);
                    break;
                case asyncOperationStarted:
                    mPendingOperations.add(tokenCallback);
                    break;
                default:
                    tokenCallback.onFailure(error);
            }

            return error;
        }
    }

    private Request.Builder getAuthenticatedRequest(String accessToken) {
        // For example, token abc gives the header Authorization: Bearer abc; the builder still
        // needs a URL before build succeeds.
        return new Request.Builder().addHeader("Authorization", "Bearer " + accessToken);
    }

    // executes the request and blocks until the response has arrived
    ServerResponse synchronousRequest(Request request) throws IOException, JSONException, InterruptedException {
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient();
        }

        // here's where we dangerously synchronize the calling thread and the callback thread
        final ServerResponse serverResponse = new ServerResponse(0);
        Call call = mHttpClient.newCall(request);
        // The callback runs on an OkHttp thread while this thread waits on serverResponse below.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                synchronized (serverResponse) {
                    serverResponse.code = -1;
                    serverResponse.e = e;
                    serverResponse.notify();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                synchronized (serverResponse) {
                    try {
                        serverResponse.code = response.code();
                        // Only 2xx bodies are parsed; other status codes come back with response
                        // null, so callers must check code.
                        if (goodResponseCode(serverResponse.code)) {
                            serverResponse.response = new JSONObject(response.body().string());
                        }
                    } catch (IOException e) {
                        serverResponse.e = e;
                        // The exception is stored for the waiting thread and also rethrown to
                        // OkHttp; the finally block still wakes the waiter.
                        throw e;
                    } catch (JSONException e) {
                        serverResponse.e = e;
                    } finally {
                        // Notify on every path, including when parsing throws, so the waiter is
                        // always woken. A body that was not read is closed here.
                        response.close();
                        serverResponse.notify();
                    }
                }
            }
        });

        synchronized (serverResponse) {
            try {
                // The loop guards against spurious wakeups; any nonzero code or a stored exception
                // ends it, so a 404, for example, returns with code 404 and no exception.
                while (serverResponse.code == 0 && serverResponse.e == null) {
                    serverResponse.wait();
                }

                // Only IOException and JSONException are rethrown; another stored Throwable leaves
                // e set on the returned object.
                if (serverResponse.e != null) {
                    if (serverResponse.e instanceof IOException) {
                        throw (IOException)serverResponse.e;
                    } else if (serverResponse.e instanceof JSONException) {
                        throw (JSONException)serverResponse.e;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting, such as the one cancelOperation sends to the request
                // thread, cancels the HTTP call before rethrowing.
                call.cancel();
                throw e;
            }
        }
        return serverResponse;
    }

    Request.Builder synchronousGetAuthenticatedRequest() throws TokenException, InterruptedException {
        // One-element arrays let the anonymous callback hand back results; syncError is also the
        // monitor, and null in it means no answer yet.
        final CloudSync.CloudSyncError[] syncError = new CloudSync.CloudSyncError[]{null};
        final String[] token = new String[]{null};
        getAccessTokenAsync(new TokenCallback() {
            @Override
            public void onSuccess(String accessToken) {
                synchronized (syncError) {
                    token[0] = accessToken;
                    syncError[0] = CloudSync.CloudSyncError.success;
                    syncError.notify();
                }
            }

            @Override
            public void onFailure(CloudSync.CloudSyncError error) {
                synchronized (syncError) {
                    syncError[0] = error;
                    syncError.notify();
                }
            }
        });

        synchronized (syncError) {
            // The callback may already have run inside getAccessTokenAsync, in which case
            // syncError is set and no wait happens.
            while (syncError[0] == null) {
                syncError.wait();
            }

            if (syncError[0] != CloudSync.CloudSyncError.success) {
                throw new TokenException(syncError[0]);
            }
        }

        return getAuthenticatedRequest(token[0]);
    }

    /**
     * Synchronized on this, like the swap in cancelOperation, so nothing is posted once the thread
     * has been taken away; startThread is called before each post.
     */
    synchronized boolean postOnRequestThread(Runnable runnable) {
        if (mRequestThread != null) {
            mRequestThread.startThread();
            mRequestThread.post(runnable);
            return true;
        }

        return false;
    }

    @Override
    public void cancelOperation() {
        PostableThread requestThread = null;
        synchronized (this) {
            requestThread = mRequestThread;
            mRequestThread = null;
        }

        if (requestThread != null) {
            // The interrupt wakes a wait in synchronousRequest or
            // synchronousGetAuthenticatedRequest running on that thread, which then throws
            // InterruptedException.
            requestThread.interrupt();
            requestThread.stopThread();
        }
    }

    @Override
    public CloudSync.CloudSyncError checkSavedCredentials() {
        // A saved error takes priority; success is the default when none is stored.
        CloudSync.CloudSyncError error =
                GlobalSettings.getEnum(mContext, GlobalSettings.Name.SyncError, CloudSync.CloudSyncError.class, CloudSync.CloudSyncError.success);

        // if previous errors occured, return them, otherwise check the saved credentials
        return error != CloudSync.CloudSyncError.success ? error : mOAuth2.getCredentialsStatus();
    }

    void signOutAndReportError(CloudSync.CloudSyncError error) {
        // The saved error is returned by checkSavedCredentials until the next signIn removes it.
        mOAuth2.signOut();
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.SyncError, error);
    }

    static boolean goodResponseCode(int responseCode) {
        // For example, 204 counts as good, while 199 and 300 do not.
        return responseCode >= 200 && responseCode < 300;
    }
}
