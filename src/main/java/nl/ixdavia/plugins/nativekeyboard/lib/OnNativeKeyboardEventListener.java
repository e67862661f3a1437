package nl.ixdavia.plugins.nativekeyboard.lib;

import org.json.JSONObject;

/**
 * Implemented by the caller of NativeKeyboardImpl. Events arrive as JSON through onSuccess (null
 * when a call only reports that it is done), failures as a message through onError.
 */
public interface OnNativeKeyboardEventListener {
  /**
   * json may be null, so implementations must check it before use.
   */
  void onSuccess(JSONObject json);

  void onError(String message);
}
