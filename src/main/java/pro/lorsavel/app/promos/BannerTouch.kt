/*
 * Installs a touch listener on the WebView that decides once per gesture whether the parent may
 * intercept it.
 */
package pro.lorsavel.app.promos

import android.view.MotionEvent
import android.view.ViewConfiguration
import android.webkit.WebView

import kotlin.math.abs
import kotlin.math.max

// Keeps horizontal drags inside the banner and lets the parent take over vertical ones.
fun installBannerTouchArbitration(view: WebView) {
  val slop = ViewConfiguration.get(view.context).scaledTouchSlop
  var startX = 0f
  var startY = 0f
  var dragging = false
  var horizontal = false
  view.setOnTouchListener { _, event ->
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        startX = event.x
        startY = event.y
        dragging = false
        horizontal = false
        // Interception is blocked at first, so the parent cannot take the gesture before its
        // direction is known.
        view.parent?.requestDisallowInterceptTouchEvent(true)
      }
      MotionEvent.ACTION_MOVE -> {
        val dx = abs(event.x - startX)
        val dy = abs(event.y - startY)
        if (!dragging && max(dx, dy) > slop) {
          dragging = true
          // Direction is fixed once movement passes the slop: dx 30 and dy 15 count as horizontal
          // because 30 > 22.5.
          horizontal = dx > dy * 1.5f
        }
        view.parent?.requestDisallowInterceptTouchEvent(!dragging || horizontal)
      }
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP ->
        view.parent?.requestDisallowInterceptTouchEvent(false)
    }
    // Returning false leaves every event to the WebView's own handling.
    false
  }
}
