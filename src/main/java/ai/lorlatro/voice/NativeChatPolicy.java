package ai.lorlatro.voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

// Android-free presentation and contract policy for the native chat surface.
// It holds no Android types and touches no I/O.
//
// The renderer paints from the plan the WebView sends and answers only with
// typed user intents built by action(). Labels come from the plan's labels
// map; the built-in strings below are fallbacks for missing keys.
public final class NativeChatPolicy {
    private NativeChatPolicy() {}

    public static final String ACTION_EVENT = "chatAction";

    public static final String SURFACE_WEB_ONLY = "v2";
    public static final int COMPOSER_MAX_DP = 120;
    public static final int CONTROL_DP = 40;
    public static final int RADIUS_DP = 12;
    public static final int PRIMARY = 0xFF10A37F;

    // Attachment caps: at most 6 picks per batch, 25 MB per file.
    public static final int ATTACHMENT_MAX_COUNT = 6;
    /**
     * 25 × 1024 × 1024 = 26214400. The check is strictly greater-than, so a file of exactly this
     * size is accepted.
     */
    public static final int ATTACHMENT_MAX_BYTES = 26214400;
    public static final String TOO_LARGE_MESSAGE = "Selected file exceeds 25 MB";

    public static final String SURFACE_FULL = "v7";

    public static final List<String> REQUIRED = Collections.unmodifiableList(Arrays.asList(
            "composer", "send", "attachments", "callBar", "pickup", "speakStop",
            "complianceCurtain", "accountSurface", "bottomInset", "keyboardAvoid",
            "pageScrollLock", "rtl", "labels"));

