/*
 * A horizontal scroll view with its scroll bar and edge overscroll effect turned off; Pager adds
 * paging on top.
 */
package de.ralnetix.app;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

/** Waagerechte Scroll-Reihe ohne Scrollleiste und ohne Überscroll-Effekt. */
class HScroll extends HorizontalScrollView {
    HScroll(Context c) {
        super(c);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
