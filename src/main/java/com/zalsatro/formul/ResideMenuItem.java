/*
 * Builds the side menu's expandable list from the top-level keys of the Firebase Realtime
 * Database, with a favourites group from MainActivity.imagename placed first. Each data change
 * rebuilds the headers, the children and three name lists, and it syncs preference keys from each
 * entry's fee value. It then starts a background task that fetches missing PNGs over FTP into the
 * download folder, and calls MainActivity.layouts. Child clicks set the static clickeditemname,
 * fav, frommenu and clicklock that both fragments read. A name stored as a preference key is
 * blocked behind a dialog unless an "appbilling" key exists.
 */
package com.zalsatro.formul;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class ResideMenuItem extends LinearLayout {

    /**
     * Last clicked child name; both fragments use it to choose which PNG to load.
     */
    public static String clickeditemname = null;
    public static boolean fav = true;
    /**
     * Set only by clicks in group 0, the favourites group; FavFragment then selects that item.
     */
    public static boolean frommenu = false;
    /**
     * Set after a click on a locked name; HomeFragment.setImage then leaves the view unchanged.
     */
    public static boolean clicklock = false;
    /**
     * Governs both showing the dialog in the constructor and dismissing it at the end of the
     * background task.
     */
    public static boolean showLoadingDialog = true;
    ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    List<String> favouriteNames;
    boolean login;
    String server = "ftp.0fees.us";
    int port = 21;
    String user = "YOUR_FTP_USER";
    String pass = "YOUR_FTP_PASSWORD";
    FTPClient ftpClient = null;
    /**
     * The fragments build the same literal path when they load images.
     */
    final String root = "/sdcard/.MatematikFormulleri";
    /**
     * Static lists refilled with every formula name on each data change; HomeFragment shows the
     * first entry of downloadList2.
     */
    public static ArrayList<String> downloadList2 = new ArrayList<>();
    public static ArrayList<String> downloadList3 = new ArrayList<>();
    Context c;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    public ArrayList<String> downloadList = new ArrayList<String>();
    ProgressDialog loadingDialog;
    AlertDialog dialog;

    public ResideMenuItem(Context context) {
        super(context);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        c = context;
        // Not cancelable, so it stays up until the download task finishes.
        loadingDialog = new ProgressDialog(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("Formüller yükleniyor, biraz bekleyin ... ");
        if(showLoadingDialog){
        loadingDialog.show();}

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        // prepare the list of data
        prepareListData();
        initViews(context);
    }


    public void initViews(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.residemenu_item, this);

        // get the list object from xml
        listAdapter = new ExpandableListAdapter(context, listDataHeader, listDataChild);
        expListView = findViewById(R.id.lvExp);

        // setting list adapter
        expListView.setAdapter(listAdapter);
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent,View v, int groupPosition, int childPosition, long id) {
                // Group 0 is the favourites group inserted at index 0 in onDataChange; categories
                // start at index 1.
                clickeditemname = (String)parent.getExpandableListAdapter().getChild(groupPosition,childPosition);
                // A favourites click only closes the menu and sets frommenu, leaving FavFragment
                // to select and show the item.
                if (groupPosition == 0) {
                    clicklock = false;
                    fav = true;
                    frommenu = true;
                    MainActivity.resideMenu.closeMenu();

                }
                // Without "appbilling", the presence of a key named after the item locks it; the
                // value stored under that key does not matter.
                if (!preferences.contains("appbilling")) {
                    if (!preferences.contains(clickeditemname)){
                        clicklock = false;
                        // A category click shows the image at once and sets the star icon: starfav
                        // if the name is already a favourite, star otherwise.
                        if (groupPosition != 0){
                            fav = false;
                        MainActivity.resideMenu.closeMenu();
                        HomeFragment.setImage();
                            if (MainActivity.imagename.contains(clickeditemname)) {
                                MenuItem items = MainActivity.menu.findItem(R.id.favori);
                                items.setIcon(R.drawable.starfav);
                            }
                            if (!MainActivity.imagename.contains(clickeditemname)) {
                                MenuItem items = MainActivity.menu.findItem(R.id.favori);
                                items.setIcon(R.drawable.star);
                            }
                        }
                    }
                    // A locked name gets the dialog, and this applies to favourites group clicks
                    // too; both buttons only dismiss it.
                    if (preferences.contains(clickeditemname)) {
                            clicklock = true;
                        dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert)
                                .setTitle("Dershane Tam Sürüm")
                                .setMessage("Uygulamanın tüm özelliklerini kullanabilmek için Ayarlar > Tam Sürüm seçeneğinden tam sürüme geçin")
                                .setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }
                                )
                                .setNegativeButton("İptal", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create();
                        dialog.show();

                    }

                }
                // With "appbilling" present, no lock check is made and every category click shows
                // its image.
                if (preferences.contains("appbilling")) {
                    clicklock = false;
                    if (groupPosition != 0){
                        fav = false;
                    HomeFragment.setImage();
                    MainActivity.resideMenu.closeMenu();
                    if (MainActivity.imagename.contains(clickeditemname)) {
                        MenuItem items = MainActivity.menu.findItem(R.id.favori);
                        items.setIcon(R.drawable.starfav);
                    }
                    if (!MainActivity.imagename.contains(clickeditemname)) {
                        MenuItem items = MainActivity.menu.findItem(R.id.favori);
                        items.setIcon(R.drawable.star);
                    }
                }

                }

                // Returning false leaves the click unconsumed, so ExpandableListView's default
                // child-click handling still runs.
                return false;
            }


        });


    }

    /**
     * Creates both list containers, makes sure the download folder exists, and registers a
     * listener that stays attached. Every later database change rebuilds all lists from scratch.
     * keepSynced keeps a local copy of this reference in sync.
     */
    public void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        try {

            DatabaseReference databaseReference = MainActivity.db.getReference();
            databaseReference.keepSynced(true);


            File folder = new File(root);

            if (!folder.exists()) {

                folder.mkdirs();

            }

            databaseReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Clearing first stops names from earlier snapshots from being duplicated.
                    if (downloadList2.size()>0){downloadList2.clear();}
                    if (downloadList3.size()>0){downloadList3.clear();}
                    if (downloadList.size()>0){downloadList.clear();}
                    Iterator<DataSnapshot> categoryIterator = dataSnapshot.getChildren().iterator();
                    if (listDataHeader.size() > 0) {
                        listDataHeader.clear();


                    }
                    // Headers are the top-level keys, in the order the snapshot returns them.
                    while (categoryIterator.hasNext()) {
                        listDataHeader.add(categoryIterator.next().getKey());


                    }


                    if (!categoryIterator.hasNext()) {


                        // Inserting at index 0 shifts every category by one; onChildClick's group
                        // checks and the d != 0 test below rely on this.
                        listDataHeader.add(0, "FAVORİLER");
                        favouriteNames = new ArrayList<String>();
                        // A copy taken now, so later changes to imagename do not reach the list
                        // until the next data change.
                        for (Object c : MainActivity.imagename.toArray()) {


                            favouriteNames.add(c.toString());

                        }
                        listDataChild.put(listDataHeader.get(0), favouriteNames);


                        for (int d = 0; d < listDataHeader.size(); d++) {
                            Iterator<DataSnapshot> formulaIterator = dataSnapshot.child(listDataHeader.get(d)).getChildren().iterator();
                            // A second iterator over the same children, advanced in step with the
                            // first, reads each entry's value next to its key.
                            Iterator<DataSnapshot> feeIterator = dataSnapshot.child(listDataHeader.get(d)).getChildren().iterator();


                            List<String> formulaNames = new ArrayList<String>();
                            while (formulaIterator.hasNext()) {


                                String strkey = formulaIterator.next().getKey();
                                formulaNames.add(strkey.toString());
                                downloadList.add(strkey.toString());
                                downloadList2.add(strkey.toString());
                                downloadList3.add(strkey.toString());

                                if (feeIterator.hasNext()) {

                                    Object str = feeIterator.next().getValue();

                                    // Example: an entry "Alan" with value "ucretli" gets a key
                                    // Alan=false and is then locked on click; a later change to
                                    // "ucretsiz" removes the key and unlocks it.
                                    if (str.equals("ucretsiz") && preferences.contains(strkey.toString())) {

                                        editor.remove(strkey.toString());
                                        editor.apply();

                                    }
                                    if (str.equals("ucretli") && !preferences.contains(strkey.toString())) {

                                        editor.putBoolean(strkey.toString(), false);
                                        editor.apply();

                                    }
                                }


                            }


                            // formulaIterator is exhausted here, so this guards only against d ==
                            // 0, which keeps the favourites list from being replaced.
                            if (!formulaIterator.hasNext() && d != 0) {

                                // Sorting by the length of the text before the first ")" puts "2)
                                // x" (prefix length 1) before "10) y" (length 2). Collections.sort
                                // is stable, so equal-length prefixes keep snapshot order.
                                if (formulaNames.size()>1){ if (formulaNames.get(0).contains(")")) {

                                    // order by the length of the prefix before ")"
                                    Collections.sort(formulaNames, new Comparator<String>() {
                                        public int compare(String s1, String s2) {

                                            String prefix1 = s1.substring(0, s1.indexOf(")"));
                                            String prefix2 = s2.substring(0, s2.indexOf(")"));

                                            return (prefix1.length() - prefix2.length());

                                        }

                                    });

                                }}

                                listDataChild.put(listDataHeader.get(d), formulaNames);


                            }

                        }
                        // A new task is started on each change, and its field initializer copies
                        // downloadList on this thread before the list can be refilled.
                        AsyncTaskRunner downloadTask = new AsyncTaskRunner();
                        downloadTask.execute();
                        // Runs right after the task is scheduled, without waiting for the
                        // downloads.
                        MainActivity.layouts();


                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {


        }


    }


    /**
     * Connects, logs in, switches to binary and local active mode, then fetches htdocs/<name>.png
     * for each copied name whose file is not already on disk. Failures at connect or login are
     * printed and the loop still runs. It logs out, disconnects and dismisses the loading dialog.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        private String resp;
        // the task's own copy, made on the main thread, which refills the list when the data changes again
        private final ArrayList<String> downloadList = new ArrayList<String>(ResideMenuItem.this.downloadList);

        @Override
        protected String doInBackground(String... params) {


            ftpClient = new FTPClient();
            // Detects UTF-8 support on the server so that non-ASCII file names are sent correctly.
            ftpClient.setAutodetectUTF8(true);

            try {

                ftpClient.connect(server);

            } catch (IOException e) {
                e.printStackTrace();
            }

            try {

                login = ftpClient.login(user, pass);

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // Binary mode keeps the PNG bytes unaltered.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // In active mode the server opens the data connection back to this client.
            ftpClient.enterLocalActiveMode();


            for (String strkey : downloadList) {

                OutputStream outputStream = null;

                File newfile = new File ("/sdcard/.MatematikFormulleri/" + strkey + ".png");

                // Names that resolve outside the folder, such as one containing "../", are
                // skipped.
                if (!isInsideRoot(newfile)) {
                    continue;
                }

                // Existing files are never fetched again, so each image is downloaded at most
                // once.
                if (!newfile.exists()) {





                        // Starts false, so an exception before retrieveFile returns true still
                        // leads to deletion in finally.
                        boolean success = false;

                    try {

                        outputStream = new BufferedOutputStream(new FileOutputStream(newfile));

                        success = ftpClient.retrieveFile("htdocs/" + strkey + ".png", outputStream);



                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Removes the empty or partial file left by a failed transfer, so exists()
                        // is false and the next run retries it.
                        if (!success) {
                            newfile.delete();
                        }
                    }


                }

            }

            try {

                ftpClient.logout();

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                // Clears only the task's own copy; the menu's list is untouched.
                downloadList.clear();
            }
            if(showLoadingDialog) {
                loadingDialog.dismiss();
            }


            return resp;
        }

        /**
         * Canonical paths resolve ".." and symbolic links before the prefix check. The trailing
         * separator stops a sibling folder whose name merely begins with the root name from
         * passing. An IOException counts as outside, so that name is skipped.
         */
        private boolean isInsideRoot(File file) {
            try {
                String base = new File(root).getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

    }


    public void downloadFiles() {


    }

}
