/*
 * Drives the dealer and player game screens under Robolectric against a scripted rival phone on
 * the far end of the shadowed RFCOMM socket. Helpers put the shared app state on channel 3 and
 * connect the rival, either through the dealer's accept-thread server socket or through the
 * player's discovery broadcast. Rounds are then played by clicking a hand and Decide while the
 * rival sends and expects messages whose first character is a header: 0 with a name, 1 with a
 * card, 2 to start, 4 for next. Other tests call ReceivedNotify, the timeout task and the
 * disconnect handler directly and check the Info text, buttons and link state they leave.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/** Two Androids over classic Bluetooth, the test playing the rival phone. */
@RunWith(RobolectricTestRunner.class)
public class AndroidBluetoothTest {

    /** The rival phone at the other end of the app's RFCOMM socket. */
    private static final class Rival {
        /**
         * Bytes written here arrive on the app's socket input stream, so what send writes is what
         * the app's read loop receives.
         */
        private final OutputStream feed;
        /**
         * Whatever the app writes on its socket output stream can be read back from here.
         */
        private final InputStream sink;
        /**
         * Holds bytes already drained from sink but not yet matched, because one drain can take in
         * more than one message.
         */
        private final StringBuilder written = new StringBuilder();

        Rival(BluetoothSocket socket) {
            feed = shadowOf(socket).getInputStreamFeeder();
            sink = shadowOf(socket).getOutputStreamSink();
        }

        void send(String message) throws IOException {
            feed.write(message.getBytes());
            feed.flush();
        }

        /** Waits for the app's next message and checks it. */
        void expect(String message) {
            // Polls until at least one message's length has come in, then matches only that prefix
            // and deletes it. For example, "2" and "4" drained together as "24" pass expect("2")
            // and leave "4" for the next call.
            waitFor(() -> {
                try {
                    while (sink.available() > 0) {
                        // Each byte becomes one char, which matches only while messages use
                        // single-byte characters like those sent here.
                        written.append((char) sink.read());
                    }
                } catch (IOException e) {
                    // The lambda cannot throw a checked exception, so the IOException is wrapped
                    // to fail the test.
                    throw new AssertionError(e);
                }
                return written.length() >= message.length();
            }, 5);
            assertEquals(message, written.substring(0, message.length()));
            written.delete(0, message.length());
        }

        void drop() throws IOException {
            // Closing the feeder ends the app's input stream. In PlayerSetting the read then
            // returns -1, building a string of size -1 throws, and the catch posts
            // StateDisconnectUD.
            feed.close();
        }
    }

