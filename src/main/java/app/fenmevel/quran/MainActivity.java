package app.fenmevel.quran;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The in-app plugin is registered before the bridge is created.
        registerPlugin(IslamicPlugin.class);
        // Registering after super.onCreate leaves the plugin unknown to the bridge.
        super.onCreate(savedInstanceState);
    }
}
