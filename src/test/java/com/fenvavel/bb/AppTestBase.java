package com.fenvavel.bb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvavel.bb.activity.MainActivity;
import com.fenvavel.bb.api.model.Auth;
import com.fenvavel.bb.api.model.Me;
import com.fenvavel.bb.api.model.Order;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.util.RequestSigner;
import com.fenvavel.trading.Fenvavel;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Response;

import stub.exchange.ExchangeServer;

/**
 * Runs the app against the stand-in exchange on 127.0.0.1: one server per test class, a fresh
 * application (signed out) per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String EMAIL = "demo@fenvavel.example";
    public static final String PASSWORD = "demo-password";
    public static final String OTP = "123456";

    protected static ExchangeServer server;
    private static String seed;
    private static final List<ExchangeServer> servers = new ArrayList<>();

    protected MainActivity activity;
    protected Fenvavel app;

    @BeforeClass
    public static void startExchange() throws Exception {
        startExchange(ExchangeServer.defaultSeed());
    }

    protected static void startExchange(String seedJson) throws Exception {
        seed = seedJson;
        server = ExchangeServer.start(0, 0, seed);
        servers.add(server);
        System.setProperty("fenvavel.api.url", "http://127.0.0.1:" + server.httpPort() + "/api/");
        System.setProperty("fenvavel.pusher.host", "127.0.0.1");
        System.setProperty("fenvavel.pusher.port", String.valueOf(server.wsPort()));
    }

    @AfterClass
    public static void stopExchange() {
        for (ExchangeServer each : servers) {
            each.stop();
        }
        servers.clear();
    }

    /**
     * Each test gets an exchange of its own. The application was made before this, and its rates
     * client keeps the previous exchange, which stays up until the class ends.
     */
    @Before
    public void takeApplicationAndExchange() throws Exception {
        app = (Fenvavel) RuntimeEnvironment.getApplication();
        startExchange(seed);
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Runs the main looper for one frame's time.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Runs the main looper, with the clock moving, until the condition holds.
     */
    public static void waitFor(String what, Condition condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts MainActivity as the launcher does and waits for the market pager.
     */
    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("market pager", () -> fragment("market_pager") != null);
        return activity;
    }

    /**
     * The next activity the app started, e.g. the browser; dialog buttons start it a loop later.
     */
    protected Intent startedActivity() {
        waitFor("an activity start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The newest alert dialog on screen, leaving out the progress dialogs.
     */
    public static AlertDialog alert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog) && dialogs.get(i).isShowing()) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment(String tag) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The list of the page a pager shows, once that page's fragment has its view.
     */
    protected static ListView pageList(ViewPager pages) {
        if (pages.getAdapter() == null || pages.getAdapter().getCount() == 0) {
            return null;
        }
        Fragment page = (Fragment) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem());
        return page.getView() == null ? null : (ListView) page.getView().findViewById(android.R.id.list);
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /**
     * The fragment under the tag once its view exists.
     */
    protected View shown(final String tag) {
        waitFor(tag, () -> fragment(tag) != null && fragment(tag).getView() != null);
        return fragment(tag).getView();
    }

    /**
     * Clicks the view and returns the first toast that follows, waiting for answers from the server.
     */
    protected static String toastAfter(View root, int id) {
        ShadowToast.reset();
        click(root, id);
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
    }

    /**
     * Signs the demo user in on the server (login, then the one-time code) and saves the active
     * token the way the sign-in screens do.
     */
    protected Auth signIn() throws IOException {
        Auth auth = post("v3/login", "email", EMAIL, "password", PASSWORD);
        auth = post("v3/tokens/activate", "token_key", auth.key, "otp", OTP);
        app.saveAuth(auth);
        app.saveLastSignInEmail(EMAIL);
        return auth;
    }

    protected Order placeOrder(String market, String side, String price, String volume) throws IOException {
        String message = MessageFormat.format("POST|/api/v2/orders|access_key={0}&market={1}&price={2}&side={3}&volume={4}",
                app.getApiKey(), market, price, side, volume);
        Response<Order> response = RetrofitFactory.createPrivateApi(app, app.getApiKey())
                .createOrder(app.getApiKey(), market, price, side, volume, RequestSigner.sign(app, message)).execute();
        assertTrue(response.toString(), response.isSuccessful());
        return response.body();
    }

    protected Me me() throws IOException {
        String signature = RequestSigner.sign(app, "GET|/api/v2/users/me|access_key=" + app.getApiKey());
        return RetrofitFactory.createPrivateApi(app, app.getApiKey()).getMe(app.getApiKey(), signature).execute().body();
    }

    protected static Auth post(String path, String... form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request request = new Request.Builder()
                .url("http://127.0.0.1:" + server.httpPort() + "/api/" + path).post(body.build()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), Auth.class);
        }
    }
}
