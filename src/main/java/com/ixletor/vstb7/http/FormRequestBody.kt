/*
 * Exposes form fields by index as name/value pairs, each flagged as encoded or not.
 */
package com.ixletor.vstb7.http

public interface FormRequestBody {
  public val count: Int

  public fun formFieldEntryAt(index: Int): Pair<String, String>

  public fun isFormFieldEncoded(index: Int): Boolean
}
