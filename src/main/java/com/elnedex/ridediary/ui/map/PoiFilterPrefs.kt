/*
 * Keeps the process-wide set of visible POI type keys as Compose state and saves it in shared
 * preferences as one comma-joined string. load reads the stored string once; setVisible and toggle
 * replace the state and write it back.
 */
package com.elnedex.ridediary.ui.map

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.elnedex.ridediary.model.MapPOI

/**
 * POI 类型显示过滤的**进程级共享状态**：object 单例 + Compose snapshot state，
 * 可见类型持久化到 SharedPreferences。
 */
object PoiFilterPrefs {
    private const val PREFS_NAME = "ride_diary_android"
    private const val KEY = "poi_filter_visible_types"

    /** 当前可见的 POI 类型集合，默认全部可见。 */
    val visibleTypes: MutableState<Set<String>> = mutableStateOf(PoiTypeCatalog.ALL_KEYS)

    private var loaded = false

    fun load(context: Context) {
        if (loaded) return
        // The flag is set before the read, so even a missing entry counts as loaded and storage is
        // never read again.
        loaded = true
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return // 从未保存过过滤选择 = 全部可见
        // Unknown keys and empty pieces are dropped. A saved empty set is stored as an empty
        // string and loads back as an empty set, so all types stay hidden.
        visibleTypes.value = raw.split(',').filter { it.isNotEmpty() && it in PoiTypeCatalog.ALL_KEYS }.toSet()
    }

    fun setVisible(context: Context, types: Set<String>) {
        visibleTypes.value = types
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY, types.joinToString(",")).apply()
    }

    fun toggle(context: Context, key: String) {
        val current = visibleTypes.value
        setVisible(context, if (key in current) current - key else current + key)
    }

    /** 是否处于"隐藏了部分类型"状态（可见集合 ⊊ 全集）。 */
    fun isFiltering(): Boolean = !visibleTypes.value.containsAll(PoiTypeCatalog.ALL_KEYS)

    /** 交给本地查询的 poiTypes 过滤参数：全选时返回 null（不过滤）。 */
    fun requestTypes(): Set<String>? = if (isFiltering()) visibleTypes.value else null

    /** 按可见类型过滤 POI 列表；全集可见时直接返回原列表。 */
    fun filter(pois: List<MapPOI>): List<MapPOI> {
        val visible = visibleTypes.value
        if (visible.containsAll(PoiTypeCatalog.ALL_KEYS)) return pois
        return pois.filter { it.poiType in visible }
    }
}
