/*
 * The order a profile plays tracks in: as listed, or shuffled.
 */
package pl.obrerix.musicapp.profiles

enum class QueueOrder {
    InOrder,
    Shuffle
}
