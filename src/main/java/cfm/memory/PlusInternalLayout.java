package cfm.memory;

public class PlusInternalLayout extends MemoryLayout {
	public PlusInternalLayout(){
		// 0x10000 / 0x400 gives 64 pages, though pageCount itself stays 0 for this layout.
		super(0x000000, 0x000400, 0x010000); //1KB pages, 64KB total size, 64 pages 
	}
}