    private static void ready(String name, boolean dealer) {
        app().Name = name;
        app().Dealer = dealer;
        // With channel 3 the UUID's fourth block is "000" + 3, giving 0003, which the two UUID
        // asserts check.
        app().Channel = 3;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static BluetoothDevice device() {
        // Every call names the same address, so the dealer's incoming link, the player's found
        // device and the rival's socket all refer to one device.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    private static PlayAndDealerProgram dealer() {
        ready("Aki", true);
        return Robolectric.buildActivity(PlayAndDealerProgram.class).setup().get();
    }

    private static PlayAndPlayerProgram player() {
        ready("Mia", false);
        return Robolectric.buildActivity(PlayAndPlayerProgram.class).setup().get();
    }

    /** A rival phone connects to the dealer's listening server socket. */
    private static Rival connect(PlayAndDealerProgram play) throws Exception {
        // The accept thread keeps its server socket in a private field, so it is read by
        // reflection.
        Object acceptThread = play.dealerSetting.acceptT;
        Field server = acceptThread.getClass().getDeclaredField("serverSocket");
        server.setAccessible(true);
        // deviceConnected gives the waiting accept a connection and returns the socket that the
        // Rival wraps.
        Rival rival = new Rival(shadowOf((BluetoothServerSocket) server.get(acceptThread)).deviceConnected(device()));
        // The app's first write is its own name under header 0, so it is drained here before any
        // other expect.
        rival.expect("0Aki");
        return rival;
    }

    /** The player's discovery finds this device. */
    private static void found(BluetoothDevice device) {
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast, so the receiver adds the device and calls
        // connect, which starts a ConnectThread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dealer phone is found by the player's discovery and takes its connection. */
    private static Rival connect(PlayAndPlayerProgram play) throws Exception {
        assertTrue(play.playerSetting.BtAdapter.isDiscovering());
        found(device());
        // A socket for the same device and UUID is the one the app's ConnectThread connects, so
        // the Rival wraps the app's link.
        Rival rival = new Rival(device().createRfcommSocketToServiceRecord(play.playerSetting.ServiceUUID));
        // ConnectedThread.run writes "0" + NAME before it starts reading.
        rival.expect("0Mia");
        return rival;
    }

    /** One round: both cards go out, the countdown runs and the result shows this text. */
    private static void round(Activity play, Rival rival, int hand, String own, String theirs, boolean rivalFirst,
                              int outcome) throws IOException {
        waitFor(() -> play.findViewById(R.id.ButtonDecide).getVisibility() == View.VISIBLE, 10);
        if (rivalFirst) {
            // The rival's card goes out first, and waiting for CardRival makes the app take it in
            // before its own pick.
            rival.send("1" + theirs);
            waitFor(() -> play.findViewById(R.id.CardRival).getVisibility() == View.VISIBLE, 5);
        }
        click(play, hand);
        click(play, R.id.ButtonDecide);
        // Own card goes out under header 1 only after Decide.
        rival.expect("1" + own);
        if (!rivalFirst) {
            rival.send("1" + theirs);
        }
        // Next shows once both cards are in and the result is up, and only then is the Info text
        // compared.
        waitFor(() -> play.findViewById(R.id.ButtonNext).getVisibility() == View.VISIBLE, 10);
        assertEquals(string(outcome), text(play, R.id.Info));
    }

    /** Next from both sides, this side first. */
    private static void next(Activity play, Rival rival) throws IOException {
        click(play, R.id.ButtonNext);
        // This side's Next sends "4"; the rival's answering "4" lets both move on, which hides
        // Next.
        rival.expect("4");
        rival.send("4");
        waitFor(() -> play.findViewById(R.id.ButtonNext).getVisibility() != View.VISIBLE, 5);
    }

    private static void results(Activity play, String you, String rival) {
        click(play, R.id.ButtonEnd);
        assertEquals(ResultProgram.class.getName(), started(play));
        // Robolectric only records the started intent, so the result screen is built here to read
        // its name fields.
        ResultProgram result = Robolectric.buildActivity(ResultProgram.class).setup().get();
        assertEquals(you, text(result, R.id.YourName4));
        assertEquals(rival, text(result, R.id.RivalName4));
    }

    @Test
    public void dealerPlaysAWholeGameThroughTheSocket() throws Exception {
        PlayAndDealerProgram play = dealer();
        assertEquals("68910721-1357-0000-0003-201605010028", play.dealerSetting.ServiceUUID.toString());
        assertEquals(string(R.string.StringSearchRival), text(play, R.id.Info));
        Rival rival = connect(play);
        // The rival's name under header 0 enables Start and fills TextRival with the rival label
        // plus the name.
        rival.send("0Bo");
        waitFor(() -> play.findViewById(R.id.ButtonStart).isEnabled(), 5);
        assertEquals(string(R.string.StringRival) + "Bo", text(play, R.id.TextRival));
        click(play, R.id.ButtonStart);
        // Clicking Start sends "2", and the rival's "2" back completes the start exchange.
        rival.expect("2");
        rival.send("2");

        round(play, rival, R.id.Hand1, "G", "G", false, R.string.StringRoundDraw);
        next(play, rival);
        assertEquals("2", text(play, R.id.TextRound));
        round(play, rival, R.id.Hand5, "P", "G", true, R.string.StringSetWin);
        // The rival's Next comes first this time: NextRivalFlag is set, the click sends "4", and
        // set 2 begins at round 1.
        rival.send("4");
        waitFor(() -> play.NextRivalFlag, 5);
        click(play, R.id.ButtonNext);
        rival.expect("4");
        assertEquals("2", text(play, R.id.TextSet));
        assertEquals("1", text(play, R.id.TextRound));
        round(play, rival, R.id.Hand5, "P", "C", false, R.string.StringSetLose);
        click(play, R.id.ButtonNext);
        rival.expect("4");
        // After set 1 was won and set 2 lost, the Next click shows the game-lose text.
        assertEquals(string(R.string.StringGameLose), text(play, R.id.Info));

        // Hands are kept as [set - 1][round - 1]: set 1 round 1 is own G, set 1 round 2 is the
        // rival's G, set 2 round 1 is own P against the rival's C.
        assertEquals("G", app().YouHandStringArray[0][0]);
        assertEquals("G", app().RivalHandStringArray[0][1]);
        assertEquals("P", app().YouHandStringArray[1][0]);
        assertEquals("C", app().RivalHandStringArray[1][0]);
        results(play, "Aki", "Bo");
    }

    /**
     * The first phone found has no dealer screen and refuses the try (Robolectric's one shared
     * socket, closed); the dealer is found on the discovery that follows.
     */
    @Test
    public void playerPlaysAWholeGameThroughTheSocket() throws Exception {
        PlayAndPlayerProgram play = player();
        assertEquals("68910721-1357-0000-0003-201605010028", play.playerSetting.ServiceUUID.toString());
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        // Closing the shared socket makes the app's connect to this other device throw, so
        // ConnectThread goes back to listening and posts retry.
        other.createRfcommSocketToServiceRecord(play.playerSetting.ServiceUUID).close();
        found(other);
        // An empty list shows retry ran: every found device had been tried, so the list was
        // cleared and discovery started again.
        waitFor(() -> play.playerSetting.FoundDeviceList.isEmpty(), 5);
        // Clears the shadow's device state, so that the dealer's socket is not the closed one.
        ShadowBluetoothDevice.reset();
        Rival rival = connect(play);
        rival.send("0Aki");
        waitFor(() -> play.findViewById(R.id.ButtonStart).isEnabled(), 5);
        // The rival's start comes before the player's click, so StartRivalFlag is set first and
        // the click then sends "2".
        rival.send("2");
        waitFor(() -> play.StartRivalFlag, 5);
        click(play, R.id.ButtonStart);
        rival.expect("2");

        round(play, rival, R.id.Hand2, "G", "G", true, R.string.StringRoundDraw);
        next(play, rival);
        round(play, rival, R.id.Hand5, "C", "P", false, R.string.StringSetWin);
        click(play, R.id.ButtonNext);
        rival.expect("4");
        // Here a single set won is followed by the game-win text.
        assertEquals(string(R.string.StringGameWin), text(play, R.id.Info));

        assertEquals("C", app().YouHandStringArray[0][1]);
        assertEquals("P", app().RivalHandStringArray[0][1]);
        results(play, "Mia", "Aki");
    }

    @Test
    public void aDroppedLinkShowsTheDisconnectNotice() throws Exception {
        PlayAndDealerProgram dealer = dealer();
        // Dropping the link right after the names are exchanged shows the disconnect notice,
        // enables Back and disables Start.
        connect(dealer).drop();
        waitFor(() -> text(dealer, R.id.Info).equals(string(R.string.StringDisconnect)), 5);
        assertTrue(dealer.findViewById(R.id.ButtonBack).isEnabled());
        assertFalse(dealer.findViewById(R.id.ButtonStart).isEnabled());

        PlayAndPlayerProgram player = player();
        connect(player).drop();
        waitFor(() -> text(player, R.id.Info).equals(string(R.string.StringDisconnect)), 5);
        click(player, R.id.ButtonBack);
        assertEquals(SettingProgram.class.getName(), started(player));
    }

    /** The one-second timeout ticks are run here as the timer runs them, without the minute's wait. */
    @Test
    public void noRivalInAMinuteTimesOutAndStopsListening() {
        PlayAndDealerProgram dealer = dealer();
        // Ticks 0 to 60 run the task 61 times, one past the minute.
        for (int tick = 0; tick <= 60; tick++) {
            dealer.new TimeOutTimerTask().run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.StringTimeOut), text(dealer, R.id.Info));
        assertTrue(dealer.findViewById(R.id.ButtonBack).isEnabled());
        // The timeout also stops the dealer's server, leaving STATE_NONE and no accept thread.
        assertEquals(DealerSetting.STATE_NONE, dealer.dealerSetting.state);
        assertNull(dealer.dealerSetting.acceptT);

        PlayAndPlayerProgram player = player();
        for (int tick = 0; tick <= 60; tick++) {
            player.new TimeOutTimerTask().run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.StringTimeOut), text(player, R.id.Info));
        // A device found after the timeout adds nothing, since stop unregistered the receiver and
        // left STATE_NONE, while connect needs STATE_LISTEN.
        found(device());
        assertEquals(PlayerSetting.STATE_NONE, player.playerSetting.state);
        assertTrue(player.playerSetting.FoundDeviceList.isEmpty());
    }

