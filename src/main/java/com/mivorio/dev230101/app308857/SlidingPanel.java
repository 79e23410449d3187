/*
 * A LinearLayout that reads a duration attribute and loads a fade animation when it is inflated.
 * It also holds a listener that sets the view to GONE once an animation ends. The nested
 * SavedState parcels a visibility int after the base view state.
 */
package com.mivorio.dev230101.app308857;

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
    private int duration;
    private boolean animating;
    private Animation fadeAnimation;

    public SlidingPanel(Context context, AttributeSet attrs)  {
        super(context, attrs);

        this.duration = 300;
        this.animating = false;
        this.fadeAnimation = null;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The attribute falls back to 300, the same value the field was given above, so a layout
        // without the attribute keeps that default.
        duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray is recycled only after the value is read, because a recycled array must
        // not be read again.
        typedArray.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so siblings reflow into its space once the
            // animation finishes.
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in)
        {
            super(in);
            // The base state is read first and the visibility int after it, matching the order
            // writeToParcel writes them; swapping either side would misread the parcel.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
