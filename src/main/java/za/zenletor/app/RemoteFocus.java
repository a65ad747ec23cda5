/*
 * Supports a TV-remote interface: detects television devices, and walks view trees to make
 * clickable text and image views focusable in touch mode or to find a visible exit button. It also
 * tracks a long press of an info key that toggles a diagnostics flag kept in the instance.
 */
package za.zenletor.app;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

final class RemoteFocus {
  static final long INFO_HOLD_MS = 3000;

  private long infoDown = -1;
  private boolean diagnostics;

  /**
   * True for a television UI mode, or when the package manager reports leanback or television
   * features; a null manager falls back to the UI mode alone.
   */
  static boolean isTv(PackageManager packages, int uiMode) {
    if ((uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) return true;
    return packages != null
        && (packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        || packages.hasSystemFeature(PackageManager.FEATURE_TELEVISION));
  }

  /**
   * Recurses through the whole tree and returns how many views it changed; a second pass over the
   * same tree returns 0.
   */
  static int touchFocusable(View view) {
    int changed = 0;
    if ((view instanceof TextView || view instanceof ImageView)
        && view.isFocusable()
        && view.isClickable()
        && !view.isFocusableInTouchMode()) {
      view.setFocusableInTouchMode(true);
      changed++;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        changed += touchFocusable(group.getChildAt(index));
      }
    }
    return changed;
  }

  /**
   * Depth-first search returning the first Button labeled exactly "Exit" or "Exit live" whose own
   * visibility is VISIBLE; a null label counts as empty.
   */
  static Button exitButton(View view) {
    if (view instanceof Button) {
      Button button = (Button) view;
      CharSequence text = button.getText();
      String label = text == null ? "" : text.toString();
      if ((label.equals("Exit") || label.equals("Exit live"))
          && view.getVisibility() == View.VISIBLE) return button;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        Button result = exitButton(group.getChildAt(index));
        if (result != null) return result;
      }
    }
    return null;
  }

  /**
   * infoDown keeps the down time of the current press. A repeat with the same down time at least
   * 3000 ms later toggles diagnostics once and clears infoDown, so further repeats of that press
   * do nothing. Pressed at 1000 with a repeat at 4000, it toggles.
   */
  boolean infoHold(int action, int repeat, long down, long eventMillis) {
    if (action == KeyEvent.ACTION_DOWN) {
      if (repeat == 0) {
        infoDown = down;
        return false;
      }
      if (infoDown == down && eventMillis - down >= INFO_HOLD_MS) {
        infoDown = -1;
        diagnostics = !diagnostics;
        return true;
      }
      return false;
    }
    if (action == KeyEvent.ACTION_UP) infoDown = -1;
    return false;
  }

  boolean diagnostics() {
    return diagnostics;
  }
}
