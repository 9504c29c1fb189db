package org.fenberex.dialmyapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.webview.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.config.ViewIds;
import app.ui.location.AddressEditFragment;
import app.ui.location.LocationAccessDialog;
import app.userdata.DeviceIdentity;

/**
 * The position picker a profile page opens (UiPlugin startActivity) and whose coordinates it gets
 * back. Google Play services (the map, the fused location) can't run under Robolectric: the test
 * follows the activity as far as that lets it and says where it steps in for the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void pickerShowsPanelLocationDialogAndEditScreenAndAnswersThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUnderTest.start();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Page page = Page.open();
        // a page styles each part of the picker; it names every colour once it gives any
        JSONObject extras = new JSONObject().put("map-profile", "Acme").put("map-lat", 32.0853).put("map-long", 34.7818)
                .put("map-button-text-send", "Send it").put("map-address-resolving-text", "Looking...");
        for (String part : ("address-panel address address-city button-start button-end button-border button-text edit-street-text"
                + " edit-street-edittext edit-number-text edit-number-edittext popup-title popup-text popup-hor-line popup-ver-line"
                + " popup-button-cancel popup-button-enable").split(" "))
            extras.put("map-" + part + "-color", "#606060");
        for (String part : "edit popup-title popup-text popup-button-cancel popup-button-enable".split(" "))
            extras.put("map-" + part + "-background", "#f0f0f0");
        String picked = page.exec("UiPlugin", "startActivity", new JSONObject().put("class", MapsActivity.class.getName())
                .put("extras", extras));
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // without Play services the map is hidden and their error dialog shows...
        assertEquals(View.GONE, maps.findViewById(ViewIds.activity_maps_stuff).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // a provider switched meanwhile finds no panel to update
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        // ...so the test adds the map fragment as onCreate does with them: the panel the extras style
        maps.getSupportFragmentManager().beginTransaction().replace(ViewIds.content, new MapsActivity.MapFragment()).commitNow();
        assertEquals("Looking...", ((TextView) maps.findViewById(ViewIds.maps_view_bottom_panel_textview)).getText().toString());
        Button send = maps.findViewById(ViewIds.send);
        assertEquals("Send it", send.getText().toString());
        // no camera position has come yet: a tap on the address has no point to edit
        maps.findViewById(ViewIds.maps_view_bottom_panel_textview).performClick();

        // location is off: sending waits, and the location dialog leads to the settings
        assertFalse(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(maps.getSupportFragmentManager().getFragments().stream().noneMatch(fragment -> fragment instanceof AddressEditFragment));
        LocationAccessDialog dialog = (LocationAccessDialog) maps.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LocationAccessDialog).findFirst().get();
        dialog.getDialog().findViewById(ViewIds.fragment_dialog_no_location_access_enable).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // the map would give the point under the pin; the test opens the edit screen with it as a
        // click on the address does, and sends from there
        Bundle point = new Bundle();
        point.putString("ARG_ADDRESS", "Herzl St");
        point.putString("ARG_NUMBER", "12");
        point.putString("ARG_CITY", "Tel Aviv");
        point.putDouble("ARG_LAT", 32.0853);
        point.putDouble("ARG_LONG", 34.7818);
        point.putBundle("ARG_BUNDLE_CONFIG", maps.getIntent().getExtras());
        AddressEditFragment edit = new AddressEditFragment();
        edit.setArguments(point);
        maps.getSupportFragmentManager().beginTransaction().replace(ViewIds.content, edit).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Herzl St, Tel Aviv", edit.addressEdit.getText().toString());
        edit.sendButton.performClick();

        JSONObject coordinates = page.okJson(picked);
        assertEquals(32.0853, coordinates.getDouble("lat"), 0);
        assertEquals(34.7818, coordinates.getDouble("long"), 0);
        assertEquals("12, Herzl St, Tel Aviv", coordinates.getString("address"));
        assertEquals(DeviceIdentity.getDeviceId(app), coordinates.getString("id"));

        // a page that leaves out a colour gets no half-built panel that can't send: the picker closes
        Intent unstyled = new Intent(maps.getIntent());
        unstyled.removeExtra("map-address-color");
        MapsActivity closed = Robolectric.buildActivity(MapsActivity.class, unstyled).setup().get();
        closed.getSupportFragmentManager().beginTransaction().replace(ViewIds.content, new MapsActivity.MapFragment()).commitNow();
        assertTrue(closed.isFinishing());
    }
}
