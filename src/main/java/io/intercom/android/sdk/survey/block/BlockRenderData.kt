/*
 * Carries what BlockView needs to draw a block: the block itself, its text colour and its text
 * metrics.
 */
package io.intercom.android.sdk.survey.block

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.blocks.lib.models.Block

data class BlockRenderData(val block: Block, val textColor: Color, val style: BlockRenderTextStyle)

/**
 * The three values BlockView copies into its TextStyle.
 */
data class BlockRenderTextStyle(val fontSize: TextUnit, val fontWeight: FontWeight, val lineHeight: TextUnit)

/** How an image block is sized: within a square of maxSize. */
enum class ImageRenderType(val maxSize: Dp) { WITH_MAX_SIZE(240.dp) }
