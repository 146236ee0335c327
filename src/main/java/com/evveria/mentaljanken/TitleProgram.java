/*
 * Shows the title screen with a banner ad and three buttons leading to the vs-CPU setup, the
 * two-player setup and the rules. onCreate also loads the saved name into the shared AppDelegate,
 * so SettingProgram finds Access.Name already set when it checks the name's length. Each button
 * plays the menu sound and then changes screen through ViewChangeCommon.
 */
package com.evveria.mentaljanken;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class TitleProgram extends basic {

    ImageButton VSCPU, VS2P, Rules;

    // ビューの作成
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.titleview);

        // GoogleMobileAds SDK初期化
        MobileAds.initialize(this, getString(R.string.Ad_Banner_ID));
        // 不適切なコンテンツフィルタ
        Bundle extras = new Bundle();
        // Limits served ads to the G rating, and the request built below is also tagged as
        // child-directed.
        extras.putString("max_ad_content_rating", "G");

        // 広告ビューの作成
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();
        AdView adView = findViewById(R.id.AdMob_TitleView);
        adView.loadAd(adRequest);

        // アプリケーション構造体の設定
        Access = (AppDelegate)this.getApplication();
        // The saved value under the key "Name" is read each time this screen is created;
        // SettingProgram's connect-button check depends on its length being 1 to 10.
        Access.Name = Load(this, "Name");

        // ボタン取得
        VSCPU = findViewById(R.id.ButtonVSCPU);
        VS2P = findViewById(R.id.ButtonVS2p);
        Rules = findViewById(R.id.ButtonRules);

        // Sound Effects設定
        soundPool = SPSetting(1);
        semenu = soundPool.load(this, R.raw.semenu, 1);
    }

    // ビューのメモリ管理
    @Override
    protected void onDestroy() {
        super.onDestroy();

        cleanupView(findViewById(R.id.titleroot));
        System.gc();

        soundPool.release();
    }

    // ボタン処理
    public void Click(View v){
        // Dispatch is by view ID, and any ID not listed falls to default and does nothing.
        switch(v.getId()){
            case R.id.ButtonVSCPU: {
                // 決定音
                SEplay(semenu);
                // 次のビューへ遷移する
                ViewChangeCommon(VSCPUSettingProgram.class);
                break;
            }
            case R.id.ButtonVS2p: {
                // 決定音
                SEplay(semenu);
                // 次のビューへ遷移する
                ViewChangeCommon(SettingProgram.class);
                break;
            }
            case R.id.ButtonRules: {
                // 決定音
                SEplay(semenu);
                // 次のビューへ遷移する
                ViewChangeCommon(RulesProgram.class);
                break;
            }
            default:
                break;
        }
    }
}
