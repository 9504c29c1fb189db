/*
 * Shows a titleless dialog saying location access is off, with cancel and enable buttons whose
 * colors, sizes and labels come from an optional config bundle. onAttach binds the host activity
 * as the listener, and onCreateDialog strips the window title before any content is set.
 * onViewCreated then styles each view from the resolved values. Cancel only closes the dialog;
 * enable closes it and then calls onEnableRequested on the host.
 */
package app.ui.location;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.config.LayoutIds;
import app.config.StringResources;
import app.config.ViewIds;

import org.fenberex.dialmyapp.util.StringsUtil;

public class LocationAccessDialog extends DialogFragment {

    /**
     * Assigned in onAttach and used only by the enable button; the host must implement
     * LocationAccessListener or the cast throws ClassCastException.
     */
    public LocationAccessListener listener;
    public interface LocationAccessListener {
        void onEnableRequested();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is set; the dialog's content comes
        // later from onCreateView, so this call is early enough.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach precedes onCreateView, so the listener is set before either button exists.
        listener = (LocationAccessListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.dma_fragment_dialog_no_location_access, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These defaults are used only when no config bundle is passed; texts left null make their
        // views show nothing.
        String configLocale = null;
        String configMapProfileApp = null;
        String configTitleBackgroundColor = "#EBEBEB";
        String configTitleTextColor = "#2D80C2";
        int configTitleSize = 22;
        String configPopupTextBackground = "#FFFFFF";
        String configPopupTextColor = "#E7E7E7";
        int configPopupTextSize = 22;
        String configPopupHorizontalLineColor = "#F1B520";
        String configPopupVerticalLineColor = "#F1B520";
        String configPopupButtonCancelText = null;
        String configPopupButtonCancelBackground = "#FFFFFF";
        String configPopupButtonCancelColor = "#7F7F7F";
        int configPopupButtonCancelSize = 22;

        String configPopupButtonEnableText = null;
        String configPopupButtonEnableBackground = "#FFFFFF";
        String configPopupButtonEnableColor = "#1F1F1F";
        int configPopupButtonEnableSize = 22;

        String configPopupNeedAccessToLocationText = null;
        String configPopupLocationAccessDisabledText = null;

        if (getArguments() != null && getArguments().getBundle("ARG_BUNDLE_CONFIG") != null) { //if config exists
            Bundle configBundle = getArguments().getBundle("ARG_BUNDLE_CONFIG");

            // With a bundle, every key replaces its default. A missing int key reads as 0, giving
            // 0dip text, and a missing color key reads as null, which Color.parseColor below
            // throws on, so the bundle has to supply them all.
            configLocale = configBundle.getString("locale");
            configMapProfileApp = configBundle.getString("map-profile");
            configTitleBackgroundColor = configBundle.getString("map-popup-title-background");
            configTitleTextColor = configBundle.getString("map-popup-title-color");
            configTitleSize = configBundle.getInt("map-popup-title-size");
            configPopupTextBackground = configBundle.getString("map-popup-text-background");
            configPopupTextColor = configBundle.getString("map-popup-text-color");
            configPopupTextSize = configBundle.getInt("map-popup-text-size");
            configPopupHorizontalLineColor = configBundle.getString("map-popup-hor-line-color");
            configPopupVerticalLineColor = configBundle.getString("map-popup-ver-line-color");
            configPopupButtonCancelText = configBundle.getString("map-popup-button-cancel-text");
            configPopupButtonCancelBackground = configBundle.getString("map-popup-button-cancel-background");
            configPopupButtonCancelColor = configBundle.getString("map-popup-button-cancel-color");
            configPopupButtonCancelSize = configBundle.getInt("map-popup-button-cancel-size");
            configPopupButtonEnableText = configBundle.getString("map-popup-button-enable-text");
            configPopupButtonEnableBackground = configBundle.getString("map-popup-button-enable-background");
            configPopupButtonEnableColor = configBundle.getString("map-popup-button-enable-color");
            configPopupButtonEnableSize = configBundle.getInt("map-popup-button-enable-size");
            configPopupNeedAccessToLocationText = configBundle.getString("map-popup-need-access-to-loc-text");
            configPopupLocationAccessDisabledText = configBundle.getString("map-popup-loc-access-disabled-text");

            // Each label prefers explicit config text and falls back to the locale's resource only
            // when a locale is given; without a bundle all four stay null.
            if (configPopupButtonCancelText == null && configLocale != null) {
                configPopupButtonCancelText = StringsUtil.getStringByLocale(
                        getActivity(), StringResources.fragment_dialog_no_location_access_cancel, configLocale);
            }

            if (configPopupButtonEnableText == null && configLocale != null) {
                configPopupButtonEnableText = StringsUtil.getStringByLocale(
                        getActivity(), StringResources.fragment_dialog_no_location_access_enable, configLocale);
            }

            if (configPopupNeedAccessToLocationText == null && configLocale != null) {
                configPopupNeedAccessToLocationText = StringsUtil.getStringByLocale(
                        getActivity(), StringResources.fragment_dialog_no_location_access_text, configLocale);
            }

            // The disabled-access text is what appears as the dialog title in the title view
            // below.
            if (configPopupLocationAccessDisabledText == null && configLocale != null) {
                configPopupLocationAccessDisabledText = StringsUtil.getStringByLocale(
                        getActivity(), StringResources.fragment_dialog_no_location_access_title, configLocale);
            }
        }

        // Falls back to the app_name resource when the config has no map-profile value.
        final String currentAppName = configMapProfileApp != null ? configMapProfileApp : getString(StringResources.app_name);

        LinearLayout title_wrapper = (LinearLayout)view.findViewById(ViewIds.fragment_dialog_no_location_access_title_wrapper);
        // The wrapper carries the background color, while the inner TextView carries the size and
        // color of the text.
        title_wrapper.setBackgroundColor(Color.parseColor(configTitleBackgroundColor));
        TextView title = (TextView) view.findViewById(ViewIds.fragment_dialog_no_location_access_title);
        // Sizes are density-independent, so 22 becomes 44 pixels at a display density of 2.0.
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, configTitleSize);
        title.setTextColor(Color.parseColor(configTitleTextColor));
        // setText(null) shows an empty title when neither config text nor a locale is given.
        title.setText(configPopupLocationAccessDisabledText);

