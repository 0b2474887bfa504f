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
    private boolean showAll;
    private List<String> markets;
    // Read once: the pager must keep its page count while it shows this adapter, even when the
    // user signs in or out meanwhile.
    private boolean loggedIn;

    public MarketPagerAdapter(Context context, FragmentManager fm, boolean showAll, List<String> markets) {
        super(fm);
        this.app = (Fenvavel) context.getApplicationContext();
        this.showAll = showAll;
        this.markets = markets;
        this.loggedIn = app.isLoggedIn();
    }

    /**
     * getItem applies the same offset, so both methods must read the same login state.
     */
    @Override
    public int getCount() {
        // Logged-in users get an extra first page
        return loggedIn ? markets.size() + 1 : markets.size();
    }

    @Override
    public Parcelable saveState() {
        // Returns no saved state for this adapter.
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        String marketId;
        // When logged in, page 0 is the extra page and markets shift right by one. For example,
        // markets [a, b] give three pages, and position 2 maps to b.
        if (loggedIn) {
            if (position == 0) {
                return TickerListFragment.newInstance(showAll);
            } else {
                marketId = markets.get(position-1);
            }
        } else {
            marketId = markets.get(position);
        }
        return QuoteTickerListFragment.newInstance(marketId.toUpperCase(), showAll);
    }
}
