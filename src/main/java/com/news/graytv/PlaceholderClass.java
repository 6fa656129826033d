/*
 * Declares an empty final class with no fields or methods.
 */
package com.news.graytv;

public final class PlaceholderClass {
}
