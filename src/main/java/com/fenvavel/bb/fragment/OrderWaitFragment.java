/*
 * Shows the signed-in user's waiting orders for one market in a pull-to-refresh list, and lets the
 * user cancel any of them. onCreate() reads the market and unit names from the arguments and
 * builds a private API client. onViewCreated() wires the adapter and starts the first
 * loadOrders(), which signs a GET and, on success, replaces the cached orders list. A cancel tap
 * in a row reaches cancelOrder() through the adapter. Once the server confirms, the order is
 * removed from that same cached list. Both the load path and the removal path rebind the adapter
 * from the orders field through refreshList().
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
import com.fenvavel.bb.adapter.OrderAdapter;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.PrivateApi;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.Order;
import com.fenvavel.util.RequestSigner;
import com.fenvavel.util.StringCallback;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderWaitFragment extends BaseFragment {

    public static final String TAG = OrderWaitFragment.class.getSimpleName();

    /**
     * Last list returned by the orders request, and null until the first successful response.
     * removeOrder() edits it in place, and refreshList() hands this same list to the adapter.
     */
    private List<Order> orders;

    private AQuery query;
    private PullToRefreshListView listView;
    private OrderAdapter adapter;

    private String marketId;
    private String baseUnit;
    private String quoteUnit;
    /**
     * Page counter. Every loadOrders() sets it back to 1, and it is incremented before loadMore()
     * when the adapter asks for more.
     */
    private int page = 1;
    private int pageSize = 10;

    private boolean hasMore;

    private PrivateApi apiService;
    private Call<List<Order>> call;

    private Fenvavel app;
    private AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * The bundle must hold marketId, baseUnit and quoteUnit. onCreate() reads them without
     * checking the bundle itself for null, so a null bundle fails there.
     */
    public static OrderWaitFragment newInstance(Bundle args) {
        OrderWaitFragment fragment = new OrderWaitFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBackArrow(false);
        setDrawerEnabled(false);

        // The application object supplies the API key. That key builds the private client and also
        // goes into each signed message.
        app = (Fenvavel) getActivity().getApplication();
        apiService = RetrofitFactory.createPrivateApi(getContext(), app.getApiKey());
        Bundle args = getArguments();
        marketId = args.getString("marketId");
        baseUnit = args.getString("baseUnit");
        quoteUnit = args.getString("quoteUnit");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment_order_wait, container, false);
        listView = view.findViewById(R.id.pull_to_refresh_listView);
        query = new AQuery(view);

        query.id(R.id.btn_back).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        query.id(R.id.text_order_history).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOrderHistory();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the units read in onCreate(). onCreate() runs before this callback, so they are set
        // by now.
        adapter = new OrderAdapter(getActivity(), baseUnit, quoteUnit);
        listView.getRefreshableView().setAdapter(adapter);

        // pull down to refresh;
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadOrders();
            }
        });

        // load the next page when the adapter asks for more
        adapter.setListener(new com.fenvavel.util.Callback() {
            @Override
            public void onDone() {
                if (hasMore && !loading.get()) {
                    page++;
                    loadMore();
                }
            }
        });

        // Each cancel tap in a row reports that order's id. The order stays in the list until the
        // server confirms the cancel.
        adapter.setCancelListener(new StringCallback() {
            @Override
            public void onResult(String orderId) {
                cancelOrder(orderId);
            }
        });

        // Starting the refresh from code only shows the header; the library calls the listener above
        // for a pull alone, so the first load is started here.
        listView.setRefreshing();
        loadOrders();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Cancelling the pending list request makes Retrofit call onFailure() with isCanceled()
        // true. That check skips the view updates that would touch a destroyed view.
        super.onDestroyView();
        if (call != null) {
            call.cancel();
        }
    }

    private void refreshList() {
        adapter.setOrders(orders);
    }

    private void loadOrders() {
        Log.d(TAG, "getOrderList");
        // A full reload always starts over from the first page.
        page = 1;
        progressDialog.show();

        // the request is signed over METHOD|PATH|QUERY
        String path = "/api/v2/orders";
        String method = "GET";
        String content = MessageFormat.format("access_key={0}&state={1}", app.getApiKey(), "wait");
        // With API key abc, the signed message is GET|/api/v2/orders|access_key=abc&state=wait.
        // The same key and the state value wait are also passed to getOrdersByState() alongside
        // the signature.
        String message = MessageFormat.format("{0}|{1}|{2}", method, path, content);

        String signature = RequestSigner.sign(getActivity(), message);
        // Only this list request is kept in a field, so it is the only one onDestroyView()
        // cancels. Cancel requests stay local.
        call = apiService.getOrdersByState(app.getApiKey(), "wait", signature);
        call.enqueue(new Callback<List<Order>>() {
            @Override
            public void onResponse(Call<List<Order>> call, Response<List<Order>> response) {
                if (response.isSuccessful()) {
                    Log.d("getOrderList onResponse", response.body().toString());
                    // The new list replaces the old one as a whole. The adapter is updated only
                    // while the fragment is still attached.
                    orders = response.body();
                    if (isAdded()) {
                        refreshList();
                    }
                } else {
                    // The error body is parsed into APIError and only its message is shown. The
                    // cached orders are left as they were.
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                }
                // Hides the inline spinner and ends the pull-to-refresh header whatever the
                // outcome, so the list can be pulled again.
                query.id(R.id.progressContainer).gone();
                listView.onRefreshComplete();
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<List<Order>> call, Throwable t) {
                // A cancelled call comes from onDestroyView(), after the views are gone, so in
                // that case only the dialog is dismissed.
                if (!call.isCanceled()) {
                    query.id(R.id.progressContainer).gone();
                    listView.onRefreshComplete();
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Cancels the given order and removes it from the list once the server confirms.
     *
     * @param orderId id of the order to cancel
     */
    private void cancelOrder(final String orderId) {
        Log.d(TAG, "orderCancel:" + orderId);
        progressDialog.show();
        // A fresh client is built for each cancel with the current key. It shadows the field of
        // the same name.
        PrivateApi apiService = RetrofitFactory.createPrivateApi(getContext(), app.getApiKey());

        String path = "/api/v2/order/delete";
        String method = "POST";
        String content = MessageFormat.format("access_key={0}&id={1}", app.getApiKey(), orderId);
        // For order id 42 and key abc, the signed message is
        // POST|/api/v2/order/delete|access_key=abc&id=42.
        String message = MessageFormat.format("{0}|{1}|{2}", method, path, content);

        String signature = RequestSigner.sign(getActivity(), message);

        Call<Order> call = apiService.cancelOrder(app.getApiKey(), orderId, signature);
        call.enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", "orderCreate:" + response.body().toString());
                    Toast.makeText(getActivity(), R.string.order_cancel_success, Toast.LENGTH_SHORT).show();
                    // The local list is edited only after a successful response, so a failed
                    // cancel leaves the row visible.
                    removeOrder(orderId);
                } else {
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", apiError.toString());
                    // Error code 2010 goes to the activity's token-denied dialog instead of a
                    // toast. Every other code shows its message.
                    if (apiError.error.code == 2010) {
                        ((MainActivity)getActivity()).showTokenDeniedDialog();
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

    private void loadMore() {

    }

    /**
     * Removes the first order whose id equals the given one and then stops, so any later
     * duplicates stay. With no match the list is unchanged but is still rebound. It relies on
     * orders having been filled by a load, since cancels come from rows of that list.
     */
    private void removeOrder(String uuid){
        for(int i = 0; i < orders.size(); i++){
            Order order = orders.get(i);
            if(order.id.equals(uuid)){
                orders.remove(i);
                break;
            }
        }
        if(isAdded()){
            refreshList();
        }
    }

    /**
     * Passes on the same market and unit arguments this fragment was created with, so the history
     * pager opens for the same market.
     */
    public void openOrderHistory() {
        Bundle args = new Bundle();
        args.putString("marketId", marketId);
        args.putString("baseUnit", baseUnit);
        args.putString("quoteUnit", quoteUnit);
        ((MainActivity)getActivity()).showOrderPager(args);
    }
}
