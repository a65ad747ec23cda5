/*
 * Styles a button as a compact control with bold white text, a back-arrow icon before the label,
 * and a rounded background that changes with state under a white ripple. The one-argument form
 * uses the label "Exit". shape builds every rounded rectangle used for the states and the ripple
 * mask.
 */
package za.zenletor.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

/**
 * Styles the shared player Exit control entirely in code.
 */
final class PlayerButtonStyle {
    static void exit(Button button) {
        exit(button, "Exit");
    }

    static void exit(Button button, String label) {
        float density = button.getResources().getDisplayMetrics().density;
        int horizontal = Math.round(16 * density), vertical = Math.round(8 * density);

        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        button.setPadding(horizontal, vertical, horizontal, vertical);
        // The TextView minimums and the View minimums are stored separately, so both pairs are
        // zeroed and the padding alone sets the size.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setIncludeFontPadding(false);
        // Removing the animator and elevation stops the default press lift and shadow.
        button.setStateListAnimator(null);
        button.setElevation(0);
        // Back arrow before the label.
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.exit_back_arrow, 0, 0, 0);
        button.setCompoundDrawablePadding(Math.round(6 * density));

        // The first matching state wins, so pressed beats focused, and focused beats hovered. The
        // empty default set must stay last.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, shape(density, 0xFF333333, 0xFF777777));
        states.addState(new int[]{android.R.attr.state_focused}, shape(density, 0xFF333333, 0xFFFFFFFF));
        states.addState(new int[]{android.R.attr.state_hovered}, shape(density, 0xFF333333, 0xFF555555));
        states.addState(new int[0], shape(density, 0xCC141414, 0xFF555555));

        // The opaque white third layer is the ripple mask, so the ripple is clipped to the rounded
        // shape.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                states, shape(density, 0xFFFFFFFF, Color.TRANSPARENT)));
    }

    private static GradientDrawable shape(float density, int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(4 * density);
        // The stroke is at least 1 px; for example, density 0.75 rounds to 1.
        shape.setStroke(Math.max(1, Math.round(density)), stroke);
        return shape;
    }
}
