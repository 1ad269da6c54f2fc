/*
 * Feeds the OAuth2Provider base five string resources: client ID, redirect URI, authorization
 * endpoint, token endpoint and scope. It also reports its type and display name.
 */
package io.qualetor.otgcamera.cloudsync;

import android.content.Context;

import io.qualetor.otgcamera.R;

// The OAuth2 cloud storage provider; its client and server settings are in res/values/cloudsync_settings.xml.
class OAuth2CloudProvider extends OAuth2Provider {

    OAuth2CloudProvider(Context context) {
        super(context, context.getString(R.string.cloudsync_client_id), context.getString(R.string.cloudsync_redirect_uri),
                context.getString(R.string.cloudsync_authorization_endpoint), context.getString(R.string.cloudsync_token_endpoint),
                context.getString(R.string.cloudsync_scope));
    }

    @Override
    public CloudSync.ProviderType getType() {
        // This is the value that createProviderInstance maps back to this class.
        return CloudSync.ProviderType.oauth2Cloud;
    }

    @Override
    public String getProviderName() {
        return mContext.getString(R.string.cloud_provider_name);
    }
}
