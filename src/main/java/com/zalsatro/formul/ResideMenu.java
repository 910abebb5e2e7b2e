package com.zalsatro.formul;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class ResideMenu extends DrawerLayout {

    public ResideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openMenu() {
        openDrawer(GravityCompat.START);
    }

    // called after a click in the menu: closes it and shows the screen the click asks for
    public void closeMenu() {
        closeDrawer(GravityCompat.START);
        ((MainActivity) getContext()).showScreen();
    }
}
