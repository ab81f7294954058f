/*
 * Models one enemy sprite: its facing, health, attack timing and animation, keyed by an integer
 * state code given to setState. faceTarget works out how far away the target is and on which side;
 * hitsPlayer, startFiring and applyDamage turn that into changes of the busy, firing and health
 * fields. turnAt, moveSideways and moveRelative move the sprite, and update then picks one
 * animation routine from those flags. All routines share frameIndex, timer and delayCounter, so
 * whichever routine runs next clamps frameIndex back into its own range. World position is kept as
 * the view origin passed to placeAt and moveRelative plus the sprite's screen position.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Actor extends Sprite
{
    /**
     * Each range is a first frame and a frame count in the sprite sheet, all set by
     * setFrameRanges; triggerFrame is the frame on which hitsPlayer reports a hit and fireFrame
     * the frame on which animateByState launches the projectile.
     */
    private int sequenceStart;
    private int sequenceLength;
    private int fireStart;
    private int fireLength;
    private int triggerFrame;
    private int attackStart;
    private int attackLength;
    private int fireFrame;
    private int walkStart;
    private int walkLength;
    /**
     * Set by faceTarget when the target lies behind the sprite's facing; while set, startFiring
     * returns early and hitsPlayer only reports close contact.
     */
    private boolean turning;
    /**
     * While true, update plays the sequence frames and applyDamage leaves health unchanged;
     * animateSequence clears it once stepSize counts down to zero.
     */
    public boolean sequencing;
    /**
     * Set only for states 54, 57 and 58; immobile actors ignore damage, skip the close-contact hit
     * and may fire at any distance below attackRange.
     */
    private boolean immobile;
    /**
     * The code last passed to setState; branches compare it against 52 to 59.
     */
    private int state;
    /**
     * True for states 52, 53, 57, 58 and 59; hasVisibleBullet reads projectile only when this is
     * true, and startFiring refuses to fire without it.
     */
    private boolean armed;
    /**
     * Only state 52 sets it; turnAt and moveSideways then react to leftCollision alone.
     */
    private boolean strictTurn;
    /**
     * Horizontal gap in pixels between this center and the target center, never negative; written
     * by faceTarget.
     */
    public int distance;
    /**
     * Set by hitsPlayer inside sightRange unless a sequence plays; cleared when damage lands or
     * when animateFire passes its last frame.
     */
    public boolean busy;
    /**
     * Set by startFiring within attackRange and set for good by states 57 and 58; animateByState
     * clears it on each call for states 52, 53 and 59, so those keep attacking only while
     * startFiring sets it again before every update.
     */
    public boolean firing;
    /**
     * Next frame to show; shared by every animation routine.
     */
    private int frameIndex;
    /**
     * Tick unit for animateAttack's frame holds and for animateFire's wait before its frames
     * start.
     */
    private int period;
    /**
     * frameDelay paces walk and fire frames, fireDelay paces attack frames, and attackDelay is the
     * pause before an attack cycle begins; each counts updates.
     */
    private int frameDelay;
    private int attackDelay;
    private int fireDelay;
    private int halfHeight;
    private int halfWidth;
    public int height;
    /**
     * Pixel limits compared with distance: within sightRange hitsPlayer can trigger, below
     * attackRange startFiring can start an attack.
     */
    private int sightRange;
    private int attackRange;
    /**
     * Screen test with a 32-pixel margin, refreshed by moveRelative; updateVisibility uses no
     * margin.
     */
    public boolean onScreen;
    /**
     * facingRight is the drawn direction; movingRight records which side the target is on (true
     * when to the right), set by faceTarget, or fixed by checkHitLine for states 57 and 58.
     */
    public boolean facingRight;
    public boolean movingRight;
    public int health;
    public int killPoints;
    public AnimatedSprite projectile;
    /**
     * Signed pixels moved per turnAt call; its sign flips together with facingRight. Zero makes
     * canAct false and freezes animateIdle.
     */
    private int speed;
    /**
     * timer counts updates for the attack and fire routines; delayCounter counts down the pacing
     * between frames.
     */
    private int timer;
    private int delayCounter;
    /**
     * Pixel step for moveSideways and also the update budget animateSequence counts down from 6,
     * so a playing sequence shrinks the sideways step.
     */
    public int stepSize;
    public int width;
    /**
     * Boundary x recorded by turnAt when it reverses; faceTarget compares worldX and the target
     * against it before turning round.
     */
    private int pivotX;
    public int worldX;
    /**
     * Last view origin given to placeAt or moveRelative; moveRelative shifts the sprite by its
     * change.
     */
    private int offsetX;
    public int worldY;
    private int offsetY;

    /**
     * True only when speed is nonzero and the actor is neither busy nor firing.
     */
    public final boolean canAct()
    {
        if(speed == 0)
        {
            return false;
        }
        if(busy)
        {
            return false;
        }
        if(firing)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Center in screen coordinates, using half sizes cached at construction.
     */
    public final int getCenterX()
    {
        return getX() + halfWidth;
    }

    public final int getCenterY()
    {
        return getY() + halfHeight;
    }

    /**
     * Damage lands only when the attacker faces this actor; immobile actors never take it.
     * While a sequence plays, the hit is reported but health is left unchanged.
     */
    public final boolean applyDamage(boolean attackerFacingRight, int baseDamage)
    {
        if(immobile)
        {
            return false;
        }
        // movingRight means the target stands to the right, so a right-facing attacker there faces
        // away; an attacker to the right facing left lands the hit.
        if(attackerFacingRight && movingRight)
        {
            return false;
        }
        if(!attackerFacingRight && !movingRight)
        {
            return false;
        }
        if(!sequencing)
        {
            // A landed hit ends the busy state, so the next update leaves the fire animation.
            busy = false;
            health -= baseDamage;
        }
        return true;
    }

    public final boolean hasVisibleBullet()
    {
        if(!armed)
        {
            return false;
        } else
        {
            return projectile.isVisible();
        }
    }

    public final void setFrameRanges(int walkStart, int walkLength, int fireStart, int fireLength, int attackStart, int attackLength, int sequenceStart, int sequenceLength, int triggerFrame, int fireFrame)
    {
        this.walkStart = walkStart;
        this.walkLength = walkLength;
        this.fireStart = fireStart;
        this.fireLength = fireLength;
        this.triggerFrame = triggerFrame;
        this.attackStart = attackStart;
        this.attackLength = attackLength;
        this.fireFrame = fireFrame;
        this.sequenceStart = sequenceStart;
        this.sequenceLength = sequenceLength;
        // Shows the first walk frame; state 54 also uses walkStart as the base of its four-frame
        // attack cycle.
        setFrame(this.walkStart);
    }

    public final void attachProjectile(Image image, int frameWidth, int frameHeight, int speed)
    {
        // Replaces any earlier projectile; it goes into GameCanvas.lm at index 3, the index
        // spawnActor also uses for actors.
        projectile = new AnimatedSprite(image, frameWidth, frameHeight, speed);
        GameCanvas.lm.insert(projectile, 3);
    }

    /**
     * For states 57 and 58 it only fixes movingRight and never reports a hit. Otherwise it reports
     * whether the band lineTop..lineTop+lineHeight overlaps the sprite's rows; e.g. y 100, height
     * 32, lineTop 120, lineHeight 16 gives 136 > 100 and 120 < 132, so true.
     */
    public final boolean checkHitLine(int lineTop, int lineHeight)
    {
        if(state == 58)
        {
            movingRight = false;
            return false;
        }
        if(state == 57)
        {
            movingRight = true;
            return false;
        }
        if(lineTop + lineHeight > getY() && lineTop < getY() + height)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * States 57 and 58 never hit. A mobile actor within 2 pixels returns the caller's landed flag.
     * Otherwise, inside sightRange it marks itself busy and reports a hit only while showing
     * triggerFrame; state 54 also counts triggerFrame+1, which with spawnActor's ranges means
     * frames 0 and 1.
     */
    public final boolean hitsPlayer(boolean landed)
    {
        if(state == 58 || state == 57)
        {
            return false;
        }
        if(distance < 2 && !immobile)
        {
            return landed;
        }
        if(turning)
        {
            return false;
        }
        if(distance < sightRange)
        {
            if(!sequencing)
            {
                busy = true;
            }
            if(state == 54)
            {
                if(getFrame() == triggerFrame || getFrame() == triggerFrame + 1)
                {
                    return true;
                } else
                {
                    return false;
                }
            }
            if(getFrame() == triggerFrame)
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    private void reverseDirection()
    {
        speed = -speed;
        facingRight = !facingRight;
    }

    public final void setState(int newState)
    {
        // Flags are reset first so each state sets only what it needs; period and the delays are
        // not reset, so a state that omits them keeps earlier values.
        armed = false;
        strictTurn = false;
        immobile = false;
        state = newState;
        switch(state)
        {
        case 52:
            period = 7;
            frameDelay = 4;
            attackDelay = 15;
            fireDelay = 4;
            // Priming timer to attackDelay lets the first attack begin one update after firing
            // starts, instead of after the full delay.
            timer = attackDelay;
            armed = true;
            strictTurn = true;
            break;

        case 53:
            period = 9;
            frameDelay = 4;
            attackDelay = 20;
            fireDelay = 8;
            timer = attackDelay;
            armed = true;
            break;

        case 54:
            period = 5;
            frameDelay = 1;
            immobile = true;
            break;

        case 55:
            period = 6;
            frameDelay = 4;
            break;

        case 56:
            period = 4;
            frameDelay = 4;
            break;

        case 57:
            facingRight = true;
            attackDelay = 30;
            fireDelay = 0;
            // With attackDelay 30 and timer primed to 30, animateByState launches on the second
            // firing update and then every 31 updates.
            timer = attackDelay;
            armed = true;
            immobile = true;
            firing = true;
            break;

        case 58:
            facingRight = false;
            attackDelay = 30;
            fireDelay = 0;
            timer = attackDelay;
            armed = true;
            immobile = true;
            firing = true;
            break;

        case 59:
            period = 7;
            frameDelay = 4;
            attackDelay = 15;
            fireDelay = 1;
            timer = attackDelay;
            armed = true;
            break;
        }
    }

    public final void placeAt(int sX, int sY, int origX, int origY)
    {
        // Lifts taller sprites so their bottom meets the 32-pixel tile's bottom; a height of 48
        // places the sprite 16 pixels higher.
        setPosition(sX, sY - (height - 32));
        offsetX = origX;
        offsetY = origY;
        worldX = origX + getX();
        worldY = origY + getY();
    }

    private void updateOnScreen()
    {
        onScreen = getX() <= GameCanvas.screenWidth + 32 && getX() >= -width - 32 && getY() <= GameCanvas.screenHeight + 32 && getY() >= -height - 32;
    }

    /**
     * Plays a sequence: the first call jumps to animSequence, and later calls clamp frameIndex to
     * the last sequence frame and spend one unit of stepSize. With spawnActor's start 4 and length
     * 1, frame 4 shows for seven updates: the jump, then six decrements from 6 to 0, after which
     * sequencing ends and stepSize is back at 6.
     */
    private void animateSequence(int animSequence, int tickCount)
    {
        if(frameIndex < animSequence)
        {
            frameIndex = animSequence;
        } else
        {
            int i = (animSequence + tickCount) - 1;
            if(frameIndex > i)
            {
                frameIndex = i;
            }
            stepSize--;
        }
        setFrame(frameIndex++);
        if(stepSize == 0)
        {
            sequencing = false;
            stepSize = 6;
            frameIndex = 0;
        }
    }

    /**
     * Records the distance and side of the target. If the target is behind, it marks turning and
     * reverses only when worldX is past pivotX in the target's direction, or targetCenterX +
     * targetWidth is past it in the opposite direction. A zero gap counts as the target being to
     * the left.
     */
    public final void faceTarget(int targetCenterX, int targetWidth)
    {
        int diff = targetCenterX - getCenterX();
        turning = false;
        if(diff > 0)
        {
            distance = diff;
            movingRight = true;
            if(!facingRight)
            {
                turning = true;
                if(worldX > pivotX)
                {
                    reverseDirection();
                } else
                if(targetCenterX + targetWidth < pivotX)
                {
                    reverseDirection();
                }
            }
        } else
        {
            distance = -diff;
            movingRight = false;
            if(facingRight)
            {
                turning = true;
                if(worldX < pivotX)
                {
                    reverseDirection();
                } else
                if(targetCenterX + targetWidth > pivotX)
                {
                    reverseDirection();
                }
            }
        }
    }

    /**
     * Four-frame cycle from startFrame whose holds are 2, 1, 1 and 3 periods; each hold ends only
     * when timer exceeds its limit, so with period 5 the frames show for 11, 6, 6 and 16 updates
     * in steady state.
     */
    private void animateAttack(int startFrame)
    {
        if(frameIndex == startFrame)
        {
            if(timer > period << 1)
            {
                frameIndex = startFrame + 1;
                timer = 0;
            }
        } else
        if(frameIndex == startFrame + 1)
        {
            if(timer > period)
            {
                frameIndex = startFrame + 2;
                timer = 0;
            }
        } else
        if(frameIndex == startFrame + 2)
        {
            if(timer > period)
            {
                frameIndex = startFrame + 3;
                timer = 0;
            }
        } else
        if(frameIndex == startFrame + 3)
        {
            if(timer > (period << 1) + period)
            {
                frameIndex = startFrame;
                timer = 0;
            }
        }
        timer++;
        setFrame(frameIndex);
    }

    /**
     * Shows animSequence until timer passes period, then steps through tickCount frames, each held
     * frameDelay+1 updates; reaching the end clears busy and zeroes timer, so each later fire
     * cycle again waits period updates first.
     */
    private void animateFire(int animSequence, int tickCount)
    {
        if(timer > period)
        {
            int i = animSequence + tickCount;
            if(frameIndex == i)
            {
                busy = false;
                timer = 0;
            }
            if(frameIndex < animSequence || frameIndex >= i)
            {
                frameIndex = animSequence;
            }
            if(delayCounter == 0)
            {
                setFrame(frameIndex++);
                delayCounter = frameDelay;
            } else
            {
                delayCounter--;
            }
        } else
        {
            timer++;
            setFrame(animSequence);
        }
    }

    /**
     * Attack cycle per state. For 52, 53 and 59 it shows initial until timer passes attackDelay,
     * then plays the attack frames at fireDelay pacing and launches the projectile whenever the
     * shown frame is fireFrame; reaching the end zeroes timer for the next pause. States 57 and 58
     * change no frames and only launch each time timer passes attackDelay.
     */
    private void animateByState(int initial, int animSequence)
    {
        switch(state)
        {
        default:
            return;

        case 52:
            firing = false;
            if(timer > attackDelay)
            {
                int i = initial + animSequence;
                if(frameIndex == i)
                {
                    timer = 0;
                }
                if(frameIndex < initial || frameIndex >= i)
                {
                    frameIndex = initial;
                }
                if(delayCounter == 0)
                {
                    setFrame(frameIndex++);
                    delayCounter = fireDelay;
                } else
                {
                    delayCounter--;
                }
                if(getFrame() == fireFrame)
                {
                    projectile.launch(facingRight, 0, 5, worldX, worldY);
                }
            } else
            {
                timer++;
                setFrame(initial);
            }
            return;

        case 53:
        case 59:
            firing = false;
            if(timer > attackDelay)
            {
                int i = initial + animSequence;
                if(frameIndex == i)
                {
                    timer = 0;
                }
                if(frameIndex < initial || frameIndex >= i)
                {
                    frameIndex = initial;
                }
                if(delayCounter == 0)
                {
                    setFrame(frameIndex++);
                    delayCounter = fireDelay;
                } else
                {
                    delayCounter--;
                }
                if(getFrame() == fireFrame)
                {
                    int i1 = 0;
                    if(facingRight)
                    {
                        // Facing right, the launch x offset is the projectile width; state 52
                        // always uses 0.
                        i1 = projectile.width;
                    }
                    projectile.launch(facingRight, i1, 5, worldX, worldY);
                }
            } else
            {
                timer++;
                setFrame(initial);
            }
            return;

        case 57:
        case 58:
            if(timer > attackDelay)
            {
                timer = 0;
                // Launch x offset is -10 facing left and 10 plus the projectile width facing
                // right.
                int i2 = -10;
                if(facingRight)
                {
                    i2 = 10 + projectile.width;
                }
                projectile.launch(facingRight, i2, 5, worldX, worldY);
            }
            timer++;
            break;
        }
    }

    /**
     * Loops the walk frames, each held frameDelay+1 updates; an actor with speed 0 keeps whatever
     * frame it has.
     */
    private void animateIdle(int animSequence, int tickCount)
    {
        if(speed == 0)
        {
            return;
        }
        if(frameIndex < animSequence || frameIndex >= animSequence + tickCount)
        {
            frameIndex = animSequence;
        }
        if(delayCounter == 0)
        {
            setFrame(frameIndex++);
            delayCounter = frameDelay;
        } else
        {
            delayCounter--;
        }
    }

    /**
     * Moves the sprite by the change in view origin so its world position stays put; an origin
     * going from 100 to 132 moves it 32 pixels left. worldX and worldY are then recomputed from
     * the new origin.
     */
    public final void moveRelative(int screenX, int screenY)
    {
        move(offsetX - screenX, offsetY - screenY);
        offsetX = screenX;
        offsetY = screenY;
        worldX = screenX + getX();
        worldY = screenY + getY();
        updateOnScreen();
    }

    /**
     * Starts an attack only for armed actors that are not turning and are strictly inside
     * attackRange; mobile ones also hold fire closer than 64 pixels. Example: with attackRange 80,
     * distance 70 fires, while distance 50 does not unless the actor is immobile.
     */
    public final void startFiring()
    {
        if(!armed)
        {
            return;
        }
        if(turning)
        {
            return;
        }
        if(!immobile && distance < 64)
        {
            return;
        }
        if(distance < attackRange)
        {
            firing = true;
        }
    }

    public final void update()
    {
        updateFacing();
        // Checks run in priority order: state 54's fixed cycle, a playing sequence, the fire
        // animation while busy, the attack while firing, else walking.
        if(state == 54)
        {
            animateAttack(walkStart);
        } else
        if(sequencing)
        {
            animateSequence(sequenceStart, sequenceLength);
        } else
        if(busy)
        {
            animateFire(fireStart, fireLength);
        } else
        if(firing)
        {
            animateByState(attackStart, attackLength);
        } else
        {
            animateIdle(walkStart, walkLength);
        }
    }

    /**
     * Reverses on collision (left only for strictTurn), remembers bound as pivotX for faceTarget,
     * then always moves by speed, so the step after a turn already goes the new way.
     */
    public final void turnAt(boolean leftCollision, boolean rightCollision, int bound)
    {
        boolean shouldTurn = false;
        if(strictTurn)
        {
            shouldTurn = leftCollision;
        } else
        {
            shouldTurn = leftCollision || rightCollision;
        }
        if(shouldTurn)
        {
            speed = -speed;
            facingRight = !facingRight;
            pivotX = bound;
        }
        move(speed, 0);
    }

    /**
     * Steps stepSize pixels against the current facing unless the same collision test turnAt uses
     * reports a hit.
     */
    public final void moveSideways(boolean leftCollision, boolean rightCollision)
    {
        boolean shouldTurn = false;
        if(strictTurn)
        {
            shouldTurn = leftCollision;
        } else
        {
            shouldTurn = leftCollision || rightCollision;
        }
        if(!shouldTurn)
        {
            if(facingRight)
            {
                move(-stepSize, 0);
            } else
            {
                move(stepSize, 0);
            }
        }
    }

    /**
     * The mirror transform faces the sprite left. The position is restored because a transform can
     * shift a sprite's on-screen position.
     */
    public final void updateFacing()
    {
        int screenX = getX();
        int screenY = getY();
        if(facingRight)
        {
            setTransform(Sprite.TRANS_NONE);
        } else
        {
            setTransform(Sprite.TRANS_MIRROR);
        }
        setPosition(screenX, screenY);
    }

    public final void updateVisibility()
    {
        // Visible only while some part lies inside the screen, with no margin.
        setVisible(getX() < GameCanvas.screenWidth && getX() > -width && getY() < GameCanvas.screenHeight && getY() > -height);
    }

    public Actor(Image actorImage, int tileWidth, int tileHeight, int speed, int sightRange, int attackRange, int health, int killPoints)
    {
        // Starts hidden; updateVisibility shows it once it is on screen. Half sizes use a right
        // shift, so odd sizes round down.
        super(actorImage, tileWidth, tileHeight);
        setVisible(false);
        width = getWidth();
        height = getHeight();
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        pivotX = 0;
        projectile = null;
        this.speed = speed;
        facingRight = true;
        this.health = health;
        this.killPoints = killPoints;
        distance = 0;
        onScreen = false;
        sequencing = false;
        stepSize = 6;
        this.sightRange = sightRange;
        this.attackRange = attackRange;
        frameIndex = 0;
        delayCounter = 0;
        timer = 0;
        frameDelay = 0;
        fireDelay = 0;
        firing = false;
        turning = false;
    }
}
