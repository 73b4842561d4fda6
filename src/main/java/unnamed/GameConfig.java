package unnamed;

/**
 * Static state shared by the map, the script and the battle. It outlives each startLevel: the map
 * copies its units into the per-unit arrays every frame, and a return from battle rebuilds the map
 * from them. Per-unit arrays are indexed by the slot in the canvas's units array, which holds 50.
 */
final class GameConfig
{
    /** Step of the map script that runScript plays; each finished dialog or walk advances it. */
    static int phase;
    /** True while the script drives the map; the chapter end sets it false and hands over input. */
    static boolean scriptRunning;
    /** Index into GameStrings.winConditions and loseConditions: 0, then 1 and 2 at chapter ends. */
    static int stage;
    /** True during the enemy's turn; it hides the map cursor. */
    static boolean enemyPhase;
    /** Slot of the acting unit: the unit last found under the cursor, or the battle's attacker. */
    static int selectedUnit;
    /** Slot of the unit being attacked. */
    static int targetUnit;
    /** Types of the acting and the attacked unit, stored as a battle starts. */
    static int selectedType;
    static int targetType;
    /** True when the player's side attacks, false when the enemy's does. */
    static boolean playerAttacks;
    /** Type of the battle's player-side unit: 1, 2 or 4. */
    static int characterId;
    /** Type of the battle's enemy unit: 10 to 14. */
    static int foeType;
    /** Never set, so false: a true value would block every key but back and fire. */
    static boolean disabled;
    /** Never set, so false: a true value would stop the cursor selecting units. */
    static boolean selectLocked;
    /** Map tile the view scrolls to when a level starts; the map stores the cursor's tile. */
    static int startX;
    static int startY;
    /** Tile and active flag of each unit, used to respawn the map after a battle. */
    static int[] spawnX = new int[50];
    static int[] spawnY = new int[50];
    static boolean[] spawnFlags = new boolean[50];
    /** Copies of each unit's fields of the same name. */
    static boolean[] unitActed = new boolean[50];
    static int[] unitHealth = new int[50];
    static int[] unitMaxHealth = new int[50];
    static int[] unitMana = new int[50];
    static int[] unitMaxMana = new int[50];
    static int[] unitAttack = new int[50];
    static int[] unitDefence = new int[50];
    static int[] unitExperience = new int[50];
    static int[] unitLevel = new int[50];

    /**
     * The new-game values: the opening script runs from phase 0 with the view on the hero's tile
     * (14, 2). The per-unit arrays are left as they are: a new game spawns its units at fixed
     * tiles, and the map rewrites every slot in use each frame before anything reads them.
     */
    static void resetConfig()
    {
        phase = 0;
        scriptRunning = true;
        stage = 0;
        enemyPhase = false;
        selectedUnit = 0;
        targetUnit = 0;
        startX = 14;
        startY = 2;
    }
}
