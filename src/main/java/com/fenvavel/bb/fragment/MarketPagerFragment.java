/*
 * Shows a tab strip and a pager of market pages: one tab per quote currency from the server, plus
 * a leading favourites tab when the user is logged in. It then fetches every ticker and posts them
 * on the EventBus as TickerEvents, keyed by quote unit or by "fav". Control runs from
 * onViewCreated to loadCurrencies, which fetches the currencies, then to initContent, which calls
 * setupTabs, setupViewPager and loadTickerMarkets, and finally to dispatchTickers. The currencies
 * list outlives the view, so a rebuilt view skips the fetch. With the "isSwitch" argument set, a
 * header showing the current market name and a back button replaces the normal menu.
 */
package com.fenvavel.bb.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;
import com.fenvavel.bb.adapter.MarketPagerAdapter;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.PublicApi;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.Ticker;
import com.fenvavel.bb.api.model.TickerMarket;
import com.fenvavel.bb.event.TickerEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarketPagerFragment extends ToolbarFragment {
    public static final String TAG = MarketPagerFragment.class.getSimpleName();

    private AQuery query;
    private Fenvavel app;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MarketPagerAdapter pagerAdapter;
    private List<String> currencies;
    private Call<Map<String, TickerMarket>> tickerCall;
    private LinkedHashMap<String, Ticker> tickersByMarket;
    private LinkedHashMap<String, Ticker> tickersBySymbol;
    private LinkedHashMap<String, Ticker> otherTickers;
    private PublicApi marketApi;

    private boolean isSwitch;
    private String marketName;

    /**
     * Attaches an empty Bundle because onCreate reads getArguments() without a null check, so
     * isSwitch becomes false and marketName becomes "".
     */
    public static MarketPagerFragment newInstance() {
        MarketPagerFragment instance = new MarketPagerFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    /**
     * args must not be null; onCreate reads the optional boolean "isSwitch" and string
     * "marketName" from it.
     */
    public static MarketPagerFragment newInstanceWithArgs(Bundle args) {
        MarketPagerFragment instance = new MarketPagerFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        app = (Fenvavel) getActivity().getApplication();
        marketApi = RetrofitFactory.createPublicApi(getContext());

        Bundle args = getArguments();
        isSwitch = args.getBoolean("isSwitch", false);
        marketName = args.getString("marketName", "");
        // The menu is shown only outside switch mode.
        setMenuVisibility(!isSwitch);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the tabs layout for this fragment
        View view = inflater.inflate(R.layout.fragment_market_pager, container, false);

        query = new AQuery(view);
        query.id(R.id.btn_search).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarketSwitch();
            }
        });
        // In switch mode the switch header shows marketName through a format string resource, the
        // normal menu is hidden and the back button is wired; otherwise the back button is hidden.
        if (isSwitch) {
            query.id(R.id.layout_market_switch_menu).visible().text(R.string.current_select_market_name, marketName);
            query.id(R.id.layout_market_menu).gone();
            query.id(R.id.btn_back).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        } else {
            query.id(R.id.layout_market_switch_menu).gone();
            query.id(R.id.layout_market_menu).visible();
            query.id(R.id.btn_back).gone();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // query is only set in onCreateView, so the tab strip can be looked up here and not in
        // onCreate.
        tabLayout = (TabLayout) query.id(R.id.tabs).getView();

        Log.d(TAG, "onViewCreated intiTab");
        // The fragment instance keeps currencies when only its view is destroyed, so a second view
        // reuses the list and does not fetch it again.
        if (currencies == null) {
            loadCurrencies();
        } else {
            initContent();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled ticker request ends in onFailure with isCanceled() true, and that path skips
        // the dialog and toast.
        if (tickerCall != null) {
            tickerCall.cancel();
        }
        // The pages go with the view. A rebuilt view gets a new adapter with new pages, and the
        // old ones would come back beside them.
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        for (Fragment page : getChildFragmentManager().getFragments()) {
            tx.remove(page);
        }
        tx.commitNowAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        app.fetchRates();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Tab order is the favourites tab first (logged in only), then each currency upper-cased in
     * server order, for example "BTC". The listeners in setupViewPager map tabs to pages purely by
     * position, so this order must match the adapter's pages.
     */
    private void setupTabs() {
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.white), ContextCompat.getColor(getActivity(), R.color.green_light));
        if (app.isLoggedIn()) {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.fav_market)));
        }
        for (int i = 0; i < currencies.size(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(currencies.get(i).toUpperCase()));
        }
    }

    private void setupViewPager() {
        viewPager = (ViewPager) query.id(R.id.pager).getView();
        pagerAdapter = new MarketPagerAdapter(getActivity(), getChildFragmentManager(), isSwitch, currencies);

        viewPager.setAdapter(pagerAdapter);

        // ViewPager keeps this many pages on each side of the current one, so a limit of the page
        // count minus one keeps every page alive. For example, with 3 currencies a logged-in user
        // has 4 pages and a limit of 3, while a logged-out user has 3 pages and a limit of 2. A
        // single currency keeps the default limit.
        if (currencies.size() > 1) {
            if (app.isLoggedIn()) {
                viewPager.setOffscreenPageLimit(currencies.size());
            } else {
                viewPager.setOffscreenPageLimit(currencies.size() - 1);
            }
        }

        pagerAdapter.notifyDataSetChanged();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getTabAt returns null for a page position that has no tab.
                if (tabLayout.getTabAt(position) != null) {
                    tabLayout.getTabAt(position).select();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting the tab already shown leaves the pager where it is, and tab.select()
                // on the selected tab fires only onTabReselected, so the two listeners do not call
                // each other in a loop.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Fetches all markets in one request. On success it stores the result in the application
     * object, then splits and posts it. Both a success and an HTTP error close the progress dialog
     * that loadCurrencies opened.
     */
    public void loadTickerMarkets() {
        Log.d(TAG, "getTickerMarkets");
        tickerCall = marketApi.getTickers();

        tickerCall.enqueue(new Callback<Map<String, TickerMarket>>() {
            @Override
            public void onResponse(Call<Map<String, TickerMarket>> call,
                                   Response<Map<String, TickerMarket>> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    Map<String, TickerMarket> tickers = response.body();
                    app.setTickerMarkets(tickers);
                    dispatchTickers();
                } else {
                    APIError error = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", error.toString());
                    Toast.makeText(getActivity(), error.error.message + ", " + error.error.code, Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<Map<String, TickerMarket>> call,
                                  Throwable t) {
                // A cancel from onDestroyView arrives here, and the check keeps the UI untouched
                // for it.
                if (!call.isCanceled()) {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts one TickerEvent per quote currency, even when that currency's map is empty. Each
     * market key is matched by the part after its first "_". For example, "eth_btc" has unit "BTC"
     * and goes into the "BTC" event. A key with no "_" makes split(...)[1] throw.
     */
    private void dispatchTickers() {
        Map<String, TickerMarket> marketTickers = app.getTickerMarkets();

        tickersByMarket = new LinkedHashMap<>();
        tickersBySymbol = new LinkedHashMap<>();
        otherTickers = new LinkedHashMap<>();
        for (int i = 0; i < currencies.size(); i++) {
            String quoteUnit = currencies.get(i).toUpperCase();
            LinkedHashMap<String, Ticker> quoteTickers = new LinkedHashMap<>();
            for (int j = 0; j < marketTickers.size(); j++) {
                String key = (String) marketTickers.keySet().toArray()[j];
                Ticker t = marketTickers.get(key).ticker;
                // Takes only the second piece: "a_b_c" yields "B".
                String unit = key.split("_")[1].toUpperCase();
                if (quoteUnit.equals(unit)) {
                    quoteTickers.put(key, t);
                }
            }
            EventBus.getDefault().post(new TickerEvent(quoteUnit, quoteTickers));
        }
        // Favourites are matched on the key with every "_" removed. For example, "eth_btc" is
        // checked through isFavMarket as "ethbtc".
        if (app.isLoggedIn()) {
            LinkedHashMap<String, Ticker> favTickers = new LinkedHashMap<>();
            for (int i = 0; i < marketTickers.size(); i++) {
                String key = (String) marketTickers.keySet().toArray()[i];
                Ticker ticker = marketTickers.get(key).ticker;
                String marketName = key.replace("_", "");
                if (app.isFavMarket(marketName)) {
                    favTickers.put(key, ticker);
                }
                // posted once per market entry
                EventBus.getDefault().post(new TickerEvent("fav", favTickers));
            }
        }

    }

    /**
     * The progress dialog opened here is closed when this call returns, and loadTickerMarkets
     * closes it again later.
     */
    private void loadCurrencies() {
        Call<List<String>> call = marketApi.getQuoteUnits();
        progressDialog.show();

        call.enqueue(new Callback<List<String>>() {
            @Override
            public void onResponse(Call<List<String>> call,
                                   Response<List<String>> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", "getFiatCurrencies:" + response.body().toString());
                    currencies = response.body();
                    // When isAdded() is false the list is still kept, and the next onViewCreated calls
                    // initContent instead of fetching again.
                    if (isAdded()) {
                        initContent();
                    }
                } else if (isAdded()) {
                    APIError error = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", error.toString());
                    Toast.makeText(getActivity(), error.error.message + ", " + error.error.code, Toast.LENGTH_SHORT).show();
                    useDefaultCurrencies();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<List<String>> call,
                                  Throwable t) {
                // A network failure while attached falls back to the default units; no error toast
                // is shown.
                progressDialog.dismiss();
                if (isAdded()) {
                    useDefaultCurrencies();
                }
            }
        });
    }

    private void useDefaultCurrencies() {
        // The list is already upper case and mutable, and it replaces whatever the server
        // returned.
        currencies = new ArrayList<>(Arrays.asList("ETH", "BTC", "USDT"));
        initContent();
    }

    /**
     * Requires currencies to be non-null and the view to exist. Both loadCurrencies and
     * onViewCreated reach this method, so a rebuilt view repeats all three steps.
     */
    private void initContent() {
        setupTabs();
        setupViewPager();
        loadTickerMarkets();
    }

    /**
     * Passes the current switch flag on so MainActivity.showSearch knows which mode opened it.
     */
    public void openMarketSwitch() {
        Bundle args = new Bundle();
        args.putBoolean("isSwitch", isSwitch);
        MainActivity activity = (MainActivity) getActivity();
        activity.showSearch(args);
    }

}
