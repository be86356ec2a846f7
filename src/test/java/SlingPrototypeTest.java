/*
 * Drives a real SlingPrototype headless, one frame at a time, by calling the sketch's own methods.
 * setUp gives it a 1024×800 Java2D buffer and runs setup. Each test then calls startGame, adds
 * objects through add so they are live at once, and advances time with frames, which updates the
 * entities and then steps the physics. Input is faked by setting the sketch's mouse and key fields
 * and calling handleInput. The sketch reads the real pointer and moves it with its robot, so the
 * tests need a desktop session.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.contacts.ContactResult;
import org.junit.Before;
import org.junit.Test;

import processing.core.PConstants;
import processing.core.PGraphicsJava2D;

/** Plays the sketch's jobs through its own methods, frame by frame, on a real SlingPrototype. */
public class SlingPrototypeTest {
	/**
	 * One step at 60 frames per second, so frames(60) covers one second of game time.
	 */
	static final float FRAME = 1 / 60f;
	SlingPrototype s;

	@Before
	public void setUp() {
		s = new SlingPrototype();
		// The sketch is never started as an applet, so the drawing buffer is built by hand. width
		// and height are set to match it, so setup and draw can run without a window.
		s.g = new PGraphicsJava2D();
		s.g.setParent(s);
		s.g.setSize(1024, 800);
		s.width = 1024;
		s.height = 800;
		s.setup();
	}

	/** SPACE on the intro, then the first update that creates the bodies; no waves come unless a test asks. */
	void startGame() {
		// On the intro screen, releasing SPACE starts a game; the tests then expect gameState 1.
		s.key = ' ';
		s.keyReleased();
		// A zero-time update applies the pending adds without moving anything, so the player's
		// bodies exist before the test touches them.
		s.entities.update(0);
		// An endless wave timer keeps the director from spawning bots that would disturb a test.
		s.director.nextWaveTime = Float.MAX_VALUE;
	}

	/** The frame's input with the pointer held still inside the centre box. */
	void input() {
		s.mouseX = 512;
		s.mouseY = 400;
		// prevMouse equals the real pointer, so handleInput sees no pointer motion.
		// mouseMotionPushesTheShipAndThePointerIsRecentred shows that this offset is what pushes
		// the ship.
		s.prevMouse = MouseInfo.getPointerInfo().getLocation();
		s.handleInput();
	}

