/*
 * Lists the screens the app can show, one constant each.
 */
package net.bravenia.wordthicket

enum class Screen { Home, Game, Results, Progress, Woodland, Daily, Settings, Help, Explore }
