/*
 * Defines five file-private Int constants holding the values zero through four.
 */
package com.ixletor.vstb7.logging

private const val MASK_0: Int = 0

private const val MASK_1: Int = 1

private const val MASK_2: Int = 2

private const val MASK_3: Int = 3

private const val MASK_4: Int = 4
