/*
 * Drives PostActivity through Robolectric, with each test starting from a fresh Application,
 * ApiServer and AppController and an account that has signed up and is logged in. Tests act on the
 * activity's public fields and views: they set text, tap buttons, send raw touch sequences, pick a
 * photo through the gallery and CropImage round trip, and run an image search. They then check
 * view state, the PendingSecretPost the activity returns, and what reaches the server. Work that
 * finishes on another thread or a later looper pass is waited for with AppHost.await instead of
 * asserted at once.
 */
package ly.secret.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ly.secret.android.AppController;
import ly.secret.android.AppHost;
import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.adapters.PostViewHolder;
import ly.secret.android.china.R;
import ly.secret.android.model.PendingSecretPost;
import ly.secret.android.net.SecretSoul;
import ly.secret.android.ui.crop.CropImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ApiServer;

/**
 * The compose screen as the app joins it, against the API server stand-in in-process, with
 * native graphics so that crops and photo effects work on real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostActivityTest {
    /**
     * Set afresh in every setUp and shared by that test's body and helpers; server is the instance
     * tearDown stops.
     */
    private Application app;
    private ApiServer server;
    private AppController controller;

    @Before
    public void setUp() {
        app = AppHost.reset();
        server = AppHost.startServer();
        controller = AppHost.controller(app);
        // Sign-up finishes asynchronously, so the next line blocks until the account manager
        // reports a login; every test relies on starting signed in.
        controller.signUp("me@example.com", null, "pw", null, "zh", "CN");
        AppHost.await(() -> SlyAccountManager.getInstance(app).isLoggedIn());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aSecretWrittenOnTheComposeScreenIsPublishedAndTheFeedShowsIt() {
        // visible() attaches the window, so the feed lays out real child rows, which the final
        // wait walks through getChildCount.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.header_compose_button).performClick();
        // Robolectric records started activities instead of launching them, so the test takes the
        // request, builds PostActivity from its intent itself and later hands the result back by
        // hand.
        IntentForResult compose = shadowOf(main).getNextStartedActivityForResult();
        PostActivity post = Robolectric.buildActivity(PostActivity.class, compose.intent).setup().get();
        post.messageEdit.setText("我的新秘密");
        post.postButton.performClick();
        AppHost.await(post::isFinishing); // the check (code 45) had no warning
        // Replays onActivityResult on MainActivity with the code and intent PostActivity set,
        // which is how the new secret reaches the feed.
        shadowOf(main).receiveResult(compose.intent, shadowOf(post).getResultCode(),
                shadowOf(post).getResultIntent());

        ListView feed = (ListView) main.findViewById(R.id.feed_list);
        // The pending local post heads the feed at once, before the server has stored anything.
        assertTrue(feed.getAdapter().getItem(0) instanceof PendingSecretPost);
        AppHost.await(() -> server.secrets.size() == 1);
        assertEquals("我的新秘密", server.secrets.values().iterator().next().message);
        // Each poll idles the main looper so posted feed refreshes run and lay out; the wait ends
        // when any attached row's PostViewHolder shows the new text, whatever its position.
        AppHost.await(() -> {
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < feed.getChildCount(); i++) {
                if (feed.getChildAt(i).getTag() instanceof PostViewHolder && "我的新秘密".equals(
                        ((PostViewHolder) feed.getChildAt(i).getTag()).messageView.getText().toString())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aPhoneNumberGetsAWarningWithNoWayToPostAnyway() {
        PostActivity post = start();
        // An empty message hides the post button; any text makes it visible.
        assertEquals(View.GONE, post.postButton.getVisibility());
        post.messageEdit.setText("call 555 1234 567");
        assertEquals(View.VISIBLE, post.postButton.getVisibility());
        post.postButton.performClick();
        // warningShown turns true once the check answers; running the pending fragment transaction
        // then makes the dialog exist for getLatestDialog.
        AppHost.await(() -> post.warningShown);
        post.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // This warning hides its positive button, so cancelling is the only choice; afterwards the
        // dialog is gone, the activity stays open and the button is still there for editing.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(post.isFinishing());
        assertEquals(View.VISIBLE, post.postButton.getVisibility());
    }

    @Test
    public void anEmailAddressGetsAWarningAndConfirmingPosts() {
        PostActivity post = start();
        post.messageEdit.setText("write to a@b.com");
        post.postButton.performClick();
        AppHost.await(() -> post.warningShown);
        post.getSupportFragmentManager().executePendingTransactions();
        // Unlike the phone-number case, this warning keeps its positive button, and only that
        // click finishes the activity with RESULT_OK.
        assertFalse(post.isFinishing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(post.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
    }

    @Test
    public void swipesWrapTheColourAtBothEndsAndChangeTheTextureButNotOnWhite() {
        PostActivity post = start();
        // Starting at the top of both ranges lets every wrap be reached in a few swipes.
        post.colorIndex = 12;
        post.maskIndex = 13;
        swipe(post, 0, 100, 200, 100); // right: one colour back
        // Trace: 12 goes to 11 here, and the two left swipes below go 11, 12, then 0, so 12 is the
        // last colour index.
        assertEquals(11, post.colorIndex);
        swipe(post, 200, 100, 0, 100); // left twice: past the last colour to the first
        swipe(post, 200, 100, 0, 100);
        assertEquals(0, post.colorIndex);
        swipe(post, 100, 200, 100, 0); // up: white keeps its texture
        assertEquals(13, post.maskIndex);
        // Right from colour 0 wraps back to 12, and the up swipe then moves the texture from 13
        // round to 0.
        swipe(post, 0, 100, 200, 100);
        swipe(post, 100, 200, 100, 0);
        assertEquals(0, post.maskIndex);
        // The image URL is built from the API base plus the current colour and texture names, here
        // colour 12 with texture 0; the toast names the texture just chosen.
        assertEquals(SecretSoul.getApiBaseUrl() + "/img/system_Midnight_Plain.jpg", post.pendingPost.getClientImageCdnUrl());
        assertEquals("Plain", text(post, R.id.toast_message));
    }

    @Test
    public void extrasNamingNoColourOrNoTextureStillOpenTheScreen() {
        // Each pair leaves exactly one name unknown; the test passes when setup() finishes without
        // throwing, as nothing else is asserted.
        for (String[] names : new String[][] {{"Nope", "Glow"}, {"Cobalt", "Nope"}}) {
            Robolectric.buildActivity(PostActivity.class, new Intent(app, PostActivity.class)
                    .putExtra("compose-color-name", names[0]).putExtra("compose-texture-name", names[1])).setup();
        }
    }

    @Test
    public void aGalleryPhotoIsCroppedShownAndPostedInsteadOfTheColour() {
        PostActivity post = start();
        // Before a photo is picked, the post carries a CDN image URL for its colour background.
        assertNotNull(post.pendingPost.getClientImageCdnUrl());
        pickPhoto(post);
        // The crop is the centred 100 px square of the bands, x 100 to 200, scaled to 640 px, so x
        // 0 to 319 comes from black and x 320 to 639 from white.
        Bitmap shown = ((BitmapDrawable) post.backgroundView.getDrawable()).getBitmap();
        assertEquals(640, shown.getWidth());
        assertEquals(0, Color.red(shown.getPixel(0, 0)), 8); // the black centre, not the red left
        assertEquals(204, Color.blue(shown.getPixel(639, 639)), 8); // white, not blue, dimmed to 0.8
        // With a photo shown, remove appears and shuffle is hidden but keeps its place in the
        // layout (INVISIBLE, not GONE).
        assertEquals(View.VISIBLE, post.removePhotoButton.getVisibility());
        assertEquals(View.INVISIBLE, post.shuffleButton.getVisibility());

        post.messageEdit.setText("photo");
        post.postButton.performClick();
        AppHost.await(post::isFinishing);
        PendingSecretPost pending = shadowOf(post).getResultIntent().getParcelableExtra("extra_pending");
        // The returned post has no CDN URL, so publishing it below must upload the photo, which
        // the last wait sees arriving in server.uploads.
        assertNull(pending.getClientImageCdnUrl());
        controller.publishSecret(pending, 0);
        AppHost.await(() -> !server.uploads.isEmpty());
    }

    @Test
    public void dragsBlurAndDimThePhotoAndRemoveBringsBackWhite() {
        PostActivity post = start();
        pickPhoto(post);
        // Drags are sized in fractions of the screen width: half a width across gives the blur of
        // 50 that the toast reports.
        int w = app.getResources().getDisplayMetrics().widthPixels;
        drag(post, 10, 100, 10 + w / 2, 100);
        assertEquals(post.getString(R.string.compose_brush_blur_fmt, "50"), text(post, R.id.toast_message));
        // Blur shows at the black-to-white edge at x 320, where a pixel two to the left is lifted
        // well above black, while x 100, far from the edge, stays black.
        int edge = Color.red(shown(post).getPixel(318, 320)); // black left of 320, white right
        assertTrue(edge > 60 && edge < 190);
        assertEquals(0, Color.red(shown(post).getPixel(100, 320)), 8);

        // An upward drag of three quarters of the width (from 10 + w to 10 + w/4) sets dim to 75;
        // x 600 lies in the white half, so its red of 102 is 255 × 0.4.
        drag(post, 10, 10 + w, 10, 10 + w / 4);
        assertEquals(post.getString(R.string.compose_brush_dim_fmt, "75"), text(post, R.id.toast_message));
        assertEquals(102, Color.red(shown(post).getPixel(600, 320)), 8); // 0.25 held at 0.4

        // Removing the photo clears imageSelected and shows shuffle again.
        post.findViewById(R.id.remove_photo).performClick();
        assertFalse(post.pendingPost.getImageSelected());
        assertEquals(View.VISIBLE, post.shuffleButton.getVisibility());
    }

    @Test
    public void imageSearchListsTheServersImagesAndPickingOneShowsIt() {
        PostActivity post = start();
        post.searchBox.setText("cat");
        post.searchBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
        GridView grid = (GridView) post.findViewById(R.id.images_grid);
        AppHost.await(() -> grid.getAdapter().getCount() == 3);
        // Position and id 1 pick the second result; the post then records it by its server id with
        // type "search" and no CDN URL.
        grid.performItemClick(null, 1, 1);
        AppHost.await(() -> post.pendingPost.getImageSelected());
        assertEquals("search", post.pendingPost.getImageTypeString());
        assertNull(post.pendingPost.getClientImageCdnUrl());
        assertEquals(((ly.secret.android.model.Image) grid.getAdapter().getItem(1)).id, post.pendingPost.imageId);
    }

    @Test
    public void theDenIsChosenByItsTagOrByTapAndWhoWillSeeThisExplainsIt() {
        // commit() writes synchronously, so the den settings are stored before start() builds the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_den_name", "Acme").putString("pref_den_tag", "#acme").commit();
        PostActivity post = start();
        assertEquals(View.VISIBLE, post.findViewById(R.id.dens_selector).getVisibility());
        // Typing the den's tag marks the post for the den; tapping friends switches it back.
        post.messageEdit.setText("hi #acme");
        assertTrue(post.pendingPost.isDen());
        post.findViewById(R.id.friends).performClick();
        assertFalse(post.pendingPost.isDen());

        // The tap adds a fragment tagged "dialog"; running pending transactions makes it findable
        // at once.
        post.findViewById(R.id.who_will_see_this).performClick();
        post.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(post.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /**
     * Built with no intent extras.
     */
    private static PostActivity start() {
        return Robolectric.buildActivity(PostActivity.class).setup().get();
    }

    /**
     * Picks a 300 × 100 gallery image (red, black, white and blue bands of 100, 50, 50 and 100 px)
     * and saves CropImage's square.
     */
    private void pickPhoto(PostActivity post) {
        // Item 1 of the add-photo chooser is the one that starts the gallery pick, asserted by its
        // request code of 1.
        post.addPhotoButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult gallery = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(1, gallery.requestCode);
        // Each clipRect narrows the current clip, so each drawColor overpaints from a further left
        // edge to x 300, leaving the bands in order.
        Bitmap bands = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bands);
        c.drawColor(Color.RED);
        c.clipRect(100, 0, 300, 100);
        c.drawColor(Color.BLACK);
        c.clipRect(150, 0, 300, 100);
        c.drawColor(Color.WHITE);
        c.clipRect(200, 0, 300, 100);
        c.drawColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bands.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Registers the encoded PNG under the content URI so the activity's read through the
        // content resolver finds these bytes.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(post).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // The gallery result makes PostActivity start CropImage for a result; saving it untouched
        // returns its default crop, which is passed back as if the user had confirmed it.
        IntentForResult crop = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cropper.findViewById(R.id.crop_save).performClick();
        shadowOf(post).receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());
    }

    private static Bitmap shown(PostActivity post) {
        return ((BitmapDrawable) post.backgroundView.getDrawable()).getBitmap();
    }

    private static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** A finger on the message from (x0, y0) to (x1, y1), released there. */
    private static void swipe(PostActivity post, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Only DOWN and UP are sent, 50 ms apart with no moves, so the direction comes from those
        // two points; the coordinates are in messageEdit's own space because the events go to it
        // directly.
        post.messageEdit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        post.messageEdit.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** As swipe, with a move to (x1, y1) before the release. */
    private static void drag(PostActivity post, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        post.messageEdit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The single MOVE at the end point carries the whole drag distance at once.
        post.messageEdit.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x1, y1, 0));
        post.messageEdit.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
