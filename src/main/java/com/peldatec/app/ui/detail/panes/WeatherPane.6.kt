package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBackground
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

@Composable
private fun HeroWave(modifier: Modifier = Modifier) {
    val s = LocalWeatherScale.current
    val bg = TideBackground

    val waveHeight = 60.dp * s

    Canvas(modifier = modifier.height(waveHeight)) {
        val w = size.width
        val h = size.height
        // The waves are laid out on a 360×60 design grid and scaled to the real canvas. For
        // example, on a 720×120 px canvas ox = 2 and oy = 2, so the point (190, 34) lands at (380,
        // 68).
        val ox = w / 360f
        val oy = h / 60f

        val path1 = Path().apply {
            moveTo(0f, 40f * oy)
            cubicTo(
                60f * ox, 22f * oy,
                120f * ox, 50f * oy,
                190f * ox, 34f * oy,
            )
            cubicTo(
                250f * ox, 20f * oy,
                308f * ox, 44f * oy,
                w, 28f * oy,
            )
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(path1, Color(0xFFC3E1F5).copy(alpha = 0.28f))

        val path2 = Path().apply {
            moveTo(0f, 46f * oy)
            cubicTo(
                70f * ox, 30f * oy,
                140f * ox, 54f * oy,
                210f * ox, 40f * oy,
            )
            cubicTo(
                268f * ox, 28f * oy,
                318f * ox, 48f * oy,
                w, 36f * oy,
            )
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(path2, Color(0xFFD2E8F8).copy(alpha = 0.38f))

        val path3 = Path().apply {
            moveTo(0f, 52f * oy)
            cubicTo(
                85f * ox, 38f * oy,
                168f * ox, 56f * oy,
                248f * ox, 46f * oy,
            )
            cubicTo(
                298f * ox, 40f * oy,
                332f * ox, 50f * oy,
                w, 44f * oy,
            )
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        // Later paths paint over earlier ones. The front wave is drawn last and fully opaque in
        // the page background colour, so it blends into the content below.
        drawPath(path3, bg.copy(alpha = 1f))
    }
}

/**
 * 雨滴粒子图层——Canvas 自绘。
 * 每帧更新位置 + 阵风角度。
 */
@Composable
private fun RainParticleLayer(
    intensity: RainIntensity,
    modifier: Modifier = Modifier,
) {
    // 帧计数器 —— 通过 withFrameNanos 驱动重绘
    var frame by remember { mutableLongStateOf(0L) }

    // 雨滴集合（重绘由 frame 驱动）
    val drops = remember { ArrayList<RainDrop>() }

    // 阵风方向（弧度）
    var gustActive = remember { false }
    var gustAngle = remember { 0f }

    // 画布尺寸：[宽, 高]
    val frameDims = remember { floatArrayOf(0f, 0f) }

    // 强度→参数映射：(透明度, 速度, 长度)
    val layers = when (intensity) {
        // Each triple holds (opacity, speed in px per frame, length), listed back to front. The
        // index also selects the matching entry in baseAngles and the per-frame spawn count.
        RainIntensity.LIGHT -> listOf(
            Triple(0.22f, 8f, 0.07f),
            Triple(0.38f, 11f, 0.12f),
            Triple(0.62f, 16f, 0.18f),
        )
        RainIntensity.MEDIUM -> listOf(
            Triple(0.22f, 12f, 0.10f),
            Triple(0.38f, 16f, 0.18f),
            Triple(0.62f, 24f, 0.28f),
        )
        RainIntensity.HEAVY -> listOf(
            Triple(0.22f, 18f, 0.15f),
            Triple(0.38f, 25f, 0.26f),
            Triple(0.62f, 36f, 0.40f),
        )
        else -> emptyList()
    }

    // This list is indexed by layer, so it must have at least as many entries as any layers list.
    val baseAngles = listOf((PI * 1.05).toFloat(), (PI * 1.07).toFloat(), (PI * 1.09).toFloat())

    // 初始化雨滴集合 + 启动阵风协程（仅随 intensity 变化重启）
    LaunchedEffect(intensity) {
        // Drops from the previous intensity are discarded so the new layer parameters take effect
        // at once.
        drops.clear()

        // 阵风协程——每 500-1500ms 随机开启，持续 2-4 秒
        launch {
            while (true) {
                delay(Random.nextLong(500, 1500))
                // The gust offset falls in [-0.04, 0.04) radians and is added to every drop
                // spawned while the gust is active.
                gustAngle = Random.nextFloat() * 0.08f - 0.04f
                gustActive = true
                delay(Random.nextLong(2000, 4000))
                gustActive = false
                gustAngle = 0f
            }
        }

        var lastW = 0f
        var lastH = 0f

        // 渲染循环
        while (true) {
            // This runs one step per frame, so speed and life are measured per frame rather than
            // per unit of time.
            withFrameNanos { }
            // 依赖 frame 驱动重绘（Canvas 读取 frame）
            if (lastW <= 0f) {
                lastW = frameDims[0]
                lastH = frameDims[1]
                frame++
                continue
            }

            // 生成新雨滴
            for (i in layers.indices) {
                val layerIdx = i
                val (opacity, speed, length) = layers[layerIdx]
                // Per frame, HEAVY spawns 1+1+2 = 4 drops. MEDIUM always spawns one front drop and
                // gives the others a 50% chance each. LIGHT gives each layer a 1/3 chance.
                val dropsPerLayer = when (intensity) {
                    RainIntensity.HEAVY -> if (layerIdx == 2) 2 else 1
                    RainIntensity.MEDIUM -> {
                        if (layerIdx == 2 || Random.nextBoolean()) 1 else 0
                    }
                    else -> if (Random.nextInt(3) == 0) 1 else 0
                }
                repeat(dropsPerLayer) {
                    val gust = if (gustActive) gustAngle else 0f
                    val jitter = (-0.04f..0.04f).random()
                    drops.add(
                        RainDrop(
                            x = (-0.3f..1.3f).random() * lastW,
                            y = -10f,
                            speed = speed * (0.8f..1.2f).random(),
                            angle = baseAngles[layerIdx] + gust + jitter,
                            length = length * (0.8f..1.2f).random(),
                            opacity = opacity * (0.85f..1.15f).random(),
                            life = 0f,
                            maxLife = if (lastH > 0f) lastH / (speed * 0.9f) else 60f,
                        ),
                    )
                }
            }

            // 更新所有雨滴位置
            val iter = drops.iterator()
            while (iter.hasNext()) {
                val drop = iter.next()
                drop.x += cos(drop.angle) * drop.speed
                drop.y += sin(drop.angle) * drop.speed
                drop.life += 1f
                // The horizontal cull bound of ±40% is wider than the spawn range of ±30%, so new
                // drops are not removed immediately.
                if (drop.y > lastH + 20f || drop.x < -lastW * 0.4f || drop.x > lastW * 1.4f) {
                    iter.remove()
                }
            }

            // drops is a plain list, not state. Bumping frame is what makes the Canvas redraw.
            frame++
            // 刷新画布尺寸（可能在 onGloballyPositioned 中被更新）
            lastW = frameDims[0]
            lastH = frameDims[1]
        }
    }

    Canvas(
        modifier = modifier.onGloballyPositioned {
            // These values are written into a plain array, so a resize triggers no recomposition.
            // The render loop picks them up on its next frame.
            frameDims[0] = it.size.width.toFloat()
            frameDims[1] = it.size.height.toFloat()
        },
    ) {
        // 读取 frame 状态以触发重绘
        val _frame = frame

        for (drop in drops) {
            val dx = cos(drop.angle) * drop.length
            val dy = sin(drop.angle) * drop.length
            drawLine(
                color = Color.White.copy(alpha = drop.opacity),
                start = Offset(drop.x, drop.y),
                end = Offset(drop.x + dx, drop.y + dy),
                strokeWidth = 1.5f + (drop.length / 40f),
                cap = StrokeCap.Round,
            )
        }
    }
}
