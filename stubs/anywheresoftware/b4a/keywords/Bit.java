// Stand-in for the B4A runtime class Bit, written from this project's callers.
package anywheresoftware.b4a.keywords;

import java.io.IOException;
import java.io.InputStream;

public class Bit {
    public static int Or(int a, int b) { return a | b; }

    public static byte[] InputStreamToBytes(InputStream in) throws IOException {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }
}
