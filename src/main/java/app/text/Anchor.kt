package app.text

/**
 * Where a thing is placed against a point or an edge: horizontally START (= LEFT), CENTER, END
 * (= RIGHT); vertically TOP, CENTER, BOTTOM.
 */
enum class Anchor { CENTER, START, END, LEFT, RIGHT, TOP, BOTTOM }
