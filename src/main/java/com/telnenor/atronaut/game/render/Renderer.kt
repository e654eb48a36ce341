/*
 * Renders the game's entities, on-screen controls and heads-up display onto an Android Canvas
 * using only circles, paths, ovals and rounded rectangles. Most paints are built once as fields
 * and reused every frame. Several draw methods briefly change a shared paint's alpha, colour, size
 * or alignment and then set it back, so later draws are unaffected. onResize should run before
 * drawHud, because the HUD and overlay layout is computed from the stored view width and height,
 * and both start at zero. Each entity method reads only position, radius and the entity's own
 * animation helpers, so the caller's draw order decides which shapes end up on top.
 */
package com.telnenor.atronaut.game.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.telnenor.atronaut.game.GameWorld
import com.telnenor.atronaut.game.entities.AlienShip
import com.telnenor.atronaut.game.entities.Asteroid
import com.telnenor.atronaut.game.entities.Astronaut
import com.telnenor.atronaut.game.entities.Laser
import com.telnenor.atronaut.game.entities.LaserOwner
import com.telnenor.atronaut.game.entities.OxygenPickup
import com.telnenor.atronaut.game.entities.Particle
import com.telnenor.atronaut.game.entities.RescueAstronaut
import com.telnenor.atronaut.game.entities.RocketBoost
import com.telnenor.atronaut.game.entities.Spaceship
import com.telnenor.atronaut.game.entities.ToolPickup
import com.telnenor.atronaut.game.entities.ToolType
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Draws all game entities using simple vector shapes — no external image assets required.
 */
class Renderer {

