/*
 * Drives MainActivity through Robolectric the way a user would, from launch through the editor,
 * the share screen and a night's catch to the statistics, and checks the views, intents, files and
 * stored values that result. Each test builds a fresh activity with start(), and the small helpers
 * click views and then advance the paused main looper so that fades and delayed steps finish
 * before anything is asserted. Stored values are read and written through the static
 * MainActivity.sFun, so a second activity built within one test sees what the first one saved,
 * which the tutorial and restore tests depend on.
 */
package com.melvivex.dreamcatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvivex.editor.ImageEditor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** One test for each thing that the app does, then the rules that they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        // setup() runs the activity through create, start, resume and visible in turn, so its
        // views are attached before any helper looks them up.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Six seconds of looper time let the work scheduled at launch run out, so the loading view
        // is already hidden when a test begins, as the launch test asserts.
        idle(6);
        return a;
    }

    /**
     * nineoldandroids keeps running animations in lists of the thread, which outlive a test, while
     * Robolectric drops the looper's messages between tests: let every animation end first.
     */
    @After
    public void endAnimations() {
        idle(3);
    }

    static void idle(int seconds) {
        // Advances the paused main looper's clock by the given time and runs each message that
        // falls due, which is how posted delays and animation frames progress in these tests; one
        // second is more than the 300 ms fades in GameState.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static int visibility(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static void click(MainActivity a, int id) {
        // performClick runs the listener at once, and the one second idle after it lets any fade
        // it starts finish, so the next assertion sees the final visibility.
        a.findViewById(id).performClick();
        idle(1);
    }

    static ViewGroup editorRoot(MainActivity a) {
        // The editor lives in the fragment with id R.id.editor; its root view holds the editor
        // canvas and the thumbnail strip that thumbs() finds by id.
        return (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.editor).getView();
    }

    static ImageEditor editor(MainActivity a) {
        // Relies on the ImageEditor being the first child of the fragment's root; a layout that
        // puts another view first makes this cast throw.
        return (ImageEditor) editorRoot(a).getChildAt(0);
    }

    static LinearLayout thumbs(MainActivity a) {
        return editorRoot(a).findViewById(R.id.thumbs);
    }

    static ImageEditor.EImage current(MainActivity a) {
        // With a null point this returns the selected layer, the one the layer buttons act on, or
        // null once every layer is removed, as the end of the layer test checks.
        return editor(a).getDraggableObjectAtPoint(null);
    }

    /** Opens the editor and adds the given items of one category (0 to 3). */
    static MainActivity openEditor(int category, int... items) {
        MainActivity a = start();
        click(a, R.id.button1_start);
        // Tapping tutor1_layout hides the first tutorial, as startOpensEditorWithFirstTutorialOnce
        // checks.
        click(a, R.id.tutor1_layout);
        // The category index picks one of four buttons, so 0 opens category1 and 3 opens
        // category4; an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        click(a, new int[]{R.id.category1, R.id.category2, R.id.category3, R.id.category4}[category]);
        for (int item : items)
            ((ViewGroup) a.findViewById(R.id.categories_inner_layout)).getChildAt(item).performClick();
        // Items are child positions in categories_inner_layout, clicked one after another with no
        // idle between them, and this one idle lets whatever they started settle; for example item
        // 2 of category 1 is circle_3.
        idle(1);
        return a;
    }

    static MainActivity finished() {
        // Two beads from the first category, bead_1 then bead_2, are the layers that the share,
        // save, catch and restore tests expect in savedItems and in the thumbnails.
        MainActivity a = openEditor(0, 0, 1);
        click(a, R.id.btn_ok);
        return a;
    }

    static ArrayList<ArrayList<String>> rows() {
        // Each row of the "Date" array is one stored catch, held as a list of strings.
        return MainActivity.sFun.getArray("Date");
    }

    @Test
    public void launchShowsStartScreenAfterLoadingAndPollsWazzAd() {
        MainActivity a = start();
        assertEquals(View.INVISIBLE, visibility(a, R.id.loading));
        // Only the four start screen views are asserted; the print below lists the rest of the
        // visible tree under the menu.
        for (int id : new int[]{R.id.startscreen, R.id.button1_start, R.id.button2_stat, R.id.button3_more})
            assertEquals(View.VISIBLE, visibility(a, id));
        assertFalse(MainActivity.sFun.getVar("wazzad_showtime").isEmpty());
        printVisible(a.findViewById(R.id.menu), "");
    }

    /** Prints what the start screen shows, for the README's start command. */
    static void printVisible(View v, String indent) {
        // A hidden view is skipped together with its whole subtree, so only what is on screen is
        // printed.
        if (v.getVisibility() != View.VISIBLE) return;
        // Views without an id print an empty name, since getResourceEntryName throws
        // Resources.NotFoundException for NO_ID.
        String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        // A TextView prints its text and any other view its content description, which may be null
        // and then prints nothing after the name.
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        System.out.println(indent + id + (text == null ? "" : " \"" + text + "\""));
        // Children print two spaces deeper than their parent, so the output reads as an indented
        // tree.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printVisible(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void startOpensEditorWithFirstTutorialOnce() {
        MainActivity a = start();
        click(a, R.id.button1_start);
        assertEquals(View.INVISIBLE, visibility(a, R.id.menu));
        assertEquals(View.VISIBLE, visibility(a, R.id.editor_layout));
        assertEquals(View.VISIBLE, visibility(a, R.id.tutor1_layout));
        click(a, R.id.tutor1_layout);
        assertEquals(View.INVISIBLE, visibility(a, R.id.tutor1_layout));

        // A second activity in the same test reads what the first stored, so button1_start now
        // opens the editor with no tutorial; this checks that the shown-once mark outlives the
        // activity.
        MainActivity again = start();
        click(again, R.id.button1_start);
        assertEquals(View.VISIBLE, visibility(again, R.id.editor_layout));
        assertEquals(View.INVISIBLE, visibility(again, R.id.tutor1_layout));
    }

    @Test
    public void categoryOpensItsIconsAndBackSlidesAway() {
        MainActivity a = openEditor(0);
        // Expected icon counts in the order of the four buttons; since 5 follows 12, each click
        // replaces the inner list rather than adding to it.
        int[] counts = {12, 5, 14, 12};
        int[] buttons = {R.id.category1, R.id.category2, R.id.category3, R.id.category4};
        for (int i = 0; i < 4; i++) {
            click(a, buttons[i]);
            assertEquals(View.VISIBLE, visibility(a, R.id.category_inner));
            assertEquals(counts[i], ((ViewGroup) a.findViewById(R.id.categories_inner_layout)).getChildCount());
        }
        // back_category hides the inner list with INVISIBLE, and the idle inside click covers the
        // slide.
        click(a, R.id.back_category);
        assertEquals(View.INVISIBLE, visibility(a, R.id.category_inner));
    }

    // Also the thumbnails' pictures and clicks
    @Test
    public void iconAddsLayerWithThumbnailAndButtons() {
        // Category 1 item 2 adds circle_3 as the only layer; with one layer btn_layer_up stays
        // hidden and btn_back is GONE, while btn_ok already shows.
        MainActivity a = openEditor(1, 2);
        View root = editorRoot(a);
        assertEquals(1, thumbs(a).getChildCount());
        assertEquals(R.drawable.circle_3, current(a).resId);
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_ok).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.btn_layer_up).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btn_back).getVisibility());

        ((ViewGroup) a.findViewById(R.id.categories_inner_layout)).getChildAt(4).performClick();
        // With a second layer the layer buttons and the layer view show, each thumbnail has a
        // picture, and the new layer circle_5 becomes the selected one.
        idle(1);
        assertEquals(2, thumbs(a).getChildCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_layer_up).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layer).getVisibility());
        for (int i = 0; i < 2; i++)
            assertNotNull(((ImageView) thumbs(a).getChildAt(i)).getDrawable());
        assertEquals(R.drawable.circle_5, current(a).resId);

        // Tapping a thumbnail selects its layer with no idle needed, and the backgrounds switch so
        // that only the selected one uses item_current.
        thumbs(a).getChildAt(0).performClick();
        assertEquals(R.drawable.circle_3, current(a).resId);
        assertEquals(R.mipmap.item_current, shadowOf(thumbs(a).getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.item_normal, shadowOf(thumbs(a).getChildAt(1).getBackground()).getCreatedFromResId());
    }

    // Layer order, remove and undo (once)
    @Test
    public void layerButtonsReorderRemoveAndUndo() {
        // Three beads stack in the order added with bead_3 on top and selected. Trace bottom
        // first: down turns [1,2,3] into [1,3,2], then [3,1,2]; the third down changes nothing and
        // up gives [1,3,2], which is the order savedItems reports.
        MainActivity a = openEditor(0, 0, 1, 2);
        View root = editorRoot(a);
        root.findViewById(R.id.btn_layer_up).performClick(); // already on top: nothing moves
        root.findViewById(R.id.btn_layer_down).performClick();
        root.findViewById(R.id.btn_layer_down).performClick();
        root.findViewById(R.id.btn_layer_down).performClick(); // already at the bottom
        assertEquals(R.drawable.bead_3, current(a).resId);
        root.findViewById(R.id.btn_layer_up).performClick();
        click(a, R.id.btn_ok);
        assertEquals(Arrays.asList(R.drawable.bead_1, R.drawable.bead_3, R.drawable.bead_2), savedItems());

        // onBackClick returns from the share screen to the editor, whose buttons root still finds.
        a.onBackClick(null); // share screen back to the editor
        // Removing the selected bead_3 leaves two layers with bead_1 selected and shows undo.
        root.findViewById(R.id.btn_remove).performClick();
        idle(1);
        assertEquals(2, thumbs(a).getChildCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_undo).getVisibility());
        assertEquals(R.drawable.bead_1, current(a).resId);
        // Undo puts bead_3 back and selects it, then hides itself, so only the last removal can be
        // undone and a second undo does nothing.
        root.findViewById(R.id.btn_undo).performClick();
        idle(1);
        assertEquals(3, thumbs(a).getChildCount());
        assertEquals(R.drawable.bead_3, current(a).resId);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.btn_undo).getVisibility());
        root.findViewById(R.id.btn_undo).performClick(); // nothing left to restore
        assertEquals(3, thumbs(a).getChildCount());
        // removeCurrent is called on the editor directly, once for each of the three layers.
        for (int i = 0; i < 3; i++) editor(a).removeCurrent();
        assertNull(current(a));
    }

    static ArrayList<Integer> savedItems() {
        ArrayList<Integer> items = new ArrayList<>();
        // The layers saved under "MyCatcher" come back as EImageArray entries whose image field is
        // the drawable resource id, in stored order.
        for (ImageEditor.EImageArray e : MainActivity.sFun.getArrayImage("MyCatcher")) items.add(e.image);
        return items;
    }

    /**
     * Builds a MotionEvent from x, y pairs: two values give one pointer and four give two, each
     * with a pointer id equal to its index.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Both times are 0 and both precisions 1; meta state, buttons, device, edge flags, source
        // and flags are all 0.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Sets the pointer index bits to 1 on top of ACTION_POINTER_DOWN, so getActionMasked still
     * reads POINTER_DOWN and getActionIndex reads 1, the second pointer; SECOND_UP does the same
     * for a lift.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    // Touch selects the nearest image, one finger drags, two fingers scale and turn; the border fits the image
    @Test
    public void touchSelectsDragsPinchesAndTwists() {
        MainActivity a = openEditor(0, 0, 1);
        ImageEditor e = editor(a);
        ImageEditor.EImage second = current(a);
        // Moves the second image to (250, 100), away from the first, so a touch at (160, 200)
        // finds the first and one at (240, 100) finds the second.
        second.position.set(250, 100);
        float x = second.position.x, y = second.position.y, scale = second.scale.x;

        e.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 200)); // nearest to the first
        ImageEditor.EImage first = current(a);
        assertEquals(R.drawable.bead_1, first.resId);
        // The move travels (30, 40) from the down point, and the asserted end (190, 242) is the
        // first image's start (160, 202) plus exactly that travel.
        e.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 190, 240));
        e.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 190, 240));
        assertEquals(new android.graphics.PointF(190, 242), first.position);

        e.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 240, 100));
        assertEquals(second, current(a));
        // Pinch trace: the fingers start 20 apart with midpoint (250, 100); moving them to 230 and
        // 270 makes the distance 40, so the scale doubles while the midpoint, and so x, stays put.
        e.dispatchTouchEvent(touch(SECOND_DOWN, 240, 100, 260, 100));
        e.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 230, 100, 270, 100));
        assertEquals(2 * scale, second.scale.x, 1e-4);
        assertEquals(x, second.position.x, 1e-4);
        // The fingers now lie on a vertical line, still 40 apart, so the scale stays doubled; the
        // line's angle goes from atan2(0, 20) = 0 to atan2(40, 0) = 90 degrees, and the midpoint
        // (250, 100) keeps y.
        e.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 80, 250, 120));
        assertEquals(90, second.rotation, 1e-3);
        assertEquals(y, second.position.y, 1e-4);
        // Lifting the second finger re-anchors on the first finger alone at (250, 80), so a move
        // to (260, 80) shifts the image by 10 in x and leaves the doubled scale alone.
        e.dispatchTouchEvent(touch(SECOND_UP, 250, 80, 250, 120));
        e.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 260, 80));
        assertEquals(x + 10, second.position.x, 1e-4);
        assertEquals(2 * scale, second.scale.x, 1e-4);
        e.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 260, 80));
        // After ACTION_UP no layer is being dragged, so a move without a new down has no effect.
        e.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 80)); // after the lift nothing moves
        assertEquals(x + 10, second.position.x, 1e-4);

        // A 200 by 100 bitmap becomes a new selected layer, so its border's half sizes are 100 and
        // 50 before scaling.
        e.addImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        ImageEditor.EImage wide = current(a);
        float[] corner = new float[2];
        // The overridden drawLine keeps only the start of the latest call, so after draw() corner
        // holds the start of the border's last line.
        e.draw(new Canvas() {
            public void drawLine(float x0, float y0, float x1, float y1, Paint p) { corner[0] = x0; corner[1] = y0; }
        }); // the last line starts at the top left corner
        // Top left corner: the centre minus half the width and half the height, each times the
        // layer's scale.
        assertEquals(wide.position.x - 100 * wide.scale.x, corner[0], 1e-3);
        assertEquals(wide.position.y - 50 * wide.scale.y, corner[1], 1e-3);
    }

    @Test
    public void okBuildsShareScreenSavesLayersAndShowsSecondTutorial() {
        MainActivity a = finished();
        assertEquals(View.INVISIBLE, visibility(a, R.id.editor_layout));
        assertEquals(View.VISIBLE, visibility(a, R.id.share_layout));
        assertEquals(View.VISIBLE, visibility(a, R.id.tutor2_layout));
        assertNotNull(((ImageView) a.findViewById(R.id.share_img)).getDrawable());
        assertNotNull(((ImageView) a.findViewById(R.id.dreamcatcher)).getDrawable());
        // The composite bitmap_sh must have the same width as bitmap_share.
        assertEquals(a.bitmap_share.getWidth(), a.bitmap_sh.getWidth());
        assertEquals(Arrays.asList(R.drawable.bead_1, R.drawable.bead_2), savedItems());
    }

    // ImageEditor: no item in final mode; the layers are saved once until reset, and only when asked
    @Test
    public void finalModeRefusesItemsAndLayersAreSavedOnceUntilReset() {
        MainActivity a = finished();
        // -1 from addImageResource means no layer was added while the editor is in final mode.
        assertEquals(-1, editor(a).addImageResource(R.drawable.bead_5));
        // Back returns to the editor; adding circle_1 and pressing ok again leaves the saved list
        // as it was.
        a.onBackPressed();
        click(a, R.id.category2);
        ((ViewGroup) a.findViewById(R.id.categories_inner_layout)).getChildAt(0).performClick();
        click(a, R.id.btn_ok);
        assertEquals(Arrays.asList(R.drawable.bead_1, R.drawable.bead_2), savedItems());

        // Two backs go from share to editor and from editor to the dialog, whose negative button
        // clears the layers, so the next ok saves the new single layer circle_1.
        a.onBackPressed();
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1);
        click(a, R.id.button1_start);
        click(a, R.id.category2);
        ((ViewGroup) a.findViewById(R.id.categories_inner_layout)).getChildAt(0).performClick();
        click(a, R.id.btn_ok);
        assertEquals(Arrays.asList(R.drawable.circle_1), savedItems());

        new ImageEditor(a).addImageResource(R.drawable.bead_5); // dropped unsaved: reclaiming it saves nothing
        // System.gc and runFinalization are only requests to the runtime, so the pair is repeated
        // to give the dropped editor a chance to be collected before the saved layers are read
        // again.
        for (int i = 0; i < 5; i++) {
            System.gc();
            System.runFinalization();
        }
        assertEquals(Arrays.asList(R.drawable.circle_1), savedItems());
    }

    @Test
    public void shareActionsSendTheComposite() {
        MainActivity a = finished();
        // Expected share text: five strings joined by single spaces, in this order.
        String text = a.getString(R.string.iplay) + " " + a.getString(R.string.inapp) + " "
                + a.getString(R.string.app_name) + " " + a.getString(R.string.hash) + " " + a.getString(R.string.share_link);

        // Share opens a chooser wrapping an ACTION_SEND whose stream is a file Uri; a non-empty
        // file shows the PNG was written before the intent started.
        a.onShareClick(null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // onInstaClick sends the same intent, aimed with setPackage at com.instagram.android.
        a.onInstaClick(null);
        Intent insta = shadowOf(a).getNextStartedActivity();
        assertEquals("com.instagram.android", insta.getPackage());
        assertEquals(text, insta.getStringExtra(Intent.EXTRA_TEXT));

        // onVkClick starts the send for a result; activityResultVK gives 0 for that request code
        // and 1 for any other.
        a.onVkClick(null);
        org.robolectric.shadows.ShadowActivity.IntentForResult vk = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.vkontakte.android", vk.intent.getPackage());
        assertEquals(0, a.shareAll.activityResultVK(vk.requestCode, 0, null));
        assertEquals(1, a.shareAll.activityResultVK(vk.requestCode + 1, 0, null));

        // No VK app: its store page opens
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vkontakte.android"));
        // checkActivities(true) makes starting an intent that nothing resolves throw
        // ActivityNotFoundException; with only the market details intent given a resolver, sendTo
        // falls back to the store page.
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        shadowOf(a.getApplication()).checkActivities(true);
        a.onVkClick(null);
        assertEquals(store.getData(), shadowOf(a).getNextStartedActivity().getData());
    }

    // Save asks for the permission; granted writes the PNG, denied shows a toast
    @Test
    public void saveWritesPngOncePermissionGranted() {
        MainActivity a = finished();
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // The first click asks for WRITE_EXTERNAL_STORAGE, which is not yet held.
        a.onSaveClick(null);
        assertEquals(write[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A denied result shows the permission_notgranted toast and writes nothing to Pictures.
        a.onRequestPermissionsResult(2, write, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());
        assertFalse(pictures.exists() && pictures.list().length > 0);

        // A granted result writes one PNG right away; once the permission is held, a click saves
        // without asking, adding a second file and toasting its absolute path.
        a.onRequestPermissionsResult(2, write, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, pictures.list().length);
        shadowOf(a.getApplication()).grantPermissions(write);
        a.onSaveClick(null);
        assertEquals(2, pictures.list().length);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(pictures.getAbsolutePath()));
    }

    @Test
    public void startCatchStoresTimeAndPictureAndShowsWakeupScreen() {
        MainActivity a = finished();
        click(a, R.id.tutor2_layout);
        a.onStartCatchClick(null);
        idle(1);
        assertEquals(View.INVISIBLE, visibility(a, R.id.share_layout));
        assertEquals(View.VISIBLE, visibility(a, R.id.wakeup_layout));
        assertEquals(View.VISIBLE, visibility(a, R.id.tutor3_layout));
        // Fifteen stars fill star_layout; the wake-up test checks they are removed again.
        assertEquals(15, ((ViewGroup) a.findViewById(R.id.star_layout)).getChildCount());
        assertNotNull(a.findViewById(R.id.wakeup_sun).getAnimation());
        // The catch start time and the composite, stored as Base64, are kept; the decoded image
        // has the share bitmap's width, and bitmap_sh is set to null.
        assertFalse(MainActivity.sFun.getVar("startCatch").isEmpty());
        assertEquals(a.bitmap_share.getWidth(), SFun.decodeBase64(MainActivity.sFun.getVar("catchImg")).getWidth());
        assertNull(a.bitmap_sh);
    }

    static void catchFor(long minutes) {
        // Backdates the stored catch start by the given minutes, so onWakeupClick sees a catch of
        // that length without waiting.
        MainActivity.sFun.setVar("startCatch", String.valueOf(System.currentTimeMillis() - minutes * 60000));
    }

    // Wake up, and the 15 minute rule
    @Test
    public void wakeupAppendsLongCatchesAndDropsShortOnes() {
        MainActivity a = start();
        // 485 minutes gives row 1 with 8, the whole hours, in its second field and four fields in
        // all; the start time is cleared, the stats show and the stars are removed.
        catchFor(8 * 60 + 5);
        a.onWakeupClick(null);
        assertEquals(Arrays.asList("1", "8"), rows().get(0).subList(0, 2));
        assertEquals(4, rows().get(0).size());
        assertEquals("", MainActivity.sFun.getVar("startCatch"));
        assertEquals(View.VISIBLE, visibility(a, R.id.stat_layout));
        assertEquals(View.INVISIBLE, visibility(a, R.id.wakeup_layout));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.star_layout)).getChildCount());

        // A 15 minute catch adds no row yet still clears the start time, while 16 minutes adds row
        // 2 with 0 whole hours, so the cut-off lies between 15 and 16 minutes.
        catchFor(15);
        a.onWakeupClick(null);
        assertEquals(1, rows().size());
        assertEquals("", MainActivity.sFun.getVar("startCatch"));

        catchFor(16);
        a.onWakeupClick(null);
        assertEquals(Arrays.asList("2", "0"), rows().get(1).subList(0, 2));
    }

    @Test
    public void dateDifferenceTruncatesEachUnit() {
        // Trace with the later time first: 30,659,999 ms gives 30659 whole seconds, 30659 / 60 =
        // 510 whole minutes and 510 / 60 = 8 whole hours, each truncated rather than rounded.
        long[] d = new MainActivity().dateDifference(30_600_000L + 59_999L, 0L);
        assertEquals(30659, d[0]);
        assertEquals(510, d[1]);
        assertEquals(8, d[2]);
    }

    @Test
    public void wazzAdShowsAtMostEveryFiveMinutes() {
        start();
        SFun s = MainActivity.sFun;
        // An empty time lets the ad show; a showing five minutes back is still too recent, six
        // minutes back is not.
        s.setVar("wazzad_showtime", "");
        assertTrue(s.checkWazzAdShow());
        s.setVar("wazzad_showtime", String.valueOf(System.currentTimeMillis() - 5 * 60000));
        assertFalse(s.checkWazzAdShow());
        s.setVar("wazzad_showtime", String.valueOf(System.currentTimeMillis() - 6 * 60000));
        assertTrue(s.checkWazzAdShow());
    }

    @Test
    public void statsShowTableOrNoneAndColumnHints() {
        MainActivity a = start();
        click(a, R.id.button2_stat);
        assertEquals(View.VISIBLE, visibility(a, R.id.stat_layout));
        assertEquals(View.VISIBLE, visibility(a, R.id.stat_none));
        // With no rows stat_none shows; onRepeatClick returns to the menu so the stats can be
        // opened again once rows are stored.
        a.onRepeatClick(null);
        idle(1);

        ArrayList<ArrayList<String>> saved = new ArrayList<>();
        saved.add(new ArrayList<>(Arrays.asList("1", "7", "3", "2")));
        saved.add(new ArrayList<>(Arrays.asList("2", "6", "0", "5")));
        // Two rows of four strings are stored directly; the table then has one child per row, and
        // the fourth cell of the second row reads "5".
        MainActivity.sFun.setArray("Date", saved);
        click(a, R.id.button2_stat);
        assertEquals(View.INVISIBLE, visibility(a, R.id.stat_none));
        ViewGroup table = (ViewGroup) ((ViewGroup) a.findViewById(R.id.stat_table_inner)).getChildAt(0);
        assertEquals(2, table.getChildCount());
        assertEquals("5", ((TextView) ((ViewGroup) table.getChildAt(1)).getChildAt(3)).getText().toString());

        View time = a.findViewById(R.id.ic_table_time);
        // A touch down at (5, 5) on the time column's icon shows the head description with
        // stat_head2; clicking that description hides it.
        time.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        idle(1);
        assertEquals(View.VISIBLE, visibility(a, R.id.stat_table_head_descr));
        assertEquals(a.getString(R.string.stat_head2),
                ((TextView) a.findViewById(R.id.stat_table_head_descr_text)).getText().toString());
        click(a, R.id.stat_table_head_descr);
        assertEquals(View.INVISIBLE, visibility(a, R.id.stat_table_head_descr));
    }

    @Test
    public void moreOpensStoreSearch() {
        MainActivity a = start();
        click(a, R.id.button3_more);
        // More starts an ACTION_VIEW whose Uri has the market scheme.
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    // The editor's dialog, Yes keeps the layers and No clears them
    @Test
    public void backFromEditorAsksAndNoClearsLayers() {
        MainActivity a = openEditor(2, 0, 1);
        a.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Back from the editor opens a dialog, and Yes returns to the menu while keeping both
        // thumbnails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(View.VISIBLE, visibility(a, R.id.menu));
        assertEquals(View.INVISIBLE, visibility(a, R.id.editor_layout));
        assertEquals(2, thumbs(a).getChildCount());

        click(a, R.id.button1_start);
        assertEquals(View.VISIBLE, visibility(a, R.id.editor_layout));
        // No also returns to the menu but clears every layer and hides btn_ok.
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertEquals(View.VISIBLE, visibility(a, R.id.menu));
        assertEquals(0, thumbs(a).getChildCount());
        assertEquals(View.INVISIBLE, editorRoot(a).findViewById(R.id.btn_ok).getVisibility());

        // Back on the menu finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // Share screen back to the editor, stats back to the menu
    @Test
    public void backStepsFromShareToEditorAndFromStatsToMenu() {
        MainActivity a = finished();
        // Back from the share screen returns to the editor with bot_layout showing again.
        a.onBackPressed();
        assertEquals(View.VISIBLE, visibility(a, R.id.editor_layout));
        assertEquals(View.INVISIBLE, visibility(a, R.id.share_layout));
        assertEquals(View.VISIBLE, editorRoot(a).findViewById(R.id.bot_layout).getVisibility());

        // In a fresh activity, back from the stats returns to the menu without finishing.
        MainActivity b = start();
        click(b, R.id.button2_stat);
        b.onBackPressed();
        idle(1);
        assertEquals(View.VISIBLE, visibility(b, R.id.menu));
        assertEquals(View.INVISIBLE, visibility(b, R.id.stat_layout));
        assertFalse(b.isFinishing());
    }

    // A layer added after the restore gets an id of its own
    @Test
    public void recreatingRestoresCatchAndLayers() {
        MainActivity a = finished();
        a.onStartCatchClick(null);
        Bitmap picture = a.bitmap_share;

        // The stored catch makes the next activity open straight on the wake-up screen showing the
        // stored picture, with both layers restored.
        MainActivity b = start();
        assertEquals(View.VISIBLE, visibility(b, R.id.wakeup_layout));
        assertEquals(View.INVISIBLE, visibility(b, R.id.menu));
        Bitmap shown = ((BitmapDrawable) ((ImageView) b.findViewById(R.id.dreamcatcher)).getDrawable()).getBitmap();
        assertEquals(picture.getWidth(), shown.getWidth());
        assertEquals(2, thumbs(b).getChildCount());
        // Thumbnails are square, each side equal to the strip's laid-out height, which must be
        // above zero.
        int side = thumbs(b).getHeight();
        assertTrue(side > 0);
        for (int i = 0; i < 2; i++) {
            View thumb = thumbs(b).getChildAt(i);
            assertEquals(side, thumb.getWidth());
            assertEquals(side, thumb.getHeight());
            assertNotNull(((ImageView) thumb).getDrawable());
        }
        // The last restored layer, bead_2, is selected, and tapping the first thumbnail selects
        // bead_1.
        assertEquals(R.drawable.bead_2, current(b).resId);
        thumbs(b).getChildAt(0).performClick();
        assertEquals(R.drawable.bead_1, current(b).resId);
        // Item 4 of category 1 added after the restore becomes the selected layer, bead_5, rather
        // than a restored one.
        click(b, R.id.category1);
        ((ViewGroup) b.findViewById(R.id.categories_inner_layout)).getChildAt(4).performClick();
        assertEquals(R.drawable.bead_5, current(b).resId);
    }
}
