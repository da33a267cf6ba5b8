/*
 * Pairs a card's colour, background and style, and carries the avatar editing arguments.
 */
package avatar

import kotlinx.serialization.Serializable

data class CourseCard(val color: CardColor, val background: CardBackground, val style: CardStyle)

@Serializable
data class EditAvatarArgs(val links: List<String>, val characterType: String)
