/**
 * A physics-driven game sprite with collision support.
 */
public final class Sprite {

    /**
     * Indexes collisionTable and depthGroups, so canCollideWith and compareDepth only accept types
     * 0 to 6.
     */
    public int type;
    /**
     * Stored as 16.16 fixed point: setPosition shifts pixels up by 16, and getX/getY shift them
     * back down.
     */
    public int posX, posY;
    /**
     * These are position increments per unit of dt, worked out in computeDeltas as velocity times
     * invScale; update multiplies them by dt.
     */
    public int dx, dy;
    public int routeIndex, currentWaypoint;
    public int thrust;
    public int frameIndex;
    public int stunTimer;
    public int flashTimer;
    public int targetX, targetY;
    public int projX, projY;
    public int baseScale;
    public int radius;
    public int boundsX, boundsY, boundsW, boundsH;
    public boolean active;
    public int gameMode;
    public int nextWaypoint;
    public int routeAngle;
    public int biasTarget;
    public int biasDirection;
    public int biasToggle;
    public int wanderTimer;
    private final int level;
    /**
     * Indexed [frame][point][x or y]. Points are pixel offsets from the position, and frameIndex
     * selects the frame that matches the current angle.
     */
    private int[][][] frames;
    /**
     * angle is 16.16, and the mask in update keeps its whole part in 0 to 255, so one full turn is
     * 256 units.
     */
    private int angle, velAngle, dAngle;
    private int velX, velY;
    private int invScale, damping;
    private int easing;
    private int tickAccum;
    private int turn;
    /**
     * 1.0 in 16.16, so passing a value through mulFixed or divFixed with it leaves the value
     * unchanged.
     */
    private int one;

    // collision groups, indexed [higher type][lower type]
    private static final boolean collisionTable[][] = new boolean[][]
            {{true},
                    {true, true},
                    {false, false, false},
                    {true, false, false, false},
                    {false, true, false, false, false},
                    {true, false, false, false, false, false},
                    {true, true, false, false, false, true, false}};

    // depth group of each type
    private static final byte[] depthGroups =
            {

                    1, 1, 2, 0, 1, 0, 1};

    private Sprite(int type, int lvl, int[][][] frms) {
        this.gameMode = 5;
        this.active = true;
        this.one = 65536;
        this.type = type;
        this.level = lvl;
        this.frames = frms;
        switch (type) {
            case 0:
                this.damping = 131;
                break;
            case 1:
                this.damping = 109;
                break;
        }

        int count = 0;
        int xmn = Integer.MAX_VALUE, ymn = Integer.MAX_VALUE;
        int xmx = Integer.MIN_VALUE, ymx = Integer.MIN_VALUE;
        for (int i = 0; i < this.frames.length; i++) {
            int[][] bit = this.frames[i];
            for (int j = 0; j < bit.length; j++) {
                int[] b = bit[j];
                // radius becomes the mean approximate distance of every point in every frame from
                // the origin, in whole pixels.
                this.radius += approxHypot(b[0], b[1]);
                count++;
                xmn = Math.min(xmn, b[0]);
                ymn = Math.min(ymn, b[1]);
                xmx = Math.max(xmx, b[0]);
                ymx = Math.max(ymx, b[1]);
            }
        }
        this.radius /= count;
        this.boundsX = xmn << 16;
        this.boundsY = ymn << 16;
        // Shift binds looser than subtraction, so the span is computed first and then converted to
        // 16.16.
        this.boundsW = xmx - xmn << 16;
        this.boundsH = ymx - ymn << 16;

        if ((this.type == 0 || this.type == 1)
                && this.frames != null) {
            int da = 128 / this.frames.length;
            // Each frame covers 256/length angle units, and da adds half of that so angles round
            // to the nearest frame. With 8 frames, angle 0 gives (192+16)&255 = 208, and 208*8/256
            // is frame 6; angle 192 gives frame 0.
            this.frameIndex = (192 - getAngle() + da & 255) * this.frames.length / 256;
        }
    }

