/*
 * A horizontally moving, looping animated sprite. launch or spawn set its facing, the sign of its
 * speed and its first frame, then call placeAt, which stores a screen position and an anchor so
 * that worldX and worldY hold their sum. moveTo shifts the sprite by the change in anchor, and
 * advance steps the animation and moves it. The two collision methods test its leading edge
 * against another sprite or against the player's hit band.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite extends Sprite {
  public int speed;
  public int worldX;
  public int worldY;
  public boolean active;
  /**
   * Number of raw frames in the image; stepFrame wraps frameIndex back to 0 when it reaches this.
   */
  public int frameCount;
  public int frameIndex;
  private int anchorX;
  private int anchorY;
  public int width;
  public int height;
  
  // Looping animated sprite that moves horizontally
  public AnimatedSprite(Image texture, int frameWidth, int frameHeight, int velocity)
  {
    super(texture, frameWidth, frameHeight);
    this.frameCount = this.getRawFrameCount();
    this.setVisible(false);
    this.frameIndex = 0;
    this.speed = velocity;
    this.width = this.getWidth();
    this.height = this.getHeight();
    this.active = false;
  }

  // Advance animation and move, or hide when blocked
  public final void advance(boolean blocked)
  {
    if(blocked)
    {
      this.setVisible(false);
    }
    else
    {
      // The animation steps before the move. Visibility is not rechecked here, so a sprite that
      // leaves the screen stays visible until updateVisibility or moveTo runs.
      this.stepFrame();
      this.move(this.speed, 0);
    }
  }
  
  // Hit detection against another sprite
  public final boolean collidesWithSprite(Sprite other)
  {
    if(!this.isVisible())
    {
      return false;
    }
    
    // The tested point is the leading edge: the left edge when speed is 0 or negative, the right
    // edge when moving right. For x 10, width 16 and speed 7 the point is 26.
    int x = this.getX();
    if(this.speed > 0)
    {
      x += this.width;
    }
    
    // Only the sprite's bottom edge is tested, and it must fall within the other sprite's vertical
    // span, bounds included.
    if(this.getY() + this.height < other.getY() || this.getY() + this.height > other.getY() + other.getHeight())
    {
      return false;
    }
    
    if(x < other.getX() || x > other.getX() + other.getWidth())
    {
      return false;
    }
    
    return true;
  }
  
  // Player hit detection
  public final boolean collidesWithPlayer(Player2 player)
  {
    if(!this.isVisible())
    {
      return false;
    }
    
    int bottom = player.getY();
    int height = player.getHeight();
    // While ducking, the top 16 pixels of the player are ignored.
    if(player.ducking)
    {
      bottom += 16;
      height -= 16;
    }
    
    int x = this.getX();
    if(this.speed > 0)
    {
      x += this.width;
    }
    
    // Unlike collidesWithSprite, any overlap of the two vertical spans counts; horizontally only
    // the band from the player's x plus 4 to x plus 28 is hit.
    if(this.getY() > bottom + height || this.getY() + this.height < bottom)
    {
      return false;
    }
    
    if(x < player.getX() + 4 || x > player.getX() + 28)
    {
      return false;
    }
    
    return true;
  }
  
  // Start the animation facing and moving in the given direction
  public final void launch(boolean facingRight, int playerX, int playerY, int startX, int startY)
  {
    this.applyTransform(facingRight);
    this.frameIndex = 0;
    
    // speed keeps its magnitude; only its sign changes, to match the facing.
    if(facingRight)
    {
      if(this.speed < 0)
      {
        this.speed = -this.speed;
      }
    }
    else if(this.speed > 0)
    {
      this.speed = -this.speed;
    }
    
    // The player's position becomes the screen position and startX, startY the anchor; the sprite
    // is then shown only if it is on or near the screen.
    this.placeAt(playerX, playerY, startX, startY);
    this.updateVisibility();
  }
  
  // Prepare a hidden sprite beside the given position, moving at speed 7
  public final void spawn(boolean facingRight, int startX, int startY, int targetX, int targetY)
  {
    this.applyTransform(facingRight);
    this.frameIndex = 0;
    this.speed = 7;
    
    if(facingRight)
    {
      startX += 32;
    }
    else
    {
      this.speed = -this.speed;
      // Facing left, the sprite starts its own width to the left, so its right edge meets startX.
      startX -= this.width;
    }
    
    this.active = true;
    // Stays hidden until showOnFrame receives frame 13.
    this.setVisible(false);
    this.placeAt(startX, startY, targetX, targetY);
  }
  
  public final void placeAt(int playerX, int playerY, int enemyX, int enemyY)
  {
    this.setPosition(playerX, playerY);
    this.anchorX = enemyX;
    this.anchorY = enemyY;
    // worldX is the anchor plus the screen x; for example, anchor 100 plus x 50 gives 150.
    this.worldX = this.anchorX + this.getX();
    this.worldY = this.anchorY + this.getY();
  }
  
  // Hide while moving
  public final void hide()
  {
    if(this.speed != 0)
    {
      this.setVisible(false);
    }
  }
  
  private void applyTransform(boolean facingRight)
  {
    int x = this.getX();
    int y = this.getY();
    
    if(facingRight)
    {
      this.setTransform(Sprite.TRANS_NONE);
    }
    else
    {
      this.setTransform(Sprite.TRANS_MIRROR);
    }
    
    // MIDP setTransform can shift the sprite to keep its reference pixel fixed, so restoring the
    // saved top-left keeps the sprite in place when it flips.
    this.setPosition(x, y);
  }
  
  // Screen visibility check
  public final void updateVisibility()
  {
    // Bounds are exclusive and lie one sprite size beyond each edge; for width 16 the sprite is
    // visible for x from -15 to screenWidth plus 15.
    this.setVisible(
      this.getX() < GameCanvas.screenWidth + this.width && 
      this.getX() > -this.width && 
      this.getY() < GameCanvas.screenHeight + this.height && 
      this.getY() > -this.height
    );
  }
  
  // Move and update world position
  public final void moveTo(int newAnchorX, int newAnchorY)
  {
    // Moving by old anchor minus new anchor keeps the world position unchanged: with anchor 100
    // and x 50 (world 150), moving to anchor 120 shifts x to 30 and worldX stays 150.
    this.move(this.anchorX - newAnchorX, this.anchorY - newAnchorY);
    this.anchorX = newAnchorX;
    this.anchorY = newAnchorY;
    this.worldX = newAnchorX + this.getX();
    this.worldY = newAnchorY + this.getY();
    this.updateVisibility();
  }
  
  // Show on the player's frame 13, the throw's release, then advance the animation
  public final boolean showOnFrame(int frame)
  {
    if(frame == 13)
    {
      this.setVisible(true);
      this.active = false;
    }
    
    this.stepFrame();
    return this.isVisible();
  }
  
  private void stepFrame()
  {
    if(this.frameIndex >= this.frameCount)
    {
      this.frameIndex = 0;
    }
    
    // The post-increment shows the current index and readies the next one; with four frames the
    // sequence is 0, 1, 2, 3, 0.
    this.setFrame(this.frameIndex++);
  }
}
