/*
 * Holds integer identifiers, grouped by kind into nested classes, that other code refers to by
 * qualified name such as Res.string.ok or Res.id.btn_save; nothing here runs, allocates or keeps
 * mutable state. Every field is a compile-time constant, so the Java compiler copies its value
 * into each class that reads it, and a changed value reaches those classes only after they are
 * rebuilt. Within one nested class all values share the same upper sixteen bits, 0x7f05 for array
 * and 0x7f07 for string for instance, so the group can be read back from a bare int. Declaration
 * order follows the names, not the values, and has no effect on behaviour.
 */
package com.gallania.viewer.excel;

/**
 * The same short name can appear in several groups with unrelated values: id.ok is 0x7f090006
 * while string.ok is 0x7f070087. Because each group has its own third byte, the two can be told
 * apart from the number alone, since (0x7f070087 >>> 16) & 0xff gives 0x07, the byte every string
 * entry carries, and the same expression on 0x7f090006 gives 0x09, the byte of every id entry.
 * Being final, the class cannot be subclassed to add groups or shadow these.
 */
public final class Res {
    /**
     * Every array entry carries the prefix 0x7f05 and a low half from 0x0000 to 0x0029 with no
     * gaps: 42 names for 42 values, so no two are equal. An added entry needs a low half outside
     * that run, for instance 0x002a. If it reused a taken value the two names would compare equal,
     * and any switch statement listing both would be rejected by the compiler for duplicate case
     * labels.
     */
    public static final class array {
        /**
         * Names are declared alphabetically, so neighbouring lines do not hold neighbouring
         * values. This entry is 0x0005, while the lowest array value, 0x0000, belongs to
         * array_pref_edit_mode_default_data_type fourteen lines further down. Lookups go by name,
         * so moving a line changes nothing, but reading the block to find the next free number
         * means scanning every value, not the last line.
         */
        public static final int array_action_delete_types=0x7f050005;
        public static final int array_column_width=0x7f050003;
        public static final int array_convert_to_pdf_types=0x7f050008;
        public static final int array_copy_to_clipboard_types=0x7f050006;
        public static final int array_nb_elements_to_add=0x7f05000a;
        public static final int array_paste_from_clipboard_types=0x7f050007;
        /**
         * Many array names come in pairs, a base name and a _values name. This pair sits at 0x001f
         * and 0x0020, one apart. The two are independent constants, and nothing in this class ties
         * one to the other or checks that a pair exists for each base name.
         */
        public static final int array_pref_border_style=0x7f05001f;
        public static final int array_pref_border_style_values=0x7f050020;
        public static final int array_pref_default_column_width=0x7f05000c;
        /**
         * This pair uses _values and _values_displayed and has no bare base name; it sits at
         * 0x001c and 0x001d. The number-format pair on the next two lines follows the same naming
         * at 0x001a and 0x001b, so the numeric order here puts the number formats before the date
         * formats, the reverse of the alphabetical order.
         */
        public static final int array_pref_default_date_format_values=0x7f05001c;
        public static final int array_pref_default_date_format_values_displayed=0x7f05001d;
        public static final int array_pref_default_number_format_values=0x7f05001a;
        public static final int array_pref_default_number_format_values_displayed=0x7f05001b;
        public static final int array_pref_edit_mode_default_data_type=0x7f050000;
        public static final int array_pref_edit_mode_default_data_type_values=0x7f050001;
        public static final int array_pref_encoding=0x7f050015;
        public static final int array_pref_enter_key_will_do=0x7f050018;
        public static final int array_pref_enter_key_will_do_values=0x7f050019;
        public static final int array_pref_export_zoom=0x7f050011;
        /**
         * Here the pairing runs the other way in value: the base name is 0x0027 and its _values
         * partner 0x0026. The criterion pair below (0x0024, 0x0025) and the or/and pair (0x0022,
         * 0x0023) do put the base first, so a rule such as "values id equals base id plus one"
         * does not hold across this block and cannot be used to derive one id from the other.
         */
        public static final int array_pref_filter_column_name=0x7f050027;
        public static final int array_pref_filter_column_name_values=0x7f050026;
        public static final int array_pref_filter_criterion=0x7f050024;
        public static final int array_pref_filter_criterion_values=0x7f050025;
        public static final int array_pref_filter_or_and=0x7f050022;
        public static final int array_pref_filter_or_and_values=0x7f050023;
        public static final int array_pref_font_adjustment_factor=0x7f050016;
        public static final int array_pref_font_name=0x7f05001e;
        public static final int array_pref_font_size=0x7f050021;
        public static final int array_pref_freeze_options=0x7f050017;
        /**
         * The initial scale, default column width, number of columns, number of rows, and the
         * paper type with its values form the run 0x000b to 0x0010 in that order. The alphabetical
         * layout scatters this run across the block, which is why consecutive values are not found
         * on consecutive lines.
         */
        public static final int array_pref_initial_scale=0x7f05000b;
        public static final int array_pref_number_of_columns=0x7f05000d;
        public static final int array_pref_number_of_rows=0x7f05000e;
        public static final int array_pref_pdf_paper_type=0x7f05000f;
        public static final int array_pref_pdf_paper_type_values=0x7f050010;
        public static final int array_pref_quote_char=0x7f050014;
        public static final int array_pref_rows_per_page=0x7f050012;
        public static final int array_pref_separators=0x7f050013;
        /**
         * The sort-direction pair holds the two highest array values, 0x0028 and 0x0029, and the
         * filter column-name pair just above holds the next two, so the newest-looking names by
         * value cluster at the top of the range while appearing mid-block by name.
         */
        public static final int array_pref_sort_direction=0x7f050028;
        public static final int array_pref_sort_direction_values=0x7f050029;
        /**
         * array_row_height is 0x0002 and array_column_width, declared well above, is 0x0003. Only
         * the value identifies an entry, never the position of its line, so sorting or regrouping
         * these declarations is harmless as long as every value is kept.
         */
        public static final int array_row_height=0x7f050002;
        public static final int array_sheet_to_export_pdf=0x7f050004;
        /**
         * Last array entry by name, but its value 0x0009 is low in the range; the top of the
         * range, 0x0029, belongs to array_pref_sort_direction_values. Together the two confirm
         * that the low halves 0x0000 through 0x0029 are all in use, which leaves 0x002a as the
         * first free one.
         */
        public static final int array_special_insert=0x7f050009;
    }

    /**
     * Declared with no members, so any reference of the form Res.attr.something fails to compile.
     * The empty class still reserves the name attr inside Res, so a field or nested class of that
     * name could not be added to Res alongside it.
     */
    public static final class attr {
    }

    /**
     * Colour entries carry the prefix 0x7f06 and low halves 0x0000 to 0x0010, seventeen distinct
     * values for seventeen names. These numbers are identifiers, not packed colour values. By
     * value they run red, green, dark_green, blue, turquoise, navy, gray, white, black and then
     * color0 to color7, an order that matches neither the names nor any colour property.
     */
    public static final class color {
        public static final int black=0x7f060008;
        public static final int blue=0x7f060003;
        /**
         * color0 to color7 occupy 0x0009 to 0x0010 in step with their digit, so for this run the
         * value is 0x7f060009 plus the digit: color5 is 0x7f060009 + 5 = 0x7f06000e, which matches
         * its line below. The named colours take the nine values under 0x0009, starting with red
         * at 0x0000.
         */
        public static final int color0=0x7f060009;
        public static final int color1=0x7f06000a;
        public static final int color2=0x7f06000b;
        public static final int color3=0x7f06000c;
        public static final int color4=0x7f06000d;
        public static final int color5=0x7f06000e;
        public static final int color6=0x7f06000f;
        public static final int color7=0x7f060010;
        public static final int dark_green=0x7f060002;
        public static final int gray=0x7f060006;
        public static final int green=0x7f060001;
        public static final int navy=0x7f060005;
        /**
         * red holds the lowest colour value, 0x7f060000, even though it sits near the end by name.
         * Because all colour values share 0x7f06 in their upper half, none can equal any other
         * group's entry, so a colour id and, say, a drawable id never compare equal.
         */
        public static final int red=0x7f060000;
        public static final int turquoise=0x7f060004;
        public static final int white=0x7f060007;
    }

