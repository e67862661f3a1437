/*
 * Robolectric tests for NativeKeyboardImpl driven through its public calls. Each test gets a fresh
 * activity whose content is a plain page view, and a listener that records every event as a string
 * in order. show() builds the bar and idles the main looper, and bar() digs the inner bar out of
 * the view tree, so tests can find the field and buttons by child index. The child order follows
 * the options: left button, field, right button, each button present only when configured.
 */
package nl.ixdavia.plugins.nativekeyboard.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NativeKeyboardImplTest {
  /**
   * Both buttons set, so the bar's children are left button (0), field (1) and right button (2).
   */
  private static final String BUTTONS = "{leftButton:{value:'+'},rightButton:{value:'Send'}}";
  /**
   * Holds every reported event in order; a null json is stored as "null" by String.valueOf.
   */
  private final List<String> events = new ArrayList<>();
  private final OnNativeKeyboardEventListener listener = new OnNativeKeyboardEventListener() {
    @Override
    public void onSuccess(JSONObject json) {
      events.add(String.valueOf(json));
    }

    @Override
    public void onError(String message) {
      events.add("error: " + message);
    }
  };
  private Activity activity;
  /**
   * JUnit makes a new test object per test, so each test starts with an unused keyboard.
   */
  private final NativeKeyboardImpl keyboard = new NativeKeyboardImpl();

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    View page = new View(activity);
    activity.setContentView(page);
    keyboard.init(activity, page);
  }

  /** Calls showMessenger and returns the inner bar, or null when there is none. */
  private ViewGroup show(String options) throws Exception {
    keyboard.showMessenger(new JSONObject(options), listener);
    ShadowLooper.idleMainLooper();
    return bar();
  }

  private ViewGroup bar() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Content holds only the page until a bar is shown; then a second child appears, and its first
    // child is the bar.
    return content.getChildCount() == 2 ? (ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0) : null;
  }

  private static void touch(View view) {
    // Only a down event at (1, 1) is sent; the assertions show the buttons act on it without an
    // up.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
  }

  /** Shows the keyboard on the field; the test plays the window's focus, which Robolectric's activity doesn't track. */
  private void showKeyboardOn(EditText field) {
    keyboard.showMessengerKeyboard(listener);
    ShadowLooper.idleMainLooper();
    // After the keyboard call has run, the field is marked as the activity's focus, which the hide
    // paths below read.
    shadowOf(activity).setCurrentFocus(field);
  }

  private boolean keyboardVisible() {
    // Robolectric's input manager shadow reports whether soft input was last shown or hidden.
    return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
  }

  private String last() {
    // Throws if nothing has been reported yet.
    return events.get(events.size() - 1);
  }

  @Test
  public void showMessengerBuildsTheBarOnce() throws Exception {
    // An unknown button color is reported as an error and no bar is built, so bar() finds nothing.
    assertNull(show("{rightButton:{value:'Send',color:'grey-ish'}}"));
    ViewGroup bar = show("{placeholder:'Type here',leftButton:{value:'+'},rightButton:{value:'Send'}}");
    assertEquals(3, bar.getChildCount());
    assertEquals("Type here", ((EditText) bar.getChildAt(1)).getHint().toString());
    // Only the input class is compared; other variation and flag bits are masked off.
    assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) bar.getChildAt(1)).getInputType() & InputType.TYPE_MASK_CLASS);
    assertEquals("Send", ((TextView) bar.getChildAt(2)).getText().toString());
    // A second show while a bar exists is refused with "Already showing".
    show("{}");
    assertEquals(List.of("error: Unknown color", "{\"ready\":true}", "error: Already showing"), events);
  }

  @Test
  public void typingReportsTextTogglesTheRightButtonAndReportsGrowth() throws Exception {
    // Only a right button, so the field is child 0 and the button child 1.
    ViewGroup bar = show("{suppressSuggestions:false,rightButton:{value:'Send'}}");
    EditText field = (EditText) bar.getChildAt(0);
    View send = bar.getChildAt(1);
    // The right button stays hidden while the field is empty, and shows once text is entered.
    assertEquals(View.INVISIBLE, send.getVisibility());
    field.append("Hi");
    assertEquals("{\"textChanged\":\"Hi\"}", last());
    assertEquals(View.VISIBLE, send.getVisibility());
    field.setText("");
    assertEquals("{\"textChanged\":\"\"}", last());
    assertEquals(View.INVISIBLE, send.getVisibility());

    field.setText("three\nlines\nhigh");
    // Growth is reported after layout, which only happens once the looper runs.
    ShadowLooper.idleMainLooper();
    JSONObject growth = new JSONObject(last());
    assertEquals(field.getHeight(), growth.getInt("contentHeight"));
    // contentHeight is the field's new height, and the positive diff means it grew past one line.
    assertTrue(growth.getInt("contentHeightDiff") > 0);
  }

  @Test
  public void sendByRightButtonOrDoneClearsTheFieldAndSkipsEmptyText() throws Exception {
    ViewGroup bar = show(BUTTONS);
    EditText field = (EditText) bar.getChildAt(1);
    showKeyboardOn(field);
    field.append("Hi");
    events.clear();
    // The right button reports the text with messengerRightButtonPressed true, then clearing the
    // field reports the empty text.
    touch(bar.getChildAt(2));
    assertEquals(List.of("{\"messengerRightButtonPressed\":true,\"text\":\"Hi\"}", "{\"textChanged\":\"\"}"), events);
    // Submitting hides the keyboard unless keepOpenAfterSubmit is set.
    assertFalse(keyboardVisible());

    field.append("Yo");
    events.clear();
    // The Done key submits the same way, but with messengerRightButtonPressed false.
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals(List.of("{\"messengerRightButtonPressed\":false,\"text\":\"Yo\"}", "{\"textChanged\":\"\"}"), events);

    events.clear();
    touch(bar.getChildAt(2));
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    // With an empty field neither the button nor Done reports anything.
    assertTrue(events.isEmpty());
  }

  @Test
  public void keepOpenAfterSubmitLeavesTheKeyboardUp() throws Exception {
    // Only a right button, so it is child 1; the field still clears after the press but the
    // keyboard stays visible.
    ViewGroup bar = show("{keepOpenAfterSubmit:true,rightButton:{value:'Send'}}");
    EditText field = (EditText) bar.getChildAt(0);
    showKeyboardOn(field);
    field.append("Hi");
    touch(bar.getChildAt(1));
    assertEquals("{\"textChanged\":\"\"}", last());
    assertTrue(keyboardVisible());
  }

  @Test
  public void leftButtonIsSilentWhileTextIsEnteredWhenSoConfigured() throws Exception {
    // Only a left button: it is child 0 and the field child 1.
    ViewGroup bar = show("{leftButton:{value:'+',disabledWhenTextEntered:true}}");
    touch(bar.getChildAt(0));
    assertEquals("{\"messengerLeftButtonPressed\":true}", last());
    ((EditText) bar.getChildAt(1)).append("Hi");
    events.clear();
    touch(bar.getChildAt(0));
    // Once the field has text, disabledWhenTextEntered makes the left button report nothing.
    assertTrue(events.isEmpty());
  }

  @Test
  public void maxCharsRefusesCharactersPastTheLimit() throws Exception {
    // No buttons, so the field is the bar's only child.
    EditText field = (EditText) show("{maxChars:3}").getChildAt(0);
    for (char c : "abcd".toCharArray()) {
      field.append(String.valueOf(c));
    }
    // With maxChars 3 the fourth character is refused and "abc" remains.
    assertEquals("abc", field.getText().toString());
  }

  @Test
  public void buttonFaces() throws Exception {
    // An unknown "fa" icon is reported as an error but the bar is still built; the "ion" face also
    // loads, so no font error appears.
    ViewGroup bar = show("{leftButton:{type:'fa',value:'no-such-icon'},rightButton:{type:'ion',value:'x'}}");
    // Both fonts load from the assets: no "font not found" error.
    assertEquals(List.of("error: Could not find fontawesome resource fa_no_such_icon, you're probably trying to use a "
        + "relatively new fa icon. Using fa-paper-plane-o as fallback.", "{\"ready\":true}"), events);
    // The left button still gets a glyph face after the error.
    assertEquals("\uf1d9", ((TextView) bar.getChildAt(0)).getText().toString());

    // Hiding first, because a second show with a bar present is refused.
    keyboard.hideMessenger(new JSONObject(), listener);
    ShadowLooper.idleMainLooper();
    TextView bold = (TextView) show("{leftButton:{value:'Go',textStyle:'bold'}}").getChildAt(0);
    assertEquals(Typeface.BOLD, bold.getTypeface().getStyle());
  }

  @Test
  @Config(shadows = ShadowKeyboardDecorView.class)
  public void keyboardShowAndHideAreReportedInDp() throws Exception {
    ViewGroup bar = show(BUTTONS);
    View decor = activity.getWindow().getDecorView();
    events.clear();
    ShadowKeyboardDecorView.keyboardHeight = 200;
    // A new layout makes the library measure the visible frame again.
    decor.requestLayout();
    ShadowLooper.idleMainLooper();
    // The reported height is the 200 px covered plus the bar's own height, so a 50 px bar would
    // give 250.
    assertEquals("{\"keyboardDidShow\":true,\"keyboardHeight\":" + (bar.getHeight() + 200) + "}", last());
    ShadowKeyboardDecorView.keyboardHeight = 0;
    decor.requestLayout();
    ShadowLooper.idleMainLooper();
    // When the frame is whole again, a hide event is reported without a height.
    assertEquals("{\"keyboardDidHide\":true}", last());
  }

  @Test
  public void callsThatNeedTheBarReportErrorsWithoutIt() throws Exception {
    // Without a bar each call reports its own error at once, in call order, with no looper idling
    // needed.
    keyboard.showMessengerKeyboard(listener);
    keyboard.hideMessengerKeyboard(listener);
    keyboard.updateMessenger(new JSONObject(), listener);
    keyboard.hideMessenger(new JSONObject(), listener);
    assertEquals(List.of(
        "error: Call 'showMessenger' first. You can use this method to give focus back to the messenger once its lost.",
        "error: Keyboard wasn't showing.",
        "error: Call 'showMessenger' first.",
        "error: Already hidden"), events);
  }

  @Test
  public void showAndHideTheKeyboard() throws Exception {
    // No buttons, so the field is child 0; showKeyboard gives focus only after a delay.
    EditText field = (EditText) show("{text:'Hello',showKeyboard:true}").getChildAt(0);
    // Focus is still absent at 399 ms and arrives with the next millisecond, so the delay is 400
    // ms.
    ShadowLooper.idleMainLooper(399, TimeUnit.MILLISECONDS);
    assertFalse(field.hasFocus());
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    assertTrue(field.hasFocus());
    assertTrue(keyboardVisible());

    // The test sets the focus itself, as Robolectric's activity does not track it.
    shadowOf(activity).setCurrentFocus(field);
    keyboard.hideMessengerKeyboard(listener);
    ShadowLooper.idleMainLooper();
    assertFalse(keyboardVisible());
    // The caret is moved to the start so the next call can be seen moving it.
    field.setSelection(0);
    keyboard.showMessengerKeyboard(listener);
    ShadowLooper.idleMainLooper();
    assertTrue(keyboardVisible());
    // Showing the keyboard puts the caret at the end of the text, here 5 for "Hello".
    assertEquals(5, field.getSelectionStart());
    // A successful call is reported with a null json, recorded as "null".
    assertEquals("null", last());
  }

  @Test
  public void updateMessengerSetsTextAndAValidCaret() throws Exception {
    EditText field = (EditText) show("{}").getChildAt(0);
    keyboard.updateMessenger(new JSONObject("{text:'Hello',caretIndex:2}"), listener);
    ShadowLooper.idleMainLooper();
    assertEquals("Hello", field.getText().toString());
    assertEquals(2, field.getSelectionStart());
    // Caret index 6 is past the end of "Hello", so it is ignored and the caret stays at 2;
    // showKeyboard still shows the keyboard.
    keyboard.updateMessenger(new JSONObject("{caretIndex:6,showKeyboard:true}"), listener);
    ShadowLooper.idleMainLooper();
    assertEquals(2, field.getSelectionStart());
    assertTrue(keyboardVisible());
  }

  @Test
  public void hideMessengerRemovesTheBarAfterTheSlideAndAllowsANewOne() throws Exception {
    show(BUTTONS);
    // With animated true the success is reported at once while the bar stays attached until the
    // slide ends.
    keyboard.hideMessenger(new JSONObject("{animated:true}"), listener);
    assertEquals("null", last());
    assertNotNull(bar());
    // After 500 ms the bar is gone from the content.
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    assertNull(bar());
    // A new show succeeds once the old bar is removed; with no buttons the bar holds only the
    // field.
    assertEquals(1, show("{animated:true}").getChildCount());
    assertEquals("{\"ready\":true}", last());
  }

  @Test
  @Config(instrumentedPackages = "nl.ixdavia.plugins.nativekeyboard.lib")
  public void afterTheDemoMinutesGuardedCallsAreRefused() throws Exception {
    EditText field = (EditText) show(BUTTONS).getChildAt(1);
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    String refused = "error: No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.";
    // Past the 5 minutes, updateMessenger is refused and the field text stays empty.
    keyboard.updateMessenger(new JSONObject("{text:'Hello'}"), listener);
    assertEquals(refused, last());
    assertEquals("", field.getText().toString());

    // Hiding is still allowed and removes the bar.
    keyboard.hideMessenger(new JSONObject(), listener);
    ShadowLooper.idleMainLooper();
    assertNull(bar());
    // A new showMessenger is refused the same way and builds no bar.
    assertNull(show(BUTTONS));
    assertEquals(refused, last());
  }
}
