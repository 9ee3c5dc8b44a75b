/*
 * Shows a dialog that signs a member in, registers a new account or asks for a password reset, and
 * after a successful registration lets the user pick which holder slot this device takes. A mode
 * integer, set by the segmented control or the forgot-password link, decides which labels show and
 * which endpoint the done button posts to. Each request sends the name and password fields, the
 * device id given at construction and some device details as a form POST, with a blocking spinner
 * shown until the reply arrives. The reply is parsed as a JSON object whose "res" field picks
 * between the success path and showing "err_msg" inline. A successful sign-in or device
 * registration stores the credentials and token in shared settings and hands control back to the
 * owning fragment.
 */
package com.fenmetec.lashojas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.fenmetec.lashojas.R;
import com.fenmetec.lashojas.application.App;
import com.fenmetec.lashojas.fragments.SocioFragment;
import com.fenmetec.lashojas.utils.CommonUtils;
import com.fenmetec.lashojas.utils.DialogUtils;
import com.fenmetec.lashojas.utils.LoadingDialogFragment;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two panels in one layout, the credentials panel and the device-slot panel, and only one of
 * them is visible at a time.
 */
public class SocioAuthDlg extends Dialog {

    @BindView(R.id.authArea)
    LinearLayout authArea;

    @BindView(R.id.editName)
    EditText editName;

    @BindView(R.id.editPass)
    EditText editPass;

    @BindView(R.id.tvError)
    TextView tvError;

    @BindView(R.id.btPassToggle)
    TextView btPassToggle;

    @BindView(R.id.btDone)
    Button btDone;

    @BindView(R.id.btForgotPass)
    TextView btForgotPass;

    @BindView(R.id.tvForgetDesc)
    TextView tvForgetDesc;

    @BindView(R.id.registerDeviceArea)
    LinearLayout registerDeviceArea;

    @BindView(R.id.btnFirstDevice)
    Button btFirstDevice;

    @BindView(R.id.btnSecondDevice)
    Button btSecondDevice;

    @BindView(R.id.btnThirdDevice)
    Button btThirdDevice;

    @BindView(R.id.btnFourthDevice)
    Button btFourthDevice;

    @BindView(R.id.btnCancelRegisterDevice)
    Button btnCancelRegisterDevice;

    @BindView(R.id.segBtnGroup)
    SegmentedButtonGroup segBtnGroup;

    /**
     * Current mode: 0 sign in, 1 sign up, 2 reset. setView writes it and onClickDone reads it to
     * choose the endpoint, so the two must agree on these numbers.
     */
    private int mViewType;
    private Context mContext;
    /**
     * Non-null only while the spinner is on screen. showLoadingDialog and hideLoadingDialog use it
     * to avoid stacking spinners.
     */
    private LoadingDialogFragment dlg;
    /**
     * Sent as "mac_address" in every request, so all calls report the same device id for this
     * dialog's lifetime.
     */
    private String uuid;

    private SocioFragment fragment;
    private FragmentManager mFragmentManager;

    /**
     * viewType is the mode to open in, and it goes through setView in onCreate, so any value other
     * than 0, 1 or 2 changes no labels. The fragment manager is only used to host the spinner.
     */
    public SocioAuthDlg(Context context, SocioFragment socioFragment, FragmentManager fragmentManager, int viewType, String deviceId) {
        super(context);
        mContext = context;
        fragment = socioFragment;
        mViewType = viewType;
        uuid = deviceId;
        mFragmentManager = fragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_socio_auth);
        // Binding has to happen after setContentView, because the bound fields stay unset until
        // the layout is inflated and initView dereferences them right away.
        ButterKnife.bind(this);