    /**
     * Drawable entries carry the prefix 0x7f02 with low halves 0x0000 to 0x003a: fifty-nine names
     * and fifty-nine distinct values. In this group alphabetical and numeric order happen to
     * agree, as arrow_down is 0x0000 and each following line adds one, up to worksheet at 0x003a.
     * Inserting a name mid-block with a fresh value would end that agreement, which nothing in
     * this class depends on.
     */
    public static final class drawable {
        public static final int arrow_down=0x7f020000;
        public static final int arrow_up=0x7f020001;
        public static final int btn_rating_star_off_normal=0x7f020002;
        public static final int chart_bars=0x7f020003;
        public static final int chart_lines=0x7f020004;
        public static final int chart_pie_simple=0x7f020005;
        public static final int edit=0x7f020006;
        public static final int edit_align_center=0x7f020007;
        public static final int edit_align_left=0x7f020008;
        public static final int edit_align_right=0x7f020009;
        public static final int edit_font_bold=0x7f02000a;
        public static final int edit_font_color=0x7f02000b;
        public static final int edit_font_italic=0x7f02000c;
        public static final int edit_font_underline=0x7f02000d;
        public static final int edit_format_date=0x7f02000e;
        public static final int edit_format_numeric=0x7f02000f;
        public static final int edit_formula=0x7f020010;
        /**
         * The edit_mode_ icons span 0x0011 to 0x0026 without a break, twenty-two values in a row,
         * because they share a prefix and the block is in name order. The edit_align_ and
         * edit_font_ icons just above, and edit_special_insert below, fall outside that run.
         */
        public static final int edit_mode_add_cols=0x7f020011;
        public static final int edit_mode_add_rows=0x7f020012;
        public static final int edit_mode_border_style=0x7f020013;
        public static final int edit_mode_borders=0x7f020014;
        public static final int edit_mode_cell_fill_color=0x7f020015;
        public static final int edit_mode_clipboard_copy=0x7f020016;
        public static final int edit_mode_clipboard_paste=0x7f020017;
        public static final int edit_mode_column_width=0x7f020018;
        public static final int edit_mode_delete=0x7f020019;
        public static final int edit_mode_email=0x7f02001a;
        public static final int edit_mode_fonctions=0x7f02001b;
        public static final int edit_mode_font=0x7f02001c;
        public static final int edit_mode_graphs=0x7f02001d;
        public static final int edit_mode_insert_cols=0x7f02001e;
        public static final int edit_mode_insert_rows=0x7f02001f;
        public static final int edit_mode_merge_unmerge=0x7f020020;
        public static final int edit_mode_range=0x7f020021;
        public static final int edit_mode_row_height=0x7f020022;
        public static final int edit_mode_save=0x7f020023;
        public static final int edit_mode_sort=0x7f020024;
        public static final int edit_mode_undo=0x7f020025;
        public static final int edit_mode_word_wrap=0x7f020026;
        public static final int edit_special_insert=0x7f020027;
        public static final int filter=0x7f020028;
        public static final int folderup=0x7f020029;
        public static final int freeze_rows_cols=0x7f02002a;
        /**
         * Two distinct icons share the google_docs_icon stem, at 0x002b and 0x002c; the trailing 2
         * is simply part of the second name, and nothing in this class relates the pair.
         */
        public static final int google_docs_icon=0x7f02002b;
        public static final int google_docs_icon2=0x7f02002c;
        public static final int grid=0x7f02002d;
        public static final int ic_menu_goto=0x7f02002e;
        public static final int ic_menu_refresh=0x7f02002f;
        public static final int icon=0x7f020030;
        public static final int icon_shortcut=0x7f020031;
        public static final int macro_run=0x7f020032;
        public static final int new_wkb=0x7f020033;
        public static final int sort=0x7f020034;
        /**
         * An icon and the button of the same name stem hold unrelated numbers: special_auto_sum
         * here is 0x7f020035 while id.btn_special_auto_sum is 0x7f090041. The upper halves differ,
         * and so do the low halves, so one cannot be computed from the other.
         */
        public static final int special_auto_sum=0x7f020035;
        public static final int special_phone_call=0x7f020036;
        public static final int special_scan_barcode=0x7f020037;
        public static final int special_website_go=0x7f020038;
        /**
         * wait also exists in string with the value 0x7f070080, an unrelated number in another
         * group, so the qualified name is what decides which of the two a reference means.
         */
        public static final int wait=0x7f020039;
        public static final int worksheet=0x7f02003a;
    }

