/*
 * Walks the app from its manifest launcher to a guest login and a role report, printing each step
 * with a >>> prefix. follow keeps starting the activities the app asks for until one of the wanted
 * class appears, and click waits for a tagged SDK page before clicking a view on it; both go
 * through GameLaunch.waitFor. The static field next carries the latest started activity between
 * rounds of follow's wait loop. The server started at the top is stopped in finally, so a failed
 * step does not leave the port bound.
 */
package com.dravirel.mrzj;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;

import com.prinoren.core.common.util.ResourceUtil;
import com.prinoren.ui.SdkUiActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServer;

/**
 * The README's start example (not a test: the plain test run leaves it out). Starts the SDK
 * server stand-in, launches the manifest's launcher intent under Robolectric (the host), follows
 * the app to the game activity, and plays the engine's part: the game's JSON calls into
 * UnityPlayerActivity. The Unity stand-in prints every UnitySendMessage the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Static so that the lambda in follow can reassign it; it is reset at the start of each
     * follow.
     */
    private static Activity next;

    private static void say(String text) {
        System.out.println(">>> " + text);
    }

    /** Starts the activities the app asks for until one of the class shows. */
    private static <T extends Activity> T follow(Class<T> cls) {
        next = null;
        GameLaunch.waitFor(() -> {
            // Once an activity of the wanted class has started, no more intents are taken;
            // activities of other classes replace next and are left running.
            if (!cls.isInstance(next)) {
                Activity a = GameLaunch.startNext();
                if (a != null) {
                    say("the app started " + a.getClass().getName());
                    next = a;
                }
            }
            return cls.isInstance(next);
        }, 30000);
        return cls.cast(next);
    }

    /** Clicks a view of the SDK page on top. */
    private static void click(SdkUiActivity ui, String tag, String view) {
        // Waits until the top fragment has the tag, since the page may still be switching after
        // the last click.
        GameLaunch.waitFor(() -> ui.getCurFragment() != null && tag.equals(ui.getCurFragment().getTag()), 10000);
        say("page " + tag + ": click " + view);
        // requireView throws if the fragment has no view, and an id name missing from the page
        // makes findViewById return null, so performClick throws.
        ui.getCurFragment().requireView().findViewById(ResourceUtil.findViewIdByName(view)).performClick();
        GameLaunch.idle();
    }

    @Test
    public void start() throws Exception {
        SdkServer server = new SdkServer();
        server.start(SdkServer.DEFAULT_PORT);
        // Bugly's uploads go to the loopback server stand-in.
        com.tencent.bugly.crashreport.CrashReport.setServerUrl("http://127.0.0.1:" + SdkServer.DEFAULT_PORT + "/rqd/async");
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The launcher is found through the manifest, as the system would find it, instead of
            // being named.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
            say("application " + app.getClass().getName() + ", launcher " + info.activityInfo.name);
            Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup();
            UnityPlayerActivity game = follow(UnityPlayerActivity.class);

            say("splash, then SDK init (the first-run agreement is accepted as a user would)");
            GameLaunch.waitFor(() -> {
                Activity agreement = GameLaunch.startNext();
                if (agreement != null) {
                    say("the app started " + agreement.getClass().getName() + ": accept the agreement");
                    agreement.findViewById(ResourceUtil.findViewIdByName("agreement_accept")).performClick();
                    GameLaunch.idle();
                }
                GameLaunch.agreeChannelPrivacy();
                return GameLaunch.initStep() >= 1;
            }, 30000);
            say("SDK init success reached SDKDelegate (initStep " + GameLaunch.initStep() + ")");

            say("game: " + GameLaunch.call("SDKPlatform", "LoginRequest", null));
            // The login request makes the app start the SDK's login UI, which follow picks up.
            game.GameCallInto(GameLaunch.call("SDKPlatform", "LoginRequest", null));
            SdkUiActivity ui = follow(SdkUiActivity.class);
            GameLaunch.waitFor(() -> ui.getCurFragment() != null, 10000);
            // The agreement checkbox on the first page shown is ticked before the guest button is
            // clicked.
            CheckBox agree = ui.getCurFragment().requireView().findViewById(ResourceUtil.findViewIdByName("checkbox_agreement"));
            agree.setChecked(true);
            click(ui, "TAG_PAGE_LOGIN_HOME", "btn_login_guest");
            click(ui, "TAG_PAGE_ALERTBIND", "skip_btn");
            // Guest login and then skipping the bind prompt finish the login; the game's answer
            // arrives as the first LoginRequest value.
            say("the game got LoginRequest " + GameLaunch.awaitAnswer("SDKPlatform", "LoginRequest", 0, 15000));

            // Type 103 is one of the role report types that reach the server's reports (see
            // EventsTest.roleReportsReachServer).
            String role = "\"type\":\"103\",\"user_id\":\"0\",\"real_server\":\"1\",\"server_name\":\"S1\",\"role_id\":\"r1\","
                    + "\"role_name\":\"Hero\",\"role_level\":10,\"vip\":0,\"power\":1200,\"reg_time\":1700000000";
            say("game: " + GameLaunch.call("SDKPlatform", "SubmitExtendData", role));
            game.GameCallInto(GameLaunch.call("SDKPlatform", "SubmitExtendData", role));
            // Waits until the report is on the server before the int calls are made.
            GameLaunch.waitFor(() -> !server.reports.isEmpty(), 10000);
            for (String func : new String[]{"6kwUserCenter", "6kwVipCenter", "6kwShare"}) {
                String call = GameLaunch.call("SDKPlatform", func, null);
                // Each call returns an int synchronously, printed as the game would read it.
                say("game: CallIntFunc " + call + " = " + game.CallIntFunc(call));
            }

            say("everything the game received (UnitySendMessage):");
            // Prints every message in send order, including those from launch, since nothing here
            // clears the list.
            for (UnityPlayer.Message m : UnityPlayer.getSentMessages()) {
                System.out.println("    " + m);
            }
        } finally {
            server.stop();
        }
    }
}
