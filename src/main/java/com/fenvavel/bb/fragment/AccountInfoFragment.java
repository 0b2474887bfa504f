/*
 * Shows one account's currency, its balance, locked and saving amounts, and their sum. The Account
 * travels as a Serializable fragment argument set by newInstance, is read in onCreate and is
 * rendered once when the view is built. onCreate also hides the action bar and navigation before
 * the base class applies those choices in onStart.
 */
package com.fenvavel.bb.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.fenvavel.trading.R;
import com.fenvavel.bb.api.model.Account;

import java.text.DecimalFormat;

public class AccountInfoFragment extends ToolbarFragment {
    public static final String TAG = AccountInfoFragment.class.getSimpleName();

    private AQuery query;
    private Account account;
    /**
     * Both formats print at most eight decimal places and drop trailing zeros, so 1.50000000 shows
     * as "1.5" and 2.0 as "2".
     */
    DecimalFormat balanceFormat = new DecimalFormat("#.########");
    DecimalFormat lockedFormat = new DecimalFormat("#.########");

    public static AccountInfoFragment newInstance(Account account) {
        AccountInfoFragment f = new AccountInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("account", account);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBackArrow(false);
        setDrawerEnabled(false);

        account = (Account) getArguments().getSerializable("account");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account_info, container, false);
        query = new AQuery(v);
        query.id(R.id.btn_back).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });


        query.id(R.id.text_currency).text(account.currency.toUpperCase());
        // The amounts are decimal strings parsed as doubles, e.g. balance "1.5", locked "0.25" and
        // saving "0" give a total of 1.75.
        double amountDouble = Double.parseDouble(account.balance) + Double.parseDouble(account.locked) + Double.parseDouble(account.saving);
        query.id(R.id.text_amount).text(balanceFormat.format(amountDouble));
        query.id(R.id.text_balance).text(balanceFormat.format(Double.parseDouble(account.balance)));
        query.id(R.id.text_locked).text(lockedFormat.format(Double.parseDouble(account.locked)));
        query.id(R.id.text_saving).text(lockedFormat.format(Double.parseDouble(account.saving)));
        return v;
    }
}
