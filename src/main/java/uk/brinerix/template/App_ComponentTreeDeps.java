/*
 * Declares an empty package-private class with no members or behaviour.
 */
package uk.brinerix.template;

class App_ComponentTreeDeps {
}
