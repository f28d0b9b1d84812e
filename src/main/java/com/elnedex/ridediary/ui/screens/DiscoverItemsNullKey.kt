package com.elnedex.ridediary.ui.screens

/** 列表项默认的 content type：恒为 null */
internal val DiscoverItemsNullKey: (Any?) -> Nothing? = { null }
