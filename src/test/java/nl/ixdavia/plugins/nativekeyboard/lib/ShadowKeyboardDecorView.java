package nl.ixdavia.plugins.nativekeyboard.lib;

import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Test shadow: a soft keyboard of keyboardHeight px covers the bottom of the visible frame. */
@Implements(className = "com.android.internal.policy.DecorView", isInAndroidSdk = false)
public class ShadowKeyboardDecorView extends ShadowViewGroup {
  /**
   * Static so a test can set it before layout; tests that raise it set it back to 0.
   */
  static int keyboardHeight;

  @Implementation
  @Override
  protected void getWindowVisibleDisplayFrame(Rect rect) {
    super.getWindowVisibleDisplayFrame(rect);
    // Shrinking the frame's bottom is how a shown soft keyboard appears to the app; 0 means no
    // keyboard.
    rect.bottom -= keyboardHeight;
  }
}
