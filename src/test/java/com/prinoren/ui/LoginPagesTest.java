/*
 * Drives the SDK's login pages from the game's side under Robolectric. Each case starts a local
 * SdkServer, launches the game activity and sends a game call that opens an SdkUiActivity. It then
 * types into and clicks views on whichever fragment is on top, and checks the page tag, the latest
 * toast and the JSON answer the game receives. All helpers act through the shared ui field, which
 * openNext refills with the next started activity. Before an action a case counts the answers so
 * far (logins(), the LoginOut list size) and passes that count to awaitAnswer, so only an answer
 * that arrives later satisfies the wait.
 */
package com.prinoren.ui;

import static com.dravirel.mrzj.GameLaunch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravirel.mrzj.UnityPlayerActivity;
import com.prinoren.core.common.util.DebugUtils;
import com.prinoren.core.common.util.ResourceUtil;
import com.prinoren.ui.constant.EmailCodeType;
import com.prinoren.ui.widget.LoginSuccessTips;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.AccountStore;
import server.SdkServer;

/**
 * The login pages as a player uses them: the game sends LoginRequest to the running game
 * activity, the SDK opens its login page, the player taps through it against the server
 * stand-in, and the game gets its LoginRequest (or LoginOut) answer.
 * The SDK's init runs once per JVM, so every case here uses the same server config.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPagesTest {
    private SdkServer server;
    private UnityPlayerActivity game;
    /**
     * The SDK activity hosting the pages; openNext replaces it whenever a game call or a failed
     * login opens a new one, so view lookups always go to the latest host.
     */
    private SdkUiActivity ui;
    /**
     * uids posted to the onlinePop route; the route handler adds to it while waitFor polls it from
     * the test, so a concurrent list is used.
     */
    private final List<String> beats = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        // google shown and facebook hidden: the home page checks expect btn_login_google VISIBLE
        // and btn_login_facebook GONE from exactly these two flags.
        server.config.uiLogin.put("google", true);
        server.config.uiLogin.put("facebook", false);
        // Records each heartbeat's platformUId and answers ok, so the guest case can wait for its
        // own uid to arrive.
        server.route("/sdk/User/onlinePop", req -> {
            beats.add(req.str("platformUId"));
            return SdkServer.ok();
        });
        server.start(SdkServer.DEFAULT_PORT);
        // Blocks until the game activity is launched with the SDK initialised; every case starts
        // from this activity.
        game = launchInited().get();
    }

    @After
    public void tearDown() {
        // game stays null if setUp failed before the launch; then only the server is stopped.
        if (game != null) {
            game.GameCallInto(call("SDKPlatform", "LoginOut", null));
            // MgSDKManager's login guard clears itself after 2 s on this looper.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        }
        server.stop();
    }

    /** The game asks for a login; the SDK's page opens. */
    private void loginRequest() {
        game.GameCallInto(call("SDKPlatform", "LoginRequest", null));
        openNext();
    }

    /** Starts the activity the app asked for (waitFor checks its condition twice: no side effects there). */
    private void openNext() {
        // Cleared first so an activity from an earlier page can't satisfy the wait.
        ui = null;
        waitFor(() -> {
            // The null check keeps the first activity found: the condition may run more than once,
            // and a second startNext would take a further activity or none.
            if (ui == null) ui = (SdkUiActivity) startNext();
            return ui != null;
        }, 5000);
    }

    private String page() {
        // null while no fragment is attached, so awaitPage keeps polling instead of throwing.
        return ui.getCurFragment() == null ? null : ui.getCurFragment().getTag();
    }

    private void awaitPage(String tag) {
        // tag.equals(page()) rather than the reverse, so a null page just fails the check.
        waitFor(() -> tag.equals(page()), 10000);
    }

    /** A view of the page on top (hidden pages hold views with the same ids). */
    private View view(String name) {
        // The id is resolved by resource name and searched only under the top fragment's root
        // view.
        return ui.getCurFragment().requireView().findViewById(ResourceUtil.findViewIdByName(name));
    }

    private void click(String name) {
        view(name).performClick();
        // Runs the work the click posted, such as toasts and page changes, before the caller
        // asserts.
        idle();
    }

    private void type(String name, String text) {
        ((TextView) view(name)).setText(text);
    }

    private static void assertToast(String stringName) {
        // Toasts posted by the click must be shown before the latest one is read; the expected
        // text comes from the app's own string resource.
        idle();
        assertEquals(ResourceUtil.findStringByName(stringName), ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the game's next LoginRequest answer and checks it names the account. */
    private JSONObject awaitLogin(int had, AccountStore.Account expected) throws Exception {
        // had is the number of LoginRequest answers before the action, so an answer the game
        // already had can't pass for this one.
        JSONObject answer = new JSONObject(awaitAnswer("SDKPlatform", "LoginRequest", had, 10000));
        // 1 marks a successful login in every case here.
        assertEquals(1, answer.getInt("checkLogin"));
        // With no expected account only the success flag is checked; the quick login case uses
        // this because its new guest's uid is only known from the answer.
        if (expected != null) {
            assertEquals(expected.platformUId, answer.getString("uid"));
            // paramstr holds a second JSON object inside a string; its uid and token must be the
            // account's platformUId and secondToken.
            JSONObject param = new JSONObject(answer.getString("paramstr"));
            assertEquals(expected.platformUId, param.getString("uid"));
            assertEquals(expected.secondToken, param.getString("token"));
        }
        return answer;
    }

    /** How often AppEventsPresenter sent the event (its own log). */
    private static long events(String name) {
        // The trailing space after the name stops "guest_login" from also counting a logged event
        // whose name merely starts with it.
        return ShadowLog.getLogsForTag("MgLog").stream().filter(l -> l.msg.startsWith("logEvent " + name + " ")).count();
    }

    private static int logins() {
        // Used as the baseline count handed to awaitLogin.
        return answers("SDKPlatform", "LoginRequest").size();
    }

    private AccountStore.Account ptAccount(String email, String pwd) {
        AccountStore.Account a = server.accounts.create();
        a.email = email;
        // The stored password is toMd5Pwd of the plain text, so typing the plain text on the page
        // logs in as this account.
        a.password = com.prinoren.core.common.expand.StringExpandKt.toMd5Pwd(pwd);
        return a;
    }

    @Test
    public void guestLoginWithAgreementGateAndBindPrompt() throws Exception {
        loginRequest();
        // With no saved login the first page is login home.
        assertEquals("TAG_PAGE_LOGIN_HOME", page());
        // Buttons as the server's ui.login says.
        assertEquals(View.VISIBLE, view("btn_login_google").getVisibility());
        assertEquals(View.VISIBLE, view("btn_login_guest").getVisibility());
        assertEquals(View.VISIBLE, view("btn_login_platform").getVisibility());
        assertEquals(View.GONE, view("btn_login_facebook").getVisibility());

        // Terms link opens the agreement page with the link text as its title; back returns.
        TextView terms = (TextView) view("lb_agreement");
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        // The agreement label's first clickable span opens the agreement page.
        awaitPage("TAG_PAGE_AGREEMENT");
        assertEquals("Terms of Service", ((TextView) view("title")).getText().toString());
        ui.onBackPressed();
        awaitPage("TAG_PAGE_LOGIN_HOME");

        // Not accepted: a tip, no login.
        ((CheckBox) view("checkbox_agreement")).setChecked(false);
        // Agreement unticked: the guest tap must show the tip and start no login.
        click("btn_login_guest");
        assertToast("login_tips_agreement");
        // Real time passes and the looper runs again, so a delayed page change would have happened
        // before the page is checked.
        Thread.sleep(300);
        idle();
        assertEquals("TAG_PAGE_LOGIN_HOME", page());

        // Baseline taken before the guest login that will succeed.
        int had = logins();
        ((CheckBox) view("checkbox_agreement")).setChecked(true);
        click("btn_login_guest");
        // A new guest account needs binding: the prompt; back returns to login home.
        awaitPage("TAG_PAGE_ALERTBIND");
        // Back from the bind prompt returns home; the box is ticked again before the second tap so
        // the agreement tip can't stop it.
        ui.onBackPressed();
        awaitPage("TAG_PAGE_LOGIN_HOME");
        ((CheckBox) view("checkbox_agreement")).setChecked(true);
        click("btn_login_guest");
        awaitPage("TAG_PAGE_ALERTBIND");
        // Bind leads to the platform bind page, and back from there returns to the prompt, not
        // home.
        click("bind_btn");
        awaitPage("TAG_PAGE_BINDPT");
        ui.onBackPressed();
        awaitPage("TAG_PAGE_ALERTBIND");
        // Robolectric's Choreographer moves the clock on by itself while frames are due, so the
        // tip's 2.6 s animation would end (and the tip go) within one looper step: pause it.
        ShadowChoreographer.setPaused(true);
        // Skipping the bind finishes the guest login.
        click("skip_btn");
        // The login-success tip shows on the game activity with the platform's nickname.
        waitFor(() -> find(game.getWindow().getDecorView(), LoginSuccessTips.class) != null, 5000);
        assertEquals("Welcome! Logged in with Guest", ((TextView) find(game.getWindow().getDecorView(),
                LoginSuccessTips.class).findViewById(ResourceUtil.findViewIdByName("tips_name"))).getText().toString());

        // The account the server made for this device, whose uid and token the answer must carry.
        AccountStore.Account guest = server.accounts.byDevice(com.prinoren.core.common.bean.BasicInfo.getInstance().getDeviceId());
        awaitLogin(had, guest);
        // After the login the SDK activity closes itself.
        assertTrue(ui.isFinishing());
        // The heartbeat reaches the server.
        waitFor(() -> beats.contains(guest.platformUId), 5000);

        // Logout from the game: the game gets LoginOut, the next login starts at home again.
        int outs = answers("SDKPlatform", "LoginOut").size();
        // The game's logout is answered with an empty JSON object.
        game.GameCallInto(call("SDKPlatform", "LoginOut", null));
        assertEquals("{}", awaitAnswer("SDKPlatform", "LoginOut", outs, 5000));
        // After a logout no saved login is offered: the page is home again.
        loginRequest();
        assertEquals("TAG_PAGE_LOGIN_HOME", page());
    }

    @Test
    public void cancelOnLoginHomeFailsTheLoginAndTheGameAsksAgain() {
        // Counted before the cancel; the last check shows a cancelled login adds no LoginRequest
        // answer.
        int had = logins();
        loginRequest();
        SdkUiActivity first = ui;
        // Back on login home cancels the login and closes the activity.
        ui.onBackPressed();
        idle();
        assertTrue(first.isFinishing());
        // SDKDelegate's onLoginFail toasts the code and logs in again at once: the page reopens.
        openNext();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("onLoginFail:"));
        assertEquals("TAG_PAGE_LOGIN_HOME", page());
        assertEquals(had, logins());
    }

    @Test
    public void emailLoginValidatesThenKeepsTheEmailAndAPlaceholder() throws Exception {
        AccountStore.Account account = ptAccount("pt@example.com", "secret12");
        loginRequest();
        ((CheckBox) view("checkbox_agreement")).setChecked(true);
        click("btn_login_platform");
        awaitPage("TAG_PAGE_LOGIN_PT");

        // Checks run in order and each one stops the tap: empty e-mail, an e-mail with no dot
        // after the @, empty password, then a two-character password.
        click("login_btn");
        assertToast("tips_email_empty");
        type("email", "pt@example");
        click("login_btn");
        assertToast("tips_email_mismatch");
        type("email", "pt@example.com");
        click("login_btn");
        assertToast("tips_pwd_empty");
        type("pwd", "12");
        click("login_btn");
        assertToast("tips_pwd_mismatch");
        type("pwd", "wrong123");
        // A well-formed but wrong password reaches the server; its message is toasted and the page
        // stays.
        click("login_btn");
        waitFor(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("TAG_PAGE_LOGIN_PT", page());

        int had = logins();
        // The correct plain password logs in as the created account.
        type("pwd", "secret12");
        click("login_btn");
        awaitLogin(had, account);

        // After a logout the page shows the saved e-mail and a placeholder as long as the password.
        int outs = answers("SDKPlatform", "LoginOut").size();
        // Waits for this logout's answer before the game asks to log in again.
        game.GameCallInto(call("SDKPlatform", "LoginOut", null));
        awaitAnswer("SDKPlatform", "LoginOut", outs, 5000);
        loginRequest();
        ((CheckBox) view("checkbox_agreement")).setChecked(true);
        click("btn_login_platform");
        awaitPage("TAG_PAGE_LOGIN_PT");
        // The page shows the saved e-mail, and an 8-character placeholder the same length as
        // secret12 instead of the password itself.
        assertEquals("pt@example.com", ((TextView) view("email")).getText().toString());
        String shown = ((TextView) view("pwd")).getText().toString();
        assertEquals(8, shown.length());
        assertFalse(shown.equals("secret12"));
        had = logins();
        // Tapping login with the placeholder untouched still logs in as the same account.
        click("login_btn");
        awaitLogin(had, account);
    }

    @Test
    public void registerWithAnEmailCode() throws Exception {
        loginRequest();
        ((CheckBox) view("checkbox_agreement")).setChecked(true);
        click("btn_login_platform");
        awaitPage("TAG_PAGE_LOGIN_PT");
        click("to_regist");
        awaitPage("TAG_PAGE_REGISTER");

        String email = "new@example.com";
        // With no e-mail the code request is refused locally.
        click("send_email_code");
        assertToast("tips_email_empty");
        type("email", email);
        click("send_email_code");
        // The server keeps the last code per "email:" plus the code type and the address; its
        // appearance shows the request went out.
        waitFor(() -> server.accounts.lastCode("email:" + EmailCodeType.REGISTER.getType(), email) != null, 5000);
        // The button counts down from 60 while it is disabled.
        waitFor(() -> !view("send_email_code").isEnabled()
                && ((TextView) view("send_email_code")).getText().toString().matches(".*\\b(60|59)\\b.*"), 5000);

        type("pwd", "secret12");
        type("code_edit", "12a");
        // This page's agreement box is unticked, so the agreement tip comes before any code check.
        click("regist_btn");
        assertToast("login_tips_agreement");
        ((CheckBox) view("checkbox_agreement")).setChecked(true);
        click("regist_btn");
        // 12a fails the local code format check, so no request is sent.
        assertToast("tips_code_mismatch");
        String code = server.accounts.lastCode("email:" + EmailCodeType.REGISTER.getType(), email);
        // A six-digit code that is never the stored one: 000001 when the real one is 000000, else
        // 000000; the server rejects it.
        type("code_edit", code.equals("000000") ? "000001" : "000000");
        click("regist_btn");
        waitFor(() -> "Wrong or expired verification code".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // A new account with an e-mail needs no bind prompt: straight into the game.
        int had = logins();
        type("code_edit", code);
        click("regist_btn");
        // The new account is found by its e-mail and must be the one named in the answer.
        awaitLogin(had, server.accounts.byEmail(email));
    }

    @Test
    public void findPasswordThenResetItWithTheToken() throws Exception {
        AccountStore.Account account = ptAccount("lost@example.com", "oldpass1");
        loginRequest();
        ((CheckBox) view("checkbox_agreement")).setChecked(true);
        click("btn_login_platform");
        awaitPage("TAG_PAGE_LOGIN_PT");
        // The e-mail typed on the login page is carried into the find-password page.
        type("email", account.email);
        click("to_find_pwd");
        awaitPage("TAG_PAGE_FINDPWD");
        assertEquals(account.email, ((TextView) view("email")).getText().toString());

        click("send_email_code");
        // The code is stored under the FINDPWD type, separate from registration codes.
        waitFor(() -> server.accounts.lastCode("email:" + EmailCodeType.FINDPWD.getType(), account.email) != null, 5000);
        String code = server.accounts.lastCode("email:" + EmailCodeType.FINDPWD.getType(), account.email);
        type("code_edit", code.equals("000000") ? "000001" : "000000");
        // A wrong code toasts the server's message and stays on this page.
        click("resetPwdCode");
        waitFor(() -> "Wrong or expired verification code".equals(ShadowToast.getTextOfLatestToast()), 5000);
        type("code_edit", code);
        click("resetPwdCode");
        // The right code opens the reset page.
        awaitPage("TAG_PAGE_RESETPWD");

        type("pwd", "newpass1");
        type("pwd1", "newpass2");
        // Passwords that differ give a tip and clear the confirm field.
        click("reset_pwd");
        assertToast("tips_pwd_inconformity");
        assertEquals("", ((TextView) view("pwd1")).getText().toString());
        type("pwd", "newpass1");
        type("pwd1", "newpass1");
        click("reset_pwd");
        // A reset that succeeds returns to the e-mail login page.
        awaitPage("TAG_PAGE_LOGIN_PT");

        int had = logins();
        type("pwd", "newpass1");
        click("login_btn");
        // The new password logs in as the same account.
        awaitLogin(had, account);
    }

    @Test
    public void quickLoginCountsDownCopiesTheIdAndFallsBackHome() throws Exception {
        // Turns on the SDK's log so the MgLog lines that events() counts are written.
        DebugUtils.getInstance().enableLog(true);
        loginRequest();
        ((CheckBox) view("checkbox_agreement")).setChecked(true);
        click("btn_login_guest");
        awaitPage("TAG_PAGE_ALERTBIND");
        int had = logins();
        click("skip_btn");
        // The new guest's uid is taken from the answer, since no account exists beforehand to look
        // up.
        String uid = awaitLogin(had, null).getString("uid");
        // The new guest's first login: the guest_login and registration events, once each.
        assertEquals(1, events("guest_login"));
        assertEquals(1, events("registration"));
        int outs = answers("SDKPlatform", "LoginOut").size();

        // The game logs in again (no logout): the saved token opens quick login.
        loginRequest();
        // A second login with no logout between starts at quick login.
        assertEquals("TAG_PAGE_LOGIN_QUICK", page());
        assertTrue(((TextView) view("showID")).getText().toString().contains(uid));
        // Tapping the shown ID copies the uid to the clipboard.
        click("showID");
        ClipboardManager clip = (ClipboardManager) ui.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, clip.getPrimaryClip().getItemAt(0).getText().toString());
        // "to login home" stops the countdown and undoes the saved login: the game gets LoginOut.
        click("to_login_home");
        awaitPage("TAG_PAGE_LOGIN_HOME");
        // outs++ waits for the answer at the old count and then raises it, so outs includes this
        // LoginOut for the check after the auto login.
        awaitAnswer("SDKPlatform", "LoginOut", outs++, 5000);
        // Back on home fails the login and the game asks again; the reopened page is quick login
        // once more.
        ui.onBackPressed();
        openNext();
        assertEquals("TAG_PAGE_LOGIN_QUICK", page());

        // Counts down from 3 and logs in by itself, with no bind prompt.
        waitFor(() -> ((TextView) view("quickTips")).getText().toString().contains("3"), 3000);
        had = logins();
        AccountStore.Account guest = server.accounts.byUid(uid);
        // The countdown ends in a login as the same guest without any tap.
        awaitLogin(had, guest);
        // The auto login sends no further LoginOut.
        assertEquals(outs, answers("SDKPlatform", "LoginOut").size());
        // A later login of the same account is no registration.
        assertEquals(1, events("guest_login"));
        assertEquals(1, events("registration"));

        // A token the server no longer knows: the message, the saved token is cleared, home.
        guest.platformToken = "expired";
        // The guest's token was changed on the server, so the saved one is no longer known there.
        loginRequest();
        assertEquals("TAG_PAGE_LOGIN_QUICK", page());
        // Quick login tries the saved token, the server refuses it, and the page falls back to
        // home.
        waitFor(() -> "TAG_PAGE_LOGIN_HOME".equals(page()), 10000);
        assertEquals("Login expired, please log in again", ShadowToast.getTextOfLatestToast());
        ui.onBackPressed();
        // After that failure the reopened page is home, as the saved token was cleared.
        openNext();
        assertEquals("TAG_PAGE_LOGIN_HOME", page());
    }
}
