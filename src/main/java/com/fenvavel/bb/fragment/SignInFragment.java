/*
 * Handles signing in and out against the exchange API and shows the matching controls. On each
 * resume, the screen shows either the sign-out link or the email/password form, depending on the
 * app's logged-in state. signIn() checks the input and posts the credentials through the public
 * client. On success it saves the returned auth and the email on the application and moves on to
 * the one-time-password step. signOut() revokes the key through a private client built with the
 * current key, then clears the user and refreshes the controls. The isFromMenu argument enables
 * the drawer and is passed on to the OTP step.
 */
package com.fenvavel.bb.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInFragment extends ToolbarFragment {

    public static final String TAG = SignInFragment.class.getSimpleName();

    private AQuery query;

    private Fenvavel app;
    private PublicApi sessionApi;
    private PrivateApi apiService;

    /**
     * Whether the screen was opened from the menu. It enables the drawer and is forwarded to the
     * OTP step.
     */
    private boolean fromMenu;

    public static SignInFragment newInstance(boolean fromMenu) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromMenu", fromMenu);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Fenvavel) getActivity().getApplication();
        setShowBackArrow(false);

        Bundle args = getArguments();
        // newInstance() always sets this bundle. A missing flag reads as false.
        fromMenu = args.getBoolean("isFromMenu");
        setDrawerEnabled(fromMenu);

        sessionApi = RetrofitFactory.createPublicApi(getContext());
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        query = new AQuery(view);

        query.id(R.id.text_sign_up).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSignUp();
            }
        });

        query.id(R.id.btn_forget_pwd).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgetPasswordDialog();
            }
        });

        query.id(R.id.btn_sign_in).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

        query.id(R.id.text_sign_out).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

        query.id(R.id.text_version).text(R.string.app_version, "1.0.2");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility is recomputed from app.isLoggedIn() each time onResume() runs.
        updateSignState();
    }

    /**
     * When logged out, the email field is refilled from the last successful sign-in.
     */
    private void updateSignState() {
        if (app.isLoggedIn()) {
            query.id(R.id.text_sign_out).visible();
            query.id(R.id.holder_sign_in).gone();
            query.id(R.id.text_sign_up).gone();
        } else {
            query.id(R.id.text_sign_out).gone();
            query.id(R.id.holder_sign_in).visible();
            query.id(R.id.edit_email).text(app.getLastSignInEmail());
            query.id(R.id.text_sign_up).visible();
        }
    }

    /**
     * The positive button opens the password-reset page in a browser, and the negative button only
     * closes the dialog.
     */
    public void showForgetPasswordDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pwd_forget_dialog_title)
                .setMessage(R.string.pwd_forget_dialog_msg)
                .setPositiveButton(R.string.dialog_action_goto, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openPasswordReset();
                                dialog.dismiss();
                            }
                        }
                ).setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Opens the sign-up page through whichever app handles ACTION_VIEW for a web address.
     */
    public void openSignUp() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://exchange.example/sign_up"));
        startActivity(i);
    }

    private void openPasswordReset() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://exchange.example/password/new"));
        startActivity(i);
    }

    /**
     * Both values are trimmed first. The trimmed email must be non-empty and the password at least
     * 8 characters, so pass123 (7 characters) is rejected. Either failure shows the same single
     * toast.
     */
    private boolean validateInput() {
        String email = query.id(R.id.edit_email).getText().toString().trim();
        String pwd = query.id(R.id.edit_pwd).getText().toString().trim();
        boolean passed = true;
        if (email.isEmpty() || pwd.length() < 8) {
            passed = false;
            Toast.makeText(getActivity(), R.string.error_email_or_pwd_input_invalidate, Toast.LENGTH_SHORT).show();
        }
        return passed;
    }

    public void signIn() {
        if (!validateInput()) {
            return;
        }

        Log.d(TAG, "signIn");

        progressDialog.show();

        // Read again with the same trimming as validateInput(), so the values sent match the
        // values that were checked.
        final String email = query.id(R.id.edit_email).getText().toString().trim();
        final String pwd = query.id(R.id.edit_pwd).getText().toString().trim();

        Call<Auth> call = sessionApi.login(email, pwd);

        call.enqueue(new Callback<Auth>() {
            @Override
            public void onResponse(Call<Auth> call, Response<Auth> response) {
                if (response.isSuccessful()) {
                    Auth auth = response.body();
                    Log.d(TAG, "state:" + auth.state);

                    // The email is stored before moving on, so a later updateSignState() refills
                    // the email field from it.
                    app.saveAuth(auth);
                    app.saveLastSignInEmail(email);

                    progressDialog.dismiss();

                    // The OTP screen receives the credentials and the menu flag in its bundle.
                    Bundle bundle = new Bundle();
                    bundle.putString("email", email);
                    bundle.putString("pwd", pwd);
                    bundle.putBoolean("isFromMenu", fromMenu);
                    ((MainActivity) getActivity()).showSignInOtp(bundle);

                } else {
                    // A failure shows the server's message followed by its error code, and the
                    // form stays as it was filled.
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Toast.makeText(getActivity(),apiError.error.message + ", " + apiError.error.code,Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<Auth> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void signOut() {
        progressDialog.show();

        Log.d(TAG, "signOut");
        // The private client is built on each sign-out with the current key. That same key is the
        // one passed to revokeToken().
        apiService = RetrofitFactory.createPrivateApi(getContext(), app.getApiKey());
        apiService.revokeToken(app.getApiKey()).enqueue(new Callback<Auth>() {
            @Override
            public void onResponse(Call<Auth> call, Response<Auth> response) {
                // The activity is told first, then the user is cleared and updateSignState()
                // recomputes which controls show. On failure nothing local changes.
                if(response.isSuccessful()){
                    ((MainActivity)getActivity()).onSignOut();
                    app.clearUser();
                    updateSignState();
                    Toast.makeText(getActivity(), R.string.success_sign_out, Toast.LENGTH_SHORT).show();
                } else {
                    APIError apiError = ApiErrorParser.parseApiError(getActivity(), response);
                    Log.d("apiError", apiError.toString());
                    Toast.makeText(getActivity(), apiError.error.message, Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<Auth> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });

    }

}
