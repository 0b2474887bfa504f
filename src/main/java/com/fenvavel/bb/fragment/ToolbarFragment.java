/*
 * Keeps per-screen toolbar choices that subclasses set during onCreate and applies them through
 * setupActionBar when the fragment starts. showBackArrow decides whether the action bar is shown
 * at all, and the up arrow stays off in every case. A progress dialog is prepared for subclasses
 * and transitions are made instant.
 */
package com.fenvavel.bb.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;

import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;

/**
 * Base for non-list screens. It applies the title, back arrow and drawer state when onStart()
 * runs, and makes navigation visible again in onStop().
 */
public class ToolbarFragment extends Fragment {
    /**
     * Applied only when non-null, so a screen that never calls setTitle keeps the bar's current
     * title.
     */
    private String title;
    private boolean showBackArrow;
    private boolean drawerEnabled;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back arrow defaults to on. Subclasses switch it off by calling the setters after
        // super.onCreate.
        setShowBackArrow(true);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.processing));
        drawerEnabled = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        setupActionBar();
        MainActivity activity = (MainActivity) getActivity();
        // setDrawerEnabled must be called before onStart() runs to have any effect.
        activity.setNavigationVisible(drawerEnabled);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Only a screen that hid the bar restores it; one that showed it leaves it shown for the
        // next screen. Navigation is made visible in both cases.
        if (actionbar != null && !showBackArrow) {
            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.show();
        }

        MainActivity activity = (MainActivity) getActivity();
        activity.setNavigationVisible(true);
    }

    /**
     * Reads the title and flags each time, so calling it again after a setter reapplies them.
     */
    public void setupActionBar() {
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
    }

    /**
     * Only stores the title; it reaches the bar on the next setupActionBar call, normally in
     * onStart.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setShowBackArrow(boolean showBackArrow) {
        this.showBackArrow = showBackArrow;
    }

    public void setDrawerEnabled(boolean isEnabled) {
        this.drawerEnabled = isEnabled;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Zero duration on an empty anonymous Animation replaces every transition, and nextAnim is
        // ignored.
        Animation anim = new Animation() {};
        anim.setDuration(0);
        return anim;
    }

    public void goBack() {
        getActivity().onBackPressed();
    }
}
