/*
 * Holds fixed integer values in public static fields, grouped by kind into nested holder classes
 * that other code reads by qualified name, such as ResourceIds.Layout.layout_a. No methods run
 * here. The only work is each nested class's static initialization, which the JVM performs the
 * first time that nested class is used, separately from the outer class and from its siblings.
 * Every holder except Styleable keeps its values in its own numeric range, and these ranges rise
 * in declaration order from Attr to Strings without overlapping. Styleable holds small ints and
 * int arrays whose larger entries repeat Layout values as literals, so editing a Layout
 * initializer leaves those array entries unchanged.
 */
package app.resources3;

/**
 * Serves only as a namespace. It declares no fields or methods of its own, only nested classes, so
 * initializing it initializes none of them. Because the class is final and its one constructor is
 * private, other classes can neither subclass it nor create an instance. Checked range by range,
 * the lowest value in each holder is above the highest value in the holder declared before it,
 * from Attr at 2130771968 up to Strings ending at 2131689973. A value's size therefore shows which
 * holder it came from, except in Styleable.
 */
public final class ResourceIds {
  /**
   * Replaces the implicit public constructor so no instance can be made from outside, and nothing
   * in this file calls it. Each nested holder below repeats this private-constructor pattern for
   * the same reason, so those copies carry no comment of their own.
   */
  private ResourceIds() {}
  /**
   * Sixteen fields whose values run one apart, from attr_a = 2130771968 to attr_p = 2130771983, so
   * the letter order and the value order agree. For example, attr_e is the fifth letter:
   * 2130771968 + 4 = 2130771972. Each value here is used by exactly one field.
   */
  public static final class Attr {
    private Attr() {}
    /**
     * The fields are public static but not final, so none of them is a compile-time constant. As a
     * result, they cannot appear as switch case labels, and the compiler does not copy their
     * values into calling classes. Every read fetches the field's current value. If any code
     * assigns a new value, every later read, wherever it happens, sees the new one. The same holds
     * for every field in every holder class in this file.
     */
    public static int attr_a = 2130771968;
    public static int attr_b = 2130771969;
    public static int attr_c = 2130771970;
    public static int attr_d = 2130771971;
    public static int attr_e = 2130771972;
    public static int attr_f = 2130771973;
    public static int attr_g = 2130771974;
    public static int attr_h = 2130771975;
    public static int attr_i = 2130771976;
    public static int attr_j = 2130771977;
    public static int attr_k = 2130771978;
    public static int attr_l = 2130771979;
    public static int attr_m = 2130771980;
    public static int attr_n = 2130771981;
    public static int attr_o = 2130771982;
    /**
     * attr_p closes the run. No field in this class holds 2130771984 or any higher value, and no
     * gap exists between attr_a and attr_p.
     */
    public static int attr_p = 2130771983;
  }
  
  /**
   * Ten fields run one apart, from drawable_a = 2130837504 to drawable_j = 2130837513, again
   * matching letter order. For example, drawable_h is the eighth letter: 2130837504 + 7 =
   * 2130837511. Every Drawable value is above the highest Attr value (2130771983) and below the
   * lowest Layout value (2130903044).
   */
  public static final class Drawable {
    private Drawable() {}
    public static int drawable_a = 2130837504;
    public static int drawable_b = 2130837505;
    public static int drawable_c = 2130837506;
    public static int drawable_d = 2130837507;
    public static int drawable_e = 2130837508;
    public static int drawable_f = 2130837509;
    public static int drawable_g = 2130837510;
    public static int drawable_h = 2130837511;
    public static int drawable_i = 2130837512;
    public static int drawable_j = 2130837513;
  }
  
  /**
   * Holds 477 fields whose values fill 2130903044 to 2130903520 with no gap, each value used
   * exactly once. A value equals 2130903044 + 52 * g + p. Here g is 0 for a bare letter and the
   * suffix digit plus one otherwise, and p is the letter's place in a–z then A–Z (a = 0, z = 25, A
   * = 26, Z = 51). For layout_c3: g = 4, p = 2, giving 2130903044 + 208 + 2 = 2130903254. For
   * layout_C3: p = 28, giving 2130903280. Both match their declarations.
   */
  public static final class Layout {
    private Layout() {}
    /**
     * Uppercase names come first in the source, but their values are higher than those of the bare
     * lowercase names. Within each suffix group, the lowercase block a–z takes the first 26 slots
     * and the uppercase block A–Z the next 26. So layout_A has p = 26 and g = 0: 2130903044 + 26 =
     * 2130903070. The source order is therefore not the value order, and a value has to be worked
     * out by the formula or looked up, not counted from its position in the file.
     */
    public static int layout_A = 2130903070;
    public static int layout_A0 = 2130903122;
    public static int layout_A1 = 2130903174;
    public static int layout_A2 = 2130903226;
    public static int layout_A3 = 2130903278;
    public static int layout_A4 = 2130903330;
    public static int layout_A5 = 2130903382;
    public static int layout_A6 = 2130903434;
    /**
     * layout_A7 shows the largest uppercase suffix group. For suffix 7, g = 8, so 2130903044 + 52
     * * 8 + 26 = 2130903486. Uppercase names stop at suffix 7. The only names with suffix 8 are
     * lowercase ones, listed further down.
     */
    public static int layout_A7 = 2130903486;
    public static int layout_B = 2130903071;
    public static int layout_B0 = 2130903123;
    public static int layout_B1 = 2130903175;
    public static int layout_B2 = 2130903227;
    public static int layout_B3 = 2130903279;
    public static int layout_B4 = 2130903331;
    public static int layout_B5 = 2130903383;
    public static int layout_B6 = 2130903435;
    public static int layout_B7 = 2130903487;
    public static int layout_C = 2130903072;
    public static int layout_C0 = 2130903124;
    public static int layout_C1 = 2130903176;
    public static int layout_C2 = 2130903228;
    public static int layout_C3 = 2130903280;
    public static int layout_C4 = 2130903332;
    public static int layout_C5 = 2130903384;
    public static int layout_C6 = 2130903436;
    public static int layout_C7 = 2130903488;
    public static int layout_D = 2130903073;
    public static int layout_D0 = 2130903125;
    public static int layout_D1 = 2130903177;
    public static int layout_D2 = 2130903229;
    public static int layout_D3 = 2130903281;
    public static int layout_D4 = 2130903333;
    public static int layout_D5 = 2130903385;
    public static int layout_D6 = 2130903437;
    public static int layout_D7 = 2130903489;
    public static int layout_E = 2130903074;
    public static int layout_E0 = 2130903126;
    public static int layout_E1 = 2130903178;
    public static int layout_E2 = 2130903230;
    public static int layout_E3 = 2130903282;
    public static int layout_E4 = 2130903334;
    public static int layout_E5 = 2130903386;
    public static int layout_E6 = 2130903438;
    public static int layout_E7 = 2130903490;
    public static int layout_F = 2130903075;
    public static int layout_F0 = 2130903127;
    public static int layout_F1 = 2130903179;
    public static int layout_F2 = 2130903231;
    public static int layout_F3 = 2130903283;
    public static int layout_F4 = 2130903335;
    public static int layout_F5 = 2130903387;
    public static int layout_F6 = 2130903439;
    public static int layout_F7 = 2130903491;
    public static int layout_G = 2130903076;
    public static int layout_G0 = 2130903128;
    public static int layout_G1 = 2130903180;
    public static int layout_G2 = 2130903232;
    public static int layout_G3 = 2130903284;
    public static int layout_G4 = 2130903336;
    public static int layout_G5 = 2130903388;
    public static int layout_G6 = 2130903440;
    public static int layout_G7 = 2130903492;
    public static int layout_H = 2130903077;
    public static int layout_H0 = 2130903129;
    public static int layout_H1 = 2130903181;
    public static int layout_H2 = 2130903233;
    public static int layout_H3 = 2130903285;
    public static int layout_H4 = 2130903337;
    public static int layout_H5 = 2130903389;
    public static int layout_H6 = 2130903441;
    public static int layout_H7 = 2130903493;
    public static int layout_I = 2130903078;
    public static int layout_I0 = 2130903130;
    public static int layout_I1 = 2130903182;
    public static int layout_I2 = 2130903234;
    public static int layout_I3 = 2130903286;
    public static int layout_I4 = 2130903338;
    public static int layout_I5 = 2130903390;
    public static int layout_I6 = 2130903442;
    public static int layout_I7 = 2130903494;
    public static int layout_J = 2130903079;
    public static int layout_J0 = 2130903131;
    public static int layout_J1 = 2130903183;
    public static int layout_J2 = 2130903235;
    public static int layout_J3 = 2130903287;
    public static int layout_J4 = 2130903339;
    public static int layout_J5 = 2130903391;
    public static int layout_J6 = 2130903443;
    public static int layout_J7 = 2130903495;
    public static int layout_K = 2130903080;
    public static int layout_K0 = 2130903132;
    public static int layout_K1 = 2130903184;
    public static int layout_K2 = 2130903236;
    public static int layout_K3 = 2130903288;
    public static int layout_K4 = 2130903340;
    public static int layout_K5 = 2130903392;
    public static int layout_K6 = 2130903444;
    public static int layout_K7 = 2130903496;
    public static int layout_L = 2130903081;
    public static int layout_L0 = 2130903133;
    public static int layout_L1 = 2130903185;
    public static int layout_L2 = 2130903237;
    public static int layout_L3 = 2130903289;
    public static int layout_L4 = 2130903341;
    public static int layout_L5 = 2130903393;
    public static int layout_L6 = 2130903445;
    public static int layout_L7 = 2130903497;
    public static int layout_M = 2130903082;
    public static int layout_M0 = 2130903134;
    public static int layout_M1 = 2130903186;
    public static int layout_M2 = 2130903238;
    public static int layout_M3 = 2130903290;
    public static int layout_M4 = 2130903342;
    public static int layout_M5 = 2130903394;
    public static int layout_M6 = 2130903446;
    public static int layout_M7 = 2130903498;
    public static int layout_N = 2130903083;
    public static int layout_N0 = 2130903135;
    public static int layout_N1 = 2130903187;
    public static int layout_N2 = 2130903239;
    public static int layout_N3 = 2130903291;
    public static int layout_N4 = 2130903343;
    public static int layout_N5 = 2130903395;
    public static int layout_N6 = 2130903447;
    public static int layout_N7 = 2130903499;
    public static int layout_O = 2130903084;
    public static int layout_O0 = 2130903136;
    public static int layout_O1 = 2130903188;
    public static int layout_O2 = 2130903240;
    public static int layout_O3 = 2130903292;
    public static int layout_O4 = 2130903344;
    public static int layout_O5 = 2130903396;
    public static int layout_O6 = 2130903448;
    public static int layout_O7 = 2130903500;
    /**
     * Traced through the formula: P sits at place 41 in a–z then A–Z, and a bare name has g = 0,
     * so 2130903044 + 41 = 2130903085. That is the value declared here.
     */
    public static int layout_P = 2130903085;
    public static int layout_P0 = 2130903137;
    public static int layout_P1 = 2130903189;
    public static int layout_P2 = 2130903241;
    public static int layout_P3 = 2130903293;
    public static int layout_P4 = 2130903345;
    public static int layout_P5 = 2130903397;
    public static int layout_P6 = 2130903449;
    public static int layout_P7 = 2130903501;
    public static int layout_Q = 2130903086;
    public static int layout_Q0 = 2130903138;
    public static int layout_Q1 = 2130903190;
    public static int layout_Q2 = 2130903242;
    public static int layout_Q3 = 2130903294;
    public static int layout_Q4 = 2130903346;
    public static int layout_Q5 = 2130903398;
    public static int layout_Q6 = 2130903450;
    public static int layout_Q7 = 2130903502;
    public static int layout_R = 2130903087;
    public static int layout_R0 = 2130903139;
    public static int layout_R1 = 2130903191;
    public static int layout_R2 = 2130903243;
    public static int layout_R3 = 2130903295;
    public static int layout_R4 = 2130903347;
    public static int layout_R5 = 2130903399;
    public static int layout_R6 = 2130903451;
    public static int layout_R7 = 2130903503;
    public static int layout_S = 2130903088;
    public static int layout_S0 = 2130903140;
    public static int layout_S1 = 2130903192;
    public static int layout_S2 = 2130903244;
    public static int layout_S3 = 2130903296;
    public static int layout_S4 = 2130903348;
    public static int layout_S5 = 2130903400;
    public static int layout_S6 = 2130903452;
    public static int layout_S7 = 2130903504;
    public static int layout_T = 2130903089;
    public static int layout_T0 = 2130903141;
    public static int layout_T1 = 2130903193;
    public static int layout_T2 = 2130903245;
    public static int layout_T3 = 2130903297;
    public static int layout_T4 = 2130903349;
    public static int layout_T5 = 2130903401;
    public static int layout_T6 = 2130903453;
    public static int layout_T7 = 2130903505;
    public static int layout_U = 2130903090;
    public static int layout_U0 = 2130903142;
    public static int layout_U1 = 2130903194;
    public static int layout_U2 = 2130903246;
    public static int layout_U3 = 2130903298;
    public static int layout_U4 = 2130903350;
    public static int layout_U5 = 2130903402;
    public static int layout_U6 = 2130903454;
    public static int layout_U7 = 2130903506;
    public static int layout_V = 2130903091;
    public static int layout_V0 = 2130903143;
    public static int layout_V1 = 2130903195;
    public static int layout_V2 = 2130903247;
    public static int layout_V3 = 2130903299;
    public static int layout_V4 = 2130903351;
    public static int layout_V5 = 2130903403;
    public static int layout_V6 = 2130903455;
    public static int layout_V7 = 2130903507;
    public static int layout_W = 2130903092;
    public static int layout_W0 = 2130903144;
    public static int layout_W1 = 2130903196;
    public static int layout_W2 = 2130903248;
    public static int layout_W3 = 2130903300;
    public static int layout_W4 = 2130903352;
    public static int layout_W5 = 2130903404;
    public static int layout_W6 = 2130903456;
    public static int layout_W7 = 2130903508;
    /**
     * The value 2130903093 is also the first entry of Styleable.styleable_a, and it appears as a
     * literal there, not as a reference to this field. A new initializer here would leave that
     * array entry at 2130903093, and the array would no longer match layout_X.
     */
    public static int layout_X = 2130903093;
    public static int layout_X0 = 2130903145;
    public static int layout_X1 = 2130903197;
    public static int layout_X2 = 2130903249;
    public static int layout_X3 = 2130903301;
    public static int layout_X4 = 2130903353;
    public static int layout_X5 = 2130903405;
    public static int layout_X6 = 2130903457;
    public static int layout_X7 = 2130903509;
    public static int layout_Y = 2130903094;
    public static int layout_Y0 = 2130903146;
    public static int layout_Y1 = 2130903198;
    public static int layout_Y2 = 2130903250;
    public static int layout_Y3 = 2130903302;
    public static int layout_Y4 = 2130903354;
    public static int layout_Y5 = 2130903406;
    public static int layout_Y6 = 2130903458;
    public static int layout_Y7 = 2130903510;
    public static int layout_Z = 2130903095;
    public static int layout_Z0 = 2130903147;
    public static int layout_Z1 = 2130903199;
    public static int layout_Z2 = 2130903251;
    public static int layout_Z3 = 2130903303;
    public static int layout_Z4 = 2130903355;
    public static int layout_Z5 = 2130903407;
    public static int layout_Z6 = 2130903459;
    public static int layout_Z7 = 2130903511;
    /**
     * layout_a holds the smallest Layout value. With g = 0 and p = 0, the formula gives the base
     * 2130903044 itself. The same number is the lowest Layout-range entry in
     * Styleable.styleable_U0.
     */
    public static int layout_a = 2130903044;
    public static int layout_a0 = 2130903096;
    public static int layout_a1 = 2130903148;
    public static int layout_a2 = 2130903200;
    public static int layout_a3 = 2130903252;
    public static int layout_a4 = 2130903304;
    public static int layout_a5 = 2130903356;
    public static int layout_a6 = 2130903408;
    public static int layout_a7 = 2130903460;
    /**
     * Suffix 8 exists only for the letters a through i. For layout_a8, g = 9 and p = 0, so
     * 2130903044 + 468 = 2130903512. Counting up one per letter ends at layout_i8 = 2130903520,
     * the largest Layout value. No names j8–z8 or A8–Z8 are declared, so the range ends there
     * without a gap.
     */
    public static int layout_a8 = 2130903512;
    public static int layout_b = 2130903045;
    public static int layout_b0 = 2130903097;
    public static int layout_b1 = 2130903149;
    public static int layout_b2 = 2130903201;
    public static int layout_b3 = 2130903253;
    public static int layout_b4 = 2130903305;
    public static int layout_b5 = 2130903357;
    public static int layout_b6 = 2130903409;
    public static int layout_b7 = 2130903461;
    public static int layout_b8 = 2130903513;
    public static int layout_c = 2130903046;
    public static int layout_c0 = 2130903098;
    public static int layout_c1 = 2130903150;
    public static int layout_c2 = 2130903202;
    public static int layout_c3 = 2130903254;
    public static int layout_c4 = 2130903306;
    public static int layout_c5 = 2130903358;
    public static int layout_c6 = 2130903410;
    public static int layout_c7 = 2130903462;
    public static int layout_c8 = 2130903514;
    public static int layout_d = 2130903047;
    public static int layout_d0 = 2130903099;
    public static int layout_d1 = 2130903151;
    public static int layout_d2 = 2130903203;
    public static int layout_d3 = 2130903255;
    public static int layout_d4 = 2130903307;
    public static int layout_d5 = 2130903359;
    public static int layout_d6 = 2130903411;
    public static int layout_d7 = 2130903463;
    public static int layout_d8 = 2130903515;
    public static int layout_e = 2130903048;
    public static int layout_e0 = 2130903100;
    public static int layout_e1 = 2130903152;
    public static int layout_e2 = 2130903204;
    public static int layout_e3 = 2130903256;
    public static int layout_e4 = 2130903308;
    public static int layout_e5 = 2130903360;
    public static int layout_e6 = 2130903412;
    public static int layout_e7 = 2130903464;
    public static int layout_e8 = 2130903516;
    public static int layout_f = 2130903049;
    public static int layout_f0 = 2130903101;
    public static int layout_f1 = 2130903153;
    public static int layout_f2 = 2130903205;
    public static int layout_f3 = 2130903257;
    public static int layout_f4 = 2130903309;
    public static int layout_f5 = 2130903361;
    public static int layout_f6 = 2130903413;
    public static int layout_f7 = 2130903465;
    public static int layout_f8 = 2130903517;
    public static int layout_g = 2130903050;
    public static int layout_g0 = 2130903102;
    public static int layout_g1 = 2130903154;
    public static int layout_g2 = 2130903206;
    public static int layout_g3 = 2130903258;
    public static int layout_g4 = 2130903310;
    public static int layout_g5 = 2130903362;
    public static int layout_g6 = 2130903414;
    public static int layout_g7 = 2130903466;
    public static int layout_g8 = 2130903518;
    public static int layout_h = 2130903051;
    public static int layout_h0 = 2130903103;
    public static int layout_h1 = 2130903155;
    public static int layout_h2 = 2130903207;
    public static int layout_h3 = 2130903259;
    public static int layout_h4 = 2130903311;
    public static int layout_h5 = 2130903363;
    public static int layout_h6 = 2130903415;
    public static int layout_h7 = 2130903467;
    public static int layout_h8 = 2130903519;
    public static int layout_i = 2130903052;
    public static int layout_i0 = 2130903104;
    public static int layout_i1 = 2130903156;
    public static int layout_i2 = 2130903208;
    public static int layout_i3 = 2130903260;
    public static int layout_i4 = 2130903312;
    public static int layout_i5 = 2130903364;
    public static int layout_i6 = 2130903416;
    public static int layout_i7 = 2130903468;
    public static int layout_i8 = 2130903520;
    public static int layout_j = 2130903053;
    public static int layout_j0 = 2130903105;
    public static int layout_j1 = 2130903157;
    public static int layout_j2 = 2130903209;
    public static int layout_j3 = 2130903261;
    public static int layout_j4 = 2130903313;
    public static int layout_j5 = 2130903365;
    public static int layout_j6 = 2130903417;
    public static int layout_j7 = 2130903469;
    /**
     * From j onward, lowercase letters stop at suffix 7, like the uppercase ones. In layout_j7, g
     * = 8 and p = 9, so 2130903044 + 416 + 9 = 2130903469.
     */
    public static int layout_k = 2130903054;
    public static int layout_k0 = 2130903106;
    public static int layout_k1 = 2130903158;
    public static int layout_k2 = 2130903210;
    public static int layout_k3 = 2130903262;
    public static int layout_k4 = 2130903314;
    public static int layout_k5 = 2130903366;
    public static int layout_k6 = 2130903418;
    public static int layout_k7 = 2130903470;
    public static int layout_l = 2130903055;
    public static int layout_l0 = 2130903107;
    public static int layout_l1 = 2130903159;
    public static int layout_l2 = 2130903211;
    public static int layout_l3 = 2130903263;
    public static int layout_l4 = 2130903315;
    public static int layout_l5 = 2130903367;
    public static int layout_l6 = 2130903419;
    public static int layout_l7 = 2130903471;
    public static int layout_m = 2130903056;
    public static int layout_m0 = 2130903108;
    public static int layout_m1 = 2130903160;
    public static int layout_m2 = 2130903212;
    public static int layout_m3 = 2130903264;
    public static int layout_m4 = 2130903316;
    public static int layout_m5 = 2130903368;
    public static int layout_m6 = 2130903420;
    public static int layout_m7 = 2130903472;
    public static int layout_n = 2130903057;
    public static int layout_n0 = 2130903109;
    public static int layout_n1 = 2130903161;
    public static int layout_n2 = 2130903213;
    public static int layout_n3 = 2130903265;
    public static int layout_n4 = 2130903317;
    public static int layout_n5 = 2130903369;
    public static int layout_n6 = 2130903421;
    public static int layout_n7 = 2130903473;
    public static int layout_o = 2130903058;
    public static int layout_o0 = 2130903110;
    public static int layout_o1 = 2130903162;
    public static int layout_o2 = 2130903214;
    public static int layout_o3 = 2130903266;
    public static int layout_o4 = 2130903318;
    public static int layout_o5 = 2130903370;
    public static int layout_o6 = 2130903422;
    public static int layout_o7 = 2130903474;
    public static int layout_p = 2130903059;
    public static int layout_p0 = 2130903111;
    public static int layout_p1 = 2130903163;
    public static int layout_p2 = 2130903215;
    public static int layout_p3 = 2130903267;
    public static int layout_p4 = 2130903319;
    public static int layout_p5 = 2130903371;
    public static int layout_p6 = 2130903423;
    public static int layout_p7 = 2130903475;
    public static int layout_q = 2130903060;
    public static int layout_q0 = 2130903112;
    public static int layout_q1 = 2130903164;
    public static int layout_q2 = 2130903216;
    public static int layout_q3 = 2130903268;
    public static int layout_q4 = 2130903320;
    public static int layout_q5 = 2130903372;
    public static int layout_q6 = 2130903424;
    public static int layout_q7 = 2130903476;
    public static int layout_r = 2130903061;
    public static int layout_r0 = 2130903113;
    public static int layout_r1 = 2130903165;
    public static int layout_r2 = 2130903217;
    public static int layout_r3 = 2130903269;
    public static int layout_r4 = 2130903321;
    public static int layout_r5 = 2130903373;
    public static int layout_r6 = 2130903425;
    public static int layout_r7 = 2130903477;
    public static int layout_s = 2130903062;
    public static int layout_s0 = 2130903114;
    public static int layout_s1 = 2130903166;
    public static int layout_s2 = 2130903218;
    public static int layout_s3 = 2130903270;
    public static int layout_s4 = 2130903322;
    public static int layout_s5 = 2130903374;
    public static int layout_s6 = 2130903426;
    public static int layout_s7 = 2130903478;
    public static int layout_t = 2130903063;
    public static int layout_t0 = 2130903115;
    public static int layout_t1 = 2130903167;
    public static int layout_t2 = 2130903219;
    public static int layout_t3 = 2130903271;
    public static int layout_t4 = 2130903323;
    public static int layout_t5 = 2130903375;
    public static int layout_t6 = 2130903427;
    public static int layout_t7 = 2130903479;
    public static int layout_u = 2130903064;
    public static int layout_u0 = 2130903116;
    public static int layout_u1 = 2130903168;
    public static int layout_u2 = 2130903220;
    public static int layout_u3 = 2130903272;
    public static int layout_u4 = 2130903324;
    public static int layout_u5 = 2130903376;
    public static int layout_u6 = 2130903428;
    public static int layout_u7 = 2130903480;
    public static int layout_v = 2130903065;
    public static int layout_v0 = 2130903117;
    public static int layout_v1 = 2130903169;
    public static int layout_v2 = 2130903221;
    public static int layout_v3 = 2130903273;
    public static int layout_v4 = 2130903325;
    public static int layout_v5 = 2130903377;
    public static int layout_v6 = 2130903429;
    public static int layout_v7 = 2130903481;
    public static int layout_w = 2130903066;
    public static int layout_w0 = 2130903118;
    public static int layout_w1 = 2130903170;
    public static int layout_w2 = 2130903222;
    public static int layout_w3 = 2130903274;
    public static int layout_w4 = 2130903326;
    public static int layout_w5 = 2130903378;
    public static int layout_w6 = 2130903430;
    public static int layout_w7 = 2130903482;
    public static int layout_x = 2130903067;
    public static int layout_x0 = 2130903119;
    public static int layout_x1 = 2130903171;
    public static int layout_x2 = 2130903223;
    public static int layout_x3 = 2130903275;
    public static int layout_x4 = 2130903327;
    public static int layout_x5 = 2130903379;
    public static int layout_x6 = 2130903431;
    public static int layout_x7 = 2130903483;
    public static int layout_y = 2130903068;
    public static int layout_y0 = 2130903120;
    public static int layout_y1 = 2130903172;
    public static int layout_y2 = 2130903224;
    public static int layout_y3 = 2130903276;
    public static int layout_y4 = 2130903328;
    public static int layout_y5 = 2130903380;
    public static int layout_y6 = 2130903432;
    public static int layout_y7 = 2130903484;
    public static int layout_z = 2130903069;
    public static int layout_z0 = 2130903121;
    public static int layout_z1 = 2130903173;
    public static int layout_z2 = 2130903225;
    public static int layout_z3 = 2130903277;
    public static int layout_z4 = 2130903329;
    public static int layout_z5 = 2130903381;
    public static int layout_z6 = 2130903433;
    /**
     * Last Layout field. For layout_z7, g = 8 and p = 25, so 2130903044 + 416 + 25 = 2130903485.
     * That is below the maximum, because the suffix-8 names a8–i8 above take the final nine slots,
     * 2130903512–2130903520.
     */
    public static int layout_z7 = 2130903485;
  }
  
