/*
 * Lists orders with side, market, prices, time, volumes and filled percentage, each row with a
 * cancel button. The adapter cancels nothing itself: a tap hands the order id to the
 * StringCallback set through setCancelListener. The context must be a MainActivity, which supplies
 * market names. Rows stay empty until setOrders supplies a list, and binding the last row fires
 * the inherited listener.
 */
package com.fenvavel.bb.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;
import com.fenvavel.bb.api.model.Order;
import com.fenvavel.util.PriceFormatter;
import com.fenvavel.util.StringCallback;

import java.util.List;

public class OrderAdapter extends ListenerBaseAdapter {
    private static final String TAG = OrderAdapter.class.getSimpleName();
    private Context context;
    private List<Order> orders;

    public OrderAdapter(Context context, String baseUnit, String quoteUnit) {
        this.context = context;
    }

    @Override
    public int getCount() {
        if (orders != null) {
            return orders.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return getOrder(position);
    }

    public Order getOrder(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Optional receiver of cancel taps; without one, taps do nothing.
     */
    private StringCallback cancelListener;
    public void setCancelListener(StringCallback listener) {
        this.cancelListener = listener;
    }

    protected void notifyCancel(String orderId) {
        if (cancelListener != null) {
            cancelListener.onResult(orderId);
        }
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        if (position == getCount()-1) {
            // Fires whenever the last row is bound, e.g. position 4 of five orders.
            notifyListener();
        }

        if (itemView == null) {
            itemView = View.inflate(context, R.layout.item_order, null);
        }

        AQuery aq = new AQuery(itemView);
        final Order order = getOrder(position);
        // Any side other than "buy" is shown as a sell, in red; both branches set the colors, so
        // recycled rows never keep the old ones.
        if (order.side.equals("buy")) {
            aq.id(R.id.text_side).text(R.string.buy_action).textColor(ContextCompat.getColor(context, R.color.green_light));
            aq.id(R.id.text_executed_volume_rate).textColor(ContextCompat.getColor(context, R.color.green_light));
        } else {
            aq.id(R.id.text_side).text(R.string.sell_action).textColor(ContextCompat.getColor(context, R.color.red_light));
            aq.id(R.id.text_executed_volume_rate).textColor(ContextCompat.getColor(context, R.color.red_light));
        }

        String mName = ((MainActivity) context).getMarketName(order.market).toUpperCase();
        // An empty market name falls back to the raw market id in upper case.
        if(mName.isEmpty()){
            aq.id(R.id.text_market_name).text(order.market.toUpperCase());
        }else {
            aq.id(R.id.text_market_name).text(mName.toUpperCase());
        }

        aq.id(R.id.text_price).text(PriceFormatter.formatFixedEight(order.price));
        aq.id(R.id.text_avg_price).text(PriceFormatter.formatFixedEight(order.avg_price));
        aq.id(R.id.text_time).text(PriceFormatter.toDateTime(order.created_at));
        aq.id(R.id.text_volume).text("/ "+PriceFormatter.formatFixedEight(order.volume));
        aq.id(R.id.text_executed_volume).text(PriceFormatter.formatFixedEight(order.executed_volume));


        // Filled share of the order volume, as a whole percentage
        double rate = Double.parseDouble(order.executed_volume)/ Double.parseDouble(order.volume);
        // Truncates rather than rounds: executed "0.999" of volume "1" gives 99%, and "0.25" of
        // "1" gives 25%.
        int ri = (int)(rate*100);
        aq.id(R.id.text_executed_volume_rate).text(String.valueOf(ri)+"%");

        // The handler captures this row's order, so a recycled row's button always cancels the
        // order it now shows.
        aq.id(R.id.btn_cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyCancel(order.id);
            }
        });

        return itemView;
    }

    /**
     * Keeps the list passed in and redraws.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

}
