/**
 * Moves an on-screen cursor between six slots, two queues and a centre rest point in response to
 * keypad codes, and tracks the cards it carries. onKey picks a target and, through aim, a waypoint
 * beside it. Each update then steps up to 14 pixels per axis, first toward the waypoint and then
 * toward the target, stopping above locked lanes on the way down, and sets mode back to 1 on
 * arrival. tickTimer drives a 1-to-10 animation phase that runs at double speed in some states.
 * Slot.cellSize, Slot.screenWidth, the slot arrays and both GameScreen queues must be set before
 * the cursor moves.
 */
final class Pointer {
    /**
     * Set by each constructor to 45 + cellSize/2, the same y as slotY[0], since row 0 has no
     * shift; cellSize must be set first.
     */
    public static int baseY;
    public int x;
    public int y;
    public final int radius;
    public int mode;
    public int phase;
    public int targetSlot;
    private int targetX;
    private int targetY;
    private int homeX;
    private int homeY;
    public boolean onTarget;
    public int moveKind;
    /**
     * Timer ticks per phase step, fixed at 1, so the phase advances on every tickTimer call.
     */
    private final int maxSpeed;
    private int moveTimer;
    public Card holding;
    public Card pending;
    public int holdState;
    public boolean locked;
    public boolean grabbed;
    private int size;
    public int offset;
    
    public Pointer() {
        this.radius = 14;
        this.holdState = 3;
        this.grabbed = false;
        baseY = 45 + (Slot.cellSize >> 1);
        this.homeX = 88;
        this.homeY = baseY;
        this.mode = 1;
        this.phase = 1;
        this.x = 88;
        this.y = baseY;
        this.moveKind = 1;
        this.maxSpeed = 1;
        this.moveTimer = this.maxSpeed;
        this.locked = false;
    }
    
    public final void onKey(int key) {
        // The action key only marks grabbed while a card is held or pending.
        if (GameScreen.isActionKey(key)
                && (this.holding != null || this.pending != null)) {
            this.grabbed = true;
        }
        // Mode 3 ignores movement keys.
        if (this.mode != 3) {
            // Standard keypad codes: 1, 4 and 7 pick slots 0-2; 3, 6 and 9 pick slots 3-5; # and *
            // pick the left and right queues; 2 picks the centre. Any other key keeps the previous
            // target but still sets mode 2.
            switch (key) {
                case 35:
                    this.targetSlot = 6;
                    // This compares against the previous targetX, because the new one is set
                    // below.
                    if (this.x > this.targetX) {
                        this.moveKind = 2;
                    } else {
                        this.moveKind = 1;
                    }
                    break;
                case 42:
                    this.targetSlot = 8;
                    if (this.x > this.targetX) {
                        this.moveKind = 2;
                    } else {
                        this.moveKind = 1;
                    }
                    break;
                case 49:
                    this.targetSlot = 0;
                    this.moveKind = 2;
                    break;
                case 50:
                    this.targetSlot = 10;
                    this.moveKind = 4;
                    break;
                case 51:
                    this.targetSlot = 3;
                    this.moveKind = 1;
                    break;
                case 52:
                    this.targetSlot = 1;
                    this.moveKind = 2;
                    break;
                case 54:
                    this.targetSlot = 4;
                    this.moveKind = 1;
                    break;
                case 55:
                    this.targetSlot = 2;
                    this.moveKind = 2;
                    break;
                case 57:
                    this.targetSlot = 5;
                    this.moveKind = 1;
            }
            this.mode = 2;
            // The target y puts the cursor's lower edge (y + size/4) one pixel above the slot's
            // bottom edge, or one pixel above a queue.
            if (this.targetSlot <= 5) {
                this.targetX = Slot.slotX[this.targetSlot];
                this.targetY = Slot.slotY[this.targetSlot]
                        + (Slot.cellSize >> 1) - (this.size >> 2) - 1;
            } else if (this.targetSlot == 8) {
                this.targetX = GameScreen.rightQueue.x;
                this.targetY = GameScreen.rightQueue.y
                        - (this.size >> 2) - 1;
            } else if (this.targetSlot == 6) {
                this.targetX = GameScreen.leftQueue.x;
                this.targetY = GameScreen.leftQueue.y
                        - (this.size >> 2) - 1;
            } else if (this.targetSlot == 10) {
                this.targetX = 88;
                this.targetY = baseY;
            }
            if (this.x != this.targetX || this.y != this.targetY) {
                this.aim(this.targetSlot);
            }
        }
    }
    
    /**
     * Sets a waypoint beside the target, half a screenWidth plus offset to its right for slots 0-2
     * and to its left for slots 3-5, so the cursor comes at the slot from the side.
     */
    private void aim(int slot) {
        this.onTarget = false;
        if (0 <= this.targetSlot && this.targetSlot <= 5) {
            // For example, targetX 27, screenWidth 42 and offset 10 give a waypoint at 27 + 31 =
            // 58.
            this.homeX = this.targetX + (this.targetSlot < 3 ? 1
                    : -1) * ((Slot.screenWidth >> 1) + this.offset);
            this.homeY = this.targetY + (Slot.cellSize >> 2) + 1;
        } else if (slot == 8) {
            this.homeX = Slot.slotX[2]
                    + ((Slot.screenWidth >> 1) + this.offset);
            this.homeY = Slot.slotY[2] + (Slot.cellSize >> 2);
        } else if (this.targetSlot == 6) {
            this.homeX = Slot.slotX[5]
                    - ((Slot.screenWidth >> 1) + this.offset);
            this.homeY = Slot.slotY[5] + (Slot.cellSize >> 2);
        } else {
            this.homeX = 88;
            this.homeY = this.y;
        }
        // If the cursor is already nearer the target than the waypoint on both axes, it goes
        // straight to the target.
        this.onTarget = GameScreen.abs(this.x - this.targetX) <= GameScreen
                .abs(this.homeX - this.targetX)
                && GameScreen.abs(this.y - this.targetY) <= GameScreen
                .abs(this.homeY - this.targetY);
    }
    
