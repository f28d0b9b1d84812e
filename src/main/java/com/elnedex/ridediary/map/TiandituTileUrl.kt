/*
 * Builds a WMTS key-value GetTile request for an osmdroid tile from a layer code, a key and a
 * packed tile index.
 */
package com.elnedex.ridediary.map

import org.osmdroid.util.MapTileIndex

/**
 * Tianditu WMTS GetTile address of one tile. The layer code is the service name, such as vec_w:
 * the part before "_" is the WMTS layer and the part after it the tile matrix set (w = Web
 * Mercator). The key is sent as tk.
 */
fun tiandituTileUrl(layer: String, key: String, tileIndex: Long): String {
    val layerName = layer.substringBefore('_')
    // Without an underscore the layer code is used whole and the matrix set defaults to w; for
    // example, vec_w gives layer vec and set w.
    val matrixSet = layer.substringAfter('_', "w")
    return "https://t0.tianditu.gov.cn/$layer/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0" +
        "&LAYER=$layerName&STYLE=default&TILEMATRIXSET=$matrixSet&FORMAT=tiles" +
        "&TILEMATRIX=${MapTileIndex.getZoom(tileIndex)}" +
        "&TILEROW=${MapTileIndex.getY(tileIndex)}" +
        "&TILECOL=${MapTileIndex.getX(tileIndex)}" +
        "&tk=$key"
}
