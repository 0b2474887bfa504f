/*
 * Shows one row per account with its currency code and total holding. The list stays empty until
 * setAccounts supplies data, and each bind reuses a recycled row view when one is given.
 */
package com.fenvavel.bb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.fenvavel.trading.R;
import com.fenvavel.bb.api.model.Account;

import java.text.DecimalFormat;
import java.util.List;

public class AccountAdapter extends BaseAdapter {
    private static final String TAG = AccountAdapter.class.getSimpleName();
    private Context context;
    private List<Account> accounts;

    public AccountAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        if (accounts != null) {
            return accounts.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return getAccount(position);
    }

    public Account getAccount(int position) {
        // Valid only for positions below getCount; before setAccounts the list is null.
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Keeps at most four decimal places and drops trailing zeros, so 2.5 shows as "2.5" and 3.0 as
     * "3".
     */
    DecimalFormat shortFormat = new DecimalFormat("#.####");
    DecimalFormat longFormat = new DecimalFormat("#.########");

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        if (itemView == null) {
            itemView = View.inflate(context, R.layout.item_account, null);
        }

        Account account = getAccount(position);
        AQuery aq = new AQuery(itemView);
        // The currency must be non-null, since it is upper-cased directly.
        aq.id(R.id.text_currency).text(account.currency.toUpperCase());

        // Total holding: available balance plus locked and saving amounts
        double amount = Double.parseDouble(account.balance) + Double.parseDouble(account.locked)+ Double.parseDouble(account.saving);
        aq.id(R.id.text_amount).text(shortFormat.format(amount));

        return itemView;
    }

    /**
     * Keeps the list passed in, not a copy, and redraws the rows.
     */
    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
        notifyDataSetChanged();
    }

}
