/*
 * Runs one side of a two-device card game over Bluetooth, with rounds, sets and a result screen.
 * onCreate sets up the views, sounds and ads, then opens a listening connection through
 * DealerSetting. The two devices exchange short text messages whose first character selects the
 * action. Start, decide and next each keep a local and a rival flag, and the transition runs on
 * whichever side completes the pair last. A round moves from StateNewSetUD or StateNewRoundUD
 * through a round-start animation to StateWaitSelectUD, then card choice, a countdown,
 * StateResultShowUD and Next, ending in a new round, a new set or StateGameOverUD.
 */
package com.evveria.mentaljanken;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Access, soundPool, the sound ids, SEplay, EnableSetting, ButtonVisibleSetting,
 * ImageVisibleSetting, SPSetting, cleanupView, ViewChangeCommon and the HandStringArray methods
 * are not declared here, so they come from basic or its ancestors.
 */
public class PlayAndDealerProgram extends basic {
    LinearLayout linearLayout;

    TextView RivalText;
    ImageView RivalCard;

    ImageButton StartButton, DecideButton, NextButton, EndButton;
    ImageView Card;
    ImageButton Hand1, Hand2, Hand3, Hand4, Hand5;
    ImageButton BackButton;
    TextView SetNum, RoundNum, Winner1, Winner2, Winner3, Winner4, Info;

    /**
     * BitStr and MainStr hold the last received message, split by ReceivedNotify: the first
     * character picks the handler and the rest is the payload.
     */
    String BitStr = "", MainStr = "" ;
    int StrLength = 0 ;
    String SendingMessage = "" ;

    /**
     * Each pair holds a local flag and a rival flag; a step advances only when both are true.
     */
    boolean StartFlag = false, StartRivalFlag = false ;
    boolean DecideFlag = false, DecideRivalFlag = false ;
    boolean NextFlag = false, NextRivalFlag = false ;
    boolean BackFlag = false ;
    /**
     * Gates incoming "4" (next) messages. StateResultShowUD opens it, and ReceivedNotify closes it
     * as it consumes one message.
     */
    boolean AcceptableNext = false ;

    /**
     * Hand slot last tapped, 1 to 5; it stays 0 until the first tap, and Decide stays disabled
     * until a tap has happened.
     */
    int SelectedCardNum = 0 ;
    String SelectedCard = "", ReceivedCard = "";

    /**
     * Frame counter shared by both animation tasks; each Start method resets it to 0 before
     * scheduling.
     */
    int AnimeFrames = 0 ;
    Handler RoundStartHandler = new Handler();
    Handler CountDownHandler = new Handler();
    /**
     * A timer field is null while its animation is not running; the Start methods test for null so
     * a second call does not schedule a second task.
     */
    Timer RoundStartTimer, CountDownTimer;
    RoundStartTimerTask roundStartTimerTask;
    CountDownTimerTask countDownTimerTask;

    /**
     * Sets counts from 1 once play begins, and Rounds restarts at each new set; both appear on
     * screen and decide the winner slot and game end.
     */
    int Sets = 0, Rounds = 0 ;
    boolean NextSetFlag = false;
    /**
     * GameOverFlag also stops StateDisconnectUD from showing the disconnect message once the game
     * has ended.
     */
    boolean GameOverFlag = false, GameWinFlag = false ;

