// Stand-in for a Kotlin companion object type (the type of Messages.constants).
package f0;

public final class i_2 {
}
