/*
 * Tests YXYSaveImage.save by posting the page's bridge message and reading back the MediaStore
 * images table. A PNG data URL is stored byte for byte, data in another format is stored as JPEG,
 * and empty data is rejected with code BAD and no row. The plugin's answer arrives as JavaScript
 * evaluated on the WebView, found by its callback id.
 */
package vip.xiaomo.youxianyuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SaveImagePluginTest {
    /**
     * Both the queries and the byte reads go through this collection on the primary external
     * volume.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    /**
     * Used as the body of the data URL and, decoded, as the bytes expected on disk.
     */
    private static final String PNG_1X1 =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    @Test
    public void pngDataUrlIsSavedAsItIs() throws Exception {
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        String js = save(a, "data:image/png;base64," + PNG_1X1);
        // The answer is checked by substrings of its JSON, not parsed.
        assertTrue(js, js.contains("\"success\":true") && js.contains("\"data\":{\"ok\":true}"));
        try (Cursor c = onlyImage(a)) {
            assertEquals("image/png", string(c, MediaStore.Images.Media.MIME_TYPE));
            assertEquals("Pictures/有仙缘", string(c, MediaStore.Images.Media.RELATIVE_PATH));
            assertTrue(string(c, MediaStore.Images.Media.DISPLAY_NAME).endsWith(".png"));
            // 0 means the entry was published after writing, not left pending.
            assertEquals("0", string(c, MediaStore.Images.Media.IS_PENDING));
            assertArrayEquals(Base64.decode(PNG_1X1, Base64.DEFAULT), bytes(a.getContentResolver(), c));
        }
    }

    @Test
    public void otherFormatIsReencodedToJpeg() throws Exception {
        ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        // ImageIO writes a 4 by 4 BMP on the JVM, a format the plugin does not keep.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "bmp", bmp);
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Plain Base64 without a data: prefix; NO_WRAP keeps it on one line.
        String js = save(a, Base64.encodeToString(bmp.toByteArray(), Base64.NO_WRAP));
        assertTrue(js, js.contains("\"ok\":true"));
        try (Cursor c = onlyImage(a)) {
            assertEquals("image/jpeg", string(c, MediaStore.Images.Media.MIME_TYPE));
            assertTrue(string(c, MediaStore.Images.Media.DISPLAY_NAME).endsWith(".jpg"));
            byte[] saved = bytes(a.getContentResolver(), c);
            // Every JPEG starts with the bytes FF D8; the mask turns the signed bytes into 0 to
            // 255.
            assertTrue((saved[0] & 0xff) == 0xff && (saved[1] & 0xff) == 0xd8);
        }
    }

    @Test
    public void emptyDataRejectsBad() throws Exception {
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        String js = save(a, "");
        assertTrue(js, js.contains("\"success\":false") && js.contains("\"code\":\"BAD\""));
        try (Cursor c = a.getContentResolver().query(IMAGES, null, null, null, null)) {
            // A rejected call must not leave even an empty row.
            assertEquals(0, c.getCount());
        }
    }

    /** Posts YXYSaveImage.save({data}) as the page does and returns the answer evaluated on the WebView. */
    private static String save(MainActivity a, String data) throws Exception {
        WebView web = a.getBridge().getWebView();
        JSObject msg = new JSObject();
        // awaitJs matches the answer by this id.
        msg.put("callbackId", "cb42");
        msg.put("pluginId", "YXYSaveImage");
        msg.put("methodName", "save");
        msg.put("options", new JSObject().put("data", data));
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        return TestSupport.awaitJs(web, "cb42");
    }

    private static Cursor onlyImage(MainActivity a) {
        Cursor c = a.getContentResolver().query(IMAGES, null, null, null, null);
        // Exactly one row, which would also catch a duplicate insert; the caller closes the
        // cursor.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static byte[] bytes(ContentResolver cr, Cursor c) throws Exception {
        // The row's _ID appended to the collection gives the content URI of the file.
        long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        try (InputStream in = cr.openInputStream(ContentUris.withAppendedId(IMAGES, id))) {
            return in.readAllBytes();
        }
    }
}
