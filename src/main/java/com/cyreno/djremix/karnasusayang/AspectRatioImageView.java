/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size. The constructor reads the flags, the ancestor id and two ratios
 * from XML attributes once. onMeasure works out the room left after padding and tightens it
 * against the ancestor if one is set. It then replaces one or both measure specs with EXACTLY
 * sizes that keep the drawable's proportions before handing off to ImageView's own measuring.
 */
package com.cyreno.djremix.karnasusayang;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
   private final double heightRatio;
   private final boolean matchHeight;
   private final boolean matchWidth;
   private final int parentId;
   private final double widthRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // Attribute 0 packs two flags: bit value 1 sets matchWidth and 2 sets matchHeight, so 3
      // turns both on and 0 leaves the view measuring like a plain ImageView.
      this.matchWidth = (array.getInt(0, 0) & 1) == 1;
      this.matchHeight = (array.getInt(0, 0) & 2) == 2;
      // Stays -1 when the attribute is absent, which onMeasure treats as no ancestor limit; both
      // ratios default to 1.0.
      this.parentId = array.getResourceId(2, -1);
      this.widthRatio = array.getFloat(3, 1.0F);
      this.heightRatio = array.getFloat(1, 1.0F);
      array.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
      int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
      double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
      double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
      if(this.parentId != -1) {
         // With both ratios at 1.0 the ancestor is ignored entirely, even when parentId is set.
         if(this.widthRatio != 1.0D || this.heightRatio != 1.0D) {
            View view;
            // limit the size by the ancestor with the configured id
            for(ViewParent parent = this.getParent(); parent instanceof View; parent = view.getParent()) {
               view = (View)parent;
               if(view.getId() == this.parentId) {
                  ViewGroup.LayoutParams params = view.getLayoutParams();
                  if(params != null) {
                     double parentWidth;
                     // A positive layout width is a fixed pixel size; MATCH_PARENT and
                     // WRAP_CONTENT are negative, so those fall back to the ancestor's measured
                     // width, which may come from an earlier layout pass.
                     if(params.width > 0) {
                        parentWidth = params.width;
                     } else {
                        parentWidth = view.getMeasuredWidth();
                     }

                     double limitWidth = parentWidth * this.widthRatio - horizontalPadding;
                     double parentHeight;
                     if(params.height > 0) {
                        parentHeight = params.height;
                     } else {
                        parentHeight = view.getMeasuredHeight();
                     }

                     double limitHeight = parentHeight * this.heightRatio - verticalPadding;
                     // Example: ancestor 400 px wide, widthRatio 0.5 and padding 20 give a limit
                     // of 180; a spec of 300 leaves 280, so maxWidth drops to 180. A limit of zero
                     // or less never applies.
                     if(limitWidth > 0.0D && maxWidth > limitWidth) {
                        maxWidth = limitWidth;
                     }

                     if(limitHeight > 0.0D && maxHeight > limitHeight) {
                        maxHeight = limitHeight;
                     }
                  }
                  break;
               }
            }
         }
      }

      Drawable drawable = this.getDrawable();
      if(drawable != null) {
         if(this.matchWidth && this.matchHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawable's default intrinsic size is -1 when it has none, so such drawables fall
            // back to normal measuring.
            if(intrinsicWidth <= 0.0D || intrinsicHeight <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            // Example: drawable 100x50 with room 180x200 gives scales 1.8 and 4.0, so 1.8 wins and
            // the content is 180x90; adding 0.5 before the int cast rounds to the nearest pixel.
            double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
            int width = (int)(intrinsicWidth * scale + 0.5D) + horizontalPadding;
            int height = (int)(intrinsicHeight * scale + 0.5D) + verticalPadding;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            return;
         }

         if(this.matchWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if(intrinsicWidth <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            // Only the height is forced; the width spec passes through unchanged, so an ancestor
            // limit reaches the width only through this derived height. Example: maxWidth 180 and
            // drawable 100x50 give 90 plus vertical padding.
            int height = (int)(0.5D + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            return;
         }

         if(this.matchHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if(intrinsicHeight <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            int width = (int)(0.5D + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            return;
         }
      }

      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }
}
