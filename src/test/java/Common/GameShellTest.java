/*
 * Robolectric tests that drive the game activity's bridge functions with JSON requests, then check
 * the Android side effects and the answers sent back. Each test starts a local SdkServer, launches
 * the activity through GameLaunch and clears the recorded Unity messages, so answers and
 * awaitAnswer see only what that test's calls send. Calls made with GameCallInto answer, if at
 * all, as messages; CallIntFunc, CallStringFunc and CallBoolFunc return their answer directly.
 * Shadows provide the device state: settings, display rotation, permissions, battery broadcasts,
 * telephony and started activities.
 */
package Common;

import static com.dravirel.mrzj.GameLaunch.answers;
import static com.dravirel.mrzj.GameLaunch.awaitAnswer;
import static com.dravirel.mrzj.GameLaunch.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Surface;

import com.tencent.bugly.crashreport.CrashReport;
import com.dravirel.mrzj.GameLaunch;
import com.dravirel.mrzj.PhotoView;
import com.dravirel.mrzj.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

import server.SdkServer;

/**
 * The game's system calls into the running game activity (UnityPlayerActivity on EngineActivity,
 * started as the app starts it), answered through EngineCallback to the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    private SdkServer server;
    /**
     * Kept so a test can drive the activity's lifecycle, as the battery test does.
     */
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity game;

    @Before
    public void setUp() throws Exception {
        // The server runs on its default port before the launch and stops after every test, so no
        // test sees another test's server.
        server = new SdkServer();
        server.start(SdkServer.DEFAULT_PORT);
        controller = GameLaunch.launch();
        game = controller.get();
        // The launch may already have sent messages; clearing them makes answer indexes start at 0
        // for the test's own calls.
        UnityPlayer.clearSentMessages();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void clipboardBrightnessAndOrientation() throws Exception {
        // The third argument of call is bare JSON members without braces, or null when the
        // function takes none.
        game.GameCallInto(call("SystemData", "Clipboard", "\"data\":\"copy me\""));
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // GetBright reads the system brightness setting, so writing 120 first makes 120 the
        // expected answer.
        Settings.System.putInt(game.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        assertEquals(120, game.CallIntFunc(call("SystemBright", "GetBright", null)));
        // SetBright takes the 0..255 scale and the window uses 0..1, so 51 / 255 = 0.2. The main
        // looper is idled before the window attribute is read.
        game.GameCallInto(call("SystemBright", "SetBright", "\"bright\":51"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.2f, game.getWindow().getAttributes().screenBrightness, 0.001f);

        assertEquals(3, game.CallIntFunc(call("SystemData", "OrientationChanged", null)));
        ShadowDisplay.getDefaultDisplay();
        // Each rotation is set on the display, and the orientation listener is fed a sensor angle
        // before the answer is read again. ROTATION_270 expects 4, and ROTATION_90 brings it back
        // to 3.
        shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        ((EngineActivity) game).mOrientationListener.onOrientationChanged(90);
        assertEquals(4, game.CallIntFunc(call("SystemData", "OrientationChanged", null)));
        shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ((EngineActivity) game).mOrientationListener.onOrientationChanged(270);
        assertEquals(3, game.CallIntFunc(call("SystemData", "OrientationChanged", null)));

        // No cutout on this screen: the maker's notch rule answers (OPPO's feature flag: 80 px).
        assertEquals(0, game.CallIntFunc(call("SystemData", "GetSafeTop", null)));
        org.robolectric.shadows.ShadowBuild.setManufacturer("OPPO");
        shadowOf(game.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertEquals(80, game.CallIntFunc(call("SystemData", "GetSafeTop", null)));
        // GetApkVersionCode expects the test build's version code of 1.
        assertEquals(1, game.CallIntFunc(call("SystemData", "GetApkVersionCode", null)));
        // This machine's own addresses: bit 1 for a non-loopback IPv4 one, bit 2 for IPv6.
        java.util.List<java.net.InetAddress> own = java.net.NetworkInterface.networkInterfaces()
                .flatMap(java.net.NetworkInterface::inetAddresses).filter(a -> !a.isLoopbackAddress())
                .collect(java.util.stream.Collectors.toList());
        // The answer depends on the machine running the tests, so the expected value is computed
        // rather than fixed. A host with non-loopback IPv4 and IPv6 addresses expects 1 + 2 = 3; a
        // host with IPv4 only expects 1.
        int expected = (own.stream().anyMatch(a -> a instanceof java.net.Inet4Address) ? 1 : 0)
                + (own.stream().anyMatch(a -> a instanceof java.net.Inet6Address) ? 2 : 0);
        assertEquals(expected, game.CallIntFunc(call("NetWorkSetting", "GetNetworkType", null)));
    }

    @Test
    public void submitExtendDataSetsTheCrashReportUserOnce() {
        // The CrashReport user ID is server_name and role_name joined by a comma. A second submit
        // with other values must leave the first ID in place.
        game.GameCallInto(call("SDKPlatform", "SubmitExtendData", "\"server_name\":\"S1\",\"role_name\":\"Hero\""));
        assertEquals("S1,Hero", CrashReport.getUserId());
        game.GameCallInto(call("SDKPlatform", "SubmitExtendData", "\"server_name\":\"S2\",\"role_name\":\"Mage\""));
        assertEquals("S1,Hero", CrashReport.getUserId());
    }

    @Test
    public void unknownAndMalformedCallsAnswerNothing() throws Exception {
        // Unknown modules and unparsable JSON fall back to each function's empty answer, 0, an
        // empty string or false, rather than throwing. "[]" is valid JSON but not an object.
        assertEquals(0, game.CallIntFunc(call("Nobody", "Nothing", null)));
        assertEquals(0, game.CallIntFunc("not json"));
        assertEquals("", game.CallStringFunc(call("Nobody", "Nothing", null)));
        assertEquals("", game.CallStringFunc("{"));
        assertFalse(game.CallBoolFunc(call("SDKBudly", "x", null)));
        assertFalse(game.CallBoolFunc("[]"));
        // A module given as a number and an unknown module must both add no message; counting
        // before and after checks this.
        int before = UnityPlayer.getSentMessages().size();
        game.GameCallInto("{\"module\":1}");
        game.GameCallInto(call("Nobody", "Nothing", null));
        assertEquals(before, UnityPlayer.getSentMessages().size());
    }

    @Test
    public void batteryIsReportedAndDestroyIsClean() throws Exception {
        // The state is sent sticky before Init, so it already exists when the module starts.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 37);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        game.GameCallInto(call("BatteryModule", "Init", null));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> values = answers("BatteryModule", "BatteryState");
        assertEquals(1, values.size());
        JSONObject state = new JSONObject(values.get(0));
        // The level is reported as a percentage: 37 of a scale of 50 gives 37 * 100 / 50 = 74.
        assertEquals(74, state.getInt("level"));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, state.getInt("status"));

        // Pausing, stopping and destroying after Init checks that teardown with the battery module
        // started throws nothing.
        controller.pause().stop().destroy();
    }

    @Test
    public void recordPermissionGrantedAndDenied() throws Exception {
        // Without the permission, no answer is sent at first; the activity asks for RECORD_AUDIO
        // and answers only once the result comes in.
        game.GameCallInto(call("SDKSystem", "RecordPermission", null));
        assertTrue(answers("SDKSystem", "RecordPermission").isEmpty());
        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // The denial is fed back with the activity's own request code, as the system would send
        // it, and the answer is "0".
        game.onRequestPermissionsResult(EngineActivity.REQUEST_RECORD_PERMISSION, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("0", answers("SDKSystem", "RecordPermission").get(0));

        // Once the permission is granted, a second call answers "1", which is read as the second
        // entry of answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        game.GameCallInto(call("SDKSystem", "RecordPermission", null));
        assertEquals("1", answers("SDKSystem", "RecordPermission").get(1));
    }

    @Test
    public void savePhoto() throws Exception {
        // A 4x4 red PNG in the cache directory is the picture to save.
        File png = new File(game.getCacheDir(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        game.GameCallInto(call("SDKSystem", "SavePhoto", "\"path\":\"" + png.getPath() + "\""));
        // The save answers later, so awaitAnswer waits for answer index 0, with 2000 as its
        // timeout.
        assertEquals("1", awaitAnswer("SDKSystem", "SavePhoto", 0, 2000));

        // A missing source file gets no answer at all, not a failure answer. Clearing first and
        // pausing 200 ms gives a late answer time to appear.
        UnityPlayer.clearSentMessages();
        game.GameCallInto(call("SDKSystem", "SavePhoto", "\"path\":\"/no/such.png\""));
        Thread.sleep(200);
        assertTrue(answers("SDKSystem", "SavePhoto").isEmpty());
    }

    @Test
    public void systemStrings() throws Exception {
        // GetIMEI answers an empty string until READ_PHONE_STATE is granted, then returns the
        // value set on the telephony shadow.
        assertEquals("", game.CallStringFunc(call("SDKSystem", "GetIMEI", null)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((android.telephony.TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setImei("490154203237518");
        assertEquals("490154203237518", game.CallStringFunc(call("SDKSystem", "GetIMEI", null)));

        String pkg = game.getPackageName();
        // Checked against the literal app ID rather than against pkg.
        assertEquals("com.dravirel.android.mrzj", game.CallStringFunc(call("SDKSystem", "GetPackageName", null)));
        // The OBB follows the expansion naming main.<version>.<package>.obb under
        // Android/obb/<package>; with version code 1, GetObbPath must return its full path.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        obbDir.mkdirs();
        File obb = new File(obbDir, "main.1." + pkg + ".obb");
        obb.createNewFile();
        assertEquals(obb.getPath(), game.CallStringFunc(call("SDKSystem", "GetObbPath", null)));

        JSONObject info = new JSONObject(game.CallStringFunc(call("SDKSystem", "GetPhoneInfo", null)));
        // GetPhoneInfo returns JSON, and only its model field is checked, against Build.MODEL.
        assertEquals(android.os.Build.MODEL, info.getString("model"));

        // An emulator image's build; the answer comes later, from another thread.
        org.robolectric.shadows.ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        // For this fingerprint, GetSimulatorType answers an empty string at once and sends "1"
        // later.
        assertEquals("", game.CallStringFunc(call("SDKSystem", "GetSimulatorType", null)));
        assertEquals("1", awaitAnswer("SDKSystem", "GetSimulatorType", 0, 2000));
    }

    @Test
    public void installAppGoesThroughTheFileProvider() throws Exception {
        // InstallApp takes the APK path in data and returns an empty string; the install goes out
        // as a started activity.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/update.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        assertEquals("", game.CallStringFunc(call("SDKSystem", "InstallApp", "\"data\":\"" + apk.getPath() + "\"")));
        Intent install = shadowOf(game).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data URI carries the file provider's authority, so the installer gets a content URI
        // rather than a raw file path.
        assertEquals("com.dravirel.android.mrzj.fileprovider.seltezo", install.getData().getAuthority());

        // getNextStartedActivity consumes the queue, so null here means the missing file started
        // nothing new.
        game.CallStringFunc(call("SDKSystem", "InstallApp", "\"data\":\"/no/such.apk\""));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void chatSpeakerConvertsWavToMp3() throws Exception {
        File wav = new File(game.getCacheDir(), "voice.wav");
        // The test does not create the voice subfolder before Convert runs.
        File mp3 = new File(game.getCacheDir(), "voice/voice.mp3");
        int rate = 16000, samples = rate; // one second of a 440 Hz tone, 16-bit mono
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
            // The WAV header is written by hand. DataOutputStream writes big-endian, and
            // reverseBytes turns each field into WAV's little-endian order. With 16000 samples of
            // 2 bytes each, the data chunk is 32000 bytes and the RIFF size is 36 + 32000 = 32036.
            // The byte rate is 16000 * 2 = 32000, block align 2, 16 bits, PCM format 1, one
            // channel.
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                // An amplitude of 8000 within the 16-bit range of 32767, for a 440 Hz sine sampled
                // at 16000.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
        game.GameCallInto(call("ChatSpeaker", "Convert",
                "\"wavPath\":\"" + wav.getPath() + "\",\"mp3Path\":\"" + mp3.getPath() + "\""));
        // More than 1000 bytes rules out an empty or header-only file for one second of sound.
        assertTrue(mp3.length() > 1000);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(mp3)) {
            in.read(head);
        }
        // An MPEG audio frame starts with 11 set sync bits.
        assertEquals(0xff, head[0] & 0xff);
        // Masking with 0xe0 keeps the top three bits of the second byte; together with the 0xff
        // first byte they make the 11 sync bits.
        assertEquals(0xe0, head[1] & 0xe0);
    }

    /** The game's PhonePhoto call; the PhotoView the game activity asked for, started as the system would. */
    private PhotoView phonePhoto(String func, File dir, String name) {
        game.GameCallInto(call("PhonePhoto", func, "\"imagePath\":\"" + dir.getPath() + "\",\"imageName\":\"" + name
                + "\",\"imageWidth\":64,\"imageHeight\":32"));
        // Sends the request with the target path, name and a 64 x 32 size, then drains started
        // activities until it finds the PhotoView one; an empty queue fails the test. setup()
        // takes the PhotoView through create, start and resume.
        Intent intent;
        do {
            intent = shadowOf(game).getNextStartedActivity();
            assertNotNull("no PhotoView started", intent);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(PhotoView.class.getName()));
        return Robolectric.buildActivity(PhotoView.class, intent).setup().get();
    }

    @Test
    public void phonePhotoSavesTheScaledPictureOrAnswersEmpty() throws Exception {
        // The test does not create the avatars folder.
        File dir = new File(game.getFilesDir(), "avatars");
        PhotoView photo = phonePhoto("OpenAlbum", dir, "me.png");
        ShadowActivity shadow = shadowOf(photo);
        // PhotoView opens the picker with ACTION_PICK for a result.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File source = new File(game.getCacheDir(), "album.png");
        // A 300 x 100 picture is returned as if it had been picked. It is saved at the requested
        // 64 x 32, so the source's 3:1 aspect ratio is not kept.
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        File saved = new File(dir, "me.png");
        // The only answer is the saved file's absolute path.
        assertEquals(List.of(saved.getAbsolutePath()), answers("PhonePhoto", "OpenAlbum"));
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(64, result.getWidth());
        assertEquals(32, result.getHeight());
        // PhotoView finishes itself after answering.
        assertTrue(photo.isFinishing());

        // The camera is asked to write through the app's file provider; the user cancels.
        photo = phonePhoto("TakeCamera", dir, "shot.jpg");
        shadow = shadowOf(photo);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera's output URI uses the same file provider authority as InstallApp.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dravirel.android.mrzj.fileprovider.seltezo", output.getAuthority());
        // A cancelled capture answers one empty string, leaves no file behind and still finishes
        // PhotoView.
        shadow.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(""), answers("PhonePhoto", "TakeCamera"));
        assertFalse(new File(dir, "shot.jpg").exists());
        assertTrue(photo.isFinishing());
    }
}
