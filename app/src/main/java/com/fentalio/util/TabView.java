/*
 * Builds the view for one tab: a vertical, centered layout holding an optional icon above a
 * single-line label that scrolls as a marquee. The constructor creates these children in code,
 * while getTabView inflates them from R.layout.tab_layouts. Both leave the icon out when
 * FentalioApiController reports LABEL_A1.
 */
package com.fentalio.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.api.controller.FentalioApiController;

public class TabView extends LinearLayout {	
    public TabView(Context context, CharSequence label, Drawable drawable) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER);
        // The tab_indicator background gives the tab its look, and the label colour comes from a
        // state list, so it follows the tab's state.
        this.setBackgroundResource(R.drawable.tab_indicator);
        // label 2 gets tabs without icons
        if(FentalioApiController.getLabel() != FentalioApiController.LABEL_A1) {
            // The icon is added before the label, so it sits above the label in the vertical
            // layout.
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(drawable);
            this.addView(icon);
        }
        
        TextView txtLabel = new TextView(context);
        txtLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        txtLabel.setTextColor(getResources().getColorStateList(R.color.tab_indicator_label));
        txtLabel.setSingleLine(true);
        txtLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtLabel.setText(label);
        this.addView(txtLabel);        
    }
    
    public static LinearLayout getTabView(Context context, CharSequence label, Drawable drawable) {
        // The layout is inflated with no parent, so the caller must attach the returned view
        // itself.
        LinearLayout tabView = (LinearLayout) View.inflate(context, R.layout.tab_layouts, null);
		
		ImageView icon = (ImageView)tabView.findViewById(R.id.tabIcon);
        if(FentalioApiController.getLabel() != FentalioApiController.LABEL_A1) {
    		/* set Image in ImageView */
        	icon.setImageDrawable(drawable);
        }
        else {
        	// The icon is removed rather than hidden, so it takes no space in the tab.
        	tabView.removeView(icon);
        }
        
		TextView txtLabel = (TextView)tabView.findViewById(R.id.txtTabView);
        txtLabel.setSingleLine(true);
        txtLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtLabel.setText(label);

        return tabView;
    }
}
