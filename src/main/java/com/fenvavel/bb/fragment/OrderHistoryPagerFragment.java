/*
 * Shows a two-tab screen: done orders, then cancelled orders. OrderTabsAdapter supplies the pages,
 * built with the child fragment manager and this fragment's own arguments. Library listeners keep
 * the tab strip and the pager in step in both directions.
 */
package com.fenvavel.bb.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.adapter.OrderTabsAdapter;

public class OrderHistoryPagerFragment extends ToolbarFragment {
    public static final String TAG = OrderHistoryPagerFragment.class.getSimpleName();

    private AQuery query;
    private Fenvavel app;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private OrderTabsAdapter pagerAdapter;

    public static OrderHistoryPagerFragment newInstance(Bundle args) {
        OrderHistoryPagerFragment instance = new OrderHistoryPagerFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        setMenuVisibility(false);
        app = (Fenvavel) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the tabs layout for this fragment
        View view = inflater.inflate(R.layout.fragment_order_history_pager, container, false);

        query = new AQuery(view);
        query.id(R.id.btn_back).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = (TabLayout) query.id(R.id.tabs).getView();

        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.white), ContextCompat.getColor(getActivity(), R.color.green_light));
        // Tabs and pages are matched only by position, so this order, done then cancel, must match
        // the adapter's pages.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.order_state_done)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.order_state_cancel)));

        // The child fragment manager nests the page fragments inside this fragment.
        pagerAdapter = new OrderTabsAdapter(getChildFragmentManager(), getArguments());
        viewPager = (ViewPager) query.id(R.id.pager).getView();

        viewPager.setAdapter(pagerAdapter);

        // Scrolling the pager moves the tab selection and indicator, and selecting a tab sets the
        // pager's current page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }
}
