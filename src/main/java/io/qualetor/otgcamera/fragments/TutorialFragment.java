package io.qualetor.otgcamera.fragments;

import io.qualetor.otgcamera.R;

public class TutorialFragment extends WebFragment {

    @Override
    protected void setUrlParameters() {
        setParameters(getString(R.string.web_tutorials_title), getString(R.string.web_tutorials_url), null);
    }
}
