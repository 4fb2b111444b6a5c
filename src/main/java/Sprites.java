import javax.microedition.lcdui.Image;

/**
 * Picks the images drawn for the units and the hero. A unit of kind k is image 41 + k facing left
 * (seated at tables 0..2, level 1) and 87 + k facing right (tables 3..5, level 2). The hero's skin
 * 1 images lie at 53..70 and skin 2 at the same ids + 46.
 */
final class Sprites {
    public static final int[] frameIds = {41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52};
    /**
     * The combo badge: x and y offsets, width and height of the part of image 16 that
     * drawImageAt clips out.
     */
    public static final int[] badgeRect = {0, 0, 12, 12};
    
    public static Image spriteFor(Player2 unit) {
        // Level 2 adds 46, turning 41 + k into 87 + k. frameIds has 12 entries, so kind must lie
        // in 0..11.
        return GameController.getImage(frameIds[unit.kind] + (unit.level == 2 ? 46 : 0));
    }
    
    /**
     * Walking right (moveKind 1) steps through 54..58 and left (2) through 59..63 as phase runs
     * 1..10. Resting at a counter (3) is the standing image 65, and moving up or down or standing
     * elsewhere (4) steps through 66..68.
     */
    public static Image pointerSprite(Pointer pointer, int skin) {
        int id;
        if (pointer.moveKind == 1) {
            // Phases 1..10 give phase % 5 as 1, 2, 3, 4, 0 twice over, so phase 5 and 10 show 54.
            id = 54 + pointer.phase % 5;
        } else if (pointer.moveKind == 2) {
            id = 59 + pointer.phase % 5;
        } else if (pointer.moveKind == 3) {
            id = 65;
        } else {
            id = 66 + pointer.phase % 3;
        }
        // Skin 1 adds 0 and skin 2 adds 46. For example the standing image 65 becomes 111.
        return GameController.getImage(id + (skin - 1) * 46);
    }
}