    /**
     * View identifiers carry the prefix 0x7f09. The lowest is layout_root at 0x7f090000 and the
     * highest mnu_sheet_remove at 0x7f09011f. This is the largest group, and many of its names
     * reappear in string with different values. Both are plain int to the compiler, so passing an
     * id constant where a string constant is expected compiles without complaint; only the
     * qualified name at each use keeps them apart.
     */
    public static final class id {
        /**
         * Declared first because names are sorted by character code, and an uppercase S comes
         * before every lowercase letter. The same ordering puts eDroidCellView ahead of
         * edit_panel, since D sorts before d, and in string it puts importCSV ahead of
         * import_csv_limited, since C sorts before an underscore.
         */
        public static final int ScrollView01=0x7f090003;
        public static final int auto_complete_ends=0x7f09000e;
        public static final int box=0x7f0900a3;
        /**
         * By value the three apply buttons run all, selected, none (0x008c, 0x008d, 0x008e), while
         * alphabetical order puts none before selected. Code that walks them by adding one to a
         * value therefore visits them in a different order from the one shown here.
         */
        public static final int btn_apply_all=0x7f09008c;
        public static final int btn_apply_none=0x7f09008e;
        public static final int btn_apply_selected=0x7f09008d;
        /**
         * The arrow buttons are up 0x0080, down 0x0081, left 0x0083 and right 0x0084. The gap at
         * 0x0082 holds layout_nav_horizontal, and layout_nav_vertical is 0x007c, just below the
         * grid, sort and filter buttons at 0x007d to 0x007f. So the four arrows are not a
         * contiguous run, and up-plus-two lands on a layout entry.
         */
        public static final int btn_arrow_down=0x7f090081;
        public static final int btn_arrow_left=0x7f090083;
        public static final int btn_arrow_right=0x7f090084;
        public static final int btn_arrow_up=0x7f090080;
        /**
         * btn_save at 0x0038 through btn_edit_mode_insert_cols at 0x005a form the run of
         * single-cell editing buttons. btn_save_range at 0x0062 through
         * btn_edit_range_mode_align_right at 0x0078 form the matching range run. The two runs do
         * not overlap, so a single-cell button and its range form always differ: the date-format
         * button is 0x0048 here and 0x006b as btn_edit_range_format_date.
         */
        public static final int btn_edit_format_date=0x7f090048;
        public static final int btn_edit_format_numeric=0x7f090049;
        public static final int btn_edit_formula=0x7f09003c;
        public static final int btn_edit_mode_add_cols=0x7f090059;
        public static final int btn_edit_mode_add_rows=0x7f090057;
        public static final int btn_edit_mode_align_center=0x7f090055;
        public static final int btn_edit_mode_align_left=0x7f090054;
        public static final int btn_edit_mode_align_right=0x7f090056;
        public static final int btn_edit_mode_border_style=0x7f09004f;
        public static final int btn_edit_mode_borders=0x7f090051;
        public static final int btn_edit_mode_cell_fill_color=0x7f090050;
        public static final int btn_edit_mode_clipboard_copy=0x7f09003a;
        public static final int btn_edit_mode_clipboard_paste=0x7f09003b;
        public static final int btn_edit_mode_column_width=0x7f090052;
        public static final int btn_edit_mode_delete=0x7f090044;
        public static final int btn_edit_mode_fonctions=0x7f09003d;
        public static final int btn_edit_mode_font=0x7f09004e;
        public static final int btn_edit_mode_font_bold=0x7f09004b;
        public static final int btn_edit_mode_font_color=0x7f09004d;
        public static final int btn_edit_mode_font_italic=0x7f09004c;
        public static final int btn_edit_mode_graphs=0x7f090043;
        public static final int btn_edit_mode_insert_cols=0x7f09005a;
        public static final int btn_edit_mode_insert_rows=0x7f090058;
        public static final int btn_edit_mode_row_height=0x7f090053;
        public static final int btn_edit_mode_undo=0x7f090045;
        /**
         * Between the two button runs, 0x005b to 0x0061 hold the range-selection panel, its help
         * text and cancel button, the range-edit panel, edit_panel, cells_id and range_edit_close,
         * in that order. That gap explains the jump from 0x005a to 0x0062 between the single-cell
         * and range buttons.
         */
        public static final int btn_edit_range_format_date=0x7f09006b;
        public static final int btn_edit_range_format_numeric=0x7f09006c;
        public static final int btn_edit_range_merge_unmerge=0x7f09006a;
        public static final int btn_edit_range_mode_align_center=0x7f090077;
        public static final int btn_edit_range_mode_align_left=0x7f090076;
        public static final int btn_edit_range_mode_align_right=0x7f090078;
        public static final int btn_edit_range_mode_border_style=0x7f090071;
        public static final int btn_edit_range_mode_borders=0x7f090073;
        public static final int btn_edit_range_mode_cell_fill_color=0x7f090072;
        public static final int btn_edit_range_mode_clipboard_copy=0x7f090063;
        public static final int btn_edit_range_mode_clipboard_paste=0x7f090064;
        public static final int btn_edit_range_mode_column_width=0x7f090074;
        public static final int btn_edit_range_mode_delete=0x7f090065;
        public static final int btn_edit_range_mode_font=0x7f090070;
        public static final int btn_edit_range_mode_font_bold=0x7f09006d;
        public static final int btn_edit_range_mode_font_color=0x7f09006f;
        public static final int btn_edit_range_mode_font_italic=0x7f09006e;
        public static final int btn_edit_range_mode_row_height=0x7f090075;
        public static final int btn_edit_range_mode_undo=0x7f090067;
        public static final int btn_edit_range_word_wrap=0x7f090069;
        public static final int btn_filters=0x7f09007f;
        public static final int btn_grid=0x7f09007d;
        public static final int btn_macro=0x7f090040;
        public static final int btn_merge_unmerge=0x7f090047;
        public static final int btn_range_macro=0x7f090066;
        public static final int btn_range_selection=0x7f090039;
        public static final int btn_save=0x7f090038;
        public static final int btn_save_range=0x7f090062;
        public static final int btn_sort=0x7f09007e;
        public static final int btn_special_auto_sum=0x7f090041;
        public static final int btn_special_auto_sum_range=0x7f090068;
        public static final int btn_special_insert=0x7f09004a;
        public static final int btn_special_phone_call=0x7f09003e;
        public static final int btn_special_scan_barcode=0x7f090042;
        public static final int btn_special_website_go=0x7f09003f;
        public static final int btn_word_wrap=0x7f090046;
        /**
         * id.cancel (0x7f090018) and string.cancel (0x7f070085) share a name but nothing else.
         * Here cancel directly follows number_of_series at 0x0017, the end of the run of position
         * and instruction fields listed further down.
         */
        public static final int cancel=0x7f090018;
        /**
         * cell_id and cell_value are 0x0033 and 0x0034, while their formula_ counterparts are
         * 0x002a and 0x002b. The plain and formula_ variants are therefore four distinct views,
         * and a reference to one cannot stand in for the other.
         */
        public static final int cell_id=0x7f090033;
        public static final int cell_value=0x7f090034;
        public static final int cells_id=0x7f090060;
        /**
         * The bar chart title is 0x0007, with chart_image at 0x0008 and chart_first_release at
         * 0x0009, but the line and pie titles are 0x0019 and 0x001a. The three titles are not a
         * contiguous run, so stepping from one title to the next by adding one would reach
         * chart_image, not another title.
         */
        public static final int chart_first_release=0x7f090009;
        public static final int chart_image=0x7f090008;
        public static final int chart_title_bar_chart=0x7f090007;
        public static final int chart_title_line_chart=0x7f090019;
        public static final int chart_title_pie_chart=0x7f09001a;
        public static final int checked=0x7f0900e9;
        public static final int content=0x7f090001;
        public static final int control=0x7f0900a2;
        public static final int convert_using_google_docs=0x7f09009a;
        /**
         * The context-menu ids fall into two runs. open, fast_open, old_open, rename and delete
         * sit at 0x00ec to 0x00f0, and run, preview and edit at 0x0106 to 0x0108, with other menu
         * ids in between.
         */
        public static final int ctx_mnu_delete=0x7f0900f0;
        public static final int ctx_mnu_edit=0x7f090108;
        public static final int ctx_mnu_fast_open=0x7f0900ed;
        public static final int ctx_mnu_old_open=0x7f0900ee;
        public static final int ctx_mnu_open=0x7f0900ec;
        public static final int ctx_mnu_preview=0x7f090107;
        public static final int ctx_mnu_rename=0x7f0900ef;
        public static final int ctx_mnu_run=0x7f090106;
        public static final int eDroidCellView=0x7f090079;
        /**
         * The six edit_panel ids are spread between 0x001c (edit_panel_formula) and 0x005f
         * (edit_panel). edit_panel2 at 0x0037 lies immediately below btn_save at 0x0038, and
         * edit_panel_one_cell at 0x002d immediately above panel_data_types at 0x002e.
         */
        public static final int edit_panel=0x7f09005f;
        public static final int edit_panel2=0x7f090037;
        public static final int edit_panel_formula=0x7f09001c;
        public static final int edit_panel_one_cell=0x7f09002d;
        public static final int edit_panel_range_edit=0x7f09005e;
        public static final int edit_panel_range_selection=0x7f09005b;
        /**
         * The excel_color_ ids run from suffix 8 at 0x00af to suffix 63 at 0x00e6: fifty-six
         * names, fifty-six consecutive values. So for this block the value is 0x7f0900af plus the
         * suffix minus 8. For example, excel_color_10 gives 0x7f0900af + 2 = 0x7f0900b1, and
         * excel_color_63 gives 0x7f0900af + 55 = 0x7f0900e6, both matching their lines.
         */
        public static final int excel_color_10=0x7f0900b1;
        public static final int excel_color_11=0x7f0900b2;
        public static final int excel_color_12=0x7f0900b3;
        public static final int excel_color_13=0x7f0900b4;
        public static final int excel_color_14=0x7f0900b5;
        public static final int excel_color_15=0x7f0900b6;
        public static final int excel_color_16=0x7f0900b7;
        public static final int excel_color_17=0x7f0900b8;
        public static final int excel_color_18=0x7f0900b9;
        public static final int excel_color_19=0x7f0900ba;
        public static final int excel_color_20=0x7f0900bb;
        public static final int excel_color_21=0x7f0900bc;
        public static final int excel_color_22=0x7f0900bd;
        public static final int excel_color_23=0x7f0900be;
        public static final int excel_color_24=0x7f0900bf;
        public static final int excel_color_25=0x7f0900c0;
        public static final int excel_color_26=0x7f0900c1;
        public static final int excel_color_27=0x7f0900c2;
        public static final int excel_color_28=0x7f0900c3;
        public static final int excel_color_29=0x7f0900c4;
        public static final int excel_color_30=0x7f0900c5;
        public static final int excel_color_31=0x7f0900c6;
        public static final int excel_color_32=0x7f0900c7;
        public static final int excel_color_33=0x7f0900c8;
        public static final int excel_color_34=0x7f0900c9;
        public static final int excel_color_35=0x7f0900ca;
        public static final int excel_color_36=0x7f0900cb;
        public static final int excel_color_37=0x7f0900cc;
        public static final int excel_color_38=0x7f0900cd;
        public static final int excel_color_39=0x7f0900ce;
        public static final int excel_color_40=0x7f0900cf;
        public static final int excel_color_41=0x7f0900d0;
        public static final int excel_color_42=0x7f0900d1;
        public static final int excel_color_43=0x7f0900d2;
        public static final int excel_color_44=0x7f0900d3;
        public static final int excel_color_45=0x7f0900d4;
        public static final int excel_color_46=0x7f0900d5;
        public static final int excel_color_47=0x7f0900d6;
        public static final int excel_color_48=0x7f0900d7;
        public static final int excel_color_49=0x7f0900d8;
        public static final int excel_color_50=0x7f0900d9;
        public static final int excel_color_51=0x7f0900da;
        public static final int excel_color_52=0x7f0900db;
        public static final int excel_color_53=0x7f0900dc;
        public static final int excel_color_54=0x7f0900dd;
        public static final int excel_color_55=0x7f0900de;
        public static final int excel_color_56=0x7f0900df;
        public static final int excel_color_57=0x7f0900e0;
        public static final int excel_color_58=0x7f0900e1;
        public static final int excel_color_59=0x7f0900e2;
        public static final int excel_color_60=0x7f0900e3;
        public static final int excel_color_61=0x7f0900e4;
        public static final int excel_color_62=0x7f0900e5;
        public static final int excel_color_63=0x7f0900e6;
        /**
         * excel_color_8 and excel_color_9 come after excel_color_63 because the names compare
         * character by character, and the digit 8 sorts after 6. By value they are still the
         * lowest of the block, 0x00af and 0x00b0, so the suffix formula given at the start of the
         * block holds for them too.
         */
        public static final int excel_color_8=0x7f0900af;
        public static final int excel_color_9=0x7f0900b0;
        public static final int filter_checked=0x7f09008a;
        public static final int filter_details=0x7f090089;
        public static final int filter_title=0x7f090088;
        public static final int folder=0x7f090096;
        public static final int folder_up=0x7f090097;
        /**
         * The formula keypad ids form sixteen consecutive values from formula_fonctions at 0x001d
         * to formula_ok at 0x002c. In between, in value order, come plus, minus, divide, multiply,
         * dolars, ptv, comma, 2_dots, apostrophe, double_apostrophe, parent_open, parent_close,
         * cell_id and cell_value. That differs from the alphabetical order of the lines here.
         */
        public static final int formula_2_dots=0x7f090025;
        public static final int formula_apostrophe=0x7f090026;
        public static final int formula_cell_id=0x7f09002a;
        public static final int formula_cell_value=0x7f09002b;
        public static final int formula_comma=0x7f090024;
        public static final int formula_divide=0x7f090020;
        public static final int formula_dolars=0x7f090022;
        public static final int formula_double_apostrophe=0x7f090027;
        public static final int formula_fonctions=0x7f09001d;
        public static final int formula_minus=0x7f09001f;
        public static final int formula_multiply=0x7f090021;
        public static final int formula_ok=0x7f09002c;
        public static final int formula_parent_close=0x7f090029;
        public static final int formula_parent_open=0x7f090028;
        public static final int formula_plus=0x7f09001e;
        public static final int formula_ptv=0x7f090023;
        public static final int forward_to_publisher=0x7f090085;
        public static final int gridview=0x7f09001b;
        public static final int importCSV=0x7f0900e7;
        /**
         * Each instruction_ id is immediately followed in value by its input field.
         * instruction_labels_start_position is 0x000f and labels_start_position 0x0010, and the
         * same holds for 0x0011 and 0x0012, 0x0013 and 0x0014, and 0x0015 and 0x0016. string, by
         * contrast, declares a single instruction_end_position where id has separate labels and
         * values end entries, so the names do not match one to one.
         */
        public static final int instruction_labels_end_position=0x7f090011;
        public static final int instruction_labels_from_row_or_col=0x7f09000b;
        public static final int instruction_labels_start_position=0x7f09000f;
        public static final int instruction_values_end_position=0x7f090015;
        public static final int instruction_values_start_position=0x7f090013;
        public static final int label=0x7f09009c;
        public static final int label0=0x7f09009b;
        public static final int label2=0x7f09009e;
        public static final int labels_end_position=0x7f090012;
        public static final int labels_start_position=0x7f090010;
        public static final int layout_nav_horizontal=0x7f090082;
        public static final int layout_nav_vertical=0x7f09007c;
        /**
         * Holds 0x0000, the lowest id. content, logo, ScrollView01, text, more_apps and ok follow
         * at 0x0001 to 0x0006, a run spread across five places in the alphabetical listing.
         */
        public static final int layout_root=0x7f090000;
        public static final int layout_zoom=0x7f09007b;
        public static final int leadProgressBar=0x7f0900a7;
        public static final int listViewFilter=0x7f090035;
        public static final int login_connect=0x7f0900a1;
        public static final int login_email=0x7f09009d;
        public static final int login_pwd=0x7f09009f;
        public static final int logo=0x7f090002;
        public static final int logo_google=0x7f090099;
        /**
         * Every mnu_ id other than the three _txt_hlp ones falls between mnu_add at 0x00f1 and
         * mnu_sheet_remove at 0x011f. mnu_filter_txt_hlp is 0x008b, mnu_sort_txt_hlp 0x0095 and
         * mnu_txt_hlp 0x00ea. Each of these sits next to the filter, sort and sheet-name ids of
         * its own screen rather than beside the other menu ids.
         */
        public static final int mnu_about=0x7f090100;
        public static final int mnu_add=0x7f0900f1;
        public static final int mnu_check_all=0x7f0900f4;
        public static final int mnu_clear_unlocked_cells=0x7f09011a;
        public static final int mnu_convert_to_pdf=0x7f090115;
        public static final int mnu_create_new_macro=0x7f09010b;
        public static final int mnu_edit_this_item=0x7f0900fb;
        public static final int mnu_feedbacks=0x7f0900fe;
        public static final int mnu_filter_txt_hlp=0x7f09008b;
        public static final int mnu_filters=0x7f090117;
        public static final int mnu_formula_errors=0x7f09011b;
        public static final int mnu_freeze=0x7f090113;
        public static final int mnu_help=0x7f0900f9;
        public static final int mnu_load=0x7f0900f8;
        public static final int mnu_macro=0x7f090119;
        public static final int mnu_move_down=0x7f0900fd;
        public static final int mnu_move_up=0x7f0900fc;
        public static final int mnu_new_wkb=0x7f09010d;
        public static final int mnu_online_help=0x7f090110;
        public static final int mnu_preferences=0x7f09010f;
        public static final int mnu_quit=0x7f09010e;
        public static final int mnu_quit_help=0x7f090101;
        public static final int mnu_rate_this_app=0x7f0900ff;
        public static final int mnu_redraw_worksheet=0x7f09011c;
        public static final int mnu_refresh=0x7f09010a;
        public static final int mnu_remove_all=0x7f0900f3;
        public static final int mnu_remove_selected=0x7f0900f2;
        public static final int mnu_remove_this_item=0x7f0900fa;
        public static final int mnu_revert_to_old_viewer=0x7f090112;
        public static final int mnu_save=0x7f090105;
        public static final int mnu_save_a_copy=0x7f090114;
        public static final int mnu_save_as=0x7f0900f7;
        public static final int mnu_send_sheet=0x7f090116;
        public static final int mnu_send_to=0x7f09010c;
        public static final int mnu_set_def_folder=0x7f090109;
        public static final int mnu_sheet_copy=0x7f09011e;
        /**
         * Highest id of all, 0x7f09011f. string.mnu_sheet_remove, by comparison, is 0x7f070007,
         * one of the lowest strings, so the same name lands at opposite ends of two groups.
         */
        public static final int mnu_sheet_remove=0x7f09011f;
        public static final int mnu_sheet_rename=0x7f09011d;
        public static final int mnu_size_down=0x7f090104;
        public static final int mnu_size_up=0x7f090103;
        public static final int mnu_sort=0x7f090118;
        public static final int mnu_sort_txt_hlp=0x7f090095;
        public static final int mnu_toggle_checked=0x7f0900f6;
        public static final int mnu_txt_hlp=0x7f0900ea;
        public static final int mnu_uncheck_all=0x7f0900f5;
        public static final int mnu_word_wrap=0x7f090102;
        public static final int mnu_worksheet=0x7f090111;
        public static final int more_apps=0x7f090005;
        public static final int number_of_series=0x7f090017;
        public static final int ok=0x7f090006;
        public static final int panel_continue=0x7f0900a0;
        public static final int panel_data_types=0x7f09002e;
        public static final int panel_features=0x7f090036;
        public static final int panelview=0x7f09007a;
        /**
         * The ids from pref_number_of_columns at 0x00a8 up to pref at 0x00ae run columns, rows,
         * default column width, header row, header column, title and pref by value. The two
         * pref_sort_ ids sit apart at 0x0093 and 0x0094, right after sort_title, sort_details and
         * sort_checked at 0x0090 to 0x0092.
         */
        public static final int pref=0x7f0900ae;
        public static final int pref_default_column_width=0x7f0900aa;
        public static final int pref_is_header_column=0x7f0900ac;
        public static final int pref_is_header_row=0x7f0900ab;
        public static final int pref_number_of_columns=0x7f0900a8;
        public static final int pref_number_of_rows=0x7f0900a9;
        public static final int pref_sort_cell_range_only=0x7f090094;
        public static final int pref_sort_first_row_is_header=0x7f090093;
        public static final int pref_title=0x7f0900ad;
        /**
         * progress_txt, progressbars, progressbar and leadProgressBar take 0x00a4 to 0x00a7 in
         * that value order. progressbar and progressbars differ only by a final s, yet they are
         * separate values, so a typo between them still compiles and silently refers to the other
         * view.
         */
        public static final int progress_txt=0x7f0900a4;
        public static final int progressbar=0x7f0900a6;
        public static final int progressbars=0x7f0900a5;
        public static final int quit=0x7f090098;
        /**
         * radio_col is 0x000c and radio_row 0x000d, but in string the order flips: radio_row is
         * 0x0070 and radio_col 0x0071. The gap between an id and its same-named string is
         * therefore not constant even within one pair of buttons.
         */
        public static final int radio_col=0x7f09000c;
        public static final int radio_row=0x7f09000d;
        public static final int range_edit_close=0x7f090061;
        public static final int range_selection_cancel=0x7f09005d;
        public static final int range_selection_help_text=0x7f09005c;
        public static final int see_faq=0x7f090087;
        public static final int separator=0x7f09000a;
        public static final int sort_checked=0x7f090092;
        public static final int sort_details=0x7f090091;
        public static final int sort_title=0x7f090090;
        public static final int text=0x7f090004;
        public static final int title=0x7f0900e8;
        /**
         * Both groups order the four data-type toggles text, numeric, date_time, formula by value,
         * at 0x002f to 0x0032 here and at 0x00f7 to 0x00fa in string. So for each toggle the
         * string's low half exceeds the id's by 0x00c8: for text, 0x00f7 − 0x002f = 0x00c8.
         * Nothing in this class relies on that gap.
         */
        public static final int toggle_btn_type_date_time=0x7f090031;
        public static final int toggle_btn_type_formula=0x7f090032;
        public static final int toggle_btn_type_numeric=0x7f090030;
        public static final int toggle_btn_type_text=0x7f09002f;
        public static final int try_google_convert=0x7f090086;
        public static final int txt_sheet_new_name=0x7f0900eb;
        public static final int values_end_position=0x7f090016;
        public static final int values_start_position=0x7f090014;
        public static final int webview=0x7f09008f;
    }

