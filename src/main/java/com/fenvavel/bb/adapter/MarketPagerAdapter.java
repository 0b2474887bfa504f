package com.fenvavel.bb.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fenvavel.trading.Fenvavel;
import com.fenvavel.bb.fragment.TickerListFragment;
import com.fenvavel.bb.fragment.QuoteTickerListFragment;

import java.util.List;

public class MarketPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = MarketPagerAdapter.class.getSimpleName();
    private Fenvavel app;
    private boolean isSwitch;
    private List<String> quoteUnits;
    // Read once: the pager must keep its page count while it shows this adapter, even when the
    // user signs in or out meanwhile.
    private boolean loggedIn;

    public MarketPagerAdapter(Context context, FragmentManager fm, boolean isSwitch, List<String> quoteUnits) {
        super(fm);
        this.app = (Fenvavel) context.getApplicationContext();
        this.isSwitch = isSwitch;
        this.quoteUnits = quoteUnits;
        this.loggedIn = app.isLoggedIn();
    }

    /**
     * getItem applies the same offset, so both methods must read the same login state.
     */
    @Override
    public int getCount() {
        // Logged-in users get an extra first page
        return loggedIn ? quoteUnits.size() + 1 : quoteUnits.size();
    }

    @Override
    public Parcelable saveState() {
        // Returns no saved state for this adapter.
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        String quoteId;
        // When logged in, page 0 is the extra page and quoteUnits shift right by one. For example,
        // quoteUnits [a, b] give three pages, and position 2 maps to b.
        if (loggedIn) {
            if (position == 0) {
                return TickerListFragment.newInstance(isSwitch);
            } else {
                quoteId = quoteUnits.get(position-1);
            }
        } else {
            quoteId = quoteUnits.get(position);
        }
        return QuoteTickerListFragment.newInstance(quoteId.toUpperCase(), isSwitch);
    }
}
