/*
 * Holds one game entity: its stats, position, velocity, animation, and the items it has collected.
 * The resource constructor reads a fixed binary layout and loads the entity's FrameSet. The clone
 * constructor makes a new instance that shares that frame data but has its own animation state.
 * tick drives a timer-based state machine of knockback, active cooldown and periodic AI calls.
 * attack, activate, addChild and removeChild change the state and stats between ticks.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * An entity in the game world, loaded from a binary resource; holds its
 * state, stats and animation.
 */
public class Sprite {
    public static final int STATE_NONE = 0;
    public static final int STATE_IDLE = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_WAIT = 3;
    public static final int STATE_KNOCKBACK = 4;
    public static final int STATE_SPECIAL = 5;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_BIT_0 = 1;
    public static final int FLAG_BIT_1 = 2;
    public static final int FLAG_BIT_2 = 4;
    public static final int FLAG_BIT_3 = 8;
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int SIZE_1 = 1;
    public static final int SIZE_2 = 2;
    public static final int SIZE_3 = 3;
    public static final int SIZE_4 = 4;

    /**
     * Canvas used for AI updates and resource lookup; the clone constructor copies this reference.
     */
    GameCanvas level;
    public FrameSet frames;
    public int srcX;
    public int srcY;
    public int velX;
    public int velY;
    public String name;
    public int typeId;
    public int framesId;
    public int collisionType;
    public int speed;
    public int health;
    public int maxHealth, energy, maxEnergy;
    public int shield, damage, cooldown, knockTime, scriptId, amount;
    public int flags;

    boolean solid;
    boolean flipped, aggressive;
    boolean pickup = true, blocking;
    public boolean triggered = true, moved = true;

    /**
     * state holds one of the STATE constants or 8, which attack sets when health runs out.
     */
    public int moveFlags, state, aiMode;
    /**
     * Counts down by the elapsed milliseconds in tick; its meaning depends on state.
     */
    int timer;
    public boolean hidden = false;
    public Vector children;
    public static final int MAX_CHILDREN = 12;
    public int mode;

    Sprite next, prev, parent, leftChild, rightChild;

    /** Load a sprite definition from a binary resource ID. */
    public Sprite(GameCanvas level, int resourceId) {
        this.level = level;
        // Any read failure is swallowed, leaving the fields read so far and defaults for the rest.
        try {
            // Fields must be read in exactly this order and width, because the stream has no tags.
            DataInputStream dis = new DataInputStream(Game2.openResource(resourceId));
            this.typeId = dis.readInt();
            this.framesId = dis.readInt();
            System.gc();
            // FrameSet.load returns null on failure, which leaves frames null.
            this.frames = FrameSet.load(level.resources, this.framesId);
            System.gc();
            this.collisionType = dis.readByte();
            this.speed = dis.readByte();
            this.health = dis.readByte();
            // The starting health read from the stream also sets the maximum.
            this.maxHealth = health;
            this.shield = dis.readByte();
            this.damage = dis.readByte();
            this.cooldown = dis.readShort();
            this.knockTime = dis.readShort();
            this.scriptId = dis.readInt();
            System.gc();
            this.amount = dis.readInt();
            this.flags = dis.readInt();
            this.solid = dis.readBoolean();
            this.flipped = dis.readBoolean();
            this.aggressive = dis.readBoolean();
            this.pickup = dis.readBoolean();
            this.blocking = dis.readBoolean();
            // The stream holds a text id, not the name itself.
            this.name = level.resources.getText(dis.readInt());
            this.state = dis.readByte();
            this.aiMode = dis.readByte();
            this.energy = dis.readByte();
            this.maxEnergy = energy;
            this.mode = dis.readByte();
            dis.close();
        } catch (Exception e) {
        }
    }

    /** Clone constructor — copies a sprite definition and sets its dx, dy. */
    public Sprite(Sprite base, int x, int y) {
        this.typeId = base.typeId;
        // The copy shares the frame and palette data but keeps its own sequence and position.
        this.frames = new FrameSet(base.frames);
        this.level = base.level;
        this.velX = x;
        this.velY = y;
        this.collisionType = base.collisionType;
        this.flags = base.flags;
        this.health = base.health;
        // The maximums are reset to the copied current values rather than taken from base.
        this.maxHealth = health;
        this.energy = base.energy;
        this.maxEnergy = energy;
        this.speed = base.speed;
        this.shield = base.shield;
        this.damage = base.damage;
        this.cooldown = base.cooldown;
        this.knockTime = base.knockTime;
        this.amount = base.amount;
        this.solid = base.solid;
        this.aggressive = base.aggressive;
        this.pickup = base.pickup;
        this.blocking = base.blocking;
        this.flipped = base.flipped;
        this.state = base.state;
        this.aiMode = base.aiMode;
        this.scriptId = base.scriptId;
        this.mode = base.mode;
        this.name = base.name;
    }

