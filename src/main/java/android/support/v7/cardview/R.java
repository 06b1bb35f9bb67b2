package android.support.v7.cardview;

public final class R
{
  public static final class color
  {
    public static final int cardview_dark_background = 2131624005;
    public static final int cardview_light_background = 2131624006;
    public static final int cardview_shadow_end_color = 2131624007;
    public static final int cardview_shadow_start_color = 2131624008;
  }
  
  public static final class dimen
  {
    public static final int cardview_compat_inset_shadow = 2131361896;
    public static final int cardview_default_elevation = 2131361897;
    public static final int cardview_default_radius = 2131361898;
  }
  
  public static final class style
  {
    public static final int Base_CardView = 2131427551;
    public static final int CardView = 2131427489;
    public static final int CardView_Dark = 2131427605;
    public static final int CardView_Light = 2131427606;
  }
  
  /**
   * The constants in this class are positions in the CardView array below. For example,
   * CardView_cardElevation = 4 reads the fifth entry. The indexes follow the array order, not the
   * name order, so cardUseCompatPadding is 6 and cardPreventCornerOverlap is 7.
   */
  public static final class styleable
  {
    public static final int CardView_android_minHeight = 1;
    public static final int CardView_android_minWidth = 0;
    public static final int CardView_cardBackgroundColor = 2;
    public static final int CardView_cardCornerRadius = 3;
    public static final int CardView_cardElevation = 4;
    public static final int CardView_cardMaxElevation = 5;
    public static final int CardView_cardPreventCornerOverlap = 7;
    public static final int CardView_cardUseCompatPadding = 6;
    public static final int CardView_contentPadding = 8;
    public static final int CardView_contentPaddingBottom = 12;
    public static final int CardView_contentPaddingLeft = 9;
    public static final int CardView_contentPaddingRight = 10;
    public static final int CardView_contentPaddingTop = 11;
    /**
     * The order of this array must match the index constants above, because a reordered entry
     * would be read under the wrong name.
     */
    public static final int[] CardView = { 16843071, 16843072, 2130772222, 2130772223, 2130772224, 2130772225, 2130772226, 2130772227, 2130772228, 2130772229, 2130772230, 2130772231, 2130772232 };
  }
}
