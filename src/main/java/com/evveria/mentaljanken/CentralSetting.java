/*
 * Acts as the BLE central for a match: a 500 ms scan timer clears the found-device list, scans for
 * about three seconds, then tries the found devices one at a time over GATT. For each device,
 * connection leads to service discovery, turning on notifications for the receive characteristic,
 * and reads of the app check and DP check values, which must equal this side's own strings before
 * the receive characteristic is read. A passing device sets AcceptableReceived on PlayiOSProgram
 * and then feeds values to ReceivedNotify. A failing device raises CheckDeviceNum, and DeviceCheck
 * moves on, restarting the scan cycle when the list runs out.
 */
package com.evveria.mentaljanken;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class CentralSetting {

    public CentralSetting(Context cntx, PlayiOSProgram program, boolean is1st, int MyNum){

        context = cntx;
        playiOSProgram = program;

        // new Handler() binds to the looper of the thread that builds this object, so work posted
        // through it from GATT callbacks runs on that thread.
        handler = new Handler();

        BtManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BtAdapter = BtManager.getAdapter();

        // MyNum is appended as text: for example, is1st true with MyNum 3 gives MyDPCheckString
        // "11110003", which a peer's DP check characteristic must hold for AppDPCheck to pass.
        if(is1st) {
            ServiceUUID[0] = "68910721-1234-1111-000" + MyNum + "-201605010028";
            MyDPCheckString = "1111000" + MyNum;
        } else {
            ServiceUUID[0] = "68910721-1234-0000-000" + MyNum + "-201605010028";
            MyDPCheckString = "0000000" + MyNum;
        }

        // The callbacks must exist before the scan timer starts, since its ReScan hands
        // scanCallback or leScanCallback to the scanner.
        CallbackSetting();

        ScanTimerStart();
    }

    BluetoothManager BtManager;
    BluetoothAdapter BtAdapter;
    BluetoothLeScanner BtScanner;
    BluetoothGatt BtGatt;
    BluetoothDevice ConnectedPeripheral;

    Context context;
    Handler handler;
    PlayiOSProgram playiOSProgram;

    BluetoothGattService service;
    BluetoothGattCharacteristic SendCharacteristic;
    BluetoothGattCharacteristic ReceivedCharacteristic;
    BluetoothGattCharacteristic AppCheckCharacteristic;
    BluetoothGattCharacteristic DPCheckCharacteristic;
    BluetoothGattDescriptor ReceivedDescriptor;

    //各自固定
    String[] ServiceUUID = { "68910721-1234-9999-9999-201605010028" };
    /**
     * AppDPCheck compares this value with the peer's app check characteristic, so both sides must
     * carry the same fixed string.
     */
    String MyAppCheckString = "1234201605010028";
    String MyDPCheckString = "";

    //接続した相手のものを取得
    String RivalAppCheckString = "";
    String RivalDPCheckString = "";

    String Temp8Str = "";
    String RivalUUIDStr = "";

    //各自固定
    //UUIDの第4ブロックが0000のものはハンドの送信
    //UUIDの第4ブロックが0001のものはハンドの受信
    //0002と0003は相手のアプリとDPのチェック用
    String[] CharaUUID = { "98765432-1234-5678-0000-123456789ABC" , "98765432-1234-5678-0001-123456789ABC" ,
                           "98765432-1234-5678-0002-123456789ABC" , "98765432-1234-5678-0003-123456789ABC" };
    /**
     * CharaConfigID is the standard Client Characteristic Configuration descriptor, and writing
     * ENABLE_NOTIFICATION_VALUE to it asks the peer to send notifications.
     */
    String CharaConfigID = "00002902-0000-1000-8000-00805f9b34fb";

    public class WriteTimerTask extends TimerTask {
        @Override
        public void run() {
            // A TimerTask runs on the Timer's own thread, so the write is posted to WriteHandler
            // to run on the handler's thread.
            WriteHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The first tick sees 0 and only raises it to 1. Every later tick sees 1,
                    // writes, resets to 0 and raises it back to 1, so writes go out every 500 ms
                    // starting one period after WriteTimerStart.
                    if(WriteFrame == 1){
                        Write();
                        WriteFrame = 0;
                    }
                    WriteFrame++;
                }
            });
        }
    }

    int WriteFrame = 0;
    Timer WriteTimer;
    WriteTimerTask writeTimerTask;
    Handler WriteHandler = new Handler();
    /**
     * The null check makes repeated starts harmless. WriteTimerStop nulls the field because a
     * cancelled Timer cannot schedule again, so a later start needs a fresh one.
     */
    public void WriteTimerStart(){
        if(WriteTimer == null) {
            WriteFrame = 0;
            WriteTimer = new Timer();
            writeTimerTask = new WriteTimerTask();
            WriteTimer.schedule(writeTimerTask, 0, 500);
        }
    }
    public void WriteTimerStop(){
        if(WriteTimer != null) {
            WriteTimer.cancel();
            WriteTimer = null;
        }
    }


    public class ScanTimerTask extends TimerTask {
        @Override
        public void run() {
            ScanHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Frame 0 runs at time 0, so DataReset runs at 0.5 s, ReScan at 1 s, ScanStop
                    // at 4 s and DeviceCheck at 5 s, giving about three seconds of scanning.
                    // DeviceCheck stops this timer, so the cycle only repeats when ScanTimerStart
                    // resets the frame to 0.
                    switch(ScanFrame){
                        case 1:
                            DataReset();
                            break;
                        case 2:
                            ReScan();
                            break;
                        case 8:
                            ScanStop();
                            break;
                        case 10:
                            DeviceCheck();
                            break;
                    }

                    ScanFrame++;
                }
            });
        }
    }

    int ScanFrame = 0;
    Timer ScanTimer;
    ScanTimerTask scanTimerTask;
    Handler ScanHandler = new Handler();
    public void ScanTimerStart(){
        if(ScanTimer == null) {
            ScanFrame = 0;
            ScanTimer = new Timer();
            scanTimerTask = new ScanTimerTask();
            ScanTimer.schedule(scanTimerTask, 0, 500);
        }
    }
    public void ScanTimerStop(){
        if(ScanTimer != null) {
            ScanTimer.cancel();
            ScanTimer = null;
        }
    }

    /**
     * ConnectDeviceList holds the devices found in the current scan, in order of discovery and
     * without duplicates. CheckDeviceNum indexes the one being tried and only grows until
     * DataReset sets it back to 0.
     */
    List<BluetoothDevice> ConnectDeviceList = new ArrayList<BluetoothDevice>();
    int CheckDeviceNum = 0;

    ScanCallback scanCallback;
    BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * ScanState makes ScanStart and ScanStop act only on a change, so a stop before any start
     * never touches a BtScanner that has not been fetched.
     */
    boolean ScanState = false;

    String ReceivedString = "";
    String SendString = "";

    /**
     * GATT callbacks arrive on a Bluetooth binder thread, so each step that calls PlayiOSProgram
     * or starts the next device is posted to handler.
     */
    public final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            //接続状態が変化した場合の処理
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A failed or timed-out try moves on to the next device; a drop of the accepted
                // device ends the session.
                gatt.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playiOSProgram.AcceptableReceived) {
                            playiOSProgram.StateDisconnectUD();
                        } else {
                            CheckDeviceNum++;
                            DeviceCheck();
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            //サービス検出APIに応答する
            int i;
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                service = null;
                //接続相手のサービスがあればServiceに登録
                for (i = 0; i < gatt.getServices().size(); i++) {
                    Temp8Str = gatt.getServices().get(i).getUuid().toString().substring(0, 8);
                    if (Temp8Str.equals("68910721")) {
                        RivalUUIDStr = gatt.getServices().get(i).getUuid().toString();
                        service = gatt.getService(UUID.fromString(RivalUUIDStr));
                    }
                }

                if (service != null) {
                    //Serviceがある場合はGatt等を設定するほか、BluetoothGattCharacteristicの処理
                    BtGatt = gatt;
                    ConnectedPeripheral = BtGatt.getDevice();

                    //送信の設定
                    SendCharacteristic = service.getCharacteristic(UUID.fromString(CharaUUID[0]));
                    //受信の設定
                    ReceivedCharacteristic = service.getCharacteristic(UUID.fromString(CharaUUID[1]));
                    //チェックの設定
                    AppCheckCharacteristic = service.getCharacteristic(UUID.fromString(CharaUUID[2]));
                    DPCheckCharacteristic = service.getCharacteristic(UUID.fromString(CharaUUID[3]));

                    //送信の書き込みの種類を設定
                    SendCharacteristic.setWriteType(BluetoothGattCharacteristic.PROPERTY_WRITE);
                    SendCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                    SendCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    //受信は通知（Notify）で設定
                    BtGatt.setCharacteristicNotification(ReceivedCharacteristic, true);
                    // Turning on notification locally is not enough: this descriptor write tells
                    // the peer to notify, and its completion in onDescriptorWrite starts the check
                    // reads.
                    ReceivedDescriptor = ReceivedCharacteristic.getDescriptor(UUID.fromString(CharaConfigID));
                    ReceivedDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    BtGatt.writeDescriptor(ReceivedDescriptor);
                } else {
                    gatt.close();
                    CheckDeviceNum++;
                    DeviceCheck();
                }
            }else {
                gatt.close();
                CheckDeviceNum++;
                DeviceCheck();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //Characteristic読み取り時の処理
            super.onCharacteristicRead(gatt, characteristic, status);

            // UUID.toString gives lowercase hex while CharaUUID holds uppercase "ABC", so the
            // received UUID is uppercased before comparing.
            if (CharaUUID[1].equals(characteristic.getUuid().toString().toUpperCase())){

                //受信
                final String value = ReceivedCharacteristic.getStringValue(0);
                ReceivedString = value;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fixed marker value counts as a failed check, and the device is
                        // skipped. Any other value marks the peer as accepted, which changes how a
                        // later disconnect is handled.
                        if(value.equals("uar9n5twpj")){
                            //チェック失敗の場合は、該当デバイスを飛ばして次へ
                            CheckDeviceNum++;
                            DeviceCheck();
                        } else {
                            playiOSProgram.AcceptableReceived = true;
                            playiOSProgram.ReceivedNotify(value);
                        }
                    }
                });

            } else if (CharaUUID[2].equals(characteristic.getUuid().toString().toUpperCase())) {

                //相手のアプリのチェックを読み込みあう
                RivalAppCheckString = AppCheckCharacteristic.getStringValue(0);
                // Reads are chained: each starts only from the previous read's callback, because
                // BluetoothGatt runs one operation at a time and refuses a request made while
                // another is pending.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Read(DPCheckCharacteristic);
                    }
                });

            } else if (CharaUUID[3].equals(characteristic.getUuid().toString().toUpperCase())){

                //相手のDPのチェックを読み込みあう
                RivalDPCheckString = DPCheckCharacteristic.getStringValue(0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppDPCheck();
                    }
                });

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //Characteristic書き込み時の処理
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            //Characteristic変化時の処理（設定したNotifyにより処理）
            super.onCharacteristicChanged(gatt, characteristic);
            // After acceptance, values arrive here by notification. This path makes no marker
            // check and leaves AcceptableReceived as it is.
            if (CharaUUID[1].equals(characteristic.getUuid().toString().toUpperCase())) {

                //受信
                final String value = ReceivedCharacteristic.getStringValue(0);
                ReceivedString = value;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playiOSProgram.ReceivedNotify(value);
                    }
                });
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            //Descriptor読み取り時の処理
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            //Descriptor書き込み時の処理
            super.onDescriptorWrite(gatt, descriptor, status);

            // Only the receive descriptor's write starts the check sequence: app check, then DP
            // check, then AppDPCheck.
            if(descriptor == ReceivedDescriptor){
                Read(AppCheckCharacteristic);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            //信頼性のある書き込みが完了したときに実行される
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            //RSSIが遠隔デバイスから読み取られた場合に呼び出される
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            //リモートデバイスからMTUが読み取られた場合に呼び出される
            super.onMtuChanged(gatt, mtu, status);
        }

    };

    /**
     * Only one of scanCallback and leScanCallback is built, and ScanStart and ScanStop pick the
     * matching one with the same version test.
     */
    public void CallbackSetting() {
        //Android5(L以降)の場合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CallbackSetting21Later();
        }else{
            CallbackSetting21Prior();
        }

    }

    public void CallbackSetting21Later() {
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                //スキャンでBlueToothをみつけた場合の処理
                if (ConnectDeviceList.size() > 0) {
                    if (!(ConnectDeviceList.contains(result.getDevice()))) {
                        ConnectDeviceList.add(result.getDevice());
                    }
                }else{
                    ConnectDeviceList.add(result.getDevice());
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                //スキャンが失敗した場合
                super.onScanFailed(errorCode);
            }
        };
    }

    public void CallbackSetting21Prior(){
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                //スキャンでBlueToothをみつけた場合の処理
                if (ConnectDeviceList.size() > 0) {
                    if (!(ConnectDeviceList.contains(device))) {
                        ConnectDeviceList.add(device);
                    }
                }else{
                    ConnectDeviceList.add(device);
                }
            }
        };
    }

    public void ScanStart(){
        if(!ScanState) {
            ScanState = true;
            //BlueToothのスキャン開始
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The scanner is kept in BtScanner because stopScan must be called on it with the
                // same callback.
                BtScanner = BtAdapter.getBluetoothLeScanner();
                BtScanner.startScan(scanCallback);
            } else {
                BtAdapter.startLeScan(leScanCallback);
            }
        }
    }

    public void ScanStop(){
        if(ScanState) {
            ScanState = false;
            //BlueToothのスキャン停止
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BtScanner.stopScan(scanCallback);
            } else {
                BtAdapter.stopLeScan(leScanCallback);
            }
        }
    }

    /**
     * Nulling BtGatt makes Write and Read stop at their null checks. Calling this again while
     * BtGatt is null does nothing.
     */
    public void Disconnect(){
        if(BtGatt != null) {
            BtGatt.close();
            BtGatt = null;
        }
    }

    /**
     * Both rival values come from the reads just made, and getStringValue can give null when a
     * read returned no value. A device passes only when both strings match this side's exactly,
     * and only then is the receive characteristic read, which leads to the first value in
     * onCharacteristicRead.
     */
    public void AppDPCheck(){

        //問題なくnullでないことを確認
        if ((RivalAppCheckString != null) && (RivalDPCheckString != null) && (MyAppCheckString != null) && (MyDPCheckString != null)) {

            //受信側と送信側の認証が一致しているかチェック
            if ((RivalAppCheckString.equals(MyAppCheckString)) && (RivalDPCheckString.equals(MyDPCheckString))) {
                //接続成功
                Read(ReceivedCharacteristic);
            } else {

                //問題認証なので、該当デバイスを飛ばして次へ
                CheckDeviceNum++;
                DeviceCheck();

            }
        } else {
            //問題認証なので、該当デバイスを飛ばして次へ
            CheckDeviceNum++;
            DeviceCheck();
        }
    }

    /**
     * This runs at frame 1 of each cycle, so a new scan starts with an empty list and index 0, and
     * stale peer check values cannot reach the next AppDPCheck.
     */
    public void DataReset(){
        //初期化
        ConnectDeviceList.clear();

        CheckDeviceNum = 0;

        Temp8Str = "";
        RivalUUIDStr = "";

        RivalAppCheckString = "";
        RivalDPCheckString = "";

        service = null;

    }

    /**
     * Any open link is closed and the scan is stopped before starting again, so a new scan never
     * runs on top of an old one.
     */
    public void ReScan(){

        Disconnect();
        ScanStop();
        ScanStart();

    }

    /**
     * SendString is set from outside and copied into the characteristic at each write, so each
     * timer tick sends its value at that moment.
     */
    public void Write(){
        if ((SendCharacteristic != null) ) {
            SendCharacteristic.setValue(SendString);
            if (BtGatt != null) {
                BtGatt.writeCharacteristic(SendCharacteristic);
            }
        }
    }

    public void Read(BluetoothGattCharacteristic characteristic){
        if (BtGatt != null) {
            BtGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * The scan timer is stopped while a device is tried, and the link to the device tried before
     * is closed. Once the index passes the end of the list, the full cycle starts again from
     * frame 0.
     */
    public void DeviceCheck(){
        ScanTimerStop();
        Disconnect();
        // With three devices found, indexes 0, 1 and 2 are tried in turn. When a failure raises
        // CheckDeviceNum to 3, the else branch restarts the scan timer, whose frame 1 clears the
        // list.
        if(ConnectDeviceList.size() > CheckDeviceNum) {
            //CheckDeviceNum番目のデバイスを接続検討
            ConnectDeviceList.get(CheckDeviceNum).connectGatt(context.getApplicationContext(), false, bluetoothGattCallback);
        }else{
            //接続に成功しなかったため、ScanTimerから再起動
            ScanTimerStart();
        }
    }
}
