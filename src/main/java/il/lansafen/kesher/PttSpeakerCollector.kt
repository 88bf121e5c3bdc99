/*
 * Tracks the current incoming speaker in rxFrom, running start-of-reception effects, timer and
 * level meter, then re-renders.
 */
package il.lansafen.kesher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class PttSpeakerCollector(
    private val client: PttClient,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        client.speaker.collectLatest { s ->
            val wasIdle = activity.rxFrom == null
            activity.rxFrom = s
            if (s != null) {
                // Tone, screen wake and stopping a replay fire only when nothing was being
                // received and the user isn't transmitting, so a change of speaker skips them.
                if (wasIdle && !activity.tx) {
                    if (!activity.net.silent) activity.tones.rxStart()
                    Screen.on(activity)
                    if (RxTape.nowPlaying() != null) activity.stopReplay()
                }
                activity.startTimer()
                activity.vu.start(activity.green)
            } else if (!activity.tx) {
                activity.stopTimer()
                activity.vu.stop()
            }
            activity.render()
        }
    }
}
