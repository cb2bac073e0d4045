package com.miterix.zombiecamera

/**
 * The zombie masks and the picker's choice, shared by ZombieFragment and the capture.
 */
class AppManager private constructor() {

    val zombieFaces = listOf(R.drawable.zombie_01, R.drawable.zombie_02, R.drawable.zombie_03)

    /**
     * Starts empty, with random on, so a capture uses every face until the user picks some.
     */
    val selectedZombies = LinkedHashSet<Int>()
    var isRandomSelected = true

    companion object {
        val instance = AppManager()
    }
}
