// Stand-in for the Kotlin runtime's mutable reference holder.
package f0;

public final class g_2 {
    public Object a;
}