    /**
     * This lists the same ids as REQUIRED, so surfaceReceipt(ANDROID_IMPLEMENTED) returns
     * SURFACE_FULL.
     */
    public static final Set<String> ANDROID_IMPLEMENTED =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                    "composer", "send", "attachments", "callBar", "pickup", "speakStop",
                    "complianceCurtain", "accountSurface", "bottomInset", "keyboardAvoid",
                    "pageScrollLock", "rtl", "labels")));

    public static final List<String> CURTAINS = Collections.unmodifiableList(
            Arrays.asList("auth", "consent", "privacy", "subscription"));

    public static final List<String> ACCOUNT_ROWS = Collections.unmodifiableList(
            Arrays.asList("backChat", "account", "privacy", "consent",
                    "restorePurchases", "logout", "deleteAccount"));

    public static final Set<String> ACTIONS = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList(
                    "draft", "bottomInset", "send", "inputToggle", "attachment",
                    "callToggle", "pickupToggle", "speakStop", "stopReply",
                    "holdStart", "holdEnd", "holdCancel", "backChat",
                    "account", "privacy", "consent", "restorePurchases",
                    "logout", "deleteAccount", "authSubmit", "authReset",
                    "consentAccept", "consentDecline", "privacyOpen",
                    "subscriptionRestore", "complianceBack")));

    // Returns the version the native side will write, given the feature ids
    // it actually implemented. A null set counts as nothing implemented.
    public static String surfaceReceipt(Set<String> implemented) {
        if (implemented == null) return SURFACE_WEB_ONLY;
        // Extra ids do not matter; every REQUIRED id must be present. An id added to REQUIRED but
        // not to the implemented set drops the receipt to SURFACE_WEB_ONLY.
        return implemented.containsAll(REQUIRED) ? SURFACE_FULL : SURFACE_WEB_ONLY;
    }

    // Diagnostic only: which required ids a host-provided set is missing.
    public static List<String> missing(Set<String> implemented) {
        List<String> gap = new ArrayList<>();
        for (String id : REQUIRED) {
            // A null set reports every REQUIRED id, in REQUIRED order.
            if (implemented == null || !implemented.contains(id)) gap.add(id);
        }
        return gap;
    }

    // The plan every native surface paints from, built by parse().
    public static final class State {
        public final String surface; // chat | account | one of CURTAINS
        public final boolean visible;
        public final boolean running;
        public final boolean starting;
        public final String draft;
        public final String placeholder;
        public final boolean voiceInput;
        public final boolean hasStaged;
        public final boolean replyStop;
        public final String callLabel;
        public final String toggleLabel;
        public final String pickup; // "" | live | ptt
        public final boolean holding;
        public final boolean speakStop;
        public final String pickupToggleLabel;
        public final String holdLabel;
        public final String holdingLabel;
        public final String speakStopLabel;
        public final boolean signedIn;
        public final String accountName;
        public final String message;
        public final boolean complianceBackable;
        public final String authFillId;
        public final String authFillEmail;
        public final boolean rtl;
        public final boolean allowLandscape;
        public final Labels labels;

        State(Map<String, ?> plan) {
            this.surface = str(plan, "surface", "chat");
            this.visible = bool(plan, "visible", false);
            this.running = bool(plan, "running", false);
            this.starting = bool(plan, "starting", false);
            this.draft = str(plan, "draft", "");
            this.placeholder = str(plan, "placeholder", "");
            this.voiceInput = bool(plan, "voiceInput", true);
            this.hasStaged = bool(plan, "hasStaged", false);
            this.replyStop = bool(plan, "replyStop", false);
            this.callLabel = str(plan, "callLabel", "");
            this.toggleLabel = str(plan, "toggleLabel", "");
            this.pickup = str(plan, "pickup", "");
            this.holding = bool(plan, "holding", false);
            this.speakStop = bool(plan, "speakStop", false);
            this.pickupToggleLabel = str(plan, "pickupToggleLabel", "");
            this.holdLabel = str(plan, "holdLabel", "");
            this.holdingLabel = str(plan, "holdingLabel", "");
            this.speakStopLabel = str(plan, "speakStopLabel", "");
            this.signedIn = bool(plan, "signedIn", false);
            // Unlike the other strings, the account name defaults to a non-empty built-in string
            // rather than "".
            this.accountName = str(plan, "accountName", "未登录");
            this.message = str(plan, "message", "");
            this.complianceBackable = bool(plan, "complianceBackable", true);
            this.authFillId = str(plan, "authFillId", "");
            this.authFillEmail = str(plan, "authFillEmail", "");
            this.rtl = bool(plan, "rtl", false);
            this.allowLandscape = bool(plan, "allowLandscape", false);
            Object nested = plan == null ? null : plan.get("labels");
            // A labels value that is not a Map yields an empty Labels, so every lookup falls back.
            this.labels = new Labels(nested instanceof Map ? (Map<?, ?>) nested : null);
        }

        /**
         * A surface outside chat, account and CURTAINS shows none of the three surfaces, even when
         * visible.
         */
        public boolean chatVisible() { return visible && "chat".equals(surface); }
        public boolean accountVisible() { return visible && "account".equals(surface); }
        public boolean curtainVisible() { return visible && CURTAINS.contains(surface); }
    }

    public static State parse(Map<String, ?> plan) {
        // A null plan becomes an empty map, so every field takes its default. Note that voiceInput
        // and complianceBackable default to true, and visible defaults to false, so nothing is
        // painted.
        return new State(plan != null ? plan : Collections.<String, Object>emptyMap());
    }

    // Label dictionary: non-empty string entries of the plan's labels map,
    // with the caller's fallback for any missing key.
    public static final class Labels {
        private final Map<String, String> map = new HashMap<>();

        public Labels(Map<?, ?> plan) {
            if (plan == null) return;
            for (Map.Entry<?, ?> e : plan.entrySet()) {
                // Non-string keys or values and empty strings are skipped, so an empty label still
                // shows the built-in fallback.
                if (e.getKey() instanceof String && e.getValue() instanceof String
                        && !((String) e.getValue()).isEmpty()) {
                    map.put((String) e.getKey(), (String) e.getValue());
                }
            }
        }

        public String t(String key, String fallback) {
            String v = map.get(key);
            return v != null ? v : fallback;
        }
    }

    // Builds a typed action message from its type and key/value pairs; a
    // trailing unpaired key is ignored.
    public static Map<String, String> action(String type, String... pairs) {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("type", type);
        // The i + 1 bound drops an odd trailing key. A later pair with the same key, including
        // "type", overwrites the earlier value. The type is not checked against ACTIONS.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            message.put(pairs[i], pairs[i + 1]);
        }
        return message;
    }

    // Send a draft. Empty (or whitespace-only) sends forward ONLY when the
    // caller has staged attachments.
    public static Map<String, String> sendAction(String draft, boolean hasStaged) {
        String text = draft == null ? "" : draft.trim();
        // A null result means no action. With staged attachments, a blank draft is sent as text
        // "".
        if (text.isEmpty() && !hasStaged) return null;
        return action("send", "text", text);
    }

    public static final class Curtain {
        public boolean emailShown;
        public boolean modeShown;
        public boolean passwordShown;
        public boolean secondaryShown;
        public String title = "";
        public String body = "";
        public String primary = "";
        public String secondary = "";
        public String[] modes = new String[0];
        public String emailHint = "";
        public String passwordHint = "";
    }

    // Paint plan for a compliance curtain. Auth mode: 0 login, 1 signup,
    // 2 password reset. An empty message falls back to the built-in body.
    public static Curtain curtain(String kind, String message, int mode, boolean secondaryShown,
            Labels labels) {
        Curtain curtain = new Curtain();
        String text = message == null ? "" : message;
        // A switch on a null String throws NullPointerException, so kind must be non-null. Any
        // unknown kind paints the subscription curtain.
        switch (kind) {
            case "privacy":
                curtain.title = labels.t("native.privacy.title", "隐私说明");
                curtain.body = text.isEmpty()
                        ? labels.t("native.privacy.body",
                                "你可以随时查看完整隐私政策，了解数据处理方式和你的权利。")
                        : text;
                curtain.primary = labels.t("consent.policy_link", "查看完整隐私政策");
                curtain.secondary = labels.t("common.back", "返回");
                curtain.secondaryShown = true;
                return curtain;
            case "auth":
                curtain.title = labels.t("native.auth.title", "账户");
                curtain.body = text.isEmpty()
                        ? labels.t("native.auth.body", "使用邮箱登录、注册或重置密码。")
                        : text;
                curtain.modes = new String[]{
                        labels.t("native.auth.mode_login", "登录"),
                        labels.t("native.auth.mode_signup", "注册"),
                        labels.t("native.auth.mode_reset", "重置密码")};
                curtain.emailHint = labels.t("auth.email", "邮箱");
                curtain.passwordHint = labels.t("auth.password", "密码");
                curtain.modeShown = true;
                curtain.emailShown = true;
                // The password field is hidden only in reset mode.
                curtain.passwordShown = mode != 2;
                // Any mode other than 0 or 1 gets the reset-send label.
                curtain.primary = mode == 0 ? labels.t("auth.btn.login", "登录")
                        : mode == 1 ? labels.t("auth.btn.signup", "注册")
                        : labels.t("native.auth.reset_send", "发送重置邮件");
                curtain.secondary = labels.t("common.back", "返回");
                // Only the auth curtain takes the caller's secondaryShown; the others always show
                // their secondary button.
                curtain.secondaryShown = secondaryShown;
                return curtain;
            case "consent":
                curtain.title = labels.t("native.consent.title", "关于你的数据");
                curtain.body = text.isEmpty()
                        ? labels.t("native.consent.body",
                                "只有在你同意后，文字、语音或你主动附加的文件才会发送给 AI。")
                        : text;
                curtain.primary = labels.t("consent.agree", "同意并继续");
                curtain.secondary = labels.t("consent.decline", "暂不同意");
                curtain.secondaryShown = true;
                return curtain;
            default:
                curtain.title = labels.t("native.sub.title", "订阅与恢复");
                curtain.body = text.isEmpty()
                        ? labels.t("native.sub.body", "管理或恢复你已有的订阅。")
                        : text;
                curtain.primary = labels.t("native.sub.manage", "管理／恢复订阅");
                curtain.secondary = labels.t("common.back", "返回");
                curtain.secondaryShown = true;
                return curtain;
        }
    }

    // The action for a curtain's primary button.
    public static Map<String, String> curtainSubmit(String kind, int mode, String email,
            String password) {
        switch (kind) {
            case "privacy":
                return action("privacyOpen");
            case "auth": {
                if (mode == 2) {
                    return action("authReset", "email", email == null ? "" : email);
                }
                // Any mode other than 1 or 2 submits as "login". The key order is type, mode,
                // email, password, and null email or password becomes "".
                Map<String, String> message = action("authSubmit", "mode", mode == 1 ? "signup" : "login");
                message.put("email", email == null ? "" : email);
                message.put("password", password == null ? "" : password);
                return message;
            }
            case "consent":
                return action("consentAccept");
            default:
                return action("subscriptionRestore");
        }
    }

    public static Map<String, String> curtainSecondary(String kind) {
        // Only consent has its own secondary action. Every other kind, including null, goes back.
        return action("consent".equals(kind) ? "consentDecline" : "complianceBack");
    }

    public static String accountRowLabel(String row, Labels labels) {
        // A null row throws here. The default branch labels deleteAccount and any unknown row
        // alike.
        switch (row) {
            case "restorePurchases":
                return labels.t("native.sub.entry", "恢复订阅");
            case "account":
                return labels.t("auth.gate_aria", "登录 / 注册");
            case "logout":
                return labels.t("auth.logout", "退出登录");
            case "privacy":
                return labels.t("native.acct.privacy", "隐私与数据处理");
            case "consent":
                return labels.t("native.acct.consent", "同意管理");
            case "backChat":
                return labels.t("metab.back_chat", "返回聊天");
            default:
                return labels.t("auth.delete_account", "删除账号");
        }
    }

    // The sign-in row shows only when signed out; logout and delete only when
    // signed in; every other row always.
    public static boolean accountRowShown(String row, boolean signedIn) {
        // A null row matches none of these, so the row is shown.
        if ("account".equals(row)) return !signedIn;
        if ("logout".equals(row) || "deleteAccount".equals(row)) return signedIn;
        return true;
    }

    public static boolean needsConfirm(String row) {
        return "logout".equals(row) || "deleteAccount".equals(row);
    }

    // Painted bar = one function of (visible, voiceInput, running, starting)
    // plus the pickup facts. The composer set and the voice body are mutually
    // exclusive, so only one of them is shown at a time.
    public static final class BarLayout {
        public boolean visible;
        public boolean composerShown;   // text composer
        public boolean sendShown;
        public boolean sendStop;        // generating: the button stops the reply
        public boolean callShown;       // voice body
        public boolean pickupToggleShown; // waveform: pickup listening on/off
        public boolean holdShown;       // hold-to-talk button (ptt mode only)
        public boolean speakStopShown;  // speech replay stop
        public boolean pickupRowShown;  // the pickup row: whichever buttons are up
        public boolean holding;         // finger currently down
        public boolean dropKeyboard;    // voice body has no text input to feed
        public String callTitle = "";
        public String inputToggleIcon = "keyboard";
        public String pickupToggleIcon = "";
        public String holdIcon = "";
        public String holdA11y = "";
        public String speakStopTitle = "";
        public String callRing = "idle";
        public String holdRing = "idle";
        public String pickup = "";
    }

    public static BarLayout barLayout(State plan) {
        BarLayout layout = new BarLayout();
        layout.visible = plan.chatVisible();
        // When hidden, only dropKeyboard is set; every other field keeps its default.
        if (!layout.visible) {
            layout.dropKeyboard = true;
            return layout;
        }
        Labels labels = plan.labels;
        String callTitle;
        // A non-empty callLabel from the plan overrides the state-based titles. Starting is
        // checked before running.
        if (!plan.callLabel.isEmpty()) {
            callTitle = plan.callLabel;
        } else if (plan.starting) {
            callTitle = labels.t("talk.starting", "正在接通");
        } else if (plan.running) {
            callTitle = labels.t("talk.end", "结束通话");
        } else {
            callTitle = labels.t("talk.start", "开始通话");
        }
        layout.callTitle = callTitle;
        // Starting takes precedence over running when both are set.
        layout.callRing = plan.starting ? "starting" : plan.running ? "live" : "idle";
        // Pickup controls need a known mode and both of their labels.
        boolean pickupReady = ("live".equals(plan.pickup) || "ptt".equals(plan.pickup))
                && !plan.pickupToggleLabel.isEmpty() && !plan.holdLabel.isEmpty();
        boolean speakStopReady = plan.speakStop && !plan.speakStopLabel.isEmpty();
        layout.pickup = pickupReady ? plan.pickup : "";
        // Holding is reported only when the pickup controls are ready.
        layout.holding = pickupReady && plan.holding;
        layout.holdShown = pickupReady && "ptt".equals(plan.pickup);
        layout.speakStopShown = speakStopReady;
        // The toggle is not part of the row. In live mode without speakStop, the toggle shows
        // while the row stays hidden.
        layout.pickupRowShown = layout.holdShown || layout.speakStopShown;
        layout.pickupToggleShown = pickupReady;
        if (pickupReady) {
            // holdShown is true exactly in ptt mode, so this is "waveform" for ptt and
            // "waveform_off" for live.
            layout.pickupToggleIcon = layout.holdShown ? "waveform" : "waveform_off";
            layout.holdIcon = layout.holding ? "waveform" : "mic";
            // The holding label is used only while holding and only when non-empty; otherwise
            // holdLabel is used.
            layout.holdA11y = layout.holding ? plan.holdingLabel.isEmpty()
                    ? plan.holdLabel : plan.holdingLabel : plan.holdLabel;
            layout.holdRing = layout.holding ? "recording" : "idle";
        }
        if (speakStopReady) {
            layout.speakStopTitle = plan.speakStopLabel;
        }
        layout.inputToggleIcon = plan.voiceInput ? "keyboard" : "mic";
        layout.callShown = plan.voiceInput;
        layout.composerShown = !plan.voiceInput;
        // In voice mode, send appears only for staged attachments or to stop a reply.
        layout.sendShown = !plan.voiceInput || plan.hasStaged || plan.replyStop;
        layout.sendStop = plan.replyStop;
        // voiceInput alone decides between the voice body and the composer, and the keyboard drops
        // with the voice body.
        layout.dropKeyboard = plan.voiceInput;
        return layout;
    }

    public static final class Box {
        public final double left;
        public final double top;
        public final double right;
        public final double bottom;

        public Box(double left, double top, double right, double bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    // How much of the view's bottom is covered by the overlapping boxes: the
    // distance from the highest overlapping top edge to the view's bottom.
    public static double coveredBottomInset(Box view, Box first, Box second) {
        double visibleBottom = view.bottom;
        for (Box cover : new Box[]{first, second}) {
            if (cover == null) continue;
            double left = Math.max(cover.left, view.left);
            // The cover's top is clipped to the view, so a box over the whole view yields the full
            // view height.
            double top = Math.max(cover.top, view.top);
            double right = Math.min(cover.right, view.right);
            double bottom = Math.min(cover.bottom, view.bottom);
            // Intersections with zero width or height, such as boxes that only touch the view's
            // edge, do not count as covering it.
            if (!(right - left <= 0.0) && !(bottom - top <= 0.0)) {
                // Covers do not add up; only the highest overlapping top edge counts. With a view
                // bottom of 1000 and covers topping at 800 and 700, the inset is 300.
                visibleBottom = Math.min(visibleBottom, top);
            }
        }
        return Math.max(0.0, view.bottom - visibleBottom);
    }

    // Device pixels to CSS pixels, rounded up; a small epsilon keeps exact
    // multiples from rounding up one extra pixel.
    public static int cssPx(double px, float density) {
        if (density <= 0.0F || px <= 0.0) return 0;
        // For example, 300 px at density 3.0 gives 100 − 1e-6, which rounds up to 100. A quotient
        // that lands a hair above a whole number because of float error does not become 101. A
        // zero or negative density or px gives 0.
        return (int) Math.ceil(px / density - 1e-06);
    }

    // Returns {lift, bottomPadding} for the bar: lifted above the keyboard
    // when it overlaps, otherwise padded clear of the system inset.
    public static int[] barPlacement(int barBottom, int height, int systemInset, int imeInset,
            int padding) {
        int imeTop = height - Math.max(0, imeInset);
        int systemTop = height - Math.max(0, systemInset);
        // The lift is how far the bar's bottom sits below the keyboard's top. For example, height
        // 2000, imeInset 800 and barBottom 1900 give imeTop 1200 and lift 700. Without an IME
        // inset there is never a lift.
        int lift = imeInset > 0 ? Math.max(0, barBottom - imeTop) : 0;
        int systemOverlap = Math.max(0, barBottom - systemTop);
        // While lifted, the keyboard already covers the system inset, so only the base padding is
        // kept.
        if (lift > 0) return new int[]{lift, padding};
        // For example, height 2000, systemInset 48, barBottom 2000 and padding 16 give an overlap
        // of 48, so the bottom padding is 48.
        return new int[]{0, Math.max(padding, systemOverlap)};
    }

    public static final class Skin {
        public final int barFill;
        public final int barStroke;
        public final int composeFill;
        public final int ink;
        public final int inkMuted;
        public final int inkFaint;
        public final int primary;
        public final int onPrimary;
        public final int pill;
        public final int pillStroke;
        public final int danger;
        public final int sheet;
        public final int pressed;

        Skin(int barFill, int barStroke, int composeFill, int ink, int inkMuted,
                int inkFaint, int primary, int onPrimary, int pill, int pillStroke,
                int danger, int sheet, int pressed) {
            this.barFill = barFill;
            this.barStroke = barStroke;
            this.composeFill = composeFill;
            this.ink = ink;
            this.inkMuted = inkMuted;
            this.inkFaint = inkFaint;
            this.primary = primary;
            this.onPrimary = onPrimary;
            this.pill = pill;
            this.pillStroke = pillStroke;
            this.danger = danger;
            this.sheet = sheet;
            this.pressed = pressed;
        }
    }

    // Dark when either flag asks for it.
    public static boolean useDark(boolean shippedDark, boolean systemNight) {
        return shippedDark || systemNight;
    }

    // Role palettes for the dark and light themes.
    public static Skin skin(boolean dark) {
        if (dark) {
            // Both themes use PRIMARY as the primary color.
            return new Skin(
                    0xF2121212, 0x1FFFFFFF, 0xFF212121,
                    0xFFECECEC, 0xFFB4B4B4, 0xFF8E8E8E,
                    PRIMARY, 0xFFFFFFFF, 0xFF2A2A2A,
                    0x29FFFFFF, 0xFFF0603A, 0xFF0D0D0D, 0x1FFFFFFF);
        }
        return new Skin(
                0xF2FFFFFF, 0x1F000000, 0xFFF4F4F4,
                0xFF0D0D0D, 0xFF5D5D5D, 0xFF8F8F8F,
                PRIMARY, 0xFFFFFFFF, 0xFFFFFFFF,
                0x29000000, 0xFFD93025, 0xFFFFFFFF, 0x14000000);
    }

    // Hold-to-talk state machine: a hold started by down() ends in one
    // terminal action, from up() or cancel().
    public static final class HoldGesture {
        private String pickup = "";
        private boolean holding;

        /**
         * This overwrites local state with the plan's values, including clearing a hold the plan
         * no longer reports.
         */
        public void sync(String pickup, boolean holding) {
            this.pickup = pickup != null ? pickup : "";
            this.holding = holding;
        }

        public boolean holding() {
            return holding;
        }

        public Map<String, String> down() {
            // Holds only exist in push-to-talk mode.
            if (!"ptt".equals(pickup)) return null;
            holding = true;
            return action("holdStart");
        }

        public Map<String, String> up(boolean inside) {
            // This returns null unless a hold is active, so a second up() or cancel() after the
            // terminal action emits nothing.
            if (!"ptt".equals(pickup) || !holding) return null;
            holding = false;
            // Releasing outside the button cancels rather than ends the hold.
            return action(inside ? "holdEnd" : "holdCancel");
        }

        public Map<String, String> cancel() {
            if (!"ptt".equals(pickup) || !holding) return null;
            holding = false;
            return action("holdCancel");
        }

        public String ringFor(boolean inside) {
            return !holding ? "idle" : inside ? "recording" : "cancel";
        }
    }

    // One-shot autofill: each fill id is applied once, so a repeated plan
    // never refills the field, but a new id still does.
    public static final class AuthFill {
        private String lastId = "";

        // The email to write for a new id, or null when the id is empty or
        // was already applied.
        public String apply(String fillId, String fillEmail) {
            // Only the last id is remembered, so the sequence A, B, A fills three times. Repeating
            // A, A fills once.
            if (fillId == null || fillId.isEmpty() || fillId.equals(lastId)) return null;
            lastId = fillId;
            // A null email is written as "", but the id is still marked as applied.
            return fillEmail != null ? fillEmail : "";
        }
    }

    public static final class Picked {
        public final String name;
        public final String mime;
        public final long size; // used when data is null
        public final byte[] data;

        public Picked(String name, String mime, long size, byte[] data) {
            this.name = name;
            this.mime = mime;
            this.size = size;
            this.data = data;
        }
    }

    // Outcome of normalizing one picker batch, in pick order.
    public static final class PickOutcome {
        public final List<Map<String, String>> attachments = new ArrayList<>();
        public String rejectMessage;
        public int tooLarge;
    }

    // An oversized file in a "files" batch rejects the whole batch; other
    // oversized picks are dropped and counted. Empty picks are skipped.
    public static PickOutcome normalize(String kind, List<Picked> picks,
            Function<byte[], String> base64) {
        PickOutcome outcome = new PickOutcome();
        if (picks == null) return outcome;
        boolean files = "files".equals(kind);
        int seen = 0;
        for (Picked pick : picks) {
            // The count cap covers every pick, whether or not it is kept.
            if (seen >= ATTACHMENT_MAX_COUNT) return outcome;
            seen++;
            // The real byte length wins when data is present. The declared size only matters for
            // picks without data, and such a pick is still skipped below unless it is over the
            // cap.
            long size = pick.data != null ? pick.data.length : pick.size;
            if (size > ATTACHMENT_MAX_BYTES) {
                if (files) {
                    // Whole batch: nothing staged, nothing forwarded.
                    outcome.rejectMessage = TOO_LARGE_MESSAGE;
                    // Earlier accepted picks are discarded and the drop count reset, so a rejected
                    // batch reports only the message. Picks after the oversized one are never
                    // examined.
                    outcome.attachments.clear();
                    outcome.tooLarge = 0;
                    return outcome;
                }
                outcome.tooLarge += 1;
                continue;
            }
            // Picks with no data or zero bytes are skipped after the size check, so they count
            // toward the cap but not toward tooLarge.
            if (pick.data == null || pick.data.length == 0) continue;
            Map<String, String> record = new LinkedHashMap<>();
            record.put("name", pick.name != null && !pick.name.trim().isEmpty()
                    ? pick.name : "attachment");
            record.put("mime", pick.mime != null && !pick.mime.trim().isEmpty()
                    ? pick.mime : "application/octet-stream");
            record.put("dataBase64", base64.apply(pick.data));
            outcome.attachments.add(record);
        }
        return outcome;
    }

    // Name for a picked photo or video, numbered from 1.
    public static String photoName(int index, String mime, String extension) {
        // The index is zero-based, so index 0 gives "photo-1" or "video-1".
        if (isVideo(mime)) return "video-" + (index + 1) + "." + videoExtension(extension);
        String sane = AttachmentPolicy.saneExtension(extension);
        // HEIC/HEIF becomes jpg even when the extension is accepted. A null result from
        // saneExtension also gives jpg.
        return "photo-" + (index + 1) + "." + (needsJpeg(mime) || sane == null ? "jpg" : sane);
    }

    public static boolean isVideo(String mime) {
        return mime != null && mime.toLowerCase(Locale.ROOT).startsWith("video/");
    }

    // HEIC/HEIF images are named as JPEG.
    public static boolean needsJpeg(String mime) {
        String lower = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        return lower.equals("image/heic") || lower.equals("image/heif")
                || lower.equals("image/heic-sequence") || lower.equals("image/heif-sequence");
    }

    public static String videoExtension(String extension) {
        String sane = AttachmentPolicy.saneExtension(extension);
        // When saneExtension returns null, the name uses mp4.
        return sane != null ? sane : "mp4";
    }

    // A carried video MIME wins; otherwise the type follows the extension.
    public static String videoMime(String extension, String carried) {
        // The prefix test ignores case, but the carried value is returned unchanged.
        if (carried != null && carried.toLowerCase(Locale.ROOT).startsWith("video/")) {
            return carried;
        }
        // A null or unrecognized extension maps to video/mp4.
        switch (extension == null ? "" : extension.toLowerCase(Locale.ROOT)) {
            case "mov":
            case "qt":
                return "video/quicktime";
            case "webm":
                return "video/webm";
            case "3gp":
                return "video/3gpp";
            default:
                return "video/mp4";
        }
    }

    // Attachment choice sheet: photos, camera (when available) and files when
    // all four values are present; otherwise files only.
    public static List<String> sheetChoices(String photosLabel, String cameraLabel,
            String filesLabel, String cancelLabel, boolean hasCamera) {
        // A single null or whitespace-only value reduces the sheet to files only. The camera, when
        // present, sits between photos and files.
        boolean declared = !blank(photosLabel) && !blank(cameraLabel)
                && !blank(filesLabel) && !blank(cancelLabel);
        if (!declared) {
            return Collections.singletonList("files");
        }
        List<String> choices = new ArrayList<>();
        choices.add("photos");
        if (hasCamera) choices.add("camera");
        choices.add("files");
        return choices;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String str(Map<String, ?> plan, String key, String fallback) {
        Object value = plan == null ? null : plan.get(key);
        // A value of another type, such as a number, falls back just like a missing key.
        return value instanceof String ? (String) value : fallback;
    }

    private static boolean bool(Map<String, ?> plan, String key, boolean fallback) {
        Object value = plan == null ? null : plan.get(key);
        // Only real Booleans count; the string "true" takes the fallback.
        return value instanceof Boolean ? (Boolean) value : fallback;
    }
}
