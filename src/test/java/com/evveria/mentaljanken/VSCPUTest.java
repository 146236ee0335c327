/*
 * Exercises the game against the CPU: the setup screen's role choice, a whole game run on the
 * app's real timers, the back button's lock, the results screen, and round scoring driven
 * directly. The play screen takes its role from the application's Dealer field. Results are
 * written into the application's two hand arrays, indexed by set then round, which the results
 * screen reads. waitFor is used wherever the play screen advances on its own timers. The result
 * helper skips the timers by writing set, round and both cards into a fresh screen and calling the
 * scoring step itself.
 */
package com.evveria.mentaljanken;

import static com.evveria.mentaljanken.TestSupport.app;
import static com.evveria.mentaljanken.TestSupport.click;
import static com.evveria.mentaljanken.TestSupport.started;
import static com.evveria.mentaljanken.TestSupport.string;
import static com.evveria.mentaljanken.TestSupport.text;
import static com.evveria.mentaljanken.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The CPU game's setup, a whole game against the CPU, and the results. */
@RunWith(RobolectricTestRunner.class)
public class VSCPUTest {

    /**
     * Cards are identified by drawable level. On the play screen, the rival card shows level 1
     * before the reveal, and G, C and P show as 2, 3 and 4; on the results screen G, C and P are
     * 1, 2 and 3.
     */
    private static int level(Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable().getLevel();
    }