    /**
     * Layout entries carry the prefix 0x7f03 with low halves 0x0000 to 0x001b, twenty-eight names
     * and twenty-eight consecutive values. As in drawable, alphabetical and numeric order agree
     * from about_dialog at 0x0000 to simple_webview at 0x001b. Names such as new_wkb and pref
     * recur in other groups with unrelated values.
     */
    public static final class layout {
        public static final int about_dialog=0x7f030000;
        public static final int chart_bars_params=0x7f030001;
        public static final int chart_lines_params=0x7f030002;
        public static final int chart_pie_params=0x7f030003;
        public static final int charts_chooser=0x7f030004;
        public static final int e_cell_view=0x7f030005;
        public static final int error_dialog=0x7f030006;
        public static final int errors_report_dialog=0x7f030007;
        public static final int excel_filter_checked_item=0x7f030008;
        public static final int excel_filters_checked_listview_ok_cancel=0x7f030009;
        public static final int excel_functions=0x7f03000a;
        public static final int excel_sort_checked_item=0x7f03000b;
        public static final int excel_sort_checked_listview_ok_cancel=0x7f03000c;
        public static final int file_selector=0x7f03000d;
        public static final int google_docs_dlg=0x7f03000e;
        public static final int google_login=0x7f03000f;
        public static final int help=0x7f030010;
        public static final int macro_editor=0x7f030011;
        public static final int macros_file_selector=0x7f030012;
        public static final int main=0x7f030013;
        /**
         * layout.new_wkb is 0x7f030014 while drawable.new_wkb is 0x7f020033. Besides differing in
         * the group byte, the low halves differ too, so the shared name gives no numeric link
         * between the two.
         */
        public static final int new_wkb=0x7f030014;
        public static final int pref=0x7f030015;
        public static final int pref_color=0x7f030016;
        public static final int pref_csv=0x7f030017;
        public static final int sheet_name_checked_item=0x7f030018;
        public static final int sheet_names_checked_listview=0x7f030019;
        public static final int sheet_rename=0x7f03001a;
        public static final int simple_webview=0x7f03001b;
    }

