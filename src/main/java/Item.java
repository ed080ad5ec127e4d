/**
 * An item of the item table /itbin: equipment (categories 0..5, 0 is the weapon), materials (6)
 * and consumables (7). The id is the item's position in the table.
 */
public class Item {
    public byte id;

    public String name;

    public String description;

    public byte category;

    public byte type;

    public short price;

    public short power;

    public short defense;

    public short speed;

    /** The stack size, 0..99. */
    public int count;

    public boolean equipped;

    /** The upgrade grade. */
    public int level;

    /** Frame in the item-icon atlas, image 23. */
    public int icon;

    /** 0 hides the item from the item lists and shops. */
    public int unlocked;

    /** HP and MP a consumable restores, or an equipment's bonus to the derived stats. */
    public int hpBonus;

    public int mpBonus;

    public int hpMaxBonus;

    public int mpMaxBonus;

    public int fireDamage;

    public int iceDamage;

    public int moveSpeed;

    public boolean isEquipment() {
        // Only categories 0 to 5 count as equipment.
        return category >= 0 && category <= 5;
    }

    /**
     * Copies every field one by one, so a new field must be added here too or copies lose it. The
     * copy's count, equipped and level change without touching this item.
     */
    public Item copy() {
        Item item = new Item();
        item.id = id;
        item.name = name;
        item.description = description;
        item.category = category;
        item.type = type;
        item.price = price;
        item.power = power;
        item.defense = defense;
        item.speed = speed;
        item.count = count;
        item.equipped = equipped;
        item.level = level;
        item.icon = icon;
        item.unlocked = unlocked;
        item.hpBonus = hpBonus;
        item.mpBonus = mpBonus;
        item.hpMaxBonus = hpMaxBonus;
        item.mpMaxBonus = mpMaxBonus;
        item.fireDamage = fireDamage;
        item.iceDamage = iceDamage;
        item.moveSpeed = moveSpeed;
        return item;
    }
}
