/*
 * Hosts the app's screens as fragments in the content container, switched by a four-tab bottom
 * navigation bar and by the public show methods. On first creation it fetches the market list,
 * keeps it in the markets field and as JSON in the "market" preferences, then shows the market
 * pager. Every creation also asks the server for the latest app version and may offer an update.
 * Screens that need a session check app.isLoggedIn and open sign-in instead. getMarkets and
 * getMarketName read the loaded list, so they depend on loadMarkets having succeeded.
 */
package com.fenvavel.bb.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.Account;
import com.fenvavel.bb.api.model.AppVersion;
import com.fenvavel.bb.api.model.Market;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.PublicApi;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.fragment.AccountInfoFragment;
import com.fenvavel.bb.fragment.AccountListFragment;
import com.fenvavel.bb.fragment.MarketPagerFragment;
import com.fenvavel.bb.fragment.OrderHistoryPagerFragment;
import com.fenvavel.bb.fragment.OrderWaitFragment;
import com.fenvavel.bb.fragment.SearchFragment;
import com.fenvavel.bb.fragment.SignInFragment;
import com.fenvavel.bb.fragment.SignInOtpFragment;
import com.fenvavel.bb.fragment.TickerDetailFragment;
import com.fenvavel.bb.fragment.TradeFragment;
import com.fenvavel.util.VersionTag;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionStateChange;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity implements ConnectionEventListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Application object that holds the login state: read through isLoggedIn by the gated screens
     * and cleared by showTokenDeniedDialog.
     */
    private Fenvavel app;
    PublicApi apiService;
    private AHBottomNavigation bottomNavigation;
    /**
     * Set only by a successful getMarkets response, so it is null until then, and also in an
     * instance recreated from saved state, where loadMarkets is skipped.
     */
    private List<Market> markets;

    /**
     * Editor for the private "market" preferences file; loadMarkets stores the market list JSON
     * through it under the key "markets".
     */
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Starts Crashlytics, which ApiErrorParser reports unreadable or unparsable error bodies
        // to.
        Fabric.with(this, new Crashlytics());
        app = (Fenvavel) getApplication();
        // One public API client, created here and reused by both loadMarkets and checkAppVersion.
        apiService = RetrofitFactory.createPublicApi(this);
        prefsEditor = getSharedPreferences("market", MODE_PRIVATE).edit();

        bottomNavigation = findViewById(R.id.navigation);
        // The order of addItem fixes the positions the tab listener switches on: 0 market, 1
        // trade, 2 account, 3 my.
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.title_market, R.drawable.bottomnav_market_normal, R.color.green_light);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.title_trade, R.drawable.bottomnav_trade_normal, R.color.green_light);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.title_account, R.drawable.bottomnav_account_normal, R.color.green_light);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.title_my, R.drawable.bottomnav_my_active, R.color.green_light);


        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);

        bottomNavigation.setAccentColor(getResources().getColor(R.color.green_light));
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.bg_light));
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // The return value tells the bar whether to mark the tapped tab as selected. Tab 2
                // without a session puts sign-in on the back stack and returns false, so the
                // highlight stays on the previous tab. Tab 3 shows sign-in without a back stack
                // entry, whatever the login state.
                boolean ret = true;
                switch (position) {
                    case 0:
                        showMarketPager();
                        break;
                    case 1:
                        showTrade();
                        break;
                    case 2:
                        if (app.isLoggedIn()) {
                                showAccount();
                        } else {
                            showSignIn(true);
                            ret = false;
                        }
                        break;
                    case 3:
                        showSignIn(false);
                        break;
                    default:
                        ret = false;
                }
                return ret;
            }

        });
        // Only on a fresh start. After recreation the fragment manager restores its own fragments,
        // so the list is not fetched again and no pager is added a second time.
        if (savedInstanceState == null) {
            loadMarkets();
        }
        // Runs on every creation, including after a configuration change.
        checkAppVersion();
    }

    public void showMarketPager() {
        Log.d(TAG, "startMarketPagerFragment");
        // Every tag in this class is non-null, so replaceFragment adds each new fragment over the
        // current one instead of replacing it. With addToBackStack false nothing is detached and
        // Back does not remove it.
        replaceFragment(MarketPagerFragment.newInstance(), "market_pager", false);
    }

    public void showMarketSwitchPager(Bundle bundle) {
        Log.d(TAG, "startMarketSwitchPagerFragment");
        replaceFragment(MarketPagerFragment.newInstanceWithArgs(bundle), "market_switch_pager", true);
    }

    public void showSignIn(boolean addToBackStack) {
        // The fragment gets the inverse of addToBackStack. Tab 3 passes false here, so the
        // fragment receives true, while the gated screens pass true and it receives false.
        replaceFragment(SignInFragment.newInstance(!addToBackStack), "sign_in", addToBackStack);
    }

    public void showAccount() {
        if (app.isLoggedIn()) {
            replaceFragment(AccountListFragment.newInstance(), "account", false);
        } else {
            showSignIn(true);
        }
    }
    public void showAccountInfo(Account account)
    {
        replaceFragment(AccountInfoFragment.newInstance(account),"sign_in",true);
    }
    public void showSearch(Bundle bundle) {
        replaceFragment(SearchFragment.newInstance(bundle), "search", true);
    }

    public void showTrade() {
        replaceFragment(TradeFragment.newInstance(), "trade", false);
    }
    public void showOrderWait(Bundle bundle)
    {
        // Like showOrderPager and showAccount, a missing session sends the user to sign-in on the
        // back stack instead of the requested screen.
        if(app.isLoggedIn()) {
            replaceFragment(OrderWaitFragment.newInstance(bundle),"order_wait",true);
        }
        else
        {
            showSignIn(true);
        }
    }
    public void showOrderPager(Bundle bundle)
    {
        if(app.isLoggedIn()) {
            replaceFragment(OrderHistoryPagerFragment.newInstance(bundle),"order_pager",true);
        }
        else
        {
            showSignIn(true);
        }
    }
    public void showTickerDetail(Bundle bundle)
    {
        replaceFragment(TickerDetailFragment.newInstance(bundle), "ticker_detail", true);

    }

    public void showSignInOtp(Bundle bundle) {
        replaceFragment(SignInOtpFragment.newInstance(bundle),"sign_in_otp",true);
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange connectionStateChange) {
    }

    @Override
    public void onError(String message, String code, Exception e) {
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar gives its space back to the layout.
     */
    public void setNavigationVisible(boolean visible) {
        if (visible) {
            bottomNavigation.setVisibility(View.VISIBLE);
        } else {
            bottomNavigation.setVisibility(View.GONE);
        }
    }

    private void loadMarkets() {
        Call<List<Market>> call = apiService.getMarkets();
        call.enqueue(new Callback<List<Market>>() {
            @Override
            public void onResponse(Call<List<Market>> call, Response<List<Market>> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", "getMarkets:" + response.body().toString());
                    // This body becomes the shared list that getMarkets and getMarketName read.
                    markets = response.body();
                    List<String> base = new ArrayList<>();
                    List<String> quot = new ArrayList<>();
                    for (Market market : markets) {
                        // Each ticker_id is split on "_": "abc_xyz" gives "abc" and "xyz". An id
                        // with no underscore has no index 1 and throws
                        // ArrayIndexOutOfBoundsException inside this callback.
                        base.add(market.ticker_id.split("_")[0]);
                        quot.add(market.ticker_id.split("_")[1]);
                    }
                    Gson gson = new Gson();
                    // Stores the list as JSON under "markets" in the "market" file; apply writes
                    // to disk in the background.
                    prefsEditor.putString("markets", gson.toJson(response.body())).apply();
                    // The pager appears only after a successful load, so on a fresh start the
                    // content stays empty until then unless a tab is tapped.
                    showMarketPager();


                } else {
                    // A non-2xx status. If the body can't be mapped and the status is 500, the
                    // toast shows the bad-gateway text followed by ", 500".
                    APIError error = ApiErrorParser.parseApiError(MainActivity.this, response);
                    Log.d("apiError", error.toString());
                    Toast.makeText(MainActivity.this, error.error.message + ", " + error.error.code, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Market>> call, Throwable t) {
                // Reached only when no response arrived at all; the dialog leads back into
                // loadMarkets.
                showNetworkErrorDialog();
            }
        });
        
    }

    private void showNetworkErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so Retry is the only way out. Each press starts a new request, and
        // another failure opens a fresh dialog.
        builder.setMessage(R.string.networ_error)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        loadMarkets();
                    }
                });
        builder.show();
    }

    public void showTokenDeniedDialog() {
        // The session is cleared before the dialog shows, so isLoggedIn is already false even if
        // OK is never pressed.
        app.clearUser();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_http_token_access_denied_title)
                .setMessage(R.string.error_http_token_access_denied_msg)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showSignIn(true);
                    }
                });
        builder.show();
    }

    public void onSignOut() {

    }
    public void onSignIn()
    {
        
    }

    public void selectTab(int index)
    {
        // The false argument skips the tab listener, so only the highlight moves and no fragment
        // is shown.
        bottomNavigation.setCurrentItem(index, false);
    }
    public void refreshFragments(String tickerId, String marketId){
        // Tagged fragments stay in the manager even while detached, so both can be updated while
        // hidden. The casts assume each tag is used only by that fragment type.
        if(getSupportFragmentManager().findFragmentByTag("ticker_detail") != null){
            ((TickerDetailFragment)getSupportFragmentManager().findFragmentByTag("ticker_detail")).setMarket(tickerId,marketId);
        }
        if(getSupportFragmentManager().findFragmentByTag("trade") != null){
            ((TradeFragment)getSupportFragmentManager().findFragmentByTag("trade")).setMarket(tickerId,marketId);
        }
    }
    private void checkAppVersion() {
        Call<AppVersion> call = apiService.getAppVersion();
        call.enqueue(new Callback<AppVersion>() {
            @Override
            public void onResponse(Call<AppVersion> call, Response<AppVersion> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", "getAppVersion:" + response.body().toString());
                    handleAppVersion(response.body());
                } else {
                    APIError error = ApiErrorParser.parseApiError(MainActivity.this, response);
                    Log.d("apiError", error.toString());
                    Toast.makeText(MainActivity.this, error.error.message + ", " + error.error.code, Toast.LENGTH_SHORT).show();
                }
            }

            // A failed version check shows nothing to the user.
            @Override
            public void onFailure(Call<AppVersion> call, Throwable t) {
            }
        });
    }

    /**
     * Compares the server's version_tag with this build's fixed tag, the same literal
     * RetrofitFactory sends as Client-Version-Tag. The dialog appears only when isOlderThan
     * reports the local tag as older.
     */
    private void handleAppVersion(AppVersion appVersion) {
        VersionTag remote = new VersionTag(appVersion.version_tag);
        VersionTag local = new VersionTag("1.0.2");
        if (local.isOlderThan(remote)) {
            showUpdateDialog(appVersion);
        }
    }

    private void showUpdateDialog(final AppVersion appVersion) {
        // A missing change log becomes an empty message rather than null.
        String changeLog = appVersion.change_log != null ? appVersion.change_log : "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must choose update or later. Update opens the record's url
        // appended to a fixed host with ACTION_VIEW.
        builder.setTitle(R.string.app_update_without_change_log_msg)
                .setMessage(changeLog)
                .setCancelable(false)
                .setPositiveButton(R.string.go_to_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent goToAppStore = new Intent(Intent.ACTION_VIEW);
                        goToAppStore.setData(Uri.parse("https://exchange.example" + appVersion.url));
                        MainActivity.this.startActivity(goToAppStore);
                    }
                })
                .setNegativeButton(R.string.update_next_time, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public List<Market> getMarkets() {
        return markets;
    }

    /**
     * A linear, case-insensitive search by id: "btcusdt" matches an id "BTCUSDT". It returns the
     * first match's name, or "" when none matches. A null list, before a load succeeds, or a null
     * id throws NullPointerException.
     */
    public String getMarketName(String id)
    {
        String ret="";
        for(int i=0;i<markets.size();i++)
        {
            Market m = markets.get(i);
            if(m.id.toUpperCase().equals(id.toUpperCase()))
            {
                ret= m.name;
                break;
            }
        }
        return ret;
    }

}
