package com.mivorio.dev378700.app439881;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README "Start"): runs the app in Robolectric as a launcher would start it,
 * prints what the home screen lists and writes a picture of it to target/start-home.png. Then it
 * opens Audio55662 from the home screen, which plays its first track, prints what the screen
 * shows and writes target/start-audio55662.png.
 * Not a test: surefire runs it only when named, mvn -q -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity home = startLauncherActivity();
        System.out.println("Home screen (" + home.getClass().getSimpleName() + ") lists:");
        for (String title : listedTitles(home)) {
            System.out.println("  " + title);
        }
        System.out.println("Wrote " + writePng(home, "start-home.png"));

        ScreenHost host = new ScreenHost();
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        int entry = listedTitles(home).indexOf(home.getString(R.string.Audio55662_activity_title));
        list.performItemClick(list.getChildAt(entry), entry, entry);
        Intent open = Shadows.shadowOf(home).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(Activity.class), open).setup().get();
        host.run();
        TextView title = (TextView) screen.findViewById(R.id.track_title);
        System.out.println(screen.getClass().getSimpleName() + " shows \"" + title.getText() + "\", "
                + host.audio.getPlaybackState() + " " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        System.out.println("Wrote " + writePng(screen, "start-audio55662.png"));
    }

    /**
     * Starts the activity the manifest declares as MAIN/LAUNCHER, with the launcher's intent.
     */
    static Activity startLauncherActivity() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the entries of the home screen's list
     */
    static List<String> listedTitles(Activity home) {
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return titles;
    }

    /**
     * Draws the activity's window into target/NAME.
     */
    static File writePng(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }
}
