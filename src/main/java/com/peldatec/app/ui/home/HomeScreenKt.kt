package com.peldatec.app.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.NearbyLandmark
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.model.WeatherNowResponse
import com.peldatec.app.ui.theme.LocalWeatherScale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Every icon uses this one colour.
 */
private val sfGold = Color(0xFFFFCC00)

// Picks an icon from keywords in the weather description.
@Composable
private fun WeatherSymbol(text: String, iconSize: Dp) {
    LocalWeatherScale.current
    Canvas(Modifier.size(iconSize)) {
        val w = size.width; val h = size.height
        // Branch order decides the icon, because the first match wins. Text with 雷 always gets the
        // bolt, even if it also has 雨 or 云. Any 云 without 阴 reaches the cloud-sun branch before
        // the snow and rain checks.
        when {
            "雷" in text      -> drawBoltCloud(w, h)
            "晴" in text && "云" !in text -> drawSun(w, h)
            "晴" in text || "多云" in text || ("云" in text && "阴" !in text) -> drawCloudSun(w, h)
            "雪" in text      -> drawSnowCloud(w, h)
            "雨" in text      -> drawRainCloud(w, h)
            "雾" in text || "霾" in text -> drawFogCloud(w, h)
            else            -> drawCloud(w, h, w/2f, h*0.52f, w*0.46f, sfGold)
        }
    }
}

private fun DrawScope.drawSun(w: Float, h: Float) {
    val gold = sfGold; val cx = w/2f; val cy = h/2f; val r = w*0.26f
    drawCircle(gold, r, Offset(cx, cy))
    val rayIn  = r * 1.35f; val rayOut = r * 1.82f; val sw = w * 0.09f
    // There are eight rays at 45° steps. Each starts 0.35r outside the disc, so a gap shows.
    for (i in 0..7) {
        val a = i * PI.toFloat() / 4f
        drawLine(gold,
            Offset(cx + rayIn*cos(a).toFloat(),  cy + rayIn*sin(a).toFloat()),
            Offset(cx + rayOut*cos(a).toFloat(), cy + rayOut*sin(a).toFloat()),
            strokeWidth = sw, cap = StrokeCap.Round)
    }
}

private fun DrawScope.drawCloudSun(w: Float, h: Float) {
    val gold = sfGold
    val scx = w*0.67f; val scy = h*0.30f; val r = w*0.18f
    drawCircle(gold, r, Offset(scx, scy))
    val ri = r*1.35f; val ro = r*1.72f
    for (i in 0..7) {
        val a = i * PI.toFloat() / 4f
        drawLine(gold,
            Offset(scx + ri*cos(a).toFloat(), scy + ri*sin(a).toFloat()),
            Offset(scx + ro*cos(a).toFloat(), scy + ro*sin(a).toFloat()),
            strokeWidth = w*0.07f, cap = StrokeCap.Round)
    }
    // The sun is drawn first and the cloud sits lower-left of it, so the cloud covers part of the
    // sun.
    drawCloud(w, h, w*0.43f, h*0.65f, w*0.42f, gold)
}

private fun DrawScope.drawRainCloud(w: Float, h: Float) {
    val gold = sfGold
    drawCloud(w, h, w/2f, h*0.40f, w*0.46f, gold)
    val sw = w * 0.09f
    for (i in 0..2) {
        // Drops sit at 0.25w, 0.5w and 0.75w, and each slants 0.07w to the left.
        val x = w*0.25f + i*w*0.25f
        drawLine(gold, Offset(x, h*0.65f), Offset(x - w*0.07f, h*0.83f), sw, StrokeCap.Round)
    }
}