  /**
   * Four fields running one apart from anim_a = 2130968576 to anim_d = 2130968579, in letter
   * order. Each value is used once.
   */
  public static final class Anim {
    private Anim() {}
    public static int anim_a = 2130968576;
    public static int anim_b = 2130968577;
    public static int anim_c = 2130968578;
    public static int anim_d = 2130968579;
  }
  
  /**
   * Each letter lists its bare name, then suffix 1, then suffix 0, but the values follow a
   * different order. The bare lowercase a–z take 2131034112–2131034137, then bare uppercase, then
   * the whole suffix-0 group, then suffix 1. So color2_a1 (2131034222) is higher than color2_a0
   * (2131034170), even though it is declared first. Because the bare uppercase run and the
   * suffix-1 run contain gaps, no single formula gives a value from its name.
   */
  public static final class Color2 {
    private Color2() {}
    public static int color2_a = 2131034112;
    public static int color2_a1 = 2131034222;
    /**
     * The suffix-0 group has no gap. It runs from color2_a0 = 2131034170 through color2_z0 =
     * 2131034195, then from color2_A0 = 2131034196 to color2_Z0 = 2131034221, which is 52
     * consecutive values. For example, color2_m0 = 2131034170 + 12 = 2131034182.
     */
    public static int color2_a0 = 2131034170;
    public static int color2_b = 2131034113;
    public static int color2_b1 = 2131034223;
    public static int color2_b0 = 2131034171;
    public static int color2_c = 2131034114;
    public static int color2_c1 = 2131034224;
    public static int color2_c0 = 2131034172;
    public static int color2_d = 2131034115;
    public static int color2_d1 = 2131034225;
    public static int color2_d0 = 2131034173;
    public static int color2_e = 2131034116;
    public static int color2_e1 = 2131034226;
    public static int color2_e0 = 2131034174;
    public static int color2_f = 2131034117;
    public static int color2_f1 = 2131034227;
    public static int color2_f0 = 2131034175;
    public static int color2_g = 2131034118;
    public static int color2_g1 = 2131034228;
    public static int color2_g0 = 2131034176;
    public static int color2_h = 2131034119;
    public static int color2_h1 = 2131034229;
    public static int color2_h0 = 2131034177;
    public static int color2_i = 2131034120;
    public static int color2_i1 = 2131034230;
    public static int color2_i0 = 2131034178;
    public static int color2_j = 2131034121;
    public static int color2_j1 = 2131034231;
    public static int color2_j0 = 2131034179;
    public static int color2_k = 2131034122;
    public static int color2_k1 = 2131034232;
    public static int color2_k0 = 2131034180;
    public static int color2_l = 2131034123;
    public static int color2_l1 = 2131034233;
    public static int color2_l0 = 2131034181;
    public static int color2_m = 2131034124;
    public static int color2_m1 = 2131034234;
    public static int color2_m0 = 2131034182;
    public static int color2_n = 2131034125;
    public static int color2_n1 = 2131034235;
    public static int color2_n0 = 2131034183;
    public static int color2_o = 2131034126;
    public static int color2_o1 = 2131034236;
    public static int color2_o0 = 2131034184;
    public static int color2_p = 2131034127;
    /**
     * The suffix-1 run breaks here. color2_o1 is 2131034236, but color2_p1 is 2131034238, so no
     * field in this class holds 2131034237. From color2_p1 to color2_w1 = 2131034245, the run
     * continues one apart. No suffix-1 names exist for x, y, z or any uppercase letter.
     */
    public static int color2_p1 = 2131034238;
    public static int color2_p0 = 2131034185;
    public static int color2_q = 2131034128;
    public static int color2_q1 = 2131034239;
    public static int color2_q0 = 2131034186;
    public static int color2_r = 2131034129;
    public static int color2_r1 = 2131034240;
    public static int color2_r0 = 2131034187;
    public static int color2_s = 2131034130;
    public static int color2_s1 = 2131034241;
    public static int color2_s0 = 2131034188;
    public static int color2_t = 2131034131;
    public static int color2_t1 = 2131034242;
    public static int color2_t0 = 2131034189;
    public static int color2_u = 2131034132;
    public static int color2_u1 = 2131034243;
    public static int color2_u0 = 2131034190;
    public static int color2_v = 2131034133;
    public static int color2_v1 = 2131034244;
    public static int color2_v0 = 2131034191;
    public static int color2_w = 2131034134;
    public static int color2_w1 = 2131034245;
    public static int color2_w0 = 2131034192;
    /**
     * From x onward, lowercase letters have only a bare name and a suffix-0 name. Because of that,
     * the suffix-1 group stops at w, as noted above.
     */
    public static int color2_x = 2131034135;
    public static int color2_x0 = 2131034193;
    public static int color2_y = 2131034136;
    public static int color2_y0 = 2131034194;
    public static int color2_z = 2131034137;
    public static int color2_z0 = 2131034195;
    /**
     * Bare uppercase values continue straight on from color2_z = 2131034137, so color2_A is
     * 2131034138. That run continues one apart only as far as color2_D = 2131034141.
     */
    public static int color2_A = 2131034138;
    public static int color2_A0 = 2131034196;
    public static int color2_B = 2131034139;
    public static int color2_B0 = 2131034197;
    public static int color2_C = 2131034140;
    public static int color2_C0 = 2131034198;
    public static int color2_D = 2131034141;
    public static int color2_D0 = 2131034199;
    /**
     * Here the bare uppercase run skips two values. color2_D is 2131034141 and color2_E is
     * 2131034144, so 2131034142 and 2131034143 belong to no field in this class.
     */
    public static int color2_E = 2131034144;
    public static int color2_E0 = 2131034200;
    public static int color2_F = 2131034145;
    public static int color2_F0 = 2131034201;
    public static int color2_G = 2131034146;
    public static int color2_G0 = 2131034202;
    public static int color2_H = 2131034147;
    public static int color2_H0 = 2131034203;
    public static int color2_I = 2131034148;
    public static int color2_I0 = 2131034204;
    public static int color2_J = 2131034149;
    public static int color2_J0 = 2131034205;
    public static int color2_K = 2131034150;
    public static int color2_K0 = 2131034206;
    public static int color2_L = 2131034151;
    public static int color2_L0 = 2131034207;
    public static int color2_M = 2131034152;
    public static int color2_M0 = 2131034208;
    public static int color2_N = 2131034153;
    public static int color2_N0 = 2131034209;
    public static int color2_O = 2131034154;
    public static int color2_O0 = 2131034210;
    public static int color2_P = 2131034155;
    public static int color2_P0 = 2131034211;
    /**
     * A second skip in the bare uppercase run. color2_P is 2131034155 and color2_Q is 2131034160,
     * so 2131034156 to 2131034159 are unused here. color2_Z then ends at 2131034169, just below
     * color2_a0 = 2131034170.
     */
    public static int color2_Q = 2131034160;
    public static int color2_Q0 = 2131034212;
    public static int color2_R = 2131034161;
    public static int color2_R0 = 2131034213;
    public static int color2_S = 2131034162;
    public static int color2_S0 = 2131034214;
    public static int color2_T = 2131034163;
    public static int color2_T0 = 2131034215;
    public static int color2_U = 2131034164;
    public static int color2_U0 = 2131034216;
    public static int color2_V = 2131034165;
    public static int color2_V0 = 2131034217;
    public static int color2_W = 2131034166;
    public static int color2_W0 = 2131034218;
    public static int color2_X = 2131034167;
    public static int color2_X0 = 2131034219;
    public static int color2_Y = 2131034168;
    public static int color2_Y0 = 2131034220;
    public static int color2_Z = 2131034169;
    public static int color2_Z0 = 2131034221;
  }
  
