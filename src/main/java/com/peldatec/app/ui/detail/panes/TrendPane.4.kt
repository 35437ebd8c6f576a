package com.peldatec.app.ui.detail.panes

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Private helpers that compute x positions along the chart and build the
// spline and fill paths for the trend line.
private fun xPos(
    pointCount: Int,
    width: Float,
    scope: DrawScope,
    density: Float,
    index: Int,
): Float {
    // A lone point is centred, which also keeps the division below from hitting zero.
    if (pointCount <= 1) return width / 2f
    val start = with(scope) { (12.dp * density).toPx() }
    // Subtracting twice the start inset leaves the last point the same distance from the right
    // edge as the first is from the left. With pointCount 5, index 2 lands at start + 0.5 * span.
    val span = width - with(scope) { (24.dp * density).toPx() }
    return start + index.toFloat() / (pointCount - 1) * span
}

/**
 * Build a smooth Catmull-Rom-style cubic spline through the given values using
 * x-positions from [xPos]. The resulting [Path] hits every input point exactly.
 *
 * Uses the standard Catmull-Rom tangent formula, where P0..P3 are the
 * consecutive points around the segment drawn from P1 to P2:
 *   cp1 = P1 + (P2 - P0) / 6
 *   cp2 = P2 - (P3 - P1) / 6
 */
private fun buildSplinePath(
    pointCount: Int,
    width: Float,
    scope: DrawScope,
    density: Float,
    values: List<Double>,
    toY: (Double) -> Float,
): Path {
    val path = Path()
    // Fewer than two values gives an empty path, since there is no segment to draw.
    if (values.size <= 1) return path
    path.moveTo(xPos(pointCount, width, scope, density, 0), toY(values[0]))
    for (idx in 1 until values.size) {
        // At the ends the neighbour index is clamped, so the endpoint stands in for the missing
        // outside point.
        val p0i = (idx - 2).coerceAtLeast(0)
        val p1i = idx - 1
        val p2i = idx
        val p3i = (idx + 1).coerceAtMost(values.size - 1)

        val p0 = Offset(xPos(pointCount, width, scope, density, p0i), toY(values[p0i]))
        val p1 = Offset(xPos(pointCount, width, scope, density, p1i), toY(values[p1i]))
        val p2 = Offset(xPos(pointCount, width, scope, density, p2i), toY(values[p2i]))
        val p3 = Offset(xPos(pointCount, width, scope, density, p3i), toY(values[p3i]))

        val cp1 = Offset(
            p1.x + (p2.x - p0.x) / 6f,
            p1.y + (p2.y - p0.y) / 6f,
        )
        val cp2 = Offset(
            p2.x - (p3.x - p1.x) / 6f,
            p2.y - (p3.y - p1.y) / 6f,
        )
        path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, p2.x, p2.y)
    }
    return path
}

/**
 * Same as [buildSplinePath] but limited to the sub-range [fromIndex, toIndex].
 */
private fun buildPartialSpline(
    pointCount: Int,
    width: Float,
    scope: DrawScope,
    density: Float,
    values: List<Double>,
    toY: (Double) -> Float,
    fromIndex: Int,
    toIndex: Int,
): Path {
    val path = Path()
    // An empty, reversed, single-index or out-of-bounds range yields an empty path.
    if (toIndex <= fromIndex || fromIndex < 0 || toIndex >= values.size) return path
    path.moveTo(xPos(pointCount, width, scope, density, fromIndex), toY(values[fromIndex]))
    for (idx in fromIndex + 1..toIndex) {
        val p0i = (idx - 2).coerceAtLeast(0)
        val p1i = idx - 1
        val p2i = idx
        // The right neighbour is clamped to the whole list, not to toIndex, so this sub-path bends
        // exactly like the matching stretch of the full spline.
        val p3i = (idx + 1).coerceAtMost(values.size - 1)

        val p0 = Offset(xPos(pointCount, width, scope, density, p0i), toY(values[p0i]))
        val p1 = Offset(xPos(pointCount, width, scope, density, p1i), toY(values[p1i]))
        val p2 = Offset(xPos(pointCount, width, scope, density, p2i), toY(values[p2i]))
        val p3 = Offset(xPos(pointCount, width, scope, density, p3i), toY(values[p3i]))

        val cp1 = Offset(
            p1.x + (p2.x - p0.x) / 6f,
            p1.y + (p2.y - p0.y) / 6f,
        )
        val cp2 = Offset(
            p2.x - (p3.x - p1.x) / 6f,
            p2.y - (p3.y - p1.y) / 6f,
        )
        path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, p2.x, p2.y)
    }
    return path
}

private fun buildFillPath(
    width: Float,
    height: Float,
    pointCount: Int,
    scope: DrawScope,
    density: Float,
    values: List<Double>,
    toY: (Double) -> Float,
): Path {
    if (values.size <= 1) return Path()
    val path = Path()
    // Starting at x = 0 at the first value's height fills the left inset flat before the curve
    // begins.
    path.moveTo(0f, toY(values[0]))
    path.lineTo(xPos(pointCount, width, scope, density, 0), toY(values[0]))
    for (idx in 1 until values.size) {
        val p0i = (idx - 2).coerceAtLeast(0)
        val p1i = idx - 1
        val p2i = idx
        val p3i = (idx + 1).coerceAtMost(values.size - 1)

        val p0 = Offset(xPos(pointCount, width, scope, density, p0i), toY(values[p0i]))
        val p1 = Offset(xPos(pointCount, width, scope, density, p1i), toY(values[p1i]))
        val p2 = Offset(xPos(pointCount, width, scope, density, p2i), toY(values[p2i]))
        val p3 = Offset(xPos(pointCount, width, scope, density, p3i), toY(values[p3i]))

        val cp1 = Offset(
            p1.x + (p2.x - p0.x) / 6f,
            p1.y + (p2.y - p0.y) / 6f,
        )
        val cp2 = Offset(
            p2.x - (p3.x - p1.x) / 6f,
            p2.y - (p3.y - p1.y) / 6f,
        )
        path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, p2.x, p2.y)
    }
    // Close down to the bottom so the fill stays within the chart area.
    path.lineTo(width, toY(values.last()))
    // Y grows downward, so height is the bottom edge of the chart.
    path.lineTo(width, height)
    path.lineTo(0f, height)
    path.close()
    return path
}
