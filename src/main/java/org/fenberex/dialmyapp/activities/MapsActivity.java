/*
 * Shows a map under a pin image so the user picks a point by moving the camera, and turns each
 * camera target into a street, number and city shown in a bottom panel. onCreate reads style and
 * text extras, adds the map fragment when Play services are available, and either asks for fine
 * location permission or connects a GoogleApiClient. The fragment then builds the bottom panel
 * straight into this activity's fields, and setupMap installs the camera listener that starts each
 * address lookup. Location fixes move the camera once, tapping the address opens an edit fragment,
 * and the send button broadcasts the chosen point as JSON and goes back. While the GPS provider is
 * off, sending is disabled and a location access dialog is shown.
 */
package org.fenberex.dialmyapp.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import app.sdk.core.config.DrawableIds;
import app.config.LayoutIds;
import app.config.StringResources;
import app.config.ViewIds;
import ui.drawable.ButtonDrawables;
import ui.drawable.MapInfoWindowAdapter;
import app.ui.location.AddressEditFragment;
import app.ui.location.LocationAccessDialog;
import app.company.profiles.CompanyProfile;
import app.userdata.DeviceIdentity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.BitmapUtils;
import org.fenberex.dialmyapp.util.GoogleAddressResolver;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PositionManager;
import org.fenberex.dialmyapp.util.StringsUtil;