  /**
   * Each letter lists its bare name, then suffixes 2, 1, 0 and (for a–g only) 3. The values are
   * grouped differently. Bare names a–z and A–Z fill 2131099648–2131099699 with no gap, then come
   * the suffix-0, suffix-1, suffix-2 and suffix-3 groups in that order. So dimen_a2 is declared
   * second but holds a larger value than dimen_a1 or dimen_a0.
   */
  public static final class Dimen {
    private Dimen() {}
    public static int dimen_a = 2131099648;
    public static int dimen_a2 = 2131099806;
    /**
     * The suffix-1 group has no gap. It runs from dimen_a1 = 2131099754 to dimen_Z1 = 2131099805,
     * in a–z then A–Z order. For example, dimen_m1 = 2131099754 + 12 = 2131099766, which matches
     * its declaration.
     */
    public static int dimen_a1 = 2131099754;
    public static int dimen_a0 = 2131099700;
    /**
     * Suffix 3 exists only for a through g. It runs from dimen_a3 = 2131099862 to dimen_g3 =
     * 2131099868 and starts right after dimen_Z2 = 2131099861. From h onward, no suffix-3 name is
     * declared.
     */
    public static int dimen_a3 = 2131099862;
    public static int dimen_b = 2131099649;
    public static int dimen_b2 = 2131099807;
    public static int dimen_b1 = 2131099755;
    public static int dimen_b0 = 2131099701;
    public static int dimen_b3 = 2131099863;
    public static int dimen_c = 2131099650;
    public static int dimen_c2 = 2131099808;
    public static int dimen_c1 = 2131099756;
    public static int dimen_c0 = 2131099702;
    public static int dimen_c3 = 2131099864;
    public static int dimen_d = 2131099651;
    public static int dimen_d2 = 2131099809;
    public static int dimen_d1 = 2131099757;
    public static int dimen_d0 = 2131099703;
    public static int dimen_d3 = 2131099865;
    public static int dimen_e = 2131099652;
    public static int dimen_e2 = 2131099810;
    public static int dimen_e1 = 2131099758;
    public static int dimen_e0 = 2131099704;
    public static int dimen_e3 = 2131099866;
    public static int dimen_f = 2131099653;
    public static int dimen_f2 = 2131099811;
    public static int dimen_f1 = 2131099759;
    public static int dimen_f0 = 2131099705;
    public static int dimen_f3 = 2131099867;
    public static int dimen_g = 2131099654;
    public static int dimen_g2 = 2131099812;
    public static int dimen_g1 = 2131099760;
    public static int dimen_g0 = 2131099706;
    public static int dimen_g3 = 2131099868;
    public static int dimen_h = 2131099655;
    public static int dimen_h2 = 2131099813;
    public static int dimen_h1 = 2131099761;
    public static int dimen_h0 = 2131099707;
    public static int dimen_i = 2131099656;
    public static int dimen_i2 = 2131099814;
    public static int dimen_i1 = 2131099762;
    public static int dimen_i0 = 2131099708;
    public static int dimen_j = 2131099657;
    public static int dimen_j2 = 2131099815;
    public static int dimen_j1 = 2131099763;
    public static int dimen_j0 = 2131099709;
    public static int dimen_k = 2131099658;
    public static int dimen_k2 = 2131099816;
    public static int dimen_k1 = 2131099764;
    public static int dimen_k0 = 2131099710;
    public static int dimen_l = 2131099659;
    public static int dimen_l2 = 2131099817;
    public static int dimen_l1 = 2131099765;
    public static int dimen_l0 = 2131099711;
    public static int dimen_m = 2131099660;
    public static int dimen_m2 = 2131099818;
    public static int dimen_m1 = 2131099766;
    public static int dimen_m0 = 2131099712;
    public static int dimen_n = 2131099661;
    public static int dimen_n2 = 2131099819;
    public static int dimen_n1 = 2131099767;
    public static int dimen_n0 = 2131099713;
    public static int dimen_o = 2131099662;
    public static int dimen_o2 = 2131099820;
    public static int dimen_o1 = 2131099768;
    public static int dimen_o0 = 2131099714;
    public static int dimen_p = 2131099663;
    public static int dimen_p2 = 2131099821;
    public static int dimen_p1 = 2131099769;
    public static int dimen_p0 = 2131099715;
    public static int dimen_q = 2131099664;
    public static int dimen_q2 = 2131099822;
    public static int dimen_q1 = 2131099770;
    public static int dimen_q0 = 2131099716;
    public static int dimen_r = 2131099665;
    public static int dimen_r2 = 2131099823;
    public static int dimen_r1 = 2131099771;
    public static int dimen_r0 = 2131099717;
    public static int dimen_s = 2131099666;
    public static int dimen_s2 = 2131099824;
    public static int dimen_s1 = 2131099772;
    public static int dimen_s0 = 2131099718;
    public static int dimen_t = 2131099667;
    public static int dimen_t2 = 2131099825;
    public static int dimen_t1 = 2131099773;
    public static int dimen_t0 = 2131099719;
    public static int dimen_u = 2131099668;
    public static int dimen_u2 = 2131099826;
    public static int dimen_u1 = 2131099774;
    public static int dimen_u0 = 2131099720;
    public static int dimen_v = 2131099669;
    public static int dimen_v2 = 2131099827;
    public static int dimen_v1 = 2131099775;
    public static int dimen_v0 = 2131099721;
    public static int dimen_w = 2131099670;
    public static int dimen_w2 = 2131099828;
    public static int dimen_w1 = 2131099776;
    public static int dimen_w0 = 2131099722;
    public static int dimen_x = 2131099671;
    public static int dimen_x2 = 2131099829;
    public static int dimen_x1 = 2131099777;
    /**
     * The suffix-0 run skips two values here. dimen_w0 is 2131099722 but dimen_x0 is 2131099725,
     * so 2131099723 and 2131099724 belong to no field. From x0 the run continues one apart to
     * dimen_Z0 = 2131099753, directly below dimen_a1.
     */
    public static int dimen_x0 = 2131099725;
    public static int dimen_y = 2131099672;
    public static int dimen_y2 = 2131099830;
    public static int dimen_y1 = 2131099778;
    public static int dimen_y0 = 2131099726;
    public static int dimen_z = 2131099673;
    public static int dimen_z2 = 2131099831;
    public static int dimen_z1 = 2131099779;
    public static int dimen_z0 = 2131099727;
    public static int dimen_A = 2131099674;
    public static int dimen_A2 = 2131099832;
    public static int dimen_A1 = 2131099780;
    public static int dimen_A0 = 2131099728;
    public static int dimen_B = 2131099675;
    public static int dimen_B2 = 2131099833;
    public static int dimen_B1 = 2131099781;
    public static int dimen_B0 = 2131099729;
    public static int dimen_C = 2131099676;
    public static int dimen_C2 = 2131099834;
    public static int dimen_C1 = 2131099782;
    public static int dimen_C0 = 2131099730;
    public static int dimen_D = 2131099677;
    public static int dimen_D2 = 2131099835;
    public static int dimen_D1 = 2131099783;
    public static int dimen_D0 = 2131099731;
    public static int dimen_E = 2131099678;
    public static int dimen_E2 = 2131099836;
    public static int dimen_E1 = 2131099784;
    public static int dimen_E0 = 2131099732;
    public static int dimen_F = 2131099679;
    public static int dimen_F2 = 2131099837;
    public static int dimen_F1 = 2131099785;
    public static int dimen_F0 = 2131099733;
    public static int dimen_G = 2131099680;
    public static int dimen_G2 = 2131099838;
    public static int dimen_G1 = 2131099786;
    public static int dimen_G0 = 2131099734;
    public static int dimen_H = 2131099681;
    public static int dimen_H2 = 2131099839;
    public static int dimen_H1 = 2131099787;
    public static int dimen_H0 = 2131099735;
    public static int dimen_I = 2131099682;
    public static int dimen_I2 = 2131099840;
    public static int dimen_I1 = 2131099788;
    public static int dimen_I0 = 2131099736;
    public static int dimen_J = 2131099683;
    public static int dimen_J2 = 2131099841;
    public static int dimen_J1 = 2131099789;
    public static int dimen_J0 = 2131099737;
    public static int dimen_K = 2131099684;
    public static int dimen_K2 = 2131099842;
    public static int dimen_K1 = 2131099790;
    public static int dimen_K0 = 2131099738;
    public static int dimen_L = 2131099685;
    public static int dimen_L2 = 2131099843;
    public static int dimen_L1 = 2131099791;
    public static int dimen_L0 = 2131099739;
    public static int dimen_M = 2131099686;
    public static int dimen_M2 = 2131099844;
    public static int dimen_M1 = 2131099792;
    public static int dimen_M0 = 2131099740;
    public static int dimen_N = 2131099687;
    public static int dimen_N2 = 2131099845;
    public static int dimen_N1 = 2131099793;
    public static int dimen_N0 = 2131099741;
    public static int dimen_O = 2131099688;
    public static int dimen_O2 = 2131099846;
    public static int dimen_O1 = 2131099794;
    public static int dimen_O0 = 2131099742;
    public static int dimen_P = 2131099689;
    public static int dimen_P2 = 2131099847;
    public static int dimen_P1 = 2131099795;
    public static int dimen_P0 = 2131099743;
    public static int dimen_Q = 2131099690;
    public static int dimen_Q2 = 2131099848;
    public static int dimen_Q1 = 2131099796;
    public static int dimen_Q0 = 2131099744;
    public static int dimen_R = 2131099691;
    public static int dimen_R2 = 2131099849;
    public static int dimen_R1 = 2131099797;
    public static int dimen_R0 = 2131099745;
    public static int dimen_S = 2131099692;
    public static int dimen_S2 = 2131099850;
    public static int dimen_S1 = 2131099798;
    public static int dimen_S0 = 2131099746;
    public static int dimen_T = 2131099693;
    public static int dimen_T2 = 2131099851;
    public static int dimen_T1 = 2131099799;
    public static int dimen_T0 = 2131099747;
    public static int dimen_U = 2131099694;
    public static int dimen_U2 = 2131099852;
    public static int dimen_U1 = 2131099800;
    public static int dimen_U0 = 2131099748;
    public static int dimen_V = 2131099695;
    public static int dimen_V2 = 2131099853;
    public static int dimen_V1 = 2131099801;
    public static int dimen_V0 = 2131099749;
    public static int dimen_W = 2131099696;
    public static int dimen_W2 = 2131099854;
    public static int dimen_W1 = 2131099802;
    public static int dimen_W0 = 2131099750;
    public static int dimen_X = 2131099697;
    public static int dimen_X2 = 2131099855;
    public static int dimen_X1 = 2131099803;
    public static int dimen_X0 = 2131099751;
    public static int dimen_Y = 2131099698;
    public static int dimen_Y2 = 2131099856;
    public static int dimen_Y1 = 2131099804;
    public static int dimen_Y0 = 2131099752;
    public static int dimen_Z = 2131099699;
    /**
     * The suffix-2 run skips here. dimen_Y2 is 2131099856 but dimen_Z2 is 2131099861, leaving
     * 2131099857 to 2131099860 unused in this class. Because of this skip, the suffix-3 group
     * starts at 2131099862, not at 2131099858.
     */
    public static int dimen_Z2 = 2131099861;
    public static int dimen_Z1 = 2131099805;
    public static int dimen_Z0 = 2131099753;
  }
  
  /**
   * Bare names a–z and A–Z fill 2131165190–2131165241 with no gap, so id_m = 2131165190 + 12 =
   * 2131165202. Suffix-0 names follow from id_a0 = 2131165242, but that run breaks several times
   * in the uppercase letters. Suffix-1 names exist only for a through h. Each letter lists its
   * bare name, then suffix 0, then suffix 1.
   */
  public static final class Id {
    private Id() {}
    public static int id_a = 2131165190;
    public static int id_a0 = 2131165242;
    /**
     * id_a1 (2131165335) comes directly after id_Z0 (2131165334). The suffix-1 values continue one
     * apart only through id_f1 = 2131165340.
     */
    public static int id_a1 = 2131165335;
    public static int id_b = 2131165191;
    public static int id_b0 = 2131165243;
    public static int id_b1 = 2131165336;
    public static int id_c = 2131165192;
    public static int id_c0 = 2131165244;
    public static int id_c1 = 2131165337;
    public static int id_d = 2131165193;
    public static int id_d0 = 2131165245;
    public static int id_d1 = 2131165338;
    public static int id_e = 2131165194;
    public static int id_e0 = 2131165246;
    public static int id_e1 = 2131165339;
    public static int id_f = 2131165195;
    public static int id_f0 = 2131165247;
    public static int id_f1 = 2131165340;
    public static int id_g = 2131165196;
    public static int id_g0 = 2131165248;
    /**
     * id_g1 is 2131165371, far above id_f1 = 2131165340, so 2131165341 to 2131165370 belong to no
     * field in this class. id_h1 = 2131165372 is the largest Id value.
     */
    public static int id_g1 = 2131165371;
    public static int id_h = 2131165197;
    public static int id_h0 = 2131165249;
    public static int id_h1 = 2131165372;
    public static int id_i = 2131165198;
    public static int id_i0 = 2131165250;
    public static int id_j = 2131165199;
    public static int id_j0 = 2131165251;
    public static int id_k = 2131165200;
    public static int id_k0 = 2131165252;
    public static int id_l = 2131165201;
    public static int id_l0 = 2131165253;
    public static int id_m = 2131165202;
    public static int id_m0 = 2131165254;
    public static int id_n = 2131165203;
    public static int id_n0 = 2131165255;
    public static int id_o = 2131165204;
    public static int id_o0 = 2131165256;
    public static int id_p = 2131165205;
    public static int id_p0 = 2131165257;
    public static int id_q = 2131165206;
    public static int id_q0 = 2131165258;
    public static int id_r = 2131165207;
    public static int id_r0 = 2131165259;
    public static int id_s = 2131165208;
    public static int id_s0 = 2131165260;
    public static int id_t = 2131165209;
    public static int id_t0 = 2131165261;
    public static int id_u = 2131165210;
    public static int id_u0 = 2131165262;
    public static int id_v = 2131165211;
    public static int id_v0 = 2131165263;
    public static int id_w = 2131165212;
    public static int id_w0 = 2131165264;
    public static int id_x = 2131165213;
    public static int id_x0 = 2131165265;
    public static int id_y = 2131165214;
    public static int id_y0 = 2131165266;
    public static int id_z = 2131165215;
    public static int id_z0 = 2131165267;
    public static int id_A = 2131165216;
    public static int id_A0 = 2131165268;
    public static int id_B = 2131165217;
    public static int id_B0 = 2131165269;
    public static int id_C = 2131165218;
    public static int id_C0 = 2131165270;
    public static int id_D = 2131165219;
    public static int id_D0 = 2131165271;
    public static int id_E = 2131165220;
    public static int id_E0 = 2131165272;
    public static int id_F = 2131165221;
    public static int id_F0 = 2131165273;
    public static int id_G = 2131165222;
    public static int id_G0 = 2131165274;
    public static int id_H = 2131165223;
    public static int id_H0 = 2131165275;
    public static int id_I = 2131165224;
    /**
     * The suffix-0 run holds 34 values without a gap from id_a0 = 2131165242 to id_H0 =
     * 2131165275. Then it jumps: id_I0 is 2131165280, so 2131165276 to 2131165279 are unused. The
     * run continues one apart from I0 to id_N0 = 2131165285.
     */
    public static int id_I0 = 2131165280;
    public static int id_J = 2131165225;
    public static int id_J0 = 2131165281;
    public static int id_K = 2131165226;
    public static int id_K0 = 2131165282;
    public static int id_L = 2131165227;
    public static int id_L0 = 2131165283;
    public static int id_M = 2131165228;
    public static int id_M0 = 2131165284;
    public static int id_N = 2131165229;
    public static int id_N0 = 2131165285;
    public static int id_O = 2131165230;
    /**
     * Another break in the suffix-0 run. id_N0 is 2131165285 and id_O0 is 2131165291, so
     * 2131165286 to 2131165290 are unused. id_O0, id_P0 and id_Q0 then run one apart to
     * 2131165293.
     */
    public static int id_O0 = 2131165291;
    public static int id_P = 2131165231;
    public static int id_P0 = 2131165292;
    public static int id_Q = 2131165232;
    public static int id_Q0 = 2131165293;
    public static int id_R = 2131165233;
    /**
     * The largest break in the suffix-0 run. id_Q0 is 2131165293 and id_R0 is 2131165326, so 32
     * values between them are unused here. From R0 to id_Z0 = 2131165334 the values run one apart
     * again.
     */
    public static int id_R0 = 2131165326;
    public static int id_S = 2131165234;
    public static int id_S0 = 2131165327;
    public static int id_T = 2131165235;
    public static int id_T0 = 2131165328;
    public static int id_U = 2131165236;
    public static int id_U0 = 2131165329;
    public static int id_V = 2131165237;
    public static int id_V0 = 2131165330;
    public static int id_W = 2131165238;
    public static int id_W0 = 2131165331;
    public static int id_X = 2131165239;
    public static int id_X0 = 2131165332;
    public static int id_Y = 2131165240;
    public static int id_Y0 = 2131165333;
    public static int id_Z = 2131165241;
    public static int id_Z0 = 2131165334;
  }
  
