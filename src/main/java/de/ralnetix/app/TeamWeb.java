package de.ralnetix.app;

import android.webkit.CookieManager;

/** Die Web-Sitzung des Teams: sie steckt in den Cookies des WebView-Speichers. */
final class TeamWeb {
    private TeamWeb() { }

    /** Vergisst die Web-Sitzung (alle WebView-Cookies). */
    static void forget() {
        CookieManager m = CookieManager.getInstance();
        m.removeAllCookies(null);
        m.flush();
    }
}
