/*
 * Names rectangular regions of the common image, then gives the screens their own names for those
 * regions. Every region is a Texture built from x, y, width and height, plus a fifth value, 2048,
 * that every region here shares. Regions overlap freely: the 64x192 columns, the 192x192 boxes and
 * their 3x3 pieces cover the same pixels in the top band. Property initializers and init blocks
 * run top to bottom in declaration order, so the screen-facing names come last. Each of those
 * names is a reference to a Texture already built, and many of them share one object.
 */
package gfx

import render.BitmapRes
import texture.Texture

/**
 * Passes format, mode and file name straight through to BitmapRes; the class adds only region
 * fields.
 */
class CommonSheet(format: BitmapRes.Format, mode: BitmapRes.Mode, fileName: String) : BitmapRes(format, mode, fileName) {

    /**
     * Both bars are 64x30 strips that start at y = 161 and end at 191. They sit inside box1 (x 0
     * to 192) and box2 (x 192 to 384), over those boxes' bottom-row pieces.
     */
    val box1Bar = Texture(64, 161, 64, 30, 2048)
    val box2Bar = Texture(256, 161, 64, 30, 2048)
    /**
     * Is box1 shrunk by 32 pixels on each side: 32 + 128 = 160 = 192 - 32.
     */
    val box1Inner = Texture(32, 32, 128, 128, 2048)
    /**
     * box1 to box4 tile the top band in 192-pixel steps; box4 starts at 576 and ends at 768, where
     * box5's pieces begin.
     */
    val box1 = Texture(0, 0, 192, 192, 2048)
    val box2 = Texture(192, 0, 192, 192, 2048)
    val box3 = Texture(384, 0, 192, 192, 2048)
    val box4 = Texture(576, 0, 192, 192, 2048)

    // unused regions of the sheet
    init {
        Texture(0, 0, 64, 192, 2048)
        Texture(64, 0, 64, 192, 2048)
        Texture(128, 0, 64, 192, 2048)
        Texture(192, 0, 64, 192, 2048)
        Texture(256, 0, 64, 192, 2048)
        Texture(320, 0, 64, 192, 2048)
    }

    // 64x192 columns, numbered by x / 64
    val column6 = Texture(384, 0, 64, 192, 2048)
    /**
     * column6 to column11 span x 384 to 768, which is exactly the area of box3 and box4. For
     * example, column7 at x = 448 covers box3Top, box3Center and box3Bottom stacked.
     */
    val column7 = Texture(448, 0, 64, 192, 2048)
    val column8 = Texture(512, 0, 64, 192, 2048)
    val column9 = Texture(576, 0, 64, 192, 2048)
    val column10 = Texture(640, 0, 64, 192, 2048)
    val column11 = Texture(704, 0, 64, 192, 2048)
    /**
     * The lower columns fill the second 192-pixel band (y 192 to 384) at x = index * 64; the
     * board-cell marks near the end map onto them.
     */
    val lowerColumn0 = Texture(0, 192, 64, 192, 2048)
    val lowerColumn1 = Texture(64, 192, 64, 192, 2048)
    val lowerColumn2 = Texture(128, 192, 64, 192, 2048)
    val lowerColumn3 = Texture(192, 192, 64, 192, 2048)
    val lowerColumn4 = Texture(256, 192, 64, 192, 2048)
    val lowerColumn5 = Texture(320, 192, 64, 192, 2048)

    // 3x3 pieces of box1
    val box1TopLeft = Texture(0, 0, 64, 64, 2048)
    /**
     * Piece (col, row) of a box sits at the box origin plus (64 * col, 64 * row). box1Top is
     * column 1, row 0, so x = 0 + 64 = 64 and y = 0. The nine pieces exactly cover the box's
     * 192x192 area.
     */
    val box1Top = Texture(64, 0, 64, 64, 2048)
    val box1TopRight = Texture(128, 0, 64, 64, 2048)
    val box1Left = Texture(0, 64, 64, 64, 2048)
    val box1Center = Texture(64, 64, 64, 64, 2048)
    val box1Right = Texture(128, 64, 64, 64, 2048)
    val box1BottomLeft = Texture(0, 128, 64, 64, 2048)
    val box1Bottom = Texture(64, 128, 64, 64, 2048)
    val box1BottomRight = Texture(128, 128, 64, 64, 2048)

