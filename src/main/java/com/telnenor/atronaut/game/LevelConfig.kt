/*
 * Holds the fixed tuning values for one level: map scale, asteroid numbers and speeds, pickup
 * counts, oxygen drain and layout seed.
 */
package com.telnenor.atronaut.game

data class LevelConfig(
  val level: Int,
  val mapScale: Float,
  val asteroidCount: Int,
  val asteroidSpeedMin: Float,
  val asteroidSpeedMax: Float,
  val oxygenPickupCount: Int,
  val rocketBoostCount: Int,
  val toolPickupCount: Int,
  val rescueCount: Int,
  val oxygenDrainPerSecond: Float,
  val isBossLevel: Boolean = false,
  val layoutSeed: Long
)
