/*
 * An ImageView that tints its drawable with a color filter chosen from a ColorStateList for the
 * current drawable state. The list comes from the tint attribute at construction or from
 * setTintList. drawableStateChanged reapplies the color for stateful lists so that, for example, a
 * pressed state picks its own color.
 */
package com.mivorio.dev230101.app308857;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList colorStateList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (colorStateList != null) {
            // If no state in the list matches, 0x0 is used; with SRC_IN that transparent color
            // makes the image fully transparent.
            setColorFilter(colorStateList.getColorForState(getDrawableState(), 0x0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context == null) {
            return;
        }

        try {
            TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0x0);
            int resourceId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0x0);
            // A resource reference is resolved through AppCompatResources, which can inflate
            // color-state-list XML on older platforms. Otherwise an inline color is read, which
            // yields null when the attribute is absent.
            if (resourceId != 0x0) {
                colorStateList = AppCompatResources.getColorStateList(context, resourceId);
            } else {
                colorStateList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
            }
            typedArray.recycle();
            applyTint();
        } catch (Resources.NotFoundException ex) {
        }
    }

    public final void setTintList(ColorStateList tintList, PorterDuff.Mode mode) {
        this.colorStateList = tintList;
        this.tintMode = mode;

        if(tintList != null) {
            // The filter is applied right away from the current drawable state, so the new tint
            // shows without waiting for a state change.
            super.setColorFilter(tintList.getColorForState(this.getDrawableState(), 0x0), mode);
            this.invalidate();
        } else {
            // Passing a null list removes any existing filter instead of leaving the old tint in
            // place.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists are re-evaluated; a single-color list keeps the filter it was given.
        if (this.colorStateList != null && this.colorStateList.isStateful()) {
            this.applyTint();
        }
    }
}
