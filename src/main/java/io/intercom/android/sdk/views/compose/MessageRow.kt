/*
 * Renders one conversation part as a chat bubble row, with an optional avatar, failure and retry
 * controls, and a meta line underneath. MessageRow works out the layout values (padding, enabled
 * state, meta visibility) and passes a content lambda to MessageBubbleRow. MessageBubbleRow draws
 * the aligned, coloured bubble and hands its content colour to MessageContent, which renders every
 * block, plus one built attachment-list block, through BlockView. A tap toggles the meta line and
 * a long press copies the text built by getCopyText. MessageMeta samples the conversation
 * background under itself to pick a readable text colour.
 */
package io.intercom.android.sdk.views.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ContentAlpha
import androidx.compose.material.contentColorFor
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import io.intercom.android.sdk.R
import io.intercom.android.sdk.blocks.lib.BlockType
import io.intercom.android.sdk.blocks.lib.models.Block
import io.intercom.android.sdk.blocks.lib.models.BlockAttachment
import io.intercom.android.sdk.blocks.lib.models.TicketType
import io.intercom.android.sdk.m5.components.avatar.AvatarIcon
import io.intercom.android.sdk.m5.components.avatar.AvatarWrapper
import io.intercom.android.sdk.m5.conversation.states.AttributeData
import io.intercom.android.sdk.m5.conversation.states.PendingMessage
import io.intercom.android.sdk.m5.conversation.utils.LocalConversationBackground
import io.intercom.android.sdk.models.AiMood
import io.intercom.android.sdk.models.MessageStyle
import io.intercom.android.sdk.models.Part
import io.intercom.android.sdk.survey.block.BlockRenderData
import io.intercom.android.sdk.survey.block.BlockRenderTextStyle
import io.intercom.android.sdk.survey.block.BlockView
import io.intercom.android.sdk.survey.block.ImageRenderType
import io.intercom.android.sdk.ui.IntercomPreviews
import io.intercom.android.sdk.ui.common.isPdf
import io.intercom.android.sdk.ui.common.isVideo
import io.intercom.android.sdk.ui.theme.IntercomTheme
import io.intercom.android.sdk.utilities.Phrase
import io.intercom.android.sdk.utilities.generateContrastTextColor

/**
 * Block types that hasTextBlock treats as text; a part containing any of them gets padded bubble
 * content in MessageRow.
 */
private val textBlockTypes = listOf(BlockType.PARAGRAPH, BlockType.HEADING, BlockType.SUBHEADING)

/**
 * Image block types; shouldShowAttribution only looks at a part whose single block is one of
 * these.
 */
private val imageBlockTypes = listOf(BlockType.IMAGE, BlockType.LOCALIMAGE)

/**
 * Holds a Block.Builder rather than a Block, so a caller still has to call build() to get a block.
 */
internal val paragraphBlock = Block.Builder().withText("Hey").withType(BlockType.PARAGRAPH.serializedName)

internal val longParagraphBlock = Block.Builder()
    .withText("Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.")
    .withType(BlockType.PARAGRAPH.serializedName)

/**
 * Builder for a create-ticket card block; MessageRow disables a part holding such a card once the
 * parent conversation has a ticket.
 */
internal val createTicketBlock = Block.Builder()
    .withTitle("Create ticket")
    .withTicketType(TicketType(-1, "Bug", "", emptyList(), false))
    .withType(BlockType.CREATETICKETCARD.serializedName)

/**
 * Builds the click and long-click handlers once and shares them between the row's gesture detector
 * and each BlockView, so both react the same way. The meta line below the bubble comes from local
 * toggle state, while isLastPart forces it on.
 */
