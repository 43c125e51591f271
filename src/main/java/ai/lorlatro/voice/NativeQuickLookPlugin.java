package ai.lorlatro.voice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * In-app attachment preview via the platform viewer.
 *
 * <p>The bytes are written to a private, wiped-at-startup directory in the
 * app's own cache, exposed through the app's FileProvider, and opened with
 * FLAG_GRANT_READ_URI_PERMISSION so the chosen viewer can read it. The
 * directory is deleted once the viewer returns, and again at the next app
 * start for crash residue.
 */
@CapacitorPlugin(name = "NativeQuickLook")
public class NativeQuickLookPlugin extends Plugin {

    /**
     * Version string that probe reports to the web layer as "version".
     */
    static final String CAPABILITY = "v1";

    /**
     * Cache subdirectory holding one UUID-named folder per preview; load wipes the whole tree.
     */
    static final String ROOT_DIR = "yaah-quicklook";

    /** Live per-item directory awaiting its viewer's result, if any. */
    private File itemDir;

    @Override
    public void load() {
        // Runs before any preview can start, so the wipe never deletes a folder a live viewer is
        // reading.
        NativeMediaSavePlugin.deleteRecursively(new File(getContext().getCacheDir(), ROOT_DIR));
    }

    @PluginMethod
    public void probe(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", true);
        result.put("version", CAPABILITY);
        call.resolve(result);
    }

    @PluginMethod
    public void preview(PluginCall call) {
        String name = call.getString("name", "");
        String mime = call.getString("mime", "");
        String urlPath = call.getString("urlPath", "");
        byte[] bytes = NativeMediaSavePlugin.decode(call.getString("dataBase64"));
        if (bytes == null) { call.reject("no_bytes"); return; }
        // Size is checked before any disk write, so a rejected payload never touches the cache.
        if (!AttachmentPolicy.acceptsBytes(bytes.length)) { call.reject("too_large"); return; }

        String ext = AttachmentPolicy.fileExtension(name, urlPath, mime,
            m -> MimeTypeMap.getSingleton().getExtensionFromMimeType(m));
        if (ext == null) { call.reject("no_extension"); return; }

        // One viewer at a time: a second preview while one is open would race
        // the previous item's cleanup.
        if (itemDir != null) { call.reject("busy"); return; }

        // A fresh random folder per item lets cleanup delete exactly this item and nothing of
        // another.
        String itemId = UUID.randomUUID().toString();
        File dir = new File(new File(getContext().getCacheDir(), ROOT_DIR), itemId);
        File file = new File(dir, AttachmentPolicy.storedFileName(itemId, ext));
        try {
            // mkdirs also returns false if the folder already exists; with a new UUID that is
            // treated as a failure.
            if (!dir.mkdirs()) throw new IllegalStateException("mkdirs");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        } catch (Exception e) {
            NativeMediaSavePlugin.deleteRecursively(dir);
            call.reject("write_failed");
            return;
        }

        // The authority must match the FileProvider declared under this package name plus
        // ".fileprovider".
        Uri uri = FileProvider.getUriForFile(getContext(),
            getContext().getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, NativeMediaSavePlugin.resolvedMime(mime, ext));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Availability is known before anything is shown; a missing viewer is
        // "unsupported", never a mislabeled "cannot open".
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            NativeMediaSavePlugin.deleteRecursively(dir);
            call.reject("unsupported");
            return;
        }

        // Set before launching so the busy check covers the whole viewer session; every failure
        // path below clears it again.
        itemDir = dir;
        try {
            startActivityForResult(call, intent, "previewResult");
        } catch (ActivityNotFoundException e) {
            itemDir = null;
            NativeMediaSavePlugin.deleteRecursively(dir);
            call.reject("unsupported");
        } catch (Exception e) {
            itemDir = null;
            NativeMediaSavePlugin.deleteRecursively(dir);
            call.reject("cannot_present");
        }
    }

    @ActivityCallback
    private void previewResult(PluginCall call, ActivityResult result) {
        // Whatever the viewer did with the temp file, it is only needed for
        // this viewer session.
        File dir = itemDir;
        itemDir = null;
        NativeMediaSavePlugin.deleteRecursively(dir);
        // The folder is deleted even when no call is left to answer.
        if (call == null) return;
        JSObject out = new JSObject();
        // Reported as shown whatever result code the viewer returned.
        out.put("shown", true);
        call.resolve(out);
    }
}
