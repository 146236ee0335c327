/*
 * Displays the hands recorded for the player and the rival in four rows of five slots each, with
 * both names, all read from the shared application object Access. onCreate loads the layout,
 * requests a banner ad and looks up every view. It then packs the forty hand views into two 4x5
 * arrays, so that onStart can walk both grids in one nested loop. onStart runs after onCreate and
 * again each time the screen comes back into view, and it copies the names and hand codes from
 * Access into the views. The title button plays a sound and switches to the title screen, while
 * onDestroy tears down the views and the sound pool.
 */
package com.evveria.mentaljanken;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class ResultProgram extends basic {

    ImageView YouHand11, YouHand12, YouHand13, YouHand14, YouHand15;
    ImageView YouHand21, YouHand22, YouHand23, YouHand24, YouHand25;
    ImageView YouHand31, YouHand32, YouHand33, YouHand34, YouHand35;
    ImageView YouHand41, YouHand42, YouHand43, YouHand44, YouHand45;

    ImageButton ToTitleButton;

    ImageView RivalHand11, RivalHand12, RivalHand13, RivalHand14, RivalHand15;
    ImageView RivalHand21, RivalHand22, RivalHand23, RivalHand24, RivalHand25;
    ImageView RivalHand31, RivalHand32, RivalHand33, RivalHand34, RivalHand35;
    ImageView RivalHand41, RivalHand42, RivalHand43, RivalHand44, RivalHand45;

    TextView RivalName1, RivalName2, RivalName3, RivalName4;
    TextView YourName1, YourName2, YourName3, YourName4;

    /**
     * Row index i and column index a map to the view numbered i+1 then a+1; for example,
     * RivalHandArray[2][3] holds RivalHand34. The assignments at the end of onCreate set up this
     * mapping, and YouHandArray follows the same pattern.
     */
    ImageView[][] RivalHandArray = new ImageView[4][5];
    ImageView[][] YouHandArray = new ImageView[4][5];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resultview);

        //admob
        MobileAds.initialize(this, getString(R.string.Ad_Banner_ID));
        Bundle extras = new Bundle();
        // The "G" content rating is passed in a network extras bundle for the AdMob adapter, and
        // the request is also tagged for child-directed treatment, so both limits travel with this
        // one ad request.
        extras.putString("max_ad_content_rating", "G");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();
        AdView adView = findViewById(R.id.AdMob_ResultView);
        adView.loadAd(adRequest);

        // Access must be set before onStart reads names and hand codes from it. The cast assumes
        // the application object is an AppDelegate; any other type throws ClassCastException here.
        Access = (AppDelegate) this.getApplication();

        RivalName1 = findViewById(R.id.RivalName1);
        RivalName2 = findViewById(R.id.RivalName2);
        RivalName3 = findViewById(R.id.RivalName3);
        RivalName4 = findViewById(R.id.RivalName4);

        YourName1 = findViewById(R.id.YourName1);
        YourName2 = findViewById(R.id.YourName2);
        YourName3 = findViewById(R.id.YourName3);
        YourName4 = findViewById(R.id.YourName4);

        RivalHand11 = findViewById(R.id.RivalHand11);
        RivalHand12 = findViewById(R.id.RivalHand12);
        RivalHand13 = findViewById(R.id.RivalHand13);
        RivalHand14 = findViewById(R.id.RivalHand14);
        RivalHand15 = findViewById(R.id.RivalHand15);

        RivalHand21 = findViewById(R.id.RivalHand21);
        RivalHand22 = findViewById(R.id.RivalHand22);
        RivalHand23 = findViewById(R.id.RivalHand23);
        RivalHand24 = findViewById(R.id.RivalHand24);
        RivalHand25 = findViewById(R.id.RivalHand25);

        RivalHand31 = findViewById(R.id.RivalHand31);
        RivalHand32 = findViewById(R.id.RivalHand32);
        RivalHand33 = findViewById(R.id.RivalHand33);
        RivalHand34 = findViewById(R.id.RivalHand34);
        RivalHand35 = findViewById(R.id.RivalHand35);

        RivalHand41 = findViewById(R.id.RivalHand41);
        RivalHand42 = findViewById(R.id.RivalHand42);
        RivalHand43 = findViewById(R.id.RivalHand43);
        RivalHand44 = findViewById(R.id.RivalHand44);
        RivalHand45 = findViewById(R.id.RivalHand45);

        YouHand11 = findViewById(R.id.YouHand11);
        YouHand12 = findViewById(R.id.YouHand12);
        YouHand13 = findViewById(R.id.YouHand13);
        YouHand14 = findViewById(R.id.YouHand14);
        YouHand15 = findViewById(R.id.YouHand15);

        YouHand21 = findViewById(R.id.YouHand21);
        YouHand22 = findViewById(R.id.YouHand22);
        YouHand23 = findViewById(R.id.YouHand23);
        YouHand24 = findViewById(R.id.YouHand24);
        YouHand25 = findViewById(R.id.YouHand25);

        YouHand31 = findViewById(R.id.YouHand31);
        YouHand32 = findViewById(R.id.YouHand32);
        YouHand33 = findViewById(R.id.YouHand33);
        YouHand34 = findViewById(R.id.YouHand34);
        YouHand35 = findViewById(R.id.YouHand35);

        YouHand41 = findViewById(R.id.YouHand41);
        YouHand42 = findViewById(R.id.YouHand42);
        YouHand43 = findViewById(R.id.YouHand43);
        YouHand44 = findViewById(R.id.YouHand44);
        YouHand45 = findViewById(R.id.YouHand45);

        ToTitleButton = findViewById(R.id.ButtonToTitle);

        // The pool created here is released in onDestroy, and semenu is the load ID that Click
        // later plays from it.
        soundPool = SPSetting(1);
        semenu = soundPool.load(this,R.raw.semenu,1);

        // All forty cells must be filled before onStart runs, because its loop reads every one of
        // them. A cell that is missed stays null, and the loop would then hand null to the view
        // calls.
        RivalHandArray[0][0] = RivalHand11;
        RivalHandArray[0][1] = RivalHand12;
        RivalHandArray[0][2] = RivalHand13;
        RivalHandArray[0][3] = RivalHand14;
        RivalHandArray[0][4] = RivalHand15;
        RivalHandArray[1][0] = RivalHand21;
        RivalHandArray[1][1] = RivalHand22;
        RivalHandArray[1][2] = RivalHand23;
        RivalHandArray[1][3] = RivalHand24;
        RivalHandArray[1][4] = RivalHand25;
        RivalHandArray[2][0] = RivalHand31;
        RivalHandArray[2][1] = RivalHand32;
        RivalHandArray[2][2] = RivalHand33;
        RivalHandArray[2][3] = RivalHand34;
        RivalHandArray[2][4] = RivalHand35;
        RivalHandArray[3][0] = RivalHand41;
        RivalHandArray[3][1] = RivalHand42;
        RivalHandArray[3][2] = RivalHand43;
        RivalHandArray[3][3] = RivalHand44;
        RivalHandArray[3][4] = RivalHand45;
        YouHandArray[0][0] = YouHand11;
        YouHandArray[0][1] = YouHand12;
        YouHandArray[0][2] = YouHand13;
        YouHandArray[0][3] = YouHand14;
        YouHandArray[0][4] = YouHand15;
        YouHandArray[1][0] = YouHand21;
        YouHandArray[1][1] = YouHand22;
        YouHandArray[1][2] = YouHand23;
        YouHandArray[1][3] = YouHand24;
        YouHandArray[1][4] = YouHand25;
        YouHandArray[2][0] = YouHand31;
        YouHandArray[2][1] = YouHand32;
        YouHandArray[2][2] = YouHand33;
        YouHandArray[2][3] = YouHand34;
        YouHandArray[2][4] = YouHand35;
        YouHandArray[3][0] = YouHand41;
        YouHandArray[3][1] = YouHand42;
        YouHandArray[3][2] = YouHand43;
        YouHandArray[3][3] = YouHand44;
        YouHandArray[3][4] = YouHand45;
    }

    @Override
    public void onStart(){
        super.onStart();

        // This runs on every start, not only the first, so returning to this screen shows whatever
        // Access holds at that moment. The same name is written into all four rows.
        RivalName1.setText(Access.RivalName);
        RivalName2.setText(Access.RivalName);
        RivalName3.setText(Access.RivalName);
        RivalName4.setText(Access.RivalName);

        YourName1.setText(Access.Name);
        YourName2.setText(Access.Name);
        YourName3.setText(Access.Name);
        YourName4.setText(Access.Name);

        // Each slot is decoded from a one-letter code. "N" hides the view, while "G", "C" and "P"
        // select drawable levels 1, 2 and 3 and make the view visible. For example, a rival code
        // of "C" at [1][4] sets RivalHand25 to level 2 and shows it. Any other string matches no
        // branch and leaves the view as it was. Every entry must be non-null because equals is
        // called on it, and both string arrays must be at least 4x5.
        for(int i = 0; i < 4; i++){
            for(int a = 0; a < 5; a++){
                if(Access.RivalHandStringArray[i][a].equals("N")){
                    ImageVisibleSetting(RivalHandArray[i][a],false);
                }else if(Access.RivalHandStringArray[i][a].equals("G")){
                    RivalHandArray[i][a].setImageLevel(1);
                    ImageVisibleSetting(RivalHandArray[i][a],true);
                }else if(Access.RivalHandStringArray[i][a].equals("C")){
                    RivalHandArray[i][a].setImageLevel(2);
                    ImageVisibleSetting(RivalHandArray[i][a],true);
                }else if(Access.RivalHandStringArray[i][a].equals("P")){
                    RivalHandArray[i][a].setImageLevel(3);
                    ImageVisibleSetting(RivalHandArray[i][a],true);
                }

                // The player's grid is decoded the same way in the same pass, so slot [i][a] is
                // updated on both sides together.
                if(Access.YouHandStringArray[i][a].equals("N")){
                    ImageVisibleSetting(YouHandArray[i][a],false);
                }else if(Access.YouHandStringArray[i][a].equals("G")){
                    YouHandArray[i][a].setImageLevel(1);
                    ImageVisibleSetting(YouHandArray[i][a],true);
                }else if(Access.YouHandStringArray[i][a].equals("C")){
                    YouHandArray[i][a].setImageLevel(2);
                    ImageVisibleSetting(YouHandArray[i][a],true);
                }else if(Access.YouHandStringArray[i][a].equals("P")){
                    YouHandArray[i][a].setImageLevel(3);
                    ImageVisibleSetting(YouHandArray[i][a],true);
                }
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The views are cleaned up after super.onDestroy, then a garbage collection is requested
        // and the pool is released. No sound can be played from soundPool after the release.
        cleanupView(findViewById(R.id.resultroot));
        System.gc();
        soundPool.release();
    }

    public void Click(View v){
        // Clicks are dispatched by view ID. Only the title button is handled, and any other ID
        // falls through with no effect.
        switch(v.getId()){
            case R.id.ButtonToTitle:
                // The click sound is started before the switch to TitleProgram.
                SEplay(semenu);
                ViewChangeCommon(TitleProgram.class);
                break;
        }
    }
}
