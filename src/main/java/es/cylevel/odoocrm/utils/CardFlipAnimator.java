/*
 * Plays a flip between a front and a back view using four animator resources. Each call inflates
 * new animator sets into the static fields and pairs them by target. It then starts one pair
 * depending on which face the caller says is visible.
 */
package es.cylevel.odoocrm.utils;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import es.cylevel.odoocrm.R;

public class CardFlipAnimator {

    private static String TAG = "CardFlipAnimator";

    private static AnimatorSet flipLeftIn;
    private static AnimatorSet flipRightOut;
    private static AnimatorSet flipLeftOut;
    private static AnimatorSet flipRightIn;


    /**
     * The caller tracks which face is showing and passes it in; nothing here changes or stores
     * that flag. When true, card_flip_left_in runs on frontView together with card_flip_right_out
     * on backView. When false, card_flip_right_in runs on backView together with
     * card_flip_left_out on frontView.
     */
    public static void playCardFlip(Context context, View frontView, View backView, boolean isFrontCardVisible) {

        // The sets are inflated again on every call, so the static fields always hold the
        // animators of the most recent flip.
        flipLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in);
        flipRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_out);
        flipLeftOut = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_out);
        flipRightIn = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_in);

        AnimatorSet leftToRightSet = new AnimatorSet();
        AnimatorSet rightToLeftSet = new AnimatorSet();

        flipLeftIn.setTarget(frontView);
        flipRightOut.setTarget(backView);
        leftToRightSet.playTogether(flipLeftIn, flipRightOut);

        flipLeftOut.setTarget(frontView);
        flipRightIn.setTarget(backView);
        rightToLeftSet.playTogether(flipRightIn, flipLeftOut);


        if (isFrontCardVisible) {
            leftToRightSet.start();
        } else {
            rightToLeftSet.start();
        }


    }


}
