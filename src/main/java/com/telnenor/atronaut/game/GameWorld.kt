/*
 * Runs one level of the game: it builds a seeded layout, moves every entity on each update,
 * resolves contacts, decides the outcome, and draws the world with the on-screen controls. A level
 * exists only after a view size greater than zero is known, because loadLevel sizes the world from
 * the view and creates the player and ship that update and render read. Each update runs in this
 * order: movement for the current pilot mode, entity updates, rescue following, boss fire,
 * collisions, camera, then the win/lose check. The state field gates everything, since update does
 * nothing unless PLAYING, and finalizeWin and finalizeLoss leave PLAYING only once per level. In
 * EVA the astronaut moves and uses up oxygen; after docking on a boss level, PILOTING moves the
 * ship instead.
 */
package com.telnenor.atronaut.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.telnenor.atronaut.game.entities.AlienShip
import com.telnenor.atronaut.game.entities.Asteroid
import com.telnenor.atronaut.game.entities.Astronaut
import com.telnenor.atronaut.game.entities.Laser
import com.telnenor.atronaut.game.entities.LaserOwner
import com.telnenor.atronaut.game.entities.OxygenPickup
import com.telnenor.atronaut.game.entities.Particle
import com.telnenor.atronaut.game.entities.PlayerTool
import com.telnenor.atronaut.game.entities.RescueAstronaut
import com.telnenor.atronaut.game.entities.RocketBoost
import com.telnenor.atronaut.game.entities.Spaceship
import com.telnenor.atronaut.game.entities.ToolPickup
import com.telnenor.atronaut.game.entities.ToolType
import com.telnenor.atronaut.game.render.Renderer
import com.telnenor.atronaut.game.systems.CollisionSystem
import com.telnenor.atronaut.game.systems.InputHandler
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

class GameWorld {

    val inputHandler = InputHandler()
    private val collisionSystem = CollisionSystem()
    private val renderer = Renderer()
    val scoreManager = ScoreManager()

    /**
     * isEasy turns on automatic asteroid cutting and the ship direction indicator, and
     * oxygenDurationMultiplier divides the oxygen drain rate.
     */
    var difficulty: Difficulty = Difficulty.NORMAL

    var currentLevel: Int = 1
        private set
    /**
     * Holds level 1's config only until the first loadLevel replaces it with the config for the
     * level actually loaded.
     */
    private var levelConfig: LevelConfig = LevelManager.configFor(1)
    /**
     * Assigned only inside loadLevel, so reading it before the first level load throws; update's
     * view-size guard and the indicator's isInitialized check depend on that order.
     */
    lateinit var player: Astronaut
        private set

    lateinit var ship: Spaceship
        private set
    /**
     * Non-null only on boss levels; loadLevel sets it back to null before deciding whether to
     * create a new boss.
     */
    var alienShip: AlienShip? = null
        private set

    var state: State = State.PLAYING
        private set

    var pilotMode: PilotMode = PilotMode.EVA
        private set

    /**
     * Kept within 0..100, because every change is clamped with coerceAtLeast(0f) or
     * coerceAtMost(100f).
     */
    var oxygen = 100f
        private set
    var playerTool: PlayerTool? = null
        private set
    /**
     * Both counts are taken at load time and stay fixed for the level; rescues are marked lost
     * rather than removed, so rescuesSpawned still matches the list size.
     */
    private var rescuesSpawned = 0
    private var oxygenPickupsSpawned = 0

    var viewWidth = 0f
        private set
    var viewHeight = 0f
        private set
    var worldWidth = 0f
        private set
    var worldHeight = 0f
        private set
    var cameraX = 0f
        private set
    var cameraY = 0f
        private set

    /**
     * Counts down in update and may go slightly below zero; checks only compare against zero. An
     * asteroid hit sets it to 0.6 s and docking sets it to 1 s.
     */
    private var invulnTimer = 0f
    private var shipFireCooldown = 0f
    /**
     * With this interval, holding the fire button gives at most one shot per 0.35 s, which is
     * about 2.9 shots per second.
     */
    private val shipFireInterval = 0.35f

    /**
     * Measured from the player's centre to the asteroid's edge: a target counts when distance <=
     * 90 + asteroid radius.
     */
    private val toolRange = 90f
    /**
     * Makes scoreManager.finalizeLevel run at most once for each loaded level.
     */
    private var scoreFinalized = false

    /**
     * Easy-mode auto cutting uses a 150 range, which is wider than the manual 90, and waits 0.25 s
     * between kills.
     */
    private var autoAsteroidCooldown = 0f
    private val autoAsteroidRange = 150f
    private val autoAsteroidInterval = 0.25f

    /**
     * The control layout is computed by resize in screen pixels and passed both to the renderer
     * and, through these getters, to callers.
     */
    var joystickCenterX = 0f
        private set
    var joystickCenterY = 0f
        private set
    var joystickRadius = 100f
        private set
    var actionButtonX = 0f
        private set
    var actionButtonY = 0f
        private set
    var actionButtonRadius = 56f
        private set

    /**
     * Makes resize load the level only the first time a size greater than zero arrives; later
     * resizes keep the existing world.
     */
    private var initialized = false

    private val asteroids = mutableListOf<Asteroid>()
    private val oxygenPickups = mutableListOf<OxygenPickup>()
    private val rocketBoosts = mutableListOf<RocketBoost>()
    private val toolPickups = mutableListOf<ToolPickup>()
    private val rescues = mutableListOf<RescueAstronaut>()
    private val lasers = mutableListOf<Laser>()
    private val particles = mutableListOf<Particle>()

