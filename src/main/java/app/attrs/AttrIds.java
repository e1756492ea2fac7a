/*
 * Holds groups of fixed int id arrays, plus int constants that give positions inside them. Each
 * constant's prefix names its array: widgetAttrIndexN indexes widgetAttrIds, compoundAttrIndexN
 * indexes compoundAttrIds, and so on. The number at the end of a constant's name equals its value.
 * Code outside this class reads an id as array[constant]. The arrays and constants share no state,
 * so an array and the constants for it have to be edited together.
 */
package app.attrs;

/**
 * Attribute id arrays, and for each array the index constants of its entries.
 */
public final class AttrIds {

    /**
     * Constants that share a declaration line belong to different arrays, and the grouping carries
     * no meaning. Pair each constant only with the array its prefix names. For example,
     * ratingAttrIndex0 = 0 reads ratingAttrIds[0] = 2130903116, the only entry of that array.
     */
    public static final int widgetAttrIndex10 = 10, textAttrIndex2 = 2, ratingAttrIndex0 = 0, compoundAttrIndex16 = 16;

    public static final int widgetAttrIndex11 = 11, textAttrIndex3 = 3, compoundAttrIndex17 = 17;

    public static final int widgetAttrIndex12 = 12, textAttrIndex4 = 4, gradientAttrIndex0 = 0, compoundAttrIndex18 = 18;

    public static final int widgetAttrIndex13 = 13, textAttrIndex5 = 5, gradientAttrIndex1 = 1, compoundAttrIndex19 = 19;

    public static final int widgetAttrIndex14 = 14, textAttrIndex6 = 6, gradientAttrIndex2 = 2, compoundAttrIndex20 = 20;

    public static final int widgetAttrIndex15 = 15, textAttrIndex7 = 7, gradientAttrIndex3 = 3, compoundAttrIndex21 = 21;

    public static final int widgetAttrIndex16 = 16, textAttrIndex8 = 8, gradientAttrIndex4 = 4, compoundAttrIndex22 = 22;

    public static final int widgetAttrIndex17 = 17, textAttrIndex9 = 9, gradientAttrIndex5 = 5, compoundAttrIndex23 = 23;

    public static final int widgetAttrIndex18 = 18, textAttrIndex10 = 10, gradientAttrIndex6 = 6, compoundAttrIndex24 = 24;

    public static final int widgetAttrIndex19 = 19, textAttrIndex11 = 11, gradientAttrIndex7 = 7, compoundAttrIndex25 = 25;

    public static final int widgetAttrIndex20 = 20, textAttrIndex12 = 12, gradientAttrIndex8 = 8, compoundAttrIndex26 = 26;

    public static final int widgetAttrIndex21 = 21, textAttrIndex13 = 13, gradientAttrIndex9 = 9, compoundAttrIndex27 = 27;

    public static final int widgetAttrIndex22 = 22, textAttrIndex14 = 14, compoundAttrIndex28 = 28;

    public static final int widgetAttrIndex23 = 23, textAttrIndex15 = 15, frameAttrIndex0 = 0, compoundAttrIndex29 = 29;

    public static final int widgetAttrIndex24 = 24, textAttrIndex18 = 18, frameAttrIndex1 = 1, compoundAttrIndex30 = 30;

    public static final int widgetAttrIndex25 = 25, textAttrIndex19 = 19, frameAttrIndex2 = 2, compoundAttrIndex31 = 31;

    public static final int widgetAttrIndex26 = 26, frameAttrIndex3 = 3, compoundAttrIndex32 = 32;

    /**
     * The menu constants start at 1, so menuAttrIndex1 reads menuAttrIds[1] = 2130903261 rather
     * than the first entry, 16843277.
     */
    public static final int widgetAttrIndex27 = 27, menuAttrIndex1 = 1, frameAttrIndex4 = 4, compoundAttrIndex33 = 33;

    public static final int widgetAttrIndex28 = 28, menuAttrIndex2 = 2, frameAttrIndex5 = 5, compoundAttrIndex34 = 34;

    public static final int widgetAttrIndex29 = 29, menuAttrIndex3 = 3, frameAttrIndex6 = 6, compoundAttrIndex35 = 35;

