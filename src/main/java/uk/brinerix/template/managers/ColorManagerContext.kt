/*
 * Supplies the application as a function object that returns App.instance on each call.
 */
package uk.brinerix.template.managers

import uk.brinerix.template.App

internal object ColorManagerContext : () -> App {
    override fun invoke(): App = App.instance
}
