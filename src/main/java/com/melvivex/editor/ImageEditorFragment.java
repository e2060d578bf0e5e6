/*
 * Runs an image editor screen that stacks images as layers in an ImageEditor canvas and shows one
 * thumbnail per layer in a horizontal strip. The images list, the strip's children and
 * currentImage share indices, and the handlers that reorder, remove or add images update all three
 * together so an index names the same image everywhere. Tapping a thumbnail selects its layer, and
 * the buttons move that layer, remove it with a one-step undo, or switch between edit and final
 * modes, reporting to the host through ImageEditorCallback. On creation, images saved under
 * "MyCatcher" are restored after the strip is laid out, and checkLayers refreshes button
 * visibility after each change.
 */
package com.melvivex.editor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melvivex.dreamcatcher.R;
import com.melvivex.dreamcatcher.SFun;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.Collections;

public class ImageEditorFragment extends Fragment {

    private final static String TAG = "ImageEditorFragment";
    private View rootView = null;
    private ImageEditor editor = null;
    /**
     * Side of a square thumbnail, filled lazily by initSizes and zero until then.
     */
    private Point thumb_size = new Point();
    private ImageView btn_ok = null;
    private ImageView btn_back = null;
    private ImageView btn_undo = null;
    private ImageView btn_layer_up = null;
    private ImageView btn_layer_down = null;
    private ImageView btn_remove = null;
    private LinearLayout thumbs = null;
    private LinearLayout bot_layout = null;
    /**
     * Kept in the same order as the thumbs children: inactive images are inserted at index 0 and
     * active ones appended at the end.
     */
    private ArrayList<EditorImage> images = new ArrayList<>();
    /**
     * Holds at most the most recently removed image, since a removal clears it first, so undo can
     * restore only that one, once: undo clears it too.
     */
    private ArrayList<EditorImageDeleted> images_deleted = new ArrayList<>();
    private ArrayList<PointF> imagesPos = new ArrayList<>();
    private SFun sFun;
    /**
     * Index into images and thumbs of the highlighted thumbnail, or -1 when nothing is selected.
     */
    private int currentImage = -1;
    /**
     * May be null, so each notification below checks it first.
     */
    private ImageEditorCallback callback = null;

    /**
     * Back in edit mode sends ImageEditorBack, back in final mode returns to edit and sends
     * ImageEditorUnDone, and ok sends ImageEditorDone.
     */
    public interface ImageEditorCallback {
        public void ImageEditorAdd();
        public void ImageEditorBack();
        public void ImageEditorDone();
        public void ImageEditorUnDone();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_image_editor, container, false);

        editor = rootView.findViewById(R.id.editor);
        btn_ok = rootView.findViewById(R.id.btn_ok);
        btn_undo = rootView.findViewById(R.id.btn_undo);
        btn_back = rootView.findViewById(R.id.btn_back);
        btn_layer_up = rootView.findViewById(R.id.btn_layer_up);
        btn_layer_down = rootView.findViewById(R.id.btn_layer_down);
        btn_remove = rootView.findViewById(R.id.btn_remove);
        thumbs = rootView.findViewById(R.id.thumbs);
        bot_layout = rootView.findViewById(R.id.bot_layout);


