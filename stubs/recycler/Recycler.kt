// Stand-in for the bundled list library's layout manager, its layout params and bounds callback.
package recycler

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

interface BoundsCallback {
    fun getParentStart(): Int
    fun getChildAt(pos: Int): View
    fun getParentEnd(): Int
    fun getChildStart(view: View): Int
    fun getChildEnd(view: View): Int
}

/**
 * Lays out the children of [parent] and reads its size and padding.
 */
class ListLayoutManager(private val parent: ViewGroup) {
    val width: Int get() = parent.width

    fun getPaddingLeft(): Int = parent.paddingLeft

    fun getPaddingRight(): Int = parent.paddingRight

    fun getChildAt(pos: Int): View = parent.getChildAt(pos)
}

class ListLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField val decorInsets = Rect()
}
