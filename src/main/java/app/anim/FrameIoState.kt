package app.anim

/** The slide a part is in: none, sliding in (FRAME_IN) or sliding out (FRAME_OUT). */
enum class FrameIoState { NONE, FRAME_IN, FRAME_OUT }