    // 3x3 pieces of box2
    val box2TopLeft = Texture(192, 0, 64, 64, 2048)
    /**
     * Same layout, with the origin at x = 192, box2's left edge.
     */
    val box2Top = Texture(256, 0, 64, 64, 2048)
    val box2TopRight = Texture(320, 0, 64, 64, 2048)
    val box2Left = Texture(192, 64, 64, 64, 2048)
    val box2Center = Texture(256, 64, 64, 64, 2048)
    val box2Right = Texture(320, 64, 64, 64, 2048)
    val box2BottomLeft = Texture(192, 128, 64, 64, 2048)
    val box2Bottom = Texture(256, 128, 64, 64, 2048)
    val box2BottomRight = Texture(320, 128, 64, 64, 2048)

    // 3x3 pieces of box3
    val box3TopLeft = Texture(384, 0, 64, 64, 2048)
    /**
     * Same layout, with the origin at x = 384.
     */
    val box3Top = Texture(448, 0, 64, 64, 2048)
    val box3TopRight = Texture(512, 0, 64, 64, 2048)
    val box3Left = Texture(384, 64, 64, 64, 2048)
    val box3Center = Texture(448, 64, 64, 64, 2048)
    val box3Right = Texture(512, 64, 64, 64, 2048)
    val box3BottomLeft = Texture(384, 128, 64, 64, 2048)
    val box3Bottom = Texture(448, 128, 64, 64, 2048)
    val box3BottomRight = Texture(512, 128, 64, 64, 2048)

    // box3 pieces shifted 4px inwards; negative sizes flip the region
    val box3InsetTopLeft = Texture(388, 0, 64, 64, 2048)
    /**
     * Only the outer columns move. TopLeft and Left start at 384 + 4 = 388, and TopRight and Right
     * at 512 - 4 = 508, while Top and Center keep x = 448. Neighbouring pieces therefore overlap
     * by 4 pixels: 388 to 452 against 448 to 512.
     */
    val box3InsetTop = Texture(448, 0, 64, 64, 2048)
    val box3InsetTopRight = Texture(508, 0, 64, 64, 2048)
    val box3InsetLeft = Texture(388, 64, 64, 64, 2048)
    val box3InsetCenter = Texture(448, 64, 64, 64, 2048)
    val box3InsetRight = Texture(508, 64, 64, 64, 2048)
    /**
     * With a negative width and height, the given point is the far corner: 452 = 388 + 64 and 64 =
     * 0 + 64, so the region covers box3InsetTopLeft's 64x64. The next two do the same for
     * box3InsetTop (448 + 64 = 512) and box3InsetTopRight (508 + 64 = 572).
     */
    val box3InsetTopLeftMirroredXY = Texture(452, 64, -64, -64, 2048)
    val box3InsetTopMirroredXY = Texture(512, 64, -64, -64, 2048)
    val box3InsetTopRightMirroredXY = Texture(572, 64, -64, -64, 2048)

    // 3x3 pieces of box4
    val box4TopLeft = Texture(576, 0, 64, 64, 2048)
    /**
     * Same layout, with the origin at x = 576; the right column ends at 768.
     */
    val box4Top = Texture(640, 0, 64, 64, 2048)
    val box4TopRight = Texture(704, 0, 64, 64, 2048)
    val box4Left = Texture(576, 64, 64, 64, 2048)
    val box4Center = Texture(640, 64, 64, 64, 2048)
    val box4Right = Texture(704, 64, 64, 64, 2048)
    val box4BottomLeft = Texture(576, 128, 64, 64, 2048)
    val box4Bottom = Texture(640, 128, 64, 64, 2048)
    val box4BottomRight = Texture(704, 128, 64, 64, 2048)

