/*
 * Draws one map marker per deal location of the vouchers or group messages it is given, and shows
 * a detail card when a marker is tapped. Every updateLoations variant replaces the stored objects
 * and calls populateVouchers. That method rebuilds three structures that share one index per
 * marker: the OverlayItems, their Location and the owning object. It then calls populate(), so the
 * ItemizedOverlay base class reads size() and createItem(). onTap uses the tapped index to look up
 * the object and location and fills the card, measuring the distance from the current device
 * position. Tapping the card offers a route when there is one object, or opens voucher details
 * otherwise. centerView fits the map to all markers plus the user position.
 */
package com.fentalio.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.valsaro.moreforme.R;
import com.fentalio.activity.VoucherDetailActivity;
import com.fentalio.api.BobVoucher;
import com.fentalio.api.GroupMessage;
import com.fentalio.api.Groupon;
import com.fentalio.api.Location;
import com.fentalio.api.RegularVoucher;
import com.fentalio.api.SaleVoucher;
import com.fentalio.api.ThirdPartyDeal;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.Voucher;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.position.FentalioLocationFailedException;
import com.fentalio.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class FentalioMapOverlayLocation extends ItemizedOverlay<OverlayItem> implements FentalioObject.FentalioObjectUpdateListener
{
  private static final String         LOG_TAG           = FentalioMapOverlayLocation.class.getName();
  
  private LayoutInflater              layoutInflater    = null;
  /**
   * Maps a marker index to the object that owns that location; several indices can map to the same
   * object.
   */
  private HashMap<Integer, FentalioObject> itemToVoucherMap  = null;
  /**
   * Marker items in the order populateVouchers created them; position i here matches position i in
   * locations.
   */
  private ArrayList<OverlayItem>      items             = null;
  /**
   * Deal location for each marker index, read by onTap and by centerView.
   */
  private ArrayList<Location>         locations         = null; 
  /**
   * Detail card inflated once and added to the map layout, shown by onTap and hidden by a tap on
   * the card itself.
   */
  private View                        voucherView       = null;
  private FentalioMapActivity            mapActivity       = null;
  private Drawable                    locationMarker    = null;
  private ImageView                   mapDetailImage    = null;
  
  /**
   * Objects currently displayed. With a list this is the caller's own list, not a copy.
   */
  private ArrayList<FentalioObject>        objects         = null;
  /**
   * -1 means show every location. A higher value selects one location, but only when exactly one
   * object is shown.
   */
  private int                         locationIndex     = -1;
  
  
 
  
  /**
   * Shared setup for the public constructors. It needs the activity's layout to contain
   * R.id.MapLayout, which is why the activity calls setContentView before creating this overlay.
   * items and objects stay null until an updateLoations call, so each public constructor calls one
   * right after this.
   */
  private FentalioMapOverlayLocation(final FentalioMapActivity theMapActivity, final Drawable theLocationMarker)
  {
    super(theLocationMarker);
        
    this.mapActivity = theMapActivity;
    this.locationMarker = theLocationMarker;
    
    this.layoutInflater = LayoutInflater.from(theMapActivity);
    this.itemToVoucherMap = new HashMap<Integer, FentalioObject>();   
    this.locations = new ArrayList<Location>();
    
    final RelativeLayout aMapLayout = (RelativeLayout) theMapActivity.findViewById(R.id.MapLayout);
    // The card is inflated with attachToRoot false and then added explicitly, starting hidden
    // (GONE) so it takes no space until a marker is tapped.
    this.voucherView = this.layoutInflater.inflate(R.layout.map_detail, aMapLayout, false);
    this.voucherView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(final View theView)
      {
        FentalioMapOverlayLocation.this.voucherView.setVisibility(View.GONE);        
      }
    });
    this.voucherView.setVisibility(View.GONE);
    aMapLayout.addView(this.voucherView);
  }
  
  public FentalioMapOverlayLocation(final FentalioMapActivity theMapActivity, final Drawable theLocationMarker, final ArrayList<FentalioObject> theObjects)
  {
    this(theMapActivity, theLocationMarker);
    
    this.updateLoations(theObjects);
  }
  
  public FentalioMapOverlayLocation(final FentalioMapActivity theMapActivity, final Drawable theLocationMarker, final FentalioObject theObject)
  {
    this(theMapActivity, theLocationMarker);
    
    this.updateLoations(theObject);
  }
  
  /**
   * Creates the overlay in single-location mode; see updateLoations(FentalioObject, int).
   */
  public FentalioMapOverlayLocation(final FentalioMapActivity theMapActivity, final Drawable theLocationMarker, final FentalioObject theObject, final int theLocationIndex)
  {
    this(theMapActivity, theLocationMarker);
    
    this.updateLoations(theObject, theLocationIndex);
  }
  
  /**
   * Works out a bounding box over the current position, when known, and every deal location, then
   * zooms to its span and animates to its centre. For example, points at (48.1, 11.5) and (48.2,
   * 11.7) give a span of 0.1 by 0.2 degrees and a centre at (48.15, 11.6). The starting min values
   * lie above, and the max values below, any latitude or longitude the comparisons are meant to
   * take, so the first real point sets all four bounds.
   */
  public void centerView(final MapController theMapController, final android.location.Location theCurrentLocation)
  {
    double aMinLatitude = 81; // define some impossible large position for max
    double aMaxLatitude = -81; //dito
    double aMinLongitude = 181; //dito
    double aMaxLongitude = -181; //dito
    if ( theCurrentLocation != null )
    {
      if ( aMinLatitude > theCurrentLocation.getLatitude() )
      {
        aMinLatitude = theCurrentLocation.getLatitude(); 
      }
      if ( aMaxLatitude < theCurrentLocation.getLatitude() )
      {
        aMaxLatitude = theCurrentLocation.getLatitude();
      }
      if ( aMinLongitude > theCurrentLocation.getLongitude() )
      {
        aMinLongitude = theCurrentLocation.getLongitude(); 
      }
      if ( aMaxLongitude < theCurrentLocation.getLongitude() )
      {
        aMaxLongitude = theCurrentLocation.getLongitude();
      }
    }
    for (final Location aDealLocation : this.locations)
    {
      final double aLatitude = aDealLocation.getLatitude();
      final double aLongitude = aDealLocation.getLongitude();
      
      // A location whose latitude or longitude equals exactly 0 is left out of the bounds.
      if ( 
        (
        aLatitude == 0 ||
        aLongitude == 0
        ) == false 
        )
      {
        if ( aMinLatitude > aLatitude )
        {
          aMinLatitude = aLatitude; 
        }
        if ( aMaxLatitude < aLatitude )
        {
          aMaxLatitude = aLatitude;
        }
        if ( aMinLongitude > aLongitude )
        {
          aMinLongitude = aLongitude; 
        }
        if ( aMaxLongitude < aLongitude )
        {
          aMaxLongitude = aLongitude;
        }
      }
    }
    // The degree differences go through Utils.latLonToPoint only so that zoomToSpan receives them
    // as GeoPoint E6 values.
    final GeoPoint aLatitudeLongitudeSpan = Utils.latLonToPoint(aMaxLatitude - aMinLatitude, aMaxLongitude - aMinLongitude);
    theMapController.zoomToSpan(aLatitudeLongitudeSpan.getLatitudeE6(), aLatitudeLongitudeSpan.getLongitudeE6());
    final GeoPoint aLatitudeLongitudeCenter = Utils.latLonToPoint( (aMaxLatitude + aMinLatitude)/2 , (aMaxLongitude + aMinLongitude)/2 );
    theMapController.animateTo(aLatitudeLongitudeCenter);
  }
  
  /**
   * Called by the base class during populate(), once for each index below size().
   */
  @Override
  protected OverlayItem createItem(final int theIndex)
  {
    return this.items.get(theIndex);
  }
 
  /**
   * boundCenterBottom sets the marker bounds so that the drawable's bottom centre sits on the geo
   * point. Those bounds apply to the markers drawn after this point.
   */
  @Override
  public void draw(final Canvas theCanvas, final MapView theMapView, final boolean theShadow)
  {
    super.draw(theCanvas, theMapView, theShadow);
    
    // fix the original drawable offset
    this.boundCenterBottom(this.locationMarker);    
  }
    
  /**
   * theIndex is the marker index assigned in populateVouchers, so it selects the matching object
   * and Location. The method returns true so the tap is consumed by this overlay.
   */
  @Override
  protected boolean onTap(final int theIndex)
  {
    final View aVoucherView = this.voucherView.findViewById(R.id.LayoutVoucher);
    
    // get Voucher
    final FentalioObject aVoucher = this.itemToVoucherMap.get(theIndex);
    // get location position
    final Location anItemLocation = this.locations.get(theIndex);
    // get current position
    final android.location.Location aCurrentLocation = LocationProviderServiceSingleton.getInstance().getCurrentLocation();
    // determine default distance (-1 is special value that distance is not defined)
    float aDistanceToVoucher = -1;
    // The distance stays at -1 when either position is missing, and Utils.fillViewWithFentalioObject
    // receives that value. Otherwise it is the distance in metres from Location.distanceTo.
    if ( aCurrentLocation != null && anItemLocation != null )
    {
      final android.location.Location aLocationPosition = new android.location.Location("fentalio");
      aLocationPosition.setLatitude(anItemLocation.getLatitude());
      aLocationPosition.setLongitude(anItemLocation.getLongitude());
      // ony refresh/update distance
      aDistanceToVoucher = aCurrentLocation.distanceTo(aLocationPosition);
    }
    
    Utils.fillViewWithFentalioObject(this.mapActivity, aVoucherView, aVoucher, aDistanceToVoucher);
    this.voucherView.setVisibility(View.VISIBLE);
    
    // hook onclick for map viewing
    aVoucherView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(final View theView)
      {
        // With exactly one object, tapping the card offers a route instead of opening details. The
        // current location captured at tap time, not a fresh one, is used as the start point.
        if ( FentalioMapOverlayLocation.this.objects.size() == 1 )
        {
          Utils.createOkCancelAlertDialog(FentalioMapOverlayLocation.this.mapActivity,
                                          FentalioMapOverlayLocation.this.mapActivity.getString(R.string.info_title),
                                          FentalioMapOverlayLocation.this.mapActivity.getString(R.string.info_maps),                                        
                                          new DialogInterface.OnClickListener()
          {
            public void onClick(final DialogInterface theDialog, final int id)
            {
              // Without a current position there is no start for the route, so only an error
              // dialog is shown.
              if ( aCurrentLocation == null )
              {
                Utils.showErrorAlertDialog(FentalioMapOverlayLocation.this.mapActivity,
                                           new FentalioLocationFailedException(FentalioMapOverlayLocation.this.mapActivity.getString(R.string.error_locationing)));
                theDialog.cancel();
                return;
              }
              // else continue normal flow
       
              final Uri aRouteURI = Utils.buildRouteUri( aCurrentLocation.getLatitude(), aCurrentLocation.getLongitude(),
                                                         anItemLocation.getLatitude(),   anItemLocation.getLongitude()  ); 
                
              // ACTION_VIEW lets whichever installed app handles the route URI open it.
              Log.d(FentalioMapOverlayLocation.LOG_TAG, "routing uri: " + aRouteURI.toString());
              final Intent anIntent = new Intent(Intent.ACTION_VIEW, aRouteURI );
              FentalioMapOverlayLocation.this.mapActivity.startActivity(anIntent);
              
              theDialog.dismiss();
            }
          },
          new DialogInterface.OnClickListener()
          {
            public void onClick(final DialogInterface theDialog, final int id)
            {
              theDialog.cancel();
            }
          }).show();
        }
        else          
        {
          VoucherDetailActivity.showDetails(FentalioMapOverlayLocation.this.mapActivity, aVoucher);
        }
      }           
    });
    
    return true;
  }
     
  
  /**
   * Overrides the base count, which the base class uses during populate(), so it must not be read
   * before items has been assigned by an updateLoations call.
   */
  public int size()
  {
    return this.items.size();
  }
  
  /**
   * Rebuilds the markers from objects and locationIndex. The three structures are cleared and
   * filled with the same index, taken from items.size() before each add, so they stay aligned.
   * Objects that are not RegularVoucher, BobVoucher, SaleVoucher, ThirdPartyDeal or Groupon
   * contribute no markers. populate() must run last so the base class sees the finished list.
   */
  protected void populateVouchers()
  {
    this.items.clear();
    this.locations.clear();
    this.itemToVoucherMap.clear();
    
    // special case: show only the location at the given index
    if ( this.objects.size() == 1 && this.locationIndex > -1 )
    {
      // Single-location mode: locationIndex picks one entry from the object's location list, which
      // becomes marker 0. For example, an index of 1 on an object with three locations yields one
      // marker for the second location.
      Location aDealLocation = null;
      
      final FentalioObject aVoucher = this.objects.get(0);
      if ( aVoucher instanceof RegularVoucher )
      {
        aDealLocation = ((RegularVoucher)aVoucher).getLocations().get(this.locationIndex);
      }
      if ( aVoucher instanceof BobVoucher )
      {
        aDealLocation = ((BobVoucher)aVoucher).getLocations().get(this.locationIndex);
      }
      if ( aVoucher instanceof SaleVoucher )
      {
        aDealLocation = ((SaleVoucher)aVoucher).getLocations().get(this.locationIndex);
      }
      if ( aVoucher instanceof ThirdPartyDeal )
      {
        aDealLocation = ((ThirdPartyDeal)aVoucher).getLocations().get(this.locationIndex);
      }
      if ( aVoucher instanceof Groupon )
      {
        aDealLocation = ((Groupon)aVoucher).getLocations().get(this.locationIndex);
      }
      
      if ( aDealLocation != null )
      {
        final int anIndex = this.items.size();
        // define a geo point based on location
        final GeoPoint aPoint = Utils.latLonToPoint( aDealLocation.getLatitude() , aDealLocation.getLongitude() ); 
        // The marker title is the company for a Voucher or the group for a GroupMessage, and
        // otherwise the empty string. The snippet is built as "street, zipCity".
        String aTitle = "";
        if ( aVoucher instanceof Voucher )
        {
          aTitle = ((Voucher)aVoucher).getCompany();
        } 
        if ( aVoucher instanceof GroupMessage )
        {
          aTitle = ((GroupMessage)aVoucher).getGroup();
        }
        this.items.add(anIndex, 
            new OverlayItem( aPoint,
                aTitle,               // title
                aDealLocation.getStreet() + ", " + aDealLocation.getZipCity() // message
                ));
        
        // add location to list; this implicit describes the index and used when image is clicked.
        this.locations.add(anIndex, aDealLocation);
        // relate item index to voucher
        this.itemToVoucherMap.put(anIndex, aVoucher);
      }
    }
    else
    {
      // Normal mode: one marker for every location of every object, numbered consecutively in list
      // order. Two objects with 2 and 3 locations give markers 0 to 4, with 0 and 1 mapped to the
      // first object.
      for ( final FentalioObject aVoucher : this.objects )
      {
        ArrayList<Location> aDealLocations = null;
        if ( aVoucher instanceof RegularVoucher )
        {
          aDealLocations = ((RegularVoucher)aVoucher).getLocations();
        }
        if ( aVoucher instanceof BobVoucher )
        {
          aDealLocations = ((BobVoucher)aVoucher).getLocations();
        }
        if ( aVoucher instanceof SaleVoucher )
        {
          aDealLocations = ((SaleVoucher)aVoucher).getLocations();
        }
        if ( aVoucher instanceof ThirdPartyDeal )
        {
          aDealLocations = ((ThirdPartyDeal)aVoucher).getLocations();
        }
        if ( aVoucher instanceof Groupon )
        {
          aDealLocations = ((Groupon)aVoucher).getLocations();
        }

        if ( aDealLocations != null )
        {
          for ( final Location aDealLocation : aDealLocations )
          {
            final int anIndex = this.items.size();
            // define a geo point based on location
            final GeoPoint aPoint = Utils.latLonToPoint( aDealLocation.getLatitude() , aDealLocation.getLongitude() ); 
            String aTitle = "";
            if ( aVoucher instanceof Voucher )
            {
              aTitle = ((Voucher)aVoucher).getCompany();
            } 
            if ( aVoucher instanceof GroupMessage )
            {
              aTitle = ((GroupMessage)aVoucher).getGroup();
            }
            this.items.add(anIndex, 
                new OverlayItem( aPoint,
                    aTitle,               // title
                    aDealLocation.getStreet() + ", " + aDealLocation.getZipCity() // message
                    ));
            
            // add location to list; this implicit describes the index and used when image is clicked.
            this.locations.add(anIndex, aDealLocation);
            // relate item index to voucher
            this.itemToVoucherMap.put(anIndex, aVoucher);
          }
        }
      }
    }
  
    this.populate();
  }
  
  /**
   * Shows all locations of one object. locationIndex is not reset here, so a value set by an
   * earlier index call still applies.
   */
  public void updateLoations(final FentalioObject theVoucher)
  {
    // replace current objects and items
    this.objects = new ArrayList<FentalioObject>(1);
    this.items = new ArrayList<OverlayItem>(1);
    
    this.objects.add(theVoucher);
    
    this.populateVouchers();
  }
  
  /**
   * Single-location mode: theIndex is kept in locationIndex, which populateVouchers uses while
   * objects holds one entry.
   */
  public void updateLoations(final FentalioObject theVoucher, final int theIndex)
  {
    // replace current objects and items
    this.objects = new ArrayList<FentalioObject>(1);
    this.items = new ArrayList<OverlayItem>(1);
    
    this.locationIndex = theIndex;
    this.objects.add(theVoucher);
    
    this.populateVouchers();
  }
  
  /**
   * The given list is stored by reference; items is pre-sized to the object count, which is a
   * lower bound when objects have several locations.
   */
  public void updateLoations(final ArrayList<FentalioObject> theFoundVouchers)
  {
    // replace current objects and items
    this.objects = theFoundVouchers;
    this.items = new ArrayList<OverlayItem>(theFoundVouchers.size());
    
    this.populateVouchers();
  }

  
  /**
   * Replaces the bitmap in mapDetailImage with the object's teaser, but only when that view is set
   * and its tag equals the updated object.
   */
  @Override
  public void onUpdate(final FentalioObject theVoucher)
  {
    final Bitmap anImage = theVoucher.getTeaser();
    if ( this.mapDetailImage != null && this.mapDetailImage.getTag().equals(theVoucher) )
    {

        this.mapDetailImage.setImageBitmap(anImage);
    }
   }
  
}
