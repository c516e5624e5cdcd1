/*
 * Wraps a Robolectric ActivityController for ScreenMirroring and is the only way the tests touch
 * the screen. wifi posts sticky broadcasts before launch. open resolves the app's single launcher
 * activity and builds it up to postCreate. resume makes it visible, and the waiting helpers pump
 * the paused main looper while the app's real background threads run in wall-clock time. The
 * reading helpers look up the fragment and the "mirroring_devices_category" category afresh on
 * every call, so they always show the current state. tap and view go through the ListView adapter,
 * so a click takes the same path a real list click does.
 */
package com.amazon.whisperplay.cds.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives ScreenMirroring under Robolectric as the system would, and reads what the screen shows.
 */
class Screen {

    final ActivityController<ScreenMirroring> controller;
    final ScreenMirroring activity;

    private Screen(ActivityController<ScreenMirroring> controller) {
        this.controller = controller;
        // controller.get() gives the one activity instance that every later lifecycle call on the
        // controller acts on, so this field stays valid after resume.
        this.activity = controller.get();
    }

    /** The system's sticky Wi-Fi and Wi-Fi P2P state broadcasts. */
    static void wifi(boolean enabled) {
        Context app = RuntimeEnvironment.getApplication();
        // Sticky broadcasts are kept by the system and handed to any receiver registered later, so
        // the activity gets the current Wi-Fi state even though it registers during create or
        // resume.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_WIFI_STATE,
                enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_WIFI_STATE, enabled ? WifiP2pManager.WIFI_P2P_STATE_ENABLED
                        : WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
    }

    /** Creates and starts, not yet resumes, the activity the launcher intent resolves to. */
    static Screen open(Intent extras) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Fails the test if the manifest declares zero launcher activities, or more than one.
        assertTrue("no launcher activity", found.size() == 1);
        launcher.setClassName(app, found.get(0).activityInfo.name).putExtras(extras);
        // postCreate(null) means no saved state, as on a fresh launch; stopping before resume lets
        // a test check the screen before the search begins.
        return new Screen(Robolectric.buildActivity(ScreenMirroring.class, launcher).create()
                .start().postCreate(null));
    }

    Screen resume() {
        // visible() attaches the window, so findViewById and view measurement behave as on a shown
        // screen.
        controller.resume().visible();
        return this;
    }

    static Screen launch(Intent extras) {
        return open(extras).resume();
    }

    static Screen launch() {
        return launch(new Intent());
    }

    /** Runs the main thread until the condition holds, letting the background threads work. */
    void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 0);
    }

    /** As waitFor, and lets the clock run, for answers that take time. */
    void runUntil(String what, BooleanSupplier condition) {
        waitFor(what, condition, 100);
    }

    private void waitFor(String what, BooleanSupplier condition, long stepMillis) {
        // The 8-second deadline is in wall-clock time because the background threads run in real
        // time, not on Robolectric's clock.
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            // Runs every main-looper task that is due now before checking, so results the threads
            // have posted are applied first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed check, so a condition that becomes true
            // on the last round still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // For waitFor the step is 0 and the clock stands still; for runUntil each round moves
            // it 100 ms, so a task delayed 2 s runs after about 20 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            // Real time for the background threads to do their work and post results to the main
            // looper.
            sleep(10);
        }
    }

    /** Gives the background threads time for work that should change nothing. */
    void settle() {
        // About 300 ms of wall time in 30 rounds, with no condition to stop early; it can only
        // give unwanted work a chance to show up.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Lets the clock run, as the sink's answers and the discovery rounds take time. */
    void advance(long millis) {
        // Moves the clock first so delayed tasks due within millis run, then settles so thread
        // work they start can post back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    MirroringPreferenceFragment fragment() {
        return (MirroringPreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.device_list_fragment);
    }

    PreferenceCategory devices() {
        return (PreferenceCategory) fragment().getPreferenceScreen()
                .findPreference("mirroring_devices_category");
    }

    int rowCount() {
        return devices().getPreferenceCount();
    }

    Preference row(String title) {
        // Linear search by title; with duplicate titles the first one wins, and a null title
        // compares as the string "null".
        for (int i = 0; i < devices().getPreferenceCount(); i++) {
            if (title.equals(String.valueOf(devices().getPreference(i).getTitle()))) {
                return devices().getPreference(i);
            }
        }
        // No match gives null; summary(title) then throws NullPointerException.
        return null;
    }

    boolean hasRow(String title) {
        return row(title) != null;
    }

    String summary(String title) {
        return String.valueOf(row(title).getSummary());
    }

    ListView list() {
        return (ListView) fragment().getView().findViewById(android.R.id.list);
    }

    /** The list position of a preference, its category header counted. */
    private int position(Preference preference) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                return i;
            }
        }
        throw new AssertionError("not in the list: " + preference);
    }

    /** The row's view as the list binds it. */
    View view(Preference preference) {
        // Passing null as the convertView binds a new view on every call, so two calls give two
        // different views of the same row.
        return list().getAdapter().getView(position(preference), null, list());
    }

    void tap(String title) {
        Preference row = row(title);
        assertNotNull("no row " + title, row);
        int position = position(row);
        // Passes the adapter position as both the position and the id, so the list's click handler
        // gets the row that was found.
        list().performItemClick(view(row), position, position);
    }

    /** The summary row's view, bound as the list shows it. */
    View summaryView() {
        return view(fragment().getPreferenceScreen().findPreference("mirroring_preference_summary"));
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView; a null text reads
     * as "null".
     */
    String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    boolean shown(int id) {
        // Only VISIBLE counts as shown: INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure instead of carrying on with less waiting than
            // asked.
            throw new AssertionError(e);
        }
    }
}
