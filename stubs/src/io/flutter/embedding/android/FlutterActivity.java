// Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is a host program and is
// not rebuilt here): an Activity that makes a FlutterEngine when created and hands it to
// configureFlutterEngine. No Dart code runs; whatever plays the Flutter screen reaches the channels
// through getFlutterEngine().getDartExecutor().getBinaryMessenger().
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty in this stub, unlike Flutter's FlutterActivity, which registers the generated plugins
     * here.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
