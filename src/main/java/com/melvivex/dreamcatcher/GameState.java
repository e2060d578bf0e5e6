package com.melvivex.dreamcatcher;

import android.app.Activity;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Moves between the start screen (R.id.menu) and the game screens beneath it. Each move animates
 * the menu and reports to the callback when the animation ends.
 */
public class GameState {

    private final static String TAG = "GameState";
    private Activity activity;
    private GameStateCallback callback = null;

    public interface GameStateCallback {
        public void onStartGameEnd();
        public void onRepeatGameEnd();
        public void onFinishGameEnd();
    }

    public GameState(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(GameStateCallback callback) {
        this.callback = callback;
    }

    /**
     * Hides the menu, so the game screen under it shows, then reports onStartGameEnd.
     */
    public void startGame() {
        final View menu = activity.findViewById(R.id.menu);
        YoYo.with(Techniques.FadeOut).duration(300).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                menu.setVisibility(View.INVISIBLE);
                if (callback != null)
                    callback.onStartGameEnd();
            }
        }).playOn(menu);
    }

    /**
     * Shows the menu again over the game screens, then reports onRepeatGameEnd.
     */
    public void repeatGame() {
        View menu = activity.findViewById(R.id.menu);
        menu.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FadeIn).duration(300).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null)
                    callback.onRepeatGameEnd();
            }
        }).playOn(menu);
    }
}
