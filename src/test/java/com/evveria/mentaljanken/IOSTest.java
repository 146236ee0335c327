/*
 * Plays the BLE central screen, PlayiOSProgram, against a scripted iOS peripheral through
 * Robolectric's shadowed scanner and GATT. Each Peer holds a service with a write characteristic,
 * a readable notify characteristic carrying its message and two readable check characteristics. It
 * is handed to the app's scan callback and then answers, refuses or falls silent when the app
 * tries it. While waiting, the local waitFor resends the connected peer's message every 500 ms, so
 * a link stays alive until a test sets silent. Tests cover a full game, skipped mismatched
 * devices, a dropped or silent link, leaving the screen during search or play, and the search
 * timeout.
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

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** A game against an iOS device over BLE, the test playing the iOS device. */
@RunWith(RobolectricTestRunner.class)
public class IOSTest {

    /**
     * The 0003 block matches the Channel 3 that screen sets.
     */
    private static final String DEALER_SERVICE = "68910721-1234-1111-0003-201605010028";
    /**
     * Value read from characteristic 0002; a peer offering any other value is rejected.
     */
    private static final String APP_CHECK = "1234201605010028";

    /** The iOS device: its GATT service, and the message that it sends again every 500 ms. */
    private static final class Peer {
        final BluetoothDevice device;
        final BluetoothGattService service;
        final BluetoothGattCharacteristic receive;
        /**
         * Set by tried; null until the app has tried this device, and waitFor sends nothing for a
         * peer without one.
         */
        BluetoothGatt gatt;
        /**
         * While true, waitFor stops resending, as an iOS device that stopped sending would.
         */
        boolean silent;
        /**
         * Time of the last send, from which waitFor counts its 500 ms.
         */
        long lastBeat;

        Peer(String address, String appCheck, String dpCheck, String first) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            service = new BluetoothGattService(UUID.fromString(DEALER_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Carries no value; what the app wrote is read back from the GATT shadow by heard, not
            // from here.
            characteristic("0000", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
            receive = characteristic("0001", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, first);
            // 0x2902 is the standard client configuration descriptor, which a central writes to
            // turn notifications on.
            receive.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            // The app check goes in 0002 and the dp check in 0003; peers with "00000003" in place
            // of "11110003" are rejected.
            characteristic("0002", BluetoothGattCharacteristic.PROPERTY_READ, appCheck);
            characteristic("0003", BluetoothGattCharacteristic.PROPERTY_READ, dpCheck);
        }

        private BluetoothGattCharacteristic characteristic(String block, int properties, String value) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    UUID.fromString("98765432-1234-5678-" + block + "-123456789ABC"), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (value != null) {
                c.setValue(value);
            }
            service.addCharacteristic(c);
            return c;
        }

        void found(PlayiOSProgram play) {
            TestSupport.waitFor(() -> play.centralSetting.BtScanner != null
                    && !shadowOf(play.centralSetting.BtScanner).getScanCallbacks().isEmpty(), 5);
            // Reports this device to the first registered scan callback as one match, at an RSSI
            // of -40 and timestamp 0.
            ScanCallback scan = shadowOf(play.centralSetting.BtScanner).getScanCallbacks().iterator().next();
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
        }

        /** The app's try at this device. */
        BluetoothGatt tried() {
            // connectGatt on this device leaves a BluetoothGatt in its shadow, and the first one
            // is taken as the app's try.
            TestSupport.waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 10);
            return gatt = shadowOf(device).getBluetoothGatts().get(0);
        }

        /** Takes the app's connection: service discovery, the notify descriptor, then the reads. */
        void answer() {
            // The service is made discoverable before the connection is reported, so the discovery
            // that follows finds it.
            shadowOf(tried()).addDiscoverableService(service);
            connected();
        }

        void connected() {
            shadowOf(gatt).notifyConnection(device.getAddress());
            // Idling runs the app's callbacks posted to the main looper before the test goes on.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** The app's try fails, as a connection that times out does. */
        void refuse() {
            // Reported as a failed link that ends disconnected, with no service discovery.
            shadowOf(tried()).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                    BluetoothProfile.STATE_DISCONNECTED);
            shadowOf(Looper.getMainLooper()).idle();
        }

        void say(String message) {
            // The new message replaces the notify value and is sent at once.
            receive.setValue(message);
            beat();
        }

