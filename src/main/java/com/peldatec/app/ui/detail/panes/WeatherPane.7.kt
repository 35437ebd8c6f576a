package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.delay

// ── Rain Particle Engine ────────────────────────────────────────────

// 每滴雨的动态参数
private class RainDrop {
    var x = 0f
    var y = 0f
    var speed = 0f
    var angle = 0f
    var scale = 0f
    var alpha = 0f
    var life = 0f
    var maxLife = 0f
}

private data class BoltPoint(val x: Float, val y: Float)

private data class LightningBolt(
    val mainPath: List<BoltPoint>,
    val branches: List<List<BoltPoint>>
)

@Composable
private fun RainParticleLayer(modifier: Modifier = Modifier) {
    // 用 BoxWithConstraints 获取画布真实尺寸
    androidx.compose.foundation.layout.BoxWithConstraints(modifier = modifier) {
        val drops = remember { mutableStateListOf<RainDrop>() }
        val frameTick = remember { mutableLongStateOf(0L) }

        // 画布尺寸取自 constraints
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()

        // 仅在画布尺寸确定后才启动动画
        if (wPx <= 0f || hPx <= 0f || wPx == Float.MAX_VALUE || hPx == Float.MAX_VALUE) return@BoxWithConstraints

        // 初始生成
        LaunchedEffect(wPx, hPx) {
            repeat(100) {
                drops.add(
                    RainDrop().apply {
                        // Constraints are whole pixels, so after the size guard both ranges are
                        // non-empty.
                        x = (0 until wPx.toInt()).random().toFloat()
                        y = (0 until hPx.toInt()).random().toFloat()
                        speed = random(350f..650f)
                        angle = random(0.6f..0.9f)
                        scale = random(0.3f..1.0f)
                        alpha = random(0.12f..0.32f)
                        life = 0f
                        maxLife = random(1.2f..2.5f)
                    }
                )
            }
        }

        // 动画循环：每帧推进一次
        LaunchedEffect(wPx, hPx) {
            while (true) {
                withFrameNanos { nanos ->
                    frameTick.value = nanos
                }
                // Motion and life advance by a fixed 16 ms per frame, not by the measured frame
                // time.
                val dt = 16L

                for (i in drops.indices) {
                    val d = drops[i]
                    d.life += dt / 1000f

                    val sec = dt / 1000f
                    d.x += cos(d.angle) * d.speed * sec
                    d.y += sin(d.angle) * d.speed * sec

                    if (d.life > d.maxLife || d.y > hPx + 20f || d.x < -50f) {
                        // Replacing the element rather than resetting it in place also writes to
                        // the observable list. Respawns start 5 to 40 px above the top, with x
                        // from -30 to wPx + 30.
                        drops[i] = RainDrop().apply {
                            x = random(0f..(wPx + 60f)) - 30f
                            y = random(-40f..-5f)
                            speed = random(350f..650f)
                            angle = random(0.6f..0.9f)
                            scale = random(0.3f..1.0f)
                            alpha = random(0.12f..0.32f)
                            life = 0f
                            maxLife = random(1.2f..2.5f)
                        }
                    }
                }
            }
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            // Reading frameTick here makes the canvas redraw every frame, because changes to
            // RainDrop fields are not observable state.
            frameTick.value
            for (drop in drops) {
                // 透明度随生命进度渐弱
                val lifeRatio = (drop.life / drop.maxLife).coerceIn(0f, 1f)
                // Fade is capped at 40%, so a drop ends at 60% of its base alpha.
                val fade = lifeRatio * 0.4f
                val alpha = drop.alpha * (1f - fade)

                val dx = cos(drop.angle) * drop.speed
                val dy = sin(drop.angle) * drop.speed

                // 每一滴是一条短线，不是圆点
                val len = drop.scale * 18f
                drawLine(
                    color = Color.White.copy(alpha = alpha),
                    start = Offset(drop.x, drop.y),
                    end = Offset(drop.x - dx * len / drop.speed, drop.y - dy * len / drop.speed),
                    strokeWidth = drop.scale * 2.5f
                )
            }
        }
    }
}

// ── Lightning Engine ────────────────────────────────────────────────
// 核心设计：
//   1. 主闪电 + 最多 3 条分叉支路
//   2. 四层画笔叠加：外两层淡蓝光晕 → 内两层白色核心
//   3. 闪烁脉冲：60ms → 80ms → 70ms → 分叉先灭 → 主径最后灭

private fun random(range: ClosedFloatingPointRange<Float>): Float = range.start + (range.endInclusive - range.start) * Random.nextFloat()

/**
 * mod with a positive divisor is never negative, so the result stays within the range. Example:
 * 300..800 adds 0 to 500.
 */
private fun random(range: LongRange): Long = (range.first + Random.nextLong().mod(range.last - range.first + 1)).coerceIn(range.first, range.last)

