package il.lansafen.kesher

/** Sorts my own pins last, so they are drawn on top. */
class PinSelfComparator: Comparator<Api.Pin> {
    /**
     * Only the self flag is compared, so all other pins rank equal.
     */
    override fun compare(
        a: Api.Pin,
        b: Api.Pin
    ) =
        compareValues(
            if (a.self) 1 else 0,
            if (b.self) 1 else 0)
}
