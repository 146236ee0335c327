package com.evveria.mentaljanken;

import android.app.Application;

/**
 * State shared by every screen: own and rival names, the role, the two-player channel and both
 * hands of the last game, [set - 1][round - 1].
 */
public class AppDelegate extends Application {
    public String Name = "";
    public String RivalName = "";
    public boolean Dealer = false;
    public int Channel = 1;
    public String[][] RivalHandStringArray = new String[4][5];
    public String[][] YouHandStringArray = new String[4][5];
}
