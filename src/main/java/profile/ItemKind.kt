/*
 * The kinds of item a ProfileItem can be.
 */
package profile

sealed interface ItemKind {
    data object Course : ItemKind
    data object Certificate : ItemKind
    data object Link : ItemKind
    data object Note : ItemKind
}
