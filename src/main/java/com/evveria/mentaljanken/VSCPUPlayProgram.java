/*
 * Runs one game of a five-card hand game against a computer rival by stepping the screen through a
 * chain of state methods: wait for start, new set, new round, card selection, countdown, result
 * and game over. Two Timers tick every 500 ms and post to main-thread Handlers, which advance a
 * shared frame counter to animate the info text before handing control to the next state. The user
 * holds four G cards plus one special card, P when Access.Dealer is true and C otherwise. The CPU
 * draws at random from the opposite five-card hand, which is refilled at each set. Ending the game
 * picks at random whether an interstitial ad is shown before the result screen opens.
 */
package com.evveria.mentaljanken;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on members inherited from basic, such as Access, soundPool and the sound id fields, which
 * onCreate assigns before any state method runs.
 */
public class VSCPUPlayProgram extends basic {

    LinearLayout linearLayout;
    TextView RivalText;
    ImageView RivalCard;

    ImageButton StartButton;
    ImageButton DecideButton;
    ImageButton NextButton;
    ImageButton EndButton;

    /**
     * Hand button last tapped, 1 to 5, where 5 is the special card. It stays set from earlier
     * rounds, but Decide is only enabled after a tap in the current round, so Decide always acts
     * on that tap.
     */
    int SelectedCardNum = 0;
    /**
     * Card the user committed with Decide, "G", "C" or "P"; StateResultShowUD compares it with
     * ReceivedCard.
     */
    String SelectedCard = "";
    ImageView Card;
    ImageButton Hand1;
    ImageButton Hand2;
    ImageButton Hand3;
    ImageButton Hand4;
    ImageButton Hand5;
    ImageButton BackButton;

    TextView SetNum;
    TextView RoundNum;

    TextView Winner1;
    TextView Winner2;
    TextView Winner3;
    TextView Winner4;

    TextView Info;

    private InterstitialAd interstitialAd;

    Timer RoundStartTimer;
    Timer CountDownTimer;
    /**
     * Shared by both timer tasks. Each start resets it to 0, and the two timers never run
     * together: the round-start timer stops itself before selection is enabled, and the countdown
     * only starts from Decide.
     */
    int AnimeFrames = 0;
    RoundStartTimerTask roundStartTimerTask;
    CountDownTimerTask countDownTimerTask;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, the
     * main thread, so posted runnables may update views even though Timer ticks arrive on a
     * background thread.
     */
    Handler RoundStartHandler = new Handler();
    Handler CountDownHandler = new Handler();

    /**
     * Sets runs from 1 to 4 in normal play; Rounds restarts at 1 in every set.
     */
    int Sets = 0;
    int Rounds = 0;
    /**
     * Read by the Next button: GameOverFlag takes priority over NextSetFlag, and if neither is set
     * the round was a draw.
     */
    boolean NextSetFlag = false;
    boolean GameOverFlag = false;
    boolean GameWinFlag = false;

