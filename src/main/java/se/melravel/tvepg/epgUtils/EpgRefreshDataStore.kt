package se.melravel.tvepg.epgUtils

/**
 * What EpgTabletRefreshUtils remembers of the grid: the programme selected last, and the one
 * selected when the guide was paused; -1 until saved.
 */
class EpgRefreshDataStore {
    var previousChEventIndex: Int = -1
    var selectedChEventIndex: Int = -1
}