    private val starPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
    /**
     * World-space star positions, rebuilt from the level seed on every load.
     */
    private val stars = mutableListOf<Pair<Float, Float>>()

    /**
     * Recomputes the control layout from the view height. Example with a height of 1080:
     * joystickRadius = 97.2 (inside 70..120) × 1.05 = 102.06, centred at (130.06, 941.94);
     * actionButtonRadius = 70.2 (inside 48..72).
     */
    @Synchronized
    fun resize(w: Int, h: Int) {
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        val buttonScale = 1.05f
        joystickRadius = (viewHeight * 0.09f).coerceIn(70f, 120f) * buttonScale
        joystickCenterX = joystickRadius + 28f
        joystickCenterY = viewHeight - joystickRadius - 36f
        actionButtonRadius = (viewHeight * 0.065f).coerceIn(48f, 72f)
        actionButtonX = viewWidth - actionButtonRadius - 28f
        actionButtonY = viewHeight - actionButtonRadius - 36f

        // Only the first usable size builds the world, so worldWidth and worldHeight keep the size
        // they had at load time even if the view later changes.
        if (!initialized && w > 0 && h > 0) {
            loadLevel(currentLevel)
            initialized = true
        }
        renderer.onResize(w, h)
        renderer.setControlLayout(
            joystickCenterX, joystickCenterY, joystickRadius,
            actionButtonX, actionButtonY, actionButtonRadius
        )
    }

    /**
     * Clamps into 1..MAX_LEVEL, so a request for level 0 loads level 1. If the view is not
     * measured yet, it only records the level and resize loads it later.
     */
    fun startLevel(level: Int) {
        currentLevel = level.coerceIn(1, LevelManager.MAX_LEVEL)
        if (viewWidth > 0f && viewHeight > 0f) {
            loadLevel(currentLevel)
            initialized = true
        }
    }

    /**
     * Does nothing at the last level, so callers can check hasNextLevel first to tell whether
     * anything changed.
     */
    fun nextLevel() {
        if (currentLevel < LevelManager.MAX_LEVEL) {
            startLevel(currentLevel + 1)
        }
    }

    fun hasNextLevel(): Boolean = currentLevel < LevelManager.MAX_LEVEL

    /** Reloads the current level from scratch. */
    fun resetLevel() {
        loadLevel(currentLevel)
    }

    @Synchronized
    private fun loadLevel(level: Int) {
        levelConfig = LevelManager.configFor(level)
        currentLevel = levelConfig.level
        state = State.PLAYING
        pilotMode = PilotMode.EVA
        oxygen = 100f
        playerTool = null
        invulnTimer = 0f
        shipFireCooldown = 0f
        scoreFinalized = false
        autoAsteroidCooldown = 0f
        scoreManager.resetLevel()

        alienShip = null
        lasers.clear()
        particles.clear()

        // The world is the view scaled by mapScale, so the same level on a different screen gets
        // different absolute coordinates from the same seed.
        worldWidth = viewWidth * levelConfig.mapScale
        worldHeight = viewHeight * levelConfig.mapScale

        val rng = Random(levelConfig.layoutSeed)
        // Picks the start layout: level 1 gives variant 1 (bottom centre to top centre), level 2
        // gives variant 2 (left to right), and level 3 falls to the else branch (bottom-left to
        // top-right).
        val variant = level % 3

        val playerX: Float
        val playerY: Float
        val shipX: Float
        val shipY: Float
        when (variant) {
            1 -> {
                playerX = worldWidth * 0.5f
                playerY = worldHeight * 0.82f
                shipX = worldWidth * 0.5f
                shipY = worldHeight * 0.12f
            }
            2 -> {
                playerX = worldWidth * 0.15f
                playerY = worldHeight * 0.5f
                shipX = worldWidth * 0.88f
                shipY = worldHeight * 0.5f
            }
            else -> {
                playerX = worldWidth * 0.2f
                playerY = worldHeight * 0.8f
                shipX = worldWidth * 0.85f
                shipY = worldHeight * 0.18f
            }
        }

        player = Astronaut(playerX, playerY)
        ship = Spaceship(shipX, shipY)

        asteroids.clear()
        // Each asteroid gets its own retry loop.
        repeat(levelConfig.asteroidCount) {
            var ax: Float
            var ay: Float
            var attempts = 0
            // Redraws at most 40 times to keep asteroids at least 160 from the player and 140 from
            // the ship. If all 40 tries fail, the last point is used even though it is close.
            do {
                ax = rng.nextFloat() * worldWidth
                ay = rng.nextFloat() * worldHeight
                attempts++
            } while (attempts < 40 && (dist(ax, ay, playerX, playerY) < 160f || dist(ax, ay, shipX, shipY) < 140f))
            // Speed is uniform between asteroidSpeedMin and asteroidSpeedMax, and direction is
            // uniform over a full turn.
            val speed = levelConfig.asteroidSpeedMin + rng.nextFloat() * (levelConfig.asteroidSpeedMax - levelConfig.asteroidSpeedMin)
            val dir = rng.nextFloat() * PI.toFloat() * 2f
            // The radius falls between 22 and 62.
            asteroids.add(
                Asteroid(
                    x = ax,
                    y = ay,
                    radius = 22f + rng.nextFloat() * 40f,
                    initialVx = cos(dir) * speed,
                    initialVy = sin(dir) * speed
                )
            )
        }

        oxygenPickups.clear()
        oxygenPickupsSpawned = levelConfig.oxygenPickupCount
        // Positions fall between 7.5% and 92.5% of each world dimension; for a width of 2000 that
        // is 150..1850.
        repeat(oxygenPickupsSpawned) {
            oxygenPickups.add(
                OxygenPickup(
                    worldWidth * 0.075f + rng.nextFloat() * worldWidth * 0.85f,
                    worldHeight * 0.075f + rng.nextFloat() * worldHeight * 0.85f
                )
            )
        }

        rocketBoosts.clear()
        repeat(levelConfig.rocketBoostCount) {
            rocketBoosts.add(
                RocketBoost(
                    worldWidth * 0.075f + rng.nextFloat() * worldWidth * 0.85f,
                    worldHeight * 0.075f + rng.nextFloat() * worldHeight * 0.85f
                )
            )
        }

        toolPickups.clear()
        repeat(levelConfig.toolPickupCount) {
            // Each tool is a 50/50 choice between the two types and starts with 5 charges.
            val type = if (rng.nextBoolean()) ToolType.LASER_CUTTER else ToolType.WRENCH
            toolPickups.add(
                ToolPickup(
                    worldWidth * 0.075f + rng.nextFloat() * worldWidth * 0.85f,
                    worldHeight * 0.075f + rng.nextFloat() * worldHeight * 0.85f,
                    toolType = type, charges = 5
                )
            )
        }

        rescues.clear()
        rescuesSpawned = levelConfig.rescueCount
        // Rescue positions fall between 15% and 85% of the width and between 20% and 75% of the
        // height, with radius 55..90. followSlot starts as the spawn index, and update renumbers
        // it among rescued followers.
        repeat(rescuesSpawned) { i ->
            val ra = RescueAstronaut(
                worldWidth * 0.15f + rng.nextFloat() * worldWidth * 0.7f,
                worldHeight * 0.2f + rng.nextFloat() * worldHeight * 0.55f,
                radius = 55f + rng.nextFloat() * 35f
            )
            ra.followSlot = i
            rescues.add(ra)
        }

        // The boss spawns at 35% of the height but patrols around 32%.
        if (levelConfig.isBossLevel) {
            val boss = AlienShip(worldWidth * 0.5f, worldHeight * 0.35f, maxHealth = 120f)
            boss.setPatrolCenter(worldWidth * 0.5f, worldHeight * 0.32f)
            alienShip = boss
        }

        stars.clear()
        // The star count scales with mapScale and is clamped to 60..200: mapScale 1.5 gives 120,
        // and mapScale 0.5 gives 40, which is raised to 60.
        repeat((80 * levelConfig.mapScale).toInt().coerceIn(60, 200)) {
            stars.add(rng.nextFloat() * worldWidth to rng.nextFloat() * worldHeight)
        }

        // Frames the camera now so the first render is centred before any update runs.
        updateCamera()
    }