    /**
     * These columns cover x 768 to 960, the same area as box5's three piece columns below.
     */
    val column12 = Texture(768, 0, 64, 192, 2048)
    val column13 = Texture(832, 0, 64, 192, 2048)
    val column14 = Texture(896, 0, 64, 192, 2048)

    // 3x3 pieces of the 192x192 area at x = 768
    val box5TopLeft = Texture(768, 0, 64, 64, 2048)
    /**
     * Same layout, with the origin at x = 768, the fifth 192-pixel step; the last piece ends at
     * (960, 192).
     */
    val box5Top = Texture(832, 0, 64, 64, 2048)
    val box5TopRight = Texture(896, 0, 64, 64, 2048)
    val box5Left = Texture(768, 64, 64, 64, 2048)
    val box5Center = Texture(832, 64, 64, 64, 2048)
    val box5Right = Texture(896, 64, 64, 64, 2048)
    val box5BottomLeft = Texture(768, 128, 64, 64, 2048)
    val box5Bottom = Texture(832, 128, 64, 64, 2048)
    val box5BottomRight = Texture(896, 128, 64, 64, 2048)

    /**
     * Two 320x320 squares sit side by side from y = 384, just below where the lower columns end.
     * largeTile2 ends at x = 640, y = 704.
     */
    val largeTile1 = Texture(0, 384, 320, 320, 2048)
    val largeTile2 = Texture(320, 384, 320, 320, 2048)
    /**
     * Each flipped view starts at the far edge of its square. largeTile1MirroredX starts at 320 =
     * 0 + 320 along x. largeTile2MirroredXY starts at (640, 704) = (320 + 320, 384 + 320) along
     * both axes.
     */
    val largeTile1MirroredX = Texture(320, 384, -320, 320, 2048)
    val largeTile2MirroredXY = Texture(640, 704, -320, -320, 2048)

    // 128px tiles, named by y / 128 and x / 128
    val tile128Row8Col0 = Texture(0, 1024, 128, 128, 2048)
    /**
     * Row is y / 128 and Col is x / 128, so 1024 / 128 = 8 and 128 / 128 = 1.
     */
    val tile128Row8Col1 = Texture(128, 1024, 128, 128, 2048)
    /**
     * Starts at 256 = 128 + 128 with width -128, so it covers Row8Col1's pixels, flipped along x.
     */
    val tile128Row8Col1MirroredX = Texture(256, 1024, -128, 128, 2048)

    init {
        Texture(256, 1024, -128, 128, 2048)
        Texture(128, 1024, 128, 128, 2048)
    }

