/*
 * Holds named integer identifiers as public static final int fields, so other code can refer to
 * views, tags and actions by name instead of by number. There are no methods and no changing
 * state: every field except nav_host_fragment_container is a compile-time constant, and that one
 * is set once by the static initializer when the class is initialized. Fields appear in ascending
 * name order, and their values ascend in that same order.
 */
package androidx.navigation.fragment;

public final class Ids {

  /**
   * Because this is a compile-time constant, the Java compiler copies the value into any class
   * that uses it, so changing it here has no effect on those classes until they are recompiled.
   */
  public static final int accessibility_action_clickable_span = 0x7f08000b;
  /**
   * The 32 custom action fields, from 0 to 31, are sorted as strings rather than as numbers, so
   * _10 comes straight after _1 and takes 0x7f08000e.
   */
  public static final int accessibility_custom_action_0 = 0x7f08000c;
  public static final int accessibility_custom_action_1 = 0x7f08000d;
  public static final int accessibility_custom_action_10 = 0x7f08000e;
  public static final int accessibility_custom_action_11 = 0x7f08000f;
  public static final int accessibility_custom_action_12 = 0x7f080010;
  public static final int accessibility_custom_action_13 = 0x7f080011;
  public static final int accessibility_custom_action_14 = 0x7f080012;
  public static final int accessibility_custom_action_15 = 0x7f080013;
  public static final int accessibility_custom_action_16 = 0x7f080014;
  public static final int accessibility_custom_action_17 = 0x7f080015;
  public static final int accessibility_custom_action_18 = 0x7f080016;
  public static final int accessibility_custom_action_19 = 0x7f080017;
  /**
   * The numeric suffix is not an offset from _0: _2 is 0x7f080018, which is 12 above _0 at
   * 0x7f08000c, because eleven two-digit names sort before it.
   */
  public static final int accessibility_custom_action_2 = 0x7f080018;
  public static final int accessibility_custom_action_20 = 0x7f080019;
  public static final int accessibility_custom_action_21 = 0x7f08001a;
  public static final int accessibility_custom_action_22 = 0x7f08001b;
  public static final int accessibility_custom_action_23 = 0x7f08001c;
  public static final int accessibility_custom_action_24 = 0x7f08001d;
  public static final int accessibility_custom_action_25 = 0x7f08001e;
  public static final int accessibility_custom_action_26 = 0x7f08001f;
  public static final int accessibility_custom_action_27 = 0x7f080020;
  public static final int accessibility_custom_action_28 = 0x7f080021;
  public static final int accessibility_custom_action_29 = 0x7f080022;
  public static final int accessibility_custom_action_3 = 0x7f080023;
  public static final int accessibility_custom_action_30 = 0x7f080024;
  public static final int accessibility_custom_action_31 = 0x7f080025;
  public static final int accessibility_custom_action_4 = 0x7f080026;
  public static final int accessibility_custom_action_5 = 0x7f080027;
  public static final int accessibility_custom_action_6 = 0x7f080028;
  public static final int accessibility_custom_action_7 = 0x7f080029;
  public static final int accessibility_custom_action_8 = 0x7f08002a;
  public static final int accessibility_custom_action_9 = 0x7f08002b;
  public static final int action_container = 0x7f080034;
  public static final int action_divider = 0x7f080036;
  public static final int action_image = 0x7f080037;
  public static final int action_text = 0x7f08003d;
  public static final int actions = 0x7f08003e;
  public static final int async = 0x7f080047;
  public static final int blocking = 0x7f08004b;
  public static final int chronometer = 0x7f080062;
  public static final int dialog_button = 0x7f08007a;
  public static final int forever = 0x7f080090;
  public static final int fragment_container_view_tag = 0x7f080091;
  public static final int icon = 0x7f08009b;
  public static final int icon_group = 0x7f08009c;
  public static final int info = 0x7f0800a5;
  public static final int italic = 0x7f0800a7;
  public static final int line1 = 0x7f0800b2;
  public static final int line3 = 0x7f0800b3;
  public static final int nav_controller_view_tag = 0x7f0800d6;
  /**
   * Declared without an initializer, so this is not a constant expression: other classes read it
   * at run time, and it cannot serve as a switch case label. The static block must assign it
   * exactly once.
   */
  public static final int nav_host_fragment_container;
  public static final int normal = 0x7f0800dc;
  public static final int notification_background = 0x7f0800dd;
  public static final int notification_main_column = 0x7f0800de;
  public static final int notification_main_column_container = 0x7f0800df;
  public static final int right_icon = 0x7f0800f3;
  public static final int right_side = 0x7f0800f4;
  /**
   * The eight tag_ fields take the consecutive values 0x7f080136 through 0x7f08013d.
   */
  public static final int tag_accessibility_actions = 0x7f080136;
  public static final int tag_accessibility_clickable_spans = 0x7f080137;
  public static final int tag_accessibility_heading = 0x7f080138;
  public static final int tag_accessibility_pane_title = 0x7f080139;
  public static final int tag_screen_reader_focusable = 0x7f08013a;
  public static final int tag_transition_group = 0x7f08013b;
  public static final int tag_unhandled_key_event_manager = 0x7f08013c;
  public static final int tag_unhandled_key_listeners = 0x7f08013d;
  public static final int text = 0x7f080140;
  public static final int text2 = 0x7f080141;
  public static final int time = 0x7f08014b;
  public static final int title = 0x7f08014c;
  /**
   * This is the last field in name order and has the highest value in the class.
   */
  public static final int visible_removing_fragment_view_tag = 0x7f080168;

  static {
    // 0x7f0800d7 is one above nav_controller_view_tag and below normal, which keeps the ascending
    // order of the declarations.
    nav_host_fragment_container = 0x7f0800d7;
  }
}
