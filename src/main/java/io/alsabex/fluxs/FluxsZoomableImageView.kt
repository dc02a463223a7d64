/*
 * Shows a drawable that the user can pinch, double-tap, drag or step-zoom, with every transform
 * kept in one matrix that is reinstalled as the image matrix after each change. fitImageToView
 * sets a base scale that fits and centers the whole image, and normalizedScale tracks zoom
 * relative to that fit. scaleBy multiplies the matrix and normalizedScale together, then
 * constrainTranslation keeps the image centered or flush with the view edges. Touch events pass
 * through both detectors first and then drive panning, while updateGestureLock asks the parent not
 * to intercept during zoom or gestures. The listener hears "zoomed" whenever the view is zoomed or
 * holds that lock, and source dimensions let native zoom map one source pixel to one screen pixel.
 */
package io.alsabex.fluxs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

internal class FluxsZoomableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    /**
     * DRAG is set on ACTION_DOWN and cleared on up or cancel, and a move event pans only while it
     * is DRAG.
     */
    private enum class TouchMode {
        NONE,
        DRAG,
    }

    /**
     * Holds fit scale, zoom and pan together, so zoom and pan compose onto the fitted transform
     * instead of replacing it.
     */
    private val touchMatrix = Matrix()
    private val matrixValues = FloatArray(9)
    private val displayRect = RectF()
    /**
     * lastTouch advances on every move to give the per-event pan step, while dragStart stays at
     * the down point for the slop and click checks.
     */
    private val lastTouch = PointF()
    private val dragStart = PointF()
    private val touchSlop: Float
    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector

    /**
     * Drawable-to-view scale that fits the whole image inside the view, computed in
     * fitImageToView.
     */
    private var fitScale = 1f
    /**
     * Zoom relative to the fitted scale, where 1 means fitted; scaleBy keeps it within minZoom and
     * resolvedMaxZoom.
     */
    private var normalizedScale = 1f
    private var touchMode = TouchMode.NONE
    private var dragging = false
    /**
     * Last value sent to the parent's requestDisallowInterceptTouchEvent, which also makes the
     * listener report zoomed.
     */
    private var gestureLockRequested = false
    /**
     * Last value given to the listener, so non-forced dispatches fire only on a change.
     */
    private var lastZoomedState = false
    /**
     * Size of the full source image; 0 means unknown, and nativeZoomScale then falls back to the
     * drawable's own size.
     */
    private var sourceImageWidth = 0
    private var sourceImageHeight = 0
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var onZoomChangedListener: ((Boolean) -> Unit)? = null

    /**
     * Both bounds are on the normalized scale, and resolvedMaxZoom raises the upper one when
     * native zoom is larger.
     */
    var minZoom = 1f
    var maxZoom = 8f

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
        scaleDetector = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Locks the parent as soon as a pinch starts, before any scale step is applied.
                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    updateGestureLock(true)
                    return true
                }

                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // scaleFactor is the ratio since the previous scale event, so it is applied as
                    // a multiplier rather than as an absolute zoom.
                    scaleBy(detector.scaleFactor, detector.focusX, detector.focusY)
                    return true
                }
            },
        )
        gestureDetector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(event: MotionEvent): Boolean = true

                override fun onDoubleTap(event: MotionEvent): Boolean {
                    val currentZoom = currentZoomScale()
                    val firstZoom = firstDoubleTapZoom()
                    val secondZoom = secondDoubleTapZoom()
                    // Cycles through two zoom steps and then back to fit; with minZoom 1, maxZoom
                    // 8 and a small native zoom, the steps are 2.8 and 5.5, so taps go 1 → 2.8 →
                    // 5.5 → fit, and the 0.05 margin lets a zoom that is already at a step count
                    // as reached.
                    when {
                        currentZoom < firstZoom - 0.05f -> zoomTo(firstZoom, event.x, event.y)
                        currentZoom < secondZoom - 0.05f -> zoomTo(secondZoom, event.x, event.y)
                        isZoomed() -> resetZoom()
                        else -> zoomTo(firstZoom, event.x, event.y)
                    }
                    return true
                }
            },
        )
        // The MATRIX scale type is needed for imageMatrix to take effect; any other type would
        // ignore touchMatrix.
        scaleType = ImageView.ScaleType.MATRIX
        imageMatrix = touchMatrix
        isClickable = true
        scaleDetector.isQuickScaleEnabled = true
    }

    /**
     * Calls the new listener at once with the current state, so it does not wait for the next
     * change.
     */
    fun setOnZoomChangedListener(listener: ((Boolean) -> Unit)?) {
        onZoomChangedListener = listener
        dispatchZoomStateChanged(force = true)
    }

    /**
     * Negative sizes become 0 (unknown), and there is no refit here; only later nativeZoomScale
     * calls see the new values.
     */
    fun setSourceDimensions(width: Int, height: Int) {
        sourceImageWidth = width.coerceAtLeast(0)
        sourceImageHeight = height.coerceAtLeast(0)
    }

    fun zoomInStep() {
        // Zooms 1.55 times around the view center; scaleBy clamps the result, so at maxZoom the
        // step does nothing.
        zoomBy(1.55f)
    }

    fun zoomOutStep() {
        zoomBy(1f / 1.55f)
    }

    fun zoomToNativeScale() {
        // Native zoom is centered on the view, so this needs a laid-out view and a drawable.
        if (drawable == null || viewWidth <= 0f || viewHeight <= 0f) return
        zoomTo(nativeZoomScale(), viewWidth / 2f, viewHeight / 2f)
    }

    fun zoomToFit() {
        resetZoom()
    }

    fun toggleNativeScale() {
        if (drawable == null) return
        // isNearNativeZoom is also true above native zoom, so when the view is zoomed past native
        // this resets to fit instead of zooming out to native.
        if (isNearNativeZoom()) {
            resetZoom()
        } else {
            zoomToNativeScale()
        }
    }

    /**
     * The 0.02 margin keeps a zoom that sits at a limit only after float rounding from counting as
     * able to go further.
     */
    fun canZoomIn(): Boolean =
        drawable != null && currentZoomScale() < resolvedMaxZoom() - 0.02f

    fun canZoomOut(): Boolean =
        drawable != null && currentZoomScale() > minZoom + 0.02f

    fun isNearNativeZoom(): Boolean =
        drawable != null && currentZoomScale() >= nativeZoomScale() - 0.08f

    fun resetZoom() {
        fitImageToView(forceDispatch = true)
    }

    /**
     * Clears the source size when the image is removed so a stale size cannot affect the next
     * image's native zoom; the refit is posted so it runs after this call returns.
     */
    override fun setImageDrawable(drawable: Drawable?) {
        if (drawable == null) {
            sourceImageWidth = 0
            sourceImageHeight = 0
        }
        super.setImageDrawable(drawable)
        post { fitImageToView(forceDispatch = true) }
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        super.setImageBitmap(bitmap)
        post { fitImageToView(forceDispatch = true) }
    }

    /**
     * The size is cached because fitting, centering and every zoom call use it, and a real size
     * change triggers a refit that discards the current zoom.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        if (w != oldw || h != oldh) {
            post { fitImageToView(forceDispatch = true) }
        }
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Without a drawable the view behaves as a plain image view; otherwise it consumes every event
     * by returning true.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawable == null) return super.onTouchEvent(event)

        // Repeats the current lock on each event, because a parent ViewGroup clears the
        // disallow-intercept flag when a new gesture starts.
        parent?.requestDisallowInterceptTouchEvent(gestureLockRequested)
        gestureDetector.onTouchEvent(event)
        // Both detectors run before the switch, so a pinch that begins on this event already
        // reports isInProgress to the move handling below.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouch.set(event.x, event.y)
                dragStart.set(lastTouch)
                dragging = false
                touchMode = TouchMode.DRAG
                // At touch down the parent is locked only when zoomed, so an image at fit scale
                // still lets the parent scroll.
                updateGestureLock(isZoomed())
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                updateGestureLock(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Only one-finger moves that are not part of a pinch pan the image; multi-finger
                // moves just keep the lock.
                if (touchMode == TouchMode.DRAG && !scaleDetector.isInProgress && event.pointerCount == 1) {
                    val dx = event.x - lastTouch.x
                    val dy = event.y - lastTouch.y
                    // Slop is compared with the distance from dragStart, not the step since the
                    // previous move.
                    if (!dragging && hypot((event.x - dragStart.x).toDouble(), (event.y - dragStart.y).toDouble()).toFloat() > touchSlop) dragging = true
                    if (dragging) {
                        touchMatrix.postTranslate(dx, dy)
                        // Panning is corrected right after it is applied, so on an axis where the
                        // image fits the view a drag has no effect, because constrainTranslation
                        // recenters that axis.
                        constrainTranslation()
                        applyImageMatrix(forceDispatch = false)
                        updateGestureLock(true)
                    }
                    lastTouch.set(event.x, event.y)
                } else if (event.pointerCount > 1 || scaleDetector.isInProgress) {
                    updateGestureLock(true)
                }
            }
            MotionEvent.ACTION_UP -> {
                val moved = hypot(
                    (event.x - dragStart.x).toDouble(),
                    (event.y - dragStart.y).toDouble(),
                ).toFloat()
                // A click needs no drag and a total movement from dragStart within the slop, so a
                // small drag that returns to its start still counts as a click.
                if (!dragging && moved <= touchSlop) {
                    performClick()
                }
                dragging = false
                touchMode = TouchMode.NONE
                updateGestureLock(isZoomed())
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // pointerCount still includes the lifted pointer, so 2 or fewer means at most one
                // finger stays down, and the lock is released only when nothing is zoomed or
                // dragging.
                if (event.pointerCount <= 2 && !scaleDetector.isInProgress && !dragging && !isZoomed()) {
                    updateGestureLock(false)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                touchMode = TouchMode.NONE
                updateGestureLock(isZoomed())
            }
        }
        return true
    }

    /**
     * Example: a 1080×1920 view with a 2000×1000 drawable gives fitScale min(0.54, 1.92) = 0.54
     * and a 1080×540 image translated by (0, 690) to center it vertically.
     */
    private fun fitImageToView(forceDispatch: Boolean) {
        val currentDrawable = drawable
        // With no drawable or no size yet, the matrix falls back to identity and both scales to 1,
        // and the listener is always called.
        if (currentDrawable == null || viewWidth <= 0f || viewHeight <= 0f) {
            touchMatrix.reset()
            imageMatrix = touchMatrix
            fitScale = 1f
            normalizedScale = 1f
            updateGestureLock(false)
            dispatchZoomStateChanged(force = true)
            return
        }
        val intrinsicWidth = currentDrawable.intrinsicWidth.toFloat()
        val intrinsicHeight = currentDrawable.intrinsicHeight.toFloat()
        if (intrinsicWidth <= 0f || intrinsicHeight <= 0f) {
            touchMatrix.reset()
            imageMatrix = touchMatrix
            fitScale = 1f
            normalizedScale = 1f
            updateGestureLock(false)
            dispatchZoomStateChanged(force = true)
            return
        }
        // The floor keeps fitScale above zero, because nativeZoomScale divides by it.
        fitScale = min(viewWidth / intrinsicWidth, viewHeight / intrinsicHeight).coerceAtLeast(0.0001f)
        val translateX = (viewWidth - intrinsicWidth * fitScale) / 2f
        val translateY = (viewHeight - intrinsicHeight * fitScale) / 2f
        touchMatrix.reset()
        touchMatrix.postScale(fitScale, fitScale)
        touchMatrix.postTranslate(translateX, translateY)
        normalizedScale = 1f
        imageMatrix = touchMatrix
        updateGestureLock(false)
        dispatchZoomStateChanged(forceDispatch)
    }

    private fun zoomBy(multiplier: Float) {
        if (drawable == null || viewWidth <= 0f || viewHeight <= 0f) return
        val currentScale = currentZoomScale()
        zoomTo(currentScale * multiplier, viewWidth / 2f, viewHeight / 2f)
    }

    /**
     * Converts an absolute target zoom into a multiplier of the current zoom, which scaleBy then
     * clamps.
     */
    private fun zoomTo(targetScale: Float, focusX: Float, focusY: Float) {
        if (drawable == null) return
        val currentZoomScale = currentZoomScale()
        if (currentZoomScale <= 0f) return
        scaleBy(targetScale / currentZoomScale, focusX, focusY)
    }

    private fun scaleBy(rawMultiplier: Float, focusX: Float, focusY: Float) {
        val currentDrawable = drawable ?: return
        if (viewWidth <= 0f || viewHeight <= 0f) return
        val intrinsicWidth = currentDrawable.intrinsicWidth.toFloat()
        val intrinsicHeight = currentDrawable.intrinsicHeight.toFloat()
        if (intrinsicWidth <= 0f || intrinsicHeight <= 0f) return

        val previousScale = normalizedScale
        // appliedMultiplier is the ratio after clamping, so the matrix and normalizedScale stay in
        // step; for example, at 6 with max 8, a raw 1.55 becomes 9.3, is clamped to 8, and applies
        // 1.333.
        val nextScale = (previousScale * rawMultiplier).coerceIn(minZoom, resolvedMaxZoom())
        val appliedMultiplier = nextScale / previousScale
        normalizedScale = nextScale
        // Until the image overflows the view in both directions, scale around the view center.
        val focusPivotX = if (intrinsicWidth * fitScale * normalizedScale > viewWidth && intrinsicHeight * fitScale * normalizedScale > viewHeight) {
            focusX
        } else {
            viewWidth / 2f
        }
        val focusPivotY = if (intrinsicWidth * fitScale * normalizedScale > viewWidth && intrinsicHeight * fitScale * normalizedScale > viewHeight) {
            focusY
        } else {
            viewHeight / 2f
        }
        // The matrix is scaled around the pivot, and constrainTranslation then pulls back any gap
        // this opens at an edge.
        touchMatrix.postScale(appliedMultiplier, appliedMultiplier, focusPivotX, focusPivotY)
        constrainTranslation()
        applyImageMatrix(forceDispatch = false)
        updateGestureLock(true)
    }

    private fun applyImageMatrix(forceDispatch: Boolean) {
        imageMatrix = touchMatrix
        dispatchZoomStateChanged(force = forceDispatch)
    }

    /**
     * Maps the drawable bounds through the matrix, then on each axis either centers an image
     * smaller than the view or closes any gap at one edge; for example, a 2000 px wide image with
     * left at 50 in a 1080 px view moves by -50.
     */
    private fun constrainTranslation() {
        val currentDrawable = drawable ?: return
        displayRect.set(0f, 0f, currentDrawable.intrinsicWidth.toFloat(), currentDrawable.intrinsicHeight.toFloat())
        touchMatrix.mapRect(displayRect)
        val deltaX = when {
            displayRect.width() <= viewWidth -> (viewWidth / 2f) - displayRect.centerX()
            displayRect.left > 0f -> -displayRect.left
            displayRect.right < viewWidth -> viewWidth - displayRect.right
            else -> 0f
        }
        val deltaY = when {
            displayRect.height() <= viewHeight -> (viewHeight / 2f) - displayRect.centerY()
            displayRect.top > 0f -> -displayRect.top
            displayRect.bottom < viewHeight -> viewHeight - displayRect.bottom
            else -> 0f
        }
        if (deltaX != 0f || deltaY != 0f) {
            touchMatrix.postTranslate(deltaX, deltaY)
        }
    }

    private fun currentZoomScale(): Float = normalizedScale.coerceAtLeast(minZoom)

    // Zoom level, relative to the fitted scale, at which one source pixel maps to one screen pixel.
    private fun nativeZoomScale(): Float {
        // Example: a 4000 px wide source shown by a 1000 px drawable with fitScale 0.54 gives 4 /
        // 0.54 ≈ 7.41, and the floor of 1 keeps native zoom from dropping below the drawable's own
        // pixel size.
        val intrinsicWidth = drawable?.intrinsicWidth?.takeIf { it > 0 }?.toFloat() ?: return minZoom
        val intrinsicHeight = drawable?.intrinsicHeight?.takeIf { it > 0 }?.toFloat() ?: return minZoom
        val safeFitScale = fitScale.takeIf { it > 0f } ?: 1f
        val zoomForSourceWidth = sourceImageWidth.takeIf { it > 0 }?.let { it / intrinsicWidth } ?: 1f
        val zoomForSourceHeight = sourceImageHeight.takeIf { it > 0 }?.let { it / intrinsicHeight } ?: 1f
        val nativeImageZoom = maxOf(zoomForSourceWidth, zoomForSourceHeight).coerceAtLeast(1f)
        return (nativeImageZoom / safeFitScale).coerceAtLeast(minZoom)
    }

    /**
     * Raises the limit so native zoom can always be reached; for example, a native zoom of 12
     * lifts the default limit of 8 to 12.
     */
    private fun resolvedMaxZoom(): Float = max(maxZoom, nativeZoomScale())

    private fun firstDoubleTapZoom(): Float = min(2.8f, resolvedMaxZoom())

    /**
     * The second double-tap step goes to native zoom when that is above 5.5, but never past the
     * resolved limit.
     */
    private fun secondDoubleTapZoom(): Float = min(max(5.5f, nativeZoomScale()), resolvedMaxZoom())

    /**
     * The 0.01 margin keeps float drift after a reset from counting as zoomed.
     */
    private fun isZoomed(): Boolean = currentZoomScale() > minZoom + 0.01f

    private fun updateGestureLock(locked: Boolean) {
        // Does nothing when the value is unchanged; otherwise it informs the parent and
        // re-dispatches, because the lock itself counts as zoomed.
        if (gestureLockRequested == locked) return
        gestureLockRequested = locked
        parent?.requestDisallowInterceptTouchEvent(locked)
        dispatchZoomStateChanged(force = false)
    }

    private fun dispatchZoomStateChanged(force: Boolean) {
        // Because the lock counts, the listener reports true during a pinch or drag even at fit
        // scale.
        val zoomed = gestureLockRequested || isZoomed()
        if (force || zoomed != lastZoomedState) {
            lastZoomedState = zoomed
            onZoomChangedListener?.invoke(zoomed)
        }
    }

    private companion object {
        const val zoomStepMultiplier = 1.55f
    }
}
