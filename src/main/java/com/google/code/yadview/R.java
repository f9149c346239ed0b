package com.google.code.yadview;

public final class R {

    public static final class color {
        public static final int background_color = 2131099674;
        public static final int month_day_names_color = 2131099741;
        public static final int month_mini_day_number = 2131099743;
        public static final int month_other_month_day_number = 2131099744;
        public static final int panel_text_foreground = 2131099749;
        public static final int pressed = 2131099750;
        public static final int edit_event_separator = 2131099721;
        public static final int calendar_ampm_label = 2131099694;
        public static final int calendar_date_banner_text_color = 2131099695;
        public static final int calendar_date_range_color = 2131099696;
        public static final int calendar_event_text_color = 2131099697;
        public static final int calendar_future_bg_color = 2131099698;
        public static final int calendar_grid_area_selected = 2131099699;
        public static final int calendar_grid_line_highlight_color = 2131099700;
        public static final int calendar_grid_line_inner_horizontal_color = 2131099701;
        public static final int calendar_grid_line_inner_vertical_color = 2131099702;
        public static final int calendar_hour_background = 2131099703;
        public static final int calendar_hour_label = 2131099704;
        public static final int day_event_clicked_background_color = 2131099705;
        public static final int event_center = 2131099723;
        public static final int month_event_other_color = 2131099742;
        public static final int new_event_hint_text_color = 2131099745;
        public static final int week_saturday = 2131099777;
        public static final int week_sunday = 2131099778;
    }

    public static final class dimen {
        public static final int day_label_text_size = 2131165271;
        public static final int day_view_event_text_size = 2131165272;
        public static final int event_min_height = 2131165313;
        public static final int event_text_horizontal_margin = 2131165314;
        public static final int event_text_vertical_margin = 2131165315;
        public static final int hours_left_margin = 2131165326;
        public static final int hours_right_margin = 2131165327;
        public static final int hours_text_size = 2131165328;
        public static final int week_view_event_text_size = 2131165358;
        public static final int all_day_bottom_margin = 2131165261;
        public static final int ampm_text_size = 2131165262;
        public static final int date_header_text_size = 2131165268;
        public static final int day_header_bottom_margin = 2131165269;
        public static final int day_header_height = 2131165270;
        public static final int min_hours_width = 2131165332;
        public static final int new_event_hint_text_size = 2131165333;
        public static final int one_day_header_height = 2131165349;
    }

    public static final class drawable {
        public static final int ic_alarm_white = 2131230864;
        public static final int ic_repeat_white = 2131230876;
        public static final int ic_collapse_holo_light = 2131230866;
        public static final int ic_collapse_large_holo_light = 2131230867;
        public static final int ic_collapse_small_holo_light = 2131230868;
        public static final int ic_expand_holo_light = 2131230870;
        public static final int ic_expand_large_holo_light = 2131230871;
        public static final int ic_expand_small_holo_light = 2131230872;
        public static final int panel_month_event_holo_light = 2131230901;
        public static final int timeline_indicator_activated_holo_light = 2131230911;
        public static final int timeline_indicator_holo_light = 2131230912;
        public static final int today_blue_week_holo_light = 2131230913;
    }

    public static final class id {
        public static final int bubble_layout = 2131296317;
        public static final int event_title = 2131296366;
        public static final int reminder_icon = 2131296474;
        public static final int repeat_icon = 2131296475;
        public static final int time = 2131296543;
        public static final int where = 2131296609;
    }

    public static final class layout {
        public static final int bubble_event = 2131427385;
    }

    public static final class plurals {
        public static final int month_more_events = 2131623936;
    }

    public static final class string {
        public static final int day_view_new_event_hint = 2131755252;
        public static final int no_title_label = 2131755259;
        public static final int event_create = 2131755253;
        public static final int event_delete = 2131755254;
        public static final int event_edit = 2131755255;
        public static final int event_view = 2131755256;
        public static final int new_event_dialog_option = 2131755258;
        public static final int show_day_view = 2131755266;
        public static final int template_announce_item_index = 2131755268;
    }

    public static final class style {
        public static final int CalendarActionBarStyle = 2131820712;
        public static final int CalendarTheme = 2131820713;
        public static final int CalendarTheme_WithActionBar = 2131820714;
        public static final int CalendarTheme_WithActionBarWallpaper = 2131820715;
        public static final int EditEventCustomActionButton = 2131820720;
        public static final int EditEventCustomActionButtonImage = 2131820721;
        public static final int EditEventCustomActionButtonText = 2131820722;
        public static final int EditEventSeparator = 2131820723;
        public static final int EditEvent_Layout = 2131820724;
        public static final int MonthView_DayLabel = 2131820727;
        public static final int MonthView_MiniMonthLabel = 2131820728;
        public static final int MultiStateButton = 2131820729;
        public static final int NotificationPrimaryText = 2131820730;
        public static final int NotificationSecondaryText = 2131820731;
        public static final int TextAppearance_AgendaView_ValueLabel = 2131820757;
        public static final int TextAppearance_Date_Range_Title = 2131820816;
        public static final int TextAppearance_EditEvent_Spinner = 2131820831;
        public static final int TextAppearance_EditEvent_SpinnerButton = 2131820832;
        public static final int TextAppearance_EditEvent_Value = 2131820833;
        public static final int TextAppearance_EditEvent_homeTime = 2131820834;
        public static final int TextAppearance_EventInfo_Label = 2131820835;
        public static final int TextAppearance = 2131820756;
        public static final int TextAppearance_EditEvent = 2131820824;
        public static final int TextAppearance_EditEvent_Button = 2131820826;
        public static final int TextAppearance_EditEventCalSpinner = 2131820825;
        public static final int TextAppearance_EditEvent_CalSpinnerValue = 2131820827;
        public static final int TextAppearance_EditEvent_Label = 2131820828;
        public static final int TextAppearance_EditEvent_LabelSmall = 2131820829;
        public static final int TextAppearance_EditEvent_Small = 2131820830;
        public static final int TextAppearance_MonthView_DayLabel = 2131820836;
        public static final int TextAppearance_MonthView_MiniDayLabel = 2131820837;
        public static final int TextAppearance_SelectCalendar_Name = 2131820838;
        public static final int WidgetDateStyle = 2131820962;
        public static final int WidgetDayOfWeekStyle = 2131820963;
    }
}
