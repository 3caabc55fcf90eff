/*
 * Builds a screen of a text field over a WebView, starts the SDK with a fixed app ID and the
 * server URL read from a static field, then makes one call of each recording kind and prints the
 * session URL when it arrives.
 */
package com.bravemex.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bravemex.core.CustomEventBuilder;
import com.bravemex.core.SDK;

import java.util.Map;

/** A sample app's screen, using the SDK as an app would. */
public class ExampleActivity extends Activity {
  /** The BraveMex server; RunExample points it at the stand-in. */
  static String serverURL;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    EditText cardNumber = new EditText(this);
    WebView help = new WebView(this);
    LinearLayout screen = new LinearLayout(this);
    screen.addView(cardNumber);
    screen.addView(help);
    setContentView(screen);

    // serverURL must be set before the activity is created, as RunExample does.
    SDK.init(this, configuration -> {
      configuration.setAppID("example-app");
      configuration.setServerURL(serverURL);
    });
    SDK.redactView(cardNumber);
    SDK.registerWebView(help);
    SDK.identify("ada", Map.of("plan", "pro"));
    SDK.track(new CustomEventBuilder("checkout"));
    SDK.tagPage("example://checkout");
    SDK.captureException(new IllegalStateException("card declined"));
    SDK.newRequestBuilder().setURL("https://example.com/pay").setMethod("POST")
        .setStatusCode(402).capture();
    // The receiver runs only once the server accepts the session, which may be after onCreate
    // returns.
    SDK.getSessionURL(url -> System.out.println("Session URL: " + url));
  }
}
