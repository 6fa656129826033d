/*
 * Declares an empty final class; it holds no state or behavior.
 */
package com.news.graytv;

public final class InertClass {
}
