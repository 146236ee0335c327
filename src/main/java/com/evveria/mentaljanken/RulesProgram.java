/*
 * Shows a scrollable rules text with a banner ad and a single back button, which plays a click
 * sound and returns to the title screen. onDestroy cleans up the views and releases the sound pool
 * created in onCreate.
 */
package com.evveria.mentaljanken;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class RulesProgram extends basic {

    ImageButton BackButton;
    TextView RulesText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rulesview);

        //admob
        MobileAds.initialize(this, getString(R.string.Ad_Banner_ID));
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();
        AdView adView = findViewById(R.id.AdMob_RulesView);
        adView.loadAd(adRequest);

        BackButton = findViewById(R.id.ButtonBack);
        RulesText = findViewById(R.id.TextRules);

        // This lets the TextView scroll its own text when dragged, instead of showing only what
        // fits inside its bounds.
        RulesText.setMovementMethod(ScrollingMovementMethod.getInstance());

        soundPool = SPSetting(1);
        semenu = soundPool.load(this,R.raw.semenu,1);

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        cleanupView(findViewById(R.id.rulesroot));
        System.gc();
        soundPool.release();
    }

    public void Click(View v){
        // Only the back button ID is handled, and it leads to TitleProgram rather than to
        // whichever screen came before.
        switch(v.getId()){
            case R.id.ButtonBack:
                SEplay(semenu);
                ViewChangeCommon(TitleProgram.class);
                break;
        }
    }
}
