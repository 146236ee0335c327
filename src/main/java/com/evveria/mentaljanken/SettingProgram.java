/*
 * Runs the two-player setup screen: it shows and edits the player name, the dealer or player role,
 * a channel from 1 to 9 and the Bluetooth state, and decides whether the connect-to-iOS and
 * connect-to-Android buttons are enabled. onCreate looks up the views, picks one of two button
 * rows by SDK level and shows the channel from the shared AppDelegate. onResume calls StateUD,
 * then on API 23 and above LocationEnabledJudge, then ButtonEnabledJudge; that order matters
 * because ButtonEnabledJudge reads the flags the first two set. Role and channel are written
 * straight into Access, so the screens opened from here see them.
 */
package com.evveria.mentaljanken;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingProgram extends basic {

    BluetoothAdapter BtAdapter;
    LocationManager locationManager;
    /**
     * FlagName and FlagLocation are the two gates ButtonEnabledJudge reads; BtState is set by
     * StateUD and by the Bluetooth toggle, and feeds FlagName.
     */
    boolean FlagName = false, FlagLocation = false, BtState = false;
    ImageButton BackButton, LeftArrowButton, RightArrowButton, DealerButton, PlayerButton;
    ImageButton ConnectWithiOSButton, ConnectWithAndroidButton, BtStateButton, ButtonOther;
    TextView ChannelText, BtStateText;
    Button NameButton;
    LinearLayout linearLayout, Horizontal1, Horizontal2;

    // ビューの作成
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.settingview);

        // アプリケーション構造体の設定
        Access = (AppDelegate)this.getApplication();

        // ビューの部品取得
        linearLayout = findViewById(R.id.settingroot);
        BackButton = findViewById(R.id.ButtonBack);
        LeftArrowButton = findViewById(R.id.ButtonLeftArrow);
        RightArrowButton = findViewById(R.id.ButtonRightArrow);
        DealerButton = findViewById(R.id.ButtonDealer);
        PlayerButton = findViewById(R.id.ButtonPlayer);
        ConnectWithiOSButton = findViewById(R.id.ButtoniOS);
        ConnectWithAndroidButton = findViewById(R.id.ButtonAndroid);
        BtStateButton = findViewById(R.id.ButtonBtState);
        NameButton = findViewById(R.id.ButtonName);
        BtStateText = findViewById(R.id.TextBtState);
        ChannelText = findViewById(R.id.TextChannel);
        ButtonOther = findViewById(R.id.ButtonOther);
        Horizontal1 = findViewById(R.id.Horizontal1);
        Horizontal2 = findViewById(R.id.Horizontal2);

        // AndroidのSDKバージョンに応じてボタン群の配置を変える
        if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT){
            Horizontal1.setVisibility(View.INVISIBLE);
            Horizontal2.setVisibility(View.VISIBLE);
        }
        else{
            Horizontal1.setVisibility(View.VISIBLE);
            Horizontal2.setVisibility(View.INVISIBLE);
        }

        // Sound Effects設定
        soundPool = SPSetting(2);
        semenu = soundPool.load(this, R.raw.semenu, 1);
        sedealer = soundPool.load(this, R.raw.sedealer, 1);

        // Appending an empty string turns the int channel into text; passing the int itself to
        // setText would be read as a resource ID.
        ChannelText.setText(Access.Channel+"");

        // 各設定の初期化
        BtAdapter = BluetoothAdapter.getDefaultAdapter();
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
    }

    // ビューの表示
    @Override
    public void onResume() {
        super.onResume();

        // 設定する
        StateUD();

        // 各設定の状況からゲーム開始ボタンの状況を設定する
        if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT){
            // Below API 23 FlagLocation is never set and stays false, and ButtonEnabledJudge
            // ignores it on those versions.
            LocationEnabledJudge();
        }
        ButtonEnabledJudge();
    }

    // ビューのメモリ管理
    @Override
    protected void onDestroy() {
        super.onDestroy();

        cleanupView(findViewById(R.id.settingroot));
        System.gc();

        soundPool.release();
    }

    // ボタン処理
    public void Click(View v){
        switch(v.getId()){
            case R.id.ButtoniOS: {
                // 決定音
                SEplay(semenu);
                // 次のビューへ遷移する
                ViewChangeCommon(PlayiOSProgram.class);
                break;
            }
            case R.id.ButtonAndroid:{
                // 決定音
                SEplay(semenu);
                // 次のビューへ遷移する
                if(Access.Dealer){
                    // The Android connection screen depends on the role chosen here, since dealer
                    // and player open different activities.
                    ViewChangeCommon(PlayAndDealerProgram.class);
                }
                else{
                    ViewChangeCommon(PlayAndPlayerProgram.class);
                }
                break;
            }
            case R.id.ButtonName: {
                // Nameの再設定
                Intent intent = new Intent(this, SettingNameProgram.class);
                startActivity(intent);
                // The name screen opens on top of this one, so returning runs onResume again,
                // which redraws the name and re-evaluates the connect buttons.
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.ButtonLeftArrow: {
                // 効果音
                SEplay(sedealer);
                // 設定する
                Access.Channel--;
                // Wraps below 1 back to 9: from channel 1 a left tap gives 0, which becomes 9.
                if(Access.Channel < 1){
                    Access.Channel = 9;
                }
                ChannelText.setText(Access.Channel+"");
                break;
            }
            case R.id.ButtonRightArrow: {
                // 効果音
                SEplay(sedealer);
                // 設定する
                Access.Channel++;
                // Wraps above 9 back to 1: from channel 9 a right tap gives 10, which becomes 1.
                if(9 < Access.Channel){
                    Access.Channel = 1;
                }
                ChannelText.setText(Access.Channel+"");
                break;
            }
            case R.id.ButtonDealer: {
                // 効果音
                SEplay(sedealer);
                // 設定する
                Access.Dealer = true;
                // Only the display is refreshed, since the connect buttons' enabled state does not
                // depend on the role.
                StateUD();
                break;
            }
            case R.id.ButtonPlayer: {
                // 効果音
                SEplay(sedealer);
                // 設定する
                Access.Dealer = false;
                StateUD();
                break;
            }
            case R.id.ButtonOther: {
                // 決定音
                SEplay(semenu);
                // 次のビューへ遷移する
                Intent intent = new Intent(this, SettingOtherProgram.class);
                // Opened on top of this screen so that coming back calls onResume, which rechecks
                // GPS and permission after the user changes them there.
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.ButtonBtState: {
                // No adapter means the tap is ignored and BtState stays false, so the connect
                // buttons stay disabled.
                if(BtAdapter == null){
                    break;
                }
                // The display and BtState follow the requested state at once, and
                // ButtonEnabledJudge below re-evaluates the connect buttons from that value.
                if(BtAdapter.isEnabled()){
                    BtAdapter.disable();
                    BtStateText.setText(getResources().getString(R.string.StringBtStateOff));
                    BtStateButton.setSelected(false);
                    BtState = false;
                }
                else{
                    BtAdapter.enable();
                    BtStateText.setText(getResources().getString(R.string.StringBtStateOn));
                    BtStateButton.setSelected(true);
                    BtState = true;
                }

                // 各設定の状況からゲーム開始ボタンの状況を設定する
                ButtonEnabledJudge();
                break;
            }
            case R.id.ButtonBack:{
                // 決定音
                SEplay(semenu);
                // 前のビューへ戻る
                ViewChangeCommon(TitleProgram.class);
                break;
            }
            default:
                break;
        }
    }

    // 各設定の状況に応じて表示を更新する
    public void StateUD(){
        // Redraws name, role and Bluetooth from Access and the adapter; it leaves the connect
        // buttons alone, which is ButtonEnabledJudge's job.
        NameButton.setText(Access.Name+"");

        // 背景色
        if(Access.Dealer){
            // Exactly one of the dealer and player buttons is selected at a time, matching
            // Access.Dealer.
            linearLayout.setBackgroundResource(R.drawable.bgpblue);
            DealerButton.setSelected(true);
            PlayerButton.setSelected(false);
        }
        else{
            linearLayout.setBackgroundResource(R.drawable.bgpgreen);
            DealerButton.setSelected(false);
            PlayerButton.setSelected(true);
        }

        // Bluetoothのステータス表示 (a device without Bluetooth has no adapter and shows off)
        if(BtAdapter != null && BtAdapter.isEnabled()){
            BtStateText.setText(getResources().getString(R.string.StringBtStateOn));
            BtStateButton.setSelected(true);
            BtState = true;
        }
        else{
            BtStateText.setText(getResources().getString(R.string.StringBtStateOff));
            BtStateButton.setSelected(false);
            BtState = false;
        }
    }

    // 各設定の状況からゲーム開始ボタンの状況を設定する
    public void ButtonEnabledJudge(){
        // 名前が1〜10文字でBluetoothが有効か判定する
        if(0 < Access.Name.length() && Access.Name.length() < 11 && BtState){
            FlagName = true;
        }
        else{
            FlagName = false;
        }

        // From API 23 the location gate must also pass, because LocationEnabledJudge only runs
        // there; below it, the name and Bluetooth check alone decides, and both buttons get the
        // same state either way.
        if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT){
            if(FlagName && FlagLocation){
                EnableSetting(ConnectWithAndroidButton, true);
                EnableSetting(ConnectWithiOSButton, true);
            }
            else{
                EnableSetting(ConnectWithAndroidButton, false);
                EnableSetting(ConnectWithiOSButton, false);
            }
        }
        else{
            if(FlagName){
                EnableSetting(ConnectWithiOSButton, true);
                EnableSetting(ConnectWithAndroidButton, true);
            }
            else{
                EnableSetting(ConnectWithiOSButton, false);
                EnableSetting(ConnectWithAndroidButton, false);
            }
        }
    }

    // GPSが有効で位置情報の権限があるか判定する
    public void LocationEnabledJudge(){
        // GPS and the coarse-location grant are both required; if either is missing FlagLocation
        // is cleared, which keeps the connect buttons disabled on API 23 and above.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            FlagLocation = true;
        }
        else{
            FlagLocation = false;
        }
    }
}
