/*
 * Turns throwables into API errors and picks the text to show for an error.
 */
package uk.brinerix.template.extensions

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BasePresenter

fun Throwable.toError(): Error = ApiUtils.getErrorFromThrowable(this)

/**
 * A null error, or one with an empty description, falls back to the localized error_occurred_key
 * text.
 */
fun Error?.getDescriptionOrDefault(): String? = if (this?.description.isNullOrEmpty()) BasePresenter.getInstance().loadString(App.getInstance().getString(R.string.error_occurred_key)) else this?.description