    public static final int widgetAttrIndex30 = 30, menuAttrIndex4 = 4, frameAttrIndex7 = 7, compoundAttrIndex36 = 36;

    public static final int widgetAttrIndex31 = 31, menuAttrIndex5 = 5, compoundAttrIndex37 = 37;

    public static final int widgetAttrIndex32 = 32, menuAttrIndex6 = 6, viewAttrIndex0 = 0, compoundAttrIndex38 = 38;

    public static final int widgetAttrIndex33 = 33, menuAttrIndex7 = 7, viewAttrIndex1 = 1, compoundAttrIndex39 = 39;

    public static final int widgetAttrIndex34 = 34, menuAttrIndex8 = 8, viewAttrIndex2 = 2, compoundAttrIndex40 = 40;

    public static final int widgetAttrIndex35 = 35, viewAttrIndex3 = 3, compoundAttrIndex41 = 41;

    /**
     * widgetAttrIndex37 = 37 reads widgetAttrIds[37] = 2130903588. Position 36 of that array has
     * no named constant here.
     */
    public static final int widgetAttrIndex37 = 37, tabAttrIndex0 = 0, viewAttrIndex4 = 4, compoundAttrIndex42 = 42;

    public static final int pairAttrIndex0 = 0, widgetAttrIndex38 = 38, tabAttrIndex1 = 1, viewAttrIndex5 = 5, compoundAttrIndex43 = 43;

    public static final int pairAttrIndex1 = 1, widgetAttrIndex39 = 39, tabAttrIndex2 = 2, viewAttrIndex6 = 6, compoundAttrIndex44 = 44;

    public static final int tabAttrIndex3 = 3, viewAttrIndex7 = 7, compoundAttrIndex45 = 45;

    public static final int colorAttrIndex0 = 0, dialogAttrIndex0 = 0, tabAttrIndex4 = 4, viewAttrIndex8 = 8, compoundAttrIndex46 = 46;

    public static final int colorAttrIndex1 = 1, dialogAttrIndex1 = 1, tabAttrIndex5 = 5, viewAttrIndex9 = 9, compoundAttrIndex47 = 47;

    public static final int colorAttrIndex2 = 2, dialogAttrIndex2 = 2, tabAttrIndex6 = 6, viewAttrIndex10 = 10, compoundAttrIndex48 = 48;

    public static final int colorAttrIndex3 = 3, dialogAttrIndex3 = 3, tabAttrIndex7 = 7, viewAttrIndex12 = 12, compoundAttrIndex49 = 49;

    public static final int colorAttrIndex4 = 4, dialogAttrIndex4 = 4, tabAttrIndex8 = 8, viewAttrIndex14 = 14, compoundAttrIndex50 = 50;

    public static final int colorAttrIndex5 = 5, dialogAttrIndex5 = 5, tabAttrIndex9 = 9, compoundAttrIndex51 = 51;

    /**
     * The compound constants run in two ranges, 0 to 51 and 54 to 61, and together they cover the
     * 62-entry compoundAttrIds. For example, compoundAttrIndex54 reads 2130903606 and
     * compoundAttrIndex61 reads the last entry, 2130903630.
     */
    public static final int colorAttrIndex6 = 6, dialogAttrIndex6 = 6, compoundAttrIndex0 = 0, compoundAttrIndex54 = 54;

    public static final int colorAttrIndex7 = 7, progressAttrIndex0 = 0, compoundAttrIndex1 = 1, compoundAttrIndex55 = 55;

    public static final int colorAttrIndex8 = 8, buttonAttrIndex0 = 0, progressAttrIndex1 = 1, compoundAttrIndex2 = 2, compoundAttrIndex56 = 56;

    public static final int colorAttrIndex9 = 9, buttonAttrIndex1 = 1, compoundAttrIndex3 = 3, compoundAttrIndex57 = 57;

    public static final int colorAttrIndex10 = 10, switchAttrIndex0 = 0, compoundAttrIndex4 = 4, compoundAttrIndex58 = 58;

    public static final int toolbarAttrIndex0 = 0, compoundAttrIndex5 = 5, compoundAttrIndex59 = 59;

