/**
 * Holds the shared slot layout in static arrays filled by layoutSlots, plus per-slot objects that
 * copy one position and can be claimed by a single owner. cellSize, screenWidth and
 * GameScreen.leftQueue must be set before layoutSlots runs, and layoutSlots must run before any
 * Slot is built.
 */
final class Slot {
    public static int[] slotX = new int[6];
    public static int[] slotY = new int[6];
    public static int screenWidth;
    public static int cellSize;
    public int x;
    public int y;
    public int claimedBy = -1;
    public int lastSlot = -1;
    public int weight = 1;
    public boolean active = false;
    public boolean locked = false;
    public int rank;
    public boolean ready = false;
    
    public static void layoutSlots() {
        int areaHeight = GameScreen.leftQueue.y - 45;
        int spacing = cellSize / 3;
        // With leftQueue.y 200 and cellSize 30: (155 - 90 - 10) >> 1 = 27, so row centres sit at y
        // 60, 116 and 175.
        int gap = areaHeight - cellSize * 3 - spacing >> 1;
        int[] rowShift = new int[]{0, gap - 1, gap * 2 + 1};
        int indent = screenWidth / 7;
        for (int row = 0; row < 3; ++row) {
            // Right-side x values mirror the left ones about 176.
            slotX[row] = indent * (1 - row) + (screenWidth >> 1);
            slotY[row] = 45 + row * cellSize + (cellSize >> 1) + rowShift[row];
            slotX[row + 3] = 176 - indent * (1 - row)
                    - (screenWidth >> 1);
            slotY[row + 3] = 45 + row * cellSize + (cellSize >> 1)
                    + rowShift[row];
        }
    }
    
    public Slot(int index) {
        this.x = slotX[index];
        this.y = slotY[index];
    }
    
    public void select(int index) {
        this.x = slotX[index];
        this.y = slotY[index];
    }
    
    /**
     * The first owner wins; a later claim fails even by the same owner.
     */
    public final boolean claim(int owner) {
        if (this.claimedBy == -1) {
            this.claimedBy = owner;
            return true;
        } else {
            return false;
        }
    }
}
