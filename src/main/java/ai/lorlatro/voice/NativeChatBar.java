/*
 * A bottom chat bar with two parts: an optional row above, holding a hold-to-talk pill and a
 * speak-stop pill, and a rounded compose row. The compose row holds an input toggle, a text
 * composer, a call pill, a pickup toggle, an attach or plus button and a send button. Every tap,
 * key, text change and hold gesture becomes a string map passed to onAction, with its contents
 * built by NativeChatPolicy, NativeChatTap or NativeComposerMenu. The owner calls apply with a
 * policy state to set visibility, icons, labels and the draft, and calls place to fit the bottom
 * margin and padding. The applyingDraft flag keeps the bar's own text rewrites from being reported
 * back as user drafts.
 */
package ai.lorlatro.voice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.function.Consumer;

final class NativeChatBar extends LinearLayout {

  private final NativeChatPolicy.Skin skin;
  /**
   * Receives each action map the bar emits; the no-op default means events that arrive before the
   * owner assigns a consumer are dropped rather than failing.
   */
  Consumer<Map<String, String>> onAction = intent -> {};
  /**
   * Run after every layout pass of the bar from the onLayout override, so the owner can react to
   * the bar's new size or position.
   */
  Runnable onLayout = () -> {};

  /**
   * True only while apply or send rewrites the composer text, so the TextWatcher skips that
   * programmatic change instead of emitting a draft action.
   */
  private boolean applyingDraft;
  /**
   * Copied from the last applied state; together with the composer text they decide, through
   * NativeChatTap.stops, whether a send tap means stop.
   */
  private boolean hasStaged;
  private boolean replyStop;
  /**
   * Turns raw touches on the hold pill into actions; apply keeps it in step with the pickup and
   * holding state.
   */
  private final NativeChatPolicy.HoldGesture hold = new NativeChatPolicy.HoldGesture();

  private final LinearLayout pickupRow;
  private final LinearLayout bar;
  private final NativeChatSurfaces.IconButton inputToggle;
  final EditText composer;
  private final NativeChatSurfaces.CallPill callPill;
  private final NativeChatSurfaces.IconButton pickupToggle;
  private final NativeChatSurfaces.CallPill holdPill;
  private final NativeChatSurfaces.Pill speakStopPill;
  private final NativeChatSurfaces.IconButton attachButton;
  private final NativeChatSurfaces.IconButton sendButton;
  /**
   * Set in apply when the skills.more label is non-empty; it switches the attach button to a plus
   * menu, switches drafts to the composer-menu format and enables Escape handling.
   */
  private boolean menusEnabled;
  /**
   * Baseline bottom padding; place never lets the bottom padding drop below it.
   */
  private final int minPad;

