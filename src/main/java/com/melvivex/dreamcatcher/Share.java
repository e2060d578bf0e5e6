package com.melvivex.dreamcatcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Hands the finished picture on: to any app through a chooser ("share"), to Instagram ("in") or
 * VK ("vk") by package, or into the public Pictures folder ("save").
 */
public class Share {

    private final static String TAG = "Share";
    private final int REQUEST_VK = 301;
    private Activity activity;

    public Share(Activity activity) {
        this.activity = activity;
    }

    public void shareButtons(Bitmap picture, String how, String text) {
        if (how.equals("save")) {
            File file = writePng(picture, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "dreamcatcher_" + System.currentTimeMillis() + ".png");
            if (file != null)
                Toast.makeText(activity, file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            return;
        }
        File file = writePng(picture, activity.getExternalCacheDir(), "dreamcatcher.png");
        if (file == null) return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        send.putExtra(Intent.EXTRA_TEXT, text);
        if (how.equals("share")) {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
        } else if (how.equals("in")) {
            sendTo(send, "com.instagram.android", -1);
        } else if (how.equals("vk")) {
            sendTo(send, "com.vkontakte.android", REQUEST_VK);
        }
    }

    /**
     * The VK send is started for a result: 0 tells the caller that the result was Share's own.
     */
    public int activityResultVK(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_VK ? 0 : 1;
    }

    /**
     * Sends to one app; when it is missing, its store page opens, or the web page without a store.
     */
    private void sendTo(Intent send, String app, int requestCode) {
        send.setPackage(app);
        try {
            activity.startActivityForResult(send, requestCode);
        } catch (ActivityNotFoundException anfe) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + app)));
            }
        }
    }

    private File writePng(Bitmap picture, File dir, String name) {
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file;
        } catch (Exception e) {
            Log.e(TAG, "writePng: " + e);
            return null;
        }
    }
}
