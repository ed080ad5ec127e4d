/**
 * One skill of a weapon's skill table: the mana it costs, and a cooldown counter that must reach
 * cooldownTime before the skill can be used again.
 */
public class ResultHolder {
    public int cost;

    public int cooldown;

    public int cooldownTime;

    /**
     * Arguments go in field order: cost, cooldown, cooldownTime.
     */
    public ResultHolder(int cost, int cooldown, int cooldownTime) {
        this.cost = cost;
        this.cooldown = cooldown;
        this.cooldownTime = cooldownTime;
    }
}
