/*
 * Serves as the base activity the game screens extend, holding the application reference, one
 * SoundPool with its sample IDs, and shared helpers. It stores strings in a private preferences
 * file and switches screens by finishing the current one. It also toggles button and image state,
 * resets and fills two hand tables on the application object, and builds a sound pool to suit the
 * running Android version. Subclasses must set Access and soundPool before calling the hand or
 * sound helpers, as VSCPUSettingProgram does in onCreate.
 */
package com.evveria.mentaljanken;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

public class basic extends Activity {
    //変数
    AppDelegate Access;

    //サウンド
    SoundPool soundPool;
    /**
     * These hold sample IDs from soundPool.load. A subclass fills only the ones it plays, and the
     * rest stay 0.
     */
    int semenu;
    int sewselect;
    int seaction;
    int secardselect;
    int seenter;
    int secountdown;
    int seroundstart;
    int secardturn;
    int seroundwin;
    int seroundlose;
    int segamewin;
    int segamelose;
    int sedealer;

    //セーブ
    public void Save(Context context, String key, String value) {
        // All keys share one private preferences file named SaveData, and commit writes
        // synchronously before it returns.
        SharedPreferences pref = context.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String Load(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
        // A key that was never saved reads back as the empty string, not null.
        return pref.getString(key, "");
    }

    public void ViewChangeCommon(Class ViewClass) {
        Intent intent = new Intent(this, ViewClass);
        startActivity(intent);
        // Finishing the current activity keeps it off the back stack, so each screen change
        // replaces the screen instead of stacking it.
        finish();
    }

    //共通
    public void EnableSetting(ImageButton button, boolean Enable) {
        if (Enable) {
            button.setEnabled(true);
            button.setAlpha(1.0f);
        }else {
            button.setEnabled(false);
            // A disabled button is also drawn at half opacity.
            button.setAlpha(0.5f);
        }
    }

    public void ImageVisibleSetting(ImageView imageview, boolean Visible) {
        if (Visible) {
            imageview.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE keeps the view's layout space, so hiding it does not shift neighbouring
            // views.
            imageview.setVisibility(View.INVISIBLE);
        }
    }

    public void ButtonVisibleSetting(ImageButton button, boolean Visible) {
        if (Visible) {
            button.setVisibility(View.VISIBLE);
        }else {
            // As with images, the hidden button keeps its space in the layout.
            button.setVisibility(View.INVISIBLE);
        }
    }

    public void HandStringArrayInit() {
        // Both tables get "N" at indices 0 to 3 by 0 to 4. These are the same cells
        // HandStringArrayWrite reaches with Set 1 to 4 and Round 1 to 5.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 5; j++) {
                Access.RivalHandStringArray[i][j] = "N";
                Access.YouHandStringArray[i][j] = "N";
            }
        }
    }

    public void HandStringArrayWrite(int Set, int Round, String RivalHand, String YouHand) {
        // Set and Round are 1-based, so set 1, round 1 writes [0][0]. Passing 0 for either one
        // throws.
        Access.RivalHandStringArray[Set - 1][Round - 1] = RivalHand;
        Access.YouHandStringArray[Set - 1][Round - 1] = YouHand;
    }

    public SoundPool SPSetting(int soundmax) {
        // Before Lollipop the constructor with the music stream type is used, and from Lollipop on
        // the builder tags playback as game audio. In both cases soundmax caps how many samples
        // can play at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new SoundPool(soundmax, AudioManager.STREAM_MUSIC, 0);
        } else {
            SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
            soundPoolBuilder.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .build()
            );
            soundPoolBuilder.setMaxStreams(soundmax);
            return soundPoolBuilder.build();
        }
    }

    public void SEplay(int selement) {
        // Plays at full volume on both channels with priority 0, no loop and normal rate.
        soundPool.play(selement, 1F, 1F, 0, 0, 1F);
    }

    public static final void cleanupView(View view) {
        // ImageButton is tested first, but both branches clear the image the same way because
        // ImageButton is an ImageView.
        if (view instanceof ImageButton) {
            ImageButton imageView = (ImageButton) view;
            imageView.setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
        }

        view.setBackgroundDrawable(null);

        // Children are cleaned depth first, so the whole subtree under the starting view loses its
        // images and backgrounds.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int size = viewGroup.getChildCount();

            for (int i = 0; i < size; i++) {
                cleanupView(viewGroup.getChildAt(i));
            }
        }
    }
}
