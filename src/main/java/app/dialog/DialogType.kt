/*
 * Kinds of dialog or screen a dialog can be tagged with; Null means unset.
 */
package app.dialog

enum class DialogType {
    Null,
    SettingDialog,
    ClearedDialog,
    QuitDialog,
    LevelScreen,
}
