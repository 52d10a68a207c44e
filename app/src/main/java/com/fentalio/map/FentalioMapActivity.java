/*
 * Shows vouchers and group messages on a map, together with the device's current position. Callers
 * use one of the static showMap overloads, which park the title and the object or objects in
 * static fields and then start this activity. onCreate copies those fields into instance fields,
 * and onResume builds or refreshes two overlays: a single position marker and the deal locations,
 * after which the view is zoomed to fit both. Location updates arrive through the
 * LocationUpdateListener callback between onStart and onStop and are posted to the UI thread to
 * move the position marker. The options menu switches between map, satellite and traffic display
 * and re-centres on the user's position.
 */
package com.fentalio.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.valsaro.moreforme.R;
import com.fentalio.api.GroupMessage;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.Voucher;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.position.LocationUpdateListener;
import com.fentalio.position.FentalioLocationFailedException;
import com.fentalio.util.Utils;

import java.util.ArrayList;

public class FentalioMapActivity extends MapActivity implements LocationUpdateListener
{
  private static final String   LOG_TAG                 = FentalioMapActivity.class.getName();

  /**
   * Item ids that onOptionsItemSelected and onPrepareOptionsMenu switch on. The submenu ids start
   * 20 above Menu.FIRST so they stay distinct from the top-level ids.
   */
  private static final int      MENU_ITEM_MYPOS_MAP     = Menu.FIRST;
  private static final int      MENU_ITEM_MAP_MODE      = Menu.FIRST + 1;
  private static final int      MENU_ITEM_MAP_MODE_SUB_MAP       = Menu.FIRST + 20;
  private static final int      MENU_ITEM_MAP_MODE_SUB_SATELLITE = Menu.FIRST + 21;
  private static final int      MENU_ITEM_MAP_MODE_SUB_TRAFFIC   = Menu.FIRST + 22;
  
  /**
   * Hand-off from showMap to onCreate. The statics are shared by every instance, so each showMap
   * overwrites them, while an already created activity keeps the copies it took in onCreate.
   */
  private static String         title                   = null;
  private static ArrayList<FentalioObject> objects         = null;
  private static FentalioObject    object                  = null;
  private static int            objectLocationIndex     = -1;
  
  /**
   * List mode: clearing object and setting the index to -1 makes addLocationsOverlay take the list
   * branch, which marks every location of every object.
   */
  public static void showMap(final Activity theActivity, final String theTitle, final ArrayList<FentalioObject> theObjects)
  {
    FentalioMapActivity.title = theTitle;
    FentalioMapActivity.objects = theObjects;
    FentalioMapActivity.object = null;
    FentalioMapActivity.objectLocationIndex = -1;
    final Intent anIntent = new Intent(theActivity, FentalioMapActivity.class);
    theActivity.startActivity(anIntent);
  }
  
  /**
   * The title changes only for a Voucher or a GroupMessage; for any other type it keeps the value
   * from the previous showMap call. An index of -1 marks all locations of the single object.
   */
  public static void showMap(final Activity theActivity, final FentalioObject theObject)
  {
    // determine title
    if ( theObject instanceof Voucher )
    {
      FentalioMapActivity.title = ((Voucher) theObject).getCompany();
    }
    if ( theObject instanceof GroupMessage )
    {
      FentalioMapActivity.title = ((GroupMessage) theObject).getGroup();
    }
    FentalioMapActivity.objects = null;
    FentalioMapActivity.object = theObject;
    FentalioMapActivity.objectLocationIndex = -1;
    final Intent anIntent = new Intent(theActivity, FentalioMapActivity.class);
    theActivity.startActivity(anIntent);
  }
  
  /**
   * Any index above -1 switches the overlay to one-location mode. For example, 2 shows only the
   * third entry of the object's location list.
   */
  public static void showMap(final Activity theActivity, final FentalioObject theObject, final int theObjectLocationIndex)
  {
    // determine title
    if ( theObject instanceof Voucher )
    {
      FentalioMapActivity.title = ((Voucher) theObject).getCompany();
    }
    if ( theObject instanceof GroupMessage )
    {
      FentalioMapActivity.title = ((GroupMessage) theObject).getGroup();
    }
    FentalioMapActivity.objects = null;
    FentalioMapActivity.object = theObject;
    FentalioMapActivity.objectLocationIndex = theObjectLocationIndex;
    final Intent anIntent = new Intent(theActivity, FentalioMapActivity.class);
    theActivity.startActivity(anIntent);
  }
  
  
  
   
  /**
   * The overlays are created lazily on the first onResume and reused afterwards, so repeated
   * resumes update them instead of stacking new ones on the map.
   */
  private MapView              mapView                = null;
  
  private FentalioMapOverlayLocation locationOverlay        = null;
  private FentalioMapOverlayPosition positionOverlay        = null;
  