    String ReceivedCard = "";
    /**
     * Fixed five-card hands. Arrays.asList returns a fixed-size list, so rounds draw from the
     * TempCardArray copy, which supports remove.
     */
    List<String> DealerCardArray = Arrays.asList("G", "G", "G", "G", "P");
    List<String> PlayerCardArray = Arrays.asList("G", "G", "G", "G", "C");
    /**
     * The CPU's remaining cards in the current set; StateNewSetUD refills it.
     */
    List<String> TempCardArray = new ArrayList<String>();
    int SelectedIndex = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playview);

        MobileAds.initialize(this, getString(R.string.Ad_Banner_ID));

        // Ad requests ask for content rated at most "G" and are tagged for child-directed
        // treatment; LoadNewInterstitial builds the same request.
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();

        AdView mAdView = findViewById(R.id.AdMob_PlayView);
        mAdView.loadAd(adRequest);

        // The interstitial is requested here so it may be ready by game end. After it is closed,
        // the next one is loaded and the screen moves to results, so MoveView is reached whether
        // or not an ad is shown.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.Ad_Interstitial_ID));
        LoadNewInterstitial();

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                LoadNewInterstitial();
                MoveView();
            }
        });

        Access = (AppDelegate)getApplication();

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

        // The twelve streams match the twelve sounds loaded below, whose ids are later passed to
        // SEplay.
        soundPool = SPSetting(12);

        seaction = soundPool.load(this, R.raw.seaction, 1);
        secardselect = soundPool.load(this, R.raw.secardselect, 1);
        secardturn = soundPool.load(this, R.raw.secardturn, 1);
        secountdown = soundPool.load(this, R.raw.secountdown, 1);
        seenter = soundPool.load(this, R.raw.seenter, 1);
        segamelose = soundPool.load(this, R.raw.segamelose, 1);
        segamewin = soundPool.load(this, R.raw.segamewin, 1);
        semenu = soundPool.load(this, R.raw.semenu, 1);
        seroundlose = soundPool.load(this, R.raw.seroundlose, 1);
        seroundstart = soundPool.load(this, R.raw.seroundstart, 1);
        seroundwin = soundPool.load(this, R.raw.seroundwin, 1);
        sewselect = soundPool.load(this, R.raw.sewselect, 1);

        // Stored on the shared application object rather than in this activity.
        Access.RivalName = "CPU";

        // The user's role sets Hand5's image level and the background: level 1 on blue for the
        // dealer, level 2 on green otherwise.
        if (Access.Dealer) {
            Hand5.setImageLevel(1);
            linearLayout.setBackgroundResource(R.drawable.bgpblue);
        } else {
            Hand5.setImageLevel(2);
            linearLayout.setBackgroundResource(R.drawable.bgpgreen);
        }

        HandStringArrayInit();
        StateInitUD();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timers are stopped first so no further tick posts view updates while the views and
        // the sound pool are torn down.
        RoundStartTimerStop();
        CountDownTimerStop();
        cleanupView(findViewById(R.id.playroot));
        System.gc();
        soundPool.release();
    }


    /**
     * Single click handler for every button on this screen, dispatched by view id.
     */
    public void Click(View v) {
        switch (v.getId()) {
            case R.id.ButtonStart:
                SEplay(seaction);
                StateNewSetUD();
                break;
            case R.id.ButtonDecide:
                // Decide disables every hand button and itself so a second countdown cannot start.
                // It hides the played card and maps choices 1 to 4 to "G" and choice 5 to the
                // role's special card; for example, a dealer tapping Hand5 commits "P".
                SEplay(seaction);
                EnableSetting(DecideButton, false);
                EnableSetting(Hand1, false);
                EnableSetting(Hand2, false);
                EnableSetting(Hand3, false);
                EnableSetting(Hand4, false);
                EnableSetting(Hand5, false);
                if (SelectedCardNum == 1) {
                    Hand1.setVisibility(View.INVISIBLE);
                    SelectedCard = "G";
                } else if (SelectedCardNum == 2) {
                    Hand2.setVisibility(View.INVISIBLE);
                    SelectedCard = "G";
                } else if (SelectedCardNum == 3) {
                    Hand3.setVisibility(View.INVISIBLE);
                    SelectedCard = "G";
                } else if (SelectedCardNum == 4) {
                    Hand4.setVisibility(View.INVISIBLE);
                    SelectedCard = "G";
                } else if (SelectedCardNum == 5) {
                    Hand5.setVisibility(View.INVISIBLE);
                    if (Access.Dealer) {
                        SelectedCard = "P";
                    } else {
                        SelectedCard = "C";
                    }
                }
                // The countdown reaches StateResultShowUD about five seconds later.
                CountDownTimerStart();
                break;
            case R.id.ButtonNext:
                SEplay(seaction);
                // Next is disabled at once so a double tap cannot advance two states.
                EnableSetting(NextButton, false);

                if (GameOverFlag) {
                    StateGameOverUD();
                } else if (NextSetFlag) {
                    StateNewSetUD();
                } else {
                    StateNewRoundUD();
                }
                break;
            case R.id.ButtonEnd:
                SEplay(seaction);
                MoveIncludeInterstitial();
                break;
            case R.id.Hand1:
                // Tapping a hand disables only that button, so re-tapping does nothing. The others
                // stay enabled so the choice can change, and the card is previewed. Decide first
                // becomes usable here.
                SEplay(secardselect);
                SelectedCardNum = 1;
                EnableSetting(Hand1, false);
                EnableSetting(Hand2, true);
                EnableSetting(Hand3, true);
                EnableSetting(Hand4, true);
                EnableSetting(Hand5, true);
                // Preview image level 2 shows G, the same level StateResultShowUD uses for a rival
                // G.
                Card.setImageLevel(2);
                Card.setVisibility(View.VISIBLE);
                EnableSetting(DecideButton, true);
                break;
            case R.id.Hand2:
                SEplay(secardselect);
                SelectedCardNum = 2;
                EnableSetting(Hand1, true);
                EnableSetting(Hand2, false);
                EnableSetting(Hand3, true);
                EnableSetting(Hand4, true);
                EnableSetting(Hand5, true);
                Card.setImageLevel(2);
                Card.setVisibility(View.VISIBLE);
                EnableSetting(DecideButton, true);
                break;
            case R.id.Hand3:
                SEplay(secardselect);
                SelectedCardNum = 3;
                EnableSetting(Hand1, true);
                EnableSetting(Hand2, true);
                EnableSetting(Hand3, false);
                EnableSetting(Hand4, true);
                EnableSetting(Hand5, true);
                Card.setImageLevel(2);
                Card.setVisibility(View.VISIBLE);
                EnableSetting(DecideButton, true);
                break;
            case R.id.Hand4:
                SEplay(secardselect);
                SelectedCardNum = 4;
                EnableSetting(Hand1, true);
                EnableSetting(Hand2, true);
                EnableSetting(Hand3, true);
                EnableSetting(Hand4, false);
                EnableSetting(Hand5, true);
                Card.setImageLevel(2);
                Card.setVisibility(View.VISIBLE);
                EnableSetting(DecideButton, true);
                break;
            case R.id.Hand5:
                SEplay(secardselect);
                SelectedCardNum = 5;
                EnableSetting(Hand1, true);
                EnableSetting(Hand2, true);
                EnableSetting(Hand3, true);
                EnableSetting(Hand4, true);
                EnableSetting(Hand5, false);
                // Level 4 shows P and level 3 shows C, matching the levels used for the rival
                // card.
                if (Access.Dealer) {
                    Card.setImageLevel(4);
                } else {
                    Card.setImageLevel(3);
                }
                Card.setVisibility(View.VISIBLE);
                EnableSetting(DecideButton, true);
                break;
            case R.id.ButtonBack:
                SEplay(semenu);
                // Returns to VSCPUSettingProgram. Back is disabled from the start of each round
                // until its result is shown.
                ViewChangeCommon(VSCPUSettingProgram.class);
                break;
            default:
                break;
        }
    }


    /**
     * Resets to the pre-game layout: counters are zeroed, only Start is shown, and the hand
     * buttons are visible but disabled. Decide, Next and End are enabled while hidden, so only
     * their visibility keeps them out of use until a later state changes them.
     */
    public void StateInitUD() {
        Sets = 0;
        Rounds = 0;
        SetNum.setText("");
        RoundNum.setText("");
        RivalCard.setVisibility(View.INVISIBLE);
        StartButton.setVisibility(View.VISIBLE);
        DecideButton.setVisibility(View.INVISIBLE);
        NextButton.setVisibility(View.INVISIBLE);
        EndButton.setVisibility(View.INVISIBLE);
        // Start is disabled here and then re-enabled by StateWaitStartUD at the end of this
        // method.
        EnableSetting(StartButton, false);
        EnableSetting(DecideButton, true);
        EnableSetting(NextButton, true);
        EnableSetting(EndButton, true);
        Card.setVisibility(View.INVISIBLE);
        Hand1.setVisibility(View.VISIBLE);
        Hand2.setVisibility(View.VISIBLE);
        Hand3.setVisibility(View.VISIBLE);
        Hand4.setVisibility(View.VISIBLE);
        Hand5.setVisibility(View.VISIBLE);
        EnableSetting(Hand1, false);
        EnableSetting(Hand2, false);
        EnableSetting(Hand3, false);
        EnableSetting(Hand4, false);
        EnableSetting(Hand5, false);
        Winner1.setText("");
        Winner2.setText("");
        Winner3.setText("");
        Winner4.setText("");
        RivalText.setText(getResources().getString(R.string.StringRival) + "CPU");

        StateWaitStartUD();
    }


    public void StateWaitStartUD() {
        EnableSetting(StartButton, true);
        Info.setText(getResources().getString(R.string.StringTapStart));
    }


    /**
     * Rounds is set to 0 because StateNewRoundUD increments it, so each set begins at round 1. All
     * five hand buttons are restored, since the cards played in the last set were hidden.
     */
    public void StateNewSetUD() {
        Sets++;
        Rounds = 0;
        SetNum.setText(Sets + "");
        NextSetFlag = false;

        StartButton.setVisibility(View.INVISIBLE);
        Hand1.setVisibility(View.VISIBLE);
        Hand2.setVisibility(View.VISIBLE);
        Hand3.setVisibility(View.VISIBLE);
        Hand4.setVisibility(View.VISIBLE);
        Hand5.setVisibility(View.VISIBLE);
        EnableSetting(Hand1, false);
        EnableSetting(Hand2, false);
        EnableSetting(Hand3, false);
        EnableSetting(Hand4, false);
        EnableSetting(Hand5, false);

        TempCardArray.clear();
        // A dealer user faces PlayerCardArray, whose special is C; a non-dealer faces
        // DealerCardArray, whose special is P. The two sides therefore never hold the same special
        // card.
        if (Access.Dealer) {
            TempCardArray.addAll(PlayerCardArray);
        } else {
            TempCardArray.addAll(DealerCardArray);
        }

        StateNewRoundUD();
    }


    /**
     * Clears the previous round's cards and locks Back, then starts the round-start animation,
     * which calls StateWaitSelectUD when it ends. RoundStartTimerStart ignores the call if a timer
     * already exists.
     */
    public void StateNewRoundUD() {
        Rounds++;
        RoundNum.setText(Rounds + "");
        RivalCard.setVisibility(View.INVISIBLE);
        Card.setVisibility(View.INVISIBLE);
        NextButton.setVisibility(View.INVISIBLE);
        EnableSetting(BackButton, false);
        RoundStartTimerStart();
    }


    /**
     * The CPU draws first, face down, before the user's hand is enabled. Decide is shown but stays
     * disabled until a hand is tapped.
     */
    public void StateWaitSelectUD() {
        CPUCardSelect();

        DecideButton.setVisibility(View.VISIBLE);
        EnableSetting(DecideButton, false);
        EnableSetting(Hand1, true);
        EnableSetting(Hand2, true);
        EnableSetting(Hand3, true);
        EnableSetting(Hand4, true);
        EnableSetting(Hand5, true);
        Info.setText(getResources().getString(R.string.StringSelectCard));
    }


    /**
     * In this outcome table G beats C, P beats G, and C beats P, and G against G is a draw that
     * sets no flag, so Next starts another round. A G-versus-special result decides the set; sets
     * 1 to 3 lead to the next set, while set 4 ends the game. For example, a non-dealer who plays
     * G in set 2 against a revealed C wins, Winner2 shows the player label, and NextSetFlag is
     * set.
     */
    public void StateResultShowUD() {
        // Reveals the rival card with levels 2, 3 and 4 for G, C and P.
        if (ReceivedCard == "G") {
            RivalCard.setImageLevel(2);
        } else if (ReceivedCard == "C") {
            RivalCard.setImageLevel(3);
        } else if (ReceivedCard == "P") {
            RivalCard.setImageLevel(4);
        }
        if (ReceivedCard == "G" && SelectedCard == "G") {
            SEplay(secardturn);
            Info.setText(getResources().getString(R.string.StringRoundDraw));
        } else if (ReceivedCard == "C" && SelectedCard == "G" || ReceivedCard == "G" && SelectedCard == "P") {
            SEplay(seroundwin);
            Info.setText(getResources().getString(R.string.StringSetWin));
            WinnerUD(true);
            if (Sets < 4) {
                NextSetFlag =true;
            } else {
                GameOverFlag = true;
                GameWinFlag = true;
            }
        } else if (ReceivedCard == "P" && SelectedCard == "G" || ReceivedCard == "G" && SelectedCard == "C") {
            SEplay(seroundlose);
            Info.setText(getResources().getString(R.string.StringSetLose));
            WinnerUD(false);
            if (Sets < 4) {
                NextSetFlag =true;
            } else {
                GameOverFlag = true;
                GameWinFlag = false;
            }
        } else if (ReceivedCard == "P" && SelectedCard == "C") {
            SEplay(seroundwin);
            Info.setText(getResources().getString(R.string.StringSetWin));
            WinnerUD(true);
            GameOverFlag = true;
            GameWinFlag = true;
        } else if (ReceivedCard == "C" && SelectedCard == "P") {
            SEplay(seroundlose);
            Info.setText(getResources().getString(R.string.StringSetLose));
            WinnerUD(false);
            GameOverFlag = true;
            GameWinFlag = false;
        }
        // Passes the set and round numbers and both cards, CPU card first, to
        // HandStringArrayWrite.
        HandStringArrayWrite(Sets, Rounds, ReceivedCard, SelectedCard);
        // Swaps Decide for Next and re-enables Back, which was locked since the round began.
        DecideButton.setVisibility(View.INVISIBLE);
        NextButton.setVisibility(View.VISIBLE);
        EnableSetting(NextButton, true);
        EnableSetting(BackButton, true);
    }


    /**
     * Plays the win or lose sound and message from GameWinFlag. It shows End, whose tap leads to
     * the result screen through MoveIncludeInterstitial.
     */
    public void StateGameOverUD() {
        if (GameWinFlag) {
            SEplay(segamewin);
            Info.setText(getResources().getString(R.string.StringGameWin));
        } else {
            SEplay(segamelose);
            Info.setText(getResources().getString(R.string.StringGameLose));
        }
        EndButton.setVisibility(View.VISIBLE);
        EnableSetting(EndButton, true);
    }


    /**
     * Writes the current set's winner into Winner1 to Winner4 by Sets. SetWin means the user won,
     * so the label is the user's role when true and the other role when false. For example, a
     * dealer user losing set 3 gets the player label in Winner3. A Sets value outside 1 to 4
     * changes nothing.
     */
    public void WinnerUD(boolean SetWin) {
        if (Sets == 1) {
            if (Access.Dealer) {
                if (SetWin) {
                    Winner1.setText(getResources().getString(R.string.StringDealer));
                } else {
                    Winner1.setText(getResources().getString(R.string.StringPlayer));
                }
            } else {
                if (SetWin) {
                    Winner1.setText(getResources().getString(R.string.StringPlayer));
                } else {
                    Winner1.setText(getResources().getString(R.string.StringDealer));
                }
            }
        }
        if (Sets == 2) {
            if (Access.Dealer) {
                if (SetWin) {
                    Winner2.setText(getResources().getString(R.string.StringDealer));
                } else {
                    Winner2.setText(getResources().getString(R.string.StringPlayer));
                }
            } else {
                if (SetWin) {
                    Winner2.setText(getResources().getString(R.string.StringPlayer));
                } else {
                    Winner2.setText(getResources().getString(R.string.StringDealer));
                }
            }
        }
        if (Sets == 3) {
            if (Access.Dealer) {
                if (SetWin) {
                    Winner3.setText(getResources().getString(R.string.StringDealer));
                } else {
                    Winner3.setText(getResources().getString(R.string.StringPlayer));
                }
            } else {
                if (SetWin) {
                    Winner3.setText(getResources().getString(R.string.StringPlayer));
                } else {
                    Winner3.setText(getResources().getString(R.string.StringDealer));
                }
            }
        }
        if (Sets == 4) {
            if (Access.Dealer) {
                if (SetWin) {
                    Winner4.setText(getResources().getString(R.string.StringDealer));
                } else {
                    Winner4.setText(getResources().getString(R.string.StringPlayer));
                }
            } else {
                if (SetWin) {
                    Winner4.setText(getResources().getString(R.string.StringPlayer));
                } else {
                    Winner4.setText(getResources().getString(R.string.StringDealer));
                }
            }
        }
    }


    /**
     * The null check prevents a second timer. The frame counter is reset, and the first tick fires
     * at once, then every 500 ms.
     */
    public void RoundStartTimerStart() {
        if (RoundStartTimer == null) {
            AnimeFrames = 0;
            SEplay(seroundstart);
            RoundStartTimer = new Timer();
            roundStartTimerTask = new RoundStartTimerTask();
            RoundStartTimer.schedule(roundStartTimerTask, 0, 500);
        }
    }


    /**
     * The Timer is set to null after cancel because a cancelled Timer cannot schedule again; the
     * next start then creates a fresh one.
     */
    public void RoundStartTimerStop() {
        if (RoundStartTimer != null) {
            RoundStartTimer.cancel();
            RoundStartTimer = null;
        }
    }


    /**
     * Each tick posts to the main thread. Frames 0 and 2 show the set and round banner and frames
     * 1 and 3 blank it, making it blink. Frame 4, about two seconds in, stops the timer and opens
     * card selection. The default branch only advances the counter for a tick that runs after
     * frame 4.
     */
    public class RoundStartTimerTask extends TimerTask {
        @Override
        public void run() {
            RoundStartHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (AnimeFrames) {
                        case 0:
                        case 2:
                            Info.setText("Set " + Sets + " , Round " + Rounds + getResources().getString(R.string.StringGameStart));
                            AnimeFrames++;
                            break;
                        case 1:
                        case 3:
                            Info.setText("");
                            AnimeFrames++;
                            break;
                        case 4:
                            RoundStartTimerStop();
                            StateWaitSelectUD();
                            AnimeFrames++;
                            break;
                        default:
                            AnimeFrames++;
                            break;
                    }
                }
            });
        }
    }


    /**
     * Same guard as the round-start timer: only one countdown runs, and it restarts its frames
     * from 0.
     */
    public void CountDownTimerStart() {
        if (CountDownTimer == null) {
            AnimeFrames = 0;
            SEplay(sewselect);
            CountDownTimer = new Timer();
            countDownTimerTask = new CountDownTimerTask();
            CountDownTimer.schedule(countDownTimerTask, 0, 500);
        }
    }


    public void CountDownTimerStop() {
        if (CountDownTimer != null) {
            CountDownTimer.cancel();
            CountDownTimer = null;
        }
    }


    /**
     * Frames 0 to 3 blink the rival-selected message. Frames 4, 6 and 8 show 3, 2 and 1 with a
     * sound, and the odd frames between them hold each number for a further 500 ms. Frame 10,
     * about five seconds in, stops the timer and shows the result.
     */
    public class CountDownTimerTask extends TimerTask {
        @Override
        public void run() {
            CountDownHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (AnimeFrames) {
                        case 0:
                            Info.setText(getResources().getString(R.string.StringRivalSelectedCard));
                            AnimeFrames++;
                            break;
                        case 1:
                            Info.setText("");
                            AnimeFrames++;
                            break;
                        case 2:
                            Info.setText(getResources().getString(R.string.StringRivalSelectedCard));
                            AnimeFrames++;
                            break;
                        case 3:
                            Info.setText("");
                            AnimeFrames++;
                            break;
                        case 4:
                            SEplay(secountdown);
                            Info.setText(getResources().getString(R.string.StringTurnOver) + "3");
                            AnimeFrames++;
                            break;
                        case 5:
                            AnimeFrames++;
                            break;
                        case 6:
                            SEplay(secountdown);
                            Info.setText(getResources().getString(R.string.StringTurnOver) + "2");
                            AnimeFrames++;
                            break;
                        case 7:
                            AnimeFrames++;
                            break;
                        case 8:
                            SEplay(secountdown);
                            Info.setText(getResources().getString(R.string.StringTurnOver) + "1");
                            AnimeFrames++;
                            break;
                        case 9:
                            AnimeFrames++;
                            break;
                        case 10:
                            CountDownTimerStop();
                            StateResultShowUD();
                            AnimeFrames++;
                            break;
                        default:
                            AnimeFrames++;
                            break;
                    }
                }
            });
        }
    }


    /**
     * Math.random is in [0, 1), so scaling by the size and truncating gives an index from 0 to
     * size minus 1; with 5 cards, 0.73 gives index 3. Removing the card means it cannot be drawn
     * again this set. The list is never empty here: a set continues only while both sides play G,
     * so by round 5 both hold only their specials and that round ends the game.
     */
    public void CPUCardSelect() {
        SelectedIndex = (int)(Math.random() * TempCardArray.size());
        ReceivedCard = TempCardArray.get(SelectedIndex);
        TempCardArray.remove(SelectedIndex);
        // Level 1 shows the drawn card face down until StateResultShowUD reveals it.
        RivalCard.setImageLevel(1);
        RivalCard.setVisibility(View.VISIBLE);
        SEplay(secardselect);
    }


    /**
     * A request is made only when no ad is loaded, so calling this at startup or after a close
     * never replaces a ready ad.
     */
    private void LoadNewInterstitial() {
        if (!interstitialAd.isLoaded()) {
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
     * When no ad is ready, this falls back to MoveView so the user still reaches the results. When
     * an ad is shown, onAdClosed moves on instead.
     */
    private void ShowInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            MoveView();
        }
    }


    /**
     * finish removes this activity, so going back from the result screen does not return to the
     * finished game.
     */
    private void MoveView() {
        startActivity(new Intent(VSCPUPlayProgram.this, ResultProgram.class));
        finish();
    }


    /**
     * CheckRandom is an integer from 0 to 9. A winner sees an ad when it is below 2, 2 cases in
     * 10; a loser only when it is 0, 1 case in 10. For example, a value of 1 shows an ad after a
     * win but goes straight to results after a loss.
     */
    private void MoveIncludeInterstitial() {
        int CheckRandom;
        CheckRandom = (int)(Math.random() * 10);
        if (GameWinFlag) {
            CheckRandom = CheckRandom < 2 ? 1 : 0;
        } else {
            CheckRandom = CheckRandom == 0 ? 1 : 0;
        }
        if (CheckRandom == 1) {
            ShowInterstitial();
        } else {
            MoveView();
        }
    }

}
