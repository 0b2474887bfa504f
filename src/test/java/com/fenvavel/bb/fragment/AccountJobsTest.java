/*
 * Drives the account screens through the UI against the exchange. It covers sign-in from two tabs
 * with input checks and the one-time code, the website links, sign-out revoking the token on the
 * server, and the accounts list with zero hiding and locked funds. It also checks that a revoked
 * token forces sign-out while other private-call errors only show their message. Tests that begin
 * with signIn() store the token before launch, so the app starts signed in.
 */
package com.fenvavel.bb.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fenvavel.bb.AppTestBase;
import com.fenvavel.bb.api.model.Auth;
import com.fenvavel.trading.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTestBase {

    /**
     * Bottom navigation indexes used here are 0 for markets, 2 for accounts and 3 for the my page.
     * Signed out, tabs 2 and 3 both show the fragment tagged "sign_in", and an account's detail is
     * shown under that tag too.
     */
    private void selectTab(int index) {
        ((AHBottomNavigation) activity.findViewById(R.id.navigation)).setCurrentItem(index);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * The list has its accounts only once pull-to-refresh stops refreshing. The ListView it
     * returns counts the header and footer rows in its adapter.
     */
    private ListView accounts() {
        final PullToRefreshListView list = (PullToRefreshListView) shown("account").findViewById(R.id.pull_to_refresh_listView);
        waitFor("accounts", () -> !list.isRefreshing());
        return list.getRefreshableView();
    }

    @Test
    public void signInWithEmailPasswordAndOneTimeCode() {
        launch();
        selectTab(2);
        View signIn = shown("sign_in");
        type(signIn, R.id.edit_email, EMAIL);
        type(signIn, R.id.edit_pwd, "wrong-password");
        // The server's message and its error code are joined in the toast, and the one-time-code
        // screen must not open.
        assertEquals("invalid email or password, 2001", toastAfter(signIn, R.id.btn_sign_in));
        assertNull(fragment("sign_in_otp"));

        type(signIn, R.id.edit_pwd, PASSWORD);
        click(signIn, R.id.btn_sign_in);
        View otp = shown("sign_in_otp");
        type(otp, R.id.edit_otp, "000000");
        // A wrong code shows the server's message alone, with no code appended.
        assertEquals("invalid one-time code", toastAfter(otp, R.id.btn_send));
        type(otp, R.id.edit_otp, OTP);
        click(otp, R.id.btn_send);
        // Sign-in is finished once the user is loaded and both sign-in screens have been popped.
        waitFor("signed in and back", () -> app.getMe() != null && fragment("sign_in_otp") == null && fragment("sign_in") == null);
        assertTrue(app.isLoggedIn());
        assertEquals("demo", app.getMe().user_name);
        assertEquals(EMAIL, app.getLastSignInEmail());
        assertTrue(fragment("market_pager").isVisible());
        // neither the token's key nor its secret reaches the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Scans every captured log line, so the token's key and secret must not appear in any
            // log output.
            assertFalse(item.msg, item.msg.contains(app.getApiKey()) || item.msg.contains(app.getSecret()));
        }
    }

    @Test
    public void signInFromTheMyTabChecksInputFirstAndEndsSignedIn() {
        launch();
        selectTab(3);
        View signIn = shown("sign_in");
        // An email of only a space counts as empty.
        type(signIn, R.id.edit_email, " ");
        type(signIn, R.id.edit_pwd, "long-enough");
        assertEquals("Enter your email and a password of at least 8 characters.", toastAfter(signIn, R.id.btn_sign_in));
        type(signIn, R.id.edit_email, EMAIL);
        // " 7chars " is 8 characters with its spaces but only 6 without them, and it is rejected,
        // so the length is measured after trimming.
        type(signIn, R.id.edit_pwd, " 7chars ");
        assertEquals("Enter your email and a password of at least 8 characters.", toastAfter(signIn, R.id.btn_sign_in));
        assertNull(fragment("sign_in_otp"));

        type(signIn, R.id.edit_pwd, PASSWORD);
        click(signIn, R.id.btn_sign_in);
        View otp = shown("sign_in_otp");
        // An empty code is refused on the device, and the user stays signed out.
        assertEquals("Enter the one-time code.", toastAfter(otp, R.id.btn_send));
        assertFalse(app.isLoggedIn());

        type(otp, R.id.edit_otp, OTP);
        click(otp, R.id.btn_send);
        waitFor("back on the my page", () -> app.getMe() != null && fragment("sign_in_otp") == null);
        View my = shown("sign_in");
        // After sign-in from the my tab, that page shows sign-out in place of the sign-in form.
        assertEquals(View.VISIBLE, my.findViewById(R.id.text_sign_out).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.holder_sign_in).getVisibility());
    }

    @Test
    public void forgottenPasswordAndSignUpOpenTheWebsite() {
        launch();
        selectTab(3);
        View signIn = shown("sign_in");
        // Sign-up opens the website at once. The forgotten-password link asks first, in a
        // support-library dialog that alert() does not match, so the latest dialog is read
        // directly.
        click(signIn, R.id.text_sign_up);
        assertEquals("https://exchange.example/sign_up", startedActivity().getDataString());
        click(signIn, R.id.btn_forget_pwd);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = startedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://exchange.example/password/new", intent.getDataString());
    }

    @Test
    public void signOutRevokesTheTokenOnTheServer() throws Exception {
        // The token is stored before launch, so the my tab opens signed in.
        Auth auth = signIn();
        launch();
        selectTab(3);
        View my = shown("sign_in");
        assertEquals(View.GONE, my.findViewById(R.id.holder_sign_in).getVisibility());
        click(my, R.id.text_sign_out);
        waitFor("signed out", () -> !app.isLoggedIn());
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, my.findViewById(R.id.holder_sign_in).getVisibility());
        // After sign-out the email field is filled with the last email used to sign in.
        assertEquals(EMAIL, text(my, R.id.edit_email));
        app.saveAuth(auth);
        // Storing the old token again and calling the API gets no body, which shows the token was
        // revoked on the server and not only cleared on the device.
        assertNull("the old token is refused", me());
    }

    @Test
    public void accountsListTotalsHidesZerosAndOpensTheDetail() throws Exception {
        signIn();
        launch();
        selectTab(2);
        ListView list = accounts();
        // the pull-to-refresh header and footer frame the accounts, which start at 1
        assertEquals(1 + 5 + 1, list.getAdapter().getCount());
        // Position 1 is the first account: BTC with 10.
        assertEquals("BTC", text(list.getAdapter().getView(1, null, list), R.id.text_currency));
        assertEquals("10", text(list.getAdapter().getView(1, null, list), R.id.text_amount));

        // Showing zeros adds one account, DOGE, which comes last at position 6.
        click(shown("account"), R.id.text_show_zero);
        assertEquals(1 + 6 + 1, list.getAdapter().getCount());
        assertEquals("DOGE", text(list.getAdapter().getView(6, null, list), R.id.text_currency));

        // the choice outlives the screen
        selectTab(0);
        selectTab(2);
        // Reopening the tab builds a new fragment. The hide-zero toggle becoming visible shows
        // that the saved show-zero choice was read back.
        waitFor("new account list", () -> fragment("account").getView() != null
                && fragment("account").getView().findViewById(R.id.text_hide_zero).getVisibility() == View.VISIBLE);
        list = accounts();
        assertEquals(1 + 6 + 1, list.getAdapter().getCount());

        // hiding them again on a new screen before its list has loaded
        selectTab(0);
        selectTab(2);
        // Running the pending transactions gives the new fragment its view at once, so the click
        // below comes before its list has loaded.
        activity.getSupportFragmentManager().executePendingTransactions();
        click(fragment("account").getView(), R.id.text_hide_zero);
        list = accounts();
        assertEquals(1 + 5 + 1, list.getAdapter().getCount());

        // Position 2 is the second account, ETH, since position 0 is the header; its detail opens
        // under the "sign_in" tag.
        clickRow(list, 2);
        View info = shown("sign_in");
        assertEquals("ETH", text(info, R.id.text_currency));
        assertEquals("200", text(info, R.id.text_amount));
        assertEquals("200", text(info, R.id.text_balance));
        assertEquals("0", text(info, R.id.text_locked));
        assertEquals("0", text(info, R.id.text_saving));
    }

    @Test
    public void lockedFundsKeepAnAccountAmongTheNonZeroOnes() throws Exception {
        signIn();
        // The sell order locks 500 LTC. The count stays at 1 + 5 + 1 and LTC's amount still reads
        // 500, so locked funds count toward the amount that decides whether an account is zero.
        placeOrder("ltceth", "sell", "1", "500");
        launch();
        selectTab(2);
        ListView list = accounts();
        assertEquals(1 + 5 + 1, list.getAdapter().getCount());
        assertEquals("LTC", text(list.getAdapter().getView(4, null, list), R.id.text_currency));
        assertEquals("500", text(list.getAdapter().getView(4, null, list), R.id.text_amount));
    }

    @Test
    public void aRevokedTokenSignsTheUserOutWithTheDeniedDialog() throws Exception {
        Auth auth = signIn();
        // The token is revoked with a raw form post before launch, so the first private call on
        // the accounts tab is refused.
        post("v3/tokens/revoke", "token_key", auth.key);
        launch();
        selectTab(2);
        waitFor("denied dialog", () -> alert() != null);
        AlertDialog dialog = alert();
        assertEquals("Signed out", shadowOf(dialog).getTitle().toString());
        assertFalse(app.isLoggedIn());
        // The dialog's button leads to the sign-in screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown("sign_in");
    }

    @Test
    public void otherErrorsOnAPrivateCallOnlyShowTheirMessage() throws Exception {
        Auth auth = signIn();
        // A wrong secret makes every signature invalid. The server's message is only toasted, the
        // user stays signed in and no dialog opens, which sets this error apart from a revoked
        // token.
        auth.secret = "not-the-secret";
        app.saveAuth(auth);
        launch();
        selectTab(2);
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("invalid signature", ShadowToast.getTextOfLatestToast());
        assertTrue(app.isLoggedIn());
        assertNull(alert());
    }
}
