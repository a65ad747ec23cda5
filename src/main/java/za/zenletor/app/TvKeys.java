/*
 * Maps Android key codes to remote actions: named media and channel keys, left or right direction,
 * up or down movement, and select keys.
 */
package za.zenletor.app;

import android.view.KeyEvent;

final class TvKeys {
  private TvKeys() {
  }

  /**
   * Returns the name for a channel or media key, with headset hook treated as play/pause, or null
   * for any other key.
   */
  static String remoteName(int code) {
    if (code == KeyEvent.KEYCODE_CHANNEL_UP) return "ChUp";
    if (code == KeyEvent.KEYCODE_CHANNEL_DOWN) return "ChDown";
    if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_HEADSETHOOK) return "PlayPause";
    if (code == KeyEvent.KEYCODE_MEDIA_PLAY) return "Play";
    if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) return "Pause";
    if (code == KeyEvent.KEYCODE_MEDIA_REWIND) return "RW";
    if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) return "FF";
    if (code == KeyEvent.KEYCODE_MEDIA_NEXT) return "Next";
    if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) return "Prev";
    return null;
  }

  /**
   * -1 for left, 1 for right and 0 for every other key, so the result works as a signed step.
   */
  static int horizontal(int code) {
    if (code == KeyEvent.KEYCODE_DPAD_LEFT) return -1;
    if (code == KeyEvent.KEYCODE_DPAD_RIGHT) return 1;
    return 0;
  }

  static boolean vertical(int code) {
    return code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN;
  }

  static boolean isSelect(int code) {
    return code == KeyEvent.KEYCODE_DPAD_CENTER
        || code == KeyEvent.KEYCODE_ENTER
        || code == KeyEvent.KEYCODE_NUMPAD_ENTER
        || code == KeyEvent.KEYCODE_BUTTON_A
        || code == KeyEvent.KEYCODE_BUTTON_SELECT;
  }
}
