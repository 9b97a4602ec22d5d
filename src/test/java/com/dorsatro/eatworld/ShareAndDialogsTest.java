/*
 * Drives CommonFunction's share, mail, alert and image-loading calls on a launched AppActivity,
 * and checks the intents and dialogs they produce and the app's FileProvider. install registers
 * fake share targets in the shadow PackageManager. shareTargets rebuilds the chooser's full target
 * list from an activity started for result. setUp launches the app before each test, so game is
 * the CommonFunction of that launch.
 */
package com.dorsatro.eatworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import com.dorsatro.GameTestBase;
import com.dorsatro.gameengine.BitmapLoadTask;
import com.dorsatro.gameengine.CommonFunction;
import com.dorsatro.gameengine.ShadowCommonFunction;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ShareAndDialogsTest extends GameTestBase {
    /**
     * Authority the shared file URIs are expected to carry. The provider test also passes it to
     * getUriForFile, which needs a provider declared under that authority.
     */
    private static final String AUTHORITY = "com.dorsatro.eatworld.gameshare.fileprovider";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppActivity activity;
    private CommonFunction game;

    @Before
    public void setUp() {
        activity = startApp(null);
        game = CommonFunction.getInstance();
    }

    /**
     * Registers an activity that accepts ACTION_SEND for both plain text and any image type, so it
     * matches whichever kind of share is built.
     */
    private void install(String packageName, String className) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName(packageName, className);
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        pm.addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_SEND, "image/*"));
    }

    private Intent[] shareTargets() {
        // Each call takes the oldest unread startActivityForResult. The chooser's initial intents
        // plus its EXTRA_INTENT make up the full list, hence the one extra slot at the end.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent[] targets = Arrays.copyOf(initial, initial.length + 1, Intent[].class);
        targets[initial.length] = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return targets;
    }

    @Test
    public void shareSheetOffersKnownTargetsWithTheImage() throws Exception {
        install("com.twitter.android", "com.twitter.composer.ComposerActivity");
        install("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        install("com.example.notes", "com.example.notes.ShareActivity");

        game.showGameShare();
        // Showing the share before initGameShare is expected to start nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        game.initGameShare();
        game.setGameShareInfo("My dish", "Look at this", "#eatworld", "tormevex_close.png");
        game.showGameShare();

        Intent[] targets = shareTargets();
        // Three apps accept the share but only two targets are expected, so the chooser must not
        // offer every matching app.
        assertEquals(2, targets.length);
        for (Intent target : targets) {
            // Title, text and tag are expected in that order, one per line.
            assertEquals("My dish\nLook at this\n#eatworld", target.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("image/*", target.getType());
            Uri image = target.getParcelableExtra(Intent.EXTRA_STREAM);
            // Even an asset name, not a file path, is expected to reach the targets as a URI under
            // the app's provider authority.
            assertEquals(AUTHORITY, image.getAuthority());
        }

        File picture = new File(app.getFilesDir(), "shot.png");
        new FileOutputStream(picture).close();
        // A real file is expected to be shared under its own name. An empty path then turns the
        // share into plain text with no stream.
        game.setGameShareInfo("a", "b", "c", picture.getPath());
        game.showGameShare();
        Uri image = shareTargets()[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.getPath().endsWith("shot.png"));

        game.setGameShareInfo("a", "b", "c", "");
        game.showGameShare();
        Intent textOnly = shareTargets()[0];
        assertEquals("text/plain", textOnly.getType());
        assertNull(textOnly.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareResultIsToldToTheGame() {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        // Two results for request code 13579 are expected to reach the game in the order received:
        // RESULT_OK as 1 and RESULT_CANCELED as 0.
        activity.startActivityForResult(chooser, 13579);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        activity.startActivityForResult(chooser, 13579);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("onCommonCallback(GameShare, 1)", "onCommonCallback(GameShare, 0)"), ShadowCommonFunction.told);
    }

    @Test
    public void providerQueryHasDataColumn() throws Exception {
        File file = new File(app.getFilesDir(), "note.txt");
        new FileOutputStream(file).close();
        Uri uri = android.support.v4.content.FileProvider.getUriForFile(app, AUTHORITY, file);
        // Only two columns are asked for, yet the cursor must also carry _data, beyond the display
        // name and size that FileProvider returns by default.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null)) {
            assertTrue(Arrays.asList(cursor.getColumnNames()).containsAll(Arrays.asList("_display_name", "_size", "_data")));
            assertTrue(cursor.moveToFirst());
            assertEquals("note.txt", cursor.getString(cursor.getColumnIndex("_display_name")));
        }
    }

    @Test
    public void mailUsesTheMailAppElseTheStore() throws Exception {
        game.initGameShare();
        game.showGameShareMail("chef@localhost", "Recipe", "Try it");
        // With no Gmail installed, mail is expected to open Gmail's store page. Once Gmail is
        // installed, the intent goes to its package, with address, subject and body in the
        // standard extras.
        assertEquals(Uri.parse("market://details?id=com.google.android.gm"), shadowOf(activity).getNextStartedActivity().getData());

        install("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        game.showGameShareMail("chef@localhost", "Recipe", "Try it");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertArrayEquals(new String[]{"chef@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Recipe", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Try it", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void alertShowsOnlyButtonsWithTextAndOkOpensTheUrl() {
        // The empty third argument is expected to leave the negative button present but GONE.
        game.showAlert("Update", "A new version is out", "", "Get it", "http://localhost/update");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle());
        assertEquals("A new version is out", shadowOf(dialog).getMessage());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button click's work is posted, so idle runs it before the started activity is read.
        idle();
        assertEquals(Uri.parse("http://localhost/update"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void bitmapLoadTaskDeliversImageOrNull() throws Exception {
        File png = new File(app.getFilesDir(), "icon.png");
        try (InputStream in = app.getAssets().open("tormevex_close.png"); FileOutputStream out = new FileOutputStream(png)) {
            byte[] buf = new byte[4096];
            // Copies the bundled asset into a file, because the task is given a file URI.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        }
        final AtomicReference<Bitmap> loaded = new AtomicReference<>();
        BitmapLoadTask.OnBitmapLoadedListener listener = new BitmapLoadTask.OnBitmapLoadedListener() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                loaded.set(bitmap);
            }
        };

        // get waits for the background work, and idle then runs the delivery posted to the main
        // looper, so the listener has already been called when the test checks.
        new BitmapLoadTask(listener).execute(png.toURI().toString()).get();
        idle();
        assertNotNull(loaded.get());

        // A missing file must deliver null, overwriting the bitmap left by the first load.
        new BitmapLoadTask(listener).execute("file:///no/such/image.png").get();
        idle();
        assertNull(loaded.get());
    }
}
