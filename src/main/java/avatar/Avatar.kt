/*
 * Enumerates the avatar styles, background colours and colours.
 */
package avatar

enum class AvatarStyle { StyleOne, StyleTwo }

enum class AvatarBackgroundColor { White, Sand, Sky }

enum class AvatarColor { Accent, Dark, Light }
