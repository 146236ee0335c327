/*
 * Runs the settings screen for a match against the computer, where the user picks dealer or player
 * and then goes to the title screen or the play screen. The choice is kept in the Dealer flag of
 * the application object, so the next activity can still read it. Click sets that flag, and
 * StateUD redraws the background and the two role buttons from it. onCreate must run first,
 * because it fills the view fields, the Access reference and the sound IDs that Click and StateUD
 * use.
 */
package com.evveria.mentaljanken;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class VSCPUSettingProgram extends basic {
    //変数
    LinearLayout linearLayout;
    ImageButton BackButton;
    ImageButton DealerButton;
    ImageButton PlayerButton;
    ImageButton StartButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vscpusettingview);

        //AdMob
        MobileAds.initialize(this, getString(R.string.Ad_Banner_ID));
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();
        AdView mAdView = findViewById(R.id.AdMob_VSCPUSettingView);
        mAdView.loadAd(adRequest);

        //Access
        Access = (AppDelegate) this.getApplication();

        //layout
        linearLayout = findViewById(R.id.vscpusettingroot);

        //button
        BackButton = findViewById(R.id.ButtonBack);
        DealerButton = findViewById(R.id.ButtonDealer);
        PlayerButton = findViewById(R.id.ButtonPlayer);
        StartButton = findViewById(R.id.ButtonStart);

        //サウンド
        soundPool = SPSetting(2);
        semenu = soundPool.load(this, R.raw.semenu, 1);
        sedealer = soundPool.load(this, R.raw.sedealer, 1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen is redrawn on every start, so it shows the current Dealer flag, including a
        // value left over from an earlier visit.
        StateUD();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Image and background drawables are stripped from the whole view tree before the sound
        // pool is released.
        cleanupView(findViewById(R.id.vscpusettingroot));
        System.gc();
        soundPool.release();
    }

    public void Click(View view) {
        // Back and Start leave this activity through ViewChangeCommon, which finishes it. The two
        // role buttons only change the flag and redraw.
        switch (view.getId()) {
            case R.id.ButtonBack:
                SEplay(semenu);
                ViewChangeCommon(TitleProgram.class);
                break;
            case R.id.ButtonDealer:
                SEplay(sedealer);
                Access.Dealer = true;
                StateUD();
                break;
            case R.id.ButtonPlayer:
                SEplay(sedealer);
                Access.Dealer = false;
                StateUD();
                break;
            case R.id.ButtonStart:
                SEplay(semenu);
                ViewChangeCommon(VSCPUPlayProgram.class);
                break;
        }
    }

    public void StateUD() {
        // Exactly one role button is selected at a time. Dealer true gives the blue background
        // with the dealer button selected, and false gives green with the player button selected.
        if (Access.Dealer) {
            linearLayout.setBackgroundResource(R.drawable.bgpblue);
            DealerButton.setSelected(true);
            PlayerButton.setSelected(false);
        } else {
            linearLayout.setBackgroundResource(R.drawable.bgpgreen);
            DealerButton.setSelected(false);
            PlayerButton.setSelected(true);
        }
    }
}
