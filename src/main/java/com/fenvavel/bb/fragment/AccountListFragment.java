/*
 * Lists the user's accounts, fetched with a signed request for the current user, in a
 * pull-to-refresh list with a toggle that hides accounts whose amounts sum to zero. The toggle
 * state lives in the "user" preferences, is read in onCreate and is written back by
 * updateZeroToggle. loadAccounts saves the response on the app, keeps the unfiltered list in
 * accounts and gives the adapter either all accounts or only non-zero ones. The show and hide
 * methods re-filter that kept list without a new request, and tapping a row opens the account's
 * details through MainActivity.
 */
package com.fenvavel.bb.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;
import com.fenvavel.bb.adapter.AccountAdapter;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.PrivateApi;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.Account;
import com.fenvavel.bb.api.model.Me;
import com.fenvavel.util.RequestSigner;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountListFragment extends BaseFragment {
    public static final String TAG = AccountListFragment.class.getSimpleName();

    public PullToRefreshListView listView;

    private AQuery query;
    private AccountAdapter adapter;
    private List<Account> accounts;
    private boolean hideZero;
    private Fenvavel app;
    /**
     * The "user" preferences file, opened in onCreate; it must be set before onCreateView, whose
     * updateZeroToggle call writes to it.
     */
    SharedPreferences prefs;

    public static AccountListFragment newInstance() {
        AccountListFragment f = new AccountListFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBackArrow(false);
        app = (Fenvavel) getActivity().getApplication();

        if (getArguments() != null) {

        }

        prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        // With no stored choice, zero-total accounts start hidden.
        hideZero = prefs.getBoolean("account_hide_zero", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment_account, container, false);
        listView = v.findViewById(R.id.pull_to_refresh_listView);

        query = new AQuery(v);

        query.id(R.id.text_hide_zero).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideZeroAccounts();
            }
        });
        query.id(R.id.text_show_zero).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showZeroAccounts();
            }
        });

        // Runs before onViewCreated creates the adapter, so it only sets the two toggle texts and
        // stores the flag; the list is filtered when accounts load.
        updateZeroToggle();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new AccountAdapter(getActivity());
        listView.getRefreshableView().setAdapter(adapter);

        // Set a listener to be invoked when the list should be refreshed.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull while logged out leaves the screen instead of fetching.
                if (app.isLoggedIn()) {
                    loadAccounts();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });

        // Starting the refresh from code only shows the header; the library calls the listener above
        // for a pull alone, so the first load is started here.
        listView.setRefreshing();
        loadAccounts();
    }

    /**
     * Shows only the text for the opposite action: with zeros hidden the "show" text is visible,
     * otherwise the "hide" one.
     */
    private void updateZeroToggle() {
        if (hideZero) {
            query.id(R.id.text_hide_zero).gone();
            query.id(R.id.text_show_zero).visible();
        } else {
            query.id(R.id.text_hide_zero).visible();
            query.id(R.id.text_show_zero).gone();
        }

        // The flag is written on every call, including the one from onCreateView, so the stored
        // value matches what the toggle shows; apply() saves asynchronously without blocking the
        // UI thread.
        prefs.edit().putBoolean("account_hide_zero", hideZero).apply();
    }

    public void showZeroAccounts() {
        hideZero = false;
        // Reuses the list kept from the last load; no request is made.
        adapter.setAccounts(accounts);
        updateZeroToggle();
    }

    public void hideZeroAccounts() {
        hideZero = true;
        // Before the first load there is nothing to filter; the load applies the choice.
        if (accounts != null) {
            adapter.setAccounts(filterNonZero(accounts));
        }
        updateZeroToggle();
    }

    public void loadAccounts() {
        PrivateApi apiClient = RetrofitFactory.createPrivateApi(getActivity(), app.getApiKey());
        // The payload joins method, path and query with "|", e.g. key k gives
        // "GET|/api/v2/users/me|access_key=k"; the same key goes to getMe together with the
        // signature.
        String payload = "GET|/api/v2/users/me|access_key=" + app.getApiKey();
        String signature = RequestSigner.sign(getActivity(), payload);

        apiClient.getMe(app.getApiKey(), signature).enqueue(new Callback<Me>() {
            @Override
            public void onResponse(Call<Me> call, Response<Me> response) {
                if (response.isSuccessful()) {
                    Me me = response.body();
                    // The response is saved before the isAdded() check, so it is kept even when the list
                    // is not updated.
                    app.saveMe(me);
                    // accounts keeps the full list so the toggle can re-filter it later without
                    // another request.
                    accounts = me.accounts;
                    Log.d(TAG, "getAccounts:" + String.valueOf(accounts));
                    if (isAdded()) {
                        // Only an attached fragment touches the adapter; a late response still
                        // updates accounts and the saved user.
                        if (hideZero) {
                            adapter.setAccounts(filterNonZero(accounts));
                        } else {
                            adapter.setAccounts(accounts);
                        }
                    }
                } else if (isAdded()) {
                    APIError error = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", error.toString());
                    // Code 2010 goes to MainActivity's token-denied dialog; any other error shows
                    // its message as a toast.
                    if (error.error.code == 2010) {
                        MainActivity main = (MainActivity) getActivity();
                        main.showTokenDeniedDialog();
                    } else {
                        Toast.makeText(getActivity(), error.error.message, Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached after both the success and the error branch, so the refresh header stops
                // whatever the status code.
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(Call<Me> call, Throwable t) {
                listView.onRefreshComplete();
                if (isAdded()) {
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns a new list, in input order, of the accounts whose balance, locked and saving add up
     * to more than zero; the input list is not changed. Example: "0", "0" and "0.1" sum to 0.1 and
     * are kept, while three zeros sum to 0 and are dropped.
     */
    private List<Account> filterNonZero(List<Account> accounts) {
        List<Account> ret = new ArrayList<>();
        for (int i = 0; i < accounts.size(); i++) {
            Account acc = accounts.get(i);
            double alAmount = Double.parseDouble(acc.balance) + Double.parseDouble(acc.locked) + Double.parseDouble(acc.saving);
            if (alAmount > 0) {
                ret.add(accounts.get(i));
            }
        }
        return ret;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Every position after the first is shifted down by one to get the adapter index, e.g.
        // position 3 opens account 2; position 0 is used unchanged.
        if (position != 0) {
            position -= 1;
        }
        MainActivity activity = (MainActivity) getActivity();

        activity.showAccountInfo(adapter.getAccount(position));
    }
}
