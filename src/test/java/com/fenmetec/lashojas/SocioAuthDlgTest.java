/*
 * Drives the members' authentication dialog end to end under Robolectric, against a MembersApi
 * server that is started on a free port for each test and stopped after it. Each test builds
 * MainActivity, taps the fragment's button to get the dialog, works its views with click, and
 * waits with await, because the server replies arrive asynchronously. The helpers build on each
 * other: signUp reaches the device-slot area, and signUpAndPick then claims a slot and checks that
 * SocioActivity was launched. Shared preferences carry the server URL, the device uuid and the
 * saved credentials from step to step.
 */
package com.fenmetec.lashojas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.fenmetec.lashojas.activities.MainActivity;
import com.fenmetec.lashojas.activities.SocioActivity;
import com.fenmetec.lashojas.application.App;
import com.fenmetec.lashojas.dialog.SocioAuthDlg;
import com.fenmetec.lashojas.utils.LoadingDialogFragment;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import membersapi.MembersApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocioAuthDlgTest {

    private MembersApi api;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the operating system choose a free port. Every account read from the members
        // file starts with no password and four empty device slots.
        api = new MembersApi(0, Path.of("stubs/server/members.txt"));
        // Points the app's api_url setting at this server, whose port is known only after binding,
        // before any dialog is opened.
        App.saveSharedSetting("api_url", "http://127.0.0.1:" + api.getPort() + "/");
        // setup drives the activity through create, start and resume, so SocioFragment is already
        // added and btSocioAuth can be found.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void startOpensSignInWithSavedCredentials() {
        App.saveSharedSetting("user_name", "socio100");
        App.saveSharedSetting("user_password", "secreto");
        openDialog();
        assertTrue(dialog instanceof SocioAuthDlg);
        assertEquals("socio100", text(R.id.editName));
        assertEquals("secreto", text(R.id.editPass));
        assertEquals("Ingresar", text(R.id.btDone));
    }

    @Test
    public void segmentedGroupSwitchesSignInAndSignUp() {
        openDialog();
        SegmentedButtonGroup group = dialog.findViewById(R.id.segBtnGroup);
        click(group.getChildAt(1));
        assertEquals("Registrarse", text(R.id.btDone));
        assertEquals(View.GONE, view(R.id.btForgotPass).getVisibility());
        click(group.getChildAt(0));
        assertEquals("Ingresar", text(R.id.btDone));
        assertEquals(View.VISIBLE, view(R.id.btForgotPass).getVisibility());
    }

    @Test
    public void forgotLinkSwitchesToResetAndBack() {
        openDialog();
        assertTrue(text(R.id.btForgotPass).contains("Olvid\u00f3"));
        // The forgot link toggles: the first click enters reset mode and shows its description,
        // and the second click returns to sign-in.
        click(view(R.id.btForgotPass));
        assertEquals("Reset password", text(R.id.btDone));
        assertEquals(View.VISIBLE, view(R.id.tvForgetDesc).getVisibility());
        click(view(R.id.btForgotPass));
        assertEquals("Ingresar", text(R.id.btDone));
        assertEquals(View.GONE, view(R.id.tvForgetDesc).getVisibility());
    }

    @Test
    public void passwordToggleShowsAndHides() {
        openDialog();
        EditText editPass = dialog.findViewById(R.id.editPass);
        // Hidden text is recognised by its PasswordTransformationMethod. Each toggle click flips
        // it and switches the button label between Hide and Show.
        assertTrue(editPass.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(view(R.id.btPassToggle));
        assertFalse(editPass.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("Hide", text(R.id.btPassToggle));
        click(view(R.id.btPassToggle));
        assertTrue(editPass.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("Show", text(R.id.btPassToggle));
    }

    @Test
    public void emptyNameOrPasswordWarnsAndSendsNothing() {
        openDialog();
        click(view(R.id.btDone));
        assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("usuario"));
        ((EditText) dialog.findViewById(R.id.editName)).setText("socio100");
        click(view(R.id.btDone));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("contrase"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("score"));
    }

    @Test
    public void signUpShowsMemberNamesOnFreeSlots() throws Exception {
        signUp("socio100", "secreto");
        assertEquals(View.GONE, view(R.id.authArea).getVisibility());
        assertEquals("Ana P\u00e9rez", text(R.id.btnFirstDevice));
        assertEquals("Mateo G\u00f3mez", text(R.id.btnFourthDevice));
        for (int id : new int[] {R.id.btnFirstDevice, R.id.btnSecondDevice, R.id.btnThirdDevice, R.id.btnFourthDevice}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
    }

    @Test
    public void cancelInDeviceAreaClosesDialog() throws Exception {
        signUp("socio100", "secreto");
        click(view(R.id.btnCancelRegisterDevice));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pickingSlotSavesCredentialsAndOpensSocioActivity() throws Exception {
        signUpAndPick("socio100", "secreto", R.id.btnSecondDevice);
        assertEquals("socio100", App.readSharedSetting("user_name", ""));
        assertEquals("secreto", App.readSharedSetting("user_password", ""));
        assertNotEquals("", App.readSharedSetting("auth_token", ""));
    }

    @Test
    public void signInFromRegisteredPhoneOpensSocioActivity() throws Exception {
        signUpAndPick("socio100", "secreto", R.id.btnFirstDevice);
        App.saveSharedSetting("auth_token", "");
        reopenDialog();
        click(view(R.id.btDone));
        awaitSocioActivity();
        assertNotEquals("", App.readSharedSetting("auth_token", ""));
    }

    @Test
    public void resetFromRegisteredPhoneSavesNewPassword() throws Exception {
        signUpAndPick("socio100", "secreto", R.id.btnFirstDevice);
        reopenDialog();
        click(view(R.id.btForgotPass));
        ((EditText) dialog.findViewById(R.id.editPass)).setText("nueva");
        click(view(R.id.btDone));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Success", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("nueva", App.readSharedSetting("user_password", ""));
    }

    @Test
    public void loadingDialogShowsDuringRequestAndHidesAfter() throws Exception {
        openDialog();
        fill("socio100", "secreto");
        // Clicks without click's looper idling, so the loading dialog can be seen before any
        // reply; executePendingTransactions commits its show transaction.
        view(R.id.btDone).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("score") instanceof LoadingDialogFragment);
        // the user leaves the app while the request runs
        controller.pause().saveInstanceState(new Bundle()).stop();
        // socio100 has never signed up in this test, so its stored password is null and the server
        // refuses the login; the error text marks that the reply has arrived.
        await(() -> view(R.id.tvError).getVisibility() == View.VISIBLE);
        // Runs any remaining main-looper work before checking that the loading fragment is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("score"));
    }

    @Test
    public void refusalsShowServerMessageAndNoConnectionShowsConnectionError() throws Exception {
        signUpAndPick("socio100", "secreto", R.id.btnFirstDevice);
        reopenDialog();
        // A wrong password must show the server's own message word for word.
        fill("socio100", "otra");
        click(view(R.id.btDone));
        await(() -> view(R.id.tvError).getVisibility() == View.VISIBLE);
        assertEquals("Contrase\u00f1a incorrecta.", text(R.id.tvError));

        // A different uuid makes a device id that holds no slot, so the reset is refused and the
        // stored password stays secreto.
        App.saveSharedSetting("uuid", "otro-telefono");
        reopenDialog();
        click(view(R.id.btForgotPass));
        click(view(R.id.btDone));
        await(() -> view(R.id.tvError).getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.tvError).contains("no est\u00e1 registrado"));
        assertEquals("secreto", App.readSharedSetting("user_password", ""));

        // With the server stopped the connection itself fails, and the app's own connection_err
        // string must be shown instead of a server message.
        api.stop();
        reopenDialog();
        click(view(R.id.btDone));
        await(() -> view(R.id.tvError).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.connection_err), text(R.id.tvError));
    }

    @Test
    public void signUpOnAnotherPhoneShowsOnlyTheSlotsLeft() throws Exception {
        // The first device claims slot 3, so the second device id must see only slots 1, 2 and 4.
        // performClick still fires on the hidden button; the server then refuses the occupied
        // slot, and no activity starts.
        signUpAndPick("socio200", "clave", R.id.btnThirdDevice);
        App.saveSharedSetting("uuid", "otro-telefono");
        // Only dismissed, not reopened, because signUp opens a fresh dialog itself.
        dialog.dismiss();
        signUp("socio200", "clave");
        assertEquals(View.VISIBLE, view(R.id.btnFirstDevice).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnSecondDevice).getVisibility());
        assertEquals(View.GONE, view(R.id.btnThirdDevice).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnFourthDevice).getVisibility());
        click(view(R.id.btnThirdDevice));
        await(() -> view(R.id.tvError).getVisibility() == View.VISIBLE);
        // The first launch was already removed by awaitSocioActivity, so any intent here would be
        // a new launch.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Leaves the dialog in the device-slot area, which appears only after the register reply has
     * been handled.
     */
    private void signUp(String name, String password) throws InterruptedException {
        openDialog();
        click(((SegmentedButtonGroup) dialog.findViewById(R.id.segBtnGroup)).getChildAt(1));
        fill(name, password);
        click(view(R.id.btDone));
        await(() -> view(R.id.registerDeviceArea).getVisibility() == View.VISIBLE);
    }

    private void signUpAndPick(String name, String password, int slotButton) throws InterruptedException {
        signUp(name, password);
        click(view(slotButton));
        awaitSocioActivity();
    }

    /**
     * peek polls without removing the intent; get then removes it, so a later wait needs a new
     * launch.
     */
    private void awaitSocioActivity() throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SocioActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * The dialog is taken as Robolectric's latest shown dialog, so the button click must be the
     * last thing that showed one.
     */
    private void openDialog() {
        click(activity.findViewById(R.id.btSocioAuth));
        dialog = ShadowDialog.getLatestDialog();
    }

    private void reopenDialog() {
        // Dismissing first keeps the old dialog from lingering, and the new click re-reads
        // settings such as uuid.
        dialog.dismiss();
        openDialog();
    }

    private void fill(String name, String password) {
        ((EditText) dialog.findViewById(R.id.editName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editPass)).setText(password);
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    // ButterKnife ignores a second click until the main looper has run
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 15 seconds, running the main looper each round so replies
        // delivered there are handled. Past the deadline, assertTrue fails the test with no answer
        // in time.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
