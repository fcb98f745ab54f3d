package uk.brinerix.template.widgets.widgets.interfaces

/**
 * Told when a social network icon of the side menu is clicked, with the network's name.
 */
fun interface OnSocialClickListener {
    fun onSocialClicked(socialNetworkName: String?)
}
