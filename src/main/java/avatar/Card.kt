/*
 * Card colour, style and background choices with their stored ids, plus the serialized card
 * settings whose options are all optional.
 */
package avatar

import kotlinx.serialization.Serializable

enum class CardColor(val value: String) { White("white"), Green("green"), Blue("blue") }

enum class CardStyle(val value: String) { StyleOne("one"), StyleTwo("two") }

enum class CardBackground(val id: String?) {
    Plain(null), Waves("waves"), Stars("stars");

    companion object {
        /**
         * An id that matches no background falls back to Plain. Because Plain's own id is null, a
         * null id also yields Plain.
         */
        fun from(id: String?): CardBackground = entries.find { it.id == id } ?: Plain
    }
}

@Serializable
data class CardOption(val id: String)

/** The course card's look as the user stored it. */
@Serializable
data class CardSettings(val color: CardOption? = null, val background: CardOption? = null, val style: CardOption? = null)
