/*
 * A sprite placed in screen coordinates relative to an anchor, and tested against a point for
 * contact. moveTo keeps its world position fixed as the anchor changes and updates active over a
 * region wider than the visible one. checkHit returns the sprite's speed on a hit and 0 otherwise.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Collectible extends Sprite {
  public int speed;
  public int halfWidth;
  public int halfHeight;
  public int worldX;
  public int worldY;
  public boolean active;
  public int width;
  public int height;
  private int anchorX;
  private int anchorY;
  
  public Collectible(Image texture, int frameW, int frameH, int speed)
  {
    super(texture, frameW, frameH);
    this.setVisible(false);
    this.speed = speed;
    this.width = this.getWidth();
    this.height = this.getHeight();
    // Half sizes are taken by shifting and used for the center point and the horizontal hit
    // margin.
    this.halfWidth = this.width >> 1;
    this.halfHeight = this.height >> 1;
    this.active = false;
  }
  
  // Center X for collision
  public final int getCenterX()
  {
    return this.getX() + this.halfWidth;
  }
  
  // Collision detection vs point (X, Y, tolerance)
  public final int checkHit(int pointX, int pointY, int tolerance)
  {
    int dx = pointX - this.getCenterX();
    if(dx < 0)
    {
      dx = -dx;
    }
    
    // A point is a horizontal hit when it lies within half the width plus 6 of the center: width
    // 16 at x 100 gives center 108, so points 94 to 122 pass.
    if(dx > this.halfWidth + 6)
    {
      return 0;
    }
    
    // The point's y plus 32 must lie within tolerance of the sprite's top. With pointY 60 and
    // tolerance 4, a top between 88 and 96 is hit; a negative tolerance never hits.
    if(tolerance >= 0 && pointY + 32 + tolerance >= this.getY() && pointY + 32 - tolerance <= this.getY())
    {
      return this.speed;
    }
    
    return 0;
  }
  
  public final void placeAt(int playerX, int playerY, int objX, int objY)
  {
    this.setPosition(playerX, playerY);
    this.anchorX = objX;
    this.anchorY = objY;
    this.worldX = objX + this.getX();
    this.worldY = objY + this.getY();
  }
  
  // Active state with padding
  private void updateActive()
  {
    // The active region reaches 128 pixels past the screen sides and 32 above and below, wider
    // than the one updateVisibility uses.
    this.active = 
      this.getX() <= GameCanvas.screenWidth + 128 && 
      this.getX() >= -this.width - 128 && 
      this.getY() <= GameCanvas.screenHeight + 32 && 
      this.getY() >= -this.height - 32;
  }
  
  public final void updateVisibility()
  {
    this.setVisible(
      this.getX() <= GameCanvas.screenWidth && 
      this.getX() >= -this.width && 
      this.getY() <= GameCanvas.screenHeight + 32 && 
      this.getY() >= -this.height
    );
  }
  
  // Move and update world position
  public final void moveTo(int newAnchorX, int newAnchorY)
  {
    this.move(this.anchorX - newAnchorX, this.anchorY - newAnchorY);
    this.anchorX = newAnchorX;
    this.anchorY = newAnchorY;
    this.worldX = newAnchorX + this.getX();
    this.worldY = newAnchorY + this.getY();
    this.updateActive();
  }
  
  // Apply drift velocity
  public final void bounce(boolean toLeft)
  {
    // The move uses the current speed, so a reversal only affects the next call.
    this.move(this.speed, 0);
    if(toLeft)
    {
      this.speed = -this.speed;
    }
  }
}
