/*
 * Marks which side fired a laser. AlienShip tags its shots ALIEN.
 */
package com.telnenor.atronaut.game.entities

enum class LaserOwner { ALIEN, PLAYER }
