/**
 * A quest of the quest table /tabin. The id is the quest's position in the table; group is the
 * person who gives it.
 */
public class Item2 {
    public byte id;

    public String name;

    public String description;

    public short requiredLevel;

    /** 0 counts actionQueue[actionSlot] up to requiredCount, 1 collects the required items. */
    public byte kind;

    public byte requiredCount;

    public short actionSlot;

    public short goldReward;

    /**
     * For kind 1, the items to collect; requiredAmounts gives the count at the same position.
     */
    public short[] requiredIds;

    public byte[] requiredAmounts;

    /**
     * rewardAmounts pairs with rewardIds by position.
     */
    public short[] rewardIds;

    public byte[] rewardAmounts;

    public byte group;

    public boolean repeatable;

    /** The four saved flags. A quest is offered while it is available. */
    public boolean available = true;

    public boolean accepted;

    public boolean completed;

    public boolean hidden;

    /** 2 means the quest cannot be abandoned. */
    public int status;
}
