import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One thing of the running game, drawn from an image set (/a&lt;N&gt;): the player, an enemy,
 * an exit, a person, a spawned effect, or a screen part such as a HUD bar or a menu panel.
 * <p>
 * A level's actors come from /map, one 18-byte record each:
 * s16 type, s16 image set, s16 x, s16 y, s16 action, s16 flags, s16 hp, s16 trigger, s16 target.
 */
public class Actor {
    /** The player, kept from level to level. */
    public static Actor player;

    /** The types of the /map records. */
    public static final int SCENERY = 0, PLAYER = 1, ENEMY = 2, BOSS = 3, EXIT = 4, PERSON = 5, TRIGGER = 6;

    /** The actions every character set holds. */
    public static final int STAND = 0, WALK = 1, ATTACK = 2, HURT = 3, DEAD = 4;

    /** The status flags: 4 the player is dead, 8 held still, 16 hidden, 64 to be removed. */
    public static final int FLAG_DEAD = 4, FLAG_HELD = 8, FLAG_HIDDEN = 16, FLAG_REMOVE = 64;

    /** The numbers of the rules, in pixels and ticks. */
    public static final int PLAYER_SPEED = 3, ENEMY_SPEED = 1, REACH = 32, SIGHT = 160,
            ENEMY_DAMAGE = 30, ENEMY_HIT_TICKS = 20, EXIT_REACH = 20;

    public ImageSet imageSet;

    public int skin;

    public int action;

    public int frame;

    public int frameTime;

    public boolean animationDone;

    public int state;

    public boolean visible = true;

    public short index;

    public int slot;

    public Actor parent;

    public int type;

    public int x;

    public int y;

    public int baseY;

    public int statusFlags;

    public int hp;

    public int maxHp;

    public int mp;

    public int maxMp;

    public int level;

    public int experience;

    public String name;

    public boolean showHpBar;

    public Actor attached;

    public int attachedId = -1;

    public int priority;

    public int weight = 1;

    /** The running move of the player: 0, or the skill action that useSkill started. */
    public int lastKey;

    /** Camera speed and acceleration while this actor is followed; 0 and 0 take the default. */
    public int cameraSpeedX;

    public int cameraSpeedY;

    public int cameraAccelX;

    public int cameraAccelY;

    /** The /map record; setId is -1 for an actor that no record built. */
    public int setId = -1;

    public int spawnX;

    public int spawnY;

    public int spawnAction;

    public int spawnFlags;

    public int spawnHp;

    public int trigger;

    public int target;

    /** Ticks until an enemy may hit again. */
    public int hitDelay;

    /** The trigger script this actor runs, and its next action. */
    public short[][] script;

    public int step;

    /** The script opcodes: each action of triggerActions is {opcode, args...}. */
    public static final int TALK = 0, STORY = 1, CHOICE = 2, IF = 3, SET = 4, BUY = 5, SELL = 6,
            UPGRADE = 7, QUESTS = 8, TURN_IN = 9, KEY = 10, GOLD = 11, ITEM = 12, UNLOCK = 13,
            RATING = 14, HIDE = 15, SHOW = 16, FADE = 17;

    /**
     * Sets up an actor that no /map record built; restart true plays the action from its first
     * frame.
     */
    public Actor init(int index, int set, int action) {
        this.index = (short) index;
        skin = set;
        imageSet = GameCanvas.loadImageSet(set);
        visible = true;
        setAnimation(action, true);
        return this;
    }

    /**
     * Reads the 18-byte record in its field order: type, image set, x, y, action, flags, hp,
     * trigger, target. Only the spawn fields are filled here; reset() applies them.
     */
    public void load(DataInputStream stream, short index) throws IOException {
        this.index = index;
        type = stream.readShort();
        setId = stream.readShort();
        spawnX = stream.readShort();
        spawnY = stream.readShort();
        spawnAction = stream.readShort();
        spawnFlags = stream.readShort();
        spawnHp = stream.readShort();
        trigger = stream.readShort();
        target = stream.readShort();
        slot = index;
    }