    /**
     * Menu entries carry the prefix 0x7f08 with low halves 0x0000 to 0x0011, eighteen names and
     * eighteen consecutive values. Alphabetical and numeric order agree from
     * file_selector_context_menu at 0x0000 to sort_contextual at 0x0011.
     */
    public static final class menu {
        public static final int file_selector_context_menu=0x7f080000;
        public static final int filters=0x7f080001;
        public static final int filters_contextual=0x7f080002;
        public static final int graph_param_menu=0x7f080003;
        public static final int help_menu=0x7f080004;
        public static final int macro_editor_menu=0x7f080005;
        public static final int macro_file_selector_context_menu=0x7f080006;
        public static final int macro_menu_file_selector=0x7f080007;
        public static final int macro_preview_menu=0x7f080008;
        public static final int menu_chart=0x7f080009;
        public static final int menu_file_selector=0x7f08000a;
        public static final int menu_functions_help=0x7f08000b;
        /**
         * menu_viewer and menu_viewer_old are adjacent, at 0x000c and 0x000d. They are two
         * distinct values, so selecting between them is a choice of constant, not an offset
         * computed from a flag.
         */
        public static final int menu_viewer=0x7f08000c;
        public static final int menu_viewer_old=0x7f08000d;
        public static final int sheets=0x7f08000e;
        public static final int sheets_contextual=0x7f08000f;
        public static final int sort_columns=0x7f080010;
        public static final int sort_contextual=0x7f080011;
    }

