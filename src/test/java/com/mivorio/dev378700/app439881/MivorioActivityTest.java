/*
 * MivorioActivity is exercised through Screen, a minimal subclass whose hooks return what the
 * audio screens return: layout audio_main, toolbar on, not a detail screen, parents from
 * activity_000_classes, reachability through a shared ParentChecker. Screen's onCreate inflates
 * the music_controls stub after super.onCreate, and its swatch hook colours that view, so the test
 * shows the swatch arrives only after the subclass's onCreate finishes. It then checks the colours
 * received, the Up option on the action bar, and that Home starts HomeActivity and finishes the
 * screen.
 */
package com.mivorio.dev378700.app439881;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ViewStub;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /** The least screen: its hooks answer as the audio screens' do. */
    public static class Screen extends MivorioActivity {
        /**
         * Static, so every Screen instance shares one checker.
         */
        private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
        int swatch;
        int foreground;

        @Override
        protected void setContentView() {
            // The no-argument hook loads the layout through the inherited setContentView(int).
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        /**
         * If this hook ran inside super.onCreate, before the stub is inflated, findViewById would
         * return the ViewStub, the cast would throw and setup() would fail.
         */
        @Override
        protected void onToolbarSwatchReady(int background, int foreground) {
            // as the screens do: the controls are inflated by now
            ((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(background);
            // Kept in fields so the test can compare what the base class passed.
            this.swatch = background;
            this.foreground = foreground;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((ViewStub) findViewById(R.id.music_controls)).inflate();
        }
    }

    @Test
    public void screenGetsTheToolbarColoursAfterOnCreateAndUpLeadsHome() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary), screen.swatch);
        // -1 is the colour int of opaque white, the foreground expected for this theme's primary
        // colour.
        assertEquals(-1, screen.foreground);
        ActionBar bar = screen.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // A RoboMenuItem with android.R.id.home simulates pressing Up.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up both starts the home screen and finishes this one.
        assertTrue(screen.isFinishing());
    }
}
