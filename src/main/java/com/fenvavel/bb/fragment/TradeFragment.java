/*
 * Drives the trading screen for one market: it shows ticker figures, up to seven order-book rows
 * per side, the newest trades and the user's balance, and it places buy or sell orders. Starting
 * data comes from REST calls made in onViewCreated: a signed private call for the account and a
 * public call for recent trades. Live updates come from Pusher channels that are subscribed in
 * onResume and dropped in onPause, and each event is parsed and posted to the UI thread. Text
 * watchers mirror the price, volume and amount inputs into fields, and the focused input drives
 * the recalculation of the others. An order is validated against the balance for the selected
 * side, may need confirmation when its price is far from the last price, and is then signed and
 * posted.
 */
package com.fenvavel.bb.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.PrivateApi;
import com.fenvavel.bb.api.service.PublicApi;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.Account;
import com.fenvavel.bb.api.model.ChannelTicker;
import com.fenvavel.bb.api.model.ChannelTrade;
import com.fenvavel.bb.api.model.ChannelTrades;
import com.fenvavel.bb.api.model.ChannelUpdate;
import com.fenvavel.bb.api.model.Market;
import com.fenvavel.bb.api.model.Me;
import com.fenvavel.bb.api.model.Order;
import com.fenvavel.bb.api.model.Rate;
import com.fenvavel.bb.api.model.Ticker;
import com.fenvavel.bb.api.model.Trade;
import com.fenvavel.util.RequestSigner;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.fenvavel.util.PriceFormatter.formatCnyValue;
import static com.fenvavel.util.PriceFormatter.formatFixedEight;
import static com.fenvavel.util.PriceFormatter.formatFixedTwo;
import static com.fenvavel.util.PriceFormatter.formatPercent;
import static com.fenvavel.util.PriceFormatter.formatUnixTime;
import static com.fenvavel.util.PriceFormatter.formatUpToEight;
import static com.fenvavel.util.PriceFormatter.toTime;

public class TradeFragment extends ToolbarFragment {
    public final static String TAG = TradeFragment.class.getSimpleName();

    /**
     * Formats balances with up to eight fraction digits and no trailing zeros, so a balance of
     * 1.50000000 prints as "1.5" and 2.0 prints as "2".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.########");
    /**
     * Whether the order-entry panel is open. showTradeHolder and hideTradeHolder set it, and
     * onCreateView reads it so a recreated view keeps the panel state. onCreate resets it to
     * false.
     */
    boolean tradeVisible;

    /**
     * Selected side. It starts from the application's value and then follows the tabs. It decides
     * which balance is shown, which balance validateOrder checks, which confirmation threshold
     * applies and the side string sent with the order.
     */
    boolean isBuy;
    /**
     * Upper-case currency codes taken from tickerId in onCreateView. For a tickerId of "abc_xyz",
     * baseUnit is "ABC" and quoteUnit is "XYZ".
     */
    private String baseUnit;
    private String quoteUnit;
    /**
     * Stays null until the first successful fetchTrades response. The trades channel handler and
     * updateNewestTrades both depend on it being set.
     */
    private List<Trade> trades;
    private TabLayout tabLayout;
    /**
     * Created once in onCreate and used for the unauthenticated trade list.
     */
    private PublicApi publicApi;

    //PUSHER
    private Channel marketChannel;
    /**
     * Both channels come from a Pusher instance that is created in each onResume and disconnected
     * in each onPause.
     */
    private Channel tickerChannel;
    private Pusher pusher;

    /**
     * Both ids are read from the application in onCreate and replaced by setMarket. tickerId is
     * split on "_", and the code reads index 1, so the id must contain an underscore.
     */
    private String marketId;
    /**
     * Looked up once in onCreate and null when no market has a matching id. In this class it is
     * only logged.
     */
    private Market market;
    private String tickerId;
    /**
     * Filled by updateBalances from the account response. They stay 0.0 when the user is not
     * logged in or the fetch has not finished, so validateOrder rejects any buy with a positive
     * amount until then.
     */
    private double quoteBalance;
    private double baseBalance;
    /**
     * Numeric mirrors of the three order inputs, written by the text watchers. validateOrder
     * checks them and createOrder sends them.
     */
    private double price;
    private double volume;
    private double amount;


    /**
     * Set by setMarket and consumed in onResume(), which clears the order inputs once and then
     * resets the flag.
     */
    private boolean needReset;

    /**
     * Application object that supplies the ids, login state, API key, rates and the Pusher
     * instance.
     */
    private Fenvavel app;
    /**
     * Bound to the inflated root view, and every view lookup goes through it. Any method that uses
     * it can only run after onCreateView has built the view.
     */
    private AQuery query;

    public TradeFragment() {
    }


