/*
 * Runs real Robocode battles on an 800 by 600 field and checks Poseidon's results, colours and
 * console output turn by turn. Battle runs a whole battle inside its constructor and, as the
 * engine's listener, keeps every turn snapshot, the first robot's output and the sorted results.
 * The SittingDuck battle runs once before all tests and is shared by three of them, while the
 * Walls and friend battles run inside their own tests. Each check reads index 0 of a snapshot as
 * Poseidon, so Poseidon must be listed first.
 */
package me.elbedor;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.Rules;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/** Battles in the real engine, on the Robocode home that the build lays out. */
public class BattleTest {

	/**
	 * Used both to pick the robot from the local repository and to find its result by team leader
	 * name.
	 */
	static final String POSEIDON = "me.elbedor.Poseidon*";

	static class Battle extends BattleAdaptor {
		BattleResults[] results;
		final List<ITurnSnapshot> turns = new ArrayList<>();
		final StringBuilder output = new StringBuilder();

		Battle(int rounds, String robots) {
			// The robocode.home system property must name an installed Robocode home, or the
			// engine cannot start.
			RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
			engine.addBattleListener(this);
			// Passing true waits until the battle is over, so the results and turns are filled
			// when the constructor returns.
			engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
					engine.getLocalRepository(robots)), true);
			engine.close();
		}

		public void onBattleCompleted(BattleCompletedEvent e) {
			results = e.getSortedResults();
		}

		public void onTurnEnded(TurnEndedEvent e) {
			turns.add(e.getTurnSnapshot());
			// Only robot 0 is read, which is Poseidon because it is listed first.
			output.append(e.getTurnSnapshot().getRobots()[0].getOutputStreamSnapshot());
		}

		BattleResults result(String name) {
			for (BattleResults r : results)
				if (r.getTeamLeaderName().equals(name))
					return r;
			// Fails the test instead of returning null when no team leader matches.
			throw new AssertionError("no result for " + name);
		}

		// Poseidon's snapshots in the first round
		List<IRobotSnapshot> firstRound() {
			List<IRobotSnapshot> poseidon = new ArrayList<>();
			for (ITurnSnapshot t : turns)
				if (t.getRound() == 0)
					poseidon.add(t.getRobots()[0]);
			return poseidon;
		}
	}

	static Battle duck;

	@BeforeClass
	public static void fightSittingDuck() {
		// Three rounds, so winning every round means three firsts.
		duck = new Battle(3, POSEIDON + ",sample.SittingDuck");
	}

	@Test
	public void startsAndBeatsSittingDuckEveryRound() {
		// Poseidon prints this warning when logging is off.
		assertTrue(duck.output.toString().contains("Warning: Logging is not enabled."));
		assertEquals(3, duck.result(POSEIDON).getFirsts());
		assertTrue(duck.result(POSEIDON).getBulletDamage() > 0);
	}

	@Test
	public void radarSweepsOrangeThenLocksGreen() {
		List<IRobotSnapshot> round = duck.firstRound();
		assertEquals(Color.ORANGE.getRGB(), round.get(0).getRadarColor());
		boolean locked = false;
		for (IRobotSnapshot s : round)
			locked |= s.getRadarColor() == Color.GREEN.getRGB();
		assertTrue(locked);
	}

	@Test
	public void bodyShadesByEnergyUntilVictoryColoursForFiftyTicks() {
		List<IRobotSnapshot> round = duck.firstRound();
		int victory = 0;
		boolean shaded = false;
		// The first snapshot with an orange body marks victory, and the loop stops there.
		for (; round.get(victory).getBodyColor() != Color.ORANGE.getRGB(); victory++) {
			Color body = new Color(round.get(victory).getBodyColor());
			// The robot reads its energy less the cost of a shot it fires this turn, which the snapshot lacks
			double energy = round.get(victory).getEnergy();
			// Green must lie between the shade of the energy and the shade after a full power
			// shot, with 1 to spare for rounding: at energy 80 it must be within 195.35 to 205.
			assertTrue(body.getGreen() <= shade(energy) + 1 && body.getGreen() >= shade(energy - Rules.MAX_BULLET_POWER) - 1);
			// The body fades from green to red as red rises by exactly what green loses.
			assertEquals(255 - body.getGreen(), body.getRed());
			assertEquals(0, body.getBlue());
			shaded |= body.getGreen() < 255;
		}
		assertTrue(shaded);
		assertEquals(Color.BLACK.getRGB(), round.get(victory).getGunColor());
		// Victory colours last about fifty ticks: still orange 45 ticks after victory, gone by 55.
		assertEquals(Color.ORANGE.getRGB(), round.get(victory + 45).getBodyColor());
		assertNotEquals(Color.ORANGE.getRGB(), round.get(victory + 55).getBodyColor());
		assertEquals(Color.GREEN.getRGB(), round.get(victory + 55).getGunColor());
	}

	static double shade(double energy) {
		// Energy above 100 still gives full green 255, and energy 50 gives 127.5.
		return 255 * Math.min(100, energy) / 100;
	}

	@Test
	public void leadHitsMovingWalls() {
		Battle walls = new Battle(5, POSEIDON + ",sample.Walls");
		assertEquals(5, walls.result(POSEIDON).getFirsts());
	}

	@Test
	public void friendsNeverFireAtEachOther() {
		// Only two Poseidons fight, so any bullet damage at all would mean one hit the other.
		Battle friends = new Battle(1, POSEIDON + "," + POSEIDON);
		for (BattleResults r : friends.results)
			assertEquals(0, r.getBulletDamage(), 0);
	}
}