        void beat() {
            // Each beat reports the current notify value as changed, whether or not it is new.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, receive);
            lastBeat = System.currentTimeMillis();
        }

        /** What the app wrote last. */
        String heard() {
            // Only the latest write is kept, so a test must look for each message before the app
            // writes the next one.
            return new String(shadowOf(gatt).getLatestWrittenBytes());
        }
    }

    /**
     * The peer that waitFor keeps sending for; null until lobby or a test sets it.
     */
    private Peer peer;

    /** Waits as TestSupport does, while the connected iOS device keeps sending its message. */
    private void waitFor(BooleanSupplier condition, int seconds) {
        TestSupport.waitFor(() -> {
            // For example, with the last beat 600 ms ago the message is sent again before the
            // condition is checked; at 400 ms it is not.
            if (peer != null && peer.gatt != null && !peer.silent && System.currentTimeMillis() - peer.lastBeat >= 500) {
                peer.beat();
            }
            return condition.getAsBoolean();
        }, seconds);
    }

    private static PlayiOSProgram dealer() {
        return screen().get();
    }

    private static ActivityController<PlayiOSProgram> screen() {
        app().Name = "Aki";
        app().Dealer = true;
        app().Channel = 3;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Robolectric.buildActivity(PlayiOSProgram.class).setup();
    }

    /** The iOS device Bo is found and taken, and its name has come: Start is enabled. */
    private void lobby(PlayiOSProgram play) {
        // The first message "0Bo" gives the rival name Bo, and the checks match those the app
        // expects.
        peer = new Peer("00:00:00:00:00:01", APP_CHECK, "11110003", "0Bo");
        peer.found(play);
        peer.answer();
        waitFor(() -> play.findViewById(R.id.ButtonStart).isEnabled(), 5);
    }

    private void round(PlayiOSProgram play, int hand, String own, String theirs, int outcome) {
        waitFor(() -> play.findViewById(R.id.ButtonDecide).getVisibility() == View.VISIBLE, 10);
        // The peer's card always goes out before the app's own pick here.
        peer.say("1" + theirs);
        click(play, hand);
        click(play, R.id.ButtonDecide);
        waitFor(() -> peer.heard().equals("1" + own), 5);
        waitFor(() -> play.findViewById(R.id.ButtonNext).getVisibility() == View.VISIBLE, 10);
        assertEquals(string(outcome), text(play, R.id.Info));
    }

    @Test
    public void dealerPlaysAWholeGameAgainstAnIosDevice() {
        PlayiOSProgram play = dealer();
        lobby(play);
        assertEquals(string(R.string.StringRival) + "Bo", text(play, R.id.TextRival));
        // The app's own name under header 0 goes out after the link is made.
        waitFor(() -> peer.heard().equals("0Aki"), 5);

        click(play, R.id.ButtonStart);
        // Start sends "2", and the peer's "2" in reply lets the round begin.
        waitFor(() -> peer.heard().equals("2"), 5);
        peer.say("2");
        round(play, R.id.Hand3, "G", "G", R.string.StringRoundDraw);
        // The peer's Next comes first, so the click sends "4" and round 2 begins.
        peer.say("4");
        waitFor(() -> play.NextRivalFlag, 5);
        click(play, R.id.ButtonNext);
        waitFor(() -> peer.heard().equals("4"), 5);
        assertEquals("2", text(play, R.id.TextRound));
        round(play, R.id.Hand5, "P", "C", R.string.StringSetLose);
        click(play, R.id.ButtonNext);
        // A single set lost is followed by the game-lose text.
        assertEquals(string(R.string.StringGameLose), text(play, R.id.Info));

        assertEquals("G", app().RivalHandStringArray[0][0]);
        assertEquals("C", app().RivalHandStringArray[0][1]);
        assertEquals("P", app().YouHandStringArray[0][1]);
        click(play, R.id.ButtonEnd);
        assertEquals(ResultProgram.class.getName(), started(play));
        // Leaving for the result screen closes the GATT link.
        assertTrue(shadowOf(peer.gatt).isClosed());
        ResultProgram result = Robolectric.buildActivity(ResultProgram.class).setup().get();
        assertEquals("Aki", text(result, R.id.YourName1));
        assertEquals("Bo", text(result, R.id.RivalName1));
    }

