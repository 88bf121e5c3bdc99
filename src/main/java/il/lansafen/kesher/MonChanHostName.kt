/*
 * Function object that returns a Net.MonChan's hostName as a CharSequence.
 */
package il.lansafen.kesher

internal object MonChanHostName : (Net.MonChan) -> CharSequence {
        override fun invoke(it: Net.MonChan) = it.hostName
    }