    private fun dist(ax: Float, ay: Float, bx: Float, by: Float): Float =
        hypot(bx - ax, by - ay)

    /**
     * Centres the camera on the ship while piloting and on the astronaut otherwise, then clamps it
     * to the world. Example: with a world of 2000, a view of 1000 and a target at x 1800, the raw
     * 1300 is clamped to 1000. If the world is smaller than the view, the upper bound drops to 0.
     */
    private fun updateCamera() {
        val (tx, ty) = if (pilotMode == PilotMode.PILOTING) ship.x to ship.y else player.x to player.y
        cameraX = (tx - viewWidth * 0.5f).coerceIn(0f, (worldWidth - viewWidth).coerceAtLeast(0f))
        cameraY = (ty - viewHeight * 0.5f).coerceIn(0f, (worldHeight - viewHeight).coerceAtLeast(0f))
    }

    // Runs on the loop's thread; resize and loadLevel, from the UI thread, share its lock.
    @Synchronized
    fun update(dt: Float) {
        // Paused and finished levels freeze completely, including timers and particles.
        if (state != State.PLAYING) return
        if (viewWidth <= 0f || viewHeight <= 0f) return

        // Timers count down before movement so this frame's fire and hit checks see the reduced
        // values.
        if (invulnTimer > 0f) invulnTimer -= dt
        if (shipFireCooldown > 0f) shipFireCooldown -= dt

        when (pilotMode) {
            PilotMode.EVA -> updateEva(dt)
            PilotMode.PILOTING -> updatePiloting(dt)
        }

        // The ship's own update runs in both modes, after updatePiloting has applied input.
        ship.update(dt)
        asteroids.forEach {
            it.update(dt)
            it.wrapInWorld(worldWidth, worldHeight)
        }
        oxygenPickups.forEach { it.update(dt) }
        rocketBoosts.forEach { it.update(dt) }
        toolPickups.forEach { it.update(dt) }
        lasers.forEach { it.update(dt) }
        // Lasers that resolveCollisions switches off later in this frame stay in the list until
        // the next update's sweep.
        lasers.removeAll { !it.active }
        particles.forEach { it.update(dt) }
        particles.removeAll { !it.active }

        // Slots are renumbered every frame over rescued, non-lost astronauts, so followers stay
        // packed. With three rescued and the middle one lost, the other two take slots 0 and 1.
        var followIndex = 0
        rescues.forEach { ra ->
            if (!ra.lost) {
                if (ra.rescued) {
                    ra.followSlot = followIndex++
                    val anchorX = if (pilotMode == PilotMode.PILOTING) ship.x else player.x
                    val anchorY = if (pilotMode == PilotMode.PILOTING) ship.y else player.y
                    ra.followPlayer(anchorX, anchorY, dt)
                } else {
                    ra.update(dt)
                    // Only unrescued astronauts are kept inside the world, inset by their radius;
                    // followers move relative to the anchor instead.
                    ra.x = ra.x.coerceIn(ra.radius, worldWidth - ra.radius)
                    ra.y = ra.y.coerceIn(ra.radius, worldHeight - ra.radius)
                }
            }
        }

        // The boss aims at whichever body is active and also receives the followers' positions;
        // any laser it returns is added to this frame's lasers.
        alienShip?.let { boss ->
            if (!boss.isDestroyed) {
                val rescuedPositions = rescues
                    .filter { it.rescued && !it.lost }
                    .map { it.x to it.y }
                val targetX = if (pilotMode == PilotMode.PILOTING) ship.x else player.x
                val targetY = if (pilotMode == PilotMode.PILOTING) ship.y else player.y
                boss.updateAndMaybeFire(dt, targetX, targetY, rescuedPositions)?.let { lasers.add(it) }
            }
        }

        // Collisions run after all movement; the camera runs after collisions so knockback is
        // framed; the outcome check comes last so it sees final oxygen and positions.
        resolveCollisions()
        updateCamera()
        checkWinLose()
    }

