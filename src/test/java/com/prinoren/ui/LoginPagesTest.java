package com.prinoren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prinoren.core.common.util.ResourceUtil;
import com.prinoren.task.bean.response.LoginResult;
import com.prinoren.ui.fragment.AlertBindFragment;
import com.prinoren.ui.fragment.LoginHomeFragment;
import com.prinoren.ui.fragment.PtLoginFragment;
import com.prinoren.ui.fragment.PtRegisterFragment;
import com.prinoren.ui.fragment.WebViewFragment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.SdkServer;

/**
 * The login pages in SdkUiActivity against the server stand-in: guest login with the bind
 * prompt, e-mail registration with a code, and the first-run agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPagesTest {
    private SdkServer server;
    private ActivityController<SdkUiActivity> controller;
    private final AtomicReference<LoginResult> loginResult = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.start(SdkServer.DEFAULT_PORT);
        SdkUiPresenter.getInstance().setLoginCallback(result -> {
            loginResult.set(result);
            return Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private SdkUiActivity open(String page) {
        Intent intent = new Intent("com.prinoren.action.login");
        intent.putExtra("KEY_ACTIVITY_PAGE", page);
        controller = Robolectric.buildActivity(SdkUiActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network calls run on IO threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Fragment current(SdkUiActivity activity) {
        return activity.getCurFragment();
    }

    /** A view of the page on top (hidden pages hold views with the same ids). */
    private static View byName(SdkUiActivity activity, String name) {
        return current(activity).requireView().findViewById(ResourceUtil.findViewIdByName(name));
    }

    @Test
    public void guestLoginShowsBindPromptThenSkipDeliversLogin() throws Exception {
        SdkUiActivity activity = open("TAG_PAGE_LOGIN_HOME");
        assertTrue(current(activity) instanceof LoginHomeFragment);
        View guest = byName(activity, "btn_login_guest");
        assertNotNull(guest);

        // Without the agreement nothing happens.
        ((CheckBox) byName(activity, "checkbox_agreement")).setChecked(false);
        guest.performClick();
        idle();
        assertTrue(current(activity) instanceof LoginHomeFragment);

        ((CheckBox) byName(activity, "checkbox_agreement")).setChecked(true);
        guest.performClick();
        waitFor(() -> current(activity) instanceof AlertBindFragment);

        byName(activity, "skip_btn").performClick();
        waitFor(() -> loginResult.get() != null);
        assertTrue(loginResult.get().getRes().isSuccess());
        assertEquals(2, loginResult.get().getPlatformId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registerWithEmailCodeLogsIn() throws Exception {
        SdkUiActivity activity = open("TAG_PAGE_LOGIN_PT");
        assertTrue(current(activity) instanceof PtLoginFragment);
        byName(activity, "to_regist").performClick();
        idle();
        assertTrue(current(activity) instanceof PtRegisterFragment);

        String email = "player@example.com";
        ((EditText) byName(activity, "email")).setText(email);
        ((EditText) byName(activity, "pwd")).setText("secret12");
        byName(activity, "send_email_code").performClick();
        waitFor(() -> server.accounts.lastCode("email:1", email) != null);
        waitFor(() -> !byName(activity, "send_email_code").isEnabled());

        ((EditText) byName(activity, "code_edit")).setText(server.accounts.lastCode("email:1", email));
        ((CheckBox) byName(activity, "checkbox_agreement")).setChecked(true);
        byName(activity, "regist_btn").performClick();
        waitFor(() -> loginResult.get() != null || current(activity) instanceof AlertBindFragment);
        if (loginResult.get() == null) {
            byName(activity, "skip_btn").performClick();
            waitFor(() -> loginResult.get() != null);
        }
        assertTrue(loginResult.get().getRes().isSuccess());
        assertEquals(email, loginResult.get().getEmail());
        assertNotNull(server.accounts.byEmail(email));
    }

    @Test
    public void firstRunAgreementShowsPrivacyAndAcceptCallsBack() throws Exception {
        AtomicReference<Boolean> accepted = new AtomicReference<>(false);
        SdkUiPresenter.getInstance().setAgreementCallback(() -> {
            accepted.set(true);
            return Unit.INSTANCE;
        });
        SdkUiActivity activity = open("TAG_PAGE_AGREEMENT");
        assertTrue(current(activity) instanceof WebViewFragment);
        assertEquals(View.VISIBLE, byName(activity, "agreement_panel").getVisibility());
        TextView text = (TextView) byName(activity, "agreement_text");
        assertEquals(ResourceUtil.INSTANCE.getStringFromAssets("Privacy", "txt"), text.getText().toString());

        // Back keeps the consent page.
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof WebViewFragment);
        assertFalse(accepted.get());

        byName(activity, "agreement_accept").performClick();
        idle();
        assertTrue(accepted.get());
        assertNull(SdkUiPresenter.getInstance().getAgreementCallback());
        assertTrue(activity.isFinishing());
    }

    /** Logs in and skips the bind prompt if it comes. */
    private void finishLogin(SdkUiActivity activity) throws Exception {
        waitFor(() -> loginResult.get() != null || current(activity) instanceof AlertBindFragment);
        if (loginResult.get() == null) {
            byName(activity, "skip_btn").performClick();
            waitFor(() -> loginResult.get() != null);
        }
        assertTrue(loginResult.get().getRes().isSuccess());
    }

    @Test
    public void quickLoginShowsLastAccountAndLogsInAfterCountdown() throws Exception {
        SdkUiActivity first = open("TAG_PAGE_LOGIN_HOME");
        ((CheckBox) byName(first, "checkbox_agreement")).setChecked(true);
        byName(first, "btn_login_guest").performClick();
        finishLogin(first);
        String uid = loginResult.get().getPlatformUId();
        controller.pause().stop().destroy();
        loginResult.set(null);

        SdkUiActivity activity = open("TAG_PAGE_LOGIN_QUICK");
        String shown = ((TextView) byName(activity, "showID")).getText().toString();
        assertTrue(shown, shown.contains(uid));
        finishLogin(activity);
        assertEquals(uid, loginResult.get().getPlatformUId());
        assertEquals(2, loginResult.get().getPlatformId());
    }

    @Test
    public void ptLoginWithSavedPasswordPlaceholder() throws Exception {
        SdkUiActivity first = open("TAG_PAGE_LOGIN_PT");
        byName(first, "to_regist").performClick();
        idle();
        String email = "saved@example.com";
        ((EditText) byName(first, "email")).setText(email);
        ((EditText) byName(first, "pwd")).setText("secret12");
        byName(first, "send_email_code").performClick();
        waitFor(() -> server.accounts.lastCode("email:1", email) != null);
        ((EditText) byName(first, "code_edit")).setText(server.accounts.lastCode("email:1", email));
        ((CheckBox) byName(first, "checkbox_agreement")).setChecked(true);
        byName(first, "regist_btn").performClick();
        finishLogin(first);
        controller.pause().stop().destroy();
        loginResult.set(null);

        SdkUiActivity activity = open("TAG_PAGE_LOGIN_PT");
        assertEquals(email, ((EditText) byName(activity, "email")).getText().toString());
        // A placeholder as long as the saved password, never the password or its MD5.
        assertEquals(8, ((EditText) byName(activity, "pwd")).getText().length());
        byName(activity, "login_btn").performClick();
        finishLogin(activity);
        assertEquals(email, loginResult.get().getEmail());
    }

    @Test
    public void loginSuccessTipShowsThenRemovesItself() {
        SdkUiActivity activity = open("TAG_PAGE_LOGIN_HOME");
        android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
        com.prinoren.ui.widget.LoginSuccessTips tips = new com.prinoren.ui.widget.LoginSuccessTips(activity, null, 0);
        tips.show(activity, ResourceUtil.findDrawableIdByName("icon_login_guest"),
                String.format(ResourceUtil.findStringByName("tips_login_success"), ResourceUtil.findStringByName("nickname_guest")));
        assertTrue(tips.getParent() == decor);
        assertTrue(((TextView) tips.findViewById(R.id.tips_name)).getText().toString().contains("Guest"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertNull(tips.getParent());
    }
}
