/*
 * Builds, in code, the Android views for the chat controls, the setup curtain and the account
 * overlay, plus small helpers for pixel sizes, rounded backgrounds with ripples, text fields and
 * keyboard dismissal. The two sheets are driven from outside through apply(state, topInset,
 * bottomInset): they copy what they need from NativeChatPolicy.State, ask NativeChatPolicy for
 * texts and visibility, and send user taps back out as string maps through their onAction
 * consumer. ComplianceSheet keeps the last surface, message, labels and chosen mode, so a mode tap
 * can re-render locally without a new state. CallPill holds a ring state and a running animator
 * that must be cancelled on each change and on detach.
 */
package ai.lorlatro.voice;

import ai.lorlatro.voice.NativeChatPolicy.Labels;
import ai.lorlatro.voice.NativeChatPolicy.Skin;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Shared views used by the chat, compliance and account surfaces.
 */
final class NativeChatSurfaces {
    private NativeChatSurfaces() {}

    /**
     * Converts density-independent pixels to whole pixels with the context's display metrics,
     * rounded to nearest; at density 1.5, 13 dp is 19.5 px and becomes 20.
     */
    static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        ));
    }

    /** Maps a symbol name to its drawable; unknown names fall back to the keyboard glyph. */
    static int iconRes(String name) {
        // A switch on a null String throws, so null becomes empty, which lands on the keyboard
        // default like any unknown name.
        if (name == null) name = "";
        switch (name) {
            case "plus": return R.drawable.yaah_ic_plus;
            case "mic": return R.drawable.yaah_ic_mic;
            case "waveform": return R.drawable.yaah_ic_waveform;
            case "waveform_off": return R.drawable.yaah_ic_mic_off;
            case "send": return R.drawable.yaah_ic_send;
            case "stop": return R.drawable.yaah_ic_stop;
            case "attach": return R.drawable.yaah_ic_attach;
            default: return R.drawable.yaah_ic_keyboard;
        }
    }

    /** A round 40 dp icon inside a touch area of at least 44 x 48 dp. */
    static final class IconButton extends FrameLayout {
        final ImageView icon;
        /**
         * Last symbol shown, so repeated setSymbol calls with the same name skip reloading the
         * image.
         */
        private String current = "";
        private final int tint;

        IconButton(Context context, String symbol, int tint, int fill, int ripple) {
            super(context);
            this.tint = tint;
            int size = dp(context, NativeChatPolicy.CONTROL_DP);
            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            // The fill and ripple sit on the icon, not the frame, with radius half the size, so
            // they form a circle while the larger frame gives the touch area.
            icon.setBackground(pressable(shape(fill, 0, 0, size / 2.0f), ripple, size / 2.0f));
            addView(icon, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            setMinimumWidth(dp(context, 44));
            setMinimumHeight(dp(context, 48));
            setClickable(true);
            setFocusable(true);
            setSymbol(symbol);
            // The frame is the clickable view; copying its pressed state lets the ripple on the
            // icon's background react to touches on the frame.
            icon.setDuplicateParentStateEnabled(true);
        }

        void setSymbol(String name) {
            // The name must be non-null; an equal name returns without touching the view.
            if (name.equals(current)) return;
            current = name;
            icon.setImageResource(iconRes(name));
            // SRC_IN repaints the glyph's opaque pixels in the tint, and is set again after each
            // image change.
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /** A button showing either a title or a glyph, with an optional pulsing ring. */
    static final class CallPill extends FrameLayout {
        private final Skin skin;
        /**
         * Kept so setRing can change the stroke on the same drawable that the ripple wraps.
         */
        private final GradientDrawable body;
        private final TextView label;
        private final ImageView icon;
        /**
         * Starts empty so the constructor's setRing("idle") is not skipped by the equality check.
         */
        private String ring = "";
        private ValueAnimator pulse;

        CallPill(Context context, Skin skin) {
            super(context);
            this.skin = skin;
            float radius = dp(context, NativeChatPolicy.RADIUS_DP);
            body = shape(skin.primary, 0, 0, radius);
            setBackground(pressable(body, skin.pressed, radius));
            label = new TextView(context);
            label.setTextColor(skin.onPrimary);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            label.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            int horizontal = dp(context, 12);
            label.setPadding(horizontal, 0, horizontal, 0);
            addView(label, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            ));
            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setColorFilter(skin.onPrimary, PorterDuff.Mode.SRC_IN);
            icon.setVisibility(GONE);
            addView(icon, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            ));
            setMinimumHeight(dp(context, NativeChatPolicy.CONTROL_DP));
            setClickable(true);
            setFocusable(true);
            // "idle" falls to the default branch, which clears the stroke, and records the ring
            // state.
            setRing("idle");
        }

        void setTitle(String title) {
            label.setText(title);
            // The content description follows the title, so the button keeps a spoken name while a
            // glyph replaces the word.
            setContentDescription(title);
        }

        /** A glyph when named, the word otherwise. */
        void setSymbol(String name) {
            boolean glyph = name != null && !name.isEmpty();
            if (glyph) {
                // The image is loaded only for a named glyph; hiding the icon leaves its previous
                // image in place.
                icon.setImageResource(iconRes(name));
            }
            icon.setVisibility(glyph ? VISIBLE : GONE);
            label.setVisibility(glyph ? GONE : VISIBLE);
        }

        /** No-op for unchanged states so every parent render does not restart motion. */
        void setRing(String state) {
            // The state must be non-null; repeating the current state returns before the animator
            // is touched.
            if (state.equals(ring)) return;
            ring = state;
            // Any running pulse is cancelled before the new state is drawn, so no older animator
            // keeps writing the stroke.
            if (pulse != null) {
                pulse.cancel();
                pulse = null;
            }
            int width = dp(getContext(), 2);
            switch (state) {
                case "live":
                case "starting":
                case "recording":
                    // Keeps the RGB of onPrimary and sets alpha to 0x66; for opaque white
                    // 0xFFFFFFFF this gives 0x66FFFFFF.
                    final int bright = (skin.onPrimary & 0x00FFFFFF) | 0x66000000;
                    body.setStroke(width, bright);
                    // ofArgb blends in ARGB space, so the stroke fades between the translucent and
                    // the opaque onPrimary colour.
                    pulse = ValueAnimator.ofArgb(bright, skin.onPrimary);
                    // With REVERSE and INFINITE each leg is one duration, so a full fade out and
                    // back takes 1100 ms while starting and 1800 ms for live or recording.
                    pulse.setDuration("starting".equals(state) ? 550 : 900);
                    pulse.setRepeatMode(ValueAnimator.REVERSE);
                    pulse.setRepeatCount(ValueAnimator.INFINITE);
                    pulse.addUpdateListener(animation -> body.setStroke(
                            width,
                            (int) animation.getAnimatedValue()
                    ));
                    pulse.start();
                    break;
                case "cancel":
                    // A cancel ring is a steady danger-coloured stroke with no animation.
                    body.setStroke(width, skin.danger);
                    break;
                default:
                    // Idle and any unknown state get a zero-width stroke, which removes the ring.
                    body.setStroke(0, 0);
                    break;
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Stops the infinite animator once the view leaves the window, and clears ring so that
            // setting the same animated state after reattaching starts the pulse again instead of
            // being skipped.
            if (pulse != null) {
                pulse.cancel();
                pulse = null;
                ring = "";
            }
        }
    }

    /**
     * A border is drawn only for a positive width; with 0 the stroke colour is ignored.
     */
    static GradientDrawable shape(int fill, int stroke, int strokeWidth, float radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(radius);
        if (strokeWidth > 0) {
            value.setStroke(strokeWidth, stroke);
        }
        return value;
    }

    /**
     * The white rounded mask has the body's radius, so the ripple in the pressed colour is clipped
     * to the same rounded outline.
     */
    static Drawable pressable(Drawable body, int pressed, float radius) {
        return new RippleDrawable(
                ColorStateList.valueOf(pressed),
                body,
                shape(Color.WHITE, 0, 0, radius)
        );
    }

    /**
     * A single-line text field with a rounded 1 dp border; the password flag picks password input,
     * otherwise email-address input.
     */
    static EditText field(Context context, Skin skin, boolean password) {
        EditText value = new EditText(context);
        value.setBackground(shape(
                skin.pill,
                skin.pillStroke,
                dp(context, 1),
                dp(context, NativeChatPolicy.RADIUS_DP)
        ));
        value.setTextColor(skin.ink);
        value.setHintTextColor(skin.inkFaint);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = dp(context, 12);
        value.setPadding(padding, 0, padding, 0);
        value.setMinHeight(dp(context, 48));
        value.setSingleLine(true);
        value.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // A variation has meaning only combined with a class, so it is ORed with TYPE_CLASS_TEXT.
        value.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                | InputType.TYPE_CLASS_TEXT);
        return value;
    }

    static void hideKeyboard(View view) {
        // A RuntimeException from the input method service is swallowed so that clearFocus below
        // still runs.
        try {
            InputMethodManager manager =
                    (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (RuntimeException ignored) {
            // Focus is still cleared below.
        }
        view.clearFocus();
    }

    static void direction(View view, boolean rtl) {
        view.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Gives the view's bounds in window coordinates; at location (10, 200) with width 100 and
     * height 40 the box is (10, 200, 110, 240).
     */
    static NativeChatPolicy.Box boxInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new NativeChatPolicy.Box(
                location[0],
                location[1],
                location[0] + view.getWidth(),
                location[1] + view.getHeight()
        );
    }

    /** The setup curtain. Its safe-area padding is supplied by the owner. */
    static final class ComplianceSheet extends FrameLayout {
        /**
         * A no-op default so taps before the owner assigns a consumer do nothing.
         */
        Consumer<Map<String, String>> onAction = action -> {};
        final EditText email;
        final EditText password;
        private final TextView title;
        private final TextView body;
        private final LinearLayout modes;
        /**
         * Three mode buttons; the constructor loop and render both stop at three.
         */
        private final Pill[] modeButtons = new Pill[3];
        private final Pill primary;
        private final Pill secondary;
        private final LinearLayout column;
        /**
         * Its apply returns an email to put in the field, or null when there is nothing new to
         * fill.
         */
        private final NativeChatPolicy.AuthFill fill = new NativeChatPolicy.AuthFill();
        /**
         * Index of the chosen mode button, from 0 to 2; reset to 0 when a fill arrives.
         */
        private int mode;
        /**
         * Surface, message, backable and labels hold the values of the last apply, so a mode tap
         * can re-render without a new state.
         */
        private String surface = "";
        private String message = "";
        private boolean backable = true;
        private Labels labels = new Labels(null);

        ComplianceSheet(Context context, Skin skin) {
            super(context);
            // Hidden until apply finds the curtain visible.
            setVisibility(GONE);
            // Being clickable, the curtain consumes taps so they do not reach the views beneath
            // it.
            setClickable(true);
            setBackgroundColor(skin.sheet);
            ScrollView scroll = new ScrollView(context);
            // fillViewport stretches the inner frame to the scroll height, so a short column is
            // centred vertically and a tall one scrolls.
            scroll.setFillViewport(true);
            FrameLayout center = new FrameLayout(context);
            column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            int padding = dp(context, 24);
            column.setPadding(padding, dp(context, 24), padding, dp(context, 24));
            center.addView(column, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL
            ));
            scroll.addView(center, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            ));
            addView(scroll, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            ));

            title = new TextView(context);
            title.setTextColor(skin.ink);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            body = new TextView(context);
            body.setTextColor(skin.inkMuted);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            body.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

            modes = new LinearLayout(context);
            modes.setOrientation(LinearLayout.HORIZONTAL);
            for (int index = 0; index < 3; index++) {
                Pill item = new Pill(context, skin, NativeChatPolicy.CONTROL_DP, false);
                item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                item.setPadding(dp(context, 6), 0, dp(context, 6), 0);
                // A per-iteration copy of the index, since the lambda needs an effectively final
                // value.
                final int selected = index;
                item.setOnClickListener(view -> {
                    // A mode tap only changes local state and re-renders; no action is sent.
                    mode = selected;
                    render();
                });
                // Zero width with weight 1 splits the row equally among the three buttons.
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        0,
                        LayoutParams.WRAP_CONTENT,
                        1
                );
                // Start margin goes only between buttons and flips side in right-to-left layouts.
                if (index > 0) {
                    layout.setMarginStart(dp(context, 6));
                }
                modes.addView(item, layout);
                modeButtons[index] = item;
            }

            email = field(context, skin, false);
            email.setTag("complianceEmail");
            password = field(context, skin, true);
            password.setTag("compliancePassword");
            primary = new Pill(context, skin, 50, true);
            primary.setTag("compliancePrimary");
            secondary = new Pill(context, skin, 50, false);
            secondary.setTag("complianceSecondary");
            secondary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

            // The array order is the top-to-bottom order, each row with a 14 dp gap below it.
            for (View row : new View[] { title, body, modes, email, password, primary, secondary }) {
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                );
                layout.bottomMargin = dp(context, 14);
                column.addView(row, layout);
            }
            // Hides the keyboard, then builds the submit map from the stored surface, the chosen
            // mode and the current field texts.
            primary.setOnClickListener(view -> {
                hideKeyboard(this);
                onAction.accept(NativeChatPolicy.curtainSubmit(
                        surface,
                        mode,
                        email.getText().toString(),
                        password.getText().toString()
                ));
            });
            secondary.setOnClickListener(view -> {
                hideKeyboard(this);
                onAction.accept(NativeChatPolicy.curtainSecondary(surface));
            });
        }

        /**
         * The fill is handled before the visibility check, so a fill that arrives while the
         * curtain is hidden still updates the fields and mode.
         */
        void apply(NativeChatPolicy.State state, int topInset, int bottomInset) {
            backable = state.complianceBackable;
            labels = state.labels;
            direction(this, state.rtl);
            // A new auth fill replaces the email and clears the password.
            String filled = fill.apply(state.authFillId, state.authFillEmail);
            if (filled != null) {
                email.setText(filled);
                password.setText("");
                mode = 0;
            }
            surface = state.surface;
            message = state.message;
            // The keyboard is dismissed only when the curtain was showing and held focus, before
            // it is hidden.
            if (!state.curtainVisible()) {
                if (getVisibility() == View.VISIBLE && hasFocus()) {
                    hideKeyboard(this);
                }
                setVisibility(GONE);
                return;
            }
            setVisibility(VISIBLE);
            // Insets become top and bottom padding on each visible apply.
            setPadding(0, topInset, 0, bottomInset);
            render();
        }

        private void render() {
            // Texts, hints and which rows show all come from NativeChatPolicy.curtain, fed with
            // the cached fields and the chosen mode.
            NativeChatPolicy.Curtain view = NativeChatPolicy.curtain(
                    surface,
                    message,
                    mode,
                    backable,
                    labels
            );
            title.setText(view.title);
            body.setText(view.body);
            modes.setVisibility(view.modeShown ? VISIBLE : GONE);
            // Bounded by both three and the label count; with fewer labels the remaining buttons
            // keep their earlier titles and chosen look.
            for (int index = 0; index < 3 && index < view.modes.length; index++) {
                modeButtons[index].setTitle(view.modes[index]);
                modeButtons[index].setChosen(index == mode);
            }
            email.setVisibility(view.emailShown ? VISIBLE : GONE);
            password.setVisibility(view.passwordShown ? VISIBLE : GONE);
            email.setHint(view.emailHint);
            password.setHint(view.passwordHint);
            primary.setTitle(view.primary);
            secondary.setTitle(view.secondary);
            secondary.setVisibility(view.secondaryShown ? VISIBLE : GONE);
        }
    }

    /** The account overlay: a title, the account name and one row per account action. */
    static final class AccountSheet extends FrameLayout {
        /**
         * A no-op default so row taps before the owner assigns a consumer do nothing.
         */
        Consumer<Map<String, String>> onAction = action -> {};
        private final LinearLayout column;
        private final TextView title;
        private final TextView account;
        /**
         * One row per id in ACCOUNT_ROWS, looked up by id in apply.
         */
        private final Map<String, Pill> rows = new HashMap<>();

        AccountSheet(Context context, Skin skin) {
            super(context);
            setVisibility(GONE);
            setClickable(true);
            setBackgroundColor(skin.sheet);
            // Without fillViewport the column stays at the top of the scroll area.
            ScrollView scroll = new ScrollView(context);
            column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            int padding = dp(context, 16);
            column.setPadding(padding, dp(context, 20), padding, dp(context, 20));
            scroll.addView(column, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            ));
            addView(scroll, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            ));

            title = new TextView(context);
            title.setTextColor(skin.ink);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            column.addView(title);
            account = new TextView(context);
            account.setTextColor(skin.inkMuted);
            account.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            account.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            LinearLayout.LayoutParams accountLayout = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            );
            accountLayout.setMargins(0, dp(context, 18), 0, dp(context, 18));
            column.addView(account, accountLayout);

            // Rows follow the order of ACCOUNT_ROWS; the deleteAccount row gets the danger text
            // colour.
            for (String id : NativeChatPolicy.ACCOUNT_ROWS) {
                Pill row = new Pill(context, skin, 52, false);
                row.setTag(id);
                row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                if ("deleteAccount".equals(id)) {
                    row.setTextColor(skin.danger);
                }
                // Each tap sends the action map for that row's id.
                row.setOnClickListener(view -> onAction.accept(NativeChatPolicy.action(id)));
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                );
                layout.bottomMargin = dp(context, 10);
                column.addView(row, layout);
                rows.put(id, row);
            }
        }

        void apply(NativeChatPolicy.State state, int topInset, int bottomInset) {
            // Direction and padding are set on every apply, hidden or not.
            setVisibility(state.accountVisible() ? VISIBLE : GONE);
            direction(this, state.rtl);
            setPadding(0, topInset, 0, bottomInset);
            Labels labels = state.labels;
            // Title and account texts are read from the labels on each apply, so new labels show
            // on the next apply.
            title.setText(labels.t("tabnav.me", "\u6211"));
            // A signed-in state shows the account name; otherwise the logged-out label.
            account.setText(state.signedIn ? state.accountName : labels.t("metab.logged_out", "\u672a\u767b\u5f55"));
            for (String id : NativeChatPolicy.ACCOUNT_ROWS) {
                // Not null while ACCOUNT_ROWS holds the same ids as when the rows were built.
                Pill row = rows.get(id);
                row.setTitle(NativeChatPolicy.accountRowLabel(id, labels));
                // Each row's visibility depends on the id and whether the user is signed in.
                row.setVisibility(NativeChatPolicy.accountRowShown(id, state.signedIn) ? VISIBLE : GONE);
            }
        }
    }

    /** A rounded text button whose chosen state swaps its fill and text colour. */
    static final class Pill extends TextView {
        private final Skin skin;
        /**
         * Kept so setChosen can change the fill of the drawable wrapped by the ripple.
         */
        private final GradientDrawable body;

        Pill(Context context, Skin skin, int heightDp, boolean primary) {
            super(context);
            this.skin = skin;
            float radius = dp(context, NativeChatPolicy.RADIUS_DP);
            // A primary pill has the primary fill and no border; others get the pill fill with a 1
            // dp pillStroke border.
            body = shape(
                    primary ? skin.primary : skin.pill,
                    skin.pillStroke,
                    primary ? 0 : dp(context, 1),
                    radius
            );
            setBackground(pressable(body, skin.pressed, radius));
            setTextColor(primary ? skin.onPrimary : skin.ink);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, primary ? 17 : 14);
            setTypeface(Typeface.create(Typeface.DEFAULT, primary ? Typeface.BOLD : Typeface.NORMAL));
            setGravity(Gravity.CENTER);
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);
            int horizontal = dp(context, 16);
            setPadding(horizontal, 0, horizontal, 0);
            // The height comes in dp; callers here pass CONTROL_DP, 50 and 52.
            setMinHeight(dp(context, heightDp));
            setClickable(true);
            setFocusable(true);
        }

        void setTitle(String value) {
            setText(value);
            setContentDescription(value);
        }

        /**
         * Swaps fill and text colour and sets the selected state; the border set at construction
         * stays.
         */
        void setChosen(boolean chosen) {
            body.setColor(chosen ? skin.primary : skin.pill);
            setTextColor(chosen ? skin.onPrimary : skin.ink);
            setSelected(chosen);
        }
    }
}
