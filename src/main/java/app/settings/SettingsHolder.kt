/*
 * Holds the active Settings2, which is DefaultSettings until it is replaced.
 */
package app.settings

object SettingsHolder{

    var settings: Settings2 = DefaultSettings()


}
