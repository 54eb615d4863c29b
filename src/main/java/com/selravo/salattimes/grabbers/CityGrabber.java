/*
 * Builds City objects carrying a time zone and current date for a named place, and turns device
 * coordinates into a GeoLocation. getCityData asks a timezone web service for the place's local
 * and UTC times, parses the XML with EarthToolsHandler and derives a GMT offset through Util; on
 * any network or parse failure it falls back to Util.fixGMT. getLocalCityData does the same
 * offline from an offset computed by TimezoneMapper. getCityFromLocation checks a Util coordinate
 * cache before calling a reverse-geocoding JSON service, then caches the result and stores it as
 * the last known city.
 */
package com.selravo.salattimes.grabbers;

import android.content.Context;
import android.location.Location;

import com.selravo.salattimes.grabbers.handlers.EarthToolsHandler;
import com.selravo.salattimes.locations.TimezoneMapper;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.model.GeoLocation;
import com.selravo.salattimes.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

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

public class CityGrabber {

    /**
     * Returns null when the name or coordinates are missing or the device is offline; otherwise it
     * returns a City, whose time zone may still be unset when the service answers with unusable
     * times.
     */
    public static City getCityData(Context context, String cityName, GeoLocation location) {
        City city = null;

        if (cityName != null && location != null && location.isLatAndLongPresent()
                && Util.isConnected(context)) {
            city = new City(cityName);
            city.setLocation(location);

            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // The host comes from preferences with a default, so the service can be repointed
                // without code changes; the path embeds latitude then longitude, e.g.
                // /timezone/48.85/2.35.
                URI uri = URIUtils.createURI("http",
                        Util.getPreferenceValue(Util.TIMEZONE_HOST_KEY, Util.TIMEZONE_HOST_DEFAULT, context), -1,
                        "/timezone/" + location.getLatitude() + "/" + location.getLongitude(),
                        null, null);
                HttpGet httpGet = new HttpGet(uri);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws for error HTTP statuses, which lands in the outer
                // catch and its fallback offset.
                String response = httpClient.execute(httpGet, responseHandler);

                // Parsing SAX xml
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // EarthToolsHandler matches on localName, which only a namespace-aware parser fills.
                spf.setNamespaceAware(true);
                try {
                    // External entities are switched off before the parser is built; a parser that
                    // rejects these features still parses, only without the setting.
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // feature not supported by this parser
                }
                SAXParser sp = spf.newSAXParser();

                EarthToolsHandler earthToolsHandler = new EarthToolsHandler();
                // getBytes uses the platform default charset to turn the response back into bytes
                // for the SAX parser.
                InputStream xmlStream = new ByteArrayInputStream(response.getBytes());

                sp.parse(xmlStream, earthToolsHandler);

                String localTimeStr = null;
                String isoTimeStr = null;
                try {
                    isoTimeStr = earthToolsHandler.utctime;

                    localTimeStr = earthToolsHandler.localtime;
                    // Blank or "NA" values for either time mean no usable data, so the zone and
                    // current date are left unset rather than computed.
                    if (localTimeStr != null && isoTimeStr != null && !"".equals(localTimeStr.trim())
                            && !"NA".equals(localTimeStr) && !"".equals(isoTimeStr.trim())
                            && !"NA".equals(isoTimeStr)) {
                        Date localTimeDate = Util.EARTHTOOLS_API_DATE_FORMATTER.parse(localTimeStr);
                        Date dateUtc = Util.ISOTIME_DATE_FORMATTER.parse(isoTimeStr);

                        // Both parsed instants go into calendars of the device's default zone so
                        // calculateGMT compares them on the same basis; the service's
                        // daylight-saving flag and the raw country code are passed along with
                        // them.
                        Calendar utcCal = Calendar.getInstance(TimeZone.getDefault());
                        utcCal.setTime(dateUtc);

                        Calendar localCal = Calendar.getInstance(TimeZone.getDefault());
                        localCal.setTime(localTimeDate);

                        String gmt = Util.calculateGMT(localCal, utcCal, earthToolsHandler.dst,
                                location.getRealCountryCode());
                        // TimeZone.getTimeZone yields GMT when the computed id is not recognised.
                        city.setTimeZone(TimeZone.getTimeZone(gmt));
                        city.setCurrentDate(localCal.getTime());
                    }

                } catch (Exception e) {
                }

                // lastUpdate is stamped even when the time fields were skipped or failed to parse.
                city.setLastUpdate(new Date());

            } catch (Exception e) {
                // fail to retrieve data from earthtools
                Calendar localCal = Calendar.getInstance(TimeZone.getDefault());

                // Reached on network, HTTP or XML failure; the city then takes Util.fixGMT's
                // offset and the device's current time.
                String gmt = Util.fixGMT();
                city.setTimeZone(TimeZone.getTimeZone(gmt));
                city.setCurrentDate(localCal.getTime());

                city.setLastUpdate(new Date());
            }
        }

