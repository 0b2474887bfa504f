/*
 * Supplies two order-history pages, one for state "done" and one for "cancel", each a fragment
 * built from the market, base and quote arguments given to the constructor.
 */
package com.fenvavel.bb.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fenvavel.bb.fragment.OrderHistoryListFragment;

public class OrderTabsAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = OrderTabsAdapter.class.getSimpleName();
    private Bundle args;

    public OrderTabsAdapter(FragmentManager fm, Bundle args) {
        super(fm);
        this.args = args;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        String state;
        // Position 0 asks for "done"; any other position, which with a count of 2 is only 1, asks
        // for "cancel".
        if (position == 0) {
            state = "done";
        } else {
            state = "cancel";
        }

        // A fresh Bundle per page, so pages don't share one; the local name shadows the field,
        // hence this.args for the source values.
        Bundle args = new Bundle();
        args.putString("marketId", this.args.getString("marketId"));
        args.putString("baseUnit", this.args.getString("baseUnit"));
        args.putString("quoteUnit", this.args.getString("quoteUnit"));
        args.putString("state", state);
        return OrderHistoryListFragment.newInstance(args);
    }
}
