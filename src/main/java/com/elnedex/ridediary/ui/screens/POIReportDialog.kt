/*
 * Builds a full-screen Compose dialog for reporting a map point: the user picks a type and a city,
 * enters a road name and a description, adds photos, and edits extra options when the type is
 * camera. Every form value is a remembered State object created once in POIReportDialog. The
 * options card and the submit item receive those same State objects, so an edit made through one
 * is what the other reads. Each option table pairs a stored value with a displayed label, and the
 * dialog looks labels up by value. PhotoThumbnail decodes picked images at reduced size, while
 * SectionTitle and outlineFieldColors give all sections one look.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elnedex.ridediary.ui.components.ApplyDialogNavigationBarBackground
import com.elnedex.ridediary.ui.theme.appAccentCyan
import com.elnedex.ridediary.ui.theme.appBackground
import com.elnedex.ridediary.ui.theme.appBorder
import com.elnedex.ridediary.ui.theme.appColumnSpacing
import com.elnedex.ridediary.ui.theme.appTextPrimary
import com.elnedex.ridediary.ui.theme.appTextSecondary

/**
 * Pairs are (stored value, displayed label): menus show the second element and write the first
 * into poiType. The literal "camera" is also matched at the default and in isCamera, so renaming
 * that value here breaks camera detection.
 */
internal val POI_TYPE_OPTIONS = listOf(
    "camera" to "禁摩点",
    "checkin_spot" to "打卡点",
    "rest_station" to "驿站",
    "repair_shop" to "维修点",
    "danger_zone" to "危险路段"
)

/**
 * The first entry has an empty value and acts as the unselected prompt. directionState starts as
 * the empty string, so a fresh dialog matches it. Every other entry uses the same text as value
 * and label.
 */
internal val DIRECTION_OPTIONS = listOf(
    "" to "选择方向",
    "东向西" to "东向西",
    "西向东" to "西向东",
    "南向北" to "南向北",
    "北向南" to "北向南",
    "东南→西北" to "东南→西北",
    "西北→东南" to "西北→东南",
    "东北→西南" to "东北→西南",
    "西南→东北" to "西南→东北",
    "双向" to "双向",
    "方向不确定" to "方向不确定"
)

/**
 * cameraTypeState starts at snap_point, the first value here, so that entry must keep its value
 * for the default to match an option.
 */
internal val CAMERA_TYPE_OPTIONS = listOf(
    "snap_point" to "抓拍点",
    "checkpoint" to "检查点",
    "solid_line" to "压实线",
    "speed_camera" to "固定测速",
    "red_light" to "不按信号灯",
    "other" to "其他"
)

/**
 * roadLevelState starts at ground, which must remain a value in this list for the default to have
 * a matching entry.
 */
internal val ROAD_LEVEL_OPTIONS = listOf(
    "ground" to "普通道路",
    "elevated" to "⬆️高架路段",
    "tunnel" to "⬇️隧道路段",
    "ground_expressway" to "地面快速路",
    "highway" to "高速公路",
    "unknown" to "不确定"
)

/**
 * 常用城市列表
 */
internal val CITY_OPTIONS = listOf(
    "北京市", "天津市", "上海市", "重庆市", "石家庄市", "太原市", "呼和浩特市", "沈阳市", "大连市",
    "长春市", "哈尔滨市", "南京市", "苏州市", "无锡市", "杭州市", "宁波市",
    "合肥市", "福州市", "厦门市", "南昌市", "济南市", "青岛市", "郑州市", "洛阳市",
    "武汉市", "长沙市", "广州市", "深圳市", "珠海市", "佛山市", "东莞市",
    "中山市", "惠州市", "南宁市", "海口市", "三亚市", "成都市", "贵阳市",
    "昆明市", "拉萨市", "西安市", "兰州市", "西宁市", "银川市", "乌鲁木齐市",
    "其他城市"
)

/**
 * onSubmit takes nine positional arguments in this order: poiType, city, roadName, direction,
 * description, cameraType, restrictionType, roadLevel, photo URIs. The eight strings share one
 * type, so swapping two compiles silently. The camera-only fields (direction, cameraType,
 * restrictionType, roadLevel) arrive as they stand for every type; the report sends them for a camera only.
 */
