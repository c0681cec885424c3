// Stand-in for GalleryFinal (photo picker library): picks photos with the system's gallery and camera
// (from the activity in front, through a headless fragment), copies them into the cache folder, crops
// them locally when asked, and hands back the file paths. A cancelled pick calls nothing back.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.finalteam.galleryfinal.model.PhotoInfo;

public class GalleryFinal {
    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }

    private static CoreConfig core;
    private static Activity front;
    private static Request pending;

    private static class Request {
        int code;
        FunctionConfig config;
        Intent intent;
        Uri cameraOut;
        OnHanlderResultCallback callback;
    }

    public static void init(CoreConfig config) {
        core = config;
        ((Application) config.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { front = a; }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { if (front == a) front = null; }
        });
    }

    public static void openGallerySingle(int requestCode, OnHanlderResultCallback callback) {
        openGalleryMuti(requestCode, new FunctionConfig(), callback);
    }

    public static void openGalleryMuti(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.maxSize > 1);
        start(requestCode, config, intent, null, callback);
    }

    public static void openCamera(int requestCode, OnHanlderResultCallback callback) {
        openCamera(requestCode, new FunctionConfig(), callback);
    }

    public static void openCamera(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri out = null;
        try {
            out = core == null ? null : core.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } catch (Exception e) {
            // no shared image store: the camera's thumbnail is used
        }
        if (out != null) intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        start(requestCode, config, intent, out, callback);
    }

    /**
     * Crops at once, with no screen for the user, so the callback runs before this method returns;
     * GalleryFinal's openCrop instead starts its own editing activity and reports when that
     * closes.
     */
    public static void openCrop(int requestCode, FunctionConfig config, String photoPath, OnHanlderResultCallback callback) {
        if (core == null) {
            callback.onHanlderFailure(requestCode, "GalleryFinal is not initialised");
            return;
        }
        String cropped = crop(photoPath, config);
        if (cropped == null) {
            callback.onHanlderFailure(requestCode, "the photo can't be read");
        } else {
            List<PhotoInfo> list = new ArrayList<PhotoInfo>();
            list.add(new PhotoInfo(cropped));
            callback.onHanlderSuccess(requestCode, list);
        }
    }

    private static void start(int code, FunctionConfig config, Intent intent, Uri cameraOut, OnHanlderResultCallback callback) {
        if (core == null || front == null) {
            callback.onHanlderFailure(code, core == null ? "GalleryFinal is not initialised" : "no activity to pick from");
            return;
        }
        Request r = new Request();
        r.code = code;
        r.config = config;
        r.intent = intent;
        r.cameraOut = cameraOut;
        r.callback = callback;
        pending = r;
        front.getFragmentManager().beginTransaction().add(new PickFragment(), "GalleryFinal").commitAllowingStateLoss();
    }

    /** Starts the system picker or camera for the pending request and takes its result. */
    public static class PickFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null && pending != null) startActivityForResult(pending.intent, 1);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            Request r = pending;
            pending = null;
            if (r == null || resultCode != Activity.RESULT_OK) return;
            List<String> paths = new ArrayList<String>();
            if (r.cameraOut != null) {
                paths.add(copy(r.cameraOut));
            } else if (data != null && data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount() && i < r.config.maxSize; i++) paths.add(copy(clip.getItemAt(i).getUri()));
            } else if (data != null && data.getData() != null) {
                paths.add(copy(data.getData()));
            } else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                paths.add(save((Bitmap) data.getExtras().get("data")));
            }
            if (paths.isEmpty() || paths.contains(null)) {
                r.callback.onHanlderFailure(r.code, "the photo can't be read");
                return;
            }
            if (r.config.enableCrop && paths.size() == 1) {
                openCrop(r.code, r.config, paths.get(0), r.callback);
                return;
            }
            List<PhotoInfo> list = new ArrayList<PhotoInfo>();
            for (String p : paths) list.add(new PhotoInfo(p));
            r.callback.onHanlderSuccess(r.code, list);
        }
    }

    private static File newFile() {
        return new File(core.context.getCacheDir(), "gallery_" + System.nanoTime() + ".jpg");
    }

    private static String copy(Uri uri) {
        File f = newFile();
        try {
            InputStream in = core.context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(f);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } finally {
                in.close();
                out.close();
            }
            return f.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    private static String save(Bitmap bitmap) {
        File f = newFile();
        try {
            OutputStream out = new FileOutputStream(f);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return f.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /** Cuts the centre of the photo to the crop's shape and scales it to the crop's size. */
    private static String crop(String path, FunctionConfig config) {
        Bitmap src = path == null ? null : BitmapFactory.decodeFile(path);
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        float aspect = config.cropSquare ? 1f
                : config.cropWidth > 0 && config.cropHeight > 0 ? (float) config.cropWidth / config.cropHeight : (float) w / h;
        int cw = Math.min(w, Math.round(h * aspect)), ch = Math.min(h, Math.round(cw / aspect));
        int outW = config.cropWidth > 0 ? config.cropWidth : cw;
        int outH = config.cropSquare ? outW : config.cropHeight > 0 ? config.cropHeight : ch;
        Bitmap cut = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
        return save(Bitmap.createScaledBitmap(cut, outW, outH, true));
    }
}
