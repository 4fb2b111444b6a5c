/**
 * Models one figure that walks onto the play area, takes one of six slots and works through a
 * queue of up to eight cards copied from a recipe for its kind. Each frame an outside caller runs
 * the movement methods (advance, move, seek) and the tick methods, which step posX, posY and
 * state; states 1, 5 and 11 to 16 mark the phases they hand between. receive and nextSlot consume
 * the queue head. Energy and score rise with cards and drain over time through tickTimer and
 * tickCounter, which reload from the values passed to reset. reset must fill the queue before
 * receive or resume reads it.
 */
public final class Player2 {
    public int posX;
    public int posY;
    public int state;
    public int stepCounter;
    private final int speed;
    public int level;
    public int kind;
    public final int id;
    public int targetIndex;
    /**
     * Working copy of the recipe; nextSlot nulls each served entry, and queueIndex points at the
     * head.
     */
    public final Card[] queue = new Card[8];
    public int queueIndex;
    public int energy;
    public int score;
    private int homeX;
    private int homeY;
    public int attackTimer;
    public int actionCounter;
    private final int cycle;
    private int cycleTimer;
    public int maxTime;
    public boolean frozen = false;
    public int stunTicks;
    /**
     * Set for the 12-tick wait after the order is taken, so drawUnit times its icon over 12 ticks
     * instead of 80.
     */
    public boolean shortWait;
    public boolean visible = true;
    public boolean dead = false;
    private boolean done = false;
    /**
     * One row per kind, chosen in reset; rows with fewer than eight cards are padded with nulls,
     * which nextSlot treats as the end of the order.
     */
    private final Card[][] recipes = new Card[][]{
            {GameScreen.cardExit, GameScreen.cardScout, GameScreen.cardExit, GameScreen.cardRogue, GameScreen.cardArcher, GameScreen.cardExit, GameScreen.cardShield, null},
            {GameScreen.cardExit, GameScreen.cardRogue, null, null, null, null, null, null},
            {GameScreen.cardExit, GameScreen.cardRogue, GameScreen.cardArcher, null, null, null, null, null},
            {GameScreen.cardExit, GameScreen.cardMage, GameScreen.cardKnight, GameScreen.cardExit, GameScreen.cardRogue, GameScreen.cardArcher, GameScreen.cardExit, GameScreen.cardTrap},
            {GameScreen.cardExit, GameScreen.cardScout, GameScreen.cardExit, GameScreen.cardMage, GameScreen.cardKnight, GameScreen.cardExit, GameScreen.cardBomb, null},
            {GameScreen.cardExit, GameScreen.cardRogue, GameScreen.cardArcher, GameScreen.cardExit, GameScreen.cardMage, GameScreen.cardKnight, GameScreen.cardExit, GameScreen.cardHealer},
            {GameScreen.cardExit, GameScreen.cardRogue, GameScreen.cardArcher, GameScreen.cardExit, GameScreen.cardScout, GameScreen.cardExit, GameScreen.cardMine, null},
            {GameScreen.cardExit, GameScreen.cardRogue, GameScreen.cardArcher, null, null, null, null, null},
            {GameScreen.cardExit, GameScreen.cardRogue, GameScreen.cardArcher, GameScreen.cardExit, GameScreen.cardMage, GameScreen.cardKnight, null, null},
            {GameScreen.cardExit, GameScreen.cardMage, GameScreen.cardKnight, null, null, null, null, null},
            {GameScreen.cardExit, GameScreen.cardMage, GameScreen.cardKnight, GameScreen.cardExit, GameScreen.cardScout, GameScreen.cardExit, GameScreen.cardRelic, null},
            {GameScreen.cardExit, GameScreen.cardMage, GameScreen.cardKnight, GameScreen.cardExit, GameScreen.cardRogue, GameScreen.cardArcher, GameScreen.cardExit, GameScreen.cardBoss}
    };
    /**
     * maxTime per kind, indexed like recipes, so both need kind in 0..11.
     */
    private static final int[] offsets = new int[]{200, 50, 100, 250, 200, 250, 200, 100, 200, 100, 200, 250};
    public int width;
    public int height;
    