    /**
     * Rebuilds the actor from its record. The player's record places the kept player, or makes
     * this actor the player on a new game; the player itself is never rebuilt.
     */
    public void reset() {
        if (setId < 0 || this == player) {
            return;
        }
        slot = index;
        skin = setId;
        imageSet = GameCanvas.loadImageSet(setId);
        x = spawnX;
        // y, baseY and priority start equal; tick() sets priority from baseY again each tick.
        y = baseY = priority = spawnY;
        statusFlags = spawnFlags;
        hp = maxHp = spawnHp;
        script = null;
        visible = true;
        state = 0;
        lastKey = 0;
        hitDelay = 0;
        // Only a boss shows its HP bar.
        showHpBar = type == BOSS;
        setAnimation(spawnAction, true);
        if (type == ENEMY || type == BOSS) {
            // strike() and tickExit() scan objectList, so only enemies and bosses can be hit or
            // keep an exit shut.
            GameCanvas.objectList.add(this);
        } else if (type == PLAYER) {
            // With no player yet, this actor becomes the player at level 1.
            if (player == null) {
                player = this;
                level = 1;
                name = GameCanvas.playerName;
                // recalcStats() runs first so that the full pools below use the new maxima.
                GameCanvas.recalcStats();
                hp = maxHp;
                mp = maxMp;
            } else {
                // The kept player takes over this record's index, slot and spawn point.
                player.imageSet = GameCanvas.loadImageSet(player.skin);
                player.index = index;
                player.slot = index;
                player.x = spawnX;
                player.y = player.baseY = player.priority = spawnY;
                player.visible = true;
                player.lastKey = 0;
                player.setFlag(FLAG_DEAD, false);
                // A player who died comes back with full HP; otherwise HP carries over from the
                // last level.
                if (player.hp <= 0) {
                    player.hp = player.maxHp;
                }
                player.setAnimation(STAND, true);
                // The kept player replaces this actor in the array, so ticks and draws reach the
                // player instead.
                GameCanvas.actors[index] = player;
            }
            // the level fades in around the player
            GameCanvas.startFadeOut(player);
        }
    }

    /**
     * Places an object that addObject made at its parent.
     */
    public void refresh() {
        slot = index;
        // Without a parent the position stays as it was.
        if (parent != null) {
            x = parent.x;
            y = baseY = priority = parent.y;
        }
    }

    /**
     * Starts an object when it joins the live actors.
     */
    public void spawn() {
        setAnimation(action, true);
    }

    public void setAnimation(int action, boolean restart) {
        // With restart false the same action keeps running, so a call made every tick does not
        // start the cycle over.
        if (restart || this.action != action) {
            this.action = action;
            frame = 0;
            frameTime = 0;
            animationDone = false;
        }
    }

