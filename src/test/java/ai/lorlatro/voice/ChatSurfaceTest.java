/*
 * Tests the NativeChatInteraction plugin. A configure plan names a surface (chat, account, auth or
 * consent) plus its options, and the test then finds the painted views by tag in the activity's
 * decor view and checks their state. User input on those views comes back through the one
 * chatAction listener registered in startApp. Its callback id is kept in actions and filtered by
 * event type. configure and tap both let the host run briefly afterwards, so views settle and
 * events are queued before the next assertion. Every helper needs startApp to have set host and
 * actions first.
 */
package ai.lorlatro.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The native chat bar, account sheet and compliance curtains, painted from the page's plan. */
@RunWith(RobolectricTestRunner.class)
public class ChatSurfaceTest {
    private AppHost host;
    private String actions;

    private void startApp() throws Exception {
        host = AppHost.startWithStandIns();
        // The listener id is kept because every chatAction event arrives under it. Both action and
        // the logout check filter by this id.
        actions = host.call("NativeChatInteraction", "addListener", new JSONObject().put("eventName", "chatAction"));
    }

    /**
     * Sends a plan and waits for its answer, then runs the host a little longer. This applies the
     * layout and focus changes from the plan before any view is inspected.
     */
    private JSONObject configure(JSONObject plan) {
        JSONObject answer = host.answer(host.call("NativeChatInteraction", "configure", plan), 5000);
        assertNotNull(answer);
        host.await(null, 100);
        return answer;
    }

    private static JSONObject chat() throws Exception {
        // Every chat plan starts visible; each test adds its remaining options on top.
        return new JSONObject().put("surface", "chat").put("visible", true);
    }