    /**
     * Starts below the 220-pixel screen at x 88 in state 11. level is 1 for stages up to 2 and 2
     * after that. Size comes from the sprite for kind, so kind must index Sprites.frameIds.
     */
    public Player2(int stage, int kind, int id) {
        this.kind = kind;
        this.id = id;
        this.state = 11;
        this.cycle = 2;
        this.stepCounter = 1;
        this.speed = 8;
        this.level = stage <= 2 ? 1 : 2;
        this.targetIndex = -1;
        this.posX = 88;
        this.posY = 270;
        this.queueIndex = 0;
        this.width = GameController.getImage(Sprites.frameIds[kind]).getWidth();
        this.height = GameController.getImage(Sprites.frameIds[kind]).getHeight();
    }
    
    public final void advance() {
        // Moves down 8 pixels a call until the whole sprite is past the bottom edge, then sets
        // state 12.
        if (this.posY < 220 + this.height) {
            this.posY += this.speed;
        } else {
            this.state = 12;
        }
    }
    
    public final void move() {
        // State 13 holds still here; state 16 rises 3 pixels a call until fully above the top,
        // then wraps to y 290 and back to state 11.
        if (this.state == 13 || this.state == 16) {
            if (this.state == 16) {
                if (this.posY > -this.height) {
                    this.posY -= 3;
                } else {
                    this.posY = 290;
                    this.state = 11;
                }
            }
        } else {
            // speed / 3 is 2 with integer division, so the figure also drifts down 2 pixels on
            // every call while it steers.
            this.posY += this.speed / 3;
            // Steers toward x 88 in 8-pixel steps and stops inside the window 79..97; only then
            // does it add the full vertical step.
            if (this.posX < 88 - (this.speed + 1)) {
                this.posX += this.speed;
            } else if (this.posX > 88 + this.speed + 1) {
                this.posX -= this.speed;
            } else if (this.posY < 220 - (this.height >> 1)) {
                this.posY += this.speed;
            } else {
                this.state = 11;
            }
        }
    }
    
    /**
     * targetIndex must be 0..5, since the Slot arrays hold six positions.
     */
    public final void seek() {
        int slotX = Slot.slotX[this.targetIndex];
        int slotY = Slot.slotY[this.targetIndex];
        // Climbs until it is within a quarter cell of the slot centre.
        if (this.posY > slotY + (Slot.cellSize >> 2)) {
            this.posY -= this.speed;
            this.state = 14;
            // Sidesteps toward the slot only once within half a cell of its row: slots 0-2 are
            // approached by decreasing x and slots 3-5 by increasing x.
            if (this.posX > slotX && this.targetIndex <= 2 && this.posY - (Slot.cellSize >> 1) <= slotY) {
                this.posX -= this.speed;
            } else if (this.posX < slotX && this.targetIndex >= 3 && this.posY - (Slot.cellSize >> 1) <= slotY) {
                this.posX += this.speed;
            } else if (this.posX < 88 - (this.speed + 1)) {
                this.posX += this.speed;
            } else if (this.posX > 88 + this.speed + 1) {
                this.posX -= this.speed;
            }
        } else if (this.posX > slotX && this.targetIndex <= 2) {
            this.posX -= this.speed;
            this.state = 14;
        } else if (this.posX < slotX && this.targetIndex >= 3) {
            this.posX += this.speed;
            this.state = 14;
        } else {
            // Snaps to the exact slot centre and takes the slot (state 1), unless state 16 is set.
            if (this.state != 16) {
                this.posY = slotY;
                this.posX = slotX;
                this.state = 1;
            }
        }
    }
    
    public final void receive(Card card) {
        // A card matches when its type equals the head of the queue. Type 15 counts as a wildcard
        // and ends the queue at once. The head must not be null, so this should be called only
        // while entries remain.
        if (this.queue[this.queueIndex].type == card.type || card.type == 15) {
            this.energy += 33;
            // Energy is capped: 70 + 33 = 103 becomes 100.
            if (this.energy >= 100) {
                this.energy = 100;
            }
            // A match reloads the attack timer and holds off score decay for 30 more ticks.
            this.attackTimer = this.homeX;
            this.actionCounter += 30;
            if (card.type != 15) {
                this.nextSlot();
            } else {
                this.state = 5;
            }
        }
        // Type 17 fills energy and freezes the attack timer. It is checked separately, so it
        // applies whether or not the card also matched.
        if (card.type == 17) {
            this.energy = 100;
            this.frozen = true;
            this.attackTimer = this.homeX;
            this.actionCounter += 30;
        }
    }
    
