/*
 * Drives the game's analytics calls through UnityPlayerActivity's JSON entry points and checks
 * them against the event queue of the analytics instance that ShushuAnalytics holds. Each test
 * starts an SdkServer on the default port, launches the game through GameLaunch on a faked Wi-Fi
 * link, and stops the server afterwards. gameCalls sends a call and drains the main looper, so the
 * event queue and UnityPlayer's recorded messages can be read straight after. pushed filters those
 * messages down to GetTaDistinctId answers. restartGame clears the ShushuAnalytics singleton by
 * reflection while what the app stored stays, which is how the opt-out test spans several game
 * starts.
 */
package com.dravirel.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dravirel.mrzj.GameLaunch;
import com.dravirel.mrzj.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.SdkServer;

/**
 * The game's analytics calls (SDKPlatform TATrack / SubmitSpecialData, CallStringFunc
 * GetTaDistinctId) on the running game activity, over the ThinkingData stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShushuAnalyticsTest {
    private SdkServer server;
    private UnityPlayerActivity game;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test on the fixed port the app talks to; tearDown stops it so the
        // next test can bind the same port again.
        server = new SdkServer();
        server.start(SdkServer.DEFAULT_PORT);
        startGame();
    }

    /** Starts the game as the app does, on Wi-Fi at 10.0.0.5, so the login IP is the local one (no outside lookup). */
    private void startGame() throws Exception {
        game = GameLaunch.launch().get();
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is marked disconnected and Wi-Fi connected, so only the Wi-Fi link is up; the
        // login_ip assertion in trackLoginAndDistinctId expects the address set below.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // The address goes on the WifiInfo, and that info is then put back on the WifiManager
        // shadow, so later getConnectionInfo calls return 10.0.0.5.
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.5"));
        shadowOf(wifi).setConnectionInfo(info);
        // Messages sent during launch are dropped, so pushed() sees only what the test's own calls
        // produce.
        UnityPlayer.clearSentMessages();
    }

    /** A later start of the game in a new process: ShushuAnalytics' singleton is gone, what it stored stays. */
    private void restartGame() throws Exception {
        // The name must match ShushuAnalytics' static field; if it differs, getDeclaredField
        // throws and every test that restarts fails.
        java.lang.reflect.Field instance = ShushuAnalytics.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
        startGame();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void gameCalls(String json) {
        game.GameCallInto(json);
        // Runs what the call posted to the main looper, so results are in place when gameCalls
        // returns; work on other threads is not awaited here, which is why trackLoginAndDistinctId
        // polls with a sleep loop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the value of every GetTaDistinctId message sent to the game since the last clear,
     * in send order; messages for other modules or functions are skipped.
     */
    private List<String> pushed() throws Exception {
        List<String> values = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.getSentMessages()) {
            JSONObject json = new JSONObject(m.message);
            if (json.getString("module").equals("SDKPlatform") && json.getString("func").equals("GetTaDistinctId")) {
                values.add(json.getString("value"));
            }
        }
        return values;
    }

    private List<JSONObject> events() {
        // Reads the queue of whatever instance getInstance returns now, so after a restart it is
        // the new instance's queue.
        return ShushuAnalytics.getInstance().taInstance.getQueuedEvents();
    }

    private JSONObject lastEvent() {
        List<JSONObject> events = events();
        // Throws on an empty queue, so it is only called after at least one TATrack.
        return events.get(events.size() - 1);
    }

    @Test
    public void trackLoginAndDistinctId() throws Exception {
        // Keys other than module, func and event_name become the event's properties: level 5 here
        // gives {"level":5}.
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"TATrack\",\"event_name\":\"level_up\",\"level\":5}");
        JSONObject event = lastEvent();
        assertEquals("level_up", event.getString("#event_name"));
        assertEquals("{\"level\":5}", event.getJSONObject("properties").toString());

        // The account set here is carried by later events as #account_id.
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"SubmitSpecialData\",\"type\":\"set_ta_account\",\"value\":\"acc-7\"}");
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"TATrack\",\"event_name\":\"shop\"}");
        assertEquals("acc-7", lastEvent().getString("#account_id"));

        // CallStringFunc answers synchronously; the id must equal the analytics instance's
        // distinct id, and an unknown func gives the empty string.
        String id = game.CallStringFunc("{\"module\":\"SDKPlatform\",\"func\":\"GetTaDistinctId\"}");
        assertFalse(id.isEmpty());
        assertEquals(ShushuAnalytics.getInstance().taInstance.getDistinctId(), id);
        assertEquals("", game.CallStringFunc("{\"module\":\"SDKPlatform\",\"func\":\"Other\"}"));

        // The queue length is recorded so that only the events new_accname adds are checked.
        int before = events().size();
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"SubmitSpecialData\",\"type\":\"new_accname\",\"value\":\"1\",\"accname\":\"bob\"}");
        // Once per SDKDelegate listener (each game start in this process adds one).
        assertFalse(pushed().isEmpty());
        for (String value : pushed()) {
            assertEquals("{\"data\":\"" + id + "\"}", value);
        }
        // The two new events may be queued from another thread: this polls up to 300 times 10 ms,
        // about 3 s, and the set check below fails if they never came.
        for (int i = 0; i < 300 && events().size() < before + 2; i++) {
            Thread.sleep(10);
        }
        Set<String> names = new HashSet<>();
        // Each new event carries accname, an is_simulator flag and the Wi-Fi address set in
        // startGame.
        for (JSONObject e : events().subList(before, events().size())) {
            names.add(e.getString("#event_name"));
            JSONObject p = e.getJSONObject("properties");
            assertEquals("bob", p.getString("accname"));
            assertTrue(p.has("is_simulator"));
            assertEquals("10.0.0.5", p.getString("login_ip"));
        }
        assertEquals(Set.of("account_register", "account_login"), names);

        // After LoginOut, events no longer carry #account_id.
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"LoginOut\"}");
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"TATrack\",\"event_name\":\"after\"}");
        assertFalse(lastEvent().has("#account_id"));
    }

    @Test
    public void storedOptOutKeepsALaterStartFromStartingTheSdk() throws Exception {
        // no_ta_report with value 1 switches reporting off in this run, so the account set next is
        // not applied to the following event.
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"SubmitSpecialData\",\"type\":\"no_ta_report\",\"value\":\"1\"}");
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"SubmitSpecialData\",\"type\":\"set_ta_account\",\"value\":\"ignored\"}");
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"TATrack\",\"event_name\":\"e1\"}");
        assertFalse(lastEvent().has("#account_id"));

        // The next start with the opt-out stored leaves the SDK off, even once the game clears it.
        restartGame();
        // With the opt-out stored, the restarted game answers the distinct id query with an empty
        // string, and clearing the opt-out during this start neither pushes an id nor brings one
        // back.
        assertEquals("", game.CallStringFunc(DISTINCT_ID));
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"SubmitSpecialData\",\"type\":\"no_ta_report\",\"value\":\"0\"}");
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"SubmitSpecialData\",\"type\":\"new_accname\",\"value\":\"0\",\"accname\":\"bob\"}");
        assertTrue(pushed().isEmpty());
        assertEquals("", game.CallStringFunc(DISTINCT_ID));

        // The start after that reports again.
        restartGame();
        // The start after the cleared opt-out gives a distinct id again, and account ids are
        // applied once more.
        assertFalse(game.CallStringFunc(DISTINCT_ID).isEmpty());
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"SubmitSpecialData\",\"type\":\"set_ta_account\",\"value\":\"acc-9\"}");
        gameCalls("{\"module\":\"SDKPlatform\",\"func\":\"TATrack\",\"event_name\":\"e2\"}");
        assertEquals("acc-9", lastEvent().getString("#account_id"));
    }

    /**
     * The same JSON as the GetTaDistinctId call in trackLoginAndDistinctId.
     */
    private static final String DISTINCT_ID = "{\"module\":\"SDKPlatform\",\"func\":\"GetTaDistinctId\"}";
}
