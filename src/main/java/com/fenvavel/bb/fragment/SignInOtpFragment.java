/*
 * Runs the second sign-in step: it reads the one-time code the user types, sends it with the API
 * key stored in the app to activate the token, then loads the user profile and leaves the screen.
 * The send button calls signIn, which runs validateInput before the activateToken request. On
 * success that request saves the returned state, tells MainActivity about the sign-in and calls
 * fetchUser. fetchUser signs a GET message with RequestSigner, fetches the user, saves it on the
 * app and presses back once or twice depending on fromMenu. progressDialog from the base class is
 * shown and dismissed around both requests.
 */
package com.fenvavel.bb.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.activity.MainActivity;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.PrivateApi;
import com.fenvavel.bb.api.service.PublicApi;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.Auth;
import com.fenvavel.bb.api.model.Me;
import com.fenvavel.util.RequestSigner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * SignInOtpFragment class
 */
public class SignInOtpFragment extends ToolbarFragment {
    public final static String TAG = SignInOtpFragment.class.getSimpleName();

    private PublicApi restApi;
    private PrivateApi userApi;
    private Fenvavel app;

    /**
     * Set in onCreate from the arguments; they stay null when no arguments bundle was given.
     */
    private String email;
    private String password;
    /**
     * When true, fetchUser presses back once after loading the user; when false it presses back
     * twice.
     */
    private boolean fromMenu;

    private AQuery query;

    /**
     * The caller's bundle is passed through unchanged. onCreate reads the keys "email", "pwd" and
     * "isFromMenu" from it.
     */
    public static SignInOtpFragment newInstance(Bundle bundle) {
        SignInOtpFragment fragment = new SignInOtpFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the sign-in arguments and sets up the toolbar and the API client.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDrawerEnabled(false);
        setShowBackArrow(true);
        setTitle(getString(R.string.otp_title));
        // Without arguments, fromMenu keeps its default of false, so a successful sign-in then
        // presses back twice.
        if (getArguments() != null) {
            email = getArguments().getString("email");
            password = getArguments().getString("pwd");
            fromMenu = getArguments().getBoolean("isFromMenu");
        }

        restApi = RetrofitFactory.createPublicApi(getContext());

        // app holds the API key both requests use and stores the returned state and user, so
        // onCreate must run before signIn.
        app = (Fenvavel) getActivity().getApplication();
    }

    /**
     * Inflates the OTP form and wires its buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sign_in_otp, container, false);

        // The AQuery is kept so that validateInput and signIn can read edit_otp after the view is
        // built.
        query = new AQuery(view);

        // help
        query.id(R.id.btn_forget).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForgotHelp();
            }
        });

        query.id(R.id.btn_error).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openErrorHelp();
            }
        });

        // send
        query.id(R.id.btn_send).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        return view;
    }

    /**
     * Opens the help article linked from the forget button.
     */
    public void openForgotHelp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://support.example/hc/zh-tw/articles/115002774652-%E5%85%A9%E6%AD%A5%E9%A9%97%E8%AD%89%E4%B8%9F%E5%A4%B1%E6%80%8E%E9%BA%BC%E8%BE%A6-"));
        startActivity(intent);
    }

    /**
     * Opens the help article linked from the error button.
     */
    public void openErrorHelp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://support.example/hc/zh-tw/articles/115002778991-%E5%85%A9%E6%AD%A5%E9%A9%97%E8%AD%89%E9%8C%AF%E8%AA%A4%E6%80%8E%E9%BA%BC%E8%BE%A6-"));
        startActivity(intent);
    }

    /**
     * validateInput
     * @return false when the OTP field is empty
     */
    private boolean validateInput() {
        boolean valid = true;

        String otp = query.id(R.id.edit_otp).getText().toString();

        // Only an empty string fails here; a field holding only spaces passes and is sent as it
        // is.
        if (otp.isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_otp_input_invalidate, Toast.LENGTH_SHORT).show();
            valid = false;
        }

        return valid;
    }

    /**
     * signIn
     */
    public void signIn() {
        // On invalid input only a toast is shown; no request is made and the progress dialog is
        // not opened.
        if(this.validateInput()) {
            progressDialog.show();
            Log.d(TAG, "signIn");
            String otp = query.id(R.id.edit_otp).getText().toString();
            Log.d(TAG, email);

            // A new client is built on each send with the currently stored API key, and
            // activateToken receives that same key along with the code.
            userApi = RetrofitFactory.createPrivateApi(getContext(), app.getApiKey());
            Call<Auth> loginCall  = userApi.activateToken(app.getApiKey(), otp);
            loginCall.enqueue(new Callback<Auth>() {
                @Override
                public void onResponse(Call<Auth> call, Response<Auth> response) {
                    // Dismissed before either branch, so the dialog fetchUser shows stays up while
                    // the user loads; onFailure dismisses on its own.
                    progressDialog.dismiss();
                    if (response.isSuccessful()) {
                        Auth auth = response.body();
                        Log.d(TAG, "state:" + auth.state);

                        // Only auth.state is stored; the key stays the one saved at sign-in.
                        app.saveState(auth.state);
                        ((MainActivity)getActivity()).onSignIn();
                        fetchUser();

                        Toast.makeText(getActivity(), R.string.success_sign_in, Toast.LENGTH_SHORT).show();
                    } else  {
                        // The error body is parsed into an APIError, and its message is shown to
                        // the user as a toast.
                        APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                        Log.d("apiError", apiError.toString());
                        Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Auth> call, Throwable t) {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Loads the signed-in user and leaves the sign-in screens.
     */
    private void fetchUser() {
        Log.d(TAG, "getUser");
        progressDialog.show();
        PrivateApi privateApi = RetrofitFactory.createPrivateApi(getActivity(), app.getApiKey());
        // The signed text joins method, path and query with "|"; with a key of "k1" it reads
        // "GET|/api/v2/users/me|access_key=k1". The signature from RequestSigner goes with the key
        // to getMe.
        String message = "GET" + "|" + "/api/v2/users/me" + "|" + "access_key=" + app.getApiKey();
        String signature = RequestSigner.sign(getActivity(), message);
        Call<Me> userCall = privateApi.getMe(app.getApiKey(), signature);
        userCall.enqueue(new Callback<Me>() {
            @Override
            public void onResponse(Call<Me> call, Response<Me> response) {
                if (response.isSuccessful()) {
                    Me me = response.body();

                    app.saveMe(me);

                    Log.d(TAG, "getUser:" + me.toString());
                    Log.d(TAG, "getUser name:" + app.getMe().user_name);

                    // The first back press leaves this screen. Unless the flow began from the
                    // menu, a second press takes one more entry off the back stack.
                    getActivity().onBackPressed();
                    if (!fromMenu) {
                        getActivity().onBackPressed();
                    }
                } else {
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    // Error code 2010 opens the token-denied dialog on MainActivity instead of the
                    // toast used for every other error.
                    if (apiError.error.code == 2010) {
                        ((MainActivity) getActivity()).showTokenDeniedDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                    }
                }
                // Placed after both branches, so the dialog shown at the start of fetchUser closes
                // whether the user loaded or not.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<Me> call, Throwable t) {
                // A network failure here only closes the dialog; no message is shown and the
                // screen stays open.
                progressDialog.dismiss();
            }
        });
    }
}
