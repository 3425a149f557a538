/*
 * Groups integer resource identifiers by kind into nested holder classes, each with a private
 * constructor, so they act only as namespaces for static fields. Every value is a plain literal
 * assigned at class initialisation, with no lookups. The attribute identifiers reappear as
 * elements of the styleable arrays. Each styleable array is followed by int fields that count up
 * from zero and fit within its length. All fields are public static and not final, so any code can
 * reassign one, and every later reader sees the changed value.
 */
package app.resources;

/**
 * Container class for organizing application resources.
 */
public final class AppResources
{
  /**
   * Private, so no instance can exist and the class only scopes the nested holders.
   */
  private AppResources()
  {
  }

  /**
   * String IDs.
   */
  public static final class StringIds
  {
    /**
     * A through E form one consecutive run and F, G a second one further on, so treat each value
     * as opaque rather than computing one from another.
     */
    public static int stringIdA = 2131689755;
    public static int stringIdB = 2131689756;
    public static int stringIdC = 2131689757;
    public static int stringIdD = 2131689758;
    public static int stringIdE = 2131689759;
    public static int stringIdF = 2131689925;
    public static int stringIdG = 2131689926;

    private StringIds()
    {
    }
  }

  /**
   * Drawable IDs.
   */
  public static final class DrawableIds
  {
    /**
     * Declaration order does not follow value order: the two Upper fields, declared first, hold
     * the largest values in this group.
     */
    public static int drawableIdUpperA = 2131230951;
    public static int drawableIdUpperB = 2131230952;
    public static int drawableIdA = 2131230733;
    public static int drawableIdB = 2131230735;
    public static int drawableIdC = 2131230736;
    public static int drawableIdD = 2131230742;
    public static int drawableIdE = 2131230743;
    public static int drawableIdF = 2131230749;
    public static int drawableIdG = 2131230752;
    public static int drawableIdH = 2131230780;
    public static int drawableIdI = 2131230817;
    public static int drawableIdJ = 2131230822;
    public static int drawableIdK = 2131230823;
    public static int drawableIdL = 2131230827;
    public static int drawableIdM = 2131230828;
    public static int drawableIdN = 2131230844;
    public static int drawableIdO = 2131230845;
    public static int drawableIdP = 2131230863;
    public static int drawableIdQ = 2131230864;
    public static int drawableIdR = 2131230865;
    public static int drawableIdS = 2131230866;
    public static int drawableIdT = 2131230882;
    public static int drawableIdU = 2131230889;
    public static int drawableIdV = 2131230936;
    public static int drawableIdW = 2131230937;
    public static int drawableIdX = 2131230938;
    public static int drawableIdY = 2131230939;
    public static int drawableIdZ = 2131230940;

    private DrawableIds()
    {
    }
  }

  /**
   * Layout IDs.
   */
  public static final class LayoutIds
  {
    /**
     * These six values are consecutive, one apart from A to F.
     */
    public static int layoutIdA = 2131427383;
    public static int layoutIdB = 2131427384;
    public static int layoutIdC = 2131427385;
    public static int layoutIdD = 2131427386;
    public static int layoutIdE = 2131427387;
    public static int layoutIdF = 2131427388;

    private LayoutIds()
    {
    }
  }

  /**
   * Miscellaneous IDs.
   */
  public static final class MiscIds
  {
    public static int miscId = 2131296270;

    private MiscIds()
    {
    }
  }

  /**
   * String array IDs.
   */
  public static final class StringArrayIds
  {
    public static int stringArrayId = 2131624012;

    private StringArrayIds()
    {
    }
  }

  /**
   * Color IDs.
   */
  public static final class ColorIds
  {
    /**
     * A through G form one consecutive run and H through V a second, so the gap between G and H
     * rules out indexing the whole group by offset.
     */
    public static int colorIdA = 2131099728;
    public static int colorIdB = 2131099729;
    public static int colorIdC = 2131099730;
    public static int colorIdD = 2131099731;
    public static int colorIdE = 2131099732;
    public static int colorIdF = 2131099733;
    public static int colorIdG = 2131099734;
    public static int colorIdH = 2131099842;
    public static int colorIdI = 2131099843;
    public static int colorIdJ = 2131099844;
    public static int colorIdK = 2131099845;
    public static int colorIdL = 2131099846;
    public static int colorIdM = 2131099847;
    public static int colorIdN = 2131099848;
    public static int colorIdO = 2131099849;
    public static int colorIdP = 2131099850;
    public static int colorIdQ = 2131099851;
    public static int colorIdR = 2131099852;
    public static int colorIdS = 2131099853;
    public static int colorIdT = 2131099854;
    public static int colorIdU = 2131099855;
    public static int colorIdV = 2131099856;