        return city;
    }

    /**
     * Works without network: returns null for missing input or when TimezoneMapper answers
     * "uninhabited" or "unknown".
     */
    public static City getLocalCityData(Context context, String cityName, GeoLocation location) {
        City city = null;

        if (cityName != null && location != null && location.isLatAndLongPresent()) {
            String localGmtStr = TimezoneMapper.latLngToTimezoneOffset(location.getLatitude(), location.getLongitude());

            if (!"uninhabited".equals(localGmtStr) && !"unknown".equals(localGmtStr)) {
                city = new City(cityName);
                city.setLocation(location);
                // The offset string is appended to the Util.GMT prefix to form a zone id; an id
                // TimeZone cannot parse yields plain GMT.
                TimeZone tz = TimeZone.getTimeZone(Util.GMT + localGmtStr);
                Calendar localCal = Calendar.getInstance(TimeZone.getDefault());
                // Setting the zone changes only field reads; getTime still returns the current
                // instant, so the stored date is simply now.
                localCal.setTimeZone(tz);

                city.setTimeZone(tz);
                city.setCurrentDate(localCal.getTime());
            }
        }

        return city;
    }

    /**
     * Returns null for a null location; a cached entry for these coordinates is returned without
     * any network call.
     */
    public static GeoLocation getCityFromLocation(Context context, Location location) {
        GeoLocation result = null;

        if (location != null) {
            result = Util.getCityCoordFromCache(context, location.getLatitude(), location.getLongitude());

            // The geocoding service is queried only on a cache miss with a connection; any
            // exception is swallowed and leaves the result as it stood.
            if (result == null && Util.isConnected(context)) {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
                    httpParams
                            .add(new BasicNameValuePair("latlng", new StringBuilder()
                                    .append(location.getLatitude()).append(",")
                                    .append(location.getLongitude()).toString()));
                    httpParams.add(new BasicNameValuePair("sensor", "true"));

                    // The query string is latlng=lat,lng&sensor=true, URL-encoded as UTF-8, sent
                    // over HTTPS to a preference-configurable host.
                    URI uri = URIUtils.createURI("https",
                            Util.getPreferenceValue(Util.GEOCODING_HOST_KEY, Util.GEOCODING_HOST_DEFAULT, context), -1,
                            "/maps/api/geocode/json", URLEncodedUtils.format(httpParams, "UTF-8"), null);
                    HttpGet httpGet = new HttpGet(uri);
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String response = httpClient.execute(httpGet, responseHandler);

                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    if ("OK".equals(status)) {
                        // Only the first result is read; its address_components are scanned for
                        // the locality and country short names.
                        JSONObject jsonResult = json.getJSONArray("results").getJSONObject(0);

                        JSONArray jsonResultAddress = jsonResult.getJSONArray("address_components");
                        String city = null;
                        String country = null;
                        // The scan stops once both values are found, and each component is judged
                        // by the first entry of its types array only, so a component listing
                        // locality second is not matched.
                        for (int i = 0; i < jsonResultAddress.length() && (city == null || country == null); i++) {
                            JSONObject jsonAddress = jsonResultAddress.getJSONObject(i);
                            JSONArray jsonType = jsonAddress.getJSONArray("types");

                            if (jsonType != null && "locality".equals(jsonType.get(0))) {
                                city = jsonAddress.getString("short_name");
                            }

                            if (jsonType != null && "country".equals(jsonType.get(0))) {
                                country = jsonAddress.getString("short_name");
                            }
                        }

                        // city or country may still be null here if no component matched; the
                        // display country code goes through Util.fixCountryCode, while the raw one
                        // is kept separately and later feeds calculateGMT.
                        result = new GeoLocation(city, location.getLatitude(), location.getLongitude());
                        result.setCountryCode(Util.fixCountryCode(city, country));
                        result.setRealCountryCode(country);
                        // Successful lookups are cached by coordinates and also stored as the last
                        // known city, the fallback used when the service reports a non-OK status.
                        Util.addCityCoordInCache(context, result);

                        Util.storeLastKnownCity(context, result);
                    } else {
                        // A non-OK status returns the last known city instead of null, and that
                        // fallback is not cached for these coordinates.
                        result = Util.getLastKnownCity(context);
                    }
                } catch (Exception e) {
                }
            }
        }

        return result;
    }


}
