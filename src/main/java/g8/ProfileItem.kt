package g8

import d8.ItemKind

data class ProfileItem(val kind: ItemKind, val slug: String, val id: String, val title: String, val summary: String)