  /**
   * Per-instance copies of the static hand-off, fixed for the lifetime of this activity.
   */
  private String                mapTitle                = null;
  private ArrayList<FentalioObject> mapObjects             = null;
  private FentalioObject           mapObject               = null;
  private int                   mapObjectLocationIndex  = -1;
  
  /**
   * Built in onCreate on the UI thread, so the Runnables posted to it by onUpdateLocation touch
   * the overlays on that thread.
   */
  private Handler               guiUpdateHandler        = null;
   
  @Override
  protected void onCreate(final Bundle theSavedInstanceState)
  {
    super.onCreate(theSavedInstanceState);
    this.setContentView(R.layout.map);
    
    // The values are copied here so that a later showMap call, which rewrites the statics, does
    // not change what this instance displays.
    this.mapTitle = FentalioMapActivity.title;
    this.mapObjects = FentalioMapActivity.objects;
    this.mapObject = FentalioMapActivity.object;
    this.mapObjectLocationIndex = FentalioMapActivity.objectLocationIndex;

    // set activity title
    final TextView aTextView = (TextView) findViewById(R.id.txtTitle);
    aTextView.setText(this.mapTitle);
    
    this.mapView = (MapView) findViewById(R.id.map);    
    this.mapView.setBuiltInZoomControls(true);
    
    this.guiUpdateHandler = new Handler();
  }
 
  
  @Override
  public boolean onCreateOptionsMenu(final Menu theMenu)
  {
    super.onCreateOptionsMenu(theMenu);
    
    
    MenuItem anItem = null;
    
    anItem = theMenu.add(Menu.NONE, FentalioMapActivity.MENU_ITEM_MYPOS_MAP, Menu.CATEGORY_SECONDARY, this.getText(R.string.my_position)); // should be checkable
    anItem.setIcon(17301575);
    anItem.setCheckable(true);
    anItem.setChecked(false);
    
    // submenu satelite    
    final SubMenu aSubMenu = theMenu.addSubMenu(Menu.NONE, FentalioMapActivity.MENU_ITEM_MAP_MODE, Menu.CATEGORY_SECONDARY, this.getString(R.string.sub_mode));
    aSubMenu.setIcon(17301571);
    
    anItem = aSubMenu.add(Menu.NONE, FentalioMapActivity.MENU_ITEM_MAP_MODE_SUB_MAP, Menu.NONE, this.getString(R.string.opt_map)); // should be checkable
    anItem.setCheckable(true);
    anItem.setChecked(false);
    
    anItem = aSubMenu.add(Menu.NONE, FentalioMapActivity.MENU_ITEM_MAP_MODE_SUB_SATELLITE, Menu.NONE, this.getString(R.string.opt_satellite)); // should be checkable
    anItem.setCheckable(true);
    anItem.setChecked(false);
    
    anItem = aSubMenu.add(Menu.NONE, FentalioMapActivity.MENU_ITEM_MAP_MODE_SUB_TRAFFIC, Menu.NONE, this.getString(R.string.opt_traffic)); // should be checkable
    anItem.setCheckable(true);
    anItem.setChecked(false);
        
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem theItem)
  {
    switch (theItem.getItemId())
    {
    // Uses the last location known to the singleton. When there is none, only an error dialog
    // appears and the map stays as it is; the event counts as handled in both cases.
    case MENU_ITEM_MYPOS_MAP:
      final Location aLastLocation = LocationProviderServiceSingleton.getInstance().getCurrentLocation();
      if ( aLastLocation == null)
      {
        Utils.showErrorAlertDialog(this, new FentalioLocationFailedException(this.getString(R.string.error_locationing)));
        return true;
      }
      // else continue normal flow
      this.addPositionOverlay(aLastLocation);
      // go center mylocation
      this.mapView.getController().animateTo(Utils.latLonToPoint(aLastLocation.getLatitude(), aLastLocation.getLongitude()));
      return true;
      
    case MENU_ITEM_MAP_MODE_SUB_MAP:
      this.mapView.setSatellite(false);
      return true;
    case MENU_ITEM_MAP_MODE_SUB_SATELLITE:
      this.mapView.setSatellite(true);
      return true;
    case MENU_ITEM_MAP_MODE_SUB_TRAFFIC:
      // Each selection flips traffic on or off; map and satellite are separate set actions, so
      // traffic can be shown in either mode.
      this.mapView.setTraffic((this.mapView.isTraffic() == true)? false : true);
      return true;
    }
    
    return super.onOptionsItemSelected(theItem);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(final Menu theMenu)
  {
    super.onPrepareOptionsMenu(theMenu);
    
    // The active mode is shown checked and disabled, and the other mode is enabled. With satellite
    // on, for example, "map" is unchecked and enabled while "satellite" is checked and disabled.
    final boolean isSat = this.mapView.isSatellite();
    final boolean hasTraffic = this.mapView.isTraffic();

    theMenu.findItem(FentalioMapActivity.MENU_ITEM_MYPOS_MAP).setEnabled(true);
    theMenu.findItem(FentalioMapActivity.MENU_ITEM_MAP_MODE_SUB_MAP).setChecked(isSat == true ? false : true).setEnabled(isSat);
    theMenu.findItem(FentalioMapActivity.MENU_ITEM_MAP_MODE_SUB_SATELLITE).setChecked(isSat).setEnabled(isSat == true ? false : true);   
    theMenu.findItem(FentalioMapActivity.MENU_ITEM_MAP_MODE_SUB_TRAFFIC).setChecked(hasTraffic);
    
    return true;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // Order matters here. The position overlay is handled first and is skipped when the location
    // is null. addLocationsOverlay then guarantees that locationOverlay exists, which centerView
    // relies on. centerView fits the view to both the position and the deals.
    final Location aCurrentLocation = LocationProviderServiceSingleton.getInstance().getCurrentLocation();
    this.addPositionOverlay(aCurrentLocation);
    this.addLocationsOverlay();        
    this.locationOverlay.centerView(this.mapView.getController(), aCurrentLocation);
    this.mapView.invalidate();
  }
  
  @Override
  protected void onStart()
  {
    // The listener is registered here and removed in onStop, so position callbacks arrive only
    // while the activity is started. guiUpdateHandler already exists at this point because
    // onCreate runs first.
    LocationProviderServiceSingleton.getInstance().addLocationUpdateListener(this);
    
    super.onStart();
  }
  
  @Override
  protected void onStop()
  {
    LocationProviderServiceSingleton.getInstance().removeLocationUpdateListener(this);
    
    super.onStop();
  }
  
  /**
   * A null location is ignored, and an existing overlay only moves its marker. The first call
   * creates the overlay and gives the drawable bounds of its intrinsic size, because an
   * ItemizedOverlay needs bounds on its marker before it can draw it.
   */
  private void addPositionOverlay(final Location theLocation) 
  {
    if ( theLocation == null )
    {
      return;
    }
    // else continue normal flow
    
    // overlay exists; update position
    if ( this.positionOverlay != null )
    {
      this.positionOverlay.updatePosition(theLocation);
      return;
    }
    
    final Drawable aPositionMarkerDrawable = this.getResources().getDrawable(R.drawable.position_marker);
    aPositionMarkerDrawable.setBounds(0, 0, aPositionMarkerDrawable.getIntrinsicWidth(), aPositionMarkerDrawable.getIntrinsicHeight());
    this.positionOverlay = new FentalioMapOverlayPosition(this, aPositionMarkerDrawable, theLocation);
    this.mapView.getOverlays().add(this.positionOverlay);
  }

  /**
   * Chooses what to show: a single mapObject takes precedence over mapObjects, and with a single
   * object an index above -1 restricts the overlay to that one location. The first call adds a new
   * overlay to the MapView; later calls repopulate the same overlay.
   */
  private void addLocationsOverlay()
  {
    // no overlay defined; create a new one and add to list 
    if ( this.locationOverlay == null )
    {
      final Drawable aLocationMarker = this.getResources().getDrawable(R.drawable.location_marker);
      aLocationMarker.setBounds(0, 0, aLocationMarker.getIntrinsicWidth(), aLocationMarker.getIntrinsicHeight());
      if ( this.mapObject != null )
      {
        if ( this.mapObjectLocationIndex > -1 )
        {
          this.locationOverlay =  new FentalioMapOverlayLocation(this, aLocationMarker, this.mapObject, this.mapObjectLocationIndex);
        }
        else
        {
          this.locationOverlay =  new FentalioMapOverlayLocation(this, aLocationMarker, this.mapObject);
        }
      }
      else
      {
        this.locationOverlay =  new FentalioMapOverlayLocation(this, aLocationMarker, this.mapObjects);
      }
      
      this.mapView.getOverlays().add(this.locationOverlay);
    }
    // overlay exist; update deals
    else
    {
      if ( this.mapObject != null )
      {
        if ( this.mapObjectLocationIndex > -1 )
        {
          this.locationOverlay.updateLoations(this.mapObject, this.mapObjectLocationIndex);
        }
        else
        {
        this.locationOverlay.updateLoations(this.mapObject);
        }
      }
      else
      {
        this.locationOverlay.updateLoations(this.mapObjects);
      }
    }
  }
  
  
  @Override
  protected boolean isRouteDisplayed()
  {
    return false;
  }

  /**
   * The callback only posts a Runnable, so the overlay update always runs on the handler's UI
   * thread, whichever thread delivered the location.
   */
  @Override
  public void onUpdateLocation(final Location theLocation)
  {
    this.guiUpdateHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        FentalioMapActivity.this.addPositionOverlay(theLocation);              
      }
    });
  }
}
