/**
 * One kind of card. The cards are the static singletons of GameScreen, so identity equals is
 * enough to compare them. The type picks the card image, 174 + type.
 */
final class Card {
    public final int type;
    /**
     * Mood points that Player2.feed adds when the card is used up on a unit.
     */
    public final int points;
    
    public Card(int type) {
        this.type = type;
        // Only the left counter's cards carry points, 25 each. Every other type gets 0, so feeding
        // one adds nothing.
        this.points = this.isSpecial() ? 25 : 0;
    }
    
    /**
     * The cards of the left counter: the set of buildCardSet (5..8) and the two bonus cards (14,
     * 16). They are used up on a unit's mood instead of being served.
     */
    public boolean isSpecial() {
        return this.type >= 5 && this.type <= 8 || this.type == 14 || this.type == 16;
    }
}