    public final void update() {
        if (this.mode == 2) {
            int goalX = this.homeX;
            int goalY = this.homeY;
            // The waypoint is the goal until onTarget is set, and the real target after that.
            if (this.onTarget) {
                goalX = this.targetX;
                goalY = this.targetY;
            }
            if (goalY < this.y) {
                this.y -= 14;
                if (this.y <= goalY) {
                    this.y = goalY;
                }
                this.holdState = 4;
            } else if (goalY > this.y) {
                // A locked lane in the way can stop a downward step at its top edge instead of
                // moving the full 14 pixels.
                int gapY = this.findGap();
                if (gapY == -1) {
                    this.y += 14;
                } else {
                    this.y = gapY;
                }
                if (this.y >= goalY) {
                    this.y = goalY;
                }
                this.holdState = 3;
            }
            if (goalX < this.x) {
                // Each step is clamped to the goal: from x 30 toward 88 it goes 44, 58, 72, 86,
                // then 88.
                this.x -= 14;
                if (this.x <= goalX) {
                    this.x = goalX;
                }
                this.moveKind = 2;
            } else if (goalX > this.x) {
                this.x += 14;
                if (this.x >= goalX) {
                    this.x = goalX;
                }
                this.moveKind = 1;
            }
            // The lower edge never passes the left queue's y.
            if (this.y + (this.size >> 2) > GameScreen.leftQueue.y) {
                this.y = GameScreen.leftQueue.y
                        - (this.size >> 2) - 1;
            }
            if (!this.onTarget) {
                // Coming within 7 pixels of the waypoint on both axes switches to the real target.
                this.onTarget = GameScreen.abs(goalX - this.x) <= 7
                        && GameScreen.abs(this.y - goalY) <= 7;
            }
            // Arrival needs an exact match with the target; moveKind then becomes 3 at the right
            // queue's level or y 88, and 4 anywhere else.
            if (this.targetX == this.x && this.targetY == this.y) {
                this.mode = 1;
                this.moveKind = this.y != GameScreen.rightQueue.y - (this.size >> 2) - 1 && this.y != 88 ? 4 : 3;
            }
        }
    }
    
    /**
     * Returns the y one pixel above the top of the first locked lane (skipping indices divisible
     * by 3) that lies below the cursor, overlaps it horizontally and would be crossed by a
     * 14-pixel step; returns -1 if there is none.
     */
    private int findGap() {
        int gapY = -1;
        for (int i = 0; i < GameScreen.lanes.length; ++i) {
            if (i % 3 != 0 && GameScreen.lanes[i].locked
                    && this.y < GameScreen.lanes[i].y
                    && this.x + (this.offset >> 1) >= GameScreen.lanes[i].x
                    - (Slot.screenWidth >> 1) && this.x
                    - (this.offset >> 1) <= GameScreen.lanes[i].x
                    + (Slot.screenWidth >> 1) && this.y
                    + 14 > GameScreen.lanes[i].y - (Slot.cellSize >> 1)) {
                gapY = GameScreen.lanes[i].y - (Slot.cellSize >> 1) - 1;
                break;
            }
        }
        return gapY;
    }
    
    /**
     * Only acts when the cursor lies inside the slot's box.
     */
    public final void snapToSlot(Slot slot) {
        if (this.x + (this.offset >> 1) >= slot.x - (Slot.screenWidth >> 1)
                && this.x - (this.offset >> 1) <= slot.x + (Slot.screenWidth >> 1)
                && this.y >= slot.y - (Slot.cellSize >> 1) && this.y + (this.size >> 2) <= slot.y + (Slot.cellSize >> 1)) {
            // If the lower edge is within 14 pixels of the slot's bottom, the cursor snaps there;
            // otherwise it moves to one pixel above the slot's top.
            if (this.y + (this.size >> 2) + 1 > slot.y + (Slot.cellSize >> 1) - 14) {
                this.y = slot.y + (Slot.cellSize >> 1) - (this.size >> 2);
            } else {
                this.y = slot.y - (Slot.cellSize >> 1) - 1;
            }
        }
    }
    
    public final void tickTimer() {
        --this.moveTimer;
        if (this.moveTimer <= 0) {
            this.moveTimer = this.maxSpeed;
            ++this.phase;
            // Moving with moveKind 3 or 4, or being in mode 5, adds a second step per tick.
            if (this.mode == 2 && (this.moveKind == 4 || this.moveKind == 3)
                    || this.mode == 5) {
                ++this.phase;
            }
            // Past 10 the phase wraps to 1, and mode 5 ends: from phase 9, a double step gives 11,
            // which becomes 1.
            if (this.phase > 10) {
                this.phase = 1;
                if (this.mode == 5) {
                    this.mode = 1;
                }
            }
        }
    }
    
    /**
     * Hands over the pending card and clears it, with holdState 3; takeHeld does the same for the
     * held card with holdState 4.
     */
    public final Card takePending() {
        this.grabbed = false;
        Card card = this.pending;
        this.pending = null;
        this.holdState = 3;
        return card;
    }
    
    public final Card takeHeld() {
        this.grabbed = false;
        Card card = this.holding;
        this.holding = null;
        this.holdState = 4;
        return card;
    }
    
    public void setSize(int size) {
        this.size = size;
    }
    
    public int getSize() {
        return this.size;
    }
    
    public void setOffset(int offset) {
        this.offset = offset;
    }
    
    public int getOffset() {
        return this.offset;
    }
}