    DealerSetting dealerSetting ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playview);

        // The banner and the interstitial use the same request shape: a "G" content rating extra
        // and child-directed tagging.
        MobileAds.initialize(this, getString(R.string.Ad_Banner_ID));

        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();

        AdView adView = findViewById(R.id.AdMob_PlayView);
        adView.loadAd(adRequest);

        // The interstitial is preloaded here so it can be shown at game end without waiting.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.Ad_Interstitial_ID));
        LoadNewInterstitial();

        // Closing an interstitial preloads the next one and only then moves to the result screen,
        // so the screen change waits for the ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                LoadNewInterstitial();
                MoveView();
            }
        });

        // The application object carries the shared player name, channel, dealer role and rival
        // name between screens.
        Access = (AppDelegate)this.getApplication();

        linearLayout = findViewById(R.id.playroot);

        RivalText = findViewById(R.id.TextRival);
        RivalCard = findViewById(R.id.CardRival);

        StartButton = findViewById(R.id.ButtonStart);
        DecideButton = findViewById(R.id.ButtonDecide);
        NextButton = findViewById(R.id.ButtonNext);
        EndButton = findViewById(R.id.ButtonEnd);
        Card = findViewById(R.id.Card);
        Hand1 = findViewById(R.id.Hand1);
        Hand2 = findViewById(R.id.Hand2);
        Hand3 = findViewById(R.id.Hand3);
        Hand4 = findViewById(R.id.Hand4);
        Hand5 = findViewById(R.id.Hand5);

        BackButton = findViewById(R.id.ButtonBack);

        SetNum = findViewById(R.id.TextSet);
        RoundNum = findViewById(R.id.TextRound);
        Winner1 = findViewById(R.id.Winner1);
        Winner2 = findViewById(R.id.Winner2);
        Winner3 = findViewById(R.id.Winner3);
        Winner4 = findViewById(R.id.Winner4);
        Info = findViewById(R.id.Info);

        // Loads the twelve effects into the pool from SPSetting(12); each load returns the id that
        // SEplay later receives.
        soundPool = SPSetting(12);
        seaction = soundPool.load(this, R.raw.seaction, 1) ;
        secardselect = soundPool.load(this, R.raw.secardselect, 1) ;
        secardturn = soundPool.load(this, R.raw.secardturn, 1) ;
        secountdown = soundPool.load(this, R.raw.secountdown, 1) ;
        seenter = soundPool.load(this, R.raw.seenter, 1) ;
        segamelose = soundPool.load(this, R.raw.segamelose, 1) ;
        segamewin = soundPool.load(this, R.raw.segamewin, 1) ;
        semenu = soundPool.load(this, R.raw.semenu, 1) ;
        seroundlose = soundPool.load(this, R.raw.seroundlose, 1) ;
        seroundstart = soundPool.load(this, R.raw.seroundstart, 1) ;
        seroundwin = soundPool.load(this, R.raw.seroundwin, 1) ;
        sewselect = soundPool.load(this, R.raw.sewselect, 1) ;

        // The connection object gets this activity, the local name and the channel; if Bluetooth
        // is off the user is asked to enable it, and listening starts only when the state is
        // STATE_NONE.
        dealerSetting = new DealerSetting(this, Access.Name, Access.Channel);
        if (!dealerSetting.BtAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1);
        }
        if (dealerSetting.state == DealerSetting.STATE_NONE) {
            dealerSetting.accept();
        }

        // Asks for discoverability so the rival device can find this one.
        ensureDiscoverable();

        // The dealer role sets the fifth hand's image level and the background.
        if(Access.Dealer){
            Hand5.setImageLevel(1);
            linearLayout.setBackgroundResource(R.drawable.bgpblue);
        }else {
            Hand5.setImageLevel(2);
            linearLayout.setBackgroundResource(R.drawable.bgpgreen);
        }

        // StateInitUD also starts the 60-second search timeout, so it must run after the views are
        // bound.
        HandStringArrayInit();
        StateInitUD();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both animation timers so they schedule no further ticks after the views are
        // cleaned up.
        RoundStartTimerStop();
        CountDownTimerStop();
        cleanupView(findViewById(R.id.playroot));
        System.gc();
        soundPool.release();
        // Stops the connection and the timeout timer through DisconnectManage.
        StateDisconnectUD() ;
    }

    /**
     * Expects at least one character. For example, "0abc" gives BitStr "0" and MainStr "abc",
     * which goes to NameReceived. A plain "2" has length 1, so MainStr becomes "".
     */
    public void ReceivedNotify (String string) {
        BitStr = string.substring(0, 1);
        StrLength = string.length();
        MainStr = (StrLength > 1)? string.substring(1, StrLength): "";

        if (BitStr.equals("0")) NameReceived() ;
        else if (BitStr.equals("1")) PresentCardReceived() ;
        else if (BitStr.equals("2")) StartFlagReceived() ;
        else if (BitStr.equals("3")) BackFlagReceived() ;
        else if (BitStr.equals("4") && AcceptableNext) {
            AcceptableNext = false ;
            NextFlagReceived() ;
        }
    }

    /**
     * Builds the same format that ReceivedNotify parses: a kind digit followed by any payload.
     * Only kinds 0 and 1 carry data.
     */
    public void WriteNotify (int messagekind) { // 0: name, 1: selected card, 2: start, 3: back, 4: next
        if (messagekind == 0) SendingMessage = "0" + Access.Name;
        else if (messagekind == 1) SendingMessage = "1" + SelectedCard;
        else if (messagekind == 2) SendingMessage = "2" ;
        else if (messagekind == 3) SendingMessage = "3" ;
        else if (messagekind == 4) SendingMessage = "4" ;
        // The string is turned into bytes with the platform default charset before DealerSetting
        // writes it.
        dealerSetting.WriteValue(SendingMessage.getBytes());
    }

    /**
     * The rival's name is the first message of a session; on receiving it, this method enables
     * Start and, through StateWaitStartUD, stops the search timeout.
     */
    public void NameReceived() {
        SEplay(seenter) ;
        Access.RivalName = MainStr ;
        RivalText.setText(getResources().getString(R.string.StringRival) + MainStr);
        StateWaitStartUD() ;
    }

    /**
     * Stores the rival's card but shows only image level 1 until StateResultShowUD reveals it. If
     * this side has already decided, the countdown starts here; otherwise the Decide click starts
     * it.
     */
    public void PresentCardReceived() {
        DecideRivalFlag = true ;
        ReceivedCard = MainStr ;
        RivalCard.setImageLevel(1);
        ImageVisibleSetting(RivalCard, true);
        SEplay(secardselect) ;
        if(DecideFlag) CountDownTimerStart() ;
    }
    
    /**
     * Mirrors the Start click: the set begins on whichever side sees both flags set.
     */
    public void StartFlagReceived() {
        StartRivalFlag = true ;
        if(StartFlag) StateNewSetUD() ;
    }

    public void BackFlagReceived() { StateDisconnectUD() ; }

    /**
     * Mirrors the Next click; the branch taken depends on the flags set by StateResultShowUD.
     */
    public void NextFlagReceived() {
        NextRivalFlag = true ;
        if(NextFlag) {
            if (GameOverFlag) {
                StateGameOverUD();
            } else {
                if (NextSetFlag) {
                    StateNewSetUD() ;
                } else {
                    StateNewRoundUD() ;
                }
            }
        }
    }

    /**
     * Requests 60 seconds of discoverability, unless the adapter is already connectable and
     * discoverable.
     */
    private void ensureDiscoverable() {
        if (dealerSetting.BtAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Click handler for every button in the layout, chosen by view id.
     */
    public void Click(View target) {
        switch (target.getId()) {
            // Hides Back once Start is pressed, sends "2", and starts the set here only if the
            // rival's "2" came first.
            case R.id.ButtonStart :
                SEplay(seaction) ;
                Info.setText(getResources().getString(R.string.StringWaitRivalStart));
                ButtonVisibleSetting(BackButton, false);
                EnableSetting(StartButton, false);
                WriteNotify(2) ;
                StartFlag = true ;
                if(StartRivalFlag) StateNewSetUD() ;
                break ;
            // Each hand tap disables the tapped slot and enables the other four, so the current
            // choice cannot be tapped again. It also enables Decide and shows the preview card.
            case R.id.Hand1 :
                SEplay(secardselect) ;
                SelectedCardNum = 1 ;
                EnableSetting(Hand1, false) ;
                EnableSetting(Hand2, true) ;
                EnableSetting(Hand3, true) ;
                EnableSetting(Hand4, true) ;
                EnableSetting(Hand5, true) ;
                Card.setImageLevel(2);
                ImageVisibleSetting(Card, true) ;
                EnableSetting(DecideButton, true) ;
                break ;
            case R.id.Hand2 :
                SEplay(secardselect) ;
                SelectedCardNum = 2 ;
                EnableSetting(Hand1, true) ;
                EnableSetting(Hand2, false) ;
                EnableSetting(Hand3, true) ;
                EnableSetting(Hand4, true) ;
                EnableSetting(Hand5, true) ;
                Card.setImageLevel(2);
                ImageVisibleSetting(Card, true) ;
                EnableSetting(DecideButton, true) ;
                break ;
            case R.id.Hand3 :
                SEplay(secardselect) ;
                SelectedCardNum = 3 ;
                EnableSetting(Hand1, true) ;
                EnableSetting(Hand2, true) ;
                EnableSetting(Hand3, false) ;
                EnableSetting(Hand4, true) ;
                EnableSetting(Hand5, true) ;
                Card.setImageLevel(2);
                ImageVisibleSetting(Card, true) ;
                EnableSetting(DecideButton, true) ;
                break ;
            case R.id.Hand4 :
                SEplay(secardselect) ;
                SelectedCardNum = 4 ;
                EnableSetting(Hand1, true) ;
                EnableSetting(Hand2, true) ;
                EnableSetting(Hand3, true) ;
                EnableSetting(Hand4, false) ;
                EnableSetting(Hand5, true) ;
                Card.setImageLevel(2);
                ImageVisibleSetting(Card, true) ;
                EnableSetting(DecideButton, true) ;
                break ;
            // The fifth slot previews at level 4 for the dealer and level 3 otherwise, while slots
            // 1 to 4 all preview at level 2.
            case R.id.Hand5 :
                SEplay(secardselect) ;
                SelectedCardNum = 5 ;
                EnableSetting(Hand1, true) ;
                EnableSetting(Hand2, true) ;
                EnableSetting(Hand3, true) ;
                EnableSetting(Hand4, true) ;
                EnableSetting(Hand5, false) ;
                if(Access.Dealer) Card.setImageLevel(4);
                else Card.setImageLevel(3);
                ImageVisibleSetting(Card, true) ;
                EnableSetting(DecideButton, true) ;
                break ;
            // Locks every hand and hides the chosen slot. The slot stays hidden for the rest of
            // the set, because only StateNewSetUD makes all five visible again.
            case R.id.ButtonDecide :
                SEplay(seaction) ;
                Info.setText(getResources().getString(R.string.StringWaitRivalSelect));
                EnableSetting(DecideButton, false) ;
                EnableSetting(Hand1, false) ;
                EnableSetting(Hand2, false);
                EnableSetting(Hand3, false);
                EnableSetting(Hand4, false);
                EnableSetting(Hand5, false);
                // Slots 1 to 4 send "G"; slot 5 sends "P" for the dealer and "C" for the other
                // role.
                if(SelectedCardNum == 1) {
                    ButtonVisibleSetting(Hand1, false);
                    SelectedCard = "G" ;
                }else if(SelectedCardNum == 2) {
                    ButtonVisibleSetting(Hand2, false);
                    SelectedCard = "G" ;
                }else if(SelectedCardNum == 3) {
                    ButtonVisibleSetting(Hand3, false);
                    SelectedCard = "G" ;
                }else if(SelectedCardNum == 4) {
                    ButtonVisibleSetting(Hand4, false);
                    SelectedCard = "G" ;
                }else if(SelectedCardNum == 5) {
                    ButtonVisibleSetting(Hand5, false);
                    if(Access.Dealer) SelectedCard = "P" ;
                    else SelectedCard = "C" ;
                }
                WriteNotify(1) ;
                DecideFlag = true ;
                // Starts the countdown here only when the rival's card has already arrived;
                // otherwise PresentCardReceived starts it.
                if(DecideRivalFlag) CountDownTimerStart() ;
                break ;
            // Sends "4" and advances only if the rival's Next has already been counted. After game
            // over, StateResultShowUD has already set NextRivalFlag, so this goes straight to
            // StateGameOverUD.
            case R.id.ButtonNext :
                SEplay(seaction) ;
                EnableSetting(NextButton, false);
                WriteNotify(4) ;
                NextFlag = true ;
                if(NextRivalFlag) {
                    if (GameOverFlag) {
                        StateGameOverUD();
                    } else {
                        if (NextSetFlag) {
                            StateNewSetUD() ;
                        } else {
                            StateNewRoundUD() ;
                        }
                    }
                }
                break ;
            // BackFlag is set before StateDisconnectUD so the disconnect message is skipped while
            // leaving for SettingProgram.
            case R.id.ButtonBack :
                BackFlag = true ;
                SEplay(semenu) ;
                StateDisconnectUD() ;
                ViewChangeCommon(SettingProgram.class) ;
                break ;
            // End is visible only after StateGameOverUD, so GameOverFlag is set and
            // StateDisconnectUD only stops the connection before the result screen.
            case R.id.ButtonEnd :
                SEplay(seaction) ;
                StateDisconnectUD() ;
                MoveIncludeInterstitial() ;
                break ;
            default :
                break ;
        }
    }

    /**
     * Returns the per-session flags and counters to zero. It shows Start visible but disabled
     * until the rival's name arrives, with every hand visible and disabled.
     */
    public void StateInitUD() {
        RivalText.setText(getResources().getString(R.string.StringRival));
        StartFlag = false ;
        StartRivalFlag = false ;
        DecideFlag = false ;
        DecideRivalFlag = false ;
        NextFlag = false ;
        NextRivalFlag = false ;
        BackFlag = false ;
        Sets = 0 ;
        Rounds = 0 ;
        SetNum.setText("") ;
        RoundNum.setText("") ;
        ImageVisibleSetting(RivalCard, false);
        ButtonVisibleSetting(StartButton, true);
        ButtonVisibleSetting(DecideButton, false);
        ButtonVisibleSetting(NextButton, false);
        ButtonVisibleSetting(EndButton, false);
        EnableSetting(StartButton, false);
        EnableSetting(DecideButton, true);
        EnableSetting(NextButton, true);
        EnableSetting(EndButton, true);
        ImageVisibleSetting(Card, false);
        ButtonVisibleSetting(Hand1, true);
        ButtonVisibleSetting(Hand2, true);
        ButtonVisibleSetting(Hand3, true);
        ButtonVisibleSetting(Hand4, true);
        ButtonVisibleSetting(Hand5, true);
        EnableSetting(Hand1, false);
        EnableSetting(Hand2, false);
        EnableSetting(Hand3, false);
        EnableSetting(Hand4, false);
        EnableSetting(Hand5, false);
        Winner1.setText("");
        Winner2.setText("");
        Winner3.setText("");
        Winner4.setText("");
        Info.setText(getResources().getString(R.string.StringSearchRival));
        TimeOutTimerStart() ;
    }

    /**
     * Called once the rival's name arrives. It enables Start and stops the search timeout, since
     * the connection is now up.
     */
    public void StateWaitStartUD() {
        EnableSetting(StartButton, true);
        Info.setText(getResources().getString(R.string.StringTapStart));
        TimeOutTimerStop() ;
    }
    
    /**
     * Sets the set number and restarts the round count, then makes all five hands visible again
     * but disabled. It then chains into StateNewRoundUD, so the first round shows as 1.
     */
    public void StateNewSetUD() {
        Sets += 1 ;
        Rounds = 0 ;
        SetNum.setText(Sets + "");
        NextSetFlag = false ;
        ButtonVisibleSetting(StartButton, false);
        ButtonVisibleSetting(Hand1, true);
        ButtonVisibleSetting(Hand2, true);
        ButtonVisibleSetting(Hand3, true);
        ButtonVisibleSetting(Hand4, true);
        ButtonVisibleSetting(Hand5, true);
        EnableSetting(Hand1, false);
        EnableSetting(Hand2, false);
        EnableSetting(Hand3, false);
        EnableSetting(Hand4, false);
        EnableSetting(Hand5, false);
        StateNewRoundUD() ;
    }
    
    /**
     * Clears the per-round flags and both cards, hides the revealed images, then runs the
     * round-start animation, which ends in StateWaitSelectUD.
     */
    public void StateNewRoundUD() {
        Rounds += 1 ;
        RoundNum.setText(Rounds + "");
        DecideFlag = false ;
        DecideRivalFlag = false ;
        NextFlag = false ;
        NextRivalFlag = false ;
        ReceivedCard = "";
        SelectedCard = "";
        ImageVisibleSetting(RivalCard, false);
        ImageVisibleSetting(Card, false);
        ButtonVisibleSetting(NextButton, false);
        RoundStartTimerStart();
    }

    /**
     * Decide is visible but disabled until a hand is tapped.
     */
    public void StateWaitSelectUD() {
        ButtonVisibleSetting(DecideButton, true);
        EnableSetting(DecideButton, false);
        EnableSetting(Hand1, true);
        EnableSetting(Hand2, true);
        EnableSetting(Hand3, true);
        EnableSetting(Hand4, true);
        EnableSetting(Hand5, true);
        Info.setText(getResources().getString(R.string.StringSelectCard));
    }

    /**
     * Reveals the rival card (G to level 2, C to level 3, P to level 4) and scores it against
     * SelectedCard. For example, local G against rival C in set 2 is a win: Winner2 is filled and
     * NextSetFlag makes Next start set 3. The same win in set 4 ends the game. G against G is a
     * draw with no flags set, so Next only starts another round in the same set.
     */
    public void StateResultShowUD() // 结果发表
    {
        if (ReceivedCard.equals("G")) {
            RivalCard.setImageLevel(2);
        } else if (ReceivedCard.equals("C")) {
            RivalCard.setImageLevel(3);
        } else if (ReceivedCard.equals("P")) {
            RivalCard.setImageLevel(4);
        }
        if (ReceivedCard.equals("G") && SelectedCard.equals("G")) {
            SEplay(secardturn) ;
            Info.setText(getResources().getString(R.string.StringRoundDraw));
        } else if (ReceivedCard.equals("C") && SelectedCard.equals("G") || ReceivedCard.equals("G") && SelectedCard.equals("P")) {
            SEplay(seroundwin) ;
            Info.setText(getResources().getString(R.string.StringSetWin));
            WinnerUD(true);
            if (Sets < 4) {
                NextSetFlag = true ;
            } else {
                GameOverFlag = true ;
                GameWinFlag = true ;
            }
        } else if (ReceivedCard.equals("P") && SelectedCard.equals("G") || ReceivedCard.equals("G") && SelectedCard.equals("C")) {
            SEplay(seroundlose) ;
            Info.setText(getResources().getString(R.string.StringSetLose));
            WinnerUD(false);
            if (Sets < 4) {
                NextSetFlag = true ;
            } else {
                GameOverFlag = true ;
                GameWinFlag = false ;
            }
        } else if (ReceivedCard.equals("P") && SelectedCard.equals("C")) {
            SEplay(seroundwin) ;
            Info.setText(getResources().getString(R.string.StringSetWin));
            WinnerUD(true);
            GameOverFlag = true ;
            GameWinFlag = true ;
        } else if (ReceivedCard.equals("C") && SelectedCard.equals("P")) {
            SEplay(seroundlose) ;
            Info.setText(getResources().getString(R.string.StringSetLose));
            WinnerUD(false);
            GameOverFlag = true ;
            GameWinFlag = false ;
        }
        // Records this round's pair of cards with its set and round numbers before the buttons
        // change.
        HandStringArrayWrite(Sets, Rounds, ReceivedCard, SelectedCard);
        ButtonVisibleSetting(DecideButton, false);
        ButtonVisibleSetting(NextButton, true);
        EnableSetting(NextButton, true);
        // Opens the door for the rival's "4" only now. At game over it stays closed instead, and
        // the rival flag is preset so this side's Next alone leads to StateGameOverUD.
        AcceptableNext = true ;
        if (GameOverFlag) {
            AcceptableNext = false ;
            NextRivalFlag = true ;
        }
    }

    /**
     * Plays the win or lose sound and text from GameWinFlag, then offers End.
     */
    public void StateGameOverUD() {
        if (GameWinFlag) {
            SEplay(segamewin) ;
            Info.setText(getResources().getString(R.string.StringGameWin));
        } else {
            SEplay(segamelose) ;
            Info.setText(getResources().getString(R.string.StringGameLose));
        }
        ButtonVisibleSetting(EndButton, true);
        EnableSetting(EndButton, true);
    }

    /**
     * Fills the slot for the current set, 1 to 4; other set values write nothing. The label is
     * from this device's view: a winning dealer writes the dealer label, a losing dealer writes
     * the player label, and the reverse for the player.
     */
    public void WinnerUD(boolean Win) {
        if (Sets == 1) {
            if(Access.Dealer){
                if(Win) Winner1.setText(getResources().getString(R.string.StringDealer));
                else Winner1.setText(getResources().getString(R.string.StringPlayer));
            }else{
                if(Win) Winner1.setText(getResources().getString(R.string.StringPlayer));
                else Winner1.setText(getResources().getString(R.string.StringDealer));
            }
        }
        if (Sets == 2) {
            if(Access.Dealer){
                if(Win) Winner2.setText(getResources().getString(R.string.StringDealer));
                else Winner2.setText(getResources().getString(R.string.StringPlayer));
            }else{
                if(Win) Winner2.setText(getResources().getString(R.string.StringPlayer));
                else Winner2.setText(getResources().getString(R.string.StringDealer));
            }
        }
        if (Sets == 3) {
            if(Access.Dealer){
                if(Win) Winner3.setText(getResources().getString(R.string.StringDealer));
                else Winner3.setText(getResources().getString(R.string.StringPlayer));
            }else{
                if(Win) Winner3.setText(getResources().getString(R.string.StringPlayer));
                else Winner3.setText(getResources().getString(R.string.StringDealer));
            }
        }
        if (Sets == 4) {
            if(Access.Dealer){
                if(Win) Winner4.setText(getResources().getString(R.string.StringDealer));
                else Winner4.setText(getResources().getString(R.string.StringPlayer));
            }else{
                if(Win) Winner4.setText(getResources().getString(R.string.StringPlayer));
                else Winner4.setText(getResources().getString(R.string.StringDealer));
            }
        }
    }

    /**
     * Always stops the connection and the timeout. The disconnect message and Back appear only
     * when the user did not press Back and the game is not over, and all play buttons are disabled
     * then.
     */
    public void StateDisconnectUD() {
        DisconnectManage() ;
        if (!BackFlag && !GameOverFlag) {
            SEplay(seenter) ;
            Info.setText(getResources().getString(R.string.StringDisconnect));
            EnableSetting(BackButton, true);
            ButtonVisibleSetting(BackButton, true);
            EnableSetting(StartButton, false);
            EnableSetting(DecideButton, false);
            EnableSetting(NextButton, false);
            EnableSetting(Hand1, false);
            EnableSetting(Hand2, false);
            EnableSetting(Hand3, false);
            EnableSetting(Hand4, false);
            EnableSetting(Hand5, false);
        }
    }

    public void DisconnectManage() {
        dealerSetting.stop() ;
        TimeOutTimerStop() ;
    }

    /**
     * Ticks every 500 ms from the start. Frames 0 and 2 show, for example, "Set 1 , Round 1"
     * followed by StringGameStart; frames 1 and 3 blank it; frame 4 stops the timer and opens card
     * selection after about 2 seconds.
     */
    public void RoundStartTimerStart() {
        if (RoundStartTimer == null) {
            AnimeFrames = 0 ;
            SEplay(seroundstart) ;
            RoundStartTimer = new Timer();
            roundStartTimerTask = new RoundStartTimerTask();
            RoundStartTimer.schedule(roundStartTimerTask, 0, 500);
        }
    }

    public void RoundStartTimerStop() {
        if (RoundStartTimer != null) {
            RoundStartTimer.cancel();
            RoundStartTimer = null ;
        }
    }

    /**
     * Ticks every 500 ms. Frames 0 to 3 blink the rival-selected text, and frames 4, 6 and 8 show
     * 3, 2 and 1 with a sound. Frame 10, about 5 seconds in, stops the timer and shows the result.
     */
    public void CountDownTimerStart() {
        if (CountDownTimer == null) {
            AnimeFrames = 0 ;
            SEplay(sewselect) ;
            CountDownTimer = new Timer();
            countDownTimerTask = new CountDownTimerTask();
            CountDownTimer.schedule(countDownTimerTask, 0, 500);
        }
    }

    public void CountDownTimerStop() {
        if (CountDownTimer != null) {
            CountDownTimer.cancel();
            CountDownTimer = null ;
        }
    }

    /**
     * run executes on the Timer's own thread, so it posts its work to a Handler created with the
     * activity, which lets view changes run on that handler's thread.
     */
    public class RoundStartTimerTask extends TimerTask
    {
        public void run() {
            RoundStartHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (AnimeFrames) {
                        case 0:
                        case 2:
                            Info.setText("Set " + Sets + " , Round " + Rounds + getResources().getString(R.string.StringGameStart));
                            AnimeFrames += 1;
                            break;
                        case 1:
                            Info.setText("");
                            AnimeFrames += 1;
                            break;
                        case 3:
                            Info.setText("");
                            AnimeFrames += 1;
                            break;
                        case 4:
                            RoundStartTimerStop() ;
                            StateWaitSelectUD() ;
                            AnimeFrames += 1;
                            break;
                        // A tick already posted before the stop falls here and only advances the
                        // counter.
                        default:
                            AnimeFrames += 1;
                            break;
                    }
                }
            });
        }
    }

    /**
     * Uses the same Handler posting as the round-start task; its frames map onto the countdown
     * steps above.
     */
    public class CountDownTimerTask extends TimerTask
    {
        public void run() {
            CountDownHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (AnimeFrames)
                    {
                        case 0:
                            Info.setText(getResources().getString(R.string.StringRivalSelectedCard));
                            AnimeFrames += 1;
                            break;
                        case 1:
                            Info.setText("");
                            AnimeFrames += 1;
                            break;
                        case 2:
                            Info.setText(getResources().getString(R.string.StringRivalSelectedCard));
                            AnimeFrames += 1;
                            break;
                        case 3:
                            Info.setText("");
                            AnimeFrames += 1;
                            break;
                        case 4:
                            SEplay(secountdown) ;
                            Info.setText(getResources().getString(R.string.StringTurnOver) + "3");
                            AnimeFrames += 1;
                            break;
                        case 5:
                            AnimeFrames += 1;
                            break;
                        case 6:
                            SEplay(secountdown) ;
                            Info.setText(getResources().getString(R.string.StringTurnOver) + "2");
                            AnimeFrames += 1;
                            break;
                        case 7:
                            AnimeFrames += 1;
                            break;
                        case 8:
                            SEplay(secountdown) ;
                            Info.setText(getResources().getString(R.string.StringTurnOver) + "1");
                            AnimeFrames += 1;
                            break;
                        case 9:
                            AnimeFrames += 1;
                            break;
                        case 10:
                            CountDownTimerStop() ;
                            StateResultShowUD() ;
                            AnimeFrames += 1;
                            break;
                        default:
                            AnimeFrames += 1;
                            break;
                    }
                }
            });
        }
    }

    /**
     * Search timeout, ticking once a second from StateInitUD. It is stopped by StateWaitStartUD
     * when the rival's name arrives, or by DisconnectManage.
     */
    Timer TimeOutTimer ;
    TimeOutTimerTask timeOutTimerTask ;
    int TimeOutFrames = 0;
    Handler TimeOutHandler = new Handler();

    public void TimeOutTimerStart() {
        if (TimeOutTimer == null) {
            TimeOutFrames = 0 ;
            TimeOutTimer = new Timer();
            timeOutTimerTask = new TimeOutTimerTask();
            TimeOutTimer.schedule(timeOutTimerTask, 0, 1000);
        }
    }

    public void TimeOutTimerStop(){
        if (TimeOutTimer != null) {
            TimeOutTimer.cancel();
            TimeOutTimer = null ;
        }
    }

    public class TimeOutTimerTask extends TimerTask
    {
        public void run() {
            TimeOutHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Tick 60 comes about a minute after start. It shows the time-out text, offers
                    // Back, and stops both the connection and this timer.
                    if (TimeOutFrames == 60) {
                        SEplay(seenter) ;
                        Info.setText(getResources().getString(R.string.StringTimeOut));
                        EnableSetting(BackButton, true);
                        ButtonVisibleSetting(BackButton, true);
                        DisconnectManage() ;
                    }
                    TimeOutFrames++;
                }
            });
        }
    }

    private InterstitialAd interstitialAd;

    /**
     * Requests a new interstitial only when none is loaded, with the same request shape as the
     * banner.
     */
    private void LoadNewInterstitial(){
        if(!interstitialAd.isLoaded()){
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .tagForChildDirectedTreatment(true)
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * With no loaded ad, the move to the result screen happens at once; otherwise the ad listener
     * makes it on close.
     */
    private void ShowInterstitial(){
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
        }else MoveView();
    }

    /**
     * Finishes this activity after starting ResultProgram, so pressing back on the result screen
     * does not return here.
     */
    private void MoveView(){
        Intent intent = new Intent(this, ResultProgram.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * r is a whole number from 0 to 9. A win shows the ad when r is 0 or 1 (2 in 10); otherwise
     * only r of 0 shows it (1 in 10). For example, r = 1 shows the ad after a win but goes
     * straight to the result after a loss.
     */
    private void MoveIncludeInterstitial() {
        int r = (int)(Math.random() * 10 );
        boolean Interstitialflag = GameWinFlag?r<2:r==0 ;

        if(Interstitialflag) ShowInterstitial();
        else MoveView();
    }
}
