/*
 * An immutable value that pairs an index with a Rect.
 */
package textmodel

import android.graphics.Rect

data class EditPosInfo(
    val index: Int,
    val rect: Rect,
) {

}
