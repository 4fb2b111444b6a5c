import java.util.Vector;

/**
 * The line of units waiting at the door. A unit arrives every interval ticks while a place is
 * free. The line has one place per tier, up to three: the middle (x 88), right and left.
 */
final class Supply {
    /**
     * Ticks between arrivals.
     */
    public int interval;
    private final Vector line = new Vector();
    private final int places;
    private int timer;
    /**
     * The place in line of the unit picked with '0' (or marked by remove), -1 for none.
     */
    private int chosen = -1;
    
    public Supply(int tier) {
        // Tier 1 gives one place, 2 two, and 3 or more three. A tier of 0 or less gives no place,
        // so isReady never holds.
        this.places = tier < 3 ? tier : 3;
    }
    
    public void setLimit(int ticks) {
        this.interval = ticks;
    }
    
    public void tick() {
        ++this.timer;
    }
    
    public boolean isReady() {
        return this.timer >= this.interval && this.line.size() < this.places;
    }
    
    public void consumeSpawn() {
        this.timer = 0;
    }
    
    /**
     * The arrival timer holds while every place is taken.
     */
    public boolean isPaused() {
        return this.line.size() >= this.places;
    }
    
    public void push(Player2 unit) {
        this.line.addElement(unit);
    }
    
    public boolean isEmpty() {
        return this.line.isEmpty();
    }
    
    /**
     * The first free place: 0 in the middle, 1 to the right, 2 to the left. A waiting unit does
     * not move, so its place is read from its x.
     */
    public int nextLane() {
        boolean[] taken = new boolean[3];
        for (int i = 0; i < this.line.size(); ++i) {
            int unitX = ((Player2) this.line.elementAt(i)).posX;
            // Only x 88 counts as the middle. Any larger x is the right place and any smaller the
            // left.
            taken[unitX == 88 ? 0 : unitX > 88 ? 1 : 2] = true;
        }
        int place = 0;
        // The loop stops at 2, so a full line still answers 2.
        while (place < 2 && taken[place]) {
            ++place;
        }
        return place;
    }
    
    public void startSelect() {
        this.chosen = 0;
    }
    
    /**
     * '0' pressed again passes the choice on to the next unit in line.
     */
    public void cancelSelect() {
        // Wraps to the first unit after the last. On an empty line the modulo by zero throws
        // ArithmeticException.
        this.chosen = (this.chosen + 1) % this.line.size();
    }
    
    /**
     * The id of the chosen unit, or -1 when none is chosen.
     */
    public int selectedIndex() {
        // This is the unit's id, not its place in line.
        return this.chosen == -1 ? -1 : ((Player2) this.line.elementAt(this.chosen)).id;
    }
    
    /**
     * Takes the chosen unit out of the line, or the first one when none is chosen.
     */
    public Supply pop() {
        // Resetting chosen makes the next pop take the first unit unless a choice is made again.
        this.line.removeElementAt(this.chosen == -1 ? 0 : this.chosen);
        this.chosen = -1;
        // Returns itself so that a seat can be chained as pop().leaveQueue().
        return this;
    }
    
    /**
     * A unit seated from the line: the next arrival comes a whole interval later.
     */
    public void leaveQueue() {
        this.timer = 0;
    }
    
    /**
     * Marks a unit whose patience ran out, so the pop that follows takes exactly that unit out.
     */
    public void remove(Player2 unit) {
        this.chosen = this.line.indexOf(unit);
    }
}