    /**
     * Advances the animation by one tick; animationDone is set once every frame has played.
     */
    public void nextFrame() {
        short[] frames = frames();
        if (frames == null || frames.length == 0) {
            return;
        }
        // Each frame is {cell, dx, dy, ticks}. With two frames of 3 ticks, frame 1 starts on tick
        // 3, and on tick 6 the action wraps to frame 0 and sets animationDone. A frame of 0 ticks
        // lasts one tick.
        if (++frameTime >= frames[frame * 4 + 3]) {
            frameTime = 0;
            if (++frame * 4 >= frames.length) {
                frame = 0;
                // The animation keeps looping; animationDone stays true until setAnimation or
                // setState restarts it.
                animationDone = true;
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Changes only state, not action; applyState() plays it.
     */
    public void setState(int state, boolean restart) {
        this.state = state;
        if (restart) {
            frame = 0;
            frameTime = 0;
            animationDone = false;
        }
    }

    /**
     * Plays the action that matches the state.
     */
    public void applyState() {
        setAnimation(state, true);
    }

    public boolean hasFlag(int mask) {
        return (statusFlags & mask) != 0;
    }

    /**
     * mask may hold several bits; all of them are set or cleared together.
     */
    public void setFlag(int mask, boolean on) {
        if (on) {
            statusFlags |= mask;
        } else {
            statusFlags &= ~mask;
        }
    }

    public void setSkin(int set) {
        skin = set;
        // Takes the set from frameSets rather than loading it as init does.
        imageSet = GameCanvas.frameSets[set];
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Mode 0 is the player's own control: visible and standing.
     */
    public void setMode(byte mode) {
        // Any other mode changes nothing.
        if (mode == 0) {
            visible = true;
            setAnimation(STAND, true);
        }
    }

    /**
     * Starts a move of the player: the skill action that useSkill names.
     */
    public void playSound(byte move) {
        // A non-zero lastKey keeps tickPlayer from reading keys until this animation ends.
        lastKey = move;
        setAnimation(move, true);
    }

    public void addHp(int amount) {
        // The sum is capped at maxHp; addMana caps at maxMp the same way.
        hp = Math.min(maxHp, hp + amount);
    }

    public void addMana(int amount) {
        mp = Math.min(maxMp, mp + amount);
    }

    /**
     * Draws the current frame of the action with its top-left at (x + dx, y + dy).
     */
    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY) {
        short[] frames = frames();
        if (!visible || frames == null || frames.length == 0) {
            return;
        }
        // The frame's dx, dy shift the cell from the given point.
        int at = frame * 4;
        drawCell(g, frames[at], x + frames[at + 1], y + frames[at + 2], Graphics.TOP | Graphics.LEFT, flipX, flipY);
    }

    /**
     * Draws one cell of the set at (x, y) by the anchor; 0 is the top-left corner.
     */
    public void paintFrame(Graphics g, int x, int y, int cell, int anchor, boolean flipX, boolean flipY) {
        drawCell(g, cell, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor, flipX, flipY);
    }

    public void drawFrame(Graphics g, int x, int y, int cell, boolean flipX, boolean flipY) {
        paintFrame(g, x, y, cell, 0, flipX, flipY);
    }

    /**
     * Draws the actor at its place in the level, less the camera's scroll.
     */
    public void render(Graphics g) {
        GameCanvas game = GameCanvas.getGame();
        // The animation advances here, once per render.
        nextFrame();
        draw(g, x - game.scrollX, baseY - game.scrollY, false, false);
    }

    /**
     * The running game's rules of this actor, once a tick.
     */
    public void tick() {
        // priority follows baseY even while the actor is held or hidden.
        priority = baseY;
        // A held or hidden actor skips all of its rules.
        if (hasFlag(FLAG_HELD | FLAG_HIDDEN)) {
            return;
        }
        if (this == player) {
            tickPlayer();
        } else if (type == ENEMY || type == BOSS) {
            tickEnemy();
        } else if (type == EXIT) {
            tickExit();
        } else if (type == TRIGGER) {
            // A trigger fires once; state 1 marks it until reset() clears it.
            if (state == 0) {
                state = 1;
                runScript(trigger);
            }
        } else if (slot >= GameCanvas.spawnCount && animationDone) {
            // a spawned effect ends with its animation
            setFlag(FLAG_REMOVE, true);
        }
    }

    private void tickPlayer() {
        if (hp <= 0) {
            // The first tick at 0 HP marks the death and starts its animation; later ticks wait
            // for waitTicks to reach 20 before asking for game over.
            if (!hasFlag(FLAG_DEAD)) {
                setFlag(FLAG_DEAD, true);
                setAnimation(DEAD, true);
            } else if (GameCanvas.waitTicks >= 20) {
                GameCanvas.getGame().gameOverRequested = true;
            }
            return;
        }
        GameCanvas.tickSkills();
        // While a screen is open, skills still tick but the player takes no keys.
        if (GameCanvas.getGame().getTopComponent() != null) {
            return;
        }
        // A skill move holds the player until its animation ends, then returns to standing.
        if (lastKey != 0) {
            if (animationDone) {
                lastKey = 0;
                setAnimation(STAND, true);
            }
            return;
        }
        // Only the first matching key acts in a tick; the four skill keys pick slots 0 to 3 in
        // this order.
        if (GameCanvas.isKeyPressed(128 | 256)) {
            GameCanvas.useSkill(0);
        } else if (GameCanvas.isKeyPressed(512)) {
            GameCanvas.useSkill(1);
        } else if (GameCanvas.isKeyPressed(1024)) {
            GameCanvas.useSkill(2);
        } else if (GameCanvas.isKeyPressed(2048)) {
            GameCanvas.useSkill(3);
        } else if (GameCanvas.isKeyPressed(4096 | 8192)) {
            // Bit 4096 uses item slot 0 and 8192 slot 1; a slot value of 0 or less is empty.
            int slotItem = GameCanvas.itemSlots[GameCanvas.isKeyPressed(4096) ? 0 : 1];
            if (slotItem > 0) {
                GameCanvas.useConsumable(GameCanvas.items[slotItem]);
            }
        } else if (GameCanvas.isKeyPressed(16)) {
            // Talking wins over attacking: the first person within REACH runs its script, the keys
            // are cleared first, and no attack follows.
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Actor person = GameCanvas.actors[i];
                if (person.type == PERSON && GameCanvas.distance(x, y, person.x, person.y) <= REACH) {
                    GameCanvas.resetKeyState();
                    person.runScript(person.trigger);
                    return;
                }
            }
            setAnimation(ATTACK, true);
            // The screen shakes only when the swing hit something.
            if (strike(REACH, GameCanvas.scoreC)) {
                GameCanvas.getGame().startShake(4, 0);
            }
        }
        // lastKey can only be non-zero here if it was set during this tick, so a skill strikes
        // once; later ticks return above until its move ends. With REACH 32 it reaches 64 pixels.
        if (lastKey != 0) {
            // a skill that useSkill started strikes twice as far and hard as an attack
            strike(REACH * 2, GameCanvas.scoreC * 2);
            return;
        }
        // An attack must finish before the player can move again.
        if (action == ATTACK && !animationDone) {
            return;
        }
        int dx = 0;
        int dy = 0;
        // Left wins over right and up over down; a diagonal moves 3 pixels on each axis.
        if (GameCanvas.isKeyHeld(1)) {
            dx = -PLAYER_SPEED;
        } else if (GameCanvas.isKeyHeld(2)) {
            dx = PLAYER_SPEED;
        }
        if (GameCanvas.isKeyHeld(4)) {
            dy = -PLAYER_SPEED;
        } else if (GameCanvas.isKeyHeld(8)) {
            dy = PLAYER_SPEED;
        }
        // restart false keeps the walk cycle running across ticks.
        setAnimation(dx != 0 || dy != 0 ? WALK : STAND, false);
        move(dx, dy);
    }

    /**
     * Hits every living enemy within reach with a spark (set 2); a hit counts in the combo.
     */
    private boolean strike(int reach, int damage) {
        // Each enemy hit adds its own spark and one to the combo, so one swing that reaches three
        // enemies adds 3.
        boolean hit = false;
        for (int i = 0; i < GameCanvas.objectList.size; i++) {
            Actor enemy = (Actor) GameCanvas.objectList.get(i);
            // Enemies at 0 HP can still be in the list; they are skipped.
            if (enemy.hp > 0 && GameCanvas.distance(x, y, enemy.x, enemy.y) <= reach) {
                enemy.hurt(damage);
                GameCanvas.addObject(2, 0, enemy);
                GameCanvas.comboCount++;
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Takes damage. A dead enemy pays its gold and experience; the player loses the combo.
     */
    public void hurt(int damage) {
        hp -= damage;
        if (this == player) {
            GameCanvas.comboCount = 0;
        }
        if (hp > 0) {
            setAnimation(HURT, true);
            return;
        }
        // HP is held at 0 rather than left below it.
        hp = 0;
        setAnimation(DEAD, true);
        if (this != player) {
            // Rewards come from maxHp: an enemy of 100 maxHp pays 50 gold and 25 experience.
            GameCanvas.addGold(maxHp / 2);
            player.gainExperience(maxHp / 4);
            // target >= 0 counts this kill in actionQueue[target], which kind-0 quests count up.
            if (target >= 0) {
                GameCanvas.actionQueue[target]++;
            }
        }
    }

    /**
     * Experience fills currentExp up to nextLevelExp; each level-up gives two stat points.
     */
    public void gainExperience(int amount) {
        experience += amount;
        GameCanvas.currentExp += amount;
        // experience keeps the total; currentExp is spent on levels. The loop takes several
        // level-ups from one large gain: with nextLevelExp 100, 90 + 25 leaves currentExp 15 and
        // one new level.
        while (GameCanvas.currentExp >= GameCanvas.nextLevelExp) {
            GameCanvas.currentExp -= GameCanvas.nextLevelExp;
            level++;
            GameCanvas.goldBonus += 2;
            GameCanvas.recalcStats();
        }
    }

    private void tickEnemy() {
        // A dead enemy stays until its death animation has played, then is flagged for removal.
        if (hp <= 0) {
            if (animationDone) {
                setFlag(FLAG_REMOVE, true);
            }
            return;
        }
        // A hurt enemy is stunned until its hurt animation ends.
        if (action == HURT && !animationDone) {
            return;
        }
        int far = GameCanvas.distance(x, y, player.x, player.y);
        // Out of sight, or with the player dead, the enemy stands and hitDelay does not count
        // down.
        if (player.hp <= 0 || far > SIGHT) {
            setAnimation(STAND, false);
            return;
        }
        if (hitDelay > 0) {
            hitDelay--;
        }
        // Enemies attack from 24 pixels, 8 closer than the player's REACH of 32. A hit deals
        // between 15 and 30, then the enemy waits 20 ticks.
        if (far <= REACH - 8) {
            if (hitDelay == 0) {
                setAnimation(ATTACK, true);
                player.hurt(GameCanvas.randomRange(ENEMY_DAMAGE / 2, ENEMY_DAMAGE));
                hitDelay = ENEMY_HIT_TICKS;
            }
            return;
        }
        setAnimation(WALK, false);
        // It steps 1 pixel on each axis toward the player, so it closes in diagonally.
        move(sign(player.x - x) * ENEMY_SPEED, sign(player.y - y) * ENEMY_SPEED);
    }

    private static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * Moves by dx, dy, axis by axis, where the collision layer 2 is free and the map goes on.
     */
    private void move(int dx, int dy) {
        // Axis by axis, so a wall on one axis still lets the move slide along the other.
        if (dx != 0 && free(x + dx, y)) {
            x += dx;
        }
        if (dy != 0 && free(x, y + dy)) {
            y += dy;
        }
        // baseY follows y even when neither axis moved.
        baseY = y;
    }

    private static boolean free(int x, int y) {
        // Only the single point at x, y is tested; a negative tile value on layer 2 means
        // passable.
        return x >= 0 && y >= 0 && x < GameCanvas.mapPixelW && y < GameCanvas.mapPixelH
                && GameCanvas.tileValueAt(x, y, 2, false, false) < 0;
    }

    /**
     * An exit opens once no enemy of the level lives; the player walking in fades to its target.
     */
    private void tickExit() {
        if (state == 0) {
            // An exit opens only when every listed enemy is at 0 HP; an empty list opens it on the
            // first tick.
            for (int i = 0; i < GameCanvas.objectList.size; i++) {
                if (((Actor) GameCanvas.objectList.get(i)).hp > 0) {
                    return;
                }
            }
            // state 1 keeps the opening from running twice.
            state = 1;
            setAnimation(1, true);
            GameCanvas.markVisited(true, false);
            runScript(trigger);
        } else if (player.hp > 0 && GameCanvas.distance(x, y, player.x, player.y) <= EXIT_REACH) {
            GameCanvas.startFadeIn(this);
        }
    }

    /**
     * Called when a fade that this actor started ends: an exit enters its target, or the area
     * select for -1; a script goes on.
     */
    public void onTransitionEnd() {
        if (type != EXIT) {
            // A fade that a script's FADE action started lets that script go on.
            resume();
            return;
        }
        GameCanvas game = GameCanvas.getGame();
        if (target < 0) {
            game.requestState(21, 7, null);
            return;
        }
        // the target's area is the last one whose first level it reaches
        short area = 0;
        // With areaStartIndex {0, 5, 12}, target 7 gives area 1 and target 12 gives area 2.
        while (area + 1 < GameCanvas.areaStartIndex.length && target >= GameCanvas.areaStartIndex[area + 1]) {
            area++;
        }
        GameCanvas.inGame = true;
        GameCanvas.savedStage = (short) target;
        GameCanvas.savedMap = area;
        game.requestState(10, 7, null);
    }

    /**
     * Starts the trigger script of that id, as readTriggers loaded it.
     */
    public void runScript(int id) {
        // An id with no script leaves the actor's script as it was.
        for (int i = 0; i < GameCanvas.triggerCount; i++) {
            if (GameCanvas.triggerIds[i] == id) {
                script = GameCanvas.triggerActions[i];
                step = 0;
                resume();
                return;
            }
        }
    }

    /**
     * Runs the script on from its next action, until an action opens a screen; that screen
     * calls this again when it closes.
     */
    public void resume() {
        // step moves past an action before it runs, so IF's skip counts from the action after it.
        while (script != null && step < script.length) {
            // A screen-opening action ends this pass; its screen calls resume() to go on.
            if (act(script[step++])) {
                return;
            }
        }
        // script is cleared once it runs out, so a later resume() does nothing.
        script = null;
        // the key that closed the last screen is not taken again by the game
        GameCanvas.resetKeyState();
    }

    private static String text(int id) {
        return GameCanvas.dialogTexts[id];
    }

    private static String[] texts(short[] action, int from) {
        // Every entry from index from to the end is a text id.
        String[] result = new String[action.length - from];
        for (int i = 0; i < result.length; i++) {
            result[i] = text(action[from + i]);
        }
        return result;
    }

    /**
     * One action; true when it opened a screen that hands control back through resume().
     */
    private boolean act(short[] a) {
        GameCanvas game = GameCanvas.getGame();
        switch (a[0]) {
            case TALK:
                // {TALK, text, text, a3, a4}; only a4 == 1 passes as true.
                GameCanvas.openMessageScreen(game, text(a[1]), text(a[2]), a[3], a[4] == 1, this, null);
                return true;
            case STORY:
                GameCanvas.openDialogScreen(game, texts(a, 1), this, -1, true, this, null);
                return true;
            case FADE:
                GameCanvas.startFadeOut(this);
                return true;
            case CHOICE:
                GameCanvas.openChoiceList(game, texts(a, 2), a[1], this);
                return true;
            case IF:
                // {IF, switch, value, n}: a mismatch skips the next n actions. With n 2, a switch
                // that differs from value skips two actions.
                if (GameCanvas.switches[a[1]] != a[2]) {
                    step += a[3];
                }
                return false;
            case SET:
                // {SET, switch, value}.
                GameCanvas.switches[a[1]] = a[2];
                return false;
            case BUY:
                // {BUY, item ids...}: every id after the opcode goes to the shop.
                short[] ids = new short[a.length - 1];
                System.arraycopy(a, 1, ids, 0, ids.length);
                GameCanvas.openShop(game, true, 4, ids, this, null);
                return true;
            case SELL:
                GameCanvas.openShop(game, false, 0, null, this, null);
                return true;
            case UPGRADE:
                GameCanvas.openWeaponUpgrade(game, this, null);
                return true;
            case QUESTS:
                GameCanvas.openTaskList(game, a[1], this, text(a[2]), a[4], text(a[3]), texts(a, 5), false);
                return true;
            case TURN_IN:
                Item2 quest = GameCanvas.findActiveQuest(a[1]);
                // With no active quest the action is skipped and the script goes on.
                if (quest == null) {
                    return false;
                }
                GameCanvas.openQuestDialog(game, text(a[2]), quest, 1, a[3], text(a[2]), texts(a, 4), a[1], this, null);
                return true;
            case KEY:
                GameCanvas.openDirectionMenu(game, text(a[2]), a[3], a[1], this, null);
                return true;
            case GOLD:
                GameCanvas.addGold(a[1]);
                // {GOLD, amount, text}; the message opens no screen, so the script goes on.
                game.showMessage(text(a[2]), false, true);
                return false;
            case ITEM:
                // {ITEM, item, amount, text}.
                GameCanvas.addItemAmount(a[1], a[2], false);
                game.showMessage(text(a[3]), false, true);
                return false;
            case UNLOCK:
                GameCanvas.unlockArea(a[1]);
                return false;
            case RATING:
                GameCanvas.openTaskWindow(game, this, text(a[1]));
                return true;
            case HIDE:
                GameCanvas.hideActors();
                return false;
            case SHOW:
                GameCanvas.showActors();
                return false;
        }
        // An unknown opcode is skipped.
        return false;
    }

    private short[] frames() {
        // A missing set or an action out of range leaves the actor undrawn and unanimated.
        if (imageSet == null || imageSet.actions == null || action < 0 || action >= imageSet.actions.length) {
            return null;
        }
        return imageSet.actions[action];
    }

    private void drawCell(Graphics g, int cell, int x, int y, int anchor, boolean flipX, boolean flipY) {
        // Each cell is 5 bytes; a cell past the table draws nothing.
        if (imageSet == null || cell * 5 + 4 >= imageSet.bytes.length) {
            return;
        }
        byte[] cells = imageSet.bytes;
        int at = cell * 5;
        // & 255 reads each byte as 0..255.
        Image image = GameCanvas.images[imageSet.imageIds[cells[at] & 255]];
        if (image == null) {
            return;
        }
        int w = cells[at + 1] & 255;
        int h = cells[at + 2] & 255;
        // Both flips make a 180-degree turn; flipY alone is a mirror turned 180 degrees, which
        // flips vertically.
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        // The source is at column * width, row * height: a 16x16 cell at column 3, row 2 starts at
        // (48, 32).
        g.drawRegion(image, (cells[at + 3] & 255) * w, (cells[at + 4] & 255) * h, w, h, transform, x, y, anchor);
    }
}