  /**
   * Each letter lists its bare name, then suffix 1, then suffix 0. Checked name by name, every
   * bare value is below every suffix-0 value, and every suffix-0 value is below every suffix-1
   * value. Inside each group, values rise strictly in a–z then A–Z order, but with many irregular
   * skips. So names can be compared by group and letter, yet an exact value can only be read from
   * its declaration.
   */
  public static final class Raw {
    private Raw() {}
    public static int raw_a = 2131230726;
    public static int raw_a1 = 2131230911;
    public static int raw_a0 = 2131230820;
    public static int raw_b = 2131230727;
    public static int raw_b1 = 2131230912;
    public static int raw_b0 = 2131230822;
    public static int raw_c = 2131230728;
    public static int raw_c1 = 2131230913;
    public static int raw_c0 = 2131230823;
    public static int raw_d = 2131230729;
    public static int raw_d1 = 2131230914;
    public static int raw_d0 = 2131230825;
    public static int raw_e = 2131230730;
    public static int raw_e1 = 2131230915;
    public static int raw_e0 = 2131230827;
    public static int raw_f = 2131230731;
    public static int raw_f1 = 2131230916;
    public static int raw_f0 = 2131230828;
    public static int raw_g = 2131230732;
    public static int raw_g1 = 2131230920;
    public static int raw_g0 = 2131230829;
    public static int raw_h = 2131230733;
    public static int raw_h1 = 2131230921;
    public static int raw_h0 = 2131230830;
    public static int raw_i = 2131230734;
    public static int raw_i1 = 2131230922;
    public static int raw_i0 = 2131230831;
    public static int raw_j = 2131230735;
    public static int raw_j1 = 2131230925;
    public static int raw_j0 = 2131230832;
    public static int raw_k = 2131230736;
    public static int raw_k1 = 2131230927;
    public static int raw_k0 = 2131230844;
    public static int raw_l = 2131230737;
    public static int raw_l1 = 2131230928;
    public static int raw_l0 = 2131230845;
    public static int raw_m = 2131230738;
    public static int raw_m1 = 2131230929;
    public static int raw_m0 = 2131230849;
    public static int raw_n = 2131230739;
    public static int raw_n1 = 2131230930;
    public static int raw_n0 = 2131230850;
    public static int raw_o = 2131230740;
    public static int raw_o1 = 2131230931;
    public static int raw_o0 = 2131230851;
    public static int raw_p = 2131230741;
    public static int raw_p1 = 2131230932;
    public static int raw_p0 = 2131230853;
    public static int raw_q = 2131230742;
    public static int raw_q1 = 2131230933;
    public static int raw_q0 = 2131230855;
    public static int raw_r = 2131230743;
    public static int raw_r1 = 2131230934;
    public static int raw_r0 = 2131230856;
    public static int raw_s = 2131230744;
    public static int raw_s1 = 2131230935;
    public static int raw_s0 = 2131230857;
    public static int raw_t = 2131230745;
    public static int raw_t1 = 2131230936;
    public static int raw_t0 = 2131230858;
    public static int raw_u = 2131230746;
    public static int raw_u1 = 2131230937;
    public static int raw_u0 = 2131230860;
    /**
     * The first skip among bare names. raw_u is 2131230746 and raw_v is 2131230749, so 2131230747
     * and 2131230748 belong to no field. Skips grow later; for example, raw_y is 2131230753 and
     * raw_z is 2131230761.
     */
    public static int raw_v = 2131230749;
    public static int raw_v1 = 2131230938;
    public static int raw_v0 = 2131230862;
    public static int raw_w = 2131230750;
    public static int raw_w1 = 2131230939;
    public static int raw_w0 = 2131230863;
    public static int raw_x = 2131230752;
    public static int raw_x1 = 2131230940;
    public static int raw_x0 = 2131230864;
    public static int raw_y = 2131230753;
    public static int raw_y1 = 2131230942;
    public static int raw_y0 = 2131230865;
    public static int raw_z = 2131230761;
    public static int raw_z1 = 2131230943;
    public static int raw_z0 = 2131230866;
    /**
     * Bare uppercase names continue above the lowercase ones. raw_A = 2131230776 is the value
     * after raw_z = 2131230761, with 14 values between them unused. The bare group ends at raw_Z =
     * 2131230819, one below raw_a0 = 2131230820.
     */
    public static int raw_A = 2131230776;
    public static int raw_A1 = 2131230947;
    public static int raw_A0 = 2131230869;
    public static int raw_B = 2131230779;
    public static int raw_B1 = 2131230948;
    public static int raw_B0 = 2131230870;
    public static int raw_C = 2131230780;
    public static int raw_C1 = 2131230949;
    public static int raw_C0 = 2131230871;
    public static int raw_D = 2131230784;
    public static int raw_D1 = 2131230950;
    public static int raw_D0 = 2131230872;
    public static int raw_E = 2131230785;
    public static int raw_E1 = 2131230951;
    public static int raw_E0 = 2131230873;
    public static int raw_F = 2131230786;
    public static int raw_F1 = 2131230952;
    public static int raw_F0 = 2131230875;
    public static int raw_G = 2131230787;
    public static int raw_G1 = 2131230953;
    public static int raw_G0 = 2131230876;
    public static int raw_H = 2131230788;
    public static int raw_H1 = 2131230954;
    /**
     * Near the top of the suffix-0 group. raw_H0 is 2131230877 and raw_I0 is 2131230881, and
     * raw_K0 jumps to 2131230889. The group ends at raw_Z0 = 2131230910, directly below raw_a1 =
     * 2131230911.
     */
    public static int raw_H0 = 2131230877;
    public static int raw_I = 2131230789;
    public static int raw_I1 = 2131230956;
    public static int raw_I0 = 2131230881;
    public static int raw_J = 2131230790;
    public static int raw_J1 = 2131230957;
    public static int raw_J0 = 2131230882;
    public static int raw_K = 2131230791;
    public static int raw_K1 = 2131230959;
    public static int raw_K0 = 2131230889;
    public static int raw_L = 2131230792;
    public static int raw_L1 = 2131230960;
    public static int raw_L0 = 2131230895;
    public static int raw_M = 2131230793;
    public static int raw_M1 = 2131230961;
    public static int raw_M0 = 2131230896;
    public static int raw_N = 2131230794;
    public static int raw_N1 = 2131230962;
    public static int raw_N0 = 2131230897;
    public static int raw_O = 2131230795;
    public static int raw_O1 = 2131230963;
    public static int raw_O0 = 2131230898;
    public static int raw_P = 2131230796;
    public static int raw_P1 = 2131230964;
    public static int raw_P0 = 2131230900;
    public static int raw_Q = 2131230800;
    public static int raw_Q1 = 2131230970;
    public static int raw_Q0 = 2131230901;
    public static int raw_R = 2131230801;
    public static int raw_R1 = 2131230971;
    public static int raw_R0 = 2131230902;
    public static int raw_S = 2131230805;
    public static int raw_S1 = 2131230972;
    public static int raw_S0 = 2131230903;
    public static int raw_T = 2131230806;
    public static int raw_T1 = 2131230974;
    public static int raw_T0 = 2131230904;
    public static int raw_U = 2131230807;
    public static int raw_U1 = 2131230975;
    public static int raw_U0 = 2131230905;
    public static int raw_V = 2131230810;
    public static int raw_V1 = 2131230977;
    public static int raw_V0 = 2131230906;
    /**
     * From W onward, letters have only a bare name and a suffix-0 name. The suffix-1 group
     * therefore ends at raw_V1 = 2131230977, the largest Raw value.
     */
    public static int raw_W = 2131230816;
    public static int raw_W0 = 2131230907;
    public static int raw_X = 2131230817;
    public static int raw_X0 = 2131230908;
    public static int raw_Y = 2131230818;
    public static int raw_Y0 = 2131230909;
    public static int raw_Z = 2131230819;
    public static int raw_Z0 = 2131230910;
  }
  
  /**
   * Fifteen fields run one apart from bool_a = 2131296256 to bool_o = 2131296270, in letter order.
   * For example, bool_k is the eleventh letter: 2131296256 + 10 = 2131296266.
   */
  public static final class Bool {
    private Bool() {}
    public static int bool_a = 2131296256;
    public static int bool_b = 2131296257;
    public static int bool_c = 2131296258;
    public static int bool_d = 2131296259;
    public static int bool_e = 2131296260;
    public static int bool_f = 2131296261;
    public static int bool_g = 2131296262;
    public static int bool_h = 2131296263;
    public static int bool_i = 2131296264;
    public static int bool_j = 2131296265;
    public static int bool_k = 2131296266;
    public static int bool_l = 2131296267;
    public static int bool_m = 2131296268;
    public static int bool_n = 2131296269;
    public static int bool_o = 2131296270;
  }
  
  /**
   * Inside the body of ResourceIds, including the other nested classes, the simple name Integer
   * refers to this class and not to java.lang.Integer. Code there that needs the standard class
   * has to write java.lang.Integer in full. Code that imports app.resources3.ResourceIds.Integer
   * gets the same shadowing. The four fields run one apart, from 2131361792 to 2131361795.
   */
  public static final class Integer {
    private Integer() {}
    public static int integer_a = 2131361792;
    public static int integer_b = 2131361793;
    public static int integer_c = 2131361794;
    public static int integer_d = 2131361795;
  }
  
  /**
   * Values run one apart from menu_a = 2131427328 through menu_z and on to menu_B = 2131427355.
   * Two skips follow in the uppercase letters. After the uppercase run, menu_a0 and menu_b0
   * continue directly from menu_Z = 2131427390, holding 2131427391 and 2131427392, even though
   * they are declared right after menu_a and menu_b.
   */
  public static final class Menu {
    private Menu() {}
    public static int menu_a = 2131427328;
    public static int menu_a0 = 2131427391;
    public static int menu_b = 2131427329;
    public static int menu_b0 = 2131427392;
    public static int menu_c = 2131427330;
    public static int menu_d = 2131427331;
    public static int menu_e = 2131427332;
    public static int menu_f = 2131427333;
    public static int menu_g = 2131427334;
    public static int menu_h = 2131427335;
    public static int menu_i = 2131427336;
    public static int menu_j = 2131427337;
    public static int menu_k = 2131427338;
    public static int menu_l = 2131427339;
    public static int menu_m = 2131427340;
    public static int menu_n = 2131427341;
    public static int menu_o = 2131427342;
    public static int menu_p = 2131427343;
    public static int menu_q = 2131427344;
    public static int menu_r = 2131427345;
    public static int menu_s = 2131427346;
    public static int menu_t = 2131427347;
    public static int menu_u = 2131427348;
    public static int menu_v = 2131427349;
    public static int menu_w = 2131427350;
    public static int menu_x = 2131427351;
    public static int menu_y = 2131427352;
    public static int menu_z = 2131427353;
    public static int menu_A = 2131427354;
    public static int menu_B = 2131427355;
    /**
     * menu_B is 2131427355 and menu_C is 2131427362, so 2131427356 to 2131427361 belong to no
     * field. menu_C through menu_P then run one apart, ending at 2131427375.
     */
    public static int menu_C = 2131427362;
    public static int menu_D = 2131427363;
    public static int menu_E = 2131427364;
    public static int menu_F = 2131427365;
    public static int menu_G = 2131427366;
    public static int menu_H = 2131427367;
    public static int menu_I = 2131427368;
    public static int menu_J = 2131427369;
    public static int menu_K = 2131427370;
    public static int menu_L = 2131427371;
    public static int menu_M = 2131427372;
    public static int menu_N = 2131427373;
    public static int menu_O = 2131427374;
    public static int menu_P = 2131427375;
    /**
     * menu_P is 2131427375 and menu_Q is 2131427381, leaving 2131427376 to 2131427380 unused here.
     * menu_Q through menu_Z run one apart, up to 2131427390.
     */
    public static int menu_Q = 2131427381;
    public static int menu_R = 2131427382;
    public static int menu_S = 2131427383;
    public static int menu_T = 2131427384;
    public static int menu_U = 2131427385;
    public static int menu_V = 2131427386;
    public static int menu_W = 2131427387;
    public static int menu_X = 2131427388;
    public static int menu_Y = 2131427389;
    public static int menu_Z = 2131427390;
  }
  
  /**
   * Values run one apart from plurals_a = 2131623936 through the lowercase letters and on to
   * plurals_M = 2131623974. Above M, the uppercase values skip irregularly. plurals_a0 and
   * plurals_b0 sit well above plurals_Z = 2131623999, at 2131624011 and 2131624012, even though
   * they are declared right after plurals_a and plurals_b.
   */
  public static final class Plurals {
    private Plurals() {}
    public static int plurals_a = 2131623936;
    public static int plurals_a0 = 2131624011;
    public static int plurals_b = 2131623937;
    public static int plurals_b0 = 2131624012;
    public static int plurals_c = 2131623938;
    public static int plurals_d = 2131623939;
    public static int plurals_e = 2131623940;
    public static int plurals_f = 2131623941;
    public static int plurals_g = 2131623942;
    public static int plurals_h = 2131623943;
    public static int plurals_i = 2131623944;
    public static int plurals_j = 2131623945;
    public static int plurals_k = 2131623946;
    public static int plurals_l = 2131623947;
    public static int plurals_m = 2131623948;
    public static int plurals_n = 2131623949;
    public static int plurals_o = 2131623950;
    public static int plurals_p = 2131623951;
    public static int plurals_q = 2131623952;
    public static int plurals_r = 2131623953;
    public static int plurals_s = 2131623954;
    public static int plurals_t = 2131623955;
    public static int plurals_u = 2131623956;
    public static int plurals_v = 2131623957;
    public static int plurals_w = 2131623958;
    public static int plurals_x = 2131623959;
    public static int plurals_y = 2131623960;
    public static int plurals_z = 2131623961;
    public static int plurals_A = 2131623962;
    public static int plurals_B = 2131623963;
    public static int plurals_C = 2131623964;
    public static int plurals_D = 2131623965;
    public static int plurals_E = 2131623966;
    public static int plurals_F = 2131623967;
    public static int plurals_G = 2131623968;
    public static int plurals_H = 2131623969;
    public static int plurals_I = 2131623970;
    public static int plurals_J = 2131623971;
    public static int plurals_K = 2131623972;
    public static int plurals_L = 2131623973;
    public static int plurals_M = 2131623974;
    /**
     * The uppercase run breaks here. plurals_M is 2131623974 and plurals_N is 2131623978, so three
     * values are unused. Later skips differ in size; for example, plurals_T is 2131623987 and
     * plurals_U is 2131623993.
     */
    public static int plurals_N = 2131623978;
    public static int plurals_O = 2131623979;
    public static int plurals_P = 2131623981;
    public static int plurals_Q = 2131623982;
    public static int plurals_R = 2131623984;
    public static int plurals_S = 2131623985;
    public static int plurals_T = 2131623987;
    public static int plurals_U = 2131623993;
    public static int plurals_V = 2131623995;
    public static int plurals_W = 2131623996;
    public static int plurals_X = 2131623997;
    public static int plurals_Y = 2131623998;
    public static int plurals_Z = 2131623999;
  }
  
