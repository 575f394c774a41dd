// Stand-in for the Kotlin text helper take(n): the first n chars of a string.
package l0;

public final class d_2 {
    public static String s0(int n, String s) {
        return s.length() <= n ? s : s.substring(0, n);
    }
}