    /**
     * Steps the astronaut from the joystick direction, then keeps it inside the world before any
     * contact checks.
     */
    private fun updateEva(dt: Float) {
        val (dx, dy) = inputHandler.movementDirection()
        player.applyThrust(dx, dy, dt)
        player.update(dt)
        player.clampToWorld(worldWidth, worldHeight)

        if (player.isBoosting) {
            spawnBoostParticles(player.x, player.y, player.facingDeg)
        }

        if (inputHandler.consumeActionPress()) {
            tryUseTool()
        }

        // The auto-cut cooldown ticks only in EVA, so it is frozen while piloting.
        if (autoAsteroidCooldown > 0f) autoAsteroidCooldown -= dt
        if (difficulty.isEasy) tryAutoDestroyAsteroids()

        // Drain per second = level drain / difficulty multiplier. Example: a drain of 2 with a
        // multiplier of 1.5 gives 1.33 per second, so a full tank lasts 75 s without pickups or
        // hits.
        val drain = levelConfig.oxygenDrainPerSecond / difficulty.oxygenDurationMultiplier
        oxygen = (oxygen - drain * dt).coerceAtLeast(0f)
    }

    /**
     * Accelerates the ship at 280 per second per unit of input, multiplies velocity by 0.97 on
     * each call, and caps speed at 320. Example: velocity (300, 300) has speed 424.3, so both
     * parts scale by 0.754 to about 226.3.
     */
    private fun updatePiloting(dt: Float) {
        val (dx, dy) = inputHandler.movementDirection()
        val accel = 280f
        ship.vx += dx * accel * dt
        ship.vy += dy * accel * dt
        ship.vx *= 0.97f
        ship.vy *= 0.97f
        val maxSpeed = 320f
        val speed = hypot(ship.vx, ship.vy)
        if (speed > maxSpeed) {
            val scale = maxSpeed / speed
            ship.vx = ship.vx * scale
            ship.vy = ship.vy * scale
        }
        // The ship's centre is clamped by its radius so the hull stays inside the world.
        ship.x = (ship.x + ship.vx * dt).coerceIn(ship.radius, worldWidth - ship.radius)
        ship.y = (ship.y + ship.vy * dt).coerceIn(ship.radius, worldHeight - ship.radius)

        // The astronaut is pinned to the ship with zero velocity, so it is in place with no
        // leftover drift if EVA resumes.
        player.x = ship.x
        player.y = ship.y
        player.vx = 0f
        player.vy = 0f

        // Holding the button fires repeatedly, limited by the cooldown; a tap is consumed here so
        // it cannot fire later.
        if (inputHandler.actionHeld || inputHandler.consumeActionPress()) {
            tryFireShipLaser()
        }

        // Exhaust appears only when the input magnitude passes 0.15. The angle comes from the
        // ship's velocity, and spawnBoostParticles flips it so particles trail behind the motion.
        if (hypot(dx.toDouble(), dy.toDouble()) > 0.15) {
            val jetDeg = Math.toDegrees(atan2(ship.vy.toDouble(), ship.vx.toDouble())).toFloat()
            spawnBoostParticles(ship.x, ship.y, jetDeg)
        }

        // Runs the edge-escape check on every piloting update.
        checkBossEscape()
    }

    /**
     * Uses one charge on the nearest asteroid within toolRange. A press with no asteroid in range
     * uses no charge, because tool.use is only called when there is a target. The tool is dropped
     * once it has no charges left.
     */
    private fun tryUseTool() {
        val tool = playerTool ?: return
        if (!tool.hasCharges()) return

        var used = false
        var nearest: Asteroid? = null
        asteroids.forEach { asteroid ->
            val d = dist(player.x, player.y, asteroid.x, asteroid.y)
            if (d <= toolRange + asteroid.radius) {
                // Recomputes the current best's distance instead of storing it; the strict < keeps
                // the earlier asteroid when two are equally close.
                if (nearest == null || d < dist(player.x, player.y, nearest!!.x, nearest!!.y)) {
                    nearest = asteroid
                }
            }
        }

        nearest?.let { target ->
            if (tool.use()) {
                destroyAsteroid(target, Color.parseColor("#FFAB40"), 14)
                used = true
            }
        }

        if (!tool.hasCharges()) playerTool = null
        if (used) spawnExplosion(player.x, player.y, Color.parseColor("#FFE082"), 6)
    }

