/*
 * Holds one constant table of 15 layout values, with -1 at positions 0, 3 and 4.
 */
package unnamed;

public interface DefaultStyles {
    public static final int[] layoutValues = new int[]{ -1, 0, 0, -1, -1, 0, 0, 10, 10, 20, 20, 5, 14, 1, 1 };
}
