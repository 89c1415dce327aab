/*
 * Helpers for building device command strings and reading replies: a PTZ hot-point command that
 * maps a click in the view to a 16-by-12 grid cell, two-digit hex formatting, lookup of a
 * parameter's value in line-based CGI text, and a random session cookie header.
 */
import java.security.SecureRandom;
import java.util.Random;

public class AvtechLib {

    public static String getDvrPtzHotPointStr(int x, int y, int vw, int vh, int devId) {
        String tmpStr = "";
        // Cell size of the 16-by-12 grid; a view narrower than 16 or shorter than 12 pixels makes
        // it 0, and the divisions below then throw ArithmeticException.
        int uVW = vw / 16;
        int uVH = vh / 12;

        x /= uVW;
        y /= uVH;
        //---
        int bCoord = y & 0x0f;
        // Column in the low nibble, row in the high one: in a 640x480 view the click (100, 90)
        // gives cell (2, 2) and bCoord 0x22.
        bCoord = (x & 0x0f) + (bCoord<<4);
        //---
        tmpStr= "07 D0 "+getHexFF(devId)+" 3C 52 "+getHexFF(bCoord)+" FF ";
        // Sum of the command bytes after the leading 07; getHexFF keeps only its low byte.
        int checkSum = 0xd0 + devId + 0x3c + 0x52 + bCoord + 0xff;
        tmpStr += getHexFF(checkSum)+" 01 32 ";
        tmpStr = tmpStr.replace(" ", "%20");
        return tmpStr;
    }
    //==========================================================================
    public static String getHexFF(int d) {
        String str = "";
        // Masks to the low byte and pads to two upper-case digits: 300 becomes 44, written "2C",
        // and -1 becomes "FF".
        d &= 0xff;
        str = Integer.toString(d, 16).toUpperCase();
        if (str.length() < 2)
            str = 0 + str;
        return str;
    }
    //--------------------------------------------------------------------------
    public static String getCgiVal(StringBuffer sb, String parStr) {
        // Returns the text after the first occurrence of parStr up to the next newline, or to the
        // end on the last line; a missing parStr gives "".
        if(sb.toString().indexOf(parStr) == -1) return "";
        int nStart = 0;
        int nEnd = 0;
        nStart = sb.toString().indexOf(parStr)+parStr.length();
        nEnd = sb.toString().indexOf("\n", nStart);
        if(nEnd == -1) nEnd = sb.length();
        return sb.toString().substring(nStart, nEnd);
    }
    //--------------------------------------------------------------------------
    public static String getCgiVal(String sb, String parStr) {
        if(sb.indexOf(parStr) == -1) return "";
        int nStart = 0;
        int nEnd = 0;
        nStart = sb.indexOf(parStr)+parStr.length();
        nEnd = sb.indexOf("\n", nStart);
        if(nEnd == -1) nEnd = sb.length();
        return sb.substring(nStart, nEnd);
    }
    //--------------------------------------------------------------------------
    // Builds a random QT cam session cookie header line
    //--------------------------------------------------------------------------
    public static String getQTSessionId() {
        final int NUM_CHARS = 22;
        String chars = "abcdefghijklmonpqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random r = new SecureRandom();
        char[] buf = new char[NUM_CHARS];
        for (int i = 0; i < buf.length; ++i) {
            buf[i] = chars.charAt(r.nextInt(chars.length()));
        }
        return "x-sessioncookie: "+new String(buf)+"\r\n";
    }
    //--------------------------------------------------------------------------
}
