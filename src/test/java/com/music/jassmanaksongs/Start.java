/*
 * Launches the app the way the launcher does and reports what the first screen shows, with a local
 * station on port 8469 serving the remote tracks for the whole run. Once the list has rows, the
 * window is measured and laid out at 480 by 800 pixels. The toolbar title and the text of each row
 * and of the music controls are then printed, and the drawn window is saved as a PNG.
 */
package com.music.jassmanaksongs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.music.jassmanaksongs.stubs.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Android launches the app through its launcher activity; here Robolectric is that
 * host. Run with `mvn test -Dtest=Start`; left out of the normal test run. Prints what the screen
 * shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Station station = new Station(8469);
        station.start();
        try
        {
            Host host = new Host();
            // The package manager supplies the launcher intent, so the activity started is the one
            // declared for launching.
            Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Audio469159 screen = host.launch(launcher).get();
            final RecyclerView list = screen.findViewById(R.id.recycler);
            host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View root = screen.getWindow().getDecorView();
            // Measures and lays out the decor view at exactly 480 by 800, so the rows read below
            // and the drawing match the bitmap's size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);

            System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
            // Only rows the list has laid out as children are printed, which can be fewer than the
            // adapter's count.
            for (int i = 0; i < list.getChildCount(); i++)
            {
                System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
            }
            System.out.println("Controls: " + texts(screen.findViewById(R.id.music_controls)));

            // NATIVE graphics mode is what makes draw render real pixels into this bitmap.
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            // Creates target/ if needed; the path is relative to the test run's working directory.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
        finally
        {
            station.stop();
        }
    }

    /**
     * Gives a TextView's text in brackets, or the texts of a group's visible children in order,
     * such as "[Title][Artist]"; other views and hidden children add nothing.
     */
    private static String texts(View view)
    {
        if (view instanceof TextView)
        {
            return "[" + ((TextView)view).getText() + "]";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup group = (android.view.ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE)
                {
                    text.append(texts(group.getChildAt(i)));
                }
            }
        }
        return text.toString();
    }
}
