// Stand-in for the Kotlin Triple, used for a camera capture (capturer, source, track).
package app.common;

public final class CaptureSwitchResult {
    public final Object first;
    public final Object second;
    public final Object third;

    public CaptureSwitchResult(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