@Composable
fun POIReportDialog(
    submitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String, String, String, String, String, String, String, List<Uri>) -> Unit
) {
    // Used for the city preference lookup, for thumbnail decoding and by the submit item.
    val context = LocalContext.current
    // Starts on camera, so a fresh dialog shows the camera options card. The State object itself
    // is kept, not only a delegate, because it is handed to the submit item.
    val poiTypeState = remember { mutableStateOf("camera") }
    var poiType by poiTypeState
    // 上次选择的城市作为默认值
    val cityState = remember { mutableStateOf(PoiCityPrefs.load(context) ?: "") }
    var city by cityState
    // Kept apart from city: picking the last list entry only opens this input and leaves city at
    // its earlier value.
    val customCityState = remember { mutableStateOf("") }
    var customCity by customCityState
    // Starts empty and is not edited anywhere in this function; it is passed on to the options
    // card and the submit item.
    val restrictionTypeState = remember { mutableStateOf("") }
    val cameraTypeState = remember { mutableStateOf("snap_point") }
    val roadLevelState = remember { mutableStateOf("ground") }
    val roadNameState = remember { mutableStateOf("") }
    var roadName by roadNameState
    val directionState = remember { mutableStateOf("") }
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState
    // A snapshot list, so appending a picked URI recomposes the photo section. Nothing checks for
    // duplicates, so picking the same image twice lists it twice.
    val selectedUris = remember { mutableStateListOf<Uri>() }
    var poiTypeMenuExpanded by remember { mutableStateOf(false) }
    var cityMenuExpanded by remember { mutableStateOf(false) }
    // These three expanded flags stay State objects, not delegates, because the options card
    // receives the State itself and toggles it.
    val directionMenuExpanded = remember { mutableStateOf(false) }
    val cameraTypeMenuExpanded = remember { mutableStateOf(false) }
    val roadLevelMenuExpanded = remember { mutableStateOf(false) }
    val showCustomCityInputState = remember { mutableStateOf(false) }
    var showCustomCityInput by showCustomCityInputState

    // This flag decides which camera fields are shown and which the submit button requires. Camera
    // state survives switching to another type.
    val isCamera = poiType == "camera"
    // Resolves the shown label, e.g. rest_station gives 驿站; a value missing from POI_TYPE_OPTIONS
    // falls back to 标注.
    val poiLabel = POI_TYPE_OPTIONS.find { it.first == poiType }?.second ?: "标注"

    // GetContent yields null when the picker is cancelled. Each non-null result is appended, so
    // photos accumulate one per launch.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedUris.add(uri)
        }
    }

    // A dismiss request and the cancel button both call onDismiss. Form state is remembered inside
    // this composable, so it lasts only while the dialog stays in composition.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties()) {
        ApplyDialogNavigationBarBackground()
        // The background is applied before systemBarsPadding, so it fills behind the status and
        // navigation bars while the content stays clear of them.
        Box(
            modifier = Modifier.fillMaxSize()
                .background(appBackground)
                .systemBarsPadding()
        ) {
            // Top padding is 0 so the title row sits right at the top; the sides get 12 dp and the
            // bottom 16 dp.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(appColumnSpacing)
            ) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Built from poiLabel, so the title changes as soon as another type is
                        // picked.
                        Text("上报$poiLabel", color = appTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        TextButton(onClick = onDismiss) {
                            Text("取消", color = appTextSecondary)
                        }
                    }
                }

                item {
                    Column {
                        SectionTitle("标注类型")
                        Spacer(Modifier.height(8.dp))
                        Box {
                            OutlinedButton(onClick = { poiTypeMenuExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                                Text(poiLabel, color = appTextPrimary)
                            }
                            DropdownMenu(expanded = poiTypeMenuExpanded, onDismissRequest = { poiTypeMenuExpanded = false }) {
                                // Picking an item stores the value, not the label, and closes the
                                // menu.
                                POI_TYPE_OPTIONS.forEach { (value, label) ->
                                    DropdownMenuItem(
                                        text = { Text(label) },
                                        onClick = {
                                            poiType = value
                                            poiTypeMenuExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                }

                item {
                    Column {
                        SectionTitle("城市")
                        Spacer(Modifier.height(8.dp))
                        Box {
                            OutlinedButton(onClick = { cityMenuExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                                // Shows 其他城市 while the custom input is open, even though city
                                // still holds its last list value. With no city chosen it prompts
                                // with 选择城市.
                                Text(
                                    if (showCustomCityInput) "其他城市" else city.ifEmpty { "选择城市" },
                                    color = appTextPrimary
                                )
                            }
                            DropdownMenu(expanded = cityMenuExpanded, onDismissRequest = { cityMenuExpanded = false }) {
                                CITY_OPTIONS.forEach { option ->
                                    DropdownMenuItem(
                                        text = { Text(option) },
                                        onClick = {
                                            // 最后一项需要手动输入城市名
                                            if (option == CITY_OPTIONS.last()) {
                                                // The check compares against the last entry rather
                                                // than a literal, so the custom-entry item must stay
                                                // last in CITY_OPTIONS. city keeps its previous
                                                // value here, so city and customCity can both hold
                                                // text.
                                                showCustomCityInput = true
                                            } else {
                                                // Choosing a listed city hides the input but keeps
                                                // customCity's text, which comes back if the custom
                                                // entry is picked again.
                                                showCustomCityInput = false
                                                city = option
                                            }
                                            cityMenuExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                        if (showCustomCityInput) {
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(
                                value = customCity,
                                onValueChange = { customCity = it },
                                label = { Text("城市名称") },
                                singleLine = true,
                                colors = outlineFieldColors(),
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }

                // The card is added as a conditional item, so switching away from camera drops it
                // from the list. Its State objects stay remembered here, so switching back
                // restores earlier choices.
                if (isCamera) {
                    item {
                        // The options card edits the dialog's own state, which PoiReportSubmitItem submits.
                        POIReportOptionsCard(
                            cameraTypeMenuExpanded, cameraTypeState, restrictionTypeState,
                            roadLevelMenuExpanded, roadLevelState, directionMenuExpanded, directionState,
                        ).run { Content() }
                    }
                }

                item {
                    Column {
                        SectionTitle("道路名称")
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = roadName,
                            onValueChange = { roadName = it },
                            singleLine = true,
                            colors = outlineFieldColors(),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                item {
                    Column {
                        SectionTitle("描述")
                        Spacer(Modifier.height(8.dp))
                        // minLines = 3 gives room for several lines; with no maxLines set, the
                        // field grows with its text.
                        OutlinedTextField(
                            value = description,
                            onValueChange = { description = it },
                            minLines = 3,
                            colors = outlineFieldColors(),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SectionTitle(if (isCamera) "现场照片" else "照片")
                        // Thumbnails appear in pick order. The list only grows at its end, so
                        // existing positions keep their remembered bitmaps across recompositions.
                        selectedUris.forEach { uri ->
                            PhotoThumbnail(uri, context)
                        }
                        OutlinedButton(
                            onClick = { imagePickerLauncher.launch("image/*") },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("添加照片", color = appTextPrimary)
                        }
                    }
                }

                // The submit item gets the State objects themselves rather than their current
                // values. Its returned value is invoked with this item's scope as the receiver.
                item {
                    // PoiReportSubmitItem hands the fields on in its own order; onSubmit takes them in this dialog's.
                    PoiReportSubmitItem(
                        submitting, isCamera, context,
                        { type, city, restriction, camera, level, road, dir, desc, uris -> onSubmit(type, city, road, dir, desc, camera, restriction, level, uris) },
                        showCustomCityInputState, customCityState, cityState, roadNameState, cameraTypeState, restrictionTypeState,
                        selectedUris, poiTypeState, roadLevelState, directionState, descriptionState,
                    ).invoke(this)
                }
            }
        }
    }
}

/**
 * Decodes the image once per uri and shows it cropped into an 80 dp high strip. When decoding
 * gives nothing, it shows a placeholder box of the same height.
 */
@Composable
internal fun PhotoThumbnail(uri: Uri, context: Context) {
    // 缩小采样以降低内存占用，读取失败时显示占位
    val bitmap = remember(uri) {
        // runCatching turns exceptions from opening or decoding into null. A null stream or a
        // failed decode also ends as null, so every failure reaches the placeholder branch.
        runCatching {
            context.contentResolver.openInputStream(uri)?.use {
                val options = BitmapFactory.Options().apply {
                    // A sample size of 4 keeps one pixel in four along each axis. For example, a
                    // 4000x3000 photo decodes to 1000x750, about one sixteenth of the memory.
                    inSampleSize = 4
                }
                BitmapFactory.decodeStream(it, null, options)
            }
        }.getOrNull()
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "照片",
            modifier = Modifier.fillMaxWidth().height(80.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
    } else {
        Box(
            modifier = Modifier.fillMaxWidth().height(80.dp)
                .background(appBackground, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text("加载失败", color = appTextSecondary, fontSize = 11.sp)
        }
    }
}

/**
 * Draws a 3 by 18 dp accent bar with rounded corners, then the text in bold 14 sp, as the heading
 * of each form section.
 */
@Composable
internal fun SectionTitle(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(3.dp, 18.dp).background(appAccentCyan, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(8.dp))
        Text(text, color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Uses the primary text color whether focused or not, cyan for the cursor and the focused border,
 * and the theme border color when unfocused. All other colors keep the Material defaults.
 */
@Composable
internal fun outlineFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = appTextPrimary,
    unfocusedTextColor = appTextPrimary,
    cursorColor = appAccentCyan,
    focusedBorderColor = appAccentCyan,
    unfocusedBorderColor = appBorder
)
