// Stand-in for the Kotlin runtime's no-argument function type, under the name the app's build gave it.
package e0;

public interface a_2 {
    Object a();
}
