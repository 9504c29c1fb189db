/*
 * Defines named int constants that act as identifiers, one public static final field each, all
 * sharing the same high bits and laid out in ascending order with no two values equal. Each is a
 * compile-time constant, so javac copies the number into every class that reads it, and a changed
 * value only takes effect once those classes are recompiled.
 */
package app.resource.ids;

/**
 * The class declares no constructor, so the implicit public one still permits instances, though
 * they hold no state.
 */
public final class StringIds {
    /**
     * As a worked number, 0x7f110030 is 2131820592; the abc_ entries below step by one up to
     * 0x7f11004a, twenty-seven consecutive values.
     */
    public static final int abc_action_bar_home_description=0x7f110030;
    public static final int abc_action_bar_up_description=0x7f110031;
    public static final int abc_action_menu_overflow_description=0x7f110032;
    public static final int abc_action_mode_done=0x7f110033;
    public static final int abc_activity_chooser_view_see_all=0x7f110034;
    public static final int abc_activitychooserview_choose_application=0x7f110035;
    public static final int abc_capital_off=0x7f110036;
    public static final int abc_capital_on=0x7f110037;
    public static final int abc_menu_alt_shortcut_label=0x7f110038;
    public static final int abc_menu_ctrl_shortcut_label=0x7f110039;
    public static final int abc_menu_delete_shortcut_label=0x7f11003a;
    public static final int abc_menu_enter_shortcut_label=0x7f11003b;
    public static final int abc_menu_function_shortcut_label=0x7f11003c;
    public static final int abc_menu_meta_shortcut_label=0x7f11003d;
    public static final int abc_menu_shift_shortcut_label=0x7f11003e;
    public static final int abc_menu_space_shortcut_label=0x7f11003f;
    public static final int abc_menu_sym_shortcut_label=0x7f110040;
    public static final int abc_prepend_shortcut_label=0x7f110041;
    public static final int abc_search_hint=0x7f110042;
    public static final int abc_searchview_description_clear=0x7f110043;
    public static final int abc_searchview_description_query=0x7f110044;
    public static final int abc_searchview_description_search=0x7f110045;
    public static final int abc_searchview_description_submit=0x7f110046;
    public static final int abc_searchview_description_voice=0x7f110047;
    public static final int abc_shareactionprovider_share_with=0x7f110048;
    public static final int abc_shareactionprovider_share_with_application=0x7f110049;
    public static final int abc_toolbar_collapse_description=0x7f11004a;
    /**
     * The values jump here from 0x7f11004a to 0x7f110122, so a new constant must avoid every value
     * already used in this class.
     */
    public static final int search_menu_title=0x7f110122;
    public static final int status_bar_notification_info_overflow=0x7f11012e;
    /**
     * The ucrop_ entries run consecutively from 0x7f110135 to 0x7f11013c.
     */
    public static final int ucrop_crop=0x7f110135;
    public static final int ucrop_error_input_data_is_absent=0x7f110136;
    public static final int ucrop_label_edit_photo=0x7f110137;
    public static final int ucrop_label_original=0x7f110138;
    public static final int ucrop_menu_crop=0x7f110139;
    public static final int ucrop_mutate_exception_hint=0x7f11013a;
    public static final int ucrop_rotate=0x7f11013b;
    public static final int ucrop_scale=0x7f11013c;

 }
