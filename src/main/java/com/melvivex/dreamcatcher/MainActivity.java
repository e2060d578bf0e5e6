/*
 * Runs a one-screen dream-catcher game. The player builds an image in the embedded
 * ImageEditorFragment from categories of decoration pieces, shares or saves it, then starts a
 * catch that stores a start time and later becomes a statistics row. All screens are views on one
 * layout, shown and hidden with YoYo animations. The yesClick flag works as a lock that most
 * handlers check; animation listeners and the GameState callbacks release it. SFun keeps the catch
 * start time, the Base64 image, the tutorial flags and the statistics rows between launches, so
 * onCreate can resume an unfinished catch.
 */
package com.melvivex.dreamcatcher;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melvivex.editor.ImageEditor;
import com.melvivex.editor.ImageEditorFragment;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

public class MainActivity  extends AppCompatActivity implements GameState.GameStateCallback, ImageEditorFragment.ImageEditorCallback,  View.OnTouchListener, WazzTrackedActivity{

    /**
     * Used as the log tag, and also returned by getActivityName for WazzTrackedActivity.
     */
    private final static String TAG = "MainActivity";

    public static Handler WazzWaitHdl = new Handler();
    /**
     * Checks the ad loader every 500 ms until an ad is ready, then shows it and stores the current
     * time in milliseconds under wazzad_showtime. startGame, onMoreClick and onStop remove pending
     * runs, which ends the polling.
     */
    public static Runnable WazzWaitRun = new Runnable() {
        public void run()
        {
            if(wazzAdvertising.isAdReady()){
                wazzAdvertising.showAd();
                final Calendar c = Calendar.getInstance();
                long curTime = c.getTimeInMillis();
                sFun.setVar("wazzad_showtime", String.valueOf(curTime));
            }else{
                // Posts itself again, so polling goes on until an ad is ready or the callbacks are
                // removed.
                WazzWaitHdl.postDelayed(WazzWaitRun, 500);
            }
        }
    };
    /**
     * Static so the static WazzWaitRun can reach it; it is assigned in onCreate, and the runnable
     * needs it set before it runs.
     */
    public static SFun sFun;
    public GameState gameState;
    public Share shareAll;
    public GAdv adV;
    /**
     * Static for the same reason as sFun; it is created in onCreate before its first use.
     */
    public static WazzAdvertising wazzAdvertising;
    private int displayH, displayW;
    private Animation rotation;
    private PointF oldStar,oldStar2;
    @Override
    public String getActivityName() {
        return TAG;
    }
    /**
     * Click lock: the guarded handlers do nothing while it is false. It is set false when a
     * transition starts. It is set back to true when an animation ends, in the share branch of
     * mainRepeat and in the GameState callbacks at the end of the class.
     */
    private boolean yesClick=true;
    private boolean startGame = true;
    private boolean endGame = false;
    /**
     * Image returned by the editor in ImageEditorDone; it is also saved as Base64 under catchImg
     * when a catch starts.
     */
    public Bitmap bitmap_share = null;
    /**
     * Composite of the share background and bitmap_share, built by mainFinish and handed to every
     * share and save action. onStartCatchClick recycles it.
     */
    public Bitmap bitmap_sh = null;
    private String share_link="";
    private String sharerText;
    /**
     * Full-size piece resources per category, indexed 0 to 3. bgs_small holds thumbnails at the
     * same indexes, so both lists must keep the same order and the same lengths.
     */
    private ArrayList<ArrayList<Integer>> bgs = new ArrayList<ArrayList<Integer>>();
    private ArrayList<ArrayList<Integer>> bgs_small = new ArrayList<ArrayList<Integer>>();
    private ImageEditorFragment bg = null;
    /**
     * Counts showAd calls; an ad is attempted when the count is even.
     */
    private int countGames = 0;
    final Handler timeHdl = new Handler();
    /**
     * Runs mainFinish whenever it is posted to timeHdl.
     */
    final Runnable timeRun = new Runnable() {
        public void run() {
            mainFinish();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        shareAll = new Share(MainActivity.this);
        adV = new GAdv(MainActivity.this);

        share_link = getResources().getString(R.string.share_link);

        // SFun must exist before loadAd, which takes its checkWazzAdShow result. It also backs the
        // saved-catch check at the end of onCreate.
        sFun = new SFun(this);
        gameState = new GameState(this);
        gameState.setCallback(this);

        wazzAdvertising = new WazzAdvertising(this);
        wazzAdvertising.loadAd(sFun.checkWazzAdShow());

        // Sizes below are derived from the real display pixels. Most of them scale with the
        // height, so the layout keeps its proportions on any screen.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;
        Log.d("display", String.valueOf(displayW)+" "+String.valueOf(displayH));

        ((TextView)this.findViewById(R.id.stat_table_head_descr_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayH*0.028));
        ((TextView)this.findViewById(R.id.stat_none_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayH*0.04));

        // Each ratio is a button image's height divided by its width. It lets the resized button
        // keep the image's aspect.
        BitmapDrawable bd3 = (BitmapDrawable)  getResources().getDrawable(R.mipmap.button1);
        float ratio3 = (float)bd3.getBitmap().getHeight()/bd3.getBitmap().getWidth();
        BitmapDrawable bd4 = (BitmapDrawable)  getResources().getDrawable(R.mipmap.button2);
        float ratio4 = (float)bd4.getBitmap().getHeight()/bd4.getBitmap().getWidth();
        BitmapDrawable bd5 = (BitmapDrawable)  getResources().getDrawable(R.mipmap.button3);
        float ratio5 = (float)bd5.getBitmap().getHeight()/bd5.getBitmap().getWidth();

        // Buttons are 30% of the display height wide. For example, with a 1920 px display and a
        // 200x100 image (ratio 0.5), the button is 576 px wide and 288 px tall.
        this.findViewById(R.id.button1_start).getLayoutParams().width = (int) (displayH*0.3);
        this.findViewById(R.id.button1_start).getLayoutParams().height = (int) (displayH*0.3*ratio3);
        this.findViewById(R.id.button2_stat).getLayoutParams().width = (int) (displayH*0.3);
        this.findViewById(R.id.button2_stat).getLayoutParams().height = (int) (displayH*0.3*ratio4);
        this.findViewById(R.id.button3_more).getLayoutParams().width = (int) (displayH*0.3);
        this.findViewById(R.id.button3_more).getLayoutParams().height = (int) (displayH*0.3*ratio5);
        // The statistics table takes 80% of the display width, such as 864 px on a 1080 px wide
        // screen.
        this.findViewById(R.id.stat_table).getLayoutParams().width = (int) (displayW*0.8);

        RelativeLayout.LayoutParams wakeup_sun = (RelativeLayout.LayoutParams) this.findViewById(R.id.wakeup_sun).getLayoutParams();
        // The sun sits 5% of the display width from the right edge, such as 54 px at 1080 px.
        wakeup_sun.rightMargin = (int) (displayW*0.05);
        this.findViewById(R.id.wakeup_sun).setLayoutParams(wakeup_sun);

        // Categories are added in order: beads (12 pieces), circles (5), feathers (14) and ropes
        // (12). onCategoryClick relies on this index order.
        bgs.add(new ArrayList<Integer>());
        bgs.get(bgs.size()-1).add(R.drawable.bead_1);
        bgs.get(bgs.size()-1).add(R.drawable.bead_2);
        bgs.get(bgs.size()-1).add(R.drawable.bead_3);
        bgs.get(bgs.size()-1).add(R.drawable.bead_4);
        bgs.get(bgs.size()-1).add(R.drawable.bead_5);

        bgs.get(bgs.size()-1).add(R.drawable.bead_6);
        bgs.get(bgs.size()-1).add(R.drawable.bead_7);
        bgs.get(bgs.size()-1).add(R.drawable.bead_8);
        bgs.get(bgs.size()-1).add(R.drawable.bead_9);
        bgs.get(bgs.size()-1).add(R.drawable.bead_10);
        bgs.get(bgs.size()-1).add(R.drawable.bead_11);
        bgs.get(bgs.size()-1).add(R.drawable.bead_12);
        bgs.add(new ArrayList<Integer>());
        bgs.get(bgs.size()-1).add(R.drawable.circle_1);
        bgs.get(bgs.size()-1).add(R.drawable.circle_2);
        bgs.get(bgs.size()-1).add(R.drawable.circle_3);
        bgs.get(bgs.size()-1).add(R.drawable.circle_4);
        bgs.get(bgs.size()-1).add(R.drawable.circle_5);

        bgs.add(new ArrayList<Integer>());
        bgs.get(bgs.size()-1).add(R.drawable.feather_1);
        bgs.get(bgs.size()-1).add(R.drawable.feather_2);
        bgs.get(bgs.size()-1).add(R.drawable.feather_3);
        bgs.get(bgs.size()-1).add(R.drawable.feather_4);
        bgs.get(bgs.size()-1).add(R.drawable.feather_5);
        bgs.get(bgs.size()-1).add(R.drawable.feather_6);
        bgs.get(bgs.size()-1).add(R.drawable.feather_7);
        bgs.get(bgs.size()-1).add(R.drawable.feather_8);
        bgs.get(bgs.size()-1).add(R.drawable.feather_9);
        bgs.get(bgs.size()-1).add(R.drawable.feather_10);
        bgs.get(bgs.size()-1).add(R.drawable.feather_11);
        bgs.get(bgs.size()-1).add(R.drawable.feather_12);
        bgs.get(bgs.size()-1).add(R.drawable.feather_13);
        bgs.get(bgs.size()-1).add(R.drawable.feather_14);
        bgs.add(new ArrayList<Integer>());

        bgs.get(bgs.size()-1).add(R.drawable.rope_1);
        bgs.get(bgs.size()-1).add(R.drawable.rope_2);
        bgs.get(bgs.size()-1).add(R.drawable.rope_3);
        bgs.get(bgs.size()-1).add(R.drawable.rope_4);
        bgs.get(bgs.size()-1).add(R.drawable.rope_5);
        bgs.get(bgs.size()-1).add(R.drawable.rope_6);
        bgs.get(bgs.size()-1).add(R.drawable.rope_7);
        bgs.get(bgs.size()-1).add(R.drawable.rope_8);
        bgs.get(bgs.size()-1).add(R.drawable.rope_9);
        bgs.get(bgs.size()-1).add(R.drawable.rope_10);
        bgs.get(bgs.size()-1).add(R.drawable.rope_11);
        bgs.get(bgs.size()-1).add(R.drawable.rope_12);

// small
        bgs_small.add(new ArrayList<Integer>());
        // Thumbnails in the same order and count as bgs. CreateChooser maps thumbnail i to bgs
        // entry i of the same category.
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_1);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_2);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_3);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_4);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_5);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_6);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_7);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_8);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_9);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_10);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_11);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_bead_12);
        bgs_small.add(new ArrayList<Integer>());
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_circle_1);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_circle_2);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_circle_3);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_circle_4);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_circle_5);

        bgs_small.add(new ArrayList<Integer>());
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_1);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_2);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_3);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_4);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_5);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_6);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_7);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_8);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_9);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_10);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_11);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_12);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_13);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_feather_14);

        bgs_small.add(new ArrayList<Integer>());
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_1);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_2);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_3);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_4);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_5);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_6);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_7);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_8);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_9);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_10);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_11);
        bgs_small.get(bgs_small.size()-1).add(R.drawable.ic_rope_12);