    val tile128Row8Col2 = Texture(256, 1024, 128, 128, 2048)
    val tile128Row8Col3 = Texture(384, 1024, 128, 128, 2048)
    val tile128Row8Col4 = Texture(512, 1024, 128, 128, 2048)
    val tile128Row8Col5 = Texture(640, 1024, 128, 128, 2048)
    val tile128Row8Col6 = Texture(768, 1024, 128, 128, 2048)
    val tile128Row8Col7 = Texture(896, 1024, 128, 128, 2048)
    /**
     * Each row starts at y = row * 128, here 9 * 128 = 1152, and runs x 0 to 896, ending at 1024.
     */
    val tile128Row9Col0 = Texture(0, 1152, 128, 128, 2048)
    val tile128Row9Col1 = Texture(128, 1152, 128, 128, 2048)
    val tile128Row9Col2 = Texture(256, 1152, 128, 128, 2048)
    val tile128Row9Col3 = Texture(384, 1152, 128, 128, 2048)
    val tile128Row9Col4 = Texture(512, 1152, 128, 128, 2048)
    val tile128Row9Col5 = Texture(640, 1152, 128, 128, 2048)
    val tile128Row9Col6 = Texture(768, 1152, 128, 128, 2048)
    val tile128Row9Col7 = Texture(896, 1152, 128, 128, 2048)
    val tile128Row10Col0 = Texture(0, 1280, 128, 128, 2048)
    val tile128Row10Col1 = Texture(128, 1280, 128, 128, 2048)
    val tile128Row10Col2 = Texture(256, 1280, 128, 128, 2048)
    val tile128Row10Col3 = Texture(384, 1280, 128, 128, 2048)
    val tile128Row10Col4 = Texture(512, 1280, 128, 128, 2048)
    val tile128Row10Col5 = Texture(640, 1280, 128, 128, 2048)
    val tile128Row10Col6 = Texture(768, 1280, 128, 128, 2048)
    /**
     * As with the other MirroredX tiles, x is the tile's right edge: 768 + 128 = 896 for Col6, and
     * 896 + 128 = 1024 for Col7.
     */
    val tile128Row10Col6MirroredX = Texture(896, 1280, -128, 128, 2048)
    val tile128Row10Col7 = Texture(896, 1280, 128, 128, 2048)
    val tile128Row10Col7MirroredX = Texture(1024, 1280, -128, 128, 2048)
    val tile128Row11Col0 = Texture(0, 1408, 128, 128, 2048)
    val tile128Row11Col1 = Texture(128, 1408, 128, 128, 2048)
    val tile128Row11Col4 = Texture(512, 1408, 128, 128, 2048)
    val tile128Row11Col5 = Texture(640, 1408, 128, 128, 2048)
    val tile128Row11Col6 = Texture(768, 1408, 128, 128, 2048)
    val tile128Row11Col7 = Texture(896, 1408, 128, 128, 2048)
    val tile128Row12Col0 = Texture(0, 1536, 128, 128, 2048)
    val tile128Row12Col1 = Texture(128, 1536, 128, 128, 2048)
    val tile128Row12Col2 = Texture(256, 1536, 128, 128, 2048)
    val tile128Row12Col3 = Texture(384, 1536, 128, 128, 2048)
    val tile128Row12Col4 = Texture(512, 1536, 128, 128, 2048)
    val tile128Row12Col5 = Texture(640, 1536, 128, 128, 2048)
    val tile128Row12Col6 = Texture(768, 1536, 128, 128, 2048)
    val tile128Row12Col7 = Texture(896, 1536, 128, 128, 2048)

    init {
        Texture(0, 1664, 128, 128, 2048)
        Texture(128, 1664, 128, 128, 2048)
    }

    val tile128Row13Col2 = Texture(256, 1664, 128, 128, 2048)
    val tile128Row13Col3 = Texture(384, 1664, 128, 128, 2048)
    val tile128Row13Col4 = Texture(512, 1664, 128, 128, 2048)
    val tile128Row13Col5 = Texture(640, 1664, 128, 128, 2048)
    val tile128Row14Col0 = Texture(0, 1792, 128, 128, 2048)
    /**
     * Each MirroredX starts one tile to the right of its plain twin, so Row14Col0MirroredX at x =
     * 128 reads x 0 to 128 flipped. arrowLeft and arrowRight below are this pair.
     */
    val tile128Row14Col0MirroredX = Texture(128, 1792, -128, 128, 2048)
    val tile128Row14Col1 = Texture(128, 1792, 128, 128, 2048)
    val tile128Row14Col1MirroredX = Texture(256, 1792, -128, 128, 2048)
    val tile128Row14Col2 = Texture(256, 1792, 128, 128, 2048)
    val tile128Row14Col2MirroredX = Texture(384, 1792, -128, 128, 2048)

    init {
        Texture(0, 1920, 128, 128, 2048)
        Texture(128, 1920, 128, 128, 2048)
    }