  /**
   * The largest holder here. Bare lowercase names hold the smallest values, bare uppercase names
   * come next, and then the suffix groups. Each of these runs has skips and several places where
   * names and values are out of step. Because of this, neither letter order nor suffix gives a
   * reliable value, and every value has to be read from its own declaration.
   */
  public static final class Strings {
    private Strings() {}
    /**
     * Uppercase names are declared first but are not the smallest values. strings_A = 2131689502
     * comes directly after strings_z = 2131689501, and the bare uppercase run continues one apart
     * to strings_Z = 2131689527.
     */
    public static int strings_A = 2131689502;
    public static int strings_A0 = 2131689545;
    public static int strings_A1 = 2131689606;
    public static int strings_A2 = 2131689658;
    public static int strings_A3 = 2131689713;
    public static int strings_A4 = 2131689765;
    public static int strings_A5 = 2131689797;
    public static int strings_A6 = 2131689867;
    public static int strings_A7 = 2131689921;
    /**
     * strings_A8 = 2131689973 is the largest value in Strings and in any holder. It is the only
     * uppercase name with suffix 8. The lowercase suffix-8 names strings_a8 to strings_z8 sit just
     * below it.
     */
    public static int strings_A8 = 2131689973;
    public static int strings_B = 2131689503;
    public static int strings_B0 = 2131689546;
    public static int strings_B1 = 2131689607;
    public static int strings_B2 = 2131689659;
    public static int strings_B3 = 2131689714;
    public static int strings_B4 = 2131689766;
    public static int strings_B5 = 2131689799;
    public static int strings_B6 = 2131689868;
    public static int strings_B7 = 2131689922;
    public static int strings_C = 2131689504;
    public static int strings_C0 = 2131689547;
    public static int strings_C1 = 2131689608;
    public static int strings_C2 = 2131689660;
    public static int strings_C3 = 2131689715;
    public static int strings_C4 = 2131689767;
    public static int strings_C5 = 2131689800;
    public static int strings_C6 = 2131689869;
    public static int strings_C7 = 2131689923;
    public static int strings_D = 2131689505;
    /**
     * Within the suffix-0 group, strings_D0 is 2131689551, higher than strings_E0, F0 and G0
     * (2131689548–2131689550). Ascending letters here do not mean ascending values. A similar swap
     * occurs later, where strings_L0 = 2131689559 is above strings_M0, N0 and O0.
     */
    public static int strings_D0 = 2131689551;
    public static int strings_D1 = 2131689609;
    public static int strings_D2 = 2131689661;
    public static int strings_D3 = 2131689716;
    public static int strings_D4 = 2131689768;
    public static int strings_D5 = 2131689801;
    public static int strings_D6 = 2131689872;
    public static int strings_D7 = 2131689924;
    public static int strings_E = 2131689506;
    public static int strings_E0 = 2131689548;
    public static int strings_E1 = 2131689610;
    public static int strings_E2 = 2131689662;
    public static int strings_E3 = 2131689717;
    public static int strings_E4 = 2131689769;
    public static int strings_E5 = 2131689804;
    public static int strings_E6 = 2131689873;
    public static int strings_E7 = 2131689925;
    public static int strings_F = 2131689507;
    public static int strings_F0 = 2131689549;
    public static int strings_F1 = 2131689611;
    public static int strings_F2 = 2131689663;
    public static int strings_F3 = 2131689718;
    public static int strings_F4 = 2131689770;
    public static int strings_F5 = 2131689802;
    public static int strings_F6 = 2131689874;
    public static int strings_F7 = 2131689926;
    public static int strings_G = 2131689508;
    public static int strings_G0 = 2131689550;
    public static int strings_G1 = 2131689612;
    public static int strings_G2 = 2131689664;
    public static int strings_G3 = 2131689719;
    public static int strings_G4 = 2131689771;
    public static int strings_G5 = 2131689803;
    public static int strings_G6 = 2131689875;
    public static int strings_G7 = 2131689927;
    public static int strings_H = 2131689509;
    public static int strings_H0 = 2131689552;
    public static int strings_H1 = 2131689613;
    public static int strings_H2 = 2131689665;
    public static int strings_H3 = 2131689720;
    public static int strings_H4 = 2131689772;
    public static int strings_H5 = 2131689805;
    public static int strings_H6 = 2131689876;
    public static int strings_H7 = 2131689928;
    public static int strings_I = 2131689510;
    public static int strings_I0 = 2131689553;
    public static int strings_I1 = 2131689614;
    public static int strings_I2 = 2131689666;
    public static int strings_I3 = 2131689721;
    public static int strings_I4 = 2131689773;
    public static int strings_I5 = 2131689806;
    public static int strings_I6 = 2131689877;
    public static int strings_I7 = 2131689929;
    public static int strings_J = 2131689511;
    public static int strings_J0 = 2131689554;
    public static int strings_J1 = 2131689615;
    public static int strings_J2 = 2131689667;
    public static int strings_J3 = 2131689722;
    public static int strings_J4 = 2131689774;
    public static int strings_J5 = 2131689807;
    public static int strings_J6 = 2131689878;
    public static int strings_J7 = 2131689930;
    public static int strings_K = 2131689512;
    public static int strings_K0 = 2131689555;
    public static int strings_K1 = 2131689616;
    public static int strings_K2 = 2131689668;
    public static int strings_K3 = 2131689723;
    public static int strings_K4 = 2131689775;
    public static int strings_K5 = 2131689808;
    public static int strings_K6 = 2131689879;
    public static int strings_K7 = 2131689931;
    public static int strings_L = 2131689513;
    public static int strings_L0 = 2131689559;
    public static int strings_L1 = 2131689617;
    public static int strings_L2 = 2131689669;
    public static int strings_L3 = 2131689724;
    public static int strings_L4 = 2131689776;
    public static int strings_L5 = 2131689809;
    public static int strings_L6 = 2131689880;
    public static int strings_L7 = 2131689932;
    public static int strings_M = 2131689514;
    public static int strings_M0 = 2131689556;
    public static int strings_M1 = 2131689618;
    public static int strings_M2 = 2131689670;
    public static int strings_M3 = 2131689725;
    public static int strings_M4 = 2131689777;
    public static int strings_M5 = 2131689810;
    public static int strings_M6 = 2131689881;
    public static int strings_M7 = 2131689933;
    public static int strings_N = 2131689515;
    public static int strings_N0 = 2131689557;
    public static int strings_N1 = 2131689619;
    public static int strings_N2 = 2131689671;
    public static int strings_N3 = 2131689726;
    public static int strings_N4 = 2131689778;
    public static int strings_N5 = 2131689811;
    public static int strings_N6 = 2131689882;
    public static int strings_N7 = 2131689934;
    public static int strings_O = 2131689516;
    public static int strings_O0 = 2131689558;
    public static int strings_O1 = 2131689620;
    public static int strings_O2 = 2131689672;
    public static int strings_O3 = 2131689727;
    public static int strings_O4 = 2131689779;
    public static int strings_O5 = 2131689812;
    public static int strings_O6 = 2131689883;
    public static int strings_O7 = 2131689935;
    public static int strings_P = 2131689517;
    public static int strings_P0 = 2131689560;
    public static int strings_P1 = 2131689626;
    public static int strings_P2 = 2131689674;
    public static int strings_P3 = 2131689728;
    public static int strings_P4 = 2131689780;
    public static int strings_P5 = 2131689813;
    public static int strings_P6 = 2131689884;
    public static int strings_P7 = 2131689936;
    public static int strings_Q = 2131689518;
    public static int strings_Q0 = 2131689561;
    public static int strings_Q1 = 2131689627;
    public static int strings_Q2 = 2131689675;
    public static int strings_Q3 = 2131689729;
    public static int strings_Q4 = 2131689781;
    public static int strings_Q5 = 2131689814;
    public static int strings_Q6 = 2131689885;
    public static int strings_Q7 = 2131689937;
    public static int strings_R = 2131689519;
    public static int strings_R0 = 2131689562;
    public static int strings_R1 = 2131689621;
    public static int strings_R2 = 2131689676;
    public static int strings_R3 = 2131689730;
    public static int strings_R4 = 2131689782;
    public static int strings_R5 = 2131689815;
    public static int strings_R6 = 2131689886;
    public static int strings_R7 = 2131689938;
    public static int strings_S = 2131689520;
    public static int strings_S0 = 2131689563;
    public static int strings_S1 = 2131689622;
    public static int strings_S2 = 2131689677;
    public static int strings_S3 = 2131689731;
    public static int strings_S4 = 2131689783;
    public static int strings_S5 = 2131689816;
    public static int strings_S6 = 2131689887;
    public static int strings_S7 = 2131689939;
    public static int strings_T = 2131689521;
    public static int strings_T0 = 2131689564;
    public static int strings_T1 = 2131689623;
    public static int strings_T2 = 2131689678;
    public static int strings_T3 = 2131689732;
    public static int strings_T4 = 2131689784;
    public static int strings_T5 = 2131689817;
    public static int strings_T6 = 2131689888;
    public static int strings_T7 = 2131689940;
    public static int strings_U = 2131689522;
    public static int strings_U0 = 2131689568;
    public static int strings_U1 = 2131689624;
    public static int strings_U2 = 2131689679;
    public static int strings_U3 = 2131689733;
    public static int strings_U4 = 2131689785;
    public static int strings_U5 = 2131689820;
    public static int strings_U6 = 2131689889;
    public static int strings_U7 = 2131689941;
    public static int strings_V = 2131689523;
    public static int strings_V0 = 2131689565;
    public static int strings_V1 = 2131689625;
    public static int strings_V2 = 2131689680;
    public static int strings_V3 = 2131689734;
    /**
     * Within this letter, strings_V4 (2131689834) is higher than strings_V5 (2131689818). The same
     * order holds for W through Z and for the lowercase letters a through n, so a larger suffix
     * digit does not always mean a larger value.
     */
    public static int strings_V4 = 2131689834;
    public static int strings_V5 = 2131689818;
    public static int strings_V6 = 2131689890;
    public static int strings_V7 = 2131689942;
    public static int strings_W = 2131689524;
    public static int strings_W0 = 2131689566;
    public static int strings_W1 = 2131689628;
    public static int strings_W2 = 2131689681;
    public static int strings_W3 = 2131689735;
    public static int strings_W4 = 2131689835;
    public static int strings_W5 = 2131689819;
    public static int strings_W6 = 2131689891;
    public static int strings_W7 = 2131689943;
    public static int strings_X = 2131689525;
    public static int strings_X0 = 2131689567;
    public static int strings_X1 = 2131689629;
    public static int strings_X2 = 2131689682;
    public static int strings_X3 = 2131689736;
    public static int strings_X4 = 2131689836;
    public static int strings_X5 = 2131689821;
    public static int strings_X6 = 2131689892;
    public static int strings_X7 = 2131689944;
    public static int strings_Y = 2131689526;
    public static int strings_Y0 = 2131689585;
    public static int strings_Y1 = 2131689630;
    public static int strings_Y2 = 2131689683;
    public static int strings_Y3 = 2131689737;
    public static int strings_Y4 = 2131689837;
    public static int strings_Y5 = 2131689822;
    public static int strings_Y6 = 2131689893;
    public static int strings_Y7 = 2131689945;
    public static int strings_Z = 2131689527;
    public static int strings_Z0 = 2131689586;
    public static int strings_Z1 = 2131689631;
    public static int strings_Z2 = 2131689684;
    public static int strings_Z3 = 2131689738;
    public static int strings_Z4 = 2131689838;
    public static int strings_Z5 = 2131689823;
    public static int strings_Z6 = 2131689894;
    public static int strings_Z7 = 2131689946;
    /**
     * strings_a = 2131689472 is the smallest value in Strings. The bare lowercase run goes one
     * apart only to strings_f = 2131689477.
     */
    public static int strings_a = 2131689472;
    public static int strings_a0 = 2131689528;
    public static int strings_a1 = 2131689578;
    public static int strings_a2 = 2131689632;
    public static int strings_a3 = 2131689685;
    public static int strings_a4 = 2131689739;
    /**
     * Here the suffix-5 value is above the suffix-6 value: strings_a5 is 2131689839 and strings_a6
     * is 2131689824. The comparison therefore has to be made on the declared numbers, not on the
     * suffixes.
     */
    public static int strings_a5 = 2131689839;
    public static int strings_a6 = 2131689824;
    public static int strings_a7 = 2131689895;
    public static int strings_a8 = 2131689947;
    public static int strings_b = 2131689473;
    public static int strings_b0 = 2131689529;
    public static int strings_b1 = 2131689579;
    public static int strings_b2 = 2131689633;
    public static int strings_b3 = 2131689686;
    public static int strings_b4 = 2131689740;
    public static int strings_b5 = 2131689840;
    public static int strings_b6 = 2131689825;
    public static int strings_b7 = 2131689896;
    public static int strings_b8 = 2131689948;
    public static int strings_c = 2131689474;
    public static int strings_c0 = 2131689530;
    public static int strings_c1 = 2131689580;
    public static int strings_c2 = 2131689634;
    public static int strings_c3 = 2131689687;
    public static int strings_c4 = 2131689741;
    public static int strings_c5 = 2131689841;
    public static int strings_c6 = 2131689826;
    public static int strings_c7 = 2131689897;
    public static int strings_c8 = 2131689949;
    public static int strings_d = 2131689475;
    public static int strings_d0 = 2131689531;
    public static int strings_d1 = 2131689581;
    public static int strings_d2 = 2131689635;
    public static int strings_d3 = 2131689688;
    public static int strings_d4 = 2131689742;
    public static int strings_d5 = 2131689842;
    public static int strings_d6 = 2131689829;
    public static int strings_d7 = 2131689898;
    public static int strings_d8 = 2131689950;
    public static int strings_e = 2131689476;
    public static int strings_e0 = 2131689532;
    public static int strings_e1 = 2131689582;
    public static int strings_e2 = 2131689636;
    public static int strings_e3 = 2131689689;
    public static int strings_e4 = 2131689743;
    public static int strings_e5 = 2131689843;
    public static int strings_e6 = 2131689827;
    public static int strings_e7 = 2131689899;
    public static int strings_e8 = 2131689951;
    public static int strings_f = 2131689477;
    public static int strings_f0 = 2131689533;
    public static int strings_f1 = 2131689583;
    public static int strings_f2 = 2131689637;
    public static int strings_f3 = 2131689690;
    public static int strings_f4 = 2131689744;
    public static int strings_f5 = 2131689844;
    public static int strings_f6 = 2131689828;
    public static int strings_f7 = 2131689900;
    public static int strings_f8 = 2131689952;
    /**
     * The bare lowercase run skips here. strings_f is 2131689477 and strings_g is 2131689482, so
     * 2131689478 to 2131689481 belong to no field in this class.
     */
    public static int strings_g = 2131689482;
    public static int strings_g0 = 2131689534;
    public static int strings_g1 = 2131689584;
    public static int strings_g2 = 2131689638;
    public static int strings_g3 = 2131689691;
    public static int strings_g4 = 2131689745;
    public static int strings_g5 = 2131689845;
    public static int strings_g6 = 2131689830;
    public static int strings_g7 = 2131689901;
    public static int strings_g8 = 2131689957;
    public static int strings_h = 2131689483;
    public static int strings_h0 = 2131689535;
    public static int strings_h1 = 2131689591;
    public static int strings_h2 = 2131689639;
    public static int strings_h3 = 2131689692;
    public static int strings_h4 = 2131689746;
    public static int strings_h5 = 2131689846;
    public static int strings_h6 = 2131689831;
    public static int strings_h7 = 2131689902;
    public static int strings_h8 = 2131689953;
    public static int strings_i = 2131689484;
    public static int strings_i0 = 2131689536;
    public static int strings_i1 = 2131689587;
    public static int strings_i2 = 2131689640;
    public static int strings_i3 = 2131689693;
    public static int strings_i4 = 2131689747;
    public static int strings_i5 = 2131689847;
    public static int strings_i6 = 2131689832;
    public static int strings_i7 = 2131689903;
    public static int strings_i8 = 2131689954;
    public static int strings_j = 2131689485;
    public static int strings_j0 = 2131689537;
    public static int strings_j1 = 2131689588;
    public static int strings_j2 = 2131689641;
    public static int strings_j3 = 2131689694;
    public static int strings_j4 = 2131689748;
    public static int strings_j5 = 2131689848;
    public static int strings_j6 = 2131689833;
    public static int strings_j7 = 2131689904;
    public static int strings_j8 = 2131689955;
    public static int strings_k = 2131689486;
    public static int strings_k0 = 2131689569;
    public static int strings_k1 = 2131689589;
    public static int strings_k2 = 2131689642;
    public static int strings_k3 = 2131689695;
    public static int strings_k4 = 2131689749;
    public static int strings_k5 = 2131689849;
    public static int strings_k6 = 2131689853;
    public static int strings_k7 = 2131689905;
    public static int strings_k8 = 2131689956;
    public static int strings_l = 2131689487;
    public static int strings_l0 = 2131689570;
    public static int strings_l1 = 2131689590;
    public static int strings_l2 = 2131689643;
    public static int strings_l3 = 2131689696;
    public static int strings_l4 = 2131689750;
    public static int strings_l5 = 2131689850;
    public static int strings_l6 = 2131689854;
    public static int strings_l7 = 2131689906;
    public static int strings_l8 = 2131689958;
    /**
     * strings_m (2131689489) is one above strings_n (2131689488), although m is declared first and
     * comes first in the alphabet. This is one of the places where letter order and value order
     * disagree.
     */
    public static int strings_m = 2131689489;
    public static int strings_m0 = 2131689571;
    public static int strings_m1 = 2131689592;
    public static int strings_m2 = 2131689644;
    public static int strings_m3 = 2131689702;
    public static int strings_m4 = 2131689751;
    public static int strings_m5 = 2131689851;
    public static int strings_m6 = 2131689855;
    public static int strings_m7 = 2131689907;
    public static int strings_m8 = 2131689959;
    public static int strings_n = 2131689488;
    public static int strings_n0 = 2131689572;
    public static int strings_n1 = 2131689593;
    public static int strings_n2 = 2131689645;
    public static int strings_n3 = 2131689697;
    public static int strings_n4 = 2131689752;
    public static int strings_n5 = 2131689852;
    public static int strings_n6 = 2131689856;
    public static int strings_n7 = 2131689908;
    public static int strings_n8 = 2131689960;
    public static int strings_o = 2131689490;
    public static int strings_o0 = 2131689573;
    public static int strings_o1 = 2131689594;
    public static int strings_o2 = 2131689646;
    public static int strings_o3 = 2131689698;
    public static int strings_o4 = 2131689753;
    public static int strings_o5 = 2131689786;
    public static int strings_o6 = 2131689857;
    public static int strings_o7 = 2131689909;
    public static int strings_o8 = 2131689961;
    public static int strings_p = 2131689491;
    public static int strings_p0 = 2131689574;
    public static int strings_p1 = 2131689595;
    public static int strings_p2 = 2131689647;
    public static int strings_p3 = 2131689699;
    public static int strings_p4 = 2131689754;
    public static int strings_p5 = 2131689787;
    public static int strings_p6 = 2131689858;
    public static int strings_p7 = 2131689910;
    public static int strings_p8 = 2131689962;
    public static int strings_q = 2131689492;
    public static int strings_q0 = 2131689575;
    public static int strings_q1 = 2131689596;
    public static int strings_q2 = 2131689648;
    public static int strings_q3 = 2131689700;
    public static int strings_q4 = 2131689755;
    public static int strings_q5 = 2131689788;
    public static int strings_q6 = 2131689859;
    public static int strings_q7 = 2131689911;
    public static int strings_q8 = 2131689963;
    public static int strings_r = 2131689493;
    public static int strings_r0 = 2131689576;
    public static int strings_r1 = 2131689597;
    public static int strings_r2 = 2131689649;
    public static int strings_r3 = 2131689701;
    public static int strings_r4 = 2131689756;
    public static int strings_r5 = 2131689789;
    public static int strings_r6 = 2131689860;
    public static int strings_r7 = 2131689912;
    public static int strings_r8 = 2131689964;
    public static int strings_s = 2131689494;
    public static int strings_s0 = 2131689577;
    public static int strings_s1 = 2131689598;
    public static int strings_s2 = 2131689650;
    public static int strings_s3 = 2131689703;
    public static int strings_s4 = 2131689757;
    public static int strings_s5 = 2131689790;
    public static int strings_s6 = 2131689861;
    public static int strings_s7 = 2131689913;
    public static int strings_s8 = 2131689965;
    public static int strings_t = 2131689495;
    public static int strings_t0 = 2131689538;
    public static int strings_t1 = 2131689599;
    public static int strings_t2 = 2131689651;
    public static int strings_t3 = 2131689704;
    public static int strings_t4 = 2131689758;
    public static int strings_t5 = 2131689793;
    public static int strings_t6 = 2131689862;
    public static int strings_t7 = 2131689914;
    public static int strings_t8 = 2131689966;
    public static int strings_u = 2131689496;
    public static int strings_u0 = 2131689539;
    public static int strings_u1 = 2131689600;
    public static int strings_u2 = 2131689652;
    public static int strings_u3 = 2131689707;
    public static int strings_u4 = 2131689759;
    public static int strings_u5 = 2131689791;
    public static int strings_u6 = 2131689863;
    public static int strings_u7 = 2131689915;
    public static int strings_u8 = 2131689967;
    public static int strings_v = 2131689497;
    public static int strings_v0 = 2131689540;
    public static int strings_v1 = 2131689605;
    public static int strings_v2 = 2131689653;
    public static int strings_v3 = 2131689708;
    public static int strings_v4 = 2131689760;
    public static int strings_v5 = 2131689792;
    public static int strings_v6 = 2131689864;
    public static int strings_v7 = 2131689916;
    public static int strings_v8 = 2131689968;
    public static int strings_w = 2131689498;
    public static int strings_w0 = 2131689544;
    public static int strings_w1 = 2131689601;
    public static int strings_w2 = 2131689654;
    public static int strings_w3 = 2131689709;
    public static int strings_w4 = 2131689761;
    public static int strings_w5 = 2131689794;
    public static int strings_w6 = 2131689870;
    public static int strings_w7 = 2131689917;
    public static int strings_w8 = 2131689969;
    public static int strings_x = 2131689499;
    public static int strings_x0 = 2131689541;
    public static int strings_x1 = 2131689602;
    public static int strings_x2 = 2131689655;
    public static int strings_x3 = 2131689710;
    public static int strings_x4 = 2131689762;
    public static int strings_x5 = 2131689795;
    public static int strings_x6 = 2131689871;
    public static int strings_x7 = 2131689918;
    public static int strings_x8 = 2131689970;
    public static int strings_y = 2131689500;
    public static int strings_y0 = 2131689542;
    public static int strings_y1 = 2131689603;
    public static int strings_y2 = 2131689656;
    public static int strings_y3 = 2131689711;
    public static int strings_y4 = 2131689763;
    public static int strings_y5 = 2131689798;
    public static int strings_y6 = 2131689865;
    public static int strings_y7 = 2131689919;
    public static int strings_y8 = 2131689971;
    public static int strings_z = 2131689501;
    public static int strings_z0 = 2131689543;
    public static int strings_z1 = 2131689604;
    public static int strings_z2 = 2131689657;
    public static int strings_z3 = 2131689712;
    public static int strings_z4 = 2131689764;
    public static int strings_z5 = 2131689796;
    public static int strings_z6 = 2131689866;
    public static int strings_z7 = 2131689920;
    public static int strings_z8 = 2131689972;
  }
  