    public void setVelocity(int x, int y) {
        velX = x;
        velY = y;
    }

    /** Advance animation and state machine for this entity. */
    void tick(int ms) {
        // The animation advances by the same elapsed time that drives the timer.
        frames.advance(ms);
        timer -= ms;
        if (state == STATE_KNOCKBACK) {
            if (timer <= 0) {
                frames.setEnabled(true);
                state = STATE_IDLE;
                velX = 0;
                velY = 0;
            } else {
                // Blinks while knocked back: visible when timer/100 is odd, so visibility flips
                // every 100 ms.
                frames.setEnabled((timer / 100 & 1) == 1);
                // Velocity decays to 250/256 each tick. For example, 256 becomes 250 and then 244.
                velX = ((velX * 250) >> 8);
                velY = ((velY * 250) >> 8);
            }
        } else if (state == STATE_ACTIVE) {
            if (timer <= 0) {
                state = STATE_IDLE;
            }
        } else if ((state == STATE_IDLE || state == 8) && aggressive && timer < 0) {
            // state 8 is set once hp has run out
            level.updateActorAI(this);
            // Adding rather than setting keeps a steady 200 ms rhythm even when a tick overshoots.
            timer += 200;
        }
    }

    /** Switch from idle to active state; returns whether it did. */
    public boolean activate() {
        // Only an idle entity can activate; it then stays active for cooldown milliseconds.
        if (state != STATE_IDLE)
            return false;
        state = STATE_ACTIVE;
        timer = cooldown;
        return true;
    }

    /** Return the index of a child sprite by typeId, or -1. */
    public int indexOfChild(int typeId) {
        if (children != null) {
            // Returns the first match only.
            for (int i = 0; i < children.size(); i++)
                if (((Sprite) children.elementAt(i)).typeId == typeId)
                    return i;
            return -1;
        }
        return -1;
    }

    /** Pick up a child and apply any stat modifiers. */
    public void addChild(Sprite child) {
        if (child.pickup) {
            if (children == null)
                children = new Vector<>();
            // Once 12 children are held, a new pickup is not stored and adds no stat bonus.
            if (children.size() < MAX_CHILDREN) {
                int idx = indexOfChild(child.typeId);
                switch (child.typeId) {
                    case 143:
                        maxEnergy += child.amount;
                        break;
                    case 147:
                        maxHealth += child.amount;
                        break;
                }
                // Types 143 and 147 stack into the existing entry's amount instead of adding a
                // second entry. Other types are appended even when they repeat.
                if ((child.typeId == 143 || child.typeId == 147) && idx != -1)
                    ((Sprite) children.elementAt(idx)).amount += child.amount;
                else
                    children.addElement(child);
            }
        }
        // A non-pickup child, or one with a negative amount, changes this entity's amount, with a
        // floor of 0. For example, 5 plus -8 gives 0.
        if (!child.pickup || child.amount < 0)
            amount = Math.max(0, amount + child.amount);
    }

    /** Remove a child by typeId. */
    public void removeChild(int typeId) {
        if (children != null) {
            // Removes only the first child with a matching typeId.
            for (int i = 0; i < children.size(); i++) {
                if (((Sprite) children.elementAt(i)).typeId == typeId) {
                    children.removeElementAt(i);
                    return;
                }
            }
        }
    }

    /** Apply attack damage to this entity. Returns true if entity died. */
    boolean attack(Sprite target) {
        // target is the attacker: its damage hits this entity.
        int dmg = target.damage;
        // Shield reduces damage only when the attacker is not solid, and never below 1. For
        // example, damage 3 against shield 5 deals 1.
        if (!target.solid)
            dmg = Math.max(1, dmg - shield);
        if ((health -= dmg) > 0) {
            state = STATE_KNOCKBACK;
            timer = knockTime;
            // Knockback pushes away from the attacker at 8 times the position difference, and tick
            // then decays it.
            velX = (srcX - target.srcX) * 8;
            velY = (srcY - target.srcY) * 8;
        } else {
            // State 8 marks death, and tick still sends aggressive entities in this state to the
            // AI.
            state = 8;
        }
        // The attacker always returns to idle, even when its attack kills.
        target.state = STATE_IDLE;
        return health <= 0;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setScriptId(int id) {
        this.scriptId = id;
    }
}