public class MapsActivity extends AppAwareActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, AddressEditFragment.AddressSendListener,
        LocationAccessDialog.LocationAccessListener{

  /**
   * Action of the broadcast built in onSendPosition; receivers must filter on this exact string.
   */
  static final String ACTION_COORDINATES_SELECTED = "ACTION_COORDINATES_SELECTED";

  /**
   * Passed to both getErrorDialog and startResolutionForResult; onActivityResult does not check
   * the code, so any result rechecks Play services.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 12;
  /**
   * Permission request code; onRequestPermissionsResult does not compare it.
   */
  private static final int LOCATION_PERMISSIONS_REQUEST_CODE = 126;

  /**
   * One fragment instance, used by both the onCreate and onActivityResult transactions; it is what
   * builds the bottom panel.
   */
  private MapFragment mapFragment = new MapFragment();

  private RelativeLayout mapContainer;
  private ImageView pinView;

  /**
   * Optional texts from extras; when null, the code falls back to the default string resources at
   * the point of use.
   */
  private String resolvingText;
  private String notResolvedText;

  /**
   * Icon URLs loaded through mapIconManager; null means the bundled pin and my-location drawables
   * are used.
   */
  private String pinUrl;
  private String myLocationUrl;

  /**
   * Parts of the last resolved address. resolveAddress clears them, a background thread writes
   * them, and UI-thread code reads them.
   */
  private String city;
  private String street;
  private String number;
  private Bundle extras;
  /**
   * Current camera target; it stays null until the first camera change, and until then the address
   * tap does nothing and send is ignored.
   */
  private LatLng position;

  /**
   * Style extras. The colors go to Color.parseColor in the fragment, so each must be a parseable
   * color string or the panel build fails.
   */
  private String addressPanelColor;
  private String addressColor;
  private String cityColor;
  private String buttonStartColor;
  private String buttonEndColor;
  private float buttonBorderWidth;
  private String buttonBorderColor;
  private String buttonTextColor;
  private String profile;
  private String sendButtonText;
  private String locale;

  private String editTitle;
  private int addressTextSize;
  private int cityTextSize;
  /**
   * Both default to 0. When both are nonzero they replace every device fix in updateLocation.
   */
  private double mapLat;
  private double mapLong;
  /**
   * Defaults to 1 and is passed unchanged to GoogleMap.setMapType.
   */
  private int mapType;
  /**
   * Its alpha is toggled between 0 and 255, so it is hidden during a lookup but still keeps its
   * space beside the address text.
   */
  private Drawable editIcon;
  /**
   * Stays null until fine location permission is held, so every use checks for null.
   */
  private GoogleApiClient apiClient;
  /**
   * Set by setupMap once the map is ready; updateLocation skips fixes while it is null.
   */
  private GoogleMap googleMap;

  /**
   * Map fragment that also builds the activity's bottom panel. It must be hosted by a
   * MapsActivity, because it writes that activity's fields directly.
   */
  public static class MapFragment extends SupportMapFragment {
    private MapsActivity mapActivity;

    /**
     * Keeps a typed reference to the host; a host that is not a MapsActivity makes it rethrow
     * ClassCastException.
     */
    @Override
    public void onAttach(final Activity activity) {
      super.onAttach(activity);
      try {
        mapActivity = (MapsActivity) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
      }
    }

    /**
     * Takes the map's root view from super and appends the bottom panel as its last child, so the
     * panel draws over the map.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup parent, final Bundle savedInstanceState) {
      final ViewGroup root = (ViewGroup) super.onCreateView(inflater,
              parent, savedInstanceState);
      try {

        // The fragment builds the bottom panel straight into the activity's fields, so onCreate
        // must have read the style extras first. Color.parseColor throws on a missing or malformed
        // color, which lands in the outer catch. In that case the half-built panel can't pick a
        // position, so the activity closes; the map root is still returned.
        mapActivity.bottomPanelView = inflater.inflate(
                LayoutIds.dma_activity_maps_bottom_panel, root, false);

        mapActivity.bottomPanel = (RelativeLayout) mapActivity.bottomPanelView
                .findViewById(ViewIds.maps_view_bottom_panel);
        mapActivity.bottomPanel.setBackgroundColor(Color
                .parseColor(mapActivity.addressPanelColor));

        mapActivity.addressView = (TextView) mapActivity.bottomPanelView
                .findViewById(ViewIds.maps_view_bottom_panel_textview);

        // Shows the lookup placeholder before any address exists; the explicit text takes
        // precedence over the default resource.
        if (mapActivity.resolvingText != null) {
          mapActivity.addressView.setText(mapActivity.resolvingText);
        } else {
          mapActivity.addressView
                  .setText(StringResources.activity_maps_resolving_address);
        }

        mapActivity.addressView.setTextColor(Color
                .parseColor(mapActivity.addressColor));
        mapActivity.addressView.setOnClickListener(mapActivity
                .createAddressClickListener());
        mapActivity.addressView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                mapActivity.addressTextSize);
        // Gap, in pixels, between the address text and the edit icon drawn at its end.
        mapActivity.addressView.setCompoundDrawablePadding(20);
        {
          // When a street is already held from an earlier lookup, it is shown as "street, number",
          // for example "Main St, 12", with the edit icon fully visible.
          if (mapActivity.street != null) {
            String text = mapActivity.street;
            if (mapActivity.number != null)
              text += ", " + mapActivity.number;
            mapActivity.addressView.setText(text);
            mapActivity.editIcon.setAlpha(255);
            mapActivity.addressView.setCompoundDrawablesWithIntrinsicBounds(null, null, mapActivity.editIcon, null);
          }
        }
        mapActivity.cityView = (TextView) mapActivity.bottomPanelView
                .findViewById(ViewIds.maps_view_bottom_panel_textview_city);
        mapActivity.cityView.setTextColor(Color
                .parseColor(mapActivity.cityColor));
        mapActivity.cityView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                mapActivity.cityTextSize);
        if (mapActivity.city != null)
          mapActivity.cityView.setText(mapActivity.city);

        mapActivity.sendButton = (Button) mapActivity.bottomPanelView
                .findViewById(ViewIds.send);

        // The button background is built from the border width and color and from the start and
        // end gradient colors in the extras.
        StateListDrawable drawable = ButtonDrawables.createButtonDrawable(
                mapActivity.buttonBorderWidth, mapActivity.buttonBorderColor,
                mapActivity.buttonStartColor, mapActivity.buttonEndColor);

        mapActivity.sendButton.setBackgroundDrawable(drawable);

        mapActivity.sendButton.setTextColor(Color
                .parseColor(mapActivity.buttonTextColor));

        if (mapActivity.sendButtonText != null)
          mapActivity.sendButton.setText(mapActivity.sendButtonText);

        mapActivity.sendButton.setOnClickListener(mapActivity
                .createSendClickListener());

        // Needs sendButton to be assigned just above; if GPS is off, this greys out the button and
        // opens the location access dialog.
        mapActivity.updateSendButtonState();

        root.addView(mapActivity.bottomPanelView);

        // Looks for a view with id 1 in the map root, then a view with id 2 under that view's
        // parent, which the note below takes to be the my-location button; a view of another type
        // only logs the cast failure.
        if (root.findViewById(1) != null
                && root.findViewById(1).getParent() != null) {
          final View view = ((View) (root.findViewById(1)).getParent())
                  .findViewById(2);//Should find only my location btn here
          if (view != null) {
            try {
              final ImageView myLocationView = (ImageView) view;
              // A custom icon is downloaded, scaled on the callback's thread, and set on the UI
              // thread; without a URL the bundled drawable is used.
              if (mapActivity.myLocationUrl != null)
                mapActivity.mapIconManager.getData(
                        mapActivity.myLocationUrl, new ITypedCallback<Bitmap>() {
                          @Override
                          public void onSucceed(final Bitmap icon) {
                            final Bitmap scaledIcon = BitmapUtils.getScaledBitmap(mapActivity.application, icon);
                            mapActivity.application.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                myLocationView.setImageBitmap(scaledIcon);
                              }
                            });
                          }
                        });
              else
                myLocationView.setImageResource(DrawableIds.dma_map_my_loc);
            } catch (final ClassCastException ex) {
              BaseApplication.logError(ex.getMessage());
            }
          }
        }

        // Requested after the panel fields are assigned, because the camera listener installed by
        // setupMap writes to addressView, cityView and editIcon.
        getMapAsync(new OnMapReadyCallback() {
          @Override
          public void onMapReady(GoogleMap map) {
            mapActivity.setupMap(map);
          }
        });
      } catch (final Exception e) {
        BaseApplication.logError("Exception " + e);
        mapActivity.finish();
      }
      return root;
    }
  }

  /**
   * Called by the send button and through AddressSendListener. With a null point nothing is sent.
   * The address is number-first: address "Main St, Springfield" with number "12" gives "12, Main
   * St, Springfield". A JSONException is only logged, and then no broadcast is sent.
   */
  @Override
  public void onSendPosition(String address, String number, LatLng latLng) {

    if (latLng == null) return;

    Intent coordinatesIntent = new Intent(ACTION_COORDINATES_SELECTED);
    JSONObject result = new JSONObject();
    try {
      result.put("lat", latLng.latitude);
      result.put("long", latLng.longitude);
      result.put("id", DeviceIdentity.getDeviceId(application));
      if (address != null)
        if (number != null)
          result.put("address", number + ", " + address);
        else
          result.put("address", address);
      coordinatesIntent.putExtra("BUNDLE_COORDINATES", result.toString());
      // Limits delivery to receivers in this app's own package.
      coordinatesIntent.setPackage(getPackageName());
      sendBroadcast(coordinatesIntent);
      // Pops the edit fragment if it is on the back stack, and otherwise closes the activity; in
      // both cases the map and the action bar are restored.
      this.onBackPressed();
    } catch (JSONException e) {
      BaseApplication.logError(e.getMessage());
    }
  }

  public boolean hasPermission(String permission) {
    return PermissionUtils.checkPermissionGranted(application.getApplicationContext(), permission);
  }

  /**
   * Kept in a field so onDestroy removes the same instance that was registered.
   */
  private PositionManager.ProviderChangedListener providerListener;

  /**
   * From LocationAccessDialog. The flag is set before the settings screen opens, so the provider
   * listener can bring this activity back once GPS turns on.
   */
  @Override
  public void onEnableRequested() {
    awaitingSettings = true;
    openLocationSettings(this);
  }

  private boolean awaitingSettings = false;

  /**
   * Rechecks Play services for any request code. On success it reconnects and puts the map
   * fragment back; commitAllowingStateLoss is used because results can arrive while state is
   * saved, when commit would throw.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (result == ConnectionResult.SUCCESS) {
      if (apiClient != null)
        apiClient.connect();
      mapContainer.setVisibility(View.VISIBLE);
      FragmentTransaction fragmentTransaction = getSupportFragmentManager()
              .beginTransaction();
      fragmentTransaction.replace(ViewIds.content, mapFragment);
      fragmentTransaction.commitAllowingStateLoss();
    } else {
      showPlayServicesError(result);
    }
  }

  /**
   * Appends the city to the street field itself. For example, street "Main St" and city
   * "Springfield" become "Main St, Springfield", which onSendPosition then prefixes with the
   * number.
   */
  private class SendClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      if (city != null)
        street += ", " + city;
      onSendPosition(street, number, position);
    }
  }

  /**
   * Used with no null check in onCreate and onDestroy, so it must already be set when onCreate
   * registers the provider listener.
   */
  protected PositionManager positionManager;
  private CompanyProfileManager companyProfileManager;
  IconManager mapIconManager;

  /**
   * Undoes what AddressClickListener changed: the map container is shown again, and the action bar
   * gets the profile title back without the up arrow.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    if (mapContainer != null)
      mapContainer.setVisibility(View.VISIBLE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getSupportActionBar() != null) {
      getSupportActionBar().setTitle(profile);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
  }

  /**
   * Reads the extras before anything else, because the fragment's panel build reads the style
   * fields they fill.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutIds.dma_activity_maps);
    // Without extras every style field stays null or 0, so the panel build in the fragment fails
    // and the activity finishes.
    if (getIntent() != null && getIntent().getExtras() != null) {
      extras = getIntent().getExtras();
      locale = extras.getString("locale");
      sendButtonText = extras.getString("map-button-text-send");
      //Overriding with locale
      if (sendButtonText == null && locale != null)
        sendButtonText = StringsUtil.getStringByLocale(application, StringResources.activity_maps_send_position, locale);

      pinUrl = extras.getString("map-pin-url");
      myLocationUrl = extras.getString("map-my-loc-url");
      resolvingText = extras.getString("map-address-resolving-text");
      // Same precedence as the send text: the explicit extra wins, then the localized string when
      // a locale is given, then null, which falls back to the default resource later.
      if (resolvingText == null && locale != null)
        resolvingText = StringsUtil.getStringByLocale(application, StringResources.activity_maps_resolving_address, locale);

      notResolvedText = extras.getString("map-address-not-resolved-text");
      if (notResolvedText == null && locale != null)
        notResolvedText = StringsUtil.getStringByLocale(application, StringResources.activity_maps_not_resolved_address, locale);

      // A value of 0 means not set; updateLocation applies the override only when both values are
      // nonzero.
      mapLat = extras.getDouble("map-lat", 0);
      mapLong = extras.getDouble("map-long", 0);
      mapType = extras.getInt("map-type", 1);
      buttonStartColor = extras.getString("map-button-start-color");
      buttonEndColor = extras.getString("map-button-end-color");
      // Missing numeric extras default to 0, giving no border and, for the sizes below, 0 dip
      // text.
      buttonBorderWidth = extras.getFloat("map-button-border-width");
      buttonBorderColor = extras.getString("map-button-border-color");
      buttonTextColor = extras.getString("map-button-text-color");

      addressPanelColor = extras.getString("map-address-panel-color");
      addressColor = extras.getString("map-address-color");
      addressTextSize = extras.getInt("map-address-text-size");
      cityColor = extras.getString("map-address-city-color");
      cityTextSize = extras.getInt("map-address-city-text-size");

      profile = extras.getString("map-profile");
      editTitle = extras.getString("map-action-bar-title-edit-address");
      // Unlike the other texts, an empty edit title is also replaced by the localized one.
      if (TextUtils.isEmpty(editTitle) && locale != null)
        editTitle = StringsUtil.getStringByLocale(application, StringResources.activity_maps_edit_address, locale);

      applyActionBarStyle(profile);
    }

    mapContainer = (RelativeLayout) findViewById(ViewIds.activity_maps_stuff);
    // If Play services are missing, the map container is hidden and the error dialog is shown; a
    // resolution brings control back through onActivityResult.
    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (result != ConnectionResult.SUCCESS) {
      mapContainer.setVisibility(View.GONE);
      showPlayServicesError(result);
    } else {
      FragmentTransaction fragmentTransaction = getSupportFragmentManager()
              .beginTransaction();

      fragmentTransaction.replace(ViewIds.content, mapFragment);
      fragmentTransaction.commit();
    }

    // Without the permission, apiClient stays null until onRequestPermissionsResult builds it.
    if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST_CODE);
    else {
      apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks
              (this).addOnConnectionFailedListener(this).build();
      apiClient.connect();
    }

    providerListener = new PositionManager.ProviderChangedListener() {

      @Override
      public void onProviderChanged(final Intent intent) {
        // This reacts only once the panel with its send button is built and when GPS is now on.
        // awaitingSettings is cleared before relaunching, so each trip to the settings screen
        // brings this activity back at most once.
        // REORDER_TO_FRONT reuses the existing instance rather than stacking a new one.
        if (sendButton != null && updateSendButtonState()) {
          if (awaitingSettings) {
            awaitingSettings = false;
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.setClass(application, MapsActivity.class);
            startActivity(i);
          }
        }
      }
    };

    // Registered for the lifetime of the activity and removed in onDestroy.
    positionManager.addProviderChangeListener(providerListener);

    pinView = (ImageView) findViewById(ViewIds.map_pin);
    if (pinUrl != null) {
      mapIconManager
              .getData(pinUrl, new ITypedCallback<Bitmap>() {
                @Override
                public void onSucceed(final Bitmap icon) {
                  // Scaling runs on the application's executor, and only the view update is posted
                  // to the UI thread; the pin is raised again so it stays above the map.
                  application.execute(new Runnable() {
                    @Override
                    public void run() {
                      final Bitmap scaledIcon = BitmapUtils.getScaledBitmap(application, icon);
                      application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          pinView.setImageBitmap(scaledIcon);
                          pinView.bringToFront();
                        }
                      });
                    }
                  });
                }
              });
    } else {
      pinView.setImageResource(DrawableIds.dma_map_pin);
      pinView.bringToFront();
    }

    // Loaded at the end of onCreate, and used by the panel build and by every resolveAddress call.
    editIcon = getResources().getDrawable(DrawableIds.dma_ic_menu_edit);
  }

  @Override
  public void onDestroy() {
    positionManager.removeProviderChangeListener(providerListener);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow shown by the address editor acts like back, which pops the editor.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * If any permission is denied, this returns with apiClient left null; otherwise it builds and
   * connects the client.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    for (int res : grantResults) {
      if (res == PackageManager.PERMISSION_DENIED)
        return;
    }
    apiClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
    apiClient.connect();
    // The map may already be ready, so its my-location layer is turned on now that the permission
    // is held.
    if (googleMap != null) {
      googleMap.setMyLocationEnabled(true);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reconnects after onStop only when the client exists and Play services are still available.
    if (isPlayServicesAvailable() && apiClient != null)
      apiClient.connect();
  }

  @Override
  protected void onStop() {
    if (apiClient != null)
      apiClient.disconnect();
    super.onStop();
  }

  /**
   * Makes the action bar black. Unless the profile is "EMPTY_TITLE_PROFILE", it starts a chain:
   * the profile is fetched, its logo is downloaded, and then the icon and the profile string as
   * title are set on the UI thread.
   */
  private void applyActionBarStyle(final String profile) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      final ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        ColorDrawable backgroundColor = new ColorDrawable(
                Color.BLACK);
        actionBar.setBackgroundDrawable(backgroundColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          actionBar.setStackedBackgroundDrawable(backgroundColor);
          actionBar.setSplitBackgroundDrawable(backgroundColor);
        }
        if (!"EMPTY_TITLE_PROFILE".equals(profile)) {
          companyProfileManager.requestCompanyProfile(profile,
                  new ProfileCallback(
                          this, actionBar,
                          profile));
        }
      }
    }
  }

  private AddressClickListener createAddressClickListener() {
    return new AddressClickListener();
  }

  private SendClickListener createSendClickListener() {
    return new SendClickListener();
  }

  private class AddressClickListener implements View.OnClickListener {
    @Override
    public void onClick(final View view) {
      // Before the map gives its first camera position there is no point to edit.
      if (position == null) return;
      // Puts AddressEditFragment in place of the map content, with the current address parts,
      // coordinates and the original extras. Adding it to the back stack lets back return to the
      // map. resolveAddress makes the address unclickable during a lookup, so taps then do
      // nothing.
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      Bundle bundle = new Bundle();
      bundle.putString("ARG_ADDRESS", street);
      bundle.putString("ARG_NUMBER", number);
      bundle.putString("ARG_CITY", city);
      bundle.putDouble("ARG_LONG", position.longitude);
      bundle.putDouble("ARG_LAT", position.latitude);
      bundle.putBundle("ARG_BUNDLE_CONFIG", extras);
      Fragment fragment = new AddressEditFragment();
      fragment.setArguments(bundle);
      ft.replace(ViewIds.content, fragment);
      ft.addToBackStack(null);
      ft.commit();
      mapContainer.setVisibility(View.GONE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        if (getSupportActionBar() != null) {
          getSupportActionBar().setDisplayHomeAsUpEnabled(true);
          getSupportActionBar().setTitle(editTitle);
          getSupportActionBar().show();
        }
      }
    }
  }

  private boolean isPlayServicesAvailable() {
    return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
  }

  /**
   * A null map finishes the activity. Otherwise every camera change stores the new target and
   * starts a new lookup; the pin is raised so it stays above the map.
   */
  protected void setupMap(GoogleMap googleMap) {
    MapsActivity.this.googleMap = googleMap;
    if (googleMap == null) {
      finish();
    } else {
      if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        MapsActivity.this.googleMap.setMyLocationEnabled(true);
      MapsActivity.this.googleMap.setMapType(mapType);
      MapsActivity.this.googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this));
      MapsActivity.this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
          position = cameraPosition.target;
          resolveAddress(position);
        }
      });
      MapsActivity.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
      pinView.bringToFront();
    }
  }

  /**
   * Runs on the UI thread and shows the placeholder, hides the city and edit icon, and blocks
   * taps, then does the lookup on the executor. The result rules are: with a thoroughfare, it is
   * the street and the sub-thoroughfare is the number; otherwise the street is the sub-admin area
   * or the locality, with no number. The city is the locality, or else the sub-admin area.
   */
  private void resolveAddress(final LatLng latLng) {
    if (resolvingText != null) {
      addressView.setText(resolvingText);
    } else {
      addressView
              .setText(StringResources.activity_maps_resolving_address);
    }
    cityView.setVisibility(View.INVISIBLE);
    editIcon.setAlpha(0);
    addressView.setCompoundDrawablesWithIntrinsicBounds(null, null, editIcon, null);
    addressView.setClickable(false);
    // A new position drops the last one's address, so a failed or empty lookup shows and sends none.
    street = number = city = null;
    application.execute(new Runnable() {
      @Override
      public void run() {
        List<Address> fromLocation = null;
        // The locale extra is used as a language code; without it, lookups use US English.
        Locale localeForSearch = Locale.US;
        if (locale != null)
          localeForSearch = new Locale(locale);

        final Geocoder geocoder = new Geocoder(application, localeForSearch);
        try {
          // Asks for at most one address; only the first entry is used below.
          fromLocation = geocoder.getFromLocation(latLng.latitude,
                  latLng.longitude, 1);
        } catch (IOException e) {
          try {
            fromLocation = GoogleAddressResolver.getFromLocationHttp(latLng.latitude,
                    latLng.longitude, localeForSearch, MapsActivity.this.getApplicationContext());
          } catch (Exception ex) {
            application.runOnUiThread(
                    new Runnable() {

                      @Override
                      public void run() {
                        String withError = notResolvedText != null ? notResolvedText :
                                application.getString(StringResources.activity_maps_not_resolved_address);
                        addressView.setText(withError);
                        addressView.setClickable(true);
                        cityView.setVisibility(View.INVISIBLE);
                        editIcon.setAlpha(255);
                        addressView.setCompoundDrawablesWithIntrinsicBounds(null, null, editIcon, null);
                      }
                    });
          }
        }
        // A null or empty list leaves street, number and city null, so the update below shows the
        // not-resolved text.
        if (fromLocation != null && fromLocation.size() > 0 && fromLocation.get(0) != null) {
          street = fromLocation.get(0)
                  .getThoroughfare();
          if (street == null) {
            number = null;
            // Example: thoroughfare null, sub-admin area "North District", locality "Springfield"
            // gives street "North District", no number, and city "Springfield".
            street = fromLocation.get(0).getSubAdminArea();
            if (street == null) {
              street = fromLocation.get(0).getLocality();
            }
          } else {
            number = fromLocation.get(0)
                    .getSubThoroughfare();
          }
          city = fromLocation.get(0).getLocality();
          if (city == null)
            city = fromLocation.get(0).getSubAdminArea();
        }
        // Posted for every lookup, success or not; it shows "street, number" or the not-resolved
        // text, makes the address tappable again, and shows the city only when one was found.
        application.runOnUiThread(
                new Runnable() {

                  @Override
                  public void run() {
                    String text = street;
                    if (text == null)
                      text = notResolvedText != null ? notResolvedText : application
                              .getString(StringResources.activity_maps_not_resolved_address);
                    else {
                      if (number != null) {
                        text += ", " + number;
                      }
                    }
                    addressView.setText(text);
                    addressView.setClickable(true);
                    editIcon.setAlpha(255);
                    addressView.setCompoundDrawablesWithIntrinsicBounds(null, null, editIcon, null);
                    if (city != null) {
                      cityView.setVisibility(View.VISIBLE);
                      cityView.setText(city);
                    } else
                      cityView.setVisibility(View.INVISIBLE);
                  }
                });
      }
    });
  }

  /**
   * getErrorDialog returns null for results it cannot handle, and then nothing is shown;
   * cancelling a shown dialog closes the activity.
   */
  private void showPlayServicesError(int result) {
    Dialog errorDialog = GooglePlayServicesUtil
            .getErrorDialog(result, this, PLAY_SERVICES_RESOLUTION_REQUEST);

    if (errorDialog != null) {
      errorDialog.show();
      errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
          finish();
        }
      });
    }
  }

  /**
   * NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
   */
  private void openLocationSettings(final Context context) {
    final Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    context.startActivity(myIntent);
  }

  /**
   * First step of the action bar chain. It fetches only when the profile has a logo, and it holds
   * the activity, the bar and the title for the later steps.
   */
  static class ProfileCallback extends ITypedCallback<CompanyProfile> {
    final ActionBar actionBar;
    final String title;
    final MapsActivity activity;

    public ProfileCallback(final MapsActivity activity,
                           final ActionBar actionBar, final String title) {
      super();
      this.activity = activity;
      this.actionBar = actionBar;
      this.title = title;
    }

    @Override
    public void onSucceed(final CompanyProfile object) {
      if (object.getLogo() != null)
        activity.mapIconManager.getData(object.getLogo(),
                new ProfileIconCallback(this));
    }
  }

  /**
   * Second step; it moves the downloaded logo onto the activity's UI thread.
   */
  static class ProfileIconCallback extends ITypedCallback<Bitmap> {
    final ProfileCallback profileCallback;

    public ProfileIconCallback(final ProfileCallback callback) {
      this.profileCallback = callback;
    }

    @Override
    public void onSucceed(final Bitmap object) {
      profileCallback.activity.runOnUiThread(new IconRunnable(
              ProfileIconCallback.this, object));
    }
  }

  /**
   * Last step. It sets the logo as the bar icon on API 14 and above, and the title on API 11 and
   * above.
   */
  static class IconRunnable implements Runnable {
    final ProfileIconCallback profileIconCallback;
    final Bitmap bitmap;

    public IconRunnable(final ProfileIconCallback profileIconCallback,
                        final Bitmap bitmap) {
      this.profileIconCallback = profileIconCallback;
      this.bitmap = bitmap;
    }

    @Override
    public void run() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        profileIconCallback.profileCallback.actionBar
                .setIcon(new BitmapDrawable(profileIconCallback.profileCallback.activity
                        .getResources(), bitmap));
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        profileIconCallback.profileCallback.actionBar.setTitle(
                profileIconCallback.profileCallback.title);
      }
    }
  }


  /**
   * Returns whether the GPS provider is on. When GPS is off, the button is greyed with a MULTIPLY
   * filter and disabled, and a new LocationAccessDialog carrying the extras is shown on each such
   * call. When GPS is on, the filter is removed and the button is enabled.
   */
  private boolean updateSendButtonState() {
    boolean hasGpsProvider = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    if (!hasGpsProvider) {
      // Disable Send button
      sendButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
      sendButton.setEnabled(false);
      sendButton.setClickable(false);
      LocationAccessDialog locationAccessDialog = new LocationAccessDialog();
      Bundle args = new Bundle();
      args.putBundle("ARG_BUNDLE_CONFIG", extras);
      locationAccessDialog.setArguments(args);
      locationAccessDialog.show(getSupportFragmentManager(), null);
    } else {
      // Enable Send button
      sendButton.getBackground().setColorFilter(null);
      sendButton.setEnabled(true);
      sendButton.setClickable(true);
    }

    return hasGpsProvider;
  }

  /**
   * Assigned by MapFragment.onCreateView and null before that; the provider listener checks
   * sendButton for this reason.
   */
  private View bottomPanelView;
  private RelativeLayout bottomPanel;

  private TextView cityView;
  private TextView addressView;
  private Button sendButton;
  private LocationManager locationManager;

  /**
   * A resolvable failure starts its resolution, whose result arrives in onActivityResult, which
   * reconnects. A failure without a resolution is ignored.
   */
  @Override
  public void onConnectionFailed(final ConnectionResult connectionResult) {
    if (connectionResult.hasResolution()) {
      try {
        connectionResult.startResolutionForResult(MapsActivity.this,
                PLAY_SERVICES_RESOLUTION_REQUEST);
      } catch (IntentSender.SendIntentException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Feeds the last known fix, which may be null, and then a fix every 500 ms to updateLocation.
   */
  @Override
  public void onConnected(final Bundle connectionHint) {
    final FusedLocationProviderApi loc = LocationServices.FusedLocationApi;
    final Location location = loc.getLastLocation(apiClient);
    updateLocation(location);
    final LocationRequest locationRequest = new LocationRequest();
    locationRequest.setInterval(500);
    loc.requestLocationUpdates(apiClient, locationRequest, new LocationListener() {
      @Override
      public void onLocationChanged(final Location newLocation) {
        updateLocation(newLocation);
      }
    });
  }

  /**
   * Null until the first fix is accepted; it marks whether the camera has already been placed.
   */
  private LatLng lastLatLng;

  private void updateLocation(final Location location) {

    // Fixes before the map arrives are skipped; the first one after it moves the camera.
    if (location != null && googleMap != null) {
      double lat = location.getLatitude();
      double lon = location.getLongitude();
      // Example: map-lat 10.5 and map-long 20.25 turn every fix into that point. If either value
      // is 0, the device fix is used.
      if (mapLat != 0 && mapLong != 0) {
        lat = mapLat;
        lon = mapLong;
      }
      boolean cameraChanged = lastLatLng == null;
      lastLatLng = new LatLng(lat, lon);
      sendButton.setEnabled(true);
      //Re-positioning only on initial location
      if (cameraChanged) {
        // Zoom level 17, applied only on the first accepted fix; after that, only the user moves
        // the camera.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastLatLng,
                16 + 1);
        googleMap.moveCamera(cameraUpdate);
      }
    }
  }

  /**
   * Nothing is done on suspension.
   */
  @Override
  public void onConnectionSuspended(int cause) {
  }
}
