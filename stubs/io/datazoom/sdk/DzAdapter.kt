// Stand-in for a Datazoom player context (not served): keeps the player, its metadata and its
// events, in order, and logs each event.
package io.datazoom.sdk

class DzAdapter(val player: Any) {
    var playerVersion: String? = null
        private set
    val metadata = mutableMapOf<String, Any?>()
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    fun setPlayerVersion(version: String) {
        playerVersion = version
    }

    fun setMetadata(metadata: Map<String, Any?>) {
        this.metadata.clear()
        this.metadata.putAll(metadata)
    }

    fun clearMetadata() = metadata.clear()

    fun generateEvent(name: String, data: Map<String, Any?>) {
        events.add(name to data)
        Datazoom.log("player event $name $data")
    }
}
