/*
 * Holds fixed tables of integer attribute identifiers as public int arrays, plus named int
 * constants that give positions inside some of those arrays. The class is abstract and has no
 * methods, so it is used only through its static fields. Each index constant is a plain int and is
 * not tied to its array by the compiler, so it stays valid only while the array it names keeps at
 * least that many entries.
 */
package android.resources.ids;

/**
 * Styleable attribute arrays and the indices into them.
 */
public abstract class ResourceIds {

    /**
     * Constants 0 through 5 cover every position of the six-entry BASE_ATTRS array. Because
     * BASE_ATTRS_COPY holds the same values in the same order, they select matching entries there
     * too.
     */
    public final static int BASE_ATTRS_INDEX_0 = 0;

    public final static int BASE_ATTRS_INDEX_1 = 1;

    public final static int BASE_ATTRS_INDEX_2 = 2;

    public final static int BASE_ATTRS_INDEX_3 = 3;

    public final static int BASE_ATTRS_INDEX_4 = 4;

    public final static int BASE_ATTRS_INDEX_5 = 5;

    /**
     * PAIR_ATTRS has two entries, so 0 and 1 are its only valid positions.
     */
    public final static int PAIR_ATTRS_INDEX_0 = 0;

    public final static int PAIR_ATTRS_INDEX_1 = 1;

    /**
     * QUAD_ATTRS has four entries, and these four constants cover positions 0 through 3.
     */
    public final static int QUAD_ATTRS_INDEX_0 = 0;

    public final static int QUAD_ATTRS_INDEX_1 = 1;

    public final static int QUAD_ATTRS_INDEX_2 = 2;

    public final static int QUAD_ATTRS_INDEX_3 = 3;

    public final static int[] BASE_ATTRS = new int[]{
            0x0101011c,
            0x01010194,
            0x01010195,
            0x01010196,
            0x0101030c,
            0x0101030d};

    /**
     * The second value here is also the first entry of QUAD_ATTRS and the only entry of
     * SINGLE_ATTR.
     */
    public final static int[] PAIR_ATTRS = new int[]{
            0x010100d0,
            0x01010199};

    public final static int[] QUAD_ATTRS = new int[]{
            0x01010199,
            0x01010449,
            0x0101044a,
            0x0101044b};

    /**
     * The first value here also begins OTHER_PAIR_ATTRS.
     */
    public final static int[] MIXED_ATTRS = new int[]{
            0x010101a5,
            0x0101031f,
            0x7f020029};

    public final static int[] APP_ATTRS = new int[]{
            0x7f020106,
            0x7f020107,
            0x7f020108,
            0x7f020109,
            0x7f02010a,
            0x7f02010b};

    public final static int[] EXTENDED_ATTRS = new int[]{
            0x01010532,
            0x01010533,
            0x0101053f,
            0x0101056f,
            0x01010570,
            0x7f020104,
            0x7f02010c,
            0x7f02010d,
            0x7f02010e,
            0x7f02028d};

    public final static int[] FRAMEWORK_ATTRS = new int[]{
            0x0101019d,
            0x0101019e,
            0x010101a1,
            0x010101a2,
            0x010101a3,
            0x010101a4,
            0x01010201,
            0x0101020b,
            0x01010510,
            0x01010511,
            0x01010512,
            0x01010513};

    public final static int[] OTHER_PAIR_ATTRS = new int[]{
            0x010101a5,
            0x01010514};

    /**
     * Holds exactly the values of BASE_ATTRS in the same order, but as a separate array object.
     */
    public final static int[] BASE_ATTRS_COPY = new int[]{
            0x0101011c,
            0x01010194,
            0x01010195,
            0x01010196,
            0x0101030c,
            0x0101030d};

    public final static int[] SINGLE_ATTR = new int[]{0x01010199};
}
