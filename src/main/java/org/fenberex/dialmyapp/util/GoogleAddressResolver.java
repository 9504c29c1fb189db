/*
 * Reverse-geocodes a coordinate through the Google Geocoding web service and turns the first
 * result into a single Android Address holding street number, street and locality. The request
 * runs through NetConnection with caching, retries and a JSON response handler.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.location.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.net.response.JsonResponseHandler;
import net.request.HttpMethod;
import net.request.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.netconnection.NetConnection;

public class GoogleAddressResolver {

	/**
	 * %1$f and %2$f take latitude and longitude with six decimals and a dot, whatever the device's
	 * locale, and the locale is appended
	 * before formatting. For example, 50.45, 30.52 and en_US give
	 * "latlng=50.450000,30.520000&sensor=true&language=en_US".
	 */
	private final static String GOOGLE_ADDRESS_API_URL =
			"https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=";
	
	/**
	 * Field names and values read by getFromLocationHttp; they must match the service's JSON
	 * exactly, and only the status value is compared case-insensitively.
	 */
	private final static String RESPONSE_STATUS = "status";
	private final static String RESPONSE_VALUE_OK = "OK";
	private final static String RESPONSE_RESULTS = "results";
	private final static String RESPONSE_ADDRESS_COMPONENTS = "address_components";
	private final static String RESPONSE_TYPES = "types";
	private final static String RESPONSE_VALUE_STREET_ROUTE = "route";
	private final static String RESPONSE_VALUE_STREET_NUMBER = "street_number";
	private final static String RESPONSE_VALUE_STREET_LOCALITY = "locality";
	private final static String RESPONSE_LONG_NAME = "long_name";
	

	public static List<Address> getFromLocationHttp(final double latitude, final double longitude, final Locale locale, final Context context) throws Exception {
		final String url = 
				String.format(Locale.US, GOOGLE_ADDRESS_API_URL + locale, latitude, longitude);

		final NetConnection netConnection = NetConnection.getInstance(context);

		final Request request = new Request(HttpMethod.GET, url);
		request.setUseCache(Boolean.TRUE);
		request.setRetryEnabled(true);
        request.setResponseHandler(new JsonResponseHandler());
		// The result is cast to JSONObject, so the handler must yield an object; a missing key
		// here or below throws JSONException to the caller.
		final JSONObject response = (JSONObject) netConnection.runSync(request).getResult();
        List<Address> result = new ArrayList<>();
        String status = response.getString(RESPONSE_STATUS);
        // Any status other than OK gives null, while OK with zero results gives an empty list, so
        // callers must handle both.
        if(RESPONSE_VALUE_OK.equalsIgnoreCase(status)) {
            JSONArray results = response.getJSONArray(RESPONSE_RESULTS);
            if (results.length() > 0) {
                JSONObject first_result = results.getJSONObject(0);
                // Only the first result is used, and the Address carries the requested locale.
                Address addr = new Address(locale);
                JSONArray address_components = first_result.getJSONArray(RESPONSE_ADDRESS_COMPONENTS);
                // A component can list several types. Each matching type sets its field, and a
                // later component of the same type overwrites an earlier one; a component typed
                // route, for example, sets the thoroughfare from its long_name.
                for (int i = 0; i < address_components.length(); i++){
                    JSONObject address_component = address_components.getJSONObject(i);
                    JSONArray types = address_component.getJSONArray(RESPONSE_TYPES);
                    for(int j = 0; j < types.length(); j++){
                        String type = types.getString(j);
                        if(RESPONSE_VALUE_STREET_NUMBER.equals(type)){
                            addr.setSubThoroughfare(address_component.getString(RESPONSE_LONG_NAME));
                        }
                        if(RESPONSE_VALUE_STREET_ROUTE.equals(type)){
                            addr.setThoroughfare(address_component.getString(RESPONSE_LONG_NAME));
                        }
                        if(RESPONSE_VALUE_STREET_LOCALITY.equals(type)){
                            addr.setLocality(address_component.getString(RESPONSE_LONG_NAME));
                        }
                    }
                }
                result.add(addr);
            }
        } else {
            return null;
        }
		return result;
	}
	
	
	
}
