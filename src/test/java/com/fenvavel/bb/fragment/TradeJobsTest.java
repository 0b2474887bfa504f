/*
 * Drives the trade screen end to end under Robolectric through the test base: it signs in, opens
 * the trade tab, types prices and volumes, and checks toasts, balances, locked amounts, the order
 * book, market switching, open orders and order history. openTrade must run before any helper that
 * reads the trade field, because it is what sets that field. Input goes through the views the way
 * a user gives it: fields take focus before their text is set, and lists are pulled and scrolled
 * with touches and scrolls rather than driven through their adapters.
 */
package com.fenvavel.bb.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fenvavel.bb.AppTestBase;
import com.fenvavel.bb.api.model.Account;
import com.fenvavel.trading.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TradeJobsTest extends AppTestBase {

    /**
     * View of the trade fragment, set by openTrade and read again after a market switch, when the
     * trade screen is shown anew.
     */
    private View trade;

    /**
     * Opens the trade tab on the saved market and waits for the balance and the last price.
     */
    private void openTrade() {
        launch();
        ((AHBottomNavigation) activity.findViewById(R.id.navigation)).setCurrentItem(1);
        trade = shown("trade");
        // last() parses this text, so it must be on screen before any price is built from it.
        waitFor("last price", () -> trade.findViewById(R.id.text_last).getVisibility() == View.VISIBLE);
        click(trade, R.id.holder_show_trade);
    }

    /**
     * Types into a field the way a user does: the field has the focus.
     */
    private void type(int id, String text) {
        EditText field = (EditText) trade.findViewById(id);
        // Fails here if the field cannot take the focus, rather than at a later assertion that
        // would not show why.
        assertTrue(field.requestFocus());
        field.setText(text);
    }

    /**
     * Price goes in before volume, and the screen fills the amount from the two, e.g. 29 and 0.5
     * give 14.5.
     */
    private void order(String price, String volume) {
        type(R.id.edit_order_price, price);
        type(R.id.edit_order_volume, volume);
    }

    private double last() {
        // Parsed as a double so tests can place prices at a set fraction above or below it.
        return Double.parseDouble(text(trade, R.id.text_last));
    }

    private Account account(String currency) throws Exception {
        // Reads the accounts again through me() on each call, so the balance and locked values
        // reflect the orders placed so far.
        for (Account account : me().accounts) {
            if (account.currency.equals(currency)) {
                return account;
            }
        }
        // A missing currency fails the test with that currency as the message.
        throw new AssertionError(currency);
    }

    /**
     * A finger pulling the list down from its top.
     */
    private static void pull(View view) {
        // Every event shares one down and event time, so the gesture reads as a single continuous
        // drag.
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Sixteen moves of 50 px, from y 50 to y 800, pull far enough past the top for the list to
        // start refreshing.
        for (int y = 50; y <= 800; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 800, 0));
    }

    /**
     * Scrolls the way a finger does, a half screen at a time, until the last row is drawn.
     */
    private static void scrollToEnd(final ListView list) {
        // At most 50 steps, so a list that never reaches its last row cannot loop forever.
        for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
            // Lets the list lay out and any page request be answered before the last visible
            // position is checked again.
            idle();
        }
    }

    private ListView refreshedList(View screen) {
        final PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.pull_to_refresh_listView);
        // Both on first load and after a pull, the inner list is returned only once refreshing has
        // stopped.
        waitFor("list loaded", () -> !list.isRefreshing());
        return list.getRefreshableView();
    }

    @Test
    public void priceVolumeAndAmountFollowEachOtherAndOrdersReachTheServer() throws Exception {
        signIn();
        openTrade();
        // The buy side shows the quote currency balance.
        assertEquals("200 ETH", text(trade, R.id.text_unit_balance));
        assertEquals("Price (ETH)", text(trade, R.id.text_order_price_title));

        order("29", "0.5");
        // Amount follows price times volume: 29 × 0.5 = 14.5.
        assertEquals("14.5", text(trade, R.id.edit_order_amount));
        type(R.id.edit_order_amount, "5.8");
        // Typing the amount works backwards to the volume: 5.8 / 29 = 0.2.
        assertEquals("0.2", text(trade, R.id.edit_order_volume));

        // a resting buy locks its amount of the quote currency
        assertEquals("Order placed", toastAfter(trade, R.id.text_buy));
        // A placed order clears volume and amount but keeps the price for the next order.
        assertEquals("", text(trade, R.id.edit_order_volume));
        assertEquals("", text(trade, R.id.edit_order_amount));
        // Locked equals price times volume of the resting buy: 29 × 0.2 = 5.8.
        assertEquals("5.8", account("eth").locked);

        // a buy at the lowest ask trades at once
        order("30.0495", "0.5");
        assertEquals("Order placed", toastAfter(trade, R.id.text_buy));
        // The 0.5 BTC bought at once adds to the 10 BTC balance seen on the sell tab.
        assertEquals("10.5", account("btc").balance);
        final LinearLayout trades = (LinearLayout) trade.findViewById(R.id.list_trade_newest);
        // Newest trade sits at row 0, priced to eight decimals.
        waitFor("live trade", () -> text(trades.getChildAt(0), R.id.text_price).equals("30.04950000"));
    }

    @Test
    public void orderChecksStopTooSmallOrTooLargeOrders() throws Exception {
        signIn();
        openTrade();
        // Each rejection comes back as a toast and places no order.
        order("0", "1");
        assertEquals("The price is too small.", toastAfter(trade, R.id.text_buy));
        order("30", "0");
        assertEquals("The volume is too small.", toastAfter(trade, R.id.text_buy));
        // At price 30, volume 7 costs 210, over the 200 ETH balance.
        type(R.id.edit_order_volume, "7");
        assertEquals("Not enough balance for this amount.", toastAfter(trade, R.id.text_buy));

        ((TabLayout) trade.findViewById(R.id.tabs)).getTabAt(1).select();
        assertEquals("10 BTC", text(trade, R.id.text_unit_balance));
        // The sell side checks volume against the 10 BTC base balance, so 11 is refused.
        type(R.id.edit_order_volume, "11");
        assertEquals("Not enough balance for this volume.", toastAfter(trade, R.id.text_sell));
        // None of the refused orders locked anything in either currency.
        assertEquals("0", account("btc").locked);
        assertEquals("0", account("eth").locked);
    }

    @Test
    public void pricesMoreThanFivePercentFromTheLastAskFirst() throws Exception {
        signIn();
        openTrade();
        // 1.0499 times the last price stays inside the 5% bound, so the order goes through with no
        // dialog.
        order(String.valueOf(last() * 1.0499), "0.1");
        assertEquals("Order placed", toastAfter(trade, R.id.text_buy));
        assertNull(alert());

        // 1.0501 times the last price is just over the bound and asks first.
        order(String.valueOf(last() * 1.0501), "0.1");
        click(trade, R.id.text_buy);
        AlertDialog dialog = alert();
        assertEquals("The price is more than 5% above the last price. Place the buy order?", shadowOf(dialog).getMessage().toString());
        // Declining places nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ((TabLayout) trade.findViewById(R.id.tabs)).getTabAt(1).select();
        order(String.valueOf(last() * 0.9499), "0.1");
        click(trade, R.id.text_sell);
        dialog = alert();
        assertEquals("The price is more than 5% below the last price. Place the sell order?", shadowOf(dialog).getMessage().toString());
        // Clears earlier toasts so the wait below only passes on the toast from this confirmation.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("placed after asking", () -> "Order placed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bookShowsTheSevenOrdersNearestTheSpreadAndARowGivesItsPrice() throws Exception {
        signIn();
        openTrade();
        // Eight asks from 31 to 38 and six bids from 20 to 25 are added to the book already on the
        // server.
        for (int price = 31; price <= 38; price++) {
            placeOrder("btceth", "sell", String.valueOf(price), "0.01");
        }
        for (int price = 20; price <= 25; price++) {
            placeOrder("btceth", "buy", String.valueOf(price), "0.01");
        }
        final LinearLayout asks = (LinearLayout) trade.findViewById(R.id.list_order_bids);
        final LinearLayout bids = (LinearLayout) trade.findViewById(R.id.list_order_ask);
        waitFor("full book", () -> asks.getChildCount() == 7 && bids.getChildCount() == 7
                && text(bids.getChildAt(6), R.id.text_price).equals("22.00000000"));
        // Asks run from the highest shown at row 0 down to the lowest ask, 30.0495, at row 6, so
        // asks above 34 are left out.
        assertEquals("34.00000000", text(asks.getChildAt(0), R.id.text_price));
        assertEquals("30.04950000", text(asks.getChildAt(6), R.id.text_price));
        // Bids run highest first; with 22 at row 6, the bids at 20 and 21 fall outside the seven
        // rows.
        assertEquals("29.75050000", text(bids.getChildAt(0), R.id.text_price));

        // Tapping an ask row copies its price into the order price field.
        asks.getChildAt(6).performClick();
        assertEquals("30.04950000", text(trade, R.id.edit_order_price));
    }

    @Test
    public void signedOutBuyingOpensSignIn() {
        // No signIn here, so the buy button leads to the sign-in screen instead of placing an
        // order.
        openTrade();
        click(trade, R.id.text_buy);
        shown("sign_in");
    }

    @Test
    public void marketSwitchPlacesTheNextOrderInTheChosenMarket() throws Exception {
        signIn();
        openTrade();
        click(trade, R.id.text_market_name);
        // Tab 3 of the switcher lists three markets, and its first row is BTC/USDT.
        View switchPager = shown("market_switch_pager");
        final ViewPager pages = (ViewPager) switchPager.findViewById(R.id.pager);
        ((TabLayout) switchPager.findViewById(R.id.tabs)).getTabAt(3).select();
        waitFor("markets to switch to", () -> pages.getCurrentItem() == 3 && pageList(pages) != null
                && pageList(pages).getAdapter().getCount() == 3);
        clickRow(pageList(pages), 0);
        waitFor("back on the trade", () -> fragment("market_switch_pager") == null);
        // The trade screen is shown again, so its view is looked up anew before it is read.
        trade = shown("trade");
        assertEquals("BTC/USDT", text(trade, R.id.text_market_name));
        waitFor("quote balance", () -> text(trade, R.id.text_unit_balance).equals("50000 USDT"));

        // more than the 200 ETH of the market before
        order("6000", "1");
        // 6000 × 1 = 6000 USDT, more than the 200 ETH of the previous market, so it can only pass
        // in the USDT market.
        assertEquals("Order placed", toastAfter(trade, R.id.text_buy));
        assertEquals("6000", account("usdt").locked);
        assertEquals("0", account("eth").locked);
    }

    @Test
    public void openOrdersRefreshAndCancel() throws Exception {
        signIn();
        // Placed before the screen opens, so the first load already shows it.
        placeOrder("btceth", "buy", "29", "1");
        openTrade();
        click(trade, R.id.btn_order_wait);
        View screen = shown("order_wait");
        ListView list = refreshedList(screen);
        // header, one order, footer
        assertEquals(3, list.getAdapter().getCount());
        // Position 1 is the only order, just after the header.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("BTC/ETH", text(row, R.id.text_market_name));
        assertEquals("Buy", text(row, R.id.text_side));

        // This second order shows only after the pull below refreshes the list.
        placeOrder("btceth", "buy", "28", "1");
        pull(screen.findViewById(R.id.pull_to_refresh_listView));
        final ListView refreshed = refreshedList(screen);
        // Header, two orders and footer make four.
        waitFor("refreshed", () -> refreshed.getAdapter().getCount() == 4);

        // newest first: cancel the first order, at 29
        click(refreshed.getAdapter().getView(2, null, refreshed), R.id.btn_cancel);
        // Cancelling removes the row, leaving header, the order at 28 and footer.
        waitFor("cancelled", () -> refreshed.getAdapter().getCount() == 3);
        assertEquals("Order cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("28.00000000", text(refreshed.getAdapter().getView(1, null, refreshed), R.id.text_price));
        // Only the remaining order at 28 × 1 stays locked.
        assertEquals("28", account("eth").locked);
    }

    @Test
    public void orderHistoryPagesTenAtATime() throws Exception {
        signIn();
        // fourteen buys taken at once by the lowest ask: 26 done orders in all
        for (int i = 0; i < 14; i++) {
            placeOrder("btceth", "buy", "30.1", "0.01");
        }
        openTrade();
        click(trade, R.id.text_order_history);
        View pager = shown("order_pager");
        final ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) pager.findViewById(R.id.tabs);
        assertEquals("Done", tabs.getTabAt(0).getText().toString());
        assertEquals("Cancelled", tabs.getTabAt(1).getText().toString());

        // A page holds ten orders, between a header and a footer.
        waitFor("first page", () -> pageList(pages) != null && pageList(pages).getAdapter().getCount() == 1 + 10 + 1);
        final ListView done = pageList(pages);
        // the last row drawn again while the next page is on its way asks for no further page
        done.getAdapter().getView(10, null, done);
        // Position 10 is the last order row of the first page.
        done.getAdapter().getView(10, null, done);
        waitFor("second page", () -> done.getAdapter().getCount() == 1 + 20 + 1);
        // Gives 300 ms for any extra page request to be answered, so the count below would catch a
        // duplicate load.
        final long settled = System.currentTimeMillis() + 300;
        waitFor("answers to any further request", () -> System.currentTimeMillis() > settled);
        assertEquals(1 + 20 + 1, done.getAdapter().getCount());
        // The third page holds the last six of the 26 done orders.
        scrollToEnd(done);
        waitFor("third page", () -> done.getAdapter().getCount() == 1 + 26 + 1);
        // A further scroll at the end asks for nothing more.
        scrollToEnd(done);
        assertEquals(1 + 26 + 1, done.getAdapter().getCount());

        tabs.getTabAt(1).select();
        // The cancelled tab loads its own list: three orders between header and footer.
        waitFor("cancelled orders", () -> pages.getCurrentItem() == 1 && pageList(pages) != null
                && pageList(pages).getAdapter().getCount() == 1 + 3 + 1);
    }
}
