package uk.brinerix.template.models.custom

/**
 * The app's converters keep assets in the player's container: one class under both names.
 */
typealias AssetContainer = uk.brinerix.multiplayerview.data.models.AssetContainer
