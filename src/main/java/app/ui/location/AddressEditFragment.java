/*
 * Shows an editable address and apartment number for a map position and hands them, with that
 * position, to the host activity when the send button is tapped. onAttach binds the host as the
 * listener. onViewCreated fills the fields from the arguments and styles the views from an
 * optional config bundle. onClick reads the edit texts back out. The latitude and longitude from
 * the arguments are kept in fields so the click handler can rebuild the location later.
 */
package app.ui.location;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import app.config.LayoutIds;
import app.config.StringResources;
import app.config.ViewIds;
import ui.drawable.ButtonDrawables;

import org.fenberex.dialmyapp.util.KnownLocales;
import org.fenberex.dialmyapp.util.StringsUtil;

public class AddressEditFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach; the host activity must implement AddressSendListener or the cast there
     * throws ClassCastException.
     */
    public AddressSendListener listener;
    public Button sendButton;

    /**
     * Taken from the arguments in onViewCreated and kept so onClick can rebuild the position;
     * without arguments they stay 0.0.
     */
    public double latitude;
    public double longitude;
    public EditText addressEdit;
    public EditText numberEdit;

    public interface AddressSendListener {
        void onSendPosition(String address, String number, LatLng location);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreateView, so the listener is ready by the time the send button can be
        // clicked.
        listener = (AddressSendListener) activity;
    }

    @Override
    public void onClick(View view) {
        // Both edits are assigned in onViewCreated before the button gets this listener, so only
        // their text needs the null guard.
        String address = addressEdit.getText() != null ? addressEdit.getText().toString() : null;
        String number = numberEdit.getText() != null ? numberEdit.getText().toString() : null;
        // The location is the one passed in the arguments; editing the address text does not move
        // it.
        LatLng loc = new LatLng(latitude, longitude);
        listener.onSendPosition(address, number, loc);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.dma_fragment_edit_address, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout root = (RelativeLayout) view.findViewById(ViewIds.fragment_edit_address_root);
        TextView street = (TextView) view.findViewById(ViewIds.fragment_edit_address_textview_street);
        addressEdit = (EditText)view.findViewById(ViewIds.fragment_edit_address_edittext_address);
        // SRC_ATOP with white recolors the edit's background drawable while keeping its shape.
        addressEdit.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        TextView number = (TextView) view.findViewById(ViewIds.fragment_edit_address_textview_number);
        numberEdit = (EditText)view.findViewById(ViewIds.fragment_edit_address_edittext_number);
        numberEdit.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // These defaults hold only when no config bundle arrives; label texts left null show as
        // empty.
        String configLocale = null;
        String configButtonStartColor = null;
        String configButtonEndColor = null;
        float configButtonBorderWidth = 0;
        String configButtonBorderColor = null;
        String configButtonTextColor = "#FFFFFF";
        String configButtonSendText = null;
        String configEditBackground = "#aaaaaa";
        String configStreetText = null;
        String configStreetTextColor = "#ffffffff";
        String configStreetEditTextColor = "#ff000000";
        String configNumberText = null;
        String configNumberTextColor = "#ffffffff";
        String configNumberEditColor = "#ff000000";
        StateListDrawable buttonDrawable = null;

        if (getArguments() != null) {
            final String address = getArguments().getString("ARG_ADDRESS");
            final String city = getArguments().getString("ARG_CITY");
            final String appartment = getArguments().getString("ARG_NUMBER");
            addressEdit.setText(address + ", " + city);
            numberEdit.setText(appartment);
            // getDouble yields 0.0 for a missing key.
            latitude = getArguments().getDouble("ARG_LAT");
            longitude = getArguments().getDouble("ARG_LONG");

            Bundle configBundle = getArguments().getBundle("ARG_BUNDLE_CONFIG");
            if (configBundle != null) {
                // Once a bundle is present, every key overrides its default, so each color key
                // must be present. A missing one reads as null, and Color.parseColor below throws
                // on it; a missing border width reads as 0.
                configLocale = configBundle.getString("locale");
                configButtonStartColor = configBundle.getString("map-button-start-color");
                configButtonEndColor = configBundle.getString("map-button-end-color");
                configButtonBorderWidth = configBundle.getFloat("map-button-border-width");
                configButtonBorderColor = configBundle.getString("map-button-border-color");
                configButtonTextColor = configBundle.getString("map-button-text-color");
                configButtonSendText = configBundle.getString("map-button-text-send");
                configEditBackground = configBundle.getString("map-edit-background");
                configStreetText = configBundle.getString("map-edit-street-text");
                configStreetTextColor = configBundle.getString("map-edit-street-text-color");
                configStreetEditTextColor = configBundle.getString("map-edit-street-edittext-color");
                configNumberText = configBundle.getString("map-edit-number-text");
                configNumberTextColor = configBundle.getString("map-edit-number-text-color");
                configNumberEditColor = configBundle.getString("map-edit-number-edittext-color");

                // Explicit config text wins; the localized resource is only looked up when the
                // text is absent and a locale was given.
                if (configButtonSendText == null && configLocale != null) {
                    configButtonSendText = StringsUtil.getStringByLocale(
                            getActivity(), StringResources.activity_maps_send_position, configLocale);
                }

                // Only built when a config bundle exists, so without one the button keeps its
                // layout background.
                buttonDrawable = ButtonDrawables.createButtonDrawable(
                        configButtonBorderWidth, configButtonBorderColor, configButtonStartColor, configButtonEndColor);

                if (configStreetText == null && configLocale != null) {
                    configStreetText = StringsUtil.getStringByLocale(
                            getActivity(), StringResources.fragment_edit_address_street, configLocale);
                }

                if (configNumberText == null && configLocale != null) {
                    configNumberText = StringsUtil.getStringByLocale(
                            getActivity(), StringResources.fragment_edit_address_number, configLocale);
                }
            }
        }

        // Color.parseColor accepts #RRGGBB or #AARRGGBB, so the default #aaaaaa is an opaque grey.
        root.setBackgroundColor(Color.parseColor(configEditBackground));

        street.setText(configStreetText);
        street.setTextColor(Color.parseColor(configStreetTextColor));
        // Right-aligns just the street label for right-to-left locales; the number label keeps its
        // layout gravity.
        if (KnownLocales.listRtlLocales.contains(configLocale)){
            street.setGravity(Gravity.RIGHT);
        }
        addressEdit.setTextColor(Color.parseColor(configStreetEditTextColor));

        number.setText(configNumberText);
        number.setTextColor(Color.parseColor(configNumberTextColor));
        numberEdit.setTextColor(Color.parseColor(configNumberEditColor));

        sendButton = (Button) view.findViewById(ViewIds.fragment_edit_address_send_location);
        sendButton.setOnClickListener(this);

        if(buttonDrawable != null){
            sendButton.setBackgroundDrawable(buttonDrawable);
        }

        sendButton.setTextColor(Color.parseColor(configButtonTextColor));
        // setText(null) leaves the button blank when neither config text nor a locale is
        // available.
        sendButton.setText(configButtonSendText);
    }
}
