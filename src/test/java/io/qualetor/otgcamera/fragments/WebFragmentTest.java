/*
 * Robolectric tests of MainActivity's web pages. Each main menu button opens its page with its
 * title and URL, and back returns to the main menu. In a page, the back, forward and home buttons
 * follow the WebView history, and system back steps that history before it closes the page.
 * OAuth2Fragment reports a redirect once or a cancel on back, and closes either way. setUp builds
 * a new activity for each test, and idle() runs queued main looper work after each UI step.
 */
package io.qualetor.otgcamera.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

    private MainActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        // Back is followed by idle so the fragment pop has finished before the next check.
        mActivity.onBackPressed();
        idle();
    }

    @Test
    public void menuButtonsOpenTheirPages() {
        // Each row holds a button id, the page title string and the page URL string; classes lists
        // the matching fragment type at the same index.
        int[][] screens = {
                {R.id.main_menu_tutorials, R.string.web_tutorials_title, R.string.web_tutorials_url},
                {R.id.main_menu_order_and_service, R.string.web_orders_and_service_title, R.string.web_orders_and_service_url},
                {R.id.main_menu_prif, R.string.web_prif_title, R.string.web_prif_url}};
        Class<?>[] classes = {TutorialFragment.class, OrdersAndServiceFragment.class, PrifFragment.class};
        for (int i = 0; i < screens.length; i++) {
            mActivity.findViewById(screens[i][0]).performClick();
            idle();
            View view = mActivity.getVisibleFragment().getView();
            assertEquals(classes[i], mActivity.getVisibleFragment().getClass());
            assertEquals(mActivity.getString(screens[i][1]), ((TextView)view.findViewById(R.id.web_title)).getText().toString());
            // getLastLoadedUrl gives the URL the page passed to loadUrl when it opened.
            assertEquals(mActivity.getString(screens[i][2]), shadowOf((WebView)view.findViewById(R.id.web_browser)).getLastLoadedUrl());
            back();
            assertTrue(mActivity.getVisibleFragment() instanceof MainMenuFragment);
        }
    }

    @Test
    public void homeForwardAndBackFollowTheHistory() {
        mActivity.findViewById(R.id.main_menu_tutorials).performClick();
        idle();
        View view = mActivity.getVisibleFragment().getView();
        WebView web = view.findViewById(R.id.web_browser);
        ShadowWebView shadow = shadowOf(web);
        String home = mActivity.getString(R.string.web_tutorials_url);
        String page = home + "/intubation";
        // the WebView follows a link from the first page
        shadow.pushEntryToHistory(home);
        // false means the WebView loads the link itself instead of handing it elsewhere.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, page));
        web.loadUrl(page);
        // The shadow history now holds home and then page, so back and forward have somewhere to
        // go.
        shadow.pushEntryToHistory(page);

        view.findViewById(R.id.web_button_back).performClick();
        assertEquals(home, web.getUrl());
        view.findViewById(R.id.web_button_forward).performClick();
        assertEquals(page, web.getUrl());
        view.findViewById(R.id.web_button_home).performClick();
        // The home button loads the home URL again, as seen in the last loaded URL.
        assertEquals(home, shadow.getLastLoadedUrl());

        // The first system back is taken by the page's WebView history and the page stays open;
        // the second back closes it.
        back();
        assertEquals(home, web.getUrl());
        assertTrue(mActivity.getVisibleFragment() instanceof TutorialFragment);
        back();
        assertTrue(mActivity.getVisibleFragment() instanceof MainMenuFragment);
    }

    @Test
    public void oauth2PageReportsTheRedirectOnceOrTheCancel() {
        List<String> reports = new ArrayList<>();
        OAuth2Fragment.ResultCallback callback = new OAuth2Fragment.ResultCallback() {
            @Override
            public void userCancelled() {
                reports.add("cancelled");
            }

            @Override
            public void redirected(String redirectUrl) {
                reports.add(redirectUrl);
            }
        };
        String authUrl = "http://localhost/authorize";
        String redirect = "http://localhost/redirect?code=1";
        OAuth2Fragment fragment = new OAuth2Fragment();
        // The third argument is the redirect address; URLs starting with it are reported, others
        // load in the view.
        fragment.setAuthParameters("Sign in", authUrl, "http://localhost/redirect", callback);
        mActivity.pushFragment(fragment);
        idle();
        View view = fragment.getView();
        // The OAuth page hides the home and forward buttons.
        assertEquals(View.GONE, view.findViewById(R.id.web_button_home).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.web_button_forward).getVisibility());
        WebView web = view.findViewById(R.id.web_browser);
        assertEquals(authUrl, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A URL under the auth address is not a redirect, so it loads normally and nothing is
        // reported.
        assertFalse(client.shouldOverrideUrlLoading(web, authUrl + "?page=2"));
        client.onPageStarted(web, redirect, null);
        // Both the page start and this override see the redirect, yet only one report follows, and
        // the page closes.
        assertTrue(client.shouldOverrideUrlLoading(web, redirect));
        idle();
        assertEquals(Arrays.asList(redirect), reports);
        assertTrue(mActivity.getVisibleFragment() instanceof MainMenuFragment);

        // closed with back before any redirect
        fragment = new OAuth2Fragment();
        fragment.setAuthParameters("Sign in", authUrl, "http://localhost/redirect", callback);
        mActivity.pushFragment(fragment);
        idle();
        back();
        // Closing with back before any redirect reports a cancel, added after the earlier
        // redirect.
        assertEquals(Arrays.asList(redirect, "cancelled"), reports);
        assertTrue(mActivity.getVisibleFragment() instanceof MainMenuFragment);
    }
}
