/*
 * Groups fixed int values into nested holder classes, one per kind. All values come from field
 * initializers, and nothing here computes or checks them. In each holder other than Styleable, the
 * values share their upper sixteen bits (0x7f05 for Bool, 0x7f08 for Drawable) and differ only in
 * the low bits. Styleable's arrays repeat every Layout value, and its int fields are small
 * positions counted from zero.
 */
package shared;

public final class Resources2 {

    /**
     * Each holder has a private constructor like this one and only static members, so none is ever
     * instantiated.
     */
    private Resources2() {
    }

    /**
     * Each of these twelve values is repeated in styleableFirst, styleableSecond or
     * styleableThird, so editing one here without the matching array entry leaves the two
     * different.
     */
    public static final class Layout {
        /**
         * Because the fields are not final, they are not compile-time constants: other classes
         * read whatever value is current at run time, and the fields cannot appear as case labels.
         */
        public static int layoutA = 0x7f03002b;
        public static int layoutB = 0x7f0300d4;
        public static int layoutC = 0x7f0300d6;
        public static int layoutD = 0x7f0300d7;
        public static int layoutE = 0x7f0300d8;
        public static int layoutF = 0x7f0300d9;
        public static int layoutG = 0x7f0300da;
        public static int layoutH = 0x7f0300db;
        public static int layoutI = 0x7f0300dc;
        public static int layoutJ = 0x7f0300dd;
        public static int layoutK = 0x7f0300de;
        public static int layoutL = 0x7f0301d3;

        private Layout() {
        }
    }

    public static final class Bool {
        public static int boolA = 0x7f05006d;
        public static int boolB = 0x7f05006e;
        public static int boolC = 0x7f050078;
        public static int boolD = 0x7f05007a;

        private Bool() {
        }
    }

    /**
     * A to G form one run from 0x7f060050 to 0x7f060056, and H to V form a second run from
     * 0x7f0600c2 to 0x7f0600d0, with each step adding one.
     */
    public static final class StringRes {
        public static int stringResA = 0x7f060050;
        public static int stringResB = 0x7f060051;
        public static int stringResC = 0x7f060052;
        public static int stringResD = 0x7f060053;
        public static int stringResE = 0x7f060054;
        public static int stringResF = 0x7f060055;

        public static int stringResG = 0x7f060056;

        public static int stringResH = 0x7f0600c2;
        public static int stringResI = 0x7f0600c3;
        public static int stringResJ = 0x7f0600c4;
        public static int stringResK = 0x7f0600c5;
        public static int stringResL = 0x7f0600c6;
        public static int stringResM = 0x7f0600c7;
        public static int stringResN = 0x7f0600c8;
        public static int stringResO = 0x7f0600c9;
        public static int stringResP = 0x7f0600ca;
        public static int stringResQ = 0x7f0600cb;
        public static int stringResR = 0x7f0600cc;
        public static int stringResS = 0x7f0600cd;
        public static int stringResT = 0x7f0600ce;
        public static int stringResU = 0x7f0600cf;
        public static int stringResV = 0x7f0600d0;

        private StringRes() {
        }
    }

    public static final class Dimen {
        public static int dimenA = 0x7f070091;
        public static int dimenB = 0x7f070092;
        public static int dimenC = 0x7f070093;
        public static int dimenD = 0x7f070094;
        public static int dimenE = 0x7f070095;
        public static int dimenF = 0x7f070096;
        public static int dimenG = 0x7f070097;
        public static int dimenH = 0x7f070098;
        public static int dimenI = 0x7f070099;
        public static int dimenJ = 0x7f07009a;
        public static int dimenK = 0x7f07009b;
        public static int dimenL = 0x7f07009c;

        private Dimen() {
        }
    }

    /**
     * drawableCapA and drawableCapB are listed first but hold the two highest values, so numeric
     * order cannot be read from source order.
     */
    public static final class Drawable {
        public static int drawableCapA = 0x7f0800e7;
        public static int drawableCapB = 0x7f0800e8;

