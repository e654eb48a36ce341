/*
 * The kinds of tool a pickup can grant. RescueAstronaut checks for LASER_CUTTER.
 */
package com.telnenor.atronaut.game.entities

enum class ToolType {
    LASER_CUTTER,
    WRENCH,
}
