/*
 * Runs an app that shows the library's messenger bar, with Robolectric standing in for the device.
 * The test types into the field, taps both buttons, then updates and hides the messenger through
 * the library, and finally asks ActivityHelper to bring the app to the front. Each step prints its
 * heading before the events that step makes the listener print. After every step that posts work
 * to the main thread, the main looper is idled, so views and events are in place before the next
 * step reads them.
 */
package nl.ixdavia.plugins.nativekeyboard.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.pridania.cordova.bgt.ActivityHelper;

import nl.ixdavia.plugins.nativekeyboard.lib.NativeKeyboardImpl;
import nl.ixdavia.plugins.nativekeyboard.lib.OnNativeKeyboardEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example: plays the app that uses the library, with Robolectric as the phone. Run it with
 * `mvn -q test -Dtest=NativeKeyboardExample`; it prints each event the library reports.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeKeyboardExample {

  /** The app's screen: a page view, as a plug-in wrapper's web view would be, with the bar over it. */
  public static class ExampleActivity extends Activity {
    /**
     * One library instance per activity; the test reaches it through this field to call
     * updateMessenger and hideMessenger later.
     */
    final NativeKeyboardImpl keyboard = new NativeKeyboardImpl();
    /**
     * Prints every event as it arrives; a null json prints as "null".
     */
    final OnNativeKeyboardEventListener printer = new OnNativeKeyboardEventListener() {
      @Override
      public void onSuccess(JSONObject json) {
        System.out.println(json);
      }

      @Override
      public void onError(String message) {
        System.out.println("error: " + message);
      }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      TextView page = new TextView(this);
      page.setText("The app's page");
      setContentView(page);
      // init must come before showMessenger; it gets the activity and the view the bar is laid
      // over.
      keyboard.init(this, page);
      try {
        // Two buttons: the left shows a font icon picked by type "fa", the right shows bold text.
        keyboard.showMessenger(new JSONObject()
            .put("placeholder", "Type a message")
            .put("leftButton", new JSONObject().put("type", "fa").put("value", "paper-plane-o"))
            .put("rightButton", new JSONObject().put("value", "Send").put("textStyle", "bold")),
            printer);
      } catch (Exception e) {
        // JSONObject.put throws the checked JSONException, which onCreate cannot declare.
        throw new RuntimeException(e);
      }
    }
  }

  @Test
  public void run() throws Exception {
    // Installing the app makes its activity the launcher, as the app's own manifest would.
    Application app = RuntimeEnvironment.getApplication();
    // ExampleActivity is made the launcher here so that forceActivityStart, near the end, resolves
    // to it.
    ComponentName launcher = new ComponentName(app, ExampleActivity.class);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

    // setup() takes the activity through create, start and resume, so onCreate has already called
    // showMessenger.
    ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    // The bar is added by posted work, so it is only in the layout once the main looper has run.
    ShadowLooper.idleMainLooper();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The content frame holds the page at index 0 and the library's container at index 1; the bar
    // is that container's first child.
    ViewGroup bar = (ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
    // With both buttons set, the children are left button, field, right button, so the field is at
    // index 1.
    EditText field = (EditText) bar.getChildAt(1);

    System.out.println("-- the user types \"Hello\"");
    field.requestFocus();
    // The connection a soft keyboard would use; each commitText is its own text change, so the
    // listener sees the text grow one letter at a time.
    InputConnection keyboardInput = field.onCreateInputConnection(new EditorInfo());
    for (char c : "Hello".toCharArray()) {
      keyboardInput.commitText(String.valueOf(c), 1);
    }
    ShadowLooper.idleMainLooper();

    System.out.println("-- the user taps the right button");
    // Index 2 is the right button, index 0 the left, per the order set in showMessenger's options.
    tap(activity, bar.getChildAt(2));
    System.out.println("-- the user taps the left button");
    tap(activity, bar.getChildAt(0));

    System.out.println("-- the app updates the messenger");
    activity.keyboard.updateMessenger(new JSONObject().put("text", "Draft").put("caretIndex", 2), activity.printer);
    ShadowLooper.idleMainLooper();
    // Shows that the caretIndex of 2 was applied to the field's selection.
    System.out.println("caret at " + field.getSelectionStart());

    System.out.println("-- the app hides the messenger");
    activity.keyboard.hideMessenger(new JSONObject(), activity.printer);
    ShadowLooper.idleMainLooper();

    System.out.println("-- the app brings itself back to the foreground");
    ActivityHelper.forceActivityStart(app);
    // The intent is only recorded, not run, so its action, component, extra and flags can be
    // printed.
    Intent started = shadowOf(app).getNextStartedActivity();
    System.out.println("started " + started.getAction() + " " + started.getComponent().flattenToShortString()
        + " forceReload=" + started.getBooleanExtra("forceReload", false)
        + " flags=0x" + Integer.toHexString(started.getFlags()));
  }

  /** A finger down and up on the middle of the view, through the activity's window. */
  private static void tap(Activity activity, View target) {
    // Location is in window coordinates because the event is dispatched through the activity's
    // window, not to the view directly.
    int[] xy = new int[2];
    target.getLocationInWindow(xy);
    // The centre of the view: at window position (10, 20) with size 100 by 40 this gives (60, 40).
    float x = xy[0] + target.getWidth() / 2f;
    float y = xy[1] + target.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      // Down and up share one time, with meta state 0; a single tap needs no movement between
      // them.
      MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
      activity.dispatchTouchEvent(event);
      // Events come from a shared pool, so each one goes back after dispatch.
      event.recycle();
    }
    // Lets any work the tap posted run before the caller's next step.
    ShadowLooper.idleMainLooper();
  }
}
