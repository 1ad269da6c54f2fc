package io.qualetor.otgcamera.cloudsync;

import android.content.Context;

import io.qualetor.otgcamera.R;

public class CloudSync {

    // The settings spinner shows None at position 0 and each type at ordinal + 1.
    public enum ProviderType {
        oauth2Cloud
    }

    public enum CloudSyncError {
        success,
        asyncOperationStarted,
        userAuthorizationRequired,
        userCancelled,          // the sign-in page was left without a redirect
        authorizationRefused,   // the redirect carried an error instead of a code
        invalidGrant,           // the token server refused the code or the refresh token
        serverError,            // any other answer of the token server
        networkError            // no answer from the token server
    }

    public interface AuthCallback {
        void startOAuth2(String url, String redirectUrl);
        void onAuthSuccess();
        void onAuthError(CloudSyncError error);
    }

    public interface Provider {
        boolean signIn(AuthCallback authCallback);
        boolean signOut();
        void onAuthRedirect(String redirectUrl);
        void cancelOperation();
        CloudSyncError checkSavedCredentials();
        ProviderType getType();
        String getProviderName();
    }

    // one description per ProviderType, in ordinal order
    public static String[] getProviderDescriptions(Context context) {
        return new String[] { context.getString(R.string.cloud_provider_description) };
    }

    public static Provider createProviderInstance(Context context, ProviderType type) {
        if (type == null)
            return null;

        switch (type) {
            case oauth2Cloud:
                return new OAuth2CloudProvider(context);
            default:
                return null;
        }
    }
}
