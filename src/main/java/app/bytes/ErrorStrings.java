/*
 * Holds one resource id for the unknown-issue message string.
 */
package app.bytes;

public final class ErrorStrings {
    public static int common_google_play_services_unknown_issue = 2131886138;
}
