/*
 * Robolectric runs these tests on the JVM. Most of them render one or more MessageRow composables
 * through the compose rule, act on them with taps, long presses and text input, and then check the
 * resulting nodes or the values that callbacks wrote into local variables. The last two tests call
 * Part helper functions (getCopyText, hasTextBlock, shouldShowAttribution, shouldShowQuickReplies)
 * directly, without any UI. The paragraph builder and the gif image block are shared fixtures that
 * the tests reuse and copy with changed fields.
 */
package io.intercom.android.sdk.views.compose

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import io.intercom.android.sdk.blocks.lib.BlockType
import io.intercom.android.sdk.blocks.lib.models.Block
import io.intercom.android.sdk.blocks.lib.models.TicketType
import io.intercom.android.sdk.m5.conversation.states.AttributeData
import io.intercom.android.sdk.m5.conversation.states.PendingMessage
import io.intercom.android.sdk.models.Attribute
import io.intercom.android.sdk.models.Avatar
import io.intercom.android.sdk.models.Conversation
import io.intercom.android.sdk.models.Form
import io.intercom.android.sdk.models.MessageStyle
import io.intercom.android.sdk.models.Part
import io.intercom.android.sdk.models.Participant
import io.intercom.android.sdk.models.ReplyOption
import io.intercom.android.sdk.models.Ticket
import io.intercom.android.sdk.ui.theme.IntercomTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageRowTest {
    /**
     * Each test gets a fresh Compose host from this rule, and each test calls setContent once
     * before it finds any nodes.
     */
    @get:Rule
    val compose = createComposeRule()

    /**
     * Builds a PARAGRAPH block whose text may contain HTML, such as "Hi <b>there</b>". The
     * assertions below expect the markup to be stripped, so this one renders and copies as "Hi
     * there".
     */
    private fun paragraph(text: String) = Block.Builder().withText(text).withType(BlockType.PARAGRAPH.serializedName).build()

    /**
     * An IMAGE block with a non-empty attribution. The attribution and copy-text tests copy it
     * with a different type or attribution, so that only one rule changes at a time.
     */
    private val gif = Block(type = BlockType.IMAGE, attribution = "Acme")

    @Test
    fun userAndAdminPartsShowTextMetaOnTapCopyOnLongPressAndAttribution() {
        val user = Part(id = "1", blocks = listOf(paragraph("Hi <b>there</b>")))
        val admin = Part(id = "2", isAdmin = true, blocks = listOf(paragraph("Hello")), participant = Participant(Avatar(initials = "AB")))
        compose.setContent {
            IntercomTheme {
                Column {
                    MessageRow(conversationPart = user, metaString = "Seen")
                    MessageRow(conversationPart = admin)
                    MessageRow(conversationPart = Part(blocks = listOf(gif)), isLastPart = true)
                }
            }
        }
        val userText = compose.onNodeWithText("Hi there")
        val adminText = compose.onNodeWithText("Hello")
        // The user row is expected to sit further right than the admin row, so the left edge of
        // the user text must be greater than the left edge of the admin text.
        assertTrue(userText.getBoundsInRoot().left > adminText.getBoundsInRoot().left)
        compose.onNodeWithText("AB").assertExists()
        // Only the last image-only part carries the attribution "Acme", and it is expected to
        // render with the "via " prefix.
        compose.onNodeWithText("via Acme").assertExists()

        // The meta string passed to the user row stays hidden until that row is tapped.
        compose.onNodeWithText("Seen").assertDoesNotExist()
        userText.performClick()
        compose.onNodeWithText("Seen").assertExists()

        // A long press on the admin text is expected to put its plain text on the system
        // clipboard, which is read back through the application context.
        adminText.performTouchInput { longClick() }
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        assertEquals("Hello", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun failedPartRetryIconAndFailedImageRetryButtonCallBack() {
        var retries = 0
        var imageRetry: PendingMessage.FailedImageUploadData? = null
        val upload = PendingMessage.FailedImageUploadData("file:///photo.png")
        compose.setContent {
            MessageRow(
                conversationPart = Part(messageState = Part.MessageState.FAILED, blocks = listOf(paragraph("Hi"))),
                isFailed = true,
                onRetryMessageClicked = { retries++ },
                failedImageUploadData = upload,
                onRetryImageClicked = { imageRetry = it }
            )
        }
        // The retry icon is found as the one clickable node that is neither the message text "Hi"
        // nor the "Retry" button of the failed image upload.
        compose.onNode(hasClickAction() and !hasText("Hi") and !hasText("Retry")).performClick()
        assertEquals(1, retries)
        compose.onNodeWithText("Retry").performClick()
        // The image retry callback receives the same FailedImageUploadData object that was passed
        // in.
        assertEquals(upload, imageRetry)
    }

    @Test
    fun createTicketCardIsDisabledOnceTheConversationHasATicket() {
        var created: TicketType? = null
        val part = Part(isAdmin = true, blocks = listOf(createTicketBlock.build()))
        compose.setContent {
            Column {
                MessageRow(conversationPart = part, onCreateTicket = { created = it })
                // A copy of the same part whose parent conversation has a ticket. In composition
                // order this is the second "Create ticket" node, so it is index 1 below.
                MessageRow(conversationPart = part.copy(parentConversation = Conversation("c1", Ticket("t1"))))
            }
        }
        val cards = compose.onAllNodesWithText("Create ticket")
        cards[1].assertIsNotEnabled()
        cards[0].assertIsEnabled().performClick()
        // Clicking the enabled card passes the ticket type from the block to onCreateTicket, and
        // the test expects its name to be "Bug".
        assertEquals("Bug", created?.name)
    }

    @Test
    fun attributeCollectorSubmitsTheEnteredValueUnlessLockedAndMarksTheFailedOne() {
        var submitted: AttributeData? = null
        val part = Part(id = "7", isAdmin = true, messageStyle = MessageStyle.ATTRIBUTE_COLLECTOR, form = Form(listOf(Attribute("email", "Email"))))
        compose.setContent {
            Column {
                // The first row is editable and marks "email" as the failed attribute. The second
                // row, built below, has a locked form.
                MessageRow(conversationPart = part, failedAttributeIdentifier = "email", onSubmitAttribute = { submitted = it })
                MessageRow(conversationPart = part.copy(form = part.form.copy(isLocked = true)))
            }
        }
        val fields = compose.onAllNodesWithText("Email")
        // The field of the failed attribute is expected to carry the Error semantics key.
        fields[0].assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        fields[1].assertIsNotEnabled()
        compose.onAllNodesWithContentDescription("Submit Email")[1].assertIsNotEnabled()
        fields[0].performTextInput("a@b.test")
        compose.onAllNodesWithContentDescription("Submit Email")[0].performClick()
        // The submitted AttributeData pairs the attribute, with the typed value filled in, with
        // the id of the part, which is "7".
        assertEquals(AttributeData(Attribute("email", "Email", "a@b.test"), "7"), submitted)
    }

    @Test
    fun copyTextJoinsTextCodeLinksAndListItemsElseTheSummary() {
        val part = Part(
            blocks = listOf(
                paragraph("<b>Hi</b> "),
                Block(type = BlockType.CODE, text = "x &lt; y"),
                Block(type = BlockType.LINK, url = "https://example.test"),
                Block(type = BlockType.ORDEREDLIST, items = listOf("a", "b")),
                gif
            ),
            summary = "summary"
        )
        // Worked example of the copy text. "<b>Hi</b> " gives "Hi ", the code block "x &lt; y"
        // gives "x < y", the link gives its url, the list items join with no separator into "ab",
        // and the image adds nothing.
        assertEquals("Hi x < yhttps://example.testab", part.getCopyText().text)
        // A part whose only block is an image yields no text, so getCopyText falls back to the
        // summary.
        assertEquals("summary", part.copy(blocks = listOf(gif)).getCopyText().text)
    }

    @Test
    fun textBlockAttributionAndQuickReplyRules() {
        // A SUBHEADING block counts as a text block, while a CODE block next to an image does not.
        assertTrue(Part(blocks = listOf(gif, Block(type = BlockType.SUBHEADING))).hasTextBlock())
        assertFalse(Part(blocks = listOf(gif, Block(type = BlockType.CODE))).hasTextBlock())

        // Attribution is shown only for a single image-type block (LOCALIMAGE counts as one) that
        // has a non-empty attribution in a part that has not failed. Each false case below breaks
        // exactly one of these conditions.
        assertTrue(Part(blocks = listOf(gif.copy(type = BlockType.LOCALIMAGE))).shouldShowAttribution())
        assertFalse(Part(blocks = listOf(gif, gif)).shouldShowAttribution())
        assertFalse(Part(blocks = listOf(gif.copy(type = BlockType.PARAGRAPH))).shouldShowAttribution())
        assertFalse(Part(blocks = listOf(gif.copy(attribution = ""))).shouldShowAttribution())
        assertFalse(Part(blocks = listOf(gif), messageState = Part.MessageState.FAILED).shouldShowAttribution())

        val withReplies = Part(replyOptions = listOf(ReplyOption("Yes")))
        // Quick replies need all three of the following: a non-empty replyOptions list, the last
        // part, and an admin or alternate participant.
        assertTrue(withReplies.shouldShowQuickReplies(isLastPart = true, isAdminOrAltParticipant = true))
        assertFalse(withReplies.shouldShowQuickReplies(isLastPart = false, isAdminOrAltParticipant = true))
        assertFalse(withReplies.shouldShowQuickReplies(isLastPart = true, isAdminOrAltParticipant = false))
        assertFalse(Part().shouldShowQuickReplies(isLastPart = true, isAdminOrAltParticipant = true))
    }
}
