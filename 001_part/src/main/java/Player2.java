/*
 * The player sprite and its animation state machine. moveOnGround and moveInAir take an intended
 * horizontal and vertical speed, pick the frame, update facing and state, and return the
 * horizontal speed to apply, which knockback or attacks may replace. hurt only queues a knockback
 * in pendingMove and takes health; the next move call turns the queued knockback into state 7.
 * strikes and canAttack read the state to time attack hits, and updateDying plays the death
 * frames.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Player2 extends Sprite {
  /**
   * Knockback direction queued by hurt: 1 right, -1 left, 0 none; the next move call consumes it
   * and clears it.
   */
  public int pendingMove;
  /**
   * False while a knockback runs; hurt then returns 0 and takes no health.
   */
  public boolean canMove;
  public boolean attacking;
  public boolean throwing;
  public boolean ducking;
  public boolean jumping;
  public boolean dead;
  public int lives;
  public int health;
  public int shots;
  public int speed;
  /**
   * Offset into the current animation; during knockback a negative value counts up toward 0 while
   * frame 19 is held.
   */
  public int animFrame;
  /**
   * Direction, 1 or -1, of the walk cycle's back-and-forth stepping.
   */
  public int animStep;
  /**
   * Call counter that paces frame changes; each animation resets it when it advances.
   */
  public int animTick;
  public boolean hasKey;
  public int hitRange;
  public int platformSpeed;
  /**
   * State codes seen here: 1 idle or walk, 2 and 3 vertical, 4 attack, 5 air attack, 6 throw, 7
   * knockback, 8 dying, 9 duck, 10 climb.
   */
  private byte state;
  public boolean onGround;
  public boolean onLadder;
  public boolean facingRight;
  
  public Player2(Image sprite, int w, int h) throws Exception
  {
    super(sprite, w, h);
    
    this.animFrame = 0;
    this.animStep = 1;
    this.animTick = 0;
    this.jumping = false;
    this.platformSpeed = 0;
    this.onGround = true;
    this.onLadder = false;
    
    // Initialize player state machine
    state = 1;
    speed = 4;
    hitRange = 35;
    ducking = false;
    attacking = false;
    throwing = false;
    canMove = true;
    pendingMove = 0;
    dead = false;
    
    setVisible(true);
    // reset only sets the spawn position, facing and frame; state and counters are set above.
    reset();
  }

  // Central dying logic (frames 14-15)
  public final boolean updateDying()
  {
    // Keeps the mirror in step with the facing while dying.
    this.applyTransform();
    
    if(state != 8)
    {
      state = 8;
      this.animFrame = 14;
      this.animTick = 0;
      this.setFrame(this.animFrame);
    }
    
    // Each call counts a tick, and every tenth tick advances the frame. Counting from the entering
    // call, frame 15 starts on the 10th call, and the 20th call pushes animFrame to 16, so true is
    // returned from then on.
    if(this.animFrame <= 15)
    {
      this.setFrame(this.animFrame);
      this.animTick++;
      if(this.animTick % 10 == 0)
      {
        this.animFrame++;
      }
    }
    
    if(this.animFrame > 15)
    {
      return true;
    }
    
    return false;
  }
  
  // Hitbox center calculations
  public final int getCenterX()
  {
    // 16 pixels right of and below the top-left corner.
    return getX() + 16;
  }
  
  public final int getCenterY()
  {
    return getY() + 16;
  }
  
  // A hit knocks the player back and costs health
  public final int hurt(boolean right)
  {
    // A health of zero or less returns -1 and leaves pendingMove unchanged.
    if (this.health <= 0)
    {
      return -1;
    }
    
    // canMove is false while a knockback runs, so further hits cost nothing and return 0.
    if(this.canMove)
    {
      if(right)
      {
        pendingMove = 1;
      }
      else
      {
        pendingMove = -1;
      }
      // Each hit costs 5 health, so 12 health takes three hits and leaves -3.
      this.health -= 5; 
      return 1;
    }
    
    return 0;
  }
  
  public final boolean strikes(int enemyDist)
  {
    // A hit lands only on one frame of each attack, 9 on the ground and 11 in the air, and only
    // when enemyDist is below hitRange: with the default 35, a distance of 34 hits and 35 does
    // not.
    if(state == 4 || state == 5)
    {
      if(state == 4)
      {
        if(enemyDist < this.hitRange && this.getFrame() == 9)
        {
          return true;
        }
      }
      else if(state == 5)
      {
        if(enemyDist < this.hitRange && this.getFrame() == 11)
        {
          return true;
        }
      }
      
      return false;
    }
    else
    {
      return false;
    }
  }

  // Spawn reset
  public final void reset()
  {
    this.facingRight = true;
    this.setFrame(3);
    this.setPosition(32, 48);
    this.hasKey = false;
  }

  // State machine on the ground; returns the adjusted horizontal speed
  public final int moveOnGround(int velocity, int velY)
  {
    // The mirror follows the facing left by the previous call, before this call can change
    // facingRight.
    this.applyTransform();
    int adjSpeed = velocity;
    this.canMove = true;
    
    if(velY == 0)
    {
      // A queued hit is checked before ducking, throwing and attacking, so it interrupts any of
      // them.
      if(this.pendingMove != 0 || state == 7)
      {
        this.canMove = false;
        if(this.pendingMove != 0)
        {
          this.animFrame = 0;
          // The recoil speed replaces the caller's velocity for this call.
          adjSpeed = 4;
          if(this.pendingMove == -1)
          {
            adjSpeed = -4;
          }
          state = 7;
          this.setFrame(19);
          this.pendingMove = 0;
        }
        else if(this.animFrame < 0)
        {
          this.animFrame++;
          this.setFrame(19);
        }
        else if(adjSpeed == 0)
        {
          state = 1;
          this.animFrame = 0;
          this.setFrame(1);
        }
      }
      else if(!this.ducking && state != 9)
      {
        if(!this.throwing && state != 6)
        {
          if(!this.attacking && state != 4)
          {
            if(state != 1)
            {
              this.animFrame = 0;
              state = 1;
            }
            
            // Speeds beyond 4 in either direction use the running frames 3 to 5, and slower speeds
            // use the walking frames 0 to 2; speed 0 holds frame 1.
            if(velocity < -4)
            {
              this.setFrame(this.animFrame + 3);
              this.facingRight = false;
            }
            else if(velocity >= -4 && velocity < 0)
            {
              this.setFrame(this.animFrame + 0);
              this.facingRight = false;
            }
            else if(velocity == 0)
            {
              this.animFrame = 1;
              this.setFrame(this.animFrame + 0);
            }
            else if(velocity > 0 && velocity <= 4)
            {
              this.setFrame(this.animFrame + 0);
              this.facingRight = true;
            }
            else if(velocity > 4)
            {
              this.setFrame(this.animFrame + 3);
              this.facingRight = true;
            }
            
            // animFrame steps every 3 calls and bounces between 0 and 2, showing 0, 1, 2, 1, 0, 1
            // and so on.
            this.animTick++;
            if(this.animTick % 3 == 0)
            {
              this.animFrame += this.animStep;
              this.animTick = 0;
            }
            
            if(this.animStep < 0)
            {
              if(this.animFrame < 0)
              {
                this.animFrame = 1;
                this.animStep = 1;
              }
            }
            else if(this.animFrame > 2)
            {
              this.animFrame = 1;
              this.animStep = -1;
            }
          }
          else if(this.attacking)
          {
            // While attacking stays true, each call restarts the attack at frame 8 with a lunge of
            // 4 in the facing direction.
            this.animFrame = 0;
            this.animTick = 0;
            state = 4;
            
            if(this.facingRight)
            {
              adjSpeed = 4;
            }
            else
            {
              adjSpeed = -4;
            }
            this.setFrame(8);
          }
          else
          {
            // Attack frames 8 to 9, two ticks each, then the player drops back to idle.
            this.setFrame(this.animFrame + 8);
            if(this.animFrame < 2)
            {
              this.animTick++;
              if(this.animTick % 2 == 0)
              {
                this.animFrame++;
                this.animTick = 0;
              }
            }
            else
            {
              state = 1;
              this.animFrame = 0;
              this.setFrame(1);
            }
          }
        }
        else
        {
          // The player stands still for the whole throw.
          adjSpeed = 0;
          if(this.throwing)
          {
            this.animFrame = 0;
            this.animTick = 0;
            state = 6;
            this.setFrame(12);
          }
          else if(this.animFrame < 2)
          {
            // Frames 12 and 13 show for two calls each, then the player returns to idle; frame 13
            // is the one AnimatedSprite.showOnFrame waits for.
            this.setFrame(this.animFrame + 12);
            this.animTick++;
            if(this.animTick % 2 == 0)
            {
              this.animFrame++;
              this.animTick = 0;
            }
          }
          else
          {
            state = 1;
            this.animFrame = 0;
            this.setFrame(1);
          }
        }
      }
      else
      {
        adjSpeed = 0;
        // The first ducking call only enters state 9, and frame 18 shows from the next call on.
        // Releasing duck returns to idle at frame 0.
        if(this.ducking && state == 9)
        {
          this.setFrame(18);
        }
        else if(this.ducking)
        {
          state = 9;
          this.animFrame = 0;
        }
        else
        {
          state = 1;
          this.animFrame = 0;
          this.setFrame(0);
        }
      }
    }
    else
    {
      // Any vertical speed forces the airborne state and frame 6, skipping the rest of the
      // machine.
      state = 2;
      this.setFrame(6);
    }
    
    return adjSpeed;
  }

  // State machine in the air (jump, fall, climb); returns the adjusted horizontal speed
  public final int moveInAir(int velocity, int velY)
  {
    int adjSpeed;
    this.applyTransform();
    adjSpeed = velocity;
    this.canMove = true;
    
    if(this.pendingMove != 0 || state == 7)
    {
      this.canMove = false;
      if(this.pendingMove != 0)
      {
        this.animFrame = 0;
        // In the air the recoil is 6, stronger than the 4 on the ground.
        adjSpeed = 6;
        if(this.pendingMove == -1)
        {
          adjSpeed = -6;
        }
        state = 7;
        this.setFrame(19);
        this.pendingMove = 0;
      }
      else if(this.animFrame < 0)
      {
        this.animFrame++;
        this.setFrame(19);
      }
      else if(adjSpeed == 0)
      {
        // Knockback in the air ends in state 2 with the falling frame 7 once the caller's speed is
        // 0.
        state = 2;
        this.animFrame = 0;
        this.setFrame(7);
      }
    }
    else if(!this.onLadder && (this.throwing || this.attacking || state == 5))
    {
      if(velocity > 0)
      {
        this.facingRight = true;
      }
      else if(velocity < 0)
      {
        this.facingRight = false;
      }
      
      if(this.throwing || this.attacking)
      {
        this.animFrame = 0;
        this.animTick = 0;
        state = 5;
        this.setFrame(10);
      }
      else
      {
        // Frame 10 lasts 3 calls, counting the one that started the attack. Frame 11, the frame
        // strikes checks, lasts the next 6, and then the player is set to state 1 with frame 7.
        if(this.animFrame == 0)
        {
          this.animTick++;
          if(this.animTick % 3 == 0)
          {
            this.animFrame++;
            this.animTick = 0;
          }
        }
        else
        {
          this.animTick++;
          if(this.animTick % 6 == 0)
          {
            this.animFrame++;
            this.animTick = 0;
          }
        }
        
        if(this.animFrame < 2)
        {
          this.setFrame(this.animFrame + 10);
        }
        else
        {
          state = 1;
          this.animFrame = 0;
          this.animTick = 0;
          this.setFrame(7);
        }
      }
    }
    else if(this.onLadder)
    {
      // onLadder is cleared on every call, so it must be set again before each call to keep
      // climbing.
      this.onLadder = false;
      if(state != 10)
      {
        this.animFrame = 0;
        this.animTick = 0;
        state = 10;
        this.setFrame(16);
      }
      else if(velY != -1)
      {
        this.animTick++;
        if(this.animTick % 6 == 0)
        {
          this.animFrame++;
          this.animTick = 0;
        }
        
        if(this.animFrame > 1)
        {
          this.animFrame = 0;
          this.animTick = 0;
        }
        
        this.setFrame(this.animFrame + 16);
      }
    }
    else
    {
      if(velocity > 0)
      {
        this.facingRight = true;
      }
      else if(velocity < 0)
      {
        this.facingRight = false;
      }
      
      // A speed of -11, the first frame of a jump, shows frame 7 without changing state.
      if(this.jumping && velY == -11)
      {
        this.setFrame(7);
      }
      else if(velY < 0)
      {
        state = 2;
        this.setFrame(6);
      }
      else if(velY > 1)
      {
        state = 3;
        this.setFrame(7);
      }
    }
    
    return adjSpeed;
  }

  private void applyTransform()
  {
    int x = this.getX();
    int y = this.getY();
    
    if(this.facingRight)
    {
      this.setTransform(Sprite.TRANS_NONE);
    }
    else
    {
      this.setTransform(Sprite.TRANS_MIRROR);
    }
    
    // Restoring the position undoes any shift setTransform makes around the reference pixel when
    // the mirror changes.
    this.setPosition(x, y);
  }
  
  public final boolean canAttack()
  {
    // No new attack starts while one is under way.
    if(state == 4 || state == 5)
    {
      return false;
    }
    return true;
  }
}
