/*
 * The launcher screen is checked against src/main/AndroidManifest.xml, read by a relative path, so
 * the tests need the module directory as working directory. The first test expects StartApp to
 * start the first class of activity_000_classes and to list, in manifest order, the titles of
 * every activity labelled with an Audio…_activity_title string. The second clicks the last entry
 * and expects the matching manifest activity to start.
 */
package com.mivorio.dev378700.app439881;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void startsFromTheLauncherAndListsTheScreensTheManifestDeclares() throws Exception {
        Activity home = StartApp.startLauncherActivity();

        assertEquals(home.getResources().getStringArray(R.array.activity_000_classes)[0], home.getClass().getName());
        List<String> titles = new ArrayList<String>();
        for (String label : declaredScreens().values()) {
            // Each label is a string resource name, looked up by name with getIdentifier and then
            // read as text.
            titles.add(home.getString(home.getResources().getIdentifier(label, "string", home.getPackageName())));
        }
        assertEquals(titles, StartApp.listedTitles(home));
    }

    @Test
    public void choosingAnEntryStartsThatScreen() throws Exception {
        Map<String, String> screens = declaredScreens();
        // Skips rather than fails when no screen is declared, since last would then be -1.
        assumeFalse("no audio screen in the manifest yet", screens.isEmpty());
        Activity home = StartApp.startLauncherActivity();
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        int last = list.getCount() - 1;

        // Clicks at position last with a null view and id last, as a user tap on the final row
        // would.
        list.performItemClick(null, last, last);

        // Position last maps to a class because the list follows the same manifest order in which
        // screens was filled.
        String screen = new ArrayList<String>(screens.keySet()).get(last);
        assertEquals(screen, shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * @return class name to title resource name of each activity the manifest labels with an
     * AudioNNNNN_activity_title, in manifest order
     */
    private static Map<String, String> declaredScreens() throws Exception {
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        Map<String, String> screens = new LinkedHashMap<String, String>();
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            // "@string/Audio55641_activity_title" becomes "Audio55641_activity_title"; labels of
            // any other form fail the pattern below.
            String label = activity.getAttribute("android:label").replace("@string/", "");
            if (label.matches("Audio\\d+_activity_title")) {
                String name = activity.getAttribute("android:name");
                // A relative name such as ".Audio55641" becomes
                // com.mivorio.dev378700.app439881.Audio55641, so keys compare with getClassName().
                screens.put(name.startsWith(".") ? "com.mivorio.dev378700.app439881" + name : name, label);
            }
        }
        return screens;
    }
}