  /**
   * Holds two kinds of field. The int fields carry small values from 0 to 120 and never fall in
   * the ranges of the other holders. Many of them share a value, so, unlike in the other holders,
   * two names with the same number are normal here. The int[] fields come last. In each array, the
   * entries are listed in strictly ascending order, and every entry is either a Layout value or a
   * number far below every range in this file.
   */
  public static final class Styleable {
    private Styleable() {}
    /**
     * The bare names from styleable_b to styleable_D count up by one in a–z then A–Z order, from 0
     * to 28. styleable_b has no initializer, so it holds 0. So styleable_m, the twelfth name after
     * b, holds 11, and styleable_A holds 25. The value 25 is shared with other names such as
     * styleable_P7 and styleable_Jb, so a value alone does not identify a field.
     */
    public static int styleable_A = 25;
    public static int styleable_A1 = 31;
    public static int styleable_A2 = 83;
    public static int styleable_A3 = 6;
    public static int styleable_A4 = 26;
    public static int styleable_A5 = 5;
    /**
     * A field without an initializer takes Java's default of 0. No static block assigns these
     * fields, so styleable_A6, styleable_B0, styleable_Bc and every other field declared this way
     * hold 0 until some code assigns to them.
     */
    public static int styleable_A6;
    public static int styleable_A7 = 10;
    public static int styleable_A8 = 22;
    public static int styleable_A9 = 2;
    public static int styleable_Aa = 4;
    public static int styleable_Ab = 16;
    public static int styleable_B = 26;
    public static int styleable_B0;
    public static int styleable_B1 = 32;
    public static int styleable_B2 = 84;
    public static int styleable_B3 = 7;
    public static int styleable_B4 = 27;
    public static int styleable_B5 = 6;
    public static int styleable_B6 = 1;
    public static int styleable_B7 = 11;
    public static int styleable_B9 = 3;
    public static int styleable_Ba = 5;
    public static int styleable_Bb = 17;
    public static int styleable_Bc;
    public static int styleable_C = 27;
    public static int styleable_C0 = 1;
    public static int styleable_C1 = 33;
    public static int styleable_C2 = 85;
    public static int styleable_C3 = 8;
    public static int styleable_C4 = 28;
    public static int styleable_C6 = 2;
    public static int styleable_C7 = 12;
    public static int styleable_C8;
    public static int styleable_C9 = 4;
    public static int styleable_Ca = 6;
    public static int styleable_Cb = 18;
    public static int styleable_Cc = 1;
    public static int styleable_D = 28;
    public static int styleable_D0 = 2;
    public static int styleable_D1 = 34;
    public static int styleable_D2 = 86;
    public static int styleable_D3 = 9;
    public static int styleable_D4 = 29;
    public static int styleable_D5;
    public static int styleable_D7 = 13;
    public static int styleable_D8 = 1;
    public static int styleable_D9 = 5;
    public static int styleable_Da = 7;
    public static int styleable_Db = 19;
    public static int styleable_Dc = 2;
    public static int styleable_E0 = 3;
    public static int styleable_E1 = 35;
    public static int styleable_E2 = 87;
    public static int styleable_E4 = 30;
    public static int styleable_E5 = 1;
    public static int styleable_E6;
    public static int styleable_E7 = 14;
    public static int styleable_E8 = 2;
    public static int styleable_E9 = 6;
    public static int styleable_Ea = 8;
    public static int styleable_Eb = 20;
    /**
     * styleable_F and styleable_H have no initializer and hold 0. styleable_E, styleable_G and
     * styleable_I are not int fields at all; they are arrays declared at the end of the class. The
     * bare uppercase series therefore has no single rule, unlike the run from b to D.
     */
    public static int styleable_F;
    public static int styleable_F0 = 4;
    public static int styleable_F1 = 36;
    public static int styleable_F2 = 88;
    public static int styleable_F3;
    public static int styleable_F4 = 31;
    public static int styleable_F6 = 1;
    public static int styleable_F7 = 15;
    public static int styleable_F8 = 3;
    public static int styleable_F9 = 7;
    public static int styleable_Fa = 9;
    public static int styleable_Fb = 21;
    public static int styleable_Fc;
    public static int styleable_G0 = 5;
    public static int styleable_G1 = 37;
    public static int styleable_G2 = 89;
    public static int styleable_G3 = 1;
    public static int styleable_G4 = 32;
    public static int styleable_G5;
    public static int styleable_G6 = 2;
    public static int styleable_G7 = 16;
    public static int styleable_G8 = 4;
    public static int styleable_G9 = 8;
    public static int styleable_Ga = 10;
    public static int styleable_Gb = 22;
    public static int styleable_Gc = 1;
    public static int styleable_H;
    public static int styleable_H0 = 6;
    public static int styleable_H1 = 38;
    public static int styleable_H2 = 90;
    public static int styleable_H3 = 2;
    public static int styleable_H4 = 33;
    public static int styleable_H5 = 1;
    public static int styleable_H6 = 3;
    public static int styleable_H7 = 17;
    public static int styleable_H8 = 5;
    public static int styleable_H9 = 9;
    public static int styleable_Ha = 11;
    public static int styleable_Hb = 23;
    public static int styleable_Hc = 2;
    public static int styleable_I1 = 39;
    public static int styleable_I2 = 91;
    public static int styleable_I3 = 3;
    public static int styleable_I5 = 2;
    public static int styleable_I6 = 4;
    public static int styleable_I7 = 18;
    public static int styleable_I8 = 6;
    public static int styleable_I9 = 10;
    public static int styleable_Ia = 12;
    public static int styleable_Ib = 24;
    public static int styleable_J;
    public static int styleable_J0;
    public static int styleable_J1 = 40;
    public static int styleable_J2 = 92;
    public static int styleable_J4;
    public static int styleable_J5 = 3;
    public static int styleable_J6 = 5;
    public static int styleable_J7 = 19;
    public static int styleable_J8 = 7;
    public static int styleable_J9 = 11;
    public static int styleable_Ja = 13;
    public static int styleable_Jb = 25;
    /**
     * From K to O, the bare uppercase names count up from 1 to 5. R, U, V, W, X, Y and Z start a
     * similar count again from 1. Names such as styleable_K0 and styleable_K4 repeat the same
     * small numbers, so the ints stay well below 30 outside the suffix-1, suffix-2 and suffix-3
     * series.
     */
    public static int styleable_K = 1;
    public static int styleable_K0 = 1;
    public static int styleable_K1 = 41;
    public static int styleable_K2 = 93;
    public static int styleable_K3;
    public static int styleable_K4 = 1;
    public static int styleable_K5 = 4;
    public static int styleable_K6 = 6;
    public static int styleable_K7 = 20;
    public static int styleable_K8 = 8;
    public static int styleable_K9 = 12;
    public static int styleable_Ka = 14;
    public static int styleable_Kb = 26;
    public static int styleable_L = 2;
    public static int styleable_L0 = 2;
    public static int styleable_L1 = 42;
    public static int styleable_L2 = 94;
    public static int styleable_L4 = 2;
    public static int styleable_L5 = 5;
    public static int styleable_L6 = 7;
    public static int styleable_L7 = 21;
    public static int styleable_L9 = 13;
    public static int styleable_La = 15;
    public static int styleable_Lb = 27;
    public static int styleable_M = 3;
    public static int styleable_M0 = 3;
    public static int styleable_M1 = 43;
    public static int styleable_M2 = 95;
    public static int styleable_M3;
    public static int styleable_M4 = 3;
    public static int styleable_M5 = 6;
    public static int styleable_M6 = 8;
    public static int styleable_M7 = 22;
    public static int styleable_M8;
    public static int styleable_M9 = 14;
    public static int styleable_Ma = 16;
    public static int styleable_N = 4;
    public static int styleable_N0 = 4;
    public static int styleable_N1 = 44;
    public static int styleable_N2 = 96;
    public static int styleable_N3 = 1;
    public static int styleable_N4 = 4;
    public static int styleable_N5 = 7;
    public static int styleable_N7 = 23;
    public static int styleable_N8 = 1;
    public static int styleable_N9 = 15;
    public static int styleable_Na = 17;
    public static int styleable_Nb;
    public static int styleable_O = 5;
    public static int styleable_O0 = 5;
    public static int styleable_O1 = 45;
    public static int styleable_O2 = 97;
    public static int styleable_O3 = 2;
    public static int styleable_O4 = 5;
    public static int styleable_O6;
    public static int styleable_O7 = 24;
    public static int styleable_O8 = 2;
    public static int styleable_O9 = 16;
    public static int styleable_Oa = 18;
    public static int styleable_Ob = 1;
    public static int styleable_P0 = 6;
    public static int styleable_P1 = 46;
    public static int styleable_P2 = 98;
    public static int styleable_P3 = 3;
    public static int styleable_P5;
    public static int styleable_P6 = 1;
    public static int styleable_P7 = 25;
    public static int styleable_P8 = 3;
    public static int styleable_Pa = 19;
    public static int styleable_Pb = 2;
    public static int styleable_Q;
    public static int styleable_Q0 = 7;
    public static int styleable_Q1 = 47;
    public static int styleable_Q2 = 99;
    public static int styleable_Q3 = 4;
    public static int styleable_Q4;
    public static int styleable_Q5 = 1;
    public static int styleable_Q6 = 2;
    public static int styleable_Q7 = 26;
    public static int styleable_Q8 = 4;
    public static int styleable_Q9;
    public static int styleable_Qa = 20;
    public static int styleable_R = 1;
    public static int styleable_R0 = 8;
    public static int styleable_R1 = 48;
    public static int styleable_R2 = 100;
    public static int styleable_R3 = 5;
    public static int styleable_R4 = 1;
    public static int styleable_R5 = 2;
    public static int styleable_R6 = 3;
    public static int styleable_R7 = 27;
    public static int styleable_R8 = 5;
    public static int styleable_R9 = 1;
    public static int styleable_Ra = 21;
    public static int styleable_Rb;
    public static int styleable_S0 = 9;
    public static int styleable_S1 = 49;
    public static int styleable_S2 = 101;
    public static int styleable_S3 = 6;
    public static int styleable_S4 = 2;
    public static int styleable_S5 = 3;
    public static int styleable_S7 = 28;
    public static int styleable_S8 = 6;
    public static int styleable_Sa = 22;
    public static int styleable_Sb = 1;
    public static int styleable_T;
    public static int styleable_T0 = 10;
    public static int styleable_T1 = 50;
    public static int styleable_T2 = 102;
    public static int styleable_T3 = 7;
    public static int styleable_T4 = 3;
    public static int styleable_T5 = 4;
    public static int styleable_T6;
    public static int styleable_T7 = 29;
    public static int styleable_T8 = 7;
    public static int styleable_T9;
    public static int styleable_Ta = 23;
    public static int styleable_Tb = 2;
    public static int styleable_U = 1;
    public static int styleable_U1 = 51;
    public static int styleable_U2 = 103;
    public static int styleable_U3 = 8;
    public static int styleable_U4 = 4;
    public static int styleable_U5 = 5;
    public static int styleable_U6 = 1;
    public static int styleable_U7 = 30;
    public static int styleable_U8 = 8;
    public static int styleable_U9 = 1;
    public static int styleable_Ua = 24;
    public static int styleable_Ub = 3;
    public static int styleable_V = 2;
    public static int styleable_V0;
    public static int styleable_V1 = 52;
    public static int styleable_V2 = 104;
    public static int styleable_V3 = 9;
    public static int styleable_V4 = 5;
    public static int styleable_V5 = 6;
    public static int styleable_V7 = 31;
    public static int styleable_V8 = 9;
    public static int styleable_V9 = 2;
    public static int styleable_Vb = 4;
    public static int styleable_W = 3;
    public static int styleable_W0 = 1;
    public static int styleable_W1 = 53;
    public static int styleable_W2 = 105;
    public static int styleable_W3 = 10;
    public static int styleable_W4 = 6;
    public static int styleable_W5 = 7;
    public static int styleable_W6;
    public static int styleable_W8 = 10;
    public static int styleable_Wa;
    public static int styleable_Wb = 5;
    public static int styleable_X = 4;
    public static int styleable_X0 = 2;
    public static int styleable_X1 = 54;
    public static int styleable_X2 = 106;
    public static int styleable_X3 = 11;
    public static int styleable_X4 = 7;
    public static int styleable_X5 = 8;
    public static int styleable_X6 = 1;
    public static int styleable_X7;
    public static int styleable_X8 = 11;
    public static int styleable_X9;
    public static int styleable_Xa = 1;
    public static int styleable_Xb = 6;
    public static int styleable_Y = 5;
    public static int styleable_Y0 = 3;
    public static int styleable_Y1 = 55;
    public static int styleable_Y2 = 107;
    public static int styleable_Y3 = 12;
    public static int styleable_Y4 = 8;
    public static int styleable_Y5 = 9;
    public static int styleable_Y6 = 2;
    public static int styleable_Y7 = 1;
    public static int styleable_Y9 = 1;
    public static int styleable_Ya = 2;
    public static int styleable_Yb = 7;
    public static int styleable_Z = 6;
    public static int styleable_Z0 = 4;
    public static int styleable_Z1 = 56;
    public static int styleable_Z2 = 108;
    public static int styleable_Z4 = 9;
    public static int styleable_Z5 = 10;
    public static int styleable_Z6 = 3;
    public static int styleable_Z7 = 2;
    public static int styleable_Z8;
    public static int styleable_Z9 = 2;
    public static int styleable_Za = 3;
    public static int styleable_Zb = 8;
    public static int styleable_a0 = 7;
    public static int styleable_a1 = 5;
    /**
     * The suffix-1, suffix-2 and suffix-3 names form one unbroken run, checked name by name.
     * styleable_a1 = 5 through styleable_Z1 = 56, then styleable_a2 = 57 through styleable_Z2 =
     * 108, then styleable_a3 = 109 through styleable_l3 = 120, with one added per name in a–z then
     * A–Z order. For example, styleable_Q1 = 5 + 42 = 47, and styleable_k2 = 57 + 10 = 67.
     */
    public static int styleable_a2 = 57;
    public static int styleable_a3 = 109;
    public static int styleable_a4;
    public static int styleable_a5 = 10;
    public static int styleable_a6 = 11;
    public static int styleable_a7 = 4;
    public static int styleable_a8 = 3;
    public static int styleable_a9 = 1;
    public static int styleable_aa = 3;
    public static int styleable_ab = 4;
    public static int styleable_ac = 9;
    /**
     * styleable_b is an int with the default 0. In the same letter, styleable_b0 is an int array
     * and styleable_b1 is the int 6. Java treats these as separate names, and it also treats
     * styleable_b and styleable_B (26) as separate, because names are case-sensitive.
     */
    public static int styleable_b;
    public static int styleable_b1 = 6;
    public static int styleable_b2 = 58;
    public static int styleable_b3 = 110;
    public static int styleable_b4 = 1;
    public static int styleable_b5 = 11;
    public static int styleable_b6 = 12;
    public static int styleable_b7 = 5;
    public static int styleable_b8 = 4;
    public static int styleable_b9 = 2;
    public static int styleable_ba = 4;
    public static int styleable_bb = 5;
    public static int styleable_bc = 10;
    public static int styleable_c = 1;
    public static int styleable_c0;
    public static int styleable_c1 = 7;
    public static int styleable_c2 = 59;
    public static int styleable_c3 = 111;
    public static int styleable_c4 = 2;
    public static int styleable_c5 = 12;
    public static int styleable_c7 = 6;
    public static int styleable_c8 = 5;
    public static int styleable_cb = 6;
    public static int styleable_cc = 11;
    public static int styleable_d = 2;
    public static int styleable_d0 = 1;
    public static int styleable_d1 = 8;
    public static int styleable_d2 = 60;
    public static int styleable_d3 = 112;
    public static int styleable_d4 = 3;
    public static int styleable_d5 = 13;
    public static int styleable_d6;
    public static int styleable_d7 = 7;
    public static int styleable_d9;
    public static int styleable_da;
    public static int styleable_db = 7;
    public static int styleable_dc = 12;
    public static int styleable_e = 3;
    public static int styleable_e0 = 2;
    public static int styleable_e1 = 9;
    public static int styleable_e2 = 61;
    public static int styleable_e3 = 113;
    public static int styleable_e4 = 4;
    public static int styleable_e5 = 14;
    public static int styleable_e7 = 8;
    public static int styleable_e8;
    public static int styleable_ea = 1;
    public static int styleable_eb = 8;
    public static int styleable_ec = 13;
    public static int styleable_f = 4;
    public static int styleable_f0 = 3;
    public static int styleable_f1 = 10;
    public static int styleable_f2 = 62;
    public static int styleable_f3 = 114;
    public static int styleable_f4 = 5;
    public static int styleable_f5 = 15;
    public static int styleable_f6;
    public static int styleable_f7 = 9;
    public static int styleable_f8 = 1;
    public static int styleable_f9;
    public static int styleable_fa = 2;
    public static int styleable_fb = 9;
    public static int styleable_fc = 14;
    public static int styleable_g = 5;
    public static int styleable_g0 = 4;
    public static int styleable_g1 = 11;
    public static int styleable_g2 = 63;
    public static int styleable_g3 = 115;
    public static int styleable_g4 = 6;
    public static int styleable_g6 = 1;
    public static int styleable_g7 = 10;
    public static int styleable_g8 = 2;
    public static int styleable_g9 = 1;
    public static int styleable_ga = 3;
    public static int styleable_gb = 10;
    public static int styleable_gc = 15;
    public static int styleable_h = 6;
    public static int styleable_h0 = 5;
    public static int styleable_h1 = 12;
    public static int styleable_h2 = 64;
    public static int styleable_h3 = 116;
    public static int styleable_h4 = 7;
    public static int styleable_h5;
    public static int styleable_h7 = 11;
    public static int styleable_h8 = 3;
    public static int styleable_ha = 4;
    public static int styleable_hb = 11;
    public static int styleable_hc = 16;
    public static int styleable_i = 7;
    public static int styleable_i1 = 13;
    public static int styleable_i2 = 65;
    public static int styleable_i3 = 117;
    public static int styleable_i4 = 8;
    public static int styleable_i5 = 1;
    public static int styleable_i6;
    public static int styleable_i7 = 12;
    public static int styleable_i8 = 4;
    public static int styleable_i9;
    public static int styleable_ia = 5;
    public static int styleable_ib = 12;
    public static int styleable_ic = 17;
    public static int styleable_j = 8;
    public static int styleable_j0;
    public static int styleable_j1 = 14;
    public static int styleable_j2 = 66;
    public static int styleable_j3 = 118;
    public static int styleable_j4 = 9;
    public static int styleable_j6 = 1;
    public static int styleable_j7 = 13;
    public static int styleable_j8 = 5;
    public static int styleable_j9 = 1;
    public static int styleable_ja = 6;
    public static int styleable_jc = 18;
    public static int styleable_k = 9;
    public static int styleable_k0 = 1;
    public static int styleable_k1 = 15;
    public static int styleable_k2 = 67;
    public static int styleable_k3 = 119;
    public static int styleable_k4 = 10;
    public static int styleable_k5;
    public static int styleable_k6 = 2;
    public static int styleable_k7 = 14;
    public static int styleable_k8 = 6;
    public static int styleable_k9 = 2;
    public static int styleable_ka = 7;
    public static int styleable_kb;
    public static int styleable_kc = 19;
    public static int styleable_l = 10;
    public static int styleable_l0 = 2;
    public static int styleable_l1 = 16;
    public static int styleable_l2 = 68;
    /**
     * styleable_l3 = 120 is the largest int value in Styleable and the end of the run that starts
     * at styleable_a1. The next name in that series, styleable_m3, is an int array, not an int.
     */
    public static int styleable_l3 = 120;
    public static int styleable_l4 = 11;
    public static int styleable_l5 = 1;
    public static int styleable_l6 = 3;
    public static int styleable_l7 = 15;
    public static int styleable_l8 = 7;
    public static int styleable_l9 = 3;
    public static int styleable_la = 8;
    public static int styleable_lb = 1;
    public static int styleable_lc = 20;
    public static int styleable_m = 11;
    public static int styleable_m0 = 3;
    public static int styleable_m1 = 17;
    public static int styleable_m2 = 69;
    public static int styleable_m4 = 12;
    public static int styleable_m5 = 2;
    public static int styleable_m6 = 4;
    public static int styleable_m8 = 8;
    public static int styleable_m9 = 4;
    public static int styleable_ma = 9;
    public static int styleable_mb = 2;
    public static int styleable_mc = 21;
    public static int styleable_n = 12;
    public static int styleable_n1 = 18;
    public static int styleable_n2 = 70;
    public static int styleable_n3;
    public static int styleable_n4 = 13;
    public static int styleable_n6 = 5;
    public static int styleable_n7;
    public static int styleable_n8 = 9;
    public static int styleable_n9 = 5;
    public static int styleable_na = 10;
    public static int styleable_nb = 3;
    public static int styleable_nc = 22;
    public static int styleable_o = 13;
    public static int styleable_o0;
    public static int styleable_o1 = 19;
    public static int styleable_o2 = 71;
    public static int styleable_o3 = 1;
    public static int styleable_o4 = 14;
    public static int styleable_o5;
    public static int styleable_o7 = 1;
    public static int styleable_o8 = 10;
    public static int styleable_o9 = 6;
    public static int styleable_oa = 11;
    public static int styleable_ob = 4;
    public static int styleable_oc = 23;
    public static int styleable_p = 14;
    public static int styleable_p0 = 1;
    public static int styleable_p1 = 20;
    public static int styleable_p2 = 72;
    public static int styleable_p3 = 2;
    public static int styleable_p4 = 15;
    public static int styleable_p5 = 1;
    public static int styleable_p6;
    public static int styleable_p8 = 11;
    public static int styleable_p9 = 7;
    public static int styleable_pa = 12;
    public static int styleable_pb = 5;
    public static int styleable_pc = 24;
    public static int styleable_q = 15;
    public static int styleable_q1 = 21;
    public static int styleable_q2 = 73;
    public static int styleable_q3 = 3;
    public static int styleable_q4 = 16;
    public static int styleable_q5 = 2;
    public static int styleable_q6 = 1;
    public static int styleable_q7;
    public static int styleable_q8 = 12;
    public static int styleable_q9 = 8;
    public static int styleable_qa = 13;
    public static int styleable_qb = 6;
    public static int styleable_qc = 25;
    public static int styleable_r = 16;
    public static int styleable_r0;
    public static int styleable_r1 = 22;
    public static int styleable_r2 = 74;
    public static int styleable_r3 = 4;
    public static int styleable_r4 = 17;
    public static int styleable_r6 = 2;
    public static int styleable_r7 = 1;
    public static int styleable_r8 = 13;
    public static int styleable_r9 = 9;
    public static int styleable_rb = 7;
    public static int styleable_rc = 26;
    public static int styleable_s = 17;
    public static int styleable_s0 = 1;
    public static int styleable_s1 = 23;
    public static int styleable_s2 = 75;
    public static int styleable_s3 = 5;
    public static int styleable_s4 = 18;
    public static int styleable_s5;
    public static int styleable_s6 = 3;
    public static int styleable_s7 = 2;
    public static int styleable_s8 = 14;
    public static int styleable_s9 = 10;
    public static int styleable_sa;
    public static int styleable_sb = 8;
    public static int styleable_sc = 27;
    public static int styleable_t = 18;
    public static int styleable_t0 = 2;
    public static int styleable_t1 = 24;
    public static int styleable_t2 = 76;
    public static int styleable_t4 = 19;
    public static int styleable_t5 = 1;
    public static int styleable_t6 = 4;
    public static int styleable_t7 = 3;
    public static int styleable_t8 = 15;
    public static int styleable_ta = 1;
    public static int styleable_tb = 9;
    public static int styleable_tc = 28;
    public static int styleable_u = 19;
    public static int styleable_u0 = 3;
    public static int styleable_u1 = 25;
    public static int styleable_u2 = 77;
    public static int styleable_u3;
    public static int styleable_u4 = 20;
    public static int styleable_u6 = 5;
    public static int styleable_u7 = 4;
    public static int styleable_u8 = 16;
    public static int styleable_u9;
    public static int styleable_ua = 2;
    public static int styleable_ub = 10;
    public static int styleable_v = 20;
    public static int styleable_v1 = 26;
    public static int styleable_v2 = 78;
    public static int styleable_v3 = 1;
    public static int styleable_v4 = 21;
    public static int styleable_v5;
    public static int styleable_v6 = 6;
    public static int styleable_v7 = 5;
    public static int styleable_v8 = 17;
    public static int styleable_vb = 11;
    public static int styleable_vc;
    public static int styleable_w = 21;
    public static int styleable_w0;
    public static int styleable_w1 = 27;
    public static int styleable_w2 = 79;
    public static int styleable_w3 = 2;
    public static int styleable_w4 = 22;
    public static int styleable_w5 = 1;
    public static int styleable_w6 = 7;
    public static int styleable_w7 = 6;
    public static int styleable_w8 = 18;
    public static int styleable_w9;
    public static int styleable_wa;
    public static int styleable_wb = 12;
    public static int styleable_wc = 1;
    public static int styleable_x = 22;
    public static int styleable_x0 = 1;
    public static int styleable_x1 = 28;
    public static int styleable_x2 = 80;
    public static int styleable_x3 = 3;
    public static int styleable_x4 = 23;
    public static int styleable_x5 = 2;
    public static int styleable_x6 = 8;
    public static int styleable_x7 = 7;
    public static int styleable_x8 = 19;
    public static int styleable_xa = 1;
    public static int styleable_xb = 13;
    public static int styleable_xc = 2;
    public static int styleable_y = 23;
    public static int styleable_y0 = 2;
    public static int styleable_y1 = 29;
    public static int styleable_y2 = 81;
    public static int styleable_y3 = 4;
    public static int styleable_y4 = 24;
    public static int styleable_y5 = 3;
    public static int styleable_y6 = 9;
    public static int styleable_y7 = 8;
    public static int styleable_y8 = 20;
    public static int styleable_y9;
    public static int styleable_ya = 2;
    public static int styleable_yb = 14;
    public static int styleable_yc = 3;
    public static int styleable_z = 24;
    public static int styleable_z0 = 3;
    public static int styleable_z1 = 30;
    public static int styleable_z2 = 82;
    public static int styleable_z3 = 5;
    public static int styleable_z4 = 25;
    public static int styleable_z5 = 4;
    public static int styleable_z7 = 9;
    public static int styleable_z8 = 21;
    public static int styleable_z9 = 1;
    public static int styleable_za = 3;
    public static int styleable_zb = 15;
    public static int styleable_zc = 4;
    /**
     * Each entry is a literal that equals some Layout field's value, since every entry lies within
     * Layout's unbroken range 2130903044–2130903520. Take an entry, subtract 2130903044 and divide
     * by 52: the quotient is g and the remainder is the letter's place. For 2130903093, the
     * quotient is 0 and the remainder is 49, giving layout_X. The array has 29 entries, so indices
     * 0 to 28 are valid. The entries rise strictly, as in every array in this class.
     */
    public static int[] styleable_a = { 2130903093, 2130903094, 2130903095, 2130903189, 2130903190, 2130903191, 2130903192, 2130903193, 2130903194, 2130903208, 2130903213, 2130903214, 2130903225, 2130903267, 2130903272, 2130903277, 2130903278, 2130903280, 2130903290, 2130903300, 2130903335, 2130903347, 2130903364, 2130903368, 2130903369, 2130903415, 2130903418, 2130903487, 2130903497 };
    /**
     * This single entry, 16842931, is below every range in this file and equals no field here. The
     * same number is also the first entry of styleable_u5 and styleable_N6. In every mixed array,
     * numbers of this size come before the Layout values because each array is sorted ascending.
     */
    public static int[] styleable_E = { 16842931 };
    /**
     * 16843071 also opens styleable_L3. The same literal appears in more than one array, and each
     * array holds its own copy of it.
     */
    public static int[] styleable_G = { 16843071 };
    /**
     * Every entry decodes through the Layout formula, and none is a low number. For example,
     * 2130903170 - 2130903044 = 126 = 52 * 2 + 22, which gives suffix 1 and letter w, so
     * layout_w1. Likewise, 2130903418 gives 374 = 52 * 7 + 10, which is layout_k6.
     */
    public static int[] styleable_I = { 2130903093, 2130903094, 2130903170, 2130903267, 2130903418, 2130903497 };
    public static int[] styleable_P = { 2130903230, 2130903291 };
    /**
     * 16842994 is below the Layout range, so it sits at index 0, ahead of the seven Layout values.
     * The same number also starts styleable_ra and appears in styleable_Ec.
     */
    public static int[] styleable_S = { 16842994, 2130903126, 2130903127, 2130903326, 2130903327, 2130903344, 2130903391, 2130903392 };
    /**
     * 2130903225 is layout_z2: 181 = 52 * 3 + 25. The same value also appears in styleable_a,
     * styleable_t3, styleable_O5, styleable_L8 and styleable_S9. A change to layout_z2 would
     * therefore leave six separate array entries holding the old number.
     */
    public static int[] styleable_b0 = { 16842964, 16843919, 16844096, 2130903225, 2130903231, 2130903321 };
    public static int[] styleable_i0 = { 2130903405, 2130903406, 2130903407, 2130903408 };
    public static int[] styleable_n0 = { 2130903319, 2130903320 };
    public static int[] styleable_q0 = { 16843033, 2130903402, 2130903485, 2130903486 };
    public static int[] styleable_v0 = { 16843074, 2130903482, 2130903483, 2130903484 };
    /**
     * Holds only low numbers, with no Layout value. styleable_G, styleable_N6, styleable_S6,
     * styleable_W7, styleable_ra and styleable_Ec have the same property. The array object is
     * shared, so a write to any element is seen by every reader of styleable_A0.
     */
    public static int[] styleable_A0 = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    /**
     * The first entry, 16842804, also opens styleable_A0, styleable_Z3 and styleable_Mb. The
     * entries from 2130903088 to 2130903092 are layout_S through layout_W, five names in a row in
     * the uppercase block.
     */
    public static int[] styleable_I0 = { 16842804, 2130903088, 2130903089, 2130903090, 2130903091, 2130903092, 2130903250, 2130903253, 2130903308, 2130903322, 2130903450 };
    /**
     * The largest array here, with 121 entries at indices 0 to 120. It starts with two low
     * numbers, and its Layout entries span from 2130903044 (layout_a, the smallest Layout value)
     * to 2130903520 (layout_i8, the largest). It does not hold every value between them; for
     * example, 2130903057 is skipped.
     */
    public static int[] styleable_U0 = { 16842839, 16842926, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048,
        2130903049, 2130903050, 2130903051, 2130903052, 2130903053, 2130903054, 2130903055, 2130903056,
        2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065,
        2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072, 2130903073,
        2130903074, 2130903077, 2130903078, 2130903079, 2130903080, 2130903081, 2130903087, 2130903106,
        2130903120, 2130903121, 2130903122, 2130903123, 2130903124, 2130903128, 2130903129, 2130903139,
        2130903144, 2130903176, 2130903177, 2130903178, 2130903179, 2130903180, 2130903181, 2130903182,
        2130903183, 2130903184, 2130903186, 2130903201, 2130903210, 2130903211, 2130903212, 2130903215,
        2130903217, 2130903220, 2130903221, 2130903222, 2130903223, 2130903224, 2130903277, 2130903289,
        2130903324, 2130903325, 2130903328, 2130903329, 2130903330, 2130903331, 2130903332, 2130903333,
        2130903334, 2130903355, 2130903356, 2130903357, 2130903363, 2130903365, 2130903372, 2130903373,
        2130903374, 2130903375, 2130903383, 2130903384, 2130903385, 2130903386, 2130903399, 2130903400,
        2130903422, 2130903461, 2130903462, 2130903463, 2130903464, 2130903466, 2130903467, 2130903468,
        2130903469, 2130903472, 2130903473, 2130903499, 2130903500, 2130903501, 2130903502, 2130903509,
        2130903511, 2130903512, 2130903513, 2130903514, 2130903515, 2130903516, 2130903517, 2130903518,
        2130903519, 2130903520 };
    public static int[] styleable_m3 = { 2130903096, 2130903239, 2130903240, 2130903241, 2130903242, 2130903273 };
    /**
     * Starts at 2130903225 (layout_z2), the same value that appears in styleable_a and
     * styleable_b0. The remaining nine entries are Layout values, each above the one before it.
     */
    public static int[] styleable_t3 = { 2130903225, 2130903294, 2130903296, 2130903298, 2130903299, 2130903303, 2130903304, 2130903305, 2130903307, 2130903343 };
    public static int[] styleable_E3 = { 2130903100, 2130903101, 2130903103, 2130903104 };
    public static int[] styleable_J3 = { 2130903082 };
    public static int[] styleable_L3 = { 16843071, 16843072, 2130903132, 2130903133, 2130903134, 2130903135, 2130903136, 2130903137, 2130903195, 2130903196, 2130903197, 2130903198, 2130903199 };
    /**
     * Five low numbers come first, then 29 Layout values. The Layout entries run from 2130903141
     * to 2130903476, skipping some values in between such as 2130903144.
     */
    public static int[] styleable_Z3 = { 16842804, 16842923, 16843039, 16843087, 16843237, 2130903141, 2130903142, 2130903143,
        2130903145, 2130903146, 2130903147, 2130903149, 2130903150, 2130903151, 2130903152, 2130903153,
        2130903154, 2130903159, 2130903160, 2130903161, 2130903163, 2130903164, 2130903165, 2130903166,
        2130903167, 2130903168, 2130903169, 2130903271, 2130903281, 2130903285, 2130903377, 2130903389,
        2130903474, 2130903476 };
    public static int[] styleable_I4 = { 2130903140, 2130903155, 2130903156, 2130903157, 2130903393, 2130903394 };
    /**
     * All 16 entries are Layout values. Since 2130903173 - 2130903044 = 129 = 52 * 2 + 25, the
     * first entry is layout_z1. The next, 2130903174, is layout_A1, because A directly follows z
     * in the place order.
     */
    public static int[] styleable_P4 = { 2130903173, 2130903174, 2130903200, 2130903232, 2130903233, 2130903234, 2130903235,
        2130903236, 2130903237, 2130903238, 2130903378, 2130903380, 2130903410, 2130903487, 2130903488,
        2130903498 };
    public static int[] styleable_g5 = { 2130903314, 2130903315 };
    public static int[] styleable_j5 = { 16843173, 16843551, 2130903083 };
    public static int[] styleable_n5 = { 16843015, 2130903130, 2130903131 };
    public static int[] styleable_r5 = { 2130903306, 2130903409 };
    /**
     * 16842931 is at index 0 here, the same number that makes up all of styleable_E. Six Layout
     * values follow, from 2130903311 to 2130903318.
     */
    public static int[] styleable_u5 = { 16842931, 2130903311, 2130903312, 2130903313, 2130903316, 2130903317, 2130903318 };
    public static int[] styleable_C5 = { 2130903109, 2130903110 };
    public static int[] styleable_F5 = { 2130903085, 2130903086, 2130903098, 2130903175, 2130903218, 2130903264, 2130903398, 2130903478 };
    public static int[] styleable_O5 = { 2130903096, 2130903097, 2130903105, 2130903225, 2130903243, 2130903244, 2130903271,
        2130903279, 2130903341, 2130903367, 2130903377, 2130903389, 2130903508 };
    public static int[] styleable_c6 = { 2130903099 };
    public static int[] styleable_e6 = { 2130903301, 2130903323 };
    public static int[] styleable_h6 = { 2130903254, 2130903255, 2130903256, 2130903257, 2130903258, 2130903259 };
    /**
     * 16844144, the fourth low number, is the largest number below the Layout range that appears
     * anywhere in this file. Five Layout values follow it.
     */
    public static int[] styleable_o6 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903252, 2130903260, 2130903261,
        2130903262, 2130903507 };
    public static int[] styleable_z6 = { 16843017, 16843264, 2130903263 };
    public static int[] styleable_D6 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130903214, 2130903216, 2130903342,
        2130903388 };
    public static int[] styleable_N6 = { 16842931, 16842996, 16842997, 16843137 };
    public static int[] styleable_S6 = { 16843436, 16843437 };
    public static int[] styleable_V6 = { 16843191, 16843192, 16843193, 16843194, 2130903096, 2130903097, 2130903203,
        2130903280, 2130903282, 2130903283, 2130903284, 2130903286, 2130903287, 2130903377, 2130903411,
        2130903412 };
    public static int[] styleable_m7 = { 2130903411, 2130903412 };
    /**
     * Holds 32 Layout values and no low numbers. 2130903446 (layout_M6) appears here. That same
     * value is the only one skipped in styleable_va's otherwise unbroken span from 2130903424 to
     * 2130903449.
     */
    public static int[] styleable_p7 = { 2130903109, 2130903110, 2130903148, 2130903158, 2130903162, 2130903176, 2130903177,
        2130903183, 2130903184, 2130903185, 2130903224, 2130903251, 2130903337, 2130903338, 2130903348,
        2130903379, 2130903395, 2130903446, 2130903451, 2130903452, 2130903453, 2130903454, 2130903455,
        2130903456, 2130903457, 2130903458, 2130903459, 2130903460, 2130903465, 2130903470, 2130903471,
        2130903475 };
    public static int[] styleable_W7 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    /**
     * Thirteen low numbers at indices 0 to 12 come before ten Layout values at indices 13 to 22.
     * So the first Layout entry, 2130903057, sits at index 13. That value is layout_n, since
     * 2130903057 - 2130903044 = 13.
     */
    public static int[] styleable_d8 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
        16843234, 16843235, 16843236, 16843237, 16843375, 2130903057, 2130903075, 2130903076, 2130903084,
        2130903188, 2130903286, 2130903287, 2130903349, 2130903387, 2130903503 };
    public static int[] styleable_B8 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903366,
        2130903413 };
    public static int[] styleable_L8 = { 16842964, 16842973, 16843039, 2130903225, 2130903266, 2130903294, 2130903295,
        2130903297, 2130903299, 2130903302, 2130903305, 2130903343 };
    public static int[] styleable_Y8 = { 16843126, 16843465, 2130903350 };
    public static int[] styleable_c9 = { 2130903404 };
    public static int[] styleable_e9 = { 2130903351, 2130903354 };
    public static int[] styleable_h9 = { 16842948, 16842993, 2130903245, 2130903246, 2130903247, 2130903248, 2130903249,
        2130903310, 2130903376, 2130903397, 2130903403 };
    public static int[] styleable_t9 = { 2130903292 };
    public static int[] styleable_v9 = { 2130903102 };
    public static int[] styleable_x9 = { 16842970, 16843039, 16843296, 16843364, 2130903163, 2130903187, 2130903209,
        2130903265, 2130903288, 2130903309, 2130903370, 2130903371, 2130903381, 2130903382, 2130903414,
        2130903419, 2130903510 };
    public static int[] styleable_P9 = { 2130903395, 2130903396 };
    public static int[] styleable_S9 = { 16843039, 2130903225, 2130903339 };
    public static int[] styleable_W9 = { 16842930, 16843126, 16843131, 16843362, 2130903364 };
    public static int[] styleable_ca = { 16843044, 16843045, 16843074, 2130903390, 2130903401, 2130903420, 2130903421,
        2130903423, 2130903479, 2130903480, 2130903481, 2130903504, 2130903505, 2130903506 };
    public static int[] styleable_ra = { 16842754, 16842994, 16843087 };
    /**
     * The 25 Layout values cover 2130903424 to 2130903449 in order, except 2130903446. That makes
     * index 22 hold 2130903447, not 2130903446: the entries at 0–21 are 2130903424–2130903445, and
     * the skip moves every later value up one place.
     */
    public static int[] styleable_va = { 2130903424, 2130903425, 2130903426, 2130903427, 2130903428, 2130903429, 2130903430,
        2130903431, 2130903432, 2130903433, 2130903434, 2130903435, 2130903436, 2130903437, 2130903438,
        2130903439, 2130903440, 2130903441, 2130903442, 2130903443, 2130903444, 2130903445, 2130903447,
        2130903448, 2130903449 };
    public static int[] styleable_Va = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
        16843107, 16843108, 16843692, 2130903253, 2130903450 };
    /**
     * Opens with 16842906, which styleable_Va also contains. After two low numbers, 26 Layout
     * values follow, running from 2130903111 to 2130903362.
     */
    public static int[] styleable_jb = { 16842906, 16843088, 2130903111, 2130903112, 2130903113, 2130903114, 2130903115,
        2130903116, 2130903117, 2130903118, 2130903119, 2130903204, 2130903205, 2130903206, 2130903207,
        2130903228, 2130903229, 2130903268, 2130903269, 2130903270, 2130903274, 2130903275, 2130903276,
        2130903358, 2130903359, 2130903360, 2130903361, 2130903362 };
    public static int[] styleable_Mb = { 16842804, 2130903226, 2130903227 };
    /**
     * Contains 2130903189 to 2130903194, the same six-value span found in styleable_a. Each array
     * keeps its own literals, so the two copies are independent and must be edited one by one.
     */
    public static int[] styleable_Qb = { 16842927, 16843072, 2130903125, 2130903171, 2130903172, 2130903189, 2130903190,
        2130903191, 2130903192, 2130903193, 2130903194, 2130903335, 2130903336, 2130903340, 2130903345,
        2130903346, 2130903364, 2130903415, 2130903416, 2130903417, 2130903487, 2130903489, 2130903490,
        2130903491, 2130903492, 2130903493, 2130903494, 2130903495, 2130903496 };
    /**
     * 16842752 at index 0 is the smallest number below the Layout range that appears anywhere in
     * this file. 2130903477 at the end is layout_r7: 433 = 52 * 8 + 17.
     */
    public static int[] styleable_uc = { 16842752, 16842970, 2130903352, 2130903353, 2130903477 };
    public static int[] styleable_Ac = { 16842964, 2130903096, 2130903097 };
    /**
     * The last array holds only three low numbers. 16842960 also appears in styleable_W7 and
     * styleable_d8, and 16842994 also appears in styleable_S and styleable_ra.
     */
    public static int[] styleable_Ec = { 16842960, 16842994, 16842995 };
  }
}
