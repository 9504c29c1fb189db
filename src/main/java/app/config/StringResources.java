package app.config;

import br.wyden.mobile.R;

/**
 * Ids of the strings in res/values/strings.xml that the library reads.
 */
public final class StringResources {

    private StringResources() {
    }

    public static final int about_version = R.string.about_version;
    public static final int activity_maps_edit_address = R.string.activity_maps_edit_address;
    public static final int activity_maps_not_resolved_address = R.string.activity_maps_not_resolved_address;
    public static final int activity_maps_resolving_address = R.string.activity_maps_resolving_address;
    public static final int activity_maps_send_position = R.string.activity_maps_send_position;
    public static final int app_name = R.string.app_name;
    public static final int app_name_notification = R.string.app_name_notification;
    public static final int dialmyapp_name = R.string.dialmyapp_name;
    public static final int dma_notif_permission_button = R.string.dma_notif_permission_button;
    public static final int dma_notif_permission_message = R.string.dma_notif_permission_message;
    public static final int dma_notif_permission_title = R.string.dma_notif_permission_title;
    public static final int fragment_dialog_no_location_access_cancel = R.string.fragment_dialog_no_location_access_cancel;
    public static final int fragment_dialog_no_location_access_enable = R.string.fragment_dialog_no_location_access_enable;
    public static final int fragment_dialog_no_location_access_text = R.string.fragment_dialog_no_location_access_text;
    public static final int fragment_dialog_no_location_access_title = R.string.fragment_dialog_no_location_access_title;
    public static final int fragment_edit_address_number = R.string.fragment_edit_address_number;
    public static final int fragment_edit_address_street = R.string.fragment_edit_address_street;
    public static final int huawei_dialog_dont_show_again = R.string.huawei_dialog_dont_show_again;
    public static final int huawei_dialog_message = R.string.huawei_dialog_message;
    public static final int huawei_dialog_ok_button = R.string.huawei_dialog_ok_button;
    public static final int huawei_dialog_title = R.string.huawei_dialog_title;
    public static final int huawei_switch_off_manage_auto = R.string.huawei_switch_off_manage_auto;
    public static final int notification_backround_restriction_rationale = R.string.notification_backround_restriction_rationale;
    public static final int notification_backround_restriction_rationale_title = R.string.notification_backround_restriction_rationale_title;
    public static final int oppo_switch_on_autolaunch_manually = R.string.oppo_switch_on_autolaunch_manually;
    public static final int updating = R.string.updating;
    public static final int xiaomi_other_perms_toast = R.string.xiaomi_other_perms_toast;
}