        initView();
    }

    private void initView() {
        // Only segment positions 0 and 1 are mapped, so the segmented control can switch between
        // sign in and sign up but never reach reset. Reset is reached only through the
        // forgot-password link.
        segBtnGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                if (position == 0) {
                    setView(0);
                } else if (position == 1) {
                    setView(1);
                }
            }
        });

        tvError.setVisibility(View.INVISIBLE);
        setView(mViewType);

        // Prefills the last credentials that a successful login, device registration or reset
        // saved. With nothing stored, both fields start empty.
        editName.setText(App.readSharedSetting("user_name", ""));
        editPass.setText(App.readSharedSetting("user_password", ""));
    }

    @OnClick(R.id.btForgotPass)
    public void onClickForgetPass() {
        // The branch depends on the link's current label. setView puts txt_forget_pass_1 in
        // sign-in mode and txt_forget_pass_2 in reset mode, so this toggle works only while the
        // first string contains "Olvidó" and the second does not.
        if (btForgotPass.getText().toString().contains("Olvid\u00f3")) {
            setView(2);
        } else {
            setView(0);
        }
    }

    @OnClick(R.id.btPassToggle)
    public void onClickToggle() {
        // The label doubles as the state. If it contains "Show", the password is revealed and the
        // label flips to "Hide"; otherwise the password is masked again. The first tap therefore
        // relies on the layout's initial label.
        if (btPassToggle.getText().toString().contains("Show")) {
            editPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            btPassToggle.setText("Hide");
        } else {
            editPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
            btPassToggle.setText("Show");
        }
    }

    // mode input
    // 0 : signin
    // 1 : signup
    //2 : reset
    private void setView(int mode) {
        // Always switches back to the credentials panel first, so a mode change made after the
        // device-slot panel appeared still shows the form.
        setMainArea(1);

        switch (mode) {
            case 0: //signin
                mViewType = 0;
                tvForgetDesc.setVisibility(View.GONE);
                btDone.setText("Ingresar");
                btForgotPass.setText(mContext.getResources().getString(R.string.txt_forget_pass_1));
                // The underline flag is ORed onto the existing flags, so other paint flags are
                // kept, and setting it again on later calls has no further effect.
                btForgotPass.setPaintFlags(btForgotPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // Every mode hides the error line so that a message from a previous request does
                // not carry over into the new mode.
                tvError.setVisibility(View.INVISIBLE);
                btForgotPass.setVisibility(View.VISIBLE);
                break;
            case 1: //signup
                mViewType = 1;
                tvForgetDesc.setVisibility(View.GONE);
                btDone.setText("Registrarse");
                // Sign-up hides the forgot-password link, so reset cannot be reached from this
                // mode without going back to sign in.
                btForgotPass.setVisibility(View.GONE);
                tvError.setVisibility(View.INVISIBLE);
                break;
            case 2: //reset
                mViewType = 2;
                tvForgetDesc.setVisibility(View.VISIBLE);
                btDone.setText("Reset password");
                btForgotPass.setText(mContext.getResources().getString(R.string.txt_forget_pass_2));
                btForgotPass.setPaintFlags(btForgotPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tvError.setVisibility(View.INVISIBLE);
                btForgotPass.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Called only after a successful sign-up. type is the server's "status" value and decides
     * which holder slots this device may still take.
     */
    private void setRegisterType(int type, JSONObject res) {
        Log.d("Debug", "setRegisterType called with type: " + type); // Debug log

        setMainArea(2);

        // optString falls back to the given default when a key is missing, so each button always
        // gets a label even if the reply leaves out a holder name.
        String first = res.optString("titular", "Titular");
        String second = res.optString("cotitular", "Cotitular");
        String third = res.optString("beneficiario1", "Beneficiario1");
        String fourth = res.optString("beneficiario2", "Beneficiario2");

        btFirstDevice.setText(first);
        btSecondDevice.setText(second);
        btThirdDevice.setText(third);
        btFourthDevice.setText(fourth);

        // All four buttons are hidden before the switch so that visibility from an earlier call
        // cannot leak through. A type with no case, such as 0, 14 or 18, leaves only the cancel
        // button.
        btFirstDevice.setVisibility(View.GONE);
        btSecondDevice.setVisibility(View.GONE);
        btThirdDevice.setVisibility(View.GONE);
        btFourthDevice.setVisibility(View.GONE);

        // Each case shows a fixed subset of the four slots. For example, type 5 shows the second
        // and fourth buttons, and those send order 2 and order 4 to the device registration call.
        switch (type) {
            case 1:
                btSecondDevice.setVisibility(View.VISIBLE);
                btThirdDevice.setVisibility(View.VISIBLE);
                btFourthDevice.setVisibility(View.VISIBLE);
                break;
            case 2:
                btFirstDevice.setVisibility(View.VISIBLE);
                btThirdDevice.setVisibility(View.VISIBLE);
                btFourthDevice.setVisibility(View.VISIBLE);
                break;
            case 3:
                btFirstDevice.setVisibility(View.VISIBLE);
                btSecondDevice.setVisibility(View.VISIBLE);
                btThirdDevice.setVisibility(View.VISIBLE);
                btFourthDevice.setVisibility(View.VISIBLE);
                break;
            case 4:
                btThirdDevice.setVisibility(View.VISIBLE);
                btFourthDevice.setVisibility(View.VISIBLE);
                break;
            case 5:
                btSecondDevice.setVisibility(View.VISIBLE);
                btFourthDevice.setVisibility(View.VISIBLE);
                break;
            case 6:
                btFirstDevice.setVisibility(View.VISIBLE);
                btFourthDevice.setVisibility(View.VISIBLE);
                break;
            case 7:
                btFourthDevice.setVisibility(View.VISIBLE);
                Log.d("Debug", "Case 7 executed"); // Debug log to check button state
                break;
            case 8:
                btSecondDevice.setVisibility(View.VISIBLE);
                btThirdDevice.setVisibility(View.VISIBLE);
                break;
            case 9:
                btFirstDevice.setVisibility(View.VISIBLE);
                btThirdDevice.setVisibility(View.VISIBLE);
                break;
            case 10:
                btThirdDevice.setVisibility(View.VISIBLE);
                break;
            case 11:
                btFirstDevice.setVisibility(View.VISIBLE);
                btSecondDevice.setVisibility(View.VISIBLE);
                break;
            case 12:
                btSecondDevice.setVisibility(View.VISIBLE);
                break;
            case 13:
                btFirstDevice.setVisibility(View.VISIBLE);
                break;
            case 15:
                btSecondDevice.setVisibility(View.VISIBLE);
                btThirdDevice.setVisibility(View.VISIBLE);
                break;
            case 16:
                btFirstDevice.setVisibility(View.VISIBLE);
                btSecondDevice.setVisibility(View.VISIBLE);
                btThirdDevice.setVisibility(View.VISIBLE);
                break;
            case 17:
                btFirstDevice.setVisibility(View.VISIBLE);
                btSecondDevice.setVisibility(View.VISIBLE);
                btFourthDevice.setVisibility(View.VISIBLE);
                break;
        }
    }

    // mode
    // 1: auth area
    // otherwise: device registration area

    private void setMainArea(int mode) {
        // Any mode other than 1 shows the device-slot panel. The code only ever passes 1 or 2.
        if (mode == 1) {
            authArea.setVisibility(View.VISIBLE);
            registerDeviceArea.setVisibility(View.GONE);
        } else {
            authArea.setVisibility(View.GONE);
            registerDeviceArea.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.btDone)
    public void onClickDone() {
        // Validation runs before any request, so all three modes, reset included, need a non-empty
        // name and password.
        if (checkValidate()) {
            switch (mViewType) {
                case 0:
                    // The endpoint path is appended straight onto the stored "api_url" with no
                    // separator. A stored base without a trailing slash would therefore produce a
                    // malformed URL for every endpoint.
                    String url_signin = String.format(Locale.US,"%s%s", App.readSharedSetting("api_url", "https://members.example/api/"), "user/login");
                    callLoginApi(url_signin);
                    break;
                case 1:
                    String url_signup = String.format(Locale.US,"%s%s", App.readSharedSetting("api_url", "https://members.example/api/"), "user/register");
                    callRegisterApi(url_signup);
                    break;
                case 2:
                    String url_reset = String.format(Locale.US,"%s%s", App.readSharedSetting("api_url", "https://members.example/api/"), "user/reset");
                    callResetApi(url_reset);
                    break;
            }
        }
    }

    /**
     * The four slot buttons map to order values 1 to 4 in button order, whatever labels the server
     * gave them.
     */
    @OnClick(R.id.btnFirstDevice)
    public void onClickFirstDevice() {
        callRegisterDeviceApi(1);
    }

    @OnClick(R.id.btnSecondDevice)
    public void onClickSecondDevice() {
        callRegisterDeviceApi(2);
    }

    @OnClick(R.id.btnThirdDevice)
    public void onClickThirdDevice() {
        callRegisterDeviceApi(3);
    }

    @OnClick(R.id.btnFourthDevice)
    public void onClickFourthDevice() {
        callRegisterDeviceApi(4);
    }

    @OnClick(R.id.btnCancelRegisterDevice)
    public void onClickCancel() {
        // Cancelling closes the dialog without registering. The sign-up request has already
        // succeeded on the server by this point.
        dismiss();
    }

    private void callResetApi(String url_reset) {
        // The spinner is shown before the request starts and dismissed at the top of the callback,
        // so it goes away on success, server error and network failure alike.
        showLoadingDialog();
        Ion.with(getContext())
                .load(url_reset)
                .setTimeout(20000)
                .setBodyParameter("reset_user", editName.getText().toString())
                .setBodyParameter("reset_password", editPass.getText().toString())
                .setBodyParameter("mac_address", uuid)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        hideLoadingDialog();
                        if (e == null) {
                            try {
                                JSONObject obj = new JSONObject(result);

                                // A reply that is not JSON, or that lacks "res" (or "err_msg" on
                                // failure), throws JSONException and is reported as a connection
                                // error instead of the server's message.
                                if (obj.getString("res").equalsIgnoreCase("success")) {
                                    // Whatever is in the fields when the reply arrives is saved,
                                    // which becomes the prefill next time the dialog opens.
                                    App.saveSharedSetting("user_name", editName.getText().toString());
                                    App.saveSharedSetting("user_password", editPass.getText().toString());
                                    DialogUtils.showOkDialog(mContext, "Success", "Reset password success");
                                } else {
                                    String error = obj.getString("err_msg");
                                    tvError.setText(error);
                                    tvError.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                tvError.setText(mContext.getResources().getString(R.string.connection_err));
                                tvError.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Timeouts after 20 seconds and transport failures arrive here as a
                            // non-null exception and show the generic connection error string.
                            tvError.setText(mContext.getResources().getString(R.string.connection_err));
                            tvError.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void callRegisterApi(String url_signup) {
        showLoadingDialog();
        // Logs the same device details that are sent in the request body.
        Log.d("Model", Build.BRAND);
        Log.d("Model", CommonUtils.getDeviceName());
        Log.d("Model", String.format(Locale.US, "Android %s", Build.VERSION.RELEASE));
        Ion.with(getContext())
                .load(url_signup)
                .setTimeout(20000)
                .setBodyParameter("signup_username", editName.getText().toString())
                .setBodyParameter("signup_password", editPass.getText().toString())
                .setBodyParameter("fcm_token", App.readFCMToken())
                .setBodyParameter("mac_address", uuid)
                .setBodyParameter("brand", Build.BRAND)
                .setBodyParameter("model", CommonUtils.getDeviceName())
                .setBodyParameter("os", String.format(Locale.US, "Android %s", Build.VERSION.RELEASE))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        hideLoadingDialog();
                        if (e == null) {
                            try {
                                JSONObject obj = new JSONObject(result);

                                // A successful sign-up does not sign the user in. It switches to
                                // the device-slot panel, and only the later slot call stores a
                                // token.
                                if (obj.getString("res").equalsIgnoreCase("success")) {
                                    // getInt throws JSONException if "status" is missing or not
                                    // numeric, so the device-slot panel never appears and the
                                    // connection error is shown instead.
                                    int type = obj.getInt("status");
                                    setRegisterType(type, obj);
                                } else {
                                    String error = obj.getString("err_msg");
                                    tvError.setText(error);
                                    tvError.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                tvError.setText(mContext.getResources().getString(R.string.connection_err));
                                tvError.setVisibility(View.VISIBLE);
                            }
                        } else {
                            tvError.setText(mContext.getResources().getString(R.string.connection_err));
                            tvError.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void callRegisterDeviceApi(int index) {
        showLoadingDialog();
        // The credentials are re-read from the fields here, so this call uses the values entered
        // at sign-up unless the user edits them, which the hidden form panel makes unlikely.
        String url_register = String.format(Locale.US,"%s%s", App.readSharedSetting("api_url", "https://members.example/api/"), "user/register-main-device");

        Ion.with(getContext())
                .load(url_register)
                .setTimeout(20000)
                .setBodyParameter("order", String.valueOf(index))
                .setBodyParameter("signup_username", editName.getText().toString())
                .setBodyParameter("signup_password", editPass.getText().toString())
                .setBodyParameter("fcm_token", App.readFCMToken())
                .setBodyParameter("mac_address", uuid)
                .setBodyParameter("brand", Build.BRAND)
                .setBodyParameter("model", CommonUtils.getDeviceName())
                .setBodyParameter("os", String.format(Locale.US, "Android %s", Build.VERSION.RELEASE))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        hideLoadingDialog();
                        if (e == null) {
                            try {
                                JSONObject obj = new JSONObject(result);

                                if (obj.getString("res").equalsIgnoreCase("success")) {
                                    App.saveSharedSetting("user_name", editName.getText().toString());
                                    App.saveSharedSetting("user_password", editPass.getText().toString());
                                    // A missing "token" throws before goSocioActivity runs, but
                                    // the name and password have already been saved by the two
                                    // lines above.
                                    App.saveSharedSetting("auth_token", obj.getString("token"));
                                    // Navigation is left to the owning fragment. This dialog does
                                    // not dismiss itself here.
                                    fragment.goSocioActivity();
                                } else {
                                    String error = obj.getString("err_msg");
                                    tvError.setText(error);
                                    tvError.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                tvError.setText(mContext.getResources().getString(R.string.connection_err));
                                tvError.setVisibility(View.VISIBLE);
                            }
                        } else {
                            tvError.setText(mContext.getResources().getString(R.string.connection_err));
                            tvError.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Differs from the sign-up body in its field prefixes and in not sending "brand"; the success
     * path matches the device registration call.
     */
    private void callLoginApi(String url_signin) {
        showLoadingDialog();
        Ion.with(getContext())
                .load(url_signin)
                .setTimeout(20000)
                .setBodyParameter("signin_username", editName.getText().toString())
                .setBodyParameter("signin_password", editPass.getText().toString())
                .setBodyParameter("fcm_token", App.readFCMToken())
                .setBodyParameter("mac_address", uuid)
                .setBodyParameter("model", CommonUtils.getDeviceName())
                .setBodyParameter("os", String.format(Locale.US, "Android %s", Build.VERSION.RELEASE))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        hideLoadingDialog();
                        if (e == null) {
                            try {
                                JSONObject obj = new JSONObject(result);

                                if (obj.getString("res").equalsIgnoreCase("success")) {
                                    App.saveSharedSetting("user_name", editName.getText().toString());
                                    App.saveSharedSetting("user_password", editPass.getText().toString());
                                    App.saveSharedSetting("auth_token", obj.getString("token"));
                                    // Reached only after the credentials and token are stored, so
                                    // the next screen can read them from shared settings.
                                    fragment.goSocioActivity();
                                } else {
                                    String error = obj.getString("err_msg");
                                    tvError.setText(error);
                                    tvError.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                tvError.setText(mContext.getResources().getString(R.string.connection_err));
                                tvError.setVisibility(View.VISIBLE);
                            }
                        } else {
                            tvError.setText(mContext.getResources().getString(R.string.connection_err));
                            tvError.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Only checks that the fields are non-empty; whitespace-only input passes. A warning dialog is
     * shown and no request is sent on failure.
     */
    private boolean checkValidate() {
        if (TextUtils.isEmpty(editName.getText().toString())) {
            DialogUtils.showOkDialog(mContext, "Warning", "Ingrese el nombre de usuario.");
            return false;
        }

        if (TextUtils.isEmpty(editPass.getText().toString())) {
            DialogUtils.showOkDialog(mContext, "Warning", "Por favor ingrese la contrase\u00f1a.");
            return false;
        }
        return true;
    }

    /**
     * Does nothing if a spinner is already showing, so double taps do not stack spinners, though
     * each tap still sends its own request. It is not cancelable, so only hideLoadingDialog
     * removes it.
     */
    public void showLoadingDialog() {
        if (dlg == null) {
            dlg = LoadingDialogFragment.newInstance();
            dlg.setCancelable(false);
            dlg.show(mFragmentManager, "score");
        }
    }

    public void hideLoadingDialog() {
        if (dlg != null) {
            // Dismissing with state loss allowed avoids an exception when a reply arrives after
            // the host has saved its state. Clearing the field afterwards lets the next request
            // show a fresh spinner.
            dlg.dismissAllowingStateLoss();
            dlg = null;
        }
    }
}
