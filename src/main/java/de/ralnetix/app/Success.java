package de.ralnetix.app;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Centered success card with an animated checkmark.
 *  Self-contained: adds one view to the activity frame and removes it when done. */
final class Success {
    private Success() { }

    static void show(MainActivity act, String label) {
        final FrameLayout frame = act.frame;

        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(U.framed(act, U.SURFACE, 28, U.LINE2));
        card.setElevation(U.dp(act, 30));
        int pad = U.dp(act, 30);
        card.setPadding(pad, pad, pad, U.dp(act, 24));

        CheckView check = new CheckView(act);
        card.addView(check, new LinearLayout.LayoutParams(U.dp(act, 76), U.dp(act, 76)));

        TextView tv = U.text(act, label, 17, U.TEXT, true);
        tv.setGravity(Gravity.CENTER); tv.setAlpha(0f); tv.setTranslationY(U.dp(act, 8));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = U.dp(act, 14); card.addView(tv, tlp);

        card.setAlpha(0f); card.setScaleX(0.80f); card.setScaleY(0.80f);
        // The card starts invisible at 80% scale and is centred on the frame. It is the only view
        // this method adds.
        frame.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(0).setDuration(480)
                .setInterpolator(Anim.POP).start();
        check.play();
        U.haptic(card, U.H_CONFIRM);
        // The drawn check can't be read by screen readers, so announce the label without moving focus.
        card.announceForAccessibility(label);

        // label fades in after the check, then the whole card leaves
        tv.animate().alpha(1f).translationY(0).setStartDelay(480).setDuration(480)
                .setInterpolator(Anim.SOFT).start();
        // After 2.1 s the card fades out and is removed from the frame in the end action, so each
        // call leaves nothing behind.
        card.postDelayed(new Runnable() { @Override public void run() {
            card.animate().alpha(0f).scaleX(0.92f).scaleY(0.92f).setStartDelay(0).setDuration(320)
                    .setInterpolator(Anim.SMOOTH).withEndAction(new Runnable() { @Override public void run() {
                        frame.removeView(card);
                    } }).start();
        } }, 2100);
    }
}
