/*
 * Keeps the model behind a day cycle. loadTables reads one binary resource into parallel lookup
 * arrays: task groups with per-level schedules, events, resource buckets, timed status cards,
 * character states and their transitions, actions with rules, deck cards, maps, and rule sets.
 * initState then sizes and resets the mutable state from those tables. The clock counts minutes,
 * with 1000 delta units per minute, and resources, levels, offsets and weights are 16.16
 * fixed-point values where 65536 is one whole unit. advanceTime is the per-frame driver: it moves
 * the clock, drifts resources, expires or assigns status cards in 16 slots, moves character states
 * and draws new events into four pick slots, while triggerEvent, applyCard and the other entry
 * points react to calls from the host screen. writeState and readState stream the same fields in
 * the same order, so they must always change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tables filled once by loadTables sit beside game state that initState resets and writeState
 * saves. Most accessors index these arrays directly with ids from callers or from the data, so an
 * out-of-range id throws ArrayIndexOutOfBoundsException.
 */
public final class DayPlanner implements ResourceIndex, InputListener {

    /**
     * Width of every slotCounts row. Each row starts with all entries at -1 (unset), and the save
     * format streams exactly this many ints per character.
     */
    private int counterSlots = 10;
    /**
     * Owning screen. It gives access to the menu scene (sprites, banners, walks) and to the
     * progress store (type and object data), and it receives text slots and completion marks.
     */
    private GameScreen host;
    /**
     * One code per levelled entry. Its length also sizes resourceLevels, so entry i's level lives
     * in resourceLevels[i].
     */
    private short[] taskCodes;
    /**
     * Five gains per entry, one for each level 0 to 4, added by growResource in 16.16 form.
     */
    private int[][] taskGains;
    /**
     * Three values per entry, returned by getStepA, getStepB and getStepC.
     */
    private short[][] taskRanges;
    /**
     * Six values per entry, indexed by the entry's current level 0 to 5 in getStepLevel.
     */
    private short[][] taskBonuses;
    /**
     * Per-group value returned by getCardValueOf. Its length is the group count that advanceTime
     * uses when it rolls dailyGroup.
     */
    private short[] taskGroups;
    private short[] taskSpans;
    /**
     * Entity opcode that a group belongs to. matchesTarget and findGroup compare entity opcodes
     * against it, and setLast looks up a name for it.
     */
    private short[] taskSlots;
    /**
     * Character index tied to each group. canUseCard refuses the group while that character's
     * state has type flag 2.
     */
    private byte[] taskKinds;
    private short[] taskIcons;
    /**
     * Per group and level. Each row's length is the number of levels, so length - 1 is the top
     * level that is checked before moving up.
     */
    private short[][] stepRanges;
    private short[][] stepCosts;
    /**
     * Per group and level, a weekday bit set tested against dayMasks to decide on which days the
     * level is scheduled.
     */
    private short[][] stepMasks;
    /**
     * Start minute of the day per group and level, converted from HHMM at load. computeStateFlags
     * and nextMatchingTime use it as the scheduled start.
     */
    private short[][] stepCodes;
    /**
     * Closing minute of the day per group and level, also converted from HHMM. computeStateFlags
     * treats minutes past it as outside the slot, and applyNightRest advances the clock to it.
     */
    private short[][] stepWindows;
    /**
     * Four bytes per group and level: two pairs of (counter kind, needed value) checked by
     * canUseCard. A kind of -1 means that pair sets no requirement.
     */
    private byte[][][] stepActions;
    private short[] itemValues;
    private short[] itemCosts;
    private short[] itemWeights;
    /**
     * Per-phase event mask. Events whose phaseMasks entry shares a bit with it are the ones
     * counted in flagMask and unlocked by refreshCards. Both this table and itemWeights are
     * indexed by phase, so phase must be a valid index before they are read.
     */
    private int[] itemLimits;
    /**
     * One reward per event id. Its length is the number of events, and getReward falls back to
     * 0x233 outside it.
     */
    private short[] rewardValues;
    /**
     * Bit set per event. Bits 1, 2 and 4 are kinds balanced when drawing. Bit 8 keeps the event
     * out of random draws, and 0x400 limits it to phase 6. Bit 0x800, together with 0x1000, 0x2000
     * or 0x4000, ties the event to map 0, 1 or 2.
     */
    private int[] phaseMasks;
    /**
     * Number of resource buckets. resources, resourceMax, resourceRate and resourceTarget all have
     * this length.
     */
    private int bucketCount;
    private short[] rewardLimits;
    /**
     * Per-bucket tables: a reward value, base and maximum starting values, penalty bits, the
     * thresholds below which those bits apply, and two further values read by getters.
     */
    private int[] baseResources;
    private int[] maxResources;
    private short[] penalties;
    private int[] thresholds;
    private short[] penaltyLimits;
    private short[] penaltyRates;
    /**
     * Event ids that have a repeat timer. eventTimes holds one timestamp per entry, and
     * advanceTime fires the event again when its timer is more than 4320 minutes old.
     */
    private byte[] eventCodes;
    /**
     * Number of status cards. advanceTime tries each index below it for automatic assignment.
     */
    private int cardCount;
    private short[] cardTextIds;
    /**
     * Per card, a delay in clock minutes. advanceTime turns it into a timer limit of delay * 1000
     * delta units.
     */
    private int[] cardDelays;
    /**
     * Per card, the card that replaces it when its timer runs out, or -1. While that parent is
     * active, canUseSlot refuses the child.
     */
    private byte[] cardParents;
    /**
     * Per card, an index into eventTimes or -1. assignCard stops that timer and removeCard
     * restarts it from the current clock.
     */
    private byte[] slotOfCard;
    /**
     * Per-card flag bits. Bit 2 keeps an active card even when its requirements no longer hold;
     * bit 8 excludes the card from automatic assignment.
     */
    private byte[] taskFlags;
    /**
     * Per card, resource indexes with signed limits. canUseSlot accepts the card when any one of
     * them is met.
     */
    private byte[][] cardRequires;
    private int[][] cardRequireArgs;
    /**
     * Per card, pressure indexes and byte amounts that rebuildSlots sums.
     */
    private byte[][] cardEffects;
    private byte[][] cardEffectArgs;
    /**
     * Per card, resource indexes and amounts subtracted from resourceRate while the card is active
     * and given back when it leaves.
     */
    private byte[][] cardBonds;
    private int[][] cardBondArgs;
    /**
     * Label per rule-card kind, used in banners; getCardFlags returns the same value.
     */
    private short[] cardPriorities;
    /**
     * Per rule-card kind, another kind that takeCard releases first, or -1. It is stored as a byte
     * and widened on load.
     */
    private short[] cardNext;
    /**
     * Number of offset axes per character, which is the length of each cardOffsets row. addScore
     * uses axes 0 and 1.
     */
    private int cardVarCount;
    /**
     * Character-state tables indexed by state. pickCosts is passed to walkTo and returned by
     * getCardTag, cardSounds is the effect sequence played on entry, and cardTexts is the
     * announcement text.
     */
    private short[] pickCosts;
    /**
     * Type bits per state. Bits 1 and 2 gate the choices reached by positive and negative offsets
     * in collectCandidates, and bit 2 also blocks canUseCard. Bits 4, 8 and 0x10 raise events when
     * first entered, and 0x20 lets canEndPhase end the phase.
     */
    private byte[] cardTypeFlags;
    private short[] cardSounds;
    private short[] cardTexts;
    /**
     * Transitions out of each state: target state, offset axis and a signed threshold in whole
     * units. tryPickCard takes the first transition whose threshold is reached.
     */
    private byte[][] choiceCards;
    private byte[][] choiceSlots;
    private short[][] choiceWeights;
    /**
     * Number of characters, index 0 included. Loops over the other characters start at 1.
     */
    private int characterTotal;
    private short[] characterNameIds;
    private byte[] battleSlots;
    /**
     * Ten bytes per character. Only row 0 is changed (by setHint), and only row 0 is saved.
     */
    private byte[][] hintLevels;
    private short[] characterSlots;
    private byte[] cardRanks;
    private byte[] partnerIds;
    /**
     * Current group and level per character, with -1 for no group. Entry 0 is set by setLast and
     * saved; the other entries keep their loaded values.
     */
    private byte[] lastCard;
    private byte[] lastLevel;
    /**
     * Rule-card kinds held per character, with -1 for an empty place. initState resizes row 0 to
     * five places, and takeCard and releaseCard change it.
     */
    private byte[][] slotCards;
    /**
     * Per character, the deck mark indexes that applyCard may hand to that character.
     */
    private byte[][] slotValues;
    /**
     * Count of 12-byte card group rows, returned by getMapCount.
     */
    private int mapCount;
    private byte[][] cardGroups;
    /**
     * Label per rule index as chosen by getBestRule. Its length is also the number of weights per
     * character.
     */
    private short[] cardTargets;
    /**
     * Number of actions. Every per-action table below has this length.
     */
    private int attrCount;
    /**
     * Label per action. collectFrom and the other collectors append it beside the action id.
     */
    private short[] cardEnds;
    /**
     * Group per action. collectPair folds actions that share a group other than 4 into one entry.
     */
    private short[] cardGroupIds;
    /**
     * Per-action bits tested by applyCard and collectFrom for availability, phase, map and
     * placement.
     */
    private int[] cardFlagBits;
    /**
     * Extra per-action bits. 0x70 are the map gates and 0x100 means off-map only. 0x200 needs the
     * action listed in the map step, and 0xc is matched against slotCounts entry 2. 0x80 swaps
     * sides, 0x400 makes the map exclusive, and 0x2 is the phase test.
     */
    private int[] cardFlagArgs;
    private short[] actionPoses;
    /**
     * Per action, a list of rules held in parallel columns: required best rule, required rule-card
     * kind, state mask, flag bits, score gain, offset bonus, weight axis and amount, and the
     * choice code that applyCard returns. The state mask is stored inverted when its low bit is
     * set.
     */
    private byte[][] ruleCards;
    private byte[][] ruleSlots;
    private int[][] ruleMasks;
    private int[][] ruleFlags;
    private byte[][] ruleCosts;
    private byte[][] ruleAddA;
    private byte[][] ruleAddB;
    private byte[][] ruleAddC;
    private short[][] ruleCodes;
    /**
     * Per-action byte list read by getStepAt. Entries flagged 0x40000000 share entry 28's list.
     */
    private byte[][] cardNeeds;
    /**
     * Deck tables per card: the card value, two percent thresholds for rollChance, and four action
     * columns A to D. Each card also has a cost and three values, read by getDeckValue and
     * applyDeckAction.
     */
    private short[] deckCards;
    private byte[] thresholdA;
    private byte[] thresholdB;
    private byte[] actionA;
    private short[] deckCosts;
    private byte[] actionB;
    private short[] deckValuesA;
    private byte[] actionC;
    private short[] deckValuesB;
    private byte[] actionD;
    private short[] deckValuesC;
    /**
     * Deck mark tables: flag bits (bit 1 retires the mark when it is applied), slot, target, the
     * action that completes the mark, a linked item consumed on completion, a money amount, and
     * the list of actions that can hand the mark out.
     */
    private byte[] deckMarkFlags;
    private short[] deckSlots;
    private short[] deckTargets;
    private short[] deckPriorities;
    private short[] deckLinks;
    private short[] deckMarks;
    private short[][] deckExtra;
    /**
     * One int per map row in load order (the row numbers stored in mapDataD). It is read and
     * written through getSeed and setSeed and is saved.
     */
    private int[] seeds;
    /**
     * Ten ints per character, -1 when unset. Entry 0 is the current map or -1, and entry 1 is the
     * step within it. Entries 2, 4, 5 and 7 are read or written by the map checks and the event
     * draws.
     */
    private int[][] slotCounts;
    /**
     * Per map: id, flags, span, type, and start and end minutes converted from HHMM. The type is
     * the character row that loadTables writes the map into.
     */
    public short[] mapIds;
    private short[] mapFlags;
    public short[] mapSpans;
    private short[] mapTypes;
    private short[] mapStartMins;
    public short[] mapEndMins;
    /**
     * Per map and step: two counter kinds with needed values, checked by tryAdvance (-1 means
     * none). Each step also holds data rows A to E, whose global row numbers are in mapDataD, and
     * a list of action ids (mapDataF) with one byte each (mapDataG).
     */
    public short[][] mapSlots;
    private short[][] mapLimits;
    private short[][] mapLimitsB;
    private int[][] mapNeedA;
    private int[][] mapNeedB;
    public int[][][] mapDataA;
    private int[][][] mapDataB;
    public int[][][] mapDataC;
    public int[][][] mapDataD;
    public int[][][][] mapDataE;
    public int[][][] mapDataF;
    public int[][][] mapDataG;
    /**
     * Per rule set: comparisons (source, operator, value), then add and set lists applied when all
     * comparisons pass, and else-add and else-set lists applied otherwise. See evaluateRules.
     */
    private int[][] cmpSources;
    private int[][] cmpOps;
    private int[][] cmpValues;
    private int[][] opATypes;
    private int[][] opAValues;
    private int[][] opBTypes;
    private int[][] opBValues;
    private int[][] opCTypes;
    private int[][] opCValues;
    private int[][] opDTypes;
    private int[][] opDValues;
    private short[] rowIds;
    /**
     * Weekday bit for weekdays 0 to 6, tested against stepMasks in computeStateFlags and
     * nextMatchingTime.
     */
    public static final int[] dayMasks = { 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100 };
    /**
     * Text per weekday, used by setLast to name the day of the next scheduled start.
     */
    public static final int[] dayCards = { 0x2a0, 0x2a1, 0x2a2, 0x2a3, 0x2a4, 0x2a5, 0x2a6 };
    /**
     * Carry below one clock minute, in delta units. advanceClock adds to it and moves whole
     * thousands into clock.
     */
    private int elapsedMinutes;
    /**
     * Game time in minutes. The day is clock / 1440 and the minute of the day is clock % 1440.
     */
    private int clock;
    private int money;
    private int stress;
    private boolean active;
    /**
     * Highest rank reached so far; rankUp only raises it.
     */
    private byte rankLevel;
    /**
     * Day index stored by markRankTime, or -1 before the first mark. pickRankAction waits five
     * days after it.
     */
    private short rankTime;
    /**
     * Held count per type, sized from the progress store's type count. addCard caps it at the
     * type's order value.
     */
    private byte[] cardCounts;
    private int lastPick;
    private int lastPickB;
    /**
     * Per levelled entry, progress in 16.16. The integer part is the level (0 to 5) that getLevel
     * reads.
     */
    private int[] resourceLevels;
    public static final int[] weekdayBits = { 0x1, 0x2 };
    public static final int[] weekdayCards = { 0x2ac, 0x2ad };
    /**
     * Weekday on which the current group was assigned, or -1 once that day has passed. The group's
     * slot is not offered on that weekday.
     */
    private byte lastWeekday;
    /**
     * Number of getLoseCost calls since the last setLast. canAdvance needs at least 10.
     */
    private short actionTicks;
    /**
     * Penalty count since setLast. Three penalties clear the group, and getLoseCost lowers the
     * count every third tick.
     */
    private short streak;
    /**
     * Last level set per group, read by getCooldown.
     */
    private byte[] slotLevels;
    /**
     * Group that findGroup offers for the day. It is rerolled when dayTime passes 1440000 and is
     * -1 until the first roll.
     */
    private byte dailyGroup;
    /**
     * Delta units since the last daily reroll. initState sets it to 1440000 so the first
     * advanceTime call rerolls.
     */
    private int dayTime;
    /**
     * Current phase index, -1 after initState. computePhaseFlags maps phases 0 to 5 to flag bits,
     * and advanceTime treats phase 6 specially.
     */
    private byte phase;
    /**
     * Event drawn but not yet placed in a pick slot, or -1 when there is none. releasePending
     * places it; otherwise it is announced and dropped after 240000 delta units.
     */
    private byte pendingCard;
    /**
     * Position of the pseudo-random walk over events, kept between draws and saved.
     */
    private int scanCursor;
    /**
     * Delta units since the last draw or pending change. A new event is drawn after 120000 units
     * when nothing is pending.
     */
    private int pendingTime;
    /**
     * Four slots of drawn events, -1 when empty.
     */
    private byte[] pickSlots;
    /**
     * Completion bits, one per event counted in the current phase. The bits are numbered by
     * position among those events, not by event id.
     */
    private int flagMask;
    /**
     * Single-use and state bits. Bit 1 means all counted events are done and bit 2 that the chain
     * was claimed. triggerEvent sets 4 to 0x4000 for specific events, and pickRankAction sets 0x10
     * and 0x20.
     */
    private int flags;
    /**
     * Per eventCodes entry, the clock when its repeat timer last restarted, or -1 while the timer
     * is stopped.
     */
    private int[] eventTimes;
    /**
     * tickA counts calls for event 0x25 and tickB sums the amounts given to addTicks. Each is
     * cleared when its follow-up event is drawn.
     */
    private short tickA;
    private short tickB;
    /**
     * Ten clock stamps used by checkCooldowns, -1 when free.
     */
    private int[] recentTimes;
    /**
     * Delta units toward the next 500-unit resource drift step.
     */
    private int resourceTick;
    /**
     * Current resource values in 16.16, clamped to 0..100 by addResource.
     */
    private int[] resources;
    /**
     * Per-bucket scale used in the drift step, starting from maxResources.
     */
    private int[] resourceMax;
    /**
     * Per-bucket rate, 1.0 (65536) at start, lowered by the bonds of each active card.
     */
    private int[] resourceRate;
    /**
     * Per-bucket offset added in the drift step. setResourceTarget sets it and resetCycle clears
     * it.
     */
    private int[] resourceTarget;
    /**
     * Sixteen status card slots, -1 when empty.
     */
    private short[] activeCards;
    /**
     * Delta units per slot since its card was placed, capped at that card's delay limit.
     */
    private int[] slotTimers;
    /**
     * Card for each pressure level 0 to 11 as computed by rebuildSlots.
     */
    private static final short[] phaseCards = {
        0x19f, 0x1a0, 0x1a1, 0x1a2, 0x1a3, 0x1a4, 0x1a5, 0x1a6,
        0x1a7, 0x1a8, 0x1a9, 0x1aa
    };
    /**
     * Four pressure sums in 16.16, rebuilt from the active cards each time a slot changes.
     */
    private int[] pressure;
    /**
     * Level 0 to 11 and the value that chose it, both set by rebuildSlots.
     */
    private int pressureLevel;
    private int pressureValue;
    /**
     * State per character. State 0 is the starting state that tryPickSlot leaves.
     */
    private byte[] cardState;
    /**
     * Bit set per character. addBit and applyRuleBits add bits; clearBit and resetCycle remove
     * them.
     */
    private int[] cardFlagsX;
    /**
     * Signed offsets per character in 16.16. addScore moves them, every state change zeroes them,
     * and tryPickCard compares them with the choice thresholds.
     */
    private int[][] cardOffsets;
    /**
     * One weight per rule index for each character, in 16.16. Weights are capped at 200 and decay
     * over time, and the highest positive one is the best rule.
     */
    private int[][] cardWeights;
    /**
     * The last ten action ids per character, newest first, -1 when empty. findRule counts repeats
     * in it.
     */
    private short[][] cardHistory;
    /**
     * Per character, a use count for each held rule-card place, capped at 3.
     */
    private byte[][] cardUses;
    /**
     * Delta units toward the next 3000-unit decay of the character weights.
     */
    private int cycleTime;
    /**
     * Character whose best-rule changes are announced (-1 for none), and the delta units since it
     * was set. Focus lapses at 10000.
     */
    private int focusCard;
    private int focusTime;
    /**
     * Codes returned by rankCode, indexed by the low four bits of its argument.
     */
    private static final short[] rankCodes = {
        0x50d, 0x50c, 0x50b, 0xea, 0x50e,
        0x50f, 0x510
    };
    /**
     * Pairs of (tag value, mask). pickCardTag picks uniformly among the pairs whose mask shares a
     * bit with the id's tag bits.
     */
    private static final short[] cardTagTable = {
        0x1, 0x5, 0x2, 0xa5, 0x3, 0x9, 0x7, 0x121, 0x8, 0x105,
        0x9, 0x141, 0x11, 0x101, 0xb, 0x1, 0xd, 0x121, 0x12, 0x101,
        0x15, 0x105, 0x17, 0x101, 0x19, 0x101, 0x1a, 0x1, 0x1b, 0x201,
        0x1c, 0x101, 0x1d, 0x101, 0x1f, 0x101, 0x20, 0x131, 0x21, 0x431,
        0x22, 0x101, 0xea, 0x2
    };
    /**
     * Owning character per deck mark: -1 when free, or -2 once applyDeckMark has retired the mark.
     */
    private byte[] cardOwner;
    /**
     * Per deck mark, the clock of the last claim or completion, or -1 if never.
     */
    private int[] cardOwnerTime;
    /**
     * Delta units left in the idle pause. While it is non-zero, isIdle is true and advanceTime
     * skips its updates and counts it down.
     */
    private int idleLimit;
    /**
     * Up to 100 keyed entries, each with a value and a clock. The key is high << 8 | low, and -1
     * marks a free entry.
     */
    private short[] cardMap;
    private int[] cardMapValue;
    private int[] cardMapTime;

    public DayPlanner(GameScreen host) {
        this.host = host;
        for (int i = 0; i < characterTotal; i++) {
            for (int j = 0; j < counterSlots; j++) {
                slotCounts[i][j] = -1;
            }
        }
        // loadTables must come first, because initState sizes its arrays from taskCodes,
        // taskGroups, eventCodes, bucketCount, deckSlots and slotCards. If the load fails, the
        // failure shows up in initState as a NullPointerException.
        loadTables();
        initState();
    }

    /**
     * Finds the entry whose stored short equals id and replaces its low byte with value, keeping
     * the high byte. value is ORed in, so it should fit in eight bits, and because the key
     * changes, later lookups must use the new key. Example: entry 0x0305 with value 7 becomes
     * 0x0307.
     */
    public final void setOverride(int id, int value) {
        int index;
        if ((index = GameScreen.indexOfShort(0 | id, cardMap)) != -1) {
            int high = cardMap[index] & 0xff00;
            cardMap[index] = (short) (high | value);
        }
    }

