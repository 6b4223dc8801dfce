/*
 * onCreate starts either the camera, which writes to a cache file shared through a FileProvider
 * URI, or the gallery picker. onActivityResult decodes what comes back, crops and scales it, saves
 * it and answers through finishWith. The state carried from request to result is type, cameraFile
 * and the intent extras. cameraFile is also put in the saved state, so a recreated activity can
 * still find the camera's file. A cancel, a missing app and a failed save all answer through
 * finishWith with "".
 */
package com.dravirel.mrzj;

import Common.EngineCallback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opened by the game's PhonePhoto call. Gets a picture from the camera (a "type" that names the
 * camera, e.g. "Camera" or "TakePhoto") or else from the gallery picker, crops it to the
 * imageWidth:imageHeight shape around its centre, scales it to imageWidth x imageHeight, saves it as
 * imagePath/imageName (JPEG for a .jpg/.jpeg name, PNG otherwise) and tells the game
 * EngineCallback.Do("PhonePhoto", type, saved path), or "" when nothing was saved.
 */
public class PhotoView extends Activity {
    private static final String TAG = "PhotoView";
    /**
     * Any value works, as long as onActivityResult checks the same one.
     */
    private static final int REQUEST_PICTURE = 1001;

    /**
     * Read from the launching intent and sent back as the func of the answer.
     */
    private String type;
    /**
     * Non-null only for a camera request; onActivityResult uses this to tell the two sources
     * apart.
     */
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra("type");
        if (savedInstanceState != null) {
            // Recreated while the camera or picker was open: its result is still to come.
            String path = savedInstanceState.getString("cameraFile");
            cameraFile = path == null ? null : new File(path);
            return;
        }
        Intent request;
        if (isCamera(type)) {
            // The camera app writes here through the URI grant (cache-path in seltezo_file_paths).
            cameraFile = new File(getCacheDir(), "photo_capture.jpg");
            // getUriForFile needs a provider registered under this authority, which is the package
            // name plus a fixed suffix.
            Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider.seltezo", cameraFile);
            request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            request.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // Without the write grant, the camera app can't write to the content URI.
            request.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            request = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            request.setType("image/*");
        }
        try {
            startActivityForResult(request, REQUEST_PICTURE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + request, e);
            // No camera or gallery app: the game gets "" at once instead of waiting.
            finishWith("");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            // Only the file's path is kept; type is read from the intent again on recreation.
            outState.putString("cameraFile", cameraFile.getPath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICTURE) {
            return;
        }
        // A cancel or failure answers "" without touching imagePath.
        if (resultCode != RESULT_OK) {
            finishWith("");
            return;
        }
        String saved = "";
        try {
            // With EXTRA_OUTPUT the camera may return no data, so its picture is read from
            // cameraFile. A picker result arrives as a content URI. Either decode gives null if
            // the bytes aren't an image.
            Bitmap picture = cameraFile != null ? BitmapFactory.decodeFile(cameraFile.getPath()) : decode(data);
            if (picture != null) {
                saved = save(scale(picture));
            } else {
                Log.e(TAG, "no picture in the result");
            }
        } catch (Exception e) {
            // Any failure in decoding, scaling or saving leaves saved as "", so the game still
            // gets an answer.
            Log.e(TAG, "saving the picture", e);
        }
        if (cameraFile != null) {
            // Deleted after success or failure, so the full-size photo doesn't stay in the cache.
            cameraFile.delete();
        }
        finishWith(saved);
    }

    private static boolean isCamera(String type) {
        String t = type == null ? "" : type.toLowerCase();
        // A null type counts as no match and opens the gallery.
        return t.contains("camera") || t.startsWith("take");
    }

    private Bitmap decode(Intent data) throws Exception {
        // A picker that returns no URI counts as no picture.
        if (data == null || data.getData() == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** A size that is not a positive number keeps the picture's own. */
    private Bitmap scale(Bitmap picture) {
        int width = toSize(getIntent().getStringExtra("imageWidth"), picture.getWidth());
        int height = toSize(getIntent().getStringExtra("imageHeight"), picture.getHeight());
        // The largest centred part of the picture with the target's shape.
        int cropWidth = picture.getWidth();
        // Starts from the full width and fits the target's ratio. A 1200x1000 picture with a
        // 200x100 target gives 1200*100/200 = 600 high, which fits. With an 800x1000 target the
        // height would be 1500 > 1000, so it becomes 1000 and the width 1000*800/1000 = 800. The
        // long keeps the product from overflowing.
        int cropHeight = (int) ((long) cropWidth * height / width);
        if (cropHeight > picture.getHeight()) {
            cropHeight = picture.getHeight();
            cropWidth = (int) ((long) cropHeight * width / height);
        }
        // At least 1 pixel, since createBitmap rejects zero sizes; a very wide target can round
        // the crop height down to 0.
        cropWidth = Math.max(cropWidth, 1);
        cropHeight = Math.max(cropHeight, 1);
        // Centred: integer halving puts an odd leftover pixel at the right or bottom.
        Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - cropWidth) / 2,
                (picture.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        // Filtered scaling to exactly the target size, which stretches nothing because the crop
        // already has the target's shape.
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    private static int toSize(String value, int fallback) {
        try {
            // A null extra makes trim throw NullPointerException, and non-digits throw
            // NumberFormatException. Both are RuntimeExceptions, so both fall back to the
            // picture's size.
            int size = Integer.parseInt(value.trim());
            return size > 0 ? size : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private String save(Bitmap bitmap) throws Exception {
        // A missing imagePath or imageName extra makes the File constructor throw
        // NullPointerException, which becomes an empty answer in onActivityResult.
        File dir = new File(getIntent().getStringExtra("imagePath"));
        // If the directory can't be made, FileOutputStream below throws instead.
        dir.mkdirs();
        File file = new File(dir, getIntent().getStringExtra("imageName"));
        String name = file.getName().toLowerCase();
        boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 only affects JPEG; PNG is lossless and ignores it.
            if (!bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out)) {
                throw new java.io.IOException("could not encode " + file);
            }
        }
        // This absolute path is what the game receives.
        return file.getAbsolutePath();
    }

    private void finishWith(String path) {
        // Sent before finish(), which only schedules the activity's end.
        EngineCallback.Do("PhonePhoto", type, path);
        finish();
    }
}
