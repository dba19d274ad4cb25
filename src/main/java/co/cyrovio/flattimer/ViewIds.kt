/*
 * Each id gets two names: the first block reads it from R.id, and the second block aliases those
 * constants, so both name sets hold the same compile-time value.
 */
package co.cyrovio.flattimer

/**
 * The view ids of R.layout.activity_theme_colorpicker, under the names that ThemeColorpicker and
 * ProgressColorpicker each use for them.
 */
object ViewIds {
    const val text_titlebar = R.id.text_titlebar
    const val image_back = R.id.image_back
    const val text_color_preview = R.id.text_color_preview
    const val edit_hex_color = R.id.edit_hex_color
    const val SeekBarColorR = R.id.SeekBarColorR
    const val SeekBarColorG = R.id.SeekBarColorG
    const val SeekBarColorB = R.id.SeekBarColorB
    /**
     * Its R.id name is cancelButton, which the alias cancelButton below also ends up with.
     */
    const val button_cancel = R.id.cancelButton
    const val button_apply = R.id.button_apply

    const val titlebarText = text_titlebar
    const val backButton = image_back
    const val colorPreview = text_color_preview
    const val hexInput = edit_hex_color
    const val seekBarColorR = SeekBarColorR
    const val seekBarColorG = SeekBarColorG
    const val seekBarColorB = SeekBarColorB
    const val cancelButton = button_cancel
    const val saveButton = button_apply
}
