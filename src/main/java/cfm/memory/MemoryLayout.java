package cfm.memory;

import java.util.Arrays;

/**
 * Describes memory either as equal-size pages (pageSize set, no boundary table) or as
 * variable-size pages laid end to end (pageSize is -1, boundaries stored).
 */
public abstract class MemoryLayout {
	public final long startAddress;
	public final int pageSize;
	public final int totalSize;
	public final int pageCount;
	private final int[] pageBoundary;

	/** use this for a single, large page block */
	public MemoryLayout(long address, int pageSize, int totalSize){
		if (address < 0)
			throw new IllegalArgumentException("invalid start address");
		// The float division differs from the integer division only when totalSize is not a whole
		// multiple of pageSize.
		if ((float)totalSize / pageSize != totalSize / pageSize) 
			throw new IllegalArgumentException("totalSize must be an integer multiple of pageSize);");
		this.pageSize = pageSize;
		this.totalSize = totalSize;
		this.startAddress = address;
		// Uniform layouts keep pageCount at 0 and an empty boundary table; page lookups use
		// pageSize instead.
		pageCount = 0;
		pageBoundary = new int[0];
	}
	
	/** Use this for multiple page block sizes.
	 *  Pages are of different sizes, but are laid in continuous order */
	public MemoryLayout(long startAddress, int[][] pageDescriptor){
		// validate some arguments
		if (startAddress < 0)
			throw new IllegalArgumentException("invalid start address");
		if (pageDescriptor == null)
			throw new IllegalArgumentException("invalid pages array (null)");
		int pLength = pageDescriptor.length;
		if (pLength < 1)
			throw new IllegalArgumentException("invalid pages array (zero length)");
		
		// count pages and total size so that we can validate descriptor
		int pageCount = 0, totalSize = 0;
		for (int i = 0; i < pLength; i++) {
			if (pageDescriptor[i].length != 2)
				throw new IllegalArgumentException(
					"invalid pages array (invalid descriptor)");
			
			// Each descriptor row is {page count, page size}, so a row contributes count times
			// size bytes.
			pageCount += pageDescriptor[i][0];
			totalSize += pageDescriptor[i][0] * pageDescriptor[i][1];
		}
		
		// Some sanity checks
		if (totalSize < 1)
			throw new IllegalArgumentException(
				"invalid pages array (zero total)");
		// The limit is 0x1000000 bytes, so layouts above 16 MBytes are rejected.
		if (totalSize > 0x1000000)
			throw new IllegalArgumentException(
					"Warning: memory greater than 16 MBytes");
		// we've validated the descriptor array, initialize the pageBoundary array
		this.startAddress = startAddress;
		this.pageCount = pageCount;
		this.totalSize = totalSize;
		this.pageBoundary = new int[this.pageCount];
		// -1 marks a variable-size layout for getPageIndex and getPageStart.
		this.pageSize = -1;
		int addr = 0, index = 0;
		for (int i = 0; i < pLength; i++) {
			for (int j = 0; j < pageDescriptor[i][0]; j++) {
				// Each entry is a page's start offset, so boundaries rise strictly when page sizes
				// are positive.
				this.pageBoundary[index] = addr;
				index++;
				addr += pageDescriptor[i][1];
			}
		}
		if (addr != this.totalSize)
			throw new IllegalArgumentException("Something doesn't add up");
	}
	
	public int[] getPageBoundary(){
		// Returns a copy so callers cannot alter the stored boundaries.
		return Arrays.copyOf(pageBoundary, pageBoundary.length);
	}
	
	/** @param address offset into memory image
	 *  @return page containing specified address */
	public int getPageIndex(int address){
		// check validity
		if (address >= totalSize || address < 0)
			throw new IllegalArgumentException("address out of range");
		// now do the arithmetic
		if (pageSize == -1){
			// Starts at 1 because page 0 always begins at offset 0; the scan stops at the first
			// boundary above the address.
			int pageIndex = 1;
			while (pageIndex < pageBoundary.length && pageBoundary[pageIndex] <= address)
				pageIndex++;
			return pageIndex - 1;
		}
		// Example: with 0x400-byte pages, address 0x0BFF gives page 2.
		return address / pageSize;
	}
	
	/** @param address offset into memory image
	 *  @return address of beginning of page
	 *	@see getPageIndex */
	public int getPageStart(int address){
		if (pageSize == -1)
			return pageBoundary[getPageIndex(address)];
		return pageSize * getPageIndex(address);
	}	
}
