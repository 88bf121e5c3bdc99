package il.lansafen.kesher

/** Orders patrol checkpoints by their sequence number. */
class PatrolCpSeqComparator<T> : Comparator<T> {
    /**
     * Both sides are cast to Api.PatrolCp, so any other element type throws.
     */
    override fun compare(a: T, b: T) = compareValues((a as Api.PatrolCp).seq, (b as Api.PatrolCp).seq)
}