    private static int background(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void setupChoosesRoleAndStarts() {
        VSCPUSettingProgram setup = Robolectric.buildActivity(VSCPUSettingProgram.class).setup().get();
        click(setup, R.id.ButtonDealer);
        assertTrue(app().Dealer);
        assertTrue(setup.findViewById(R.id.ButtonDealer).isSelected());
        assertFalse(setup.findViewById(R.id.ButtonPlayer).isSelected());
        // Dealer gives the blue background and player the green one, and clicking either role
        // button selects it and deselects the other.
        assertEquals(R.drawable.bgpblue, background(setup, R.id.vscpusettingroot));

        click(setup, R.id.ButtonPlayer);
        assertFalse(app().Dealer);
        assertTrue(setup.findViewById(R.id.ButtonPlayer).isSelected());
        assertFalse(setup.findViewById(R.id.ButtonDealer).isSelected());
        assertEquals(R.drawable.bgpgreen, background(setup, R.id.vscpusettingroot));

        click(setup, R.id.ButtonStart);
        assertEquals(VSCPUPlayProgram.class.getName(), started(setup));
        VSCPUSettingProgram again = Robolectric.buildActivity(VSCPUSettingProgram.class).setup().get();
        click(again, R.id.ButtonBack);
        assertEquals(TitleProgram.class.getName(), started(again));
    }

    /** As the player, C every time: the CPU dealer's P ends the game at once, its G takes the set. */
    @Test
    public void wholeGameAgainstTheCpuReachesTheResults() {
        app().Name = "Aki";
        app().Dealer = false;
        VSCPUPlayProgram play = Robolectric.buildActivity(VSCPUPlayProgram.class).setup().get();
        assertEquals(string(R.string.StringTapStart), text(play, R.id.Info));
        assertEquals("Rival: CPU", text(play, R.id.TextRival));
        click(play, R.id.ButtonStart);
        // The game starts on a timer after the click, so the test waits up to five seconds for the
        // first round's message instead of checking at once.
        waitFor(() -> text(play, R.id.Info).equals("Set 1 , Round 1 start!"), 5);

        // The loop header has no bound; it exits on a CPU P or after set 4, so at most four sets
        // run.
        for (int set = 1; ; set++) {
            assertEquals(set + "", text(play, R.id.TextSet));
            waitFor(() -> text(play, R.id.Info).equals(string(R.string.StringSelectCard)), 10);
            assertEquals(View.VISIBLE, play.findViewById(R.id.CardRival).getVisibility());
            assertEquals(1, level(play, R.id.CardRival));
            assertFalse(play.findViewById(R.id.ButtonBack).isEnabled());

            // Hand5 is the C here, shown as level 3 on the chosen card.
            click(play, R.id.Hand5);
            assertEquals(3, level(play, R.id.Card));
            click(play, R.id.ButtonDecide);
            waitFor(() -> text(play, R.id.Info).equals("Turn over in 1"), 10);
            waitFor(() -> play.findViewById(R.id.ButtonNext).getVisibility() == View.VISIBLE, 10);

            // Only levels 2 and 4 are accepted as the CPU's reveal, read as G and P respectively.
            int revealed = level(play, R.id.CardRival);
            assertTrue(revealed == 2 || revealed == 4);
            String rival = revealed == 4 ? "P" : "G";
            // Each set's first round is recorded at index [set-1][0] for both sides.
            assertEquals("C", app().YouHandStringArray[set - 1][0]);
            assertEquals(rival, app().RivalHandStringArray[set - 1][0]);
            assertEquals(string(rival.equals("P") ? R.string.StringSetWin : R.string.StringSetLose), text(play, R.id.Info));
            assertTrue(play.findViewById(R.id.ButtonBack).isEnabled());

            click(play, R.id.ButtonNext);
            // After Next, a CPU P or the fourth set ends the game, showing the game-win or
            // game-lose text.
            if (rival.equals("P") || set == 4) {
                assertEquals(string(rival.equals("P") ? R.string.StringGameWin : R.string.StringGameLose),
                        text(play, R.id.Info));
                break;
            }
        }

        click(play, R.id.ButtonEnd);
        // The end button opens the results screen. A fresh results screen built from the shared
        // application state must show both names and the player's C as level 2 in set 1, round 1.
        assertEquals(ResultProgram.class.getName(), started(play));
        assertTrue(play.isFinishing());
        ResultProgram result = Robolectric.buildActivity(ResultProgram.class).setup().get();
        assertEquals("Aki", text(result, R.id.YourName1));
        assertEquals("CPU", text(result, R.id.RivalName1));
        assertEquals(2, level(result, R.id.YouHand11));
    }

    @Test
    public void backIsLockedDuringARoundAndReturnsToSetupAfterIt() {
        // Back stays disabled from the start click through the decision and is enabled once Next
        // appears; it then leads back to the setup screen.
        VSCPUPlayProgram play = Robolectric.buildActivity(VSCPUPlayProgram.class).setup().get();
        click(play, R.id.ButtonStart);
        assertFalse(play.findViewById(R.id.ButtonBack).isEnabled());
        waitFor(() -> play.findViewById(R.id.ButtonDecide).getVisibility() == View.VISIBLE, 10);
        click(play, R.id.Hand1);
        click(play, R.id.ButtonDecide);
        assertFalse(play.findViewById(R.id.ButtonBack).isEnabled());
        waitFor(() -> play.findViewById(R.id.ButtonNext).getVisibility() == View.VISIBLE, 10);

        click(play, R.id.ButtonBack);
        assertEquals(VSCPUSettingProgram.class.getName(), started(play));
    }

    @Test
    public void resultsShowBothNamesAndHands() {
        app().Name = "Aki";
        app().RivalName = "Bo";
        // Each set gets its own clone of the row, so the arrays are not shared between sets.
        String[] row = {"G", "C", "P", "N", "N"};
        for (int set = 0; set < 4; set++) {
            app().YouHandStringArray[set] = row.clone();
            app().RivalHandStringArray[set] = new String[] {"N", "N", "P", "C", "G"};
        }
        ResultProgram result = Robolectric.buildActivity(ResultProgram.class).setup().get();

        int[] yourNames = {R.id.YourName1, R.id.YourName2, R.id.YourName3, R.id.YourName4};
        int[] rivalNames = {R.id.RivalName1, R.id.RivalName2, R.id.RivalName3, R.id.RivalName4};
        for (int set = 0; set < 4; set++) {
            assertEquals("Aki", text(result, yourNames[set]));
            assertEquals("Bo", text(result, rivalNames[set]));
            for (int slot = 0; slot < 5; slot++) {
                check(result.YouHandArray[set][slot], row[slot]);
                check(result.RivalHandArray[set][slot], app().RivalHandStringArray[set][slot]);
            }
        }

        click(result, R.id.ButtonToTitle);
        assertEquals(TitleProgram.class.getName(), started(result));
    }

    /**
     * "GCP".indexOf maps G, C and P to 0, 1 and 2, so the expected levels are 1, 2 and 3. "N" is
     * only checked as invisible, with no level.
     */
    private static void check(ImageView hand, String card) {
        assertEquals(card.equals("N") ? View.INVISIBLE : View.VISIBLE, hand.getVisibility());
        if (!card.equals("N")) {
            assertEquals("GCP".indexOf(card) + 1, hand.getDrawable().getLevel());
        }
    }

    /**
     * Sets the role before building the screen, then writes the set, round, received card (rival)
     * and selected card (own) into its fields and runs the scoring step. This checks a single
     * round's outcome without waiting on timers.
     */
    private static VSCPUPlayProgram result(boolean dealer, int set, int round, String rival, String own) {
        app().Dealer = dealer;
        VSCPUPlayProgram play = Robolectric.buildActivity(VSCPUPlayProgram.class).setup().get();
        play.Sets = set;
        play.Rounds = round;
        play.ReceivedCard = rival;
        play.SelectedCard = own;
        play.StateResultShowUD();
        return play;
    }

    @Test
    public void gAgainstGDrawsKeepsTheSetAndIsRecorded() {
        // Set 2, round 3, G against G: a draw raises neither flag, writes no winner for set 2 and
        // records both G cards at [1][2], while round [1][1] stays "N".
        VSCPUPlayProgram play = result(false, 2, 3, "G", "G");
        assertEquals(string(R.string.StringRoundDraw), text(play, R.id.Info));
        assertFalse(play.NextSetFlag);
        assertFalse(play.GameOverFlag);
        assertEquals("", text(play, R.id.Winner2));
        assertEquals("G", app().YouHandStringArray[1][2]);
        assertEquals("G", app().RivalHandStringArray[1][2]);
        assertEquals("N", app().YouHandStringArray[1][1]);
    }

    @Test
    public void aDecidedSetMovesOnAndADecidedSetFourEndsTheGame() {
        // As player, C against the received G loses the set, and Winner1 names the dealer. As
        // dealer, P against G wins set 3, and Winner3 again names the dealer, so the winner text
        // names the winning role.
        VSCPUPlayProgram lost = result(false, 1, 1, "G", "C");
        assertEquals(string(R.string.StringSetLose), text(lost, R.id.Info));
        assertTrue(lost.NextSetFlag);
        assertFalse(lost.GameOverFlag);
        assertEquals(string(R.string.StringDealer), text(lost, R.id.Winner1));

        VSCPUPlayProgram won = result(true, 3, 2, "G", "P");
        assertEquals(string(R.string.StringSetWin), text(won, R.id.Info));
        assertTrue(won.NextSetFlag);
        assertEquals(string(R.string.StringDealer), text(won, R.id.Winner3));
        assertEquals("P", app().YouHandStringArray[2][1]);

        // In set 4, a decided round ends the game instead of moving on, and GameWinFlag follows
        // which side won; both set-4 winners here are the dealer.
        VSCPUPlayProgram lastLost = result(false, 4, 1, "P", "G");
        assertTrue(lastLost.GameOverFlag);
        assertFalse(lastLost.GameWinFlag);
        assertFalse(lastLost.NextSetFlag);
        assertEquals(string(R.string.StringDealer), text(lastLost, R.id.Winner4));

        VSCPUPlayProgram lastWon = result(true, 4, 1, "C", "G");
        assertTrue(lastWon.GameOverFlag);
        assertTrue(lastWon.GameWinFlag);
        assertEquals(string(R.string.StringDealer), text(lastWon, R.id.Winner4));
    }

    @Test
    public void cAgainstPEndsTheGameAtOnceForTheSideHoldingC() {
        // C against P ends the game already in set 1 or 2, and the winner text names the player,
        // who holds the C in both cases.
        VSCPUPlayProgram won = result(false, 1, 1, "P", "C");
        assertTrue(won.GameOverFlag);
        assertTrue(won.GameWinFlag);
        assertEquals(string(R.string.StringPlayer), text(won, R.id.Winner1));

        VSCPUPlayProgram lost = result(true, 2, 1, "C", "P");
        assertTrue(lost.GameOverFlag);
        assertFalse(lost.GameWinFlag);
        assertEquals(string(R.string.StringPlayer), text(lost, R.id.Winner2));
    }
}