    public static final int widgetAttrIndex0 = 0, checkAttrIndex0 = 0, compoundAttrIndex6 = 6, compoundAttrIndex60 = 60;

    public static final int widgetAttrIndex1 = 1, spinnerAttrIndex0 = 0, checkAttrIndex1 = 1, compoundAttrIndex7 = 7, compoundAttrIndex61 = 61;

    public static final int widgetAttrIndex2 = 2, spinnerAttrIndex1 = 1, compoundAttrIndex8 = 8;

    public static final int widgetAttrIndex3 = 3, seekBarAttrIndex0 = 0, compoundAttrIndex9 = 9, imageAttrIndex0 = 0;

    public static final int widgetAttrIndex4 = 4, listAttrIndex0 = 0, seekBarAttrIndex1 = 1, compoundAttrIndex10 = 10, imageAttrIndex1 = 1;

    public static final int widgetAttrIndex5 = 5, listAttrIndex1 = 1, compoundAttrIndex11 = 11, imageAttrIndex2 = 2;

    public static final int widgetAttrIndex6 = 6, listAttrIndex2 = 2, searchAttrIndex0 = 0, compoundAttrIndex12 = 12;

    public static final int widgetAttrIndex7 = 7, searchAttrIndex1 = 1, compoundAttrIndex13 = 13;

    public static final int widgetAttrIndex8 = 8, textAttrIndex0 = 0, searchAttrIndex2 = 2, compoundAttrIndex14 = 14;

    public static final int widgetAttrIndex9 = 9, textAttrIndex1 = 1, compoundAttrIndex15 = 15;


	/**
	 * Every array lists its ids in ascending order. Adding or removing an id shifts the position
	 * of each later entry, so every constant for that array at or past the change must be
	 * renumbered. If they are not, the constants silently read a neighbouring id, or go past the
	 * end and throw ArrayIndexOutOfBoundsException.
	 */
	public static final int[] pairAttrIds = { 2130903473, 2130903474 };

	/**
	 * colorAttrIndex10 reads colorAttrIds[10] = 2130903581. The same id also sits at
	 * widgetAttrIds[35], textAttrIds[16], checkAttrIds[0] and compoundAttrIds[52]. A position is
	 * therefore only valid in its own array and cannot be carried over to another one.
	 */
	public static final int[] colorAttrIds = { 16843840, 2130903101, 2130903111, 2130903112, 2130903113,
			2130903114, 2130903115, 2130903117, 2130903118, 2130903119, 2130903581, 2130903584 };

	/**
	 * widgetAttrIds has 40 entries, at positions 0 to 39. It begins with the same 16842804 that
	 * opens searchAttrIds and imageAttrIds.
	 */
	public static final int[] widgetAttrIds = { 16842804, 16842904, 16842923, 16843039, 16843087,
			16843237, 2130903163, 2130903164, 2130903166, 2130903168, 2130903169, 2130903170,
			2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177, 2130903178,
			2130903183, 2130903184, 2130903185, 2130903187, 2130903189, 2130903190, 2130903191,
			2130903192, 2130903193, 2130903194, 2130903195, 2130903301, 2130903356, 2130903368,
			2130903372, 2130903569, 2130903581, 2130903584, 2130903588, 2130903687, 2130903690 };

	public static final int[] dialogAttrIds = { 2130903162, 2130903179, 2130903180, 2130903181,
			2130903580, 2130903593, 2130903594 };

	public static final int[] buttonAttrIds = { 2130903109, 2130903110 };

	/**
	 * The single entry here equals buttonAttrIds[0], so toolbarAttrIndex0 and buttonAttrIndex0
	 * read the same value from different arrays.
	 */
	public static final int[] toolbarAttrIds = { 2130903109 };

	public static final int[] spinnerAttrIds = { 2130903401, 2130903478 };

	public static final int[] listAttrIds = { 16843017, 16843264, 2130903345 };

	/**
	 * The first four entries equal the first four of tabAttrIds. So textAttrIndex0 to 3 and
	 * tabAttrIndex0 to 3 read the same ids, but only while both arrays keep that shared start.
	 * textAttrIds has 20 entries, and its named constants skip positions 16 and 17.
	 */
	public static final int[] textAttrIds = { 16843191, 16843192, 16843193, 16843194, 16843237,
			2130903101, 2130903102, 2130903248, 2130903289, 2130903367, 2130903369, 2130903370,
			2130903371, 2130903373, 2130903374, 2130903569, 2130903581, 2130903584, 2130903620,
			2130903621 };

