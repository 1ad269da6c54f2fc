/*
 * Shows the about screen, with a toolbar whose back arrow pops this fragment and a text line
 * filled with the app's version name from the package manager.
 */
package io.qualetor.otgcamera.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;

public class AboutFragment extends MainActivity.FragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View aboutView = inflater.inflate(R.layout.fragment_about, container, false);

        Toolbar toolbar = aboutView.findViewById(R.id.about_toolbar);
        toolbar.setTitle(R.string.about_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.settings_text_foreground));
        toolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        toolbar.setNavigationOnClickListener(v -> popFragment());

        Context context = getContext();
        TextView versionTextView = aboutView.findViewById(R.id.about_version);
        try {
            // The version name is put into the about_version format string; if the lookup throws,
            // the view keeps the text from its layout.
            versionTextView.setText(getContext().getString(R.string.about_version,
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // never happens, because we refer to our own package name
        }

        return aboutView;
    }
}
