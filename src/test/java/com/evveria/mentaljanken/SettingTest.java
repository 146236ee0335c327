/*
 * Drives the two-player setup, name-entry and other-settings screens under Robolectric. Each test
 * first arranges the shared application fields and the shadowed Bluetooth, GPS and
 * location-permission states, then builds a screen. It clicks controls and checks texts, selection
 * states, application fields and started activities. conditions runs before each setting() call,
 * so the screen built next starts from those conditions, and later builds see whatever the last
 * call left. Layout checks recurse through each view tree against the content view's window
 * bounds, and the shrinking-text test measures a view directly at fixed widths.
 */
package com.evveria.mentaljanken;

import static com.evveria.mentaljanken.TestSupport.app;
import static com.evveria.mentaljanken.TestSupport.click;
import static com.evveria.mentaljanken.TestSupport.started;
import static com.evveria.mentaljanken.TestSupport.string;
import static com.evveria.mentaljanken.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Two-player setup, name entry, other settings and the name texts. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Sets the four inputs the connect buttons are checked against: the application's Name, the
     * shadow Bluetooth adapter's enabled flag, the shadow GPS provider and the coarse-location
     * permission, either granted or denied.
     */
    private static void conditions(String name, boolean bluetooth, boolean gps, boolean permission) {
        app().Name = name;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        if (permission) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * setup() runs create, start, post-create, resume and visible, so the returned screen has its
     * views laid out and its click listeners attached.
     */
    private static SettingProgram setting() {
        return Robolectric.buildActivity(SettingProgram.class).setup().get();
    }

    /**
     * Both connect buttons must share one enabled state, so a caller reading the result has
     * checked both; a mismatch fails here rather than returning half an answer.
     */
    private static boolean connectEnabled(SettingProgram setting) {
        boolean ios = setting.findViewById(R.id.ButtoniOS).isEnabled();
        assertEquals(ios, setting.findViewById(R.id.ButtonAndroid).isEnabled());
        return ios;
    }

    @Test
    public void twoPlayerSetupSetsEverythingAndOpensTheGames() {
        conditions("Aki", true, true, true);
        SettingProgram setting = setting();
        assertEquals("Aki", text(setting, R.id.ButtonName));
        assertEquals(string(R.string.StringBtStateOn), text(setting, R.id.TextBtState));
        assertTrue(connectEnabled(setting));

        // From the starting channel 1, one right arrow gives 2, both on screen and in the
        // application's Channel field.
        click(setting, R.id.ButtonRightArrow);
        assertEquals("2", text(setting, R.id.TextChannel));
        assertEquals(2, app().Channel);
        click(setting, R.id.ButtonDealer);
        assertTrue(app().Dealer);
        assertTrue(setting.findViewById(R.id.ButtonDealer).isSelected());
        // Choosing dealer switches the root background to the blue drawable; getCreatedFromResId
        // reports which resource the shadow drawable was built from.
        assertEquals(R.drawable.bgpblue, shadowOf(setting.findViewById(R.id.settingroot).getBackground()).getCreatedFromResId());
        click(setting, R.id.ButtonPlayer);
        assertFalse(app().Dealer);
        assertFalse(setting.findViewById(R.id.ButtonDealer).isSelected());

        // Turning Bluetooth off must update the state text and disable both connect buttons
        // together; the second click turns it back on, reselects the toggle and re-enables both.
        click(setting, R.id.ButtonBtState);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(string(R.string.StringBtStateOff), text(setting, R.id.TextBtState));
        assertFalse(connectEnabled(setting));
        click(setting, R.id.ButtonBtState);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(setting.findViewById(R.id.ButtonBtState).isSelected());
        assertTrue(connectEnabled(setting));

        click(setting, R.id.ButtonName);
        assertEquals(SettingNameProgram.class.getName(), started(setting));
        click(setting, R.id.ButtonOther);
        assertEquals(SettingOtherProgram.class.getName(), started(setting));
        // With Dealer false, the Android button opens the player's play screen, and the setup
        // screen finishes itself.
        click(setting, R.id.ButtonAndroid);
        assertEquals(PlayAndPlayerProgram.class.getName(), started(setting));
        assertTrue(setting.isFinishing());

        // Dealer is set before a fresh screen is built, so the same button now leads to the
        // dealer's play screen; the iOS button, still as dealer, opens the iOS play screen.
        app().Dealer = true;
        SettingProgram dealer = setting();
        click(dealer, R.id.ButtonAndroid);
        assertEquals(PlayAndDealerProgram.class.getName(), started(dealer));
        SettingProgram ios = setting();
        click(ios, R.id.ButtoniOS);
        assertEquals(PlayiOSProgram.class.getName(), started(ios));
        SettingProgram back = setting();
        click(back, R.id.ButtonBack);
        assertEquals(TitleProgram.class.getName(), started(back));
    }

    @Test
    public void eachMissingConditionAloneDisablesBothConnectButtons() {
        // Name length boundaries: an empty or eleven-character name disables both connect buttons,
        // while exactly ten characters enables them, so ten is the longest name accepted here.
        conditions("", true, true, true);
        assertFalse(connectEnabled(setting()));
        conditions("ABCDEFGHIJK", true, true, true);
        assertFalse(connectEnabled(setting()));
        conditions("ABCDEFGHIJ", true, true, true);
        assertTrue(connectEnabled(setting()));
        // Bluetooth, GPS and permission are switched off one at a time with the other two on, so
        // any single missing condition must be enough to disable connecting.
        conditions("Aki", false, true, true);
        assertFalse(connectEnabled(setting()));
        conditions("Aki", true, false, true);
        assertFalse(connectEnabled(setting()));
        conditions("Aki", true, true, false);
        assertFalse(connectEnabled(setting()));

        // A phone without Bluetooth has no adapter: the setup shows it off and its toggle does nothing.
        conditions("Aki", true, true, true);
        // The unsupported-adapter switch is set after all the other condition checks, so it only
        // affects the screen built next.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SettingProgram none = setting();
        click(none, R.id.ButtonBtState);
        assertEquals(string(R.string.StringBtStateOff), text(none, R.id.TextBtState));
        assertFalse(connectEnabled(none));
    }

    @Test
    public void channelWrapsAtBothEnds() {
        conditions("Aki", true, true, true);
        SettingProgram setting = setting();
        // The channel starts at 1; left from 1 wraps to 9, and right from 9 wraps back to 1, so
        // the range is 1 to 9.
        assertEquals("1", text(setting, R.id.TextChannel));
        click(setting, R.id.ButtonLeftArrow);
        assertEquals("9", text(setting, R.id.TextChannel));
        assertEquals(9, app().Channel);
        click(setting, R.id.ButtonRightArrow);
        assertEquals("1", text(setting, R.id.TextChannel));
        assertEquals(1, app().Channel);
    }

    @Test
    public void nameEntrySavesOnOkAndIsLoadedAtTheNextLaunch() {
        // Starting from "Ab": C, switch case (D now reads "d"), d, 7, switch back, E, then
        // backspace removes the E. That gives AbC, AbCd, AbCd7, AbCd7E and finally "AbCd7".
        app().Name = "Ab";
        SettingNameProgram entry = Robolectric.buildActivity(SettingNameProgram.class).setup().get();
        assertEquals("Ab", text(entry, R.id.TextName));
        click(entry, R.id.ButtonC);
        click(entry, R.id.ButtonSwitch);
        assertEquals("d", ((Button) entry.findViewById(R.id.ButtonD)).getText().toString());
        click(entry, R.id.ButtonD);
        click(entry, R.id.Button7);
        click(entry, R.id.ButtonSwitch);
        click(entry, R.id.ButtonE);
        click(entry, R.id.ButtonBackSpace);
        assertEquals("AbCd7", text(entry, R.id.TextName));
        // Until OK is pressed, the application's Name stays "Ab", so typing edits only the
        // screen's own copy.
        assertEquals("Ab", app().Name);
        click(entry, R.id.ButtonOK);
        assertTrue(entry.isFinishing());
        assertEquals("AbCd7", app().Name);

        // Name is cleared in memory and the title screen is launched; getting "AbCd7" back shows
        // that OK also saved the name where the title screen loads it from.
        app().Name = "";
        Robolectric.buildActivity(TitleProgram.class).setup();
        assertEquals("AbCd7", app().Name);

        // Leaving name entry with finish instead of OK must change neither the in-memory name nor
        // the saved one, as the following title launch confirms.
        SettingNameProgram left = Robolectric.buildActivity(SettingNameProgram.class).setup().get();
        click(left, R.id.ButtonZ);
        left.finish();
        assertEquals("AbCd7", app().Name);
        Robolectric.buildActivity(TitleProgram.class).setup();
        assertEquals("AbCd7", app().Name);
    }

    @Test
    public void nameStopsAtTenCharactersAndBackspaceOnEmptyKeepsIt() {
        app().Name = "";
        SettingNameProgram entry = Robolectric.buildActivity(SettingNameProgram.class).setup().get();
        // Backspace on an empty name leaves it empty rather than failing.
        click(entry, R.id.ButtonBackSpace);
        assertEquals("", text(entry, R.id.TextName));
        // Twelve clicks alternating X and 0: only the first ten land, giving "X0X0X0X0X0".
        for (int i = 0; i < 12; i++) {
            click(entry, i % 2 == 0 ? R.id.ButtonX : R.id.Button0);
        }
        assertEquals("X0X0X0X0X0", text(entry, R.id.TextName));
    }

    @Test
    public void otherSettingsShowStatesAndOpenTheSystemPages() {
        // With every condition on, all three state texts read on and the app-permission button is
        // selected.
        conditions("Aki", true, true, true);
        SettingOtherProgram other = Robolectric.buildActivity(SettingOtherProgram.class).setup().get();
        assertEquals(string(R.string.StringBtStateOn), text(other, R.id.TextBtState));
        assertEquals(string(R.string.StringLocationStateOn), text(other, R.id.TextLocationState));
        assertEquals(string(R.string.StringLocationAppStateOn), text(other, R.id.TextLocationAppState));
        assertTrue(other.findViewById(R.id.ButtonLocationAppState).isSelected());

        click(other, R.id.ButtonBtState);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(string(R.string.StringBtStateOff), text(other, R.id.TextBtState));
        assertFalse(other.findViewById(R.id.ButtonBtState).isSelected());
        click(other, R.id.ButtonBtState);
        assertEquals(string(R.string.StringBtStateOn), text(other, R.id.TextBtState));

        // The location button opens a confirmation dialog. A negative answer starts no screen, and
        // a positive one opens the system location source settings.
        click(other, R.id.ButtonLocationState);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(started(other));
        click(other, R.id.ButtonLocationState);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(other).getNextStartedActivity().getAction());
        // The app-permission button's dialog leads to this app's details page, addressed by a
        // package: data URI.
        click(other, R.id.ButtonLocationAppState);
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent details = shadowOf(other).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.evveria.mentaljanken", details.getDataString());

        click(other, R.id.ButtonOK);
        assertTrue(other.isFinishing());

        // With every condition off, each state text reads off and the location button is not
        // selected.
        conditions("Aki", false, false, false);
        SettingOtherProgram off = Robolectric.buildActivity(SettingOtherProgram.class).setup().get();
        assertEquals(string(R.string.StringBtStateOff), text(off, R.id.TextBtState));
        assertEquals(string(R.string.StringLocationStateOff), text(off, R.id.TextLocationState));
        assertEquals(string(R.string.StringLocationAppStateOff), text(off, R.id.TextLocationAppState));
        assertFalse(off.findViewById(R.id.ButtonLocationState).isSelected());

        // The same no-adapter check as on the setup screen, here on the other-settings screen: the
        // toggle click must leave the off text.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SettingOtherProgram none = Robolectric.buildActivity(SettingOtherProgram.class).setup().get();
        click(none, R.id.ButtonBtState);
        assertEquals(string(R.string.StringBtStateOff), text(none, R.id.TextBtState));
    }

    /**
     * On the setup and play screens, every control lies whole inside the 320 by 470 dp screen, and
     * each image shows whole at half its size at least, so that a button's word stays readable.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setupAndPlayScreensShowEveryControlWholeAndReadable() {
        // NATIVE graphics mode gives real measurement and drawing, so sizes and image matrices
        // hold actual values. The two screens checked are the two-player setup and the CPU play
        // screen.
        for (Activity screen : new Activity[] {setting(), Robolectric.buildActivity(VSCPUPlayProgram.class).setup().get()}) {
            View content = screen.findViewById(android.R.id.content);
            inside(content, content);
        }
    }

    /**
     * Compares each view's window position and size with the content view's, then recurses into
     * children. For example, a 40-wide view at x 300 inside 320-wide content at x 0 fails, because
     * 300 + 40 exceeds 320.
     */
    private static void inside(View view, View content) {
        int[] at = new int[2];
        int[] top = new int[2];
        view.getLocationInWindow(at);
        content.getLocationInWindow(top);
        assertTrue(view.toString(), at[0] >= top[0] && at[0] + view.getWidth() <= top[0] + content.getWidth()
                && at[1] >= top[1] && at[1] + view.getHeight() <= top[1] + content.getHeight());
        if (view instanceof ImageView) {
            // The drawable's bounds are mapped through the image matrix and shifted by the padding
            // to find where the image lands in the view. That rectangle must fit inside the view
            // and be at least half the drawable's intrinsic width; a 100-pixel image must draw at
            // 50 or more.
            RectF image = new RectF(((ImageView) view).getDrawable().getBounds());
            ((ImageView) view).getImageMatrix().mapRect(image);
            image.offset(view.getPaddingLeft(), view.getPaddingTop());
            assertTrue(view.toString(), new RectF(0, 0, view.getWidth(), view.getHeight()).contains(image)
                    && image.width() * 2 >= ((ImageView) view).getDrawable().getIntrinsicWidth());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                inside(((ViewGroup) view).getChildAt(i), content);
            }
        }
    }

    /**
     * Clicks the chosen button on the most recently shown dialog, then idles the main looper so
     * anything the click posted has run before the next assertion.
     */
    private static void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nameTextsShrinkToFitDownToSixPixels() {
        // Built directly with no attributes and measured with an exact width and an unspecified
        // height (spec 0). "Ab" at 20 px fits in 200 px, so the size stays 20.
        TextAdjusts fits = new TextAdjusts(app(), null);
        fits.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 20);
        fits.setText("Ab");
        fits.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0);
        assertEquals(20, fits.getTextSize(), 0);

        TextAdjusts shrinks = new TextAdjusts(app(), null);
        shrinks.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 20);
        shrinks.setText("ABCDEFGHIJ");
        // Ten capitals at 20 px overflow 80 px and must shrink to a size between 6 and 20. At 5 px
        // nothing fits, and the size stops at the 6 px floor.
        shrinks.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY), 0);
        assertTrue(shrinks.getTextSize() < 20 && shrinks.getTextSize() > 6);
        shrinks.measure(View.MeasureSpec.makeMeasureSpec(5, View.MeasureSpec.EXACTLY), 0);
        assertEquals(6, shrinks.getTextSize(), 0);

        // The name-entry screen's name text must use this shrinking view.
        SettingNameProgram entry = Robolectric.buildActivity(SettingNameProgram.class).setup().get();
        assertTrue(entry.findViewById(R.id.TextName) instanceof TextAdjusts);
    }
}
