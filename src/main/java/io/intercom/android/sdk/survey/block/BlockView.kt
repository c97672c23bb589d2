/*
 * Renders one content block according to its type. It starts from a text style assembled from
 * BlockRenderData and a modifier that reports taps and long presses. Text-like blocks become Text
 * with HTML reduced to plain text by stripHtml, and lists put a number or bullet before each item.
 * Images load through Coil within a size cap, and a ticket card becomes a button.
 */
package io.intercom.android.sdk.survey.block

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.core.text.HtmlCompat
import coil.compose.AsyncImage
import io.intercom.android.sdk.blocks.lib.BlockType
import io.intercom.android.sdk.blocks.lib.models.TicketType

/**
 * Draws one block: text blocks as text with their HTML stripped, lists, links, code, images from
 * their URL or local file, attachments by name and a create-ticket card.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BlockView(
    modifier: Modifier = Modifier,
    blockRenderData: BlockRenderData,
    isAdminOrAltParticipant: Boolean,
    enabled: Boolean,
    conversationId: String,
    imageRenderType: ImageRenderType,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onCreateTicket: (TicketType) -> Unit,
) {
    val block = blockRenderData.block
    val textStyle = TextStyle(
        color = blockRenderData.textColor,
        fontSize = blockRenderData.style.fontSize,
        fontWeight = blockRenderData.style.fontWeight,
        lineHeight = blockRenderData.style.lineHeight
    )
    // Added on top of the caller's modifier; every branch except the ticket card uses it, so the
    // card gets no tap or long-press handling.
    val tapModifier = modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick)
    when (block.type) {
        BlockType.PARAGRAPH,
        BlockType.HEADING,
        BlockType.SUBHEADING -> Text(block.text.stripHtml(), tapModifier, style = textStyle)

        BlockType.CODE -> Text(block.text.stripHtml(), tapModifier, style = textStyle.copy(fontFamily = FontFamily.Monospace))

        // Shows the raw URL, underlined; a tap goes to onClick, not to the URL.
        BlockType.LINK -> Text(block.url, tapModifier, style = textStyle.copy(textDecoration = TextDecoration.Underline))

        BlockType.ORDEREDLIST,
        BlockType.UNORDEREDLIST -> Column(tapModifier) {
            block.items.forEachIndexed { index, item ->
                val bullet = if (block.type == BlockType.ORDEREDLIST) "${index + 1}. " else "• "
                // Each item is stripped on its own; the click handler sits on the Column, so a tap
                // anywhere in the list counts once.
                Text(bullet + item.stripHtml(), style = textStyle)
            }
        }

        // Both image kinds load block.url; sizeIn only caps each side at maxSize (240 dp for
        // WITH_MAX_SIZE) and never enlarges a small image.
        BlockType.IMAGE,
        BlockType.LOCALIMAGE -> AsyncImage(
            model = block.url,
            contentDescription = null,
            modifier = tapModifier.sizeIn(maxWidth = imageRenderType.maxSize, maxHeight = imageRenderType.maxSize)
        )

        BlockType.ATTACHMENTLIST -> Column(tapModifier) {
            block.attachments.forEach { Text(it.name, style = textStyle) }
        }

        // With no ticketType the click does nothing; enabled alone decides whether the button can
        // be pressed.
        BlockType.CREATETICKETCARD -> Button(
            onClick = { block.ticketType?.let(onCreateTicket) },
            modifier = modifier,
            enabled = enabled
        ) {
            Text(block.title)
        }

        // Unknown blocks take no space.
        BlockType.UNKNOWN -> Unit
    }
}

/**
 * FROM_HTML_MODE_LEGACY turns markup into plain text, and trim removes the line breaks that block
 * tags such as paragraphs leave at the ends.
 */
private fun String.stripHtml() = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
