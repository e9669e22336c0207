package com.galrivio.idresabkrquran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that resizes itself to keep the aspect ratio of its drawable.
 * <br><br>
 *
 * The align flags select the behaviour: with the width flag the height is
 * computed from the available width, with the height flag the width is
 * computed from the available height, and with both flags the drawable is
 * scaled as large as possible while fitting into the available width and
 * height.
 * <br><br>
 *
 * The available space can be limited to a fraction (widthRatio, heightRatio)
 * of the size of an ancestor view given by ratioViewId.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Whether this view computes its height from the available width and
     * the ratio of the drawable's intrinsic height to its intrinsic width.
     */
    private final boolean useWidthRatio;
    
    /**
     * Whether this view computes its width from the available height and
     * the ratio of the drawable's intrinsic width to its intrinsic height.
     */
    private final boolean useHeightRatio;
    
    /**
     * The id of an ancestor view whose size limits the size of this view,
     * or -1 if there is none.
     */
    private final int ratioViewId;
    
    /**
     * The fraction of the width of the view given by ratioViewId that is
     * available to this view.
     */
    private final double widthRatio;
    
    /**
     * The fraction of the height of the view given by ratioViewId that is
     * available to this view.
     */
    private final double heightRatio;
    
        
    /**
     * Delegates with style 0, so only the attributes and the theme supply values.
     */
    public AspectRatioImageView(final Context context, 
                                final AttributeSet attrs) { 
        this(context, attrs, 0); 
    }
    
    public AspectRatioImageView (final Context context, 
                                 final AttributeSet attrs,
                                 final int defaultStyle) {
        super(context, attrs, defaultStyle); 
        TypedArray a = context.obtainStyledAttributes(attrs, 
                                                      R.styleable.AspectRatioImageView, 
                                                      defaultStyle, 0);
        
        // The align flags: 1 = width, 2 = height.
        useWidthRatio = 
                (a.getInt(R.styleable.AspectRatioImageView_align, 0) & 1) == 1;
                
        // Both bits may be set; with neither, onMeasure falls back to the plain ImageView measure.
        useHeightRatio = 
                (a.getInt(R.styleable.AspectRatioImageView_align, 0) & 2) == 2;
        
        // -1 means no ancestor; onMeasure also skips the ancestor search when both ratios are 1.0.
        ratioViewId = 
                a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        
        // A fraction of 1.0 leaves that dimension unlimited by the ancestor.
        widthRatio = 
                a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);     
        
        heightRatio = 
                a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        // Recycle only after the last read; the TypedArray must not be touched afterwards.
        a.recycle();       
    }
    
    @Override
    protected void onMeasure (final int measureSpecW, 
                              final int measureSpecH) {
         int wm = MeasureSpec.getMode(measureSpecW);
         int hm = MeasureSpec.getMode(measureSpecH);
         int ws = MeasureSpec.getSize(measureSpecW);
         int hs = MeasureSpec.getSize(measureSpecH);
       
         int pw = getPaddingLeft() + getPaddingRight(); // The padding on the sides
         int ph = getPaddingTop() + getPaddingBottom(); // The top and bottom padding
         // These can be zero or negative when the padding exceeds the spec size.
         double dw = ws - pw; // The maximum possible width
         double dh = hs - ph; // The maximum possible height
         
         // Limit dw and dh to the given fractions of the ancestor's dimensions.
         if(ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {           
             // Search the ancestors of this view for the one whose id is
             // ratioViewId, take its layout_width and layout_height (or its
             // measured size if these are not positive), scale them by
             // widthRatio and heightRatio and subtract this view's padding.
             // The results replace dw and dh when they are positive and smaller.
             // The search ends at the window's root, whose parent is not a View.
             for(View v = (getParent() instanceof View) ? (View)getParent() : null; 
                 v != null; 
                 v = (v.getParent() instanceof View) ? (View)v.getParent() : null) {
                 if(v.getId() == ratioViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams(); 
                    if(lp != null) {
                        // MATCH_PARENT and WRAP_CONTENT are not positive, so the ancestor's
                        // measured width from its last completed pass is used; it is 0 before the
                        // ancestor's first measure.
                        double viewW = 
                                (lp.width > 0) ? 
                                lp.width : 
                                v.getMeasuredWidth();
                        double viewH = 
                                (lp.height > 0) ? 
                                lp.height : 
                                v.getMeasuredHeight();
                        // Example: an ancestor 1000 px wide, widthRatio 0.5 and padding 20 leave
                        // 480 for the content.
                        viewW *= widthRatio;
                        viewW -= pw;
                        viewH *= heightRatio;
                        viewH -= ph;
                        
                        // Reset dw and dh if they are positive and less than the maximum.
                        if(viewW > 0.0 && dw > viewW) { dw = viewW; }
                        // A non-positive limit is ignored, and a limit can only shrink dw or dh,
                        // never grow them.
                        if(viewH > 0.0 && dh > viewH) { dh = viewH; }
                    }
                    // Only the nearest ancestor with the id is used, even when it has no layout
                    // params.
                    break;
                 }
            }
        }
       
        Drawable d = getDrawable();
        if (d != null) {
            if (useWidthRatio && useHeightRatio) {                
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 and fall through to the plain
                // measure.
                if (iw > 0 && ih > 0) {
                    // Calculate the ratio of the available size to the image size
                    double dwRatio = Math.abs(dw / iw);
                    double dhRatio = Math.abs(dh / ih);
                    
                    // Get the smaller
                    double zoomRatio = Math.min(dwRatio, dhRatio);
                    
                    // Example: space 300x400 and drawable 100x200 give ratios 3.0 and 2.0, zoom
                    // 2.0, content 200x400 plus padding. Adding 0.5 before the cast rounds to
                    // nearest.
                    int measuredDw = (int)(zoomRatio * iw + 0.5) + pw;
                    int measuredDh = (int)(zoomRatio * ih + 0.5) + ph;

                    // EXACTLY makes ImageView take these sizes whatever modes the parent asked
                    // for.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredDw, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(measuredDh, MeasureSpec.EXACTLY)); 
                    return;
                }
            } else if (useWidthRatio) {
                // Keep the width, compute the height.
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                // Only iw is checked because it is the divisor.
                if (iw > 0) {
                    // Example: dw 300 and a 100x50 drawable give 150 plus top and bottom padding;
                    // the width spec passes through unchanged.
                    int measuredDh = (int)(dw * ih / iw + 0.5) + ph;
                    super.onMeasure(measureSpecW, 
                                    MeasureSpec.makeMeasureSpec(measuredDh, MeasureSpec.EXACTLY)); 
                    return;
                }
            } else if (useHeightRatio)  {
                // Keep the height, compute the width.
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                if (ih > 0) {
                    // Example: dh 300 and a 50x100 drawable give 150 plus side padding; the height
                    // spec passes through unchanged.
                    int measuredDw = (int)(dh * iw / ih + 0.5) + pw;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredDw, MeasureSpec.EXACTLY), 
                                    measureSpecH);
                    return;
                }
            }
        }
        // No ratio adjustment.
        super.onMeasure(measureSpecW, measureSpecH);
    }       
}
