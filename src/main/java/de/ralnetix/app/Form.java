/*
 * Builds labelled form fields inside a MainActivity's layouts and drives their validation display.
 * field creates a vertical box holding a label and a hidden message line, and edit or picker then
 * inserts the input at index 1, between label and message, recording it in the Fld. Fld.error,
 * hint and ok show a message tinted with the error or success color and redraw the input's border
 * in that color, while clear hides the message and restores the default background. focusError and
 * scrollTo move focus to an invalid field and scroll the enclosing ScrollView to it.
 */
package de.ralnetix.app;

import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Form {
    private final MainActivity act;
    /**
     * Both colors are read from U once, at construction. showsError compares the message's text
     * color against err, so it works only while hint keeps using err.
     */
    final int err, good;

    Form(MainActivity a) { act = a; err = U.err(); good = U.ok(); }

    final class Fld {
        LinearLayout box; TextView label; View input; TextView msg;

        /** Show an error and shake the field; returns the view that should receive focus. */
        View error(String m) { hint(m); shake(box); return input != null ? input : box; }

        void hint(String m) { show(m, err); }
        void ok(String m) { show(m, good); }

        private void show(String m, int color) {
            msg.setText(m); msg.setTextColor(color); msg.setVisibility(View.VISIBLE);
            // Only a field that already has an input gets the 2dp colored border over the theme
            // fill. A field without one shows just the message text.
            if (input != null) input.setBackground(border(fill(), color, 14.0f));
        }

        /**
         * Error and success messages share the same msg view, so visibility alone is not enough: a
         * message shown by ok() returns false here.
         */
        boolean showsError() { return msg.getVisibility() == View.VISIBLE && msg.getCurrentTextColor() == err; }

        void clear() { msg.setVisibility(View.GONE); if (input != null) input.setBackground(U.field(act)); }
    }

    /**
     * The caller must follow this with edit or picker. Without one, input stays null and error()
     * shakes and returns the box instead.
     */
    Fld field(LinearLayout target, String label, boolean required) {
        Fld ff = new Fld();
        ff.box = new LinearLayout(act); ff.box.setOrientation(LinearLayout.VERTICAL);
        ff.label = U.text(act, required ? label + " *" : label, 14.0f, U.MUTED, true);
        ff.label.setTypeface(U.face(act, false, U.W_EXTRABOLD));
        // Screen readers speak this instead of the asterisk.
        if (required) ff.label.setContentDescription(label + ", Pflichtfeld");
        ff.box.addView(ff.label);
        ff.msg = U.text(act, "", 13.0f, err, true);
        // A polite live region makes screen readers announce new error text without interrupting
        // current speech.
        ff.msg.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ff.msg.setVisibility(View.GONE);
        ff.box.addView(ff.msg, lp(4));
        if (target.getOrientation() == LinearLayout.HORIZONTAL) {
            // Equal-width side by side.
            var rowLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            target.addView(ff.box, rowLp);
        } else U.add(target, ff.box, 14);
        return ff;
    }

    LinearLayout.LayoutParams lp(int beforeDp) {
        var p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = U.dp(act, beforeDp); return p;
    }

    interface Setter { void set(String s); }

    EditText edit(Fld ff, String hint, String val, int maxLen, int inputType, Setter set) {
        var e = U.input(act, hint, "t");
        e.setInputType(inputType);
        e.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLen) });
        // Return key moves to the next field; the keyboard must not learn the typed data.
        e.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        // The framework does not restore this text from saved state, so the value always comes
        // from val on each build.
        e.setSaveEnabled(false);
        e.setId(View.generateViewId());
        // The generated id links the label to the input, so accessibility services announce the
        // label together with the field.
        ff.label.setLabelFor(e.getId());
        e.setText(val);
        // The listener is attached after setText, so the initial value does not reach the setter;
        // only later edits do.
        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Typing clears a previous error.
                if (ff.showsError()) ff.clear();
                set.set(s.toString());
            }
        });
        ff.input = e;
        // Index 1 places the input after the label and before the message line.
        ff.box.addView(e, 1, lp(6));
        return e;
    }

    /** A non-editable value field that opens a picker on tap. */
    TextView picker(Fld ff, String current, String placeholder, String glyph) {
        var t = U.text(act, "", 16.0f, U.TEXT, false);
        t.setTypeface(U.face(act, false, U.W_SEMIBOLD));
        t.setBackground(U.field(act));
        int pd = U.dp(act, 14.0f);
        t.setPadding(U.dp(act, 15.0f), pd, U.dp(act, 12.0f), pd);
        t.setCompoundDrawablePadding(U.dp(act, 8.0f));
        t.setMinHeight(U.dp(act, 48.0f));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setClickable(true);
        setPicker(t, current, placeholder, glyph);
        ff.input = t;
        ff.box.addView(t, 1, lp(6));
        return t;
    }

    /** Update a picker's text + end chevron without rebuilding it. */
    static void setPicker(TextView t, String current, String placeholder, String glyph) {
        // A null current shows the placeholder in the dim color. "▴" selects the up chevron, any
        // other non-null glyph selects the down chevron, and null removes the chevron.
        t.setText(current == null ? placeholder : current);
        t.setTextColor(current == null ? U.DIM : U.TEXT);
        var chev = glyph == null ? null
            : t.getContext().getDrawable("▴".equals(glyph) ? R.drawable.ic_l_chevron_up : R.drawable.ic_l_chevron_down);
        if (chev != null) {
            // mutate() keeps the tint from changing other users of the same drawable resource.
            chev = chev.mutate(); chev.setTint(U.MUTED);
            int s = U.dp(t.getContext(), 20.0f); chev.setBounds(0, 0, s, s);
        }
        // The relative end slot keeps the chevron at the trailing edge in right-to-left layouts.
        t.setCompoundDrawablesRelative(null, null, chev, null);
    }

    // ── Field state chrome (error / success) ──

    static int fill() { return U.dark ? 0xFF141417 : U.BG; }

    GradientDrawable border(int fill, int stroke, float radius) {
        var d = U.box(act, fill, radius); d.setStroke(U.dp(act, 2.0f), stroke); return d;
    }

    void shake(View v) {
        float d = U.dp(act, 6.0f);
        // The keyframes move 6dp left, then right, then 3.6dp each way, and end at 0 so the view
        // returns to its resting position.
        ObjectAnimator a = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, 0, -d, d, -d * 0.6f, d * 0.6f, 0);
        a.setDuration(380);
        a.setInterpolator(Anim.SMOOTH);
        a.start();
    }

    /** Returns the first non-null view. */
    static View first(View a, View b) { return a != null ? a : b; }

    /** Focus the first invalid field and scroll it into view. */
    void focusError(View first) {
        // An EditText takes input focus; any other view only gets accessibility focus.
        if (first instanceof EditText) first.requestFocus();               // announce its label + error
        else first.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        scrollTo(first);
    }

    /** Find the enclosing ScrollView (the content scroll). */
    static ScrollView scroller(View v) {
        ViewParent p = v.getParent();
        while (p != null && !(p instanceof ScrollView)) p = p.getParent();
        // Returns null when no ancestor is a ScrollView.
        return (ScrollView) p;
    }

    void scrollTo(View v) {
        ScrollView sv = scroller(v);
        if (sv == null) return;
        // This is posted because getTop values are only reliable after layout.
        v.post(() -> {                                  // after the layout pass
            // Walk up to the direct child of the ScrollView to get the view's y INSIDE the content.
            int y = 0; View cur = v;
            while (cur != null && cur != sv) {
                y += cur.getTop();
                ViewParent par = cur.getParent();
                cur = par instanceof View ? (View) par : null;
            }
            // For example, a field at y=500px with a density of 2 subtracts 128px and scrolls to
            // 372. The 64dp offset keeps space above the field visible, and near the top the
            // result is clamped at 0.
            sv.smoothScrollTo(0, Math.max(0, y - U.dp(act, 64.0f)));
        });
    }

}
