/*
 * Flat 64 KB layout of one-byte pages, starting at address zero.
 */
package cfm.memory;

public final class PlusEepromLayout extends MemoryLayout {

	public PlusEepromLayout() {
		super(0, 1, 0x10000);
	}

}