@Composable
fun MessageRow(
    modifier: Modifier = Modifier,
    conversationPart: Part,
    isLastPart: Boolean = false,
    isFinFaded: Boolean = false,
    metaString: String = "",
    isAdminOrAltParticipant: Boolean = conversationPart.isAdmin,
    bubbleShape: Shape = IntercomTheme.shapes.small,
    showAvatarIfAvailable: Boolean = true,
    isFailed: Boolean = false,
    onRetryMessageClicked: () -> Unit = {},
    onRetryImageClicked: (PendingMessage.FailedImageUploadData) -> Unit = {},
    failedImageUploadData: PendingMessage.FailedImageUploadData? = null,
    onSubmitAttribute: (AttributeData) -> Unit = {},
    failedAttributeIdentifier: String = "",
    onCreateTicket: (TicketType) -> Unit = {},
) {
    // Starts visible for any part whose messageState is not NORMAL; remember keeps the user's
    // toggle across recompositions, and it does not re-read messageState if the part later changes
    // state.
    var isMetaVisible by remember { mutableStateOf(conversationPart.messageState != Part.MessageState.NORMAL) }
    // False only when the part has a create-ticket card and the parent conversation already has a
    // ticket; a card with a null ticket, or no card at all, gives true.
    val enabled =
        conversationPart.blocks.none { it.type == BlockType.CREATETICKETCARD } || conversationPart.parentConversation.ticket == null
    val hasTextBlock = conversationPart.hasTextBlock()
    // Text, or attachments with no video or PDF, gets 16dp by 12dp inner padding; anything else,
    // such as a lone video attachment, fills the bubble edge to edge.
    val bubbleContentPadding = if (hasTextBlock || conversationPart.hasNonPaddingAttachment()) {
        PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    } else {
        PaddingValues(0.dp)
    }
    val clipboardManager = LocalClipboardManager.current
    // Remembering keeps one lambda identity across recompositions, and MessageBubbleRow uses that
    // identity as a pointerInput key.
    val onClick = remember { { isMetaVisible = !isMetaVisible } }
    // Long press puts the plain text from getCopyText on the system clipboard.
    val onLongClick = { clipboardManager.setText(conversationPart.getCopyText()) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MessageBubbleRow(
            isAdminOrAltParticipant = isAdminOrAltParticipant,
            bubbleShape = bubbleShape,
            isFailed = isFailed,
            onRetryClicked = onRetryMessageClicked,
            avatarContent = if (isAdminOrAltParticipant) {
                {
                    // When the avatar is hidden, a 44dp spacer stands in for the 36dp avatar plus
                    // its 8dp gap, so bubbles in a run of admin messages stay aligned.
                    if (showAvatarIfAvailable) {
                        val avatar = conversationPart.participant.avatar
                        val isBot = conversationPart.participant.isBot
                        // A part with no AI mood falls back to AiMood.DEFAULT.
                        val mood = conversationPart.aiMood ?: AiMood.DEFAULT
                        AvatarIcon(
                            avatarWrapper = AvatarWrapper(
                                avatar = avatar,
                                isBot = isBot,
                                mood = mood,
                                isFinFaded = isFinFaded
                            ),
                            modifier = Modifier.size(36.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(if (showAvatarIfAvailable) 8.dp else 44.dp))
                }
            } else null,
            bubbleContent = { color ->
                MessageContent(
                    conversationPart = conversationPart,
                    failedAttributeIdentifier = failedAttributeIdentifier,
                    onSubmitAttribute = onSubmitAttribute,
                    contentColor = color,
                    enabled = enabled,
                    bubbleShape = bubbleShape,
                    onClick = onClick,
                    onLongClick = onLongClick,
                    onCreateTicket = onCreateTicket,
                    isAdminOrAltParticipant = isAdminOrAltParticipant,
                    failedImageUploadData = failedImageUploadData,
                    onRetryImageClicked = onRetryImageClicked,
                )
            },
            bubbleContentPadding = bubbleContentPadding,
            onClick = onClick,
            onLongClick = onLongClick
        )

        // The meta line always shows under the last part; for other parts it follows the tap
        // toggle.
        if (isMetaVisible || isLastPart) {
            Spacer(Modifier.height(4.dp))
            // On the admin side, 60dp start equals 16dp row padding plus 36dp avatar plus 8dp gap,
            // so the meta lines up with the bubble's left edge; the user side's 80dp and 16dp
            // match MessageBubbleRow's padding.
            val metaModifier = Modifier
                .padding(
                    start = if (isAdminOrAltParticipant) 60.dp else 80.dp,
                    end = if (isAdminOrAltParticipant) 60.dp else 16.dp
                )
                .align(
                    if (isAdminOrAltParticipant) {
                        Alignment.Start
                    } else {
                        Alignment.End
                    }
                )
            // Attribution text is built only when shouldShowAttribution holds; the first block's
            // provider fills the providername placeholder, and an empty string is used if it is
            // null.
            val attribution = if (conversationPart.shouldShowAttribution()) {
                val provider = conversationPart.blocks.firstOrNull()?.attribution
                with(LocalContext.current) {
                    Phrase.from(this, R.string.intercom_gif_attribution)
                        .put("providername", provider ?: "")
                        .format()
                        .toString()
                }
            } else ""
            MessageMeta(
                metaModifier,
                metaString,
                attribution,
                isAdminOrAltParticipant
            )
        }
    }
}

/**
 * Renders a part's body in one column: the attribute collector form first when the style asks for
 * it, then each content block, then the attachments, with spaceBetweenBlocks between children.
 */
@Composable
fun MessageContent(
    conversationPart: Part,
    failedAttributeIdentifier: String,
    onSubmitAttribute: (AttributeData) -> Unit,
    contentColor: Color,
    enabled: Boolean,
    bubbleShape: Shape,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onCreateTicket: (TicketType) -> Unit,
    isAdminOrAltParticipant: Boolean,
    failedImageUploadData: PendingMessage.FailedImageUploadData?,
    onRetryImageClicked: (PendingMessage.FailedImageUploadData) -> Unit,
    spaceBetweenBlocks: Dp = 0.dp,
) {
    Column(verticalArrangement = Arrangement.spacedBy(spaceBetweenBlocks)) {
        // messageId uses id!!, so an attribute-collector part must have a non-null id or this
        // throws during composition.
        if (conversationPart.messageStyle == MessageStyle.ATTRIBUTE_COLLECTOR) {
            AttributeCollectorCard(
                modifier = Modifier
                    .fillMaxWidth(),
                attributes = conversationPart.form.attributes,
                failedAttributeIdentifier = failedAttributeIdentifier,
                messageId = conversationPart.id!!,
                isSubmitted = conversationPart.form.isLocked,
                isDisabled = conversationPart.form.isDisabled,
                onSubmitAttribute = onSubmitAttribute
            )
        }

        val blocks = conversationPart.blocks
        // Part-level attachments are wrapped into one ATTACHMENTLIST block so BlockView renders
        // them like other content; with no attachments, nothing is added.
        val blockAttachments = if (conversationPart.attachments.isNotEmpty()) {
            listOf(
                Block.Builder()
                    .withType("ATTACHMENTLIST")
                    .withAttachments(
                        conversationPart.attachments
                            .map {
                                BlockAttachment.Builder()
                                    .withName(it.name)
                                    .withUrl(it.url)
                                    .withContentType(it.contentType)
                                    .withHumanFileSize(it.humanFileSize)
                                    .build()
                            }
                    ).build()
            )
        } else {
            emptyList()
        }
        // The attachment block always comes after the part's own blocks.
        val allBlocks = blocks + blockAttachments

        allBlocks.forEach { block ->
            Box(contentAlignment = Alignment.TopStart) {
                // Each block is clipped to the bubble shape and styled from type04; the font
                // weight falls back to Normal when the theme leaves it null.
                BlockView(
                    modifier = Modifier.clip(bubbleShape),
                    blockRenderData = BlockRenderData(
                        block = block,
                        textColor = contentColor,
                        style = BlockRenderTextStyle(
                            fontSize = IntercomTheme.typography.type04.fontSize,
                            fontWeight = IntercomTheme.typography.type04.fontWeight ?: FontWeight.Normal,
                            lineHeight = IntercomTheme.typography.type04.lineHeight
                        )
                    ),
                    isAdminOrAltParticipant = isAdminOrAltParticipant,
                    enabled = enabled,
                    conversationId = conversationPart.parentConversation.id,
                    imageRenderType = ImageRenderType.WITH_MAX_SIZE,
                    onClick = onClick,
                    onLongClick = onLongClick,
                    onCreateTicket = onCreateTicket
                )
                // The retry button is drawn inside every block's Box, centred over it, so a part
                // with two blocks shows two buttons, each calling back with the same upload data.
                if (failedImageUploadData != null) {
                    Button(
                        onClick = { onRetryImageClicked(failedImageUploadData) },
                        modifier = Modifier
                            .width(80.dp)
                            .align(Alignment.Center)
                    ) {
                        Text(text = stringResource(id = R.string.intercom_retry))
                    }
                }
            }
        }
    }
}

/**
 * True as soon as any block is a paragraph, heading or subheading.
 */
fun Part.hasTextBlock(): Boolean {
    return blocks.any { it.type in textBlockTypes }
}

/**
 * Needs exactly one block, of an image type, with non-empty attribution, in NORMAL state; two
 * image blocks, or one image still sending, give false.
 */
fun Part.shouldShowAttribution(): Boolean {
    if (blocks.size == 1 && blocks.first().type in imageBlockTypes) {
        val attribution = blocks.first().attribution
        if (attribution.isNotEmpty() && messageState == Part.MessageState.NORMAL) {
            return true
        }
    }
    return false
}

/**
 * Each source counts only if it is non-empty and holds no video or PDF; for example, part
 * attachments [image, pdf] fail while a block's lone image passes, so the result is true.
 */
private fun Part.hasNonPaddingAttachment(): Boolean {
    val parentAttachments = attachments.takeIf {
        it.isNotEmpty() && it.none { attachment ->
            attachment.contentType.isVideo() ||
                attachment.contentType.isPdf()
        }
    }
    val blockAttachments = blocks.flatMap { it.attachments }.takeIf {
        it.isNotEmpty() && it.none { attachment ->
            attachment.contentType.isVideo() ||
                attachment.contentType.isPdf()
        }
    }
    return parentAttachments != null || blockAttachments != null
}

/**
 * Quick replies show only under the last part, on the admin side, and only when it has reply
 * options.
 */
fun Part.shouldShowQuickReplies(isLastPart: Boolean, isAdminOrAltParticipant: Boolean) =
    isLastPart && replyOptions.isNotEmpty() && isAdminOrAltParticipant

/**
 * Lays out a horizontal row in which the whole row width receives taps and long presses. Children
 * go left to right: failure icon, avatar slot, then the bubble. The bubble column gets its
 * background, an optional border and inner padding, and its content lambda receives a content
 * colour derived from that background.
 */
@Composable
fun MessageBubbleRow(
    isAdminOrAltParticipant: Boolean,
    bubbleShape: Shape,
    modifier: Modifier = Modifier,
    bubbleContentPadding: PaddingValues = PaddingValues(0.dp),
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    isFailed: Boolean = false,
    onRetryClicked: () -> Unit = {},
    avatarContent: (@Composable () -> Unit)? = null,
    bubbleContent: @Composable ColumnScope.(color: Color) -> Unit,
) {
    // Admin bubbles use the theme's bubbleBackground and user bubbles the action colour;
    // contentColorFor on this colour gives the text colour passed to the content.
    val bubbleBackground = if (isAdminOrAltParticipant) {
        IntercomTheme.colors.bubbleBackground
    } else {
        IntercomTheme.colors.action
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .pointerInput(onClick, onLongClick) {
                // Keyed on both callbacks, so gesture detection restarts when either instance
                // changes; a null callback makes that gesture do nothing.
                detectTapGestures(
                    onTap = { onClick?.invoke() },
                    onLongPress = { onLongClick?.invoke() }
                )
            }
            .padding(
                start = if (isAdminOrAltParticipant) 16.dp else 80.dp,
                end = if (isAdminOrAltParticipant) 60.dp else 16.dp,
            ),
        horizontalArrangement = if (isAdminOrAltParticipant) {
            Arrangement.Start
        } else {
            Arrangement.End
        },
        verticalAlignment = Alignment.Bottom
    ) {
        // The error icon sits before the avatar and bubble, centred vertically, and tapping it
        // calls onRetryClicked.
        if (isFailed) {
            Icon(
                painterResource(R.drawable.intercom_message_error),
                contentDescription = null,
                modifier = modifier
                    .padding(4.dp)
                    .size(16.dp)
                    .align(Alignment.CenterVertically)
                    .clickable { onRetryClicked() },
                tint = Color.Red
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
        avatarContent?.invoke()
        // Modifier order matters: background and border follow bubbleShape, and the padding
        // applied last sits inside them. messageBorder gets the negation, so only user bubbles get
        // a border.
        Column(
            modifier = Modifier
                .background(bubbleBackground, bubbleShape)
                .messageBorder(
                    isAdminOrAltParticipant.not(),
                    Color(0xFFE1E1E1),
                    bubbleShape
                )
                .padding(bubbleContentPadding),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Invoked with this ColumnScope as receiver, so content can use column-only modifiers.
            bubbleContent.invoke(this, contentColorFor(bubbleBackground))
        }
    }
}

/**
 * Shows the meta string and attribution text on one row, with the attribution on the outer side:
 * before the meta for users, after it for admins.
 */
@Composable
fun MessageMeta(
    modifier: Modifier = Modifier,
    metaString: String,
    attributeString: String,
    isAdminOrAltParticipant: Boolean,
) {
    // Read from a composition local; the colour sampling below reads this bitmap's pixels.
    val background = LocalConversationBackground.current.asAndroidBitmap()
    // Starts transparent, so the meta text stays invisible until the first layout pass samples the
    // background and sets a colour.
    val textColor = remember { mutableStateOf(Color.Transparent) }
    val defaultTextColor = IntercomTheme.colors.descriptionText

    Row(
        modifier = modifier.onGloballyPositioned { coordinates ->
            val boundsInWindow = coordinates.boundsInWindow()
            // Capping at width - 1 keeps the column index valid for getPixel when the row's
            // midpoint lies past the background bitmap.
            val xMidPosition = (
                boundsInWindow.left.toInt() +
                    (boundsInWindow.width / 2).toInt()
                ).coerceAtMost(background.width - 1)
            val yPosition = boundsInWindow.top.toInt().coerceAtMost(background.height - 1)
            // Samples the background at the row's horizontal midpoint on its top edge. Any
            // non-white pixel gets a generated contrast colour at full alpha; pure white falls
            // back to the theme's description text colour.
            val pixelColor = background.getPixel(xMidPosition, yPosition)
            textColor.value = if (Color(pixelColor) != Color.White) {
                generateContrastTextColor(
                    bgColor = Color(pixelColor),
                    alpha = 1.0f
                )
            } else {
                defaultTextColor
            }
        },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // For user messages the attribution goes first, pushed away from the meta text by
        // SpaceBetween.
        if (!isAdminOrAltParticipant) {
            Text(
                text = attributeString,
                style = IntercomTheme.typography.type05,
                modifier = Modifier.padding(end = 8.dp)
            )
        }

        // Only the meta text uses the sampled colour; the attribution keeps type05's own colour.
        Text(
            text = metaString,
            style = IntercomTheme.typography.type05
                .copy(color = textColor.value)
        )

        if (isAdminOrAltParticipant) {
            Text(
                text = attributeString,
                style = IntercomTheme.typography.type05,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
    }
}

/**
 * Draws a 1dp border in the given shape only when isUserMessage is true; otherwise the modifier is
 * returned unchanged.
 */
internal fun Modifier.messageBorder(isUserMessage: Boolean, color: Color, shape: Shape) =
    if (isUserMessage) {
        this.border(1.dp, color, shape)
    } else {
        this
    }

/**
 * Joins the copyable blocks in order with no separators: text-like and code blocks as plain text,
 * links as their URL, and list items back to back. For example, list items "a" and "b" give "ab".
 * If nothing was appended, the part's summary is used instead.
 */
internal fun Part.getCopyText(): AnnotatedString {
    return buildAnnotatedString {
        blocks.forEach { block ->
            when (block.type) {
                BlockType.PARAGRAPH,
                BlockType.HEADING,
                BlockType.SUBHEADING,
                BlockType.CODE -> {
                    // The block text is treated as HTML and stripped to plain text in legacy mode
                    // before appending.
                    append(HtmlCompat.fromHtml(block.text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
                }

                BlockType.LINK -> {
                    append(block.url)
                }

                BlockType.ORDEREDLIST,
                BlockType.UNORDEREDLIST -> {
                    block.items.forEach { item ->
                        append(item)
                    }
                }

                else -> Unit
            }
        }
    }.takeUnless { it.isEmpty() } ?: AnnotatedString(this@getCopyText.summary)
}

/**
 * Returns the high alpha when enabled and the disabled alpha otherwise, both from Material
 * ContentAlpha.
 */
@Composable
fun contentAlpha(isEnabled: Boolean): Float {
    return if (isEnabled) ContentAlpha.high else ContentAlpha.disabled
}

@IntercomPreviews
@Composable
fun MessagesPreview() {
    IntercomTheme {
    }
}