    /**
     * Easy-mode helper that needs a laser cutter with charges left; it picks the nearest asteroid
     * within 150 + radius and then waits 0.25 s.
     */
    private fun tryAutoDestroyAsteroids() {
        if (autoAsteroidCooldown > 0f) return
        val tool = playerTool ?: return
        if (tool.toolType != ToolType.LASER_CUTTER || !tool.hasCharges()) return

        var nearest: Asteroid? = null
        asteroids.forEach { asteroid ->
            val d = dist(player.x, player.y, asteroid.x, asteroid.y)
            if (d <= autoAsteroidRange + asteroid.radius) {
                if (nearest == null || d < dist(player.x, player.y, nearest!!.x, nearest!!.y)) {
                    nearest = asteroid
                }
            }
        }

        nearest?.let { target ->
            if (!tool.use()) return
            // The midpoint between the player and the target is where the spark effect is placed.
            val mx = (player.x + target.x) * 0.5f
            val my = (player.y + target.y) * 0.5f
            destroyAsteroid(target, Color.parseColor("#4DE1FF"), 18)
            spawnExplosion(player.x, player.y, Color.parseColor("#FFE082"), 8)
            spawnLaserSpark(mx, my, Color.parseColor("#80DEEA"))
            autoAsteroidCooldown = autoAsteroidInterval
            if (!tool.hasCharges()) playerTool = null
        }
    }

    /**
     * The explosion is placed at the target before it is removed, and each removal adds one
     * asteroid kill to the score.
     */
    private fun destroyAsteroid(target: Asteroid, color: Int, particleCount: Int) {
        spawnExplosion(target.x, target.y, color, particleCount)
        asteroids.remove(target)
        scoreManager.onAsteroidDestroyed()
    }

    /**
     * Always fires once the cooldown has run out. It aims at a live boss; otherwise it follows the
     * ship's velocity when speed is above 5; otherwise it fires toward negative y, which is up on
     * the canvas.
     */
    private fun tryFireShipLaser() {
        if (shipFireCooldown > 0f) return
        shipFireCooldown = shipFireInterval

        var dirX = 0f
        var dirY = -1f
        // The run block runs only when there is no boss or the boss is destroyed, because the let
        // lambda ends in an assignment and returns Unit, which is not null.
        alienShip?.takeIf { !it.isDestroyed }?.let { boss ->
            dirX = boss.x - ship.x
            dirY = boss.y - ship.y
        } ?: run {
            if (hypot(ship.vx.toDouble(), ship.vy.toDouble()) > 5.0) {
                dirX = ship.vx
                dirY = ship.vy
            }
        }

        lasers.add(
            Laser(
                ship.x, ship.y, dirX, dirY,
                LaserOwner.PLAYER, speed = 420f, damage = 7f, radius = 3f
            )
        )
        spawnLaserSpark(ship.x, ship.y, Color.parseColor("#FF5252"))
    }

    /**
     * Gives each pickup to the player first, or else to the first rescued follower touching it;
     * either way the player's oxygen rises. Removal is collected and done after the loop so the
     * list is not changed while it is being iterated.
     */
    private fun resolveOxygenPickups() {
        val toRemove = mutableListOf<OxygenPickup>()
        oxygenPickups.forEach { p ->
            if (collisionSystem.circlesOverlap(player.x, player.y, player.radius, p.x, p.y, p.radius)) {
                // Capped at 100, so 90 plus a pickup of 30 gives 100 and the extra is lost.
                oxygen = (oxygen + p.oxygenAmount).coerceAtMost(100f)
                scoreManager.onOxygenPickup()
                spawnExplosion(p.x, p.y, Color.parseColor("#69F0AE"), 8)
                toRemove.add(p)
                return@forEach
            }
            rescues.find {
                it.rescued && !it.lost &&
                    collisionSystem.circlesOverlap(it.x, it.y, it.radius, p.x, p.y, p.radius)
            }?.let { ra ->
                ra.collectOxygen(p.oxygenAmount)
                oxygen = (oxygen + p.oxygenAmount).coerceAtMost(100f)
                scoreManager.onOxygenPickup()
                spawnExplosion(p.x, p.y, Color.parseColor("#69F0AE"), 8)
                toRemove.add(p)
            }
        }
        oxygenPickups.removeAll(toRemove)
    }

    /**
     * A new pickup replaces the held tool outright with the pickup's own charge count; charges do
     * not add up.
     */
    private fun resolveToolPickups() {
        val toRemove = mutableListOf<ToolPickup>()
        toolPickups.forEach { p ->
            if (collisionSystem.circlesOverlap(player.x, player.y, player.radius, p.x, p.y, p.radius)) {
                // Any remaining charges from the previous tool are lost.
                playerTool = PlayerTool(p.toolType, p.charges)
                spawnExplosion(p.x, p.y, Color.parseColor("#FFD740"), 8)
                toRemove.add(p)
                return@forEach
            }
            rescues.find {
                it.rescued && !it.lost &&
                    collisionSystem.circlesOverlap(it.x, it.y, it.radius, p.x, p.y, p.radius)
            }?.let { ra ->
                ra.collectTool(p.toolType, p.charges)
                playerTool = PlayerTool(p.toolType, p.charges)
                spawnExplosion(p.x, p.y, Color.parseColor("#FFD740"), 8)
                toRemove.add(p)
            }
        }
        toolPickups.removeAll(toRemove)
    }

