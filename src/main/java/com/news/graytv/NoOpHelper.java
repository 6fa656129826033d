package com.news.graytv;

/** Static method that does nothing. */
public final class NoOpHelper {
    /**
     * Has no side effects and returns nothing; removing a call changes no observable behavior.
     */
    public static void noOp() {}
}
