/*
 * Runs one side of a two-device card game over Bluetooth. It trades messages that start with a
 * one-character type with the rival device and steps through search, start, set, round, card
 * selection, reveal and game-over states. Incoming text enters through ReceivedNotify and outgoing
 * text leaves through WriteNotify. Each step that needs both sides pairs a local flag with a rival
 * flag, and whichever of the two arrives second calls the next state method. Timer tasks post
 * their frames to Handlers so the blinking texts and countdowns update on the main thread, and
 * after the game ends the result screen opens, sometimes behind an interstitial ad.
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

//ジャンケン勝ち残り戦プログラム用ユーザーディレイデリゲートクラス
public class PlayAndPlayerProgram extends basic {

    //シーン用レイアウト
    LinearLayout linearLayout;

    //シーン用アイテム
    TextView RivalText,Winner1,Winner2,Winner3,Winner4,SetNum,RoundNum,Info;
    //相手の選んだカード表示用
    ImageView RivalCard,Card;
    //コントロール
    ImageButton StartButton,DecideButton,NextButton,EndButton,BackButton;
    //カード選択用(シーン上では画像のみのボタン)
    ImageButton Hand1,Hand2,Hand3,Hand4,Hand5;

    //Bluetooth通信管理
    PlayerSetting playerSetting;

    /**
     * First character of the last received message, used as the message type; "0" to "4" are
     * handled.
     */
    String BitStr="";
    //ソケットで受信した文字列からヘッダー部を取り除いたもの
    String MainStr="";
    /**
     * Length of the last received message; a length of 1 means a header with no body.
     */
    int StrLength=0;

    //バイナリ文字列
    //0:名前情報(Rivalsend)
    //1:選択したカード(Rivalsend)
    //2:ゲームスタート(RivalsendとStartFlag)
    //3:ゲームの中断(Rivalsend)
    //4:ネクストメッセージ(Rivalsend)

    String SendingMessage="";

    //ゲームスタート準備完了フラグ
    boolean StartFlag=false;
    /**
     * Set when the rival's "2" start message arrives; together with StartFlag it triggers
     * StateNewSetUD, no matter which side pressed Start first.
     */
    boolean StartRivalFlag=false;

    //カード選択フラグ
    boolean DecideFlag=false;
    /**
     * Set when the rival's card arrives; the reveal countdown starts once this and DecideFlag are
     * both true.
     */
    boolean DecideRivalFlag=false;

    //ネクストフラグ
    boolean NextFlag=false;
    /**
     * Set by the rival's "4" message, or forced true in StateResultShowUD at game over so that the
     * local Next press alone finishes the game.
     */
    boolean NextRivalFlag=false;

    //バックフラグ
    boolean BackFlag=false;

    //ネクストの合図を送るまでの許可信号
    boolean AcceptableNext=false;

    //カードの選択情報
    int SelectedCardNum=0;
    /**
     * Local card for this round as sent to the rival: "G", "C" or "P", and empty after each round
     * reset.
     */
    String SelectedCard="";
    /**
     * Rival's card for this round, taken from the body of a "1" message and compared with
     * SelectedCard in StateResultShowUD.
     */
    String ReceivedCard="";

    //ラウンド開始時のカウントダウン
    int AnimeFrames=0;
    /**
     * Both timers step through frames counted in AnimeFrames, which they share and which each
     * start method resets to 0.
     */
    Timer RoundStartTimer,CountDownTimer;
    RoundStartTimerTask roundStartTimerTask;
    CountDownTimerTask countDownTimerTask;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so the
     * runnables posted by the timer tasks touch the views on the main thread.
     */
    Handler RoundStartHandler=new Handler();
    Handler CountDownHandler=new Handler();

    /**
     * Sets counts from 1 once play starts and Rounds restarts at 1 in each set; both stay 0 until
     * the first set begins.
     */
    int Sets=0;
    int Rounds=0;
    //次のセット用フラグ
    boolean NextSetFlag=false;
    //終了フラグ
    boolean GameOverFlag=false;
    /**
     * Meaningful only once GameOverFlag is set; it chooses the win or lose message and the ad
     * chance in MoveIncludeInterstitial.
     */
    boolean GameWinFlag=false;

    //接続準備完了まで制限時間(60秒)
    int TimeOutFrames=0;
    /**
     * Ticks once per second from StateInitUD until a rival name arrives or the connection is
     * stopped.
     */
    Timer TimeOutTimer;
    TimeOutTimerTask timeOutTimerTask;
    Handler TimeOutHandler=new Handler();

    /**
     * Loaded ahead of time so it can be shown at once when leaving for the result screen.
     */
    private InterstitialAd interstitialAd;
    //生成イベント
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトファイルで定義したIDを利用
        this.setContentView(R.layout.playview);

        // 初期化
        // 管理IDを指定
        MobileAds.initialize(this, getString(R.string.Ad_Banner_ID));
        // The banner request asks for G-rated content and tags itself as child-directed;
        // LoadNewInterstitial builds its requests with the same settings.
        AdView adView = this.findViewById(R.id.AdMob_PlayView);
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();

        //表示させる
        adView.loadAd(adRequest);

        //インタースティシャルの初期化
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.Ad_Interstitial_ID));
        // リクエストを行う
        LoadNewInterstitial();
        // The listener only matters once the ad is shown. When the ad closes, it queues the next
        // ad and then opens the result screen, so leaving the game waits for the ad to be
        // dismissed.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                // 広告が閉じられるごとに次の広告をリクエストしておく
                LoadNewInterstitial();
                MoveView();
            }

        });

        //共通のアプリデリゲート読み込み
        Access=(AppDelegate)this.getApplication();

        //各種アイテムの初期化
        linearLayout=findViewById(R.id.playroot);

        // Every view lookup must happen before StateInitUD runs at the end of onCreate, since that
        // method writes to all of these views.
        RivalText=findViewById(R.id.TextRival);
        RivalCard=findViewById(R.id.CardRival);
        StartButton=findViewById(R.id.ButtonStart);
        DecideButton=findViewById(R.id.ButtonDecide);
        NextButton=findViewById(R.id.ButtonNext);
        EndButton=findViewById(R.id.ButtonEnd);
        Card=findViewById(R.id.Card);

        Hand1=findViewById(R.id.Hand1);
        Hand2=findViewById(R.id.Hand2);
        Hand3=findViewById(R.id.Hand3);
        Hand4=findViewById(R.id.Hand4);
        Hand5=findViewById(R.id.Hand5);
        BackButton=findViewById(R.id.ButtonBack);

        SetNum=findViewById(R.id.TextSet);
        RoundNum=findViewById(R.id.TextRound);

        Winner1=findViewById(R.id.Winner1);
        Winner2=findViewById(R.id.Winner2);
        Winner3=findViewById(R.id.Winner3);
        Winner4=findViewById(R.id.Winner4);
        Info=findViewById(R.id.Info);

        //SEの設定
        soundPool=SPSetting(12);
        // Each load returns a sound ID that SEplay later plays.
        seaction=soundPool.load(this,R.raw.seaction,1);
        secardselect=soundPool.load(this,R.raw.secardselect, 1);
        secardturn=soundPool.load(this,R.raw.secardturn, 1);
        secountdown=soundPool.load(this,R.raw.secountdown, 1);
        seenter=soundPool.load(this,R.raw.seenter, 1);
        segamelose=soundPool.load(this,R.raw.segamelose, 1);
        segamewin=soundPool.load(this,R.raw.segamewin, 1);
        semenu=soundPool.load(this,R.raw.semenu, 1);
        seroundlose=soundPool.load(this,R.raw.seroundlose, 1);
        seroundstart=soundPool.load(this,R.raw.seroundstart, 1);
        seroundwin=soundPool.load(this,R.raw.seroundwin, 1);
        sewselect=soundPool.load(this,R.raw.sewselect, 1);

        // Connects using the shared player name and channel; its adapter is also used below to
        // turn Bluetooth on and start discovery.
        playerSetting=new PlayerSetting(this,Access.Name,Access.Channel);
        //ブルートゥース稼働判定(OFFの場合ONを要求)
        if (!playerSetting.BtAdapter.isEnabled()) {
            // Asks the user to turn Bluetooth on with request code 1; onCreate carries on without
            // waiting for the answer.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        //アプリ内状態の設定
        //デバイス検索
        if(!playerSetting.BtAdapter.isDiscovering()){playerSetting.BtAdapter.startDiscovery();}

        // The two sides differ here: the dealer gets fifth-card image level 1 and the blue
        // background, the other side level 2 and green. In play, the dealer's fifth card counts as
        // "P" and the other side's as "C".
        if (Access.Dealer){
            Hand5.setImageLevel(1);
            linearLayout.setBackgroundResource(R.drawable.bgpblue);
        }else{
            Hand5.setImageLevel(2);
            linearLayout.setBackgroundResource(R.drawable.bgpgreen);
        }

        // Prepares the per-round record that StateResultShowUD fills through HandStringArrayWrite,
        // then sets the searching UI and starts the 60-second timeout.
        HandStringArrayInit();
        StateInitUD();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both animation timers first so they schedule no further frames once the views are
        // cleaned up.
        RoundStartTimerStop();
        CountDownTimerStop();

        cleanupView(findViewById(R.id.playroot));

        System.gc();

        //Soundの破棄
        soundPool.release();

        //プレイヤーセッティングの破棄
        StateDisconnectUD();

    }

    /**
     * Splits a message into its one-character type and its body, then dispatches on the type. For
     * example, "1P" gives BitStr "1" and MainStr "P", so PresentCardReceived stores "P" as the
     * rival card. The message needs at least one character, since substring(0, 1) throws on an
     * empty string. Other types, and "4" outside the Next window, are dropped.
     */
    public void ReceivedNotify(String ReceivedMessage) {
        BitStr=ReceivedMessage.substring(0, 1);
        //受信メッセージから先頭の数字を抜き出す

        StrLength=ReceivedMessage.length();
        // A bare header such as "2" has length 1, so MainStr becomes empty rather than keeping the
        // previous body.
        if(StrLength>1){
            //1~StrLength-1までのメッセージ部分を切り取る
            MainStr=ReceivedMessage.substring(1, StrLength);
        }else{
            //BitStrのみの場合は空文字をMainStrにセットする
            MainStr="";
        }
        //それぞれのバイナリについて処理を行う
        if(BitStr.equals("0")){
            NameReceived();//ネームレシーブ
        }else if(BitStr.equals("1")){
            PresentCardReceived();//カードプレゼンテーションレシーブ
        }else if(BitStr.equals("2")){
            StartFlagReceived();//セットスタートフラグレシーブ
        }else if(BitStr.equals("3")){
            BackFlagReceived();//バックフラグレシーブ
        }else if(BitStr.equals("4")&&AcceptableNext){
            //ネクストの許可フラグが立っている場合のみ受け入れる。
            AcceptableNext=false;
            // Clearing AcceptableNext first means a repeated "4" in the same round is ignored;
            // StateResultShowUD opens the window again after the next reveal.
            NextFlagReceived();//ネクストフラグレシーブ
        }
    }

    /**
     * Builds the outgoing text as the type digit followed by a body, the same form that
     * ReceivedNotify on the rival splits apart. Type 0 sends the player name, type 1 the chosen
     * card letter, and types 2, 3 and 4 the digit alone. Any other number resends whatever
     * SendingMessage last held, and getBytes uses the platform default charset.
     */
    public void WriteNotify(int BitNumber){
        //ライトバイナリを指定してバナリ文字列の先頭に付与し、メッセージを送りやすいようにする
        if(BitNumber==0){
            SendingMessage="0"+Access.Name;
        }else if(BitNumber==1){
            SendingMessage="1"+SelectedCard;
        }else if(BitNumber==2){
            SendingMessage="2";
        }else if(BitNumber==3){
            SendingMessage="3";
        }else if(BitNumber==4){
            SendingMessage="4";
        }
        playerSetting.WriteValue(SendingMessage.getBytes());
    }
    /**
     * Receiving the rival's name is what ends the search: it stores and shows the name, stops the
     * timeout and enables Start.
     */
    public void NameReceived(){
        SEplay(seenter);
        //メッセージオンリーの名前を更新→UIの名前表示を更新
        Access.RivalName=MainStr;
        RivalText.setText(getResources().getString(R.string.StringRival)+MainStr);
        StateWaitStartUD();
    }
    /**
     * The rival card is shown at image level 1, which StateResultShowUD later replaces with level
     * 2, 3 or 4 for the actual card.
     */
    public void PresentCardReceived(){
        DecideRivalFlag=true;
        //メッセージオンリーからプレゼントカード(相手の選択カード)を取得
        ReceivedCard=MainStr;
        //相手カード表示
        RivalCard.setImageLevel(1);
        ImageVisibleSetting(RivalCard,true);
        SEplay(secardselect);

        if(DecideFlag){CountDownTimerStart();}//自分が先に選択しておいた場合カウントダウン開始
    }
    /**
     * The second of the two start signals to arrive begins the first set; if the local player has
     * not pressed Start yet, that click will do it.
     */
    public void StartFlagReceived(){
        StartRivalFlag=true;
        if(StartFlag){
            //送信・受信両方立っている場合はセットスタート
            StateNewSetUD();
        }
    }
    /**
     * Reached when the rival sends type "3".
     */
    public void BackFlagReceived(){
        //バックフラグレシーブは切断フェーズ
        StateDisconnectUD();
    }
    /**
     * Mirrors the Next click: play moves on only when both sides have pressed Next. It then goes
     * to the game-over screen, the next set or the next round, checked in that order.
     */
    public void NextFlagReceived(){
        NextRivalFlag=true;
        if(NextFlag){
            if(GameOverFlag){
                //ゲームオーバー信号を対戦する場合はゲームオーバーフェーズに自動的に進む
                StateGameOverUD();
            }else if(NextSetFlag){
                //セット切り替わり状態になっている場合は次のセットのUI状態へ
                StateNewSetUD();
            }else{
                //次のラウンドの内部情報の準備と、次のラウンドのUI状態へ
                StateNewRoundUD();
            }
        }
    }

    /**
     * Handles every button on the screen by view ID, relying on the state methods to enable only
     * the buttons that fit the current step.
     */
    public void Click(View view) {
        switch (view.getId())
        {
            //ゲームモードメニューに戻る
            case R.id.ButtonBack:
                // BackFlag is set before StateDisconnectUD runs, so that method skips the
                // disconnect message and the screen is left quietly.
                BackFlag=true;
                SEplay(semenu);
                StateDisconnectUD();

                ViewChangeCommon(SettingProgram.class);
                break;
            //スタートボタンを押した
            case R.id.ButtonStart:
                SEplay(seaction);
                Info.setText(getResources().getString(R.string.StringWaitRivalStart));

                // WriteNotify(2) goes out before StartFlag is set locally. If the rival's "2"
                // arrived earlier, StartRivalFlag is already true and this click starts the set.
                ButtonVisibleSetting(BackButton,false);
                EnableSetting(StartButton,false);
                WriteNotify(2);
                StartFlag=true;
                if(StartRivalFlag){
                    StateNewSetUD();
                }
                break;
            //決定ボタンを押した
            case R.id.ButtonDecide:
                SEplay(seaction);
                Info.setText(getResources().getString(R.string.StringWaitRivalSelect));
                EnableSetting(DecideButton,false);
                EnableSetting(Hand1,false);
                EnableSetting(Hand2,false);
                EnableSetting(Hand3,false);
                EnableSetting(Hand4,false);
                EnableSetting(Hand5,false);
                // SelectedCardNum is 1 to 5 here because Decide is enabled only after a hand card
                // is tapped. Cards 1 to 4 all play as "G", and card 5 plays as "P" for the dealer
                // and "C" otherwise. The chosen card stays hidden for the rest of the set, so each
                // card is used once per set.
                if(SelectedCardNum==1){
                    ButtonVisibleSetting(Hand1,false);
                    SelectedCard="G";
                }else if(SelectedCardNum==2){
                    ButtonVisibleSetting(Hand2,false);
                    SelectedCard="G";
                }else if(SelectedCardNum==3){
                    ButtonVisibleSetting(Hand3,false);
                    SelectedCard="G";
                }else if(SelectedCardNum==4){
                    ButtonVisibleSetting(Hand4,false);
                    SelectedCard="G";
                }else if(SelectedCardNum==5){
                    ButtonVisibleSetting(Hand5,false);
                    if (Access.Dealer){
                        SelectedCard="P";
                    }else{
                        SelectedCard="C";
                    }
                }
                // Sends "1" plus the letter, then marks the local decision. Whichever comes
                // second, this click or PresentCardReceived, starts the countdown, and the null
                // check in CountDownTimerStart keeps it from starting twice.
                WriteNotify(1);
                DecideFlag=true;
                if(DecideRivalFlag){
                    CountDownTimerStart();
                }
                break;
            //ネクストボタンを押した
            case R.id.ButtonNext:
                SEplay(seaction);
                EnableSetting(NextButton,false);
                WriteNotify(4);//相手に送信する
                NextFlag=true;

                // Makes the same three-way choice as NextFlagReceived; after a game over
                // NextRivalFlag is already true, so this press alone reaches StateGameOverUD.
                if(NextRivalFlag){
                    if(GameOverFlag){
                        StateGameOverUD();
                    }else if(NextSetFlag){
                        //セット切り替わり状態になっている場合は次のセットのUI状態へ
                        StateNewSetUD();
                    }else{
                        StateNewRoundUD();
                    }
                }
                break;
            //戦績表示ボタンを押した
            case R.id.ButtonEnd:
                SEplay(seaction);
                // End is only shown after game over, when GameOverFlag is set, so
                // StateDisconnectUD just stops the connection and changes no text.
                StateDisconnectUD();
                //勝利時は20%、それ以外は10%の確率で広告を表示し、ロードされていない場合はそのまま移動させる
                MoveIncludeInterstitial();
                break;
            // Each hand tap disables only the tapped card and re-enables the others, so the player
            // can switch choices before Decide; the preview Card uses level 2 for the "G" cards.
            case R.id.Hand1:
                SEplay(secardselect);
                SelectedCardNum=1;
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
                SelectedCardNum=2;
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
                SelectedCardNum=3;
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
                SelectedCardNum=4;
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
                SelectedCardNum=5;
                EnableSetting(Hand1,true);
                EnableSetting(Hand2,true);
                EnableSetting(Hand3,true);
                EnableSetting(Hand4,true);
                EnableSetting(Hand5,false);
                // Preview levels match those StateResultShowUD uses for the rival, 3 for "C" and 4
                // for "P", so the dealer's "P" shows at level 4.
                if (Access.Dealer){
                    Card.setImageLevel(4);
                }else{
                    Card.setImageLevel(3);
                }
                ImageVisibleSetting(Card,true);
                EnableSetting(DecideButton,true);
                break;
        }
    }
    //プレイプログラム特有状態変数管理
    public void StateInitUD(){
        // Puts the screen in the searching state: no set or round is shown, and Start is visible
        // but disabled until a rival name arrives. Decide, Next and End are hidden, and all hand
        // cards are shown but disabled.
        RivalText.setText(getResources().getString(R.string.StringRival));
        BackFlag=false;
        Sets=0;
        Rounds=0;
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
        //タイムアウトタイマーを走らせる。
        TimeOutTimerStart();
    }
    /**
     * Called from NameReceived; stopping the timeout here means it can no longer end the wait.
     */
    public void StateWaitStartUD(){
        EnableSetting(StartButton,true);
        Info.setText(getResources().getString(R.string.StringTapStart));
        //タイムアウトタイマーを停止させる。
        TimeOutTimerStop();
    }

    /**
     * Starts a set: it increments Sets, puts Rounds back to 0 and restores all five hand cards,
     * then StateNewRoundUD raises Rounds to 1. For the first set, Sets goes from 0 to 1. The hands
     * stay disabled until the round-start animation ends in StateWaitSelectUD.
     */
    public void StateNewSetUD(){
        //セット数に1を足して、変数に格納
        Sets=Sets+1;
        Rounds=0;
        //セットナンバーをテキストに入れる
        SetNum.setText(""+Sets);
        //次のセットフラグは折る。
        NextSetFlag=false;
        //スタートボタンを非表示に
        ButtonVisibleSetting(StartButton,false);
        //定位置にカードを置く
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
    /**
     * Clears both sides of each flag pair and both cards so the next Decide and Next handshakes
     * start fresh, then runs the round-start animation. NextSetFlag and GameOverFlag are not
     * touched here.
     */
    public void StateNewRoundUD(){
        //ラウンド数を＋１
        Rounds=Rounds+1;

        RoundNum.setText(""+Rounds);

        //全てのフラグをリセット
        DecideFlag=false;
        DecideRivalFlag=false;
        NextFlag=false;
        NextRivalFlag=false;

        //カード情報のリセット
        ReceivedCard="";
        SelectedCard="";

        //相手のカードを削除
        ImageVisibleSetting(RivalCard,false);
        ImageVisibleSetting(Card,false);

        //ネクストボタンを削除
        ButtonVisibleSetting(NextButton,false);

        //カウントダウンタイマー
        RoundStartTimerStart();
    }
    /**
     * Shown after the round-start animation; Decide appears disabled and is enabled by the first
     * hand tap.
     */
    public void StateWaitSelectUD(){
        ButtonVisibleSetting(DecideButton,true);
        EnableSetting(DecideButton,false);
        EnableSetting(Hand1,true);
        EnableSetting(Hand2,true);
        EnableSetting(Hand3,true);
        EnableSetting(Hand4,true);
        EnableSetting(Hand5,true);
        Info.setText(getResources().getString(R.string.StringSelectCard));
    }
    /**
     * Runs at the end of the reveal countdown. It sets the rival card to level 2, 3 or 4 for "G",
     * "C" or "P", then compares the letters. "G" against "G" is a draw and sets no flag, so Next
     * leads to another round. A set win or loss marks the next set while Sets is below 4 and ends
     * the game in set 4. Own "C" against the rival's "P" wins the whole game at once, and own "P"
     * against "C" loses it, in any set. Other pairs change no flag.
     */
    public void StateResultShowUD(){
        //相手結果表示
        //今の結果を受け取って、勝ち負けの判定をする（Sets,Rounds)で記録
        if(ReceivedCard.equals("G")){
            RivalCard.setImageLevel(2);
        }else if(ReceivedCard.equals("C")){
            RivalCard.setImageLevel(3);
        }else if(ReceivedCard.equals("P")){
            RivalCard.setImageLevel(4);
        }

        //Selectedのプレイヤーが支配者の場合でも、自分で設定しているイメージ番号が変わってるのでそのまま相互チェックでＯＫ
        //あいこ
        if(ReceivedCard.equals("G")&&SelectedCard.equals("G")){
            SEplay(secardturn);
            Info.setText(getResources().getString(R.string.StringRoundDraw));
        //セット勝ち　Cは奴隷、Pは支配者、Gは剣　(GはCに、PはGに、CはPに勝つ)
        }else if((ReceivedCard.equals("C")&&SelectedCard.equals("G"))||(ReceivedCard.equals("G")&&SelectedCard.equals("P"))){
            SEplay(seroundwin);
            Info.setText(getResources().getString(R.string.StringSetWin));

            WinnerUD(true);
            if(Sets<4){
                NextSetFlag=true;
            }else{
                GameOverFlag=true;
                GameWinFlag=true;
            }
        //セット負け
        }else if((ReceivedCard.equals("P")&&SelectedCard.equals("G"))||(ReceivedCard.equals("G")&&SelectedCard.equals("C"))){
            SEplay(seroundlose);
            Info.setText(getResources().getString(R.string.StringSetLose));

            WinnerUD(false);
            if(Sets<4){
                NextSetFlag=true;
            }else{
                GameOverFlag=true;
                GameWinFlag=false;
            }
        //一発大勝ち
        }else if(ReceivedCard.equals("P")&&SelectedCard.equals("C")){
            SEplay(seroundwin);
            Info.setText(getResources().getString(R.string.StringSetWin));

            WinnerUD(true);
            GameOverFlag=true;
            GameWinFlag=true;
        //一発大負け
        }else if(ReceivedCard.equals("C")&&SelectedCard.equals("P")){
            SEplay(seroundlose);
            Info.setText(getResources().getString(R.string.StringSetLose));

            WinnerUD(false);
            GameOverFlag=true;
            GameWinFlag=false;
        }
        //Sets Round Rival Playerの結果をそれぞれ配列に格納する
        HandStringArrayWrite(Sets,Rounds,ReceivedCard,SelectedCard);

        //セレクトボタンをＯＦＦにし、ネクストボタンを出現させる
        ButtonVisibleSetting(DecideButton,false);
        ButtonVisibleSetting(NextButton,true);
        EnableSetting(NextButton,true);
        // Opens the window in which ReceivedNotify accepts one "4" from the rival.
        AcceptableNext=true;
        //ゲームオーバーの場合は相手のネクスト信号を待たない
        if(GameOverFlag){
            // At game over no "4" is awaited: further ones are refused and the rival counts as
            // ready, so the local Next press goes straight to StateGameOverUD.
            AcceptableNext=false;
            NextRivalFlag=true;
        }

    }

    /**
     * Shows win or lose according to GameWinFlag and reveals End, which leads to the result
     * screen.
     */
    public void StateGameOverUD(){
        if(GameWinFlag){
            SEplay(segamewin);
            Info.setText(getResources().getString(R.string.StringGameWin));
        }else{
            SEplay(segamelose);
            Info.setText(getResources().getString(R.string.StringGameLose));
        }
        //エンドボタンを出現させる
        ButtonVisibleSetting(EndButton,true);
        EnableSetting(EndButton,true);
    }

    //勝者のチェック:
    public void WinnerUD(boolean SetsWin){
        //Winner1 or 2 or 3 or 4の勝敗決定
        if(Sets==1){
            // Writes the role that won set 1 into Winner1, and the blocks below do the same for
            // sets 2 to 4. The label names the role, not the local player, so a non-dealer who
            // loses a set records StringDealer. Sets outside 1 to 4 change no label.
            if(Access.Dealer){
                if(SetsWin){
                    Winner1.setText(getResources().getString(R.string.StringDealer));
                }else{
                    Winner1.setText(getResources().getString(R.string.StringPlayer));
                }
            }else{
                if(SetsWin){
                    Winner1.setText(getResources().getString(R.string.StringPlayer));
                }else{
                    Winner1.setText(getResources().getString(R.string.StringDealer));
                }
            }
        }
        if(Sets==2){
            if(Access.Dealer){
                if(SetsWin){
                    Winner2.setText(getResources().getString(R.string.StringDealer));
                }else{
                    Winner2.setText(getResources().getString(R.string.StringPlayer));
                }
            }else{
                if(SetsWin){
                    Winner2.setText(getResources().getString(R.string.StringPlayer));
                }else{
                    Winner2.setText(getResources().getString(R.string.StringDealer));
                }
            }
        }
        if(Sets==3){
            if(Access.Dealer){
                if(SetsWin){
                    Winner3.setText(getResources().getString(R.string.StringDealer));
                }else{
                    Winner3.setText(getResources().getString(R.string.StringPlayer));
                }
            }else{
                if(SetsWin){
                    Winner3.setText(getResources().getString(R.string.StringPlayer));
                }else{
                    Winner3.setText(getResources().getString(R.string.StringDealer));
                }
            }
        }
        if(Sets==4){
            if(Access.Dealer){
                if(SetsWin){
                    Winner4.setText(getResources().getString(R.string.StringDealer));
                }else{
                    Winner4.setText(getResources().getString(R.string.StringPlayer));
                }
            }else{
                if(SetsWin){
                    Winner4.setText(getResources().getString(R.string.StringPlayer));
                }else{
                    Winner4.setText(getResources().getString(R.string.StringDealer));
                }
            }
        }
    }

    /**
     * Always stops the connection and the timeout. The disconnect message and Back button appear
     * only when the player did not leave by Back and the game is not over, as when the rival sends
     * "3" mid-game.
     */
    public void StateDisconnectUD() {
        //切断の後処理
        DisconnectManage();

        if(!BackFlag && !GameOverFlag){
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
    //切断管理
    public void DisconnectManage(){
        // Stops the Bluetooth link and the timeout timer; it runs on every disconnect path and
        // when the timeout fires.
        playerSetting.stop();
        TimeOutTimerStop();
    }
    //ラウンドスタートタイマースタート
    public void RoundStartTimerStart() {
        // The null check makes a repeated start do nothing while the animation runs. The tick at 0
        // ms shows the first frame, and frame 4 arrives at 2000 ms, when StateWaitSelectUD opens
        // the hands.
        if(RoundStartTimer==null){
            AnimeFrames=0;
            SEplay(seroundstart);
            RoundStartTimer=new Timer();
            roundStartTimerTask = new RoundStartTimerTask();
            RoundStartTimer.schedule(roundStartTimerTask,0,500);
        }
    }
    //ラウンドスタートタイマーストップ
    public void RoundStartTimerStop() {
        if(RoundStartTimer!=null){
            RoundStartTimer.cancel();RoundStartTimer=null;
        }
    }
    //カウントダウンスタートタイマー
    public void CountDownTimerStart() {
        // Frames tick every 500 ms from 0. The rival-selected text blinks twice, then "3", "2" and
        // "1" show at 2000, 3000 and 4000 ms, and the reveal comes at frame 10, 5000 ms after the
        // start.
        if(CountDownTimer==null) {
            AnimeFrames=0;
            SEplay(sewselect);
            CountDownTimer = new Timer();
            countDownTimerTask = new CountDownTimerTask();
            CountDownTimer.schedule(countDownTimerTask, 0, 500);
        }
    }
    //カウントダウンストップタイマー
    public void CountDownTimerStop() {
        if(CountDownTimer!=null){
            CountDownTimer.cancel();
            CountDownTimer=null;
        }
    }

    //タイムアウトタイマースタート
    public void TimeOutTimerStart() {
        // Ticks every 1000 ms starting at 0, so frame 60 arrives 60 seconds after the start and
        // ends the wait.
        if(TimeOutTimer==null){
            TimeOutFrames=0;
            TimeOutTimer=new Timer();
            timeOutTimerTask = new TimeOutTimerTask();
            TimeOutTimer.schedule(timeOutTimerTask,0,1000);
        }
    }
    //タイムアウトタイマーストップ
    public void TimeOutTimerStop() {
        // Setting the field to null lets TimeOutTimerStart create a new timer later.
        if(TimeOutTimer!=null){
            TimeOutTimer.cancel();TimeOutTimer=null;
        }
    }
    //タイムアウトタイマー用タスク
    public class TimeOutTimerTask extends TimerTask {

        @Override
        public void run() {
            // java.util.Timer calls run() on its own thread, so the work is posted to the
            // main-thread Handler before any view is touched.
            TimeOutHandler.post(new Runnable() {
                public void run() {
                    //毎秒ごとにカウント

                    if(TimeOutFrames==60){
                        //60カウントたったので、待機を終了する。
                        SEplay(seenter);
                        Info.setText(getResources().getString(R.string.StringTimeOut));
                        EnableSetting(BackButton,true);
                        ButtonVisibleSetting(BackButton,true);
                        // DisconnectManage cancels this timer, so no later tick reaches the
                        // timeout branch again.
                        DisconnectManage();
                    }
                    TimeOutFrames++;
                }
            });
        }
    }
    //カード公開時のカウントダウン用タスク
    public class CountDownTimerTask extends TimerTask {

        @Override
        public void run() {
            CountDownHandler.post(new Runnable() {
                public void run() {
                    //カウントダウンSEテストの時などはここを書き換え
                    switch(AnimeFrames){
                        case 0:
                            Info.setText(getResources().getString(R.string.StringRivalSelectedCard));
                            break;
                        case 1:
                            Info.setText("");
                            break;
                        case 2:
                            Info.setText(getResources().getString(R.string.StringRivalSelectedCard));
                            break;
                        case 3:
                            Info.setText("");
                            break;
                        case 4:
                            SEplay(secountdown);
                            Info.setText(getResources().getString(R.string.StringTurnOver)+"3");
                            break;
                        case 6:
                            SEplay(secountdown);
                            Info.setText(getResources().getString(R.string.StringTurnOver)+"2");
                            break;
                        case 8:
                            SEplay(secountdown);
                            Info.setText(getResources().getString(R.string.StringTurnOver)+"1");
                            break;
                        case 10:
                            // Stops the timer before showing the result so no more frames are
                            // scheduled; the case then falls through to default, which does
                            // nothing.
                            CountDownTimerStop();StateResultShowUD();
                        default:
                            break;
                    }
                    AnimeFrames++;
                }
            });
        }
    }
    //ラウンド開始時のカウントダウン用タスク
    public class RoundStartTimerTask extends TimerTask {

        @Override
        public void run() {
            RoundStartHandler.post(new Runnable() {
                public void run() {
                    // Frames 0 and 2 show the set and round and frames 1 and 3 clear them, so the
                    // text blinks twice over two seconds before selection opens at frame 4.
                    switch(AnimeFrames){
                        case 0:
                            Info.setText("Set "+Sets+" , Round "+Rounds+getResources().getString(R.string.StringGameStart));
                            break;
                        case 1:
                            Info.setText("");
                            break;
                        case 2:
                            Info.setText("Set "+Sets+" , Round "+Rounds+getResources().getString(R.string.StringGameStart));
                            break;
                        case 3:
                            Info.setText("");
                            break;
                        case 4:
                            // Stops, then moves on, as the countdown does; the next timer start
                            // resets AnimeFrames again.
                            RoundStartTimerStop();StateWaitSelectUD();
                        default:
                            break;
                    }
                    AnimeFrames++;
                }
            });
        }
    }

    /**
     * Requests a new interstitial only when none is loaded, so an ad already waiting is kept.
     */
    private void LoadNewInterstitial() {
        if (!interstitialAd.isLoaded()) {

            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");

            //新規広告を取得する　インタースティシャルver
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .tagForChildDirectedTreatment(true)
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * With no loaded ad the result screen opens at once instead of waiting.
     */
    private void ShowInterstitial(){
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            MoveView();
        }
    }

    /**
     * finish() removes this game screen, so Back from the result screen does not return to the
     * finished match.
     */
    private void MoveView(){
        Intent intent = new Intent(this, ResultProgram.class);
        startActivity(intent);
        finish();
    }

    private void MoveIncludeInterstitial(){
        // Math.random() is in [0, 1), so n is an integer from 0 to 9; for example, 0.15 gives n =
        // 1, which shows an ad after a win but not after a loss.
        int n = (int)(Math.random() * 10);
        boolean Interstitialflag;
        if(GameWinFlag){
            Interstitialflag=(n < 2);
        }else{
            Interstitialflag=(n == 0);
        }

        if(Interstitialflag){
            ShowInterstitial();
        }else{
            MoveView();
        }
    }
}