        btn_layer_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when an image is selected and is not already last; with 3 images and
                // currentImage 1, index 1 swaps with 2 and currentImage becomes 2, while at 2
                // nothing happens.
                if (currentImage >= 0 && currentImage < images.size() - 1) {
                    setEditorMode(ImageEditor.Mode.EDIT);
                    editor.bringLayerUp(images.get(currentImage).layerId);
                    // Swapping the list and the strip the same way keeps their indices aligned,
                    // and currentImage follows the moved image so its highlight stays on it.
                    Collections.swap(images, currentImage, currentImage + 1);
                    swapViews(currentImage, currentImage + 1);
                    currentImage++;
                }
            }
        });
        btn_layer_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when the selected image is not already first; index 0 has nothing
                // below it.
                if (currentImage>0&&currentImage < images.size()) {
                    setEditorMode(ImageEditor.Mode.EDIT);
                    editor.bringLayerDown(images.get(currentImage).layerId);
                    Collections.swap(images, currentImage, currentImage - 1);
                    swapViews(currentImage, currentImage - 1);
                    currentImage--;
                }
            }
        });

        btn_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentImage >= 0 && currentImage < images.size()) {
                    setEditorMode(ImageEditor.Mode.EDIT);
                    // Clearing first means undo can only bring back this removal.
                    images_deleted.clear();
                    // Only the resource, active flag and layer id are recorded, which is all
                    // addImageOnstart needs to rebuild the entry.
                    EditorImageDeleted eid = new EditorImageDeleted(images.get(currentImage).resId, images.get(currentImage).isActive, images.get(currentImage).layerId);
                    images_deleted.add(eid);
                    // The editor removes the layer it has chosen, which setCurrentImage chose
                    // through chooseLayer when this image became current.
                    editor.removeCurrent();
                    images.remove(currentImage);
                    thumbs.removeViewAt(currentImage);
                    // Selection moves to the first thumbnail, not the neighbour: removing index 2
                    // of 3 leaves 2 images and selects index 0.
                    if (thumbs.getChildCount() > 0) {
                        setCurrentImage(thumbs.getChildAt(0));
                    } else {
                        currentImage = -1;
                    }

                    // The undo button appears with the first removal and fades in only when it is
                    // hidden.
                    if (btn_undo.getVisibility() == View.INVISIBLE) {
                        btn_undo.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeIn).duration(300).playOn(btn_undo);
                    }
                    checkLayers();
                }
            }
        });

        btn_undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button fades out and is made invisible only when the animation ends, so it
                // stays tappable for those 300 ms.
                YoYo.with(Techniques.FadeOut).duration(300).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        btn_undo.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).playOn(btn_undo);
                // The returned id becomes the layer id of the restored entry, linking its
                // thumbnail to the editor's restored layer.
                int lid = editor.undoRemoveCurrent();

                if(!images_deleted.isEmpty() && images_deleted.get(0)!=null) {
                    // addImageOnstart is used so no new layer is created in the editor; the
                    // restored image goes to the front if inactive or the end if active, not back
                    // to its old position, and becomes the selection.
                    addImageOnstart(images_deleted.get(0).resId, images_deleted.get(0).isActive, lid);
                    images_deleted.clear();
                }

                checkLayers();
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In final mode back returns to editing rather than leaving, so the host hears
                // ImageEditorUnDone instead of ImageEditorBack.
                if (editor.getMode() == ImageEditor.Mode.FINAL) {
                    setEditorMode(ImageEditor.Mode.EDIT);
                    if (callback != null)
                        callback.ImageEditorUnDone();
                } else {
                    if (callback != null)
                        callback.ImageEditorBack();
                }
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Final mode hides the bottom bar before the host is told the edit is done.
                setEditorMode(ImageEditor.Mode.FINAL);
                if (callback != null)
                    callback.ImageEditorDone();
            }
        });
        sFun = new SFun(getActivity());
        // Restores the images saved under "MyCatcher", keeping their stored layer ids, once the
        // strip has been laid out, so that the thumbnails take its height.
        thumbs.post(new Runnable() {
            public void run() {
                // A null result means nothing was stored, and only the layer button states are
                // refreshed.
                if(sFun.getArrayImage("MyCatcher") !=null) {
                    ArrayList<ImageEditor.EImageArray> gsonarray = sFun.getArrayImage("MyCatcher");

                    // Each entry goes through addImageOnstart, so inactive entries are inserted at
                    // the front in reverse stored order: stored [A inactive, B inactive] gives
                    // strip [B, A].
                    for (int i = 0; i < gsonarray.size(); i++)
                        addImageOnstart(gsonarray.get(i).image, gsonarray.get(i).active,gsonarray.get(i).id);
                }
                // Sets button visibility for the restored images.
                checkLayers();
            }
        });
        // Starts in edit mode.
        setEditorMode(ImageEditor.Mode.EDIT);

        return rootView;
    }

    /**
     * With two or more images it shows the layer buttons, the layer panel and ok; with one it
     * fades out the layer buttons but keeps the panel and ok; with none it fades out ok and the
     * layer buttons. Fade-ins run only for views still INVISIBLE, so repeated calls do not replay
     * them.
     */
    private void checkLayers() {
        if (images.size() > 1) {
            if (btn_layer_up.getVisibility() == View.INVISIBLE) {
                btn_layer_up.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(300).playOn(btn_layer_up);
            }
            if (btn_layer_down.getVisibility() == View.INVISIBLE) {
                btn_layer_down.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(300).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Setting both visible again at the end keeps them shown even if a
                        // fade-out started from the one-image case ends around the same time.
                        btn_layer_up.setVisibility(View.VISIBLE);
                        btn_layer_down.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).playOn(btn_layer_down);
            }
            if (rootView.findViewById(R.id.layer).getVisibility() == View.INVISIBLE) {
                rootView.findViewById(R.id.layer).setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInUp).duration(300).playOn(rootView.findViewById(R.id.layer));
            }
            if (btn_ok.getVisibility() == View.INVISIBLE) {
                btn_ok.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(300).playOn(btn_ok);
            }
        } else if (images.size() == 1) {
            // Visibility changes only when the fade-out ends, so during those 300 ms this check
            // still sees VISIBLE and a second call would start another fade.
            if (btn_layer_up.getVisibility() == View.VISIBLE || btn_layer_down.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.FadeOut).duration(300).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        btn_layer_up.setVisibility(View.INVISIBLE);
                        btn_layer_down.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).playOn(btn_layer_up);
                YoYo.with(Techniques.FadeOut).duration(300).playOn(btn_layer_down);
            }
            if (rootView.findViewById(R.id.layer).getVisibility() == View.INVISIBLE) {
                rootView.findViewById(R.id.layer).setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInUp).duration(300).playOn(rootView.findViewById(R.id.layer));
            }
            if (btn_ok.getVisibility() == View.INVISIBLE) {
                btn_ok.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(300).playOn(btn_ok);
            }
        }
        // A separate check rather than an else; here the ok fade-out runs on every call without a
        // visibility check.
        if (images.size() == 0) {

            YoYo.with(Techniques.FadeOut).duration(300).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    btn_ok.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).playOn(btn_ok);
            if (btn_layer_up.getVisibility() == View.VISIBLE || btn_layer_down.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.FadeOut).duration(300).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        btn_layer_up.setVisibility(View.INVISIBLE);
                        btn_layer_down.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).playOn(btn_layer_up);
                YoYo.with(Techniques.FadeOut).duration(300).playOn(btn_layer_down);
            }

        }
    }

    /**
     * Thumbnails are squares whose side is the height of the strip. The value is read only while x
     * is still 0, so the first add must come after the strip's layout.
     */
    private void initSizes() {
        // If the strip has not been laid out its height is 0, that thumbnail gets zero size, and x
        // stays 0, so a later call reads the height again.
        if (thumb_size.x == 0) {
            thumb_size.x = thumbs.getHeight();
            thumb_size.y = thumbs.getHeight();
        }
    }

    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    public void show() {
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Clears the strip, the list and the editor, then checkLayers takes the zero-image path to
     * hide ok and the layer buttons.
     */
    public void reset() {
        thumbs.removeAllViews();
        images.clear();
        editor.reset();
        checkLayers();
    }

    public void setCallback(ImageEditorCallback callback) {
        this.callback = callback;
    }

    /**
     * Switches to final mode first so the editor draws its final look, and that mode stays set
     * after the call.
     */
    public Bitmap getResult() {
        setEditorMode(ImageEditor.Mode.FINAL);
        editor.setDrawingCacheEnabled(true);
        // The bitmap is created while the drawing cache is enabled, because the cache is turned
        // off right after.
        Bitmap bitmap = Bitmap.createBitmap(editor.getDrawingCache());
        editor.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Modes other than EDIT and FINAL leave the bottom bar as it is but still reach the editor.
     */
    public void setEditorMode(ImageEditor.Mode mode) {
        if (mode == ImageEditor.Mode.EDIT) {
            bot_layout.setVisibility(View.VISIBLE);
        } else if (mode == ImageEditor.Mode.FINAL) {
            bot_layout.setVisibility(View.INVISIBLE);
        }
        editor.setMode(mode);
    }

    /**
     * Images added without a flag are active and so go to the end of the stack.
     */
    public void addImageResource(int res) {
        addImageResource(res, true);
    }
    public void addImageResource(int res, boolean isActive) {
        initSizes();
        // The editor creates the layer and assigns its id, which ties the new entry to that layer.
        int layerId = editor.addImageResource(res, isActive);
        if (!isActive)
            images.add(0, new EditorImage(res, isActive, layerId));
        else
            images.add(new EditorImage(res, isActive, layerId));
        // Thumbnail settings here match addImageOnstart so added and restored thumbnails look
        // alike.
        ImageView thumb = new ImageView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        lp.rightMargin = 5;
        thumb.setLayoutParams(lp);
        thumb.setPadding(10, 10, 10, 10);
        thumb.setImageResource(res);
        thumb.setOnClickListener(thumb_click);
        // Inserted at the same index as the list entry above, keeping strip and list aligned.
        if (!isActive)
            thumbs.addView(thumb, 0);
        else
            thumbs.addView(thumb);
        // The new image becomes current, which also makes the editor choose its layer.
        setCurrentImage(thumb);
        checkLayers();
    }

    /**
     * Same as addImageResource except the layer id is supplied and no layer is added to the
     * editor; used when restoring saved images and on undo.
     */
    public void addImageOnstart(int res, boolean isActive, int layerId) {
        initSizes();
        if (!isActive)
            images.add(0, new EditorImage(res, isActive, layerId));
        else
            images.add(new EditorImage(res, isActive, layerId));
        ImageView thumb = new ImageView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        lp.rightMargin = 5;
        thumb.setLayoutParams(lp);
        thumb.setPadding(10, 10, 10, 10);
        thumb.setImageResource(res);
        thumb.setOnClickListener(thumb_click);
        if (!isActive)
            thumbs.addView(thumb, 0);
        else
            thumbs.addView(thumb);

        setCurrentImage(thumb);
        checkLayers();
    }

    /**
     * Moves the child at v1 to index v2, which swaps them when they are adjacent: [A,B,C] with
     * (1,2) gives [A,C,B], and with (1,0) gives [B,A,C]. Equal or out-of-range indices leave the
     * strip unchanged.
     */
    private void swapViews(int v1, int v2) {
        if (v1 != v2 && thumbs.getChildCount() > Math.max(v1, v2)) {
            ImageView iv = (ImageView) thumbs.getChildAt(v1);
            thumbs.removeViewAt(v1);
            thumbs.addView(iv, v2);
        }
    }

    /**
     * Links one strip entry to its editor layer through layerId, which setCurrentImage passes to
     * chooseLayer.
     */
    private class EditorImage {

        private int resId = -1;
        private int layerId = -1;
        private Bitmap bitmap = null;
        private boolean isActive = true;

        public EditorImage(int resId,boolean isActive, int layerId) {
            this.resId = resId;
            this.isActive=isActive;
            this.layerId = layerId;
        }

        public EditorImage(Bitmap bitmap, boolean isActive,int layerId) {
            this.bitmap = bitmap;
            this.isActive=isActive;
            this.layerId = layerId;
        }
    }

    /**
     * Same fields as EditorImage, kept as the record that undo rebuilds from.
     */
    private class EditorImageDeleted {

        private int resId = -1;
        private int layerId = -1;
        private Bitmap bitmap = null;
        private boolean isActive = true;

        public EditorImageDeleted(int resId,boolean isActive, int layerId) {
            this.resId = resId;
            this.isActive=isActive;
            this.layerId = layerId;
        }

        public EditorImageDeleted(Bitmap bitmap, boolean isActive,int layerId) {
            this.bitmap = bitmap;
            this.isActive=isActive;
            this.layerId = layerId;
        }
    }


    /**
     * Each child is compared with the tapped view: the match gets the current background, its
     * layer is chosen in the editor by the same index in images, and currentImage is set; every
     * other child gets the normal background. If no child matches, currentImage keeps its old
     * value.
     */
    private void setCurrentImage(View view) {
        for (int i = 0; i < thumbs.getChildCount(); i++) {
            if (thumbs.getChildAt(i).equals(view)) {
                thumbs.getChildAt(i).setBackgroundResource(R.mipmap.item_current);
                editor.chooseLayer(images.get(i).layerId);
                currentImage = i;
            } else
                thumbs.getChildAt(i).setBackgroundResource(R.mipmap.item_normal);
        }

    }

    /**
     * One listener is shared by every thumbnail, and it tells them apart by the clicked view.
     */
    View.OnClickListener thumb_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setCurrentImage(view);
        }
    };


}
