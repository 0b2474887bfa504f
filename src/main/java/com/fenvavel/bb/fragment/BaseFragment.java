/*
 * Holds the action-bar and drawer choices that list screens set during onCreate, applies them in
 * onStart, then reverses the bar's visibility in onStop and makes navigation visible again.
 * showBackArrow decides whether the bar is shown at all, while the up arrow is switched off in
 * both cases. A progress dialog is prepared for subclasses and fragment transitions are made
 * instant.
 */
package com.fenvavel.bb.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;

import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;

/**
 * ListFragment counterpart of ToolbarFragment, with the same defaults. Its action-bar setup is
 * done inline in onStart().
 */
public class BaseFragment extends ListFragment {
    private String title;
    private boolean showBackArrow;
    private boolean drawerEnabled;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in ToolbarFragment, subclasses change these defaults after calling super.onCreate.
        setShowBackArrow(true);
        // Built with the activity at create time; subclasses such as TickerListFragment show and
        // dismiss it around their requests.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.processing));
        drawerEnabled = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        AppCompatActivity baseActivity = (AppCompatActivity) getActivity();
        ActionBar actionbar = baseActivity.getSupportActionBar();
        if (actionbar != null) {
            if (title != null) {
                actionbar.setTitle(title);
                actionbar.setDisplayShowTitleEnabled(true);
            }
            actionbar.setDisplayHomeAsUpEnabled(false);

            if(showBackArrow) {
                actionbar.show();
            } else {
                actionbar.hide();
            }
        }
        MainActivity activity = (MainActivity) getActivity();
        // The drawer state is read here, so setDrawerEnabled only takes effect if called before
        // onStart().
        activity.setNavigationVisible(drawerEnabled);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppCompatActivity baseActivity = (AppCompatActivity) getActivity();
        ActionBar actionbar = baseActivity.getSupportActionBar();
        if (actionbar != null) {
            // For example, a screen with showBackArrow false hides the bar on start and shows it
            // on stop; with true the bar is shown on start and hidden on stop.
            if(!showBackArrow) {
                actionbar.show();
            } else {
                actionbar.hide();
            }
        }
        MainActivity activity = (MainActivity) getActivity();
        // Navigation is made visible on every stop, whatever drawerEnabled was.
        activity.setNavigationVisible(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A zero-length anonymous Animation replaces every enter and exit transition, so nextAnim
        // is ignored and screens switch at once.
        Animation anim = new Animation() {};
        anim.setDuration(0);
        return anim;
    }

    public void setShowBackArrow(boolean showBackArrow) {
        this.showBackArrow = showBackArrow;
    }

    public void setDrawerEnabled(boolean isEnabled) {
        this.drawerEnabled = isEnabled;
    }

    public void goBack() {
        getActivity().onBackPressed();
    }
}
