/*
 * A LinearLayout that reads a fade duration from its XML attributes and loads a fade animation
 * resource when it is built. It also offers a listener that sets the view to GONE once an
 * animation finishes. A nested saved-state class carries one int through a Parcel, after the base
 * view state.
 */
package com.meldetec.musiksundamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;
    /**
     * Only onAnimationEnd acts; the start and repeat callbacks are empty, so a repeating animation
     * hides the panel only when its final end callback arrives.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // Hides the panel once the animation ends, so the hidden panel no longer takes layout
            // space.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Without the fadeDuration attribute the field keeps 300.
        duration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        // The duration has to be read before the typed array is recycled, since the array must not
        // be used after this call.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {

        /**
         * Parcelable requires this creator to rebuild SavedState objects, and arrays of them, from
         * a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public final SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public final SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
        /**
         * The state is written after the superclass fields, and the Parcel constructor reads it
         * after super(in), so both sides keep the same order; swapping either one would misread
         * the parcel.
         */
        int state;

        private SavedState(Parcel in) {
            super(in);
            state = in.readInt();
        }

        /**
         * The byte argument is ignored; this only passes the Parcel on to the private constructor.
         */
        SavedState(Parcel in, byte b) {
            this(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }
    }
}
