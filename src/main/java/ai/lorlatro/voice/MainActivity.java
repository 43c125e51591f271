package ai.lorlatro.voice;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app's own plugins are registered explicitly, before the bridge starts.
        registerPlugin(NativeMediaSavePlugin.class);
        registerPlugin(NativeQuickLookPlugin.class);
        // The call keep-alive foreground service.
        registerPlugin(NativeCallKeepAlivePlugin.class);
        registerPlugin(AudioSessionPlugin.class);
        registerPlugin(NativeChatInteractionPlugin.class);
        // The bridge is created inside super.onCreate, so getBridge() is usable only after this
        // line.
        super.onCreate(savedInstanceState);
        // Recovers from a lost WebView render process instead of exiting the app.
        getBridge().addWebViewListener(new NativeRenderGoneGuard(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // super runs first so the bridge sees the new intent before the debug check.
        super.onNewIntent(intent);
        // Lets a debug intent simulate a renderer loss.
        NativeRenderGoneGuard.debugTrigger(this, intent);
    }
}
