package com.telnenor.atronaut.game.entities

class PlayerTool(val toolType: ToolType, var charges: Int) {

    /** Returns true if a charge was consumed. */
    fun use(): Boolean {
        // Charges never go below zero; an empty tool returns false and is left unchanged.
        if (charges <= 0) return false
        charges--
        return true
    }

    fun hasCharges() = charges > 0
}
