package ca

/** Marks the objects that hold the screen's layers. */
interface ScreenItem
