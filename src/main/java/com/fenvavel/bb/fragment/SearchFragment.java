/*
 * Lets the user search markets by base symbol and then open one or switch to it. It starts from
 * the ticker map cached on the application. Each onResume() runs search(), which may refetch the
 * whole ticker map into markets. Typing, or pressing the search button, calls filter(), which
 * scans markets and hands the matches to the adapter. A list tap then either tells the activity to
 * switch markets or opens the ticker detail, depending on the isSwitch argument.
 */
package com.fenvavel.bb.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;
import com.fenvavel.bb.adapter.MarketSearchAdapter;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.PublicApi;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.Ticker;
import com.fenvavel.bb.api.model.TickerMarket;

import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends BaseFragment {

    public static final String TAG = SearchFragment.class.getSimpleName();

    private AQuery query;
    private MarketSearchAdapter adapter;

    /**
     * Read from the isSwitch argument, and false when that key is absent. It decides what a list
     * tap does.
     */
    private boolean switchMode;

    /**
     * Maps market id to ticker data. It starts as the application's cached copy, and each
     * successful ticker fetch replaces it. filter() reads it, so it must be non-null before the
     * first keystroke.
     */
    private Map<String, TickerMarket> markets;
    /**
     * Matches from the last filter, kept in the source map's iteration order.
     */
    private LinkedHashMap<String, Ticker> filtered;
    private Fenvavel app;

    private PublicApi apiService;
    private Call<Map<String, TickerMarket>> call;

    public static SearchFragment newInstance(Bundle args) {
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBackArrow(false);
        app = (Fenvavel) getActivity().getApplication();
        apiService = RetrofitFactory.createPublicApi(getContext());
        markets = app.getTickerMarkets();
        Bundle args = getArguments();
        switchMode = args.getBoolean("isSwitch", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment_search, container, false);
        query = new AQuery(view);

        query.id(R.id.text_clear).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSearch();
            }
        });

        query.id(R.id.btn_search).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button path upper-cases the text but does not trim it, unlike the text
                // watcher, so surrounding spaces stay in the query.
                String text = query.id(R.id.edit_query).getEditText().getText().toString().toUpperCase();
                filter(text);
            }
        });

        adapter = new MarketSearchAdapter(getActivity());
        setListAdapter(adapter);

        query.id(R.id.edit_query).getEditText().addTextChangedListener(new TextWatcher(){

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.e("TextWatcherTest", "afterTextChanged:\t"+editable.toString());
                // An empty or all-space query skips filtering, so the list keeps its previous
                // matches.
                String filter = editable.toString().trim().toUpperCase();
                if(filter.length() != 0){
                    filter(filter);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showKeyboard();

    }

    private void showKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the keyboard right away. The simulated tap below follows 200 ms later.
        imm.showSoftInput(query.id(R.id.edit_query).getEditText(), InputMethodManager.SHOW_IMPLICIT);

        // simulate a tap so the field takes focus
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                query.id(R.id.edit_query).getEditText().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                query.id(R.id.edit_query).getEditText().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200 );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches tickers each time the fragment comes back to the front, subject to the
        // query-length check in search().
        search();
    }

    public void closeSearch() {
        getActivity().onBackPressed();
    }

    /**
     * Reloads the tickers when the query is one to three characters long.
     */
    public void search() {
        Log.d(TAG, "search");
        // filtered is reset before the length check, so it is cleared even when no fetch follows.
        // The adapter keeps whatever it last received.
        filtered = new LinkedHashMap<>();

        String filter = query.id(R.id.edit_query).getText().toString().trim().toUpperCase();
        // For example, BT starts a fetch, while an empty query or BTCU returns at once and leaves
        // the spinner untouched.
        if (filter.length() == 0 || filter.length() > 3) {
            return;
        }

        query.id(R.id.progressContainer).visible();

        call = apiService.getTickers();
        call.enqueue(new Callback<Map<String, TickerMarket>>() {
            @Override
            public void onResponse(Call<Map<String, TickerMarket>> call, Response<Map<String, TickerMarket>> response) {
                if(response.isSuccessful()){
                    Log.d("onResponse", response.body().toString());
                    // Only markets is replaced here. The shown list changes on the next filter()
                    // call.
                    markets = response.body();
                } else {
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", apiError.toString());
                    Toast.makeText(getActivity(), apiError.error.message + ", " + apiError.error.code, Toast.LENGTH_SHORT).show();
                }
                query.id(R.id.progressContainer).gone();
            }

            @Override
            public void onFailure(Call<Map<String, TickerMarket>> call, Throwable t) {
                // A cancelled call skips both the view update and the toast.
                if (!call.isCanceled()) {
                    query.id(R.id.progressContainer).gone();
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void filter(String filter) {
        filtered = new LinkedHashMap<>();
        // Takes the i-th key by turning the key set into an array on each pass, so the scan
        // follows the map's iteration order.
        for (int i = 0; i < markets.size(); i++) {
            String marketId = (String) markets.keySet().toArray()[i];
            Ticker ticker = markets.get(marketId).ticker;
            // Only the part before the first underscore is matched. For key btc_usdt the symbol is
            // BTC, so BT matches but USD does not.
            String symbol = marketId.split("_")[0].toUpperCase();
            if (symbol.contains(filter)) {
                filtered.put(marketId, ticker);
            }
        }
        adapter.setTickers(filtered);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Log.d(TAG, "onListItemClick");
        String tickerId = adapter.getMarketId(position);
        // For ticker id btc_usdt the market id becomes btcusdt, and both ids are forwarded.
        String marketId = tickerId.replace("_", "");

        // In switch mode the activity refreshes its fragments for the chosen market and back is
        // pressed twice. Otherwise the ticker detail opens with both ids.
        if (switchMode) {
            ((MainActivity)getActivity()).refreshFragments(tickerId, marketId);
            getActivity().onBackPressed();
            getActivity().onBackPressed();
        } else {
            Bundle args = new Bundle();
            args.putString("tickerId", tickerId);
            args.putString("marketId", marketId);
            ((MainActivity) getActivity()).showTickerDetail(args);
        }
    }

}
