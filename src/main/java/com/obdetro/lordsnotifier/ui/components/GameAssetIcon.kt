package com.obdetro.lordsnotifier.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Game image loaded from the app's assets ([path] relative to assets/). Nothing is drawn if it doesn't decode. */
@Composable
fun GameAssetIcon(path: String, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val bitmap = remember(path) {
        context.assets.open(path).use { BitmapFactory.decodeStream(it) }
    } ?: return
    Image(bitmap.asImageBitmap(), contentDescription = null, modifier = modifier.size(size))
}
