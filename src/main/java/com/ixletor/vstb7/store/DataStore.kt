/*
 * Declares an interface with no members, so implementing it requires nothing.
 */
package com.ixletor.vstb7.store

interface DataStore
