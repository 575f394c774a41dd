// Stand-in for the Kotlin runtime's Unit value.
package T;

public final class f {
    public static final f c = new f();
}