    // 146px tiles, columns counted from x = 1024
    val tile146Row0Col0 = Texture(1024, 0, 146, 146, 2048)
    /**
     * Column n starts at 1024 + 146 * n, so Col1 = 1170 and Col6 = 1900. That last tile ends at
     * 2046, two pixels short of 2048.
     */
    val tile146Row0Col1 = Texture(1170, 0, 146, 146, 2048)
    /**
     * Each mirrored copy starts at the right edge of its tile: 1170 = 1024 + 146 for Col0, and
     * 1316 = 1170 + 146 for Col1.
     */
    val tile146Row0Col0MirroredX = Texture(1170, 0, -146, 146, 2048)
    val tile146Row0Col1MirroredX = Texture(1316, 0, -146, 146, 2048)
    val tile146Row0Col2 = Texture(1316, 0, 146, 146, 2048)
    val tile146Row0Col3 = Texture(1462, 0, 146, 146, 2048)
    val tile146Row0Col4 = Texture(1608, 0, 146, 146, 2048)
    val tile146Row0Col5 = Texture(1754, 0, 146, 146, 2048)
    val tile146Row0Col6 = Texture(1900, 0, 146, 146, 2048)
    /**
     * Row 1 of this grid starts at y = 146.
     */
    val tile146Row1Col0 = Texture(1024, 146, 146, 146, 2048)
    val tile146Row1Col1 = Texture(1170, 146, 146, 146, 2048)
    val tile146Row1Col2 = Texture(1316, 146, 146, 146, 2048)
    /**
     * These 144px regions sit 1 pixel inside their 146px cell on every side: 1462 + 1 = 1463, 146
     * + 1 = 147, and 146 - 2 = 144. Col4 likewise starts at 1608 + 1 = 1609.
     */
    val tile144Row1Col3 = Texture(1463, 147, 144, 144, 2048)
    val tile144Row1Col4 = Texture(1609, 147, 144, 144, 2048)

    init {
        Texture(1755, 147, 144, 144, 2048)
    }

    // 256px tiles, named by y / 256 and x / 256
    val tile256Row2Col4 = Texture(1024, 512, 256, 256, 2048)
    /**
     * The names follow y / 256 and x / 256, for example 512 / 256 = 2 and 1280 / 256 = 5.
     */
    val tile256Row2Col5 = Texture(1280, 512, 256, 256, 2048)
    val tile256Row2Col6 = Texture(1536, 512, 256, 256, 2048)
    val tile256Row2Col7 = Texture(1792, 512, 256, 256, 2048)
    val tile256Row3Col4 = Texture(1024, 768, 256, 256, 2048)
    val tile256Row3Col5 = Texture(1280, 768, 256, 256, 2048)
    /**
     * The 128px tiles mixed in here use the 128 grid, so x = 1024 gives Col8 and y = 1024 gives
     * Row8. They lie between y 1024 and 1280, in the band the 256 grid calls row 4.
     */
    val tile128Row8Col8 = Texture(1024, 1024, 128, 128, 2048)
    val tile128Row8Col9 = Texture(1152, 1024, 128, 128, 2048)
    val tile128Row8Col10 = Texture(1280, 1024, 128, 128, 2048)
    val tile128Row9Col8 = Texture(1024, 1152, 128, 128, 2048)
    val tile256Row5Col4 = Texture(1024, 1280, 256, 256, 2048)
    val tile256Row5Col5 = Texture(1280, 1280, 256, 256, 2048)
    val tile256Row6Col5 = Texture(1280, 1536, 256, 256, 2048)
    val tile256Row6Col6 = Texture(1536, 1536, 256, 256, 2048)
    val tile256Row6Col7 = Texture(1792, 1536, 256, 256, 2048)
    /**
     * Two 256x128 strips sit in the column x 1024 to 1280, starting at y 1792 and y 1920; the
     * second ends exactly at 2048.
     */
    val wideTile1 = Texture(1024, 1792, 256, 128, 2048)
    /**
     * A negative width starts at 1024 + 256 = 1280, and a negative height at 1920 + 128 = 2048.
     * All four wideTile2 variants therefore cover the same 256x128 pixels.
     */
    val wideTile1MirroredX = Texture(1280, 1792, -256, 128, 2048)
    val wideTile2 = Texture(1024, 1920, 256, 128, 2048)
    val wideTile2MirroredY = Texture(1024, 2048, 256, -128, 2048)
    val wideTile2MirroredX = Texture(1280, 1920, -256, 128, 2048)
    val wideTile2MirroredXY = Texture(1280, 2048, -256, -128, 2048)
    /**
     * Row 7 starts at y = 1792. Its Col4 cell is filled by the two wide strips above.
     */
    val tile256Row7Col5 = Texture(1280, 1792, 256, 256, 2048)
    val tile256Row7Col6 = Texture(1536, 1792, 256, 256, 2048)
    val tile256Row7Col7 = Texture(1792, 1792, 256, 256, 2048)

