/*
 * Lays a native chat bar, an account sheet and a compliance sheet over the Capacitor web view, and
 * offers the page a native attachment picker. configure parses the page's data into a policy state
 * on the main thread, applies it to the three surfaces, sets the allowed orientation, then lays
 * out and reports how much of the web view the bar and keyboard cover as a "bottomInset" action
 * event. pickAttachments chooses a photos, camera or files route, through a dialog when there is
 * more than one choice, and holds the call in pendingAttachmentCall so only one picker runs at a
 * time. Picked content is read with a byte cap on a single background thread, and the results are
 * resolved back on the main thread. Surface actions reach the page through emit, and account-sheet
 * actions may first pass a native confirmation.
 */
package ai.lorlatro.voice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera alias lets openRoute request camera permission at runtime and have the answer
 * delivered to cameraPermission.
 */
@CapacitorPlugin(
  name = "NativeChatInteraction",
  permissions = { @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }) }
)
public class NativeChatInteractionPlugin extends Plugin {

  private static final String TAG = "YaahChatBar";

  // Views are created once by installIfNeeded and are null before it runs, which is why relayout
  // and publishBottomInset check them first.
  private NativeChatBar chatBar;
  private NativeChatSurfaces.AccountSheet accountSheet;
  private NativeChatSurfaces.ComplianceSheet complianceSheet;
  private FrameLayout overlay;
  private NativeChatPolicy.State last;
  // Starts from Labels(null) so confirmThenEmit has labels before the first configure, and each
  // configure replaces them.
  private NativeChatPolicy.Labels labels = new NativeChatPolicy.Labels(null);
  // Null until the first applyOrientation, so the first configure always sets the orientation.
  private Boolean lastLandscape;
  // Keyboard height in pixels from the last relayout, which publishBottomInset uses to build the
  // keyboard box.
  private int imeInset;
  // Starts at -1 so that a first computed inset of 0 is still emitted.
  private int lastBottomInset = -1;

  // MARK: - Attachment picker state