    private ColorIds()
    {
    }
  }

  /**
   * Boolean IDs.
   */
  public static final class BoolIds
  {
    /**
     * Unlike the layout group, these values are not consecutive: B to C skips ten and C to D skips
     * two.
     */
    public static int boolIdA = 2131034221;
    public static int boolIdB = 2131034222;
    public static int boolIdC = 2131034232;
    public static int boolIdD = 2131034234;

    private BoolIds()
    {
    }
  }

  /**
   * Dimension IDs.
   */
  public static final class DimenIds
  {
    /**
     * All twelve values are consecutive, A being the lowest and L the highest.
     */
    public static int dimenIdA = 2131165329;
    public static int dimenIdB = 2131165330;
    public static int dimenIdC = 2131165331;
    public static int dimenIdD = 2131165332;
    public static int dimenIdE = 2131165333;
    public static int dimenIdF = 2131165334;
    public static int dimenIdG = 2131165335;
    public static int dimenIdH = 2131165336;
    public static int dimenIdI = 2131165337;
    public static int dimenIdJ = 2131165338;
    public static int dimenIdK = 2131165339;
    public static int dimenIdL = 2131165340;

    private DimenIds()
    {
    }
  }

  /**
   * Attribute IDs.
   */
  public static final class AttrIds
  {
    /**
     * attrIdA is the third element of styleableArrayA, C through H are the six elements of
     * styleableArrayE in the same order, and B, I, J, K, L are the last five of styleableArrayL;
     * changing one here without the matching array entry leaves the two out of step.
     */
    public static int attrIdA = 2130903083;
    public static int attrIdB = 2130903252;
    public static int attrIdC = 2130903254;
    public static int attrIdD = 2130903255;
    public static int attrIdE = 2130903256;
    public static int attrIdF = 2130903257;
    public static int attrIdG = 2130903258;
    public static int attrIdH = 2130903259;
    public static int attrIdI = 2130903260;
    public static int attrIdJ = 2130903261;
    public static int attrIdK = 2130903262;
    public static int attrIdL = 2130903507;

    private AttrIds()
    {
    }
  }

  /**
   * Styleable IDs.
   */
  public static final class StyleableIds
  {
    /**
     * Three elements; the 0 and 1 held by the next three fields are valid positions in it.
     */
    public static int[] styleableArrayA = {16843173, 16843551, 2130903083};
    public static int styleableUpperL = 1;
    public static int styleableUpperK = 0;
    public static int styleableB = 0;
    /**
     * Six elements, all attribute identifiers; F through K hold 0 to 5, one per position, e.g.
     * styleableH = 2 selects the value also held by attrIdE.
     */
    public static int[] styleableArrayE = {2130903254, 2130903255, 2130903256, 2130903257, 2130903258, 2130903259};
    public static int styleableC = 1;
    public static int styleableD = 2;
    public static int styleableF = 0;
    public static int styleableG = 1;
    public static int styleableH = 2;
    public static int styleableI = 3;
    public static int styleableJ = 4;
    public static int styleableK = 5;
    /**
     * Ten elements; M through V hold 0 to 9, one per position, so styleableV = 9 selects the last
     * element, the value also held by attrIdL.
     */
    public static int[] styleableArrayL = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903252, 2130903260, 2130903261, 2130903262, 2130903507};
    public static int styleableM = 0;
    public static int styleableN = 1;
    public static int styleableO = 2;
    public static int styleableP = 3;
    public static int styleableQ = 4;
    public static int styleableR = 5;
    public static int styleableS = 6;
    public static int styleableT = 7;
    public static int styleableU = 8;
    public static int styleableV = 9;
    /**
     * Twelve elements, none of them an attribute identifier from this class; X, Y, Z and UpperA to
     * UpperI hold 0 to 11 in declaration order, so UpperI = 11 is the last valid position.
     */
    public static int[] styleableArrayW = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int styleableX = 0;
    public static int styleableY = 1;
    public static int styleableZ = 2;
    public static int styleableUpperA = 3;
    public static int styleableUpperB = 4;
    public static int styleableUpperC = 5;
    public static int styleableUpperD = 6;
    public static int styleableUpperE = 7;
    public static int styleableUpperF = 8;
    public static int styleableUpperG = 9;
    public static int styleableUpperH = 10;
    public static int styleableUpperI = 11;
    /**
     * Two elements, the first equal to the first element of styleableArrayA; no index fields
     * follow it.
     */
    public static int[] styleableArrayJ = {16843173, 16844052};

    private StyleableIds()
    {
    }
  }


}
