package com.dravirel.mrzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** PhonePhoto: the picture comes back from the system's picker or camera as the system delivers it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoViewTest {
    @Before
    public void setUp() {
        UnityPlayer.clearSentMessages();
        GameLaunch.forgetFileProviderRoots();
    }

    private ActivityController<PhotoView> open(String type, File dir, String name) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("imagePath", dir.getPath());
        intent.putExtra("imageName", name);
        intent.putExtra("imageWidth", "64");
        intent.putExtra("imageHeight", "32");
        return Robolectric.buildActivity(PhotoView.class, intent).setup();
    }

    private static File picture(File file, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String lastAnswer() throws Exception {
        java.util.List<UnityPlayer.Message> sent = UnityPlayer.getSentMessages();
        JSONObject json = new JSONObject(sent.get(sent.size() - 1).message);
        assertEquals("PhonePhoto", json.getString("module"));
        return json.getString("func") + "=" + json.getString("value");
    }

    @Test
    public void albumPictureIsScaledAndSaved() throws Exception {
        ActivityController<PhotoView> c = open("OpenAlbum", new File(filesDir(), "avatars"), "me.png");
        ShadowActivity shadow = shadowOf(c.get());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        File source = picture(new File(c.get().getCacheDir(), "album.png"), 300, 100);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        File saved = new File(filesDir(), "avatars/me.png");
        assertEquals("OpenAlbum=" + saved.getAbsolutePath(), lastAnswer());
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(64, result.getWidth());
        assertEquals(32, result.getHeight());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void cameraPictureAndCancel() throws Exception {
        ActivityController<PhotoView> c = open("TakeCamera", filesDir(), "shot.jpg");
        ShadowActivity shadow = shadowOf(c.get());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dravirel.android.mrzj.fileprovider.seltezo", output.getAuthority());
        // The camera app writes the picture where it was told.
        picture(new File(c.get().getCacheDir(), "photo_capture.jpg"), 100, 100);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        File saved = new File(filesDir(), "shot.jpg");
        assertEquals("TakeCamera=" + saved.getAbsolutePath(), lastAnswer());
        assertEquals(32, BitmapFactory.decodeFile(saved.getPath()).getHeight());

        ActivityController<PhotoView> cancelled = open("OpenAlbum", filesDir(), "x.png");
        ShadowActivity s2 = shadowOf(cancelled.get());
        s2.receiveResult(s2.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("OpenAlbum=", lastAnswer());
    }

    private static File filesDir() {
        return org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
    }
}
