/*
 * Robolectric tests for the cloud sync settings row and the OAuth2 sign-in flow. Each test runs
 * against an OAuth2StandInServer that listens on the port named in the token endpoint string
 * resource. The UI tests open Settings through openCloudSyncRow and press the row's button to
 * reach OAuth2Fragment. followSignIn then fetches the URL the WebView last loaded and hands the
 * 302's Location to the WebViewClient. The last test calls CloudSync.Provider directly through an
 * AuthCallback that records outcomes in order. Results are read from the button label, the visible
 * fragment, dialogs, and the tokens and provider stored in GlobalSettings.
 */
package io.qualetor.otgcamera.cloudsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.fragments.OAuth2Fragment;
import io.qualetor.otgcamera.fragments.SettingsFragment;
import io.qualetor.otgcamera.standin.OAuth2StandInServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own server
     * and never sees refuse or expiresIn values set by another test.
     */
    private final OAuth2StandInServer mServer = new OAuth2StandInServer();
    /**
     * The Robolectric application context, used both for string resources and for reading and
     * writing GlobalSettings.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Assigned by openCloudSyncRow and replaced when a test restarts the activity, so helpers
     * always read the current activity.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws IOException {
        // The server must listen where the app sends token requests, so the port is taken from the
        // same endpoint resource the app uses.
        mServer.start(Uri.parse(mContext.getString(R.string.cloudsync_token_endpoint)).getPort());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Polls up to 500 times, each round running pending main-looper tasks and then sleeping 10 ms.
     * Results from network work on other threads can then be posted and handled; the final assert
     * fails the test if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // starts the app and opens Settings; returns the cloud sync row
    private View openCloudSyncRow() throws InterruptedException {
        // setup() takes the new activity through its lifecycle until it is resumed and visible, so
        // the main menu can be clicked at once.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mController.get().findViewById(R.id.main_menu_settings).performClick();
        waitFor(() -> mController.get().findViewById(R.id.settings_sync_provider) != null);
        // The spinner's grandparent is the whole sync row, so the sign-in/out button in the same
        // row can later be found from the returned view.
        return (View)mController.get().findViewById(R.id.settings_sync_provider).getParent().getParent();
    }

    private static String text(View row) {
        // Tests compare this label with the literal "Sign in" and "Sign out", so it tracks both
        // the sign-in state and the English strings.
        return ((Button)row.findViewById(R.id.settings_sync_sign_in_out)).getText().toString();
    }

    // presses Sign in and waits for the sign-in page
    private WebView signIn(View row) throws InterruptedException {
        row.findViewById(R.id.settings_sync_sign_in_out).performClick();
        // Both checks are needed: the fragment can be visible before its view exists, and
        // getView() would then return null.
        waitFor(() -> mController.get().getVisibleFragment() instanceof OAuth2Fragment && mController.get().getVisibleFragment().getView() != null);
        return mController.get().getVisibleFragment().getView().findViewById(R.id.web_browser);
    }

    // the stand-in's sign-in page answers with its redirect, which the WebView reports
    private static void followSignIn(WebView web) throws IOException {
        // Redirects are not followed, so the 302 and its Location header can be read instead of
        // the client requesting the redirect URI itself.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response response = client.newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute()) {
            assertEquals(302, response.code());
            // Passing the Location to shouldOverrideUrlLoading does what the WebView would do on
            // that redirect, which is how the fragment receives the authorization result.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, response.header("Location"));
        }
    }

    @Test
    public void providerChoiceIsSavedAndSurvivesRestart() throws InterruptedException {
        View row = openCloudSyncRow();
        Spinner spinner = row.findViewById(R.id.settings_sync_provider);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals(mContext.getString(R.string.settings_cloud_sync_none), spinner.getAdapter().getItem(0));
        assertEquals(mContext.getString(R.string.cloud_provider_description), spinner.getAdapter().getItem(1));
        // With the first entry (none) selected, the sign-in/out button is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.settings_sync_sign_in_out).getVisibility());

        spinner.setSelection(1);
        waitFor(() -> "Sign in".equals(text(row)));
        assertEquals(CloudSync.ProviderType.oauth2Cloud,
                GlobalSettings.getEnum(mContext, GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.class, null));

        // The old activity is destroyed and a new one built, so the restored selection must come
        // from stored settings rather than from the old views.
        mController.pause().stop().destroy();
        View restartedRow = openCloudSyncRow();
        assertEquals(1, ((Spinner)restartedRow.findViewById(R.id.settings_sync_provider)).getSelectedItemPosition());
        assertEquals("Sign in", text(restartedRow));
    }

    @Test
    public void signInThroughThePageAndSignOut() throws Exception {
        // The provider is preset in GlobalSettings, so the row already offers Sign in and the
        // spinner is not touched.
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.oauth2Cloud);
        View row = openCloudSyncRow();
        WebView web = signIn(row);
        assertEquals("Sign in to Cloud storage", ((TextView)((View)web.getParent()).findViewById(R.id.web_title)).getText().toString());
        // The "?" shows that query parameters follow the authorization endpoint.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(mContext.getString(R.string.cloudsync_authorization_endpoint) + "?"));

        followSignIn(web);
        // The code exchange finishes off the test thread, so waitFor idles the looper until the
        // label flips. After that, the settings screen is back and both tokens are stored.
        waitFor(() -> "Sign out".equals(text(row)));
        assertTrue(mController.get().getVisibleFragment() instanceof SettingsFragment);
        assertNotNull(GlobalSettings.getString(mContext, GlobalSettings.Name.OAuth2AccessToken, null));
        assertNotNull(GlobalSettings.getString(mContext, GlobalSettings.Name.OAuth2RefreshToken, null));

        // Sign-out takes effect at once: the label and the cleared access token are checked right
        // after the click, with no waiting.
        row.findViewById(R.id.settings_sync_sign_in_out).performClick();
        assertEquals("Sign in", text(row));
        assertNull(GlobalSettings.getString(mContext, GlobalSettings.Name.OAuth2AccessToken, null));
    }

    @Test
    public void refusedOrLeftSignInShowsTheError() throws Exception {
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.oauth2Cloud);
        View row = openCloudSyncRow();
        // refuse is set after the row opens but before sign-in, so this sign-in ends in the
        // settings_cloud_sync_error dialog and the button still reads Sign in.
        mServer.refuse = true;
        followSignIn(signIn(row));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.settings_cloud_sync_error),
                ((TextView)refused.findViewById(android.R.id.message)).getText().toString());
        refused.dismiss();
        assertEquals("Sign in", text(row));

        // Second case: leaving the sign-in page with Back must also show an error dialog, return
        // to settings and store no access token.
        signIn(row);
        mController.get().onBackPressed();
        // getLatestDialog would still return the dismissed first dialog, so the wait compares
        // against refused to require a new one.
        waitFor(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(mController.get().getVisibleFragment() instanceof SettingsFragment);
        assertEquals("Sign in", text(row));
        assertNull(GlobalSettings.getString(mContext, GlobalSettings.Name.OAuth2AccessToken, null));
    }

    @Test
    public void tokenServerRefusalsAndExpiredTokenRefresh() throws Exception {
        // A thread-safe list, so entries added by callbacks are visible to the test thread that
        // polls its size.
        List<Object> results = new CopyOnWriteArrayList<>();
        // A one-element array lets the anonymous callback store the URL, because a captured local
        // variable must be effectively final.
        String[] authUrl = {null};
        CloudSync.AuthCallback callback = new CloudSync.AuthCallback() {
            @Override
            public void startOAuth2(String url, String redirectUrl) {
                authUrl[0] = url;
            }

            @Override
            public void onAuthSuccess() {
                results.add("success");
            }

            @Override
            public void onAuthError(CloudSync.CloudSyncError error) {
                results.add(error);
            }
        };
        CloudSync.Provider provider = CloudSync.createProviderInstance(mContext, CloudSync.ProviderType.oauth2Cloud);
        // With expiresIn at 0, tokens issued from here on are already expired, so the later signIn
        // must refresh instead of reusing them.
        mServer.expiresIn = 0;
        // With no saved tokens, signIn passes the authorization URL to startOAuth2, where it is
        // captured in authUrl.
        provider.signIn(callback);
        // a code the server never issued
        provider.onAuthRedirect(mContext.getString(R.string.cloudsync_redirect_uri) + "?code=unknown");
        // The unknown code produces exactly one result, invalidGrant.
        waitFor(() -> results.size() == 1);
        assertEquals(CloudSync.CloudSyncError.invalidGrant, results.get(0));

        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        // Requesting the captured URL directly returns a redirect carrying a code the server
        // issued; feeding its Location to onAuthRedirect should give the second result, success.
        try (Response response = client.newCall(new Request.Builder().url(authUrl[0]).build()).execute()) {
            provider.onAuthRedirect(response.header("Location"));
        }
        waitFor(() -> results.size() == 2);
        assertEquals("success", results.get(1));
        String accessToken = GlobalSettings.getString(mContext, GlobalSettings.Name.OAuth2AccessToken, null);

        // the access token has expired: the next signIn refreshes it
        provider.signIn(callback);
        waitFor(() -> results.size() == 3);
        assertEquals("success", results.get(2));
        // The refresh must store a new access token, so it has to differ from the one saved after
        // the code exchange.
        assertNotEquals(accessToken, GlobalSettings.getString(mContext, GlobalSettings.Name.OAuth2AccessToken, null));

        // a refresh token the server does not know ends the sign-in
        GlobalSettings.putString(mContext, GlobalSettings.Name.OAuth2RefreshToken, "unknown");
        provider.signIn(callback);
        waitFor(() -> results.size() == 4);
        assertEquals(CloudSync.CloudSyncError.invalidGrant, results.get(3));
        // After the failed refresh, checkSavedCredentials reports that the saved credentials are
        // no longer enough and the user must authorize again.
        assertEquals(CloudSync.CloudSyncError.userAuthorizationRequired, provider.checkSavedCredentials());
    }
}