        LinearLayout text_wrapper = (LinearLayout)view.findViewById(ViewIds.fragment_dialog_no_location_access_text_wrapper);
        text_wrapper.setBackgroundColor(Color.parseColor(configPopupTextBackground));
        TextView text = (TextView) view.findViewById(ViewIds.fragment_dialog_no_location_access_text);
        text.setText(configPopupNeedAccessToLocationText);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, configPopupTextSize);
        text.setTextColor(Color.parseColor(configPopupTextColor));

        // Both line views are layouts whose only styling is a background color.
        LinearLayout hor_line = (LinearLayout)view.findViewById(ViewIds.fragment_dialog_no_location_horizontal_line);
        hor_line.setBackgroundColor(Color.parseColor(configPopupHorizontalLineColor));

        LinearLayout ver_line = (LinearLayout)view.findViewById(ViewIds.fragment_dialog_no_location_vertical_line);
        ver_line.setBackgroundColor(Color.parseColor(configPopupVerticalLineColor));

        Button buttonCancel = (Button)view.findViewById(ViewIds.fragment_dialog_no_location_access_cancel);
        // StateListDrawable uses the first entry whose states match, so the pressed grey must come
        // before the WILD_CARD entry, which matches every state and would otherwise always win.
        StateListDrawable stBtnCancel = new StateListDrawable();
        stBtnCancel.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#AAAAAA")));
        // The non-pressed color is the configured cancel background, #FFFFFF by default.
        stBtnCancel.addState(StateSet.WILD_CARD, new ColorDrawable(Color.parseColor(configPopupButtonCancelBackground)));
        buttonCancel.setBackgroundDrawable(stBtnCancel);
        buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, configPopupButtonCancelSize);
        buttonCancel.setTextColor(Color.parseColor(configPopupButtonCancelColor));
        buttonCancel.setText(configPopupButtonCancelText);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() closes the dialog without notifying the host; only the enable button
                // reaches the listener.
                getDialog().cancel();
            }
        });

        // Enable's background, size, color and text come from the enable-specific keys, resolved
        // the same way as cancel's.
        Button buttonEnable = (Button)view.findViewById(ViewIds.fragment_dialog_no_location_access_enable);
        // Same two-state background as cancel: fixed grey when pressed, configured color
        // otherwise.
        StateListDrawable stBtnEnable = new StateListDrawable();
        stBtnEnable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#AAAAAA")));
        stBtnEnable.addState(StateSet.WILD_CARD, new ColorDrawable(Color.parseColor(configPopupButtonEnableBackground)));
        buttonEnable.setBackgroundDrawable(stBtnEnable);
        buttonEnable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, configPopupButtonEnableSize);
        buttonEnable.setTextColor(Color.parseColor(configPopupButtonEnableColor));
        buttonEnable.setText(configPopupButtonEnableText);

        buttonEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is cancelled before the host is told, so it is already closing when
                // onEnableRequested runs.
                getDialog().cancel();
                listener.onEnableRequested();
            }
        });

    }
}
