/*
 * Screen state of the avatar editor: loading and saved flags, the picked style, background and
 * color, plus optional links and character type.
 */
package editavatar

import avatar.AvatarBackgroundColor
import avatar.AvatarColor
import avatar.AvatarStyle

data class EditAvatarUiState(
    val isLoading: Boolean,
    val isSaved: Boolean,
    val style: AvatarStyle,
    val background: AvatarBackgroundColor,
    val color: AvatarColor,
    val links: List<String> = emptyList(),
    val characterType: String = "",
)

sealed interface EditAvatarEvent
