/*
 * Runs an RFCOMM server for one peer. accept() starts an AcceptThread that listens under a service
 * record whose UUID embeds num, and the first accepted socket goes to connected(), which ends
 * listening and starts a ConnectedThread. That thread sends "0" followed by NAME, posts each chunk
 * it reads to PlayAndDealerProgram on the handler's thread, and reports a drop through
 * StateDisconnectUD. The state field is shared by all threads and gates WriteValue, and stop()
 * tears down both threads.
 */
package com.evveria.mentaljanken;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class DealerSetting {

    public DealerSetting(PlayAndDealerProgram program, String SetName, int num){
        playAndDealerProgram = program;

        handler = new Handler();

        BtAdapter = BluetoothAdapter.getDefaultAdapter();

        state = STATE_NONE;

        NAME = SetName;
        // num is appended as text, so num 2 gives the block "0002", and a client must ask for this
        // exact UUID to reach the server.
        UUIDString = "68910721-1357-0000-000" + num + "-201605010028";
        ServiceUUID = UUID.fromString(UUIDString);
    }

    PlayAndDealerProgram playAndDealerProgram;
    Handler handler;

    BluetoothAdapter BtAdapter;

    UUID ServiceUUID;
    String UUIDString = "";

    String NAME = "User";
    ConnectedThread connectedT;
    AcceptThread acceptT;

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    int state;

    private class AcceptThread extends Thread {
        private BluetoothServerSocket serverSocket;
        public AcceptThread() {
            try {
                // If listening cannot start, serverSocket stays null and the first accept in run
                // throws, which ends the thread. accept() replaces a dead listener on its next
                // call.
                serverSocket = BtAdapter.listenUsingRfcommWithServiceRecord(NAME, ServiceUUID);
            } catch (Exception e) {
                state = STATE_NONE;
            }
        }

        public void run() {
            BluetoothSocket socket;
            // The loop ends on a connection or when accept throws. cancel() closing the server
            // socket ends a blocked accept this way.
            while (state != STATE_CONNECTED) {
                try {
                    socket = serverSocket.accept();
                } catch (Exception e) {
                    break;
                }
                if (socket != null) {
                    // connected() closes the server socket and sets STATE_CONNECTED, so this loop
                    // ends after one peer.
                    if (state == STATE_LISTEN || state == STATE_CONNECTING) {
                        connected(socket, socket.getRemoteDevice());
                    } else if (state == STATE_NONE || state == STATE_CONNECTED) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        public void cancel() {
            try {
                serverSocket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A running connection is dropped first. Only one listener runs at a time; one that has ended
     * on an error is replaced.
     */
    public synchronized void accept() {
        if (connectedT != null) {
            connectedT.cancel();
            connectedT = null;
        }
        if (acceptT == null || !acceptT.isAlive()) {
            acceptT = new AcceptThread();
            acceptT.start();
            state = STATE_LISTEN;
        }
    }

    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if (acceptT != null) {
            acceptT.cancel();
            acceptT = null;
        }
        // Only one ConnectedThread exists at a time, and STATE_CONNECTED is set once it is
        // started.
        if (connectedT == null) {
            connectedT = new ConnectedThread(socket);
            connectedT.start();
            state = STATE_CONNECTED;
        }
    }

    public synchronized void stop() {
        if (acceptT != null) {
            acceptT.cancel();
            acceptT = null;
        }
        if (connectedT != null) {
            connectedT.cancel();
            connectedT = null;
        }
        state = STATE_NONE;
    }

    /**
     * Writes made before a connection are dropped without notice. Synchronizing with accept,
     * connected and stop keeps connectedT from being swapped during a write.
     */
    public synchronized void WriteValue(byte[] value) {
        if (state != STATE_CONNECTED) {
            return;
        }
        connectedT.write(value);
    }

    private class ConnectedThread extends Thread {
        private BluetoothSocket socket;
        private InputStream in;
        private OutputStream out;
        private boolean cancel;
        public ConnectedThread(BluetoothSocket socket) {
            try {
                this.socket = socket;
                in = socket.getInputStream();
                out =socket.getOutputStream();
            } catch (Exception e) {
                state = STATE_NONE;
            }
        }

        public void run() {
            // Each read returns whatever bytes have arrived, up to 1024, so one posted string may
            // hold part of a message or several. The bytes decode with the platform default
            // charset. A read of -1 at end of stream makes the String constructor throw, which
            // takes the disconnect path.
            byte[] bytes = new byte[1024];
            int size;

            //初回接続時にNAMEを通知
            WriteValue(("0" + NAME).getBytes());

            while (true) {
                try {
                    size = in.read(bytes);

                    final String received = new String(bytes, 0, size);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            playAndDealerProgram.ReceivedNotify(received);
                        }
                    });

                } catch (Exception e) {
                    // Any read failure, including the socket closed by cancel(), reaches the
                    // program as a disconnect before the loop ends.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            playAndDealerProgram.StateDisconnectUD();
                        }
                    });
                    break;
                }
            }

            try {
                socket.close();
            } catch (Exception e) {
            }
            // After cancel, the one who cancelled sets the state: accept() may have set a new
            // listener's state already.
            if (!cancel) {
                state = STATE_NONE;
            }
        }

        public void write(byte[] bytes) {
            try {
                out.write(bytes);
            } catch (Exception e) {
            }
        }

        public void cancel() {
            cancel = true;
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}
