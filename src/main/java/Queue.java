import java.util.Vector;

/**
 * A counter at a bottom corner of the floor. The left counter ('#') deals the cards of its set in
 * turn. The right counter is the kitchen ('*'): it brings out the items that seated units have
 * ordered. Either brings one card every delay ticks while it has room.
 */
final class Queue {
    public final int x;
    public final int y;
    public final Vector items = new Vector();
    public Card[] cards;
    /**
     * The place in cards of the next card the left counter deals.
     */
    public int cursor;
    private final int capacity;
    private final boolean kitchen;
    private int delay;
    private int timer;
    
    public Queue(int capacity, int x, int y, int delay, boolean kitchen) {
        this.capacity = capacity;
        this.x = x;
        this.y = y;
        this.delay = delay;
        this.kitchen = kitchen;
    }
    
    public Card get(int index) {
        return (Card) this.items.elementAt(index);
    }
    
    public void setCards(Card[] cards) {
        this.cards = cards;
    }
    
    public Card take() {
        Card card = this.get(0);
        this.items.removeElementAt(0);
        return card;
    }
    
    public boolean isEmpty() {
        return this.items.isEmpty();
    }
    
    public void setDelay(int ticks) {
        this.delay = ticks;
        // Restarting the timer makes the new delay count from zero, not from the ticks already
        // run.
        this.timer = 0;
    }
    
    /**
     * The timer runs only while the counter has room, so a card taken from a full counter is
     * replaced a whole delay later.
     */
    public void update(Player2[] units, Pointer pointer) {
        if (this.items.size() >= this.capacity) {
            this.timer = 0;
            return;
        }
        // With delay 3 the first card comes on the third update after setDelay. A delay of 0 or 1
        // brings one on every update.
        if (++this.timer < this.delay) {
            return;
        }
        this.timer = 0;
        if (!this.kitchen) {
            // The left counter never reads units, so it may be updated with null units.
            this.items.addElement(this.cards[this.cursor]);
            // The cursor wraps, so a set of three deals 0, 1, 2, 0 and so on.
            this.cursor = (this.cursor + 1) % this.cards.length;
            return;
        }
        // The kitchen cooks the next item of the first seated unit whose order shows (dead, no
        // wait running), unless that item is already on the counter or in the hero's hands.
        for (int i = 0; i < units.length; ++i) {
            Player2 unit = units[i];
            if (unit.state == 1 && unit.dead && unit.stunTicks <= 0 && GameScreen.isOnLane(unit)) {
                Card wanted = unit.queue[unit.queueIndex];
                // Card does not override equals, so contains matches only the same singleton.
                if (wanted != null && !this.items.contains(wanted)
                        && wanted != pointer.holding && wanted != pointer.pending) {
                    this.items.addElement(wanted);
                    // At most one item per update, for the first unit that qualifies. Later units
                    // wait a whole delay more.
                    return;
                }
            }
        }
    }
}