private fun makeStrike(w: Float, h: Float): LightningBolt {
    val steps = 7 + Random.nextInt(5)        // 7-11 段
    // The main path spans 65% of the height. Example: h = 1000 with 10 steps gives segH = 65.
    val segH = h * 0.65f / steps
    val wobble = 48f
    var curX = w * (0.2f + 0.6f * Random.nextFloat())

    val mainPath = mutableListOf(BoltPoint(curX, 0f))
    repeat(steps) { s ->
        curX = (curX + (Random.nextFloat() - 0.5f) * wobble).coerceIn(w * 0.05f, w * 0.95f)
        mainPath.add(BoltPoint(curX, (s + 1) * segH))
    }

    // 最多 3 条分叉支路（从主路径中间节点散出）
    val branches = mutableListOf<List<BoltPoint>>()
    // Starting at -2 lets step 1 branch. Branches never start at the top point or the last point.
    var lastBranchStep = -2
    for (i in 1 until steps) {
        if (i - lastBranchStep >= 2                     // 不要太密
            && Random.nextFloat() < 0.6f                // 60% 出支
            && branches.size < 3                        // 最多 3 条
        ) {
            lastBranchStep = i
            // Each branch takes 2 to 4 steps, each 8 to 28 px sideways and 0.8 segH down.
            val branchSteps = 2 + Random.nextInt(3)
            val branch = mutableListOf(mainPath[i])
            var bx = mainPath[i].x
            var by = mainPath[i].y
            val dir = if (Random.nextBoolean()) 1f else -1f
            repeat(branchSteps) { bs ->
                bx += (8f + Random.nextFloat() * 20f) * dir
                by += segH * 0.8f
                branch.add(BoltPoint(bx, by))
            }
            branches.add(branch)
        }
    }

    return LightningBolt(mainPath, branches)
}

/** 绘制多层叠加的闪电路径 */
private fun DrawScope.drawBoltPath(pts: List<BoltPoint>, alpha: Float, isBranch: Boolean) {
    if (pts.size < 2 || alpha <= 0f) return

    // 四层参数：外两层淡蓝光晕 → 内两层白色核心
    val widths = if (isBranch) floatArrayOf(8f, 3.5f, 1.8f, 0.7f)
    else floatArrayOf(14f, 6f, 2.5f, 1.0f)
    // Per-layer factors are multiplied by the pulse alpha passed in.
    val alphas = floatArrayOf(0.05f, 0.15f, 0.6f, 1.0f)
    val coolGlow = Color(0xFFCCEEFF)       // 外层淡蓝光晕

    for (i in 0..3) {
        val a = alpha * alphas[i]
        val color = when {
            i < 2 -> coolGlow.copy(alpha = a)
            else -> Color.White.copy(alpha = a)
        }
        val path = Path().apply {
            moveTo(pts[0].x, pts[0].y)
            for (p in 1 until pts.size) lineTo(pts[p].x, pts[p].y)
        }
        drawPath(path, color, style = Stroke(widths[i], cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

// ── Lightning Layer ─────────────────────────────────────────────────
// 闪烁脉冲 + 多层画笔 + 随机间隔循环

@Composable
private fun LightningLayer(modifier: Modifier = Modifier) {
    // 动画状态
    var bolt by remember { mutableStateOf<LightningBolt?>(null) }
    var mainAlpha by remember { mutableFloatStateOf(0f) }
    var branchAlpha by remember { mutableFloatStateOf(0f) }
    var screenFlash by remember { mutableFloatStateOf(0f) }
    // A plain array, not state: size changes never recompose or restart the loop, which reads the
    // latest value each cycle.
    val canvasSize = remember { floatArrayOf(0f, 0f) }

    // ── 单次闪电生命周期：spawn(闪击) → 分叉刺灭 → 主径灭 → 下次等待 ──
    LaunchedEffect(Unit) {
        delay(random(300L..800L))
        while (true) {
            val (w, h) = canvasSize
            if (w > 0f && h > 0f) {
                bolt = makeStrike(w, h)

                // ── 三阶段闪击脉冲 ──
                screenFlash = 0.8f; mainAlpha = 1f; branchAlpha = 1f
                delay(60)
                screenFlash = 0f; delay(80)
                screenFlash = 0.5f; delay(70)
                // Branches fade over 160 ms from p1; the main path holds until p1 + 200 ms, then
                // fades over 220 ms, so it is always the last to go out.
                screenFlash = 0f; val p1 = System.currentTimeMillis(); val p2 = p1 + 200

                while (true) {
                    // Waiting for a frame paces the fade, including the continue path, so it never
                    // spins.
                    withFrameNanos { }
                    val now = System.currentTimeMillis()
                    val b = ((now - p1) / 160f).coerceIn(0f, 1f)
                    branchAlpha = 1f - b
                    if (now < p2) continue
                    val m = ((now - p2) / 220f).coerceIn(0f, 1f)
                    mainAlpha = 1f - m
                    // m reaching 1 means now ≥ p1 + 420, so b is already 1 and the loop exits
                    // then.
                    if (b >= 1f && m >= 1f) break
                }

                mainAlpha = 0f; branchAlpha = 0f
                bolt = null
            }
            // This wait also applies when the size is still unknown, so the first strike may take
            // one full interval.
            delay(random(8000L..20000L))
        }
    }

    // ── 画布 ──
    val mod = modifier.onGloballyPositioned {
        canvasSize[0] = it.size.width.toFloat()
        canvasSize[1] = it.size.height.toFloat()
    }

    Canvas(mod) {
        val b = bolt
        if (b != null) {
            // 全屏闪光
            if (screenFlash > 0f) {
                // The flash peaks at 0.8 × 0.2 = 0.16 alpha.
                drawRect(color = Color.White.copy(alpha = screenFlash * 0.2f), size = size)
            }
            // 支路先亮后灭
            b.branches.forEach { drawBoltPath(it, branchAlpha, true) }
            // 主径最后灭
            drawBoltPath(b.mainPath, mainAlpha, false)
        }
    }
}
