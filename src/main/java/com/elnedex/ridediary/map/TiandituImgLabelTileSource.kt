/*
 * Overlay tile source for zoom 1 to 18 with 256-pixel tiles, building each tile URL through
 * tiandituTileUrl with layer cia_w and the stored key.
 */
package com.elnedex.ridediary.map

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase

/** 天地图卫星标注（影像路网叠加）。 */
class TiandituImgLabelTileSource(private val key: String) : OnlineTileSourceBase(
    "TiandituImgLabel", 1, 18, 256, "",
    arrayOf("https://t0.tianditu.gov.cn/")
) {
    override fun getTileURLString(pMapTileIndex: Long): String =
        tiandituTileUrl("cia_w", key, pMapTileIndex)
}
