/*
 * Exposes three plugin calls to the web layer: probe reports availability and a capability string,
 * saveImageToAlbum stores decoded image bytes as a MediaStore image, and shareFile writes a
 * payload into the cache and opens the system chooser. On devices below Android Q, saving first
 * goes through a storage permission request and resumes in storagePermissionCallback. Sharing
 * allows one outstanding chooser at a time, tracked by pendingShareDir, which shareResult clears.
 * load removes share directories left behind by an earlier process.
 */
package ai.lorlatro.voice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Writes received screen images to the public gallery, sends received files to the share sheet,
 * and reports `probe → {available, version}`.
 */
@CapacitorPlugin(
    name = "NativeMediaSave",
    permissions = {
        @Permission(
            alias = NativeMediaSavePlugin.STORAGE,
            strings = {"android.permission.WRITE_EXTERNAL_STORAGE"}
        )
    }
)
public class NativeMediaSavePlugin extends Plugin {
    static final String STORAGE = "storage";
    // Returned by probe as version, so callers can tell which call set this plugin supports.
    static final String CAPABILITY = "v2";
    static final String SHARE_DIR = "yaah-share";

    // Non-null only while a chooser is in flight; shareFile rejects with busy meanwhile, and it is
    // reset in shareResult or when the chooser fails to launch.
    private File pendingShareDir;

    @Override
    public void load() {
        // A share directory could still exist if the process died while chooser was open. Clear it
        // on next launch; ordinary chooser results are resolved by shareResult below.
        deleteRecursively(new File(getContext().getCacheDir(), SHARE_DIR));
    }

    @PluginMethod
    public void probe(PluginCall call) {
        JSObject out = new JSObject();
        out.put("available", true);
        out.put("version", CAPABILITY);
        call.resolve(out);
    }

