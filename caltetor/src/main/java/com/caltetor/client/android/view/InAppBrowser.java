/*
 * Builds a framed in-app browser: four border images loaded from classpath images, a gradient bar
 * with a close button, a JavaScript-enabled WebView between the borders, and a horizontal progress
 * bar above the bottom border. loadUrl resets and shows the progress bar, and the WebView clients
 * move and hide it as pages load. The close button shrinks the whole view to its centre over 600
 * ms, then blanks the page, hides the view and tells the listener.
 */
package com.caltetor.client.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.io.InputStream;

public class InAppBrowser extends RelativeLayout{

	/**
	 * Assigned at the end of the constructor, after the web clients that use it are registered;
	 * they fire only once a page loads, which needs loadUrl.
	 */
	private ProgressBar progress;
	private WebView webView;
	private InAppBrowserListener listener;
	
	public InAppBrowser(Context contest){
		super(contest);
		ImageView leftImage = new ImageView(contest);
		// Each view gets a fixed id so RelativeLayout rules can refer to it through getId(); the
		// ids must differ within this layout.
		leftImage.setId(544949);
		leftImage.setImageDrawable(loadImageFromClassRessource("browser_left.png"));
		leftImage.setScaleType(ScaleType.FIT_XY);
		LayoutParams leftPara = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Aligning to both the top and the bottom stretches the left border over the full height.
		// The right border is placed the same way.
		leftPara.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftPara.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		leftPara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		leftImage.setLayoutParams(leftPara);
		addView(leftImage);
		
		ImageView rightImage = new ImageView(contest);
		rightImage.setId(544950);
		rightImage.setImageDrawable(loadImageFromClassRessource("browser_right.png"));
		rightImage.setScaleType(ScaleType.FIT_XY);
		LayoutParams rightPara =new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightPara.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightPara.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rightPara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rightImage.setLayoutParams(rightPara);
		addView(rightImage);
		
		ImageView topImage = new ImageView(contest);
		topImage.setId(544951);
		topImage.setImageDrawable(loadImageFromClassRessource("browser_top.png"));
		LayoutParams topPara = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		topPara.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topImage.setScaleType(ScaleType.FIT_XY);
		// The top and bottom borders stretch between the left and right borders.
		topPara.addRule(RelativeLayout.RIGHT_OF, leftImage.getId());
		topPara.addRule(RelativeLayout.LEFT_OF, rightImage.getId());
		topImage.setLayoutParams(topPara);
		addView(topImage);
		
		ImageView bottomImage = new ImageView(contest);
		bottomImage.setId(544952);
		bottomImage.setImageDrawable(loadImageFromClassRessource("browser_bottom.png"));
		LayoutParams bottomPara = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bottomPara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomImage.setScaleType(ScaleType.FIT_XY);
		bottomPara.addRule(RelativeLayout.RIGHT_OF, leftImage.getId());
		bottomPara.addRule(RelativeLayout.LEFT_OF, rightImage.getId());
		bottomImage.setLayoutParams(bottomPara);
		addView(bottomImage);
	
		RelativeLayout smallBar = new RelativeLayout(contest);
		smallBar.setId(544953);
		LayoutParams bP = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The bar's top lines up with the top border, so it sits over that border between the side
		// images.
		bP.addRule(RelativeLayout.ALIGN_TOP, topImage.getId());
		bP.addRule(RelativeLayout.RIGHT_OF, leftImage.getId());
		bP.addRule(RelativeLayout.LEFT_OF, rightImage.getId());
		smallBar.setLayoutParams(bP);
		
		GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { 0xFF000000, 0xFF4D4D4D });
		smallBar.setBackgroundDrawable(gd);
				
		ImageView closeButton = new ImageView(contest);
		closeButton.setId(6449531);
		closeButton.setImageDrawable(loadImageFromClassRessource("browser_close.png"));
		
		LayoutParams bbP =new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bbP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(bbP);
		smallBar.addView(closeButton);
		
		closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Scales from 1 to 0 on both axes around the view's centre (0.5, 0.5 relative to
				// itself).
				Animation scaleAni =new ScaleAnimation(1,0,1,0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
					scaleAni.setDuration(600);
					scaleAni.setAnimationListener(new AnimationListener(){
						public void onAnimationEnd(Animation arg0) {
							// Loading a blank page clears the current one so it does not stay
							// loaded while the view is invisible.
							webView.loadUrl("about:blank");
							// The view is hidden, not removed, so the same browser can be shown
							// again.
							setVisibility(View.INVISIBLE);
							if(listener!=null){
								listener.inAppBrowserClosed();
							}
						}
						public void onAnimationRepeat(Animation arg0) {}
						public void onAnimationStart(Animation arg0) {}
					});
				// The animation runs on the whole browser, not just on the button.
				InAppBrowser.this.startAnimation(scaleAni);
			}
			
		});
		
		addView(smallBar);

		webView=new WebView(contest);
		LayoutParams webPara = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		webPara.addRule(RelativeLayout.RIGHT_OF, leftImage.getId());
		webPara.addRule(RelativeLayout.LEFT_OF, rightImage.getId());
		// With these four rules the WebView fills the space inside the borders, below the bar.
		webPara.addRule(RelativeLayout.BELOW, smallBar.getId());
		webPara.addRule(RelativeLayout.ABOVE, bottomImage.getId());
		webView.setLayoutParams(webPara);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.INVISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView follow the link itself; the bar is shown again
				// for each new page.
				progress.setVisibility(View.VISIBLE);
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Values from 0 to 100 match setMax(100).
				progress.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		addView(webView);
		
		// Added last so it draws over the bottom edge of the WebView, inset 5 px on each side.
		progress = new ProgressBar(contest, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		LayoutParams pP = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		pP.addRule(RelativeLayout.RIGHT_OF, leftImage.getId());
		pP.addRule(RelativeLayout.LEFT_OF, rightImage.getId());
		pP.addRule(RelativeLayout.ABOVE, bottomImage.getId());
		pP.setMargins(5, 0, 5, 0);
		progress.setLayoutParams(pP);
		addView(progress);
		progress.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reads the image from the classpath under the package images folder. It returns null if the
	 * stream is missing or cannot be decoded; errors are printed, and failures on close are
	 * ignored.
	 */
	protected Drawable loadImageFromClassRessource(String name){
		Drawable d=null;
		InputStream is = null;
		try{
			is=getClass().getResourceAsStream("/com/caltetor/client/android/images/"+name);
		  d=Drawable.createFromStream(is, name);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				is.close();
			}catch(Exception e){}
		}
			return d;
	}
	
	public void loadUrl(String url){
		webView.loadUrl(url);
		// Resetting to 0 stops the previous page's progress from showing.
		progress.setProgress(0);
		progress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Keeps one listener and replaces it on each call; null is allowed and checked before use.
	 */
	public void setListener(InAppBrowserListener _listener){
		listener=_listener;
	}
}
