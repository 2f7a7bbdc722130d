/*
 * Holds one constant table of 22 frame indices, where -1 marks three entries.
 */
package unnamed;

public interface DefaultAttributes {
    public static final int[] frameIndices = new int[]{ -1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 2, 2, 5, 5, 0, 1, 0, 4, 0, 1, 1, -1 };
}
