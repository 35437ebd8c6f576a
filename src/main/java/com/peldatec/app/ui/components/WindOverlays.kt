/*
 * Draws wind and tidal-current overlays for a map with Compose canvases. The heatmap layer tiles
 * the canvas with blurred, translucent cells. Each cell's colour comes from windHeatmapColor,
 * applied to the given speed plus a fixed trigonometric noise offset. Each particle layer keeps a
 * remembered list of WindParticle objects in 0..1 relative coordinates. A produceState coroutine
 * moves them once per frame and increments a counter, and the Canvas reads that counter so it
 * redraws after every step. The tide layer takes its heading and speed from currentVector, which
 * interpolates the CurrentPoint list by the clock time and rotates the result by the map heading.
 */
package com.peldatec.app.ui.components

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import com.peldatec.app.data.model.CurrentPoint
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.isActive

/** 风速（km/h）映射为热力图颜色，在色标节点之间线性插值。 */
fun windHeatmapColor(speedKmh: Float): Color {
    // 色标覆盖 0~75 km/h，超出两端时取端点颜色
    val stops = arrayOf(
        floatArrayOf(0f, 0f, 0.302f, 0.251f),
        floatArrayOf(8f, 0f, 0.412f, 0.361f),
        floatArrayOf(15f, 0f, 0.537f, 0.482f),
        floatArrayOf(25f, 0.149f, 0.651f, 0.604f),
        floatArrayOf(38f, 0.400f, 0.733f, 0.416f),
        floatArrayOf(55f, 0.804f, 0.863f, 0.224f),
        floatArrayOf(75f, 1f, 0.757f, 0.027f)
    )
    // Negative speeds are clamped to 0, so they get the first stop's colour.
    val x = speedKmh.coerceAtLeast(0f)
    if (x <= stops.first()[0]) return Color(stops.first()[1], stops.first()[2], stops.first()[3])
    if (x >= stops.last()[0]) return Color(stops.last()[1], stops.last()[2], stops.last()[3])
    for (i in 0 until stops.size - 1) {
        val a = stops[i]
        val b = stops[i + 1]
        // Each interval is half-open, [a, b), so a speed of exactly 75 is handled by the end-stop
        // check above.
        if (x >= a[0] && x < b[0]) {
            // For example, 20 km/h lies between stops 15 and 25, so t = 0.5 and red = 0 + 0.149 *
            // 0.5 ≈ 0.075.
            val t = (x - a[0]) / (b[0] - a[0])
            return Color(
                a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t,
                a[3] + (b[3] - a[3]) * t
            )
        }
    }
    // Reached only when no comparison succeeds, as with a NaN speed, which passes through
    // coerceAtLeast unchanged.
    return Color(stops.first()[1], stops.first()[2], stops.first()[3])
}

/**
 * The result is in relative map widths per second. Scales below 1 count as 1, giving 22/375 ≈
 * 0.059, and a scale of 3 gives 66/375 = 0.176.
 */
fun windBaseSpeed(windScale: Float): Float = (22f * max(1f, windScale)) / 375f

@Composable
fun WindHeatmapLayer(speed: Float) {
    Canvas(Modifier.fillMaxSize()) {
        val cols = 14
        val rows = 24
        // A 14 x 24 grid, so each cell's size depends only on the canvas size.
        val cellW = size.width / cols.toFloat()
        val cellH = size.height / rows.toFloat()

        // Periodic noise field: column/row fractions supply the noise coordinate.
        // 三重周期噪声：多个频率相互叠加、经三角函数非线性映射后得到局部流场偏移。
        fun fieldDelta(r: Float, c: Float): Float {
            // The field depends only on the cell fractions, so the pattern is identical on every
            // draw. Dividing by 1.75, the sum of the term amplitudes 1 + 0.5 + 0.25, keeps the
            // result within -1..1.
            val waveA = (sin(c * 7.31 + r * 4.13) * cos(c * 2.87 - r * 6.54)).toFloat()
            val waveB = (sin(c * 13.7 - r * 8.23) * 0.5).toFloat()
            val waveC = (cos(c * 5.17 + r * 11.4) * 0.25).toFloat()
            return (waveA + waveB + waveC) / 1.75f
        }

        val nativeCanvas = drawContext.canvas.nativeCanvas
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                // The fractions run from 0 to 1 inclusive. coerceAtLeast(1) prevents division by
                // zero when there is a single row or column.
                val rf = r.toFloat() / (rows - 1).coerceAtLeast(1)
                val cf = c.toFloat() / (cols - 1).coerceAtLeast(1)
                // Speed field has spatial noise; color mapping stays monotonic.
                val fieldStrength = 12f
                val delta = fieldDelta(rf, cf)
                // Shifts the speed by up to ±12 km/h and clamps it at 0. For example, speed 5 with
                // delta -0.6 gives 5 - 7.2, which becomes 0.
                val animatedSpeed = max(0f, speed + delta * fieldStrength)
                val cellColor = windHeatmapColor(animatedSpeed)
                // A new Paint is built for every cell, with alpha 0.20 * 255 = 51.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = android.graphics.Color.argb(
                        (0.20f * 255).toInt(),
                        (cellColor.red * 255).toInt(),
                        (cellColor.green * 255).toInt(),
                        (cellColor.blue * 255).toInt()
                    )
                    // The blur radius is 1.2 cell widths, so each cell bleeds well into its
                    // neighbours.
                    maskFilter = BlurMaskFilter(cellW * 1.20f, BlurMaskFilter.Blur.NORMAL)
                }
                // Blurred, slightly overlapping cells blend into a smooth field.
                nativeCanvas.drawRect(c * cellW, r * cellH, c * cellW + cellW + 1f, r * cellH + cellH + 1f, paint)
            }
        }
    }
}

