/*
 * Builds the letter board's pointer handler: each gesture selects the tile under the first touch
 * and every tile crossed while dragging, then submits when the finger lifts or its pointer
 * disappears. select turns a point into a row-major tile index, skipping points off the board or
 * outside a tile's inner circle.
 */
package net.bravenia.wordthicket

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import net.bravenia.wordthicket.core.Round
import kotlin.math.roundToInt

internal fun letterBoardPointerInput(
    game: GameModel,
    revealing: Boolean,
    round: Round,
): PointerInputEventHandler {
    fun select(cell: Float, point: Offset) {
        if (point.x < 0f || point.y < 0f) return
        val tileX = (point.x / cell).toInt()
        val tileY = (point.y / cell).toInt()
        if (tileX !in 0 until round.side || tileY !in 0 until round.side) return
        val center = Offset((tileX + 0.5f) * cell, (tileY + 0.5f) * cell)
        // Only count touches near the tile centre so diagonal drags don't clip neighbours.
        if ((point - center).getDistance() <= cell * 0.47f) {
            // Row-major: on a side-3 board, column 2 of row 1 is 3*1+2 = 5.
            game.select(round.side * tileY + tileX)
        }
    }

    return PointerInputEventHandler {
        // Checked once when the handler starts, not per gesture; while false, no gestures are
        // read.
        if (game.canInteract && !revealing) {
            awaitEachGesture {
                val first = awaitFirstDown(requireUnconsumed = false)
                val cell = size.width.toFloat() / round.side
                var last = first.position
                select(cell, last)
                first.consume()
                while (true) {
                    val event = awaitPointerEvent()
                    // If the tracked pointer is missing from an event, the loop ends and submit
                    // still runs.
                    val change = event.changes.firstOrNull { it.id == first.id } ?: break
                    val target = change.position
                    // Sample the drag roughly every 6px so fast moves don't skip tiles.
                    val steps = maxOf(1, ((target - last).getDistance() / 6f).roundToInt())
                    for (step in 1..steps) {
                        select(cell, last + (target - last) * (step.toFloat() / steps))
                    }
                    last = target
                    change.consume()
                    // Checked after sampling so the release position is still selected.
                    if (!change.pressed) break
                }
                game.submit()
            }
        }
    }
}
