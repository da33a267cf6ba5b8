/*
 * A profile list entry of one ItemKind, with its slug, id, title and summary.
 */
package profile


data class ProfileItem(val kind: ItemKind, val slug: String, val id: String, val title: String, val summary: String)
