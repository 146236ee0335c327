/*
 * Runs one two-player match over a Bluetooth LE link held by CentralSetting: it searches for a
 * rival, swaps names, plays sets of card rounds, and finishes on ResultProgram. Peer messages
 * enter through ReceivedNotify, which routes them by their first character to a handler, but only
 * while that message type's Acceptable flag is armed. WriteNotify builds the outgoing messages.
 * Each step that needs both players pairs a local flag with a rival flag, and whichever side
 * arrives second fires the next State...UD method. Four java.util.Timers post back to the UI
 * thread through Handlers: two animate the round start and the countdown, one watches for silence
 * during play, and one ends the search after about sixty seconds.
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

import java.util.Timer;
import java.util.TimerTask;

public class PlayiOSProgram extends basic {
	
    /**
     * Built in onCreate from the role (Access.Dealer) and Access.Channel. Every send, scan and
     * disconnect in this activity goes through it.
     */
    CentralSetting centralSetting;
	
	//広告関連
	private InterstitialAd interstitialAd;
	
    LinearLayout linearLayout;
	
	TextView RivalText,Winner1,Winner2,Winner3,Winner4,Info,SetNum,RoundNum;
	
    ImageButton StartButton,DecideButton,NextButton,EndButton;
    ImageButton BackButton;
	ImageButton Hand1,Hand2,Hand3,Hand4,Hand5;
    ImageView RivalCard,Card;

	/**
	 * The last accepted message, split into its one-character type and the rest. StrLength is only
	 * a helper for the split. Handlers read MainStr as the payload of the message that triggered
	 * them.
	 */
	String BitStr = "";
	String MainStr = "";
	int StrLength = 0;
	String SendingMessage = "";
	
	/**
	 * Handshake pairs: the plain flag means this player acted, and the Rival flag means the peer's
	 * message arrived. A transition fires only when both flags of a pair are true.
	 */
	boolean StartFlag = false;
	boolean StartRivalFlag = false;
	boolean DecideFlag = false;
	boolean DecideRivalFlag = false;
	boolean NextFlag = false;
	boolean NextRivalFlag = false;
	boolean BackFlag = false;
	
	/**
	 * Gates for incoming message types. A state sets a gate when that message becomes valid, and
	 * ReceivedNotify clears it on the first match, so duplicates are ignored.
	 */
	boolean AcceptableReceived = false;
	boolean AcceptableName = false;
	boolean AcceptableDecide = false;
	boolean AcceptableStart = false;
	boolean AcceptableNext = false;
	
	/**
	 * SelectedCardNum is the hand tapped, 1 to 5. SelectedCard and ReceivedCard hold the
	 * one-letter codes "G", "C" or "P" for the current round and are cleared in StateNewRoundUD.
	 */
	int SelectedCardNum = 0;
	String SelectedCard = "";
	String ReceivedCard = "";
	
    Timer RoundStartTimer;
    /**
     * Tick counter shared by the round-start and countdown tasks. Each Start method resets it to
     * 0, and it advances once per 500 ms tick.
     */
    int AnimeFrames = 0;
    Handler RoundStartHandler = new Handler();
	RoundStartTimerTask roundStartTimerTask;
	
    Timer CountDownTimer;
    Handler CountDownHandler = new Handler();
	CountDownTimerTask countDownTimerTask;
	
	/**
	 * NextSetFlag, GameOverFlag and GameWinFlag are set in StateResultShowUD and read when both
	 * players press Next.
	 */
	int Sets = 0;
	int Rounds = 0;
	boolean NextSetFlag = false;
	boolean GameOverFlag = false;
	boolean GameWinFlag = false;
	
    Timer DisconnectTimer;
    /**
     * Counts one-second watchdog ticks since the watchdog started or last reset.
     */
    int DisconnectFrames = 0;
    Handler DisconnectHandler = new Handler();
	DisconnectTimerTask disconnectTimerTask;
	/**
	 * Set by every message accepted while AcceptableReceived is true, and cleared by the watchdog
	 * at each check. It proves the peer spoke between checks.
	 */
	boolean ConnectFlag = false;
	
    Timer TimeOutTimer;
    /**
     * One-second ticks since the search began; at 60 the search is abandoned.
     */
    int TimeOutFrames = 0;
    Handler TimeOutHandler = new Handler();
	TimeOutTimerTask timeOutTimerTask;
	
	/**
	 * Holds the delayed name step so onDestroy can cancel it.
	 */
	Handler DelayStateHandler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playview);

        //AdMob
        MobileAds.initialize(this, getString(R.string.Ad_Banner_ID));
        // The banner request asks for G-rated, child-directed ads. LoadNewInterstitial builds the
        // same request for interstitials.
        Bundle MobBundle = new Bundle();
        MobBundle.putString("max_ad_content_rating", "G");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, MobBundle)
                .tagForChildDirectedTreatment(true)
                .build();
        AdView mAdView = findViewById(R.id.AdMob_PlayView);
        mAdView.loadAd(adRequest);
		
		//広告関連
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.Ad_Interstitial_ID));
        LoadNewInterstitial();

		// After an ad closes, the next ad is preloaded and the activity moves to ResultProgram.
		// The result screen is therefore reached whether or not an ad was shown.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				LoadNewInterstitial();
				MoveView();
			}
		});
		
		//グローバル変数SetUp
		Access = (AppDelegate)this.getApplication();

		
		//リソース取得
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
		
        //音声ファイル
		soundPool = SPSetting(12);

        // Each load returns a sound ID that SEplay later uses to play the effect.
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

		//BLE
		centralSetting = new CentralSetting(this,this,Access.Dealer,Access.Channel);

		//その他初期設定
		if (Access.Dealer == true) {
			// The Hand5 image follows the role, matching the code Hand5 sends on Decide: "P" for
			// the dealer and "C" otherwise.
			Hand5.setImageLevel(1);
			linearLayout.setBackgroundResource(R.drawable.bgpblue);
		}
		else {
			Hand5.setImageLevel(2);
			linearLayout.setBackgroundResource(R.drawable.bgpgreen);
		}
		HandStringArrayInit(); //HandStringArray初期化
		// Puts every view into the search state and starts the 60-second timeout.
		StateInitUD();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by the system back key ends the search or the match, as Back does.
        DisconnectManage();
        // Cancels the animation timers so their tasks cannot post updates to views of a destroyed
        // activity.
        RoundStartTimerStop();
        CountDownTimerStop();
        // Drops the pending one-second name step if the activity closes before it runs.
        DelayStateHandler.removeCallbacksAndMessages(null);
        cleanupView(findViewById(R.id.playroot));
        System.gc();
        soundPool.release();
    }
	
	//BLEタスク
	
	public void ReceivedNotify(String value) {
		// Called for each string from the peer. For example, "1G" gives BitStr "1" and MainStr
		// "G", while "2" gives an empty MainStr. Types other than 0, 1, 2 and 4 fall through all
		// branches, and a type whose gate is closed is dropped.
		if (AcceptableReceived == true) {
			BitStr = value.substring(0,1);
			StrLength = value.length();
			if (StrLength > 1) {
				MainStr = value.substring(1,StrLength);
			}
			else {
				MainStr = "";
			}
			if (BitStr.equals("0")) {
				if (AcceptableName == true) {
					AcceptableName = false;
					NameReceived();
				}
			}
			else if (BitStr.equals("1")) {
				if (AcceptableDecide == true) {
					AcceptableDecide = false;
					PresentCardReceived();
				}
			}
			else if (BitStr.equals("2")) {
				if (AcceptableStart == true) {
					AcceptableStart = false;
					StartFlagReceived();
				}
			}
			else if (BitStr.equals("4")) {
				if (AcceptableNext == true) {
					AcceptableNext = false;
					NextFlagReceived();
				}
			}
			// Set even for ignored or gated messages, so any traffic counts as the peer being
			// alive for the watchdog.
			ConnectFlag = true;
		}
	}

	public void WriteNotify(int Type) {
        // Uses the same format as incoming messages: a type digit plus payload, here "0" plus own
        // name, "1" plus card code, "2" for start and "4" for next. Any other Type leaves
        // SendString unchanged. centralSetting carries the string to the peer.
        if (Type == 0) {
			centralSetting.SendString = "0" + Access.Name;
        }
		else if (Type == 1) {
			centralSetting.SendString = "1" + SelectedCard;
        }
        else if (Type == 2) {
			centralSetting.SendString = "2";
        }
		else if (Type == 4) {
			centralSetting.SendString = "4";
        }
	}
	
	//通信関連
	
	public void NameReceived() {
		// Answers the rival's name with our own, starts centralSetting's write timer and arms the
		// start message. The visible change waits one second.
		WriteNotify(0);
		centralSetting.WriteTimerStart();
		AcceptableStart = true;
		DelayStateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SEplay(seenter);
				// MainStr is read when the runnable runs, one second after the message arrived.
				Access.RivalName = MainStr;
				RivalText.setText(getResources().getString(R.string.StringRival) + MainStr);
				StateWaitStartUD();
			}
		}, 1000L);
	}
	
	public void PresentCardReceived() {
		// Stores the rival's code but shows RivalCard only at level 1. The face levels 2 to 4
		// appear in StateResultShowUD. If we already decided, the countdown starts here; otherwise
		// the Decide branch of Click starts it.
		DecideRivalFlag = true;
		ReceivedCard = MainStr;
		RivalCard.setImageLevel(1);
		ImageVisibleSetting(RivalCard,true);
		SEplay(secardselect);
		if (DecideFlag == true) {
			CountDownTimerStart();
		}
	}
	
	public void StartFlagReceived() {
		// The rival half of the start handshake; the Start button branch of Click is the local
		// half.
		StartRivalFlag = true;
		if (StartFlag == true) {
			StateNewSetUD();
		}
	}
	
	public void NextFlagReceived() {
		// Makes the same three-way choice as the Next button: game over, new set or new round.
		NextRivalFlag = true;
		if (NextFlag == true) {
			if (GameOverFlag == true) {
				StateGameOverUD();
			}
			else {
				if (NextSetFlag == true) {
					StateNewSetUD();
				}
				else {
					StateNewRoundUD();
				}
			}
		}
	}

	
	//画面関連
	
	public void Click(View button) {
		// Receives taps by view id for every button on this screen.
		switch(button.getId()) {
			case R.id.ButtonStart:
				SEplay(seaction);
				Info.setText(getResources().getString(R.string.StringWaitRivalStart));
				// Back is hidden once Start is pressed. The "2" is sent before checking the rival
				// flag, so each side sends exactly once.
				ButtonVisibleSetting(BackButton,false);
				EnableSetting(StartButton,false);
				WriteNotify(2);
				StartFlag = true;
				if (StartRivalFlag == true) {
					StateNewSetUD();
				}
				break;
			case R.id.ButtonDecide:
				SEplay(seaction);
				Info.setText(getResources().getString(R.string.StringWaitRivalSelect));
				// All hands are locked after Decide. The chosen hand is hidden until StateNewSetUD
				// shows the five again, so a used card stays gone for the rest of the set. Hands 1
				// to 4 send "G", and Hand5 sends "P" on the dealer side and "C" otherwise.
				EnableSetting(DecideButton,false);
				EnableSetting(Hand1,false);
				EnableSetting(Hand2,false);
				EnableSetting(Hand3,false);
				EnableSetting(Hand4,false);
				EnableSetting(Hand5,false);
				if (SelectedCardNum == 1) {
					ButtonVisibleSetting(Hand1,false);
					SelectedCard = "G";
				}
				else if (SelectedCardNum == 2) {
					ButtonVisibleSetting(Hand2,false);
					SelectedCard = "G";
				}
				else if (SelectedCardNum == 3) {
					ButtonVisibleSetting(Hand3,false);
					SelectedCard = "G";
				}
				else if (SelectedCardNum == 4) {
					ButtonVisibleSetting(Hand4,false);
					SelectedCard = "G";
				}
				else if (SelectedCardNum == 5) {
					ButtonVisibleSetting(Hand5,false);
					if (Access.Dealer == true) {
						SelectedCard = "P";
					}
					else {
						SelectedCard = "C";
					}
				}
				// Must run after SelectedCard is assigned above, because WriteNotify(1) reads it.
				WriteNotify(1);
				DecideFlag = true;
				if (DecideRivalFlag == true) {
					CountDownTimerStart();
				}
				break;
			case R.id.ButtonNext:
				SEplay(seaction);
				// Next is disabled at once so one player cannot send "4" twice in a round.
				EnableSetting(NextButton,false);
				WriteNotify(4);
				NextFlag = true;
				if (NextRivalFlag == true) {
					if (GameOverFlag == true) {
						StateGameOverUD();
					}
					else {
						if (NextSetFlag == true) {
							StateNewSetUD();
						}
						else {
							StateNewRoundUD();
						}
					}
				}
				break;
			case R.id.ButtonEnd:
				// End is only shown at game over. StateDisconnectUD then only tears down the link,
				// because GameOverFlag skips its message, and the result screen follows with or
				// without an ad.
				SEplay(seaction);
				StateDisconnectUD();
				MoveIncludeInterstitial();
				break;
			case R.id.ButtonBack:
				// Set before StateDisconnectUD so the disconnect message and controls are skipped
				// while leaving for SettingProgram.
				BackFlag = true;
				SEplay(semenu);
				StateDisconnectUD();
				ViewChangeCommon(SettingProgram.class);
				break;
			case R.id.Hand1:
				// Only the tapped hand is disabled and the others are re-enabled, so the player
				// can switch choice until Decide. Preview level 2 is the level RivalCard uses for
				// "G".
				SEplay(secardselect);
				SelectedCardNum = 1;
				EnableSetting(Hand1,false);
				EnableSetting(Hand2,true);
				EnableSetting(Hand3,true);
				EnableSetting(Hand4,true);
				EnableSetting(Hand5,true);
				Card.setImageLevel(2);
				ImageVisibleSetting(Card,true);
				EnableSetting(DecideButton,true);
				break;
			case R.id.Hand2:
				SEplay(secardselect);
				SelectedCardNum = 2;
				EnableSetting(Hand1,true);
				EnableSetting(Hand2,false);
				EnableSetting(Hand3,true);
				EnableSetting(Hand4,true);
				EnableSetting(Hand5,true);
				Card.setImageLevel(2);
				ImageVisibleSetting(Card,true);
				EnableSetting(DecideButton,true);
				break;
			case R.id.Hand3:
				SEplay(secardselect);
				SelectedCardNum = 3;
				EnableSetting(Hand1,true);
				EnableSetting(Hand2,true);
				EnableSetting(Hand3,false);
				EnableSetting(Hand4,true);
				EnableSetting(Hand5,true);
				Card.setImageLevel(2);
				ImageVisibleSetting(Card,true);
				EnableSetting(DecideButton,true);
				break;
			case R.id.Hand4:
				SEplay(secardselect);
				SelectedCardNum = 4;
				EnableSetting(Hand1,true);
				EnableSetting(Hand2,true);
				EnableSetting(Hand3,true);
				EnableSetting(Hand4,false);
				EnableSetting(Hand5,true);
				Card.setImageLevel(2);
				ImageVisibleSetting(Card,true);
				EnableSetting(DecideButton,true);
				break;
			case R.id.Hand5:
				SEplay(secardselect);
				SelectedCardNum = 5;
				EnableSetting(Hand1,true);
				EnableSetting(Hand2,true);
				EnableSetting(Hand3,true);
				EnableSetting(Hand4,true);
				EnableSetting(Hand5,false);
				// The dealer's Hand5 previews at level 4 and the other role's at level 3, the
				// levels RivalCard uses for "P" and "C".
				if (Access.Dealer == true) {
					Card.setImageLevel(4);					
				}
				else {
					Card.setImageLevel(3);
				}
				ImageVisibleSetting(Card,true);
				EnableSetting(DecideButton,true);
				break;
		}
	}

	
	//状態遷移
	
	public void StateInitUD() {
		// Resets every flag, counter and label, and arms only the name message. Start is visible
		// but disabled until a name arrives. Decide, Next and End are enabled but hidden, so later
		// states mostly toggle visibility.
		RivalText.setText(getResources().getString(R.string.StringRival));
		StartFlag = false;
		StartRivalFlag = false;
		DecideFlag = false;
		DecideRivalFlag = false;
		NextFlag = false;
		NextRivalFlag = false;
		BackFlag = false;
		AcceptableName = true;
		Sets = 0;
		Rounds = 0;
		SetNum.setText("");
		RoundNum.setText("");
		ImageVisibleSetting(RivalCard,false);
		ButtonVisibleSetting(StartButton,true);
		ButtonVisibleSetting(DecideButton,false);
		ButtonVisibleSetting(NextButton,false);
		ButtonVisibleSetting(EndButton,false);
		EnableSetting(StartButton,false);
		EnableSetting(DecideButton,true);
		EnableSetting(NextButton,true);
		EnableSetting(EndButton,true);
		ImageVisibleSetting(Card,false);
		ButtonVisibleSetting(Hand1,true);
		ButtonVisibleSetting(Hand2,true);
		ButtonVisibleSetting(Hand3,true);
		ButtonVisibleSetting(Hand4,true);
		ButtonVisibleSetting(Hand5,true);
		EnableSetting(Hand1,false);
		EnableSetting(Hand2,false);
		EnableSetting(Hand3,false);
		EnableSetting(Hand4,false);
		EnableSetting(Hand5,false);
		Winner1.setText("");
		Winner2.setText("");
		Winner3.setText("");
		Winner4.setText("");
		Info.setText(getResources().getString(R.string.StringSearchRival));

		TimeOutTimerStart();
	}
	
	public void StateWaitStartUD() {
		// The rival is known, so the search timeout stops and the silence watchdog takes over.
		EnableSetting(StartButton,true);
		Info.setText(getResources().getString(R.string.StringTapStart));
		TimeOutTimerStop();
		DisconnectTimerStart();
	}

	public void StateNewSetUD() {
		// Starts the next set: Rounds restarts at 0 and all five hands reappear disabled.
		// StateWaitSelectUD enables them after the round-start animation.
		Sets = Sets + 1;
		Rounds = 0;
		SetNum.setText("" + Sets);
		NextSetFlag = false;
		ButtonVisibleSetting(StartButton,false);
		ButtonVisibleSetting(Hand1,true);
		ButtonVisibleSetting(Hand2,true);
		ButtonVisibleSetting(Hand3,true);
		ButtonVisibleSetting(Hand4,true);
		ButtonVisibleSetting(Hand5,true);
		EnableSetting(Hand1,false);
		EnableSetting(Hand2,false);
		EnableSetting(Hand3,false);
		EnableSetting(Hand4,false);
		EnableSetting(Hand5,false);
		StateNewRoundUD();
	}
	
	public void StateNewRoundUD() {
		// Clears the per-round handshake flags and cards but leaves the hands as they were in the
		// set. The selection state is reached only when the round-start animation ends.
		Rounds = Rounds + 1;
		RoundNum.setText("" + Rounds);
		DecideFlag = false;
		DecideRivalFlag = false;
		NextFlag = false;
		NextRivalFlag = false;
		ReceivedCard = "";
		SelectedCard = "";
		ImageVisibleSetting(RivalCard,false);
		ImageVisibleSetting(Card,false);
		ButtonVisibleSetting(NextButton,false);
		RoundStartTimerStart();
	}
	
	public void StateWaitSelectUD() {
		// The rival's card is accepted only from here on. Decide shows disabled until a hand is
		// tapped.
		AcceptableDecide = true;
		ButtonVisibleSetting(DecideButton,true);
		EnableSetting(DecideButton,false);
		EnableSetting(Hand1,true);
		EnableSetting(Hand2,true);
		EnableSetting(Hand3,true);
		EnableSetting(Hand4,true);
		EnableSetting(Hand5,true);
		Info.setText(getResources().getString(R.string.StringSelectCard));
	}
	
	public void StateResultShowUD() {
		// Reveals the rival's card: "G" becomes level 2, "C" level 3 and "P" level 4.
		if (ReceivedCard.equals("G")) {
			RivalCard.setImageLevel(2);
		}
		else if (ReceivedCard.equals("C")) {
			RivalCard.setImageLevel(3);
		}
		else if (ReceivedCard.equals("P")) {
			RivalCard.setImageLevel(4);
		}
		// Only "G" against "G" is a draw; the round repeats because NextSetFlag stays false. Own
		// "G" against "C", or own "P" against "G", wins the set; the mirror cases lose.
		if (ReceivedCard.equals("G") && SelectedCard.equals("G")) {
			SEplay(secardturn);
			Info.setText(getResources().getString(R.string.StringRoundDraw));
		}
		else if ((ReceivedCard.equals("C") && SelectedCard.equals("G")) || (ReceivedCard.equals("G") && SelectedCard.equals("P"))) {
			SEplay(seroundwin);
			Info.setText(getResources().getString(R.string.StringSetWin));
			WinnerUD(true);
			// For example, winning with Sets at 2 sets NextSetFlag, and the joint Next opens set
			// 3. Deciding set 4 ends the game instead.
			if (Sets < 4) {
				NextSetFlag = true;
			}
			else {
				GameOverFlag = true;
				GameWinFlag = true;
			}
		}
		else if ((ReceivedCard.equals("P") && SelectedCard.equals("G")) || (ReceivedCard.equals("G") && SelectedCard.equals("C"))) {
			SEplay(seroundlose);
			Info.setText(getResources().getString(R.string.StringSetLose));
			WinnerUD(false);
			if (Sets < 4) {
				NextSetFlag = true;
			}
			else {
				GameOverFlag = true;
				GameWinFlag = false;
			}
		}
		else if (ReceivedCard.equals("P") && SelectedCard.equals("C")) {
			SEplay(seroundwin);
			Info.setText(getResources().getString(R.string.StringSetWin));
			WinnerUD(true);
			GameOverFlag = true;
			GameWinFlag = true;
		}
		else if (ReceivedCard.equals("C") && SelectedCard.equals("P")) {
			SEplay(seroundlose);
			Info.setText(getResources().getString(R.string.StringSetLose));
			WinnerUD(false);
			GameOverFlag = true;
			GameWinFlag = false;
		}
		HandStringArrayWrite(Sets,Rounds,ReceivedCard,SelectedCard);
		ButtonVisibleSetting(DecideButton,false);
		ButtonVisibleSetting(NextButton,true);
		EnableSetting(NextButton,true);
		// At game over no "4" is awaited. NextRivalFlag is preset, so this player's own Next leads
		// straight to StateGameOverUD.
		AcceptableNext = true;
		if (GameOverFlag == true) {
			AcceptableNext = false;
			NextRivalFlag = true;
		}
	}
	
	public void StateGameOverUD() {
		// Stops the watchdog, so the silence after the last round is not reported as a disconnect.
		if (GameWinFlag == true) {
			SEplay(segamewin);
			Info.setText(getResources().getString(R.string.StringGameWin));
		}
		else {
			SEplay(segamelose);
			Info.setText(getResources().getString(R.string.StringGameLose));
		}
		DisconnectTimerStop();
		ButtonVisibleSetting(EndButton,true);
		EnableSetting(EndButton,true);
	}
	
	public void WinnerUD(boolean WinOrLose) {
		// Writes the set's winner label for Sets 1 to 4 by role: a dealer win or a non-dealer loss
		// shows StringDealer, and the other cases show StringPlayer. For example, a non-dealer
		// losing set 3 puts StringDealer in Winner3. Other Sets values change nothing.
		if (Sets == 1) {
			if (Access.Dealer == true) {
				if (WinOrLose == true) {
					Winner1.setText(getResources().getString(R.string.StringDealer));
				}
				else {
					Winner1.setText(getResources().getString(R.string.StringPlayer));
				}
			}
			else {
				if (WinOrLose == true) {
					Winner1.setText(getResources().getString(R.string.StringPlayer));
				}
				else {
					Winner1.setText(getResources().getString(R.string.StringDealer));
				}
			}
		}
		if (Sets == 2) {
			if (Access.Dealer == true) {
				if (WinOrLose == true) {
					Winner2.setText(getResources().getString(R.string.StringDealer));
				}
				else {
					Winner2.setText(getResources().getString(R.string.StringPlayer));
				}
			}
			else {
				if (WinOrLose == true) {
					Winner2.setText(getResources().getString(R.string.StringPlayer));
				}
				else {
					Winner2.setText(getResources().getString(R.string.StringDealer));
				}
			}
		}
		if (Sets == 3) {
			if (Access.Dealer == true) {
				if (WinOrLose == true) {
					Winner3.setText(getResources().getString(R.string.StringDealer));
				}
				else {
					Winner3.setText(getResources().getString(R.string.StringPlayer));
				}
			}
			else {
				if (WinOrLose == true) {
					Winner3.setText(getResources().getString(R.string.StringPlayer));
				}
				else {
					Winner3.setText(getResources().getString(R.string.StringDealer));
				}
			}
		}
		if (Sets == 4) {
			if (Access.Dealer == true) {
				if (WinOrLose == true) {
					Winner4.setText(getResources().getString(R.string.StringDealer));
				}
				else {
					Winner4.setText(getResources().getString(R.string.StringPlayer));
				}
			}
			else {
				if (WinOrLose == true) {
					Winner4.setText(getResources().getString(R.string.StringPlayer));
				}
				else {
					Winner4.setText(getResources().getString(R.string.StringDealer));
				}
			}
		}
	}
	
    public void StateDisconnectUD() {
		// Always tears down the link. The disconnect notice appears only when the player is not
		// leaving by Back and the game is not over. It leaves Back as the only control.
		DisconnectManage();
		if ((BackFlag == false) && (GameOverFlag == false)) {
			SEplay(seenter);
			Info.setText(getResources().getString(R.string.StringDisconnect));
			EnableSetting(BackButton,true);
			ButtonVisibleSetting(BackButton,true);
			EnableSetting(StartButton,false);
			EnableSetting(DecideButton,false);
			EnableSetting(NextButton,false);
			EnableSetting(Hand1,false);
			EnableSetting(Hand2,false);
			EnableSetting(Hand3,false);
			EnableSetting(Hand4,false);
			EnableSetting(Hand5,false);
		}
	}

    public void DisconnectManage() {
		// Stops scanning, the connection, both centralSetting timers, the watchdog and the search
		// timeout. The animation timers keep running.
		centralSetting.ScanStop();
	    centralSetting.Disconnect();
	    centralSetting.WriteTimerStop();
		centralSetting.ScanTimerStop();
		DisconnectTimerStop();
		TimeOutTimerStop();
	}

	
	//タイマータスク

    public void RoundStartTimerStart() {
        // The null check keeps a second call from scheduling a duplicate task. The first tick runs
        // immediately and later ticks every 500 ms.
        if (RoundStartTimer == null) {
            AnimeFrames =  0;
            SEplay(seroundstart);
            RoundStartTimer = new Timer();
            roundStartTimerTask = new RoundStartTimerTask();
            RoundStartTimer.schedule(roundStartTimerTask, 0, 500);
        }
    }

    public void RoundStartTimerStop() {
        if(RoundStartTimer != null){
            // Nulling the timer lets RoundStartTimerStart create a fresh one next round.
            RoundStartTimer.cancel();
            RoundStartTimer = null;
        }
    }

    public class RoundStartTimerTask extends TimerTask {
        @Override
        public void run() {
            // Timer tasks run on a background thread, so view updates are posted to a Handler
            // created with the activity on the main thread.
            RoundStartHandler.post( new Runnable() {
                public void run() {
					// Ticks 0 to 3 blink the set and round banner twice. Tick 4, about 2 s after
					// start, stops the timer and opens selection.
					if (AnimeFrames == 0) {
						Info.setText("Set " + Sets + " , Round " + Rounds + getResources().getString(R.string.StringGameStart));
						AnimeFrames = AnimeFrames + 1;
					}
					else if (AnimeFrames == 1) {
						Info.setText("");
						AnimeFrames = AnimeFrames + 1;
					}
					else if (AnimeFrames == 2) {
						Info.setText("Set " + Sets + " , Round " + Rounds + getResources().getString(R.string.StringGameStart));
						AnimeFrames = AnimeFrames + 1;
					}
					else if (AnimeFrames == 3) {
						Info.setText("");
						AnimeFrames = AnimeFrames + 1;
					}
					else if (AnimeFrames == 4) {
						RoundStartTimerStop();
						StateWaitSelectUD();
						AnimeFrames = AnimeFrames + 1;
					}
					else {
						AnimeFrames = AnimeFrames + 1;
					}
                }
            });
        }
    }
	
    public void CountDownTimerStart() {
        if (CountDownTimer == null) {
            // Starts only once per round, when the second of the two Decide events arrives.
            AnimeFrames =  0;
            SEplay(sewselect);
            CountDownTimer = new Timer();
            countDownTimerTask = new CountDownTimerTask();
            CountDownTimer.schedule(countDownTimerTask, 0, 500);
        }
    }

    public void CountDownTimerStop() {
        if(CountDownTimer != null){
            CountDownTimer.cancel();
            CountDownTimer = null;
        }
    }

    public class CountDownTimerTask extends TimerTask {
        @Override
        public void run() {
            CountDownHandler.post( new Runnable() {
                public void run() {
					// Ticks 0 to 3 blink the rival-selected text. Ticks 4, 6 and 8 show 3, 2 and 1
					// with a sound, and the odd ticks keep the text. Tick 10, about 5 s after
					// start, stops the timer and shows the result.
					if (AnimeFrames == 0) {
						Info.setText(getResources().getString(R.string.StringRivalSelectedCard));
					}
					else if (AnimeFrames == 1) {
						Info.setText("");
					}
					else if (AnimeFrames == 2) {
						Info.setText(getResources().getString(R.string.StringRivalSelectedCard));
					}
					else if (AnimeFrames == 3) {
						Info.setText("");
					}
					else if (AnimeFrames == 4) {
						SEplay(secountdown);
						Info.setText(getResources().getString(R.string.StringTurnOver) + "3");
					}
					else if (AnimeFrames == 6) {
						SEplay(secountdown);
						Info.setText(getResources().getString(R.string.StringTurnOver) + "2");
					}
					else if (AnimeFrames == 8) {
						SEplay(secountdown);
						Info.setText(getResources().getString(R.string.StringTurnOver) + "1");
					}
					else if (AnimeFrames == 10) {
						CountDownTimerStop();
						StateResultShowUD();
					}
					AnimeFrames = AnimeFrames + 1;
                }
            });
        }
    }
	
    public void DisconnectTimerStart() {
        // Starts the one-second watchdog when the name exchange finishes.
        if (DisconnectTimer == null) {
			DisconnectFrames = 0;
            DisconnectTimer = new Timer();
            disconnectTimerTask = new DisconnectTimerTask();
            DisconnectTimer.schedule(disconnectTimerTask, 0, 1000);
        }
    }

    public void DisconnectTimerStop() {
        if(DisconnectTimer != null){
            DisconnectTimer.cancel();
            DisconnectTimer = null;
        }
    }
    
    public class DisconnectTimerTask extends TimerTask {
        @Override
        public void run() {
            DisconnectHandler.post( new Runnable() {
                public void run() {
                    // Trace: the ticks move the counter 0 to 1 to 2, and the check happens at 2. A
                    // successful check resets it to 0, and the increment below makes it 1, so
                    // checks come about every 2 s. If no message arrived since the last check, the
                    // match is treated as disconnected.
                    if(DisconnectFrames == 2){
                        if (ConnectFlag == true) {
							ConnectFlag = false;
                            DisconnectFrames = 0;
                        }
                        else {
                            StateDisconnectUD();
                        }
				    }
        			DisconnectFrames = DisconnectFrames + 1;
                }
            });
        }
    }
    
    public void TimeOutTimerStart() {
        // Starts the search timeout, whose first tick runs immediately.
        if (TimeOutTimer == null) {
			TimeOutFrames = 0;
            TimeOutTimer = new Timer();
            timeOutTimerTask = new TimeOutTimerTask();
            TimeOutTimer.schedule(timeOutTimerTask, 0, 1000);
        }
    }

    public void TimeOutTimerStop() {
        if(TimeOutTimer != null){
            TimeOutTimer.cancel();
            TimeOutTimer = null;
        }
    }
    
    public class TimeOutTimerTask extends TimerTask {
        @Override
        public void run() {
            TimeOutHandler.post( new Runnable() {
                public void run() {
                    // Tick 60 comes about 60 s after StateInitUD unless StateWaitStartUD stopped
                    // the timer first. DisconnectManage here also stops this timer.
                    if (TimeOutFrames == 60){
                        SEplay(seenter);
                        Info.setText(getResources().getString(R.string.StringTimeOut));
                        EnableSetting(BackButton,true);
                        ButtonVisibleSetting(BackButton,true);
						DisconnectManage();
                    }
                    TimeOutFrames = TimeOutFrames + 1;
                }
            });
        }
    }
	
	
	
	//広告関連

	private void LoadNewInterstitial()
        {
		// Skips the request when an ad is already loaded, so repeated calls do not replace it.
		if (!interstitialAd.isLoaded()) {
                    Bundle MobBundle = new Bundle();
                    MobBundle.putString("max_ad_content_rating", "G");
                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, MobBundle)
                            .tagForChildDirectedTreatment(true)
                            .build();
                    interstitialAd.loadAd(adRequest);
		}
	}

    private void ShowInterstitial() {
        // If no ad is ready, the activity moves on directly, so leaving never waits for an ad.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            MoveView();
        }
    }

	private void MoveView() {
        // finish() closes this match, so Back from the result screen does not return here.
        Intent intent = new Intent(this, ResultProgram.class);
        startActivity(intent);
        finish();
	}
	
	private void MoveIncludeInterstitial() {
		// Math.random()*10 cast to int gives 0 to 9. After a game win an ad is tried when the
		// value is 0 or 1 (2 in 10); otherwise only when it is 0 (1 in 10).
		int randomInt = (int)(Math.random()*10);
		boolean DisplayFlag = false;
		if (GameWinFlag == true) {
			if (randomInt < 2) {
				DisplayFlag = true;
			}
		}
		else {
			if (randomInt == 0) {
				DisplayFlag = true;
			}
		}
		if (DisplayFlag == true) {
			ShowInterstitial();
		}
		else {
			MoveView();
		}
	}

}
