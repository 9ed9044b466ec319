/*
 * Global switches that tests can set; when enabled, UsageReporter records nothing.
 */
package net.bravenia.wordthicket

object TestConfiguration {
    var enabled = false
    var side = 3
}