	public static final int[] menuAttrIds = { 16843277, 2130903261, 2130903262, 2130903263,
			2130903264, 2130903563, 2130903749, 2130903750, 2130903751 };

	public static final int[] tabAttrIds = { 16843191, 16843192, 16843193, 16843194, 2130903385,
			2130903394, 2130903395, 2130903402, 2130903403, 2130903407 };

	public static final int[] progressAttrIds = { 2130903149, 2130903735 };

	/**
	 * The single entry equals progressAttrIds[1]. switchAttrIndex0 and progressAttrIndex1 read the
	 * same id.
	 */
	public static final int[] switchAttrIds = { 2130903735 };

	public static final int[] checkAttrIds = { 2130903581, 2130903584 };

	public static final int[] seekBarAttrIds = { 16844159, 2130903477 };

	/**
	 * The last two entries repeat seekBarAttrIds shifted by one position. For example, 16844159 is
	 * seekBarAttrIds[0] under seekBarAttrIndex0 but searchAttrIds[1] under searchAttrIndex1.
	 */
	public static final int[] searchAttrIds = { 16842804, 16844159, 2130903477 };

	public static final int[] ratingAttrIds = { 2130903116 };

	/**
	 * Ten entries are read by gradientAttrIndex0 to 9 in order. For example, gradientAttrIndex5
	 * reads 2130903249, because the values skip from 2130903247 to 2130903249.
	 */
	public static final int[] gradientAttrIds = { 2130903243, 2130903244, 2130903245, 2130903246,
			2130903247, 2130903249, 2130903250, 2130903251, 2130903252, 2130903253 };

	/**
	 * The eight entries are read by frameAttrIndex0 to 7. For example, frameAttrIndex4 reads
	 * 2130903101, which is also textAttrIds[5] and colorAttrIds[1].
	 */
	public static final int[] frameAttrIds = { 16843039, 2130903072, 2130903082, 2130903098,
		2130903101, 2130903102, 2130903289, 2130903516 };

	/**
	 * viewAttrIds has 16 entries. The named constants reach positions 0 to 10, 12 and 14, so
	 * viewAttrIndex12 reads 16844165 and viewAttrIndex14 reads 2130903662.
	 */
	public static final int[] viewAttrIds = { 16842901, 16842902, 16842903, 16842904, 16842906,
		    16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903335,
		    2130903343, 2130903662, 2130903689 };

	/**
	 * compoundAttrIds is the longest array, at 62 entries. Its ascending order puts the four
	 * smaller ids first, so compoundAttrIndex3 already reads 2130903126.
	 */
	public static final int[] compoundAttrIds = { 16842766, 16842906, 16843088, 2130903126, 2130903127,
		     2130903128, 2130903129, 2130903130, 2130903131, 2130903132, 2130903133, 2130903134,
		     2130903135, 2130903136, 2130903254, 2130903255, 2130903256, 2130903257, 2130903258,
		     2130903259, 2130903293, 2130903294, 2130903295, 2130903296, 2130903297, 2130903298,
		     2130903302, 2130903303, 2130903304, 2130903305, 2130903306, 2130903307, 2130903308,
		     2130903352, 2130903353, 2130903354, 2130903355, 2130903359, 2130903360, 2130903361,
		     2130903362, 2130903541, 2130903542, 2130903543, 2130903544, 2130903545, 2130903546,
		     2130903547, 2130903548, 2130903553, 2130903554, 2130903555, 2130903581, 2130903584,
		     2130903606, 2130903607, 2130903608, 2130903609, 2130903610, 2130903628, 2130903629,
		     2130903630
		};

	/**
	 * The three entries are read by imageAttrIndex0 to 2. imageAttrIndex0 reads the same 16842804
	 * found at widgetAttrIds[0] and searchAttrIds[0].
	 */
	public static final int[] imageAttrIds = { 16842804, 2130903299, 2130903300 };

}