    /**
     * Handles contacts in this order: asteroid hits, pickups and rescues (EVA only), then every
     * active laser.
     */
    private fun resolveCollisions() {
        if (pilotMode == PilotMode.EVA && invulnTimer <= 0f) {
            // Only the first overlapping asteroid hurts the player in a frame; the invulnerability
            // window then blocks repeat hits for 0.6 s.
            asteroids.filter {
                collisionSystem.circlesOverlap(player.x, player.y, player.radius, it.x, it.y, it.radius)
            }.firstOrNull()?.let { hit ->
                oxygen = (oxygen - 15f).coerceAtLeast(0f)
                player.knockBackFrom(hit.x, hit.y, 220f)
                invulnTimer = 0.6f
                spawnExplosion(player.x, player.y, Color.parseColor("#FF8A65"), 8)
            }
        }

        if (pilotMode == PilotMode.EVA) {
            resolveOxygenPickups()
            resolveToolPickups()

            // filter makes a separate list, so removing boosts from rocketBoosts inside forEach is
            // allowed.
            rocketBoosts.filter {
                collisionSystem.circlesOverlap(player.x, player.y, player.radius, it.x, it.y, it.radius)
            }.forEach {
                player.applyBoost()
                rocketBoosts.remove(it)
                spawnExplosion(it.x, it.y, Color.parseColor("#40C4FF"), 10)
            }

            // The pickup circle is 1.3 times the rescue radius, so a radius of 60 can be reached
            // from 78 plus the player's radius.
            rescues.forEach { ra ->
                if (!ra.lost && !ra.rescued && collisionSystem.circlesOverlap(
                        player.x, player.y, player.radius,
                        ra.x, ra.y, ra.radius * 1.3f
                    )
                ) {
                    ra.rescue()
                    scoreManager.onRescue()
                    spawnExplosion(ra.x, ra.y, Color.parseColor("#69F0AE"), 12)
                }
            }
        }

        // Iterates over a snapshot of the active lasers. Alien lasers hit the astronaut for full
        // damage in EVA and the ship for half damage while piloting, and only then do they check
        // rescues.
        lasers.filter { it.active }.forEach { laser ->
            when (laser.owner) {
                LaserOwner.ALIEN -> {
                    if (pilotMode == PilotMode.EVA &&
                        collisionSystem.circlesOverlap(laser.x, laser.y, laser.radius, player.x, player.y, player.radius)
                    ) {
                        oxygen = (oxygen - laser.damage).coerceAtLeast(0f)
                        laser.active = false
                        spawnExplosion(laser.x, laser.y, Color.parseColor("#69F0AE"), 6)
                        return@forEach
                    } else if (pilotMode == PilotMode.PILOTING &&
                        collisionSystem.circlesOverlap(laser.x, laser.y, laser.radius, ship.x, ship.y, ship.radius)
                    ) {
                        oxygen = (oxygen - laser.damage * 0.5f).coerceAtLeast(0f)
                        laser.active = false
                        spawnExplosion(laser.x, laser.y, Color.parseColor("#69F0AE"), 6)
                        return@forEach
                    }
                    // Only the first astronaut hit absorbs the shot
                    for (ra in rescues) {
                        if (!ra.lost && collisionSystem.circlesOverlap(laser.x, laser.y, laser.radius, ra.x, ra.y, ra.radius)) {
                            ra.applyDamage(laser.damage)
                            laser.active = false
                            spawnExplosion(laser.x, laser.y, Color.parseColor("#69F0AE"), 5)
                            break
                        }
                    }
                }
                // A player laser can damage the boss and also check asteroids in the same frame;
                // the boss bonus is given on the hit that destroys it.
                LaserOwner.PLAYER -> {
                    alienShip?.let { boss ->
                        if (!boss.isDestroyed &&
                            collisionSystem.circlesOverlap(laser.x, laser.y, laser.radius, boss.x, boss.y, boss.radius)
                        ) {
                            boss.takeDamage(laser.damage)
                            laser.active = false
                            spawnExplosion(laser.x, laser.y, Color.parseColor("#FF5252"), 8)
                            if (boss.isDestroyed) {
                                spawnExplosion(boss.x, boss.y, Color.parseColor("#CE93D8"), 28)
                                scoreManager.onBossDestroyed()
                            }
                        }
                    }
                    // Removes only the first asteroid the laser overlaps.
                    asteroids.find {
                        collisionSystem.circlesOverlap(laser.x, laser.y, laser.radius, it.x, it.y, it.radius)
                    }?.let { asteroid ->
                        spawnExplosion(asteroid.x, asteroid.y, Color.parseColor("#FFAB40"), 10)
                        asteroids.remove(asteroid)
                        scoreManager.onAsteroidDestroyed()
                        laser.active = false
                    }
                }
            }
        }
    }

    /**
     * Loses when oxygen is empty in EVA, or when every spawned rescue is lost; a level with no
     * rescues cannot be lost the second way. Oxygen at zero while piloting does not end the level
     * here.
     */
    private fun checkWinLose() {
        if (oxygen <= 0f && pilotMode == PilotMode.EVA) {
            finalizeLoss()
            return
        }
        if (rescuesSpawned > 0 && rescues.all { it.lost }) {
            finalizeLoss()
            return
        }

        // Docking is checked only in EVA, so it fires once per boss level before the mode
        // switches.
        if (pilotMode == PilotMode.EVA && collisionSystem.intersects(player.bounds, ship.getDockBounds())) {
            onDocked()
        }

        // The state check stops a repeat win after the level has already ended through docking or
        // escape.
        alienShip?.let { boss ->
            if (boss.isDestroyed && state == State.PLAYING) {
                finalizeWin(bossDestroyed = true)
            }
        }
    }

