/*
 * Scales board spacing from a 60-unit reference size. The starting gaps and margins are read from
 * SettingsHolder.settings when the object is created, and setSize recomputes them at the new
 * scale, never going below 5.
 */
package app.settings

class BoardSizes {
    @JvmField
    var size = 60

    var innerWidth = if(SettingsHolder.settings.rowGap<5) 5 else SettingsHolder.settings.rowGap

    var innerHeight = if(SettingsHolder.settings.columnGap<5) 5 else SettingsHolder.settings.columnGap

    var outerSize = if(SettingsHolder.settings.panelWidth<5) 5 else SettingsHolder.settings.panelWidth

    /**
     * Example: 30 at size 120 gives 60; at size 6 it gives 3, which is raised to 5.
     */
    fun scaleValue(valueAtSizeSixty: Int) : Int{
        val newSize = (valueAtSizeSixty*size/60f).toInt()
        return if(newSize<5) 5 else newSize
    }

    fun getScale():Float= (size/60f)

    fun set(size: Int) = setSize(size)

    /**
     * Example: a rowGap of 12 at size 30 scales by 0.5 to 6. This uses the settings current at
     * call time.
     */
    fun setSize(size: Int){
        this.size=size
        var newSize = (SettingsHolder.settings.rowGap*getScale()).toInt()
        innerWidth = if(newSize<5) 5 else newSize

        newSize = (SettingsHolder.settings.columnGap*getScale()).toInt()
        innerHeight = if(newSize<5) 5 else newSize

        newSize = (SettingsHolder.settings.panelWidth*getScale()).toInt()
        outerSize = if(newSize<5) 5 else newSize
    }
}
