package com.fenvavel.bb.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.fenvavel.trading.R;

/**
 * Base for activities that show their screens as fragments in R.id.content.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    protected FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the activity appear over a lock screen that is not secure.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With a tag, the fragment is added on top and earlier ones stay in the manager, which lets
     * findFragmentByTag reach them. A fragment pushed on the back stack detaches the one it
     * covers, so that one is paused and, when Back re-attaches it, builds its view and resumes
     * again. Only a null tag replaces. Back stack entries have no name, so they pop in order.
     */
    protected void replaceFragment(Fragment fragment, String name, boolean addToBackStack) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        if (name != null) {
            Fragment covered = getSupportFragmentManager().findFragmentById(R.id.content);
            if (addToBackStack && covered != null) {
                tx.detach(covered);
            }
            tx.add(R.id.content, fragment, name);
        } else {
            tx.replace(R.id.content, fragment);
        }

        if (addToBackStack) {
            tx.addToBackStack(null);
        }

        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commit() throws IllegalStateException if called after the activity state is saved.
        tx.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The Up arrow behaves like Back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
