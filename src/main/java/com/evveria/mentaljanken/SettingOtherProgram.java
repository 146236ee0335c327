/*
 * Shows a secondary settings screen that reports, and lets the user change, Bluetooth, GPS and
 * this app's coarse-location permission. onCreate inflates the layout, requests a banner ad, and
 * looks up the views, sound pool, Bluetooth adapter and location manager. onResume then calls
 * StateUD, so every label and button selection matches the device each time the screen comes back
 * to the front, such as after a system settings page closes. Click switches Bluetooth directly,
 * while the two location buttons only open a confirmation dialog that can launch system settings.
 * The three boolean fields mirror what was last displayed.
 */
package com.evveria.mentaljanken;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class SettingOtherProgram extends basic {

    /**
     * Null when the device has no Bluetooth; both StateUD and Click check for that before calling
     * it.
     */
    BluetoothAdapter BtAdapter;
    LocationManager locationManager;
    TextView TextBtState, TextLocationState, TextLocationAppState;
    ImageButton ButtonOK, ButtonBtState, ButtonLocationState, ButtonLocationAppState;
    LinearLayout linearLayout;

    /**
     * Mirrors of the displayed state, written by StateUD and, for BtState, also by the Bluetooth
     * toggle in Click.
     */
    boolean BtState = false;
    boolean LocationState = false;
    boolean LocationAppState = false;

    // ビューの作成
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.settingotherview);

        // GoogleMobileAds SDK初期化
        MobileAds.initialize(this, getString(R.string.Ad_Banner_ID));
        // 不適切なコンテンツフィルタ
        Bundle extras = new Bundle();
        // Limits served ads to the G content rating, used together with the child-directed tag on
        // the request below.
        extras.putString("max_ad_content_rating", "G");

        // 広告ビューの作成
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();
        AdView adView = findViewById(R.id.AdMob);
        adView.loadAd(adRequest);

        // アプリケーション構造体の設定
        Access = (AppDelegate)this.getApplication();

        // ビューの部品取得
        linearLayout = findViewById(R.id.settingotherroot);
        ButtonOK = findViewById(R.id.ButtonOK);
        TextBtState = findViewById(R.id.TextBtState);
        ButtonBtState = findViewById(R.id.ButtonBtState);
        TextLocationState = findViewById(R.id.TextLocationState);
        ButtonLocationState = findViewById(R.id.ButtonLocationState);
        TextLocationAppState = findViewById(R.id.TextLocationAppState);
        ButtonLocationAppState = findViewById(R.id.ButtonLocationAppState);

        // Sound Effects設定
        soundPool = SPSetting(2);
        // The sound IDs returned here are what Click later passes to SEplay; the pool itself is
        // released in onDestroy.
        semenu = soundPool.load(this, R.raw.semenu, 1);
        sedealer = soundPool.load(this, R.raw.sedealer, 1);

        // 各設定の初期化
        BtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Both handles are fetched once here and reused by StateUD and Click; unlike BtAdapter,
        // locationManager is used without a null check.
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
    }

    // ビューの表示
    @Override
    public void onResume() {
        // Refreshing here rather than in onCreate picks up changes the user made in the system
        // settings pages opened from this screen's dialogs.
        super.onResume();

        // 設定する
        StateUD();

        // 背景色
        if(Access.Dealer){
            // The background follows the role stored in the shared AppDelegate: blue when
            // Access.Dealer is true, green otherwise.
            linearLayout.setBackgroundResource(R.drawable.bgpblue);
        }
        else{
            linearLayout.setBackgroundResource(R.drawable.bgpgreen);
        }
    }

    // ビューのメモリ管理
    @Override
    protected void onDestroy() {
        super.onDestroy();

        cleanupView(findViewById(R.id.settingotherroot));
        System.gc();

        // The pool created in onCreate is released last, after the view tree has been handed to
        // cleanupView.
        soundPool.release();
    }

    // ビューのエフェクト設定
    @Override
    public void finish() {
        // Every way of closing this activity goes through here, including the OK button, so the
        // zero transition below always applies.
        super.finish();
        // 画面遷移のアニメーションをキャンセルする（エフェクトの消去）
        overridePendingTransition(0, 0);
    }

    // ボタン処理
    public void Click(View v){
        // Dispatches on the clicked view's ID; no listener is set in this class, so the buttons
        // reach this method through the View-taking signature a layout onClick attribute calls.
        switch(v.getId()){
            case R.id.ButtonOK: {
                // 決定音
                SEplay(semenu);
                // 前のビューに戻る
                this.finish();
                break;
            }
            case R.id.ButtonBtState: {
                // Without an adapter the tap does nothing, and the label stays at off as StateUD
                // drew it.
                if(BtAdapter == null){
                    break;
                }
                // The label, selection and BtState follow the requested state at once instead of
                // waiting for the adapter to report the change; the next StateUD call rereads the
                // real state.
                if(BtAdapter.isEnabled()){
                    BtAdapter.disable();
                    TextBtState.setText(getResources().getString(R.string.StringBtStateOff));
                    ButtonBtState.setSelected(false);
                    BtState = false;
                }
                else{
                    BtAdapter.enable();
                    TextBtState.setText(getResources().getString(R.string.StringBtStateOn));
                    ButtonBtState.setSelected(true);
                    BtState = true;
                }
                break;
            }
            // Location is not switched here: the user confirms in a dialog, changes it in system
            // settings, and onResume shows the result on return.
            case R.id.ButtonLocationState: {
                // 位置情報の設定画面へ
                ViewChangeToSetting();
                break;
            }
            case R.id.ButtonLocationAppState: {
                // アプリの設定画面へ
                ViewChangeToAppSetting();
                break;
            }
            default:
                break;
        }
    }

    // 各設定の状況に応じて表示を更新する
    public void StateUD(){
        // Bluetoothのステータス表示 (a device without Bluetooth has no adapter and shows off)
        if(BtAdapter != null && BtAdapter.isEnabled()){
            TextBtState.setText(getResources().getString(R.string.StringBtStateOn));
            ButtonBtState.setSelected(true);
            BtState = true;
        }
        else{
            TextBtState.setText(getResources().getString(R.string.StringBtStateOff));
            ButtonBtState.setSelected(false);
            BtState = false;
        }

        // 位置情報のステータス表示
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            // Only the GPS provider is consulted, so other location providers have no effect on
            // this label.
            TextLocationState.setText(getResources().getString(R.string.StringLocationStateOn));
            ButtonLocationState.setSelected(true);
            LocationState = true;
        }
        else{
            TextLocationState.setText(getResources().getString(R.string.StringLocationStateOff));
            ButtonLocationState.setSelected(false);
            LocationState = false;
        }

        // 位置情報のステータス表示 for Android6.0以上
        if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Only ACCESS_COARSE_LOCATION is checked, the same permission SettingProgram requires
            // before it enables its connect buttons.
            TextLocationAppState.setText(getResources().getString(R.string.StringLocationAppStateOn));
            ButtonLocationAppState.setSelected(true);
            LocationAppState = true;
        }
        else{
            TextLocationAppState.setText(getResources().getString(R.string.StringLocationAppStateOff));
            ButtonLocationAppState.setSelected(false);
            LocationAppState = false;
        }
    }

    // 位置情報の設定画面に遷移する
    private void ViewChangeToSetting() {
        // Builds a cancelable Yes/No dialog; Yes opens the system location-source settings and No
        // only dismisses it, so nothing on screen changes until onResume runs after the user
        // returns.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.StringLocationSettingDialogTitle)); // ダイアログのタイトル
        builder.setMessage(getResources().getString(R.string.StringLocationSettingDialog)); // ダイアログのメッセージ
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { // OKボタンとOKを押したときのリスナー
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // 位置情報の設定画面を開く
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() { // Cancelボタンとキャンセルを押したときのリスナー
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setCancelable(true); // ダイアログ以外の領域をさわってもキャンセルできるようにするならtrue
        AlertDialog alertDialog = builder.create(); // ダイアログを作成して・・・
        alertDialog.show(); // ダイアログを表示！
    }

    // アプリケーション位置情報設定画面に遷移する
    private void ViewChangeToAppSetting(){
        // Same dialog shape as ViewChangeToSetting, but Yes opens this app's own details page,
        // where its permissions can be granted.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.StringLocationSettingDialogTitle)); // ダイアログのタイトル
        builder.setMessage(getResources().getString(R.string.StringAppLocationSettingDialog)); // ダイアログのメッセージ
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { // OKボタンとOKを押したときのリスナー
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // このアプリの詳細設定画面を開く
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI built from getPackageName() tells the details screen which app
                // to show.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() { // Cancelボタンとキャンセルを押したときのリスナー
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setCancelable(true); // ダイアログ以外の領域をさわってもキャンセルできるようにするならtrue
        AlertDialog alertDialog = builder.create(); // ダイアログを作成して・・・
        alertDialog.show(); // ダイアログを表示！
    }
}