    /**
     * String entries carry the prefix 0x7f07. The lowest is lang at 0x7f070000 and the highest
     * pref_font_adjustment_factor_summary at 0x7f070192. As in id, lines follow the names and the
     * values jump around, so finding an unused number means checking every value in the block, not
     * the last line.
     */
    public static final class string {
        public static final int about=0x7f070004;
        public static final int app_name=0x7f070001;
        public static final int app_name_shortcut=0x7f070002;
        public static final int at_least_one_cell_is_locked=0x7f0700ad;
        public static final int at_least_one_row_filtered=0x7f0700ae;
        public static final int at_least_one_row_filtered_operation_cancelled=0x7f0700af;
        public static final int attention=0x7f070003;
        public static final int auto_complete_ends=0x7f070075;
        public static final int barcode_to_clipboard=0x7f070096;
        public static final int btn_apply_all=0x7f07003d;
        public static final int btn_apply_none=0x7f07003f;
        public static final int btn_apply_selected=0x7f07003e;
        public static final int btn_range_selection=0x7f07008d;
        public static final int cancel=0x7f070085;
        public static final int cell_is_locked=0x7f0700ac;
        public static final int chart_first_release=0x7f07006b;
        public static final int chart_title_bar_chart=0x7f07006e;
        public static final int chart_title_line_chart=0x7f07006d;
        public static final int chart_title_pie_chart=0x7f07006c;
        public static final int clipboard_cell_formula_copied=0x7f0700ba;
        public static final int clipboard_cell_formula_copied_source_missing=0x7f0700bc;
        public static final int clipboard_cell_style_copied=0x7f0700b9;
        public static final int clipboard_cell_style_copied_source_missing=0x7f0700bb;
        public static final int clipboard_selection_copied=0x7f0700b6;
        public static final int clipboard_selection_copied_cols=0x7f0700b8;
        public static final int clipboard_selection_copied_rows=0x7f0700b7;
        public static final int close=0x7f070086;
        public static final int confirm_clear_selected_sheets=0x7f07000a;
        public static final int confirm_clear_sheet=0x7f070009;
        public static final int confirm_clear_unlocked_cells=0x7f07006a;
        public static final int convert_using_google_docs=0x7f070100;
        public static final int convert_using_google_docs_explain=0x7f0700ff;
        public static final int delete_file_confirm=0x7f0700d2;
        public static final int delete_selection_confirm_msg=0x7f0700b3;
        public static final int delete_selection_confirm_msg_columns=0x7f0700b5;
        public static final int delete_selection_confirm_msg_rows=0x7f0700b4;
        public static final int demo_file_1=0x7f0700a6;
        public static final int demo_file_2=0x7f0700a7;
        public static final int demo_files_explain=0x7f0700a5;
        public static final int error=0x7f0700c1;
        public static final int error_bad_file=0x7f0700c7;
        public static final int error_bad_macro_file=0x7f070015;
        public static final int error_convert=0x7f070107;
        public static final int error_email_empty=0x7f070103;
        public static final int error_graph_empty_cell_ref=0x7f070078;
        public static final int error_graph_empty_cell_ref_end=0x7f07007d;
        public static final int error_graph_invalid_cell_not_numeric=0x7f07007e;
        public static final int error_graph_invalid_cell_ref=0x7f070077;
        public static final int error_graph_invalid_cell_refs_cols=0x7f07007c;
        public static final int error_graph_invalid_cell_refs_rows=0x7f07007b;
        public static final int error_graph_invalid_cell_refs_start_col=0x7f07007a;
        public static final int error_graph_invalid_cell_refs_start_row=0x7f070079;
        public static final int error_graph_invalid_nb_series=0x7f07007f;
        public static final int error_invalid_column=0x7f070030;
        public static final int error_invalid_filter=0x7f070031;
        public static final int error_login=0x7f070105;
        public static final int error_memory=0x7f0700c6;
        public static final int error_msg=0x7f0700c9;
        public static final int error_msg_parsing=0x7f0700c2;
        public static final int error_must_detatch_first=0x7f0700e8;
        public static final int error_no_selected_cell=0x7f0700be;
        public static final int error_no_selected_range=0x7f0700bf;
        public static final int error_occured=0x7f0700db;
        public static final int error_pwd_empty=0x7f070104;
        public static final int error_upload=0x7f070106;
        public static final int error_xlsx_file=0x7f0700c8;
        public static final int errors_file_creation_error=0x7f0700cb;
        public static final int errors_invalid_default_folder=0x7f0700cc;
        public static final int errors_invalid_macro_default_folder=0x7f070013;
        public static final int errors_no_write_permission=0x7f0700ca;
        public static final int errors_report=0x7f0700c5;
        public static final int errors_report_title=0x7f0700c4;
        public static final int exception_details=0x7f0700e0;
        public static final int external_storage_not_found=0x7f0700e7;
        public static final int feature_mode_not_available=0x7f0700eb;
        public static final int feature_mode_not_available_toast=0x7f0700ea;
        public static final int file_already_exists=0x7f0700f2;
        public static final int file_save_error=0x7f0700f1;
        public static final int file_save_ok=0x7f0700f3;
        public static final int filter_details=0x7f070042;
        public static final int filter_feature_not_implemented_yet=0x7f07003c;
        public static final int filter_nothing_defined=0x7f070020;
        public static final int filter_title=0x7f070041;
        /**
         * forward_to_publisher here is 0x7f07008a, directly after success at 0x0089. The id of the
         * same name is 0x7f090085, just before see_faq (0x0087) and try_google_convert (0x0086)
         * among the ids, while the string forms of those two sit at 0x00da and 0x0101.
         */
        public static final int forward_to_publisher=0x7f07008a;
        public static final int free_limited=0x7f0700e3;
        public static final int free_limited_rows=0x7f0700e4;
        public static final int function_to_clipboard=0x7f070094;
        public static final int get_full_version=0x7f0700e5;
        public static final int importCSV=0x7f070081;
        public static final int import_csv_limited=0x7f0700b2;
        public static final int info=0x7f07010a;
        public static final int info_cells_unmerged=0x7f0700c0;
        public static final int install_utility=0x7f0700e9;
        public static final int instruction_end_position=0x7f070073;
        public static final int instruction_labels_from_row_or_col=0x7f07006f;
        public static final int instruction_labels_start_position=0x7f070072;
        public static final int instruction_values_start_position=0x7f070074;
        /**
         * Holds the lowest string value, 0x0000. app_name, app_name_shortcut, attention and about
         * follow at 0x0001 to 0x0004, ahead of every other string by value though spread across
         * the alphabetical list.
         */
        public static final int lang=0x7f070000;
        public static final int leave_feedbacks_dialog_box_title=0x7f0700ed;
        public static final int leave_feedbacks_subject=0x7f0700ec;
        public static final int login_connect=0x7f0700fd;
        public static final int login_description=0x7f070102;
        public static final int login_email=0x7f0700fb;
        public static final int login_pwd=0x7f0700fc;
        public static final int macro_code_to_clipboard=0x7f070095;
        public static final int macro_editor=0x7f070016;
        public static final int macro_preview=0x7f070017;
        public static final int market_not_available=0x7f0700e6;
        public static final int mnu_about=0x7f07004d;
        public static final int mnu_add=0x7f070021;
        public static final int mnu_check_all=0x7f07002c;
        public static final int mnu_clear_unlocked_cells=0x7f070061;
        public static final int mnu_convert_to_pdf=0x7f07005f;
        public static final int mnu_delete=0x7f070067;
        public static final int mnu_edit_this_item=0x7f070027;
        public static final int mnu_fast_open=0x7f070064;
        public static final int mnu_feedbacks=0x7f070050;
        public static final int mnu_file_mgn=0x7f070062;
        public static final int mnu_filter=0x7f07002a;
        public static final int mnu_filter_txt_hlp=0x7f070040;
        public static final int mnu_filters=0x7f07002b;
        public static final int mnu_formula_errors=0x7f070053;
        public static final int mnu_freeze=0x7f070069;
        public static final int mnu_help=0x7f070052;
        public static final int mnu_load=0x7f070025;
        public static final int mnu_macro_create=0x7f07001b;
        public static final int mnu_macro_edit=0x7f07001c;
        public static final int mnu_macro_file_mgn=0x7f070018;
        public static final int mnu_macro_preview=0x7f070019;
        public static final int mnu_macro_run=0x7f07001a;
        public static final int mnu_move_down=0x7f070029;
        public static final int mnu_move_up=0x7f070028;
        public static final int mnu_new_wkb=0x7f07005b;
        public static final int mnu_old_open=0x7f070065;
        public static final int mnu_online_help=0x7f07005d;
        public static final int mnu_open=0x7f070063;
        public static final int mnu_preferences=0x7f07005a;
        public static final int mnu_quit=0x7f07004e;
        public static final int mnu_quit_help=0x7f07005c;
        public static final int mnu_rate_this_app=0x7f070051;
        public static final int mnu_redraw_worksheet=0x7f070060;
        public static final int mnu_refresh=0x7f070068;
        public static final int mnu_remove_all=0x7f070023;
        public static final int mnu_remove_selected=0x7f070022;
        public static final int mnu_remove_this_item=0x7f070026;
        public static final int mnu_rename=0x7f070066;
        public static final int mnu_revert_to_old_viewer=0x7f070055;
        public static final int mnu_save=0x7f070054;
        public static final int mnu_save_a_copy=0x7f070056;
        public static final int mnu_save_as=0x7f070024;
        public static final int mnu_send_sheet=0x7f070059;
        public static final int mnu_send_wkb_to=0x7f070057;
        public static final int mnu_set_def_folder=0x7f07005e;
        public static final int mnu_share=0x7f070058;
        public static final int mnu_sheet_copy=0x7f070008;
        public static final int mnu_sheet_remove=0x7f070007;
        public static final int mnu_sheet_rename=0x7f070006;
        public static final int mnu_size_down=0x7f07001f;
        public static final int mnu_size_up=0x7f07001e;
        public static final int mnu_sort=0x7f07002f;
        public static final int mnu_sort_txt_hlp=0x7f070035;
        public static final int mnu_toggle_checked=0x7f07002e;
        public static final int mnu_txt_hlp=0x7f07000b;
        public static final int mnu_uncheck_all=0x7f07002d;
        public static final int mnu_word_wrap=0x7f07001d;
        public static final int mnu_worksheet=0x7f07004f;
        public static final int more_apps=0x7f0700ee;
        public static final int must_select_range_of_cells=0x7f0700a2;
        public static final int must_select_single_row_or_single_col=0x7f0700a1;
        public static final int must_switch_to_modern_viewer=0x7f070005;
        public static final int network_not_available=0x7f07010b;
        public static final int new_wkb_settings=0x7f07008b;
        public static final int no=0x7f070084;
        public static final int no_error_to_report=0x7f0700c3;
        public static final int not_implemented_yet=0x7f070090;
        public static final int nothing_selected=0x7f07000d;
        public static final int number_of_series=0x7f070076;
        public static final int ok=0x7f070087;
        public static final int open_converted=0x7f070109;
        public static final int pdf_reader_not_found=0x7f07010d;
        /**
         * Most pref_ strings come as a name plus a _summary one higher, like 0x011d and 0x011e
         * here. The pattern is not universal, though. pref_fast_open_mode_summary (0x011a) has no
         * base entry, and pref_csv, pref_optimization_category and the two pref_sort_ options at
         * 0x0033 and 0x0034 have no summary.
         */
        public static final int pref_auto_complete=0x7f07011d;
        public static final int pref_auto_complete_summary=0x7f07011e;
        public static final int pref_auto_detect_numbers=0x7f07011f;
        public static final int pref_auto_detect_numbers_summary=0x7f070120;
        public static final int pref_background_color=0x7f070154;
        public static final int pref_background_color_summary=0x7f070155;
        /**
         * By value the border strings go left, right, top, bottom, each followed by its summary.
         * Colours take 0x0156 to 0x015d and styles 0x015e to 0x0165. Alphabetical order puts
         * bottom first, so the lines below are not in value order.
         */
        public static final int pref_border_color_bottom=0x7f07015c;
        public static final int pref_border_color_left=0x7f070156;
        public static final int pref_border_color_right=0x7f070158;
        public static final int pref_border_color_summary_bottom=0x7f07015d;
        public static final int pref_border_color_summary_left=0x7f070157;
        public static final int pref_border_color_summary_right=0x7f070159;
        public static final int pref_border_color_summary_top=0x7f07015b;
        public static final int pref_border_color_top=0x7f07015a;
        public static final int pref_border_style_bottom=0x7f070164;
        public static final int pref_border_style_left=0x7f07015e;
        public static final int pref_border_style_right=0x7f070160;
        public static final int pref_border_style_summary_bottom=0x7f070165;
        public static final int pref_border_style_summary_left=0x7f07015f;
        public static final int pref_border_style_summary_right=0x7f070161;
        public static final int pref_border_style_summary_top=0x7f070163;
        public static final int pref_border_style_top=0x7f070162;
        public static final int pref_category_both_releases=0x7f070116;
        public static final int pref_category_both_releases_summary=0x7f070117;
        public static final int pref_category_light_only=0x7f070118;
        public static final int pref_category_light_only_summary=0x7f070119;
        public static final int pref_category_pro_only=0x7f070114;
        public static final int pref_category_pro_only_summary=0x7f070115;
        public static final int pref_cell_borders=0x7f070130;
        public static final int pref_cell_borders_summary=0x7f070131;
        public static final int pref_cell_range_only=0x7f070166;
        public static final int pref_cell_range_only_summary=0x7f070167;
        public static final int pref_cell_references=0x7f070132;
        public static final int pref_cell_references_summary=0x7f070133;
        public static final int pref_csv=0x7f070172;
        public static final int pref_default_column_width=0x7f07013c;
        public static final int pref_default_column_width_summary=0x7f07013d;
        public static final int pref_default_workbooks_folder=0x7f07012d;
        public static final int pref_default_workbooks_folder_summary=0x7f07012e;
        public static final int pref_edit_mode_allow_select_locked_cells=0x7f07018f;
        public static final int pref_edit_mode_allow_select_locked_cells_summary=0x7f070190;
        public static final int pref_edit_mode_auto_scroll_on_next=0x7f070183;
        public static final int pref_edit_mode_auto_scroll_on_next_summary=0x7f070184;
        public static final int pref_edit_mode_auto_select_all=0x7f070179;
        public static final int pref_edit_mode_auto_select_all_summary=0x7f07017a;
        public static final int pref_edit_mode_default_data_type=0x7f07018d;
        public static final int pref_edit_mode_default_data_type_summary=0x7f07018e;
        public static final int pref_edit_mode_hide_data_type_buttons_bar=0x7f07017d;
        public static final int pref_edit_mode_hide_data_type_buttons_bar_summary=0x7f07017e;
        public static final int pref_edit_mode_hide_excel_functions=0x7f070181;
        public static final int pref_edit_mode_hide_excel_functions_summary=0x7f070182;
        public static final int pref_edit_mode_hide_features_buttons_bar=0x7f07017f;
        public static final int pref_edit_mode_hide_features_buttons_bar_summary=0x7f070180;
        public static final int pref_edit_mode_hide_filters_button=0x7f070185;
        public static final int pref_edit_mode_hide_filters_button_summary=0x7f070186;
        public static final int pref_edit_mode_hide_grid_button=0x7f070189;
        public static final int pref_edit_mode_hide_grid_button_summary=0x7f07018a;
        public static final int pref_edit_mode_hide_sort_button=0x7f070187;
        public static final int pref_edit_mode_hide_sort_button_summary=0x7f070188;
        public static final int pref_edit_mode_open_soft_keyboard=0x7f07017b;
        public static final int pref_edit_mode_open_soft_keyboard_summary=0x7f07017c;
        public static final int pref_edit_mode_single_tap=0x7f07018b;
        public static final int pref_edit_mode_single_tap_summary=0x7f07018c;
        public static final int pref_encoding=0x7f070173;
        public static final int pref_encoding_summary=0x7f070174;
        public static final int pref_enter_key_will_do=0x7f070136;
        public static final int pref_enter_key_will_do_summary=0x7f070137;
        public static final int pref_export_zoom=0x7f070168;
        public static final int pref_export_zoom_summary=0x7f070169;
        public static final int pref_fast_open_mode_header=0x7f070127;
        public static final int pref_fast_open_mode_header_summary=0x7f070128;
        public static final int pref_fast_open_mode_nb_rows=0x7f07011b;
        public static final int pref_fast_open_mode_nb_rows_summary=0x7f07011c;
        public static final int pref_fast_open_mode_summary=0x7f07011a;
        public static final int pref_filter_case_sensitive=0x7f07004b;
        public static final int pref_filter_case_sensitive_summary=0x7f07004c;
        public static final int pref_filter_column_name=0x7f070045;
        public static final int pref_filter_column_name_summary=0x7f070046;
        public static final int pref_filter_criterion=0x7f070047;
        public static final int pref_filter_criterion_summary=0x7f070048;
        public static final int pref_filter_criterion_value=0x7f070049;
        public static final int pref_filter_criterion_value_summary=0x7f07004a;
        public static final int pref_filter_or_and=0x7f070043;
        public static final int pref_filter_or_and_summary=0x7f070044;
        /**
         * The name and summary here, 0x0191 and 0x0192, hold the two highest string values. A new
         * string needs a low half not already used, and any value above 0x0192 is certainly free
         * within this group.
         */
        public static final int pref_font_adjustment_factor=0x7f070191;
        public static final int pref_font_adjustment_factor_summary=0x7f070192;
        public static final int pref_font_bold=0x7f07014e;
        public static final int pref_font_bold_summary=0x7f07014f;
        public static final int pref_font_italic=0x7f070150;
        public static final int pref_font_italic_summary=0x7f070151;
        public static final int pref_font_name=0x7f07014a;
        public static final int pref_font_name_summary=0x7f07014b;
        public static final int pref_font_size=0x7f07014c;
        public static final int pref_font_size_summary=0x7f07014d;
        public static final int pref_foreground_color=0x7f070152;
        public static final int pref_foreground_color_summary=0x7f070153;
        public static final int pref_haptic_feedback=0x7f070129;
        public static final int pref_haptic_feedback_summary=0x7f07012a;
        public static final int pref_initial_scale=0x7f070138;
        public static final int pref_initial_scale_summary=0x7f070139;
        public static final int pref_is_header_column=0x7f070140;
        public static final int pref_is_header_column_summary=0x7f070141;
        public static final int pref_is_header_row=0x7f07013e;
        public static final int pref_is_header_row_summary=0x7f07013f;
        public static final int pref_nav=0x7f070121;
        public static final int pref_nav_summary=0x7f070122;
        public static final int pref_new_wkb=0x7f07013a;
        public static final int pref_new_wkb_summary=0x7f07013b;
        public static final int pref_number_of_columns=0x7f070146;
        public static final int pref_number_of_columns_summary=0x7f070147;
        public static final int pref_number_of_rows=0x7f070148;
        public static final int pref_number_of_rows_summary=0x7f070149;
        public static final int pref_old_viewer=0x7f070125;
        public static final int pref_old_viewer_summary=0x7f070126;
        public static final int pref_optimization_category=0x7f07012f;
        public static final int pref_pdf_fitw=0x7f07016c;
        public static final int pref_pdf_fitw_summary=0x7f07016d;
        public static final int pref_pdf_fzr=0x7f07016e;
        public static final int pref_pdf_fzr_summary=0x7f07016f;
        public static final int pref_pdf_gid=0x7f070170;
        public static final int pref_pdf_gid_summary=0x7f070171;
        public static final int pref_pdf_paper_type=0x7f07016a;
        public static final int pref_pdf_paper_type_summary=0x7f07016b;
        public static final int pref_quote_char=0x7f070177;
        public static final int pref_quote_char_summary=0x7f070178;
        public static final int pref_remove_empty_rows_cols=0x7f070134;
        public static final int pref_remove_empty_rows_cols_summary=0x7f070135;
        public static final int pref_separators=0x7f070175;
        public static final int pref_separators_summary=0x7f070176;
        public static final int pref_show_tooltip=0x7f07012b;
        public static final int pref_show_tooltip_summary=0x7f07012c;
        public static final int pref_sort_cell_range_only=0x7f070034;
        public static final int pref_sort_column_name=0x7f070038;
        public static final int pref_sort_column_name_summary=0x7f070039;
        public static final int pref_sort_direction=0x7f07003a;
        public static final int pref_sort_direction_summary=0x7f07003b;
        public static final int pref_sort_first_row_is_header=0x7f070033;
        public static final int pref_title=0x7f070142;
        public static final int pref_title_summary=0x7f070143;
        public static final int pref_title_worksheet=0x7f070123;
        public static final int pref_title_worksheet_summary=0x7f070124;
        public static final int pref_worksheet_name=0x7f070144;
        public static final int pref_worksheet_name_summary=0x7f070145;
        public static final int proceed=0x7f0700fe;
        public static final int radio_col=0x7f070071;
        public static final int radio_row=0x7f070070;
        public static final int range_selection_help_text=0x7f07008e;
        public static final int remaining_free_trials=0x7f07010c;
        public static final int rename=0x7f0700d0;
        public static final int rename_instructions=0x7f0700d1;
        public static final int save_as_instructions=0x7f0700f0;
        public static final int save_as_title=0x7f0700ef;
        public static final int save_before_quit=0x7f0700f4;
        public static final int save_before_quit_discard=0x7f0700f6;
        public static final int save_before_quit_save=0x7f0700f5;
        public static final int scan_app_install=0x7f0700b1;
        public static final int scan_not_found_title=0x7f0700b0;
        public static final int see_faq=0x7f0700da;
        public static final int select_a_file=0x7f070091;
        public static final int select_column_width=0x7f0700a8;
        public static final int select_date_format=0x7f0700d4;
        public static final int select_file_to_delete=0x7f0700cf;
        public static final int select_file_to_rename=0x7f0700ce;
        public static final int select_freeze_options=0x7f0700bd;
        public static final int select_nb_cols=0x7f070098;
        public static final int select_nb_rows=0x7f070097;
        public static final int select_number_format=0x7f0700d5;
        public static final int select_only_one_cell_for_smart_formula_copy=0x7f07009f;
        public static final int select_only_one_cell_for_style_copy=0x7f07009e;
        public static final int select_only_top_left_cell=0x7f07009d;
        public static final int select_row_height=0x7f0700a9;
        public static final int selected_cell_is_not_a_formula=0x7f0700a0;
        public static final int selected_range=0x7f07008f;
        public static final int set_current_as_default_folder=0x7f0700cd;
        public static final int set_current_as_default_macro_folder=0x7f070014;
        public static final int set_shortcut_file=0x7f070092;
        public static final int set_shortcut_name=0x7f070093;
        public static final int sheet_invalid_caracter=0x7f070010;
        public static final int sheet_name_empty=0x7f070012;
        public static final int sheet_name_exists=0x7f070011;
        public static final int sheet_new_name=0x7f07000e;
        public static final int sheet_rename_instructions=0x7f07000f;
        public static final int sheets_nothing_defined=0x7f07000c;
        public static final int sort_column_details=0x7f070037;
        public static final int sort_column_title=0x7f070036;
        public static final int sort_nothing_defined=0x7f070032;
        /**
         * step_1 to step_6 are consecutive at 0x010e to 0x0113, so each is 0x7f07010d plus its
         * digit: step_4 is 0x7f07010d + 4 = 0x7f070111. The step_parsing_styles,
         * step_parsing_rows, step_drawing and step_interrupted strings are a separate run at
         * 0x00dc to 0x00df.
         */
        public static final int step_1=0x7f07010e;
        public static final int step_2=0x7f07010f;
        public static final int step_3=0x7f070110;
        public static final int step_4=0x7f070111;
        public static final int step_5=0x7f070112;
        public static final int step_6=0x7f070113;
        public static final int step_drawing=0x7f0700de;
        public static final int step_interrupted=0x7f0700df;
        public static final int step_parsing_rows=0x7f0700dd;
        public static final int step_parsing_styles=0x7f0700dc;
        public static final int success=0x7f070089;
        public static final int success_converted=0x7f070108;
        public static final int toggle_btn_type_date_time=0x7f0700f9;
        public static final int toggle_btn_type_formula=0x7f0700fa;
        public static final int toggle_btn_type_numeric=0x7f0700f8;
        public static final int toggle_btn_type_text=0x7f0700f7;
        public static final int try_google_convert=0x7f070101;
        public static final int type_of_copy=0x7f07009a;
        public static final int type_of_delete=0x7f070099;
        public static final int type_of_paste=0x7f07009b;
        public static final int type_of_special_insert=0x7f07009c;
        public static final int undo_confirm=0x7f0700a4;
        public static final int undo_title=0x7f0700a3;
        public static final int validation_date_format=0x7f0700d9;
        public static final int validation_date_invalid_char=0x7f0700d8;
        public static final int validation_edit_date_format=0x7f0700d3;
        public static final int validation_numeric_invalid_char=0x7f0700d6;
        public static final int validation_numeric_invalid_operators_count=0x7f0700d7;
        /**
         * wait is 0x0080, and importCSV, wait_actually_converting, yes, no, cancel and close
         * follow at 0x0081 to 0x0086. wait_new_wkb and the two wait_applying_transformations
         * strings sit elsewhere, at 0x008c and 0x00aa to 0x00ab.
         */
        public static final int wait=0x7f070080;
        public static final int wait_actually_converting=0x7f070082;
        public static final int wait_applying_transformations=0x7f0700aa;
        public static final int wait_applying_transformations_too_many_cells=0x7f0700ab;
        public static final int wait_new_wkb=0x7f07008c;
        public static final int warning=0x7f070088;
        public static final int worksheet_selection=0x7f0700e1;
        public static final int worksheet_selection_free=0x7f0700e2;
        /**
         * yes at 0x0083 begins the run yes, no, cancel, close, ok, warning, success, one value
         * apart up to 0x0089. That is why string.ok is 0x0087 here, and it bears no relation to
         * id.ok at 0x0006.
         */
        public static final int yes=0x7f070083;
    }

    /**
     * XML entries carry the prefix 0x7f04 with low halves 0x0000 to 0x000a, eleven names and
     * eleven consecutive values. Alphabetical and numeric order agree here, from preferences at
     * 0x0000 to preferences_sort at 0x000a.
     */
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int preferences_csv=0x7f040001;
        public static final int preferences_edit_borders=0x7f040002;
        public static final int preferences_edit_borders_styles=0x7f040003;
        public static final int preferences_edit_filter=0x7f040004;
        public static final int preferences_edit_font=0x7f040005;
        public static final int preferences_html_convertion=0x7f040006;
        public static final int preferences_new_wkb=0x7f040007;
        public static final int preferences_pdf=0x7f040008;
        public static final int preferences_pdf_google=0x7f040009;
        /**
         * Closes the last group at 0x000a. A further XML entry needs a low half outside 0x0000 to
         * 0x000a to stay distinct from the existing eleven, and its upper half must stay 0x7f04 to
         * keep the group readable from the value.
         */
        public static final int preferences_sort=0x7f04000a;
    }
}
