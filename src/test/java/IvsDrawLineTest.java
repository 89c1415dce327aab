import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IvsDrawLineTest {
    /** The arrow's tip and the middle of its tail end, each within 2 pixels. */
    static void arrow(int tipX, int tipY, int tailX, int tailY, int[] a) {
        assertEquals(tipX, a[0], 2, "tip x");
        assertEquals(tipY, a[1], 2, "tip y");
        assertEquals(tailX, (a[6] + a[8]) / 2, 2, "tail x");
        assertEquals(tailY, (a[7] + a[9]) / 2, 2, "tail y");
        assertEquals(a[0], a[14]);
        assertEquals(a[1], a[15]);
    }

    @Test
    void nearlyVerticalLineGetsAHorizontalArrow() {
        arrow(46, 200, 158, 200, IvsDrawLine.getArrowXY(100, 100, 105, 300, 0, 0, 704, 576, false, 0));
        arrow(158, 200, 46, 200, IvsDrawLine.getArrowXY(100, 100, 105, 300, 0, 0, 704, 576, false, 1));
        arrow(60, 200, 172, 200, IvsDrawLine.getArrowXY(100, 100, 105, 300, 60, 0, 704, 576, false, 0));
    }

    @Test
    void nearlyHorizontalLineGetsAVerticalArrow() {
        arrow(200, 49, 200, 161, IvsDrawLine.getArrowXY(100, 100, 300, 110, 0, 0, 704, 576, false, 0));
        arrow(200, 161, 200, 49, IvsDrawLine.getArrowXY(100, 100, 300, 110, 0, 0, 704, 576, false, 1));
        // clamped to the box's top: the shaft spans the ends that are left
        arrow(200, 60, 200, 161, IvsDrawLine.getArrowXY(100, 100, 300, 110, 0, 60, 704, 576, false, 0));
    }

    @Test
    void slantedLineGetsAPerpendicularArrow() {
        arrow(160, 240, 239, 161, IvsDrawLine.getArrowXY(100, 100, 300, 300, 0, 0, 704, 576, false, 0));
        arrow(240, 160, 161, 239, IvsDrawLine.getArrowXY(100, 100, 300, 300, 0, 0, 704, 576, false, 1));
        // clamped to the box's bottom, sliding along the perpendicular
        arrow(180, 220, 259, 141, IvsDrawLine.getArrowXY(100, 100, 300, 300, 0, 0, 704, 220, false, 0));
    }
}
