/*
 * Builds the main five-tab screen, where each tab hosts its own activity and shows a label and
 * icon taken from resources. onCreate first probes by reflection for a TabSpec.setIndicator(View)
 * overload and keeps it in a field. getTabSpec then uses that method to set a custom indicator
 * view from TabView, falling back to the plain label-and-icon indicator. The field doubles as a
 * flag: once it is null, later tabs use the plain form and onCreate gives every tab the
 * tab_indicator background.
 */
package com.fentalio.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;

import com.valsaro.moreforme.R;
import com.fentalio.util.TabView;
import com.fentalio.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FentalioTabHost extends TabActivity {

	/**
	 * Null when the View overload is missing or when a reflective call failed; getTabSpec clears
	 * it on failure, so once one tab falls back, every later tab does too.
	 */
	private Method setIndicator = null;

	@SuppressWarnings("rawtypes")
	private void checkForCustomViewMethod() {
		Class[] args = new Class[1];
		args[0] = View.class;
		try {
			// getMethod throws NoSuchMethodException when the overload is absent, which leaves the
			// field null and makes every tab use the plain indicator.
			setIndicator = TabSpec.class.getMethod("setIndicator", args);
		} catch (NoSuchMethodException e) {
			setIndicator = null;
		}
	}

	private TabSpec getTabSpec(TabHost tabHost, int labelId, int imageId, Class<?> targetActivity) {
		String label = getString(labelId);
		Drawable icon = getResources().getDrawable(imageId);
		TabSpec tabSpec = tabHost.newTabSpec(label);

		Intent intent = new Intent(this, targetActivity);
		tabSpec.setContent(intent);

		boolean success = false;
		if (setIndicator != null) {
			try {
				Object[] args = new Object[1];
				args[0] = TabView.getTabView(this, label, icon);
				setIndicator.invoke(tabSpec, args);
				success = true;
			} catch (IllegalArgumentException e) {
				success = false;
			} catch (IllegalAccessException e) {
				success = false;
			} catch (InvocationTargetException e) {
				success = false;
			}
		}
		// Clearing the field here also tells onCreate to apply the tab_indicator background, since
		// the plain indicator has no custom view.
		if (!success) {
			setIndicator = null;
			tabSpec.setIndicator(label, icon);

		} 
		return tabSpec;
	}

	private void setTabBackground(TabHost tabHost) {

		TabWidget tabWidget = tabHost.getTabWidget();

		// Runs only after all tabs are added, because the widget has one child per added tab.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.tab_indicator));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.fentalio_tabs);

		TabHost tabHost = getTabHost();

		checkForCustomViewMethod();

		tabHost.addTab(getTabSpec(tabHost, R.string.tabname_featured, R.drawable.featured_sel,
				FeaturedTabActivity.class));
		tabHost.addTab(getTabSpec(tabHost, R.string.tabname_home, R.drawable.home_sel, HomeTabActivity.class));
		tabHost.addTab(getTabSpec(tabHost, R.string.tabname_search, R.drawable.search, SearchTabActivity.class));
		tabHost.addTab(getTabSpec(tabHost, R.string.tabname_my_deals, R.drawable.mydeals_sel,
				MyDealsTabActivity.class));
		tabHost.addTab(getTabSpec(tabHost, R.string.tabname_myvooch, R.drawable.myvooch_sel,
				MyFentalioTabActivity.class));

		if (setIndicator == null) {
			setTabBackground(tabHost);
		}

		tabHost.setCurrentTab(0);

		TabWidget tabWidget = getTabWidget();
		tabWidget.setBackgroundResource(R.drawable.background_tabbar);

		int padding = Utils.convertDpsToPixels(this, 7);
		tabWidget.setPadding(padding, padding, padding, padding);

	}

}
