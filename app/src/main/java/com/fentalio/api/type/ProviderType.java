/*
 * Maps a provider name string to a ProviderType constant, and falls back to DEALMAP for any text
 * it does not recognise. Matching ignores case, so "restaurant", "Restaurant" and "RESTAURANT" all
 * give RESTAURANT. Some of the accepted texts differ from the constant names, so Enum.valueOf
 * cannot stand in for fromString.
 */
package com.fentalio.api.type;

public enum ProviderType
{
  T_MOBILE,
  GROUPON,
  LIVING_SOCIAL,
  GOLDSTAR,
  TIPPR,
  YELP,
  BUY_WITH_ME,
  HOME_RUN,
  MAMAPEDIA,  
  YOUR_BEST_DEALS,
  PLUM_DISTRICT,
  TRAVELZOO,
  RESTAURANT,
  KGB_NATIONAL,  
  DEALMAP;
  
  //--------------------------------------------------------------------------
  
  public static ProviderType fromString(final String theText)
    throws IllegalArgumentException
  {
    // The checks run in order and the first match wins. equalsIgnoreCase returns false for null,
    // so a null input passes every check and ends at the DEALMAP default, and the method never
    // actually throws.
    if ( "T-Mobile".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.T_MOBILE;
    }
    
    if ( "Groupon".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.GROUPON;
    }
    
    if ( "LivingSocial".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.LIVING_SOCIAL;
    }
    
    if ( "Goldstar".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.GOLDSTAR;
    }
    
    if ( "Tippr".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.TIPPR;
    }
    
    if ( "Yelp".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.YELP;
    }
    
    if ( "Dealmap".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.DEALMAP;
    }
    
    if ( "BuyWithMe".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.BUY_WITH_ME;
    }
    
    if ( "HomeRun".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.HOME_RUN;
    }
    
    if ( "MamaPedia".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.MAMAPEDIA;
    }
    
    if ( "YourBestDeals".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.YOUR_BEST_DEALS;
    }
    
    if ( "PlumDistrict".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.PLUM_DISTRICT;
    }
    
    if ( "Travelzoo".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.TRAVELZOO;
    }
    
    if ( "Restaurant".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.RESTAURANT;
    }
    
    // The text accepted here does not spell the constant's name.
    if ( "KgbDeal".equalsIgnoreCase(theText) == true )
    {
      return ProviderType.KGB_NATIONAL;
    }
    
    // default for providers which are not supported
    return ProviderType.DEALMAP;
  }

}
