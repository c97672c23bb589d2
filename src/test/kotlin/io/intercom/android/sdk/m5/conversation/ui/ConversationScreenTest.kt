/*
 * Renders parts of the conversation screen with a Compose test rule under Robolectric: the top bar
 * title, the bottom composer bar, the message list's scroll lock, and the scroll-to-max and
 * jump-to-bottom handlers. Each test hands in state it owns, such as mutableStateOf flags and a
 * ScrollState, then asserts on those objects after clicks or swipes. waitForIdle and runOnIdle let
 * recomposition and launched scrolls finish before reading. content() builds a
 * ConversationUiState.Content from defaults so each test changes only what it checks.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.blocks.lib.BlockType
import io.intercom.android.sdk.blocks.lib.models.Block
import io.intercom.android.sdk.m5.conversation.states.BottomBarUiState
import io.intercom.android.sdk.m5.conversation.states.ComposerState
import io.intercom.android.sdk.m5.conversation.states.ContentRow
import io.intercom.android.sdk.m5.conversation.states.ConversationUiState
import io.intercom.android.sdk.m5.conversation.states.ConversationalMessengerDestination
import io.intercom.android.sdk.m5.conversation.states.FloatingIndicatorState
import io.intercom.android.sdk.m5.conversation.states.JumpToBottomButtonState
import io.intercom.android.sdk.m5.conversation.states.TopAppBarUiState
import io.intercom.android.sdk.m5.conversation.ui.components.composer.TextInputSource
import io.intercom.android.sdk.m5.conversation.ui.components.composer.composerHalfSize
import io.intercom.android.sdk.m5.conversation.utils.BoundState
import io.intercom.android.sdk.m5.conversation.utils.KeyboardState
import io.intercom.android.sdk.models.Part
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Passed wherever the screen reads keyboard state; it stays CLOSED in every test.
     */
    private val keyboardClosed = mutableStateOf(KeyboardState.CLOSED)

    /**
     * scrollToPosition -1 is the default; the jump-to-bottom test shows it sends the list to its
     * end.
     */
    private fun content(
        title: String = "Support",
        composerState: ComposerState = ComposerState.TextInput,
        destination: ConversationalMessengerDestination = ConversationalMessengerDestination.CONVERSATION,
        rows: List<ContentRow> = emptyList(),
        scrollToPosition: Int = -1,
    ) = ConversationUiState.Content(
        TopAppBarUiState(title),
        BottomBarUiState(composerState),
        rows,
        FloatingIndicatorState.JumpToBottomIndicator(JumpToBottomButtonState(scrollToPosition)),
        destination
    )

    @Test
    fun titleOpensTheSheetOnlyInAConversation() {
        var titleClicks = 0
        // One sheet flag per bar: index 0 for the conversation bar, index 1 for the home bar.
        val sheets = List(2) { mutableStateOf(false) }
        compose.setContent {
            val scope = rememberCoroutineScope()
            val keyboard = LocalSoftwareKeyboardController.current!!
            Column {
                // Both bars render at once, each titled with its destination name so it can be
                // clicked by text.
                listOf(ConversationalMessengerDestination.CONVERSATION, ConversationalMessengerDestination.HOME).forEachIndexed { i, destination ->
                    ConversationScreenContentTopAppBar(
                        BoundState(), content(title = destination.name, destination = destination), {}, {}, {}, { _, _ -> }, {},
                        { titleClicks++ }, keyboard, scope, sheets[i], keyboardClosed
                    )()
                }
            }
        }
        compose.onNodeWithText("HOME").performClick()
        compose.onNodeWithText("CONVERSATION").performClick()
        compose.waitForIdle()
        // The home title's click did nothing: one click was counted, and only the conversation's
        // sheet flag turned true.
        assertEquals(1, titleClicks)
        assertTrue(sheets[0].value)
        assertFalse(sheets[1].value)
    }

    @Test
    fun bottomBarSendsAfterScrollingToTheEndAndGifOpensTheSheet() {
        val scrollState = ScrollState(0)
        val sheet = mutableStateOf(false)
        var sent: Triple<String, TextInputSource, Int>? = null
        compose.setContent {
            Column {
                // A 100 dp viewport over 1000 dp of content gives the shared ScrollState a
                // maxValue above zero.
                Column(Modifier.height(100.dp).verticalScroll(scrollState)) { Spacer(Modifier.height(1000.dp)) }
                ConversationScreenContentBottomBar(
                    content(), {}, {}, {}, {}, {}, rememberCoroutineScope(), scrollState,
                    { text, source -> sent = Triple(text, source, scrollState.value) }, {}, sheet, {}, null, keyboardClosed
                )()
            }
        }
        compose.onNode(hasSetTextAction()).performTextInput("Hello")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForIdle()
        assertTrue(scrollState.maxValue > 0)
        // Sending typed text reports KEYBOARD as the source, with the scroll already at maxValue.
        assertEquals(Triple("Hello", TextInputSource.KEYBOARD, scrollState.maxValue), sent)
        // The GIF button sets the sheet flag.
        compose.onNodeWithText("GIF").performClick()
        compose.waitForIdle()
        assertTrue(sheet.value)
    }

    @Test
    fun messageListScrollsOnlyWhileTheComposerTakesTextOrVoice() {
        // Twenty paragraph rows overflow the 200 dp box, so a swipe could scroll if allowed.
        val rows = List(20) { ContentRow(Part(blocks = listOf(Block(type = BlockType.PARAGRAPH, text = "Message $it")))) }
        val uiState = mutableStateOf(content(composerState = ComposerState.Hidden, rows = rows))
        val scrollState = ScrollState(0)
        compose.setContent {
            BoxWithConstraints(Modifier.height(200.dp)) {
                ConversationScreenContentMessageList(
                    this, PaddingValues(0.dp), uiState.value, scrollState, BoundState(), {}, {}, {}, {}, {}, {}, {}, {}
                )
            }
        }
        compose.onNodeWithText("Message 0").assertExists()
        compose.onNodeWithTag("message list").performTouchInput { swipeUp() }
        // With the composer Hidden, the swipe leaves the list at 0.
        assertEquals(0, scrollState.value)
        // Switching to VoiceInput recomposes the list with scrolling on, and the same swipe moves
        // it.
        uiState.value = content(composerState = ComposerState.VoiceInput, rows = rows)
        compose.onNodeWithTag("message list").performTouchInput { swipeUp() }
        assertTrue(scrollState.value > 0)
    }

    @Test
    fun jumpToBottomReachesTheTargetRowOrTheEndAndScrollToMaxTheEnd() {
        val scrollState = ScrollState(0)
        val reported = mutableListOf<Int>()
        lateinit var handlers: List<() -> Unit>
        var target = 0
        compose.setContent {
            val scope = rememberCoroutineScope()
            val density = LocalDensity.current
            BoxWithConstraints(Modifier.height(300.dp)) {
                Column(Modifier.verticalScroll(scrollState)) { Spacer(Modifier.height(3000.dp)) }
                // Expected scroll for position 100: 100 plus the box height less composerHalfSize
                // and JumpToBottomNewMessagesTopOffset, converted to pixels with the same density.
                target = 100 + with(density) { (maxHeight - composerHalfSize - JumpToBottomNewMessagesTopOffset).roundToPx() }
                // Built during composition so each handler captures the scope, density and box
                // scope; the list is read only after setContent.
                handlers = listOf(
                    ScrollToMaxClickHandler(scope, scrollState),
                    JumpToBottomClickHandler(scope, { reported += it }, scrollState, content(scrollToPosition = 100), this, density),
                    JumpToBottomClickHandler(scope, { reported += it }, scrollState, content(scrollToPosition = -1), this, density)
                )
            }
        }
        // Handlers run in order on the same ScrollState, and each position is read after idling so
        // its scroll has finished.
        val positions = handlers.map { handler ->
            compose.runOnIdle { handler() }
            compose.runOnIdle { scrollState.value }
        }
        val max = scrollState.maxValue
        assertEquals(listOf(max, target, max), positions)
        // Only the two JumpToBottom handlers report, and both report maxValue, even the one whose
        // scroll stopped at the target row.
        assertEquals(listOf(max, max), reported)
    }
}
