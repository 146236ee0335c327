/*
 * Starts the app the way a launcher would and prints what its first screen shows. It builds a
 * launcher intent for the running application's package and takes the first activity the package
 * manager resolves for it. It then drives that activity through Robolectric's full setup and
 * prints the Application class, the activity class and its content view tree. print walks that
 * tree depth first, adding two spaces per level, so each line's indentation mirrors the view's
 * nesting.
 */
package com.evveria.mentaljanken;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the test suite): launches the manifest's MAIN/LAUNCHER
 * activity under the manifest's Application class and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the manifest declares no launcher activity, the list is
        // empty and this throws IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // The intent is made explicit with the resolved class, so the built activity receives the
        // same MAIN/LAUNCHER intent the system would deliver.
        Activity activity = Robolectric.buildActivity(screen, main.setClassName(launcher.activityInfo.packageName,
                launcher.activityInfo.name)).setup().get();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + screen.getName());
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // Views without an id print no "#name"; other ids are shown by their resource entry name
        // rather than their number.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Text views show their text and other views their content description; a null or empty
        // word is left off the line.
        CharSequence word = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                + (word == null || word.length() == 0 ? "" : " \"" + word + "\"")
                + " visible=" + view.isShown() + " enabled=" + view.isEnabled());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
