/*
 * Holds a text and an insertion-ordered map keyed by position.
 */
package textmodel

class TextPositions(var text: String, val isEnabled: Boolean = false) {
    val positions: MutableMap<Int, Any> = LinkedHashMap()

    fun getMinPosition(): Int {
        // An empty map returns -1; otherwise the smallest key is found by a full scan.
        if (positions.isEmpty()) {
            return -1
        }

        var minPos = Integer.MAX_VALUE
        for (item in positions) {
            if (minPos > item.key) {
                minPos = item.key
            }
        }

        return minPos
    }
}