    public final void nextSlot() {
        this.queue[this.queueIndex] = null;
        ++this.queueIndex;
        // The queue is finished when the end of the array or a null entry is reached. A head card
        // with type 22 stuns the figure for 80 ticks.
        if (this.queueIndex < this.queue.length && this.queue[this.queueIndex] != null) {
            if (this.queue[this.queueIndex].type == 22) {
                this.stunTicks = 80;
            }
        } else {
            this.state = 5;
        }
    }
    
    /**
     * Called when a wait ends. Both waits end with the type 22 card at the head of the queue, so
     * the order moves on past it to the next item to serve.
     */
    public final void resume() {
        if (this.queue[this.queueIndex].type == 22) {
            this.nextSlot();
        }
    }
    
    public final void reset(int kind, int energy, int score, int baseAttack, int baseAction) {
        this.state = 1;
        this.kind = kind;
        this.energy = energy;
        this.score = score;
        // homeX and homeY are the reload values for attackTimer and actionCounter.
        this.homeX = baseAttack + 10;
        this.homeY = baseAction + 10;
        this.actionCounter = this.homeY;
        this.targetIndex = 6;
        this.queueIndex = 0;
        this.maxTime = offsets[this.kind];
        // Copying keeps the recipe row whole, because nextSlot nulls the queue entries as they are
        // served.
        for (int i = 0; i < this.queue.length; ++i) {
            this.queue[i] = this.recipes[this.kind][i];
        }
        this.frozen = false;
        this.stunTicks = 0;
        this.visible = true;
        this.dead = false;
        this.done = false;
    }
    
    public final void feed(Card card) {
        // A null card counts as one point; score 95 fed a 10-point card clamps to 100.
        this.score += card == null ? 1 : card.points;
        this.actionCounter = this.homeY;
        if (this.score >= 100) {
            this.score = 100;
            // Reaching 100 marks the order done and gives the counter 50 extra ticks before decay.
            this.actionCounter = this.homeY + 50;
            this.done = true;
        }
    }
    
    public final void boost() {
        ++this.energy;
        this.attackTimer = this.homeX;
        if (this.energy >= 100) {
            this.energy = 100;
        }
    }
    
    public final void tickTimer() {
        // The countdown pauses while frozen or stunned, but a timer already at 0 still reloads and
        // drains.
        if (!this.frozen && this.stunTicks <= 0) {
            --this.attackTimer;
        }
        // With homeX 40, energy drops by one every 40 ticks, so 33 energy lasts about 1320 ticks.
        if (this.attackTimer <= 0) {
            this.attackTimer = this.homeX;
            if (this.energy > 0) {
                --this.energy;
            }
            // Empty energy moves a seated, on-screen figure with a target to state 15 and restarts
            // its animation.
            if (this.energy <= 0 && this.targetIndex != -1 && this.state == 1 && this.posY <= 220) {
                this.state = 15;
                this.stepCounter = 1;
            }
        }
    }
    
    public final void tickCounter() {
        // Score drains by one point every homeY ticks, paused while stunned.
        if (this.stunTicks <= 0) {
            --this.actionCounter;
        }
        if (this.actionCounter <= 0) {
            this.actionCounter = this.homeY;
            if (this.score > 0) {
                --this.score;
            }
        }
    }
    
    public final void tickCycle() {
        // cycleTimer starts at 0, so the first call changes the frame at once; after that, every
        // second call does.
        --this.cycleTimer;
        if (this.cycleTimer <= 0) {
            this.cycleTimer = this.cycle;
            this.changeFrame();
        }
    }
    
    private void changeFrame() {
        ++this.stepCounter;
        // Outside state 13, frames cycle 1..4.
        if (this.stepCounter > 4 && this.state != 13) {
            this.stepCounter = 1;
        }
        // In state 13, kinds 0 and 5, and figures off a lane, show frames 1..3; others show 1..6.
        // When the counter passes that limit, the state becomes 16 and the counter returns to 1.
        if ((this.stepCounter > 6 && this.state == 13) || ((this.kind == 0
                || this.kind == 5) && this.stepCounter > 3 && this.state == 13)
                || (!GameScreen.isOnLane(this) && this.stepCounter > 3
                && this.state == 13)) {
            this.stepCounter = 1;
            this.state = 16;
        }
    }
    
    public final int getId() {
        return this.id;
    }
}