  NativeChatBar(Context context, NativeChatPolicy.Skin skin) {
    super(context);
    this.skin = skin;
    setOrientation(VERTICAL);
    setVisibility(GONE);
    setClickable(true);

    // The first layer fills the whole bar, and the second is pinned to the top edge so it draws
    // only a thin divider line.
    var shell = new LayerDrawable(new Drawable[] {
      new ColorDrawable(skin.barFill),
      new ColorDrawable(skin.barStroke),
    });
    shell.setLayerGravity(1, Gravity.TOP | Gravity.FILL_HORIZONTAL);
    // Math.max keeps the divider at least one pixel tall even where 0.5dp converts to zero pixels.
    shell.setLayerHeight(1, Math.max(1, NativeChatSurfaces.dp(context, 0.5f)));
    setBackground(shell);
    var h = NativeChatSurfaces.dp(context, 12);
    minPad = NativeChatSurfaces.dp(context, 10);
    // The bottom padding starts at minPad and may later be raised by place.
    setPadding(h, NativeChatSurfaces.dp(context, 10), h, minPad);

    // Full-row hold-to-talk and speak-stop pills, stacked above the compose row.
    pickupRow = new LinearLayout(context);
    pickupRow.setOrientation(HORIZONTAL);
    pickupRow.setGravity(Gravity.CENTER_VERTICAL);
    pickupRow.setVisibility(GONE);
    holdPill = new NativeChatSurfaces.CallPill(context, skin);
    holdPill.setTag("barHoldPill");
    speakStopPill = new NativeChatSurfaces.Pill(context, skin, 36, false);
    speakStopPill.setTag("barSpeakStop");
    // Zero width with weight 1 lets the hold pill take all row width left over after the stop pill
    // and its 8dp margin.
    pickupRow.addView(holdPill, new LayoutParams(0, NativeChatSurfaces.dp(context, NativeChatPolicy.CONTROL_DP), 1));
    var stopLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    stopLp.setMarginStart(NativeChatSurfaces.dp(context, 8));
    pickupRow.addView(speakStopPill, stopLp);
    var pickupLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    pickupLp.bottomMargin = NativeChatSurfaces.dp(context, 8);
    addView(pickupRow, pickupLp);

    bar = new LinearLayout(context);
    bar.setOrientation(HORIZONTAL);
    // Bottom gravity keeps the buttons aligned to the last line as the composer grows up to six
    // lines.
    bar.setGravity(Gravity.BOTTOM);
    bar.setBackground(NativeChatSurfaces.shape(
      skin.composeFill, skin.barStroke,
      NativeChatSurfaces.dp(context, 1), NativeChatSurfaces.dp(context, NativeChatPolicy.RADIUS_DP)));
    var pad = NativeChatSurfaces.dp(context, 4);
    bar.setPadding(pad, pad, pad, pad);
    addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    inputToggle = new NativeChatSurfaces.IconButton(
      context, "keyboard", skin.inkMuted, Color.TRANSPARENT, skin.pressed);
    inputToggle.setTag("barInputToggle");
    composer = new EditText(context);
    composer.setTag("barComposer");
    // Removing the EditText background drops its default underline, leaving the rounded bar shape
    // as the only frame.
    composer.setBackground(null);
    composer.setTextColor(skin.ink);
    composer.setHintTextColor(skin.inkFaint);
    composer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    composer.setPadding(
      NativeChatSurfaces.dp(context, 6), NativeChatSurfaces.dp(context, 10),
      NativeChatSurfaces.dp(context, 6), NativeChatSurfaces.dp(context, 8));
    composer.setMinHeight(NativeChatSurfaces.dp(context, NativeChatPolicy.CONTROL_DP));
    composer.setMaxHeight(NativeChatSurfaces.dp(context, NativeChatPolicy.COMPOSER_MAX_DP));
    composer.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    composer.setInputType(InputType.TYPE_CLASS_TEXT
      | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
      | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    // Wrapping is on, so long text breaks into lines; past six lines or the max height, the
    // composer scrolls vertically.
    composer.setHorizontallyScrolling(false);
    composer.setMaxLines(6);
    composer.setVerticalScrollBarEnabled(true);
    // The no-extract flag stops the full-screen landscape editor from covering the chat, and the
    // send action gives the keyboard a send key.
    composer.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
      | EditorInfo.IME_ACTION_SEND);
    callPill = new NativeChatSurfaces.CallPill(context, skin);
    callPill.setTag("barCallPill");
    pickupToggle = new NativeChatSurfaces.IconButton(
      context, "waveform_off", skin.inkMuted, Color.TRANSPARENT, skin.pressed);
    pickupToggle.setTag("barPickupToggle");
    attachButton = new NativeChatSurfaces.IconButton(
      context, "attach", skin.inkMuted, Color.TRANSPARENT, skin.pressed);
    attachButton.setTag("barAttach");
    sendButton = new NativeChatSurfaces.IconButton(
      context, "send", skin.onPrimary, skin.primary, skin.pressed);
    sendButton.setTag("barSend");

    bar.addView(inputToggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    // The composer and the call pill each take weight 1, so whichever is visible takes the free
    // width, and they split it evenly if both are shown.
    bar.addView(composer, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    // The call pill is a fixed CONTROL_DP slot, centred vertically in the row.
    var callLp = new LayoutParams(0, NativeChatSurfaces.dp(context, NativeChatPolicy.CONTROL_DP), 1);
    callLp.gravity = Gravity.CENTER_VERTICAL;
    callLp.setMargins(
      NativeChatSurfaces.dp(context, 4), NativeChatSurfaces.dp(context, 4),
      NativeChatSurfaces.dp(context, 4), NativeChatSurfaces.dp(context, 4));
    bar.addView(callPill, callLp);
    bar.addView(pickupToggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    bar.addView(attachButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    bar.addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    inputToggle.setOnClickListener(v -> onAction.accept(NativeChatPolicy.action("inputToggle")));
    // With menus enabled the button opens the plus menu; otherwise it asks for an attachment
    // directly.
    attachButton.setOnClickListener(v ->
      onAction.accept(menusEnabled
        ? NativeComposerMenu.plus()
        : NativeChatPolicy.action("attachment")));
    sendButton.setOnClickListener(v -> {
      // The send button doubles as a stop button; NativeChatTap.stops decides from the current
      // text, the staged flag and replyStop.
      if (NativeChatTap.stops(composer.getText().toString(), hasStaged, replyStop)) {
        onAction.accept(NativeChatTap.STOP);
      } else {
        send();
      }
    });
    callPill.setOnClickListener(v -> onAction.accept(NativeChatPolicy.action("callToggle")));
    pickupToggle.setOnClickListener(v -> onAction.accept(NativeChatPolicy.action("pickupToggle")));
    speakStopPill.setOnClickListener(v -> onAction.accept(NativeChatPolicy.action("speakStop")));
    composer.setOnEditorActionListener((view, actionId, event) -> {
      // IME actions may arrive with a null event, so a hardware Enter counts only on key-down;
      // this sends once per press, and returning true stops a newline from being inserted.
      var enter = event != null
        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
        && event.getAction() == KeyEvent.ACTION_DOWN;
      if (actionId != EditorInfo.IME_ACTION_SEND && !enter) return false;
      send();
      return true;
    });
    // Escape goes to the composer menu while menus are enabled.
    composer.setOnKeyListener((view, key, event) -> {
      // Anything other than an Escape key-down with menus enabled falls through to default
      // EditText handling.
      if (!menusEnabled || key != KeyEvent.KEYCODE_ESCAPE
        || event.getAction() != KeyEvent.ACTION_DOWN) {
        return false;
      }
      onAction.accept(NativeComposerMenu.escape());
      return true;
    });
    composer.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override
      public void afterTextChanged(Editable editable) {
        // A composing span start of zero or more means the keyboard is still mid-composition, such
        // as an unfinished predicted word, which the composer menu receives as a flag.
        if (!applyingDraft) {
          onAction.accept(menusEnabled
            ? NativeComposerMenu.draft(
                editable.toString(), BaseInputConnection.getComposingSpanStart(editable) >= 0)
            : NativeChatPolicy.action("draft", "text", editable.toString()));
        }
      }
    });
    // Press-and-hold talk, driven by the hold gesture.
    holdPill.setOnTouchListener((v, e) -> {
      // A null intent after the switch means the gesture step produces no action.
      Map<String, String> intent = null;
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          // The pill shows pressed and claims the gesture only when the hold logic accepts the
          // press.
          intent = hold.down();
          if (intent != null) {
            v.setPressed(true);
            // Keep parents from intercepting the rest of the gesture.
            v.getParent().requestDisallowInterceptTouchEvent(true);
          }
          break;
        case MotionEvent.ACTION_MOVE:
          // Moves only update the ring to show whether releasing here would count as inside; they
          // emit nothing.
          holdPill.setRing(hold.ringFor(inside(v, e)));
          return true;
        case MotionEvent.ACTION_CANCEL:
          v.setPressed(false);
          intent = hold.cancel();
          break;
        case MotionEvent.ACTION_UP:
          v.setPressed(false);
          intent = hold.up(inside(v, e));
          break;
        // Other touch events are consumed so the pill stays the touch target for the whole
        // gesture.
        default:
          return true;
      }
      // After a down, cancel or up, the ring resets to its inside look.
      holdPill.setRing(hold.ringFor(true));
      if (intent != null) onAction.accept(intent);
      return true;
    });
  }

  /**
   * Example: on a 100x40px pill, with 24dp converting to 72px at 3x density, a release at x=-50
   * still counts as inside, but one at x=-80 does not.
   */
  private boolean inside(View v, MotionEvent e) {
    // A 24dp margin around the pill still counts as inside.
    var slop = NativeChatSurfaces.dp(getContext(), 24);
    return e.getX() >= -slop && e.getY() >= -slop
      && e.getX() <= v.getWidth() + slop && e.getY() <= v.getHeight() + slop;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The owner's callback runs after the children are positioned, so any sizes it reads are
    // current.
    super.onLayout(changed, l, t, r, b);
    onLayout.run();
  }

  /**
   * Calls requestLayout only when the margin or padding actually changes, so repeated calls with
   * the same values cost no layout pass; the margin applies only if the parent gave
   * MarginLayoutParams.
   */
  void place(int bottomMargin, int bottomPadding) {
    var lp = getLayoutParams();
    var changed = false;
    if (lp instanceof MarginLayoutParams m && m.bottomMargin != bottomMargin) {
      m.bottomMargin = bottomMargin;
      setLayoutParams(lp);
      changed = true;
    }
    // Example: with a 30px minPad, an inset of 0 keeps the padding at 30, and an inset of 48
    // raises it to 48.
    var pad = Math.max(minPad, bottomPadding);
    if (getPaddingBottom() != pad) {
      setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), pad);
      changed = true;
    }
    if (changed) requestLayout();
  }

  void apply(NativeChatPolicy.State state) {
    // All visibility, icon and title choices below come from this derived layout.
    var layout = NativeChatPolicy.barLayout(state);
    NativeChatSurfaces.direction(this, state.rtl);
    if (!layout.visible) {
      // Drops the keyboard before hiding so it is not left open over a bar that is gone.
      if (composer.hasFocus()) NativeChatSurfaces.hideKeyboard(composer);
      setVisibility(GONE);
      return;
    }
    setVisibility(VISIBLE);
    hasStaged = state.hasStaged;
    replyStop = state.replyStop;
    var labels = state.labels;
    callPill.setTitle(layout.callTitle);
    callPill.setRing(layout.callRing);
    // Keep the hold gesture in step with the pickup state.
    hold.sync(layout.pickup, layout.holding);
    pickupRow.setVisibility(layout.pickupRowShown ? VISIBLE : GONE);
    holdPill.setVisibility(layout.holdShown ? VISIBLE : GONE);
    speakStopPill.setVisibility(layout.speakStopShown ? VISIBLE : GONE);
    pickupToggle.setVisibility(layout.pickupToggleShown ? VISIBLE : GONE);
    // The hold pill's icon, description and ring are refreshed only while the pickup toggle is
    // shown.
    if (layout.pickupToggleShown) {
      pickupToggle.setSymbol(layout.pickupToggleIcon);
      pickupToggle.setContentDescription(state.pickupToggleLabel);
      holdPill.setTitle("");
      holdPill.setSymbol(layout.holdIcon);
      holdPill.setContentDescription(layout.holdA11y);
      holdPill.setRing(layout.holdRing);
    }
    if (layout.speakStopShown) speakStopPill.setTitle(layout.speakStopTitle);
    inputToggle.setSymbol(layout.inputToggleIcon);
    inputToggle.setContentDescription(state.toggleLabel);
    menusEnabled = !labels.t("skills.more", "").isEmpty();
    attachButton.setSymbol(menusEnabled ? "plus" : "attach");
    // Swapping the tag lets tag-based lookups find the button as barPlus or barAttach to match its
    // current role.
    attachButton.setTag(menusEnabled ? "barPlus" : "barAttach");
    attachButton.setContentDescription(labels.t(
      menusEnabled ? "skills.more" : "attach.aria",
      menusEnabled ? "+" : "发送图片或文件"));
    sendButton.setContentDescription(layout.sendStop
      ? labels.t("acw.hp.stop", "停止")
      : labels.t("send.aria", "发送"));
    sendButton.setSymbol(layout.sendStop ? "stop" : "send");
    callPill.setVisibility(layout.callShown ? VISIBLE : GONE);
    // Hide the keyboard when the layout asks for it.
    if (layout.dropKeyboard && composer.hasFocus()) NativeChatSurfaces.hideKeyboard(composer);
    composer.setVisibility(layout.composerShown ? VISIBLE : GONE);
    sendButton.setVisibility(layout.sendShown ? VISIBLE : GONE);
    applyingDraft = true;
    try {
      // The text is replaced only when it differs, so each apply does not reset the caret or an
      // in-progress IME composition; after a replacement the caret moves to the end.
      if (!composer.getText().toString().equals(state.draft)) {
        composer.setText(state.draft);
        composer.setSelection(composer.getText().length());
      }
      composer.setHint(state.placeholder);
    } finally {
      applyingDraft = false;
    }
  }

  void focusComposer() {
    // A no-op while the bar or the composer is hidden, since focusing a GONE view would fail to
    // show the keyboard.
    if (getVisibility() != VISIBLE || composer.getVisibility() != VISIBLE) return;
    composer.requestFocus();
    composer.setSelection(composer.getText().length());
    var input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (input != null) input.showSoftInput(composer, InputMethodManager.SHOW_IMPLICIT);
  }

  private void send() {
    var action = NativeChatPolicy.sendAction(composer.getText().toString(), hasStaged);
    // A null action leaves the text and keyboard untouched.
    if (action == null) return;
    applyingDraft = true;
    try {
      // The clear runs under the guard so it emits no empty draft; the keyboard is hidden before
      // the send action goes out.
      composer.setText("");
    } finally {
      applyingDraft = false;
    }
    NativeChatSurfaces.hideKeyboard(composer);
    onAction.accept(action);
  }
}
