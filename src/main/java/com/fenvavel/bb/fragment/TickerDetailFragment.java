/*
 * Shows one market's detail screen: live ticker figures, a candlestick chart, the order book and
 * the newest trades, with buttons to favorite the market, pick a chart period, trade or switch
 * markets. onCreate reads the tickerId and marketId arguments, and onViewCreated builds the chart
 * and starts several independent REST loads. Each load's callback stores its result in a field and
 * redraws the matching views. Between onResume and onPause a Pusher connection pushes ticker,
 * order-book and trade events, which are parsed with Gson on the UI thread and passed to the same
 * drawing methods the REST loads use. The trades list is shared: loadTrades sets it and the trades
 * push handler edits it in place.
 */
package com.fenvavel.bb.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.github.zaldavex.kchartlib.chart.BBKChartView;
import com.github.zaldavex.kchartlib.chart.BaseKChartView;
import com.github.zaldavex.kchartlib.chart.formatter.BBDateFormatter;
import com.github.zaldavex.kchartlib.chart.formatter.BBTimeFormatter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.ChannelTicker;
import com.fenvavel.bb.api.model.ChannelTrade;
import com.fenvavel.bb.api.model.ChannelTrades;
import com.fenvavel.bb.api.model.ChannelUpdate;
import com.fenvavel.bb.api.model.KlinesWithPendingTrades;
import com.fenvavel.bb.api.model.Market;
import com.fenvavel.bb.api.model.Order;
import com.fenvavel.bb.api.model.OrderBook;
import com.fenvavel.bb.api.model.Rate;
import com.fenvavel.bb.api.model.Ticker;
import com.fenvavel.bb.api.model.TickerMarket;
import com.fenvavel.bb.api.model.Trade;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.PublicApi;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.indicator.Candle;
import com.fenvavel.bb.indicator.KChartAdapter;
import com.fenvavel.bb.indicator.TechnicalIndicators;
import com.fenvavel.util.PriceFormatter;
import com.fenvavel.util.RequestSigner;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TickerDetailFragment extends ToolbarFragment {

    public static final String TAG = TickerDetailFragment.class.getSimpleName();

    /**
     * tickerId has the form "base_quote", e.g. "btc_usdt". It is split on "_" to get unit labels
     * and compared with pushed tickers. marketId is what the API calls and the Pusher channel
     * names use.
     */
    private String tickerId;
    private String marketId;
    /**
     * initChart replaces chartView and klineAdapter each time it runs, so after onViewCreated they
     * always belong to the current view.
     */
    BBKChartView chartView;
    private KChartAdapter klineAdapter;

    /**
     * The bundle must hold non-null "tickerId" and "marketId" strings, because onCreate reads them
     * and onCreateView calls replace on tickerId.
     */
    public static TickerDetailFragment newInstance(Bundle bundle) {
        TickerDetailFragment fragment = new TickerDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private Fenvavel app;
    private AQuery query;

    private PublicApi marketApi;

    /**
     * These hold the latest REST results. The trades list is also edited by the trades push
     * handler, which does nothing until loadTrades has set it.
     */
    private TickerMarket tickerMarket;
    private OrderBook orderBook;
    private List<Trade> trades;
    private KlinesWithPendingTrades klinesWithPendingTrades;
    /**
     * period is the chart interval in minutes (15 goes with the mins_15 label) and is sent to
     * getKlines. 0 means no period has been chosen yet. periodIndex indexes both the period label
     * array and the period value array.
     */
    private int period;
    private int periodIndex;
    private Call<KlinesWithPendingTrades> klineCall;

    /**
     * A new pusher is created on every onResume. The two channel fields point at its
     * subscriptions.
     */
    private Pusher pusher;
    private Channel globalChannel;
    private Channel marketChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBackArrow(false);
        setDrawerEnabled(false);
        // The application object supplies login state, favorites, exchange rates, the API key and
        // the Pusher instances used below.
        app = (Fenvavel) getActivity().getApplication();
        marketApi = RetrofitFactory.createPublicApi(getContext());
        tickerId = getArguments().getString("tickerId");
        marketId = getArguments().getString("marketId");
        // Fields survive when only the view is rebuilt, so a nonzero period later tells
        // onViewCreated to restore the chosen period instead of taking the default.
        period = 0;

        Log.d(TAG, "marketId:" + marketId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticker_detail, container, false);
        // Every later query.id lookup searches inside this inflated view only.
        query = new AQuery(view);
        query.id(R.id.btn_back).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        ((RadioButton) query.id(R.id.rbtn_orders).getView()).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Both radio listeners act only when their own button becomes checked. The call
                // for the partner button being unchecked is ignored, so each switch shows one
                // holder and hides the other.
                if (b) {
                    query.id(R.id.holder_order).visible();
                    query.id(R.id.holder_trade_newest).gone();
                }
            }
        });

        ((RadioButton) query.id(R.id.rbtn_trade_newest).getView()).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    query.id(R.id.holder_order).gone();
                    query.id(R.id.holder_trade_newest).visible();
                }
            }
        });
        // The listeners fire only on later changes, so the current checked state is applied once
        // here to set the first layout.
        if (((RadioButton) query.id(R.id.rbtn_orders).getView()).isChecked()) {
            query.id(R.id.holder_order).visible();
            query.id(R.id.holder_trade_newest).gone();
        } else {
            query.id(R.id.holder_order).gone();
            query.id(R.id.holder_trade_newest).visible();
        }

        // "btc_usdt" is shown as "BTC/USDT". openMarketSelector later reads this same text back
        // from the view.
        query.id(R.id.text_market_name).text(tickerId.replace("_", "/").toUpperCase()).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMarketSelector();
            }
        });
        query.id(R.id.text_buy).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBuy();
            }
        });
        query.id(R.id.text_sell).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSell();
            }
        });

        query.id(R.id.text_period).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPeriodDialog();
            }
        });

        // The favorite icon appears only when logged in, because adding and removing use the
        // account's API key. The click handler chosen here is swapped by the add and remove
        // callbacks after each success.
        if (app.isLoggedIn()) {
            query.id(R.id.img_fav).visible();
            // set fav state
            if (app.isFavMarket(marketId)) {
                query.id(R.id.img_fav).image(R.drawable.actionbar_icon_favorite_active).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeFavorite(marketId);
                    }
                });
            } else {
                query.id(R.id.img_fav).image(R.drawable.actionbar_icon_favorite_normal).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addFavorite(marketId);
                    }
                });
            }
        } else {
            query.id(R.id.img_fav).gone();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // applyPeriod and loadKlines use chartView and klineAdapter, so this view's chart must be
        // set up before the first kline load.
        initChart(view);

        // On the first view creation the chart defaults to 15 minutes. The label is set directly
        // and loadKlines is called without going through applyPeriod.
        if (period == 0) {
            period = 15;
            // applyPeriod reads periodIndex 2 after a view rebuild, so index 2 must be the
            // 15-minute entry in both period arrays for the restored chart to match this default.
            periodIndex = 2;
            query.id(R.id.text_period).text(R.string.mins_15);
            loadKlines(period);
        } else {
            // The view was rebuilt while the fragment kept its fields. applyPeriod restores the
            // label and formatter for the stored periodIndex and reloads the candles.
            applyPeriod();
        }

        // These three loads run in parallel and may answer in any order. The trades answer starts
        // a further pending-trades load of its own.
        loadTicker();
        loadOrderBook();
        loadTrades();
    }

    private void initChart(View view) {
        chartView = view.findViewById(R.id.kchart_view);
        klineAdapter = new KChartAdapter();
        chartView.setAdapter(klineAdapter);
        chartView.setDateTimeFormatter(new BBTimeFormatter());
        // The chart grid is drawn with 2 rows and 3 columns.
        chartView.setGridRows(2);
        chartView.setGridColumns(3);
        chartView.setOnSelectedChangedListener(new BaseKChartView.OnSelectedChangedListener() {
            @Override
            public void onSelectedChanged(BaseKChartView view, Object point, int index) {
                // The cast holds because the adapter is only filled with Candle lists from
                // convertKlines.
                Candle candle = (Candle) point;
                Log.i("onSelectedChanged", "index:" + index + " closePrice:" + candle.getClosePrice());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Pusher is created and both channels are subscribed on every call. onPause
        // unsubscribes them and closes its connection, so the two must stay paired.
        subscribeChannels();
        // fetchRates refreshes the rate that updateTickerUi uses for the fiat line. While
        // app.getRate() is still null, that line stays hidden.
        app.fetchRates();
    }

    @Override
    public void onPause() {
        // Unsubscribing before super.onPause ends pushes while this fragment is still in a
        // consistent state. The next onResume builds a new connection.
        unsubscribeChannels();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the pending-trades call is kept, so only it can be cancelled here. The other loads
        // guard their view drawing with isAdded.
        if (klineCall != null) {
            klineCall.cancel();
        }
    }

    private void addFavorite(final String market) {
        // The signed payload is method, path and query joined by "|", with access_key before
        // market. The same key and market values go to the request together with the signature, so
        // the payload text must change whenever the request does.
        String payload = MessageFormat.format("POST|/api/v2/favorite_markets|access_key={0}&market={1}", app.getApiKey(), market);
        String signature = RequestSigner.sign(getActivity(), payload);
        Call<Market> call = RetrofitFactory.createPrivateApi(getActivity(), app.getApiKey()).addFavoriteMarket(app.getApiKey(), market, signature);
        call.enqueue(new Callback<Market>() {
            @Override
            public void onResponse(Call<Market> call, Response<Market> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", "addFavMarket onResponse:" + response.body().toString());
                    // The Market returned by the server is what is added to the app's favorites,
                    // and the icon handler is rebound so the next tap removes it.
                    app.addFavMarket(response.body());
                    Toast.makeText(getActivity(), R.string.add_fav_success, Toast.LENGTH_SHORT).show();
                    query.id(R.id.img_fav).image(R.drawable.actionbar_icon_favorite_active).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeFavorite(marketId);
                        }
                    });
                } else {
                    // A non-2xx body is parsed into an APIError, and its message is shown as-is.
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Market> call, Throwable t) {
                Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void removeFavorite(final String market) {
        // The removal payload follows the same "method|path|query" layout as addFavorite, only
        // with the delete path.
        String payload = MessageFormat.format("POST|/api/v2/favorite_markets/delete|access_key={0}&market={1}", app.getApiKey(), market);
        String signature = RequestSigner.sign(getActivity(), payload);
        Call<Market> call = RetrofitFactory.createPrivateApi(getActivity(), app.getApiKey()).removeFavoriteMarket(app.getApiKey(), market, signature);
        call.enqueue(new Callback<Market>() {
            @Override
            public void onResponse(Call<Market> call, Response<Market> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", "delFavMarket onResponse:" + response.body().toString());
                    // The favorite is removed by the requested market id, not by anything in the
                    // response body.
                    app.removeFavMarket(market);
                    Toast.makeText(getActivity(), R.string.remove_fav_success, Toast.LENGTH_SHORT).show();
                    query.id(R.id.img_fav).image(R.drawable.actionbar_icon_favorite_normal).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addFavorite(marketId);
                        }
                    });
                } else {
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Market> call, Throwable t) {
                Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showPeriodDialog() {

        // These labels fill the dialog. The index of the tapped label is what applyPeriod uses.
        String[] PeriodName = getResources().getStringArray(R.array.menu_kline_period);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, PeriodName);


        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a position in the label array. applyPeriod reads the value
                        // array at the same position, so the two arrays must have the same length
                        // and order.
                        periodIndex = which;
                        applyPeriod();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void applyPeriod() {
        int[] periods = getResources().getIntArray(R.array.menu_kline_period_value);
        // The new period replaces the field, so a later view rebuild or loadKlines call uses it.
        period = periods[periodIndex];
        query.id(R.id.text_period).text(getResources().getStringArray(R.array.menu_kline_period)[periodIndex]);

        // Periods shorter than 1440 minutes get time-of-day axis labels, and longer ones get date
        // labels. For example, 60 uses BBTimeFormatter and 1440 uses BBDateFormatter.
        if (period < 1440) {
            chartView.setDateTimeFormatter(new BBTimeFormatter());

        } else {
            chartView.setDateTimeFormatter(new BBDateFormatter());
        }
        loadKlines(period);
    }

    private void loadKlines(int period) {
        Log.d(TAG, "getKlineList");
        progressDialog.show();
        chartView.showLoading();
        // The request asks for 100 candles at the given period. Each row of the answer is a list
        // of numbers that convertKlines turns into one Candle.
        Call<List<List<Number>>> call = marketApi.getKlines(marketId, 100, period, null);
        call.enqueue(new Callback<List<List<Number>>>() {
            @Override
            public void onResponse(Call<List<List<Number>>> call, Response<List<List<Number>>> response) {
                if (response.isSuccessful()) {
                    Log.d("getKlineList onResponse", response.body().toString());
                    List<List<Number>> klines = response.body();
                    Log.d("onResponse", "klines:" + klines.toString());
                    List<Candle> candleList = convertKlines(klines);
                    // setNewData replaces the whole candle set, so switching periods never mixes
                    // intervals.
                    klineAdapter.setNewData(candleList);
                    chartView.startAnimation();
                    chartView.refreshEnd();
                } else {
                    Log.e("error onResponse", response.toString());
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", apiError.toString());
                    Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                }
                // The dialog is dismissed after both the success and the error branch. onFailure
                // dismisses it on its own.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<List<List<Number>>> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each raw row must have at least six entries: timestamp in seconds, open, high, low, close
     * and volume, in that order.
     */
    private List<Candle> convertKlines(List<List<Number>> rawKlines) {
        List<Candle> candleList = new ArrayList<>();
        for (List<Number> klines : rawKlines) {
            Candle candle = new Candle();
            // Seconds become milliseconds for Date. For example, 1500000000 becomes 1500000000000.
            candle.date = new Date(klines.get(0).longValue() * 1000);
            candle.open = klines.get(1).floatValue();
            candle.high = klines.get(2).floatValue();
            candle.low = klines.get(3).floatValue();
            candle.close = klines.get(4).floatValue();
            candle.volume = klines.get(5).floatValue();
            candleList.add(candle);

            Log.d(TAG, candle.toString());
        }

        // calculate
        TechnicalIndicators.calculateAll(candleList);
        return candleList;
    }

    private void loadKlineWithPendingTrades(int period) {
        Log.d(TAG, "getKlineWithPendingTradeList");
        progressDialog.show();
        // tsFrom is 15 minutes before now, in whole seconds. For example, a now of 1000900000 ms
        // minus 900000 ms gives 1000000000 ms, which is 1000000 s. It is cast to int for the
        // request.
        long tsFrom = (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15)) / 1000;
        // The call is kept in klineCall so onDestroyView() can cancel it.
        klineCall = marketApi.getKlinesWithPendingTrades(marketId, period, 15, 1, (int) tsFrom);
        klineCall.enqueue(new Callback<KlinesWithPendingTrades>() {
            @Override
            public void onResponse(Call<KlinesWithPendingTrades> call, Response<KlinesWithPendingTrades> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", "getKlineWithPendingTradeList:" + response.body().toString());
                    // The answer is only stored in the field. No view is redrawn from it here.
                    klinesWithPendingTrades = response.body();
                } else {
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", apiError.toString());
                    Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<KlinesWithPendingTrades> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateTickerUi(Ticker ticker) {
        Log.d(TAG, "setTickerUI ticker:" + ticker);
        // Both REST tickers and pushed tickers arrive here, so this method must accept the string
        // fields that handleTickers builds.
        query.id(R.id.text_vol).text(R.string.ticker_vol, ticker.vol);
        query.id(R.id.text_last).text(PriceFormatter.formatFixedEight(ticker.last));
        // For "btc_usdt", quoteUnit is "USDT" and baseUnit below is "BTC".
        String quoteUnit = tickerId.split("_")[1].toUpperCase();
        Rate rate = app.getRate();
        if (rate != null) {
            // The fiat line is shown only once an exchange rate is available.
            query.id(R.id.text_last_fiat).text(PriceFormatter.formatCnyValue(rate, quoteUnit, ticker.last)).visible();
        } else {
            query.id(R.id.text_last_fiat).gone();
        }
        query.id(R.id.text_high).text(PriceFormatter.formatFixedEight(ticker.high));
        query.id(R.id.text_low).text(PriceFormatter.formatFixedEight(ticker.low));
        String volumeBase = PriceFormatter.formatFixedTwo(ticker.vol);
        String baseUnit = tickerId.split("_")[0].toUpperCase();
        query.id(R.id.text_volume_base).text(R.string.market_volume_base, volumeBase, baseUnit);
        // The sign of changeRate picks the color, the arrow icon and the sign prefix shown before
        // the open and trend values.
        double changeRate = calcChangeRate(ticker);
        if (changeRate > 0) {
            query.id(R.id.text_last).textColor(ContextCompat.getColor(getActivity(), R.color.green_light))
                    .getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.screen_icon_up), null);
            query.id(R.id.text_open).text("+" + PriceFormatter.formatFixedEight(ticker.open)).textColor(ContextCompat.getColor(getActivity(), R.color.green_light));
            query.id(R.id.text_trend).text("+" + PriceFormatter.formatPercent(changeRate) + "%").textColor(ContextCompat.getColor(getActivity(), R.color.green_light));
        } else if (changeRate < 0){
            query.id(R.id.text_last).textColor(ContextCompat.getColor(getActivity(), R.color.red_light))
                    .getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.screen_icon_down), null);
            query.id(R.id.text_open).text("-"+ PriceFormatter.formatFixedEight(ticker.open)).textColor(ContextCompat.getColor(getActivity(), R.color.red_light));
            query.id(R.id.text_trend).text(PriceFormatter.formatPercent(changeRate) + "%").textColor(ContextCompat.getColor(getActivity(), R.color.red_light));
        } else {
            // This branch also covers open == 0, because calcChangeRate returns 0 then. It uses
            // neutral color and no arrow.
            query.id(R.id.text_last).textColor(ContextCompat.getColor(getActivity(), R.color.text_light))
                    .getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            query.id(R.id.text_open).text(PriceFormatter.formatFixedEight(ticker.open)).textColor(ContextCompat.getColor(getActivity(), R.color.text_light));
            query.id(R.id.text_trend).text(PriceFormatter.formatPercent(changeRate) + "%").textColor(ContextCompat.getColor(getActivity(), R.color.text_light));
        }
    }

    private double calcChangeRate(Ticker ticker) {
        if (ticker.open != 0) {
            // The result is a fraction, not a percent. For example, last "110" with open 100 gives
            // (110 − 100) / 100 = 0.1. The open != 0 check prevents division by zero.
            return (Double.parseDouble(ticker.last) - ticker.open) / ticker.open;
        }
        return 0;
    }

    private void refreshOrderBook() {
        // REST bids are drawn into list_order_ask with the buy item layout, and asks into
        // list_order_bids with the sell layout. updateOrderUi uses the same pairing, so both paths
        // draw into the same containers.
        LinearLayout bidList = (LinearLayout) query.id(R.id.list_order_ask).getView();
        // Each side is cleared first, so a redraw replaces the rows instead of adding to them.
        bidList.removeAllViews();
        List<Order> bids = orderBook.bids;
        for (int i = 0; i < bids.size(); i++) {
            Order bidOrder = bids.get(i);
            View itemBid = getLayoutInflater().inflate(R.layout.item_order_buy, null);
            AQuery queryBid = new AQuery(itemBid);
            queryBid.id(R.id.text_price).text(PriceFormatter.formatFixedEight(bidOrder.price));
            queryBid.id(R.id.text_volume).text(PriceFormatter.formatFixedTwo(bidOrder.remaining_volume));
            bidList.addView(itemBid);
        }


        LinearLayout askList = (LinearLayout) query.id(R.id.list_order_bids).getView();
        askList.removeAllViews();
        List<Order> asks = orderBook.asks;
        for (int i = 0; i < asks.size(); i++) {
            Order askOrder = asks.get(i);
            View itemAsk = getLayoutInflater().inflate(R.layout.item_order_sell, null);
            AQuery queryAsk = new AQuery(itemAsk);
            queryAsk.id(R.id.text_price).text(PriceFormatter.formatFixedEight(askOrder.price));
            queryAsk.id(R.id.text_volume).text(PriceFormatter.formatFixedTwo(askOrder.remaining_volume));
            askList.addView(itemAsk);
        }
    }

    private void updateOrderUi(ChannelUpdate update) {
        Log.d(TAG, "setOrderUI ChannelUpdate:" + update);
        LinearLayout bidList = (LinearLayout) query.id(R.id.list_order_ask).getView();
        bidList.removeAllViews();
        // at most 20 items per side
        List<List<String>> bids = update.bids;
        // Each pushed side is capped at 20 rows. For example, 35 bids draw 20 and 7 bids draw 7.
        int size = bids.size() > 20 ? 20 : bids.size();
        for (int i = 0; i < size; i++) {
            List<String> bidOrder = bids.get(i);
            View itemBid = getLayoutInflater().inflate(R.layout.item_order_buy, null);
            AQuery queryBid = new AQuery(itemBid);
            // Each pushed level is a list of strings, with price at index 0 and volume at index 1.
            queryBid.id(R.id.text_price).text(PriceFormatter.formatFixedEight(bidOrder.get(0)));
            queryBid.id(R.id.text_volume).text(PriceFormatter.formatFixedTwo(bidOrder.get(1)));
            bidList.addView(itemBid);
        }

        LinearLayout askList = (LinearLayout) query.id(R.id.list_order_bids).getView();
        askList.removeAllViews();
        List<List<String>> asks = update.asks;
        size = asks.size() > 20 ? 20 : asks.size();
        for (int i = 0; i < size; i++) {
            List<String> askOrder = asks.get(i);
            View itemAsk = getLayoutInflater().inflate(R.layout.item_order_sell, null);
            AQuery queryAsk = new AQuery(itemAsk);
            queryAsk.id(R.id.text_price).text(PriceFormatter.formatFixedEight(askOrder.get(0)));
            queryAsk.id(R.id.text_volume).text(PriceFormatter.formatFixedTwo(askOrder.get(1)));
            askList.addView(itemAsk);
        }
    }

    private void refreshTradeList() {
        LinearLayout tradeList = (LinearLayout) query.id(R.id.list_trade_newest).getView();
        tradeList.removeAllViews();
        // Rows follow list order, so index 0 is at the top. The push handler puts each newest
        // trade at index 0.
        for (int i = 0; i < trades.size(); i++) {
            Trade trade = trades.get(i);
            View item = getLayoutInflater().inflate(R.layout.item_trade_newest, null);
            AQuery aQuery = new AQuery(item);
            aQuery.id(R.id.text_time).text(PriceFormatter.toTime(trade.created_at));
            aQuery.id(R.id.text_price).text(PriceFormatter.formatFixedEight(trade.price));
            aQuery.id(R.id.text_volume).text(PriceFormatter.formatFixedEight(trade.volume));
            // Only "up" is drawn green and any other side red. The push handler maps "buy" to
            // "up".
            if (trade.side.equals("up")) {
                aQuery.id(R.id.text_price).textColor(ContextCompat.getColor(getActivity(), R.color.green_light));
            } else {
                aQuery.id(R.id.text_price).textColor(ContextCompat.getColor(getActivity(), R.color.red_light));
            }
            tradeList.addView(item);
        }
    }

    private void loadTicker() {
        Log.d(TAG, "getTickerMarket");
        progressDialog.show();
        // The content area stays hidden until a ticker answer succeeds. After an error or failure
        // it remains invisible.
        query.id(R.id.holder_content).invisible();
        Call<TickerMarket> tickerCall = marketApi.getTicker(marketId);
        tickerCall.enqueue(new Callback<TickerMarket>() {
            @Override
            public void onResponse(Call<TickerMarket> call, Response<TickerMarket> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", "getTickerMarket:" + response.body().toString());
                    tickerMarket = response.body();
                    // Content is made visible before the isAdded check. The ticker fields are
                    // drawn only while attached.
                    query.id(R.id.holder_content).visible();
                    // The response is always stored, but the views are updated only when isAdded() is
                    // true.
                    if (isAdded()) {
                        updateTickerUi(tickerMarket.ticker);
                    }
                } else {
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", apiError.toString());
                    Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<TickerMarket> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadOrderBook() {
        Log.d(TAG, "getOrderBook");
        progressDialog.show();
        Call<OrderBook> orderBookCall = marketApi.getOrderBook(marketId, 10, 10);
        orderBookCall.enqueue(new Callback<OrderBook>() {
            @Override
            public void onResponse(Call<OrderBook> call, Response<OrderBook> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    // The order book is stored even when detached, but it is only drawn while
                    // attached.
                    orderBook = response.body();
                    if (isAdded()) {
                        refreshOrderBook();
                    }
                } else {
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", apiError.toString());
                    Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<OrderBook> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadTrades() {
        Log.d(TAG, "getTrades");
        progressDialog.show();
        Call<List<Trade>> tradeCall = marketApi.getTrades(marketId, 15, null, null, null);
        tradeCall.enqueue(new Callback<List<Trade>>() {
            @Override
            public void onResponse(Call<List<Trade>> call, Response<List<Trade>> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    // The list object from the response is kept and later edited in place by the
                    // trades push handler.
                    trades = response.body();
                    Log.d(TAG, "tradeList:" + trades);
                    if (isAdded()) {
                        refreshTradeList();
                    }

                    // An empty answer skips the pending-trades load. The id of the first trade is
                    // then passed as that method's argument.
                    if (trades.size() != 0) {
                        // first item id
                        int tradeId = trades.get(0).id;
                        loadKlineWithPendingTrades(tradeId);
                    }
                } else {
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", apiError.toString());
                    Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<List<Trade>> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleTickers(Map<String, ChannelTicker> data) {
        // Keys are copied to a list so they can be walked by index. Every entry in the map is
        // checked.
        List<String> keys = new ArrayList<>(data.keySet());
        for (int i = 0; i < keys.size(); i++) {
            ChannelTicker ticker = data.get(keys.get(i));
            // A pushed ticker with base_unit "btc" and quote_unit "usdt" builds "btc_usdt" and
            // matches only when that equals tickerId.
            if ((ticker.base_unit + "_" + ticker.quote_unit).equals(tickerId)) {
                // Numeric pushed fields are turned into strings to fit the Ticker constructor used
                // for REST data. open is passed without conversion.
                updateTickerUi(
                        new Ticker(
                                ticker.open,
                                String.valueOf(ticker.buy),
                                String.valueOf(ticker.sell),
                                String.valueOf(ticker.low),
                                String.valueOf(ticker.high),
                                String.valueOf(ticker.last),
                                String.valueOf(ticker.volume)));
            }
        }
    }

    private void subscribeChannels() {
        // global channel
        pusher = app.createPusher();
        globalChannel = pusher.subscribe("market-global");
        globalChannel.bind("tickers", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                Log.d(TAG, "update data tickers:" + data);
                // runOnUiThread moves parsing and drawing onto the UI thread, where views may be
                // touched.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Events that arrive when isAdded() is false are dropped without parsing.
                        if (isAdded()) {
                            // handle tickers
                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the generic Map type for
                            // Gson, which a plain Map.class would lose.
                            Type mapType = new TypeToken<Map<String, ChannelTicker>>() {
                            }.getType();
                            Map<String, ChannelTicker> map = gson.fromJson(data, mapType);
                            Log.d(TAG, map.toString());
                            handleTickers(map);
                        }
                    }
                });
            }
        });
        // market channel
        marketChannel = pusher.subscribe(MessageFormat.format("market-{0}-global", marketId));
        marketChannel.bind("update", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                Log.d(TAG, "update data:" + data);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            Gson gson = new Gson();
                            // Each update event carries a full snapshot of both sides, and
                            // updateOrderUi redraws them completely.
                            ChannelUpdate channelUpdate = gson.fromJson(data, ChannelUpdate.class);
                            updateOrderUi(channelUpdate);
                        }
                    }
                });
            }
        });
        marketChannel.bind("trades", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pushes before the first loadTrades answer are left to that answer.
                        if (isAdded() && trades != null) {
                            Gson gson = new Gson();
                            Log.d(TAG, "trades data:" + data);
                            // A trades event can hold several trades. They are inserted one by
                            // one, so the last one processed ends up at index 0.
                            ChannelTrades channelTrades = gson.fromJson(data, ChannelTrades.class);
                            for (int i = 0; i < channelTrades.trades.size(); i++) {
                                ChannelTrade channelTrade = channelTrades.trades.get(i);
                                Trade trade = new Trade();
                                trade.setPrice(channelTrade.price)
                                        .setVolume(channelTrade.amount)
                                        .setCreatedAt(PriceFormatter.formatUnixTime(channelTrade.date));
                                // Only the type "buy" becomes "up". Every other type becomes
                                // "down".
                                if (channelTrade.type.equals("buy")) {
                                    trade.setSide("up");
                                } else {
                                    trade.setSide("down");
                                }
                                // Adding at the front and dropping the last keeps the list length
                                // fixed. For example, 15 trades become 16 and then 15 again, with
                                // the oldest removed.
                                trades.add(0, trade);
                                trades.remove(trades.size() - 1);
                            }
                            // The list is redrawn once after all pushed trades have been merged.
                            refreshTradeList();
                        }
                    }
                });
            }
        });
    }

    private void unsubscribeChannels() {
        // These names must match the ones passed to subscribe in subscribeChannels, or the
        // subscriptions stay open.
        pusher.unsubscribe(MessageFormat.format("market-{0}-global", marketId));
        pusher.unsubscribe("market-global");
        pusher.disconnect();
    }

    public void setMarket(String tickerId, String marketId) {
        // Only the ids are replaced. The title, data and subscriptions do not change until the
        // next load or onResume uses these fields.
        this.tickerId = tickerId;
        this.marketId = marketId;
    }

    public void openBuy() {
        // The saved trade carries true for buy. openSell saves the same ids with false.
        app.saveTrade(tickerId, marketId, true);
        // This screen is popped from the back stack before MainActivity switches to the trade
        // view.
        getActivity().getSupportFragmentManager().popBackStack();
        // 显示交易主界面
        ((MainActivity) getActivity()).showTrade();
        // 选择交易 tab
        ((MainActivity) getActivity()).selectTab(1);
    }

    public void openSell() {
        // false marks a sell in the saved trade.
        app.saveTrade(tickerId, marketId, false);
        getActivity().getSupportFragmentManager().popBackStack();
        // 显示交易主界面
        ((MainActivity) getActivity()).showTrade();
        // 选择交易 tab
        ((MainActivity) getActivity()).selectTab(1);
    }

    public void openMarketSelector() {
        Bundle bundle = new Bundle();
        // isSwitch tells the selector it was opened to switch markets from this screen.
        bundle.putBoolean("isSwitch", true);
        // The name passed on is the displayed title, e.g. "BTC/USDT", not tickerId or marketId.
        bundle.putString("marketName", query.id(R.id.text_market_name).getText().toString());
        ((MainActivity) getActivity()).showMarketSwitchPager(bundle);
    }
}
