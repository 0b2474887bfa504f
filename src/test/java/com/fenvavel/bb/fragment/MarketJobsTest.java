/*
 * Drives the market screens against the exchange. It covers the per-quote-unit ticker list and its
 * live updates, search and the market switch, the ticker detail with its live book and trades, and
 * the kline chart with its averages, long press and period change. It also covers favourites from
 * the server, the star and search, and the closing of live connections. Trades are made with
 * placeOrder on the server, and their effects are awaited with waitFor, which runs the main looper
 * until the screen shows them.
 */
package com.fenvavel.bb.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenvavel.bb.AppTestBase;
import com.fenvavel.bb.api.model.Ticker;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.indicator.Candle;
import com.fenvavel.trading.R;
import com.fenvavel.util.PriceFormatter;
import com.fenvavel.util.RequestSigner;
import com.github.zaldavex.kchartlib.chart.BBKChartView;
import com.github.zaldavex.kchartlib.chart.formatter.BBDateFormatter;

import java.text.MessageFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MarketJobsTest extends AppTestBase {

    /**
     * Each showPage sets pages and tabs again, since the pager's view is rebuilt after the app
     * returns from another screen.
     */
    private ViewPager pages;
    private TabLayout tabs;

    /**
     * Starts on the market list and shows the given tab's rows.
     */
    private void launchMarkets(int tab) {
        launch();
        showPage(tab);
    }

    /**
     * Shows the given tab's rows on the market list as its view is now.
     */
    private void showPage(int tab) {
        View pager = shown("market_pager");
        pages = (ViewPager) pager.findViewById(R.id.pager);
        tabs = (TabLayout) pager.findViewById(R.id.tabs);
        // Tabs are added only after the markets load, so selecting one waits until enough exist.
        waitFor("tabs", () -> tabs.getTabCount() > tab);
        tabs.getTabAt(tab).select();
        // The page's list is read through the pager adapter, and it is ready only once the right
        // page is current and its list has rows.
        waitFor("rows", () -> pages.getCurrentItem() == tab && pageList(pages) != null && pageList(pages).getAdapter().getCount() > 0);
    }

    /**
     * Joins the tab labels with single spaces, with no trailing space.
     */
    private String tabTexts() {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts.append(tabs.getTabAt(i).getText()).append(' ');
        }
        return texts.toString().trim();
    }

    private View detail() {
        waitFor("ticker detail", () -> fragment("ticker_detail") != null && fragment("ticker_detail").getView() != null);
        final View view = fragment("ticker_detail").getView();
        // An empty last price means the ticker has not loaded yet.
        waitFor("ticker", () -> !text(view, R.id.text_last).isEmpty());
        return view;
    }

    @Test
    public void marketListShowsEachQuoteUnitsTickersAndPatchesThemLive() throws Exception {
        signIn();
        launchMarkets(1);
        // Signed in, a Favourites tab comes first, so tab 1 is ETH.
        assertEquals("Favourites ETH BTC USDT", tabTexts());
        waitFor("rates", () -> app.getRate() != null);
        ListView list = pageList(pages);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        Ticker ticker = app.getTickerMarkets().get("btc_eth").ticker;
        assertEquals("BTC", text(row, R.id.text_base));
        assertEquals("/ETH", text(row, R.id.text_quote));
        assertEquals(PriceFormatter.formatFixedEight(ticker.last), text(row, R.id.text_last));
        assertEquals(PriceFormatter.formatCnyValue(app.getRate(), "ETH", ticker.last), text(row, R.id.text_last_fiat));
        // ticker.open is a number and ticker.last is text. A "+" is added only for a rise, and the
        // minus of a fall is left to formatPercent. An open of 2 and a last of 2.5 would give
        // "+25%".
        double trend = (Double.parseDouble(ticker.last) - ticker.open) / ticker.open;
        assertEquals((trend > 0 ? "+" : "") + PriceFormatter.formatPercent(trend) + "%", text(row, R.id.text_trend));

        // a trade on the server reaches the row through the market-global channel
        placeOrder("btceth", "buy", "31", "0.5");
        final ListView live = list;
        // Each check builds a fresh row from the adapter, because a row built earlier keeps the
        // old text.
        waitFor("live ticker", () -> text(live.getAdapter().getView(0, null, live), R.id.text_last).equals("30.04950000"));

        // The USDT tab (3) holds three markets.
        tabs.getTabAt(3).select();
        waitFor("usdt page", () -> pages.getCurrentItem() == 3 && pageList(pages) != null
                && pageList(pages).getAdapter().getCount() == 3);
        assertEquals("/USDT", text(pageList(pages).getAdapter().getView(0, null, pageList(pages)), R.id.text_quote));
    }

    @Test
    public void searchFiltersByBaseSymbolOpensTheDetailAndSwitchesItsMarket() {
        launchMarkets(0);
        click(fragment("market_pager").getView(), R.id.btn_search);
        waitFor("search", () -> fragment("search") != null && fragment("search").getView() != null);
        View search = fragment("search").getView();
        ((EditText) search.findViewById(R.id.edit_query)).setText("lt");
        ListView results = (ListView) search.findViewById(android.R.id.list);
        assertEquals(3, results.getAdapter().getCount());
        assertEquals("LTC / ETH", text(results.getAdapter().getView(0, null, results), R.id.text_market_name));

        clickRow(results, 1);
        View detail = detail();
        assertEquals("LTC/BTC", text(detail, R.id.text_market_name));

        // the market name opens the market switch; its search retargets the detail screen
        click(detail, R.id.text_market_name);
        waitFor("market switch", () -> fragment("market_switch_pager") != null && fragment("market_switch_pager").getView() != null);
        View switchPager = fragment("market_switch_pager").getView();
        assertEquals("Current market: LTC/BTC", text(switchPager, R.id.layout_market_switch_menu));
        click(switchPager, R.id.btn_search);
        // The search opened from the switch carries isSwitch, which sets it apart from the earlier
        // search under the same tag.
        waitFor("switch search", () -> fragment("search") != null && fragment("search").getArguments().getBoolean("isSwitch"));
        View switchSearch = fragment("search").getView();
        ((EditText) switchSearch.findViewById(R.id.edit_query)).setText("XRP");
        ListView switchResults = (ListView) switchSearch.findViewById(android.R.id.list);
        assertEquals("XRP / BTC", text(switchResults.getAdapter().getView(1, null, switchResults), R.id.text_market_name));
        clickRow(switchResults, 1);
        // Picking a result closes the switch and points the open detail at the new market.
        waitFor("back on the detail", () -> fragment("market_switch_pager") == null);
        assertTrue(fragment("ticker_detail").isVisible());
        detail = detail();
        assertEquals("XRP/BTC", text(detail, R.id.text_market_name));
        Ticker ticker = app.getTickerMarkets().get("xrp_btc").ticker;
        assertEquals(PriceFormatter.formatFixedEight(ticker.last), text(detail, R.id.text_last));

        click(detail, R.id.text_buy);
        // The app keeps two forms of the market id, an underscored ticker id and a joined market
        // id.
        assertEquals("xrp_btc", app.getTickerId());
        assertEquals("xrpbtc", app.getMarketId());
    }

    @Test
    public void tickerDetailShowsTickerBookAndTradesLiveAndOpensTheTrade() throws Exception {
        signIn();
        launchMarkets(1);
        clickRow(pageList(pages), 0);
        View detail = detail();
        assertEquals("BTC/ETH", text(detail, R.id.text_market_name));
        Ticker ticker = app.getTickerMarkets().get("btc_eth").ticker;
        assertEquals(PriceFormatter.formatFixedEight(ticker.last), text(detail, R.id.text_last));
        assertEquals(PriceFormatter.formatFixedEight(ticker.high), text(detail, R.id.text_high));
        final LinearLayout bids = (LinearLayout) detail.findViewById(R.id.list_order_ask);
        final LinearLayout asks = (LinearLayout) detail.findViewById(R.id.list_order_bids);
        final LinearLayout trades = (LinearLayout) detail.findViewById(R.id.list_trade_newest);
        // Both sides of the book show three rows, and the trades list shows 15.
        waitFor("book and trades", () -> bids.getChildCount() == 3 && asks.getChildCount() == 3 && trades.getChildCount() == 15);
        // 30.0495 is the same price the buy at 30.1 below fills at, and 29.7505 is the other
        // side's first row.
        assertEquals("30.04950000", text(asks.getChildAt(0), R.id.text_price));
        assertEquals("29.75050000", text(bids.getChildAt(0), R.id.text_price));

        // the trades tab replaces the book
        detail.findViewById(R.id.rbtn_trade_newest).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.holder_order).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.holder_trade_newest).getVisibility());

        // an order on the server takes the lowest ask: the book and the trades follow live
        placeOrder("btceth", "buy", "30.1", "0.5");
        waitFor("live book", () -> asks.getChildCount() == 2);
        waitFor("live trade", () -> text(trades.getChildAt(0), R.id.text_price).equals("30.04950000"));
        assertEquals(15, trades.getChildCount());

        click(detail, R.id.text_sell);
        waitFor("trade", () -> fragment("trade") != null);
        assertFalse(app.isBuyTrade());
        assertEquals("btceth", app.getMarketId());
        // Opening the trade screen as a sell also removes the detail screen.
        assertEquals(null, fragment("ticker_detail"));
    }

    @Test
    public void chartShowsKlinesWithIndicatorsReloadsForAPeriodAndSelectsOnLongPress() {
        launchMarkets(0);
        clickRow(pageList(pages), 0);
        View detail = detail();
        final BBKChartView chart = (BBKChartView) detail.findViewById(R.id.kchart_view);
        waitFor("klines", () -> chart.getAdapter().getCount() > 0);
        // one trade an hour for two days gives 48 fifteen-minute candles
        assertEquals(48, chart.getAdapter().getCount());
        assertEquals("15 min", text(detail, R.id.text_period));
        float closes = 0;
        for (int i = 43; i < 48; i++) {
            closes += ((Candle) chart.getItem(i)).close;
        }
        // The five-candle average of the newest candle must equal the mean of closes 43 to 47; the
        // tolerance allows for float sums.
        assertEquals(closes / 5, ((Candle) chart.getItem(47)).ma5, 1e-4);

        // a long press at the right edge selects the newest candle
        long time = SystemClock.uptimeMillis();
        // A press two pixels inside the right edge lands on the newest candle. waitFor keeps the
        // looper and clock running until the long-press timeout fires.
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, chart.getWidth() - 2, 50, 0));
        waitFor("long press", chart::isLongPress);
        assertEquals(47, chart.getSelectedIndex());
        // The up event shares the down time so that it ends the same gesture.
        chart.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, chart.getWidth() - 2, 50, 0));

        click(detail, R.id.text_period);
        // The period list opens in an android.app.AlertDialog, where item 6 is "1 day".
        shadowOf(alert()).clickOnItem(6);
        assertEquals("1 day", text(detail, R.id.text_period));
        waitFor("daily candles", () -> chart.getAdapter().getCount() < 48);
        // 48 hourly trades over two days can touch three calendar days, so there are at most three
        // daily candles.
        assertTrue(chart.getAdapter().getCount() <= 3);

        // back from the market switch, the rebuilt chart keeps the day period and its date labels
        click(detail, R.id.text_market_name);
        click(shown("market_switch_pager"), R.id.btn_back);
        waitFor("back on the detail", () -> fragment("market_switch_pager") == null);
        detail = detail();
        final BBKChartView rebuilt = (BBKChartView) detail.findViewById(R.id.kchart_view);
        assertEquals("1 day", text(detail, R.id.text_period));
        waitFor("daily candles again", () -> rebuilt.getAdapter().getCount() > 0);
        assertTrue(rebuilt.getAdapter().getCount() <= 3);
        Date now = new Date();
        // The rebuilt chart keeps the day period, so its labels use the date formatter.
        assertEquals(new BBDateFormatter().format(now), rebuilt.formatDateTime(now));
    }

    @Test
    public void starAddsAndRemovesFavouritesWhichTheFavouritesTabLists() throws Exception {
        signIn();
        // a favourite kept on the server from an earlier session
        String payload = MessageFormat.format("POST|/api/v2/favorite_markets|access_key={0}&market={1}", app.getApiKey(), "ltceth");
        RetrofitFactory.createPrivateApi(app, app.getApiKey()).addFavoriteMarket(app.getApiKey(), "ltceth", RequestSigner.sign(app, payload)).execute();
        launchMarkets(1);
        showPage(0);
        final ListView listed = pageList(pages);
        assertEquals("LTC", text(listed.getAdapter().getView(0, null, listed), R.id.text_base));

        // a trade on it reaches its row through the market-global channel, and the row stays
        placeOrder("ltceth", "buy", "0.3", "1");
        // The favourites page still holds one row after the trade, so the live update replaces
        // LTC's row rather than adding one. Its last price becomes 0.258285.
        waitFor("live favourite", () -> listed.getAdapter().getCount() == 1
                && text(listed.getAdapter().getView(0, null, listed), R.id.text_last).equals("0.25828500"));

        showPage(1);
        clickRow(pageList(pages), 0);
        View detail = detail();

        click(detail, R.id.img_fav);
        waitFor("added", () -> app.isFavMarket("btceth"));
        // Each star click shows its own toast, and an odd number of clicks leaves the market
        // added.
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        click(detail, R.id.img_fav);
        waitFor("removed", () -> !app.isFavMarket("btceth"));
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        click(detail, R.id.img_fav);
        waitFor("added again", () -> app.isFavMarket("btceth"));

        // a search row's star adds another
        click(detail, R.id.btn_back);
        click(fragment("market_pager").getView(), R.id.btn_search);
        waitFor("search", () -> fragment("search") != null && fragment("search").getView() != null);
        View search = fragment("search").getView();
        ((EditText) search.findViewById(R.id.edit_query)).setText("XRP");
        ListView results = (ListView) search.findViewById(android.R.id.list);
        View xrpEth = results.getAdapter().getView(0, null, results);
        click(xrpEth, R.id.img_fav);
        waitFor("added from search", () -> app.isFavMarket("xrpeth"));
        click(search, R.id.text_clear);

        showPage(0);
        // The tab lists BTC, LTC, XRP although they were added as LTC, BTC, XRP, so it does not
        // keep the order of adding.
        waitFor("favourites", () -> pageList(pages).getAdapter().getCount() == 3);
        ListView favourites = pageList(pages);
        assertEquals("BTC", text(favourites.getAdapter().getView(0, null, favourites), R.id.text_base));
        assertEquals("LTC", text(favourites.getAdapter().getView(1, null, favourites), R.id.text_base));
        assertEquals("XRP", text(favourites.getAdapter().getView(2, null, favourites), R.id.text_base));
    }

    @Test
    public void screensLeftBehindCloseTheirLiveConnections() {
        // Signed out, the pager holds three pages.
        launchMarkets(1);
        // one connection for each of the three pages the pager holds
        waitFor("the pages' connections", () -> server.pusherConnections() == 3);
        // Each round opens a detail and goes back, which rebuilds the pager's pages and their
        // connections. The count can return to three only if the connections of the screens left
        // behind are closed.
        for (int round = 0; round < 2; round++) {
            clickRow(pageList(pages), 0);
            click(detail(), R.id.btn_back);
            showPage(1);
        }
        waitFor("the new pages' connections alone", () -> server.pusherConnections() == 3);
    }
}
