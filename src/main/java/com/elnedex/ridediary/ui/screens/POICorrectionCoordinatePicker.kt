/*
 * Shows a full-screen dialog in which the user drags a map under a fixed crosshair and confirms
 * the coordinate it points at. The map starts at the initial coordinate, and an orange circle
 * marks the original coordinate. Because the crosshair is drawn over the map and never moves, the
 * map's centre is the chosen point. The MapView is built once in the AndroidView factory and kept
 * in state. The confirm button reads that view's centre when tapped and passes it to onConfirm,
 * while cancel and outside dismiss requests go to onDismiss.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint as AndroidPaint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elnedex.ridediary.map.TiandituLabelTileSource
import com.elnedex.ridediary.map.TiandituVecTileSource
import com.elnedex.ridediary.ui.components.ApplyDialogNavigationBarBackground
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appSurfaceElevated
import kotlin.io.resolve
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.TilesOverlay

/**
 * 地图选点弹窗：拖拽地图，中心十字准星对准正确位置后确认。
 * 用于调整 POI 修正的经纬度。
 */
@Composable
fun CoordinatePickerDialog(
    initialLat: Double,
    initialLng: Double,
    originalLat: Double,
    originalLng: Double,
    buildConfigKey: String,
    onConfirm: (lat: Double, lng: Double) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Density is captured once so the marker bitmap and the crosshair convert dp to pixels the
    // same way, and the marker icon is rebuilt only when density changes.
    val density = LocalDensity.current

    // 天地图瓦片源（底图 + 注记）
    val vecSource = remember { TiandituVecTileSource(buildConfigKey) }
    // Both tile sources are remembered without keys, so a different buildConfigKey passed after
    // the first composition does not replace them. The vector source becomes the base layer and
    // the label source feeds a separate overlay.
    val cvaSource = remember { TiandituLabelTileSource(buildConfigKey) }

    // MapView 引用，用于读取中心点坐标
    var mapViewRef by remember { mutableStateOf<MapView?>(null) }

    // 原位置橙色标记
    val originalMarkerIcon = remember(density) {
        // The 35 dp side is truncated to whole pixels: at a density of 2.75 that is 96.25, giving
        // a 96 px bitmap with centre and radius 48.
        val sizePx = with(density) { 35.dp.toPx() }.toInt()
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = AndroidCanvas(bitmap)
        val cx = sizePx / 2f
        val cy = sizePx / 2f
        // The radius equals half the side, so the filled circle touches all four edges of the
        // bitmap.
        val radius = cx
        // 橙色圆
        val fillPaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
            color = AndroidColor.argb(220, 255, 152, 0)
            style = AndroidPaint.Style.FILL
        }
        canvas.drawCircle(cx, cy, radius, fillPaint)
        // 白色描边
        val borderPaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
            color = AndroidColor.WHITE
            style = AndroidPaint.Style.STROKE
            // The stroke is centred on the circle's edge, which lies on the bitmap border, so only
            // its inner half is visible: at density 2.75 the 6.875 px stroke shows about 3.4 px of
            // white.
            strokeWidth = 2.5f * density.density
        }
        canvas.drawCircle(cx, cy, radius, borderPaint)
        android.graphics.drawable.BitmapDrawable(bitmap).also {
            // Setting the target density to the bitmap's own density and the bounds to the pixel
            // size keeps the drawable from being rescaled, so the marker appears at the computed
            // size.
            it.setTargetDensity(bitmap.density)
            it.setBounds(0, 0, sizePx, sizePx)
        }
    }

    // Default platform width is off and decorFitsSystemWindows is false so the map fills the whole
    // window, which is why the hint and the button row add status bar and navigation bar padding
    // themselves.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        ApplyDialogNavigationBarBackground()
        // The factory runs once. Before building the MapView it loads osmdroid's global
        // configuration from a private preferences file, sets the user agent to the package name
        // and points the tile cache into the app cache directory.
        Box(modifier = Modifier.fillMaxSize()) {
            // ── 地图 ──
            AndroidView(
                factory = { ctx: Context ->
                    Configuration.getInstance().load(ctx, ctx.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
                    Configuration.getInstance().userAgentValue = ctx.packageName
                    Configuration.getInstance().osmdroidTileCache = ctx.cacheDir.resolve("osmdroid_tiles")
                    MapView(ctx).apply {
                        // Multi-touch enables pinch zoom, and the built-in zoom buttons are
                        // hidden, so only gestures change the view.
                        setMultiTouchControls(true)
                        @Suppress("DEPRECATION") zoomController.setVisibility(
                            CustomZoomButtonsController.Visibility.NEVER
                        )
                        isHorizontalScrollBarEnabled = false
                        isVerticalScrollBarEnabled = false
                        setTileSource(vecSource)
                        // osmdroid draws overlays in list order, and the label overlay is added
                        // before the marker, so the marker is drawn above the labels.
                        overlays.add(TilesOverlay(MapTileProviderBasic(ctx, cvaSource), ctx))
                        // Centre and zoom are set only here and there is no update block, so later
                        // changes to initialLat or initialLng do not move the map.
                        controller.setCenter(GeoPoint(initialLat, initialLng))
                        controller.setZoom(17.0)

                        // 原位置橙色标记（不可拖拽）
                        val marker = Marker(this).apply {
                            position = GeoPoint(originalLat, originalLng)
                            // Centre anchoring puts the circle's midpoint exactly on the original
                            // coordinate, the same way the crosshair marks a point with its
                            // centre.
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            icon = originalMarkerIcon
                            title = "原位置"
                        }
                        overlays.add(marker)

                        // Writing the view into Compose state is what lets the confirm button read
                        // the current centre; until the factory runs, the reference stays null.
                        mapViewRef = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // ── 中心固定十字准星 ──
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Crosshair geometry is measured from the canvas centre, which matches the map's
                // centre because both fill the same box. The Canvas has no pointer handling, so
                // drags pass through to the map.
                val cx = size.width / 2f
                val cy = size.height / 2f
                val hairLen = with(density) { 24.dp.toPx() }
                val gap = with(density) { 6.dp.toPx() }
                // With a 6 dp gap and 24 dp arms, each arm runs from 6 to 30 dp out from the
                // centre, so its tip reaches 2 dp past the 28 dp translucent ring.
                val strokeW = with(density) { 2.5.dp.toPx() }

                // 外圈
                drawCircle(
                    color = Color.White.copy(alpha = 0.3f),
                    radius = with(density) { 28.dp.toPx() },
                    center = Offset(cx, cy)
                )
                // 中心点
                drawCircle(
                    color = Color(0xFFE53935),
                    radius = with(density) { 4.dp.toPx() },
                    center = Offset(cx, cy)
                )
                // 十字准星
                drawLine(Color.White, Offset(cx, cy - gap), Offset(cx, cy - gap - hairLen), strokeW, StrokeCap.Round)
                drawLine(Color.White, Offset(cx, cy + gap), Offset(cx, cy + gap + hairLen), strokeW, StrokeCap.Round)
                drawLine(Color.White, Offset(cx - gap, cy), Offset(cx - gap - hairLen, cy), strokeW, StrokeCap.Round)
                // The shadow dot is drawn after the red dot and the arms and offset one pixel down
                // and right, so its 15% black tint lies over them rather than beneath.
                drawLine(Color.White, Offset(cx + gap, cy), Offset(cx + gap + hairLen, cy), strokeW, StrokeCap.Round)

                // 底部阴影小点
                drawCircle(
                    color = Color.Black.copy(alpha = 0.15f),
                    radius = with(density) { 5.dp.toPx() },
                    center = Offset(cx + 1, cy + 1)
                )
            }

            // ── 顶部提示 ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = 12.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                Text(
                    text = "拖动地图，将正确位置对准十字准星",
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 13.sp
                )
            }

            // ── 底部按钮栏 ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 16.dp)
                    .navigationBarsPadding()
                    .padding(bottom = 92.dp)
                    .shadow(
                        elevation = 8.dp,
                        shape = RoundedCornerShape(14.dp)
                    )
                    .background(appSurfaceElevated.copy(alpha = 0.96f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Cancel uses the same callback as a dismiss request, so both close without
                // reporting a coordinate.
                TextButton(onClick = onDismiss) {
                    // An unspecified colour lets the text take the content colour that the
                    // TextButton provides.
                    Text("取消", color = Color.Unspecified, fontSize = 15.sp)
                }
                // The weighted spacer takes all the free width, pushing the confirm button to the
                // right end of the row.
                Spacer(Modifier.weight(1f))
                Button(
                    onClick = {
                        val center = mapViewRef?.mapCenter
                        if (center != null) {
                            // The coordinate is the map centre at the moment of the tap, and this
                            // handler does not close the dialog, so the caller must. If the
                            // MapView reference is still null, the tap does nothing.
                            onConfirm(center.latitude, center.longitude)
                        }
                    },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentCyan)
                ) {
                    Text("确认位置", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