    /**
     * Looks up a view by tag across the whole decor view. A missing tag fails with the tag as the
     * message, so a renamed tag shows up at once.
     */
    private <T extends View> T view(String tag) {
        T view = host.activity.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag, view);
        return view;
    }

    /** The next chatAction event of this type. */
    private JSONObject action(String type) {
        // Waits for the next event on the actions listener whose type field equals the given type,
        // and fails with the type named if none arrives.
        JSONObject action = host.nextEvent(actions, "type", type, 5000);
        assertNotNull("chatAction " + type, action);
        return action;
    }

    /**
     * performClick runs the click handler directly. The short wait afterwards lets the resulting
     * event be delivered.
     */
    private void tap(String tag) {
        view(tag).performClick();
        host.await(null, 50);
    }

    @Test
    public void configurePaintsTheChatBarWithItsIcons() throws Exception {
        startApp();
        // This single plan sets right-to-left layout, landscape permission, composer focus and the
        // placeholder, all checked below.
        JSONObject answer = configure(chat().put("voiceInput", false).put("rtl", true)
            .put("allowLandscape", true).put("composerFocus", true).put("placeholder", "Message"));
        // The answer data reports the surface version v7 and authFill true.
        assertEquals("v7", answer.getJSONObject("data").getString("surface"));
        assertTrue(answer.getJSONObject("data").getBoolean("authFill"));
        // The bar is two levels above the composer field, so its visibility and layout direction
        // are read from that grandparent.
        View bar = (View) view("barComposer").getParent().getParent();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.LAYOUT_DIRECTION_RTL, bar.getLayoutDirection());
        EditText composer = view("barComposer");
        assertEquals("Message", composer.getHint().toString());
        assertTrue(composer.hasFocus());
        // The send control is a container whose first child is the icon. The icon is checked by
        // the drawable resource it was created from.
        ImageView send = (ImageView) ((android.view.ViewGroup) view("barSend")).getChildAt(0);
        assertEquals(R.drawable.yaah_ic_send, shadowOf(send.getDrawable()).getCreatedFromResId());
        // allowLandscape true maps to SCREEN_ORIENTATION_FULL_USER. The auth plan at the end
        // forces portrait instead.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, host.activity.getRequestedOrientation());
        // The bar reports its height to the page as a bottomInset event whose px field is a
        // string, parsed here to compare sizes.
        int inset = Integer.parseInt(action("bottomInset").getString("px"));
        assertTrue(inset > 0);
        // The hold row stacked over the compose row makes the bar taller.
        configure(chat().put("voiceInput", false).put("pickup", "ptt").put("pickupToggleLabel", "Pickup").put("holdLabel", "Hold"));
        assertTrue(Integer.parseInt(action("bottomInset").getString("px")) > inset);

        // Switching to the account surface hides the chat bar and shows the logout row, because
        // signedIn is true.
        configure(new JSONObject().put("surface", "account").put("visible", true).put("signedIn", true));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, view("logout").getVisibility());
        configure(new JSONObject().put("surface", "auth").put("visible", true));
        assertEquals(View.VISIBLE, view("complianceEmail").getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
    }

    @Test
    public void configureRejectsWithoutAnActivity() throws Exception {
        startApp();
        // With the activity finished first, configure fails with the unavailable message instead
        // of painting.
        host.activity.finish();
        JSONObject answer = host.answer(host.call("NativeChatInteraction", "configure", chat()), 5000);
        assertFalse(answer.getBoolean("success"));
        assertEquals("Native chat surface unavailable", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void typingAndTapsOnTheBarBecomeChatActions() throws Exception {
        startApp();
        configure(chat().put("voiceInput", false).put("pickup", "ptt").put("pickupToggleLabel", "Pickup")
            .put("holdLabel", "Hold").put("speakStop", true).put("speakStopLabel", "Stop"));
        EditText composer = view("barComposer");
        // Setting the text fires a draft event carrying the whole text. Tapping send then sends
        // that same text.
        composer.setText("hello");
        assertEquals("hello", action("draft").getString("text"));
        tap("barSend");
        assertEquals("hello", action("send").getString("text"));
        // Each tap must be followed by its matching action type; a missing one fails after the
        // wait in action.
        tap("barInputToggle");
        action("inputToggle");
        tap("barPickupToggle");
        action("pickupToggle");
        tap("barSpeakStop");
        action("speakStop");
        tap("barAttach");
        action("attachment");
        View hold = view("barHoldPill");
        // The hold pill reacts to raw touch events. Down starts a hold and up ends it, while down
        // followed by cancel reports holdCancel instead of holdEnd.
        AppHost.touch(hold, MotionEvent.ACTION_DOWN);
        action("holdStart");
        AppHost.touch(hold, MotionEvent.ACTION_UP);
        action("holdEnd");
        AppHost.touch(hold, MotionEvent.ACTION_DOWN);
        AppHost.touch(hold, MotionEvent.ACTION_CANCEL);
        action("holdCancel");

        // With replyStop set, the same send tag now emits stopReply instead of send.
        configure(chat().put("voiceInput", false).put("replyStop", true));
        tap("barSend");
        action("stopReply");
        // With voiceInput true, the call pill and plus button are shown, and they emit callToggle
        // and composerPlus.
        configure(chat().put("voiceInput", true).put("labels", new JSONObject().put("skills.more", "More")));
        tap("barCallPill");
        action("callToggle");
        tap("barPlus");
        action("composerPlus");
    }

    @Test
    public void accountRowsAndCurtainsBecomeChatActionsLogoutOnlyAfterConfirming() throws Exception {
        startApp();
        configure(new JSONObject().put("surface", "account").put("visible", true).put("signedIn", true));
        tap("account");
        action("account");
        // Logout only opens a confirmation dialog. Pressing the negative button must send nothing,
        // which the check on the next listener message relies on.
        tap("logout");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.await(null, 100);
        tap("deleteAccount");
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // host.next takes the next message on the listener whatever its type. A logout event left
        // over from the cancelled dialog would therefore fail this check.
        assertEquals("deleteAccount", host.next(m -> actions.equals(m.optString("callbackId")), 5000)
            .getJSONObject("data").getString("type"));

        configure(new JSONObject().put("surface", "auth").put("visible", true));
        ((EditText) view("complianceEmail")).setText("a@b.c");
        ((EditText) view("compliancePassword")).setText("pw");
        // The primary button submits the email and password fields as authSubmit in login mode.
        tap("compliancePrimary");
        JSONObject submit = action("authSubmit");
        assertEquals("login", submit.getString("mode"));
        assertEquals("a@b.c", submit.getString("email"));
        assertEquals("pw", submit.getString("password"));
        // On the auth surface the secondary button goes back. On the consent surface the same two
        // tags mean accept and decline.
        tap("complianceSecondary");
        action("complianceBack");
        configure(new JSONObject().put("surface", "consent").put("visible", true));
        tap("compliancePrimary");
        action("consentAccept");
        tap("complianceSecondary");
        action("consentDecline");
    }
}
