/*
 * Shows the user's favourite markets with their latest tickers, in one of two modes fixed at
 * creation: a list whose taps open ticker details, or a switcher whose taps hand the market to
 * MainActivity and go back. Favourites are fetched with a signed request when the fragment is made
 * visible, stored on the app and matched against its cached ticker markets to build favTickers.
 * While started, the fragment also takes whole favourite maps from "fav" EventBus events and price
 * updates from the "market-global" Pusher channel. Both replace or patch favTickers and push it to
 * whichever adapter isSwitch selected.
 */
package com.fenvavel.bb.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;
import com.fenvavel.bb.adapter.MarketAdapter;
import com.fenvavel.bb.adapter.MarketSearchAdapter;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.PrivateApi;
import com.fenvavel.bb.api.service.PublicApi;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.ChannelTicker;
import com.fenvavel.bb.api.model.Market;
import com.fenvavel.bb.api.model.Ticker;
import com.fenvavel.bb.api.model.TickerMarket;
import com.fenvavel.bb.event.TickerEvent;
import com.fenvavel.util.RequestSigner;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TickerListFragment extends BaseFragment {
    public static final String TAG = TickerListFragment.class.getSimpleName();

    private int page = 1;
    private AtomicBoolean loading = new AtomicBoolean(false);
    private int limit = 10;

    private ListView listView;

    private MarketAdapter tickerAdapter;
    private MarketSearchAdapter favAdapter;

    /**
     * Keyed by "base_quote" market id in insertion order; null until refreshTickerList or a "fav"
     * event first sets it.
     */
    private LinkedHashMap<String, Ticker> favTickers;
    /**
     * Reset to an empty list on each fetch and replaced by the server's list on success.
     */
    private List<Market> favMarkets;

    private Map<String, TickerMarket> tickerMarkets;
    private AQuery query;
    private Call<Map<String, TickerMarket>> tickerCall;

    private PublicApi apiClient;

    private Fenvavel app;

    private boolean isSwitch;

    /**
     * A new Pusher and channel are made in each onStart and released in onStop.
     */
    private Pusher pusher;
    private Channel channel;

    public static TickerListFragment newInstance(boolean isSwitch) {
        TickerListFragment f = new TickerListFragment();

        Bundle args = new Bundle();
        args.putBoolean("isSwitch", isSwitch);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBackArrow(false);
        app = (Fenvavel) getActivity().getApplication();

        // isSwitch is fixed at creation. It selects the adapter and the click behaviour, and it
        // disables the drawer.
        isSwitch = getArguments().getBoolean("isSwitch", false);

        apiClient = RetrofitFactory.createPublicApi(getContext());

        setDrawerEnabled(!isSwitch);

        setUserVisibleHint(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment_ticker, container, false);
        listView = v.findViewById(android.R.id.list);

        query = new AQuery(v);
        // The layout's own progress container is hidden; the favourites fetch shows progressDialog
        // instead.
        query.id(R.id.progressContainer).gone();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tickerAdapter = new MarketAdapter(getActivity());

        favAdapter = new MarketSearchAdapter(getActivity());

        // Both adapters exist but only the one chosen by isSwitch is attached; every later update
        // picks the adapter by the same flag.
        if (isSwitch) {
            listView.setAdapter(favAdapter);
        } else {
            listView.setAdapter(tickerAdapter);
        }
    }

    /**
     * Rebuilds the list from the app's cached ticker markets, keeping favourites only. A key such
     * as "btc_eth" is checked as "btceth" but stored with its underscore. The list becomes
     * favTickers, which channel updates patch. A null cache leaves both adapters unchanged.
     */
    private void refreshTickerList() {
        tickerMarkets = app.getTickerMarkets();
        if (tickerMarkets != null) {
            // The new map keeps the cache's key order and is assigned to favTickers only once
            // complete.
            LinkedHashMap<String, Ticker> temp  = new LinkedHashMap<>();
            for (int i = 0; i < tickerMarkets.size(); i++) {
                String tickerId = (String) tickerMarkets.keySet().toArray()[i];
                Ticker ticker = tickerMarkets.get(tickerId).ticker;
                tickerId = tickerId.replace("_", "");
                if (app.isFavMarket(tickerId)) {
                    // The key is read again because tickerId has lost its underscore by now;
                    // applyChannelUpdates matches against this underscored form.
                    temp.put((String) tickerMarkets.keySet().toArray()[i], ticker);
                }
            }

            favTickers = temp;
            if (isSwitch) {
                favAdapter.setTickers(temp);
            } else {
                tickerAdapter.setTickers(temp);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus registration and the Pusher subscription are made together. Both are undone in
        // onStop() before super runs.
        EventBus.getDefault().register(this);
        subscribeTickers();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        unsubscribeTickers();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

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
        // query is set only in onCreateView, so calls made before the view exists, including the
        // one from onCreate, fetch nothing.
        if (isVisibleToUser && query != null) {
           fetchFavMarkets();
        }
    }

    /**
     * Clears favMarkets first, so a logged-out user ends with an empty list and no request. When
     * logged in it signs the request, stores the server's list on the app and rebuilds the list
     * from the cache; the dialog is dismissed on every outcome and toasts appear only while
     * attached.
     */
    public void fetchFavMarkets() {
        Log.d(TAG, "getFavMarketList");
        favMarkets = new ArrayList<>();
        if(app.isLoggedIn()) {
            progressDialog.show();
            String path = "/api/v2/favorite_markets";
            // With key k the payload is "GET|/api/v2/favorite_markets|access_key=k"; the same key
            // is passed to getFavoriteMarkets together with the signature.
            String payload = MessageFormat.format("GET|{0}|access_key={1}", path, app.getApiKey());
            String signature = RequestSigner.sign(getActivity(), payload);
            PrivateApi apiClient = RetrofitFactory.createPrivateApi(getActivity(), app.getApiKey());
            apiClient.getFavoriteMarkets(app.getApiKey(), signature).enqueue(new Callback<List<Market>>() {
                @Override
                public void onResponse(Call<List<Market>> call, Response<List<Market>> response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, "getFavMarketList onResponse:" + response.body().toString());
                        favMarkets = response.body();
                        // Stored on the app before refreshTickerList runs, which filters each
                        // market with app.isFavMarket.
                        app.setFavMarkets(favMarkets);
                        refreshTickerList();
                    } else if (isAdded()) {
                        APIError error = ApiErrorParser.parseApiError(getActivity(), response);
                        Toast.makeText(getActivity(), error.error.message, Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();
                }

                @Override
                public void onFailure(Call<List<Market>> call, Throwable t) {
                    progressDialog.dismiss();
                    if (isAdded()) {
                        Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * EventBus calls this on the main thread, and only between register in onStart and unregister
     * in onStop. A "fav" event's map replaces favTickers outright, so later channel updates patch
     * that map; other types are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TickerEvent event) {
        Log.d(TAG, "onMessageEvent fav: event.getQuoteId():" + event.getType());
        Log.d(TAG, "onMessageEvent:" + event.getTickers());
        if(event.getType().equals("fav")) {
            favTickers= event.getTickers();
            if (isSwitch)
                favAdapter.setTickers(event.getTickers());
            else
                tickerAdapter.setTickers(event.getTickers());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String tickerId, marketId;
        Log.d(TAG, "onListItemClick");
        MainActivity activity = (MainActivity) getActivity();
        // Adapter ids are in "base_quote" form and underscores are removed for the second id, e.g.
        // "btc_eth" and "btceth". Switch mode hands both to MainActivity.refreshFragments and pops
        // this screen; otherwise they go in a bundle to the ticker detail screen.
        if(isSwitch) {
            tickerId = favAdapter.getMarketId(position);
            marketId = tickerId.replace("_", "");
            activity.refreshFragments(tickerId, marketId);
            getActivity().onBackPressed();
        } else {
            tickerId = tickerAdapter.getMarketId(position);
            marketId = tickerId.replace("_", "");
            Bundle bundle = new Bundle();
            bundle.putString("tickerId", tickerId);
            bundle.putString("marketId", marketId);
            activity.showTickerDetail(bundle);
        }
    }

    /**
     * Matching uses base_unit and quote_unit from each channel ticker rather than the channel
     * map's keys; the whole favTickers map goes to the active adapter once after the loop, even if
     * nothing matched.
     */
    private void applyChannelUpdates(Map<String, ChannelTicker> tickerSet) {
        // Channel updates are ignored until a "fav" event or refreshTickerList sets favTickers.
        // Only keys already present, in "base_quote" form, are overwritten, so markets are never
        // added here.
        if (favTickers != null) {
            List<String> tickerIds = new ArrayList<>(tickerSet.keySet());
            for (int i = 0; i < tickerIds.size(); i++) {
                ChannelTicker channelTicker = tickerSet.get(tickerIds.get(i));

                List<String> favTickerIds = new ArrayList<>(favTickers.keySet());
                // For example, base_unit "btc" and quote_unit "eth" give "btc_eth".
                String tickerId = channelTicker.base_unit + "_" + channelTicker.quote_unit;
                for (int j = 0; j < favTickerIds.size(); j++) {
                    if (tickerId.equals(favTickerIds.get(j))) {
                        // open is passed as it comes, while the other six fields go through
                        // String.valueOf.
                        Ticker ticker = new Ticker(channelTicker.open, String.valueOf(channelTicker.buy),
                                String.valueOf(channelTicker.sell), String.valueOf(channelTicker.low),
                                String.valueOf(channelTicker.high), String.valueOf(channelTicker.last), String.valueOf(channelTicker.volume));
                        // Replacing an existing key keeps its place in the LinkedHashMap, so rows
                        // do not reorder.
                        favTickers.put(tickerId, ticker);
                    }
                }
            }
            if (isSwitch)
                favAdapter.setTickers(favTickers);
            else
                tickerAdapter.setTickers(favTickers);
        }
    }

    /**
     * Each call builds a fresh Pusher from the app, subscribes to "market-global" and binds its
     * "tickers" event; the payload is handed on as a raw JSON string.
     */
    private void subscribeTickers() {
        pusher = app.createPusher();
        channel = pusher.subscribe("market-global");
        channel.bind("tickers", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channel, String event, final String data) {
                Log.d(TAG, "update data:" + data);
                // Parsing and adapter updates run on the UI thread, and only while isAdded() holds.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stuff that updates the UI
                        if (isAdded()) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<Map<String, ChannelTicker>>() {}.getType();
                            // The JSON object's values become ChannelTicker entries; its keys are
                            // not used for matching.
                            Map<String, ChannelTicker> tickerSet = gson.fromJson(data, type);
                            Log.d(TAG, tickerSet.toString());

                            applyChannelUpdates(tickerSet);
                        }
                    }
                });

            }
        });
    }

    private void unsubscribeTickers() {
        // subscribeTickers creates a new Pusher each time, so every subscribe must stay paired
        // with this unsubscribe, which also closes that Pusher's connection.
        pusher.unsubscribe("market-global");
        pusher.disconnect();
    }
}
