/*
 * Groups the relative paths of the game's fonts, PNG images, OGG sounds and JSON level files into
 * nested objects of compile-time string constants, so code can load an asset by a named constant
 * instead of repeating its literal path.
 */
package com.telnenor.atronaut.game

/**
 * Single index of every asset path used by the game.
 */
object AssetPaths {

    // Fonts
    object Fonts {
        const val DISPLAY = "fonts/display_bold.ttf"
    }

    // Images (PNG)
    object Images {
        /**
         * Environment, player and UI sprites share the images/ root and are split by subfolder.
         */
        const val SPACESHIP          = "images/environment/spaceship.png"
        const val ASTRONAUT          = "images/player/astronaut.png"
        const val ASTRONAUT_THRUST   = "images/player/astronaut_thrust.png"
        const val STARFIELD          = "images/environment/starfield_bg.png"
        const val ASTEROID           = "images/environment/asteroid_01.png"
        const val OXYGEN_TANK        = "images/environment/oxygen_tank.png"
        const val JOYSTICK_BASE      = "images/ui/joystick_base.png"
        const val JOYSTICK_KNOB      = "images/ui/joystick_knob.png"
    }

    // Audio (OGG Vorbis)
    object Sounds {
        /**
         * Music tracks sit under sounds/music and short effects under sounds/sfx.
         */
        const val MUSIC_TITLE        = "sounds/music/title_theme.ogg"
        const val MUSIC_GAMEPLAY     = "sounds/music/gameplay_ambient.ogg"
        const val THRUSTER           = "sounds/sfx/thruster_loop.ogg"
        const val PICKUP             = "sounds/sfx/oxygen_pickup.ogg"
        const val OXYGEN_LOW         = "sounds/sfx/oxygen_low_warning.ogg"
        const val DOCK               = "sounds/sfx/dock_success.ogg"
        const val HIT                = "sounds/sfx/asteroid_hit.ogg"
    }

    // Level definition files
    object Levels {
        /**
         * The tutorial and the first sector are the only level files listed in this object.
         */
        const val TUTORIAL          = "levels/tutorial.json"
        const val SECTOR_01          = "levels/sector_01.json"
    }
}
