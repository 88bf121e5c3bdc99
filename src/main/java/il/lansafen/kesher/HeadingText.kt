package il.lansafen.kesher

/** 16-wind compass name for a heading in degrees; each sector is 22.5°
 *  wide and centred on its direction (11.25° offset). */
fun headingText(deg: Float): String {
    val dirs = listOf(L.t(R.string.c_n), L.t(R.string.c_nne), L.t(R.string.c_ne), L.t(R.string.c_ene), L.t(R.string.c_e),
            L.t(R.string.c_ese), L.t(R.string.c_se), L.t(R.string.c_sse), L.t(R.string.c_s), L.t(R.string.c_ssw),
            L.t(R.string.c_sw), L.t(R.string.c_wsw), L.t(R.string.c_w), L.t(R.string.c_wnw), L.t(R.string.c_nw), L.t(R.string.c_nnw))
    // Wraps any angle, negatives included, into 0..360; e.g. -10 becomes 350.
    val d = ((deg % 360f) + 360f) % 360f
    // From 348.75 up the index reaches 16, which % 16 maps to north.
    return dirs[(((d + 11.25f) / 22.5f).toInt()) % 16]
}
