/*
 * Declares a final class without members, state or logic.
 */
package com.news.graytv;

public final class StubClass {
}
