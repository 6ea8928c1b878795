/*
 * Tests Poseidon's decision methods without the engine by handing it a proxy peer. The proxy
 * answers getters from the answers map, records the first argument of each call under the method
 * name in calls so a later call overwrites an earlier one, and returns zero for unanswered
 * primitive getters. Each test sets the robot's fields directly, calls one handler or method, then
 * reads back the recorded calls, fields or printed output. JUnit builds a fresh instance for every
 * test, so the robot, maps and output start empty each time.
 */
package me.elbedor;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/** Poseidon's rules, on a robot whose peer answers from a map and keeps the last value of each call. */
public class PoseidonRulesTest {

	/**
	 * The numbered suffix is how duplicate robots are named, and friends share the name up to it.
	 */
	static final String ME = "me.elbedor.Poseidon* (1)";

	final Poseidon robot = new Poseidon();
	final Map<String, Object> answers = new HashMap<>();
	final Map<String, Object> calls = new HashMap<>();
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void givePeer() {
		// Energy 100 and time 100 are defaults that the tests rely on, such as the 100 recorded as
		// the victory time.
		answers.put("getName", ME);
		answers.put("getEnergy", 100.0);
		answers.put("getTime", 100L);
		robot.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IAdvancedRobotPeer.class }, (proxy, method, args) -> {
					// Calls without arguments are not recorded.
					if (args != null)
						calls.put(method.getName(), args[0]);
					Class<?> type = method.getReturnType();
					Object answer = answers.get(method.getName());
					// A null returned for a primitive type would fail on unboxing, so unanswered
					// primitives get a zero of their own type.
					if (answer != null || !type.isPrimitive() || type == void.class)
						return answer;
					// The Object cast keeps int answers as Integer, since without it the
					// conditional would widen 0 to 0.0.
					return type == boolean.class ? false : type == long.class ? 0L : type == int.class ? (Object) 0 : 0.0;
				}));
		robot.setOut(new PrintStream(printed, true));
	}

	double turned(String call) {
		// The peer takes radians, and tests compare degrees.
		return Math.toDegrees((Double) calls.get(call));
	}

	@Test
	public void normalizeAngleWrapsIntoHalfCircles() {
		// Both ends of the half circle occur: 540 gives 180 and -180 stays -180.
		assertEquals(-170, robot.normalizeAngle(190), 1e-9);
		assertEquals(170, robot.normalizeAngle(-190), 1e-9);
		assertEquals(180, robot.normalizeAngle(540), 1e-9);
		assertEquals(-180, robot.normalizeAngle(-180), 1e-9);
	}

	@Test
	public void friendsDifferOnlyInSuffixUnlessFriendlyFireIsAllowed() {
		assertTrue(robot.isFriendly("me.elbedor.Poseidon* (2)"));
		assertFalse(robot.isFriendly("sample.Walls"));
		// Allowing friendly fire makes even a suffix-only name an enemy and prints a warning.
		robot.allowFriendlyFire = true;
		assertFalse(robot.isFriendly("me.elbedor.Poseidon* (2)"));
		assertTrue(printed.toString().contains("Warning: Friendly fire is enabled"));
	}

	@Test
	public void meleeOnlyWithALeadOfFortyAndNeverWithAFriend() {
		// Energy 61 against our 100 is a lead of only 39, so Poseidon backs off 100 with a slight
		// turn; at 60 the lead is exactly 40 and it rams, moving forward 100.
		robot.onHitRobot(new HitRobotEvent("sample.RamFire", 0, 61, true));
		assertFalse(robot.inMelee);
		assertEquals(-100, robot.distanceToTarget, 0);
		assertTrue(Math.abs(turned("setTurnBody")) <= 15);

		assertFalse(robot.isMeleeViable("me.elbedor.Poseidon* (2)", 0));

		robot.onHitRobot(new HitRobotEvent("sample.RamFire", 0, 60, true));
		assertTrue(robot.inMelee);
		assertEquals(100, robot.distanceToTarget, 0);
		assertEquals("sample.RamFire", robot.targetName);
		robot.moveRobot();
		assertEquals(100, (Double) calls.get("setMove"), 0);
	}

	@Test
	public void radarLocksOnTheTargetWidensWhenItIsLostAndSweepsAfterFiftyTicks() {
		// Body 30 plus bearing 20 puts the target at 50, so a radar at 10 turns 40; a detection 5
		// ticks old counts as locked and shows green.
		answers.put("getBodyHeading", Math.toRadians(30));
		answers.put("getRadarHeading", Math.toRadians(10));
		robot.scanning = false;
		robot.scanField = 30;
		robot.bearingToTarget = 20;
		robot.lastDetection = 95;
		robot.moveRadar();
		assertEquals(40, turned("setTurnRadar"), 1e-9);
		assertEquals(Color.GREEN, calls.get("setRadarColor"));

		// A detection 10 ticks old widens the field by 5 and shows yellow, and one 50 ticks old
		// starts a full sweep.
		robot.lastDetection = 90;
		robot.moveRadar();
		assertEquals(35, robot.scanField);
		assertEquals(Color.YELLOW, calls.get("setRadarColor"));

		robot.lastDetection = 50;
		robot.moveRadar();
		assertTrue(robot.scanning);
		assertEquals(360, turned("setTurnRadar"), 1e-9);
	}

	@Test
	public void bulletPowerFallsWithDistanceAndKeepsFullPowerOnlyForACloseFreshTarget() {
		robot.distanceToTarget = 50;
		robot.bearingToTarget = 5;
		robot.lastDetection = 95;
		// Full 2.5 needs both a bearing within 5 and a detection within 5 ticks; a bearing of 8 or
		// a 6 tick old detection each cost 0.25, and 200 away drops to 1.75.
		assertEquals(2.5, robot.getBulletPower(50, 0), 1e-9);
		robot.bearingToTarget = 8;
		assertEquals(2.25, robot.getBulletPower(50, 0), 1e-9);
		robot.bearingToTarget = 5;
		robot.lastDetection = 94;
		assertEquals(2.25, robot.getBulletPower(50, 0), 1e-9);
		robot.lastDetection = 95;
		robot.distanceToTarget = 200;
		assertEquals(1.75, robot.getBulletPower(200, 0), 1e-9);
	}

	@Test
	public void scansLockTheFirstEnemyAndTheGunLeadsItLinearly() {
		// A friend's scan sets no target, the first enemy is locked, and a closer enemy does not
		// replace it.
		robot.onScannedRobot(new ScannedRobotEvent("me.elbedor.Poseidon* (2)", 100, 0, 300, 0, 8, false));
		assertFalse(robot.nameSet);
		robot.onScannedRobot(new ScannedRobotEvent("sample.Walls", 100, 0, 300, Math.PI / 2, 8, false));
		assertEquals("sample.Walls", robot.targetName);
		robot.onScannedRobot(new ScannedRobotEvent("sample.Crazy", 100, 0, 150, 0, 0, false));
		assertEquals("sample.Walls", robot.targetName);
		// Locking fires nothing; only a later scan of the target fires.
		assertEquals(0, robot.shotCounter);

		// Target 300 px dead ahead, moving east at 8: power 3 - 1 - 0.25 for a 200 px gap
		robot.onScannedRobot(new ScannedRobotEvent("sample.Walls", 100, 0, 300, Math.PI / 2, 8, false));
		assertFalse(robot.scanning);
		// A scan 300 away gives a distance to target of 200.
		assertEquals(200, robot.distanceToTarget, 0);
		assertEquals(1.75, (Double) calls.get("setFire"), 1e-9);
		assertEquals(1, robot.shotCounter);
		// A target crossing at 8 against a 1.75 bullet at 14.75 px per tick needs a lead of asin(8
		// / 14.75), about 33 degrees.
		assertEquals(Math.toDegrees(Math.asin(8 / Rules.getBulletSpeed(1.75))), turned("setTurnGun"), 1e-9);
	}

	@Test
	public void killsAndDeathsFreeTheTargetAndAShooterBecomesIt() {
		robot.targetName = "sample.Walls";
		robot.nameSet = true;
		// Leaving the target 10 energy keeps it; leaving 0 counts a kill, frees the target and
		// starts victory mode.
		robot.onBulletHit(new BulletHitEvent("sample.Walls", 10, new Bullet(0, 0, 0, 2, ME, "sample.Walls", false, 1)));
		assertTrue(robot.nameSet);
		assertEquals(0, robot.killCounter);
		robot.onBulletHit(new BulletHitEvent("sample.Walls", 0, new Bullet(0, 0, 0, 2, ME, "sample.Walls", false, 2)));
		assertFalse(robot.nameSet);
		assertEquals(1, robot.killCounter);
		assertTrue(robot.victoryMode);

		robot.nameSet = true;
		robot.inMelee = true;
		// Only the target's own death frees it and ends melee.
		robot.onRobotDeath(new RobotDeathEvent("sample.Crazy"));
		assertTrue(robot.nameSet);
		robot.onRobotDeath(new RobotDeathEvent("sample.Walls"));
		assertFalse(robot.nameSet);
		assertFalse(robot.inMelee);

		// With no target, the robot that shot Poseidon becomes the target.
		robot.onHitByBullet(new HitByBulletEvent(0, new Bullet(0, 0, 0, 1, "sample.Crazy", ME, false, 3)));
		assertEquals("sample.Crazy", robot.targetName);
	}

	@Test
	public void movementClosesInBacksOffTurnsOffWallsAndDancesOnAWin() {
		robot.nameSet = true;
		robot.distanceToTarget = 200;
		// At 200 it closes the full distance, at 50 it backs off 50, and at 5 the distance itself
		// becomes -5.
		robot.moveRobot();
		assertEquals(200, (Double) calls.get("setMove"), 0);

		robot.distanceToTarget = 50;
		robot.moveRobot();
		assertEquals(-50, (Double) calls.get("setMove"), 0);

		robot.distanceToTarget = 5;
		robot.moveRobot();
		assertEquals(-5, robot.distanceToTarget, 0);

		// A wall dead ahead makes it turn between 90 and 180 degrees.
		robot.onHitWall(new HitWallEvent(0));
		assertTrue(turned("setTurnBody") >= 90 && turned("setTurnBody") < 180);

		// The victory time comes from getTime, and gun and body each spin a full turn.
		robot.onWin(new WinEvent());
		assertTrue(robot.victoryMode);
		assertEquals(100, robot.lastVictoryTime);
		assertEquals(360, turned("setTurnGun"), 1e-9);
		assertEquals(360, turned("setTurnBody"), 1e-9);
	}

	@Test
	public void targetGeometryFromBearingDistanceVelocityAndHeading() {
		answers.put("getX", 100.0);
		answers.put("getY", 200.0);
		answers.put("getBodyHeading", Math.toRadians(30));
		// Heading 30 plus bearing 60 points east, so 300 away from (100, 200) is (400, 200);
		// heading south at 8 moves it to y 192 after one tick and 176 after three, leaving x at
		// 400.
		robot.bearingToTarget = 60;
		robot.rawDistanceToTarget = 300;
		robot.targetVelocity = 8;
		robot.targetHeading = 180;
		assertEquals(400, robot.getTargetX(), 1e-9);
		assertEquals(200, robot.getTargetY(), 1e-9);
		assertEquals(400, robot.predictTargetX(), 1e-9);
		assertEquals(192, robot.predictTargetY(), 1e-9);
		assertEquals(176, robot.predictTargetY(3), 1e-9);
		// The angle is the compass bearing of the offset (300, -8) to the predicted point; a still
		// target gives heading plus bearing, so 90, 0 and -90.
		assertEquals(Math.toDegrees(Math.atan2(300, -8)), robot.getAngleToPrediction(), 1e-9);

		robot.targetVelocity = 0;
		assertEquals(90, robot.getAngleToPrediction(), 1e-9);
		robot.bearingToTarget = -30;
		assertEquals(0, robot.getAngleToPrediction(), 1e-9);
		robot.bearingToTarget = -120;
		assertEquals(-90, robot.getAngleToPrediction(), 1e-9);
	}

	@Test
	public void logPrintsOnlyWhenLoggingAndKeepsScanDotsOnOneRow() {
		// Nothing prints while logging is off; dots share a row and a message ends it.
		robot.log("hidden");
		assertEquals("", printed.toString());
		robot.logging = true;
		robot.log(".");
		robot.log(".");
		robot.log("Target set");
		assertEquals(".." + "Target set" + System.lineSeparator(), printed.toString());
	}

	@Test
	public void paintsTheTargetOnlyWhenLogging() {
		answers.put("getX", 100.0);
		answers.put("getY", 100.0);
		// The unanswered body heading reads 0, so bearing 90 at 200 from (100, 100) paints the
		// target near (300, 100), and only while logging.
		robot.bearingToTarget = 90;
		robot.rawDistanceToTarget = 200;
		BufferedImage view = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		robot.onPaint(view.createGraphics());
		assertEquals(0, view.getRGB(302, 102) & 0xffffff);
		robot.logging = true;
		robot.onPaint(view.createGraphics());
		assertEquals(Color.BLUE.getRGB(), view.getRGB(302, 102));
	}
}
