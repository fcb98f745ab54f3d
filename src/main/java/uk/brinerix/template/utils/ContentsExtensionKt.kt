/*
 * True when the seasonIds are equal; a null argument matches only a null seasonId.
 */
package uk.brinerix.template.utils

import uk.brinerix.template.models.dto.Contents

fun Contents.isSameSeason(contents:Contents?) = this.seasonId == contents?.seasonId
