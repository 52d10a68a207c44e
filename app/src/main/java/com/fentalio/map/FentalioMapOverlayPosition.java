/*
 * Shows the device's current position as a single map marker whose snippet gives the fix accuracy
 * in metres. updatePosition replaces the one item and calls populate(), so the base class re-reads
 * it through size() and createItem().
 */
package com.fentalio.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.valsaro.moreforme.R;
import com.fentalio.util.Utils;

public class FentalioMapOverlayPosition extends ItemizedOverlay<OverlayItem>
{
  private OverlayItem         currentLocation = null;
  
  private FentalioMapActivity    mapActivity     = null;
  private Drawable            positionMarker = null;
  
  public FentalioMapOverlayPosition(final FentalioMapActivity theMapActivity, final Drawable thePositionMarker, final Location theCurrentLocation)
  {
    super(thePositionMarker);
    
    this.mapActivity = theMapActivity;
    this.positionMarker = thePositionMarker;
        
    this.updatePosition(theCurrentLocation);
  }
 
  @Override
  protected OverlayItem createItem(final int theIndex)
  {
    return this.currentLocation;
  }
 
  @Override
  public void draw(final Canvas theCanvas, final MapView theMapView, final boolean theShadow)
  {
    // Nothing is drawn until a non-null location has been set, because a null location never
    // creates the item.
    if ( this.currentLocation == null )
    {
      return;
    }
    
    super.draw(theCanvas, theMapView, theShadow);
    
    // fix the original drawable offset
    this.boundCenterBottom(this.positionMarker);    
  }
    
  /**
   * Always one item; createItem ignores the index and returns the current position.
   */
  public int size()
  {
    return 1;
  }
  
  /**
   * A null location leaves the previous marker in place. A fix with an accuracy of 12.5, for
   * example, yields a snippet of the form "[<accuracy text>: 12.5 m]".
   */
  public void updatePosition(final Location theCurrentLocation)
  {
    if ( theCurrentLocation == null )
    {
      return;
    }
    // else continue normal flow
    
    this.currentLocation = new OverlayItem( Utils.latLonToPoint( theCurrentLocation.getLatitude() , theCurrentLocation.getLongitude() ),
                                     this.mapActivity.getString(R.string.my_position),
                                     "[" + this.mapActivity.getString(R.string.accuracy) + ": " + theCurrentLocation.getAccuracy() + " m]"
                                     );
    this.populate();
  }
}
