/*
 * Empty final class; only its default constructor exists.
 */
package com.news.graytv;

public final class ReservedClass {
}
