/*
 * Lists past orders with a colored side label, base and quote units, prices, time and volumes. The
 * context must be a MainActivity, whose getMarketName supplies each row's market name. Rows stay
 * empty until setOrders provides a list, and binding the last row fires the inherited listener.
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

import java.util.List;

public class OrderHistoryAdapter extends ListenerBaseAdapter {
    private static final String TAG = OrderHistoryAdapter.class.getSimpleName();
    private Context context;
    private List<Order> orders;
    private String baseUnit;
    private String quoteUnit;

    public OrderHistoryAdapter(Context context, String baseUnit, String quoteUnit) {
        this.context = context;
        this.baseUnit = baseUnit;
        this.quoteUnit = quoteUnit;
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
        // Valid only below getCount; the list is null before setOrders.
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        if (position == getCount()-1) {
            // Fires whenever the last row is bound, e.g. position 9 of ten orders.
            notifyListener();
        }

        if (itemView == null) {
            itemView = View.inflate(context, R.layout.item_order_history, null);
        }

        AQuery aq = new AQuery(itemView);

        final Order order = getOrder(position);
        // Any side other than "buy" is labeled as a sell; both branches set the background, so
        // recycled rows never keep the old color.
        if (order.side.equals("buy")) {
            aq.id(R.id.text_side).text(R.string.buy).backgroundColor(ContextCompat.getColor(context, R.color.green_light));
        } else {
            aq.id(R.id.text_side).text(R.string.sell).backgroundColor(ContextCompat.getColor(context, R.color.red_light));
        }


        // The name is expected as "BASE/QUOTE". An empty name falls back to the raw market id,
        // with no quote unit. Each named row overwrites the baseUnit and quoteUnit fields, so the
        // constructor values last only until then.
        String mName = ((MainActivity) context).getMarketName(order.market).toUpperCase();
        if(mName.isEmpty()){
            aq.id(R.id.text_base_unit).text(order.market.toUpperCase());
            // The quote field is cleared so a recycled row does not keep the previous market's
            // quote.
            aq.id(R.id.text_quote_unit).text("");
        }else {
            // For example "BTC/USDT" shows "BTC" and " /USDT".
            baseUnit = mName.split("/")[0];
            quoteUnit = mName.split("/")[1];
            aq.id(R.id.text_base_unit).text(baseUnit.toUpperCase());
            aq.id(R.id.text_quote_unit).text(" /" + quoteUnit.toUpperCase());
        }

        aq.id(R.id.text_price).text(PriceFormatter.formatFixedEight(order.price));
        aq.id(R.id.text_avg_price).text(PriceFormatter.formatFixedEight(order.avg_price));
        aq.id(R.id.text_time).text(PriceFormatter.toDateTime(order.created_at));
        aq.id(R.id.text_volume).text(PriceFormatter.formatFixedEight(order.volume));
        aq.id(R.id.text_executed_volume).text(PriceFormatter.formatFixedEight(order.executed_volume));

        return itemView;
    }

    public void setOrders(List<Order> orders) {
        // Keeps the list passed in and redraws.
        this.orders = orders;
        notifyDataSetChanged();
    }

}