	/**
	 * Entities update before physics in every step, the same order for every frame.
	 */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			s.entities.update(FRAME);
			s.updatePhysics(FRAME);
		}
	}

	<T extends SlingPrototype.GameObject> T add(T o) {
		s.entities.add(o);
		// The zero-time update folds the new object in at once, so count and the next physics step
		// already see it.
		s.entities.update(0);
		return o;
	}

	/**
	 * isInstance also counts subclasses, so count(Bot.class) includes Lancers and Kamikazes.
	 */
	int count(Class<?> type) {
		int n = 0;
		for (SlingPrototype.GameObject o : s.entities.getAll())
			if (type.isInstance(o)) n++;
		return n;
	}

	/** A Lancer that keeps the strongest contact result it is handed. */
	SlingPrototype.Lancer recordingLancer(float x, float y, ContactResult[] strongest) {
		// Lancer is an inner class, so it is built through s.new. The one-slot array lets the
		// anonymous subclass hand its result back to the caller.
		return add(s.new Lancer(new Vec2(x, y), 2, 200) {
			public void onCollisionResult(ContactResult r, SlingPrototype.PhysicalObject other) {
				if (strongest[0] == null || r.normalImpulse > strongest[0].normalImpulse) strongest[0] = r;
				// Calling super keeps the normal collision handling, so the recorded bot still
				// takes its damage.
				super.onCollisionResult(r, other);
			}
		});
	}

	float distance(SlingPrototype.PhysicalObject a, SlingPrototype.PhysicalObject b) {
		return a.getPosition().sub(b.getPosition()).length();
	}

	void push(SlingPrototype.PhysicalObject o, float vx, float vy) {
		// Impulse is mass times velocity, so push(o, 60, 0) adds 60 to o's x velocity whatever its
		// mass.
		o.body.applyImpulse(new Vec2(vx * o.body.getMass(), vy * o.body.getMass()), o.body.getWorldCenter());
	}

	@Test
	public void setupLoadsFontsAndDrawsTheIntro() {
		assertNotNull(s.font);
		assertNotNull(s.scoreFont);
		s.g.beginDraw();
		s.draw();
		s.g.endDraw();
		s.g.loadPixels();
		// Counts pixels in a 400×50 box across the middle of the screen whose low (blue) byte is
		// below 128. More than 500 such pixels means the title text was drawn.
		int dark = 0;
		for (int y = 310; y < 360; y++)
			for (int x = 312; x < 712; x++)
				if ((s.g.pixels[y * 1024 + x] & 0xFF) < 128) dark++;
		assertTrue("title drawn", dark > 500);
		// The pixel at (5, 5) must be opaque white, the intro's background.
		assertEquals(0xFFFFFFFF, s.g.pixels[5 * 1024 + 5]);
	}

	@Test
	public void spaceOnTheIntroStartsAGameInsideFourWalls() {
		startGame();
		assertEquals(1, s.gameState);
		assertEquals(4, s.walls.length);
		assertNotNull(s.playerShip.hook);
		assertEquals(7.0f, s.playerShip.beamJoint.m_length, 1e-4f);
		assertEquals(1, count(SlingPrototype.HealthBar.class));
		assertEquals(1, count(SlingPrototype.PowerBar.class));
		assertEquals(1, count(SlingPrototype.Director.class));

		// A steady leftward force for 120 frames (two seconds) should leave the ship pressed
		// against the left wall. Its centre then sits one shipRadius inside -worldHalfWidth,
		// within 0.3.
		for (int i = 0; i < 120; i++) {
			s.playerShip.body.applyForce(new Vec2(-3e6f, 0), s.playerShip.body.getWorldCenter());
			frames(1);
		}
		assertEquals(-s.worldHalfWidth + s.shipRadius, s.playerShip.getPosition().x, 0.3f);
	}

	@Test
	public void mouseMotionPushesTheShipAndThePointerIsRecentred() {
		startGame();
		Point p = MouseInfo.getPointerInfo().getLocation();
		s.mouseX = 512;
		s.mouseY = 400;
		// A pointer offset of 10 pixels from prevMouse should give the ship a rightward velocity
		// and no vertical velocity after one step.
		s.prevMouse = new Point(p.x - 10, p.y);
		s.handleInput();
		s.updatePhysics(FRAME);
		Vec2 v = s.playerShip.body.getLinearVelocity();
		assertTrue(v.x > 1);
		assertEquals(0, v.y, 0.1f);

		// With a frame set and mouseX 0, outside the centre box, handleInput should move the real
		// pointer back to (512, 400) and store that point in prevMouse.
		s.frame = new Frame();
		s.mouseX = 0;
		s.handleInput();
		// The robot's move runs asynchronously; waitForIdle lets it finish before the pointer is
		// read.
		s.robot.waitForIdle();
		assertEquals(new Point(512, 400), MouseInfo.getPointerInfo().getLocation());
		assertEquals(new Point(512, 400), s.prevMouse);
	}

	@Test
	public void theArmedHookHooksABotAndLetsItGo() {
		startGame();
		// The bot sits 17 units above the player, within reach of the armed hook. Two frames are
		// enough for the hook to catch it.
		SlingPrototype.Lancer bot = add(s.new Lancer(new Vec2(0, -17), 1.5f, 50));
		s.mousePressed = true;
		s.mouseButton = PConstants.LEFT;
		input();
		frames(2);
		assertSame(bot, s.playerShip.hookedBot);
		assertTrue(bot.isTractored);
		assertNotNull(s.playerShip.hookJoint);

		// The right button releases the bot, and it is no longer tractored.
		s.mouseButton = PConstants.RIGHT;
		input();
		assertNull(s.playerShip.hookedBot);
		assertFalse(bot.isTractored);

		s.mouseButton = PConstants.LEFT;
		input();
		frames(3);
		assertSame(bot, s.playerShip.hookedBot);
		// Killing the hooked bot should clear hookedBot within one frame.
		bot.takeDamage(1000, null, SlingPrototype.COLLISION_DAMAGE);
		frames(1);
		assertNull(s.playerShip.hookedBot);
	}

	@Test
	public void hookRules() {
		startGame();
		SlingPrototype.Lancer bot = add(s.new Lancer(new Vec2(0, -17), 1.5f, 50));
		// A second bot half a unit away from the first checks that only one bot is hooked at a
		// time.
		add(s.new Lancer(new Vec2(0.5f, -17.5f), 1.5f, 50));
		input();
		frames(3);
		assertNull("an unarmed hook hooks nothing", s.playerShip.hookedBot);
		assertFalse(bot.isTractored);

		s.mousePressed = true;
		s.mouseButton = PConstants.LEFT;
		input();
		frames(2);
		SlingPrototype.Bot first = s.playerShip.hookedBot;
		assertNotNull(first);
		frames(3);
		assertSame("one bot at a time", first, s.playerShip.hookedBot);
		assertTrue(s.possibleTargets.isEmpty());
	}

	@Test
	public void theWheelChangesTheBeamWithinItsClamp() {
		startGame();
		// Forty steps outward are more than enough to hit the upper clamp of 18.5. The opposite
		// forty steps hit the lower clamp of 4.0.
		for (int i = 0; i < 40; i++) s.mouseWheel(-1);
		assertEquals(18.5f, s.playerShip.beamJoint.m_length, 1e-4f);
		// After two seconds the ship settles at the new rest length from the hook, within 0.3.
		frames(120);
		assertEquals(18.5f, s.playerShip.getPosition().sub(s.playerShip.hook.getPosition()).length(), 0.3f);

		for (int i = 0; i < 40; i++) s.mouseWheel(1);
		assertEquals(4.0f, s.playerShip.beamJoint.m_length, 1e-4f);
	}

	@Test
	public void theRepulsorFiresWithEnoughPowerAndPushesBotsAway() {
		startGame();
		s.keyPressed = true;
		s.key = ' ';
		// The starting 180 power is too little to fire, and the power is left as it was.
		input();
		assertFalse(s.playerShip.repulsor.firing);
		assertEquals(180, s.playerShip.power, 0);

		// At 250 the blast fires and costs 200, leaving 50.
		s.playerShip.power = 250;
		input();
		assertTrue(s.playerShip.repulsor.firing);
		assertEquals(50, s.playerShip.power, 0);

		// The bot is about 18 units from the ship. Five frames of blast should carry it more than
		// 2 units farther away.
		SlingPrototype.Lancer bot = add(s.new Lancer(new Vec2(15, -10), 2, 50));
		float before = distance(bot, s.playerShip);
		frames(5);
		assertTrue(distance(bot, s.playerShip) > before + 2);
	}

	@Test
	public void repulsorRules() {
		startGame();
		SlingPrototype.RepulsorBlast r = s.playerShip.repulsor;
		s.playerShip.power = 600;
		r.fire();
		assertFalse("no second blast while one is active", r.readyToFire());
		// Just past the 5 s duration, the blast ends.
		r.update(5.01f);
		assertFalse("the blast ends after 5 s", r.firing);

		SlingPrototype.Lancer held = add(s.new Lancer(new Vec2(15, -10), 2, 50));
		held.isTractored = true;
		r.firing = true;
		// A tractored bot starting at rest should still be at rest after the blast's effect and
		// one physics step.
		r.applyEffectTo(held);
		s.updatePhysics(FRAME);
		assertEquals("a hooked bot is not pushed", 0, held.body.getLinearVelocity().length(), 1e-3f);
	}

	@Test
	public void pauseStopsTime() {
		startGame();
		push(s.playerShip, 20, 0);
		s.key = 'p';
		s.keyPressed();
		assertTrue(s.paused);
		Vec2 at = s.playerShip.getPosition();
		// Moving lastTickTime back makes runGame see elapsed time. While paused, gameTime should
		// stay 0 and the pushed ship should not move.
		s.lastTickTime -= 100_000_000;
		s.runGame();
		assertEquals(0, s.gameTime, 0);
		assertEquals(at.x, s.playerShip.getPosition().x, 0);

		// A second 'p' press toggles the pause off again.
		s.keyPressed();
		assertFalse(s.paused);
	}

	@Test
	public void theDirectorSpawnsWavesThroughShipSpawners() {
		startGame();
		// A zero wave timer makes one director update start wave 1. Every spawner counts as one
		// live enemy.
		s.director.nextWaveTime = 0;
		s.director.update(FRAME);
		s.entities.update(0);
		assertEquals(1, s.director.waveNumber);
		int spawners = count(SlingPrototype.ShipSpawner.class);
		assertTrue(spawners > 0);
		assertEquals(spawners, s.enemiesStillAlive);

		for (SlingPrototype.GameObject o : s.entities.getAll())
			if (o instanceof SlingPrototype.ShipSpawner) o.update(20);
		s.entities.update(0);
		s.entities.update(0);
		assertEquals(0, count(SlingPrototype.ShipSpawner.class));
		assertEquals(spawners, count(SlingPrototype.Bot.class));

		// With 41 enemies alive, above the limit of 40, an expired timer starts no wave.
		s.enemiesStillAlive = 41;
		s.director.nextWaveTime = 0;
		s.director.update(FRAME);
		assertEquals("no wave while more than 40 live", 1, s.director.waveNumber);
	}

	@Test
	public void theWaveTimerRunsFasterWithNoEnemies() {
		startGame();
		s.director.nextWaveTime = 100;
		// With no enemies alive, one second advances the director's clock by 2.5. With one alive,
		// it advances by 1, reaching 3.5.
		s.director.update(1);
		assertEquals(2.5f, s.director.gameTime, 1e-4f);
		s.enemiesStillAlive = 1;
		s.director.update(1);
		assertEquals(3.5f, s.director.gameTime, 1e-4f);
	}

	@Test
	public void aMothershipLaunchesAKamikazeWhenItsCooldownRunsOut() {
		startGame();
		SlingPrototype.Mothership m = add(s.new Mothership(new Vec2(30, 20), 6));
		// The offset is copied before the update, so the check uses the launch point planned
		// before the spawn.
		Vec2 offset = m.nextKamikazePosition.clone();
		// A cooldown smaller than one frame runs out in the next update, launching one Kamikaze
		// and restarting the cooldown above 7 s.
		m.remainingSpawnCooldown = 0.001f;
		s.entities.update(FRAME);
		assertEquals(1, count(SlingPrototype.Kamikaze.class));
		for (SlingPrototype.GameObject o : s.entities.getAll())
			if (o instanceof SlingPrototype.Kamikaze)
				assertEquals(0, ((SlingPrototype.Kamikaze) o).getPosition().sub(m.getPosition().add(offset)).length(), 0.1f);
		assertTrue(m.remainingSpawnCooldown > 7);
	}

	@Test
	public void aHardImpactDamagesByItsImpulse() {
		startGame();
		ContactResult[] hit = new ContactResult[1];
		SlingPrototype.Lancer a = recordingLancer(-20, 30, hit);
		SlingPrototype.Lancer b = add(s.new Lancer(new Vec2(20, 30), 2, 200));
		push(a, 60, 0);
		push(b, -60, 0);
		frames(40);
		// Damage is normalImpulse / 8000. Two bots closing at 120 units/s should hit hard enough
		// for more than 1 point, and each loses at least that much.
		assertTrue(hit[0].normalImpulse / 8000 > 1);
		assertTrue(a.hitpoints <= 200 - hit[0].normalImpulse / 8000 + 1e-3f);
		assertTrue(b.hitpoints <= 200 - hit[0].normalImpulse / 8000 + 1e-3f);
	}

	@Test
	public void collisionDamageRules() {
		startGame();
		ContactResult[] hit = new ContactResult[1];
		SlingPrototype.Lancer bot = recordingLancer(-60, 30, hit);
		push(bot, -80, 0);
		frames(30);
		// The bot is driven into the left wall, so the recorded result has a wall on its other
		// side (null).
		float full = hit[0].normalImpulse / 8000;
		assertTrue(full > 0);
		assertEquals("halved against a wall", full / 2, bot.getCollisionDamage(hit[0], null), 1e-4f);
		assertEquals("the player takes none from walls", 0, s.playerShip.getCollisionDamage(hit[0], null), 0);
		s.playerShip.hookedBot = bot;
		assertEquals("nor from its hooked bot", 0, s.playerShip.getCollisionDamage(hit[0], bot), 0);
		bot.isTractored = true;
		assertEquals("a hooked bot takes none from the player", 0, bot.getCollisionDamage(hit[0], s.playerShip), 0);
	}

	@Test
	public void aKamikazeHittingThePlayerHurtsItAndDies() {
		startGame();
		SlingPrototype.Kamikaze k = add(s.new Kamikaze(new Vec2(0, -3), 1));
		push(k, 0, -30);
		frames(10);
		assertTrue(k.dead);
		assertTrue(s.playerShip.hitpoints <= 450);
		assertEquals(1, count(SlingPrototype.Explosion.class));
	}

	@Test
	public void aKillExplodesChainsByFuseAndScoresTheCombo() {
		startGame();
		// Bot b, with 5 hitpoints, sits 4.5 units from a, close enough to be caught by a's blast.
		SlingPrototype.Lancer a = add(s.new Lancer(new Vec2(20, 20), 2, 50));
		SlingPrototype.Lancer b = add(s.new Lancer(new Vec2(24.5f, 20), 2, 5));
		a.takeDamage(100, null, SlingPrototype.COLLISION_DAMAGE);
		assertTrue(a.dead);
		// A kill scores 10.
		assertEquals(10, s.score, 0);
		frames(2);
		assertTrue("the blast lights b's fuse", b.aboutToExplode);
		assertFalse(b.dead);
		assertEquals(2, b.explosionComboCount);
		// 61 frames (just over one second) let b's fuse burn out. Its combo of 2 scores 10 × 2,
		// for 30 in total. Power gains 1 for the first kill and 2 for the combo kill: 180 + 3 =
		// 183.
		frames(61);
		assertTrue(b.dead);
		assertEquals(10 + 10 * 2, s.score, 0);
		assertEquals(180 + 1 + 2, s.playerShip.power, 0);
		assertEquals(0, s.enemiesStillAlive);
	}

	@Test
	public void explosionRules() {
		startGame();
		SlingPrototype.Lancer a = add(s.new Lancer(new Vec2(0, -14), 2, 50));
		a.die();
		frames(2);
		// The bot dies 14 units from the player. Its blast moves the player but leaves its 500
		// hitpoints untouched.
		assertEquals("the player is immune to explosions", 500, s.playerShip.hitpoints, 0);
		assertTrue("but they push it", s.playerShip.body.getLinearVelocity().length() > 0.1f);

		SlingPrototype.Lancer centred = add(s.new Lancer(new Vec2(-20, -20), 2, 50));
		SlingPrototype.Explosion blast = s.new Explosion();
		blast.position = centred.getPosition();
		blast.radius = 3;
		add(blast);
		frames(1);
		// A radius-3 blast centred on a bot takes 50 hitpoints down to 45, so the full damage is
		// 5.
		assertEquals("full damage at the centre", 45, centred.hitpoints, 1e-4f);

		SlingPrototype.Lancer fused = add(s.new Lancer(new Vec2(20, 20), 2, 50));
		SlingPrototype.Lancer victim = add(s.new Lancer(new Vec2(30, 20), 2, 50));
		fused.lightTheFuse(1);
		fused.explosionComboCount = 3;
		// Damage from a fused bot with combo 3 fuses the victim with combo 4.
		victim.takeDamage(100, fused, SlingPrototype.COLLISION_DAMAGE);
		assertTrue("hit by a fused bot, it fuses too", victim.aboutToExplode);
		assertEquals(4, victim.explosionComboCount);

		SlingPrototype.Lancer plain = add(s.new Lancer(new Vec2(-20, 20), 2, 50));
		plain.explosionComboCount = 5;
		// a is a dead bot with no lit fuse, so the kill resets plain's combo to 1.
		plain.takeDamage(100, a, SlingPrototype.COLLISION_DAMAGE);
		assertTrue(plain.dead);
		assertEquals("an unfused killer resets the combo", 1, plain.explosionComboCount);
	}

	@Test
	public void aWreckStopsColliding() {
		startGame();
		SlingPrototype.Lancer wreck = add(s.new Lancer(new Vec2(0, 30), 3, 50));
		SlingPrototype.Lancer bot = add(s.new Lancer(new Vec2(-15, 30), 2, 200));
		// Bot b starts 15 units left of the radius-3 wreck. At 60 units/s, 20 frames carry it
		// about 20 units. Ending right of -4 means its radius-2 body overlapped the wreck, and its
		// 200 hitpoints show no impact.
		wreck.die();
		frames(1);
		push(bot, 60, 0);
		frames(20);
		assertTrue("passed through", bot.getPosition().x > -4);
		assertEquals(200, bot.hitpoints, 0);
	}

	@Test
	public void aHealthPickupHealsAHurtPlayerAndScores() {
		startGame();
		SlingPrototype.Mothership m = add(s.new Mothership(new Vec2(0, 10), 5));
		Vec2 at = m.getPosition();
		// Killing a Mothership drops one HealthPickup. Its body keeps its position on the next
		// update.
		m.takeDamage(1000);
		s.entities.update(0);
		assertEquals("the dead Mothership stays put", at.x, m.getPosition().x, 0);
		assertEquals(1, count(SlingPrototype.HealthPickup.class));

		SlingPrototype.HealthPickup p = add(s.new HealthPickup(new Vec2(0, -10)));
		frames(3);
		assertFalse("a player at full health leaves it", p.dead);

		s.score = 0;
		// Hurt by 100, the player collects the pickup in one frame, healing 50 and scoring 5.
		s.playerShip.hitpoints = 400;
		frames(1);
		assertTrue(p.dead);
		assertEquals(450, s.playerShip.hitpoints, 0);
		assertEquals(5, s.score, 0);

		SlingPrototype.HealthPickup late = add(s.new HealthPickup(new Vec2(30, 30)));
		// Past 20 s, an uncollected pickup dies.
		late.update(21);
		assertTrue("it fades out after 20 s", late.dead);
	}

	@Test
	public void deathLeadsToGameOverThenTheIntroThenAFreshGame() {
		startGame();
		s.playerShip.takeDamage(1000, null, SlingPrototype.COLLISION_DAMAGE);
		assertTrue(s.playerShip.dead);
		// Updates of 4 s and 1.1 s after death leave the game running. The next frame switches to
		// game over (state 2).
		s.entities.update(4);
		s.entities.update(1.1f);
		assertEquals(1, s.gameState);
		s.entities.update(FRAME);
		assertEquals(2, s.gameState);

		s.score = 123;
		s.enemiesStillAlive = 50;
		// SPACE goes from game over to the intro (state 0), then starts a fresh game with the
		// score and live enemy count reset to 0.
		s.key = ' ';
		s.keyReleased();
		assertEquals(0, s.gameState);
		s.keyReleased();
		assertEquals(1, s.gameState);
		assertEquals(0, s.score, 0);
		assertEquals(0, s.enemiesStillAlive);
	}
}