    /**
     * On boss levels docking starts the piloting phase: followers are moved onto the ship and
     * there is 1 s of invulnerability. Other levels end in a win right away.
     */
    private fun onDocked() {
        if (levelConfig.isBossLevel) {
            pilotMode = PilotMode.PILOTING
            rescues.forEach { ra ->
                if (ra.rescued && !ra.lost) {
                    ra.x = ship.x
                    ra.y = ship.y
                }
            }
            invulnTimer = 1f
        } else {
            finalizeWin(bossDestroyed = false, escaped = false)
        }
    }

    /**
     * Escape means the ship is within 100 of any world edge; with a width of 2000 that is x < 100
     * or x > 1900.
     */
    private fun tryEscapeWin() {
        if (!levelConfig.isBossLevel || pilotMode != PilotMode.PILOTING) return
        if (state != State.PLAYING) return
        val margin = 100f
        val escaped = ship.x < margin || ship.x > worldWidth - margin ||
            ship.y < margin || ship.y > worldHeight - margin
        if (escaped) {
            finalizeWin(bossDestroyed = false, escaped = true)
        }
    }

    /**
     * Reports docked = true on every win path. The state becomes WON at MAX_LEVEL and
     * LEVEL_COMPLETE on any earlier level.
     */
    private fun finalizeWin(bossDestroyed: Boolean, escaped: Boolean = false) {
        if (state != State.PLAYING) return
        if (!scoreFinalized) {
            scoreManager.finalizeLevel(
                oxygenPickupsAvailable = oxygenPickupsSpawned,
                maxRescues = rescuesSpawned,
                remainingOxygen = oxygen,
                docked = true,
                bossDestroyed = bossDestroyed,
                escapedBoss = escaped
            )
            scoreFinalized = true
        }
        state = if (currentLevel >= LevelManager.MAX_LEVEL) State.WON else State.LEVEL_COMPLETE
    }

    /**
     * Ignored once the level has already ended, so a win cannot become a loss.
     */
    private fun finalizeLoss() {
        if (state != State.PLAYING) return
        state = State.LOST
    }

    /**
     * Guards tryEscapeWin with the same conditions before calling it.
     */
    private fun checkBossEscape() {
        if (levelConfig.isBossLevel && pilotMode == PilotMode.PILOTING && state == State.PLAYING) {
            tryEscapeWin()
        }
    }

    /**
     * Emits one particle 14 units behind the given heading, moving backward at 40..100. The same
     * ±20 spread is added to both axes, and it lives 0.35..0.6 s.
     */
    private fun spawnBoostParticles(x: Float, y: Float, facingDeg: Float) {
        val angle = Math.toRadians(facingDeg.toDouble() + 180.0)
        val exhaustX = x + cos(angle).toFloat() * 14f
        val exhaustY = y + sin(angle).toFloat() * 14f
        val speed = 40f + Random.nextFloat() * 60f
        val spread = (Random.nextFloat() - 0.5f) * 40f
        particles.add(
            Particle(
                exhaustX,
                exhaustY,
                cos(angle).toFloat() * speed + spread,
                sin(angle).toFloat() * speed + spread,
                life = 0.35f + Random.nextFloat() * 0.25f,
                maxLife = 0.6f,
                color = Color.parseColor("#40C4FF"),
                size = 5f + Random.nextFloat() * 6f
            )
        )
    }

    /**
     * Sends count particles outward at uniform angles with speed 40..200 and life 0.3..0.8 s. It
     * uses the shared Random, so effects do not disturb the seeded layout.
     */
    private fun spawnExplosion(x: Float, y: Float, color: Int, count: Int) {
        repeat(count) {
            val angle = Random.nextFloat() * PI.toFloat() * 2f
            val speed = 40f + Random.nextFloat() * 160f
            particles.add(
                Particle(
                    x,
                    y,
                    cos(angle) * speed,
                    sin(angle) * speed,
                    life = 0.3f + Random.nextFloat() * 0.5f,
                    maxLife = 0.8f,
                    color = color,
                    size = 4f + Random.nextFloat() * 8f
                )
            )
        }
    }

    private fun spawnLaserSpark(x: Float, y: Float, color: Int) {
        spawnExplosion(x, y, color, 4)
    }

    /**
     * Draws the world inside a camera translation, then the controls and HUD after restore so they
     * stay fixed in screen space.
     */
    fun render(canvas: Canvas) {
        canvas.drawColor(Color.parseColor("#0A0A12"))
        canvas.save()
        canvas.translate(-cameraX, -cameraY)

        stars.forEach { (sx, sy) ->
            starPaint.alpha = 120 + ((sx + sy).toInt() % 135)
            canvas.drawCircle(sx, sy, 1.5f, starPaint)
        }

        // Draw order sets layering: the ship is at the bottom, particles are above the entities,
        // and the astronaut is drawn last and only in EVA.
        renderer.drawSpaceship(canvas, ship, pilotMode == PilotMode.PILOTING)
        oxygenPickups.forEach { renderer.drawPickup(canvas, it) }
        rocketBoosts.forEach { renderer.drawRocketBoost(canvas, it) }
        toolPickups.forEach { renderer.drawToolPickup(canvas, it) }
        asteroids.forEach { renderer.drawAsteroid(canvas, it) }
        rescues.forEach { if (!it.lost) renderer.drawRescueAstronaut(canvas, it) }
        lasers.forEach { renderer.drawLaser(canvas, it) }
        alienShip?.takeIf { !it.isDestroyed }?.let { renderer.drawAlienShip(canvas, it) }
        particles.forEach { renderer.drawParticle(canvas, it) }

        if (pilotMode == PilotMode.EVA) {
            renderer.drawAstronaut(canvas, player, player.isBoosting)
        }

        canvas.restore()

        // Uses the same rule as isActionButtonVisible; the label changes with the mode.
        val showAction = playerTool != null || pilotMode == PilotMode.PILOTING
        renderer.drawJoystick(
            canvas,
            inputHandler.joystickActive,
            inputHandler.joystickBaseX,
            inputHandler.joystickBaseY,
            inputHandler.joystickKnobX,
            inputHandler.joystickKnobY,
            joystickCenterX,
            joystickCenterY,
            joystickRadius
        )
        renderer.drawActionButton(
            canvas,
            actionButtonX,
            actionButtonY,
            actionButtonRadius,
            showAction,
            inputHandler.actionHeld,
            if (pilotMode == PilotMode.PILOTING) "FIRE" else "USE"
        )

        // The HUD counts only followers still alive; the total is the count spawned at load.
        val rescuedCount = rescues.count { it.rescued && !it.lost }
        val bossHp = alienShip?.takeIf { !it.isDestroyed }?.healthFraction()
        renderer.drawHud(
            canvas,
            oxygen = oxygen,
            score = scoreManager.currentDisplayScore(),
            level = currentLevel,
            rescued = rescuedCount,
            totalRescues = rescuesSpawned,
            toolCharges = playerTool?.charges,
            toolType = playerTool?.toolType,
            boostActive = player.isBoosting,
            alienHealth = bossHp,
            state = state,
            levelScore = scoreManager.levelScore,
            scoreBreakdown = scoreBreakdownText(),
            hasNextLevel = hasNextLevel(),
            piloting = pilotMode == PilotMode.PILOTING
        )

        if (difficulty.isEasy && state == State.PLAYING) {
            drawShipDirectionalIndicator(canvas)
        }
    }

