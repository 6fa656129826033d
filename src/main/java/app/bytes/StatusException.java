/*
 * A checked exception type with no fields or constructors of its own.
 */
package app.bytes;

public class StatusException extends Exception {
}
