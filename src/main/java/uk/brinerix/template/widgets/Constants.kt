package uk.brinerix.template.widgets

object Constants {
    /**
     * Width in pixels that a pager page's banner image is laid out and asked for at; its height
     * follows from the widget's image ratio.
     */
    const val BANNER_MAX_WIDTH_PX = 1920
}
