/*
 * Shows the user's orders in one state (default "done") as a pull-to-refresh list, loaded ten at a
 * time from signed requests to the private order API. loadFirstPage resets to page 1 and replaces
 * the list. When the adapter calls back through onDone, loadNextPage fetches the following page
 * and appends it, but only if the last page was full and no next-page request is running. The
 * page, hasMore, loading and call fields are shared by all of these callbacks. Each request is
 * signed over a string of method, path and query parameters that must match the values sent to
 * getOrders.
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;
import com.fenvavel.bb.adapter.OrderHistoryAdapter;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.PrivateApi;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.Order;
import com.fenvavel.util.Callback;
import com.fenvavel.util.RequestSigner;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Response;

public class OrderHistoryListFragment extends BaseFragment {
    public static final String TAG = OrderHistoryListFragment.class.getSimpleName();

    private Fenvavel app;
    private AQuery query;
    private PullToRefreshListView listView;
    private PrivateApi orderApi;
    private List<Order> orders;
    private String marketId;
    private String baseUnit;
    private String quoteUnit;
    private OrderHistoryAdapter adapter;
    // set initial page
    private int page = 1;
    /**
     * Guards only next-page requests; loadFirstPage neither sets nor checks it.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    private Call<List<Order>> call;
    /**
     * A page holding exactly this many orders sets hasMore. When the total is a multiple of 10,
     * the last request returns an empty page and ends paging.
     */
    private int pageSize = 10;
    private String orderBy = "desc";
    private String state;
    /**
     * Stays false until the first page returns, so onDone does nothing before then.
     */
    private boolean hasMore;

    public static OrderHistoryListFragment newInstance(Bundle args) {
        OrderHistoryListFragment instance = new OrderHistoryListFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        setMenuVisibility(false);
        app = (Fenvavel) getActivity().getApplication();
        orderApi = RetrofitFactory.createPrivateApi(getContext(), app.getApiKey());


        Bundle args = getArguments();
        marketId = args.getString("marketId");
        baseUnit = args.getString("baseUnit");
        quoteUnit = args.getString("quoteUnit");
        // Missing "state" defaults to "done". The value goes into both the signed string and the
        // request.
        state = args.getString("state", "done");
        Log.d(TAG, "OrderHistoryListFragment state:" + state);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment_order_history, container, false);

        listView = view.findViewById(R.id.pull_to_refresh_listView);

        query = new AQuery(view);
        query.id(R.id.btn_back).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new OrderHistoryAdapter(getActivity(), baseUnit, quoteUnit);
        listView.getRefreshableView().setAdapter(adapter);

        // Set a listener to be invoked when the list should be refreshed.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadFirstPage();
            }
        });

        // The page number is raised before the request. loadNextPage lowers it again on failure,
        // so after a failed page 2 the counter is back at 1 and the next onDone asks for page 2
        // again.
        adapter.setListener(new Callback() {
            @Override
            public void onDone() {
                if (hasMore && !loading.get()) {
                    page = page + 1;
                    loadNextPage();
                }
            }
        });

        // Starting the refresh from code only shows the header; the library calls the listener above
        // for a pull alone, so the first load is started here.
        listView.setRefreshing();
        loadFirstPage();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The first-page callback skips its UI work after a cancel; the next-page callback still
        // resets loading and page.
        if (call != null) {
            call.cancel();
        }
    }

    private void updateAdapter() {
        adapter.setOrders(orders);
    }

    private void loadFirstPage() {
        Log.d(TAG, "getOrderList");
        // Refreshing always restarts from page 1 and discards the pages already loaded.
        page = 1;
        // The signed string lists the parameters alphabetically with the same values passed to
        // getOrders. For example:
        // "GET|/api/v2/orders|access_key=K&limit=10&order_by=desc&page=1&state=done".
        String params = MessageFormat.format("GET|/api/v2/orders|access_key={0}&limit={1}&order_by={2}&page={3}&state={4}", app.getApiKey(), pageSize, orderBy,
                page, state);
        String signature = RequestSigner.sign(getActivity(), params);
        call = orderApi.getOrders(app.getApiKey(), String.valueOf(pageSize), orderBy,
                String.valueOf(page), state, signature);

        call.enqueue(new retrofit2.Callback<List<Order>>() {
            @Override
            public void onResponse(Call<List<Order>> call,
                                   Response<List<Order>> response) {
                if (response.isSuccessful()) {
                    Log.d("getOrderList onResponse", response.body().toString());
                    // This list becomes the one that later pages are appended to.
                    orders = response.body();
                    if (isAdded()) {
                        updateAdapter();
                    }
                    if (response.body().size() == pageSize) {
                        hasMore = true;
                    } else {

                        hasMore = false;
                    }
                } else {
                    APIError error = ApiErrorParser.parseApiError(getActivity(), response);
                    // Error code 2010 opens MainActivity's token-denied dialog; any other error
                    // shows the server message.
                    if (error.error.code == 2010) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.showTokenDeniedDialog();
                    } else {
                        Toast.makeText(getActivity(), error.error.message, Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs on both success and error, hiding the initial progress view and closing the
                // pull header.
                query.id(R.id.progressContainer).gone();
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(Call<List<Order>> call,
                                  Throwable t) {
                if (!call.isCanceled()) {
                    query.id(R.id.progressContainer).gone();
                    listView.onRefreshComplete();
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadNextPage() {
        // Uses the page number already raised by onDone, so page 2 is signed as "page=2".
        String params = MessageFormat.format("GET|/api/v2/orders|access_key={0}&limit={1}&order_by={2}&page={3}&state={4}", app.getApiKey(), pageSize, orderBy,
                page, state);
        String signature = RequestSigner.sign(getActivity(), params);
        call = orderApi.getOrders(app.getApiKey(), String.valueOf(pageSize), orderBy,
                String.valueOf(page), state, signature);
        // No further page is asked for until this one has come back.
        loading.set(true);

        call.enqueue(new retrofit2.Callback<List<Order>>() {
            @Override
            public void onResponse(Call<List<Order>> call,
                                   Response<List<Order>> response) {
                // Cleared first so that every response frees the next request.
                loading.set(false);
                if (response.isSuccessful()) {
                    Log.d("getOrderList onResponse", response.body().toString());
                    List<Order> tempOrders = response.body();
                    // Appends to the first page's list, and the whole list is handed to the
                    // adapter again.
                    orders.addAll(tempOrders);
                    if (isAdded()) {
                        updateAdapter();
                    }
                    // A short page ends paging until the next refresh resets it.
                    if (tempOrders.size() == pageSize) {
                        hasMore = true;
                    } else {
                        hasMore = false;
                    }
                } else {
                    // the same page is asked for again next time
                    page = page - 1;
                    APIError error = ApiErrorParser.parseApiError(getActivity(), response);
                    if (error.error.code == 2010) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.showTokenDeniedDialog();
                    } else {
                        Toast.makeText(getActivity(), error.error.message, Toast.LENGTH_SHORT).show();
                    }
                }
                query.id(R.id.progressContainer).gone();
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(Call<List<Order>> call,
                                  Throwable t) {
                loading.set(false);
                // Runs even for a cancelled call, so loading and page are restored whatever ended
                // the request.
                page = page - 1;
                if (!call.isCanceled()) {
                    query.id(R.id.progressContainer).gone();
                    listView.onRefreshComplete();
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
