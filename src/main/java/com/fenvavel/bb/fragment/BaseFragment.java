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
 * done inline in p().
 */
public class BaseFragment extends ListFragment {
    private String title;
    private boolean showBackArrow;
    private boolean drawerEnabled;
    public ProgressDialog progressDialog;

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        // As in ToolbarFragment, subclasses change these defaults after calling super.f.
        setShowBackArrow(true);
        progressDialog = new ProgressDialog(f());
        progressDialog.setMessage(a(R.string.processing));
        drawerEnabled = true;
    }

    @Override
    public void p() {
        super.p();
        AppCompatActivity baseActivity = (AppCompatActivity) f();
        ActionBar actionbar = baseActivity.g();
        if (actionbar != null) {
            if (title != null) {
                actionbar.a(title);
                actionbar.a(true);
            }
            actionbar.e(false);

            if(showBackArrow) {
                actionbar.b();
            } else {
                actionbar.c();
            }
        }
        MainActivity activity = (MainActivity) f();
        // The drawer state is read here, so setDrawerEnabled only takes effect if called before
        // p().
        activity.setNavigationVisible(drawerEnabled);
    }

    @Override
    public void s() {
        super.s();
        AppCompatActivity baseActivity = (AppCompatActivity) f();
        ActionBar actionbar = baseActivity.g();
        if (actionbar != null) {
            if(!showBackArrow) {
                actionbar.b();
            } else {
                actionbar.c();
            }
        }
        MainActivity activity = (MainActivity) f();
        // Navigation is made visible again whatever drawerEnabled was.
        activity.setNavigationVisible(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Zero-length animation, so transitions switch instantly.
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
        f().onBackPressed();
    }
}
