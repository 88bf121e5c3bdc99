package il.lansafen.kesher

// SKELETON: to be written for real (issue "RxTape").
object RxTape {
    fun nowPlaying(): String? = null
}
