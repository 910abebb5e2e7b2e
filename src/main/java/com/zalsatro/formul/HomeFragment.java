/*
 * Shows one formula image and switches the menu to non-favourites mode. On creation it displays
 * the first name in ResideMenuItem.downloadList2, then the last clicked side-menu item if there is
 * one. It shows the star item, retitles the favourites item, clears ResideMenuItem.fav and sets
 * MainActivity.homeShown. setImage is static so the side menu can call it directly, and it works
 * through the static formulimage.
 */
package com.zalsatro.formul;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class HomeFragment extends Fragment {

    private View parentView;

    private ResideMenu resideMenu;

    /**
     * Static so that setImage can reach the view of the current instance; it stays null until a
     * view has been created.
     */
    static ImageView formulimage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.home, container, false);


        formulimage = parentView.findViewById(R.id.viewformul);
        // While the name list is still empty, before any data has arrived, the view is left blank.
        if (ResideMenuItem.downloadList2.size() > 0) {

            formulimage.setImageBitmap(BitmapFactory.decodeFile("/sdcard/.MatematikFormulleri/" + ResideMenuItem.downloadList2.get(0) + ".png"));

        }

        if (MainActivity.menu != null) {
            MenuItem item = MainActivity.menu.findItem(R.id.favori);
            item.setVisible(true);

            MenuItem favsItem = MainActivity.menu.findItem(R.id.favs);
            favsItem.setTitle("Favoriler");

        }

        ResideMenuItem.fav = false;
        MainActivity.homeShown = true;

        // Restores the formula last clicked in the side menu, replacing the default first image.
        if (ResideMenuItem.clickeditemname != null) {


            setImage();

        }


        return parentView;

    }

    /**
     * Does nothing while clicklock is set, so a locked item leaves the current image and star
     * state as they are. Otherwise it re-enables the star and loads the clicked name's PNG. The
     * null checks let it be called before any menu or view exists.
     */
    public static void setImage() {
        if (!ResideMenuItem.clicklock) {
            if (MainActivity.menu != null) {


                MainActivity.menu.findItem(R.id.favori).setEnabled(true);
            }


            if (ResideMenuItem.clickeditemname != null) {

                if (formulimage != null) {

                    // Clears any color filter on the view before the new bitmap is shown.
                    formulimage.setColorFilter(Color.TRANSPARENT);
                    formulimage.setImageBitmap(BitmapFactory.decodeFile("/sdcard/.MatematikFormulleri/" + ResideMenuItem.clickeditemname + ".png"));


                }


            }

        }

    }

}
