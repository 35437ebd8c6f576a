/*
 * Every icon function forwards to SfShape, which fills a Box of the requested size with one of
 * five shapes: an up triangle, left- and right-pointing triangles, a rounded square and a circle.
 * The caller's modifier comes before the size, and the background paints only inside the shape.
 */
package com.peldatec.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/*
 * Placeholder art for the app's SF-style icons: each is one solid shape in the given colour,
 * drawn at the given size. Arrows point their way, locks and badges are squares, the rest dots.
 */

private val Up: Shape = GenericShape { s, _ -> moveTo(s.width / 2, 0f); lineTo(s.width, s.height); lineTo(0f, s.height); close() }
/**
 * Tip at the middle of the left edge and base along the right edge; at 24dp the tip sits 12dp from
 * the top.
 */
private val Left: Shape = GenericShape { s, _ -> moveTo(0f, s.height / 2); lineTo(s.width, 0f); lineTo(s.width, s.height); close() }
/**
 * Mirror of Left: tip at the middle of the right edge, base along the left edge.
 */
private val Right: Shape = GenericShape { s, _ -> moveTo(s.width, s.height / 2); lineTo(0f, s.height); lineTo(0f, 0f); close() }
/**
 * The integer is a percentage of the shorter side, so a 24dp square gets corners of 4.8dp.
 */
private val Square: Shape = RoundedCornerShape(20)
private val Circle: Shape = CircleShape

@Composable
private fun SfShape(color: Color, modifier: Modifier, size: Dp, shape: Shape) {
    // A size already set in the caller's modifier comes first and wins over this one, as with the
    // map picker's chevron, which passes the same value both ways.
    Box(modifier.size(size).background(color, shape))
}

/**
 * Up is laid out in the box's pixel size, with the apex at the top centre and the base along the
 * bottom edge; it is the same triangle as SfIconAlert, SfIconCrown, SfIconShare and
 * SfIconStarFill.
 */
@Composable
fun SfIconArrowUpDown(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Up)

/**
 * Icons drawn with Circle differ from one another only by the colour and size the caller passes.
 */
@Composable
fun SfIconAccount(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconAlert(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Up)

@Composable
fun SfIconCheckmarkSealFill(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconCheckmark(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

/**
 * The left and right chevrons are the only users of Left and Right.
 */
@Composable
fun SfIconChevronLeft(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Left)

@Composable
fun SfIconChevronRight(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Right)

@Composable
fun SfIconCrown(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Up)

@Composable
fun SfIconDrop(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconEllipsis(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconFishFill(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconHumidity(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

/**
 * SfIconLock is the only user of Square.
 */
@Composable
fun SfIconLock(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Square)

@Composable
fun SfIconMapFill(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconPerson(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconPhone(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconShare(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Up)

@Composable
fun SfIconStarFill(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Up)

/**
 * All nine weather icons from here down use Circle, so a weather state cannot be told apart by
 * shape.
 */
@Composable
fun SfIconWeatherBolt(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconWeatherCloud(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconWeatherCloudSun(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconWeatherFog(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconWeatherHeavyRain(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconWeatherMoon(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconWeatherRain(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconWeatherSnow(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

@Composable
fun SfIconWeatherSun(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)

/**
 * Wind, like the weather icons, is a plain dot at the default 24dp.
 */
@Composable
fun SfIconWind(color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp) = SfShape(color, modifier, size, Circle)