    // Paints
    private val suitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#ECEFF1"); style = Paint.Style.FILL }
    private val visorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4DE1FF"); style = Paint.Style.FILL }
    private val rescueIndicator = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#69F0AE"); style = Paint.Style.FILL }
    private val shipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B0BEC5"); style = Paint.Style.FILL }
    private val shipDarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#455A64"); style = Paint.Style.FILL }
    private val rockPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#8D6E63"); style = Paint.Style.FILL }
    private val rockStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#5D4037")
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val oxygenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#69F0AE"); style = Paint.Style.FILL }
    private val boostPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#40C4FF"); style = Paint.Style.FILL }
    private val boostGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#5540C4FF"); style = Paint.Style.FILL }
    private val toolPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFD740"); style = Paint.Style.FILL }
    private val toolAccent = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#37474F"); style = Paint.Style.FILL }
    private val alienPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#CE93D8"); style = Paint.Style.FILL }
    private val alienAccent = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#7B1FA2"); style = Paint.Style.FILL }
    private val alienEye = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF5252"); style = Paint.Style.FILL }
    private val playerLaserPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4DE1FF"); style = Paint.Style.FILL }
    private val alienLaserPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF5252"); style = Paint.Style.FILL }
    private val particlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val thrusterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFAB40"); style = Paint.Style.FILL }
    private val boostTrailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#40C4FF"); style = Paint.Style.FILL }
    private val hudPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 42f
        textAlign = Paint.Align.LEFT
    }
    /**
     * View size in pixels as last given to onResize; every HUD and overlay position is a fraction
     * of these values, so with zero size all of that layout collapses onto the origin.
     */
    private var viewW = 0
    private var viewH = 0
    private var joyCx = 0f
    private var joyCy = 0f
    private var joyR = 100f
    private var actX = 0f
    private var actY = 0f
    private var actR = 56f
    private val hudDim = Paint().apply { color = Color.parseColor("#990A0A12"); style = Paint.Style.FILL }
    private val joystickBasePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#AAFFFFFF")
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val joystickFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#33FFFFFF")
        style = Paint.Style.FILL
    }
    private val joystickKnobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CC4DE1FF")
        style = Paint.Style.FILL
    }
    private val actionBtnPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#B31565C0")
        style = Paint.Style.FILL
    }
    private val actionBtnStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFFFFF")
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val actionTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 28f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    private val overlayText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 56f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    private val overlaySub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#80DEEA")
        textSize = 32f
        textAlign = Paint.Align.CENTER
    }

    private val buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1565C0"); style = Paint.Style.FILL }
    private val buttonStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#40C4FF")
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    /**
     * Scales text paints with screen height and clamps each one so that very small or very large
     * screens stay readable. For example, h = 1000 gives HUD 28, overlay 50, subtitle 28 and
     * action 22; h = 2000 gives 56→48, 100→72, 56→40 and 44→32.
     */
    fun onResize(w: Int, h: Int) {
        viewW = w
        viewH = h
        hudPaint.textSize = (h * 0.028f).coerceIn(28f, 48f)
        overlayText.textSize = (h * 0.05f).coerceIn(40f, 72f)
        overlaySub.textSize = (h * 0.028f).coerceIn(24f, 40f)
        actionTextPaint.textSize = (h * 0.022f).coerceIn(20f, 32f)
    }

    fun setControlLayout(jx: Float, jy: Float, jr: Float, ax: Float, ay: Float, ar: Float) {
        joyCx = jx; joyCy = jy; joyR = jr
        actX = ax; actY = ay; actR = ar
    }

    /**
     * Boost trail, suit, visor and the optional thruster flame are drawn in that order, so the
     * trail sits under the body. The trail and the flame both point away from facingDeg, the
     * direction opposite the astronaut's heading.
     */
    fun drawAstronaut(canvas: Canvas, a: Astronaut, boosting: Boolean = false) {
        if (boosting) {
            val rearAngle = Math.toRadians(a.facingDeg + 180.0)
            // Three trail puffs move farther back while getting fainter and smaller: i=0 sits at
            // distance r with alpha 160 and radius 0.45r, i=1 at 1.35r with alpha 115 and radius
            // 0.37r, and i=2 at 1.7r with alpha 70 and radius 0.29r.
            for (i in 0 until 3) {
                val dist = a.radius * (1f + i * 0.35f)
                val tx = a.x + cos(rearAngle).toFloat() * dist
                val ty = a.y + sin(rearAngle).toFloat() * dist
                boostTrailPaint.alpha = (160 - i * 45)
                canvas.drawCircle(tx, ty, a.radius * (0.45f - i * 0.08f), boostTrailPaint)
            }
            // The trail paint is shared, so its alpha is put back to opaque; otherwise the next
            // boosted frame would start from alpha 70.
            boostTrailPaint.alpha = 255
        }
        canvas.drawCircle(a.x, a.y, a.radius, suitPaint)
        canvas.drawCircle(a.x, a.y - a.radius * 0.1f, a.radius * 0.45f, visorPaint)
        // Speed is the length of the velocity vector. The check is strict, so vx=9, vy=12 gives
        // exactly 15 and draws no flame. The flame is skipped while boosting because the trail
        // already marks the rear.
        val speed = hypot(a.vx, a.vy)
        if (speed > 15f && !boosting) {
            val rearAngle = Math.toRadians(a.facingDeg + 180.0)
            canvas.drawCircle(
                a.x + cos(rearAngle).toFloat() * a.radius * 0.9f,
                a.y + sin(rearAngle).toFloat() * a.radius * 0.9f,
                a.radius * 0.25f,
                thrusterPaint
            )
        }
    }

    /**
     * The body is drawn at a vertical bob offset around r.y, and the halo, suit, visor, oxygen bar
     * and marker all use the same shifted centre cy so they move together.
     */
    fun drawRescueAstronaut(canvas: Canvas, r: RescueAstronaut) {
        val bob = r.bobOffset()
        val cy = r.y + bob
        // The shared indicator paint's alpha depends on whether the astronaut is rescued, and it
        // keeps that alpha across calls.
        rescueIndicator.alpha = if (r.rescued) 200 else 140
        canvas.drawCircle(r.x, cy, r.radius * 1.35f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#3369F0AE")
            style = Paint.Style.FILL
        })
        canvas.drawCircle(r.x, cy, r.radius, suitPaint)
        canvas.drawCircle(r.x, cy - r.radius * 0.1f, r.radius * 0.4f, visorPaint)
        // An astronaut not yet rescued shows an oxygen bar 2.2 radii wide, 5 px tall and 14 px
        // above the head; its fill width is the bar width times oxygenFraction. A rescued one
        // shows a small dot at its upper right instead.
        if (!r.rescued) {
            val barW = r.radius * 2.2f
            val barLeft = r.x - barW / 2f
            val barTop = cy - r.radius - 14f
            canvas.drawRoundRect(
                RectF(barLeft, barTop, barLeft + barW, barTop + 5f),
                3f, 3f,
                Paint().apply { color = Color.parseColor("#263238") }
            )
            canvas.drawRoundRect(
                RectF(barLeft, barTop, barLeft + barW * r.oxygenFraction(), barTop + 5f),
                3f, 3f,
                Paint().apply { color = Color.parseColor("#69F0AE") }
            )
        } else {
            canvas.drawCircle(r.x + r.radius * 0.55f, cy - r.radius * 0.55f, 5f, rescueIndicator)
        }
    }

    /**
     * The hull is a triangle with its apex one radius above centre and its base 0.7 radius below,
     * 1.7 radii wide. While piloting, the bob is zero so the drawn hull sits exactly at ship.y,
     * and a half-transparent thruster circle is added under the base.
     */
    fun drawSpaceship(canvas: Canvas, ship: Spaceship, piloting: Boolean = false) {
        val bob = if (piloting) 0f else ship.bobOffset()
        val cy = ship.y + bob
        val path = Path().apply {
            moveTo(ship.x, cy - ship.radius)
            lineTo(ship.x + ship.radius * 0.85f, cy + ship.radius * 0.7f)
            lineTo(ship.x - ship.radius * 0.85f, cy + ship.radius * 0.7f)
            close()
        }
        canvas.drawPath(path, shipPaint)
        canvas.drawCircle(ship.x, cy - ship.radius * 0.15f, ship.radius * 0.28f, visorPaint)
        canvas.drawRect(
            ship.x - ship.radius * 0.35f,
            cy + ship.radius * 0.45f,
            ship.x + ship.radius * 0.35f,
            cy + ship.radius * 0.85f,
            shipDarkPaint
        )
        if (piloting) {
            thrusterPaint.alpha = 200
            canvas.drawCircle(ship.x, cy + ship.radius * 0.95f, ship.radius * 0.22f, thrusterPaint)
            // The thruster paint is shared with drawAstronaut's flame, so its alpha must be put
            // back to opaque here.
            thrusterPaint.alpha = 255
        }
    }

    /**
     * Canvas rotation is wrapped in save/restore so it does not leak into later draws. The outline
     * and main disc look the same at any angle; only the offset inner circle shows the spin,
     * turning about the rock's centre.
     */
    fun drawAsteroid(canvas: Canvas, rock: Asteroid) {
        canvas.save()
        canvas.rotate(rock.getRotationDeg(), rock.x, rock.y)
        canvas.drawCircle(rock.x, rock.y, rock.radius, rockPaint)
        canvas.drawCircle(rock.x - rock.radius * 0.25f, rock.y - rock.radius * 0.2f, rock.radius * 0.55f, rockPaint)
        canvas.drawCircle(rock.x, rock.y, rock.radius, rockStroke)
        canvas.restore()
    }

    /**
     * The drawn radius is the pickup radius times its pulse scale, and the inner dot and its
     * offset follow that scaled radius, so the whole icon pulses together.
     */
    fun drawPickup(canvas: Canvas, p: OxygenPickup) {
        val scale = p.pulseScale()
        val r = p.radius * scale
        canvas.drawCircle(p.x, p.y, r, oxygenPaint)
        canvas.drawCircle(p.x, p.y - r * 0.15f, r * 0.35f, suitPaint)
    }

    /**
     * A glow ring 1.4 times the pulsing radius is drawn first, then the disc, then a small upward
     * triangle on top, all scaled by the same pulse.
     */
    fun drawRocketBoost(canvas: Canvas, boost: RocketBoost) {
        val scale = boost.pulseScale()
        val r = boost.radius * scale
        canvas.drawCircle(boost.x, boost.y, r * 1.4f, boostGlow)
        canvas.drawCircle(boost.x, boost.y, r, boostPaint)
        val path = Path().apply {
            moveTo(boost.x, boost.y - r * 0.5f)
            lineTo(boost.x + r * 0.35f, boost.y + r * 0.45f)
            lineTo(boost.x - r * 0.35f, boost.y + r * 0.45f)
            close()
        }
        canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFFFFF"); style = Paint.Style.FILL })
    }

    /**
     * The yellow disc and its accent shape are drawn inside one rotation about the pickup's
     * centre. The when covers both tool types, and each type gets its own accent: a thin vertical
     * bar, or a horizontal bar with a circle at its right end.
     */
    fun drawToolPickup(canvas: Canvas, tool: ToolPickup) {
        canvas.save()
        canvas.rotate(tool.rotationDeg(), tool.x, tool.y)
        canvas.drawCircle(tool.x, tool.y, tool.radius, toolPaint)
        when (tool.toolType) {
            ToolType.LASER_CUTTER -> {
                canvas.drawRect(
                    tool.x - tool.radius * 0.15f, tool.y - tool.radius * 0.7f,
                    tool.x + tool.radius * 0.15f, tool.y + tool.radius * 0.7f,
                    toolAccent
                )
            }
            ToolType.WRENCH -> {
                canvas.drawRect(
                    tool.x - tool.radius * 0.55f, tool.y - tool.radius * 0.18f,
                    tool.x + tool.radius * 0.55f, tool.y + tool.radius * 0.18f,
                    toolAccent
                )
                canvas.drawCircle(tool.x + tool.radius * 0.4f, tool.y, tool.radius * 0.28f, toolAccent)
            }
        }
        canvas.restore()
    }

    /**
     * The saucer is a flat oval two radii wide with a dome oval above it and two eyes on the dome.
     * A health bar 1.8 radii wide floats 0.9 radius above centre, and its fill width is that width
     * times healthFraction.
     */
    fun drawAlienShip(canvas: Canvas, alien: AlienShip) {
        canvas.drawOval(
            RectF(alien.x - alien.radius, alien.y - alien.radius * 0.4f, alien.x + alien.radius, alien.y + alien.radius * 0.4f),
            alienPaint
        )
        canvas.drawOval(
            RectF(alien.x - alien.radius * 0.55f, alien.y - alien.radius * 0.65f, alien.x + alien.radius * 0.55f, alien.y),
            alienAccent
        )
        canvas.drawCircle(alien.x - alien.radius * 0.2f, alien.y - alien.radius * 0.25f, alien.radius * 0.12f, alienEye)
        canvas.drawCircle(alien.x + alien.radius * 0.2f, alien.y - alien.radius * 0.25f, alien.radius * 0.12f, alienEye)
        val bw = alien.radius * 1.8f
        val bx = alien.x - bw / 2f
        val by = alien.y - alien.radius * 0.9f
        canvas.drawRoundRect(RectF(bx, by, bx + bw, by + 8f), 4f, 4f, Paint().apply { color = Color.parseColor("#263238") })
        canvas.drawRoundRect(
            RectF(bx, by, bx + bw * alien.healthFraction(), by + 8f),
            4f, 4f,
            Paint().apply { color = Color.parseColor("#CE93D8") }
        )
    }

    /**
     * The bolt colour comes from its owner: player bolts use one paint, and every other owner uses
     * the alien paint. The bolt is a capsule 4.4 radii long and 1.1 radii thick, rotated to
     * facingDeg about its centre. Its corner radius equals laser.radius, which rounds the ends.
     */
    fun drawLaser(canvas: Canvas, laser: Laser) {
        val paint = if (laser.owner == LaserOwner.PLAYER) playerLaserPaint else alienLaserPaint
        canvas.save()
        canvas.rotate(laser.facingDeg, laser.x, laser.y)
        canvas.drawRoundRect(
            RectF(
                laser.x - laser.radius * 2.2f,
                laser.y - laser.radius * 0.55f,
                laser.x + laser.radius * 2.2f,
                laser.y + laser.radius * 0.55f
            ),
            laser.radius, laser.radius,
            paint
        )
        canvas.restore()
    }

    /**
     * The colour must be set before the alpha, because setting a Paint's colour also replaces its
     * alpha. The shared paint is then put back to opaque for the next particle.
     */
    fun drawParticle(canvas: Canvas, p: Particle) {
        particlePaint.color = p.color
        particlePaint.alpha = p.alpha()
        canvas.drawCircle(p.px, p.py, p.currentSize(), particlePaint)
        particlePaint.alpha = 255
    }

    fun drawJoystick(
        canvas: Canvas,
        active: Boolean,
        knobBaseX: Float,
        knobBaseY: Float,
        knobX: Float,
        knobY: Float,
        defaultCx: Float,
        defaultCy: Float,
        radius: Float
    ) {
        // A zero base coordinate means the touch origin was not recorded; fall back to the resting centre.
        val bx = if (active && knobBaseX != 0f) knobBaseX else defaultCx
        val by = if (active && knobBaseY != 0f) knobBaseY else defaultCy
        // An inactive stick draws its knob at the resting centre, whatever knob coordinates are
        // passed in.
        val kx = if (active) knobX else defaultCx
        val ky = if (active) knobY else defaultCy

        // The resting base ring is always drawn, even while the stick is active, so the home
        // position stays visible.
        canvas.drawCircle(defaultCx, defaultCy, radius, joystickFillPaint)
        canvas.drawCircle(defaultCx, defaultCy, radius, joystickBasePaint)

        // A second, slightly smaller base is drawn only if the touch origin is more than 2 px from
        // the resting centre on either axis; this keeps a near-identical ring from being drawn
        // over the first. The knob is drawn last in both branches so it stays on top.
        if (active && (abs(bx - defaultCx) > 2f || abs(by - defaultCy) > 2f)) {
            canvas.drawCircle(bx, by, radius * 0.95f, joystickFillPaint)
            canvas.drawCircle(bx, by, radius * 0.95f, joystickBasePaint)
            canvas.drawCircle(kx, ky, radius * 0.4f, joystickKnobPaint)
        } else {
            canvas.drawCircle(kx, ky, radius * 0.4f, joystickKnobPaint)
        }
    }

    fun drawActionButton(
        canvas: Canvas,
        x: Float,
        y: Float,
        radius: Float,
        visible: Boolean,
        pressed: Boolean,
        label: String
    ) {
        // A hidden button draws nothing at all. The fill colour depends on the pressed flag.
        if (!visible) return
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (pressed) Color.parseColor("#FFE65100") else Color.parseColor("#B31565C0")
            style = Paint.Style.FILL
        }
        canvas.drawCircle(x, y, radius, fill)
        canvas.drawCircle(x, y, radius, actionBtnStroke)
        // drawText takes a baseline y, so moving down 0.35 of the text size roughly centres the
        // label vertically in the circle.
        canvas.drawText(label, x, y + actionTextPaint.textSize * 0.35f, actionTextPaint)
    }

    /** Draws HUD text/gauges and the overlay for the current game state. */
    fun drawHud(
        canvas: Canvas,
        oxygen: Float,
        score: Int,
        level: Int,
        rescued: Int,
        totalRescues: Int,
        toolCharges: Int?,
        toolType: ToolType?,
        boostActive: Boolean,
        alienHealth: Float?,
        state: GameWorld.State,
        levelScore: Int,
        scoreBreakdown: String,
        hasNextLevel: Boolean,
        piloting: Boolean
    ) {
        // A translucent strip over the top 10% of the screen sits behind the oxygen bar and the
        // counters.
        canvas.drawRect(0f, 0f, viewW.toFloat(), viewH * 0.10f, hudDim)

        val barLeft = viewW * 0.04f
        val barTop = viewH * 0.02f
        val barW = viewW * 0.32f
        val barH = viewH * 0.022f
        val barBgPaint = Paint().apply { color = Color.parseColor("#263238") }
        canvas.drawRoundRect(
            RectF(barLeft, barTop, barLeft + barW, barTop + barH),
            8f, 8f,
            barBgPaint
        )
        // The bar fill is clamped to 0..1 of a 100-unit scale. The colour bands are strict: 60 is
        // green, 50 is orange, and 25 or below is red.
        val o2Frac = (oxygen / 100f).coerceIn(0f, 1f)
        val o2Paint = Paint().apply {
            color = when {
                oxygen > 50 -> Color.parseColor("#69F0AE")
                oxygen > 25 -> Color.parseColor("#FFAB40")
                else -> Color.parseColor("#FF5252")
            }
        }
        canvas.drawRoundRect(
            RectF(barLeft, barTop, barLeft + barW * o2Frac, barTop + barH),
            8f, 8f,
            o2Paint
        )
        hudPaint.textAlign = Paint.Align.LEFT
        // The HUD text size is recomputed from the view height on every call, which replaces the
        // size onResize set for this paint.
        hudPaint.textSize = (viewH * 0.022f).coerceIn(22f, 36f)
        canvas.drawText("O₂ ${oxygen.toInt()}%", barLeft, barTop + barH + hudPaint.textSize * 1.05f, hudPaint)

        // hudPaint is shared and its alignment persists, so each text block sets alignment before
        // drawing. Level, the rescue count and the pause mark are centred, while the score is
        // right-aligned so it grows leftward from 88% of the width.
        hudPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("$level", viewW * 0.45f, barTop + barH, hudPaint)
        // The rescue counter is hidden on levels that have no astronauts to rescue.
        if (totalRescues > 0) {
            canvas.drawText("$rescued/$totalRescues", viewW * 0.62f, barTop + barH, hudPaint)
        }
        hudPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText("$score", viewW * 0.88f, barTop + barH, hudPaint)
        hudPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("II", viewW * 0.95f, barTop + barH, hudPaint)

        // The tool line appears only when both the charge count and the tool type are present. Any
        // type other than LASER_CUTTER is labelled Wrench.
        if (toolCharges != null && toolType != null) {
            hudPaint.textAlign = Paint.Align.LEFT
            val label = if (toolType == ToolType.LASER_CUTTER) "Laser" else "Wrench"
            canvas.drawText("$label$toolCharges", barLeft, barTop + barH + hudPaint.textSize * 2.2f, hudPaint)
        }

        // The boost and piloting banners share the same position at 13% height, so if both flags
        // are set the piloting text is drawn over the boost text. Each banner puts the shared
        // paint back to white.
        if (boostActive) {
            hudPaint.textAlign = Paint.Align.CENTER
            hudPaint.color = Color.parseColor("#40C4FF")
            canvas.drawText("BOOST!", viewW * 0.5f, viewH * 0.13f, hudPaint)
            hudPaint.color = Color.WHITE
        }

        if (piloting) {
            hudPaint.textAlign = Paint.Align.CENTER
            hudPaint.color = Color.parseColor("#FFD740")
            canvas.drawText("PILOTING — FIRE or flee to edge", viewW * 0.5f, viewH * 0.13f, hudPaint)
            hudPaint.color = Color.WHITE
        }

        // The alien bar spans the middle half of the screen. Its fill is that width times
        // alienHealth, which is not clamped here, and the label sits 4 px above the bar.
        if (alienHealth != null) {
            val bw = viewW * 0.5f
            val bx = viewW * 0.25f
            val by = viewH * 0.115f
            canvas.drawRoundRect(RectF(bx, by, bx + bw, by + viewH * 0.015f), 6f, 6f, barBgPaint)
            canvas.drawRoundRect(
                RectF(bx, by, bx + bw * alienHealth, by + viewH * 0.015f),
                6f, 6f,
                Paint().apply { color = Color.parseColor("#CE93D8") }
            )
            hudPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("ALIEN", viewW * 0.5f, by - 4f, hudPaint)
        }

        // In every state except PLAYING, drawColor tints the whole canvas, including the HUD just
        // drawn, before the overlay text and button are drawn on top.
        when (state) {
            GameWorld.State.PAUSED -> {
                canvas.drawColor(Color.parseColor("#990A0A12"))
                canvas.drawText("Paused", viewW / 2f, viewH / 2f, overlayText)
                canvas.drawText("Tap to resume", viewW / 2f, viewH / 2f + overlaySub.textSize * 1.5f, overlaySub)
            }
            GameWorld.State.LEVEL_COMPLETE -> {
                canvas.drawColor(Color.parseColor("#B30A2A1A"))
                canvas.drawText("Level Complete!", viewW / 2f, viewH * 0.28f, overlayText)
                canvas.drawText("Score +$levelScore", viewW / 2f, viewH * 0.38f, overlaySub)
                // The breakdown is drawn as one centred line per newline, starting at 44% of the
                // height and stepping 1.3 times the subtitle size. With h = 1000 and size 28, the
                // lines fall at 440, 476.4, 512.8 and so on.
                if (scoreBreakdown.isNotBlank()) {
                    scoreBreakdown.split('\n').forEachIndexed { i, line ->
                        canvas.drawText(line, viewW / 2f, viewH * 0.44f + i * overlaySub.textSize * 1.3f, overlaySub)
                    }
                }
                // The button label depends on hasNextLevel. Layout puts the button at 62% height
                // and the menu hint at 78%.
                drawOverlayButton(canvas, viewW / 2f, viewH * 0.62f, if (hasNextLevel) "Next Level" else "Finish")
                canvas.drawText("Tap above for menu", viewW / 2f, viewH * 0.78f, overlaySub)
            }
            GameWorld.State.WON -> {
                canvas.drawColor(Color.parseColor("#B31A1040"))
                canvas.drawText("You saved them all!", viewW / 2f, viewH * 0.32f, overlayText)
                canvas.drawText("Final score $score", viewW / 2f, viewH * 0.42f, overlaySub)
                if (scoreBreakdown.isNotBlank()) {
                    // Same line layout as the level-complete breakdown, but starting at 48% of the
                    // height so it clears the final-score line.
                    scoreBreakdown.split('\n').forEachIndexed { i, line ->
                        canvas.drawText(line, viewW / 2f, viewH * 0.48f + i * overlaySub.textSize * 1.3f, overlaySub)
                    }
                }
                drawOverlayButton(canvas, viewW / 2f, viewH * 0.65f, "Play Again")
                canvas.drawText("Tap above for menu", viewW / 2f, viewH * 0.78f, overlaySub)
            }
            GameWorld.State.LOST -> {
                canvas.drawColor(Color.parseColor("#B32A0A0A"))
                canvas.drawText("Lost in space…", viewW / 2f, viewH * 0.38f, overlayText)
                drawOverlayButton(canvas, viewW / 2f, viewH * 0.55f, "Try Again")
                canvas.drawText("Tap above for menu", viewW / 2f, viewH * 0.72f, overlaySub)
            }
            GameWorld.State.PLAYING -> {}
        }
    }

    /**
     * The button is 45% of the view width and 7% of its height, centred on cx, cy. Its label
     * borrows the subtitle paint, made white and bold, then puts back the cyan, non-bold style,
     * because the menu hint drawn right after uses the same paint.
     */
    private fun drawOverlayButton(canvas: Canvas, cx: Float, cy: Float, label: String) {
        val w = viewW * 0.45f
        val h = viewH * 0.07f
        val rect = RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        canvas.drawRoundRect(rect, 16f, 16f, buttonPaint)
        canvas.drawRoundRect(rect, 16f, 16f, buttonStroke)
        val textY = cy + overlaySub.textSize * 0.35f
        overlaySub.color = Color.WHITE
        overlaySub.isFakeBoldText = true
        canvas.drawText(label, cx, textY, overlaySub)
        overlaySub.color = Color.parseColor("#80DEEA")
        overlaySub.isFakeBoldText = false
    }
}