    @Test
    public void messagesSplitIntoAHeaderAndAPayload() {
        PlayAndDealerProgram dealer = dealer();
        // The header 0 is cut off, so only "Bo" becomes the rival name.
        dealer.ReceivedNotify("0Bo");
        assertEquals("Bo", app().RivalName);
        assertTrue(dealer.findViewById(R.id.ButtonStart).isEnabled());
        dealer.ReceivedNotify("2");
        // "2" has only a header, so its payload MainStr is empty.
        assertEquals("", dealer.MainStr);
        assertTrue(dealer.StartRivalFlag);

        PlayAndPlayerProgram player = player();
        player.ReceivedNotify("0Aki");
        assertEquals(string(R.string.StringRival) + "Aki", text(player, R.id.TextRival));
        player.ReceivedNotify("2");
        assertEquals("", player.MainStr);
        assertTrue(player.StartRivalFlag);
    }

    @Test
    public void nextIsTakenOnlyOnceWhileAResultIsShown() {
        PlayAndDealerProgram dealer = dealer();
        // A "4" that comes before any result is shown is not taken.
        dealer.ReceivedNotify("4");
        assertFalse(dealer.NextRivalFlag);
        dealer.Sets = 1;
        dealer.Rounds = 1;
        dealer.ReceivedCard = "G";
        dealer.SelectedCard = "G";
        dealer.StateResultShowUD();
        // Once the result is shown, the first "4" sets NextRivalFlag and clears AcceptableNext, so
        // a second "4" would not be taken.
        dealer.ReceivedNotify("4");
        assertTrue(dealer.NextRivalFlag);
        assertFalse(dealer.AcceptableNext);

        PlayAndPlayerProgram player = player();
        player.ReceivedNotify("4");
        assertFalse(player.NextRivalFlag);
        player.Sets = 1;
        player.Rounds = 1;
        player.ReceivedCard = "G";
        player.SelectedCard = "G";
        player.StateResultShowUD();
        player.ReceivedNotify("4");
        assertTrue(player.NextRivalFlag);
        assertFalse(player.AcceptableNext);
    }

    @Test
    public void noDisconnectNoticeAfterBackOrGameOver() {
        PlayAndDealerProgram over = dealer();
        over.GameOverFlag = true;
        // With the game already over, a lost link leaves the Info text as it was.
        over.StateDisconnectUD();
        assertEquals(string(R.string.StringSearchRival), text(over, R.id.Info));

        PlayAndPlayerProgram back = player();
        // Back stops the player's link, leaving STATE_NONE, and starts the settings screen without
        // showing the disconnect notice.
        click(back, R.id.ButtonBack);
        assertEquals(string(R.string.StringSearchRival), text(back, R.id.Info));
        assertEquals(PlayerSetting.STATE_NONE, back.playerSetting.state);
        assertEquals(SettingProgram.class.getName(), started(back));
    }
}
