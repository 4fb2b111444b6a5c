/*
 * Builds the floor's parts directly, not through the menus, and drives them tick by tick. It
 * covers the door line's timer, places and choice, both counters, a customer's orders, mood and
 * patience, which card types are special, and the table layout with the hero's walk. Each test
 * starts once the MIDlet shows screen 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules the floor runs on: the line at the door, the two counters, the customers' orders and
 * patience, the tables and the hero's walk.
 */
@RunWith(OnPhone.class)
public class FloorRulesTest {
    /**
     * Gives each customer its own id, which selectedIndex returns, so the line checks can tell
     * units apart.
     */
    private int nextId = 0;

    @Before
    public void phoneStarted() {
        Phone.waitForScreen(0);
    }

    private Player2 customer(int kind) {
        Player2 unit = new Player2(-1, kind, nextId++);
        // Each customer starts with energy 50, which the mood checks below rely on.
        unit.reset(kind, 50, 50, 0, 0);
        return unit;
    }

    @Test
    public void lineTakesOutExactlyTheUnitThatLeaves() {
        Supply line = new Supply(3);
        // Interval 3: isReady needs timer >= 3 and a free place, so it is false after two ticks
        // and true after the third.
        line.setLimit(3);
        line.tick();
        line.tick();
        assertFalse(line.isReady());
        line.tick();
        assertTrue(line.isReady());
        Player2 a = customer(1);
        Player2 b = customer(1);
        Player2 c = customer(1);
        // nextLane reads places from posX: 88 is the middle (0), above 88 the right (1), below 88
        // the left (2). So a at 88 leaves 1, b at 112 leaves 2, and c at 64 fills the last place.
        assertEquals(0, line.nextLane());
        a.posX = 88;
        line.push(a);
        assertEquals(1, line.nextLane());
        b.posX = 112;
        line.push(b);
        assertEquals(2, line.nextLane());
        c.posX = 64;
        line.push(c);
        // Tier 3 gives three places, all of them taken, so isReady is false whatever the timer
        // says.
        assertTrue("full", line.isPaused());
        assertFalse(line.isReady());

        // startSelect picks place 0 (a); cancelSelect steps to (0 + 1) % 3 = 1, which is b.
        line.startSelect();
        assertEquals(a.id, line.selectedIndex());
        line.cancelSelect();
        assertEquals("'0' again picks the next", b.id, line.selectedIndex());
        // pop takes out b, the chosen unit, and sets chosen back to -1. leaveQueue zeroes the
        // timer, so isReady stays false although a place is free.
        line.pop().leaveQueue();
        assertEquals(-1, line.selectedIndex());
        assertEquals("b's place is free", 1, line.nextLane());
        assertFalse("a whole interval before the next arrival", line.isReady());

        // remove marks c by its index in the line, so the pop that follows takes c and not a at
        // the head.
        line.remove(c);
        line.pop();
        line.startSelect();
        assertEquals("only c left the line", a.id, line.selectedIndex());
        line.pop();
        assertTrue(line.isEmpty());

        // Places are min(tier, 3): tier 1 gives one place and tier 51 gives three.
        Supply early = new Supply(1);
        early.push(customer(1));
        assertTrue("one place on the first tier", early.isPaused());
        Supply bonus = new Supply(51);
        bonus.push(a);
        bonus.push(b);
        bonus.push(c);
        assertTrue("three places at most", bonus.isPaused());
        while (!bonus.isEmpty()) {
            bonus.pop();
        }
    }

    @Test
    public void leftCounterDealsItsSetInTurnUpToItsCapacity() {
        // Capacity 2. setDelay(3) sets the interval and zeroes the timer, so the first card comes
        // on the third update.
        Queue left = new Queue(2, 152, 180, 0, false);
        left.setCards(new Card[] {GameScreen.cardScout, GameScreen.cardMage, GameScreen.cardRogue});
        left.setDelay(3);
        Pointer hero = new Pointer();
        // Null units are accepted here because the left counter's branch returns before it reads
        // them.
        left.update(null, hero);
        left.update(null, hero);
        assertTrue(left.isEmpty());
        left.update(null, hero);
        assertSame(GameScreen.cardScout, left.get(0));
        // The mage arrives on the sixth update overall. After that the counter is full, so each
        // later update zeroes the timer and adds nothing.
        for (int i = 0; i < 9; i++) {
            left.update(null, hero);
        }
        assertEquals("capacity", 2, left.items.size());
        // Taking the scout frees a place and the timer counts from zero again. Three updates then
        // deal the rogue, and the cursor wraps (2 + 1) % 3 = 0.
        assertSame(GameScreen.cardScout, left.take());
        for (int i = 0; i < 3; i++) {
            left.update(null, hero);
        }
        assertSame(GameScreen.cardRogue, left.get(1));
        assertEquals("the cursor went round the set", 0, left.cursor);
    }

