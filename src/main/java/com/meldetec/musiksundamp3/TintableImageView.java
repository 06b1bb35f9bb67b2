/*
 * An ImageView that tints its drawable with a color state list taken from the tint attribute or
 * from setTint. The color for the current drawable state is applied as a color filter with a
 * PorterDuff mode, which is SRC_IN by default. The constructors read the attribute once, and
 * drawableStateChanged reapplies the filter for stateful lists, so pressed or selected colors
 * follow the view's state.
 */
package com.meldetec.musiksundamp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.loadAttributes(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.loadAttributes(context, attrs, 0);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // Color 0 is used when the list has no entry for the current state.
            this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int resId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources; without one, the attribute
                // is read as a literal color, which gives null when the attribute is absent.
                if (resId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, resId);
                } else {
                    this.tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                }
                typedArray.recycle();
                // The tint is applied at once, so the first draw already uses the color for the
                // initial state.
                this.applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    /**
     * A null tint clears the filter but still stores the mode. For example, setTint(list,
     * MULTIPLY) filters with the list's color for the current state and then redraws.
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tintList = tint;
        this.tintMode = mode;
        if (this.tintList != null) {
            super.setColorFilter(tint.getColorForState(this.getDrawableState(), 0), mode);
            this.invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has one color, which is already applied, so only stateful lists need
        // a refresh here.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
