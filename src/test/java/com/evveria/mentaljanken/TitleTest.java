/*
 * Checks the app's entry points under Robolectric: the launch intent resolving to the title
 * screen, the saved name being loaded into the application, and each title menu button's sound and
 * target screen. It also checks the rules screen's scrollable text and its back button. Each
 * screen is built fresh with setup, and the intents it started are read back from its shadow.
 */
package com.evveria.mentaljanken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, the title menu and the rules screen. */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {

    @Test
    public void launcherOpensTitleWithSavedNameAndBanner() {
        AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
        // The name is committed synchronously before the title screen is built, so the Name
        // assertion can only pass if building the title screen reads it back.
        app.getSharedPreferences("SaveData", 0).edit().putString("Name", "Aki").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(TitleProgram.class.getName(), launch.getComponent().getClassName());

        TitleProgram title = Robolectric.buildActivity(TitleProgram.class, launch).setup().get();

        assertTrue(title.getApplication() instanceof AppDelegate);
        assertEquals("Aki", app.Name);
        // Non-empty text in the banner view is all that is required of the banner here.
        assertTrue(((TextView) title.findViewById(R.id.AdMob_TitleView)).getText().length() > 0);
    }

    @Test
    public void titleMenuOpensEachScreen() {
        int[] buttons = {R.id.ButtonVSCPU, R.id.ButtonVS2p, R.id.ButtonRules};
        Class<?>[] screens = {VSCPUSettingProgram.class, SettingProgram.class, RulesProgram.class};
        for (int i = 0; i < buttons.length; i++) {
            // A new title screen is built for each button, because every click finishes the screen
            // it came from.
            TitleProgram title = Robolectric.buildActivity(TitleProgram.class).setup().get();
            assertTrue(title.findViewById(buttons[i]).performClick());
            // The shadow of the screen's soundPool records played resources, so each menu click
            // must play the menu sound.
            assertTrue(shadowOf(title.soundPool).wasResourcePlayed(R.raw.semenu));
            assertEquals(screens[i].getName(),
                    shadowOf(title).getNextStartedActivity().getComponent().getClassName());
            assertTrue(title.isFinishing());
        }
    }

    @Test
    public void rulesShowScrollableTextAndGoBack() {
        RulesProgram rules = Robolectric.buildActivity(RulesProgram.class).setup().get();
        TextView text = rules.findViewById(R.id.TextRules);
        assertTrue(text.getText().toString().contains("C beats P"));
        // A scrolling movement method lets rule text longer than the view be read within the fixed
        // view.
        assertTrue(text.getMovementMethod() instanceof ScrollingMovementMethod);

        rules.findViewById(R.id.ButtonBack).performClick();
        assertEquals(TitleProgram.class.getName(),
                shadowOf(rules).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rules.isFinishing());
    }
}
