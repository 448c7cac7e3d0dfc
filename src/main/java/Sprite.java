/*
 * One on-screen actor: a fixed-point position, an animation index into a shared SpriteData, and
 * timing within the current frame. Each update saves the previous position and advances the
 * animation unless the flags hold it. paint converts the position to pixels and lets SpriteData
 * draw the current group entry, using flags as the transform.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {
    // position in fixed point, 10 fractional bits
    int fixedX; 
    int fixedY;
    /**
     * Position as it was at the start of the last update that was not frozen.
     */
    int prevX; 
    int prevY;
    byte layer; 
    byte kind; 
    byte group;
    SpriteData spriteData; 
    int anim = -1; 
    int frame;
    int tick; 
    int elapsed;
    /**
     * Bit 256 freezes update entirely and bit 512 stops only the animation. The whole value is
     * also passed as the draw transform, where bits 1 and 2 flip.
     */
    int flags; 
    /**
     * Set when the animation wraps or reaches a holding frame, and it stays set until reset is
     * called.
     */
    boolean ended; 
    boolean hidden;

    Sprite() { }

    Sprite(int kind, SpriteData spriteData) {
        this.spriteData = spriteData;
        this.kind = (byte)kind;
    }

    final void update() {
        if ((this.flags & 256) != 0) {
            return;
        }
        this.prevX = this.fixedX;
        this.prevY = this.fixedY;
        if ((this.flags & 512) == 0) {
            this.advance();
        }
    }

    final void paint(Graphics g) {
        if (this.spriteData == null || this.anim == -1) {
            return;
        }
        // The arithmetic shift floors: fixedX 5632 gives 5, and -512 gives -1.
        int x = this.fixedX >> 10;
        int y = this.fixedY >> 10;
        this.spriteData.drawSpriteFrame(g, this.anim, this.frame, x, y, this.flags);
    }

    final void setAnimation(short animation) {
        // Passing the animation already playing keeps its current frame instead of restarting it.
        if (animation == this.anim) {
            return;
        }
        this.anim = animation;
        this.reset();
    }

    final void reset() {
        this.elapsed = 0;
        this.frame = 0;
        this.tick = 0;
        this.ended = false;
    }

    final void advance() {
        if (this.spriteData == null || this.anim == -1) {
            return;
        }
        short duration;
        // A duration of 0 (load also turns 255 into 0) holds the current frame and marks the
        // animation ended.
        if ((duration = this.spriteData.durations[this.anim][this.frame]) == 0 || duration == 255) {
            this.elapsed = 0;
            this.ended = true;
            return;
        }
        this.elapsed++;
        this.tick++;
        // Example with durations {2, 3}: two calls reach frame 1, and three more wrap back to
        // frame 0 with ended set, so one cycle takes five calls.
        if (this.tick >= duration) {
            this.tick = 0;
            this.frame++;
            if (this.frame >= this.spriteData.groupSize[this.anim]) {
                this.ended = true;
                this.elapsed = 0;
                this.frame = 0;
                this.tick = 0;
            }
        }
    }

    final void setPosition(int x, int y) {
        this.fixedX = x << 10;
        this.fixedY = y << 10;
    }

    final int getX() {
        return this.fixedX >> 10;
    }

    final int getY() {
        return this.fixedY >> 10;
    }

    final int getOffsetX(int part) {
        return this.spriteData.getOffsetX(part);
    }

    final int getOffsetY(int part) {
        return this.spriteData.getOffsetY(part);
    }

    final void draw(Graphics g, int x, int y, int flags) {
        this.flags = flags;
        this.setPosition(x, y);
        this.paint(g);
    }

    final void tick() {
        this.update();
    }

    /**
     * spriteData is not copied; the target keeps its own.
     */
    final void copyFrom(Sprite other) {
        this.fixedX = other.fixedX;
        this.fixedY = other.fixedY;
        this.prevX = other.prevX;
        this.prevY = other.prevY;
        this.layer = other.layer;
        this.kind = other.kind;
        this.group = other.group;
        this.anim = other.anim;
        this.frame = other.frame;
        this.tick = other.tick;
        this.elapsed = other.elapsed;
        this.flags = other.flags;
        this.ended = other.ended;
        this.hidden = other.hidden;
    }

    /**
     * Sums the group's durations, which equals the advance calls per cycle when none is 0; {2, 3}
     * gives 5.
     */
    final int totalDuration(int animation) {
        if (this.spriteData == null || animation == -1) {
            return 0;
        }
        int total = 0;
        
        for (int i = 0; i < this.spriteData.groupSize[animation]; i++) {
            total += this.spriteData.durations[animation][i];
        }
        
        return total;
    }

    /**
     * The palette lives in SpriteData, so any Sprite sharing that object changes as well.
     */
    final void setPalette(int palette, boolean unloadPrevious) {
        this.spriteData.setPaletteAt(palette, unloadPrevious);
    }
}