    /**
     * The scale is applied after construction. A scale of 2 gives invScale 32768 (0.5), so
     * positions move at half the velocity. Easing 16384 (0.25) strips a quarter of the linear
     * velocity on each physics step.
     */
    public static Sprite create(int type, int lvl, int scale, int[][][] frms) {
        Sprite s;
        s = new Sprite(type, lvl, frms);
        s.setScale(scale);
        s.easing = 16384;
        return s;
    }

    private void setScale(int scale) {
        this.invScale = 65536 / scale;
        this.baseScale = this.invScale;
    }

    public final void setPosition(int x, int y) {
        this.posX = x << 16;
        this.posY = y << 16;
    }

    public final void setAngle(int angle) {
        this.angle = angle << 16;
    }

    public final int getX() {
        return this.posX >> 16;
    }

    public final int getY() {
        return this.posY >> 16;
    }

    public final int getAngle() {
        return this.angle >> 16;
    }

    public final void setTurn(int value) {
        // Dividing by one returns the value itself, so turn holds the given number unchanged.
        this.turn = divFixed(value, this.one);
    }

    public final void update(int dt) {
        this.tickAccum += dt;
        // Physics runs in fixed steps of 100 dt units. A dt of 250 runs two steps and carries 50
        // over. Because the test is strict, an accumulator of exactly 100 waits for the next call.
        while (this.tickAccum > 100) {
            applyForces();
            this.tickAccum -= 100;
        }

        // position & angle accumulation
        this.posX += this.dx * dt;
        this.posY += this.dy * dt;
        this.angle += this.dAngle * dt;
        // Keeping the low 24 bits wraps the whole part of the angle into 0 to 255.
        this.angle &= 16777215;

        if (this.frames != null) {
            int da = 128 / this.frames.length;
            this.frameIndex = (192 - getAngle() + da & 255) * this.frames.length / 256;
        }

        // tick timers
        if (this.type == 1 && this.stunTimer > 0) {
            this.stunTimer -= dt;
        }
        if (this.flashTimer > 0) {
            this.flashTimer -= dt;
        }

        // snap angle to the frame grid when rotation is nearly stopped
        if (Math.abs(this.velAngle) < 1000) {
            this.velAngle = 0;
            // Rounds the angle to the nearest frame boundary. With 8 frames the grid is 32 units,
            // so 47 becomes (47+16)/32*32 = 32. frameIndex was computed before this snap and
            // catches up on the next update.
            int grid = 256 / this.frames.length << 16;
            this.angle = (this.angle + grid / 2) / grid * grid;
        }

        // update velocity projections
        this.projX = mulFixed(this.velX, this.one);
        this.projY = mulFixed(this.velY, this.one);
    }

    private void applyForces() {
        int ai = this.angle >> 16;

        // heading direction from angle
        int jcos = GameScreen.sinFixed(ai + 64);
        int jsin = GameScreen.sinFixed(ai);

        // thrust along heading
        int jx = mulFixed(jcos, this.thrust * 100);
        int jy = mulFixed(jsin, this.thrust * 100);
        int ajmp = this.turn * 256 * 100;

        // blend velocities toward the thrust (types 0 and 1 only)
        if (this.type == 0 || this.type == 1) {
            if (!this.active) {
                this.velX /= 2;
                this.velY /= 2;
                this.velAngle /= 2;
            }
            // 52428 and 13108 are about 0.8 and 0.2, so each step moves the velocity a fifth of
            // the way toward the thrust target. Inactive sprites are halved first, so they coast
            // to a stop.
            int dmp = 52428;
            this.velX = mulFixed(this.velX, dmp)
                    + mulFixed(jx, 13108);
            this.velY = mulFixed(this.velY, dmp)
                    + mulFixed(jy, 13108);
            this.velAngle = mulFixed(this.velAngle, dmp)
                    + mulFixed(ajmp, 13108);
        }

        // easing
        this.velX = mulFixed(this.velX, 65536 - this.easing);
        this.velY = mulFixed(this.velY, 65536 - this.easing);
        this.velAngle = mulFixed(this.velAngle, 9831);

        computeDeltas();
    }

