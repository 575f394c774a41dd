// Stand-in for the Kotlin runtime's NoWhenBranchMatchedException.
package app.lang;

public final class UnexpectedBranchException extends RuntimeException {
}