    /**
     * Reads resource 74 section by section in a fixed order. Each section starts with its count,
     * and the readers must consume exactly the bytes written. Counts read with readByte are
     * signed, the later map and rule sections use unsigned read(), and the action count is a
     * short.
     */
    private void loadTables() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new ResourceStream(74));
            // The first-section arrays are kept in locals and copied to the fields only at the
            // end, so an IOException before then leaves all of them null. The map and rule-set
            // fields, in contrast, are filled as they are read.
            byte taskCount = in.readByte();
            short[] taskCodesRead = new short[taskCount];
            int[][] taskGainsRead = new int[taskCount][];
            short[][] taskRangesRead = new short[taskCount][];
            short[][] taskBonusesRead = new short[taskCount][];
            for (int i = 0; i < taskCount; i++) {
                taskCodesRead[i] = in.readShort();
                short[] range = new short[3];
                for (int j = 0; j < range.length; j++) {
                    range[j] = in.readShort();
                }
                taskRangesRead[i] = range;
                int[] gains = new int[5];
                for (int j = 0; j < 5; j++) {
                    gains[j] = in.readInt();
                }
                taskGainsRead[i] = gains;
                short[] bonuses = new short[6];
                for (int j = 0; j < 6; j++) {
                    bonuses[j] = in.readShort();
                }
                taskBonusesRead[i] = bonuses;
            }
            // Group section: per group its value, span, slot opcode, character, icon and a list of
            // levels.
            byte groupCount = in.readByte();
            short[] groupsRead = new short[groupCount];
            short[] spansRead = new short[groupCount];
            short[] slotsRead = new short[groupCount];
            byte[] kindsRead = new byte[groupCount];
            short[] iconsRead = new short[groupCount];
            short[][] stepRangesRead = new short[groupCount][];
            short[][] stepCostsRead = new short[groupCount][];
            short[][] stepMasksRead = new short[groupCount][];
            short[][] stepCodesRead = new short[groupCount][];
            short[][] stepWindowsRead = new short[groupCount][];
            byte[][][] stepActionsRead = new byte[groupCount][][];
            for (int i = 0; i < groupCount; i++) {
                groupsRead[i] = in.readShort();
                spansRead[i] = in.readShort();
                slotsRead[i] = in.readShort();
                kindsRead[i] = in.readByte();
                // These two shorts are skipped so the following fields line up.
                in.readShort();
                in.readShort();
                iconsRead[i] = in.readShort();
                // Each level stores a range, a cost, a weekday mask, HHMM start and end times, and
                // a four-part requirement.
                byte stepCount = in.readByte();
                short[] ranges = new short[stepCount];
                short[] costs = new short[stepCount];
                short[] masks = new short[stepCount];
                short[] starts = new short[stepCount];
                short[] ends = new short[stepCount];
                byte[][] actions = new byte[stepCount][];
                for (int j = 0; j < stepCount; j++) {
                    ranges[j] = in.readShort();
                    costs[j] = in.readShort();
                    masks[j] = in.readShort();
                    short start = in.readShort();
                    short end = in.readShort();
                    // times are stored as HHMM and kept as minutes of the day
                    int startMinute = start % 100 + start / 100 * 60;
                    int endMinute = end % 100 + end / 100 * 60;
                    // Example: a stored 1730 becomes 30 + 17 * 60 = 1050 minutes.
                    starts[j] = (short) startMinute;
                    ends[j] = (short) endMinute;
                    byte[] action = new byte[4];
                    // Counter kinds are stored as shorts and narrowed to bytes; the needed values
                    // are single bytes.
                    action[0] = (byte) in.readShort();
                    action[1] = in.readByte();
                    action[2] = (byte) in.readShort();
                    action[3] = in.readByte();
                    actions[j] = action;
                }
                stepRangesRead[i] = ranges;
                stepCostsRead[i] = costs;
                stepMasksRead[i] = masks;
                stepCodesRead[i] = starts;
                stepWindowsRead[i] = ends;
                stepActionsRead[i] = actions;
            }
            // Item section. itemWeights and itemLimits are later indexed by phase.
            byte itemCount = in.readByte();
            short[] itemValuesRead = new short[itemCount];
            short[] itemCostsRead = new short[itemCount];
            short[] itemWeightsRead = new short[itemCount];
            int[] itemLimitsRead = new int[itemCount];
            for (int i = 0; i < itemCount; i++) {
                itemValuesRead[i] = in.readShort();
                itemCostsRead[i] = in.readShort();
                itemWeightsRead[i] = in.readShort();
                itemLimitsRead[i] = in.readInt();
            }
            // Event section: a reward and a phase mask per event.
            byte rewardCount = in.readByte();
            short[] rewardValuesRead = new short[rewardCount];
            int[] phaseMasksRead = new int[rewardCount];
            for (int i = 0; i < rewardCount; i++) {
                rewardValuesRead[i] = in.readShort();
                phaseMasksRead[i] = in.readInt();
            }
            // Resource bucket section. Its count becomes bucketCount and sizes the runtime
            // resource arrays in initState.
            byte bucketCountRead = in.readByte();
            short[] rewardLimitsRead = new short[bucketCountRead];
            int[] baseRead = new int[bucketCountRead];
            int[] maxRead = new int[bucketCountRead];
            short[] penaltiesRead = new short[bucketCountRead];
            int[] thresholdsRead = new int[bucketCountRead];
            short[] penaltyLimitsRead = new short[bucketCountRead];
            short[] penaltyRatesRead = new short[bucketCountRead];
            for (int i = 0; i < bucketCountRead; i++) {
                rewardLimitsRead[i] = in.readShort();
                baseRead[i] = in.readInt();
                maxRead[i] = in.readInt();
                penaltiesRead[i] = in.readShort();
                thresholdsRead[i] = in.readInt();
                penaltyLimitsRead[i] = in.readShort();
                penaltyRatesRead[i] = in.readShort();
            }
            byte[] eventCodesRead = new byte[in.readByte()];
            in.readFully(eventCodesRead);
            // Status card section. Each card carries its requirement list, pressure effect list
            // and rate bond list, each with its own count byte.
            byte cardCountRead = in.readByte();
            short[] cardTextIdsRead = new short[cardCountRead];
            int[] cardDelaysRead = new int[cardCountRead];
            byte[] parentsRead = new byte[cardCountRead];
            byte[] slotOfCardRead = new byte[cardCountRead];
            byte[] taskFlagsRead = new byte[cardCountRead];
            byte[][] requiresRead = new byte[cardCountRead][];
            int[][] requireArgsRead = new int[cardCountRead][];
            byte[][] effectsRead = new byte[cardCountRead][];
            byte[][] effectArgsRead = new byte[cardCountRead][];
            byte[][] bondsRead = new byte[cardCountRead][];
            int[][] bondArgsRead = new int[cardCountRead][];
            for (int i = 0; i < cardCountRead; i++) {
                cardTextIdsRead[i] = in.readShort();
                cardDelaysRead[i] = in.readInt();
                parentsRead[i] = in.readByte();
                slotOfCardRead[i] = in.readByte();
                taskFlagsRead[i] = in.readByte();
                byte requireCount = in.readByte();
                byte[] requires = new byte[requireCount];
                int[] requireArgs = new int[requireCount];
                for (int j = 0; j < requireCount; j++) {
                    requires[j] = in.readByte();
                    requireArgs[j] = in.readInt();
                }
                requiresRead[i] = requires;
                requireArgsRead[i] = requireArgs;
                byte effectCount = in.readByte();
                byte[] effects = new byte[effectCount];
                byte[] effectArgs = new byte[effectCount];
                for (int j = 0; j < effectCount; j++) {
                    // Effect targets are stored as shorts and narrowed to bytes.
                    effects[j] = (byte) in.readShort();
                    effectArgs[j] = in.readByte();
                }
                effectsRead[i] = effects;
                effectArgsRead[i] = effectArgs;
                byte bondCount = in.readByte();
                byte[] bonds = new byte[bondCount];
                int[] bondArgs = new int[bondCount];
                for (int j = 0; j < bondCount; j++) {
                    bonds[j] = in.readByte();
                    bondArgs[j] = in.readInt();
                }
                bondsRead[i] = bonds;
                bondArgsRead[i] = bondArgs;
            }
            // Rule-card kind section: the label, and the kind that takeCard releases first, stored
            // as a byte.
            byte priorityCount = in.readByte();
            short[] prioritiesRead = new short[priorityCount];
            short[] nextRead = new short[priorityCount];
            for (int i = 0; i < priorityCount; i++) {
                prioritiesRead[i] = in.readShort();
                nextRead[i] = in.readByte();
            }
            // The offset axis count per character, followed by the character-state section.
            byte varCount = in.readByte();
            byte stateCount = in.readByte();
            short[] pickCostsRead = new short[stateCount];
            byte[] typeFlagsRead = new byte[stateCount];
            short[] soundsRead = new short[stateCount];
            short[] textsRead = new short[stateCount];
            byte[][] choiceCardsRead = new byte[stateCount][];
            byte[][] choiceSlotsRead = new byte[stateCount][];
            short[][] choiceWeightsRead = new short[stateCount][];
            for (int i = 0; i < stateCount; i++) {
                pickCostsRead[i] = in.readShort();
                typeFlagsRead[i] = in.readByte();
                soundsRead[i] = in.readShort();
                textsRead[i] = in.readShort();
                // Choice counts are unsigned, so a state can have up to 255 transitions.
                int choiceCount = in.readUnsignedByte();
                byte[] cards = new byte[choiceCount];
                byte[] slots = new byte[choiceCount];
                short[] weights = new short[choiceCount];
                for (int j = 0; j < choiceCount; j++) {
                    cards[j] = in.readByte();
                    slots[j] = in.readByte();
                    weights[j] = in.readShort();
                }
                choiceCardsRead[i] = cards;
                choiceSlotsRead[i] = slots;
                choiceWeightsRead[i] = weights;
            }
            // Character section. slotCounts is allocated here because the map section below writes
            // into it.
            byte characterCount = in.readByte();
            short[] nameIdsRead = new short[characterCount];
            byte[] battleSlotsRead = new byte[characterCount];
            byte[][] hintLevelsRead = new byte[characterCount][10];
            short[] characterSlotsRead = new short[characterCount];
            byte[] ranksRead = new byte[characterCount];
            byte[] partnersRead = new byte[characterCount];
            byte[] lastCardRead = new byte[characterCount];
            byte[] lastLevelRead = new byte[characterCount];
            byte[][] slotCardsRead = new byte[characterCount][];
            byte[][] slotValuesRead = new byte[characterCount][];
            slotCounts = new int[characterCount][];
            for (int i = 0; i < characterCount; i++) {
                nameIdsRead[i] = in.readShort();
                battleSlotsRead[i] = in.readByte();
                for (int j = 0; j < 10; j++) {
                    hintLevelsRead[i][j] = in.readByte();
                }
                characterSlotsRead[i] = in.readShort();
                ranksRead[i] = in.readByte();
                partnersRead[i] = in.readByte();
                lastCardRead[i] = in.readByte();
                lastLevelRead[i] = in.readByte();
                // The held rule-card kinds and the deck mark list are each prefixed by their
                // length.
                byte[] slotCardsEntry = new byte[in.readByte()];
                in.readFully(slotCardsEntry);
                slotCardsRead[i] = slotCardsEntry;
                byte[] slotValuesEntry = new byte[in.readByte()];
                in.readFully(slotValuesEntry);
                slotValuesRead[i] = slotValuesEntry;
                slotCounts[i] = new int[counterSlots];
                for (int j = 0; j < counterSlots; j++) {
                    slotCounts[i][j] = -1;
                }
            }
            // Card group rows of 12 bytes each.
            byte groupTableCount = in.readByte();
            byte[][] cardGroupsRead = new byte[groupTableCount][12];
            for (int i = 0; i < groupTableCount; i++) {
                for (int j = 0; j < 12; j++) {
                    cardGroupsRead[i][j] = in.readByte();
                }
            }
            byte targetCount = in.readByte();
            short[] targetsRead = new short[targetCount];
            for (int i = 0; i < targetCount; i++) {
                targetsRead[i] = in.readShort();
            }
            // Action section, with a 16-bit count.
            short attrCountRead = in.readShort();
            short[] endsRead = new short[attrCountRead];
            short[] groupIdsRead = new short[attrCountRead];
            int[] flagBitsRead = new int[attrCountRead];
            int[] flagArgsRead = new int[attrCountRead];
            short[] posesRead = new short[attrCountRead];
            byte[][] needsRead = new byte[attrCountRead][];
            byte[][] ruleCardsRead = new byte[attrCountRead][];
            byte[][] ruleSlotsRead = new byte[attrCountRead][];
            int[][] ruleMasksRead = new int[attrCountRead][];
            int[][] ruleFlagsRead = new int[attrCountRead][];
            byte[][] ruleCostsRead = new byte[attrCountRead][];
            byte[][] ruleAddARead = new byte[attrCountRead][];
            byte[][] ruleAddBRead = new byte[attrCountRead][];
            byte[][] ruleAddCRead = new byte[attrCountRead][];
            short[][] ruleCodesRead = new short[attrCountRead][];
            for (int i = 0; i < attrCountRead; i++) {
                endsRead[i] = in.readShort();
                groupIdsRead[i] = in.readShort();
                int flagBits = in.readInt();
                flagBitsRead[i] = flagBits;
                flagArgsRead[i] = in.readInt();
                posesRead[i] = in.readShort();
                // Each action's rule list, read field by field for each rule.
                byte ruleCount = in.readByte();
                byte[] cards = new byte[ruleCount];
                byte[] slots = new byte[ruleCount];
                int[] masks = new int[ruleCount];
                int[] ruleFlagsEntry = new int[ruleCount];
                byte[] costs = new byte[ruleCount];
                byte[] addA = new byte[ruleCount];
                byte[] addB = new byte[ruleCount];
                byte[] addC = new byte[ruleCount];
                short[] codes = new short[ruleCount];
                for (int j = 0; j < ruleCount; j++) {
                    cards[j] = in.readByte();
                    slots[j] = in.readByte();
                    int mask = in.readInt();
                    ruleFlagsEntry[j] = in.readInt();
                    costs[j] = in.readByte();
                    addA[j] = in.readByte();
                    addB[j] = in.readByte();
                    addC[j] = in.readByte();
                    codes[j] = in.readShort();
                    // A set low bit means the mask is stored inverted. Example: a stored 5 becomes
                    // ~5, which has bit 2 set but bit 4 clear, so findRule accepts every state
                    // except the one mapped to 4. Bit 0 never matches any state bit.
                    masks[j] = (mask & 1) != 0 ? ~mask : mask;
                }
                // The count byte is consumed in both branches; when flag 0x40000000 is set, no
                // list bytes follow.
                byte needCount = in.readByte();
                byte[] needs;
                // needsRead[28] is only filled once entry 28 has been read, so entries using this
                // flag must come after it.
                if ((flagBits & 0x40000000) != 0) {
                    // shares the list already read for entry 28
                    needs = needsRead[28];
                } else {
                    needs = new byte[needCount];
                    in.readFully(needs);
                }
                ruleCardsRead[i] = cards;
                ruleSlotsRead[i] = slots;
                ruleMasksRead[i] = masks;
                ruleFlagsRead[i] = ruleFlagsEntry;
                ruleCostsRead[i] = costs;
                ruleAddARead[i] = addA;
                ruleAddBRead[i] = addB;
                ruleAddCRead[i] = addC;
                ruleCodesRead[i] = codes;
                needsRead[i] = needs;
            }
            // Deck section: one row of thresholds and four action columns per card.
            byte deckCount = in.readByte();
            short[] deckCardsRead = new short[deckCount];
            byte[] thresholdARead = new byte[deckCount];
            byte[] thresholdBRead = new byte[deckCount];
            byte[] actionARead = new byte[deckCount];
            short[] deckCostsRead = new short[deckCount];
            byte[] actionBRead = new byte[deckCount];
            short[] valuesARead = new short[deckCount];
            byte[] actionCRead = new byte[deckCount];
            short[] valuesBRead = new short[deckCount];
            byte[] actionDRead = new byte[deckCount];
            short[] valuesCRead = new short[deckCount];
            for (int i = 0; i < deckCount; i++) {
                deckCardsRead[i] = in.readShort();
                thresholdARead[i] = in.readByte();
                thresholdBRead[i] = in.readByte();
                actionARead[i] = in.readByte();
                deckCostsRead[i] = in.readShort();
                actionBRead[i] = in.readByte();
                valuesARead[i] = in.readShort();
                actionCRead[i] = in.readByte();
                valuesBRead[i] = in.readShort();
                actionDRead[i] = in.readByte();
                valuesCRead[i] = in.readShort();
            }
            // Deck mark section. Its count later sizes cardOwner and cardOwnerTime in initState.
            byte markCount = in.readByte();
            byte[] markFlagsRead = new byte[markCount];
            short[] deckSlotsRead = new short[markCount];
            short[] deckTargetsRead = new short[markCount];
            short[] deckPrioritiesRead = new short[markCount];
            short[] deckLinksRead = new short[markCount];
            short[] deckMarksRead = new short[markCount];
            short[][] deckExtraRead = new short[markCount][];
            for (int i = 0; i < markCount; i++) {
                markFlagsRead[i] = in.readByte();
                deckSlotsRead[i] = in.readShort();
                deckTargetsRead[i] = in.readShort();
                deckPrioritiesRead[i] = in.readShort();
                deckLinksRead[i] = in.readShort();
                deckMarksRead[i] = in.readShort();
                byte extraCount = in.readByte();
                short[] extra = new short[extraCount];
                for (int j = 0; j < extraCount; j++) {
                    extra[j] = in.readShort();
                }
                deckExtraRead[i] = extra;
            }
            // Map section; its counts are read as unsigned single bytes.
            int mapTotal = in.read();
            mapIds = new short[mapTotal];
            mapFlags = new short[mapTotal];
            mapSpans = new short[mapTotal];
            mapTypes = new short[mapTotal];
            mapStartMins = new short[mapTotal];
            mapEndMins = new short[mapTotal];
            mapSlots = new short[mapTotal][];
            mapLimits = new short[mapTotal][];
            mapLimitsB = new short[mapTotal][];
            mapNeedA = new int[mapTotal][];
            mapNeedB = new int[mapTotal][];
            mapDataA = new int[mapTotal][][];
            mapDataB = new int[mapTotal][][];
            mapDataC = new int[mapTotal][][];
            mapDataD = new int[mapTotal][][];
            mapDataE = new int[mapTotal][][][];
            mapDataF = new int[mapTotal][][];
            mapDataG = new int[mapTotal][][];
            // Running row number across every map and step. It labels each row in mapDataD and
            // sizes seeds.
            int rowIndex = 0;
            for (int m = 0; m < mapTotal; m++) {
                mapIds[m] = in.readShort();
                mapFlags[m] = in.readShort();
                mapSpans[m] = in.readShort();
                // The type byte names the character row of slotCounts that receives this map's
                // index and step count below.
                mapTypes[m] = (byte) in.read();
                setStepCount(mapTypes[m], 0, m);
                short start = in.readShort();
                short end = in.readShort();
                // Same HHMM conversion as for group levels. Example: 2015 gives 15 + 20 * 60 =
                // 1215.
                int startMinute = start % 100 + start / 100 * 60;
                int endMinute = end % 100 + end / 100 * 60;
                mapStartMins[m] = (short) startMinute;
                mapEndMins[m] = (short) endMinute;
                int stepTotal = in.read();
                // Entry 1 of the same row receives the step count. A later map of the same type
                // overwrites both entries.
                setStepCount(mapTypes[m], 1, stepTotal);
                mapSlots[m] = new short[stepTotal];
                mapLimits[m] = new short[stepTotal];
                mapNeedA[m] = new int[stepTotal];
                mapLimitsB[m] = new short[stepTotal];
                mapNeedB[m] = new int[stepTotal];
                mapDataA[m] = new int[stepTotal][];
                mapDataB[m] = new int[stepTotal][];
                mapDataC[m] = new int[stepTotal][];
                mapDataD[m] = new int[stepTotal][];
                mapDataE[m] = new int[stepTotal][][];
                mapDataF[m] = new int[stepTotal][];
                mapDataG[m] = new int[stepTotal][];
                for (int s = 0; s < stepTotal; s++) {
                    mapSlots[m][s] = in.readShort();
                    mapLimits[m][s] = in.readShort();
                    mapNeedA[m][s] = in.readInt();
                    mapLimitsB[m][s] = in.readShort();
                    mapNeedB[m][s] = in.readInt();
                    // Rows per step: a byte, an int, a short, the global row number, and a list of
                    // ints.
                    int rowTotal = in.read();
                    mapDataA[m][s] = new int[rowTotal];
                    mapDataB[m][s] = new int[rowTotal];
                    mapDataC[m][s] = new int[rowTotal];
                    mapDataD[m][s] = new int[rowTotal];
                    mapDataE[m][s] = new int[rowTotal][];
                    for (int r = 0; r < rowTotal; r++) {
                        mapDataA[m][s][r] = in.read();
                        mapDataB[m][s][r] = in.readInt();
                        mapDataC[m][s][r] = in.readShort();
                        mapDataD[m][s][r] = rowIndex;
                        rowIndex++;
                        int valueTotal = in.read();
                        mapDataE[m][s][r] = new int[valueTotal];
                        for (int v = 0; v < valueTotal; v++) {
                            mapDataE[m][s][r][v] = in.readInt();
                        }
                    }
                    // Links per step: action ids checked by collectFrom's 0x200 gate, each with a
                    // byte.
                    int linkTotal = in.read();
                    mapDataF[m][s] = new int[linkTotal];
                    mapDataG[m][s] = new int[linkTotal];
                    for (int r = 0; r < linkTotal; r++) {
                        mapDataF[m][s][r] = in.readShort();
                        mapDataG[m][s][r] = in.read();
                    }
                }
            }
            seeds = new int[rowIndex];
            // Rule-set section, used by evaluateRules.
            int ruleSetTotal = in.read();
            cmpSources = new int[ruleSetTotal][];
            cmpOps = new int[ruleSetTotal][];
            cmpValues = new int[ruleSetTotal][];
            opATypes = new int[ruleSetTotal][];
            opAValues = new int[ruleSetTotal][];
            opBTypes = new int[ruleSetTotal][];
            opBValues = new int[ruleSetTotal][];
            opCTypes = new int[ruleSetTotal][];
            opCValues = new int[ruleSetTotal][];
            opDTypes = new int[ruleSetTotal][];
            opDValues = new int[ruleSetTotal][];
            rowIds = new short[ruleSetTotal];
            for (int r = 0; r < ruleSetTotal; r++) {
                rowIds[r] = in.readShort();
                // Each comparison is a source byte, an operator byte and an int value.
                int checkTotal = in.read();
                cmpSources[r] = new int[checkTotal];
                cmpOps[r] = new int[checkTotal];
                cmpValues[r] = new int[checkTotal];
                for (int c = 0; c < checkTotal; c++) {
                    cmpSources[r][c] = in.read();
                    cmpOps[r][c] = in.read();
                    cmpValues[r][c] = in.readInt();
                }
                // Then come the add, set, else-add and else-set lists, each made of (type byte,
                // int value) pairs.
                int addTotal = in.read();
                opATypes[r] = new int[addTotal];
                opAValues[r] = new int[addTotal];
                for (int c = 0; c < addTotal; c++) {
                    opATypes[r][c] = in.read();
                    opAValues[r][c] = in.readInt();
                }
                int setTotal = in.read();
                opBTypes[r] = new int[setTotal];
                opBValues[r] = new int[setTotal];
                for (int c = 0; c < setTotal; c++) {
                    opBTypes[r][c] = in.read();
                    opBValues[r][c] = in.readInt();
                }
                int elseAddTotal = in.read();
                opCTypes[r] = new int[elseAddTotal];
                opCValues[r] = new int[elseAddTotal];
                for (int c = 0; c < elseAddTotal; c++) {
                    opCTypes[r][c] = in.read();
                    opCValues[r][c] = in.readInt();
                }
                int elseSetTotal = in.read();
                opDTypes[r] = new int[elseSetTotal];
                opDValues[r] = new int[elseSetTotal];
                for (int c = 0; c < elseSetTotal; c++) {
                    opDTypes[r][c] = in.read();
                    opDValues[r][c] = in.readInt();
                }
            }
            // Only now, after every section has been read, are the first-section arrays published.
            this.taskCodes = taskCodesRead;
            this.taskGains = taskGainsRead;
            this.taskRanges = taskRangesRead;
            this.taskBonuses = taskBonusesRead;
            this.taskGroups = groupsRead;
            this.taskSpans = spansRead;
            this.taskSlots = slotsRead;
            this.taskKinds = kindsRead;
            this.taskIcons = iconsRead;
            this.stepRanges = stepRangesRead;
            this.stepCosts = stepCostsRead;
            this.stepMasks = stepMasksRead;
            this.stepCodes = stepCodesRead;
            this.stepWindows = stepWindowsRead;
            this.stepActions = stepActionsRead;
            this.itemValues = itemValuesRead;
            this.itemCosts = itemCostsRead;
            this.itemWeights = itemWeightsRead;
            this.itemLimits = itemLimitsRead;
            this.rewardValues = rewardValuesRead;
            this.phaseMasks = phaseMasksRead;
            this.bucketCount = bucketCountRead;
            this.rewardLimits = rewardLimitsRead;
            this.baseResources = baseRead;
            this.maxResources = maxRead;
            this.penalties = penaltiesRead;
            this.thresholds = thresholdsRead;
            this.penaltyLimits = penaltyLimitsRead;
            this.penaltyRates = penaltyRatesRead;
            this.eventCodes = eventCodesRead;
            this.cardCount = cardCountRead;
            this.cardTextIds = cardTextIdsRead;
            this.cardDelays = cardDelaysRead;
            this.cardParents = parentsRead;
            this.slotOfCard = slotOfCardRead;
            this.taskFlags = taskFlagsRead;
            this.cardRequires = requiresRead;
            this.cardRequireArgs = requireArgsRead;
            this.cardEffects = effectsRead;
            this.cardEffectArgs = effectArgsRead;
            this.cardBonds = bondsRead;
            this.cardBondArgs = bondArgsRead;
            this.cardPriorities = prioritiesRead;
            this.cardNext = nextRead;
            this.cardVarCount = varCount;
            this.pickCosts = pickCostsRead;
            this.cardTypeFlags = typeFlagsRead;
            this.cardSounds = soundsRead;
            this.cardTexts = textsRead;
            this.choiceCards = choiceCardsRead;
            this.choiceSlots = choiceSlotsRead;
            this.choiceWeights = choiceWeightsRead;
            this.characterTotal = characterCount;
            this.characterNameIds = nameIdsRead;
            this.battleSlots = battleSlotsRead;
            this.hintLevels = hintLevelsRead;
            this.characterSlots = characterSlotsRead;
            this.cardRanks = ranksRead;
            this.partnerIds = partnersRead;
            this.lastCard = lastCardRead;
            this.lastLevel = lastLevelRead;
            this.slotCards = slotCardsRead;
            this.slotValues = slotValuesRead;
            this.mapCount = groupTableCount;
            this.cardGroups = cardGroupsRead;
            this.cardTargets = targetsRead;
            this.attrCount = attrCountRead;
            this.cardEnds = endsRead;
            this.cardGroupIds = groupIdsRead;
            this.cardFlagBits = flagBitsRead;
            this.cardFlagArgs = flagArgsRead;
            this.actionPoses = posesRead;
            this.ruleCards = ruleCardsRead;
            this.ruleSlots = ruleSlotsRead;
            this.ruleMasks = ruleMasksRead;
            this.ruleFlags = ruleFlagsRead;
            this.ruleCosts = ruleCostsRead;
            this.ruleAddA = ruleAddARead;
            this.ruleAddB = ruleAddBRead;
            this.ruleAddC = ruleAddCRead;
            this.ruleCodes = ruleCodesRead;
            this.cardNeeds = needsRead;
            this.deckCards = deckCardsRead;
            this.thresholdA = thresholdARead;
            this.thresholdB = thresholdBRead;
            this.actionA = actionARead;
            this.deckCosts = deckCostsRead;
            this.actionB = actionBRead;
            this.deckValuesA = valuesARead;
            this.actionC = actionCRead;
            this.deckValuesB = valuesBRead;
            this.actionD = actionDRead;
            this.deckValuesC = valuesCRead;
            this.deckMarkFlags = markFlagsRead;
            this.deckSlots = deckSlotsRead;
            this.deckTargets = deckTargetsRead;
            this.deckPriorities = deckPrioritiesRead;
            this.deckLinks = deckLinksRead;
            this.deckMarks = deckMarksRead;
            this.deckExtra = deckExtraRead;
        } catch (IOException ex) {
            // the tables stay unloaded
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns the raw clock in minutes, not a day count; getDayIndex gives days since the start.
     */
    public final int getDay()
    {
        return clock;
    }

    /**
     * Minute of the day, 0 to 1439.
     */
    public final int getMinuteOfDay() {
        return clock % 1440;
    }

    /**
     * Static form for any time value. time must be non-negative for the result to fall in 0 to
     * 1439.
     */
    public static int minuteOfDay(int time) {
        return time % 1440;
    }

    public final int getWeekday() {
        return weekdayOf(clock);
    }

    /**
     * Weekday 0 to 6 counted from day 0, so day 7 is weekday 0 again.
     */
    private static int weekdayOf(int time) {
        return time / 1440 % 7;
    }

    /**
     * Day number modulo 16, then halved, giving 0 to 7 with each value lasting two days. Example:
     * day 5 gives 5 / 2 = 2, and day 17 gives 1 / 2 = 0.
     */
    public final int getWeekPart()
    {
        return clock / 1440 % 16 / 2;
    }

    /**
     * True for hours 6 through 17, which is minutes 360 to 1079 of the day.
     */
    public final boolean isDaytime() {
        boolean daytime = false;
        int hour;
        if ((hour = getMinuteOfDay() / 60) >= 6 && hour <= 17)
            daytime = true;
        return daytime;
    }

    /**
     * Whole days since the start at clock 840. Example: clock 2279 gives 1439 / 1440 = 0, and
     * clock 2280 gives 1.
     */
    public final int getDayIndex()
    {
        return (clock - 840) / 1440;
    }

    public final int getMoney()
    {
        return money;
    }

    public final int getStress()
    {
        return stress;
    }

    public final void addMoney(int amount)
    {
        // A negative amount lowers money and raises stress by the same size, and the thresholds
        // below are skipped. A positive amount fires the events again on every call while money
        // stays at or above each threshold.
        money += amount;
        if (amount < 0) {
            stress -= amount;
            return;
        }
        // Example: going from 800 to 1100 with +300 fires only event 0x43; at 5200 both events
        // fire.
        if (money >= 1000)
            triggerEvent(0x43);
        if (money >= 5000)
            triggerEvent(0x56);
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Adds delta units and moves whole thousands into clock, at 1000 units per minute. Only
     * amounts above 1000 carry, so exactly 1000 waits for the next call. Example: a carry of 2500
     * moves the clock 2 minutes, leaves 500, and tells the menu scene the range from the old clock
     * to the new one.
     */
    private void advanceClock(int millis) {
        elapsedMinutes += millis;
        if (elapsedMinutes > 1000) {
            int minutes = elapsedMinutes / 1000;
            elapsedMinutes -= minutes * 1000;
            int previous = clock;
            clock += minutes;
            host.getMenuScene().updateRange(previous, clock);
        }
    }

    /**
     * Fixed prices for three actions. 0xba costs 15 instead of 30 when the current group's level
     * has weekday-mask bit 2, and any other action is free.
     */
    public final int getPrice(int action) {
        if (action == 0x8b) {
            return 5;
        }
        if (action == 0x8e) {
            return 10;
        }
        if (action == 0xba) {
            byte group;
            if ((group = lastCard[0]) != -1
                    && (getStepMask(group, lastLevel[0]) & 0x2) != 0)
                return 15;
            return 30;
        }
        return 0;
    }

    /**
     * Days since the start plus every entry's level. A total of 15 or more is rank 2, and 5 or
     * more is rank 1. Example: day 3 with two entries at level 1 gives 5, which is rank 1.
     */
    public final int getRank() {
        int rank = getDayIndex();
        for (int i = 0; i < taskCodes.length; i++) {
            rank += getLevel(i);
        }
        if (rank >= 15) {
            return 2;
        }
        if (rank >= 5) {
            return 1;
        }
        return 0;
    }

    /**
     * Raises rankLevel only when the rank went up, and returns true once per rise.
     */
    public final boolean rankUp() {
        int newRank;
        if ((newRank = getRank()) > rankLevel) {
            rankLevel = (byte) newRank;
            return true;
        }
        return false;
    }

    public final void markRankTime() {
        rankTime = (short) getDayIndex();
    }

    /**
     * Returns each of two actions at most once: on layer 0 from day 3 on, and on layer 1 once five
     * days have passed since markRankTime. The flag set here makes later calls return -1.
     */
    public final int pickRankAction() {
        int day = getDayIndex();
        int mode;
        if ((mode = host.getProgressStore().getCurrentLayer()) == 0) {
            if (day >= 3 && !hasFlag(0x10)) {
                setFlag(0x10);
                return 0x31e;
            }
        } else if (mode == 1 && day - rankTime >= 5 && !hasFlag(0x20)) {
            setFlag(0x20);
            return 0x31f;
        }
        return -1;
    }

    /**
     * For which 0, the wait shrinks from 600 minutes as resources[1] nears its cap of 6553600,
     * using FixedMath for the ratio. Any other which waits 600 minutes.
     */
    public final int nextWakeTime(int which) {
        int now = clock, wake;
        if (which == 0)
            wake = now + FixedMath.multiply(65536 - FixedMath.divide(resources[1], 6553600), 600);
        else
            wake = now + 600;
        int next;
        // When a group is set and its next start, minus 60 minutes, lies ahead but within a day,
        // the earlier of the two times is used.
        if (lastCard[which] != -1 && (next = nextMatchingTime(which, now) - 60) > now && next - now < 1440)
            wake = Math.min(next, wake);
        return wake;
    }

    /**
     * Drain rates are given per 480 minutes. Example: 240 minutes lowers resource 1 by 240 *
     * 983040 / 480 = 491520, which is 7.5 in 16.16, unless card 21 is active. Minutes above 1310
     * make minutes * 1638400 exceed the int range.
     */
    public final void applyRest(int minutes) {
        advanceClock(minutes * 1000);
        addResourceIfUnused(1, minutes * -983040 / 480, 21);
        addResourceIfUnused(3, minutes * -1310720 / 480, 26);
        addResource(5, minutes * -1638400 / 480);
        // Resource 2 gains a flat 50 when it is below 35; otherwise it falls at 15 per 480
        // minutes.
        addResource(2, resources[2] < 2293760 ? 3276800 : minutes * -983040 / 480);
        // Starts the 2500-unit idle pause so advanceTime holds off its updates.
        idleLimit = 2500;
    }

    /**
     * Sleeps until the closing minute of character 0's current level, so a group must be set.
     * Example: closing at 420 with the clock at minute 1380 gives -960, which wraps to 480 minutes
     * ahead.
     */
    public final void applyNightRest() {
        int diff;
        if ((diff = getStepWindow(lastCard[0], lastLevel[0]) - getMinuteOfDay()) < 0)
            diff = diff + 1440;
        advanceClock(diff * 1000);
        // Fixed drains, each skipped while the card named in the call is active.
        addResourceIfUnused(1, -983040, 21);
        addResourceIfUnused(3, -1310720, 26);
        addResource(5, -1638400);
        addResource(2, resources[2] < 2293760 ? 3276800 : -983040);
        // Resource 0 drains only when the current group is not group 0, and not while card 18 is
        // active.
        if (lastCard[0] != 0)
            addResourceIfUnused(0, -1310720, 18);
        idleLimit = 2500;
    }

    /**
     * Moves the clock to target and applies the waking effects; target should not be earlier than
     * the clock.
     */
    public final void applyWakeUp(int target) {
        int now = clock;
        int minute;
        // Event 114 needs at least four hours of sleep and a wake minute strictly between 720 and
        // 1200.
        if (target >= now + 240 && (minute = target % 1440) > 720 && minute < 1200) {
            triggerEvent(114);
        }
        advanceClock((target - now) * 1000);
        Unit unit = host.getMenuScene().getRootSprite();
        // While the player's unit is in action 0xb1, a rule set replaces the fixed changes below:
        // 0x16 when the unit's handle row is on map 1, otherwise 0x1c.
        if (unit.getCurrentAction() == 0xb1) {
            boolean onMapOne = (getStepCount(unit.getHandle(), 0) == 1);
            evaluateRules(onMapOne ? 0x16 : 0x1c);
        } else {
            addResource(1, 6553600);
            addResource(2, -655360);
            addResourceIfUnused(0, -1310720, 18);
            addResourceIfUnused(3, -983040, 26);
        }
        idleLimit = 2500;
    }

    public final int getCardCount(int card) {
        return cardCounts[card];
    }

    /**
     * Number of types held with a non-zero count, not the number of empty places.
     */
    public final int getFreeSlots() {
        return cardCounts.length - GameScreen.countByteValue(0, cardCounts);
    }

    /**
     * Type index of the index-th held type, found through the host's helper.
     */
    public final int getCardAt(int index) {
        return GameScreen.nthNonZeroByte(index, cardCounts);
    }

    /**
     * Adds delta and caps the result at the type's order value. There is no floor, so removing
     * more than is held leaves a negative count.
     */
    public final void addCard(int card, int delta) {
        int max = host.getProgressStore().getTypeOrder(card);
        cardCounts[card] = (byte) Math.min(max, cardCounts[card] + delta);
        // Gaining a solid type fires event 0x2a on every gain.
        if (delta > 0 && host.getProgressStore().isSolidType(card)) {
            triggerEvent(0x2a);
        }
    }

    /**
     * Builds two parallel records headed by cardEnds[id]. For each held type whose texture bits
     * include 0x40, parts gets the type id and partIds gets id. The B, C and D forms below differ
     * only in the type test.
     */
    public final void filterCardsA(short[] parts, short[] partIds, int id) {
        short size = cardEnds[id];
        GameScreen.initShortRecord(parts, size);
        GameScreen.initShortRecord(partIds, size);
        GameScene scene = host.getProgressStore();
        byte[] counts = cardCounts;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0 && (scene.getTypeTexture(i) & 0x40) != 0) {
                GameScreen.appendShortRecord(parts, scene.getTypeId(i));
                GameScreen.appendShortRecord(partIds, id);
            }
        }
    }

    /**
     * Same as filterCardsA, but tests isSolidType.
     */
    public final void filterCardsB(short[] parts, short[] partIds, int id) {
        short size = cardEnds[id];
        GameScreen.initShortRecord(parts, size);
        GameScreen.initShortRecord(partIds, size);
        GameScene scene = host.getProgressStore();
        byte[] counts = cardCounts;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0 && scene.isSolidType(i)) {
                GameScreen.appendShortRecord(parts, scene.getTypeId(i));
                GameScreen.appendShortRecord(partIds, id);
            }
        }
    }

    /**
     * Same as filterCardsA, but tests isOpenType.
     */
    final void filterCardsC(short[] parts, short[] partIds, int id) {
        short size = cardEnds[id];
        GameScreen.initShortRecord(parts, size);
        GameScreen.initShortRecord(partIds, size);
        GameScene scene = host.getProgressStore();
        byte[] counts = cardCounts;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0 && scene.isOpenType(i)) {
                GameScreen.appendShortRecord(parts, scene.getTypeId(i));
                GameScreen.appendShortRecord(partIds, id);
            }
        }
    }

    final void filterCardsD(short[] parts, short[] partIds, int id) {
        short size = cardEnds[id];
        GameScreen.initShortRecord(parts, size);
        GameScreen.initShortRecord(partIds, size);
        GameScene scene = host.getProgressStore();
        byte[] counts = cardCounts;
        for (int i = 0; i < counts.length; i++) {
            int label;
            // Tests texture bit 0x200 and leaves out label 1217.
            if (counts[i] > 0 && (scene.getTypeTexture(i) & 0x200) != 0 && (label = scene.getTypeId(i)) != 1217) {
                GameScreen.appendShortRecord(parts, label);
                GameScreen.appendShortRecord(partIds, id);
            }
        }
    }

    /**
     * Checks that every option is held before removing any, so a failed check leaves the counts
     * unchanged. A type listed twice passes with one in stock and is then lowered twice.
     */
    public final boolean tryConsumeItemOptions(int id) {
        GameScene scene;
        int count = (scene = host.getProgressStore()).getItemOptionCount(id);
        for (int i = 0; i < count; i++) {
            int item = scene.getItemOption(id, i);
            if (cardCounts[item] <= 0)
                return false;
        }
        for (int i = 0; i < count; i++) {
            addCard(scene.getItemOption(id, i), -1);
        }
        // Remembered only on success.
        lastPick = id;
        return true;
    }

    public final int getLastPick() {
        return lastPick;
    }

    /**
     * Same two-pass check and removal as tryConsumeItemOptions, applied to the NPC option list.
     */
    final boolean tryConsumeNpcOptions(int id) {
        GameScene scene;
        int count = (scene = host.getProgressStore()).getNpcOptionCount(id);
        for (int i = 0; i < count; i++) {
            int item = scene.getNpcOption(id, i);
            if (cardCounts[item] <= 0)
                return false;
        }
        for (int i = 0; i < count; i++) {
            addCard(scene.getNpcOption(id, i), -1);
        }
        lastPickB = id;
        return true;
    }

    final int getLastPickB() {
        return lastPickB;
    }

    public final boolean hasCardTwo()
    {
        if (cardCounts[2] > 0) {
            return true;
        }
        return false;
    }

    public final boolean isPlayerUpgradePending() {
        return host.getMenuScene().getRootSprite().hasPendingUpgrade();
    }

    public final boolean hasCardOne() {
        if (cardCounts[1] > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasCardZero() {
        if (cardCounts[0] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the raw 16.16 level entry, not a value from resources.
     */
    public final int getResource(int index) {
        return resourceLevels[index];
    }

    public final int getCardTotal() {
        return taskCodes.length;
    }

    public final int getCardCode(int id) {
        return taskCodes[id];
    }

    public final int getStepA(int id) {
        return taskRanges[id][0];
    }

    public final int getStepB(int id) {
        return taskRanges[id][1];
    }

    public final int getStepC(int id) {
        return taskRanges[id][2];
    }

    /**
     * Looks up the bonus for the entry's current level, 0 to 5.
     */
    public final int getStepLevel(int id) {
        return taskBonuses[id][getLevel(id)];
    }

    /**
     * Integer part of the 16.16 value. Example: 163840 is 2.5, so the level is 2.
     */
    public final int getLevel(int idx) {
        return resourceLevels[idx] / 65536;
    }

    /**
     * Adds the gain for the current level, 66 percent more when card 0x21 is active (the card is
     * consumed), and caps the result at the next whole level, so one call crosses at most one
     * level. At level 5 growth stops.
     */
    public final void growResource(int idx) {
        int[] levels = resourceLevels;
        int level;
        if ((level = getLevel(idx)) < 5) {
            int gain = taskGains[idx][level];
            if (hasCardFlag(0x21)) {
                removeCard(0x21);
                gain += gain * 66 / 100;
            }
            levels[idx] += gain;
            // Example: at 1.9 (124518), a gain of 32768 reaches 157286 and is capped to 131072,
            // which is level 2.
            levels[idx] = Math.min(levels[idx], 65536 * (level + 1));
        }
    }

    /**
     * Sets character 0's group and level, or clears the group with id -1, and then shows the
     * change.
     */
    public final void setLast(int id, int level) {
        byte prevId = lastCard[0];
        byte prevLvl = lastLevel[0];
        // These writes must come before nextMatchingTime below, which reads the new group.
        lastCard[0] = (byte) id;
        lastLevel[0] = (byte) level;
        if (id != -1) {
            slotLevels[id] = (byte) level;
        }
        // Ticks and penalties count only for the current assignment.
        actionTicks = 0;
        streak = 0;
        if (id != -1) {
            // A newly assigned group is not offered again today; computeStateFlags clears this
            // mark on a later weekday.
            if (prevId != id) {
                lastWeekday = (byte) weekdayOf(clock);
            }
            GameScreen screen;
            MenuScene sfxScene = (screen = host).getMenuScene();
            // Picks the tone: same group moved up, same group not moved up, or a different group.
            int rewardTone = prevId == id ? (level > prevLvl ? 0x28e : 0x290) : 0x28d;
            int nextWeekday = weekdayOf(nextMatchingTime(0, clock));
            int dayCard;
            // If the next start falls tomorrow, a fixed text is used instead of the weekday name.
            if (weekdayOf(clock + 1440) == nextWeekday) {
                dayCard = 0x2a7;
            } else {
                dayCard = dayCards[nextWeekday];
            }
            Effect dayEffect = screen.getText(dayCard);
            Effect current = screen.nextTextBuffer();
            screen.appendTime(stepCodes[id][level]);
            screen.setSlotTriple(rewardTone, dayEffect, current,
                    screen.getText(screen.getProgressStore().getNameId(taskSlots[id])));
            int rewardMode = 0;
            if (prevId == id && level > prevLvl) {
                rewardMode = 4;
            } else if (id != -1) {
                rewardMode = 3;
            }
            // rewardMode is 4 for a move up within the same group and 3 otherwise.
            sfxScene.startWalk(-11, getStepRange(id, level), rewardMode);
        }
    }

    /**
     * Returns the current level's cost, plus 66 percent with card 0x20 or else 25 percent with
     * card 0x22, and adds that cost to money. Example: a cost of 60 with 0x22 gives 60 + 15 = 75.
     * A group must be set.
     */
    public final int getLoseCost() {
        int cost = getStepCost(lastCard[0], lastLevel[0]);
        if (hasCardFlag(0x20)) {
            cost += cost * 66 / 100;
        } else if (hasCardFlag(0x22)) {
            cost += cost * 25 / 100;
        }
        addMoney(cost);
        actionTicks++;
        // Every third tick (2, 5, 8, ...) forgives one penalty.
        if (actionTicks % 3 == 2 && streak > 0) {
            streak--;
        }
        return cost;
    }

    /**
     * Three penalties reached before enough ticks forgive them clear the group.
     */
    public final void addPenalty() {
        streak++;
        if (streak >= 3) {
            setLast(-1, 0);
        }
    }

    /**
     * Counter kinds used by level requirements. Kind 2 is actionTicks, and kind 3 counts
     * characters from index 1 whose state has type bit 0x10. Unknown kinds fall back to level 0.
     */
    public final int getCounter(int kind) {
        switch (kind) {
        case 1:
            return getLevel(2);
        case 2:
            return actionTicks;
        case 3: {
            int count = 0;
            for (int i = 1; i < characterTotal; i++) {
                byte state = cardState[i];
                if ((cardTypeFlags[state] & 0x10) != 0)
                    count++;
            }
            return count;
        }
        case 4:
            return getLevel(4);
        case 5:
            return getLevel(3);
        case 6:
            return getLevel(5);
        default:
            return getLevel(0);
        }
    }

    /**
     * This mirrors getCounter but also handles -1 (no requirement), 7 (step of character 0) and 8
     * (raw money). The map limits use it.
     */
    private int getCounterValue(int kind) {
        switch (kind) {
        case -1:
            return 0;
        case 1:
            return getLevel(2);
        case 2:
            return actionTicks;
        case 3: {
            int count = 0;
            for (int i = 1; i < characterTotal; i++) {
                byte state = cardState[i];
                if ((cardTypeFlags[state] & 0x10) != 0)
                    count++;
            }
            return count;
        }
        case 4:
            return getLevel(4);
        case 5:
            return getLevel(3);
        case 6:
            return getLevel(5);
        case 7:
            return getStepCount(0, 4);
        case 8:
            return money;
        default:
            return getLevel(0);
        }
    }

    /**
     * Moves character 0 to the next step of its current map when both of the current step's limits
     * are met; a limit kind of -1 is always met. Example: limit kind 8 with a need of 500 passes
     * once money is at least 500.
     */
    public final boolean tryAdvance() {
        int mapId;
        int step;
        if ((mapId = getStepCount(0, 0)) != -1 && (step = getStepCount(0, 1)) < mapSlots[mapId].length
                && (mapLimits[mapId][step] == -1 || getCounterValue(mapLimits[mapId][step]) >= mapNeedA[mapId][step])
                && (mapLimitsB[mapId][step] == -1 || getCounterValue(mapLimitsB[mapId][step]) >= mapNeedB[mapId][step])) {
            // The step can reach mapSlots[mapId].length, after which no further advance is
            // possible.
            setStepCount(0, 1, step + 1);
            return true;
        }
        return false;
    }

    /**
     * Icon card for each counter kind, with a default for all other kinds.
     */
    public static int getCardIcon(int kind) {
        int card;
        switch (kind) {
        case 1:
            card = 0x203;
            break;
        case 2:
            card = 0x2d7;
            break;
        case 3:
            card = 0x2d6;
            break;
        case 4:
            card = 0x211;
            break;
        case 5:
            card = 0x20a;
            break;
        default:
            card = 0x1f5;
            break;
        }
        return card;
    }

    /**
     * Both requirement pairs must be met, and the group's character must not be in a state with
     * type bit 2.
     */
    public final boolean canUseCard(int group, int level) {
        byte[] requirement = stepActions[group][level];
        byte firstKind = requirement[0];
        byte firstNeed = requirement[1];
        if (firstKind != -1 && getCounter(firstKind) < firstNeed)
            return false;
        byte secondKind = requirement[2];
        byte secondNeed = requirement[3];
        if (secondKind != -1 && getCounter(secondKind) < secondNeed)
            return false;
        byte character = taskKinds[group];
        byte state = cardState[character];
        if ((cardTypeFlags[state] & 2) != 0)
            return false;
        return true;
    }

    /**
     * Needs a group to be set. The next level must exist and be usable, and at least 10 ticks must
     * have passed at the current level.
     */
    public final boolean canAdvance() {
        byte group = lastCard[0];
        byte level;
        if ((level = lastLevel[0]) < stepRanges[group].length - 1 && canUseCard(group, level + 1)
                && actionTicks >= 10)
            return true;
        return false;
    }

    /**
     * For a null entity or opcodes 82 and 46, offers the daily group from 07:30 to 18:30 if it is
     * not the current group. For any other entity, returns the group whose slot is the entity's
     * opcode, or -1.
     */
    public final int findGroup(Entity entity) {
        byte group = lastCard[0];
        int result = -1;
        if (entity == null || entity.getOpcode() == 82 || entity.getOpcode() == 46) {
            int minute;
            if ((minute = getMinuteOfDay()) >= 450 && minute <= 1110 && dailyGroup != group)
                result = dailyGroup;
        } else
            result = GameScreen.indexOfShort(entity.getOpcode(), taskSlots);
        return result;
    }

    /**
     * Last level minus one, never below 0; a group of -1 gives 0.
     */
    public final int getCooldown(int group) {
        if (group == -1)
            return 0;
        return Math.max(slotLevels[group] - 1, 0);
    }

    public final int getStateFlags(int which) {
        return computeStateFlags(which, clock);
    }

    /**
     * Returns bits for a given time: 1 up to 30 minutes before the start, 2 for the first hour
     * after it, 4 from then until closing, and 8 outside the slot or with no group. It adds 0x20
     * inside the map window and 0x10 inside the sleep window.
     */
    public final int computeStateFlags(int which, int timeMin) {
        int weekday = weekdayOf(timeMin);
        int tod = timeMin % 1440;
        // The default sleep window ends at 08:00; rule cards 13 and 14 shift it, and on a map it
        // ends at 18:00. The window lasts 600 minutes.
        int wake = 480;
        if (getRuleCard(which, 13) != -1) {
            wake = 540;
        } else if (getRuleCard(which, 14) != -1) {
            wake = 420;
        }
        if (getStepCount(which, 0) != -1) {
            wake = 1080;
        }
        int sleepEnd = wake;
        int sleepStart = wake - 600;
        byte id;
        int state;
        // With no group, the time is always outside the slot and the default sleep window stays.
        if ((id = lastCard[which]) == -1) {
            state = 8;
        } else {
            byte level = lastLevel[which];
            short start = stepCodes[id][level];
            // Character 0 is never inside its slot on the weekday it was assigned.
            if (which != 0 || weekday != lastWeekday) {
                // Evaluating another weekday ends that exclusion, so this read also changes state.
                if (which == 0) {
                    lastWeekday = -1;
                }
                // The level must be scheduled on this weekday.
                int dayBit = dayMasks[weekday];
                if ((stepMasks[id][level] & dayBit) != 0) {
                    short close = stepWindows[id][level];
                    // Example: start 540 and closing 900 give open 510 and late 600. Minute 520
                    // gives 1, 560 gives 2, 700 gives 4, and 950 gives 8.
                    int open = start - 30;
                    int late = start + 60;
                    // An open time before midnight wraps, so the slot spans from open + 1440
                    // through closing on the next day.
                    if (open < 0) {
                        if (tod >= open + 1440 || tod <= close) {
                            if (tod < start) {
                                state = 1;
                            } else if (tod < late) {
                                state = 2;
                            } else if (tod < close) {
                                state = 4;
                            } else {
                                state = 8;
                            }
                        } else {
                            state = 8;
                        }
                    } else if (late > 1440) {
                        // A late time past midnight wraps the same way, from the other side.
                        if (tod >= open || tod <= close) {
                            if (tod < start) {
                                state = 1;
                            } else if (tod < late) {
                                state = 2;
                            } else if (tod < close) {
                                state = 4;
                            } else {
                                state = 8;
                            }
                        } else {
                            state = 8;
                        }
                    } else if (late > close ? tod < open && tod > close : tod < open || tod > close) {
                        // When closing is before late, closing is read as being past midnight, and
                        // the outside is the gap between closing and open.
                        state = 8;
                    } else if (tod < start) {
                        state = 1;
                    } else if (tod < late) {
                        state = 2;
                    } else if (tod < close) {
                        state = 4;
                    } else {
                        state = 8;
                    }
                } else {
                    state = 8;
                }
            } else {
                state = 8;
            }
            // With a group set, the sleep window runs from 11 hours to 1 hour before the start.
            // Example: a start of 540 gives a window from -120, which is 1320, to 480.
            sleepStart = start - 660;
            sleepEnd = start - 60;
        }
        int mapId;
        // Map window from 30 minutes before the map's start to 270 minutes before its end, wrapped
        // into the day. Example: start 600 and end 1200 give 570 to 930.
        if ((mapId = getStepCount(0, 0)) != -1) {
            int from;
            if ((from = mapStartMins[mapId] - 30) < 0) {
                from = from + 1440;
            }
            int to;
            if ((to = mapEndMins[mapId] - 30 - 240) < 0) {
                to = to + 1440;
            }
            // A window whose end wraps to before its start covers midnight.
            if (to < from) {
                if (tod >= from || tod < to) {
                    state |= 0x20;
                }
            } else if (tod >= from && tod < to) {
                state |= 0x20;
            }
        }
        int from = (sleepStart + 1440) % 1440;
        int to = (sleepEnd + 1440) % 1440;
        // Both ends of the window count as asleep; when from is after to, the window crosses
        // midnight.
        boolean sleeping = from < to ? tod >= from && tod <= to : !(tod < from && tod > to);
        if (sleeping) {
            state |= 0x10;
        }
        return state;
    }

    /**
     * Finds the next start of the character's current level from timeMin. It scans seven days
     * starting today for a weekday in the level's mask, skipping the assignment weekday for
     * character 0 and skipping today once the start has passed. The result is built on clock's
     * day, not timeMin's, and if no day matches, the last day scanned is used.
     */
    private int nextMatchingTime(int which, int timeMin) {
        byte id = lastCard[which];
        byte level = lastLevel[which];
        int days = getStepMask(id, level);
        int startMin = getStepCode(id, level);
        int minute = timeMin % 1440;
        int weekday;
        int day = weekday = weekdayOf(timeMin);
        for (int i = 0; i < 7; i++) {
            day = (weekday + i) % 7;
            if ((days & dayMasks[day]) != 0 && (which != 0 || day != lastWeekday)
                    && (day != weekday || minute < startMin)) {
                break;
            }
        }
        // Example: on weekday 2 at minute 600 with a start of 540, today's start has passed; if
        // weekday 3 is allowed, the result is today's midnight + 540 + 1440.
        int result = clock / 1440 * 1440 + startMin;
        if (day != weekday)
            result = result + (day - weekday + 7) % 7 * 1440;
        return result;
    }

    /**
     * True only when a group is set and the entity's opcode is that group's slot.
     */
    private boolean matchesTarget(Entity entity) {
        byte group;
        if ((group = lastCard[0]) == -1) {
            return false;
        }
        if (entity != null) {
            short slot = taskSlots[group];
            if (entity.getOpcode() == slot) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A null entity skips the target test. The result is true when the slot state is early or in
     * its first hour.
     */
    public final boolean isCardUsable(Entity entity) {
        if (entity != null && !matchesTarget(entity))
            return false;
        if ((getStateFlags(0) & 3) != 0)
            return true;
        return false;
    }

    public final int getCardCountOf(int group) {
        return stepRanges[group].length;
    }

    public final int getCardValueOf(int group) {
        if (group == -1)
            return 0x2ae;
        return taskGroups[group];
    }

    public final int getStepCountOf(int group) {
        return taskSpans[group];
    }

    public final int getSlot(int group) {
        return taskSlots[group];
    }

    public final int getKind(int group) {
        return taskKinds[group];
    }

    public final int getIcon(int group) {
        return taskIcons[group];
    }

    public final int getStepRange(int group, int level) {
        return stepRanges[group][level];
    }

    public final int getStepCost(int group, int level) {
        return stepCosts[group][level];
    }

    public final int getStepMask(int group, int level) {
        return stepMasks[group][level];
    }

    public final int getStepCode(int group, int level) {
        return stepCodes[group][level];
    }

    public final int getStepWindow(int group, int level) {
        return stepWindows[group][level];
    }

    public final byte[] getStepAction(int card, int idx) {
        return stepActions[card][idx];
    }

    public final int getPhase() {
        return phase;
    }

    public final void setPhase(int value) {
        phase = (byte) value;
    }

    public final int getPriorityCount() {
        return itemValues.length;
    }

    /**
     * A negative index gives 4, and index 1 gives 549 while hint 0 of character 0 is 1.
     */
    public final short getItemValue(int index) {
        short value = 4;
        if (index >= 0) {
            if (index == 1 && getHintAt(0, 0) == 1)
                value = 549;
            else
                value = itemValues[index];
        }
        return value;
    }

    public final short getItemCost(int index) {
        return itemCosts[index];
    }

    /**
     * Reads itemWeights by the current phase, so phase must be a valid index.
     */
    public final int getItemWeight()
    {
        return itemWeights[phase];
    }

    private int getItemLimit() {
        return itemLimits[phase];
    }

    /**
     * Index of the event whose mask equals this phase's limit, found through the host's helper.
     */
    public final int getPhaseMask()
    {
        return GameScreen.indexOfInt(getItemLimit(), phaseMasks);
    }

    public final int getPhaseMaskOf(int index)
    {
        return GameScreen.nthMaskedIndex(index, phaseMasks, getItemLimit());
    }

    /**
     * Maps phases 0 to 5 to one bit that is tested against action bits 0x3f000000. Any other phase
     * instead sets 2 in the second word, which is tested against action args bit 2.
     */
    private int[] computePhaseFlags() {
        int[] phaseFlags;
        (phaseFlags = new int[2])[1] = 0;
        phaseFlags[0] = 0;
        switch (phase) {
            case 0:
                phaseFlags[0] = 0x20000000;
                break;
            case 1:
                phaseFlags[0] = 0x8000000;
                break;
            case 2:
                phaseFlags[0] = 0x10000000;
                break;
            case 3:
                phaseFlags[0] = 0x2000000;
                break;
            case 4:
                phaseFlags[0] = 0x4000000;
                break;
            case 5:
                phaseFlags[0] = 0x1000000;
                break;
            default:
                phaseFlags[1] = 2;
                break;
        }
        return phaseFlags;
    }

    /**
     * Returns true once: on the first call after all counted events are done.
     */
    public final boolean tryCardChain() {
        if (hasFlag(1) && !hasFlag(2)) {
            setFlag(2);
            return true;
        }
        return false;
    }

    public final boolean hasFlag(int mask) {
        if ((flags & mask) != 0)
            return true;
        return false;
    }

    private void setFlag(int mask) {
        flags |= mask;
    }

    /**
     * Moves the pending event into the first empty pick slot and flashes it. Nothing happens
     * unless there is both an empty slot and a pending event.
     */
    public final void releasePending() {
        int slot;
        if ((slot = findSlot(-1)) != -1 && pendingCard != -1) {
            pickSlots[slot] = pendingCard;
            pendingCard = -1;
            pendingTime = 0;
            host.getMenuScene().flashSlot(slot);
        }
    }

    public final boolean hasFreeSlot() {
        if (GameScreen.indexOfByte(-1, pickSlots) != -1) {
            return true;
        }
        return false;
    }

    private int findSlot(int event) {
        return GameScreen.indexOfByte(event, pickSlots);
    }

    public final int getPendingCard()
    {
        return pendingCard;
    }

    public final int getSlotCard(int slot)
    {
        return pickSlots[slot];
    }

    /**
     * Falls back to 0x233 for an index outside the table.
     */
    public final int getReward(int index) {
        if (index >= 0 && index < rewardValues.length)
            return rewardValues[index];
        return 0x233;
    }

    public final int getRewardCount()
    {
        return rewardValues.length;
    }

    /**
     * Marks an event done. It clears the event from its pick slot or from pending, sets any bit
     * tied to the event, records it in flagMask, reports it to the host and menu when something
     * changed, and fires follow-up events.
     */
    public final void triggerEvent(int eventId) {
        MenuScene menu = host.getMenuScene();
        boolean stateChanged = false;
        int slot;
        // A slot hit takes precedence over a pending match. slot stays -1 when the event came from
        // pending or from neither.
        if ((slot = findSlot(eventId)) != -1) {
            stateChanged = true;
            pickSlots[slot] = -1;
        } else if (pendingCard == eventId) {
            stateChanged = true;
            pendingCard = -1;
            pendingTime = 0;
        }
        int bit = 0;
        switch (eventId) {
            case 0:
                bit = 128;
                break;
            case 1:
                bit = 64;
                break;
            case 2:
                bit = 256;
                break;
            case 8:
                bit = 4;
                break;
            case 9:
                bit = 8;
                break;
            case 61:
                bit = 512;
                break;
            case 62:
                bit = 1024;
                break;
            case 63:
                bit = 2048;
                break;
            case 100:
                bit = 4096;
                break;
            case 101:
                bit = 8192;
                break;
            case 102:
                bit = 16384;
                break;
            default:
                break;
        }
        // Events without a mapped bit set nothing, since bit stays 0.
        setFlag(bit);
        int total = 0, matched = 0;
        int eventMax = rewardValues.length;
        int mask = getItemLimit();
        // Only events whose mask shares a bit with the phase limit are counted, and each one's bit
        // is its position among them. Example: with events 0, 3 and 5 counted, event 5 uses bit 2.
        for (int i = 0; i < eventMax; i++) {
            if ((phaseMasks[i] & mask) != 0) {
                int flag = 1 << total;
                if (eventId == i && (flagMask & flag) == 0) {
                    flagMask |= flag;
                    stateChanged = true;
                }
                if ((flagMask & flag) != 0) {
                    matched++;
                }
                total++;
            }
        }
        // An event that is already recorded and is not in any slot changes nothing and is not
        // reported again.
        if (stateChanged) {
            host.setCompleted(eventId);
            menu.claimReward(eventId, slot);
        }
        // When no event counts in this phase, total and matched are both 0, so flag 1 is set.
        if (matched == total) {
            setFlag(1);
        }
        // The chat request repeats on each call while the host is unrated and all events are
        // complete.
        if (!host.isRated() && host.countCompleted() == rewardValues.length) {
            menu.requestChat();
        }
        // Event 0x25 counts in tickA. Past 15, every further call fires event 68 until a draw of
        // event 68 resets tickA.
        switch (eventId) {
            case 0x25:
                tickA++;
                if (tickA > 15) {
                    triggerEvent(68);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fires an event chosen by the item's kind, then event 88 if the store has special objects,
     * and always event 36.
     */
    public final void onCardUsed(int item)
    {
        GameScene scene;
        int category;
        if ((category = (scene = host.getProgressStore()).getKind(item)) == 3) {
            triggerEvent(14);
        } else if (category == 9) {
            if (item != 47) {
                triggerEvent(65);
            }
        } else if (category == 19) {
            triggerEvent(13);
        } else if (category == 30) {
            triggerEvent(7);
        } else if (category == 23 && item != 100) {
            triggerEvent(66);
        }

        if (scene.hasSpecialObjects()) {
            triggerEvent(88);
        }
        triggerEvent(36);
    }

    /**
     * Always fires event 36, then one more event for kinds 1, 2 or 3.
     */
    public final void onPhaseChanged(int kind)
    {
        triggerEvent(36);
        if (kind == 2) {
            triggerEvent(10);
        }
        if (kind == 3) {
            triggerEvent(11);
        }
        if (kind == 1) {
            triggerEvent(12);
        }
    }

    /**
     * Every call made while tickB is above 30 fires event 69, until a draw of event 69 resets the
     * count.
     */
    public final void addTicks(int amount)
    {
        tickB += amount;
        if (tickB > 30) {
            triggerEvent(69);
        }
    }

    /**
     * Keeps at most ten uses within 1440 minutes. Stamps older than a day are freed, and the first
     * free place records now. The method returns false after recording, firing event 85 when eight
     * or more places are in use. It returns true, recording nothing, when all ten stamps are
     * within the day.
     */
    public final boolean checkCooldowns() {
        int[] times = recentTimes;
        int now = clock;
        int used = 0;
        int free = -1;
        for (int i = 0; i < 10; i++) {
            int time = times[i];
            // Example: at clock 5000, a stamp of 3500 is 1500 minutes old and is cleared.
            if (now - time > 1440) {
                times[i] = -1;
                time = -1;
            }
            // Only the first free place is taken, so one call records one use.
            if (time == -1 && free == -1) {
                free = i;
                times[i] = now;
                time = now;
            }
            if (time != -1) {
                used++;
            }
        }
        if (free != -1) {
            if (used >= 8) {
                triggerEvent(85);
            }
            triggerEvent(77);
            return false;
        }
        return true;
    }

    /**
     * Tests flagMask by position among the counted events, the same numbering that triggerEvent
     * uses.
     */
    public final boolean hasPick(int index)
    {
        if ((flagMask & 1 << index) != 0)
            return true;
        return false;
    }

    public final int getBucketCount()
    {
        return bucketCount;
    }

    public final short getRewardValue(int index)
    {
        return rewardLimits[index];
    }

    public final short getPenaltyLimit(int index)
    {
        return penaltyLimits[index];
    }

    public final short getPenaltyRate(int index)
    {
        return penaltyRates[index];
    }

    public final int getResourceValue(int index)
    {
        return resources[index];
    }

    /**
     * Clamps to 0..6553600, which is 0 to 100 in 16.16.
     */
    public final void addResource(int index, int delta)
    {
        int[] values = resources;
        values[index] += delta;
        values[index] = FixedMath.clamp(values[index], 0, 6553600);
    }

    /**
     * Skips the change while the card is in any active slot.
     */
    private void addResourceIfUnused(int index, int delta, int card)
    {
        if (findSlotOf(card) == -1)
            addResource(index, delta);
    }

    public final void setResourceTarget(int index, int value)
    {
        resourceTarget[index] = value;
    }

    /**
     * ORs together the penalty bits of each bucket whose value is below its threshold.
     */
    public final int getFlagsMask()
    {
        int mask = 0;
        int[] values = resources;
        short[] bits = penalties;
        int[] limits = thresholds;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < limits[i]) {
                mask |= bits[i];
            }
        }
        return mask;
    }

    /**
     * Sums each active card's effects into the four pressures and clamps the first two to
     * -100..100. It then picks a level: if the lowest pressure is below -10, the result is 4 to 11
     * by index and depth; otherwise, if the highest is above 10, it is 0 to 2; otherwise it is 3.
     */
    private void rebuildSlots() {
        int[] values;
        GameScreen.fillInts(values = pressure, 0);
        for (int i = 0; i < 16; i++) {
            short card;
            if ((card = activeCards[i]) != -1) {
                byte[] targets = cardEffects[card];
                byte[] amounts = cardEffectArgs[card];
                int count = targets.length;
                // Effect amounts are whole units shifted into 16.16; a target above 3 would fall
                // outside pressure.
                for (int j = 0; j < count; j++)
                    values[targets[j]] += amounts[j] << 16;
            }
        }
        // Only pressures 0 and 1 are clamped.
        for (int i = 0; i < 2; i++)
            values[i] = FixedMath.clamp(values[i], -6553600, 6553600);
        int highest = Integer.MIN_VALUE;
        int lowestIndex = -1;
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            if (values[i] > highest)
                highest = values[i];
            if (values[i] < lowest) {
                lowestIndex = i;
                lowest = values[i];
            }
        }
        int level = 3;
        int value = highest;
        // Low values take priority over high ones. Example: pressures 5, -20, 0, 0 have their
        // lowest, -20, at index 1, which is below -10 but not below -50, so the level is 6 with
        // value -20.
        if (lowest < -655360) {
            if (lowest < -3276800) {
                switch (lowestIndex) {
                case 1:
                    level = 7;
                    break;
                case 2:
                    level = 9;
                    break;
                case 3:
                    level = 11;
                    break;
                default:
                    level = 5;
                    break;
                }
            } else {
                switch (lowestIndex) {
                case 1:
                    level = 6;
                    break;
                case 2:
                    level = 8;
                    break;
                case 3:
                    level = 10;
                    break;
                default:
                    level = 4;
                    break;
                }
            }
            value = lowest;
        } else if (highest > 655360) {
            // Above 75 gives level 0, above 40 gives 1, and above 10 gives 2.
            if (highest > 4915200)
                level = 0;
            else if (highest > 2621440)
                level = 1;
            else
                level = 2;
            value = highest;
        }
        pressureLevel = level;
        pressureValue = value;
    }

    /**
     * Puts card, or -1, in a slot. It swaps the unit's card effect, returns the old card's rate
     * bonds and applies the new card's, removes any cards the new one supersedes, shows a tip if
     * one is tied to the card, and rebuilds pressure.
     */
    private void setSlotCard(int slot, int card)
    {
        short previous = activeCards[slot];
        activeCards[slot] = (short) card;
        // The timer restarts even when the same card is put back.
        slotTimers[slot] = 0;
        Unit player;
        (player = host.getMenuScene().getRootSprite()).removeCardEffect(previous);
        player.applyCardEffect(card);
        byte[][] bonds = cardBonds;
        int[][] bondArgs = cardBondArgs;
        int[] rates = resourceRate;
        // Adding back what was subtracted keeps resourceRate equal to 1.0 minus the bonds of the
        // active cards.
        if (previous != -1) {
            for (int i = 0; i < bonds[previous].length; i++)
                rates[bonds[previous][i]] += bondArgs[previous][i];
        }
        if (card != -1) {
            for (int i = 0; i < bonds[card].length; i++)
                rates[bonds[card][i]] -= bondArgs[card][i];
            // These removals call setSlotCard again for other slots, and each of those calls
            // rebuilds pressure before this call's own rebuild.
            if (card == 27)
                removeCard(26);
            else if (card == 19 || card == 20)
                removeCard(18);
            else if (card == 0x18) {
                removeCard(21);
                removeCard(25);
            } else if (card == 0x15) {
                removeCard(24);
                removeCard(25);
            }
            MenuScene menu = host.getMenuScene();
            if (card == 20)
                menu.walkTo(824, 429);
            else if (card == 19)
                menu.showTip((byte) 11);
            else if (card == 22)
                menu.showTip((byte) 12);
            else if (card == 23)
                menu.showTip((byte) 13);
            else if (card == 28)
                menu.showTip((byte) 14);
            else if (card == 27)
                menu.showTip((byte) 15);
            else if (card == 29)
                menu.showTip((byte) 16);
        }
        rebuildSlots();
    }

    /**
     * Stops the card's repeat timer and puts the card in the first empty slot. A free slot must
     * exist, because -1 would otherwise be used as an index.
     */
    public final void assignCard(int card)
    {
        byte timer;
        if ((timer = slotOfCard[card]) != -1)
            eventTimes[timer] = -1;
        setSlotCard(GameScreen.indexOfShort(-1, activeCards), card);
    }

    public final boolean hasCardFlag(int card)
    {
        if (GameScreen.indexOfShort(card, activeCards) != -1)
            return true;
        return false;
    }

    /**
     * Restarts the card's repeat timer from now even if the card was not active, then empties its
     * slot if it has one.
     */
    public final void removeCard(int card)
    {
        byte timer;
        if ((timer = slotOfCard[card]) != -1) {
            eventTimes[timer] = clock;
        }
        int slot;
        if ((slot = GameScreen.indexOfShort(card, activeCards)) != -1)
            setSlotCard(slot, -1);
    }

    /**
     * Decides whether a card may stay or be assigned. Card 18 is refused on map 1, and any card is
     * refused while its parent is active. A card with no requirements is accepted; otherwise it is
     * accepted when any one requirement holds.
     */
    private boolean canUseSlot(int card) {
        if (getStepCount(0, 0) == 1 && card == 18)
            return false;
        byte parent;
        if ((parent = cardParents[card]) != -1 && findSlotOf(parent) != -1)
            return false;
        int[] values = resources;
        byte[] requires = cardRequires[card];
        int[] args = cardRequireArgs[card];
        int count;
        if ((count = requires.length) == 0)
            return true;
        for (int i = 0; i < count; i++) {
            byte index = requires[i];
            int limit = args[i];
            int value = values[index];
            // A positive limit needs the value above it, and a negative limit needs the value
            // below its magnitude; a limit of 0 never holds. Example: -1310720 holds while the
            // resource is below 20.
            if (limit > 0 && value > limit)
                return true;
            if (limit < 0 && value < -limit)
                return true;
        }
        return false;
    }

    public final int findSlotOf(int card) {
        short[] cards = activeCards;
        for (int i = 0; i < 16; i++) {
            if (cards[i] == card) {
                return i;
            }
        }
        return -1;
    }

    public final int getSlotValue(int slot) {
        return activeCards[slot];
    }

    public final int getCardTextId(int card) {
        return cardTextIds[card];
    }

    public final int getCardCost(int card)
    {
        return taskFlags[card];
    }

    public final short getCardFlags(int index)
    {
        return cardPriorities[index];
    }

    public final int getPressureCard()
    {
        return phaseCards[pressureLevel];
    }

    public final int getPressureValue()
    {
        return pressureValue;
    }

    /**
     * Starts a focus period of 10000 units for a character, or clears focus with -1.
     */
    public final void setFocus(int card) {
        focusCard = card;
        focusTime = 0;
    }

    public final int getFocusTime() {
        return focusCard;
    }

    /**
     * True while the focus period runs, and also before any focus has been set, since focusTime
     * starts at 0.
     */
    public final boolean isFocusReady() {
        if (focusTime < 10000)
            return true;
        return false;
    }

    /**
     * Leaves state 0 for state 1, or for state 2 when offset axis 0 is negative.
     */
    private boolean tryPickSlot(int character) {
        if (cardState[character] == 0) {
            int state = 1;
            if (cardOffsets[character][0] < 0)
                state = 2;
            setCardState(character, state);
            return true;
        }
        return false;
    }

    /**
     * Adds whole-unit moves to axes 0 and 1, clamping axis 0 to -30..30 and axis 1 to -5..30.
     */
    public final void addScore(int character, int dx, int dy) {
        int[] offsets;
        int x = (offsets = cardOffsets[character])[0] + (dx << 16);
        int y = offsets[1] + (dy << 16);
        offsets[0] = FixedMath.clamp(x, -1966080, 1966080);
        offsets[1] = FixedMath.clamp(y, -327680, 1966080);
    }

    /**
     * Takes the first transition of the current state whose threshold is reached, and returns true
     * if one was taken.
     */
    private boolean tryPickCard(int character) {
        byte state = cardState[character];
        int[] offsets = cardOffsets[character];
        byte[] targets = choiceCards[state];
        byte[] axes = choiceSlots[state];
        short[] limits = choiceWeights[state];
        int count = targets.length;
        for (int i = 0; i < count; i++) {
            boolean reached = true;
            byte axis = axes[i];
            short limit = limits[i];
            int value = offsets[axis];
            boolean negative = limit < 0;
            // Example: a limit of -3 gives a threshold of -196608, and a value of -200000 reaches
            // it. A limit of 0 counts as positive and needs a value of at least 0.
            int threshold = limit << 16;
            if (negative && value > threshold || !negative && value < threshold)
                reached = false;
            if (reached) {
                byte next;
                // Target state 1 becomes state 2 while axis 0 is negative.
                if ((next = targets[i]) == 1 && offsets[0] < 0)
                    next = 2;
                setCardState(character, next);
                return true;
            }
        }
        return false;
    }

    /**
     * Changes a character's state, clears its offsets, and fires events for each condition
     * entered. The group-wide checks at the end fire on every call for as long as they hold.
     */
    private void setCardState(int character, int state) {
        byte[] states = cardState;
        byte previous = states[character];
        states[character] = (byte) state;
        GameScreen.fillInts(cardOffsets[character], 0);
        // Leaving state 0 fires event 26, plus an event for the map held in the character's row.
        if (previous == 0) {
            triggerEvent(26);
            switch (getStepCount(character, 0)) {
            case 0:
                triggerEvent(1);
                break;
            case 1:
                triggerEvent(0);
                break;
            case 2:
                triggerEvent(2);
                break;
            default:
                break;
            }
        }

        if (state == 12) {
            triggerEvent(89);
        }

        // Type bits 0x10, 8 and 4 fire their events only on the change from unset to set.
        if ((cardTypeFlags[previous] & 0x10) == 0
                && (cardTypeFlags[state] & 0x10) != 0) {
            triggerEvent(27);
            switch (getStepCount(character, 0)) {
            case 0:
                triggerEvent(61);
                break;
            case 1:
                triggerEvent(62);
                break;
            case 2:
                triggerEvent(63);
                break;
            default:
                break;
            }
        }

        if (previous != 6 && state == 6) {
            switch (getStepCount(character, 0)) {
            case 0:
                triggerEvent(100);
                break;
            case 1:
                triggerEvent(101);
                break;
            case 2:
                triggerEvent(102);
                break;
            default:
                break;
            }
        }
        if ((cardTypeFlags[previous] & 0x8) == 0
                && (cardTypeFlags[state] & 0x8) != 0) {
            triggerEvent(29);
        }

        if ((cardTypeFlags[previous] & 0x4) == 0
                && (cardTypeFlags[state] & 0x4) != 0) {
            triggerEvent(28);
        }

        // Fires event 74 when the search for state 0 starting at index 1 finds nothing.
        if (GameScreen.indexOfByteFrom(0, states, 1) == -1) {
            triggerEvent(74);
        }

        // Scans characters from index 1 for three conditions: all have type bit 1, all have bit 2,
        // or three or more have bit 4.
        int typeFour = 0;
        boolean allFirst = true, allSecond = true;
        for (int i = 1; i < states.length; i++) {
            byte other = states[i];
            allFirst = allFirst && (cardTypeFlags[other] & 0x1) != 0;
            allSecond = allSecond && (cardTypeFlags[other] & 0x2) != 0;
            if ((cardTypeFlags[other] & 0x4) != 0)
                typeFour++;
        }

        if (allFirst)
            triggerEvent(90);
        if (allSecond)
            triggerEvent(91);
        if (typeFour >= 3)
            triggerEvent(84);
        // State 12 starts a paint instead of the text and walk.
        if (state == 12) {
            host.getMenuScene().beginPaint(1, -1, character);
            return;
        }
        // Announces the new state with its text and the character's name, then walks with the
        // state's pickCosts value.
        short text = cardTexts[state];
        short name = characterNameIds[character];
        host.setSlotText(-11, text, name);
        host.getMenuScene().walkTo(-11, pickCosts[state]);
    }

    public static int rankCode(int value)
    {
        return rankCodes[value & 0xf];
    }

    /**
     * result receives { state bits, choice code, effect sequence }. Index 0 is the player, so target 0
     * means the player is acted upon and actor 0 means the player acts.
     */
    public final void applyCard(int[] result, int actor, int target, int action)
    {
        MenuScene menu = host.getMenuScene();
        int state = 0;
        short choiceCode = -1;
        short effectSequence = -1;
        int ruleFlag = 0;
        boolean changed = false;
        // Per-action bits. 0x80000 leaves the fixed state and choice unset in the first two cases.
        // 0x10 clears bit 1 instead of setting it, and 0x200000 stops the target from leaving
        // state 0.
        int bits = cardFlagBits[action];
        // Character 0 is acted upon: the result is a fixed reply unless bit 0x80000 is set, or the
        // actor's rule code for three specific actions.
        if (target == 0) {
            if ((bits & 0x80000) == 0) {
                if (action == 0x13) {
                    state = 0x23;
                    choiceCode = 11;
                } else if (action != 0x61 && action != 0x43 && action != 0x50) {
                    state = 0x13;
                    choiceCode = 0xa;
                } else {
                    state = 0x13;
                    int rule = findRule(actor, action);
                    choiceCode = ruleCodes[action][rule];
                }
            }
            // Both sides get bit 1, and the actor leaves state 0 unless the choice is 21.
            addBit(actor, 1);
            addBit(0, 1);
            if (choiceCode != 21 && tryPickSlot(actor)) {
                changed = true;
            }
        } else if (actor != 0) {
            // Two characters other than 0: a fixed reply unless bit 0x80000 is set.
            if ((bits & 0x80000) == 0) {
                state = 0x14;
                choiceCode = 10;
            }
        } else {
            // Character 0 acts on the target, and everything below depends on the rule that
            // findRule picks.
            int rule;
            if ((rule = findRule(target, action)) == -1) {
                if ((bits & 0x200000) != 0) {
                    choiceCode = -1;
                } else {
                    choiceCode = -1;
                }
            } else {
                // A rule tied to a rule-card kind counts a use; if that use is the third, the
                // best-rule banner below is suppressed.
                boolean bonded = false;
                byte slot;
                if ((slot = ruleSlots[action][rule]) != -1)
                    bonded = bumpCardUse(target, slot);
                // History is shifted only after findRule, so this use is not counted in its own
                // repeat check.
                short[] history = cardHistory[target];
                for (int i = 9; i > 0; i--) {
                    history[i] = history[i - 1];
                }
                history[0] = (short) action;
                if ((bits & 0x10) != 0)
                    clearBit(target, 1);
                else {
                    addBit(target, 1);
                    addBit(0, 1);
                }
                choiceCode = ruleCodes[action][rule];
                // Scoring is skipped when the rule has no choice code and the target's unit has
                // nothing pending.
                boolean scored = true;
                Unit unit = menu.findSpriteById(target);
                if (choiceCode == -1 && unit != null && unit.hasNoPending())
                    scored = false;
                int score = 0;
                if (scored) {
                    // The gain moves axis 0 and the bonus moves axis 1, and card 0x23 adds one to
                    // the gain. Any positive bonus sets state bit 64.
                    int gain = ruleCosts[action][rule];
                    if (hasCardFlag(0x23))
                        gain++;
                    byte bonus = ruleAddA[action][rule];
                    addScore(target, gain, bonus);
                    score = gain + bonus;
                    if (bonus > 0)
                        state = 64;
                    int before = getBestRule(target);
                    byte axis = ruleAddB[action][rule];
                    byte amount = ruleAddC[action][rule];
                    int[] weights = cardWeights[target];
                    // The rule's axis gains amount, up to 200, and every other weight loses 10,
                    // floored at 0. Example: weights 50 and 30 with axis 1 and amount 5 become 40
                    // and 35.
                    for (int i = 0; i < weights.length; i++) {
                        if (i == axis) {
                            weights[axis] += amount << 16;
                            if (weights[axis] > 0xc80000)
                                weights[axis] = 0xc80000;
                        } else {
                            weights[i] -= 655360;
                            if (weights[i] < 0)
                                weights[i] = 0;
                        }
                    }
                    int after;
                    // A change of best rule is announced unless a rule-card use just reached
                    // three. Rules 1, 2 and 8 also set bits and fire events.
                    if ((after = getBestRule(target)) != before && !bonded) {
                        short text = cardTargets[after];
                        short name = characterNameIds[target];
                        host.setSlotText(-12, text, name);
                        menu.showBanner(-12, -1);
                        if (after == 1 || after == 2 || after == 8) {
                            triggerEvent(31);
                            addBit(target, 0x4000);
                        }
                        if (after == 2) {
                            triggerEvent(32);
                            addBit(target, 0x40);
                        }
                        if (after == 1) {
                            triggerEvent(33);
                            addBit(target, 0x80);
                        }
                    }
                }
                // Rule flag 8 lets certain actions change state, move the home bit, walk to texts
                // or open step info.
                if (((ruleFlag = ruleFlags[action][rule]) & 0x8) != 0) {
                    MenuScene scene = host.getMenuScene();
                    int nextState = -1;
                    if (action == 90)
                        nextState = 11;
                    else if (action == 91)
                        nextState = 12;
                    else if (action == 0x6c)
                        nextState = 13;
                    else if (action == 0x6b)
                        nextState = 14;
                    else if (action == 109) {
                        addBit(target, 2);
                        scene.walkTo(790, 789);
                    } else if (action == 110) {
                        clearBit(target, 2);
                        scene.walkTo(791, 785);
                    } else if (action == 111) {
                        if ((ruleFlag & 0x2000) != 0)
                            scene.walkTo(655, characterNameIds[target]);
                        else {
                            byte group = lastCard[0];
                            byte level;
                            // Action 111 opens the next level when one exists.
                            if ((level = lastLevel[0]) < stepMasks[group].length - 1)
                                scene.openItem(group, level + 1, false);
                        }
                    } else if (action == 0x70) {
                        scene.openStepInfo();
                    }
                    if (nextState != -1) {
                        setCardState(target, nextState);
                        changed = true;
                    }
                } else if (action == 111) {
                    // Without flag 8, action 111 only shows the next level as locked.
                    byte group = lastCard[0];
                    byte level;
                    if ((level = lastLevel[0]) < stepMasks[group].length - 1)
                        menu.showLockedItem(group, level + 1);
                }
                // A reached transition takes precedence; otherwise the target may leave state 0.
                if (tryPickCard(target))
                    changed = true;
                else if ((bits & 0x200000) == 0 && tryPickSlot(target))
                    changed = true;
                // A state change plays the new state's effect sequence.
                if (changed)
                    effectSequence = cardSounds[cardState[target]];
                int code;
                // The low bits give a mood from 0 to 6: 3 when there is an effect, otherwise score
                // + 3 clamped. Below 3 the code gets 0x20, otherwise 0x10. Example: score -2 gives
                // 1 and state 0x21, and score 1 gives 4 and 0x14. With state 64 the code is at
                // least 64, so 0x10 is always added.
                if (effectSequence != -1)
                    code = state | 3;
                else
                    code = state | FixedMath.clamp(score + 3, 0, 6);
                if (code < 3)
                    state = code | 0x20;
                else
                    state = code | 0x10;
            }
        }
        // Any reply between character 0 and another character raises resource 4 by 20 and focuses
        // the other character.
        if (choiceCode != -1) {
            int partner = -1;
            if (actor == 0)
                partner = target;
            else if (target == 0)
                partner = actor;
            if (partner != -1) {
                addResource(4, 1310720);
                setFocus(partner);
            }
        }
        // Deck marks are handled only for character 0's actions whose rule has flag 0x4000.
        if (actor == 0 && (ruleFlag & 0x4000) != 0) {
            // Marks are handed out only when this call changed no state.
            boolean fresh = !changed;
            int now = clock;
            byte[] marks = slotValues[target];
            for (int i = 0; i < marks.length; i++) {
                byte mark = marks[i];
                int lastTime = cardOwnerTime[mark];
                boolean expired = false;
                if (cardOwner[mark] == target) {
                    // The target's own mark completes here when this is its action, which ends the
                    // scan.
                    if (deckPriorities[mark] == action) {
                        host.getMenuScene().startFrameDeferred(mark, target);
                        break;
                    }
                    // A claim less than a day old blocks the mark; an older one may be claimed
                    // again.
                    if (now - lastTime < 1440) {
                        continue;
                    }
                    expired = true;
                } else if (cardOwner[mark] != -1) {
                    // Marks held by others, including retired ones at -2, are skipped.
                    continue;
                }
                // A fresh claim needs the action in the mark's list, and then either an expired
                // own claim, or all three of: the target holds no mark, the mark is a day old or
                // never used, and a randomPercent roll of 30 or less.
                if (fresh && GameScreen.indexOfShort(action, deckExtra[mark]) != -1
                        && (expired || GameScreen.indexOfByte(target, cardOwner) == -1
                                && (lastTime == -1 || now - lastTime >= 1440)
                                && GameScreen.randomPercent() <= 30)) {
                    cardOwnerTime[mark] = clock;
                    cardOwner[mark] = (byte) target;
                    host.getMenuScene().startFrame(mark, target);
                    // Clears the bit that collectFrom later tests to see whether this mark is
                    // done.
                    switch (mark) {
                    case 0:
                        clearBit(10, 4096);
                        break;
                    case 1:
                        clearBit(10, 2048);
                        break;
                    case 4:
                        clearBit(16, 8192);
                        break;
                    case 9:
                        clearBit(4, 4096);
                        break;
                    case 16:
                        clearBit(15, 4096);
                        break;
                    case 17:
                        clearBit(15, 16384);
                        break;
                    case 18:
                        clearBit(15, 2048);
                        break;
                    case 19:
                        clearBit(16, 4096);
                        break;
                    case 20:
                        clearBit(16, 16384);
                        break;
                    case 21:
                        clearBit(16, 2048);
                        break;
                    case 29:
                        clearBit(7, 4096);
                        break;
                    case 33:
                        clearBit(14, 32768);
                        break;
                    default:
                        break;
                    }
                    // At most one mark is claimed per call.
                    break;
                }
            }
        }
        // Fires event 0x3c when character 0 acts on a character that is on a map and state bit
        // 0x40 is set.
        if (actor == 0 && getStepCount(target, 0) != -1 && (state & 0x40) != 0) {
            triggerEvent(0x3c);
        }
        result[0] = state;
        result[1] = choiceCode;
        result[2] = effectSequence;
    }

    public final int getCardTag(int state) {
        return pickCosts[state];
    }

    public final int getCardFlag(int state) {
        return cardTypeFlags[state];
    }

    public final int getCardState(int character) {
        return cardState[character];
    }

    /**
     * Writes pairs of (target state, ratio of offset to threshold) for transitions whose offset
     * has the threshold's sign and whose target has the matching type bit, then writes -1. out
     * needs room for two ints per transition plus one.
     */
    public final void collectCandidates(int character, int[] out) {
        byte state = cardState[character];
        int[] offsets = cardOffsets[character];
        byte[] targets = choiceCards[state];
        byte[] axes = choiceSlots[state];
        short[] limits = choiceWeights[state];
        int count = 0;
        int length = targets.length;
        for (int i = 0; i < length; i++) {
            byte axis = axes[i];
            short limit = limits[i];
            // Only whole units are kept. Example: an offset of 2.7 counts as 2.
            int value = offsets[axis] >> 16;
            byte typeFlags = cardTypeFlags[targets[i]];
            if (limit > 0 && value > 0 && (typeFlags & 0x1) != 0
                    || limit < 0 && value < 0 && (typeFlags & 0x2) != 0) {
                out[count] = targets[i];
                out[count + 1] = FixedMath.divide(value << 16, limit << 16);
                count += 2;
            }
        }
        out[count] = -1;
    }

    /**
     * Outside mode two this is always true. In mode two it is true when a character at the shown
     * layout is in a state with type bit 0x20, or when the shown layout is 0.
     */
    public final boolean canEndPhase() {
        if (!host.getMenuScene().isModeTwo()) {
            return true;
        }
        int tile = host.getProgressStore().getShownLayout();
        int total = characterTotal;
        for (int i = 1; i < total; i++) {
            if (getCharacterSlot(i) == tile) {
                byte state = cardState[i];
                if ((cardTypeFlags[state] & 0x20) != 0)
                    return true;
            }
        }
        if (tile == 0)
            return true;
        return false;
    }

    private int countRules(int mask) {
        boolean complete = true;
        int count = 0;
        // Characters with slot 0 are ignored. A slot is counted once, at the highest index that
        // carries the mask, by checking that no later index sharing it carries the mask too. The
        // result is -1 when every counted character carries the mask.
        for (int i = characterTotal - 1; i > 0; i--) {
            int slot;
            if ((slot = getCharacterSlot(i)) != 0) {
                boolean marked = (cardFlagsX[i] & mask) != 0;
                complete = complete && marked;
                boolean counted = false;
                for (int j = i + 1; j < characterTotal; j++)
                    counted |= getCharacterSlot(j) == slot && (cardFlagsX[j] & mask) != 0;
                if (marked && !counted) {
                    count++;
                }
            }
        }
        // Since complete starts true, having no counted character also gives -1.
        if (complete)
            return -1;
        return count;
    }

    /**
     * Sets mask on every character from index 1 whose stored home is tile, even one whose
     * getCharacterSlot is 0, then fires events when every placed character carries the mask.
     */
    public final void applyRuleBits(int tile, int mask) {
        for (int i = 1; i < characterTotal; i++) {
            if (characterSlots[i] == tile) {
                cardFlagsX[i] |= mask;
            }
        }
        int placed;
        if ((placed = countRules(mask)) == -1) {
            switch (mask) {
            case 4:
                triggerEvent(80);
                break;
            case 8:
                triggerEvent(81);
                break;
            case 16:
                triggerEvent(94);
                break;
            default:
                break;
            }
        }
        // For masks 512 and 1024, event 76 fires when either mask is complete or the two together
        // cover three or more slots. Example: counts of 2 and 1 make 3, so it fires.
        if (mask == 512 || mask == 1024) {
            if (placed == -1) {
                triggerEvent(76);
                return;
            }
            int other = countRules(mask == 512 ? 1024 : 512);
            if (other == -1 || placed + other >= 3) {
                triggerEvent(76);
            }
        }
    }

    /**
     * Adds the bit and counts the characters that carry it. Reaching a threshold fires that mask's
     * event on this call and on each later call with the same mask.
     */
    public final void addBit(int character, int mask) {
        cardFlagsX[character] |= mask;
        int count = GameScreen.countMaskedBitsOf(mask, cardFlagsX);
        switch (mask) {
        case 32:
            if (count >= 4)
                triggerEvent(92);
            break;
        case 64:
            if (count >= 5)
                triggerEvent(93);
            break;
        case 128:
            if (count >= 5)
                triggerEvent(82);
            break;
        case 256:
            if (count >= 3)
                triggerEvent(83);
            break;
        default:
            break;
        }
    }

    private void clearBit(int character, int mask) {
        cardFlagsX[character] &= ~mask;
    }

    public final boolean hasBit(int index, int mask)
    {
        if ((cardFlagsX[index] & mask) != 0)
            return true;
        return false;
    }

    /**
     * Count of non-zero entries in cardState.
     */
    public final int getCardLength()
    {
        return cardState.length - GameScreen.countByteValue(0, cardState);
    }

    public final int getCardLen(int index)
    {
        return GameScreen.nthNonZeroByte(index, cardState);
    }

    public final int getActionPose(int action) {
        return actionPoses[action];
    }

    public final int getCardEnd(int index)
    {
        return cardEnds[index];
    }

    /**
     * Returns a new two-element array on each call: bits, then args.
     */
    public final int[] getRuleFlags(int index) {
        int[] result = new int[2];
        result[0] = cardFlagBits[index];
        result[1] = cardFlagArgs[index];
        return result;
    }

    public final int getStepListLength(int action)
    {
        return cardNeeds[action].length;
    }

    public final int getStepAt(int action, int position)
    {
        return cardNeeds[action][position];
    }

    /**
     * Builds the action menu for an entity into labels and ids, both headed by a title. A
     * character with a handle gets its own actions (those with bit 1 set); any other entity gets
     * the rows listed for its type (those with bit 1 clear).
     */
    public final void collectFrom(Entity entity, short[] labels, short[] ids) {
        Unit unit;
        if (entity.hasFlag(0x4000) && (unit = (Unit) entity).getHandle() != 0) {
            int count = attrCount;
            short[] ends = cardEnds;
            int[] flagBits = cardFlagBits;
            int[] flagArgs = cardFlagArgs;
            int character = unit.getHandle();
            // special selects the actions with bit 4 and hides those without it.
            boolean special = unit.hasNoPending();
            setFocus(character);
            short title = characterNameIds[character];
            GameScreen.initShortRecord(labels, title);
            GameScreen.initShortRecord(ids, title);
            // While the menu scene is active, only action 183 is offered.
            if (host.getMenuScene().isActive()) {
                GameScreen.appendShortRecord(labels, ends[183]);
                GameScreen.appendShortRecord(ids, 183);
                return;
            }
            for (int i = 0; i < count; i++) {
                int bits = flagBits[i];
                int args = flagArgs[i];
                if ((flagBits[i] & 0x1) != 0 && ((flagBits[i] & 0x4) != 0 || !special)
                        && ((flagBits[i] & 0x4) == 0 || special) && ends[i] != 4) {
                    int first = 0;
                    int second = unit.getHandle();
                    // Args bit 0x80 swaps sides, so the map test uses the character rather than
                    // character 0.
                    if ((args & 0x80) != 0) {
                        first = second;
                        second = 0;
                    }
                    int mapId = getStepCount(first, 0);
                    int otherMap = getStepCount(second, 0);
                    // Map gates: with no map, only actions without 0x70, or with 0x100, pass.
                    if (mapId != -1 || (args & 0x70) == 0 || (args & 0x100) != 0) {
                        if (mapId != -1 && (args & 0x70) != 0) {
                            // Bit 0x400 excludes the action when the other side is also on a map.
                            if ((args & 0x400) != 0 && otherMap != -1)
                                continue;
                            int step = getStepCount(first, 1);
                            // Bits 0x10, 0x20 and 0x40 allow maps 0, 1 and 2; higher map ids
                            // always pass.
                            if (mapId == 0 ? (args & 0x10) == 0
                                    : mapId == 1 ? (args & 0x20) == 0 : mapId == 2 && (args & 0x40) == 0)
                                continue;
                            if ((args & 0x200) != 0) {
                                boolean listed = false;
                                // Bit 0x200 needs the action to be in the previous step's list, so
                                // the step must be at least 1, and needs the map window bit of
                                // character 0.
                                for (int j = 0; !listed && j < mapDataF[mapId][step - 1].length; j++) {
                                    if (i == mapDataF[mapId][step - 1][j])
                                        listed = true;
                                }
                                if (!listed || (getStateFlags(0) & 0x20) == 0)
                                    continue;
                            }
                            // Bits 4 and 8 match whether entry 2 of the row is positive or not;
                            // with neither bit set, any value passes.
                            int timeBit;
                            if (getStepCount(first, 0x2) > 0)
                                timeBit = 4;
                            else
                                timeBit = 8;
                            if ((args & 0xc) != 0 && (timeBit & args) == 0)
                                continue;
                        }
                        // Actions with 0x100 appear only off the map.
                        if (mapId == -1 || (args & 0x100) == 0) {
                            boolean shown = true;
                            // Bit 8 shows the action only without the character's bit 1, and bit
                            // 0x10 only with it. The phase bits override both.
                            if ((bits & 0x8) != 0)
                                shown = !hasBit(character, 0x1);
                            else if ((bits & 0x10) != 0)
                                shown = hasBit(character, 0x1);
                            if ((bits & 0x3f000000) != 0 || (args & 0x2) != 0) {
                                int[] phaseFlags = computePhaseFlags();
                                shown = (bits & phaseFlags[0]) != 0 || (args & phaseFlags[1]) != 0;
                            }
                            // An action with no applicable rule is hidden.
                            if (shown)
                                shown = findRule(character, i) != -1;
                            if (shown) {
                                byte group = lastCard[0];
                                // Bit 0x4000 needs the current group to belong to this character,
                                // and bit 0x8000 needs the character's own group to equal it.
                                if ((bits & 0x4000) != 0) {
                                    if (group != -1)
                                        shown = taskKinds[group] == character;
                                    else
                                        shown = false;
                                }
                                if (shown && (bits & 0x8000) != 0) {
                                    if (group != -1)
                                        shown = lastCard[character] == group;
                                    else
                                        shown = false;
                                }
                            }
                            if (shown) {
                                int tile = host.getProgressStore().getShownLayout();
                                int home = getCharacterSlot(character);
                                // Both 0x10000 and 0x20000 together need home bit 2. 0x10000 alone
                                // needs layout 0 and a home, and 0x20000 alone needs the
                                // character's home to be the shown layout.
                                if ((bits & 0x30000) == 196608)
                                    shown = hasBit(character, 0x2);
                                else if ((bits & 0x10000) != 0)
                                    shown = tile == 0 && home != 0;
                                else if ((bits & 0x20000) != 0)
                                    shown = tile != 0 && home == tile;
                            }
                            // Bit 0x800000 needs the deck mark tied to this action to be owned by
                            // the character and done. A listed mark is done when its character bit
                            // is set; any other mark is done when its linked item is held.
                            if (shown && (bits & 0x800000) != 0) {
                                // The mark is the one whose completing action is this row.
                                int mark = GameScreen.indexOfShort(i, deckPriorities);
                                if (cardOwner[mark] == character) {
                                    int[] marks = cardFlagsX;
                                    boolean done;
                                    switch (mark) {
                                    case 0:
                                        done = (marks[10] & 0x1000) != 0;
                                        break;
                                    case 1:
                                        done = (marks[10] & 0x800) != 0;
                                        break;
                                    case 4:
                                        done = (marks[16] & 0x2000) != 0;
                                        break;
                                    case 9:
                                        done = (marks[4] & 0x1000) != 0;
                                        break;
                                    case 16:
                                        done = (marks[15] & 0x1000) != 0;
                                        break;
                                    case 17:
                                        done = (marks[15] & 0x4000) != 0;
                                        break;
                                    case 18:
                                        done = (marks[15] & 0x800) != 0;
                                        break;
                                    case 19:
                                        done = (marks[16] & 0x1000) != 0;
                                        break;
                                    case 20:
                                        done = (marks[16] & 0x4000) != 0;
                                        break;
                                    case 21:
                                        done = (marks[16] & 0x800) != 0;
                                        break;
                                    case 29:
                                        done = (marks[7] & 0x1000) != 0;
                                        break;
                                    case 33:
                                        done = (marks[14] & 0x8000) != 0;
                                        break;
                                    default: {
                                        short item = deckLinks[mark];
                                        done = cardCounts[item] > 0;
                                        break;
                                    }
                                    }
                                    shown = done;
                                } else
                                    shown = false;
                            }
                            // A few actions have their own tests: 90 needs no character in state
                            // 12, and 106 needs a distance over 32 from the player. 109 needs the
                            // host helper to find no flagged index, and 110 needs the character
                            // not to be in state 12.
                            if (shown) {
                                switch (i) {
                                case 90:
                                    shown = GameScreen.indexOfByte(12, cardState) == -1;
                                    break;
                                case 106: {
                                    Entity player = host.getMenuScene().getRootSprite();
                                    shown = Math.abs(unit.getX() - player.getX())
                                            + Math.abs(unit.getY() - player.getY()) > 2097152;
                                    break;
                                }
                                case 109:
                                    shown = GameScreen.findFlaggedIndex(cardFlagsX) == -1;
                                    break;
                                case 110:
                                    shown = cardState[character] != 12;
                                    break;
                                default:
                                    break;
                                }
                            }
                            if (shown) {
                                GameScreen.appendShortRecord(labels, ends[i]);
                                GameScreen.appendShortRecord(ids, i);
                            }
                        }
                    }
                }
            }
            return;
        }
        // Object menu: rows 124 and 121 are added first when the type allows them and the runtime
        // flag is set.
        Unit player = host.getMenuScene().getRootSprite();
        short[] ends = cardEnds;
        int[] flagBits = cardFlagBits;
        int[] flagArgs = cardFlagArgs;
        int title = entity.getTitle();
        GameScreen.initShortRecord(labels, title);
        GameScreen.initShortRecord(ids, title);
        int type = entity.getOpcode();
        GameScene scene;
        short[] rows = (scene = host.getProgressStore()).getLevelRows(type);
        int typeFlags = scene.getFlags(type);
        int count = rows.length;
        if ((typeFlags & 0x4000000) != 0 && entity.hasRuntimeFlag(256)) {
            GameScreen.appendShortRecord(labels, ends[124]);
            GameScreen.appendShortRecord(ids, 124);
        }
        if ((typeFlags & 0x8000000) != 0 && entity.hasRuntimeFlag(512)) {
            GameScreen.appendShortRecord(labels, ends[121]);
            GameScreen.appendShortRecord(ids, 121);
        }
        for (int i = 0; i < count; i++) {
            short row = rows[i];
            int bits = flagBits[row];
            int args = flagArgs[row];
            int mapId;
            // Row gates: 0x20 and 0x40 need runtime flag 64 set or clear, 0x80 needs the entity on
            // target, and 0x100 needs it idle. 0x200 and 0x400 need runtime flags 256 and 512
            // clear. 0x1000 and 0x800 need the current group's target to match or not match, and
            // 0x2000 needs isCardUsable.
            if ((bits & 0x1) == 0
                    && ((bits & 0x20) == 0 || entity.hasRuntimeFlag(64))
                    && ((bits & 0x40) == 0 || !entity.hasRuntimeFlag(64))
                    && ((bits & 0x80) == 0 || entity.isOnTarget())
                    && ((bits & 0x100) == 0 || entity.isIdle())
                    && ((bits & 0x200) == 0 || !entity.hasRuntimeFlag(256))
                    && ((bits & 0x400) == 0 || !entity.hasRuntimeFlag(512))
                    && ((bits & 0x1000) == 0 || matchesTarget(entity))
                    && ((bits & 0x2000) == 0 || isCardUsable(entity))
                    && ((bits & 0x800) == 0 || !matchesTarget(entity))
                    && ((mapId = getStepCount(0, 0)) != -1 || (args & 0x70) == 0 || (args & 0x100) != 0)) {
                // Same map gates as for characters, always applied to character 0.
                if (mapId != -1 && (args & 0x70) != 0) {
                    int step = getStepCount(0, 1);
                    if (mapId == 0 ? (args & 0x10) == 0
                            : mapId == 1 ? (args & 0x20) == 0 : mapId == 2 && (args & 0x40) == 0)
                        continue;
                    if ((args & 0x200) != 0) {
                        boolean listed = false;
                        for (int j = 0; !listed && j < mapDataF[mapId][step - 1].length; j++) {
                            if (row == mapDataF[mapId][step - 1][j]) {
                                listed = true;
                            }
                        }
                        if (!listed || (getStateFlags(0) & 0x20) == 0)
                            continue;
                    }
                    int timeBit;
                    if (getStepCount(0, 0x2) > 0) {
                        timeBit = 4;
                    } else {
                        timeBit = 8;
                    }
                    if ((args & 0xc) != 0 && (timeBit & args) == 0)
                        continue;
                }
                // Rows 139, 141 and 142 are hidden on map 1 while entry 2 is positive. Here
                // 0x20000 needs layout 0 and 0x10000 another layout, the reverse pairing from the
                // character branch, and row 163 on type 130 needs a rated host.
                if ((mapId == -1 || (args & 0x100) == 0)
                        && (mapId != 1 || getStepCount(0, 0x2) <= 0 || row != 139 && row != 141 && row != 142)
                        && ((bits & 0x20000) == 0 || scene.getShownLayout() == 0)
                        && ((bits & 0x10000) == 0 || scene.getShownLayout() != 0)
                        && (row != 163 || type != 130 || host.isRated())) {
                    // Phase-gated rows are kept only when one of the phase words matches.
                    if ((bits & 0x3f000000) != 0 || (args & 0x2) != 0) {
                        int[] phaseFlags = computePhaseFlags();
                        if ((bits & phaseFlags[0]) == 0 && (args & phaseFlags[1]) == 0)
                            continue;
                    }
                    // Single-row exceptions tied to runtime flags, the player's sub-state, bit 1
                    // of character 0, the layout, and the bridge tile under the player.
                    if ((row != 146 || !entity.hasRuntimeFlag(16384))
                            && (row != 147 || !entity.hasRuntimeFlag(32768))
                            && (row != 145 || player.getSubState() != 1)
                            && (row != 171 || hasBit(0, 0x1) || scene.getShownLayout() == 0)
                            && (row != 174 || !hasBit(0, 0x1) && scene.getShownLayout() != 0)
                            && (row != 0xad || !scene.isBridgeTile(GameScene.coordToIndex(player.getX()),
                                    GameScene.coordToLevel(player.getY())))) {
                        GameScreen.appendShortRecord(labels, ends[row]);
                        GameScreen.appendShortRecord(ids, row);
                    }
                }
            }
        }
        // Row 118 is appended last when the type has flag 0x1000.
        if ((typeFlags & 0x1000) != 0) {
            GameScreen.appendShortRecord(labels, ends[118]);
            GameScreen.appendShortRecord(ids, 118);
        }
        // When nothing was appended, a single fallback row 301 with id -4 is added.
        if (labels[0] == 0) {
            GameScreen.appendShortRecord(labels, 301);
            GameScreen.appendShortRecord(ids, -4);
        }
    }

    /**
     * Lists the rows in record, which holds the count at 0, the title at 1 and rows from 5. Rows
     * of any group other than 4 that has two or more rows are folded into one group entry with id
     * -2. Example: rows in groups 7, 7 and 4 give the group 7 entry once plus the group 4 row.
     */
    public final void collectPair(short[] labels, short[] ids, short[] record) {
        GameScreen.initShortRecord(labels, record[1]);
        GameScreen.initShortRecord(ids, 4);
        short[] ends = cardEnds;
        short[] groups = cardGroupIds;
        short count = record[0];
        for (int i = 0; i < count; i++) {
            short row = record[i + 5];
            short group;
            if ((group = groups[row]) != 4) {
                int same = 0;
                for (int j = 0; j < count; j++) {
                    if (cardGroupIds[record[j + 5]] == group)
                        same++;
                }
                if (same >= 2) {
                    if (!GameScreen.containsShortRecord(labels, group)) {
                        GameScreen.appendShortRecord(labels, group);
                        GameScreen.appendShortRecord(ids, -2);
                    }
                    continue;
                }
            }
            GameScreen.appendShortRecord(labels, ends[row]);
            GameScreen.appendShortRecord(ids, row);
        }
    }

    /**
     * Lists only the record's rows in the given group, under the group as title.
     */
    public final void collectIdx(short[] labels, short[] ids, short[] record, int group) {
        GameScreen.initShortRecord(labels, group);
        GameScreen.initShortRecord(ids, group);
        short[] ends = cardEnds;
        short[] groups = cardGroupIds;
        short count = record[0];
        for (int i = 0; i < count; i++) {
            short row = record[i + 5];
            if (groups[row] == group) {
                GameScreen.appendShortRecord(labels, ends[row]);
                GameScreen.appendShortRecord(ids, row);
            }
        }
    }

    /**
     * Lists the name of each character from index 1 that has left state 0 and is not at the shown
     * layout, each with the same id.
     */
    public final void collectIdle(short[] labels, short[] ids, int id) {
        short title = cardEnds[id];
        GameScreen.initShortRecord(labels, title);
        GameScreen.initShortRecord(ids, title);
        int activeSlot = host.getProgressStore().getShownLayout();
        for (int i = 1; i < characterTotal; i++) {
            if (cardState[i] != 0 && getCharacterSlot(i) != activeSlot) {
                GameScreen.appendShortRecord(labels, characterNameIds[i]);
                GameScreen.appendShortRecord(ids, id);
            }
        }
    }

    /**
     * Index of the highest positive weight. Ties keep the first, and all-zero weights give 3.
     * Example: weights 0, 5, 5, 2 give 1.
     */
    private int getBestRule(int character) {
        int[] weights = cardWeights[character];
        int max = weights.length;
        int best = 3;
        int highest = 0;
        for (int i = 0; i < max; i++) {
            if (weights[i] > highest) {
                highest = weights[i];
                best = i;
            }
        }
        return best;
    }

    /**
     * Picks the rule of an action that applies to a character, or returns -1; character 0 never
     * has one. Rules are tried from last to first, so later entries take priority.
     */
    private int findRule(int card, int mode) {
        if (card != 0) {
            int rule = getBestRule(card);
            int chance;
            // Each state maps to one bit that is tested against the rule's state mask; unlisted
            // states map to 2.
            switch (cardState[card]) {
            case 1:
                chance = 4;
                break;
            case 2:
                chance = 32;
                break;
            case 3:
                chance = 0x400;
                break;
            case 4:
                chance = 0x800;
                break;
            case 5:
                chance = 8;
                break;
            case 6:
                chance = 64;
                break;
            case 7:
                chance = 128;
                break;
            case 8:
                chance = 16;
                break;
            case 9:
                chance = 256;
                break;
            case 10:
                chance = 512;
                break;
            case 11:
                chance = 4096;
                break;
            case 12:
                chance = 8192;
                break;
            case 13:
                chance = 16384;
                break;
            case 14:
                chance = 32768;
                break;
            default:
                chance = 2;
                break;
            }
            byte[] cards = ruleCards[mode];
            byte[] slots = ruleSlots[mode];
            int[] masks = ruleMasks[mode];
            int[] flagList = ruleFlags[mode];
            short[] codes = ruleCodes[mode];
            for (int index = cards.length - 1; index >= 0; index--) {
                byte cardRule;
                byte slot;
                int mask;
                // A rule needs its best rule (or -1), its rule-card kind held (or -1), and its
                // state mask (or 0) to match.
                if (((cardRule = cards[index]) == -1 || cardRule == rule)
                        && ((slot = slots[index]) == -1 || getRuleCard(card, slot) != -1)
                        && ((mask = masks[index]) == 0 || (mask & chance) != 0)) {
                    int ruleFlag;
                    // Repeat rules need the action in recent history: bit 1 needs it twice in the
                    // last 4, bit 4 six times in the last 10, and otherwise three times in the
                    // last 6. Example: a history of 5, 7, 5, 9 meets bit 1 for action 5.
                    if (((ruleFlag = flagList[index]) & 0x7) != 0) {
                        int needed = 3;
                        int window = 6;
                        if ((ruleFlag & 0x1) != 0) {
                            needed = 2;
                            window = 4;
                        } else if ((ruleFlag & 0x4) != 0) {
                            needed = 6;
                            window = 10;
                        }
                        short[] history = cardHistory[card];
                        int hits = 0;
                        boolean repeated = false;
                        for (int i = 0; i < window; i++) {
                            if (history[i] == mode && ++hits >= needed) {
                                repeated = true;
                                break;
                            }
                        }
                        if (!repeated)
                            continue;
                    }
                    // Level rules: 0x10 to 0x80 pick levels 0 to 3, and 0x100 picks level 4, or 5
                    // if 0x200 is also set. The chosen level must be at least 1, or at least 3
                    // with 0x400. 0x200 alone does not enter this check.
                    if ((ruleFlag & 0x1f0) != 0) {
                        int level;
                        if ((ruleFlag & 0x10) != 0)
                            level = 0;
                        else if ((ruleFlag & 0x20) != 0)
                            level = 1;
                        else if ((ruleFlag & 0x40) != 0)
                            level = 2;
                        else if ((ruleFlag & 0x80) != 0)
                            level = 3;
                        else if ((ruleFlag & 0x200) != 0)
                            level = 5;
                        else
                            level = 4;
                        if (resourceLevels[level] < ((ruleFlag & 0x400) != 0 ? 196608 : 65536))
                            continue;
                    }
                    // Flag 0x1000 needs card 22 to be usable, and flag 0x800 needs card 19.
                    if ((ruleFlag & 0x1800) == 0 || ((ruleFlag & 0x1000) != 0 ? canUseSlot(22) : canUseSlot(19))) {
                        short code = codes[index];
                        boolean available = true;
                        // Code 21 is unavailable while the menu is active or busy, or when its
                        // action's placement or map bits fail.
                        if (code == 21) {
                            int bits = getRuleFlags(code)[0];
                            int args = getRuleFlags(code)[1];
                            int tile;
                            boolean atHome = (tile = host.getProgressStore().getShownLayout()) == 0;
                            boolean away = tile != 0;
                            boolean onMap = getStepCount(0, 0x2) > 0;
                            if (!host.getMenuScene().isActive() && !host.getMenuScene().isBusy()) {
                                if ((bits & 0x20000) != 0 && !atHome) {
                                    available = false;
                                } else if ((bits & 0x10000) != 0 && !away) {
                                    available = false;
                                } else if ((args & 0x4) != 0 && !onMap) {
                                    available = false;
                                }
                            } else {
                                available = false;
                            }
                        }
                        byte group;
                        byte level;
                        // Action 111 with flag 8 but without 0x2000 also needs a next level that
                        // canUseCard accepts. The 10-tick rule of canAdvance is not applied here.
                        if (available && (mode != 111 || (ruleFlag & 0x8) == 0 || (ruleFlag & 0x2000) != 0
                                || (group = lastCard[0]) != -1
                                        && (level = lastLevel[0]) < stepRanges[group].length - 1
                                        && canUseCard(group, level + 1))) {
                            return index;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * For character 0, true unless the chosen rule has 0x2000. A rule must exist, since -1 would
     * be used as an index. Other actors are always allowed.
     */
    public final boolean isRuleAllowed(int actor, int target, int action) {
        if (actor == 0) {
            int rule = findRule(target, action);
            if ((ruleFlags[action][rule] & 0x2000) == 0)
                return true;
            return false;
        }
        return true;
    }

    /**
     * Maps the id to tag bits (126 matches every pair), then returns one table value chosen
     * uniformly among the pairs whose mask shares a bit with them.
     */
    public static int pickCardTag(int id) {
        int tags = 0;
        int i;
        switch (id) {
        case 28:
            tags = 0x1;
            break;
        case 29:
            tags = 0x1;
            break;
        case 65:
            tags = 0x1;
            break;
        case 66:
            tags = 0x1;
            break;
        case 67:
            tags = 0x1;
            break;
        case 68:
            tags = 0x1;
            break;
        case 69:
            tags = 0x1;
            break;
        case 70:
            tags = 0x1;
            break;
        case 75:
            tags = 0x100;
            break;
        case 79:
            tags = 0x100;
            break;
        case 86:
            tags = 0x1;
            break;
        case 85:
            tags = 0x1;
            break;
        case 90:
            tags = 0x1;
            break;
        case 91:
            tags = 0x1;
            break;
        case 92:
            tags = 0x1;
            break;
        case 93:
            tags = 0x1;
            break;
        case 94:
            tags = 0x1;
            break;
        case 72:
            tags = 0x80;
            break;
        case 77:
            tags = 0x80;
            break;
        case 73:
            tags = 0x200;
            break;
        case 78:
            tags = 0x200;
            break;
        case 61:
            tags = 0x4;
            break;
        case 71:
            tags = 0x4;
            break;
        case 76:
            tags = 0x4;
            break;
        case 106:
            tags = 0x8;
            break;
        case 19:
            tags = 0x10;
            break;
        case 20:
            tags = 0x10;
            break;
        case 97:
            tags = 0x10;
            break;
        case 30:
            tags = 0x10;
            break;
        case 102:
            tags = 0x10;
            break;
        case 103:
            tags = 0x10;
            break;
        case 126:
            tags = 0xffffffff;
            break;
        case 63:
            tags = 0x40;
            break;
        case 81:
            tags = 0x20;
            break;
        case 80:
            tags = 0x20;
            break;
        case 83:
            tags = 0x20;
            break;
        case 159:
            tags = 0x100;
            break;
        case 158:
            tags = 0x100;
            break;
        case 157:
            tags = 0x100;
            break;
        case 156:
            tags = 0x100;
            break;
        case 155:
            tags = 0x1;
            break;
        case 154:
            tags = 0x1;
            break;
        case 153:
            tags = 0x1;
            break;
        case 152:
            tags = 0x1;
            break;
        case 107:
            tags = 0x1;
            break;
        case 108:
            tags = 0x1;
            break;
        case 109:
            tags = 0x1;
            break;
        case 110:
            tags = 0x1;
            break;
        case 113:
            tags = 0x1;
            break;
        case 114:
            tags = 0x1;
            break;
        case 115:
            tags = 0x1;
            break;
        case 160:
            tags = 0x1;
            break;
        case 111:
            tags = 0x1;
            break;
        case 112:
            tags = 0x1;
            break;
        case 161:
            tags = 0x1;
            break;
        default:
            tags = 0x1;
            break;
        }
        // The first pass counts the matching pairs; the second returns the pick-th one.
        int size = 0;
        for (i = 0; i < cardTagTable.length; i += 2) {
            if ((tags & cardTagTable[i + 1]) != 0) {
                size++;
            }
        }
        int pick = GameScreen.randomRange(0, size - 1);
        int pos = 0;
        for (i = 0; i < cardTagTable.length; i += 2) {
            if ((tags & cardTagTable[i + 1]) != 0) {
                if (pos == pick) {
                    return cardTagTable[i];
                }
                pos++;
            }
        }
        return 0xea;
    }

    /**
     * Draws deck cards at random until one fits the current level: no step-down column at level 0
     * and no step-up column at the top level. A group must be set, and if no card fits, the loop
     * does not end.
     */
    public final int pickFinalCard() {
        boolean acceptable;
        int card;
        do {
            card = GameScreen.randomRange(0, deckCards.length - 1);
            new StringBuffer().append("trying card: ").append(card).toString();
            byte columnC = actionC[card];
            byte columnD = actionD[card];
            byte columnA = actionA[card];
            byte columnB = actionB[card];
            byte group = lastCard[0];
            byte level = lastLevel[0];
            if (columnC != 2 && columnD != 2 && columnA != 2 && columnB != 2 || level != 0) {
                int topLevel = stepRanges[group].length - 1;
                acceptable = columnC != 1 && columnD != 1 && columnA != 1 && columnB != 1 || level != topLevel;
            } else {
                acceptable = false;
            }
        } while (!acceptable);
        new StringBuffer().append("final card: ").append(card).toString();
        return card;
    }

    /**
     * A percent roll against the card's first threshold gives 0 or 1, and against the second gives
     * 2 or 3.
     */
    public final int rollChance(int id, boolean baseMode) {
        int roll = GameScreen.randomPercent();
        if (baseMode) {
            if (roll < thresholdA[id])
                return 0;
            return 1;
        }
        if (roll < thresholdB[id])
            return 2;
        return 3;
    }

    public final int getDeckCard(int id)
    {
        return deckCards[id];
    }

    /**
     * Column 0, or any other unlisted column, is the cost; columns 1 to 3 are the values.
     */
    public final int getDeckValue(int id, int column) {
        short value;
        switch (column) {
        case 1:
            value = deckValuesA[id];
            break;
        case 2:
            value = deckValuesB[id];
            break;
        case 3:
            value = deckValuesC[id];
            break;
        default:
            value = deckCosts[id];
            break;
        }
        return value;
    }

    /**
     * Runs the action in the column: 1 moves up a level with event 78, 2 moves down, and 3 clears
     * the group. 4 gives the group's item (groups 0 to 4), and 5 adds 1000 money.
     */
    public final void applyDeckAction(int id, int column) {
        byte action;
        switch (column) {
        case 1:
            action = actionB[id];
            break;
        case 2:
            action = actionC[id];
            break;
        case 3:
            action = actionD[id];
            break;
        default:
            action = actionA[id];
            break;
        }
        byte group = lastCard[0];
        byte level = lastLevel[0];
        switch (action) {
        case 0:
            return;
        case 1:
            triggerEvent(78);
            setLast(group, level + 1);
            return;
        case 2:
            setLast(group, level - 1);
            return;
        case 3:
            setLast(-1, 0);
            return;
        case 4: {
            int item = -1;
            switch (group) {
            case 0:
                item = 37;
                break;
            case 1:
                item = 14;
                break;
            case 2:
                item = 38;
                break;
            case 3:
                item = 48;
                break;
            case 4:
                item = 21;
                break;
            default:
                break;
            }
            addCard(item, 1);
            return;
        }
        case 5:
            addMoney(1000);
            break;
        default:
            break;
        }
    }

    public final int getDeckSlot(int id)
    {
        return deckSlots[id];
    }

    public final int getDeckTarget(int id)
    {
        return deckTargets[id];
    }

    public final int getDeckMarkFlag(int id)
    {
        return deckMarkFlags[id];
    }

    /**
     * Completes a deck mark. It pays the mark's money, consumes its linked item, frees the mark or
     * retires it (-2) depending on flag bit 1, and stamps the clock. Mark 22 also gives item 66.
     */
    public final void applyDeckMark(int id) {
        short mark;
        if ((mark = deckMarks[id]) != 0)
            addMoney(mark);
        short link;
        if ((link = deckLinks[id]) != -1)
            addCard(link, -1);
        int owner = -1;
        if ((deckMarkFlags[id] & 0x1) != 0)
            owner = -2;
        cardOwner[id] = (byte) owner;
        cardOwnerTime[id] = clock;
        if (id == 22) {
            addCard(66, 1);
        }
    }

    public final int getCharacterTotal() {
        return characterTotal;
    }

    public final int getCharacterNameId(int id) {
        return characterNameIds[id];
    }

    public final int getPartnerId(int id) {
        return partnerIds[id];
    }

    public final int getBattleSlot(int id) {
        return battleSlots[id];
    }

    public final int getHintAt(int id, int index)
    {
        return hintLevels[id][index];
    }

    /**
     * Home bit 2 makes the character count as being at home (0).
     */
    public final int getCharacterSlot(int id) {
        if (hasBit(id, 2)) {
            return 0;
        }
        return characterSlots[id];
    }

    public final int getLastCard(int id) {
        return lastCard[id];
    }

    public final int getLastLevel(int id) {
        return lastLevel[id];
    }

    /**
     * Entry idx of the character's ten-entry row; see slotCounts.
     */
    public final int getStepCount(int id, int idx) {
        return slotCounts[id][idx];
    }

    public final void setStepCount(int id, int idx, int val) {
        slotCounts[id][idx] = val;
    }

    /**
     * Whole-unit changes: type 0 is money, 1 to 4 are resources 0 to 3, 5 is resource 5, and 6 is
     * resource 4. Other types do nothing.
     */
    private void addStat(int type, int value)
    {
        switch (type) {
        case 0:
            addMoney(value);
            return;
        case 1:
            addResource(0, value << 16);
            return;
        case 2:
            addResource(1, value << 16);
            return;
        case 3:
            addResource(2, value << 16);
            return;
        case 4:
            addResource(3, value << 16);
            return;
        case 5:
            addResource(5, value << 16);
            return;
        case 6:
            addResource(4, value << 16);
            break;
        default:
            break;
        }
    }

    /**
     * Same type mapping as addStat. Example: setting type 2 to 40 with resources[1] at 25.0 adds
     * 15.0.
     */
    private void setStat(int type, int value) {
        switch (type) {
        case 0:
            // Sets are done as a delta through the add paths, so clamping and the money
            // thresholds still apply.
            addMoney(value - money);
            return;
        case 1:
            addResource(0, (value << 16) - resources[0]);
            return;
        case 2:
            addResource(1, (value << 16) - resources[1]);
            return;
        case 3:
            addResource(2, (value << 16) - resources[2]);
            return;
        case 4:
            addResource(3, (value << 16) - resources[3]);
            return;
        case 5:
            addResource(5, (value << 16) - resources[5]);
            return;
        case 6:
            addResource(4, (value << 16) - resources[4]);
            break;
        default:
            break;
        }
    }

    public final void applyRules(int id) {
        evaluateRules(id);
    }

    /**
     * Runs a rule set. All comparisons must pass, checked in order and stopping at the first
     * failure, and then the add and set lists run; otherwise the else lists run. An empty
     * comparison list passes.
     */
    public final void evaluateRules(int idx) {
        boolean pass = true;
        for (int i = 0; i < cmpSources[idx].length; i++) {
            if (!pass)
                break;
            int value;
            // Values are compared in whole units. Unknown sources read 0, and unknown operators
            // leave the result as it was.
            switch (cmpSources[idx][i]) {
            case 0:
                value = money;
                break;
            case 1:
                value = resources[0] >> 16;
                break;
            case 2:
                value = resources[1] >> 16;
                break;
            case 3:
                value = resources[2] >> 16;
                break;
            case 4:
                value = resources[3] >> 16;
                break;
            case 5:
                value = resources[5] >> 16;
                break;
            default:
                value = 0;
                break;
            }
            int arg = cmpValues[idx][i];
            switch (cmpOps[idx][i]) {
            case 0:
                pass = (value == arg) && pass;
                break;
            case 1:
                pass = (value < arg) && pass;
                break;
            case 2:
                pass = (value > arg) && pass;
                break;
            case 3:
                pass = (value <= arg) && pass;
                break;
            case 4:
                pass = (value >= arg) && pass;
                break;
            default:
                break;
            }
        }
        // Adds run before sets, so a set overrides an add to the same stat.
        if (pass) {
            for (int i = 0; i < opATypes[idx].length; i++) {
                addStat(opATypes[idx][i], opAValues[idx][i]);
            }
            for (int i = 0; i < opBTypes[idx].length; i++) {
                setStat(opBTypes[idx][i], opBValues[idx][i]);
            }
            return;
        }
        for (int i = 0; i < opCTypes[idx].length; i++) {
            addStat(opCTypes[idx][i], opCValues[idx][i]);
        }
        for (int i = 0; i < opDTypes[idx].length; i++) {
            setStat(opDTypes[idx][i], opDValues[idx][i]);
        }
    }

    public final int getSeed(int idx) {
        return seeds[idx];
    }

    public final void setSeed(int idx, int val) {
        seeds[idx] = val;
    }

    public final int getMapCount()
    {
        return mapCount;
    }

    public final byte[] getCardGroup(int index)
    {
        return cardGroups[index];
    }

    public final void setHint(int index, int value) {
        hintLevels[0][index] = (byte) value;
    }

    public final boolean hasCardRank(int id) {
        if ((cardRanks[id] & 0x1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Place of the kind among the character's held rule cards, or -1. Kind -1 finds an empty
     * place.
     */
    public final int getRuleCard(int id, int kind) {
        return GameScreen.indexOfByte(kind, slotCards[id]);
    }

    /**
     * True once the held kind has been used three times.
     */
    public final boolean isCardReady(int id, int kind) {
        int index;
        if ((index = getRuleCard(id, kind)) != -1) {
            if (cardUses[id][index] >= 3)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Counts a use of a held kind, capped at 3. It returns true only on the call that reaches 3,
     * which also shows a banner. The kind must be held.
     */
    public final boolean bumpCardUse(int id, int kind) {
        byte[] uses = cardUses[id];
        int index = getRuleCard(id, kind);
        if (uses[index] < 3) {
            uses[index]++;
            if (uses[index] == 3) {
                short name = characterNameIds[id];
                short label = cardPriorities[kind];
                host.setSlotPair(name, label);
                host.getMenuScene().showBanner(-12, -1);
                return true;
            }
        }
        return false;
    }

    public final int getRuleCount(int id)
    {
        return slotCards[id].length;
    }

    public final int getRuleValue(int id, int idx) {
        return slotCards[id][idx];
    }

    /**
     * Held kinds of character 0, not counting empty places.
     */
    public final int getDeckSize() {
        byte[] owned;
        return (owned = slotCards[0]).length - GameScreen.countByteValue(-1, owned);
    }

    /**
     * Does nothing if the kind is already held. Otherwise it releases the kind named in cardNext,
     * then takes the first empty place, silently dropping the kind if none is left.
     */
    public final void takeCard(int kind) {
        if (getRuleCard(0, kind) == -1) {
            short replaced;
            if ((replaced = cardNext[kind]) != -1)
                releaseCard(replaced);
            int free;
            if ((free = getRuleCard(0, -1)) != -1)
                slotCards[0][free] = (byte) kind;
        }
    }

    public final void releaseCard(int kind) {
        int index;
        if ((index = getRuleCard(0, kind)) != -1)
            slotCards[0][index] = -1;
    }

    public final int getCardIndex(int nameId) {
        return GameScreen.indexOfShortFrom(nameId, characterNameIds, 1);
    }

    /**
     * True when the character is not in states 2 to 4, is not in its sleep window, and is outside
     * its slot.
     */
    public final boolean hasCardHint(int card) {
        byte state;
        if ((state = cardState[card]) != 2 && state != 3 && state != 4
                && (getStateFlags(card) & 0x10) == 0
                && (getStateFlags(card) & 0x8) != 0)
            return true;
        return false;
    }

    /**
     * Per-frame update, with delta in units of 1/1000 of a clock minute. Everything after the
     * daily roll is skipped while idle.
     */
    public final void advanceTime(int delta) {
        advanceClock(delta);
        dayTime += delta;
        // Daily reroll of dailyGroup; an unrated host leaves out the last group.
        if (dayTime > 1440000) {
            dayTime = 0;
            int groupCount = taskGroups.length;
            if (!host.isRated())
                groupCount--;
            dailyGroup = (byte) GameScreen.randomRange(0, groupCount - 1);
        }
        // Breaking to this label skips the rest of the card block, including automatic assignment,
        // but not the later blocks.
        updateCards:
        if (!isIdle()) {
            resourceTick += delta;
            // At most one drift step runs per call, even when delta covers several 500-unit
            // periods.
            if (resourceTick > 500) {
                resourceTick -= 500;
                int[] max = resourceMax;
                int[] rate = resourceRate;
                int[] target = resourceTarget;
                for (int i = 0; i < bucketCount; i++) {
                    // The shift applies after the addition, so the step is (multiply(rate, max) +
                    // target) >> 1.
                    addResource(i, FixedMath.multiply(rate[i], max[i]) + target[i] >> 1);
                }
            }
            GameScreen screen = host;
            short[] slots = activeCards;
            int[] timers = slotTimers;
            byte[] cardFlags = taskFlags;
            int[] delays = cardDelays;
            byte[] parents = cardParents;
            for (int i = 0; i < 16; i++) {
                short card;
                if ((card = slots[i]) != -1) {
                    // Cards without flag 2 leave as soon as their requirements fail.
                    if ((cardFlags[card] & 2) == 0 && !canUseSlot(card)) {
                        removeCard(card);
                    } else {
                        // The delay is in clock minutes. The timer stops at the limit, so a card
                        // kept past it is checked again on every call.
                        int limit = delays[card] * 1000;
                        timers[i] += delta;
                        if (timers[i] > limit) {
                            timers[i] = limit;
                            // At the limit, a parent card takes the slot, an unusable card leaves,
                            // and cards 20, 23 and 28 run their own endings.
                            if (parents[card] != -1) {
                                setSlotCard(i, parents[card]);
                            } else if (!canUseSlot(card)) {
                                removeCard(card);
                            } else {
                                switch (card) {
                                case 20:
                                    screen.setSlotTextWith(-11, 825, screen.getActiveText());
                                    screen.getMenuScene().beginPaint(0, -11, -1);
                                    idleLimit = 2500;
                                    break updateCards;
                                case 23:
                                    screen.getMenuScene().resetAttack();
                                    idleLimit = 2500;
                                    setSlotCard(i, 22);
                                    break updateCards;
                                case 28: {
                                    addResource(2, 3276800);
                                    removeCard(card);
                                    MenuScene menuScene;
                                    if (!(menuScene = screen.getMenuScene()).isActive()) {
                                        Unit player;
                                        if (!(player = menuScene.getRootSprite()).isIdle())
                                            player.rest();
                                        player.setAction(4, (Entity) null);
                                    }
                                    idleLimit = 2500;
                                    break updateCards;
                                }
                                default:
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Assigns at most one new card per call: the first usable card without flag 8 that is
            // not already active.
            int count = cardCount;
            for (int i = 0; i < count; i++) {
                int card = i;
                if ((cardFlags[card] & 8) == 0 && canUseSlot(card)) {
                    // Card 21 is replaced by 24 when the player is in action 70 or card 24 is
                    // already active.
                    if (card == 21 && (host.getMenuScene().getRootSprite().getCurrentAction() == 70 || findSlotOf(24) != -1))
                        card = 24;
                    int slot;
                    if ((slot = findSlotOf(card)) == -1) {
                        assignCard(card);
                        idleLimit = 2500;
                        break;
                    }
                    // An active card 24 that would otherwise have been assigned has its timer
                    // restarted instead.
                    if (card == 24)
                        slotTimers[slot] = 0;
                }
            }
        }
        if (!isIdle()) {
            if (focusTime < 10000) {
                // The focus period runs on the menu scene's last delta rather than on delta.
                focusTime += host.getMenuScene().getLastDelta();
                if (focusTime >= 10000) {
                    focusCard = -1;
                }
            }
            // Every 3000 units, all character weights fall by 5; a change of best rule for the
            // focused character is announced.
            cycleTime += delta;
            if (cycleTime > 3000) {
                cycleTime = 0;
            }
            int total = characterTotal;
            for (int i = 1; i < total; i++) {
                // Transitions are checked for every character on each frame.
                tryPickCard(i);
                if (cycleTime == 0) {
                    int before = getBestRule(i);
                    int[] weights = cardWeights[i];
                    for (int j = 0; j < weights.length; j++) {
                        weights[j] -= 327680;
                        if (weights[j] < 0)
                            weights[j] = 0;
                    }
                    int after = getBestRule(i);
                    if (focusCard == i && focusTime < 10000 && before != after) {
                        short text = cardTargets[after];
                        short name = characterNameIds[i];
                        host.setSlotText(-12, text, name);
                        host.getMenuScene().showBanner(-12, -1);
                    }
                }
            }
        }
        if (!isIdle()) {
            pendingTime += delta;
            // A pending event is announced and dropped after 240000 units.
            if (pendingCard != -1) {
                if (pendingTime > 240000) {
                    host.getMenuScene().announceReward(pendingCard);
                    pendingCard = -1;
                    pendingTime = 0;
                }
            } else if (pendingTime > 120000) {
                // Counts the drawn events by kind bits 1, 2 and 4 to balance the next draw.
                int kindA = 0;
                int kindB = 0;
                int kindC = 0;
                for (int i = 0; i < 4; i++) {
                    byte event;
                    if ((event = pickSlots[i]) != -1) {
                        int mask;
                        if (((mask = phaseMasks[event]) & 1) != 0)
                            kindA++;
                        if ((mask & 2) != 0)
                            kindB++;
                        if ((mask & 4) != 0)
                            kindC++;
                    }
                }
                int length = phaseMasks.length;
                int chosen = -1;
                int cursor = scanCursor;
                // Tries at most as many candidates as there are events.
                for (int i = 0; i < length; i++) {
                    // In the first 20 minutes after the start, the candidate is chosen at random
                    // among events 0 to 2.
                    if (clock - 840 < 20) {
                        cursor = GameScreen.randomRange(0, 2);
                    } else {
                        // pseudo-random walk over the event list
                        while ((cursor = (cursor * 1543 + 3571) % 257) >= length) {
                        }
                    }
                    // Example of the walk: cursor 0 gives 3571 % 257 = 230; with fewer than 231
                    // events, the walk steps again.
                    int event = cursor;
                    int mask;
                    // Skips events already in a pick slot and those with mask bit 8. Bit 0x800
                    // ties the event to the map in entry 0.
                    if (findSlot(event) == -1 && ((mask = phaseMasks[event]) & 8) == 0) {
                        if ((mask & 0x800) != 0) {
                            switch (getStepCount(0, 0)) {
                            case 0:
                                if ((mask & 0x1000) == 0)
                                    continue;
                                break;
                            case 1:
                                if ((mask & 0x2000) == 0)
                                    continue;
                                break;
                            case 2:
                                if ((mask & 0x4000) != 0)
                                    break;
                                continue;
                            default:
                                break;
                            }
                        }
                        // Events with mask bit 0x400 are drawn only in phase 6.
                        if ((mask & 0x400) == 0 || phase == 6) {
                            GameScene progressStore = host.getProgressStore();
                            boolean open;
                            // Each case either rules the event out (break decided with open
                            // false), decides open itself, or falls through to open = true.
                            decided: {
                                check: switch (event) {
                                case 0:
                                    if (hasFlag(0x80)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 1:
                                    if (hasFlag(0x40)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 2:
                                    if (hasFlag(0x100)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 103:
                                    if (getStepCount(0, 0) != -1) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 6:
                                    if (getLevel(5) >= 5) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 7:
                                    if (progressStore.containsKind(30)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 8:
                                    if (hasFlag(0x4)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 9:
                                    if (hasFlag(0x8)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 10:
                                    if (cardCounts[2] != 0) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 11:
                                    if (cardCounts[3] != 0) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 12:
                                    if (cardCounts[1] != 0) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 13:
                                    if (progressStore.containsKind(19)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 14:
                                    if (progressStore.containsKind(3)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 22:
                                    if (getLevel(0) >= 5) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 23:
                                    if (getLevel(2) >= 5) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 24:
                                    if (getLevel(1) >= 5) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 25:
                                    if (getLevel(3) >= 5) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 26:
                                case 74:
                                    if (GameScreen.countByteValue(0, cardState) <= 1) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 27:
                                case 28:
                                case 29: {
                                    // Events 27, 28 and 29 stay open while some character lacks
                                    // type bit 0x10, 4 or 8 respectively.
                                    int typeBit = event == 27 ? 16 : event == 28 ? 4 : 8;
                                    for (int j = 1; j < characterTotal; j++) {
                                        byte state = cardState[j];
                                        if ((cardTypeFlags[state] & typeBit) == 0) {
                                            break check;
                                        }
                                    }
                                    open = false;
                                    break decided;
                                }
                                case 35:
                                    if (lastCard[0] != -1) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 42:
                                    for (int j = 0; j < cardCounts.length; j++) {
                                        if (cardCounts[j] == 0 && progressStore.isSolidType(j)) {
                                            break check;
                                        }
                                    }
                                    open = false;
                                    break decided;
                                case 61:
                                    if (hasFlag(0x200)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 62:
                                    if (hasFlag(0x400)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 63:
                                    if (hasFlag(0x800)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 65:
                                    if (progressStore.containsKind(9) && !progressStore.hasObject(48)
                                            && !progressStore.hasObject(49) && !progressStore.hasObject(50)) {
                                        break;
                                    }
                                    open = false;
                                    break decided;
                                case 66:
                                    if (progressStore.containsKind(23) && !progressStore.hasObject(101)
                                            && !progressStore.hasObject(102) && !progressStore.hasObject(103)) {
                                        break;
                                    }
                                    open = false;
                                    break decided;
                                case 67:
                                    if (money >= 500) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 78:
                                case 79:
                                    if (lastCard[0] != -1) {
                                        byte level = lastLevel[0];
                                        byte group = lastCard[0];
                                        if (level < stepRanges[group].length - 1) {
                                            break;
                                        }
                                    }
                                    open = false;
                                    break decided;
                                case 100:
                                    if (hasFlag(4096)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 101:
                                    if (hasFlag(8192)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 102:
                                    if (hasFlag(16384)) {
                                        open = false;
                                        break decided;
                                    }
                                    break;
                                case 104:
                                    open = getStepCount(0, 0) == 0;
                                    break decided;
                                case 106:
                                    open = getStepCount(0, 0) == 0 && getStepCount(0, 0x2) <= 0;
                                    break decided;
                                case 107:
                                    if (getStepCount(0, 0) != 0) {
                                        open = false;
                                        break decided;
                                    }
                                    if (getStepCount(0, 0x2) > 0) {
                                        open = false;
                                        break decided;
                                    }
                                    // Event 107 resets entry 5 of character 0's row even if the
                                    // event is not drawn in the end.
                                    setStepCount(0, 0x5, 0);
                                    break;
                                case 108:
                                case 109:
                                case 110:
                                    open = getStepCount(0, 0) == 2;
                                    break decided;
                                case 112:
                                case 113:
                                case 114:
                                    open = getStepCount(0, 0) == 1;
                                    break decided;
                                default:
                                    break;
                                }
                                open = true;
                            }
                            // Kind balance: kinds 1 and 2 need either fewer than two of those
                            // already drawn or at least two of kind 4. Kind 4 needs either fewer
                            // than two of its own or at least two of the others. An event already
                            // unlocked passes only half the time.
                            if (open && ((mask & 0x3) == 0 || kindB + kindA < 2 || kindC >= 2)
                                    && ((mask & 0x4) == 0 || kindC < 2 || kindB + kindA >= 2)
                                    && (!host.isUnlocked(event) || GameScreen.randomPercent() >= 50)) {
                                chosen = event;
                                scanCursor = (short) event;
                                break;
                            }
                        }
                    }
                }
                // Some draws reset their counters or record state first.
                switch (chosen) {
                case 17:
                    setStepCount(0, 7, weekdayOf(clock));
                    break;
                case 68:
                    tickA = 0;
                    break;
                case 69:
                    tickB = 0;
                    break;
                case 76:
                    for (int i = 1; i < characterTotal; i++) {
                        cardFlagsX[i] &= ~(0x400 | 0x200);
                    }
                    break;
                default:
                    break;
                }
                // Restarts the drawn event's repeat timer if that timer is running.
                int timed;
                if ((timed = GameScreen.indexOfByte(chosen, eventCodes)) != -1
                        && eventTimes[timed] != -1) {
                    eventTimes[timed] = clock;
                }
                // With no candidate, chosen is -1, so nothing becomes pending and the 120000-unit
                // wait starts again.
                host.setUnlocked(chosen);
                pendingCard = (byte) chosen;
                pendingTime = 0;
                host.getMenuScene().requestStop();
            }
            // Repeat timers fire their event every 4320 minutes and then restart.
            int now = clock;
            for (int i = 0; i < eventTimes.length; i++) {
                int since;
                if ((since = eventTimes[i]) != -1 && now - since > 4320) {
                    eventTimes[i] = now;
                    triggerEvent(eventCodes[i]);
                }
            }
        }
        // The idle pause counts down by delta and ends at 0.
        if (isIdle())
            idleLimit = Math.max(idleLimit - delta, 0);
    }

    /**
     * Clears the per-cycle state: bit 1 and the weights and history of every character, bit 1 of
     * character 0, the resource targets, and focus. Then it starts the idle pause.
     */
    public final void resetCycle()
    {
        active = false;
        setFocus(-1);
        GameScreen.fillInts(resourceTarget, 0);
        for (int i = 1; i < characterTotal; i++) {
            clearBit(i, 0x1);
            GameScreen.fillInts(cardWeights[i], 0);
            GameScreen.fillShorts(cardHistory[i], (short) -1);
        }
        clearBit(0, 0x1);
        idleLimit = 2500;
    }

    public final void resetIdle() {
        idleLimit = 2500;
    }

    /**
     * True while the idle pause has time left.
     */
    public final boolean isIdle() {
        if (idleLimit != 0)
            return true;
        return false;
    }

    /**
     * Unlocks every event counted in the current phase.
     */
    public final void refreshCards() {
        int count = rewardValues.length;
        int mask = getItemLimit();
        for (int i = 0; i < count; i++) {
            if ((phaseMasks[i] & mask) != 0)
                host.setUnlocked(i);
        }
    }

    /**
     * Stores value under the key high << 8 | low, together with the current clock. A value of 0
     * removes an existing entry, and a new key takes the first free place, which must exist.
     */
    public final void setCardMap(int high, int low, int value) {
        int key;
        int index = GameScreen.indexOfShort(key = high << 8 | low, cardMap);
        if (value == 0 && index != -1) {
            removeCardMap(high, low);
            return;
        }
        if (index == -1)
            index = GameScreen.indexOfShort(-1, cardMap);
        cardMap[index] = (short) key;
        cardMapValue[index] = value;
        cardMapTime[index] = clock;
    }

    /**
     * Returns 0 when the key is absent.
     */
    public final int getCardMapValue(int high, int low) {
        int index;
        if ((index = GameScreen.indexOfShort(high << 8 | low, cardMap)) == -1)
            return 0;
        return cardMapValue[index];
    }

    /**
     * Returns -1 when the key is absent.
     */
    public final int getCardMapTime(int high, int low) {
        int index;
        if ((index = GameScreen.indexOfShort(high << 8 | low, cardMap)) == -1)
            return -1;
        return cardMapTime[index];
    }

    public final void removeCardMap(int high, int low) {
        int index;
        if ((index = GameScreen.indexOfShort(high << 8 | low, cardMap)) != -1) {
            cardMap[index] = -1;
            cardMapValue[index] = 0;
            cardMapTime[index] = 0;
        }
    }

    /**
     * Resets every piece of game state to the start of play. Arrays are allocated on the first
     * call and refilled on later ones.
     */
    public final void initState() {
        // Play starts on day 0 at 14:00 with money 700.
        clock = 840;
        money = 700;
        stress = 0;
        active = false;
        rankLevel = 0;
        rankTime = -1;
        // Held counts are sized from the store's type count.
        if (cardCounts == null)
            cardCounts = new byte[host.getProgressStore().getTypeCount()];
        GameScreen.fillBytes(cardCounts, (byte) 0);
        int levelCount = taskCodes.length;
        if (resourceLevels == null)
            resourceLevels = new int[levelCount];
        GameScreen.fillInts(resourceLevels, 0);
        lastCard[0] = -1;
        lastLevel[0] = 0;
        lastWeekday = -1;
        actionTicks = 0;
        streak = 0;
        if (slotLevels == null)
            slotLevels = new byte[taskGroups.length];
        GameScreen.fillBytes(slotLevels, (byte) 0);
        dailyGroup = -1;
        // Forces a daily reroll on the first advanceTime call.
        dayTime = 1440000;
        phase = -1;
        GameScreen.fillBytes(slotCards[0], (byte) -1);
        pendingCard = -1;
        // The event walk starts at a random position.
        scanCursor = GameScreen.randomRange(0, phaseMasks.length - 1);
        // 120000 - 115000 leaves 5000 units before the first draw.
        pendingTime = 115000;
        if (pickSlots == null) {
            pickSlots = new byte[4];
            eventTimes = new int[eventCodes.length];
            recentTimes = new int[10];
        }
        GameScreen.fillBytes(pickSlots, (byte) -1);
        flagMask = 0;
        flags = 0;
        // Repeat timers all start now, so they first fire 4320 minutes in.
        GameScreen.fillInts(eventTimes, clock);
        tickA = 0;
        tickB = 0;
        GameScreen.fillInts(recentTimes, -1);
        if (resources == null) {
            resources = new int[bucketCount];
            resourceMax = new int[bucketCount];
            resourceTarget = new int[bucketCount];
            resourceRate = new int[bucketCount];
        }
        // Resources start at their base values, with rate 1.0 and no target.
        System.arraycopy(baseResources, 0, resources, 0, bucketCount);
        System.arraycopy(maxResources, 0, resourceMax, 0, bucketCount);
        GameScreen.fillInts(resourceTarget, 0);
        GameScreen.fillInts(resourceRate, 65536);
        resourceTick = 0;
        if (activeCards == null) {
            activeCards = new short[16];
            slotTimers = new int[16];
        }
        GameScreen.fillShorts(activeCards, (short) -1);
        GameScreen.fillInts(slotTimers, 0);
        if (pressure == null)
            pressure = new int[4];
        // Each pressure starts at 25 until the first rebuildSlots.
        GameScreen.fillInts(pressure, 1638400);
        // cardOwner has one entry per deck mark.
        if (cardOwner == null) {
            cardOwner = new byte[deckSlots.length];
            cardOwnerTime = new int[deckSlots.length];
        }
        GameScreen.fillBytes(cardOwner, (byte) -1);
        GameScreen.fillInts(cardOwnerTime, -1);
        // Character 0 always holds five rule-card places.
        if (slotCards[0].length != 5) {
            slotCards[0] = new byte[5];
            GameScreen.fillBytes(slotCards[0], (byte) -1);
        }
        int total = characterTotal;
        // The per-character arrays have rows from index 1 only; row 0 of offsets, weights, history
        // and uses stays null.
        if (cardState == null) {
            byte[] states = new byte[total];
            int[] bits = new int[total];
            int[][] offsets = new int[total][];
            int[][] weights = new int[total][];
            short[][] history = new short[total][];
            byte[][] uses = new byte[total][];
            for (int i = 1; i < total; i++) {
                offsets[i] = new int[cardVarCount];
                weights[i] = new int[cardTargets.length];
                history[i] = new short[10];
                uses[i] = new byte[slotCards[i].length];
            }
            cardState = states;
            cardFlagsX = bits;
            cardOffsets = offsets;
            cardWeights = weights;
            cardHistory = history;
            cardUses = uses;
        }
        // States, bits, offsets, history and uses return to their starting values for characters
        // from index 1.
        for (int i = 1; i < total; i++) {
            cardState[i] = 0;
            cardFlagsX[i] = 0;
            GameScreen.fillInts(cardOffsets[i], 0);
            GameScreen.fillShorts(cardHistory[i], (short) -1);
            GameScreen.fillBytes(cardUses[i], (byte) 0);
        }
        cycleTime = 0;
        focusCard = -1;
        focusTime = 0;
        if (cardMap == null) {
            cardMap = new short[100];
            cardMapValue = new int[100];
            cardMapTime = new int[100];
        }
        GameScreen.fillShorts(cardMap, (short) -1);
        GameScreen.fillInts(cardMapValue, 0);
        GameScreen.fillInts(cardMapTime, 0);
        // Only character 0's hints and slotCounts row are cleared; other rows keep what loadTables
        // or earlier play left in them.
        GameScreen.fillBytes(hintLevels[0], (byte) 0);
        for (int i = 0; i < counterSlots; i++) {
            slotCounts[0][i] = -1;
        }
    }

    /**
     * Reads the fields in exactly writeState's order. Array sizes come from the current tables, so
     * they must match the tables used when saving.
     */
    public final void readState(DataInputStream in) throws IOException
    {
        for (int i = 0; i < 10; i++) {
            hintLevels[0][i] = in.readByte();
        }
        byte[] owned = slotCards[0];
        for (int i = 0; i < 5; i++) {
            owned[i] = in.readByte();
        }
        // elapsedMinutes is the sub-minute carry, read before clock in the same order it was
        // written.
        elapsedMinutes = in.readInt();
        clock = in.readInt();
        money = in.readInt();
        stress = in.readInt();
        rankLevel = in.readByte();
        rankTime = in.readShort();
        for (int i = 0; i < cardCounts.length; i++)
            cardCounts[i] = in.readByte();
        for (int i = 0; i < resourceLevels.length; i++)
            resourceLevels[i] = in.readInt();
        lastCard[0] = in.readByte();
        lastLevel[0] = in.readByte();
        lastWeekday = in.readByte();
        actionTicks = in.readShort();
        streak = in.readShort();
        for (int i = 0; i < slotLevels.length; i++)
            slotLevels[i] = in.readByte();
        dailyGroup = in.readByte();
        dayTime = in.readInt();
        phase = in.readByte();
        pendingCard = in.readByte();
        scanCursor = in.readShort();
        pendingTime = in.readInt();
        for (int i = 0; i < pickSlots.length; i++) {
            pickSlots[i] = in.readByte();
        }
        flagMask = in.readInt();
        flags = in.readInt();
        for (int i = 0; i < eventTimes.length; i++)
            eventTimes[i] = in.readInt();
        tickA = in.readShort();
        tickB = in.readShort();
        for (int i = 0; i < recentTimes.length; i++)
            recentTimes[i] = in.readInt();
        for (int i = 0; i < resources.length; i++) {
            resources[i] = in.readInt();
        }
        for (int i = 0; i < 16; i++) {
            activeCards[i] = in.readShort();
            slotTimers[i] = in.readInt();
        }
        // The pressure sums and level are not saved; rebuildSlots derives them from the restored
        // cards.
        rebuildSlots();
        // Nor are the resource rates: each restored card's bond penalties are applied to the base
        // rate, as setSlotCard does (the player's unit applies their statuses when it is made).
        GameScreen.fillInts(resourceRate, 65536);
        for (int i = 0; i < 16; i++) {
            short card;
            if ((card = activeCards[i]) != -1) {
                for (int j = 0; j < cardBonds[card].length; j++)
                    resourceRate[cardBonds[card][j]] -= cardBondArgs[card][j];
            }
        }
        // Reads row 0 of slotCounts first, then, for each character from index 1, its state, bits,
        // offsets, uses and row.
        int total = characterTotal;
        for (int i = 0; i < counterSlots; i++) {
            slotCounts[0][i] = in.readInt();
        }
        for (int i = 1; i < total; i++) {
            cardState[i] = in.readByte();
            cardFlagsX[i] = in.readInt();
            int[] offsets = cardOffsets[i];
            for (int j = 0; j < offsets.length; j++) {
                offsets[j] = in.readInt();
            }
            byte[] uses = cardUses[i];
            for (int j = 0; j < uses.length; j++) {
                uses[j] = in.readByte();
            }
            for (int j = 0; j < counterSlots; j++) {
                slotCounts[i][j] = in.readInt();
            }
        }
        // Reads all 100 card map entries, free ones included.
        for (int i = 0; i < 100; i++) {
            cardMap[i] = in.readShort();
            cardMapValue[i] = in.readInt();
            cardMapTime[i] = in.readInt();
        }
        for (int i = 0; i < cardOwner.length; i++) {
            cardOwner[i] = in.readByte();
            cardOwnerTime[i] = in.readInt();
        }
        // seeds has one entry per map row, so its size follows the loaded map tables.
        for (int i = 0; i < seeds.length; i++) {
            seeds[i] = in.readInt();
        }
    }

    /**
     * Writes the saved state in the order readState expects; any field added here must be added
     * there at the same position.
     */
    public final void writeState(DataOutputStream out) throws IOException
    {
        for (int i = 0; i < 10; i++) {
            out.writeByte(hintLevels[0][i]);
        }
        byte[] owned = slotCards[0];
        for (int i = 0; i < 5; i++) {
            out.writeByte(owned[i]);
        }
        out.writeInt(elapsedMinutes);
        out.writeInt(clock);
        out.writeInt(money);
        out.writeInt(stress);
        out.writeByte(rankLevel);
        out.writeShort(rankTime);
        for (int i = 0; i < cardCounts.length; i++)
            out.writeByte(cardCounts[i]);
        for (int i = 0; i < resourceLevels.length; i++)
            out.writeInt(resourceLevels[i]);
        out.writeByte(lastCard[0]);
        out.writeByte(lastLevel[0]);
        out.writeByte(lastWeekday);
        out.writeShort(actionTicks);
        out.writeShort(streak);
        for (int i = 0; i < slotLevels.length; i++)
            out.writeByte(slotLevels[i]);
        out.writeByte(dailyGroup);
        out.writeInt(dayTime);
        out.writeByte(phase);
        out.writeByte(pendingCard);
        out.writeShort(scanCursor);
        out.writeInt(pendingTime);
        for (int i = 0; i < pickSlots.length; i++) {
            out.writeByte(pickSlots[i]);
        }
        out.writeInt(flagMask);
        out.writeInt(flags);
        for (int i = 0; i < eventTimes.length; i++)
            out.writeInt(eventTimes[i]);
        out.writeShort(tickA);
        out.writeShort(tickB);
        for (int i = 0; i < recentTimes.length; i++)
            out.writeInt(recentTimes[i]);
        for (int i = 0; i < resources.length; i++) {
            out.writeInt(resources[i]);
        }
        for (int i = 0; i < 16; i++) {
            out.writeShort(activeCards[i]);
            out.writeInt(slotTimers[i]);
        }
        // Character 0's state, bits and offsets are not written, only its slotCounts row.
        int total = characterTotal;
        for (int i = 0; i < counterSlots; i++) {
            out.writeInt(slotCounts[0][i]);
        }
        for (int i = 1; i < total; i++) {
            out.writeByte(cardState[i]);
            out.writeInt(cardFlagsX[i]);
            int[] offsets = cardOffsets[i];
            for (int j = 0; j < offsets.length; j++) {
                out.writeInt(offsets[j]);
            }
            byte[] uses = cardUses[i];
            for (int j = 0; j < uses.length; j++) {
                out.writeByte(uses[j]);
            }
            for (int j = 0; j < counterSlots; j++) {
                out.writeInt(slotCounts[i][j]);
            }
        }
        for (int i = 0; i < 100; i++) {
            out.writeShort(cardMap[i]);
            out.writeInt(cardMapValue[i]);
            out.writeInt(cardMapTime[i]);
        }
        for (int i = 0; i < cardOwner.length; i++) {
            out.writeByte(cardOwner[i]);
            out.writeInt(cardOwnerTime[i]);
        }
        for (int i = 0; i < seeds.length; i++) {
            out.writeInt(seeds[i]);
        }
    }
}