    @Test
    public void kitchenCooksWhatASeatedUnitWaitsFor() {
        // A kitchen with delay 1 may cook on every update.
        Queue kitchen = new Queue(2, 24, 180, 0, true);
        kitchen.setDelay(1);
        Pointer hero = new Pointer();
        Player2 unit = customer(2);
        unit.targetIndex = 5;
        Player2[] floor = {unit};
        // The unit is not yet dead, so its order does not show and nothing is cooked.
        kitchen.update(floor, hero);
        assertTrue("no order taken yet", kitchen.isEmpty());
        unit.dead = true;
        // A running wait (stunTicks > 0) also keeps the kitchen from cooking.
        unit.stunTicks = 12;
        kitchen.update(floor, hero);
        assertTrue("the order is still being taken", kitchen.isEmpty());
        unit.stunTicks = 0;
        unit.resume();
        // The first update cooks the rogue. The second finds it already on the counter, so only
        // one copy is made.
        kitchen.update(floor, hero);
        kitchen.update(floor, hero);
        assertEquals("cooked once", 1, kitchen.items.size());
        assertSame(GameScreen.cardRogue, kitchen.get(0));
        // While the hero holds the rogue, pointer.holding equals the wanted card, so it is not
        // cooked again.
        hero.holding = kitchen.take();
        kitchen.update(floor, hero);
        assertTrue("already in the hero's hands", kitchen.isEmpty());
        unit.receive(hero.takeHeld());
        kitchen.update(floor, hero);
        assertSame(GameScreen.cardArcher, kitchen.get(0));
    }

    @Test
    public void ordersPatienceAndMood() {
        Player2 unit = customer(0);
        // A new kind-0 customer's queue opens with a type-22 card, and resume moves queueIndex
        // past it to the scout.
        assertEquals(22, unit.queue[0].type);
        unit.resume();
        assertSame("the order moves past the wait", GameScreen.cardScout, unit.queue[unit.queueIndex]);
        // A card other than the current order leaves energy at 50. The right dish lifts it to 83
        // and starts an 80-tick course wait.
        unit.receive(GameScreen.cardMage);
        assertEquals("a wrong dish is refused", 50, unit.energy);
        unit.receive(GameScreen.cardScout);
        assertEquals(83, unit.energy);
        assertEquals("a course wait", 80, unit.stunTicks);
        // Zeroing stunTicks and calling resume moves on to the next course without waiting.
        unit.stunTicks = 0;
        unit.resume();
        unit.receive(GameScreen.cardRogue);
        unit.receive(GameScreen.cardArcher);
        // Two more right dishes would push energy past 100, so it is capped there; the guard card
        // then sets state 5.
        assertEquals("capped", 100, unit.energy);
        unit.receive(GameScreen.cardGuard);
        assertEquals("the wildcard ends the order", 5, unit.state);

        Player2 tired = customer(1);
        tired.receive(GameScreen.cardReserve);
        assertEquals(100, tired.energy);
        assertTrue(tired.frozen);

        Player2 guest = customer(1);
        guest.score = 90;
        // feed adds only a special card's points, so reserve leaves 90, while a null card adds one
        // point.
        guest.feed(GameScreen.cardReserve);
        assertEquals("only the left counter's cards lift the mood", 90, guest.score);
        guest.feed(null);
        assertEquals(91, guest.score);

        Player2 leaving = customer(1);
        leaving.targetIndex = 2;
        // attackTimer 1 makes the first tickTimer cost one point of patience, 2 to 1, and the unit
        // stays in state 1; ten more ticks run it out to state 15.
        leaving.posY = 100;
        leaving.energy = 2;
        leaving.attackTimer = 1;
        leaving.tickTimer();
        assertEquals("one point of patience lost", 1, leaving.energy);
        assertEquals(1, leaving.state);
        for (int i = 0; i < 10; i++) {
            leaving.tickTimer();
        }
        assertEquals("out of patience", 15, leaving.state);
    }

    @Test
    public void onlyTheLeftCountersCardsAreSpecial() {
        int specials = 0;
        // Types 0 to 22 are checked: exactly six are special (5-8, 14, 16), each with the 25
        // points its constructor gives.
        for (int type = 0; type <= 22; type++) {
            if (new Card(type).isSpecial()) {
                specials++;
                assertTrue(new Card(type).points > 0);
            }
        }
        assertEquals("5-8, 14 and 16", 6, specials);
        assertFalse("the dishes", new Card(20).isSpecial());
    }

    @Test
    public void tablesFitTheFloorAndTheHeroWalksToThem() {
        GameController.gameScreen.loadAssets();
        GameController.gameScreen.initLanes();
        for (int row = 0; row < 3; row++) {
            // Tables mirror about the floor's centre: slotX[r] + slotX[r + 3] = 176, the width
            // screen() draws at.
            assertEquals("mirrored", 176, Slot.slotX[row] + Slot.slotX[row + 3]);
        }
        // The top table's upper edge must sit at or below y 45, and the bottom table's lower edge
        // at or above the left counter's y.
        assertTrue(Slot.slotY[0] - Slot.cellSize / 2 >= 45);
        assertTrue("above the counters", Slot.slotY[2] + Slot.cellSize / 2 <= GameScreen.leftQueue.y);
        Slot table = new Slot(4);
        // A table claimed by 3 refuses a second claimant and keeps claimedBy at 3.
        assertTrue(table.claim(3));
        assertFalse(table.claim(5));
        assertEquals(3, table.claimedBy);

        Pointer hero = new Pointer();
        hero.setSize(24);
        hero.setOffset(16);
        // Key 57 sets targetSlot 5. The hero then updates until mode 1, for at most 50 frames.
        hero.onKey(57);
        assertEquals(5, hero.targetSlot);
        for (int i = 0; i < 50 && hero.mode != 1; i++) {
            hero.update();
        }
        assertEquals(Slot.slotX[5], hero.x);
        // The hero stops at the table's x, and at its lower edge less a quarter of the size 24 and
        // one pixel.
        assertEquals(Slot.slotY[5] + Slot.cellSize / 2 - 24 / 4 - 1, hero.y);
        hero.onKey(42);
        for (int i = 0; i < 50 && hero.mode != 1; i++) {
            hero.update();
        }
        assertEquals("at the kitchen counter", GameScreen.rightQueue.x, hero.x);
    }
}