    // Recompute position/angle increments from velocities, invScale, and damping.
    private void computeDeltas() {
        // Types other than 0 and 1 keep damping at zero, so dAngle stays zero and their angle
        // changes only through setAngle or snapping.
        this.dx = mulFixed(this.velX, this.invScale);
        this.dy = mulFixed(this.velY, this.invScale);
        this.dAngle = mulFixed(this.velAngle, this.damping);
    }

    // 16.16 fixed point multiply
    public static int mulFixed(int a, int b) {
        // ua and ub are the signed high halves, la and lb the unsigned low halves; the four
        // partial products add up to the 16.16 product.
        int ua = a >> 16, la = a & 65535;
        int ub = b >> 16, lb = b & 65535;

        // la*lb can exceed the int range and wrap negative, but the unsigned shift still yields
        // its correct top 16 bits. Products beyond about ±32768 wrap.
        return (ua * ub << 16) + ua * lb + ub * la + (la * lb >>> 16);
    }

    // 16.16 fixed point division
    public static int divFixed(int a, int b) {
        // Widening to long stops the shift from overflowing. A b of zero throws
        // ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    // Fixed point square root
    private static int sqrt(long x) {
        // Shifting the 16.16 input up by 16 makes its integer square root a 16.16 value. For
        // example, 4.0 (262144) gives 131072, which is 2.0.
        long rr = x << 16;
        // 2^44 is the first bit the digit-by-digit root tests, so results are exact while x << 16
        // stays below 2^46.
        long h = 17592186044416L;

        long a = 0;

        for (; h != 0; h >>= 2) {
            long kt = a + h;

            a >>= 1;

            if (kt <= rr) {
                rr -= kt;
                a += h;
            }
        }

        return (int) a;
    }

    // Fast approximate hypot (max + 53/128 * min)
    private static int approxHypot(int dx, int dy) {
        dy = Math.abs(dy);
        dx = Math.abs(dx);
        // 53/128 is about 0.414. For (3, 4) this gives 4 + (159 >> 7) = 5.
        return Math.max(dx, dy) + (53 * Math.min(dx, dy) >> 7);
    }

    // Integer square root of dx * dx + dy * dy
    public static int hypot(int dx, int dy) {
        // The sum is built in a long so large squares don't overflow. Starting the test bit at
        // 2^60 covers sums below 2^62, and the loop returns the floor of the root, e.g. (3, 4)
        // gives 5.
        long r = (long) dx * dx + (long) dy * dy;
        int bl = 30;
        long rr = r;
        long h = 1L << (bl << 1);

        long a = 0;

        for (; h != 0; h >>= 2) {
            long kt = a + h;

            a >>= 1;

            if (kt <= rr) {
                rr -= kt;
                a += h;
            }
        }

        return (int) a;
    }

    public final boolean overlaps(int px, int py, int pw, int ph) {
        if (this.frames != null) {
            int[][] shape = getShape();
            for (int i = 0; i < shape.length; i++) {
                // Only the current frame's points are tested, each shifted by the whole-pixel
                // position. Edges are inclusive at px/py and exclusive at px+pw/py+ph.
                int xx = (this.posX >> 16) + shape[i][0];
                int yy = (this.posY >> 16) + shape[i][1];
                if (xx >= px && xx < px + pw
                        && yy >= py && yy < py + ph) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int getLevel() {
        // Levels above 3 are reported as 3.
        return Math.min(3, this.level);
    }

    public final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    public final int[][] getShape() {
        return this.frames[this.frameIndex];
    }

    // Bounce off a wall at given angle with velocity rejection
    public final void bounceOff(int wallAngle) {
        int wcos = GameScreen.sinFixed(wallAngle + 64);
        int wsin = GameScreen.sinFixed(wallAngle);

        // i is the velocity component along the wall normal; a negative value means the sprite is
        // moving into the wall.
        int i = mulFixed(this.projX, wcos)
                + mulFixed(this.projY, wsin);

        if (i < 0) {
            // 85196 is about 1.3, so the nudge cancels the inward part and sends 0.3 of it back.
            // For example, i = -10 gives ip 13, which leaves +3 along the normal.
            int ip = -mulFixed(i, 85196);
            nudge(mulFixed(wcos, ip), mulFixed(wsin, ip));

            int ai = this.angle >> 16;
            int jcos = GameScreen.sinFixed(ai + 64);
            int jsin = GameScreen.sinFixed(ai);
            int ad = mulFixed(ip, 9830);

            // The cross product of heading and wall normal sets which way the added spin (0.15 of
            // ip) turns.
            int cp = mulFixed(jcos, wsin) - mulFixed(jsin, wcos);
            this.velAngle += cp < 0 ? -ad : ad;
        }
    }

    // Applies an impulse along (ux, uy) scaled by ip at point (tx, ty); returns the impact strength
    public final int applyImpulse(int ux, int uy, int ip, int tx, int ty) {
        // Velocity is divided by 256 before squaring so the products stay inside mulFixed's range;
        // da multiplies the speed change back up by 256.
        int vx = mulFixed(this.velX, this.one) / 256;
        int vy = mulFixed(this.velY, this.one) / 256;

        int ia = sqrt(mulFixed(vx, vx) + mulFixed(vy, vy));
        int jx = mulFixed(ux, ip);
        int jy = mulFixed(uy, ip);

        vx += jx / 256;
        vy += jy / 256;

        int ca = sqrt(mulFixed(vx, vx) + mulFixed(vy, vy));
        int da = Math.abs(ca - ia) * 256;

        int dx = tx - this.posX;
        int dy = ty - this.posY;
        // Torque is the lever arm from the 16.16 position to (tx, ty) crossed with the impulse;
        // 327 is about 0.005.
        int cp = mulFixed(dx, jy) - mulFixed(dy, jx);
        this.velAngle -= mulFixed(cp, 327);

        nudge(jx, jy);

        // A weighted sum of speed change (0.02), impulse (0.01) and torque (about 0.0005), less a
        // threshold of 8.0, so light hits score zero.
        int cost = Math.max(0, mulFixed(da, 1310)
                + mulFixed(ip, 655) + mulFixed(Math.abs(cp), 32) - 524288);

        int idx = mulFixed(cost, 6553);

        // idx/(1+idx) times 100 saturates below 100. An idx of 1.0, from a cost of 10.0, returns
        // 50.
        int pr = divFixed(100 * idx, 65536 + idx);
        return pr >> 16;
    }

    private void nudge(int dvx, int dvy) {
        this.velX += divFixed(dvx, this.one);
        this.velY += divFixed(dvy, this.one);
        // Deltas are recomputed so the changed velocity moves the sprite on the very next update.
        computeDeltas();
    }

    public final boolean canCollideWith(Sprite p) {
        // Ordering the pair makes the lookup symmetric within the lower triangle. Types 5 and 0
        // read [5][0], which is true, while type 2's row and column are all false.
        int lo = this.type < p.type ? this.type : p.type;
        int hi = this.type > p.type ? this.type : p.type;
        return collisionTable[hi][lo];
    }

    public final int compareDepth(Sprite p) {
        byte a = depthGroups[this.type];
        byte c = depthGroups[p.type];
        // Depth groups decide the order first; within a group the larger posY sorts later. A
        // negative result means this sprite comes first.
        if (a == c) {
            return this.posY - p.posY;
        }

        return a - c;
    }

    public final void reset() {
        // Position, angle and thrust are kept; only motion stops, because computeDeltas then
        // zeroes dx, dy and dAngle.
        this.velX = this.velY = 0;
        this.velAngle = 0;
        setTurn(0);
        computeDeltas();
    }
}
