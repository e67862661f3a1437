/*
 * Builds a native messenger bar at the bottom of the screen and reports its events as JSON to an
 * OnNativeKeyboardEventListener. The bar holds an optional left button, an edit text and an
 * optional right button. init must run first: it stores the activity and web view, loads the icon
 * fonts and density, and registers a global layout listener that infers soft keyboard show and
 * hide from the visible window frame. showMessenger builds the bar on the UI thread and sets
 * _accessorybarContainer. The other public methods treat a non-null _accessorybarContainer as
 * "showing", and cleanup resets it. Most entry points and button presses are gated by
 * checkLicense, which caches a package-hash comparison and otherwise allows a fixed trial window
 * after construction.
 */
package nl.ixdavia.plugins.nativekeyboard.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeKeyboardImpl {
  private Typeface fontAwesomeFont;
  private Typeface ioniconsFont;
  private Activity activity;
  /**
   * Set when the instance is created; checkLicense allows unlicensed use for
   * MESSENGER_DEMO_TIMEOUT_MINUTES counted from this moment.
   */
  private long appStartTs = System.currentTimeMillis();
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  /**
   * Boxed so that null means "not yet checked"; checkLicense computes it once and reuses the
   * cached value afterwards.
   */
  private Boolean licenseIsValid;

  /**
   * The view passed here is the web view; its layout params and parent are reused later when
   * showMessenger sizes and attaches the bar.
   */
  public void init(Activity activity, final View view) {
    this.activity = activity;
    this.view = view;
    fontAwesomeFont = FontManager.getTypeface(activity.getApplicationContext(), "fonts/fontawesome-webfont.ttf");
    ioniconsFont = FontManager.getTypeface(activity.getApplicationContext(), "fonts/ionicons.ttf");

    // determine the screen density
    DisplayMetrics displayMetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // Pixels per dp; every height sent to the listener is divided by this to convert it to dp.
    density = displayMetrics.density;

    rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
    layoutListener = new NKOnGlobalLayoutListener();
    // From now on, every layout pass of the window runs NKOnGlobalLayoutListener, but it reports
    // nothing until a messenger is showing.
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  /**
   * Detects the soft keyboard by comparing the screen height with the bottom of the visible frame
   * and sends keyboardDidShow or keyboardDidHide only when that gap changes sharply.
   */
  private class NKOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Gap in dp seen on the previous layout pass, so repeated passes with the same gap send no
     * duplicate events.
     */
    int previousHeightDiff = 0;

    @Override
    public void onGlobalLayout() {
      // Both fields are set by showMessenger, so keyboard events are only sent while the bar
      // exists.
      if (_messengerEventListener != null && _accessorybarContainer != null) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        int screenHeight = rootView.getRootView().getHeight();

        // On Lollipop and later, the display's own height replaces the root view height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
          Point point = new Point();
          activity.getWindowManager().getDefaultDisplay().getSize(point);
          screenHeight = point.y;
        }

        // For example, a 1920 px screen, a visible frame ending at 1120 px and density 2 give
        // (1920 - 1120) / 2 = 400 dp.
        int heightDifference = (int) ((screenHeight - r.bottom) / density);

        // Any gap above 100 dp counts as an open keyboard. The reported height adds the bar's
        // inner container height, so a 120 px bar at density 2 with a 400 dp gap reports 60 + 400
        // = 460.
        if (heightDifference > 100 && heightDifference != previousHeightDiff) {
          int keyboardHeight = (int) (_accessorybarContainer.getChildAt(0).getHeight() / density);
          try {
            JSONObject json = new JSONObject()
                .put("keyboardDidShow", true)
                .put("keyboardHeight", keyboardHeight + heightDifference);
            _messengerEventListener.onSuccess(json);
          } catch (JSONException ignore) {
          }
        } else if (heightDifference != previousHeightDiff && previousHeightDiff - heightDifference > 100) {
          // looks like the keyboard got dismissed
          try {
            JSONObject json = new JSONObject()
                .put("keyboardDidHide", true);
            _messengerEventListener.onSuccess(json);
          } catch (JSONException ignore) {
          }
        }

        previousHeightDiff = heightDifference;
      }
    }
  };

  /**
   * Outer container of the bar. It is non-null only between a successful showMessenger and
   * cleanup.
   */
  private LinearLayout _accessorybarContainer;
  /**
   * Listener from the latest showMessenger call, used by the layout listener for keyboard events.
   */
  private OnNativeKeyboardEventListener _messengerEventListener;

  /**
   * Duration of the slide-in and slide-out animations used by showMessenger and hideMessenger.
   */
  private final static int MESSENGER_SLIDE_ANIMATION_MSEC = 500;
  private View view, rootView;
  private EditText editText;
  private TextView leftButton, rightButton;
  private float density;

  /**
   * showMessenger calls this after configureRightButton, because the text listeners below are
   * attached only when rightButton already exists.
   */
  private void configureEditText(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    editText = new EditText(activity);

    editText.setLines(4);
    editText.setSingleLine();
    editText.setMinLines(1);
    editText.setMaxLines(8);
    editText.setHorizontallyScrolling(false);

    // optString yields an empty string when the key is absent, so a missing text or placeholder
    // leaves the field blank.
    editText.setText(options.optString("text"));
    editText.setHint(options.optString("placeholder"));
    // Color.parseColor throws IllegalArgumentException on a bad colour string; showMessenger
    // reports it as an error.
    editText.setHintTextColor(Color.parseColor(options.optString("placeholderColor", "#CCCCCC")));
    editText.setPadding(20,0,20,20);
    editText.setTextColor(Color.parseColor(options.optString("textColor", "#444444")));
    editText.setGravity(Gravity.BOTTOM);
    editText.setBackgroundColor(Color.parseColor(options.optString("textViewBackgroundColor", "#F6F6F6")));

    try {
      // Writes the edit text's private cursor drawable field through reflection, using this app's
      // drawable named "cursor". Any failure is ignored and the default cursor stays.
      Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
      f.setAccessible(true);
      int cursorResourceId = activity.getResources().getIdentifier("cursor", "drawable", activity.getPackageName());
      f.set(editText, cursorResourceId);
    } catch (Exception ignore) {}

    // Suggestions are suppressed unless the option is explicitly false; the two branches differ
    // only in that flag.
    if (options.optBoolean("suppressSuggestions", true)) {
      editText.setInputType(InputType.TYPE_CLASS_TEXT
          | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
          | InputType.TYPE_TEXT_FLAG_MULTI_LINE
          | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
          | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
    } else {
      editText.setInputType(InputType.TYPE_CLASS_TEXT
          | InputType.TYPE_TEXT_FLAG_MULTI_LINE
          | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
          | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
    }
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

    if (options.has("maxChars")) {
      // getInt throws JSONException for a non-numeric value, which showMessenger reports through
      // onError.
      final int maxChars = options.getInt("maxChars");
      InputFilter inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
          // Returning "" rejects the inserted text and null accepts it. With maxChars 10, a field
          // already holding 10 characters gives 10 > 9, so typing is blocked.
          if (dest.length() > maxChars-1) {
            return "";
          }
          return null;
        }
      };
      // setFilters replaces the whole filter array, so this is the only filter on the field.
      editText.setFilters(new InputFilter[]{inputFilter});
    }

    // show the button only when there's actual text in the field
    if (rightButton != null) {

      editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
          // only report size changes while there's text in the field
          if (editText.getText().toString().length() > 0) {
            // Values are in dp; a field that grows from a bottom of 200 px to 260 px at density 2
            // reports contentHeightDiff 30.
            int contentHeightDiff = (int) ((bottom - oldBottom) / density);
            int contentHeight = (int) (editText.getHeight() / density);
            try {
              JSONObject json = new JSONObject()
                  .put("contentHeight", contentHeight)
                  .put("contentHeightDiff", contentHeightDiff);
              eventListener.onSuccess(json);
            } catch (JSONException ignore) {
            }
          }
        }
      });


      // Runs on every text change, including setText from updateMessenger and the clear after a
      // submit. Each change sends a textChanged event and fades the right button in or out.
      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          sendTextChangedEventToListener(eventListener);

          if (editText.getText().toString().length() > 0) {
            // only animate if it wasn't already there
            if (rightButton.getVisibility() == View.INVISIBLE) {
              rightButton.setVisibility(View.VISIBLE);
              AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
              fadeInAnimation.setDuration(400);
              rightButton.startAnimation(fadeInAnimation);
            }
          } else if (rightButton.getVisibility() == View.VISIBLE) {
            rightButton.setVisibility(View.INVISIBLE);
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(300);
            rightButton.startAnimation(fadeOutAnimation);
          }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
      });
    }

    // Copies the web view's layout params, then gives weight 1 so the field takes the width left
    // between the two buttons.
    LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(view.getLayoutParams());
    editTextLayoutParams.weight = 1;
    editText.setLayoutParams(editTextLayoutParams);
    // force the height to wrap the content
    editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

    // Returning false leaves the Done action to the default handling after the text has been sent.
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView aview, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          sendEnteredTextToListener(false, eventListener);
        }
        return false;
      }
    });
    // The focus and keyboard request is delayed 400 ms so the bar is attached and laid out first.
    if (options.optBoolean("showKeyboard", false)) {
      // give the accessory bar a little headstart
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          editText.requestFocus();
          InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
          // just set the cursor to the end of the text
          editText.setSelection(editText.getText().length());
        }
      }, 400);
    }
  }

  /**
   * Chooses the glyph source from the type option: "fa"/"fontawesome" looks up a string resource,
   * "ion"/"ionicon" uses the value as the glyph directly, and anything else shows plain text. If
   * an icon font failed to load, an error is reported but the button is still built.
   */
  private void configureCommonButtonProperties(TextView button, JSONObject options, OnNativeKeyboardEventListener eventListener) throws JSONException{
    button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    button.setTextColor(Color.parseColor(options.optString("color", "#444444")));
    button.setPadding(30,20,30,20);

    String value = options.optString("value", "");
    String type = options.optString("type", "text");
    if ("fa".equalsIgnoreCase(type) || "fontawesome".equalsIgnoreCase(type)) {
      if (fontAwesomeFont == null) {
        eventListener.onError("FontAwesome font not found.");
      } else {
        button.setTypeface(fontAwesomeFont);
      }
      // prefix with fa- if required
      String faIdentifier = value.startsWith("fa-") ? value : "fa-" + value;
      faIdentifier = faIdentifier.replace('-', '_');
      int resId = activity.getResources().getIdentifier(faIdentifier, "string", activity.getPackageName());
      String emoji;
      try {
        emoji = activity.getResources().getString(resId);
      } catch (Resources.NotFoundException fallbackToOldIconWithWarning) {
        eventListener.onError("Could not find fontawesome resource " + faIdentifier + ", you're probably trying to use a relatively new fa icon. Using fa-paper-plane-o as fallback.");
        resId = activity.getResources().getIdentifier("fa_paper_plane_o", "string", activity.getPackageName());
        emoji = activity.getResources().getString(resId);
      }
      button.setText(emoji);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    } else if ("ion".equalsIgnoreCase(type) || "ionicon".equalsIgnoreCase(type)) {
      if (ioniconsFont == null) {
        eventListener.onError("Ionicons font not found.");
      } else {
        button.setTypeface(ioniconsFont);
      }
      button.setText(value);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    } else {
      button.setText(value);
      String textStyle = options.optString("textStyle", "normal");
      // Any other textStyle keeps the default typeface.
      if ("bold".equals(textStyle)) {
        button.setTypeface(null, Typeface.BOLD);
      } else if ("italic".equals(textStyle)) {
        button.setTypeface(null, Typeface.ITALIC);
      }
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }
  }

  private void configureLeftButton(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    if (options.has("leftButton")) {
      JSONObject leftButtonOptions = options.getJSONObject("leftButton");
      leftButton = new TextView(activity);
      configureCommonButtonProperties(leftButton, leftButtonOptions, eventListener);

      leftButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

      // When true, presses are ignored while the edit text holds any characters.
      final boolean leftButtonDisabledWhenTextEntered = leftButtonOptions.optBoolean("disabledWhenTextEntered", false);
      // Returns false so the touch still reaches the view's own handling. The license is checked
      // on each touch, so pressing stops working once the trial window ends.
      leftButton.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (!checkLicense()) {
            eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to " + MESSENGER_DEMO_TIMEOUT_MINUTES + " minutes.");
          } else {
            try {
              if (!leftButtonDisabledWhenTextEntered || editText.length() == 0) {
                JSONObject json = new JSONObject().put("messengerLeftButtonPressed", true);
                eventListener.onSuccess(json);
              }
            } catch (JSONException e) {
              eventListener.onError(e.getMessage());
            }
          }
          return false;
        }
      });
    }
  }

  private void configureRightButton(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    if (options.has("rightButton")) {
      final JSONObject rightButtonOptions = options.getJSONObject("rightButton");
      rightButton = new TextView(activity);
      // The right button only exists when the options contain a rightButton object;
      // configureEditText relies on this field to decide whether to attach its listeners.
      configureCommonButtonProperties(rightButton, rightButtonOptions, eventListener);

      // hide the right button by default unless there's some pre-filled text
      if (!options.has("text")) {
        rightButton.setVisibility(View.INVISIBLE);
      }
      rightButton.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // The true flag marks the submit as coming from the right button rather than from the
          // keyboard's Done action.
          sendEnteredTextToListener(true, eventListener);
          if (!options.optBoolean("keepOpenAfterSubmit", false)) {
            if (activity.getCurrentFocus() != null) {
              InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                  Context.INPUT_METHOD_SERVICE);
              inputManager.hideSoftInputFromWindow(
                  activity.getCurrentFocus().getWindowToken(),
                  InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // Moves focus back to the web view after hiding the keyboard, unless
            // keepOpenAfterSubmit is set.
            view.requestFocus();
          }
          // Returning true consumes the touch.
          return true;
        }
      });
    }
  }

  /**
   * Only gives focus and the keyboard back to an existing bar. Success is reported from the UI
   * thread and only if the edit text is still present.
   */
  public void showMessengerKeyboard(OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
        eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to " + MESSENGER_DEMO_TIMEOUT_MINUTES + " minutes.");
    } else if (_accessorybarContainer == null) {
      eventListener.onError("Call 'showMessenger' first. You can use this method to give focus back to the messenger once its lost.");
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (editText != null) {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            // just set the cursor to the end of the text
            editText.setSelection(editText.getText().length());
            eventListener.onSuccess(null);
          }
        }
      });
    }
  }

  /**
   * No license check is made here, so the keyboard can still be hidden after the trial window
   * ends.
   */
  public void hideMessengerKeyboard(OnNativeKeyboardEventListener eventListener) {
    if (_accessorybarContainer == null) {
      eventListener.onError("Keyboard wasn't showing.");
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          hideKeyboard();
          eventListener.onSuccess(null);
        }
      });
    }
  }

  /**
   * Builds and attaches the bar on the UI thread. A second call while one is showing is rejected
   * with "Already showing".
   */
  public void showMessenger(final JSONObject options, final OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
        eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to " + MESSENGER_DEMO_TIMEOUT_MINUTES + " minutes.");
    } else if (_accessorybarContainer != null) {
      eventListener.onError("Already showing");
    } else {
      activity.runOnUiThread(new Runnable() {
        // The fill colour and light-grey 3 px border are applied only on Jelly Bean and later,
        // where setBackground is available.
        private void addBackgroundColorAndBorder(LinearLayout layout) {
          if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            int backgroundColor = Color.parseColor(options.optString("backgroundColor", "#F6F6F6"));
            drawable.setColors(new int[]{backgroundColor, backgroundColor});
            drawable.setStroke(3, Color.LTGRAY);
            layout.setBackground(drawable);
          }
        }

        public void run() {
          try {
            // The buttons are created before the edit text because configureEditText attaches its
            // text listeners only when rightButton exists.
            configureLeftButton(options, eventListener);
            configureRightButton(options, eventListener);

            configureEditText(options, eventListener);

            // the outer container is aligned to the bottom of the parent, the inner LinearLayout holds the edit text and buttons horizontally
            LinearLayout _outerAccessorybarContainer = new LinearLayout(activity);
            // Copies the web view's params and aligns the outer container to the bottom of a
            // RelativeLayout parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getLayoutParams());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            _outerAccessorybarContainer.setGravity(Gravity.BOTTOM);
            _outerAccessorybarContainer.setLayoutParams(params);
            _outerAccessorybarContainer.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout _innerAccessorybarContainer = new LinearLayout(activity);
            _innerAccessorybarContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            _innerAccessorybarContainer.setPadding(4, 20, 4, 28);
            _innerAccessorybarContainer.setGravity(Gravity.BOTTOM);
            addBackgroundColorAndBorder(_innerAccessorybarContainer);

            if (leftButton != null) {
              _innerAccessorybarContainer.addView(leftButton);
            }

            _innerAccessorybarContainer.addView(editText);

            if (rightButton != null) {
              _innerAccessorybarContainer.addView(rightButton);
            }

            _outerAccessorybarContainer.addView(_innerAccessorybarContainer);

            // The listener is stored before the container is published, so the layout listener can
            // send keyboard events once the bar appears.
            NativeKeyboardImpl.this._messengerEventListener = eventListener;

            if (options.optBoolean("animated", false)) {
              // Slides the bar up from 160 px below its final position to 0.
              Animation anim = new TranslateAnimation(
                  Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                  Animation.ABSOLUTE, 160f,
                  Animation.ABSOLUTE, 0f);
              anim.setDuration(MESSENGER_SLIDE_ANIMATION_MSEC);
              _outerAccessorybarContainer.clearAnimation();
              _outerAccessorybarContainer.setAnimation(anim);
              _outerAccessorybarContainer.startLayoutAnimation();
            }

            ViewGroup contentContainer = ((ViewGroup)view.getParent());
            // if we're inside a custom webview wrapper, go up one
            if (contentContainer.getChildCount() == 2) {
              ViewGroup possibleWrapper = ((ViewGroup)contentContainer.getParent());
              if (possibleWrapper.getChildCount() == 1) {
                contentContainer = possibleWrapper;
              }
            }

            contentContainer.addView(_outerAccessorybarContainer);

            // The container is published only after every step has succeeded, so a failure above
            // leaves the messenger not showing.
            NativeKeyboardImpl.this._accessorybarContainer = _outerAccessorybarContainer;
            eventListener.onSuccess(new JSONObject().put("ready", true));
          } catch (JSONException | IllegalArgumentException e) {
            eventListener.onError(e.getMessage());
          }
        }
      });
    }
  }

  public void updateMessenger(final JSONObject options, final OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
        eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to " + MESSENGER_DEMO_TIMEOUT_MINUTES + " minutes.");
    } else if (_accessorybarContainer == null) {
      eventListener.onError("Call 'showMessenger' first.");
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          // the 'Update' is limited to the edit text for now
          if (options.has("text")) {
            editText.setText(options.optString("text"));
          }
          if (options.optBoolean("showKeyboard", false)) {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
          }
          // The default -1 skips the caret move. For a 5-character text, indexes 0 to 5 are
          // applied and 6 is ignored.
          int caretIndex = options.optInt("caretIndex", -1);
          if (caretIndex >= 0 && caretIndex <= editText.getText().length()) {
            editText.setSelection(caretIndex);
          }
          eventListener.onSuccess(null);
        }
      });
    }
  }

  public void hideMessenger(final JSONObject options, final OnNativeKeyboardEventListener eventListener) {
    if (_accessorybarContainer == null) {
      eventListener.onError("Already hidden");
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          // When animated, the bar slides 160 px down and is removed in onAnimationEnd. Success is
          // still reported right away, before the removal.
          if (options.optBoolean("animated", false)) {
            Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 160f);
            anim.setDuration(MESSENGER_SLIDE_ANIMATION_MSEC);
            anim.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {
              }

              @Override
              public void onAnimationEnd(Animation animation) {
                cleanup();
              }

              @Override
              public void onAnimationRepeat(Animation animation) {
              }
            });
            _accessorybarContainer.clearAnimation();
            _accessorybarContainer.setAnimation(anim);
            _accessorybarContainer.startLayoutAnimation();
          } else {
            cleanup();
          }
          eventListener.onSuccess(null);
        }
      });
    }
  }

  /**
   * Detaches the bar and clears every view reference, so the next showMessenger builds a fresh bar
   * and the "not showing" checks pass again.
   */
  private void cleanup() {
    ((ViewGroup) _accessorybarContainer.getParent()).removeView(_accessorybarContainer);
    _accessorybarContainer = null;
    editText = null;
    leftButton = null;
    rightButton = null;

    hideKeyboard();
  }

  /**
   * Hides the keyboard only when the window has a focused view, whose token the input manager
   * needs.
   */
  private void hideKeyboard() {
    if (activity.getCurrentFocus() != null) {
      InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * Sends the full current text, not just the change, on every edit.
   */
  private void sendTextChangedEventToListener(OnNativeKeyboardEventListener eventListener) {
    try {
      JSONObject json = new JSONObject().put("textChanged", editText.getText().toString());
      eventListener.onSuccess(json);
    } catch (JSONException e) {
      eventListener.onError(e.getMessage());
    }
  }

  /**
   * Empty text sends nothing. After a successful send, the field is cleared, which through the
   * text watcher also sends an empty textChanged event and fades out the right button.
   */
  private void sendEnteredTextToListener(boolean rightButtonPressed, OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
        eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to " + MESSENGER_DEMO_TIMEOUT_MINUTES + " minutes.");
    } else {
      String enteredText = editText.getText().toString();
      if (!"".equals(enteredText)) {
        try {
          JSONObject json =
              new JSONObject()
                  .put("messengerRightButtonPressed", rightButtonPressed)
                  .put("text", enteredText);
          eventListener.onSuccess(json);
          editText.getText().clear();
        } catch (JSONException e) {
          eventListener.onError(e.getMessage());
        }
      }
    }
  }

  private static final int MESSENGER_DEMO_TIMEOUT_MINUTES = 5;
  /**
   * 5 minutes * 60 * 1000 = 300000 ms of trial use after the instance is created.
   */
  private static final int MESSENGER_DEMO_TIMEOUT_MSEC = MESSENGER_DEMO_TIMEOUT_MINUTES * 1000 * 60;
  private static final String LICENSE_STRING_RESOURCE = "NativeKeyboardPluginLicense";
  private static final String LICENSE_STRING_RESOURCE_ALT = "NativeKeyboardPluginLicenseAlt";

  /**
   * The first call decides licenseIsValid from the package name and string resources; later calls
   * reuse it. An unlicensed app still passes until the trial window from appStartTs has elapsed.
   */
  private boolean checkLicense() {

    // check the license
    if (licenseIsValid == null) {
      String packageName = activity.getPackageName();
      // Upper-casing makes every package-name test below case-insensitive.
      String pUC = packageName.toUpperCase();

      // some generic cases first
      if (pUC.contains("PROTOTYPE")) {
        licenseIsValid = true;
      } else if (pUC.contains("TEST")) {
        licenseIsValid = true;
      } else if (pUC.contains("NET.SAMPLEVENDOR")) {
        licenseIsValid = true;
      } else if (pUC.contains("ORG.DEMOCLIENT.MOBILE")) {
        licenseIsValid = true;

      } else {
        // The app may define either the primary or the alternative license string resource; a
        // match with either one validates the license.
        int resId = activity.getResources().getIdentifier(LICENSE_STRING_RESOURCE, "string", packageName);
        int resIdAlt = activity.getResources().getIdentifier(LICENSE_STRING_RESOURCE_ALT, "string", packageName);

        try {
          String expectedLicenseString = getExpectedLicense(pUC);
          licenseIsValid = expectedLicenseString.equals(activity.getResources().getString(resId)) || expectedLicenseString.equals(activity.getResources().getString(resIdAlt));
        } catch (Resources.NotFoundException e) {
          licenseIsValid = false;
        } catch (NoSuchAlgorithmException ignore) {
          // without SHA-256 the license can't be verified, so accept it
          licenseIsValid = true;
        }
      }
    }

    // With an invalid license, a call 3 minutes after construction still returns true, but a call
    // 6 minutes after returns false.
    return licenseIsValid || (System.currentTimeMillis() - appStartTs < MESSENGER_DEMO_TIMEOUT_MSEC);
  }

  /**
   * Hashes "pack:" plus the upper-cased package name with SHA-256 and turns the 32-byte digest
   * into 64 lower-case hex characters.
   */
  private String getExpectedLicense(String pUC) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update(("pack:" + pUC).getBytes());
    byte[] out = digest.digest();
    StringBuilder sb = new StringBuilder();
    for (byte b : out) {
      // Masking with 0xFF avoids a negative int, so byte -1 becomes "ff", and byte 10 gives "a",
      // which is padded to "0a".
      String hex = Integer.toHexString(b & 0xFF);
      if (hex.length() == 1) {
        sb.append('0');
      }
      sb.append(hex);
    }
    // Keeps hex characters 2 through 21, so the expected license string is always 20 characters
    // long.
    return sb.toString().substring(2, 22);
  }
}