// EO small

        bg = (ImageEditorFragment) getSupportFragmentManager().findFragmentById(R.id.editor);
        // The fragment reports ImageEditorDone and the other editor events back to this activity.
        bg.setCallback(this);
        // Corners of the band around the last placed star. They start at 0,0, so the first star of
        // the first starAnim call is never re-rolled.
        oldStar = new PointF();
        oldStar2 = new PointF();

        // swallow clicks so they do not reach the views underneath
        this.findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        this.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        this.findViewById(R.id.inner).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        this.findViewById(R.id.share_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        // Tapping the hint fades it out and hides it. The lock blocks other guarded handlers until
        // the fade ends.
        this.findViewById(R.id.stat_table_head_descr).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if(yesClick) {
                    yesClick = false;
                    YoYo.with(Techniques.FadeOut).duration(300).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            yesClick = true;
                            v.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(v);
                }
            }
        });


        // The four column-header icons of the statistics table show a description hint through
        // onTouch.
        this.findViewById(R.id.ic_table_bad_dreams).setOnTouchListener(this);
        this.findViewById(R.id.ic_table_good_dreams).setOnTouchListener(this);
        this.findViewById(R.id.ic_table_day).setOnTouchListener(this);
        this.findViewById(R.id.ic_table_time).setOnTouchListener(this);

        // A non-empty startCatch means a catch was started and never ended. The game resumes on
        // the wakeup screen, and the saved image is shown again when it decodes.
        if (!sFun.getVar("startCatch").equals("")){
            onStartClick(findViewById(R.id.button1_start));
            if (!sFun.getVar("catchImg").equals("")) {
                Bitmap b = SFun.decodeBase64(sFun.getVar("catchImg"));
                // A failed decode leaves the dreamcatcher view with its layout image.
                if (b!=null) ((ImageView) this.findViewById(R.id.dreamcatcher)).setImageBitmap(b);
            }
        }
    }
    // an ad is shown every second game
    private void showAd(){
        // Works together with countGames: counts 0, 2 and 4 try an ad, and counts 1 and 3 skip it.
        if (countGames % 2 == 0) {
            // Uses GAdv as the fallback when no Wazz ad is loaded yet.
            if(wazzAdvertising.isAdReady()){
                wazzAdvertising.showAd();
            } else adV.showAD(0);
        }
        // Increments on every call, even when no ad is shown, so the pattern follows transitions
        // and not ads.
        countGames++;
    }
    /**
     * With an unfinished catch it goes straight to the wakeup screen. Otherwise it opens the
     * editor in EDIT mode and shows the first tutorial only once.
     */
    public void onStartClick(View v){
        if(yesClick) {
            startGame();
            if (!sFun.getVar("startCatch").equals("")) {
                findViewById(R.id.wakeup_layout).setVisibility(View.VISIBLE);
                YoYo.with(Techniques.Landing).duration(300).playOn(findViewById(R.id.wakeup_layout));
                starAnim();
            } else {
                if (sFun.getVar("tutor1").equals("")) {
                    // The flag is saved before the tutorial is shown, so later starts skip it even
                    // if the app closes right away.
                    sFun.setVar("tutor1", "show");
                    findViewById(R.id.tutor1_layout).setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.Landing).duration(300).playOn(findViewById(R.id.tutor1_layout));
                }
                findViewById(R.id.editor_layout).setVisibility(View.VISIBLE);
                bg.setEditorMode(ImageEditor.Mode.EDIT);
            }
        }

    }
    /**
     * Builds and shows the statistics screen, then runs the same start transition as a new game.
     */
    public void onStatClick(View v){
        if(yesClick) {
            tableStat();
            startGame();
        }

    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates are screen-based, which matches the displayW bound used below.
        float x = event.getRawX();
        float y = event.getRawY();
        float xp=x,yp=y;
        int id = v.getId();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                if(id==R.id.ic_table_day){
                    ((TextView)findViewById(R.id.stat_table_head_descr_text)).setText(getString(R.string.stat_head1));
                } else if(id==R.id.ic_table_time){
                    ((TextView)findViewById(R.id.stat_table_head_descr_text)).setText(getString(R.string.stat_head2));
                } else if(id==R.id.ic_table_good_dreams){
                    ((TextView)findViewById(R.id.stat_table_head_descr_text)).setText(getString(R.string.stat_head3));
                } else if(id==R.id.ic_table_bad_dreams){
                    ((TextView)findViewById(R.id.stat_table_head_descr_text)).setText(getString(R.string.stat_head4));
                }

                // The fade-in runs only when unlocked, but the hint text and position update on
                // every touch.
                if(yesClick) {

                    yesClick = false;
                    findViewById(R.id.stat_table_head_descr).setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeIn).duration(300).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            yesClick = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(findViewById(R.id.stat_table_head_descr));
                }
                // keep the hint inside the screen horizontally
                yp +=  findViewById(R.id.stat_table_head_descr_text).getHeight()/4;
                // For example, with displayW 1080 and a text width of 300: a touch at x 200 gives
                // 0, a touch at x 900 (at or past 780) gives 780, and a touch at x 500 gives 350,
                // which centres the hint on the finger.
                if(x<=findViewById(R.id.stat_table_head_descr_text).getWidth()) {
                    xp = 0;
                } else if(x>=displayW-findViewById(R.id.stat_table_head_descr_text).getWidth()) {
                    xp = displayW-findViewById(R.id.stat_table_head_descr_text).getWidth();
                } else xp =  x-findViewById(R.id.stat_table_head_descr_text).getWidth()/2;
                findViewById(R.id.stat_table_head_descr_text).setX(xp);
                findViewById(R.id.stat_table_head_descr_text).setY(yp);


                break;
        }


        return true;
    }
    /**
     * Starts a catch. It drops the share composite, switches to the wakeup screen and saves the
     * start time and image, so a relaunch resumes through onCreate.
     */
    public void onStartCatchClick(View v){
        if(yesClick) {
            // The recycled composite is set to null, so share actions see no bitmap until
            // mainFinish builds a new one.
            if (bitmap_sh!= null && !bitmap_sh.isRecycled()) {
                bitmap_sh.recycle();
                bitmap_sh = null;
            }
            findViewById(R.id.share_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.wakeup_layout).setVisibility(View.VISIBLE);
            YoYo.with(Techniques.Landing).duration(300).playOn(findViewById(R.id.wakeup_layout));


            if (sFun.getArray("Date")!=null && sFun.getArray("Date").size()>0)
            Log.d(TAG, "Datesize:"+String.valueOf(sFun.getArray("Date").size()));

            // Saved as milliseconds in string form; onWakeupClick parses it back with
            // Long.parseLong.
            sFun.setVar("startCatch", String.valueOf(System.currentTimeMillis()));
            // The image is saved only when the editor produced one. Otherwise any earlier catchImg
            // stays.
            if (bitmap_share!=null) sFun.setVar("catchImg", SFun.encodeTobase64(bitmap_share));
            starAnim();

            if (sFun.getVar("tutor3").equals("")) {
                sFun.setVar("tutor3", "show");
                findViewById(R.id.tutor3_layout).setVisibility(View.VISIBLE);
                YoYo.with(Techniques.Landing).duration(300).playOn(findViewById(R.id.tutor3_layout));
            }
        }
    }
    /**
     * Starts the endless sun rotation and scatters animated stars over the star layer.
     */
    public void starAnim(){
        rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
        // The infinite repeat keeps the sun turning until onWakeupClick cancels it.
        rotation.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.wakeup_sun).startAnimation(rotation);
        // Fifteen stars replace those in star_layout, which onWakeupClick clears.
        ((RelativeLayout)this.findViewById(R.id.star_layout)).removeAllViews();
        for (int i=0; i<15; i++){
            ImageView image = new ImageView(this);
            image.setBackgroundResource(R.drawable.star_anim);
            final AnimationDrawable animation = (AnimationDrawable) image.getBackground();
            int w,h, x, y;
            Random rx = new Random();
            Random ry = new Random();
            Random rb = new Random();
            // Each star is either 5% or 8% of the display height square, such as 96 or 153 px at
            // 1920 px.
            if(rb.nextBoolean()) {
                w = (int) (displayH*0.05);
                h = (int) (displayH*0.05);
            } else {
                w = (int) (displayH*0.08);
                h = (int) (displayH*0.08);
            }
            RelativeLayout.LayoutParams star_lp = new RelativeLayout.LayoutParams(w,h);
            // For y, the bound is 60% of the height minus 90. At 1920 px that is 1152 - 90 = 1062,
            // so y is 0 to 1061. x stays below displayW minus 10% of the height.
            y = ry.nextInt((int) (displayH*0.7-displayH*0.1)-90);
            // re-roll while the position falls inside the previous star's area
            x = rx.nextInt((int) (displayW - displayH*0.1));
            // The band runs from (x-w, y-h) to (x+w, y+h) of the previous star. The two axes are
            // checked separately, so only the coordinate that falls strictly inside its band is
            // drawn again.
            while (x>oldStar2.x && x<oldStar.x){
                x = rx.nextInt((int) (displayW - displayH*0.1));
            }
            while (y>oldStar2.y && y<oldStar.y){
                y = ry.nextInt((int) (displayH*0.7-displayH*0.1)-90);
            }

            star_lp.topMargin = y;
            star_lp.leftMargin = x;
            image.setLayoutParams(star_lp);
            // Stored in fields, so the first star of a later starAnim call also avoids the last
            // star of the previous call.
            oldStar.x = x+w; oldStar.y =y+h;
            oldStar2.x = x-w; oldStar2.y =y-h;
            ((RelativeLayout)this.findViewById(R.id.star_layout)).addView(image);
            // Star animations are staggered by 100 ms per index, so the fifteenth star starts 1400
            // ms after the first.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    animation.start();
                }
            }, i*100);

        }

    }
    /**
     * Rebuilds the statistics table from the stored Date rows and slides the statistics screen in.
     * When there are no rows it shows the empty message instead.
     */
    public void tableStat(){
        ((ScrollView)this.findViewById(R.id.stat_table_inner)).removeAllViews();
        // A ScrollView takes a single child, so every row goes into this vertical container, and
        // the old container was removed above.
        LinearLayout table_inner = new LinearLayout(this);
        table_inner.setOrientation(LinearLayout.VERTICAL);
        String text;
        ArrayList<ArrayList<String>> dates = sFun.getArray("Date");
        // A null or empty store both count as no statistics.
        if (dates!=null && dates.size()>0){
            findViewById(R.id.stat_none).setVisibility(View.INVISIBLE);
            for (int i=0; i<dates.size(); i++){
                LinearLayout table_inner_cell = new LinearLayout(this);
                table_inner_cell.setOrientation(LinearLayout.HORIZONTAL);
                // With a weight sum of 1 and a weight of 0.25 per cell, the four values of each
                // row share the width equally.
                table_inner_cell.setWeightSum(1);
                for (int j=0; j<dates.get(i).size(); j++) {
                    text = dates.get(i).get(j);
                    TextView table_cell = new TextView(this);
                    LinearLayout.LayoutParams table_cell_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimension(R.dimen.button_size));
                    table_cell_lp.weight = 0.25f;
                    table_cell.setGravity(Gravity.CENTER);
                    table_cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayH * 0.04));
                    table_cell.setText(text);
                    table_cell.setTextColor(getResources().getColor(R.color.white_color));
                    table_cell.setLayoutParams(table_cell_lp);

                    // The first column holds the row number and gets a bold face and its own
                    // background.
                    if (j == 0) {
                        table_cell.setBackgroundResource(R.drawable.stat_cell_data);
                        table_cell.setTypeface(null, Typeface.BOLD);
                    } else table_cell.setBackgroundResource(R.drawable.stat_cell);

                    table_inner_cell.addView(table_cell);
                }
                table_inner.addView(table_inner_cell);
            }
            ((ScrollView)this.findViewById(R.id.stat_table_inner)).addView(table_inner);
        } else {
            findViewById(R.id.stat_none).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.stat_layout).setVisibility(View.VISIBLE);
        YoYo.with(Techniques.Landing).duration(300).playOn(findViewById(R.id.stat_layout));
    }
    /**
     * Opens the store search through the market scheme. If no app handles that scheme, it opens
     * the same search as a web page in a browser.
     */
    public void onMoreClick(View v){
        if(yesClick) {
            // Stops any pending ad polling before leaving for another app.
            WazzWaitHdl.removeCallbacks(WazzWaitRun);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://search?q=pub:SampleStudio")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio")));
            }
        }

    }
    /**
     * Back on screen uses the same logic as the system back key in a game screen.
     */
    public void onBackClick(View v){
        mainRepeat();
    }
    /**
     * Share actions pass the composite and text from mainFinish together with a channel key;
     * before mainFinish has run both are null.
     */
    public void onVkClick(View v){
        if(yesClick) {
            shareAll.shareButtons(bitmap_sh, "vk", sharerText);
        }
    }
    public void onShareClick(View v){
        if(yesClick) {
            shareAll.shareButtons(bitmap_sh, "share", sharerText);
        }
    }
    public void onInstaClick(View v){
        if(yesClick) {
            shareAll.shareButtons(bitmap_sh, "in", sharerText);
        }
    }
    /**
     * Saves at once when write permission is already granted. Otherwise the save continues from
     * onRequestPermissionsResult after the user grants it.
     */
    public void onSaveClick(View v){
        if(yesClick) {
            if (requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE)) {
                resultRequest(REQUEST_WRITE);
            }
        }

    }
    public void onRepeatClick(View v){
        mainRepeat();
    }
    /**
     * Formats seconds as minutes and seconds, dropping whole hours. For example, 3725 gives 125 %
     * 3600 / 60 = 2 minutes and 3725 % 60 = 5 seconds, so "02:05".
     */
    public String secToTime(int time){
        int minutes = time % 3600 / 60;
        int seconds = time % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Builds the share text from string resources and the share link, and composes the image that
     * share and save actions use.
     */
    public void mainFinish(){
        endGame = true;

        sharerText = getString(R.string.iplay) + " " + getString(R.string.inapp) + " " + getString(R.string.app_name)
                + " " + getString(R.string.hash) + " " + share_link;
        // The background goes first and is drawn beneath, and the editor image is drawn on top of
        // it.
        bitmap_sh = overlay(BitmapFactory.decodeResource(getResources(), R.mipmap.share_back), bitmap_share);

    }
    /**
     * The result takes bmp2's size and config. bmp1 is drawn at the origin, so any part beyond
     * bmp2's size is cropped. Transparent areas of bmp2 show bmp1 through.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp2.getWidth(), bmp2.getHeight(), bmp2.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        return bmOverlay;
    }

    /**
     * Common entry transition: it locks clicks, starts the GameState transition and counts a
     * possible ad. onStartGameEnd releases the lock.
     */
    public void startGame(){
        WazzWaitHdl.removeCallbacks(WazzWaitRun);
        yesClick = false;
        endGame = false;
        gameState.startGame();
        showAd();
        // The startGame field is never changed in this class, so the back_category view is sized
        // to the category1 button on every call.
        if (startGame) {
            findViewById(R.id.back_category).getLayoutParams().width = findViewById(R.id.category1).getWidth();
            findViewById(R.id.back_category).getLayoutParams().height = findViewById(R.id.category1).getHeight();
        }
    }
    /**
     * Maps the tapped category button to index 0 to 3 and fills the chooser strip with that
     * category's thumbnails. An unknown id falls back to category 0.
     */
    public void onCategoryClick(View v){
        findViewById(R.id.category_inner).setVisibility(View.VISIBLE);
        YoYo.with(Techniques.SlideInUp).duration(300).playOn(findViewById(R.id.category_inner));
        int category=0;
        int id = v.getId();

        if(id==R.id.category1){
            category = 0;
        } else if(id==R.id.category2){
            category = 1;
        } else if(id==R.id.category3){
            category = 2;
        } else if(id==R.id.category4){
            category = 3;
        }
        CreateChooser(category, bgs.get(category), bgs_small.get(category), findViewById(R.id.categories_inner_layout));
    }
    /**
     * Replaces the strip's thumbnails with those of one category. Tapping thumbnail i adds
     * full-size piece i to the editor.
     */
    private void CreateChooser(int category, final ArrayList<Integer> items, ArrayList<Integer> sitems, LinearLayout v){

        Bitmap mBitmap;
        int childCount = v.getChildCount();

        Log.d(TAG, "childCount: "+String.valueOf(childCount));
        // free the bitmaps of the previously shown category
        for (int i = 0; i < childCount; i++) {
            // Each child is cast to ImageView with a BitmapDrawable, and its bitmap is recycled,
            // since the views are removed right after.
            View child = v.getChildAt(i);
            mBitmap = ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap();
            if (mBitmap != null && !mBitmap.isRecycled()) mBitmap.recycle();
        }
        v.removeAllViews();
        for (int i = 0; i < items.size(); i++){
            // Each item is wrapped on its own, so a thumbnail that fails to load or add is skipped
            // and the rest still appear.
            try{
                ImageView catlist = new ImageView(this);
                RelativeLayout.LayoutParams lp = new  RelativeLayout.LayoutParams(
                        findViewById(R.id.category1).getWidth(), findViewById(R.id.category1).getHeight());
                catlist.setLayoutParams(lp);
                Bitmap bm = BitmapFactory.decodeResource(getResources(), sitems.get(i));
                catlist.setImageBitmap(bm);
                // The index is captured in a final so each listener adds its own piece.
                final int choosed = i;
                catlist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bg.addImageResource(items.get(choosed));
                        bg.setEditorMode(ImageEditor.Mode.EDIT);
                    }
                });
                v.addView(catlist);
            } catch (Exception ex){}
        }
    }

    /**
     * Slides the chooser down and hides it only after the animation ends.
     */
    public void onCategoryBack(View v){
        YoYo.with(Techniques.SlideOutDown).duration(300).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.category_inner).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(findViewById(R.id.category_inner));
    }
    /**
     * Ends a catch. If one is open, it records a statistics row, clears the stored start, shows
     * the statistics and stops the stars and the sun.
     */
    public void onWakeupClick(View v){
        long diffseconds;
        long diffminutes;
        long diffhours;
        if (yesClick) {

            if (!sFun.getVar("startCatch").equals("")){

                // Arguments are (now, start), so the differences are positive for a start in the
                // past.
                long[] diffs = dateDifference(System.currentTimeMillis(), Long.parseLong(sFun.getVar("startCatch")));
                diffseconds = diffs[0];
                Log.d(TAG, "Diffseconds: "+String.valueOf(diffseconds));
                diffhours = diffs[2];
                diffminutes = diffs[1];
                // The good and bad counts are random values from 0 to 6.
                int good = new Random().nextInt(7);
                int bad = new Random().nextInt(7);
                ArrayList<ArrayList<String>> dateArray = new ArrayList<ArrayList<String>>();
                // Stored rows are reused, so the new row is added after the previous ones.
                if (sFun.getArray("Date")!=null && sFun.getArray("Date").size()>0) {
                    dateArray = sFun.getArray("Date");
                }
                dateArray.add(new ArrayList<String>());
                // The row number is the list size after adding, so the first row is "1" and the
                // fifth is "5".
                dateArray.get(dateArray.size() - 1).add(String.valueOf(dateArray.size()));// number of stat
                // Whole hours slept, truncated, so 90 minutes is stored as "1".
                dateArray.get(dateArray.size()-1).add(String.valueOf(diffhours));// hours slept
                dateArray.get(dateArray.size()-1).add(String.valueOf(good));
                dateArray.get(dateArray.size()-1).add(String.valueOf(bad));
                Log.d(TAG, "Diffminutes: "+String.valueOf(diffminutes));
                // Rows are saved only for catches longer than 15 whole minutes. A 10-minute catch
                // is dropped, but startCatch is still cleared below.
                if (diffminutes>15) {
                    sFun.setArray("Date", dateArray);
                }
                sFun.setVar("startCatch", "");

            }

            findViewById(R.id.wakeup_layout).setVisibility(View.INVISIBLE);
            tableStat();

            ((RelativeLayout)this.findViewById(R.id.star_layout)).removeAllViews();
            if (rotation!=null) {
                rotation.cancel();
            }
            findViewById(R.id.wakeup_sun).clearAnimation();
        }
    }
    /**
     * Returns the total seconds, minutes and hours from date1get to date2get, each cut down by
     * integer division. For example, 5,400,000 ms gives 5400 seconds, 90 minutes and 1 hour. A
     * negative span gives negative values.
     */
    public long[] dateDifference(Long date2get, Long date1get){
        Date date1 = new Date(date1get);
        Date date2 = new Date(date2get);
        long[] dates = new long[3];
        long diff = date2.getTime() - date1.getTime();
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        Log.d(TAG, "Date diff: "+ String.valueOf(diff) +" "+ String.valueOf(seconds) +" "+ String.valueOf(minutes)
                + " "+ String.valueOf(hours)+" ");
        dates[0] = seconds;
        dates[1] = minutes;
        dates[2] = hours;
        return dates;
    }
    /**
     * Closes a tutorial overlay with an animation and hides it at the end.
     */
    public void onCloseTutor(final View v){

        // After the second tutorial, it shakes the start-catch button after 2 s, the same hint
        // ImageEditorDone gives once the tutorial has been seen.
        if(v.getId()== R.id.tutor2_layout){
            YoYo.with(Techniques.Shake).delay(2000).duration(500).playOn(findViewById(R.id.startcatch));
        }
        YoYo.with(Techniques.TakingOff).duration(300).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(v);

    }
    /**
     * Back navigation. It picks the action from the visible screen, and each branch counts a
     * possible ad. It does nothing while locked.
     */
    public void mainRepeat(){
        if (yesClick) {
            yesClick = false;
            // While editing, with the first tutorial closed, the player must confirm before
            // leaving.
            if (findViewById(R.id.editor_layout).getVisibility()==View.VISIBLE && findViewById(R.id.tutor1_layout).getVisibility()==View.INVISIBLE) {

                // The dialog cannot be cancelled, so one button must be chosen, and the lock stays
                // false until repeatGame finishes. Both choices repeat the game, and No also
                // resets the editor.
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("")
                        .setCancelable(false)
                        .setMessage(R.string.really_quit )
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gameState.repeatGame();
                                showAd();
                            }

                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gameState.repeatGame();
                                bg.reset();
                                showAd();
                            }
                        })
                        .show();
            } else if(findViewById(R.id.stat_layout).getVisibility() == View.VISIBLE ||
                    findViewById(R.id.wakeup_layout).getVisibility() == View.VISIBLE) {
                // From the statistics or wakeup screen, it returns to the menu through GameState.
                gameState.repeatGame();
                showAd();
            } else if(findViewById(R.id.share_layout).getVisibility() == View.VISIBLE) {
                // From the share screen, it goes back to the editor with its current content.
                findViewById(R.id.share_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.editor_layout).setVisibility(View.VISIBLE);
                bg.setEditorMode(ImageEditor.Mode.EDIT);
                // No GameState transition runs here, so the lock is released at once.
                yesClick = true;
                // The strip scrolls back to its start 100 ms after the editor is shown again.
                findViewById(R.id.category_inner).postDelayed(new Runnable() {
                    public void run() {
                        ((HorizontalScrollView) findViewById(R.id.category_inner)).fullScroll(HorizontalScrollView.FOCUS_LEFT);
                    }
                }, 100);
                showAd();
            } else {
                gameState.repeatGame();
                showAd();
            }
        }
    }
    @Override
    public void onBackPressed() {
        // An invisible menu means a game screen is open, so back is handled by mainRepeat. From
        // the menu itself, the default behaviour applies.
        if (findViewById(R.id.menu).getVisibility()==View.INVISIBLE){
            mainRepeat();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Pending ad polling stops when the activity is no longer visible.
        WazzWaitHdl.removeCallbacks(WazzWaitRun);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Share handles the result first. The default handling runs only when it returns 1.
        if(shareAll.activityResultVK(requestCode, resultCode, data)==1) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onRepeatGameEnd() {
        // GameState has returned to the menu, so every game overlay is hidden and clicks are
        // unlocked.
        yesClick = true;
        findViewById(R.id.stat_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.tutor1_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.tutor2_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.tutor3_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.share_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.wakeup_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.category_inner).setVisibility(View.INVISIBLE);
        // The category strip scrolls back to its start 100 ms later.
        findViewById(R.id.category_inner).postDelayed(new Runnable() {
            public void run() {
                ((HorizontalScrollView)findViewById(R.id.category_inner)).fullScroll(HorizontalScrollView.FOCUS_LEFT);
            }
        }, 100);
    }
    @Override
    public void onFinishGameEnd() {
        // The finish transition only releases the click lock.
        yesClick=true;

    }
    @Override
    public void onStartGameEnd() {
        // Releases the lock that startGame set.
        yesClick=true;

    }
    @Override
    public void ImageEditorAdd() {

    }
    @Override
    public void ImageEditorDone() {
        // The editor has finished. The activity freezes it in FINAL mode, takes its result, shows
        // it on the share screen and the dreamcatcher view, and builds the share composite.
        findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
        bg.setEditorMode(ImageEditor.Mode.FINAL);
        bitmap_share = bg.getResult();
        ((ImageView)findViewById(R.id.share_img)).setImageBitmap(bitmap_share);
        ((ImageView)findViewById(R.id.dreamcatcher)).setImageBitmap(bitmap_share);
        findViewById(R.id.share_layout).setVisibility(View.VISIBLE);
        YoYo.with(Techniques.Landing).duration(300).playOn(findViewById(R.id.share_layout));

        // This must come after bitmap_share is set, because the composite is built from it.
        mainFinish();

        // The first time, it shows the second tutorial without an ad. After that it shakes the
        // start-catch button after 2 s and counts a possible ad.
        if(sFun.getVar("tutor2").equals("")) {
            sFun.setVar("tutor2", "show");
            findViewById(R.id.tutor2_layout).setVisibility(View.VISIBLE);
            YoYo.with(Techniques.Landing).duration(300).playOn(findViewById(R.id.tutor2_layout));
        } else {
            YoYo.with(Techniques.Shake).delay(2000).duration(500).playOn(findViewById(R.id.startcatch));
            showAd();
        }
    }
    @Override
    public void ImageEditorUnDone() {}
    @Override
    public void ImageEditorBack() {}

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int  REQUEST_CAMERA    = 1;
    private final int  REQUEST_WRITE     = 2;
    private final int  REQUEST_READ      = 3;

    /**
     * Returns true only if the first permission in the array is already granted. Otherwise it asks
     * the user and returns false, and the answer arrives in onRequestPermissionsResult with the
     * same code.
     */
    private boolean requestPermission(String[] permission, int code){
        boolean permissionRez = false;
        if (ActivityCompat.checkSelfPermission(this, permission[0]) == PackageManager.PERMISSION_GRANTED) {
            permissionRez = true;
        } else {
            ActivityCompat.requestPermissions(this, permission, code);
        }
        return permissionRez;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
            case REQUEST_WRITE:
            case REQUEST_READ:
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resultRequest(requestCode);
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.permission_notgranted, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Continues the action that needed a permission. Only REQUEST_WRITE has one: saving the share
     * composite through Share.
     */
    private void resultRequest(int code){

        switch (code) {
            case REQUEST_CAMERA:

                break;
            case REQUEST_WRITE:
                shareAll.shareButtons(bitmap_sh, "save", sharerText);
                break;
            case REQUEST_READ:

                break;
            default:
                break;
        }
    }

}