private fun DrawScope.drawSnowCloud(w: Float, h: Float) {
    val gold = sfGold
    drawCloud(w, h, w/2f, h*0.40f, w*0.46f, gold)
    for (i in 0..2) {
        val x = w*0.25f + i*w*0.25f; val y = h*0.80f; val r = w*0.07f
        for (j in 0..2) {
            // Three strokes at 0°, 60° and 120° through one centre make a six-armed flake. The
            // stroke width equals the arm length.
            val a = j * PI.toFloat() / 3f
            drawLine(gold,
                Offset(x - r*cos(a).toFloat(), y - r*sin(a).toFloat()),
                Offset(x + r*cos(a).toFloat(), y + r*sin(a).toFloat()),
                strokeWidth = r, cap = StrokeCap.Round)
        }
    }
}

private fun DrawScope.drawFogCloud(w: Float, h: Float) {
    val gold = sfGold
    drawCloud(w, h, w/2f, h*0.36f, w*0.46f, gold)
    val sw = w*0.09f
    drawLine(gold, Offset(w*0.12f, h*0.65f), Offset(w*0.88f, h*0.65f), sw, StrokeCap.Round)
    drawLine(gold, Offset(w*0.22f, h*0.82f), Offset(w*0.78f, h*0.82f), sw, StrokeCap.Round)
}

private fun DrawScope.drawBoltCloud(w: Float, h: Float) {
    val gold = sfGold
    drawCloud(w, h, w/2f, h*0.38f, w*0.46f, gold)
    val bolt = Path().apply {
        moveTo(w*0.54f, h*0.58f); lineTo(w*0.36f, h*0.78f); lineTo(w*0.50f, h*0.78f)
        lineTo(w*0.44f, h*0.96f); lineTo(w*0.66f, h*0.72f); lineTo(w*0.52f, h*0.72f)
        close()
    }
    drawPath(bolt, gold)
}

private fun DrawScope.drawCloud(
    w: Float, h: Float,
    cx: Float, cy: Float, scale: Float,
    color: Color
) {
    val mR = scale * 0.37f; val mC = Offset(cx + scale*0.13f, cy + scale*0.04f)
    val lR = scale * 0.27f; val lC = Offset(cx - scale*0.18f, cy + scale*0.08f)
    val sR = scale * 0.23f; val sC = Offset(cx + scale*0.01f, cy - scale*0.14f)
    val bl = cx - scale*0.44f
    val bb = maxOf(mC.y + mR, lC.y + lR)
    val bt = minOf(mC.y - mR*0.30f, lC.y - lR*0.30f, sC.y)
    drawCircle(color, mR, mC)
    drawCircle(color, lR, lC)
    drawCircle(color, sR, sC)
    // This square-cornered rect fills the space between and below the circles so the cloud has a
    // flat base. With these ratios bt is always sC.y (cy - 0.14*scale). For scale 100 the rect
    // spans cy-6 to cy+43, 2 px below the main circle's bottom at cy+41, and runs from cx-44 to
    // cx+46.
    drawRect(color, Offset(bl, bt + scale*0.08f), androidx.compose.ui.geometry.Size(scale*0.90f, bb - bt - scale*0.06f))
}

/**
 * Each helper returns the current State value.
 */
internal fun readTideStations(state: State<List<TideStation>>): List<TideStation> = state.value

internal fun readNearbyLandmarks(state: State<List<NearbyLandmark>>): List<NearbyLandmark> = state.value

internal fun readWeatherNow(state: State<WeatherNowResponse?>): WeatherNowResponse? = state.value

internal fun readText(state: State<String?>): String? = state.value

internal fun readFlagA(state: State<Boolean>): Boolean = state.value

internal fun readFlagB(state: State<Boolean>): Boolean = state.value

private fun readSearchText(state: State<String>): String = state.value

private fun readTideStationList(state: State<List<TideStation>>): List<TideStation> = state.value

internal fun readFishingMarks(state: State<List<FishingMark>>): List<FishingMark> = state.value

internal fun readCount(state: State<Int>): Int = state.value

private fun readWaveFloat1(state: State<Float>): Float = state.value

private fun readWaveFloat2(state: State<Float>): Float = state.value
