// Stand-in for the Chartbeat Android SDK's Tracker (not served; an analytics service): keeps the tracker's state
// (account, site, current view and title, sections, authors, anonymous user, paused) and logs each ping it would send
// instead of sending it. Calls made before setupTracker are dropped, as there is no account to send them to.
package com.chartbeat.androidsdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Tracker {
    private static final String TAG = "Chartbeat";

    private static String accountId;
    private static String siteId;
    private static String viewId;
    private static String title;
    private static List<String> sections = Collections.emptyList();
    private static List<String> authors = Collections.emptyList();
    private static boolean anonymous;
    private static boolean paused;

    private Tracker() {
    }

    public static synchronized void setupTracker(String accountId, String siteId, Context context) {
        Tracker.accountId = accountId;
        Tracker.siteId = siteId;
        Log.i(TAG, "Tracker set up for account " + accountId + ", site " + siteId);
    }

    public static synchronized void setUserAnonymous() {
        anonymous = true;
    }

    /** Starts a new view: its sections and authors start empty, and a paused tracker resumes. */
    public static synchronized void trackView(Context context, String viewId, String title) {
        if (notSetUp("trackView")) {
            return;
        }
        Tracker.viewId = viewId;
        Tracker.title = title;
        sections = Collections.emptyList();
        authors = Collections.emptyList();
        paused = false;
        send("view");
    }

    /** The current view's sections, sent with its next ping. */
    public static synchronized void setSections(Collection<String> sections) {
        Tracker.sections = new ArrayList<>(sections);
    }

    /** The current view's authors, sent with its next ping. */
    public static synchronized void setAuthors(Collection<String> authors) {
        Tracker.authors = new ArrayList<>(authors);
    }

    public static synchronized void userInteracted() {
        if (notSetUp("userInteracted") || noView("userInteracted")) {
            return;
        }
        if (paused) {
            Log.d(TAG, "Tracker paused; interaction not sent");
            return;
        }
        send("engaged");
    }

    /** Stops the pings until the next view. */
    public static synchronized void pauseTracker() {
        paused = true;
        Log.i(TAG, "Tracker paused");
    }

    /** Ends the view if it is the current one; an id that is not current is ignored. */
    public static synchronized void userLeftView(String viewId) {
        if (notSetUp("userLeftView") || noView("userLeftView")) {
            return;
        }
        if (!Tracker.viewId.equals(viewId)) {
            Log.w(TAG, "userLeftView for " + viewId + ", which is not the current view " + Tracker.viewId + "; ignored");
            return;
        }
        send("left");
        Tracker.viewId = null;
        title = null;
    }

    private static boolean notSetUp(String call) {
        if (accountId == null) {
            Log.w(TAG, call + " before setupTracker; dropped");
            return true;
        }
        return false;
    }

    private static boolean noView(String call) {
        if (viewId == null) {
            Log.w(TAG, call + " with no view tracked; dropped");
            return true;
        }
        return false;
    }

    private static void send(String event) {
        Log.i(TAG, "send " + event + ": account=" + accountId + " site=" + siteId + " view=" + viewId
                + " title=" + title + " sections=" + sections + " authors=" + authors + " anonymous=" + anonymous);
    }
}
