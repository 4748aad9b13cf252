/*
 * Capacitor plugin YXYSaveImage that takes a base64 image from JavaScript and writes it under DIR
 * in the public Pictures folder. save checks the storage permission below Android 10, and
 * storageBack resumes the call after the dialog. work runs the rest on its own thread: decode
 * strips any data-URL prefix, kind sniffs the format, and the bytes are validated or re-encoded.
 * saveQ or saveOld then writes the file. Each path ends in a resolve or in a reject with code BAD,
 * DENIED, SPACE or FAIL.
 */
package vip.xiaomo.youxianyuan;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * base64 图片落相册：JPEG/PNG/GIF 原样保留，其它格式解码后转 JPEG；文件名带毫秒不覆盖，返回 {ok:true}，失败 reject。
 *
 * 解码校验先于落盘，避免把无效内容写进相册。Android 10+（API 29）走 MediaStore（公有目录 Pictures）；
 * Android 9 及以下先动态申请 WRITE_EXTERNAL_STORAGE。
 */
@CapacitorPlugin(name = "YXYSaveImage", permissions = @Permission(alias = "storage", strings = {Manifest.permission.WRITE_EXTERNAL_STORAGE}))
public class SaveImagePlugin extends Plugin {

    // Used both as the album subfolder and as the file name prefix.
    private static final String DIR = "有仙缘";

    @PluginMethod
    public void save(PluginCall call) {
        // From API 29 a MediaStore insert needs no storage permission, so the check applies only
        // below Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState("storage") != PermissionState.GRANTED) {
            // The call is parked and storageBack is invoked by name once the user answers.
            requestPermissionForAlias("storage", call, "storageBack");
        } else {
            work(call);
        }
    }

    @PermissionCallback
    private void storageBack(PluginCall call) {
        // Reads the permission state again rather than relying on the dialog result, and a denial
        // rejects with DENIED.
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            work(call);
        } else {
            call.reject("未获得相册权限", "DENIED");
        }
    }

    private void work(PluginCall call) {
        // Decoding, compressing and disk writes run on this worker thread, which also resolves or
        // rejects the call.
        new Thread(() -> {
            try {
                // A missing data option becomes an empty string, which decode turns into null and
                // so BAD.
                byte[] raw = decode(call.getString("data", ""));
                if (raw == null) {
                    call.reject("图片格式不支持", "BAD");
                    return;
                }
                String ext = kind(raw);
                byte[] out = raw;
                if (ext == null) {
                    // 其它格式（如 WebP）解码后统一转 JPEG 95 再落盘：一处解码兼得"内容有效"校验
                    Bitmap bm = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                    if (bm == null) {
                        call.reject("图片格式不支持", "BAD");
                        return;
                    }
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 95, bo);
                    // The bitmap is recycled right after compressing because only the JPEG bytes
                    // are needed from here on.
                    bm.recycle();
                    out = bo.toByteArray();
                    ext = "jpg";
                } else {
                    // 直存 JPEG/PNG/GIF：inJustDecodeBounds 只读尺寸不解码像素，作内容有效性校验
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
                    // Bytes that pass the header check but have no readable size give a width or
                    // height of 0 or -1 and are rejected.
                    if (o.outWidth <= 0 || o.outHeight <= 0) {
                        call.reject("图片格式不支持", "BAD");
                        return;
                    }
                }
                // The millisecond stamp keeps two saves in the same second apart. Example: a PNG
                // saved at 09:05:03.042 is named DIR_<date>_090503_042.png.
                String name = DIR + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + ext;
                // Any extension other than png or gif, including re-encoded output, is labelled
                // image/jpeg.
                String mime = ext.equals("png") ? "image/png" : (ext.equals("gif") ? "image/gif" : "image/jpeg");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveQ(out, name, mime);
                } else {
                    saveOld(out, name, mime);
                }
                JSObject r = new JSObject();
                r.put("ok", true);
                call.resolve(r);
            } catch (IOException e) {
                // valueOf turns a null message into the text "null", which then maps to FAIL.
                String m = String.valueOf(e.getMessage());
                // Lack of space is recognised only from the message text, by the errno name or the
                // phrase.
                if (m.contains("ENOSPC") || m.toLowerCase(Locale.US).contains("no space")) {
                    call.reject("存储空间不足", "SPACE");
                } else {
                    call.reject("保存失败", "FAIL");
                }
            } catch (SecurityException e) {
                call.reject("未获得相册权限", "DENIED");
            } catch (Throwable e) {
                call.reject("保存失败", "FAIL");
            }
        }, "yxy-save-image").start();
    }

    // base64 → bytes（允许带 data:image/xxx;base64, 前缀）
    private static byte[] decode(String s) {
        if (s == null || s.isEmpty()) return null;
        int c = s.indexOf("base64,");
        // Everything after the first "base64," is kept (7 is that marker's length), so a data-URL
        // prefix is dropped and a bare string is used whole.
        String b64 = c >= 0 ? s.substring(c + 7) : s;
        try {
            byte[] b = Base64.decode(b64, Base64.DEFAULT);
            // Malformed base64 throws IllegalArgumentException and, like empty output, yields null
            // so work rejects with BAD.
            return b.length > 0 ? b : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // 魔数判型：JPEG(FF D8) / PNG(89 50 4E 47) / GIF("GIF") 三者原样保留；其余返回 null → work()
    // 解码后统一转 JPEG 95
    private static String kind(byte[] b) {
        // The length minimums make sure the indexed header bytes exist, and masking with 0xff
        // compares the signed bytes as unsigned values.
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "jpg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 0x50 && b[2] == 0x4e && b[3] == 0x47) return "png";
        if (b.length > 6 && b[0] == 0x47 && b[1] == 0x49 && b[2] == 0x46) return "gif";
        return null;
    }

    private void saveQ(byte[] data, String name, String mime) throws IOException {
        ContentResolver cr = getContext().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, mime);
        v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + DIR);
        // IS_PENDING keeps the entry hidden from other apps until the update at the end clears it.
        v.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = cr.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
        // A null insert result becomes an IOException so work reports FAIL.
        if (uri == null) throw new IOException("insert");
        try (OutputStream os = cr.openOutputStream(uri)) {
            if (os == null) throw new IOException("open");   // try() 自动 close
            os.write(data);
        } catch (IOException | RuntimeException e) {
            // After a failed write the half-made row is deleted before rethrowing, so no empty
            // pending entry is left.
            try { cr.delete(uri, null, null); } catch (Exception ignored) {}
            throw e;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.Images.Media.IS_PENDING, 0);
        // Only after a complete write does the image become visible in the gallery.
        cr.update(uri, done, null, null);
    }

    private void saveOld(byte[] data, String name, String mime) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), DIR);
        // mkdirs is tried only when the folder is missing. If it fails, the IOException makes work
        // reject with FAIL.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("mkdirs");
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(data);   // try() 自动 close；失败时删掉残缺文件再外抛
        } catch (IOException e) {
            f.delete();
            throw e;
        }
        // The scan registers the file in the media database so it appears in the gallery. Its
        // completion is not awaited before the call resolves.
        MediaScannerConnection.scanFile(getContext(), new String[]{f.getAbsolutePath()}, new String[]{mime}, null);
    }
}
