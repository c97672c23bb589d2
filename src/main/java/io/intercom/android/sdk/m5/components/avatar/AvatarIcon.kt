/*
 * Draws an avatar as a circular badge. AvatarWrapper carries the avatar together with its bot,
 * mood and faded flags.
 */
package io.intercom.android.sdk.m5.components.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import coil.compose.AsyncImage
import io.intercom.android.sdk.models.AiMood
import io.intercom.android.sdk.models.Avatar
import io.intercom.android.sdk.ui.theme.IntercomTheme

data class AvatarWrapper(val avatar: Avatar, val isBot: Boolean, val mood: AiMood, val isFinFaded: Boolean)

/** The avatar's image in a circle, over its initials, which show while it has no image. */
@Composable
fun AvatarIcon(avatarWrapper: AvatarWrapper, modifier: Modifier = Modifier) {
    /**
     * Clipping comes before the background, so the fill and the child image are both cut to a
     * circle.
     */
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(IntercomTheme.colors.bubbleBackground),
        contentAlignment = Alignment.Center
    ) {
        // The initials are drawn first and the image is drawn over them in the same box, so they
        // show until an image has loaded, or whenever there is no image.
        Text(avatarWrapper.avatar.initials, style = IntercomTheme.typography.type05)
        // matchParentSize lets the image take the box's size without widening the box beyond the
        // initials' own size.
        AsyncImage(
            model = avatarWrapper.avatar.imageUrl,
            contentDescription = null,
            modifier = Modifier.matchParentSize()
        )
    }
}
