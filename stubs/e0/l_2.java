// Stand-in for the Kotlin runtime's one-argument function type, under the name the app's build gave it.
package e0;

public interface l_2 {
    Object e(Object arg);
}
