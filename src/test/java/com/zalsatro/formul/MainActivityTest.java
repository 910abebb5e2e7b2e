/*
 * Drives MainActivity end to end under Robolectric. A class-wide FTP server serves PNGs from a
 * temporary home directory. Each test writes a catalogue JSON, stores favourites beforehand,
 * launches the activity through the package's launch intent and waits for the downloads. It then
 * clicks the side-menu list and the options menu and checks the fragment, menu icons and titles,
 * the images shown, and the stored favourites. Static ResideMenuItem flags are reset before each
 * test. Downloaded and served files and the catalogue property are removed afterwards, because
 * static and on-disk state would otherwise carry over between tests.
 */
package com.zalsatro.formul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.UserFactory;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.ImageIO;

/**
 * The jobs, run from MainActivity as Android starts it, against an in-process FTP server on port 21
 * (the JVM's hosts file points ftp.0fees.us here). Run alone, {@link #start} is the app's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final File FOLDER = new File("/sdcard/.MatematikFormulleri");
    static File home;
    static FtpServer server;
    /**
     * Single-quoted JSON that org.json accepts; in the side menu it becomes group 1 with a, b and
     * c at child positions 0, 1 and 2, and c, marked ucretli, is the one the paid-formula test
     * blocks.
     */
    static final String CATALOGUE = "{'Cebir': {'b': 'ucretsiz', 'a': 'ucretsiz', 'c': 'ucretli'}}";

    MainActivity activity;

    @BeforeClass
    public static void startFtpServer() throws Exception {
        // Served images go under htdocs inside this temporary directory.
        home = Files.createTempDirectory("ftp").toFile();
        UserFactory user = new UserFactory();
        user.setName("YOUR_FTP_USER");
        user.setPassword("YOUR_FTP_PASSWORD");
        user.setHomeDirectory(home.getPath());
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user.createUser());
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();
    }

    @AfterClass
    public static void stopFtpServer() {
        server.stop();
    }

    @Before
    public void reset() {
        // ResideMenuItem keeps these flags in static fields that outlive a test in the same JVM,
        // so every test starts from the same values.
        ResideMenuItem.clickeditemname = null;
        ResideMenuItem.fav = true;
        ResideMenuItem.frommenu = false;
        ResideMenuItem.clicklock = false;
        // cleanUp empties htdocs but keeps the directory; mkdir on an existing directory just
        // returns false.
        new File(home, "htdocs").mkdir();
    }

    @After
    public void cleanUp() {
        for (File dir : new File[]{FOLDER, new File(home, "htdocs")}) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
        // File.delete fails quietly on a non-empty directory, which is why the files are removed
        // first; the parent goes next once the folder is gone.
        FOLDER.delete();
        FOLDER.getParentFile().delete();
        // Without this, the next start(null) would read the previous test's catalogue instead of
        // stubs/catalog.json.
        System.clearProperty("formul.catalog");
    }

    // puts a PNG of its own on the FTP server for each name
    static void serve(String... names) throws Exception {
        for (String name : names) {
            BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
            // The first pixel is set from the name's hash, so each served file has its own bytes
            // and the byte comparisons can tell downloads apart.
            image.setRGB(0, 0, name.hashCode());
            // For the name "../outside" the file lands in home/outside.png, one level above
            // htdocs.
            ImageIO.write(image, "png", new File(home, "htdocs/" + name + ".png"));
        }
    }

    // the launcher activity started with the catalogue (null: the sample in stubs/) and favourites stored before
    void start(String catalogue, String... favourites) throws Exception {
        if (catalogue != null) {
            File file = File.createTempFile("catalogue", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), new JSONObject(catalogue).toString().getBytes(StandardCharsets.UTF_8));
            // FirebaseDatabase.getReference reads the file named by this property, so it must be
            // set before the activity is built.
            System.setProperty("formul.catalog", file.getPath());
        }
        for (String favourite : favourites) {
            ContentValues values = new ContentValues();
            values.put("fav", favourite);
            // Rows go in through a separate helper on the application context before launch, so
            // the showData call in onCreate already finds them.
            new Databasefav(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("favs", null, values);
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalsatro.formul");
        // Launching through the launch intent also checks that the manifest names MainActivity as
        // the launcher.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Polls at most 200 times with 50 ms sleeps, about 10 s of real waiting; each idle lets
        // the posted catalogue callback and the download completions run on the main looper.
        for (int i = 0; i < 200 && MainActivity.resideMenuItem.loadingDialog.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse("downloads end", MainActivity.resideMenuItem.loadingDialog.isShowing());
    }

    static void idle() {
        // Advances the paused main looper's clock by 500 ms and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // lets the side menu's animation end: Robolectric draws no frames, so computeScroll is called here
    static void settle() {
        idle();
        // The drawer only moves its menu inside computeScroll, so without this call it would never
        // reach the open or closed position.
        MainActivity.resideMenu.computeScroll();
        idle();
    }

    ExpandableListView list() {
        return activity.findViewById(R.id.lvExp);
    }

    void click(int group, int child) {
        ExpandableListView list = list();
        list.expandGroup(group);
        // Flat positions count rows of expanded groups, so the group is expanded first; with group
        // 0 collapsed, child 0 of group 1 is flat position 2.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        idle();
    }

    void select(int item) {
        // Calls the handler directly with the real menu item, skipping the action bar UI.
        activity.onOptionsItemSelected(MainActivity.menu.findItem(item));
        idle();
    }

    String shown(int imageView) {
        ImageView view = activity.findViewById(imageView);
        // The path the bitmap was decoded from, compared against png(name).
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    static String png(String name) {
        return FOLDER + "/" + name + ".png";
    }

    static int icon(int item) {
        // The drawable resource the icon was created from, so star and starfav can be told apart.
        return shadowOf(MainActivity.menu.findItem(item).getIcon()).getCreatedFromResId();
    }

    Object fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void start() throws Exception {
        JSONObject sample = new JSONObject(new String(Files.readAllBytes(new File("stubs/catalog.json").toPath()), StandardCharsets.UTF_8));
        // Serves an image for every formula in the sample catalogue; start(null) then leaves the
        // property unset so the app reads that same file.
        for (Iterator<String> categories = sample.keys(); categories.hasNext(); ) {
            for (Iterator<String> formulas = sample.getJSONObject(categories.next()).keys(); formulas.hasNext(); ) {
                serve(formulas.next());
            }
        }
        start(null, "1) Iki kare farki");

        assertTrue(fragment() instanceof HomeFragment);
        assertEquals("Favoriler", MainActivity.menu.findItem(R.id.favs).getTitle());
        assertEquals(R.drawable.star, icon(R.id.favori));
        assertEquals(Arrays.asList("1) Iki kare farki"), MainActivity.imagename);
        // The first dialog shown is the loading dialog opened while images download.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Formüller yükleniyor, biraz bekleyin ... ", shadowOf(loading).getMessage());
        ExpandableListAdapter menu = list().getExpandableListAdapter();
        assertEquals(3, menu.getGroupCount());
        assertEquals("Geometri", menu.getGroup(2));
        assertEquals("Ucgen alani", menu.getChild(2, 1));
        assertTrue(new File(png("Ucgen alani")).exists());
    }

    @Test
    public void catalogueFillsTheSideMenuInOrderAndMarksPaidFormulas() throws Exception {
        // A stale entry for the free formula "2) y" is stored first; after launch that key must be
        // gone, while the paid "10) z" gains one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("2) y", false).commit();
        start("{'Geometri': {'10) z': 'ucretli', '2) y': 'ucretsiz', '1) x': 'ucretsiz'}, 'Cebir': {'b': 'ucretsiz'}}", "fav");

        ExpandableListAdapter menu = list().getExpandableListAdapter();
        // A count of 3 means every group starts collapsed, so only the three group rows are
        // counted.
        assertEquals(3, list().getCount());
        assertEquals(Arrays.asList("FAVORİLER", "Cebir", "Geometri"), Arrays.asList(menu.getGroup(0), menu.getGroup(1), menu.getGroup(2)));
        assertEquals("fav", menu.getChild(0, 0));
        // Order follows the number prefix, not plain string order, where "10) z" would sort before
        // "2) y".
        assertEquals(Arrays.asList("1) x", "2) y", "10) z"), Arrays.asList(menu.getChild(2, 0), menu.getChild(2, 1), menu.getChild(2, 2)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("10) z"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("2) y"));
    }

    @Test
    public void downloadsEachFormulaImageOnceAndNothingOutsideTheFolder() throws Exception {
        serve("a", "b", "c", "../outside");
        FOLDER.mkdirs();
        // c already exists with a single byte, so its unchanged content shows it was not
        // downloaded again.
        Files.write(new File(png("c")).toPath(), new byte[]{1});
        start("{'Cebir': {'a': 'ucretsiz', 'b': 'ucretsiz', 'c': 'ucretsiz', '../outside': 'ucretsiz'}}");

        for (String name : new String[]{"a", "b"}) {
            assertArrayEquals(Files.readAllBytes(new File(home, "htdocs/" + name + ".png").toPath()), Files.readAllBytes(new File(png(name)).toPath()));
        }
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(png("c")).toPath()));
        // /sdcard/outside.png is where "../outside" would land if the name were joined onto
        // FOLDER.
        assertFalse(new File("/sdcard/outside.png").exists());
    }

    @Test
    public void imageMissingOnTheServerIsSkipped() throws Exception {
        // b is in the catalogue but not on the server; its failed download must not stop a and c.
        serve("a", "c");
        start(CATALOGUE);

        assertTrue(new File(png("a")).exists());
        assertTrue(new File(png("c")).exists());
        assertFalse(new File(png("b")).exists());
    }

    @Test
    public void failedTransferLeavesNoEmptyImage() throws Exception {
        serve("a");
        // Suspending the server makes every transfer fail; resuming in finally keeps the server
        // usable for later tests even if start throws.
        server.suspend();
        try {
            start(CATALOGUE);
        } finally {
            server.resume();
        }
        // A failed transfer must not leave behind an image file, even an empty one.
        assertFalse(new File(png("a")).exists());
    }

    @Test
    public void opensFormulaFromACategoryWithItsStar() throws Exception {
        start(CATALOGUE, "b");

        click(1, 0);
        assertEquals(png("a"), shown(R.id.viewformul));
        // a is not a favourite and gets the plain star; b, stored as a favourite, gets starfav.
        assertEquals(R.drawable.star, icon(R.id.favori));
        click(1, 1);
        assertEquals(png("b"), shown(R.id.viewformul));
        assertEquals(R.drawable.starfav, icon(R.id.favori));
    }

    @Test
    public void paidFormulaNeedsTheFullVersion() throws Exception {
        start(CATALOGUE);
        // a is opened first so there is a known image that must stay on screen while the paid
        // formula is refused.
        click(1, 0);

        click(1, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Dershane Tam Sürüm", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(png("a"), shown(R.id.viewformul));

        // With appbilling set to true, the same click on the paid formula opens it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("appbilling", true).commit();
        click(1, 2);
        assertEquals(png("c"), shown(R.id.viewformul));
    }

    @Test
    public void addsTheShownFormulaToFavouritesOnce() throws Exception {
        start(CATALOGUE);
        click(1, 1);

        select(R.id.favori);
        // The second selection must change nothing: one row, one list entry, and b as the first
        // child of the favourites group.
        select(R.id.favori);
        assertEquals(Arrays.asList("b"), MainActivity.imagename);
        assertEquals(R.drawable.starfav, icon(R.id.favori));
        assertEquals(1, MainActivity.checkfavs().getCount());
        assertEquals("b", list().getExpandableListAdapter().getChild(0, 0));
    }

    @Test
    public void favouritesScreenListsFavouritesAndShowsTheChosenOne() throws Exception {
        start(CATALOGUE, "a", "b");

        select(R.id.favs);
        assertTrue(fragment() instanceof FavFragment);
        assertEquals("Formuller", MainActivity.menu.findItem(R.id.favs).getTitle());
        // On the favourites screen the favs item is retitled and the add-favourite star is hidden.
        assertFalse(MainActivity.menu.findItem(R.id.favori).isVisible());
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        assertEquals(png("a"), shown(R.id.imagefav));
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(1);
        idle();
        assertEquals(png("b"), shown(R.id.imagefav));

        select(R.id.favs);
        assertTrue(fragment() instanceof HomeFragment);
        assertEquals("Favoriler", MainActivity.menu.findItem(R.id.favs).getTitle());
    }

    @Test
    public void favouritesScreenWithNoneShowsTheEmptyPlaceholder() throws Exception {
        start(CATALOGUE);

        select(R.id.favs);
        ImageView image = activity.findViewById(R.id.imagefav);
        // With no favourites stored, the image view shows the empty resource instead of a file.
        assertEquals(R.drawable.empty, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opensAFavouriteFromTheSideMenuOnTheFavouritesScreen() throws Exception {
        start(CATALOGUE, "a", "b");

        // Group 0 is the favourites group, so child 1 is b; the click must switch to the
        // favourites screen with b selected.
        click(0, 1);
        assertTrue(fragment() instanceof FavFragment);
        assertEquals("b", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals(png("b"), shown(R.id.imagefav));
    }

    @Test
    public void deletesTheFavouriteOnScreen() throws Exception {
        start(CATALOGUE, "a");
        click(1, 1);
        select(R.id.favori);

        // With favourites a and b, the favourites screen opens on a, so the delete button removes
        // a.
        select(R.id.favs);
        activity.findViewById(R.id.delete).performClick();
        idle();
        assertEquals(Arrays.asList("b"), MainActivity.imagename);

        // Back home, a is opened from the catalogue; returning to favourites then shows b, the
        // only favourite, and deleting it must empty the list, the table and the spinner.
        select(R.id.favs);
        click(1, 0);
        select(R.id.favs);
        activity.findViewById(R.id.delete).performClick();
        idle();
        assertEquals(Collections.emptyList(), MainActivity.imagename);
        assertEquals(0, MainActivity.checkfavs().getCount());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner)).getCount());
    }

    @Test
    public void sideMenuOpensFromTheHomeButtonAndClosesOnAClick() throws Exception {
        start(CATALOGUE);

        // A menu item with the home id stands for the action bar's up button, which opens the
        // drawer.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle();
        assertTrue(MainActivity.resideMenu.isDrawerOpen(GravityCompat.START));
        // A click in the side menu closes the drawer, and settle lets the closing movement finish.
        click(1, 0);
        settle();
        assertFalse(MainActivity.resideMenu.isDrawerOpen(GravityCompat.START));
    }
}
