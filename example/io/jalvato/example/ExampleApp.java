/*
 * Application subclass that turns on SDK debug logging, registers a handler that only logs simple
 * links, and then calls JalvaTo.init.
 */
package io.jalvato.example;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import io.jalvato.JalvaTo;
import io.jalvato.routing.DeepLinkHandler;

/**
 * The example app: starts the SDK in onCreate and logs the simple links that it hands over.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before init so that init's own Logger.d lines are written.
        JalvaTo.setDebugMode(true);
        // Registered before init so that it is in place for any simple link that install handling
        // hands over.
        JalvaTo.addSimpleLinkHandler(new DeepLinkHandler() {
            @Override
            public void handle(Context context, Uri uri) {
                Log.i("ExampleApp", "Simple link: " + uri);
            }
        });
        JalvaTo.init(this, "12", "example-app-token");
    }
}
