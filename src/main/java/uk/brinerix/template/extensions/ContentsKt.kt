/*
 * Builds an episode's display title from a localized format string by replacing its season and
 * episode placeholders.
 */
package uk.brinerix.template.extensions

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents

fun Contents.getEpisodeTitleFormatted(): String {
	val item = App.getInstance().context.loadStringOrEmpty(R.string.details_episode_title_format)

	// Missing season or episode names become empty text.
	val map = mapOf(
		"{{SEASON_TITLE}}" to (seasonOriginalName?.toString() ?: ""),
		"{{SEASON_NUMBER}}" to seasonNumber.toString(),
		"{{EPISODE_NUMBER}}" to episodeNumber.toString(),
		"{{EPISODE_TITLE}}" to (originalName?.toString() ?: "")
	)
	return item.replaceKeys(map)
}