    @Test
    public void mismatchedDevicesAreSkippedTheMatchingOneIsTakenAndASilentLinkIsDropped() {
        PlayiOSProgram play = dealer();
        // Peer 0 differs by its app check, 3 by its dp check and 4 by its first message; 1 lacks
        // the service and 2 cannot be reached.
        Peer[] peers = {
            new Peer("00:00:00:00:00:01", "9999201605010028", "11110003", "0Xx"),
            new Peer("00:00:00:00:00:02", APP_CHECK, "11110003", "0Xx"),
            new Peer("00:00:00:00:00:03", APP_CHECK, "11110003", "0Xx"),
            new Peer("00:00:00:00:00:04", APP_CHECK, "00000003", "0Xx"),
            new Peer("00:00:00:00:00:05", APP_CHECK, "11110003", "uar9n5twpj"),
            new Peer("00:00:00:00:00:06", APP_CHECK, "11110003", "0Bo"),
        };
        // All six are reported before any is answered; tried then waits on each in turn, as the
        // app takes them in found order.
        for (Peer each : peers) {
            each.found(play);
        }
        peers[0].answer();
        // The next device offers another service only, and the one after that cannot be reached.
        shadowOf(peers[1].tried()).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        peers[1].connected();
        // With the expected service missing, the app reads nothing from the device.
        assertNull(shadowOf(peers[1].gatt).getLatestReadBytes());
        peers[2].refuse();
        peers[3].answer();
        peers[4].answer();
        for (int i = 0; i < 5; i++) {
            assertFalse(play.AcceptableReceived);
            // Each rejected or failed device has its GATT closed and sets no AcceptableReceived.
            assertTrue(shadowOf(peers[i].gatt).isClosed());
        }
        peer = peers[5];
        peer.answer();
        // AcceptableReceived is set as soon as the matching peer is answered.
        assertTrue(play.AcceptableReceived);
        waitFor(() -> play.findViewById(R.id.ButtonStart).isEnabled(), 5);
        assertEquals("Bo", app().RivalName);

        // Once the peer stops resending, the app drops the link; the eight-second wait allows for
        // that delay.
        peer.silent = true;
        waitFor(() -> text(play, R.id.Info).equals(string(R.string.StringDisconnect)), 8);
        assertTrue(play.findViewById(R.id.ButtonBack).isEnabled());
        assertFalse(play.findViewById(R.id.ButtonStart).isEnabled());
        assertTrue(shadowOf(peer.gatt).isClosed());
    }

    @Test
    public void aRivalThatDropsTheLinkEndsTheMatchAtOnce() {
        PlayiOSProgram play = dealer();
        lobby(play);
        // A reported disconnection shows the notice right after idling, without waiting for
        // silence.
        shadowOf(peer.gatt).notifyDisconnection(peer.device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.StringDisconnect), text(play, R.id.Info));
        assertTrue(play.findViewById(R.id.ButtonBack).isEnabled());
    }

    @Test
    public void theSystemBackKeyEndsTheSearchAndTheMatch() {
        ActivityController<PlayiOSProgram> searching = screen();
        // Destroying the screen mid-search stops scanning and clears both the scan timer and the
        // timeout timer.
        TestSupport.waitFor(() -> searching.get().centralSetting.ScanState, 5);
        searching.pause().stop().destroy();
        assertFalse(searching.get().centralSetting.ScanState);
        assertNull(searching.get().centralSetting.ScanTimer);
        assertNull(searching.get().TimeOutTimer);

        ActivityController<PlayiOSProgram> playing = screen();
        lobby(playing.get());
        // Destroying it after the link is made closes the GATT and clears the write and disconnect
        // timers.
        playing.pause().stop().destroy();
        assertTrue(shadowOf(peer.gatt).isClosed());
        assertNull(playing.get().centralSetting.WriteTimer);
        assertNull(playing.get().DisconnectTimer);
    }

    /** The one-second timeout ticks are run here as the timer runs them, without the minute's wait. */
    @Test
    public void noRivalInAMinuteTimesOut() {
        PlayiOSProgram play = dealer();
        // Ticks 0 to 60 run the task 61 times, one past the minute.
        for (int tick = 0; tick <= 60; tick++) {
            play.new TimeOutTimerTask().run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.StringTimeOut), text(play, R.id.Info));
        assertTrue(play.findViewById(R.id.ButtonBack).isEnabled());
        // The timeout also ends scanning, clearing the scan timer.
        assertNull(play.centralSetting.ScanTimer);
    }
}