    /**
     * The fragment takes no arguments. Its market and side come from the application in onCreate.
     */
    public static TradeFragment newInstance() {
        TradeFragment fragment = new TradeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBackArrow(false);
        setDrawerEnabled(true);

        app = (Fenvavel) getActivity().getApplication();
        publicApi = RetrofitFactory.createPublicApi(getContext());
        tickerId = app.getTickerId();
        marketId = app.getMarketId();
        isBuy = app.isBuyTrade();
        quoteBalance = 0.0;
        baseBalance = 0.0;
        tradeVisible = false;
        price = 0.0;
        volume = 0.0;
        amount = 0.0;
        needReset = false;

        market = findMarket(marketId);

        Log.d(TAG, "market:" + market);
        Log.d(TAG, "marketId:" + marketId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_trade, container, false);

        // Unit codes are derived here rather than in onCreate, so they come from whatever tickerId
        // holds when the view is built.
        baseUnit = tickerId.split("_")[0].toUpperCase();
        quoteUnit = tickerId.split("_")[1].toUpperCase();

        query = new AQuery(view);

        // Buy is added first (index 0) and sell second (index 1). onResume relies on this when it
        // selects index 1 for the sell side.
        tabLayout = (TabLayout) query.id(R.id.tabs).getView();
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.white), ContextCompat.getColor(getActivity(), R.color.green_light));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_buy)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_sell)));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The side comes from comparing the tab label with the buy label, so any other tab
                // counts as sell. The buttons and balance text are then refreshed.
                if (tab.getText().equals(TradeFragment.this.getString(R.string.tab_buy))) {
                    isBuy = true;
                } else {
                    isBuy = false;
                }
                updateBuySellButtons();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The last price and its fiat value stay hidden until the first ticker arrives and
        // setTickerUI shows them. The order buttons do nothing while the last-price text is empty.
        query.id(R.id.text_last).gone();
        query.id(R.id.text_last_fiat).gone();

        query.id(R.id.btn_back).clicked(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                }
        );
        query.id(R.id.text_order_history).clicked(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOrderHistory();
                    }
                }
        );
        query.id(R.id.btn_order_wait).clicked(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOrderWait();
                    }
                }
        );
        // Shows the ticker id with "/" for "_" in upper case, so "abc_xyz" becomes "ABC/XYZ".
        // openMarketSwitch passes this same text on.
        query.id(R.id.text_market_name).text(tickerId.replace("_", "/").toUpperCase()).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarketSwitch();
            }
        });

        // Shows only the button for the current side. The balances are still 0 at this point and
        // are filled once fetchAccounts answers.
        updateBuySellButtons();
        query.id(R.id.text_buy).clicked(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBuyClick();
                    }
                }
        );
        query.id(R.id.text_sell).clicked(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSellClick();
                    }
                }
        );

        query.id(R.id.holder_show_trade).clicked(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTradeHolder();
                    }
                }
        );
        query.id(R.id.holder_hide_trade).clicked(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideTradeHolder();
                    }
                }
        );
        // The panel is shown or hidden from tradeVisible so a recreated view matches the state
        // before it was destroyed.
        query.id(R.id.holder_hide_trade).visible();
        query.id(R.id.holder_trade_newest).visible();

        if (tradeVisible) {
            query.id(R.id.holder_trade).visible();
        } else {
            query.id(R.id.holder_trade).gone();
        }

        // Labels the inputs with their units: price and amount are in the quote unit and volume is
        // in the base unit.
        query.id(R.id.text_order_price_title).text(R.string.price_title, quoteUnit);
        query.id(R.id.text_order_volume_title).text(R.string.volume_title, baseUnit);
        query.id(R.id.text_order_amount_title).text(R.string.amount_title, quoteUnit);
        query.id(R.id.edit_order_price).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field or a lone "." counts as 0, so clearing the field or starting to
                // type a decimal does not reach Double.parseDouble.
                if (!s.toString().isEmpty() && !s.toString().equals(".")) {
                    price = Double.parseDouble(s.toString());

                } else {
                    price = 0.0;
                }

                // Only the focused field drives recalculation. Setting text on another field fires
                // that field's watcher too, but without focus it only updates its own value, so
                // the watchers do not loop.
                if (query.id(R.id.edit_order_price).getView().hasFocus()) {
                    // Volume takes priority. With volume 2 and price typed as 1.5, amount becomes
                    // 3. The result goes through formatUpToEight and is parsed back, so the stored
                    // value matches the displayed text.
                    if (volume != 0) {
                        amount = price * volume;
                        amount = Double.valueOf(formatUpToEight(amount));
                        query.id(R.id.edit_order_amount).text(formatUpToEight(amount));
                    } else if (amount != 0 && price != 0 && volume == 0) {
                        volume = amount / price;
                        volume = Double.valueOf(formatUpToEight(volume));
                        query.id(R.id.edit_order_volume).text(formatUpToEight(volume));
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        query.id(R.id.edit_order_volume).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same parsing rule as the price field: empty text or "." means 0.
                if (!s.toString().isEmpty() && !s.toString().equals(".")) {
                    volume = Double.parseDouble(s.toString());
                } else {
                    volume = 0.0;
                }

                if (query.id(R.id.edit_order_volume).getView().hasFocus()) {
                    // Price takes priority. With price 2 and volume typed as 3, amount becomes 6.
                    // If price is 0 but an amount exists, price is derived instead, so amount 6
                    // and volume 3 give price 2.
                    if (price != 0) {
                        amount = price * volume;
                        amount = Double.valueOf(formatUpToEight(amount));
                        query.id(R.id.edit_order_amount).text(formatUpToEight(amount));
                    } else if (amount != 0 && volume != 0) {
                        price = amount / volume;
                        price = Double.valueOf(formatUpToEight(price));
                        query.id(R.id.edit_order_price).text(formatUpToEight(price));
                    }

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        query.id(R.id.edit_order_amount).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text or "." means 0, as in the other two fields.
                if (s.toString().isEmpty() || s.toString().equals(".")) {
                    amount = 0.0;
                } else {
                    amount = Double.parseDouble(s.toString());
                }

                if (query.id(R.id.edit_order_amount).getView().hasFocus()) {
                    // Price takes priority: amount 9 at price 3 gives volume 3. With no price but
                    // a volume set, price is derived as amount / volume, so amount 9 and volume
                    // 4.5 give price 2.
                    if (price != 0) {
                        volume = amount / price;
                        volume = Double.valueOf(formatUpToEight(volume));
                        query.id(R.id.edit_order_volume).text(formatUpToEight(volume));
                    } else if (volume != 0) {
                        price = amount / volume;
                        price = Double.valueOf(formatUpToEight(price));
                        query.id(R.id.edit_order_price).text(formatUpToEight(price));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Column titles for the order book and trade lists, with the unit codes in upper case.
        query.id(R.id.text_price_title).text(R.string.quote_unit_price, quoteUnit.toUpperCase());
        query.id(R.id.text_volume_title).text(R.string.base_unit_volume, baseUnit.toUpperCase());

        return view;
    }

    /**
     * Shows the balance the order would spend. A buy spends the quote currency, so a quote balance
     * of 0.5 shows "0.5 XYZ". A sell shows the base balance with the base unit.
     */
    private void updateBalanceText() {
        Log.d(TAG, "balanceQuoteUnite:" + quoteBalance + " quoteUnit:" + quoteUnit + " balanceBaseUnite:" + baseBalance + " baseUnit:" + baseUnit);
        if (isBuy) {
            query.id(R.id.text_unit_balance).text(decimalFormat.format(quoteBalance) + " " + quoteUnit);
        } else {
            query.id(R.id.text_unit_balance).text(decimalFormat.format(baseBalance) + " " + baseUnit);
        }
    }

    /**
     * Only the button for the selected side is visible, so each tap reaches onBuyClick or
     * onSellClick according to isBuy. The balance text is refreshed to match.
     */
    private void updateBuySellButtons() {
        if (isBuy) {
            query.id(R.id.text_buy).visible();
            query.id(R.id.text_sell).gone();
        } else {
            query.id(R.id.text_buy).gone();
            query.id(R.id.text_sell).visible();
        }
        updateBalanceText();
    }


    /**
     * Records the state in tradeVisible before animating, so a later onCreateView restores the
     * panel as open.
     */
    public void showTradeHolder() {
        tradeVisible = true;
        query.id(R.id.holder_hide_trade).visible().animate(android.R.anim.fade_in);
        query.id(R.id.holder_trade).visible().animate(R.anim.slide_in_from_bottom);
        query.id(R.id.holder_show_trade).gone().animate(android.R.anim.fade_out);
    }

    /**
     * Records the panel as closed and swaps back to the control that opens it.
     */
    public void hideTradeHolder() {
        tradeVisible = false;
        query.id(R.id.holder_trade).gone().animate(R.anim.slide_out_to_bottom);
        query.id(R.id.holder_hide_trade).gone().animate(android.R.anim.fade_out);
        query.id(R.id.holder_show_trade).visible().animate(android.R.anim.fade_in);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fetchAccounts();
        fetchTrades();
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribeChannels();
        app.fetchRates();

        // A new view starts on the buy tab. Selecting the sell tab fires the tab listener, which
        // sets isBuy to false and refreshes the buttons and balance.
        if (!isBuy) {
            tabLayout.getTabAt(1).select();
        }

        // Set by setMarket. Zeroing the fields first and then clearing the inputs leaves both at
        // zero, because the watchers parse empty text as 0. The flag is cleared so later resumes
        // keep what the user types.
        if (needReset) {
            price = 0.0;
            volume = 0.0;
            amount = 0.0;

            query.id(R.id.edit_order_price).getEditText().setText("");
            query.id(R.id.edit_order_volume).text("");
            query.id(R.id.edit_order_amount).text("");

            needReset = false;
        }
    }


    @Override
    public void onPause() {
        unsubscribeChannels();
        super.onPause();
    }

    /**
     * Renders one ticker. The last price is copied into the price input only while that input is
     * empty, so repeated pushes do not overwrite what the user typed. The fiat value is shown only
     * when the application already has rates.
     */
    private void setTickerUI(Ticker ticker) {
        Log.d(TAG, "setTickerUI ticker:" + ticker);
        query.id(R.id.text_vol).text(R.string.ticker_vol, ticker.vol);
        query.id(R.id.text_last).text(formatFixedEight(ticker.last)).visible();
        if (query.id(R.id.edit_order_price).getText().toString().isEmpty())
            query.id(R.id.edit_order_price).text(formatFixedEight(ticker.last));
        query.id(R.id.text_high).text(formatFixedEight(ticker.high));
        query.id(R.id.text_low).text(formatFixedEight(ticker.low));

        Rate rate = app.getRate();
        if (rate != null) {
            query.id(R.id.text_last_fiat).text(formatCnyValue(rate, quoteUnit, ticker.last)).visible();
        } else {
            query.id(R.id.text_last_fiat).gone();
        }

        // The volume unit is taken from tickerId again, giving the same base code as baseUnit.
        String volume = formatFixedEight(ticker.vol);
        String volUnit = tickerId.split("_")[0].toUpperCase();
        query.id(R.id.text_volume_base).text(R.string.market_volume_base, volume, volUnit);

        // The direction sets the colour scheme. A rise is green with an up icon and a "+" prefix,
        // a fall is red with a down icon, and no change uses the neutral colour with no icon.
        final double change = calcChangeRate(ticker);
        if (change > 0) {
            query.id(R.id.text_last).textColor(ContextCompat.getColor(getActivity(), R.color.green_light));
            query.id(R.id.text_last).getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.screen_icon_up), null);
            query.id(R.id.text_last_fiat).textColor(ContextCompat.getColor(getActivity(), R.color.green_light));
            query.id(R.id.text_open).text("+" + formatFixedEight(ticker.open)).textColor(ContextCompat.getColor(getActivity(), R.color.green_light));
            query.id(R.id.text_trend).text("+" + formatPercent(change) + "%").textColor(ContextCompat.getColor(getActivity(), R.color.green_light));
        } else if (change < 0) {
            query.id(R.id.text_last).textColor(ContextCompat.getColor(getActivity(), R.color.red_light));
            query.id(R.id.text_last).getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.screen_icon_down), null);
            query.id(R.id.text_last_fiat).textColor(ContextCompat.getColor(getActivity(), R.color.red_light));
            query.id(R.id.text_open).text("-" + formatFixedEight(ticker.open)).textColor(ContextCompat.getColor(getActivity(), R.color.red_light));
            query.id(R.id.text_trend).text(formatPercent(change) + "%").textColor(ContextCompat.getColor(getActivity(), R.color.red_light));
        } else {
            query.id(R.id.text_last).textColor(ContextCompat.getColor(getActivity(), R.color.text_light));
            query.id(R.id.text_last).getTextView().setCompoundDrawables(null, null, null, null);
            query.id(R.id.text_last_fiat).textColor(ContextCompat.getColor(getActivity(), R.color.text_light));
            query.id(R.id.text_open).text(formatFixedEight(ticker.open)).textColor(ContextCompat.getColor(getActivity(), R.color.text_light));
            query.id(R.id.text_trend).text(formatPercent(change) + "%").textColor(ContextCompat.getColor(getActivity(), R.color.text_light));
        }
    }

    /**
     * Returns the change as a fraction, not a percentage. Open 200 and last "150" give (150 - 200)
     * / 200 = -0.25. An open of 0 returns 0 so the division never runs.
     */
    private double calcChangeRate(Ticker ticker) {
        if (ticker.open != 0) {
            double last = Double.parseDouble(ticker.last);
            return (last - ticker.open) / ticker.open;
        } else {
            return 0;
        }
    }

    /**
     * Tapping an order-book row copies that row's tag, which holds its formatted price, into the
     * price input. Volume and amount are recalculated only if the price input has focus.
     */
    private View.OnClickListener bidClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "OnBidsOrderClickListener :" + v.getTag().toString());
            query.id(R.id.edit_order_price).text(v.getTag().toString());
        }
    };
    private View.OnClickListener askClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            query.id(R.id.edit_order_price).text(v.getTag().toString());
        }
    };

    /**
     * Rebuilds both order-book lists from scratch on every update. Both sides arrive sorted
     * highest price first (see sortOrders), and each side shows at most seven rows.
     */
    private void setOrderUI(ChannelUpdate channelUpdate) {
        Log.d(TAG, "setOrderUI ChannelUpdate:" + channelUpdate);
        LinearLayout bidLayout = (LinearLayout) query.id(R.id.list_order_ask).getView();
        bidLayout.removeAllViews();

        List<List<String>> bids = channelUpdate.bids;
        // Bids keep the first seven entries, which are the highest prices.
        int size = bids.size() > 7 ? 7 : bids.size();
        for (int i = 0; i < size; i++) {
            List<String> item = bids.get(i);
            View view = getLayoutInflater().inflate(R.layout.item_order_buy_small, null);
            final AQuery q = new AQuery(view);
            q.id(R.id.text_price).text(formatFixedEight(item.get(0)));
            q.id(R.id.text_volume).text(formatFixedTwo(item.get(1)));
            // The formatted price text is kept as the tag so the click listeners can copy it into
            // the price input.
            view.setTag(q.id(R.id.text_price).getText());
            view.setOnClickListener(bidClickListener);
            bidLayout.addView(view);
        }

        LinearLayout sellLayout = (LinearLayout) query.id(R.id.list_order_bids).getView();
        sellLayout.removeAllViews();
        List<List<String>> asks = channelUpdate.asks;
        int size2 = asks.size() > 7 ? 7 : asks.size();
        // Asks keep the last seven entries, which are the lowest prices, still listed highest
        // first. With 10 asks, index_start is 3 and rows 3 to 9 are shown. With 5 asks, all rows 0
        // to 4 are shown.
        int index_start = asks.size() > 7 ? asks.size() - 7 : 0;
        Log.d(TAG, "index_start:" + index_start + " asks.size():" + asks.size() + " size:" + size2);
        for (int i = index_start; i < index_start + size2; i++) {
            List<String> item = asks.get(i);
            View view = getLayoutInflater().inflate(R.layout.item_order_sell_small, null);
            final AQuery q = new AQuery(view);
            q.id(R.id.text_price).text(formatFixedEight(item.get(0)));
            q.id(R.id.text_volume).text(formatFixedTwo(item.get(1)));
            view.setTag(q.id(R.id.text_price).getText());
            view.setOnClickListener(askClickListener);
            sellLayout.addView(view);
        }
    }

    /**
     * Rebuilds the whole list from trades, which must be non-null before this is called. A side of
     * "up" is green, and every other value is red.
     */
    private void updateNewestTrades() {
        LinearLayout tradeLayout = (LinearLayout) query.id(R.id.list_trade_newest).getView();
        tradeLayout.removeAllViews();

        int size = trades.size();
        for (int i = 0; i < size; i++) {
            Trade trade = trades.get(i);
            View view = getLayoutInflater().inflate(R.layout.item_trade_newest, null);
            AQuery q = new AQuery(view);
            q.id(R.id.text_time).text(toTime(trade.created_at));
            q.id(R.id.text_price).text(formatFixedEight(trade.price));
            q.id(R.id.text_volume).text(formatFixedEight(trade.volume));
            if (trade.side.equals("up")) {
                q.id(R.id.text_price).textColor(ContextCompat.getColor(getActivity(), R.color.green_light));
            } else {
                q.id(R.id.text_price).textColor(ContextCompat.getColor(getActivity(), R.color.red_light));
            }
            tradeLayout.addView(view);
        }
    }

    /**
     * Account currencies are compared in upper case against the unit codes, and accounts in other
     * currencies are ignored. If a unit has no account, its balance keeps its previous value.
     */
    private void updateBalances(List<Account> accounts) {
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            if (account.currency.toUpperCase().equals(quoteUnit)) {
                quoteBalance = Double.parseDouble(account.balance);
            } else if (account.currency.toUpperCase().equals(baseUnit)) {
                baseBalance = Double.parseDouble(account.balance);
            }
        }
        updateBalanceText();
    }

    /**
     * Runs only when logged in. The request is signed over
     * "GET|/api/v2/users/me|access_key=<key>". On success the Me object is saved in the
     * application, and the balances update only while the fragment is attached. Error code 2010
     * opens the token-denied dialog, and any other error shows its message. The progress dialog is
     * dismissed on every outcome.
     */
    private void fetchAccounts() {
        if (app.isLoggedIn()) {
            progressDialog.show();
            PrivateApi privateApi = RetrofitFactory.createPrivateApi(getActivity(), app.getApiKey());
            String message = "GET|/api/v2/users/me|access_key=" + app.getApiKey();
            String signature = RequestSigner.sign(getActivity(), message);
            privateApi.getMe(app.getApiKey(), signature).enqueue(new Callback<Me>() {
                @Override
                public void onResponse(Call<Me> call, Response<Me> response) {
                    if (response.isSuccessful()) {
                        Me me = response.body();
                        app.saveMe(me);
                        Log.d(TAG, "getAccounts:" + me.accounts);
                        if (isAdded())
                            updateBalances(me.accounts);
                    } else {
                        APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                        Log.d("apiError", apiError.toString());
                        if (apiError.error.code == 2010) {
                            ((MainActivity) getActivity()).showTokenDeniedDialog();
                        } else {
                            Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                        }

                    }
                    progressDialog.dismiss();
                }

                @Override
                public void onFailure(Call<Me> call, Throwable t) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Public call for the 40 most recent trades of marketId. The result sets trades, which also
     * makes the trades channel handler start applying pushes. Any failure shows a toast and
     * dismisses the progress dialog.
     */
    private void fetchTrades() {
        Log.d(TAG, "getTrades");
        progressDialog.show();

        publicApi.getTrades(marketId, 40, null, null, null).enqueue(new Callback<List<Trade>>() {
            @Override
            public void onResponse(Call<List<Trade>> call, Response<List<Trade>> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    trades = response.body();
                    Log.d(TAG, "tradeList:" + trades);
                    if (isAdded())
                        updateNewestTrades();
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

    /**
     * Each "tickers" event carries entries for many markets. The id base_unit + "_" + quote_unit
     * is rebuilt for each entry, and only the one equal to tickerId is rendered.
     */
    private void updateTickers(Map<String, ChannelTicker> tickers) {
        List<String> keys = new ArrayList<>(tickers.keySet());
        for (int i = 0; i < keys.size(); i++) {
            ChannelTicker channelTicker = tickers.get(keys.get(i));
            String thisTickerId = channelTicker.base_unit + "_" + channelTicker.quote_unit;
            if (thisTickerId.equals(tickerId))
                setTickerUI(new Ticker(channelTicker.open,
                        String.valueOf(channelTicker.buy),
                        String.valueOf(channelTicker.sell),
                        String.valueOf(channelTicker.low),
                        String.valueOf(channelTicker.high),
                        String.valueOf(channelTicker.last),
                        String.valueOf(channelTicker.volume)));
        }
    }

    private void subscribeChannels() {
        // A new Pusher instance is taken on each resume, to match the disconnect in
        // unsubscribeChannels.
        pusher = app.createPusher();
        tickerChannel = pusher.subscribe("market-global");
        tickerChannel.bind("tickers", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channel, String event, final String data) {
                Log.d(TAG, "update data tickers:" + data);
                // Pusher delivers events on its own thread, and these handlers touch views, so the
                // work is posted to the UI thread. The isAdded() check runs there, just before the views
                // are used.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<Map<String, ChannelTicker>>() {
                            }.getType();
                            Map<String, ChannelTicker> map = gson.fromJson(data, type);
                            Log.d(TAG, map.toString());
                            updateTickers(map);
                        }
                    }
                });
            }
        });

        // The per-market channel name is built from marketId, so "abcxyz" gives
        // "market-abcxyz-global". unsubscribeChannels builds the same name to leave it.
        marketChannel = pusher.subscribe(MessageFormat.format("market-{0}-global", marketId));
        marketChannel.bind("update", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channel, String event, final String data) {
                Log.d(TAG, "getOrderBook update data:" + data);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            try {
                                JSONObject dataObj = new JSONObject();
                                // Both sides are re-sorted highest price first before Gson maps
                                // them into ChannelUpdate, which is the order setOrderUI's row
                                // selection relies on. The loading indicator is hidden after the
                                // first update is drawn.
                                dataObj.put("asks", sortOrders(new JSONObject(data).optJSONArray("asks")));
                                dataObj.put("bids", sortOrders(new JSONObject(data).optJSONArray("bids")));
                                Log.d(TAG, "sort dataObj:" + dataObj);
                                Gson gson = new Gson();
                                ChannelUpdate channelUpdate = gson.fromJson(dataObj.toString(), ChannelUpdate.class);
                                setOrderUI(channelUpdate);
                                query.id(R.id.progress_order).gone();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
            }
        });
        marketChannel.bind("trades", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channel, String event, final String data) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pushes before the first fetchTrades answer are left to that answer.
                        if (isAdded() && trades != null) {
                            Gson gson = new Gson();
                            Log.d(TAG, "trades data:" + data);
                            ChannelTrades channelTrades = gson.fromJson(data, ChannelTrades.class);
                            for (int i = 0; i < channelTrades.trades.size(); i++) {
                                ChannelTrade channelTrade = channelTrades.trades.get(i);
                                Trade trade = new Trade();
                                // Pushed trades are mapped into the same Trade shape that
                                // fetchTrades returns. The amount becomes the volume, the Unix
                                // date is formatted, and a "buy" type becomes side "up" while any
                                // other type becomes "down".
                                trade.setPrice(channelTrade.price).setVolume(channelTrade.amount).setCreatedAt(formatUnixTime(channelTrade.date));
                                if (channelTrade.type.equals("buy")) {
                                    trade.setSide("up");
                                } else {
                                    trade.setSide("down");
                                }
                                // Each pushed trade goes to the front and the oldest drops off the
                                // end, so the list keeps the length of the initial fetch (up to
                                // 40).
                                trades.add(0, trade);
                                trades.remove(trades.size() - 1);

                            }
                            updateNewestTrades();
                        }
                    }
                });
            }
        });
    }

    // Sorts order book entries by their price (first element), highest first
    private JSONArray sortOrders(final JSONArray asks) {
        // Copies each inner [price, volume] array into a list so Collections.sort can order it.
        // Prices "3", "1", "2" come out as "3", "2", "1".
        JSONArray sortedJsonArray = new JSONArray();
        List<JSONArray> jsonValues = new ArrayList<JSONArray>();
        for (int i = 0; i < asks.length(); i++) {
            try {
                jsonValues.add(asks.getJSONArray(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(jsonValues, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareArrays((JSONArray) lhs, (JSONArray) rhs);
            }

            public int compareArrays(JSONArray a, JSONArray b) {
                Double keyA = 0.0;
                Double keyB = 0.0;
                try {
                    // The price must be a string element, because it is cast to String before
                    // parsing.
                    keyA = Double.parseDouble((String) a.get(0));
                    keyB = Double.parseDouble((String) b.get(0));
                } catch (JSONException e) {
                }
                // Negating compareTo reverses the order. With keyA 2 and keyB 3, compareTo gives
                // -1 and this returns 1, so 3 sorts ahead of 2.
                return -keyA.compareTo(keyB);
            }
        });

        // The sorted arrays are copied into a new JSONArray. The input array is left as it was.
        for (int i = 0; i < asks.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }

    private void unsubscribeChannels() {
        // Uses the current marketId to rebuild the channel name. Disconnecting closes the
        // connection, and the next onResume creates a new one.
        pusher.unsubscribe(MessageFormat.format("market-{0}-global", marketId));
        pusher.unsubscribe("market-global");
        pusher.disconnect();
    }

    private boolean validateOrder() {
        // 0.00000001 is the smallest value with eight decimals, the same precision the inputs are
        // rounded to, so a zero or empty price or volume fails. A buy compares amount with the
        // quote balance: price 2 and volume 3 give amount 6, which fails against a balance of 5. A
        // sell compares volume with the base balance.
        boolean result = false;
        if (price < 0.00000001) {
            Toast.makeText(getActivity(), R.string.order_price_too_small, Toast.LENGTH_SHORT).show();
            return result;
        }

        if (volume < 0.00000001) {
            Toast.makeText(getActivity(), R.string.order_volume_too_small, Toast.LENGTH_SHORT).show();
            return result;
        }

        if (isBuy) {
            Log.d(TAG, "orderAmount:" + amount + " balanceQuoteUnite:" + quoteBalance);
            if (amount > quoteBalance) {
                Toast.makeText(getActivity(), R.string.order_balance_not_enough, Toast.LENGTH_SHORT).show();
                return result;
            }
        } else {
            Log.d(TAG, "orderVolume:" + volume + " balanceBaseUnite:" + baseBalance);
            if (volume > baseBalance) {
                Toast.makeText(getActivity(), R.string.order_balance_volume_not_enough, Toast.LENGTH_SHORT).show();
                return result;
            }
        }

        result = true;
        return result;
    }

    /**
     * Needs a login, a valid order and a visible last price. A price more than 5% above the last
     * price asks for confirmation: with last 100, a price of 106 gives a ratio of 1.06 and opens
     * the dialog, while 104 orders at once.
     */
    public void onBuyClick() {
        if (app.isLoggedIn()) {
            if (validateOrder() && !query.id(R.id.text_last).getText().toString().isEmpty()) {
                if (price / Double.parseDouble(query.id(R.id.text_last).getText().toString()) > 1.05) {
                    showBuyConfirm();
                } else {
                    createOrder();
                }
            }
        } else {
            ((MainActivity) getActivity()).showSignIn(true);
        }
    }

    /**
     * The mirror of onBuyClick for selling. A price more than 5% below the last price asks for
     * confirmation: with last 100, a price of 94 gives 0.94 and opens the dialog, while 96 orders
     * at once.
     */
    public void onSellClick() {
        if (app.isLoggedIn()) {
            if (validateOrder() && !query.id(R.id.text_last).getText().toString().isEmpty()) {
                if (price / Double.parseDouble(query.id(R.id.text_last).getText().toString()) < 0.95) {
                    showSellConfirm();
                } else {
                    createOrder();
                }
            }
        } else {
            ((MainActivity) getActivity()).showSignIn(true);
        }
    }

    /**
     * OK dismisses the dialog and places the order with the current values. Cancel only dismisses
     * it, so the inputs stay as they were.
     */
    private void showBuyConfirm() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);

        dialog.setMessage(R.string.dialog_order_buy_confirm_msg)
                .setPositiveButton(R.string.dialog_order_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                createOrder();
                            }
                        })
                .setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                            }
                        }).show();
    }

    /**
     * Same flow as showBuyConfirm, with the sell message.
     */
    private void showSellConfirm() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);

        dialog.setMessage(R.string.dialog_order_sell_confirm_msg)
                .setPositiveButton(R.string.dialog_order_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                createOrder();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
    }

    /**
     * The signed message lists access_key, market, price, side and volume in alphabetical order.
     * Price and volume are turned into strings with String.valueOf for both the message and the
     * request, so the two match. On success the inputs are cleared, and through the watchers
     * price, volume and amount return to 0.
     */
    private void createOrder() {
        progressDialog.show();
        PrivateApi privateApi = RetrofitFactory.createPrivateApi(getContext(), app.getApiKey());
        String side;
        if (isBuy)
            side = "buy";
        else side = "sell";
        String message = MessageFormat.format("POST|/api/v2/orders|access_key={0}&market={1}&price={2}&side={3}&volume={4}",
                app.getApiKey(), marketId, String.valueOf(price), side, String.valueOf(volume));
        String signature = RequestSigner.sign(getActivity(), message);
        privateApi.createOrder(app.getApiKey(), marketId, String.valueOf(price), side, String.valueOf(volume), signature).enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", "orderCreate:" + response.body().toString());
                    Toast.makeText(getActivity(), R.string.order_create_success, Toast.LENGTH_SHORT).show();
                    query.id(R.id.edit_order_price).text("");
                    query.id(R.id.edit_order_volume).text("");
                    query.id(R.id.edit_order_amount).text("");
                } else {
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", apiError.toString());
                    // Error code 2010 is handled the same way as in fetchAccounts, by opening the
                    // token-denied dialog.
                    if (apiError.error.code == 2010) {
                        ((MainActivity) getActivity()).showTokenDeniedDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<Order> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Passes the market id and both unit codes to the order screen opened by MainActivity.
     */
    public void openOrderHistory() {
        Bundle bundle = new Bundle();
        bundle.putString("marketId", marketId);
        bundle.putString("baseUnit", baseUnit);
        bundle.putString("quoteUnit", quoteUnit);
        ((MainActivity) getActivity()).showOrderPager(bundle);
    }

    /**
     * Passes the same three values as openOrderHistory, but to the open-orders screen.
     */
    public void openOrderWait() {
        Bundle bundle = new Bundle();
        bundle.putString("marketId", marketId);
        bundle.putString("baseUnit", baseUnit);
        bundle.putString("quoteUnit", quoteUnit);
        ((MainActivity) getActivity()).showOrderWait(bundle);

    }

    /**
     * Passes the displayed market name, such as "ABC/XYZ", together with the isSwitch flag.
     */
    public void openMarketSwitch() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSwitch", true);
        bundle.putString("marketName", query.id(R.id.text_market_name).getText().toString());
        ((MainActivity) getActivity()).showMarketSwitchPager(bundle);
    }


    /**
     * The new tickerId must contain "_", because onCreateView and setTickerUI split on it.
     */
    public void setMarket(String newTickerId, String newMarketId) {
        Log.d(TAG, "tickerId:" + newTickerId + " marketId:" + newMarketId);
        tickerId = newTickerId;
        marketId = newMarketId;
        // Only the ids change here. Prices and inputs are cleared in onResume() through needReset,
        // and the channels subscribed there use the new marketId.
        needReset = true;
    }

    /**
     * Linear search of MainActivity's market list by id. It returns null when nothing matches,
     * including when marketId is null, because equals(null) is false.
     */
    private Market findMarket(String marketId) {
        List<Market> markets = ((MainActivity) getActivity()).getMarkets();
        for (Market item : markets) {
            if (item.id.equals(marketId)) {
                return item;
            }
        }
        return null;
    }
}
