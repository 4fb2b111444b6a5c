/**
 * One level's settings, read from the tables in GameScreen: row 0 holds the time limit in ms, the
 * three goal thresholds and the supply interval, row 1 the six table ranks (0 unused), and row 2
 * the cumulative limits that spawnUnit rolls against.
 */
final class LevelData {
    /**
     * One entry per row of GameScreen.levelData, filled by the static block below. The five bonus
     * levels live in their own fields.
     */
    public static final LevelData[] stages = new LevelData[GameScreen.levelData.length];
    public static final LevelData bonus303 = new LevelData(GameScreen.extraLevelData1);
    public static final LevelData bonus304 = new LevelData(GameScreen.extraLevelData2);
    public static final LevelData bonus305 = new LevelData(GameScreen.extraLevelData3);
    public static final LevelData bonus306 = new LevelData(GameScreen.extraLevelData4);
    public static final LevelData bonus307 = new LevelData(GameScreen.extraLevelData5);
    public final int timeLimit;
    public final int thresholdA;
    public final int thresholdB;
    public final int thresholdC;
    public final int supplyCount;
    public final int[] slotTypes;
    public final int[] unitWeights;
    
    static {
        // Static fields start in text order, so stages is already allocated when this loop fills
        // it.
        for (int i = 0; i < stages.length; ++i) {
            stages[i] = new LevelData(GameScreen.levelData[i]);
        }
    }
    
    private LevelData(int[][] rows) {
        this.timeLimit = rows[0][0];
        this.thresholdA = rows[0][1];
        this.thresholdB = rows[0][2];
        this.thresholdC = rows[0][3];
        this.supplyCount = rows[0][4];
        // These keep the very arrays of GameScreen's table with no copy, so a write through either
        // side shows in both.
        this.slotTypes = rows[1];
        this.unitWeights = rows[2];
    }
}
