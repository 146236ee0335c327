/*
 * Lets the user type a name of up to ten letters and digits on an on-screen keyboard, then saves
 * it. The draft lives in TempName: onResume reloads it from Access.Name, key and numkey append to
 * it, backspace trims it, and OK copies it back to Access and persists it under "Name" before
 * closing. CapitalFlag decides whether the letter keys add the uppercase or lowercase form. The
 * switch key flips that flag and relabels the 26 letter buttons to match. The background follows
 * Access.Dealer, and finish is overridden so the screen closes without a transition animation.
 */
package com.evveria.mentaljanken;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingNameProgram extends basic {

    Button Abutton,Bbutton,Cbutton,Dbutton,Ebutton,Fbutton,Gbutton,Hbutton,
    Ibutton,Jbutton,Kbutton,Lbutton,Mbutton,Nbutton,Obutton,Pbutton,Qbutton,
    Rbutton,Sbutton,Tbutton,Ubutton,Vbutton,Wbutton,Xbutton,Ybutton,Zbutton,
    Onebutton,Twobutton,Threebutton,Fourbutton,Fivebutton,Sixbutton,Sevenbutton,
    Eightbutton, Ninebutton,Zerobutton;

    ImageButton BackSpacebutton,Switchbutton,OKButton;
    TextView NameText;
    /**
     * This is the working copy of the name. It only reaches Access.Name when OK is pressed, and
     * onResume overwrites it, so any edits are lost if the screen is left and resumed before OK.
     */
    String TempName = "";
    /**
     * The root layout is kept so that onResume can change its background.
     */
    LinearLayout linearLayout;

    //true: 大文字
    //false: 小文字
    boolean CapitalFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingnameview);

        // Access must be set here because onResume, which runs after onCreate, reads Name and
        // Dealer from it.
        Access = (AppDelegate) this.getApplication();
        linearLayout = findViewById(R.id.settingnameroot);
        OKButton = findViewById(R.id.ButtonOK);
        NameText = findViewById(R.id.TextName);
        Abutton = findViewById(R.id.ButtonA);
        Bbutton = findViewById(R.id.ButtonB);
        Cbutton = findViewById(R.id.ButtonC);
        Dbutton = findViewById(R.id.ButtonD);
        Ebutton = findViewById(R.id.ButtonE);
        Fbutton = findViewById(R.id.ButtonF);
        Gbutton = findViewById(R.id.ButtonG);
        Hbutton = findViewById(R.id.ButtonH);
        Ibutton = findViewById(R.id.ButtonI);
        Jbutton = findViewById(R.id.ButtonJ);
        Kbutton = findViewById(R.id.ButtonK);
        Lbutton = findViewById(R.id.ButtonL);
        Mbutton = findViewById(R.id.ButtonM);
        Nbutton = findViewById(R.id.ButtonN);
        Obutton = findViewById(R.id.ButtonO);
        Pbutton = findViewById(R.id.ButtonP);
        Qbutton = findViewById(R.id.ButtonQ);
        Rbutton = findViewById(R.id.ButtonR);
        Sbutton = findViewById(R.id.ButtonS);
        Tbutton = findViewById(R.id.ButtonT);
        Ubutton = findViewById(R.id.ButtonU);
        Vbutton = findViewById(R.id.ButtonV);
        Wbutton = findViewById(R.id.ButtonW);
        Xbutton = findViewById(R.id.ButtonX);
        Ybutton = findViewById(R.id.ButtonY);
        Zbutton = findViewById(R.id.ButtonZ);
        Onebutton = findViewById(R.id.Button1);
        Twobutton = findViewById(R.id.Button2);
        Threebutton = findViewById(R.id.Button3);
        Fourbutton = findViewById(R.id.Button4);
        Fivebutton = findViewById(R.id.Button5);
        Sixbutton = findViewById(R.id.Button6);
        Sevenbutton = findViewById(R.id.Button7);
        Eightbutton = findViewById(R.id.Button8);
        Ninebutton = findViewById(R.id.Button9);
        Zerobutton = findViewById(R.id.Button0);
        Switchbutton = findViewById(R.id.ButtonSwitch);
        BackSpacebutton = findViewById(R.id.ButtonBackSpace);

        // The load IDs semenu and sedealer belong to this pool and stop being valid once onDestroy
        // releases it.
        soundPool = SPSetting(2);
        semenu = soundPool.load(this,R.raw.semenu,1);
        sedealer = soundPool.load(this,R.raw.sedealer,1);

    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloading on every resume discards unsaved typing and brings the display back in line
        // with the stored name. Access.Name must be non-null, because the key handlers call
        // TempName.length().
        TempName = Access.Name;
        NameText.setText(Access.Name);

        // The background is chosen on each resume, so a change to Access.Dealer made elsewhere
        // shows up the next time this screen comes back.
        if(Access.Dealer){
            linearLayout.setBackgroundResource(R.drawable.bgpblue);
        }else{
            linearLayout.setBackgroundResource(R.drawable.bgpgreen);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        cleanupView(findViewById(R.id.settingnameroot));
        System.gc();
        soundPool.release();
    }

    @Override
    public void finish(){
        super.finish();
        // Passing 0 for both the enter and exit animations makes closing instant. Because finish
        // itself is overridden, the OK path gets this behaviour too.
        overridePendingTransition(0,0);
    }

    public void Click(View v){
        // Letters go through key with both forms, so the current CapitalFlag picks the case.
        // Digits go through numkey, which has no case. Both methods enforce the ten-character
        // limit.
        switch(v.getId()){
            case R.id.ButtonA:
                key("A","a");
                break;
            case R.id.ButtonB:
                key("B","b");
                break;
            case R.id.ButtonC:
                key("C","c");
                break;
            case R.id.ButtonD:
                key("D","d");
                break;
            case R.id.ButtonE:
                key("E","e");
                break;
            case R.id.ButtonF:
                key("F","f");
                break;
            case R.id.ButtonG:
                key("G","g");
                break;
            case R.id.ButtonH:
                key("H","h");
                break;
            case R.id.ButtonI:
                key("I","i");
                break;
            case R.id.ButtonJ:
                key("J","j");
                break;
            case R.id.ButtonK:
                key("K","k");
                break;
            case R.id.ButtonL:
                key("L","l");
                break;
            case R.id.ButtonM:
                key("M","m");
                break;
            case R.id.ButtonN:
                key("N","n");
                break;
            case R.id.ButtonO:
                key("O","o");
                break;
            case R.id.ButtonP:
                key("P","p");
                break;
            case R.id.ButtonQ:
                key("Q","q");
                break;
            case R.id.ButtonR:
                key("R","r");
                break;
            case R.id.ButtonS:
                key("S","s");
                break;
            case R.id.ButtonT:
                key("T","t");
                break;
            case R.id.ButtonU:
                key("U","u");
                break;
            case R.id.ButtonV:
                key("V","v");
                break;
            case R.id.ButtonW:
                key("W","w");
                break;
            case R.id.ButtonX:
                key("X","x");
                break;
            case R.id.ButtonY:
                key("Y","y");
                break;
            case R.id.ButtonZ:
                key("Z","z");
                break;
            case R.id.Button1:
                numkey("1");
                break;
            case R.id.Button2:
                numkey("2");
                break;
            case R.id.Button3:
                numkey("3");
                break;
            case R.id.Button4:
                numkey("4");
                break;
            case R.id.Button5:
                numkey("5");
                break;
            case R.id.Button6:
                numkey("6");
                break;
            case R.id.Button7:
                numkey("7");
                break;
            case R.id.Button8:
                numkey("8");
                break;
            case R.id.Button9:
                numkey("9");
                break;
            case R.id.Button0:
                numkey("0");
                break;
            case R.id.ButtonBackSpace:
                // Backspace does nothing on an empty name. Otherwise it drops the last character,
                // so "ABC" becomes "AB", and refreshes the display.
                if(TempName.length() > 0){
                    TempName = TempName.substring(0,TempName.length() - 1);
                    NameText.setText(TempName);
                }
                break;
            case R.id.ButtonSwitch:
                // The flag and the button labels change in the same branch, so after each press
                // the labels show the case that key will append. Pressing switch twice returns to
                // uppercase.
                if(CapitalFlag){
                    //小文字
                    CapitalFlag = false;
                    Abutton.setText("a");
                    Bbutton.setText("b");
                    Cbutton.setText("c");
                    Dbutton.setText("d");
                    Ebutton.setText("e");
                    Fbutton.setText("f");
                    Gbutton.setText("g");
                    Hbutton.setText("h");
                    Ibutton.setText("i");
                    Jbutton.setText("j");
                    Kbutton.setText("k");
                    Lbutton.setText("l");
                    Mbutton.setText("m");
                    Nbutton.setText("n");
                    Obutton.setText("o");
                    Pbutton.setText("p");
                    Qbutton.setText("q");
                    Rbutton.setText("r");
                    Sbutton.setText("s");
                    Tbutton.setText("t");
                    Ubutton.setText("u");
                    Vbutton.setText("v");
                    Wbutton.setText("w");
                    Xbutton.setText("x");
                    Ybutton.setText("y");
                    Zbutton.setText("z");
                }else{
                    //大文字
                    CapitalFlag = true;
                    Abutton.setText("A");
                    Bbutton.setText("B");
                    Cbutton.setText("C");
                    Dbutton.setText("D");
                    Ebutton.setText("E");
                    Fbutton.setText("F");
                    Gbutton.setText("G");
                    Hbutton.setText("H");
                    Ibutton.setText("I");
                    Jbutton.setText("J");
                    Kbutton.setText("K");
                    Lbutton.setText("L");
                    Mbutton.setText("M");
                    Nbutton.setText("N");
                    Obutton.setText("O");
                    Pbutton.setText("P");
                    Qbutton.setText("Q");
                    Rbutton.setText("R");
                    Sbutton.setText("S");
                    Tbutton.setText("T");
                    Ubutton.setText("U");
                    Vbutton.setText("V");
                    Wbutton.setText("W");
                    Xbutton.setText("X");
                    Ybutton.setText("Y");
                    Zbutton.setText("Z");
                }
                break;
            case R.id.ButtonOK:
                // An empty draft is accepted here and saved as an empty name, after which finish
                // closes the screen without animation.
                Access.Name = TempName;
                Save(this,"Name",Access.Name);
                SettingNameProgram.this.finish();
                break;
        }
    }

    private void key(String AorB,String ab){
        // The limit is checked before the append, so the name stops at exactly ten characters. At
        // length 9 one more character is added; at length 10 further presses are ignored and the
        // display is not refreshed.
        if(TempName.length() < 10){
            // For example, key("Q","q") adds "Q" while CapitalFlag is true and "q" after the
            // switch key has set it to false.
            if(CapitalFlag){
                TempName = TempName + AorB;
            }else{
                TempName = TempName + ab;
            }
            NameText.setText(TempName);
        }
    }

    private void numkey(String num){
        // This applies the same ten-character cap as key. Digits are appended unchanged whatever
        // the value of CapitalFlag.
        if(TempName.length() < 10){
            TempName = TempName + num;
            NameText.setText(TempName);
        }
    }
}