/**
 * 风矢量层：用局部坐标移动粒子，保证所有气流点都从 0..1 的相对地图坐标出发。
 */
@Composable
fun WindParticleLayer(windDeg: Float, speedBase: Float, count: Int = 100) {
    // Width grows from 1.8 to 2.8 as speedBase goes from 0 to 12. The colour moves toward white as
    // speed rises; for example, speedBase 5 gives red 0.96 and green 0.975.
    val flowWidth = 1.8f + (min(speedBase / 12f, 1f) * 1.0f)
    val flowAlpha = 0.88f
    val red = 0.92f + min(speedBase / 10f, 1f) * 0.08f
    val green = 0.95f + min(speedBase / 10f, 1f) * 0.05f
    val flowColor = Color(red, green, 1f)
    val baseSpeed = windBaseSpeed(speedBase)

    // The list is reseeded only when windDeg or count changes. A change in speedBase restarts the
    // coroutine instead, so existing particles keep their old speed until they respawn.
    val particles = remember(windDeg, count) {
        MutableList(count) {
            // Lifetimes range from 2.8 to 5.8 s. Starting each particle at a random age staggers
            // their fades.
            val life = 2.8f + Random.nextFloat() * 3f
            WindParticle(
                // 风向或粒子数变化后 key 变化会重新播种。
                Random.nextFloat(), Random.nextFloat(), Random.nextFloat() * life, life,
                baseSpeed * (0.6f + Random.nextFloat() * 0.8f),
                (Random.nextFloat() * 24f - 12f)
            )
        }
    }
    // The keys restart the coroutine, so it captures the current windDeg and baseSpeed.
    val tick by produceState(0, windDeg, speedBase, count) {
        var last = -1L
        // The first frame assumes 16 ms. Frame gaps are clamped to 1..50 ms, so a 200 ms stall
        // advances particles by only 0.05 s.
        while (isActive) withFrameMillis { now ->
            val dt = ((if (last < 0) 16L else now - last).coerceIn(1L, 50L)) / 1000f; last = now
            // 粒子沿 windDeg 加上各自的 degOffset 方向移动。
            particles.forEach { pt ->
                val rad = Math.toRadians((pt.degOffset + windDeg).toDouble())
                // windDeg 0 gives (0, 1), moving down the screen, and windDeg 90 gives (-1, 0),
                // moving left.
                val dx = -sin(rad).toFloat()
                val dy = cos(rad).toFloat()
                pt.x += pt.speed * dx * dt
                pt.y += pt.speed * dy * dt
                pt.life += dt
                // The 0.15 margin lets trails leave the screen before the particle respawns.
                val outside = pt.x < -0.15f || pt.x > 1.15f || pt.y < -0.15f || pt.y > 1.15f
                if (pt.life >= pt.maxLife || outside) {
                    // 重生：一半随机落点，另一半放到主流向对应的边缘。
                    val startRad = Math.toRadians(windDeg.toDouble())
                    val sdx = -sin(startRad).toFloat()
                    val sdy = cos(startRad).toFloat()
                    if (Random.nextBoolean()) {
                        pt.x = Random.nextFloat()
                        pt.y = Random.nextFloat()
                    } else if (abs(sdx) > abs(sdy)) {
                        // 侧边：按流向决定左边或右边（上风一侧，粒子由此流入）
                        pt.x = if (sdx > 0f) -0.01f else 1.01f
                        pt.y = Random.nextFloat()
                    } else {
                        // 上下边
                        pt.x = Random.nextFloat()
                        pt.y = if (sdy > 0f) -0.01f else 1.01f
                    }
                    // Resets the particle the same way as initial seeding, except that its age
                    // starts at 0.
                    pt.life = 0f; pt.maxLife = 2.8f + Random.nextFloat() * 3f
                    pt.speed = baseSpeed * (0.6f + Random.nextFloat() * 0.8f)
                    pt.degOffset = Random.nextFloat() * 24f - 12f
                }
            }
            // Changing the state value is what signals the canvas to redraw.
            value++
        }
    }
    Canvas(Modifier.fillMaxSize()) {
        val canvasWidth = size.width
        val canvasHeight = size.height
        // Reading tick inside the draw block makes the Canvas redraw on each frame step.
        @Suppress("UNUSED_EXPRESSION")
        tick
        particles.forEach { pt ->
            val fade = sin((pt.life / pt.maxLife) * Math.PI).toFloat().coerceIn(0f, 1f)
            if (fade <= 0.03f) return@forEach
            val rad = Math.toRadians((windDeg + pt.degOffset).toDouble())
            val dx = -sin(rad).toFloat()
            val dy = cos(rad).toFloat()
            // Trail length is 0.42 of the particle's per-second travel, drawn backwards from the
            // head against the motion.
            val len = pt.speed * 0.42f
            // Each segment converts relative coordinates to canvas pixels; stroke width scales with density.
            // 风矢量尾迹：6 段 drawLine，沿逆流方向递减宽度和透明度。
            val segs = 6
            for (i in 0 until segs) {
                val t0 = i / segs.toFloat(); val t1 = (i + 1) / segs.toFloat()
                // Alpha falls with the square of t0; at segment 3 of 6 (t0 = 0.5) it is 0.88 *
                // fade * 0.25.
                val segAlpha = (flowAlpha * fade * (1f - t0) * (1f - t0)).coerceIn(0f, 1f)
                // Width shrinks linearly, so the last segment is 1/6 of the full width.
                val w = flowWidth * (1f - t0) * density
                if (segAlpha < 0.01f || w <= 0.1f) continue
                val segColor = flowColor.copy(alpha = segAlpha)
                // x and y are scaled separately by the canvas width and height.
                val x0 = (pt.x - dx * len * t0) * canvasWidth; val y0 = (pt.y - dy * len * t0) * canvasHeight
                val x1 = (pt.x - dx * len * t1) * canvasWidth; val y1 = (pt.y - dy * len * t1) * canvasHeight
                drawLine(segColor, Offset(x0, y0), Offset(x1, y1), w, StrokeCap.Round)
            }
        }
    }
}

