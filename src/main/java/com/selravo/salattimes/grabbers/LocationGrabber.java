/*
 * Resolves a city name to a GeoLocation with coordinates and country codes, first from a Util
 * cache keyed by name, then from a forward-geocoding JSON service over HTTPS. The first result's
 * geometry gives latitude and longitude, and its address components give the country and, for some
 * places, the first-level administrative area. Successful lookups are written back to the cache; a
 * non-OK status yields null, and exceptions are swallowed.
 */
package com.selravo.salattimes.grabbers;

import android.content.Context;

import com.selravo.salattimes.model.GeoLocation;
import com.selravo.salattimes.util.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationGrabber {
    public static GeoLocation getLocationFromCity(Context context, String cityName) {
        GeoLocation result = null;
        if (cityName != null) {
            // A cached entry for this name short-circuits the lookup, so no network call is made
            // even when online.
            result = Util.getCityCoordFromCache(context, cityName);

            if (result == null && Util.isConnected(context)) {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
                    // The name passes through Util.fixCityParam before being URL-encoded as the
                    // address parameter.
                    httpParams.add(new BasicNameValuePair("address", Util.fixCityParam(cityName)));
                    httpParams.add(new BasicNameValuePair("sensor", "true"));

                    URI uri = URIUtils.createURI("https",
                            Util.getPreferenceValue(Util.GEOCODING_HOST_KEY, Util.GEOCODING_HOST_DEFAULT, context), -1,
                            "/maps/api/geocode/json", URLEncodedUtils.format(httpParams, "UTF-8"), null);
                    HttpGet httpGet = new HttpGet(uri);
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = httpClient.execute(httpGet, responseHandler);

                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    if ("OK".equals(status)) {
                        JSONObject jsonResult = json.getJSONArray("results").getJSONObject(0);
                        if (jsonResult != null) {
                            JSONObject jsonResultGeoLoc = jsonResult.getJSONObject("geometry")
                                    .getJSONObject("location");
                            if (jsonResultGeoLoc != null) {
                                // getString also accepts numeric JSON values, returning their
                                // text, which Double.valueOf then parses; a malformed value throws
                                // and is swallowed below.
                                String latitude = jsonResultGeoLoc.getString("lat");
                                String longitude = jsonResultGeoLoc.getString("lng");

                                result = new GeoLocation(cityName, Double.valueOf(latitude),
                                        Double.valueOf(longitude));

                                JSONArray jsonResultAddress = jsonResult
                                        .getJSONArray("address_components");
                                String countryCode = null;
                                String adminAreaCode = null;
                                // The loop stops at the first country component, so an
                                // administrative area listed after the country is never recorded.
                                for (int i = 0; i < jsonResultAddress.length()
                                        && countryCode == null; i++) {
                                    JSONObject jsonAddress = jsonResultAddress.getJSONObject(i);
                                    JSONArray jsonType = jsonAddress.getJSONArray("types");
                                    // Only the first entry of each types array is checked.
                                    if (jsonType != null && "country".equals(jsonType.get(0))) {
                                        countryCode = jsonAddress.getString("short_name");
                                    } else if (jsonType != null
                                            && "administrative_area_level_1"
                                            .equals(jsonType.get(0))) {
                                        adminAreaCode = jsonAddress.getString("short_name");
                                    }
                                }

                                result.setRealCountryCode(countryCode);
                                // For US places, or when no country was found, the administrative
                                // area code (for example a state abbreviation) stands in as the
                                // country code; elsewhere Util.fixCountryCode adjusts the raw
                                // code, which realCountryCode keeps unchanged.
                                result.setCountryCode(countryCode == null
                                        || "US".equals(countryCode) ? adminAreaCode : Util
                                        .fixCountryCode(cityName, countryCode));

                                // Only fully parsed results reach the cache; a failure in the
                                // component scan skips caching but still returns the coordinates
                                // built above.
                                Util.addCityCoordInCache(context, result);
                            }
                        }
                    }

                } catch (Exception e) {
                }
            }
        }

        return result;
    }
}
