/*
 * Stand-in for the maps host's reverse geocoding (/maps/api/geocode/json) that
 * GoogleAddressResolver calls; the code fixes that host, so a client reaches this server as its
 * https proxy (https.proxyHost / https.proxyPort).
 */
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GET ?latlng=lat,lng: the place of the data folder's places.json ([{"lat", "lng",
 * "street_number", "route", "locality"}]) nearest to the position, if within 1 km, as
 * {"status": "OK", "results": [{"address_components": [{"long_name", "types": [type]}]}]};
 * otherwise {"status": "ZERO_RESULTS", "results": []}.
 */
public final class GeocodeEndpoint extends Endpoint {
    private static final String[] TYPES = {"street_number", "route", "locality"};

    @Override
    public void serve(Call call) throws Exception {
        String[] latlng = required(call.query.get("latlng"), "latlng").split(",");
        double lat = Double.parseDouble(latlng[0]);
        double lng = Double.parseDouble(latlng[1]);
        File file = new File(server.getDataDir(), "places.json");
        Map<?, ?> nearest = null;
        double best = 1000;
        for (Object item : file.exists() ? (List<?>) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : List.of()) {
            Map<?, ?> place = (Map<?, ?>) item;
            double dLat = Math.toRadians(((Number) place.get("lat")).doubleValue() - lat);
            double dLng = Math.toRadians(((Number) place.get("lng")).doubleValue() - lng) * Math.cos(Math.toRadians(lat));
            double metres = 6371000 * Math.hypot(dLat, dLng);
            if (metres <= best) {
                best = metres;
                nearest = place;
            }
        }
        List<Object> results = new ArrayList<>();
        if (nearest != null) {
            List<Object> components = new ArrayList<>();
            for (String type : TYPES) {
                if (nearest.get(type) != null) {
                    components.add(Map.of("long_name", String.valueOf(nearest.get(type)), "types", List.of(type)));
                }
            }
            results.add(Map.of("address_components", components));
        }
        call.json(200, Map.of("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results));
    }
}
