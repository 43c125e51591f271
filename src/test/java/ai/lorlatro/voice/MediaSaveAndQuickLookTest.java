/*
 * Tests two plugins through AppHost. NativeMediaSave decodes base64 bytes and either saves them as
 * an image in the media store or shares them through a chooser. NativeQuickLook opens a viewer for
 * a file. Shared and previewed files are exposed under the app's FileProvider authority, and the
 * test reads them back through the content resolver to check their bytes. Activity launches are
 * answered by hand with host.answerActivity, and the plugin call only answers after that.
 */
package ai.lorlatro.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** NativeMediaSave (album and share) and NativeQuickLook (preview). */
@RunWith(RobolectricTestRunner.class)
public class MediaSaveAndQuickLookTest {
    private AppHost host;

    /**
     * Returns the answer as it comes, without asserting success, so that error answers can be
     * checked too.
     */
    private JSONObject call(String plugin, String method, JSONObject options) {
        return host.answer(host.call(plugin, method, options), 5000);
    }

    private static String b64(String text) {
        // NO_WRAP keeps line breaks out of the encoded text, so it fits a single-line dataBase64
        // field.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Asserts that the call failed and returns the error message, which for these plugins is a
     * short code such as no_bytes.
     */
    private String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private String read(Uri uri) throws Exception {
        // try-with-resources closes the stream, and readAllBytes reads the whole content at once.
        try (InputStream in = host.activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void anImageIsSavedToTheAlbum() throws Exception {
        host = AppHost.startWithStandIns();
        // probe reports the plugin version, which the test pins at v2.
        assertEquals("v2", call("NativeMediaSave", "probe", null).getJSONObject("data").getString("version"));
        JSONObject saved = call("NativeMediaSave", "saveImageToAlbum",
            new JSONObject().put("dataBase64", b64("png bytes")).put("mime", "image/png"));
        assertTrue(saved.toString(), saved.getJSONObject("data").getBoolean("saved"));
        // The first insert into the content resolver is the saved image row. Its display name is
        // digits after a fixed prefix, with the extension taken from the mime type.
        ContentValues row = shadowOf(host.activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("YAAH_\\d+\\.png"));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // An empty dataBase64 is rejected with no_image_bytes.
        assertEquals("no_image_bytes", error(call("NativeMediaSave", "saveImageToAlbum", new JSONObject().put("dataBase64", ""))));
    }

    @Test
    public void aFileIsSharedThroughTheChooser() throws Exception {
        host = AppHost.startWithStandIns();
        String id = host.call("NativeMediaSave", "shareFile", new JSONObject()
            .put("name", "report.pdf").put("mime", "application/pdf").put("dataBase64", b64("%PDF-1")));
        // While the chooser is open, the first share is still pending, so a second share fails
        // with busy.
        host.await(id, 2000);
        JSONObject busy = call("NativeMediaSave", "shareFile", new JSONObject()
            .put("name", "b.txt").put("dataBase64", b64("b")));
        assertEquals("busy", error(busy));
        // answerActivity completes the launched chooser and returns the intent that started it.
        // Its EXTRA_INTENT holds the send intent checked below.
        Intent chooser = host.answerActivity(Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("ai.lorlatro.voice.fileprovider", uri.getAuthority());
        // The shared file keeps the name it was given and holds the decoded bytes.
        assertTrue(uri.getPath().endsWith("/report.pdf"));
        assertEquals("%PDF-1", read(uri));
        // The first call only answers completed after the chooser result.
        assertTrue(host.answer(id, 5000).getJSONObject("data").getBoolean("completed"));
    }

    @Test
    public void shareRejectsWhatItCannotShare() throws Exception {
        host = AppHost.startWithStandIns();
        assertEquals("no_bytes", error(call("NativeMediaSave", "shareFile", new JSONObject().put("name", "a.txt"))));
        // A name without a dot, with a generic mime type, leaves no file extension, so the share
        // is refused with no_extension.
        assertEquals("no_extension", error(call("NativeMediaSave", "shareFile",
            new JSONObject().put("name", "notes").put("mime", "application/octet-stream").put("dataBase64", b64("x")))));
        // One byte over AttachmentPolicy.MAX_BYTES is enough to be refused as too_large.
        String tooLarge = Base64.encodeToString(new byte[AttachmentPolicy.MAX_BYTES + 1], Base64.NO_WRAP);
        assertEquals("too_large", error(call("NativeMediaSave", "shareFile",
            new JSONObject().put("name", "big.bin").put("dataBase64", tooLarge))));
    }

    @Test
    public void aPreviewOpensTheViewerAndItsFolderGoesAfter() throws Exception {
        host = AppHost.startWithStandIns();
        assertEquals("v1", call("NativeQuickLook", "probe", null).getJSONObject("data").getString("version"));
        JSONObject options = new JSONObject().put("name", "slides.pdf").put("mime", "application/pdf").put("dataBase64", b64("%PDF-2"));
        // No app handles ACTION_VIEW for the pdf yet, so preview answers unsupported.
        assertEquals("unsupported", error(call("NativeQuickLook", "preview", options)));

        // Once a viewer is installed, preview starts it for result and copies the file into the
        // yaah-quicklook folder under the cache directory.
        AppHost.installApp(Intent.ACTION_VIEW, "application/pdf");
        String id = host.call("NativeQuickLook", "preview", options);
        host.await(id, 2000);
        Intent view = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ai.lorlatro.voice.fileprovider", view.getData().getAuthority());
        assertEquals("%PDF-2", read(view.getData()));
        File folder = new File(host.activity.getCacheDir(), "yaah-quicklook");
        assertEquals(1, folder.list().length);
        // Even a cancelled result counts as shown, and the copied file is removed once the viewer
        // returns.
        host.answerActivity(Activity.RESULT_CANCELED, null);
        assertTrue(host.answer(id, 5000).getJSONObject("data").getBoolean("shown"));
        assertEquals(0, folder.list().length);
    }
}
