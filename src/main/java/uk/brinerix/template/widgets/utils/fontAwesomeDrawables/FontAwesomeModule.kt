package uk.brinerix.template.widgets.utils.fontAwesomeDrawables

/**
 * The Font Awesome icon font of android-iconify (its "fa-" icons and bundled font), under the name
 * the app registers it by: Iconify.with(FontAwesomeModule()).
 */
typealias FontAwesomeModule = com.joanzapata.iconify.fonts.FontAwesomeModule