    @PluginMethod
    public void saveImageToAlbum(PluginCall call) {
        byte[] data = decode(call.getString("dataBase64"));
        if (data == null) {
            call.reject("no_image_bytes");
            return;
        }
        // The storage permission is only checked below Android Q; from Q on, the image goes into
        // Pictures/YAAH without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            && getPermissionState(STORAGE) != PermissionState.GRANTED) {
            // The call is handed to storagePermissionCallback, which decodes dataBase64 again from
            // the same call rather than reusing data.
            requestPermissionForAlias(STORAGE, call, "storagePermissionCallback");
            return;
        }
        writeImage(call, data);
    }

    @PermissionCallback
    private void storagePermissionCallback(PluginCall call) {
        if (getPermissionState(STORAGE) != PermissionState.GRANTED) {
            call.reject("permission_denied");
            return;
        }
        byte[] data = decode(call.getString("dataBase64"));
        if (data == null) {
            call.reject("no_image_bytes");
            return;
        }
        writeImage(call, data);
    }

    private void writeImage(PluginCall call, byte[] data) {
        // Unknown or non-image types become image/jpeg, and a missing extension falls back to jpg;
        // for example image/png yields YAAH_<millis>.png.
        String mime = imageMime(call.getString("mime"));
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        String displayName = "YAAH_" + System.currentTimeMillis()
            + "." + (extension == null ? "jpg" : extension);

        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/YAAH");
            // The row stays hidden while pending; the update after the write clears the flag once
            // the stream is closed.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException("insert returned null");
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IllegalStateException("no output stream");
                out.write(data);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
            }
        } catch (Exception failure) {
            // A null insert, a missing stream, a write error or a failed update all end in
            // save_failed; uri is null only when nothing was inserted.
            if (uri != null) {
                // Do not leave a pending row behind.
                try { resolver.delete(uri, null, null); } catch (Exception ignored) { }
            }
            call.reject("save_failed");
            return;
        }

        JSObject out = new JSObject();
        out.put("saved", true);
        call.resolve(out);
    }

    @PluginMethod
    public void shareFile(PluginCall call) {
        String name = call.getString("name", "");
        String mime = call.getString("mime", "");
        byte[] data = decode(call.getString("dataBase64"));
        // Reject missing or oversized payloads before anything is written.
        if (data == null) {
            call.reject("no_bytes");
            return;
        }
        // The size limit is checked on the decoded byte count, not on the base64 length.
        if (!AttachmentPolicy.acceptsBytes(data.length)) {
            call.reject("too_large");
            return;
        }
        String extension = AttachmentPolicy.fileExtension(
            name,
            "",
            mime,
            value -> MimeTypeMap.getSingleton().getExtensionFromMimeType(value)
        );
        if (extension == null) {
            call.reject("no_extension");
            return;
        }
        // This check comes after validation, so a malformed payload still gets its specific error
        // while a share is open.
        if (pendingShareDir != null) {
            call.reject("busy");
            return;
        }

        // A fresh token directory per share keeps same-named files apart and lets failure cleanup
        // remove just this share.
        String token = UUID.randomUUID().toString();
        File cacheRoot = new File(getContext().getCacheDir(), SHARE_DIR);
        File shareDir = new File(cacheRoot, token);
        File shared = new File(shareDir, AttachmentPolicy.shareFileName(name, extension, token));
        try {
            if (!shareDir.mkdirs()) throw new IllegalStateException("mkdirs");
            try (FileOutputStream out = new FileOutputStream(shared)) {
                out.write(data);
            }
        } catch (Exception failure) {
            deleteRecursively(shareDir);
            call.reject("write_failed");
            return;
        }

        // getUriForFile looks up the FileProvider registered under this authority and turns the
        // cache path into a content URI.
        String authority = getContext().getPackageName() + ".fileprovider";
        Uri uri = FileProvider.getUriForFile(getContext(), authority, shared);
        String resolvedMime = resolvedMime(mime, extension);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(resolvedMime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, null);
        // The read grant is set on both the send intent and the chooser so the chosen target can
        // open the content URI.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Set before launching, so the catch below can undo it when presentation fails.
        pendingShareDir = shareDir;
        try {
            startActivityForResult(call, chooser, "shareResult");
        } catch (Exception failure) {
            pendingShareDir = null;
            deleteRecursively(shareDir);
            call.reject("cannot_present");
        }
    }

    @ActivityCallback
    private void shareResult(PluginCall call, ActivityResult result) {
        pendingShareDir = null;
        // pendingShareDir is cleared even when no saved call remains to resolve.
        if (call == null) return;
        JSObject out = new JSObject();
        // Only RESULT_OK counts as completed; activity is always an empty string.
        out.put("completed", result != null && result.getResultCode() == android.app.Activity.RESULT_OK);
        out.put("activity", "");
        call.resolve(out);
    }

    static byte[] decode(String value) {
        // Null, empty, invalid base64 and input decoding to zero bytes all return null, which
        // callers turn into a rejection.
        if (value == null || value.isEmpty()) return null;
        try {
            byte[] decoded = Base64.decode(value, Base64.DEFAULT);
            return decoded.length == 0 ? null : decoded;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    static String imageMime(String value) {
        // Values are trimmed and lowercased before the prefix check: " Image/PNG " gives
        // image/png, while text/plain gives image/jpeg.
        String mime = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return mime.startsWith("image/") ? mime : "image/jpeg";
    }

    static String resolvedMime(String value, String extension) {
        String mime = value == null ? "" : value.trim();
        // An explicit type other than application/octet-stream is kept as given; otherwise it is
        // inferred from the extension, so an empty type with pdf gives application/pdf.
        if (!mime.isEmpty() && !mime.equals("application/octet-stream")) return mime;
        String inferred = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return inferred == null ? "application/octet-stream" : inferred;
    }

    // Children are removed first because a directory must be empty before File.delete can remove
    // it; delete results are ignored.
    static void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }
}
