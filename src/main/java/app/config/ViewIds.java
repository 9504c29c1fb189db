package app.config;

import br.wyden.mobile.R;

/**
 * Ids of the views of the library's layouts that the code looks up.
 */
public final class ViewIds {

    private ViewIds() {
    }

    public static final int activity_maps_stuff = R.id.activity_maps_stuff;
    public static final int btn_close = R.id.btn_close;
    public static final int button_close_advert = R.id.button_close_advert;
    public static final int button_panel = R.id.button_panel;
    public static final int camera_container = R.id.camera_container;
    public static final int content = R.id.content;
    public static final int dma_capture_base_activity_button = R.id.dma_capture_base_activity_button;
    public static final int dma_capture_base_activity_surface_view = R.id.dma_capture_base_activity_surface_view;
    public static final int endCallButton = R.id.endCallButton;
    public static final int fragment_dialog_no_location_access_cancel = R.id.fragment_dialog_no_location_access_cancel;
    public static final int fragment_dialog_no_location_access_enable = R.id.fragment_dialog_no_location_access_enable;
    public static final int fragment_dialog_no_location_access_text = R.id.fragment_dialog_no_location_access_text;
    public static final int fragment_dialog_no_location_access_text_wrapper = R.id.fragment_dialog_no_location_access_text_wrapper;
    public static final int fragment_dialog_no_location_access_title = R.id.fragment_dialog_no_location_access_title;
    public static final int fragment_dialog_no_location_access_title_wrapper = R.id.fragment_dialog_no_location_access_title_wrapper;
    public static final int fragment_dialog_no_location_horizontal_line = R.id.fragment_dialog_no_location_horizontal_line;
    public static final int fragment_dialog_no_location_vertical_line = R.id.fragment_dialog_no_location_vertical_line;
    public static final int fragment_edit_address_edittext_address = R.id.fragment_edit_address_edittext_address;
    public static final int fragment_edit_address_edittext_number = R.id.fragment_edit_address_edittext_number;
    public static final int fragment_edit_address_root = R.id.fragment_edit_address_root;
    public static final int fragment_edit_address_send_location = R.id.fragment_edit_address_send_location;
    public static final int fragment_edit_address_textview_number = R.id.fragment_edit_address_textview_number;
    public static final int fragment_edit_address_textview_street = R.id.fragment_edit_address_textview_street;
    public static final int map_pin = R.id.map_pin;
    public static final int maps_view_bottom_panel = R.id.maps_view_bottom_panel;
    public static final int maps_view_bottom_panel_textview = R.id.maps_view_bottom_panel_textview;
    public static final int maps_view_bottom_panel_textview_city = R.id.maps_view_bottom_panel_textview_city;
    public static final int progress1 = R.id.progress1;
    public static final int send = R.id.send;
    public static final int version = R.id.version;
    public static final int webview = R.id.webview;
}
