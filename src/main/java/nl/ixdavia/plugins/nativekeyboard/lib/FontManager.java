package nl.ixdavia.plugins.nativekeyboard.lib;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the icon fonts that NativeKeyboardImpl uses from the app's assets.
 */
public class FontManager {

  /**
   * Returns the typeface at that path in the app's assets, or null when it can't be had.
   */
  public static Typeface getTypeface(Context context, String path) {
    // Typeface.createFromAsset throws a RuntimeException when the asset is missing or unreadable,
    // so callers get null instead.
    try {
      return Typeface.createFromAsset(context.getAssets(), path);
    } catch (RuntimeException e) {
      return null;
    }
  }
}
