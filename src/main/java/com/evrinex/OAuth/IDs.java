/*
 * Holds fixed client keys and endpoint URLs as static string constants that AOAuth reads.
 */
package com.evrinex.OAuth;

public final class IDs {
    /** Mobile client ids.*/
	public static final String FlurryAPIKey = "YOUR_FLURRY_API_KEY";
    /**
     * AOAuth uses this key and secret pair instead of the ConsumerKey pair when constructed with
     * the two-legged flag.
     */
    public static final String TwoLeggedConsumerKey    = "YOUR_TWO_LEGGED_CONSUMER_KEY";
    public static final String TwoLeggedConsumerSecret = "YOUR_TWO_LEGGED_CONSUMER_SECRET";
    
    public static final String ConsumerKey    = "YOUR_CONSUMER_KEY";
    public static final String ConsumerSecret = "YOUR_CONSUMER_SECRET";
    
    public static final String StorageBaseUrl = "https://api.vendor.example";
    
    /**
     * AOAuth builds its accessor from these three URLs, login posts to AccessUrl, and logout posts
     * to InvalidateUrl.
     */
    public static final String RequestUrl        = "https://accounts.vendor.example/OAuth/RequestToken";
    public static final String AuthorizationUrl  = "https://accounts.vendor.example/OAuth/Authorize";
    public static final String AccessUrl         = "https://accounts.vendor.example/OAuth/AccessToken";
    public static final String InvalidateUrl     = "https://accounts.vendor.example/OAuth/InvalidateToken";
    
    public static final String ApiUrl            = "https://api-staging.vendor.example";
}
