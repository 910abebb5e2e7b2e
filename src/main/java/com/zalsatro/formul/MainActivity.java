/*
 * Hosts the app's single screen: a drawer side menu with the formula catalogue and favourites, and
 * a container that swaps between a home fragment and a favourites fragment. onCreate builds the
 * favourites database helper, gets the database entry point, adds the menu content to the drawer,
 * loads stored favourites and shows the home fragment. Favourite names are stored in the SQLite
 * table favs and mirrored into the static imagename list. showData refills that list and layouts
 * copies it into the side menu. Most state is static, so fragments and other classes reach it
 * without holding this activity.
 */
package com.zalsatro.formul;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    public static Menu menu;
    public static ArrayList<String> imagename = new ArrayList<String>();
    public static Databasefav databasefav;
    public static FirebaseDatabase db;
    public static ResideMenu resideMenu;
    public static boolean homeShown = true;
    static ResideMenuItem resideMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        databasefav = new Databasefav(this);
        db = FirebaseDatabase.getInstance();
        resideMenu = findViewById(R.id.residemenu);
        resideMenuItem = new ResideMenuItem(this);
        // The drawer width is 280 dp converted to pixels, so at density 2.0 it is 560 px; Gravity
        // START puts it on the side that openMenu and closeMenu open and close.
        resideMenu.addView(resideMenuItem, new DrawerLayout.LayoutParams(
                (int) (280 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        // resideMenuItem must already exist here, because showData ends in layouts, which
        // dereferences it.
        showData(checkfavs());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showFragment(new HomeFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept static so fragments and tests can find menu items; it stays null until the options
        // menu has been created.
        MainActivity.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                resideMenu.openMenu();
                return true;
            case R.id.favori:
                // The name is added only when imagename does not hold it yet, so a second tap
                // inserts nothing; the star icon is set in either case.
                if (!imagename.contains(ResideMenuItem.clickeditemname)) {
                    ContentValues values = new ContentValues();
                    values.put("fav", ResideMenuItem.clickeditemname);
                    databasefav.getWritableDatabase().insert("favs", null, values);
                    // Rereads the whole table, so imagename and the side menu match the stored
                    // rows rather than being patched by hand.
                    showData(checkfavs());
                }
                item.setIcon(R.drawable.starfav);
                return true;
            case R.id.favs:
                // Acts as a toggle: it shows favourites while the home screen is up and home
                // otherwise.
                showFragment(homeShown ? new FavFragment() : new HomeFragment());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // the side menu was closed by a click: a favourite opens on the favourites screen, a formula on the home screen
    void showScreen() {
        if (ResideMenuItem.fav) {
            showFragment(new FavFragment());
        } else if (!homeShown) {
            showFragment(new HomeFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment the container held before adding the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public static void delData(long id) {
        // Matches on the id column; an id with no row deletes nothing.
        databasefav.getWritableDatabase().delete("favs", "id=?", new String[]{String.valueOf(id)});
    }

    public static Cursor checkfavs() {
        // The caller owns the returned cursor and must close it, as showData does.
        return databasefav.getReadableDatabase().rawQuery("select * from favs", null);
    }

    // runs on a new MainActivity() too (FavFragment): static state only
    public void showData(Cursor cursor) {
        imagename.clear();
        while (cursor.moveToNext()) {
            // The name is taken from column index 1 of select *, so the position of the name
            // column in favs matters.
            imagename.add(cursor.getString(1));
        }
        cursor.close();
        layouts();
    }

    // the side menu shows the catalogue and the favourites as they are now
    public static void layouts() {
        // The favourites list is copied only when it exists; the adapter is notified in both
        // cases.
        if (resideMenuItem.favouriteNames != null) {
            resideMenuItem.favouriteNames.clear();
            resideMenuItem.favouriteNames.addAll(imagename);
        }
        resideMenuItem.listAdapter.notifyDataSetChanged();
    }
}
