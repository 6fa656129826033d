// Stand-in for the Datazoom SDK's log levels (not served).
package io.datazoom.sdk.logs

enum class LogLevel { NONE, ERROR, WARN, INFO, DEBUG, VERBOSE }
