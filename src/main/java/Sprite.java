/*
 * Holds one level piece's board fields and steps its animation. The constructor finds the
 * animation action for the kind. setState picks a sequence for a state and restarts it, update
 * advances ticks and frames, and draw and bounds read the current frame.
 */
import javax.microedition.lcdui.Graphics;

// one piece of a level: its kind, its place on the board and its animation
public class Sprite {
    public byte kind;
    public byte type;
    public byte direction;
    public byte state;
    public byte restState;
    public int group;
    public int posX;
    public int posY;
    public int baseX;
    public int baseY;
    public int linkX;
    public int linkY;
    public int layer;
    public int cell;
    public boolean done;
    public boolean active;
    public boolean moving;
    public boolean hasEffect;
    public boolean pendingFlag;
    public int delayCounter;
    public int delayReset;
    public int subFrame;
    public int effectFrame;
    public int stepIndex;
    private AnimationLoader animation;
    private int action;
    private int sequence;
    private int frame;
    private int tick;

    public Sprite(AnimationLoader animation, int kind) {
        this.animation = animation;
        this.kind = (byte) kind;
        // The kind doubles as the animation id, so action is the index that every later animation
        // lookup uses.
        this.action = animation.indexOfId((short) kind);
    }

    public void setState(byte s) {
        this.state = s;
        this.sequence = this.animation.findPartIndex(this.action, s);
        this.frame = 0;
        this.tick = 0;
    }

    public void update() {
        // Each frame is held for the sequence's frame delay in ticks; with a delay of 3, the frame
        // advances on every third call.
        if (++this.tick < this.animation.getFrameDelay(this.action, this.sequence)) {
            return;
        }

        this.tick = 0;
        if (++this.frame < this.animation.getFrameLength(this.action, this.sequence)) {
            return;
        }

        // The sequence has ended here, so it wraps to frame 0 and loops unless the check below
        // resets the state.
        this.frame = 0;
        // a start marker's or a door's state 2 plays once
        if (this.state == 2 && (this.type == 6 || this.type == 13)) {
            this.setState((byte) 0);
            if (this.type == 6) {
                this.done = false;
            }
        }
    }

    public void draw(Graphics g, int x, int y) {
        this.animation.drawAction(g, x, y, this.action, this.sequence, this.frame);
    }

    /**
     * Returns x, y, width and height of part i of the current frame, with the sprite's board
     * position added to the part offsets.
     */
    public int[] bounds(int i) {
        return new int[]{this.posX + this.animation.getPartX(this.action, this.sequence, this.frame, i),
                this.posY + this.animation.getPartY(this.action, this.sequence, this.frame, i),
                this.animation.getPartWidth(this.action, this.sequence, this.frame, i),
                this.animation.getPartHeight(this.action, this.sequence, this.frame, i)};
    }
}
