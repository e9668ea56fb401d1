/*
 * Host side (Robolectric), test source root stubs/host: stands in for the phone's geocoding
 * service behind android.location.Geocoder (a network service of the phone), with a few places
 * of its own: an address searched by name, or the place nearest a point.
 */
package com.belsaro.mdc.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The phone's geocoder: addresses by name (any part of the address, ignoring case) and by point (within about 50 km). */
@Implements(Geocoder.class)
public class PhoneGeocoderShadow {

    /** line, postal code, locality, thoroughfare, number, latitude, longitude */
    private static final String[][] PLACES = {
            {"Via de' Neri 12, 50122 Firenze FI", "50122", "Firenze", "Via de' Neri", "12", "43.7686", "11.2576"},
            {"Piazza del Duomo 1, 20122 Milano MI", "20122", "Milano", "Piazza del Duomo", "1", "45.4642", "9.1900"},
            {"Via Roma 1, 10121 Torino TO", "10121", "Torino", "Via Roma", "1", "45.0677", "7.6825"},
    };

    private static Address address(String[] p) {
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, p[0]);
        a.setPostalCode(p[1]);
        a.setLocality(p[2]);
        a.setThoroughfare(p[3]);
        a.setSubThoroughfare(p[4]);
        a.setCountryCode("IT");
        a.setCountryName("Italia");
        a.setLatitude(Double.parseDouble(p[5]));
        a.setLongitude(Double.parseDouble(p[6]));
        return a;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> out = new ArrayList<>();
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        for (String[] p : PLACES) {
            if (!n.isEmpty() && p[0].toLowerCase(Locale.ROOT).contains(n) && out.size() < maxResults) out.add(address(p));
        }
        return out;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> out = new ArrayList<>();
        String[] best = null;
        double bestD = 0.5;
        for (String[] p : PLACES) {
            double d = Math.hypot(Double.parseDouble(p[5]) - latitude, Double.parseDouble(p[6]) - longitude);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        if (best != null && maxResults > 0) out.add(address(best));
        return out;
    }
}
