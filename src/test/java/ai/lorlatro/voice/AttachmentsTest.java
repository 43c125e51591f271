package ai.lorlatro.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

/** pickAttachments: the sheet's routes, the picked content read, capped and returned. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    private AppHost host;

    /**
     * The four labels go as the options of every pickAttachments call.
     */
    private static JSONObject labels() throws Exception {
        return new JSONObject().put("photosLabel", "Photos").put("cameraLabel", "Camera")
            .put("filesLabel", "Files").put("cancelLabel", "Cancel");
    }

    /** Opens the sheet and picks the route at index, as the user taps it. */
    private String pick(int route) throws Exception {
        String id = host.call("NativeChatInteraction", "pickAttachments", labels());
        // The sheet must be showing before the latest alert dialog is read. The second await lets
        // the chosen route open its activity or prompt before the caller answers it.
        host.await(id, 1000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(route);
        host.await(id, 1000);
        return id;
    }

    /**
     * The declared size equals the real byte count here. The huge item below declares a size past
     * the cap over a one-byte body.
     */
    private static AppHost.Documents.Item document(String name, String mime, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new AppHost.Documents.Item(name, mime, bytes, bytes.length);
    }

    @Test
    public void pickedFilesAreReadNamedAndReturnedAsBase64() throws Exception {
        host = AppHost.startWithStandIns();
        String id = pick(1);
        Intent open = host.answerActivity(Activity.RESULT_OK, AppHost.picked(
            document("notes.txt", "text/plain", "hello"), document("", "application/pdf", "%PDF")));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        JSONObject data = host.answer(id, 5000).getJSONObject("data");
        JSONArray attachments = data.getJSONArray("attachments");
        assertEquals(2, attachments.length());
        assertEquals("notes.txt", attachments.getJSONObject(0).getString("name"));
        assertEquals("text/plain", attachments.getJSONObject(0).getString("mime"));
        assertEquals("hello", new String(Base64.decode(attachments.getJSONObject(0).getString("dataBase64"), 0), StandardCharsets.UTF_8));
        assertEquals("attachment", attachments.getJSONObject(1).getString("name"));
        assertEquals(0, data.getInt("tooLarge"));
    }

    @Test
    public void oversizedPicksAreCountedOrRejectTheBatchAndOnePickerAtATime() throws Exception {
        host = AppHost.startWithStandIns();
        AppHost.Documents.Item huge = new AppHost.Documents.Item("big.mov", "video/mp4", new byte[1],
            NativeChatPolicy.ATTACHMENT_MAX_BYTES + 1L);
        String photos = pick(0);
        // While the photos picker is still open, a second call is answered at once with an error,
        // and the first call stays open.
        JSONObject second = host.answer(host.call("NativeChatInteraction", "pickAttachments", labels()), 5000);
        assertEquals("Attachment picker already open", second.getJSONObject("error").getString("message"));
        Intent open = host.answerActivity(Activity.RESULT_OK, AppHost.picked(huge, document("a.png", "image/png", "png")));
        assertEquals(MediaStore.ACTION_PICK_IMAGES, open.getAction());
        JSONObject data = host.answer(photos, 5000).getJSONObject("data");
        // The oversized item is counted in tooLarge and dropped. The png, second in the batch, is
        // named photo-2.png by position on the photos route, not by its own name.
        assertEquals(1, data.getInt("tooLarge"));
        assertEquals("photo-2.png", data.getJSONArray("attachments").getJSONObject(0).getString("name"));

        String files = pick(1);
        // On the files route, one oversized item fails the whole call instead of being counted.
        host.answerActivity(Activity.RESULT_OK, AppHost.picked(document("a.txt", "text/plain", "a"), huge));
        JSONObject rejected = host.answer(files, 5000);
        assertFalse(rejected.getBoolean("success"));
        assertEquals(NativeChatPolicy.TOO_LARGE_MESSAGE, rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void theCameraRouteNeedsThePermissionAndACameraApp() throws Exception {
        host = AppHost.startWithStandIns();
        AppHost.installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
        String denied = pick(1);
        // Denying the camera permission ends the call with an empty attachment list, not an error.
        host.answerPermissions(false);
        assertEquals(0, host.answer(denied, 5000).getJSONObject("data").getJSONArray("attachments").length());

        String id = pick(1);
        // The open permission prompt counts as waiting on the user.
        assertTrue(host.waitsOnUser());

        host.answerPermissions(true);

        host.await(id, 1000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.answerActivity(Activity.RESULT_OK, null).getAction());
        JSONObject photo = host.answer(id, 5000).getJSONObject("data").getJSONArray("attachments").getJSONObject(0);
        assertEquals("photo.jpg", photo.getString("name"));
        assertEquals("image/jpeg", photo.getString("mime"));
        assertArrayEquals(AppHost.PICTURE, Base64.decode(photo.getString("dataBase64"), 0));
    }
}
