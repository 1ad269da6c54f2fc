/*
 * A WebFragment whose title and URL come from the web_prif string resources.
 */
package io.qualetor.otgcamera.fragments;

import io.qualetor.otgcamera.R;

public class PrifFragment extends WebFragment {

    @Override
    protected void setUrlParameters() {
        setParameters(getString(R.string.web_prif_title), getString(R.string.web_prif_url), null);
    }
}
