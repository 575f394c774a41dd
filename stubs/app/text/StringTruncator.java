// Stand-in for the Kotlin text helper isNullOrBlank.
package app.text;

public final class StringTruncator {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
