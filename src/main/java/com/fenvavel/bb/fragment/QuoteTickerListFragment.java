package com.fenvavel.bb.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;
import com.fenvavel.bb.adapter.MarketAdapter;
import com.fenvavel.bb.adapter.MarketSearchAdapter;
import com.fenvavel.bb.api.service.PublicApi;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.api.model.ChannelTicker;
import com.fenvavel.bb.api.model.Ticker;
import com.fenvavel.bb.api.model.TickerMarket;
import com.fenvavel.bb.event.TickerEvent;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Lists the tickers of one quote unit, one page of the market pager each. With "isSwitch" set, it
 * acts as a picker for the market switch.
 */
public class QuoteTickerListFragment extends BaseFragment {
    public final static String TAG = QuoteTickerListFragment.class.getSimpleName();

    private PublicApi restApi;
    private MarketAdapter tickerAdapter;
    private MarketSearchAdapter marketTickerAdapter;
    private Call<Map<String, TickerMarket>> tickerCall;

    private int page = 1;
    private AtomicBoolean loading = new AtomicBoolean(false);
    private int pageSize = 10;

    private Fenvavel app;

    private String quoteId;

    private Pusher pusher;
    private Channel channel;

    private LinkedHashMap<String, Ticker> tickers;

    private AQuery query;
    private ListView listView;

    private boolean isSwitch;

