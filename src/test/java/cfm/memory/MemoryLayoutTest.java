package cfm.memory;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryLayoutTest {

    @Test
    public void pagesOfEqualSize() {
        MemoryLayout layout = new PlusInternalLayout();
        assertEquals(2, layout.getPageIndex(0x0BFF));
        assertEquals(0x0800, layout.getPageStart(0x0BFF));
    }

    @Test
    public void pagesOfSeveralSizes() {
        MemoryLayout layout = new PlusExternalLayout();
        assertEquals(0x200000, layout.totalSize);
        assertEquals(30, layout.getPageIndex(0x1EFFFF));
        assertEquals(31, layout.getPageIndex(0x1F0000));
        assertEquals(32, layout.getPageIndex(0x1F8000));
        assertEquals(0x1FA000, layout.getPageStart(0x1FA001));
        assertEquals(34, layout.getPageIndex(0x1FFFFF));
    }

    @Test(expected = IllegalArgumentException.class)
    public void addressBelowTheLayoutIsRefused() {
        new PlusInternalLayout().getPageIndex(-1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void addressAboveTheLayoutIsRefused() {
        new PlusExternalLayout().getPageIndex(0x200001);
    }
}
