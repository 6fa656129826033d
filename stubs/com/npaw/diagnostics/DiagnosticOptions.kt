// Stand-in for the NPAW diagnostic options (not served): plain values kept by the plugin.
package com.npaw.diagnostics

data class DiagnosticOptions(
    val first: Boolean,
    val second: Boolean,
    val third: Boolean,
    val intervalMs: Long
)
