/*
 * Pins AvtechLib's string helpers with fixed inputs and outputs: the hot-point command for a
 * click, the two-digit hex of a low byte, a CGI answer's value by key, and the session cookie
 * header line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AvtechLibTest {
    @Test
    void hotPointCommandOfTheClickedCell() {
        // 640x480 in 16x12 cells of 40x40: (100, 90) is column 2, row 2; 0x280 sends its low byte
        assertEquals("07%20D0%2001%203C%2052%2022%20FF%2080%2001%2032%20", AvtechLib.getDvrPtzHotPointStr(100, 90, 640, 480, 1));
    }

    @Test
    void hexByteKeepsTheLowByteInTwoDigits() {
        assertEquals("05", AvtechLib.getHexFF(5));
        // Only the low byte of 0x1AB, which is 0xAB, is kept, in upper case.
        assertEquals("AB", AvtechLib.getHexFF(0x1AB));
    }

    @Test
    void cgiValueUpToTheLineEnd() {
        String answer = "HTTP/1.1 200 OK\r\n\r\nProduct-ID-Minor=674\nUser-Level=GUEST\n";
        assertEquals("GUEST", AvtechLib.getCgiVal(answer, "User-Level="));
        assertEquals("674", AvtechLib.getCgiVal(new StringBuffer(answer), "Product-ID-Minor="));
        // A missing key gives an empty string, not null, for String and StringBuffer alike.
        assertEquals("", AvtechLib.getCgiVal(answer, "Video.Input.Num="));
        assertEquals("", AvtechLib.getCgiVal(new StringBuffer(answer), "Video.Input.Num="));
        assertEquals("4", AvtechLib.getCgiVal("Video.Input.Num=4", "Video.Input.Num="), "the last line, with no newline");
        assertEquals("4", AvtechLib.getCgiVal(new StringBuffer("Video.Input.Num=4"), "Video.Input.Num="));
    }

    @Test
    void sessionCookieHeaderLine() {
        // The cookie is exactly 22 letters or digits, and the line ends with CRLF as a raw header
        // line.
        assertTrue(AvtechLib.getQTSessionId().matches("x-sessioncookie: [a-zA-Z0-9]{22}\r\n"));
    }
}