/**
 * 按当前时刻在 5 分钟间隔的潮流点之间插值，返回（相对地图朝向的方向角, 流速）。
 */
private fun currentVector(
    currentPoints: List<CurrentPoint>,
    mapHeading: Float
): Pair<Float, Float> {
    // An empty list yields direction 0 and speed 0.
    if (currentPoints.isEmpty()) return Pair(0f, 0f)
    val cal = Calendar.getInstance()
    val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    // Entries are taken as 5-minute samples starting at midnight. At 14:37, nowMin is 877, idx is
    // 175 and t is 0.4. The index is clamped so that idx + 1 exists whenever there are two or more
    // points.
    val idx = (nowMin / 5).coerceIn(0, (currentPoints.size - 2).coerceAtLeast(0))
    val p0 = currentPoints[idx]
    // With a single point, p1 is p0 and the vector stays constant.
    val p1 = if (idx + 1 in currentPoints.indices) currentPoints[idx + 1] else p0
    val t = (nowMin % 5) / 5f
    val speed = (p0.speed + (p1.speed - p0.speed) * t).toFloat()
    var dir0 = p0.direction.toFloat()
    var dir1 = p1.direction.toFloat()
    // 方向跨 0° 时先把较大的一端减 360°，使插值走较短的一侧。
    if (dir1 - dir0 > 180f) {
        dir1 -= 360f
    } else if (dir0 - dir1 > 180f) {
        dir0 -= 360f
    }
    var dir = (dir0 + (dir1 - dir0) * t) % 360f
    // In Kotlin, % keeps the sign of the dividend, so negative results are wrapped here.
    if (dir < 0f) dir += 360f
    // Makes the direction relative to the map; a direction of 30 with heading 90 gives 300.
    return Pair((dir - mapHeading + 360f) % 360f, speed)
}

/**
 * Speeds below about 7.86 cm/s clamp to 22/375; 20 cm/s gives 56/375.
 */
private fun baseCurrentSpeed(speedCms: Float): Float = max(22f, speedCms * 2.8f) / 375f

