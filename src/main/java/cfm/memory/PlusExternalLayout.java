/*
 * Thirty-five contiguous pages of mixed sizes, totalling 0x200000 bytes, starting at address zero.
 */
package cfm.memory;

public final class PlusExternalLayout extends MemoryLayout {
	private static int[][] sizes = new int[][]{
	    {0x1f, 0x10000},
	    {1, 0x8000},
	    {2, 0x2000},
	    {1, 0x4000}
	};
	
	public PlusExternalLayout() {
		super(0x000000, sizes);
	}
}