  private PluginCall pendingAttachmentCall;
  // Route of the picker in flight, set by openRoute and read by pickResult to choose naming and
  // conversion.
  private String pendingRoute = "";
  // Target of the current capture; cameraResult takes it and clears it.
  private File cameraFile;
  // A single thread, so attachment reads run one at a time and off the main thread; it is shut
  // down in handleOnDestroy.
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());

  // The post defers the build until the main looper runs; configure also calls installIfNeeded, so
  // whichever runs first builds the overlay.
  @Override
  public void load() {
    // Build the overlay on the main thread.
    main.post(this::installIfNeeded);
  }

  @PluginMethod
  public void configure(PluginCall call) {
    // Everything below touches views and fields shared with the picker callbacks, so it all runs
    // on the main thread.
    main.post(() -> {
      Activity a = getActivity();
      if (a == null || a.isFinishing()) {
        call.reject("Native chat surface unavailable");
        return;
      }
      // Returns early once the overlay exists, which covers configure arriving before the post
      // from load has run.
      installIfNeeded();
      NativeChatPolicy.State st = NativeChatPolicy.parse(NativeChatJson.toMap(call.getData()));
      last = st;
      labels = st.labels;
      chatBar.apply(st);
      // Focus moves only when the flag is exactly true; a missing or false flag leaves focus
      // unchanged.
      if (Boolean.TRUE.equals(call.getBoolean("composerFocus"))) chatBar.focusComposer();
      // Both sheets get the same pads: the top clears the status bar and the bottom clears the bar
      // placement.
      int[] pads = sheetPads();
      accountSheet.apply(st, pads[0], pads[1]);
      complianceSheet.apply(st, pads[0], pads[1]);
      applyOrientation(a, st.allowLandscape);
      // Relayout runs before the publish so the reported inset reflects the placement just
      // applied.
      relayout();
      publishBottomInset();
      JSObject out = new JSObject();
      out.put("surface", NativeChatPolicy.surfaceReceipt(NativeChatPolicy.ANDROID_IMPLEMENTED));
      out.put("authFill", true);
      call.resolve(out);
    });
  }

  @PluginMethod
  public void pickAttachments(PluginCall call) {
    main.post(() -> {
      // One picker at a time: the call is stored below and released only by resolveAttachments or
      // failAttachments for that same call.
      if (pendingAttachmentCall != null) {
        call.reject("Attachment picker already open");
        return;
      }
      Activity a = getActivity();
      if (a == null || a.isFinishing()) {
        call.reject("Attachment picker cannot be presented now");
        return;
      }
      // Labels are trimmed, with null becoming empty, and sheetChoices uses them together with
      // hasCamera to decide which routes are offered.
      String photos = trim(call.getString("photosLabel", ""));
      String camera = trim(call.getString("cameraLabel", ""));
      String files = trim(call.getString("filesLabel", ""));
      String cancel = trim(call.getString("cancelLabel", ""));
      List<String> names = NativeChatPolicy.sheetChoices(photos, camera, files, cancel, hasCamera());
      pendingAttachmentCall = call;
      // With a single route the dialog is skipped and the route opens directly.
      if (names.size() == 1) {
        openRoute(call, names.get(0));
        return;
      }
      List<String> titles = new ArrayList<>();
      for (String n : names) {
        // Any name other than photos or camera is given the files label.
        titles.add("photos".equals(n) ? photos : ("camera".equals(n) ? camera : files));
      }
      // The dismiss listener also fires after an item is tapped, so this flag stops a chosen route
      // from being resolved as a cancelled pick; the array form lets the lambdas write to it.
      boolean[] chose = { false };
      AlertDialog dialog =
        new AlertDialog.Builder(a)
          .setItems(titles.toArray(new String[0]), (d, idx) -> {
            chose[0] = true;
            openRoute(call, names.get(idx));
          })
          .setNegativeButton(cancel, (d, idx) -> {})
          .create();
      dialog.setOnDismissListener(d -> {
        if (!chose[0]) resolveAttachments(call, new NativeChatPolicy.PickOutcome());
      });
      dialog.show();
    });
  }

  // Needs both a camera feature and an activity that handles image capture; any runtime error
  // counts as no camera.
  private boolean hasCamera() {
    try {
      PackageManager pm = getContext().getPackageManager();
      if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) return false;
      Intent probe = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      return probe.resolveActivity(pm) != null;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private void openRoute(PluginCall call, String route) {
    // Saved before any launch so pickResult can read it when the result arrives.
    pendingRoute = route;
    try {
      if ("camera".equals(route)) {
        // Without the grant, the permission request carries the call and cameraPermission
        // continues from there.
        if (getPermissionState("camera") != PermissionState.GRANTED) {
          requestPermissionForAlias("camera", call, "cameraPermission");
          return;
        }
        launchCamera(call);
        return;
      }
      Intent intent;
      if ("photos".equals(route)) {
        // API 33 and later use the system photo picker; older versions fall back to GET_CONTENT.
        if (Build.VERSION.SDK_INT >= 33) {
          intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
          // Capped at ATTACHMENT_MAX_COUNT to match the read loop, and kept within the platform's
          // own maximum, which this extra must not exceed.
          intent.putExtra(
            MediaStore.EXTRA_PICK_IMAGES_MAX,
            Math.min(NativeChatPolicy.ATTACHMENT_MAX_COUNT, MediaStore.getPickImagesMaxLimit())
          );
        } else {
          // The type is a wildcard and EXTRA_MIME_TYPES narrows the choice to images and videos.
          intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.setType("*/*");
          intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
          intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
      } else {
        // Any other route opens documents of any type, with multiple selection allowed.
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      }
      startActivityForResult(call, intent, "pickResult");
    } catch (RuntimeException e) {
      Log.w(TAG, "attachment route " + route + " failed: " + e);
      failAttachments(call, "Attachment picker cannot be presented now");
    }
  }

  @PermissionCallback
  private void cameraPermission(PluginCall call) {
    // A denied permission resolves as a cancelled pick with a default outcome rather than a
    // rejection.
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      launchCamera(call);
      return;
    }
    Log.w(TAG, "camera permission denied");
    resolveAttachments(call, new NativeChatPolicy.PickOutcome());
  }

  private void launchCamera(PluginCall call) {
    try {
      // Each capture gets a fresh random file in a cache subfolder; the URI comes from
      // FileProvider under the package name plus ".fileprovider" authority, and the grant flags
      // let the camera app write to it.
      File dir = new File(getContext().getCacheDir(), "yaah-camera");
      // A failed mkdirs throws into the catch below, so the call is rejected.
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("mkdirs");
      cameraFile = new File(dir, UUID.randomUUID() + ".jpg");
      Uri uri = FileProvider.getUriForFile(
        getContext(), getContext().getPackageName() + ".fileprovider", cameraFile);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      startActivityForResult(call, intent, "cameraResult");
    } catch (RuntimeException e) {
      Log.w(TAG, "camera launch failed: " + e);
      failAttachments(call, "Attachment picker cannot be presented now");
    }
  }

  @ActivityCallback
  private void cameraResult(PluginCall call, ActivityResult result) {
    // The field is taken and cleared first, so no later capture can reuse or delete this file.
    File file = cameraFile;
    cameraFile = null;
    if (call == null) return;
    // On cancel or a missing file, any leftover is deleted and the pick resolves with a default
    // outcome.
    if (result.getResultCode() != Activity.RESULT_OK || file == null || !file.isFile()) {
      if (file != null) file.delete();
      resolveAttachments(call, new NativeChatPolicy.PickOutcome());
      return;
    }
    // Read the capture off the main thread.
    io.execute(() -> {
      List<NativeChatPolicy.Picked> seeds = new ArrayList<>();
      try (InputStream in = new FileInputStream(file)) {
        // A file larger than the cap is not read and carries a null byte array with its real size;
        // readCapped also gives null if the stream runs past the cap.
        long size = file.length();
        byte[] bytes = size > NativeChatPolicy.ATTACHMENT_MAX_BYTES
          ? null : readCapped(in, NativeChatPolicy.ATTACHMENT_MAX_BYTES);
        // A capture is always named photo.jpg with type image/jpeg.
        seeds.add(new NativeChatPolicy.Picked("photo.jpg", "image/jpeg", size, bytes));
      } catch (Exception e) {
        Log.w(TAG, "camera read failed: " + e);
      } finally {
        //noinspection ResultOfMethodCallIgnored
        file.delete();
      }
      // If the read failed, seeds is empty; the outcome goes back through the main handler because
      // resolveAttachments changes pendingAttachmentCall.
      NativeChatPolicy.PickOutcome outcome = NativeChatPolicy.normalize("camera", seeds, NativeChatInteractionPlugin::b64);
      main.post(() -> resolveAttachments(call, outcome));
    });
  }

  @ActivityCallback
  private void pickResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // The route is copied on the main thread before the background work starts.
    String route = pendingRoute;
    Intent data = result.getData();
    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
      resolveAttachments(call, new NativeChatPolicy.PickOutcome());
      return;
    }
    List<Uri> uris = new ArrayList<>();
    // Multiple selection returns ClipData and a single pick returns getData; null URIs are
    // skipped.
    ClipData clip = data.getClipData();
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount(); i++) {
        if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
      }
    } else if (data.getData() != null) {
      uris.add(data.getData());
    }
    io.execute(() -> {
      ContentResolver cr = getContext().getContentResolver();
      List<NativeChatPolicy.Picked> seeds = new ArrayList<>();
      // The index is taken before readOne runs, so it advances even when a read fails: if the
      // first URI fails at index 0, the next one is named with index 1.
      int seen = 0;
      for (Uri uri : uris) {
        // At most ATTACHMENT_MAX_COUNT reads succeed, matching the picker limit. A failed read does
        // not count, so a later URI can take its place.
        if (seeds.size() >= NativeChatPolicy.ATTACHMENT_MAX_COUNT) break;
        try {
          seeds.add(readOne(cr, uri, route, seen++));
        } catch (Exception e) {
          Log.w(TAG, "attachment read failed: " + e);
        }
      }
      NativeChatPolicy.PickOutcome outcome = NativeChatPolicy.normalize(route, seeds, NativeChatInteractionPlugin::b64);
      main.post(() -> resolveAttachments(call, outcome));
    });
  }

  // MARK: - Platform read (size-capped)

  private NativeChatPolicy.Picked readOne(ContentResolver cr, Uri uri, String route, int index) throws Exception {
    // With no metadata, the name stays empty and the size stays -1, which passes the size check so
    // the capped stream read decides instead.
    String name = "";
    long size = -1;
    try (Cursor c = cr.query(
      uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int si = c.getColumnIndex(OpenableColumns.SIZE);
        if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni);
        if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
      }
    }
    // The MIME type comes from the resolver, then from the lowercased extension of the display
    // name, and finally falls back to application/octet-stream.
    String mime = cr.getType(uri);
    if (mime == null || mime.isEmpty()) {
      String ext = AttachmentPolicy.pathExtension(name);
      mime = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
      if (mime == null) mime = "application/octet-stream";
    }
    // A declared size over the cap skips reading entirely.
    if (size > NativeChatPolicy.ATTACHMENT_MAX_BYTES) {
      return new NativeChatPolicy.Picked(name, mime, size, null);
    }
    byte[] bytes;
    try (InputStream in = cr.openInputStream(uri)) {
      if (in == null) throw new IllegalStateException("no stream");
      bytes = readCapped(in, NativeChatPolicy.ATTACHMENT_MAX_BYTES);
    }
    if (bytes == null) {
      // The true size is unknown here, so cap plus one is reported, which marks the item as too
      // large.
      return new NativeChatPolicy.Picked(name, mime, NativeChatPolicy.ATTACHMENT_MAX_BYTES + 1L, null);
    }
    // Files keep their bytes and MIME type as they are; only an empty name becomes "attachment".
    if ("files".equals(route)) {
      return new NativeChatPolicy.Picked(name.isEmpty() ? "attachment" : name, mime, bytes.length, bytes);
    }
    // For photo and camera routes the extension comes from the name, or else is mapped from the
    // MIME type.
    String ext = AttachmentPolicy.pathExtension(name);
    if (ext.isEmpty()) {
      String mapped = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
      ext = mapped != null ? mapped : "";
    }
    // Videos get a name and type built from the video extension, without conversion.
    if (NativeChatPolicy.isVideo(mime)) {
      String vext = NativeChatPolicy.videoExtension(ext);
      return new NativeChatPolicy.Picked(
        NativeChatPolicy.photoName(index, mime, vext), NativeChatPolicy.videoMime(vext, mime), bytes.length, bytes);
    }
    // MIME types selected by needsJpeg are re-encoded as JPEG at quality 85; if decoding fails,
    // the original bytes and type are kept. The name uses ext as found above.
    if (NativeChatPolicy.needsJpeg(mime)) {
      Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      if (decoded != null) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decoded.compress(Bitmap.CompressFormat.JPEG, 85, out);
        decoded.recycle();
        bytes = out.toByteArray();
        mime = "image/jpeg";
      }
    }
    return new NativeChatPolicy.Picked(NativeChatPolicy.photoName(index, mime, ext), mime, bytes.length, bytes);
  }

  // Reads in 64 KiB chunks and returns null once the total passes the cap; with a 100 KiB cap, two
  // full reads reach 128 KiB and return null, so at most one chunk past the cap is read. Exactly
  // cap bytes still return the data.
  private static byte[] readCapped(InputStream in, int cap) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[65536];
    long total = 0;
    int r;
    while ((r = in.read(buf)) > 0) {
      total += r;
      if (total > cap) return null;
      out.write(buf, 0, r);
    }
    return out.toByteArray();
  }

  // NO_WRAP keeps the encoding on one line, with no newlines.
  private static String b64(byte[] data) {
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }

  private void resolveAttachments(PluginCall call, NativeChatPolicy.PickOutcome outcome) {
    // The pending call is released only when it matches, so a late result cannot free a different
    // picker.
    if (pendingAttachmentCall == call) pendingAttachmentCall = null;
    if (outcome.rejectMessage != null) {
      call.reject(outcome.rejectMessage);
      return;
    }
    JSArray array = new JSArray();
    // Each attachment map is copied into a JSObject, and every value stays a string.
    for (Map<String, String> item : outcome.attachments) {
      JSObject o = new JSObject();
      for (Map.Entry<String, String> e : item.entrySet()) o.put(e.getKey(), e.getValue());
      array.put(o);
    }
    JSObject out = new JSObject();
    out.put("attachments", array);
    out.put("tooLarge", outcome.tooLarge);
    call.resolve(out);
  }

  private void failAttachments(PluginCall call, String message) {
    if (pendingAttachmentCall == call) pendingAttachmentCall = null;
    call.reject(message);
  }

  // MARK: - Install

  private void installIfNeeded() {
    Activity a = getActivity();
    if (a == null) return;
    // Over-scroll is switched off on every call, even after the overlay exists.
    final WebView wv = getBridge() == null ? null : getBridge().getWebView();
    if (wv != null) wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
    if (overlay != null) return;

    // The skin is chosen once, here, from the system night mode; later mode changes do not restyle
    // the existing views.
    boolean dark = NativeChatPolicy.useDark(true, isSystemNight(a));
    NativeChatPolicy.Skin skin = NativeChatPolicy.skin(dark);

    // Passive overlay: neither clickable nor focusable itself.
    overlay = new FrameLayout(a);
    overlay.setClickable(false);
    overlay.setFocusable(false);

    chatBar = new NativeChatBar(a, skin);
    // Bar actions are emitted directly, and bar layout changes republish the inset.
    chatBar.onAction = this::emit;
    chatBar.onLayout = this::publishBottomInset;
    FrameLayout.LayoutParams chatLp =
      new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    // The bar is full width at the bottom; the sheets are added afterwards at full size, so the
    // frame draws them above the bar.
    overlay.addView(chatBar, chatLp);

    accountSheet = new NativeChatSurfaces.AccountSheet(a, skin);
    // Account actions may need a native confirmation before they reach the page.
    accountSheet.onAction = this::confirmThenEmit;
    overlay.addView(accountSheet, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    complianceSheet = new NativeChatSurfaces.ComplianceSheet(a, skin);
    complianceSheet.onAction = this::emit;
    overlay.addView(complianceSheet, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // The overlay is added over the activity's existing content at full size.
    a.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // An inset change posts a relayout instead of running it inside the dispatch, and the insets
    // are passed on unconsumed.
    overlay.setOnApplyWindowInsetsListener((v, insets) -> {
      main.post(this::relayout);
      return insets;
    });
    // Every global layout relayouts and republishes; publishBottomInset skips unchanged values, so
    // repeated layouts do not send repeated events.
    overlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        relayout();
        publishBottomInset();
      }
    });
  }

  private static boolean isSystemNight(Activity a) {
    int uiMode = a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    return uiMode == Configuration.UI_MODE_NIGHT_YES;
  }

  /**
   * Window insets of the overlay.
   * Returns {stableBottom, imePadding, statusTop}.
   */
  private int[] windowInsets() {
    WindowInsets ins = overlay == null ? null : overlay.getRootWindowInsets();
    if (ins == null) return new int[] { 0, 0, 0 };
    // API 30 and later read the system-bar and IME insets directly.
    if (Build.VERSION.SDK_INT >= 30) {
      Insets bars = ins.getInsets(WindowInsets.Type.systemBars());
      Insets ime = ins.getInsets(WindowInsets.Type.ime());
      return new int[] { bars.bottom, ime.bottom, bars.top };
    }
    // Pre-30: the IME part is the system window bottom inset minus the stable inset.
    int stable = ins.getStableInsetBottom();
    // For example, a system window bottom of 900 with a stable bottom of 120 gives an IME inset of
    // 780, and it is clamped so it never goes below 0.
    int ime = Math.max(0, ins.getSystemWindowInsetBottom() - stable);
    return new int[] { stable, ime, ins.getStableInsetTop() };
  }

  private void relayout() {
    if (overlay == null || chatBar == null) return;
    int[] ins = windowInsets();
    // Stored for publishBottomInset, which builds the keyboard box from it.
    imeInset = ins[1];
    NativeChatPolicy.Box o = NativeChatSurfaces.boxInWindow(overlay);
    int h = overlay.getRootView().getHeight();
    // The placement is computed from the overlay's bottom in the window, the root height and both
    // bottom insets; its two values go straight to place.
    int[] place = NativeChatPolicy.barPlacement((int) o.bottom, h, ins[0], ins[1], 0);
    chatBar.place(place[0], place[1]);
    int[] pads = sheetPads();
    // Only visible sheets are updated, and only when the values change, since setting padding asks
    // for another layout from inside the global layout callback.
    if (accountSheet.getVisibility() == View.VISIBLE && (accountSheet.getPaddingTop() != pads[0] || accountSheet.getPaddingBottom() != pads[1])) {
      accountSheet.setPadding(0, pads[0], 0, pads[1]);
    }
    if (complianceSheet.getVisibility() == View.VISIBLE && (complianceSheet.getPaddingTop() != pads[0] || complianceSheet.getPaddingBottom() != pads[1])) {
      complianceSheet.setPadding(0, pads[0], 0, pads[1]);
    }
  }

  /** Cover padding in overlay-local coordinates: {top, bottom}. */
  private int[] sheetPads() {
    // The top pad is the status-bar top minus the overlay's top, clamped at 0: a status bar of 60
    // with the overlay at 0 gives 60, and with the overlay at 80 it gives 0. The bottom pad is the
    // larger of the two placement values.
    if (overlay == null) return new int[] { 0, 0 };
    int[] ins = windowInsets();
    NativeChatPolicy.Box o = NativeChatSurfaces.boxInWindow(overlay);
    int h = overlay.getRootView().getHeight();
    int[] p = NativeChatPolicy.barPlacement((int) o.bottom, h, ins[0], ins[1], 0);
    return new int[] { Math.max(0, ins[2] - (int) o.top), Math.max(p[0], p[1]) };
  }

  private void publishBottomInset() {
    if (overlay == null || chatBar == null || getBridge() == null) return;
    WebView wv = getBridge().getWebView();
    if (wv == null) return;
    double covered;
    // A hidden or zero-height bar covers nothing.
    if (chatBar.getVisibility() != View.VISIBLE || chatBar.getHeight() <= 0) {
      covered = 0;
    } else {
      NativeChatPolicy.Box web = NativeChatSurfaces.boxInWindow(wv);
      int h = overlay.getRootView().getHeight();
      // The keyboard box spans the web view's width, from imeInset above the root bottom down to
      // the bottom.
      NativeChatPolicy.Box keyboard =
        imeInset > 0 ? new NativeChatPolicy.Box(web.left, h - imeInset, web.right, h) : null;
      covered = NativeChatPolicy.coveredBottomInset(web, NativeChatSurfaces.boxInWindow(chatBar), keyboard);
    }
    // Window pixels are converted to CSS pixels using the display density.
    int cssPx = NativeChatPolicy.cssPx(covered, wv.getResources().getDisplayMetrics().density);
    // Unchanged values are not re-emitted.
    if (cssPx == lastBottomInset) return;
    lastBottomInset = cssPx;
    emit(NativeChatPolicy.action("bottomInset", "px", String.valueOf(cssPx)));
  }

  private void applyOrientation(Activity a, boolean allow) {
    // The orientation is requested only when the flag changes.
    if (lastLandscape != null && lastLandscape == allow) return;
    lastLandscape = allow;
    a.setRequestedOrientation(allow ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  private void emit(Map<String, String> action) {
    JSObject detail = new JSObject();
    // Every entry is copied as a string, and the notification is posted to the main handler, so it
    // goes out after the current main-thread work.
    for (Map.Entry<String, String> e : action.entrySet()) detail.put(e.getKey(), e.getValue());
    main.post(() -> notifyListeners(NativeChatPolicy.ACTION_EVENT, detail));
  }

  /** Actions that need confirmation are confirmed natively before being emitted. */
  private void confirmThenEmit(Map<String, String> action) {
    if (!NativeChatPolicy.needsConfirm(action.get("type"))) {
      emit(action);
      return;
    }
    AppCompatActivity host = getActivity();
    // Without an activity, the action is dropped.
    if (host == null) return;
    // The latest labels are used, and emit is handed over as the callback.
    NativeChatConfirmation.show(host, labels, action, this::emit);
  }

  @Override
  protected void handleOnDestroy() {
    // shutdown lets reads already queued finish, but accepts no new ones.
    io.shutdown();
  }

  private static String trim(String value) {
    return value == null ? "" : value.trim();
  }
}
