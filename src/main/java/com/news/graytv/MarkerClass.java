package com.news.graytv;

/**
 * Final and memberless, so it cannot be subclassed or hold data.
 */
public final class MarkerClass {
}