    /**
     * quoteId selects which TickerEvents this list accepts. isSwitch selects the adapter and what
     * a tap does.
     */
    public static QuoteTickerListFragment newInstance(String quoteId, boolean isSwitch) {
        QuoteTickerListFragment fragment = new QuoteTickerListFragment();
        Bundle args = new Bundle();
        args.putString("quoteId", quoteId);
        args.putBoolean("isSwitch", isSwitch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the quote and switch-mode arguments and sets up the API client.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBackArrow(false);

        app = (Fenvavel) getActivity().getApplication();
        quoteId = getArguments().getString("quoteId");
        // A missing "isSwitch" means list mode. quoteId is compared with each event's quote id in
        // onMessageEvent.
        isSwitch = getArguments().getBoolean("isSwitch", false);

        restApi = RetrofitFactory.createPublicApi(getContext());

        // The drawer is offered only in list mode, not when picking a market to switch to.
        setDrawerEnabled(!isSwitch);

        setUserVisibleHint(false);
    }

    /**
     * Inflates the ticker list and hides the progress indicator.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment_ticker, container, false);
        listView = v.findViewById(android.R.id.list);

        //AndroidQuery
        query = new AQuery(v);
        query.id(R.id.progressContainer).gone();

        return v;
    }

    /**
     * Creates both adapters and shows the one matching the switch mode.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tickerAdapter = new MarketAdapter(getActivity());
        marketTickerAdapter = new MarketSearchAdapter(getActivity());
        // Both adapters are created but only one is attached. Every later update goes to the one
        // matching isSwitch, so the flag must not change after this.
        if (!isSwitch)
            listView.setAdapter(tickerAdapter);
        else
            listView.setAdapter(marketTickerAdapter);
    }

    /**
     * Registers for ticker events and subscribes to live updates.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        subscribeToTickers();
    }

    /**
     * Unregisters from ticker events and live updates.
     */
    @Override
    public void onStop() {
        // Mirrors onStart(): the register and subscribe done there are undone here, so the two
        // methods must stay paired.
        EventBus.getDefault().unregister(this);
        unsubscribeFromTickers();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels a pending ticker request.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tickerCall != null) {
            tickerCall.cancel();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The query check skips the refresh when this runs before the view, and so the adapters,
        // exist.
        if (isVisibleToUser && query != null) {
            if (!isSwitch)
                tickerAdapter.notifyDataSetChanged();
            else
                marketTickerAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TickerEvent event) {
        Log.d(TAG, "onMessageEvent quoteId:" + quoteId + " event.getType():" + event.getType());
        Log.d(TAG, "onMessageEvent:" + event.getTickers());

        // Events for other quote ids are ignored. event.getType() must not be null here.
        if (event.getType().equals(quoteId)) {
            // The event map replaces the local one. Later pushes in updateTickers merge into this
            // snapshot.
            tickers = event.getTickers();

            if (!isSwitch)
                tickerAdapter.setTickers(tickers);
            else
                marketTickerAdapter.setTickers(tickers);
        }
    }

    /**
     * Opens the ticker detail, or in switch mode switches the market and goes back.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.d(TAG, "onListItemClick");

        if (!isSwitch) {
            String tickerId = tickerAdapter.getMarketId(position);
            // Market ids are ticker ids without underscores: "aaa_bbb" becomes "aaabbb".
            String marketId = tickerId.replace("_", "");
            Bundle bundle = new Bundle();
            bundle.putString("tickerId", tickerId);
            bundle.putString("marketId", marketId);
            ((MainActivity) getActivity()).showTickerDetail(bundle);
        } else {
            String tickerId = marketTickerAdapter.getMarketId(position);
            String marketId = tickerId.replace("_", "");
            ((MainActivity) getActivity()).refreshFragments(tickerId, marketId);
            // refreshFragments runs first; only then is this picker screen popped.
            getActivity().onBackPressed();
        }
    }

    /**
     * Nothing happens until a TickerEvent has set tickers. Only keys already present are replaced,
     * so pushed markets never seen in an event are dropped.
     */
    private void updateTickers(Map<String, ChannelTicker> channelTickers) {
        if (tickers != null) {
            List<String> keys = new ArrayList<String>(channelTickers.keySet());
            for (int i = 0; i < keys.size(); i++) {
                ChannelTicker channelTicker = channelTickers.get(keys.get(i));

                List<String> localKeys = new ArrayList<String>(tickers.keySet());
                // Pushed entries are keyed as base_unit + "_" + quote_unit. For example, "aaa" and
                // "bbb" give "aaa_bbb", which must match the keys in tickers.
                String key = channelTicker.base_unit + "_" + channelTicker.quote_unit;

                // Override
                for (int j = 0; j < localKeys.size(); j++) {
                    if (key.equals(localKeys.get(j))) {
                        Ticker ticker = new Ticker(channelTicker.open, String.valueOf(channelTicker.buy), String.valueOf(channelTicker.sell), String.valueOf(channelTicker.low), String.valueOf(channelTicker.high), String.valueOf(channelTicker.last), String.valueOf(channelTicker.volume));
                        // Replacing an existing key keeps its position in the LinkedHashMap, so
                        // the list order does not move.
                        tickers.put(key, ticker);
                    }
                }
            }

            if (!isSwitch)
                tickerAdapter.setTickers(tickers);
            else
                marketTickerAdapter.setTickers(tickers);
        }
    }

    /**
     * subscribeToTickers
     */
    private void subscribeToTickers() {
        // Each onStart() creates a client and subscribes to "market-global". That name must match
        // the one in unsubscribeFromTickers.
        pusher = app.createPusher();
        channel = pusher.subscribe("market-global");

        channel.bind("tickers", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channel, String event, String data) {
                Log.d(TAG, "update data:" + data);

                // The listener runs on the Pusher client's thread. Parsing and adapter changes are
                // posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isAdded() is checked inside the posted block, after the switch to the UI
                        // thread, not when the push arrives.
                        if (isAdded()) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<Map<String, ChannelTicker>>() {
                            }.getType();
                            Map<String, ChannelTicker> channelTickers = gson.fromJson(data, type);
                            Log.d(TAG, channelTickers.toString());
                            updateTickers(channelTickers);
                        }
                    }
                });
            }
        });
    }

    /**
     * unsubscribeFromTickers
     */
    private void unsubscribeFromTickers() {
        // subscribeToTickers must have run first; otherwise pusher is null. The connection it
        // opened is closed too.
        pusher.unsubscribe("market-global");
        pusher.disconnect();
    }
}