@Composable
fun TideCurrentParticleLayer(
    currentPoints: List<CurrentPoint>,
    mapHeading: Float = 0f
) {
    if (currentPoints.isEmpty()) return
    val flowColor = Color(0.20f, 0.75f, 1f)
    // Used only to seed the first particles; respawns use the per-frame speed.
    val initialVector = remember(currentPoints) { currentVector(currentPoints, mapHeading) }
    val baseSpeed = baseCurrentSpeed(initialVector.second)
    val particles = remember(currentPoints) {
        // The layer uses 45 particles, with lifetimes of 3.5 to 7 s and direction offsets of ±8°.
        MutableList(45) {
            val life = 3.5f + Random.nextFloat() * 3.5f
            WindParticle(
                Random.nextFloat(), Random.nextFloat(), Random.nextFloat() * life, life,
                baseSpeed * (0.6f + Random.nextFloat() * 0.8f),
                (Random.nextFloat() * 16f - 8f)
            )
        }
    }
    val tick by produceState(0, currentPoints, mapHeading) {
        var last = -1L
        while (isActive) withFrameMillis { now ->
            val dt = ((if (last < 0) 16L else now - last).coerceIn(1L, 50L)) / 1000f; last = now
            // Recomputed every frame so the motion follows the clock.
            val vector = currentVector(currentPoints, mapHeading)
            val heading = vector.first
            val speed = baseCurrentSpeed(vector.second)
            particles.forEach { pt ->
                val rad = Math.toRadians((pt.degOffset + heading).toDouble())
                // This is the opposite sign convention to the wind layer: heading 0 gives (0, -1),
                // moving up, and heading 90 moves right.
                val dx = sin(rad).toFloat()
                val dy = -cos(rad).toFloat()
                pt.x += pt.speed * dx * dt
                pt.y += pt.speed * dy * dt
                pt.life += dt
                val outside = pt.x < -0.15f || pt.x > 1.15f || pt.y < -0.15f || pt.y > 1.15f
                if (pt.life >= pt.maxLife || outside) {
                    // 重生：一半随机落点，另一半放到该粒子流向对应的边缘。
                    if (Random.nextBoolean()) {
                        pt.x = Random.nextFloat()
                        pt.y = Random.nextFloat()
                    } else if (abs(dx) > abs(dy)) {
                        pt.x = if (dx > 0f) -0.01f else 1.01f
                        pt.y = Random.nextFloat()
                    } else {
                        pt.x = Random.nextFloat()
                        pt.y = if (dy > 0f) -0.01f else 1.01f
                    }
                    pt.life = 0f; pt.maxLife = 3.5f + Random.nextFloat() * 3.5f
                    // A respawned particle takes its speed from the current interpolated flow, not
                    // from the seed speed.
                    pt.speed = speed * (0.6f + Random.nextFloat() * 0.8f)
                    pt.degOffset = Random.nextFloat() * 16f - 8f
                }
            }
            value++
        }
    }
    Canvas(Modifier.fillMaxSize()) {
        val canvasWidth = size.width
        val canvasHeight = size.height
        @Suppress("UNUSED_EXPRESSION")
        tick
        // 潮流粒子同样使用 0..1 的相对坐标。
        val heading = currentVector(currentPoints, mapHeading).first
        particles.forEach { pt ->
            val fade = sin((pt.life / pt.maxLife) * Math.PI).toFloat().coerceIn(0f, 1f)
            if (fade <= 0.03f) return@forEach
            val rad = Math.toRadians((heading + pt.degOffset).toDouble())
            val dx = sin(rad).toFloat()
            val dy = -cos(rad).toFloat()
            // Trails are longer than wind trails, with a fixed width of 2.4 scaled by density.
            val len = pt.speed * 0.48f
            val segs = 6
            for (i in 0 until segs) {
                val t0 = i / segs.toFloat(); val t1 = (i + 1) / segs.toFloat()
                val segAlpha = (0.90f * fade * (1f - t0) * (1f - t0)).coerceIn(0f, 1f)
                val w = 2.4f * (1f - t0) * density
                if (segAlpha < 0.01f || w <= 0.1f) continue
                val segColor = flowColor.copy(alpha = segAlpha)
                val x0 = (pt.x - dx * len * t0) * canvasWidth; val y0 = (pt.y - dy * len * t0) * canvasHeight
                val x1 = (pt.x - dx * len * t1) * canvasWidth; val y1 = (pt.y - dy * len * t1) * canvasHeight
                drawLine(segColor, Offset(x0, y0), Offset(x1, y1), w, StrokeCap.Round)
            }
        }
    }
}
