/*
 * Calls the channel SDK's coin pay, media order sync and crash handler directly on a plain
 * Activity under a bare Application, with a channel backend served by SdkServer and read through
 * QgRoutes. setUp inits and logs in through QGManager, then gives the server-side account a pay
 * password of 1234 and 10 coins, and sets the role and the order that the pay flow reads from
 * QGPayManager's shared order info. await and run turn the SDK's callbacks into blocking checks,
 * giving asynchronous work up to 250 rounds of 20 ms. Each test then checks both what the activity
 * started and what reached the server's state.
 */
package com.fenrotec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.fenrotec.activity.QGPaySuccessActivity;
import com.fenrotec.activity.QGSdkCoinsPayActivity;
import com.fenrotec.callback.QGCallBack;
import com.fenrotec.entity.QGRoleInfo;
import com.fenrotec.manager.QGPayManager;
import com.fenrotec.utils.PDUtils;
import com.fenrotec.utils.QGCrashHandler;
import com.fenrotec.utils.SharedPreferencesUtils;
import com.fenrotec.utils.TTOaidUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import server.QgRoutes;
import server.SdkServer;

/**
 * The StarCore channel's utilities from their entry points (nothing in the app starts them): coin
 * pay, media order sync and crash reports, for a channel user logged in at the channel backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QgChannelTest {
    private SdkServer server;
    private Activity activity;
    private QgRoutes.Account account;

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of a 20 ms sleep plus a looper drain, about 5 s, then one more
        // assertion, so a timeout fails with the last value.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void run(java.util.function.Consumer<QGCallBack> call) throws InterruptedException {
        AtomicReference<String> r = new AtomicReference<>();
        call.accept(new QGCallBack() {
            public void onSuccess() { r.set("ok"); }
            public void onFailed(String msg) { r.set(msg); }
        });
        await(() -> r.get() != null);
        // Anything but success fails: onFailed's message is what assertEquals reports.
        assertEquals("ok", r.get());
    }

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.start(SdkServer.DEFAULT_PORT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        run(cb -> QGManager.init(activity, "00000000000000000000000000000000", cb));
        run(cb -> QGManager.login(activity, cb));
        // The account is looked up on the server by the uid that login produced, so the fields set
        // next belong to the logged-in user.
        account = QgRoutes.state(server).account(QGManager.getUID());
        account.setPayPassword("1234");
        account.coins = 10;
        QGRoleInfo role = new QGRoleInfo();
        role.setRoleId("r1");
        role.setServerName("S1");
        QGManager.setGameRoleInfo(activity, role);
        // Shared order info on the pay manager singleton; the later assertions show coinsPay
        // paying order G-1 for an amount of 6.
        QGPayManager.getInstance().getOrderInfo().setProductOrderId("G-1");
        QGPayManager.getInstance().getOrderInfo().setAmount("6");
        QGPayManager.getInstance().getOrderInfo().setOrderSubject("60 gems");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void coinPayAsksForExpiredPasswordAndPaysWithFreshOne() throws Exception {
        String uid = QGManager.getUID();
        // The stored value is the password and a millisecond time joined by &&; a time one day and
        // one second old makes coinsPay ask for the password again instead of paying.
        SharedPreferencesUtils.saveValueToXML(activity, "pay", uid, "1234&&" + (System.currentTimeMillis() - 24 * 3600_000L - 1000));
        PDUtils.coinsPay(activity, 173);
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, ask.requestCode);
        assertEquals(QGSdkCoinsPayActivity.class.getName(), ask.intent.getComponent().getClassName());
        // The ask places no order on the server.
        assertTrue(QgRoutes.state(server).orders.isEmpty());

        // The SDK's password page (a stand-in) keeps a fresh password; paying again places the order.
        SharedPreferencesUtils.saveValueToXML(activity, "pay", uid, "1234&&" + System.currentTimeMillis());
        PDUtils.coinsPay(activity, 173);
        // The order is placed asynchronously, so the test waits for the next result request to
        // appear.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult paid = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10009, paid.requestCode);
        assertEquals(QGPaySuccessActivity.class.getName(), paid.intent.getComponent().getClassName());
        // The paying activity finishes once the success page is started.
        assertTrue(activity.isFinishing());
        // 10 coins less the order amount of 6 leave 4.
        assertEquals(4.0, account.coins, 0.001);
        assertEquals("G-1", QgRoutes.state(server).orders.values().iterator().next().productOrderNo);
    }

    @Test
    public void mediaOrderSyncReportsPaidOrdersUnlessAllMediaIdsAreZero() throws Exception {
        SharedPreferencesUtils.saveValueToXML(activity, "pay", QGManager.getUID(), "1234&&" + System.currentTimeMillis());
        PDUtils.coinsPay(activity, 173);
        // A paid order is needed first; the server's record of it carries the mediaReported flag.
        await(() -> !QgRoutes.state(server).orders.isEmpty());
        QgRoutes.Order order = QgRoutes.state(server).orders.values().iterator().next();

        // The app's manifest meta-data, as a channel build that reports to no media sets it.
        android.os.Bundle meta = new android.os.Bundle();
        for (String key : new String[]{"tt_appid", "gdt_userActionSetId", "ks_appId"}) meta.putString(key, "0");
        // Replaces the meta-data in the package info the app reads, so later reads see this
        // bundle.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        TTOaidUtils.checkMediaOrder(activity);
        // A fixed wait and a drain, since no report is expected and there is nothing to poll for;
        // the flag must still be false afterwards.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(order.mediaReported);

        // The same bundle object stays installed, so one nonzero id is enough for the next sync to
        // report.
        meta.putString("tt_appid", "1234");
        TTOaidUtils.checkMediaOrder(activity);
        await(() -> order.mediaReported);
    }

    @Test
    public void crashIsReportedThenPassedToThePreviousHandler() throws Exception {
        // The default handler is replaced for the test and restored in finally, so later tests
        // keep the runner's handler.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        try {
            // Initialised after the test handler is set, so that handler is the previous one the
            // crash is passed on to.
            QGCrashHandler.getInstance().initCrashHandler(activity.getApplicationContext());
            Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
            crashing.start();
            // join waits for the thread to die, but the report and the hand-off may still be in
            // progress, so await follows.
            crashing.join();
            await(() -> passedOn.get() != null);
            assertEquals("boom", passedOn.get().getMessage());
            Map<String, String> report = QgRoutes.state(server).crashReports.get(0);
            assertEquals("boom", report.get("crashName"));
            assertEquals(QGManager.getUID(), report.get("uid"));
            // crashTarce is the report's key as it stands; its value starts with the exception's
            // toString.
            assertTrue(report.get("crashTarce").startsWith("java.lang.IllegalStateException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