    /*
     * The names the screens use, each one a region above. Nine-piece frames (corners, edges and
     * centre) map onto the 3x3 pieces of a box; icons onto the 128px, 146px, 256px and 320px tiles,
     * so that each icon has a region of its own; marks over board cells onto the lower columns.
     */
    // dialog and status-bar panels
    val panelTopLeft = box1TopLeft
    /**
     * Each alias holds a reference to a Texture built above. panel, fill and frameFill all resolve
     * to box1's nine pieces, so changing a box1 piece shows up under all three sets of names.
     */
    val panelTop = box1Top
    val panelTopRight = box1TopRight
    val panelLeft = box1Left
    val panelCenter = box1Center
    val panelRight = box1Right
    val panelBottomLeft = box1BottomLeft
    val panelBottom = box1Bottom
    val panelBottomRight = box1BottomRight
    /**
     * Names the whole 192x192 box1 region rather than one of its pieces.
     */
    val panelTexture = box1
    // info panel and level cell fills
    val fillTopLeft = box1TopLeft
    val fillTop = box1Top
    val fillTopRight = box1TopRight
    val fillLeft = box1Left
    val fillCenter = box1Center
    val fillRight = box1Right
    val fillBottomLeft = box1BottomLeft
    val fillBottom = box1Bottom
    val fillBottomRight = box1BottomRight
    val frameFillTopLeft = box1TopLeft
    val frameFillTop = box1Top
    val frameFillTopRight = box1TopRight
    val frameFillLeft = box1Left
    val frameFillCenter = box1Center
    val frameFillRight = box1Right
    val frameFillBottomLeft = box1BottomLeft
    val frameFillBottom = box1Bottom
    val frameFillBottomRight = box1BottomRight
    // frames
    val frameTopLeft = box2TopLeft
    /**
     * frame, frameEdge, altFill and border further down all point at box2's pieces. The frameEdge
     * and border sets have no center entry.
     */
    val frameTop = box2Top
    val frameTopRight = box2TopRight
    val frameLeft = box2Left
    val frameCenter = box2Center
    val frameRight = box2Right
    val frameBottomLeft = box2BottomLeft
    val frameBottom = box2Bottom
    val frameBottomRight = box2BottomRight
    val frameEdgeTopLeft = box2TopLeft
    val frameEdgeTop = box2Top
    val frameEdgeTopRight = box2TopRight
    val frameEdgeLeft = box2Left
    val frameEdgeRight = box2Right
    val frameEdgeBottomLeft = box2BottomLeft
    val frameEdgeBottom = box2Bottom
    val frameEdgeBottomRight = box2BottomRight
    val altFillTopLeft = box2TopLeft
    val altFillTop = box2Top
    val altFillTopRight = box2TopRight
    val altFillLeft = box2Left
    val altFillCenter = box2Center
    val altFillRight = box2Right
    val altFillBottomLeft = box2BottomLeft
    val altFillBottom = box2Bottom
    val altFillBottomRight = box2BottomRight
    // level banners and bars
    val barTopLeft = box3TopLeft
    /**
     * The bar set uses box3's plain pieces, not the 4px inset ones. barMiddle and barCenter both
     * resolve to box3Center.
     */
    val barTop = box3Top
    val barTopRight = box3TopRight
    val barLeft = box3Left
    val barCenter = box3Center
    val barRight = box3Right
    val barBottomLeft = box3BottomLeft
    val barBottom = box3Bottom
    val barBottomRight = box3BottomRight
    val barMiddle = box3Center
    val borderTopLeft = box2TopLeft
    val borderTop = box2Top
    val borderTopRight = box2TopRight
    val borderLeft = box2Left
    val borderRight = box2Right
    val borderBottomLeft = box2BottomLeft
    val borderBottom = box2Bottom
    val borderBottomRight = box2BottomRight
    /**
     * pressedBar and altFrame share box4's pieces, and gloss and pressedGloss below share box5's,
     * so each pair draws the same pixels.
     */
    val pressedBarTopLeft = box4TopLeft
    val pressedBarTop = box4Top
    val pressedBarTopRight = box4TopRight
    val pressedBarLeft = box4Left
    val pressedBarCenter = box4Center
    val pressedBarRight = box4Right
    val pressedBarBottomLeft = box4BottomLeft
    val pressedBarBottom = box4Bottom
    val pressedBarBottomRight = box4BottomRight
    val altFrameTopLeft = box4TopLeft
    val altFrameTop = box4Top
    val altFrameTopRight = box4TopRight
    val altFrameLeft = box4Left
    val altFrameCenter = box4Center
    val altFrameRight = box4Right
    val altFrameBottomLeft = box4BottomLeft
    val altFrameBottom = box4Bottom
    val altFrameBottomRight = box4BottomRight
    val glossTopLeft = box5TopLeft
    val glossTop = box5Top
    val glossTopRight = box5TopRight
    val glossLeft = box5Left
    val glossCenter = box5Center
    val glossRight = box5Right
    val glossBottomLeft = box5BottomLeft
    val glossBottom = box5Bottom
    val glossBottomRight = box5BottomRight
    val pressedGlossTopLeft = box5TopLeft
    val pressedGlossTop = box5Top
    val pressedGlossTopRight = box5TopRight
    val pressedGlossLeft = box5Left
    val pressedGlossCenter = box5Center
    val pressedGlossRight = box5Right
    val pressedGlossBottomLeft = box5BottomLeft
    val pressedGlossBottom = box5Bottom
    val pressedGlossBottomRight = box5BottomRight
    // three-piece buttons (left, middle, right), on and off, plain and lit
    val buttonOnL = tile146Row0Col0
    /**
     * L, M and R come from the 146px row 0, columns 0 to 2 for on and 3 to 5 for off. The lit
     * (Efx) set takes row 1, where columns 3 and 4 are the 1px-inset 144px regions.
     */
    val buttonOnM = tile146Row0Col1
    val buttonOnR = tile146Row0Col2
    val buttonOffL = tile146Row0Col3
    val buttonOffM = tile146Row0Col4
    val buttonOffR = tile146Row0Col5
    val buttonOnEfxL = tile146Row1Col0
    val buttonOnEfxM = tile146Row1Col1
    val buttonOnEfxR = tile146Row1Col2
    val buttonOffEfxL = tile144Row1Col3
    val buttonOffEfxM = tile144Row1Col4
    val buttonOffEfxR = Texture(1755, 147, 144, 144, 2048)
    // game buttons
    val buttonNormal = tile256Row2Col4
    /**
     * Four 256px tiles lie along y = 512, from x 1024 to 2048.
     */
    val buttonNormalHighlight = tile256Row2Col5
    val buttonPressed = tile256Row2Col6
    val buttonPressedHighlight = tile256Row2Col7
    val badgeBackground = tile256Row3Col4
    val badgeEmpty = tile256Row3Col5
    val badgeActive = tile256Row5Col4
    // board cells
    val cursorTexture = lowerColumn0
    /**
     * The cell marks are the six lower columns in order, from lowerColumn0 at x = 0 to
     * lowerColumn5 at x = 320.
     */
    val focusTexture = lowerColumn1
    val highlightTexture = lowerColumn2
    val errorTexture = lowerColumn3
    val lineTexture = lowerColumn4
    val cellMark = lowerColumn5
    // icons
    val adsIcon = tile128Row8Col0
    val backIcon = tile128Row8Col1
    val backMirroredIcon = tile128Row8Col2
    val clockIcon = tile128Row8Col3
    val closeButton = tile128Row8Col4
    val exitIcon = tile128Row8Col5
    val heartIcon = tile128Row8Col6
    val houseAdIcon = tile128Row8Col7
    val inactiveTex = tile128Row9Col0
    val indicatorIcon = tile128Row9Col1
    val infoIcon = tile128Row9Col2
    val knob = tile128Row9Col3
    val markerIcon = tile128Row9Col4
    val markerTex = tile128Row9Col5
    val markerTexOn = tile128Row9Col6
    val moreGamesIcon = tile128Row9Col7
    val musicIcon = tile128Row10Col0
    val normalBody = tile128Row10Col1
    val normalEdge = tile128Row10Col2
    val pressedBody = tile128Row10Col3
    val pressedEdge = tile128Row10Col4
    val region = tile128Row10Col5
    val sideIcon = tile128Row10Col6
    val sideIconMirrored = tile128Row10Col7
    val starTex = tile128Row11Col0
    val star = tile128Row11Col1
    val starIcon = tile128Row11Col4
    val statusIcon = tile128Row11Col5
    val statusIconAlt = tile128Row11Col6
    val bullet = tile128Row11Col7
    val leftButtonIcon = tile128Row12Col0
    val rightButtonIcon = tile128Row12Col1
    val volumeZero = tile128Row12Col2
    val volumeLow = tile128Row12Col3
    val volumeMid = tile128Row13Col2
    val volumeHigh = tile128Row13Col3
    /**
     * arrowLeft is the flipped copy of arrowRight's tile. The Above and Below left arrows likewise
     * flip the tiles of their right-hand twins.
     */
    val arrowLeft = tile128Row14Col0MirroredX
    val arrowRight = tile128Row14Col0
    val arrowRightAbove = tile128Row14Col1
    val arrowRightBelow = tile128Row14Col2
    val arrowLeftAbove = tile128Row14Col1MirroredX
    val arrowLeftBelow = tile128Row14Col2MirroredX
    val headerIcon = tile128Row8Col8
    val nextIcon = tile128Row8Col9
    val nextIconDisabled = tile128Row8Col10
    val nextIconDisabledRtl = tile128Row9Col8
    /**
     * From here the names mix grids. nextIconRtl through markerLevel are 256px tiles, and
     * markerOff and numLockOff are the two 320px squares.
     */
    val nextIconRtl = tile256Row5Col5
    val undoIcon = tile256Row6Col5
    val undoIconRtl = tile256Row6Col6
    val autoPencilMark = tile256Row6Col7
    val checkMistake = tile256Row7Col5
    val erase = tile256Row7Col6
    val markerLevel = tile256Row7Col7
    val markerOff = largeTile1
    val numLockOff = largeTile2
    val numLockOn = tile128Row12Col4
    val pending = tile128Row12Col5
    val pendingAlt = tile128Row12Col6
    val redo = tile128Row12Col7
    val redoRtl = tile128Row13Col4
    val techniqueHint = tile128Row13Col5
    /**
     * Resolve to the same objects as undoIcon and undoIconRtl above.
     */
    val undo = tile256Row6Col5
    val undoRtl = tile256Row6Col6
}
