/*
 * Provides an ImageView whose measured size follows its drawable's proportions. The constructor
 * reads constraint flags, an optional ancestor id and two scale ratios from styled attributes.
 * onMeasure first may cap the space from the measure specs by a scaled size of that ancestor. It
 * then derives an exact width, height or both from the drawable's intrinsic size before handing
 * off to ImageView.onMeasure.
 */
package com.meldetec.musiksundamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
   private final boolean constrainHeight;
   private final boolean constrainWidth;
   private final double heightRatio;
   private final int ratioReferenceId;
   private final double widthRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
      // aspectConstrain is a bit set: bit 1 constrains width and bit 2 constrains height, so the
      // value 3 enables both.
      this.constrainWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectConstrain, 0) & 1) == 1;
      this.constrainHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectConstrain, 0) & 2) == 2;
      // A value of -1 means no reference view, and onMeasure then skips the ancestor search.
      this.ratioReferenceId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectRatioReference, -1);
      // Both ratios default to 1.0, and ancestor capping runs only when at least one of them
      // differs from 1.0.
      this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectRatioX, 1.0F);
      this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectRatioY, 1.0F);
      attributes.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      MeasureSpec.getMode(widthMeasureSpec);
      MeasureSpec.getMode(heightMeasureSpec);
      MeasureSpec.getSize(widthMeasureSpec);
      MeasureSpec.getSize(heightMeasureSpec);
      int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
      int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
      // This is the content space left after padding. The spec mode is ignored, so an AT_MOST size
      // is treated like an EXACTLY one.
      double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
      double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
      if(this.ratioReferenceId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
         // Cap the available size by the scaled size of the referenced ancestor view
         for(ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent()) {
            View parentView = (View)parent;
            // The search stops at the first ancestor whose id matches, whether or not it has
            // layout params. If none matches, no cap applies.
            if(parentView.getId() == this.ratioReferenceId) {
               ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
               if(layoutParams != null) {
                  double maxWidth;
                  // A positive width is a fixed pixel size, while MATCH_PARENT and WRAP_CONTENT
                  // are negative, so those cases fall back to the measured width. Example: width
                  // 400, ratio 0.5 and padding 20 give a maxWidth of 180.
                  if(layoutParams.width > 0) {
                     maxWidth = layoutParams.width * this.widthRatio - horizontalPadding;
                  } else {
                     maxWidth = parentView.getMeasuredWidth() * this.widthRatio - horizontalPadding;
                  }

                  double maxHeight;
                  if(layoutParams.height > 0) {
                     maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
                  } else {
                     maxHeight = parentView.getMeasuredHeight() * this.heightRatio - verticalPadding;
                  }

                  // The cap applies only when it is positive and smaller, so the space never
                  // grows.
                  availableHeight = maxHeight > 0.0D && availableHeight > maxHeight ? maxHeight : availableHeight;
                  availableWidth = maxWidth > 0.0D && availableWidth > maxWidth ? maxWidth : availableWidth;
               }
               break;
            }
         }
      }

      Drawable drawable = this.getDrawable();
      if(drawable != null) {
         if(this.constrainWidth && this.constrainHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if(intrinsicWidth > 0.0D && intrinsicHeight > 0.0D) {
               // The image fits inside both sizes. Example: with 300x400 available and a 100x200
               // drawable, the scales are 3 and 2, and the minimum of 2 gives 200x400 plus
               // padding. Adding 0.5 rounds to the nearest pixel, and abs keeps the scale positive
               // even when padding exceeds the spec.
               double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
               super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(scale * intrinsicHeight + 0.5D) + verticalPadding, MeasureSpec.EXACTLY));
            } else {
               // A drawable without an intrinsic size (width or height of zero or less) is
               // measured normally.
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if(this.constrainWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if(intrinsicWidth > 0.0D) {
               // The incoming width spec is kept and the height is forced. Example: 300 available
               // and a 100x50 drawable give exactly 150 plus vertical padding.
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5D) + verticalPadding, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if(this.constrainHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if(intrinsicHeight > 0.0D) {
               // This mirrors the width case: the height spec is kept and the width is computed
               // exactly from the drawable's ratio.
               super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * availableHeight / intrinsicHeight + 0.5D) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         // With no drawable there are no proportions to follow, so ImageView measures as usual.
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
