// A stand-in for the app's backend (see StubServer.kt): the small seeded catalogues (vehicle brands and models with
// user-made custom models, route tags, and the cities that tracks and POIs are placed in by their coordinates).
package com.elnedex.ridediary.stubs

import org.json.JSONObject

class City(val name: String, val province: String, val lat: Double, val lng: Double)

class Catalog {
    val brands = linkedMapOf<String, JSONObject>()
    val models = linkedMapOf<String, JSONObject>()
    val tags = listOf(
        "山路" to "路况", "海边" to "风景", "夜骑" to "时段", "新手友好" to "难度", "长途" to "距离", "城市" to "路况",
    ).mapIndexed { i, (name, group) ->
        JSONObject().put("id", "tag-${i + 1}").put("name", name).put("slug", "tag${i + 1}").put("groupName", group).put("sortOrder", i + 1)
    }
    val cities = listOf(
        City("北京", "北京", 39.9042, 116.4074), City("上海", "上海", 31.2304, 121.4737),
        City("广州", "广东", 23.1291, 113.2644), City("深圳", "广东", 22.5431, 114.0579),
        City("杭州", "浙江", 30.2741, 120.1551), City("成都", "四川", 30.5728, 104.0668),
        City("重庆", "重庆", 29.5630, 106.5516), City("西安", "陕西", 34.3416, 108.9398),
        City("昆明", "云南", 25.0389, 102.7183), City("厦门", "福建", 24.4798, 118.0894),
    )
    private val vehicleTypes = setOf("motorcycle", "electric_motorcycle")

    init {
        listOf("honda" to "本田", "yamaha" to "雅马哈", "cfmoto" to "春风", "niu" to "小牛").forEach { (slug, name) ->
            brands["brand-$slug"] = JSONObject().put("id", "brand-$slug").put("slug", slug).put("displayName", name)
        }
        addModel("brand-honda", "CB400F", "motorcycle", 399, null, true)
        addModel("brand-honda", "CM300", "motorcycle", 286, null, true)
        addModel("brand-yamaha", "MT-07", "motorcycle", 689, null, true)
        addModel("brand-cfmoto", "450SR", "motorcycle", 450, null, true)
        addModel("brand-niu", "RQi", "electric_motorcycle", null, 7000, true)
    }

    private fun addModel(brandId: String, name: String, type: String, cc: Int?, watts: Int?, popular: Boolean): JSONObject {
        val id = "model-${models.size + 1}"
        return JSONObject().put("id", id).put("brandId", brandId).put("brandName", brands.getValue(brandId).getString("displayName"))
            .put("displayName", name).put("vehicleType", type).put("displacementCc", cc ?: JSONObject.NULL)
            .put("powerWatts", watts ?: JSONObject.NULL).put("isPopular", popular).also { models[id] = it }
    }

    /** The seeded city within 80 km of a point, nearest first. */
    fun cityAt(lat: Double, lng: Double): City? =
        cities.map { it to distanceMeters(lat, lng, it.lat, it.lng) }.filter { it.second <= 80_000 }.minByOrNull { it.second }?.first

    fun routes(s: StubServer) {
        s.route("GET", "/tracks/tags") { JSONObject().put("tags", jsonArray(tags)) }
        s.route("GET", "/vehicles/brands") { JSONObject().put("brands", jsonArray(brands.values)) }
        s.route("GET", "/vehicles/models") {
            val keyword = q("keyword")?.lowercase()
            val limit = qInt("limit", 50).coerceIn(1, 100)
            val found = models.values.filter { m ->
                (q("brandId") == null || m.getString("brandId") == q("brandId")) && (q("type") == null || m.getString("vehicleType") == q("type")) &&
                    (keyword == null || "${m.getString("brandName")} ${m.getString("displayName")}".lowercase().contains(keyword))
            }.sortedByDescending { it.getBoolean("isPopular") }.take(limit)
            JSONObject().put("models", jsonArray(found))
        }
        s.route("POST", "/vehicles/custom-models") {
            user
            val brandId = str("brandId")
            if (brandId !in brands) throw HttpError(404, "品牌不存在")
            val name = str("modelName")
            if (name.length > 40) throw HttpError(400, "车型名称最多 40 个字")
            val type = str("vehicleType")
            if (type !in vehicleTypes) throw HttpError(400, "车辆类型不正确")
            val existing = models.values.firstOrNull { it.getString("brandId") == brandId && it.getString("displayName").equals(name, true) }
            val cc = if (body.has("displacementCc")) body.getInt("displacementCc") else null
            val watts = if (body.has("powerWatts")) body.getInt("powerWatts") else null
            JSONObject().put("model", existing ?: addModel(brandId, name, type, cc, watts, false))
        }
    }
}