        public static int drawableA = 0x7f08000d;
        public static int drawableB = 0x7f08000f;
        public static int drawableC = 0x7f080010;
        public static int drawableD = 0x7f080016;
        public static int drawableE = 0x7f080017;
        public static int drawableF = 0x7f08001d;
        public static int drawableG = 0x7f080020;
        public static int drawableH = 0x7f08003c;
        public static int drawableI = 0x7f080061;
        public static int drawableJ = 0x7f080066;
        public static int drawableK = 0x7f080067;
        public static int drawableL = 0x7f08006b;
        public static int drawableM = 0x7f08006c;
        public static int drawableN = 0x7f08007c;
        public static int drawableO = 0x7f08007d;
        public static int drawableP = 0x7f08008f;
        public static int drawableQ = 0x7f080090;
        public static int drawableR = 0x7f080091;
        public static int drawableS = 0x7f080092;
        public static int drawableT = 0x7f0800a2;
        public static int drawableU = 0x7f0800a9;
        public static int drawableV = 0x7f0800d8;
        public static int drawableW = 0x7f0800d9;
        public static int drawableX = 0x7f0800da;
        public static int drawableY = 0x7f0800db;
        public static int drawableZ = 0x7f0800dc;

        private Drawable() {
        }
    }

    public static final class Id {
        public static int idA = 0x7f09000e;

        private Id() {
        }
    }

    public static final class Color2 {
        public static int colorA = 0x7f0b0037;
        public static int colorB = 0x7f0b0038;
        public static int colorC = 0x7f0b0039;
        public static int colorD = 0x7f0b003a;
        public static int colorE = 0x7f0b003b;
        public static int colorF = 0x7f0b003c;

        private Color2() {
        }
    }

    public static final class Raw {
        public static int rawA = 0x7f0e004c;

        private Raw() {
        }
    }

    /**
     * This nested Integer hides java.lang.Integer for simple-name use anywhere inside Resources2,
     * so code here that needs the library type must write its full name.
     */
    public static final class Integer {
        public static int integerA = 0x7f0f011b;
        public static int integerB = 0x7f0f011c;
        public static int integerC = 0x7f0f011d;
        public static int integerD = 0x7f0f011e;
        public static int integerE = 0x7f0f011f;
        public static int integerF = 0x7f0f01c5;
        public static int integerG = 0x7f0f01c6;

        private Integer() {
        }
    }

    public static final class Styleable {
        public static int indexA = 3;
        public static int indexB = 4;
        public static int indexC = 5;
        public static int indexD = 6;
        public static int indexE = 7;
        public static int indexF = 8;
        public static int indexG = 9;
        public static int indexH = 10;
        public static int indexI = 11;
        /**
         * Positions 0 and 1 belong to indexK and indexL, and 3 through 11 to indexA through
         * indexI, so no field names position 2.
         */
        public static int indexK = 0;
        public static int indexL = 1;

        /**
         * Four groups each start again at zero, with sizes three (B to D), six (F to K), ten (M to
         * V) and three (X to Z).
         */
        public static int valueB = 0;
        public static int valueC = 1;
        public static int valueD = 2;

        public static int valueF = 0;
        public static int valueG = 1;
        public static int valueH = 2;
        public static int valueI = 3;
        public static int valueJ = 4;
        public static int valueK = 5;

        public static int valueM = 0;
        public static int valueN = 1;
        public static int valueO = 2;
        public static int valueP = 3;
        public static int valueQ = 4;
        public static int valueR = 5;
        public static int valueS = 6;
        public static int valueT = 7;
        public static int valueU = 8;
        public static int valueV = 9;

        public static int valueX = 0;
        public static int valueY = 1;
        public static int valueZ = 2;

        /**
         * Every array keeps ascending numeric order, so entries starting 0x0101 precede those
         * starting 0x7f. Inserting or deleting an entry shifts the ones after it. The final entry
         * here equals Layout.layoutA.
         */
        public static int[] styleableFirst = {0x010101a5, 0x0101031f, 0x7f03002b};
        /**
         * Equals layoutC through layoutH in order.
         */
        public static int[] styleableSecond = {0x7f0300d6, 0x7f0300d7, 0x7f0300d8, 0x7f0300d9, 0x7f0300da, 0x7f0300db};
        /**
         * Five 0x0101 entries, followed by layoutB and then layoutI through layoutL.
         */
        public static int[] styleableThird = {0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0300d4, 0x7f0300dc, 0x7f0300dd, 0x7f0300de, 0x7f0301d3};
        /**
         * No entry among these twelve matches any field in this class.
         */
        public static int[] styleableFourth = {0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
        /**
         * Starts with the same value as styleableFirst.
         */
        public static int[] styleableFifth = {0x010101a5, 0x01010514};

        private Styleable() {
        }
    }
}
