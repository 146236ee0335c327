package com.evveria.mentaljanken;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Classic RFCOMM client side, the twin of DealerSetting. It tries the devices that discovery
 * finds, one by one, on the channel's UUID, searching afresh until one answers, then reads and
 * writes raw bytes over the socket.
 */
public class PlayerSetting {

    public PlayerSetting(PlayAndPlayerProgram program, String SetName, int num){
        playAndPlayerProgram = program;

        handler = new Handler();

        BtAdapter = BluetoothAdapter.getDefaultAdapter();

        NAME = SetName;
        // The same UUID as the dealer's server on this channel.
        UUIDString = "68910721-1357-0000-000" + num + "-201605010028";
        ServiceUUID = UUID.fromString(UUIDString);

        //検索で見つかったデバイスを受け取る
        playAndPlayerProgram.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        state = STATE_LISTEN;
    }

    PlayAndPlayerProgram playAndPlayerProgram;
    Handler handler;

    BluetoothAdapter BtAdapter;

    UUID ServiceUUID;
    String UUIDString = "";

    String NAME = "User";
    ConnectThread connectT;
    ConnectedThread connectedT;

    /**
     * Devices in the order discovery found them. CheckDeviceNum is the next one to try.
     */
    List<BluetoothDevice> FoundDeviceList = new ArrayList<BluetoothDevice>();
    int CheckDeviceNum = 0;

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    int state = STATE_NONE;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && !FoundDeviceList.contains(device)) {
                FoundDeviceList.add(device);
            }
            connect();
        }
    };

    /**
     * Tries the next found device, unless a try or a connection is already running.
     */
    public synchronized void connect() {
        if (state == STATE_LISTEN && CheckDeviceNum < FoundDeviceList.size()) {
            connectT = new ConnectThread(FoundDeviceList.get(CheckDeviceNum));
            CheckDeviceNum++;
            state = STATE_CONNECTING;
            connectT.start();
        }
    }

    /**
     * After a failed try: once every found device has been tried, discovery starts again, and the
     * devices that it finds, those already tried included, are tried again.
     */
    public synchronized void retry() {
        if (state == STATE_LISTEN && CheckDeviceNum >= FoundDeviceList.size()) {
            FoundDeviceList.clear();
            CheckDeviceNum = 0;
            BtAdapter.startDiscovery();
        }
        connect();
    }

    public synchronized void connected(BluetoothSocket socket) {
        connectT = null;
        if (connectedT == null) {
            connectedT = new ConnectedThread(socket);
            connectedT.start();
            state = STATE_CONNECTED;
        }
    }

    /**
     * Ends the link and the listening for found devices.
     */
    public synchronized void stop() {
        try {
            playAndPlayerProgram.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        if (connectT != null) {
            connectT.cancel();
            connectT = null;
        }
        if (connectedT != null) {
            connectedT.cancel();
            connectedT = null;
        }
        state = STATE_NONE;
    }

    /**
     * Writes made before the state reaches STATE_CONNECTED are dropped.
     */
    public synchronized void WriteValue(byte[] value) {
        if (state != STATE_CONNECTED) {
            return;
        }
        connectedT.write(value);
    }

    private class ConnectThread extends Thread {
        private BluetoothSocket socket;
        public ConnectThread(BluetoothDevice device) {
            try {
                socket = device.createRfcommSocketToServiceRecord(ServiceUUID);
            } catch (Exception e) {
            }
        }

        /**
         * A failed try goes back to listening and moves on to the next found device, or to a new
         * discovery.
         */
        public void run() {
            // Discovery slows a connection down, so it ends here.
            BtAdapter.cancelDiscovery();
            try {
                socket.connect();
            } catch (Exception e) {
                cancel();
                synchronized (PlayerSetting.this) {
                    if (state != STATE_CONNECTING) {
                        return;
                    }
                    state = STATE_LISTEN;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        retry();
                    }
                });
                return;
            }
            connected(socket);
        }

        public void cancel() {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    private class ConnectedThread extends Thread {
        private BluetoothSocket socket;
        private InputStream in;
        private OutputStream out;
        public ConnectedThread(BluetoothSocket socket) {
            try {
                this.socket = socket;
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (Exception e) {
                state = STATE_NONE;
            }
        }

        /**
         * The player's name goes out first, as the dealer's does.
         */
        public void run() {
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
                            playAndPlayerProgram.ReceivedNotify(received);
                        }
                    });

                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            playAndPlayerProgram.StateDisconnectUD();
                        }
                    });
                    break;
                }
            }

            try {
                socket.close();
            } catch (Exception e) {
            }
            state = STATE_NONE;
        }

        public void write(byte[] bytes) {
            try {
                out.write(bytes);
            } catch (Exception e) {
            }
        }

        /**
         * Closing the socket makes the blocked read throw, which ends run.
         */
        public void cancel() {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}
