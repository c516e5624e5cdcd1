/*
 * Runs as a JUnit test only so that Robolectric builds the app with its manifest and resources.
 * The printed text comes from the same Screen helpers the tests use, read after the clock has
 * moved one discovery period. NATIVE graphics mode makes the drawing produce real pixels instead
 * of an empty bitmap.
 */
package com.amazon.whisperplay.cds.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.whisperlink.sim.SimulatedNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test: puts the devices of -Ddevices on the simulated network
 * ("name;cdsId;routes;services" entries split by "|", lists split by ","), sends the system's
 * Wi-Fi enabled broadcasts, launches the app, prints what the screen shows and saves a picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenMirroring {

    @Test
    public void start() throws Exception {
        SimulatedNetwork network = SimulatedNetwork.reset();
        // With no property the split gives [""], which the trim check skips. The entry
        // "TV;c1;wfd,inet;s" puts uuid "uuid-c1", cdsId "c1", name "TV", routes [wfd, inet] and
        // services [s]. An entry with fewer than four fields throws
        // ArrayIndexOutOfBoundsException.
        for (String entry : System.getProperty("devices", "").split("\\|")) {
            if (!entry.trim().isEmpty()) {
                String[] field = entry.split(";");
                network.put("uuid-" + field[1].trim(), field[1].trim(), field[0].trim(),
                        field[2].trim().split(","), field[3].trim().split(","));
            }
        }
        Screen.wifi(true);
        Screen screen = Screen.launch();
        // settle lets the threads start the search; the advance then runs the clock through one
        // full discovery period, so the rows show the devices found in it.
        screen.settle();
        screen.advance(SimulatedNetwork.DISCOVERY_MS);

        ViewGroup header = (ViewGroup) screen.activity.findViewById(R.id.header);
        System.out.println("== " + ((TextView) header.getChildAt(1)).getText());
        System.out.println("-- " + screen.devices().getTitle());
        for (int i = 0; i < screen.rowCount(); i++) {
            Preference row = screen.devices().getPreference(i);
            System.out.println("   " + row.getTitle() + "  " + row.getSummary());
        }
        // Each optional part is printed only when its view is VISIBLE, so the line shows what a
        // user would see.
        System.out.println("footer: " + (screen.shown(R.id.footer) ? "shown" : "hidden")
                + (screen.shown(R.id.progressBarStatus) ? ", " + screen.text(R.id.progressBarStatus) : "")
                + (screen.shown(R.id.no_devices_dedicated) ? ", " + screen.text(R.id.no_devices_dedicated) : "")
                + ", status '" + screen.text(R.id.textViewStatus) + "'"
                + (screen.shown(R.id.buttonRefresh) ? ", [" + screen.text(R.id.buttonRefresh) + "]" : ""));
        System.out.println("status panel: " + (screen.shown(R.id.mirroring_summary_selected)
                ? screen.text(R.id.selected_device_title) + ", " + screen.text(R.id.selected_device_summary)
                        + ", [" + screen.text(R.id.cancel_button) + "]" : "hidden"));

        // Under Robolectric the window has no display size of its own, so the decor view is
        // measured exactly to 720×1000 and laid out at that size, twice, before drawing.
        View root = screen.activity.getWindow().getDecorView();
        for (int pass = 0; pass < 2; pass++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1000);
        }
        Bitmap picture = Bitmap.createBitmap(720, 1000, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target folder must exist there;
        // for PNG the quality 100 is ignored, as the format is lossless.
        try (FileOutputStream out = new FileOutputStream("target/screen-mirroring.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen-mirroring.png");
    }
}