    private val indicatorXRatio = 0.9f
    private val indicatorYRatio = 0.16f

    /**
     * Screen-space disc at 90% width and 16% height with an arrow pointing from the active body to
     * the ship. While piloting the origin is the ship itself, so the distance is zero and nothing
     * is drawn.
     */
    private fun drawShipDirectionalIndicator(canvas: Canvas) {
        if (!::ship.isInitialized || !::player.isInitialized) return

        val cx = viewWidth * indicatorXRatio
        val cy = viewHeight * indicatorYRatio
        val discRadius = (viewHeight * 0.035f).coerceIn(22f, 36f)

        val originX = if (pilotMode == PilotMode.PILOTING) ship.x else player.x
        val originY = if (pilotMode == PilotMode.PILOTING) ship.y else player.y
        val dx = ship.x - originX
        val dy = ship.y - originY
        // Also keeps atan2 from running on a zero vector.
        if (hypot(dx, dy) < 1f) return

        val angleRad = atan2(dy.toDouble(), dx.toDouble()).toFloat()

        val discPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#664DE1FF")
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#334DE1FF")
            style = Paint.Style.FILL
        }
        val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#4DE1FF")
            style = Paint.Style.FILL
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#B0E0FF")
            textAlign = Paint.Align.CENTER
            textSize = (viewHeight * 0.016f).coerceIn(14f, 22f)
            isFakeBoldText = true
        }

        canvas.drawCircle(cx, cy, discRadius, fillPaint)
        canvas.drawCircle(cx, cy, discRadius, discPaint)

        val arrowSize = discRadius
        canvas.save()
        canvas.translate(cx, cy)
        canvas.rotate(Math.toDegrees(angleRad.toDouble()).toFloat())

        // The arrow is built pointing along +x so that the rotation by angleRad aims it at the
        // ship.
        val arrowPath = Path().apply {
            moveTo(arrowSize * 0.72f, 0f)
            lineTo(-arrowSize * 0.45f, -arrowSize * 0.42f)
            lineTo(-arrowSize * 0.2f, 0f)
            lineTo(-arrowSize * 0.45f, arrowSize * 0.42f)
            close()
        }
        canvas.drawPath(arrowPath, arrowPaint)
        canvas.restore()

        canvas.drawText("SHIP", cx, cy + discRadius + labelPaint.textSize * 1.1f, labelPaint)
    }

    /**
     * Returns an empty string unless the level is complete or the game is won; the boss part
     * appears only when its bonus is positive.
     */
    private fun scoreBreakdownText(): String {
        if (state != State.LEVEL_COMPLETE && state != State.WON) return ""
        val sb = StringBuilder()
        sb.append("Dock ${scoreManager.baseDockBonus}  ")
        sb.append("O₂ eff ${scoreManager.efficiencyBonus}  ")
        sb.append("Rescue ${scoreManager.rescueBonus}\n")
        sb.append("Destroy ${scoreManager.destroyBonus}  ")
        sb.append("Time ${scoreManager.timeBonus}")
        if (scoreManager.bossBonus > 0) sb.append("  Boss ${scoreManager.bossBonus}")
        return sb.toString()
    }

    /**
     * Switches only between PLAYING and PAUSED; finished states stay as they are.
     */
    fun togglePause() {
        state = when (state) {
            State.PLAYING -> State.PAUSED
            State.PAUSED -> State.PLAYING
            else -> state
        }
    }

    val isActionButtonVisible: Boolean get() = playerTool != null || pilotMode == PilotMode.PILOTING

    /**
     * The mapping only subtracts the camera offset, because rendering uses a plain translation
     * with no scale.
     */
    fun worldToScreenX(wx: Float) = wx - cameraX
    fun worldToScreenY(wy: Float) = wy - cameraY

    /**
     * EVA moves the astronaut on foot, and PILOTING is entered only by docking on a boss level.
     */
    enum class PilotMode { EVA, PILOTING }
    enum class State { PLAYING, PAUSED, WON, LOST, LEVEL_COMPLETE }
}
