/*
 * Shows the saved favourites as a spinner over MainActivity.imagename, with an image view for the
 * selected name's PNG from the download folder and a delete button. onCreateView hides the star
 * menu item and sets the shared flags ResideMenuItem.fav and MainActivity.homeShown. It fills the
 * spinner and then picks the first image: the item clicked in the side menu when
 * ResideMenuItem.frommenu is set and that item is a favourite, otherwise the first favourite. The
 * touch flag separates picks the user makes from the spinner's own initial selection. Delete finds
 * the favs row by name, removes it through MainActivity.delData, reloads the data and rebuilds the
 * spinner.
 */
package com.zalsatro.formul;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

public class FavFragment extends Fragment {

    private View parentView;
    Spinner spinner;
    /**
     * Static and reassigned on every onCreateView; fillSpinner writes to it, so it must be set
     * before fillSpinner runs.
     */
    static ImageView favimages;
    ImageView del;
    long selectedId;
    String selectedName;
    /**
     * Becomes true on the first touch of the spinner; until then, selection events are treated as
     * the spinner's automatic ones.
     */
    boolean touch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.favfragment, container, false);

        favimages = parentView.findViewById(R.id.imagefav);
        del = parentView.findViewById(R.id.delete);

        if(MainActivity.menu!=null){
            MenuItem starItem = MainActivity.menu.findItem(R.id.favori);
            starItem.setVisible(false);
            MenuItem favsItem = MainActivity.menu.findItem(R.id.favs);
            favsItem.setTitle("Formuller");
        }
        // Reset so each new view ignores selections until the user touches the spinner again.
        touch = false;
        ResideMenuItem.fav = true;
        MainActivity.homeShown = false;
        spinner = parentView.findViewById(R.id.spinner);

        fillSpinner();
        // When the fragment was not opened from a side-menu click, the first favourite is shown.
        if (MainActivity.imagename.size()>0 && !ResideMenuItem.frommenu && !touch) {
            favimages.setImageBitmap(BitmapFactory.decodeFile("/sdcard/.MatematikFormulleri/" + MainActivity.imagename.get(0) + ".png"));
        }

            if (ResideMenuItem.frommenu) {
                // Example: imagename [a, b] with clicked name b selects index 1 and shows b.png; a
                // clicked name that is not a favourite falls through to the next check and shows
                // a.png.
                if (MainActivity.imagename.contains(ResideMenuItem.clickeditemname)) {
                    spinner.setSelection(MainActivity.imagename.indexOf(ResideMenuItem.clickeditemname));
                    favimages.setImageBitmap(BitmapFactory.decodeFile("/sdcard/.MatematikFormulleri/" + ResideMenuItem.clickeditemname + ".png"));
                }
                if (!MainActivity.imagename.contains(ResideMenuItem.clickeditemname) && MainActivity.imagename.size()>0 && !touch) {
                    favimages.setImageBitmap(BitmapFactory.decodeFile("/sdcard/.MatematikFormulleri/" + MainActivity.imagename.get(0) + ".png"));
                }

            }
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no favourites the button does nothing, since there is no row to look up.
                if (MainActivity.imagename.size() > 0) {
                    SQLiteDatabase mydatabase = MainActivity.databasefav.getReadableDatabase();
                    Cursor c = mydatabase.rawQuery("select * from favs where fav=?", new String[]{String.valueOf(selectedName)});
                    // Before any touch, the spinner's selectedName may not be the item shown from
                    // the side menu, so the lookup switches to the clicked name that is on screen.
                    if (touch == false && ResideMenuItem.frommenu && MainActivity.imagename.contains(ResideMenuItem.clickeditemname)) {
                        c.close();
                        c = mydatabase.rawQuery("select * from favs where fav=?", new String[]{ResideMenuItem.clickeditemname});
                    }
                    if (c != null) {
                        c.moveToFirst();
                    }
                    // Column 0 is the id column of favs, and it is passed to delData for the first
                    // matching row.
                    MainActivity.delData(c.getLong(0));
                    c.close();
                    // The cursor from checkfavs is handed to showData, and then fillSpinner
                    // rebuilds the adapter over the updated imagename list.
                    Cursor tocur = MainActivity.checkfavs();
                    MainActivity main = new MainActivity();
                    main.showData(tocur);
                    fillSpinner();


                }


            }
        });

        return parentView;

    }


    /**
     * Builds a new adapter over MainActivity.imagename and attaches the touch and selection
     * listeners before calling setAdapter. Because of that order, the selection made for the new
     * adapter already reaches onItemSelected, which records selectedName even when touch is false.
     */
    public void fillSpinner() {


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, MainActivity.imagename) {


            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;

                // Dropdown rows get black text; the collapsed spinner keeps the default item
                // style.
                tv.setTextColor(Color.BLACK);
                return view;

            }

        };


        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // An empty favourites list shows the placeholder drawable instead of keeping the last
        // image.
        if (MainActivity.imagename.size() < 1) {

            favimages.setImageResource(R.drawable.empty);

        }
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                touch = true;

                // Returning false leaves the event unconsumed, so the spinner still opens its
                // dropdown.
                return false;
            }
        });


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                String item = parent.getItemAtPosition(position).toString();
                // Updated on every selection, automatic or touched, so delete targets the name in
                // the spinner.
                selectedName = item;
                // Only a touched selection replaces the image, so the automatic first selection
                // cannot override the item chosen in onCreateView.
                if (touch) {
                    selectedId = id;
                    // Clearing frommenu makes a later onCreateView fall back to the first
                    // favourite instead of the earlier menu click.
                    ResideMenuItem.frommenu = false;
                    favimages.setImageBitmap(BitmapFactory.decodeFile("/sdcard/.MatematikFormulleri/" + selectedName + ".png"));

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });
        spinner.setAdapter(dataAdapter);


    }


}
