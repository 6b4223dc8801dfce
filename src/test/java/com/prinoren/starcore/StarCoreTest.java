/*
 * Runs the channel's privacy dialog, init, login, role reports and logout against SdkServer. Its
 * QgRoutes keep the channel backend's state: inits keyed by product code, plus accounts with their
 * tokens. privacyDialog is polled through waitFor; each pass clears a first-run agreement page and
 * searches the latest showing dialog for a PrivaceDialogLayout. The agreeing test follows the
 * policy link and back before agreeing, then checks init, login, three reports and logout. The
 * refusing test checks that the game closes with no init recorded.
 */
package com.prinoren.starcore;

import static com.dravirel.mrzj.GameLaunch.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.dravirel.mrzj.UnityPlayerActivity;
import com.fenrotec.QGManager;
import com.fenrotec.entity.QGRoleInfo;
import com.fenrotec.manager.QGPayManager;
import com.fenrotec.view.PrivaceDialogLayout;
import com.prinoren.core.common.constant.PlatformDef;
import com.prinoren.core.common.util.ResourceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.QgRoutes;
import server.SdkServer;

/**
 * The StarCore channel in the running app: its privacy dialog and init (data_presenter
 * StarCorePresenter), the STARCORE login the server's loginBox asks for, role reports and logout.
 */
// Name order: the refusal runs first, while the game shell has not seen an init success (static state).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class StarCoreTest {
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        // Every test starts a fresh server on the same port, and tearDown stops it to free that
        // port.
        server.start(SdkServer.DEFAULT_PORT);
        // The SDK keeps the first test's config (its init runs once per process): set it for both.
        server.config.loginBox = "STARCORE";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Accepts the first-run agreement when it shows; returns the channel's privacy dialog once it shows. */
    private static PrivaceDialogLayout privacyDialog() {
        // startNext gives null while no page is waiting, and a page without agreement_accept is
        // started but nothing on it is clicked.
        Activity page = startNext();
        if (page != null) {
            View accept = page.findViewById(ResourceUtil.findViewIdByName("agreement_accept"));
            if (accept != null) accept.performClick();
            idle();
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog is searched. A null result tells waitFor to keep waiting, whether
        // no dialog is up or the latest one is of another kind.
        return d != null && d.isShowing() ? find(d.getWindow().getDecorView(), PrivaceDialogLayout.class) : null;
    }

    private static void report(UnityPlayerActivity game, String type, int level) {
        // Every report names role r1 on S1 with VIP 3 and power 999; only the type and the level
        // change. After idle, the pay manager's role info must hold the level as text, so level 12
        // gives the string 12.
        game.GameCallInto(call("SDKPlatform", "SubmitExtendData", "\"type\":\"" + type + "\",\"role_id\":\"r1\","
                + "\"role_name\":\"Hero\",\"server_name\":\"S1\",\"role_level\":" + level + ",\"vip\":3,\"power\":999"));
        idle();
        QGRoleInfo role = QGPayManager.getInstance().getRoleInfo();
        assertEquals(String.valueOf(level), role.getRoleLevel());
        assertEquals("r1", role.getRoleId());
        assertEquals("S1", role.getServerName());
    }

    @Test
    public void privacyAgreedInitsChannelAndStarCoreLoginReachesGame() throws Exception {
        // The game is launched without init, because the channel's init waits on its privacy
        // dialog.
        UnityPlayerActivity game = launch().get();
        PrivaceDialogLayout[] privacy = new PrivaceDialogLayout[1];
        // A one-slot array lets the lambda pass the found layout out to the test.
        waitFor(() -> (privacy[0] = privacyDialog()) != null, 15000);
        // The dialog is kept to check later that it stays up while the link and Back are used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Agree", privacy[0].getRightButton().getText().toString());
        assertEquals("Disagree", privacy[0].getLeftButton().getText().toString());

        // The policy link shows the policy with a Back button; Back shows the notice again.
        TextView notice = (TextView) ((android.view.ViewGroup) privacy[0].getChildAt(1)).getChildAt(0);
        ClickableSpan[] links = ((Spanned) notice.getText()).getSpans(0, notice.length(), ClickableSpan.class);
        // The first ClickableSpan is the policy link. Its onClick is called directly, since a
        // performClick on the TextView carries no touch position.
        links[0].onClick(notice);
        assertEquals("Back", privacy[0].getRightButton().getText().toString());
        assertEquals(View.GONE, privacy[0].getLeftButton().getVisibility());
        privacy[0].getRightButton().performClick();
        assertEquals("Agree", privacy[0].getRightButton().getText().toString());
        assertEquals(View.VISIBLE, privacy[0].getLeftButton().getVisibility());
        assertTrue(dialog.isShowing());
        // Nothing is initialised while the dialog waits for an answer.
        assertEquals(0, initStep());

        // Agree: the channel inits with the product code and the SDK's init success reaches the game shell.
        privacy[0].getRightButton().performClick();
        assertFalse(dialog.isShowing());
        // privacyDialog runs on every pass only to accept a first-run agreement page if one comes,
        // and its result is ignored.
        waitFor(() -> { privacyDialog(); return initStep() >= 1; }, 15000);
        // The backend records inits by product code, and the key is the game's own
        // starcore_product_code string.
        assertTrue(QgRoutes.state(server).inits.containsKey(game.getString(com.dravirel.android.mrzj.R.string.starcore_product_code)));

        // loginBox STARCORE: login home logs in through the channel, confirmed by its backend.
        game.GameCallInto(call("SDKPlatform", "LoginRequest", null));
        idle();
        // No button is tapped here, because starting the login page is enough for this loginBox to
        // log in through the channel.
        startNext();
        JSONObject answer = new JSONObject(awaitAnswer("SDKPlatform", "LoginRequest", 0, 10000));
        // The channel's current uid and token must match a session its backend holds.
        assertTrue(QgRoutes.isLoggedIn(server, QGManager.getUID(), QGManager.getLoginToken()));
        // The server's account for the channel's platform id and that uid supplies the uid the
        // game received.
        assertEquals(server.accounts.byThirdId(PlatformDef.STARCORE.getPlatformId(), QGManager.getUID()).platformUId, answer.getString("uid"));

        // Role reports (create role, enter server, update) reach the channel.
        report(game, "102", 1);
        report(game, "103", 5);
        report(game, "104", 12);
        // VIP and power come from the numbers in the reports and are kept as text.
        assertEquals("3", QGPayManager.getInstance().getRoleInfo().getVipLevel());
        assertEquals("999", QGPayManager.getInstance().getRoleInfo().getRolePower());

        // The game logs out: the channel login ends at its backend and the game hears of it.
        String uid = QGManager.getUID();
        game.GameCallInto(call("SDKPlatform", "LoginOut", null));
        awaitAnswer("SDKPlatform", "LoginOut", 0, 5000);
        // A null token on the backend account shows the channel session was ended there.
        waitFor(() -> QgRoutes.state(server).account(uid).token == null, 5000);
    }

    /**
     * Its name begins with c, before the other test's p, and that is what keeps it first.
     */
    @Test
    public void channelPrivacyRefusedClosesGameWithoutInit() {
        UnityPlayerActivity game = launch().get();
        PrivaceDialogLayout[] privacy = new PrivaceDialogLayout[1];
        waitFor(() -> (privacy[0] = privacyDialog()) != null, 15000);
        // The left button is Disagree, as the other test checks.
        privacy[0].getLeftButton().performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(game.isFinishing());
        // No product code was recorded at the backend, so init never ran.
        assertTrue(QgRoutes.state(server).inits.isEmpty());
    }
}
