/*
 * Runs the whole game on one full-screen canvas. run() loops on its own thread, calling
 * updateFrame and drawHud while GAME_STATE is 0 and paintScreen for every other state, and all of
 * it draws into a 176x220 offscreen buffer that paint() copies to the display. Key callbacks
 * mostly set static flags that the loop reads, and fireLatched and menuMoveLatched turn a held key
 * into a single press. Startup passes through the splash (state 15) and runInit's steps (state 9)
 * into the menus. Every level start passes through state 6, where advanceLoad builds the level one
 * step per frame before GAME_STATE becomes desiredGameState. During play, updateFrame moves the
 * player by velX and velY against TileMap.tiles, scrolls the map through mapPosX and mapPosY, then
 * updates platforms and actors, all through shared static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   /**
    * Height of the status bar strip at the top of the screen. runInit sets it to 16 when the
    * screen is more than 2 pixels shorter than 220 and to 28 otherwise, and drawHud draws the
    * background and layers starting below it.
    */
   private static byte hudHeight;
   private static boolean keyDown;
   private static boolean keyFire;
   private static boolean keyLeft;
   private static boolean keyRight;
   private static boolean keyBoost;
   private static boolean keyAction;
   private static boolean keyUp;
   private static boolean keyUpLeft;
   private static boolean keyUpRight;
   /**
    * Set once a fire press has been consumed, either by firePressed or by updateFrame's attack
    * check. Only a fire-key release or a level load clears it, so one key-down yields one press.
    */
   private static boolean fireLatched;
   /**
    * The same one-step guard for up and down in menus and help pages; paintScreen clears it on any
    * frame where neither key is held.
    */
   private static boolean menuMoveLatched;
   // 0 = playing, 6 = loading, 7 = paused, other values are menus and screens
   private static byte GAME_STATE;
   /**
    * State entered when loading in state 6 finishes: 0 to start playing, 3 to show the level intro
    * first.
    */
   private static byte desiredGameState;
   /**
    * State drawn by the previous paintScreen call. When it differs from GAME_STATE, the static
    * screen is redrawn into the buffer, so setting it to 0 forces the current menu or page to be
    * redrawn.
    */
   private static byte lastGameState;
   /**
    * Set when the left or right game action is released; updateKeyLatch uses these to turn a
    * recent release plus up into a diagonal jump.
    */
   private static boolean leftReleased;
   private static boolean rightReleased;
   /**
    * The fixed 176x220 image that every frame is drawn into; paint only copies it, so drawing
    * never happens on the UI thread.
    */
   private static Image screenBuffer;
   private static Image backgroundImage;
   private static Image hudImage;
   /**
    * Next step of advanceLoad, counting 1 to 6. The value 0 means loading is done, and paintScreen
    * then sets it back to 1 for the next load.
    */
   private static int loadStep;
   private static byte tileset;
   private static TileMap levelMap;
   /**
    * run keeps looping only while its own thread equals this field. Being volatile, the null
    * written by stopThread from another thread is seen by the loop, which then ends after the
    * current frame.
    */
   private static volatile Thread gameThread = null;
   private static HighScores highScores;
   private static byte currentLevel;
   private static Sprite hitEffect;
   /**
    * drawHud redraws the status bar only while this is true and then clears it, so any change to
    * health, shots, lives, key or boost must set it.
    */
   private static boolean redrawSpriteLifesAndWeaponCounters;
   public static LayerManager lm;
   private static TiledLayer mainLayer;
   /**
    * Current map scroll in pixels. Map coordinates are screen coordinates plus mapPosX and
    * mapPosY, and a tile index is a map coordinate shifted right by 5, as tiles are 32 pixels.
    */
   private static int mapPosX;
   private static int mapPosY;
   private static Image titleLogo;
   private static int splashLineStep;
   private static int splashPhase;
   private static int rectWidth;
   private static int rectHeight;
   private static int rectXcoord;
   private static int rectYcoord;
   private static Midlet midletRef;
   /**
    * Horizontal speed in pixels per frame. It grows or shrinks by 1 per frame toward plus or minus
    * playerInstance.speed and decays by 1 toward 0 when no direction is held.
    */
   private static int velX;
   /**
    * The actual horizontal step this frame, velX plus the speed of the platform the player stands
    * on; scrollsHorizontally and the tile checks use it.
    */
   private static int scrollDeltaX;
   /**
    * Vertical speed, positive downwards. Falling adds 1 per frame up to 4, a jump sets -12, and a
    * spring tile sets -17.
    */
   private static int velY;
   /**
    * Spacing between menu entries. On the help page it is the Y of the first text line, and on the
    * high score page the Y of the first row.
    */
   private static int menuHeight;
   private static boolean helpPageTwo;
   private static Image tileSheet;
   private static byte healthBarGreen;
   private static Image numbersImage;
   /**
    * Both limits are set in advanceLoad as the map size in pixels (tiles shifted left by 5) minus
    * 192, and the scroll checks stop mapPosX and mapPosY short of them.
    */
   private static int maxScrollY;
   private static int maxScrollX;
   /**
    * 1 means sounds play and 0 means playSound returns at once; the value is stored through
    * settings.updateSettings whenever it changes.
    */
   private static int soundEnabled;
   private static Player2 playerInstance;
   private static Image pointsImage;
   /**
    * Floating points label: its value picks the image frame, popupX and popupY its position, and
    * popupTimer counts 12 frames down to 0, when drawHud hides it.
    */
   private static int popupValue;
   private static Image scoreScreenImage;
   private static int letterIndex;
   /**
    * Points earned in the current level that are not yet in score: collectedBonus from pickups and
    * killBonus from defeated actors. The tally in state 4 moves them over, or game over adds them
    * at once.
    */
   private static int collectedBonus;
   private static boolean tallyDone;
   private static int popupTimer;
   private static int killBonus;
   /**
    * Letter being edited during high score name entry: 0 to 2 for the three letters, and 3 or more
    * once the name is finished or no entry is needed.
    */
   private static int nameCharIndex;
   private static String playerName;
   private static int score;
   private static int popupX;
   private static int popupY;
   public static int screenHeight;
   /**
    * Screen height minus 220. Most screens add half of it to their Y positions so the layout stays
    * centred on screens taller or shorter than 220.
    */
   public static int screenOffset;
   private static int screenCenterY;
   private static int screenCenterX;
   public static int screenWidth;
   private static GameSettings settings;
   private static AnimatedSprite cursor;
   private static javax.microedition.media.Player hitSound;
   private static javax.microedition.media.Player pickupSound;
   private static Image titleImage;
   /**
    * Next step of runInit, 0 to 4; when it reaches 5, state 9 moves on to the title screen.
    */
   private static int stageInit;
   /**
    * Vertical offset of the menu cursor from the entry text; the cursor Y of entry k is menuTop +
    * menuOffset + k * menuHeight.
    */
   private static int menuOffset;
   /**
    * Counts updateKeyLatch calls since a left or right release, and is reset to 0 when up is not
    * held.
    */
   private static int releaseFrames;
   /**
    * Y of the first and last menu entries. The cursor wraps from above menuTop + menuOffset to the
    * last entry and from below menuBottom + menuOffset to the first.
    */
   private static int menuTop;
   private static int menuBottom;

   /**
    * Sets up only what the splash needs: full-screen mode, the draw buffer and the logo. It starts
    * in state 15 with the red square as large as the canvas, so it shrinks in from the edges.
    */
   public GameCanvas(Midlet m) throws Exception {
      this.setFullScreenMode(true);
      screenBuffer = Image.createImage(176, 220);
      midletRef = m;
      titleLogo = Image.createImage("/logo.png");
      GAME_STATE = 15;
      loadStep = 1;
      stageInit = 0;
      rectXcoord = 0;
      rectYcoord = 0;
      splashPhase = 0;
      splashLineStep = 0;
      rectWidth = this.getWidth();
      rectHeight = this.getHeight();
   }

   /**
    * Returns how far a screen Y lies into its 32-pixel tile row in map coordinates, 0 to 31, as
    * addition binds before the mask. Example: coordY 40 with mapPosY 30 gives 70 & 31 = 6.
    */
   private int getYOffset(int coordY) {
      return coordY + mapPosY & 31;
   }

   // true when the player's head touches a solid tile
   private boolean hitsCeiling(int yPos) {
      // col1 is the player's left edge in map coordinates; the two probes sit 4 pixels inside each
      // side of the 32-pixel-wide sprite, one pixel above yPos.
      int col1 = playerInstance.getX() + mapPosX;
      int row = yPos - 1 + mapPosY;
      return this.isSolid(col1 + 4, row) || this.isSolid(col1 + 28, row);
   }

   // tile check below the player's feet; only the spring tile reacts here
   private boolean checkFloorTile(int drawX, int drawY) {
      byte tileCode;
      // Tile 0 is empty, 28 and up count as ground, and 18 to 27 can be passed through. Only codes
      // 1 to 17 reach the switch.
      if((tileCode = TileMap.tiles[drawY >> 5][drawX >> 5]) == 0) {
         return false;
      } else if(tileCode >= 28) {
         return true;
      } else if(tileCode >= 18) {
         return false;
      } else {
         int xIndex = drawX >> 5;
         int xIndexNoSpecial = drawX - mapPosX;
         int yIndex = drawY >> 5;
         int yIndexNoSpecial = drawY - mapPosY;
         byte newtileType = tileCode;
         switch(tileCode) {
         case 1:
            // velY above 0 means falling. Since the player is 32 pixels tall, the top's offset in
            // its row equals the feet's, and above 24 means the feet will be in the last 7 pixels
            // of the row. Example: top 100 plus velY 4 with mapPosY 0 gives 104 & 31 = 8, so no
            // bounce yet.
            if(velY > 0 && this.getYOffset(playerInstance.getY() + velY) > 24) {
               velY = -17;
            }
            break;
         default:
            break;
         }

         // The cell index comes from the screen position minus the layer's position, because
         // TileMap.scrollTo places the layer on screen. Subtraction binds before the shift, so the
         // whole difference is divided by 32.
         mainLayer.setCell(xIndexNoSpecial - mainLayer.getX() >> 5, yIndexNoSpecial - mainLayer.getY() >> 5, newtileType);
         TileMap.tiles[yIndex][xIndex] = newtileType;
         return false;
      }
   }

   // handles the tile the player walks into; returns true when it blocks the way
   private boolean touchTile(int drawX, int drawY) {
      byte tileCode;
      // Same classification as checkFloorTile, except that tile 1 is left to checkFloorTile
      // because it only acts under the feet.
      if((tileCode = TileMap.tiles[drawY >> 5][drawX >> 5]) == 0) {
         return false;
      } else if(tileCode >= 28) {
         return true;
      } else if(tileCode >= 18) {
         return false;
      } else if(tileCode == 1) {
         return false;
      } else {
         int x = drawX >> 5;
         int drawXNoOffset = drawX - mapPosX;
         int y = drawY >> 5;
         int drawYNoOffset = drawY - mapPosY;
         byte newtileType = tileCode;
         boolean blocked = false;
         boolean updateTile = true;
         switch(tileCode) {
         // Ammo pickup: adds 3 shots, capped at 9; for example 8 shots become 11 and are cut back
         // to 9. The tile is cleared.
         case 2:
            playerInstance.shots += 3;
            if(playerInstance.shots > 9) {
               playerInstance.shots = 9;
            }

            redrawSpriteLifesAndWeaponCounters = true;
            newtileType = 0;

            try {
               this.playSound(hitSound);
            } catch (Exception e) {
            }
            break;
         // Damaging tile that stays in place; it hurts the player and adds 3 to velY, pushing them
         // downwards.
         case 3:
            this.onPlayerEvent(playerInstance.hurt(playerInstance.facingRight));
            velY += 3;
            updateTile = false;
            break;
         // These four damaging tiles also stay in place, but knock the player upwards with velY
         // -8.
         case 4:
         case 14:
         case 15:
         case 16:
            this.onPlayerEvent(playerInstance.hurt(playerInstance.facingRight));
            velY = -8;
            updateTile = false;
            break;
         // Tiles 5, 6 and 7 give 5, 10 and 50 points through addBonus and are then cleared;
         // drawHud picks its popup frame from these same values.
         case 5:
            this.addBonus(5, true, drawXNoOffset, drawYNoOffset);
            newtileType = 0;

            try {
               this.playSound(hitSound);
            } catch (Exception e) {
            }
            break;
         case 6:
            this.addBonus(10, true, drawXNoOffset, drawYNoOffset);
            newtileType = 0;

            try {
               this.playSound(hitSound);
            } catch (Exception e) {
            }
            break;
         case 7:
            this.addBonus(50, true, drawXNoOffset, drawYNoOffset);
            newtileType = 0;

            try {
               this.playSound(hitSound);
            } catch (Exception e) {
            }
            break;
         // Key pickup: sets hasKey, which opens tile 11 and removes the key-slot cover in the
         // status bar.
         case 8:
            playerInstance.hasKey = true;
            redrawSpriteLifesAndWeaponCounters = true;
            newtileType = 0;

            try {
               this.playSound(hitSound);
            } catch (Exception e) {
            }
            break;
         // Level exit: the key is dropped and state 4 starts the bonus tally. The tile stays, so
         // the exit is not consumed.
         case 9:
         case 17:
            playerInstance.hasKey = false;
            GAME_STATE = 4;
            updateTile = false;
            break;
         // Health pickup: restores GameSettings.fullHealth, which drawHud shows as the width of
         // the bar.
         case 10:
            playerInstance.health = GameSettings.fullHealth;
            redrawSpriteLifesAndWeaponCounters = true;
            newtileType = 0;

            try {
               this.playSound(hitSound);
            } catch (Exception e) {
            }
            break;
         case 11:
            // Tile 11, the door, blocks the way unless the player has the key, and then it is cleared.
            if(playerInstance.hasKey) {
               newtileType = 0;
               break;
            }

            blocked = true;
            break;
         // Ladder: a held jump climbs at 5 pixels per frame. In the air, ducking slides down at 3
         // and otherwise the player drifts up at 1. The tile is never blocking.
         case 12:
            playerInstance.onLadder = true;
            if(playerInstance.jumping) {
               velY = -5;
            } else if(!playerInstance.onGround) {
               if(playerInstance.ducking) {
                  velY = 3;
               } else {
                  velY = -1;
               }
            }

            blocked = false;
            updateTile = false;
            break;
         default:
            break;
         }

         // Pickups set newtileType to 0, so both the drawn layer and the collision array lose them
         // and they are collected once. Hazards, exits and ladders skip the update; a locked door
         // is rewritten with its own code.
         if(updateTile) {
            mainLayer.setCell(drawXNoOffset - mainLayer.getX() >> 5, drawYNoOffset - mainLayer.getY() >> 5, newtileType);
            TileMap.tiles[y][x] = newtileType;
         }

         return blocked;
      }
   }

   // tiles from 28 upwards are solid walls
   private boolean isSolid(int drawX, int drawY) {
      return TileMap.tiles[drawY >> 5][drawX >> 5] >= 28;
   }

   /**
    * Runs once per play frame after the map has scrolled. It places each actor relative to the
    * scroll and handles contact with the player, melee hits and thrown-item hits. It moves
    * knocked-back, patrolling and dead actors, and steps each projectile, removing at most one
    * dead actor at the end.
    */
   private void updateActors() {
      int indexDeleteTrigger = -1;

      // Iterates from the last actor down, so indexDeleteTrigger ends up with the lowest dead
      // index. Removing only after the loop keeps indices valid while iterating; another dead
      // actor is found again on a later frame while its health stays at or below zero.
      for(int k = ActorManager.actorCount - 1; k >= 0; --k) {
         Actor actor = ActorManager.actors[k];
         actor.moveRelative(mapPosX, mapPosY);
         if(actor.onScreen) {
            // Interaction happens only when the actor overlaps the player's vertical band
            // (checkHitLine with the player's Y and height). Then it turns toward the player and
            // either hurts them on contact or updates.
            if(actor.checkHitLine(playerInstance.getY(), playerInstance.getHeight())) {
               actor.faceTarget(playerInstance.getCenterX(), mapPosX);
               if(actor.hitsPlayer(playerInstance.onGround)) {
                  this.onPlayerEvent(playerInstance.hurt(actor.movingRight));
               } else {
                  actor.update();
               }

               // A melee hit needs playerInstance.strikes to accept the actor's distance and
               // applyDamage to accept 1 damage. The hit sound plays only when the actor was not
               // already in a knock-back sequence.
               if(playerInstance.strikes(actor.distance) && actor.applyDamage(playerInstance.facingRight, 1)) {
                  if(!actor.sequencing) {
                     try {
                        this.playSound(pickupSound);
                     } catch (Exception e) {
                     }
                  }

                  actor.sequencing = true;
                  hitEffect.setPosition(actor.getX(), actor.getY());
                  hitEffect.setVisible(true);
               }
            }

            // The thrown item deals 3 damage and is hidden on any contact, even when applyDamage
            // refuses the hit.
            if(cursor.collidesWithSprite(actor)) {
               if(actor.applyDamage(playerInstance.facingRight, 3)) {
                  actor.sequencing = true;
                  hitEffect.setPosition(actor.getX(), actor.getY());
                  hitEffect.setVisible(true);
               }

               cursor.setVisible(false);
            }

            // Knocked-back actors probe a point stepSize beyond the edge opposite their facing,
            // checking one pixel above the feet for a wall and one pixel below for a hole.
            if(actor.sequencing) {
               int edgeX = actor.worldX;
               if(actor.facingRight) {
                  edgeX -= actor.stepSize;
               } else {
                  edgeX += actor.width + actor.stepSize;
               }

               int footY = actor.worldY + actor.height;
               boolean gotHoleBelow = !this.isSolid(edgeX, footY + 1);
               actor.moveSideways(this.isSolid(edgeX, footY - 1), gotHoleBelow);
            } else if(actor.health <= 0) {
               indexDeleteTrigger = k;
               this.addBonus(actor.killPoints, false, actor.getCenterX(), actor.getCenterY());
            } else if(actor.canAct()) {
               int edgeX = actor.worldX;
               if(actor.facingRight) {
                  edgeX += actor.width;
               }

               int footY = actor.worldY + actor.height;
               boolean gotHoleBelow = !this.isSolid(edgeX, footY + 1);
               actor.turnAt(this.isSolid(edgeX, footY - 1), gotHoleBelow, edgeX);
            }

            actor.update();
            actor.updateVisibility();
         }

         // Projectiles are handled even for off-screen actors. The solid test uses the
         // projectile's front edge: its right side when moving right, its left side otherwise.
         if(actor.hasVisibleBullet()) {
            actor.projectile.moveTo(mapPosX, mapPosY);
            if(actor.projectile.speed > 0) {
               actor.projectile.advance(this.isSolid(actor.projectile.worldX + actor.projectile.width, actor.projectile.worldY));
            } else {
               actor.projectile.advance(this.isSolid(actor.projectile.worldX, actor.projectile.worldY));
            }

            if(actor.projectile.collidesWithPlayer(playerInstance)) {
               this.onPlayerEvent(playerInstance.hurt(actor.movingRight));
               actor.projectile.hide();
            }
         }
      }

      // Removal shifts ActorManager's array, which is why it waits until the loop has finished.
      if(indexDeleteTrigger >= 0) {
         ActorManager.removeActor(indexDeleteTrigger);
      }

   }

   // true when the player stands on something (a moving platform or a floor tile)
   private boolean isOnGround(int drawY) {
      // platformSpeed comes from updatePlatforms, which runs at the end of updateFrame, so this
      // reads the previous frame's platform contact. Otherwise the feet row drawY + 32 is probed
      // at 4 and 28 pixels in. checkFloorTile may change velY there through a spring.
      if(playerInstance.platformSpeed != 0) {
         return true;
      } else {
         int col = playerInstance.getX() + mapPosX;
         int row = drawY + 32 + mapPosY;
         return this.checkFloorTile(col + 4, row) || this.checkFloorTile(col + 28, row);
      }
   }

   /**
    * Clears the platform speed, then moves each active prop with the scroll and bounces it off
    * walls. The first prop reporting contact gives the player its speed, which scrollDeltaX adds
    * to the player's horizontal step next frame.
    */
   private void updatePlatforms() {
      // Cleared first so only the first platform that reports contact sets platformSpeed this frame.
      playerInstance.platformSpeed = 0;

      for(int k = TileMap.propCount - 1; k >= 0; --k) {
         Collectible prop = TileMap.props[k];
         prop.moveTo(mapPosX, mapPosY);
         if(prop.active) {
            int edgeOffset;
            // The wall probe lies one step ahead of the prop along its motion, at its bottom edge:
            // right edge plus speed when moving right, left edge plus the negative speed
            // otherwise.
            if(prop.speed > 0) {
               edgeOffset = prop.width + prop.speed;
            } else {
               edgeOffset = prop.speed;
            }

            prop.bounce(this.isSolid(prop.worldX + edgeOffset, prop.worldY + prop.height));
            if(playerInstance.platformSpeed == 0) {
               playerInstance.platformSpeed = prop.checkHit(playerInstance.getCenterX(), playerInstance.getY(), velY);
            }

            prop.updateVisibility();
         }
      }

   }

   /**
    * Handles every state except play. First, when the state has changed, it draws that screen's
    * static part into the buffer through grb. Then it draws the moving parts through g, another
    * Graphics of the same buffer, and reacts to input, mostly returning right after changing
    * GAME_STATE.
    */
   private void paintScreen(Graphics g) throws Exception {
      // static screen content is drawn into the buffer only when the state changes
      if(lastGameState != GAME_STATE) {
         Graphics grb = screenBuffer.getGraphics();
         // The pause state skips the clear, so the last game frame stays in the buffer under the
         // pause labels.
         if(GAME_STATE != 7) {
            grb.setColor(4460816);
            grb.fillRect(0, 0, screenWidth, screenHeight);
         }

         switch(GAME_STATE) {
         // The title image is loaded each time the title is entered and released when fire leaves
         // it.
         case 1: {
            titleImage = Image.createImage("/tt.o");
            grb.drawImage(titleImage, 3, 3, Graphics.LEFT | Graphics.TOP);
            String text = LocalizedStrings.getString(0).toUpperCase();
            TextRenderer.drawText(grb, text, TextRenderer.centerX(text) + 30, 180 + screenOffset);
            TextRenderer.drawText(grb, "brightsoft # 2005", screenWidth - 76, screenHeight - 13);
            break;
         }
         case 2:
            // Main menu with five entries. With screenOffset 0, menuTop is 38 + 4 = 42, entries
            // sit at 42, 72, 102, 132 and 162, and the cursor stops at 38, 68, 98, 128 and 158,
            // matching the position set when the menu opens.
            menuHeight = 30;
            menuOffset = -4;
            menuTop = 38 - menuOffset + (screenOffset >> 1);
            menuBottom = 4 * menuHeight + menuTop;
            if(screenOffset > 5) {
               TextRenderer.drawText(grb, "brightsoft # 2005", screenWidth - 73, screenHeight - 10);
            }

            TextRenderer.drawText(grb, LocalizedStrings.getString(1), TextRenderer.centerX(LocalizedStrings.getString(1)), menuTop);
            TextRenderer.drawText(grb, LocalizedStrings.getString(2), TextRenderer.centerX(LocalizedStrings.getString(2)), menuTop + menuHeight);
            TextRenderer.drawText(grb, LocalizedStrings.getString(3), TextRenderer.centerX(LocalizedStrings.getString(3)), menuTop + menuHeight * 2);
            TextRenderer.drawText(grb, LocalizedStrings.getString(4), TextRenderer.centerX(LocalizedStrings.getString(4)), menuTop + menuHeight * 3);
            TextRenderer.drawText(grb, LocalizedStrings.getString(5), TextRenderer.centerX(LocalizedStrings.getString(5)), menuTop + menuHeight * 4);
            break;
         case 3: {
            TextRenderer.setAltFontMode(true);
            TextRenderer.drawText(grb, TileMap.worldNames[0], TextRenderer.centerX(TileMap.worldNames[0]), 19 + (screenOffset >> 1));
            String text = LocalizedStrings.getString(23) + " " + currentLevel;
            TextRenderer.drawText(grb, text, TextRenderer.centerX(text), 39 + (screenOffset >> 1));
            TextRenderer.setAltFontMode(false);
            TextRenderer.drawText(grb, LocalizedStrings.getString(24), 5, 76 + (screenOffset >> 1));
            TextRenderer.setAltFontMode(true);
            TextRenderer.drawText(grb, LocalizedStrings.getString(0), TextRenderer.centerX(LocalizedStrings.getString(0)), 178 + (screenOffset >> 1));
            TextRenderer.setAltFontMode(false);
            break;
         }
         // World select with four entries starting 14 pixels lower than the main menu; the cursor
         // opens at 52 + screenOffset / 2, which is menuTop + menuOffset.
         case 10: {
            menuHeight = 30;
            menuOffset = -4;
            menuTop = 52 - menuOffset + (screenOffset >> 1);
            menuBottom = 3 * menuHeight + menuTop;
            String secondLevel = "--- LOCKED ---";
            String thirdLevel = "--- LOCKED ---";
            int unlocked;
            // A stored unlock count of 2 names both later worlds and 1 names only the second; any
            // other value leaves both locked.
            if((unlocked = settings.getWorldsUnlocked()) == 2) {
               secondLevel = TileMap.worldNames[1];
               thirdLevel = TileMap.worldNames[2];
            } else if(unlocked == 1) {
               secondLevel = TileMap.worldNames[1];
            }

            TextRenderer.drawText(grb, "brightsoft # 2005", screenWidth - 73, screenHeight - 10);
            TextRenderer.drawText(grb, TileMap.worldNames[0], TextRenderer.centerX(TileMap.worldNames[0]), menuTop);
            TextRenderer.drawText(grb, secondLevel, TextRenderer.centerX(secondLevel), menuTop + menuHeight);
            TextRenderer.drawText(grb, thirdLevel, TextRenderer.centerX(thirdLevel), menuTop + menuHeight * 2);
            TextRenderer.drawText(grb, LocalizedStrings.getString(9), TextRenderer.centerX(LocalizedStrings.getString(9)), menuTop + menuHeight * 3);
            break;
         }
         // Options menu using the same layout as world select; the sound entry shows string 11
         // when sound is on and string 12 otherwise.
         case 11: {
            menuHeight = 30;
            menuOffset = -4;
            menuTop = 52 - menuOffset + (screenOffset >> 1);
            menuBottom = 3 * menuHeight + menuTop;
            String soundState = LocalizedStrings.getString(12);
            if(soundEnabled == 1) {
               soundState = LocalizedStrings.getString(11);
            }

            TextRenderer.drawText(grb, "brightsoft # 2005", screenWidth - 73, screenHeight - 10);
            String soundItem = LocalizedStrings.getString(10) + " " + soundState;
            TextRenderer.drawText(grb, soundItem, TextRenderer.centerX(soundItem), menuTop);
            TextRenderer.drawText(grb, LocalizedStrings.getString(13), TextRenderer.centerX(LocalizedStrings.getString(13)), menuTop + menuHeight);
            TextRenderer.drawText(grb, LocalizedStrings.getString(14), TextRenderer.centerX(LocalizedStrings.getString(14)), menuTop + menuHeight * 2);
            TextRenderer.drawText(grb, LocalizedStrings.getString(9), TextRenderer.centerX(LocalizedStrings.getString(9)), menuTop + menuHeight * 3);
            break;
         }
         // Help pages with 32-pixel rows: the tile images start at Y 6 and the text, at menuHeight
         // 24, sits 18 pixels lower in each row.
         case 12: {
            menuOffset = 6;
            menuHeight = 18 + menuOffset;
            int tilesPerRow = tileSheet.getWidth() / 32;
            grb.setColor(233, 47, 0);
            int[] firstPageTiles = {6, 0, 18, 9};
            int[] secondPageTiles = {11, 12, 3};
            if(!helpPageTwo) {
               for(int n = 0; n < firstPageTiles.length; n++) {
                  grb.clipRect(2, menuOffset + n * 32, 32, 32);
                  // A tile is cut from the sheet by clipping a 32x32 window and shifting the sheet
                  // left and up by its column and row. Example: with 8 tiles per row, tile 9 is
                  // column 1 and row 1, so the sheet is drawn 32 pixels further left and 32
                  // higher.
                  grb.drawImage(tileSheet, 2 - firstPageTiles[n] % tilesPerRow * 32, menuOffset + n * 32 - firstPageTiles[n] / tilesPerRow * 32, Graphics.LEFT | Graphics.TOP);
                  grb.setClip(0, 0, screenWidth, screenHeight);
               }

               TextRenderer.drawText(grb, LocalizedStrings.getString(15) + " - 1, 2, 3", 50, menuHeight);
               TextRenderer.drawText(grb, LocalizedStrings.getString(16) + " - 4, 6", 50, 32 + menuHeight);
               TextRenderer.drawText(grb, LocalizedStrings.getString(17) + " - 8", 50, 64 + menuHeight);
               TextRenderer.drawText(grb, LocalizedStrings.getString(18) + " - 5", 50, 96 + menuHeight);
               // arrow pointing down to the next page
               int arrowX = screenWidth - 10;
               int arrowY = screenHeight - 8;
               grb.drawLine(arrowX, arrowY, arrowX + 5, arrowY);
               grb.drawLine(arrowX + 1, arrowY + 1, arrowX + 4, arrowY + 1);
               grb.drawLine(arrowX + 2, arrowY + 2, arrowX + 3, arrowY + 2);
               break;
            }

            for(int n = 0; n < secondPageTiles.length; n++) {
               grb.clipRect(2, menuOffset + n * 32, 32, 32);
               grb.drawImage(tileSheet, 2 - secondPageTiles[n] % tilesPerRow * 32, menuOffset + n * 32 - secondPageTiles[n] / tilesPerRow * 32, Graphics.LEFT | Graphics.TOP);
               grb.setClip(0, 0, screenWidth, screenHeight);
            }

            TextRenderer.drawText(grb, LocalizedStrings.getString(19) + " - 5", 50, menuHeight);
            TextRenderer.drawText(grb, LocalizedStrings.getString(21) + " - 7", 50, 32 + menuHeight);
            TextRenderer.drawText(grb, LocalizedStrings.getString(22) + " - 9", 50, 64 + menuHeight);
            // arrow pointing up to the previous page
            int arrowX = screenWidth - 10;
            grb.drawLine(arrowX + 2, 8, arrowX + 3, 8);
            grb.drawLine(arrowX + 1, 9, arrowX + 4, 9);
            grb.drawLine(arrowX, 10, arrowX + 5, 10);
            break;
         }
         case 13:
            TextRenderer.drawText(grb, "- " + LocalizedStrings.getString(28), 10, 36 + (screenOffset >> 1));
            TextRenderer.drawText(grb, "- " + LocalizedStrings.getString(29), 10, 66 + (screenOffset >> 1));
            // Concatenation turns 1000 into text between strings 30 and 31, the same step at which
            // the tally grants an extra life.
            TextRenderer.drawText(grb, "- " + LocalizedStrings.getString(30) + 1000 + LocalizedStrings.getString(31), 10, 106 + (screenOffset >> 1));
            TextRenderer.drawText(grb, "- " + LocalizedStrings.getString(32), 10, 136 + (screenOffset >> 1));
            TextRenderer.drawText(grb, "- " + LocalizedStrings.getString(33), 10, 166 + (screenOffset >> 1));
            break;
         case 14: {
            // First row of the table; rows are 16 pixels apart. Example: screenOffset 8 gives 49 +
            // 4 + 2 = 55.
            menuHeight = 49 + (screenOffset >> 1) + (screenOffset >> 2);
            grb.setColor(233, 47, 0);
            int length = highScores.names.length;
            TextRenderer.setAltFontMode(true);
            if(screenOffset > 5) {
               grb.drawLine(20, 13, screenWidth, 13);
            }

            String text = "TOP 10";
            TextRenderer.drawText(grb, text, TextRenderer.centerX(text), 18 + (screenOffset >> 1));
            grb.drawLine(20, 36 + (screenOffset >> 1), screenWidth - 20, 36 + (screenOffset >> 1));

            for(int n = 0; n < length; n++) {
               TextRenderer.drawText(grb, (n + 1) + ". ", 20, 16 * n + menuHeight);
               TextRenderer.drawText(grb, highScores.names[n], 56, 16 * n + menuHeight);
               grb.drawLine(96, 16 * n + menuHeight, 96, 16 * n + menuHeight + 7);
               TextRenderer.drawText(grb, highScores.scores[n] + "", 115, 16 * n + menuHeight);
            }

            TextRenderer.setAltFontMode(false);
            break;
         }
         default:
            break;
         }
      }

      // Recorded after the redraw, so the static part is drawn once per state change and the next
      // frames only draw on top of it.
      lastGameState = GAME_STATE;
      // Letting the latch go only when both keys are up makes one press move the cursor by exactly
      // one entry.
      if(!keyUp && !keyDown) {
         menuMoveLatched = false;
      }

      switch(GAME_STATE) {
      // Title screen: fire shows the cursor on the first main-menu entry and frees the title
      // image.
      case 1:
         g.drawImage(screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
         if(this.firePressed()) {
            cursor.setVisible(true);
            cursor.setPosition(30, 38 + (screenOffset >> 1));
            GAME_STATE = 2;
            titleImage = null;
            return;
         }
         break;
      case 2:
      case 10:
      case 11: {
         g.drawImage(screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
         // Main menu and options use cursor X 30 and world select uses 13, both when wrapping and
         // when entering from the main menu.
         int cursorX;
         if(GAME_STATE == 2) {
            cursorX = 30;
         } else if(GAME_STATE == 11) {
            cursorX = 30;
         } else {
            cursorX = 13;
         }

         int oldY = cursor.getY();
         if(keyDown && !menuMoveLatched) {
            cursor.move(0, menuHeight);
            menuMoveLatched = true;
         } else if(keyUp && !menuMoveLatched) {
            cursor.move(0, -menuHeight);
            menuMoveLatched = true;
         }

         // Wrapping: stepping above the first entry lands on the last, and stepping below the last
         // lands on the first.
         if(cursor.getY() < menuTop + menuOffset) {
            cursor.setPosition(cursorX, menuBottom + menuOffset);
         } else if(cursor.getY() > menuBottom + menuOffset) {
            cursor.setPosition(cursorX, menuTop + menuOffset);
         }

         // without a saved game the first main menu entry is skipped
         if(GAME_STATE == 2 && settings.getLevel() == 1 && cursor.getY() == menuTop + menuOffset) {
            cursor.move(0, menuHeight);
         }

         // The buffer keeps the old cursor image, since the static screen is redrawn only on state
         // changes, so its old spot is filled with the background colour.
         if(cursor.getY() != oldY) {
            g.setColor(4460816);
            g.fillRect(cursor.getX(), oldY, cursor.getWidth(), cursor.getHeight());
         }

         cursor.paint(g);
         if(this.firePressed()) {
            // Entries are matched by exact Y, so the cursor must always sit on menuTop +
            // menuOffset + k * menuHeight; any other offset selects nothing.
            if(cursor.getY() == menuTop + menuOffset) {
               // First entry: the main menu continues from the saved progress, world select
               // restarts from the first level with defaults and shows the intro, and options
               // toggles sound.
               if(GAME_STATE == 2) {
                  GAME_STATE = 6;
                  desiredGameState = 0;
               } else if(GAME_STATE == 10) {
                  // Saving before the load matters because advanceLoad reads the level, lives,
                  // shots, health and score back from settings.
                  settings.updateSettings(GameSettings.firstLevel, GameSettings.defaultLives, GameSettings.defaultShots, GameSettings.fullHealth, GameSettings.defaultScore, settings.getWorldsUnlocked(), soundEnabled);
                  GAME_STATE = 6;
                  desiredGameState = 3;
               } else {
                  // Forcing lastGameState to 0 makes the options screen redraw with the new sound
                  // label.
                  lastGameState = 0;
                  if(soundEnabled == 1) {
                     soundEnabled = 0;
                     settings.updateSettings(settings.getLevel(), settings.getLives(), settings.getShots(), settings.getHealth(), settings.getScore(), settings.getWorldsUnlocked(), soundEnabled);
                  } else {
                     soundEnabled = 1;
                     settings.updateSettings(settings.getLevel(), settings.getLives(), settings.getShots(), settings.getHealth(), settings.getScore(), settings.getWorldsUnlocked(), soundEnabled);
                  }
               }
            } else if(cursor.getY() == menuTop + menuOffset + menuHeight) {
               // Second entry: the main menu opens world select, world select starts level 7, and
               // options opens the help pages.
               if(GAME_STATE == 2) {
                  cursor.setPosition(13, 52 + (screenOffset >> 1));
                  GAME_STATE = 10;
               } else if(GAME_STATE == 10) {
                  // The second level entry starts at level 7 and needs at least one unlocked world
                  // beyond the first; while it is locked the press does nothing.
                  if(settings.getWorldsUnlocked() >= 1) {
                     settings.updateSettings(7, GameSettings.defaultLives, GameSettings.defaultShots, GameSettings.fullHealth, GameSettings.defaultScore, settings.getWorldsUnlocked(), soundEnabled);
                     GAME_STATE = 6;
                     desiredGameState = 0;
                  }
               } else {
                  GAME_STATE = 12;
               }
            } else if(cursor.getY() == menuTop + menuOffset + menuHeight * 2) {
               // Third entry: the main menu opens options, world select starts level 13, and
               // options opens the info screen (state 13).
               if(GAME_STATE == 2) {
                  cursor.setPosition(30, 52 + (screenOffset >> 1));
                  GAME_STATE = 11;
               } else if(GAME_STATE == 10) {
                  // The third level entry starts at level 13 and needs two unlocked worlds.
                  if(settings.getWorldsUnlocked() == 2) {
                     settings.updateSettings(13, GameSettings.defaultLives, GameSettings.defaultShots, GameSettings.fullHealth, GameSettings.defaultScore, settings.getWorldsUnlocked(), soundEnabled);
                     GAME_STATE = 6;
                     desiredGameState = 0;
                  }
               } else {
                  GAME_STATE = 13;
               }
            } else if(cursor.getY() == menuTop + menuOffset + menuHeight * 3) {
               // Fourth entry: the main menu shows the high scores, and in both submenus it
               // returns to the main menu with the cursor on its second entry.
               if(GAME_STATE == 2) {
                  GAME_STATE = 14;
               } else {
                  GAME_STATE = 2;
                  cursor.setPosition(30, 38 + menuHeight + (screenOffset >> 1));
               }
            } else if(cursor.getY() == menuTop + menuOffset + menuHeight * 4) {
               // Only the main menu reaches a fifth entry, since the submenus' menuBottom stops at
               // the fourth; state 8 closes the application.
               GAME_STATE = 8;
            }
            return;
         }
         break;
      }
      // Intro, help and info screens: up and down choose the help page and force a redraw; fire
      // starts play from the intro or returns to options from the other two.
      case 3:
      case 12:
      case 13:
         g.drawImage(screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
         if(keyDown && !menuMoveLatched) {
            helpPageTwo = true;
            lastGameState = 0;
            menuMoveLatched = true;
         } else if(keyUp && !menuMoveLatched) {
            helpPageTwo = false;
            lastGameState = 0;
            menuMoveLatched = true;
         }

         if(this.firePressed()) {
            if(GAME_STATE == 3) {
               GAME_STATE = 0;
            } else {
               GAME_STATE = 11;
            }

            helpPageTwo = false;
            return;
         }
         break;
      case 4: {
         if(this.firePressed() && tallyDone) {
            cursor.setVisible(false);
            // Levels below 18 lead to the next level; finishing level 18 shows the final screen,
            // state 17.
            if(currentLevel < 18) {
               int unlocked;
               // The unlock count becomes the finished level's tileset minus one, but never drops
               // below the stored count.
               if((unlocked = TileMap.tilesetFor(currentLevel) - 1) < settings.getWorldsUnlocked()) {
                  unlocked = settings.getWorldsUnlocked();
               }

               // Progress is saved before loading, so the loader reads lives, shots, health and score
               // back from the settings.
               settings.updateSettings(currentLevel + 1, playerInstance.lives, playerInstance.shots, playerInstance.health, score, unlocked, soundEnabled);
               GAME_STATE = 6;
               desiredGameState = 0;
            } else {
               GAME_STATE = 17;
            }
            return;
         }

         // The tally screen is drawn directly each frame rather than from the static buffer,
         // because its numbers change.
         g.setColor(4460816);
         g.fillRect(0, 0, screenWidth, screenHeight);
         TextRenderer.setAltFontMode(true);
         String text = TileMap.worldNames[TileMap.tilesetFor(currentLevel) - 1];
         TextRenderer.drawText(g, text, TextRenderer.centerX(text), 19 + (screenOffset >> 1));
         TextRenderer.drawText(g, LocalizedStrings.getString(23) + " " + currentLevel, TextRenderer.centerX(LocalizedStrings.getString(23) + " " + currentLevel), 39 + (screenOffset >> 1));
         // bonus points are moved into the score in steps of 5
         if(collectedBonus > 0) {
            collectedBonus -= 5;
            score += 5;
         } else if(killBonus > 0) {
            killBonus -= 5;
            score += 5;
         } else {
            tallyDone = true;
         }

         // every full thousand points gives an extra life
         if(score > 0 && this.scoreModThousand() == 0 && !tallyDone && playerInstance.lives < 9) {
            // Example: score 995 and collectedBonus 10. The next frame gives score 1000, remainder
            // 0, so one life is added; the frame after that gives 1005 and no life.
            playerInstance.lives++;

            try {
               this.playSound(hitSound);
            } catch (Exception e) {
            }
         }

         // The labels line up with the rows of the score screen image; the cursor sprite, frame 0,
         // is drawn beside the shot count.
         int top = 58 + (screenOffset >> 1);
         g.drawImage(scoreScreenImage, 61, top + 8, Graphics.LEFT | Graphics.TOP);
         TextRenderer.drawText(g, "X " + collectedBonus, 84, top + 10);
         TextRenderer.drawText(g, "X " + killBonus, 84, top + 30);
         TextRenderer.drawText(g, "SCORE " + score, 46, top + 57);
         TextRenderer.drawText(g, "X " + playerInstance.lives, 84, top + 85);
         cursor.setFrame(0);
         cursor.setVisible(true);
         cursor.setPosition(60, top + 99);
         cursor.paint(g);
         TextRenderer.drawText(g, "X " + playerInstance.shots, 84, top + 105);
         if(tallyDone) {
            TextRenderer.drawText(g, LocalizedStrings.getString(0), TextRenderer.centerX(LocalizedStrings.getString(0)), 191 + (screenOffset >> 1));
         }

         TextRenderer.setAltFontMode(false);
         return;
      }
      case 5:
         // updateDying returns true when the death sequence is over; progress is then saved with
         // default shots and full health before the level restarts or the game ends.
         if(playerInstance.updateDying()) {
            settings.updateSettings(currentLevel, playerInstance.lives, GameSettings.defaultShots, GameSettings.fullHealth, score, settings.getWorldsUnlocked(), soundEnabled);
            // The lives were already decremented in onPlayerEvent, so below zero means
            // the last life is gone; the remaining bonuses go into the score for the high score check.
            if(playerInstance.lives < 0) {
               score += collectedBonus + killBonus;
               GAME_STATE = 16;
            } else {
               GAME_STATE = 6;
               desiredGameState = 0;
            }
            return;
         }

         hitEffect.setVisible(false);
         redrawSpriteLifesAndWeaponCounters = true;
         this.drawHud(g);
         TextRenderer.setAltFontMode(true);
         TextRenderer.drawText(g, LocalizedStrings.getString(34), TextRenderer.centerX(LocalizedStrings.getString(34)), 90 + (screenOffset >> 1));
         TextRenderer.setAltFontMode(false);
         if(playerInstance.dead) {
            playerInstance.dead = false;
         }
         return;
      case 6: {
         // Every loading frame except the first frees memory and pauses half a second before
         // drawing, so the bar moves in visible steps.
         if(loadStep != 1) {
            System.gc();
            Thread.sleep(500L);
         }

         g.setColor(4460816);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(255, 0, 0);
         // Finished loading (loadStep 0) is drawn as step 6. The bar is 13 pixels per step and the
         // label shows step * 17 - 2: 15, 32, 49, 66, 83 and 100 percent.
         int progress;
         if((progress = loadStep) == 0) {
            progress = 6;
         }

         g.fillRect(39, 110 + (screenOffset >> 1), progress * 13, 7);
         TextRenderer.drawText(g, (progress * 17 - 2) + "%", 42 + progress * 13, 110 + (screenOffset >> 1));
         // The frame that sees loadStep 0 switches to the target state and resets loadStep to 1
         // for the next load.
         if(loadStep == 0) {
            loadStep = 1;
            GAME_STATE = desiredGameState;
            return;
         }

         this.advanceLoad();
         return;
      }
      // Pause: only the soft-key labels are drawn, in the bottom corners, over the frozen game
      // frame.
      case 7:
         TextRenderer.drawText(g, LocalizedStrings.getString(35), 0, screenHeight - 10);
         TextRenderer.drawText(g, LocalizedStrings.getString(36), TextRenderer.rightAlignedX(LocalizedStrings.getString(36)), screenHeight - 10);
         return;
      // Stops the loop first, so no further frame runs while the application is being destroyed.
      case 8:
         this.stopThread();
         midletRef.destroyApp(false);
         break;
      case 9: {
         // Startup progress bar. Example: screenWidth 176 gives barX 22 and barWidth 132; 126
         // splits into 25 steps of 5 with remainder 1, so the fill is stageInit * 25 + 2 pixels,
         // reaching 127 at stage 5.
         int barX = screenWidth >> 3;
         int barY = 101 + (screenOffset >> 1);
         int barWidth;
         int remainder = (barWidth = screenWidth - 2 * barX) - 6;
         int stepWidth = 0;

         while(remainder >= 5) {
            remainder -= 5;
            ++stepWidth;
         }

         Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         g.setFont(f);
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(35, 31, 32);
         g.drawRect(barX, barY, barWidth, 26);
         g.fillRect(barX + 3, barY + 3, stageInit * stepWidth + remainder + 1, 21);
         g.setColor(0, 0, 0);
         String text = "Brightsoft \u00a9 2005";
         g.drawString(text, screenCenterX - (f.stringWidth(text) >> 1), screenHeight - 34, 0);
         text = "http://www.brightsoft.example";
         g.drawString(text, screenCenterX - (f.stringWidth(text) >> 1), screenHeight - 19, 0);
         // The frame is pushed to the display before runInit runs, so the bar is visible while the
         // slow loading step works.
         this.flushFrame();
         if(stageInit < 5) {
            this.runInit();
            return;
         }

         GAME_STATE = 1;
         return;
      }
      case 14:
         g.drawImage(screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
         if(this.firePressed()) {
            cursor.setVisible(true);
            cursor.setPosition(30, 38 + (screenOffset >> 1));
            GAME_STATE = 2;
            return;
         }
         break;
      case 15: {
         // splash animation: a shrinking red square, then the logo
         int top = 73 + (screenOffset >> 1);
         // Fire skips the whole splash and goes straight to startup loading.
         if(this.firePressed()) {
            GAME_STATE = 9;
            return;
         }

         // Phase 1 first spends one frame on a dark fill and sets rectWidth to 80 as a countdown.
         // The logo then shows for 81 frames, rectWidth 80 down to 0, before startup loading.
         if(splashPhase == 1) {
            if(rectHeight == 0) {
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, this.getWidth(), this.getHeight());
               g.drawImage(titleLogo, 14, top, Graphics.LEFT | Graphics.TOP);
               if(rectWidth-- == 0) {
                  GAME_STATE = 9;
               }
            } else {
               rectHeight = 0;
               rectWidth = 80;
               g.setColor(35, 31, 32);
               g.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
         } else {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(238, 32, 39);
            // Each frame the square moves 2 pixels right and down and shrinks by 4, stopping at X
            // 119, Y top and a size of 10x8. Starting from 0, X reaches 119 after 60 frames.
            rectXcoord += 2;
            rectYcoord += 2;
            rectWidth -= 4;
            rectHeight -= 4;
            if(rectXcoord > 119) {
               rectXcoord = 119;
            }

            if(rectYcoord > top) {
               rectYcoord = top;
            }

            if(rectWidth < 10) {
               rectWidth = 10;
            }

            if(rectHeight < 8) {
               rectHeight = 8;
            }

            g.fillRect(rectXcoord, rectYcoord, rectWidth, rectHeight);
            // Once the square is in place, one frame passes, then two white lines grow by 1 pixel
            // per frame over five frames before phase 1 begins.
            if(rectXcoord == 119) {
               if(splashLineStep == 0) {
                  splashLineStep = 1;
               } else if(splashLineStep < 6) {
                  g.setColor(255, 255, 255);
                  g.drawLine(119, top, 119, top + splashLineStep);
                  g.drawLine(128, top + 3, 128, top + 3 + splashLineStep);
                  if(splashLineStep++ == 5) {
                     splashPhase = 1;
                  }
               }
            }
         }
         return;
      }
      case 16: {
         // Game over and name entry. rank ends at the insert position of a new high score, or at
         // the table length when none is beaten. Example: beating the third score but not the
         // first two gives rank 2.
         g.setColor(4460816);
         g.fillRect(0, 0, screenWidth, screenHeight);
         char[] letters = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
         int rank = 0;
         boolean newHS = false;

         // Finds the first rank whose score is beaten; rank then holds the insert
         // position, and an equal score does not count.
         while(!newHS && rank < highScores.scores.length) {
            if(score > highScores.scores[rank]) {
               newHS = true;
               continue;
            }

            ++rank;
         }

         TextRenderer.setAltFontMode(true);
         String text = "GAME OVER !";
         TextRenderer.drawText(g, text, TextRenderer.centerX(text), 54 + (screenOffset >> 1));
         TextRenderer.drawText(g, "SCORE " + score, 18, 94 + (screenOffset >> 1));
         TextRenderer.setAltFontMode(false);
         if(newHS) {
            TextRenderer.drawText(g, LocalizedStrings.getString(25), TextRenderer.centerX(LocalizedStrings.getString(25)), 133 + (screenOffset >> 1));
            // Up or right steps to the next letter and down or left to the previous, wrapping
            // between A and Z. There is no latch, so a held key moves one letter per frame.
            if(!keyUp && !keyRight) {
               if((keyDown || keyLeft) && --letterIndex < 0) {
                  letterIndex = letters.length - 1;
               }
            } else if(++letterIndex >= letters.length) {
               letterIndex = 0;
            }

            // The name is centred as a whole, and each of the three letters is drawn 10 pixels
            // apart; the position being edited shows the selected letter instead of the stored
            // one.
            int nameX = TextRenderer.centerX(playerName);
            int nameY = 168 + (screenOffset >> 1);
            switch(nameCharIndex) {
            case 0:
               TextRenderer.drawText(g, letters[letterIndex] + "", nameX, nameY);
               TextRenderer.drawText(g, playerName.charAt(1) + "", nameX + 10, nameY);
               TextRenderer.drawText(g, playerName.charAt(2) + "", nameX + 20, nameY);
               break;
            case 1:
               TextRenderer.drawText(g, playerName.charAt(0) + "", nameX, nameY);
               TextRenderer.drawText(g, letters[letterIndex] + "", nameX + 10, nameY);
               TextRenderer.drawText(g, playerName.charAt(2) + "", nameX + 20, nameY);
               break;
            case 2:
               TextRenderer.drawText(g, playerName.charAt(0) + "", nameX, nameY);
               TextRenderer.drawText(g, playerName.charAt(1) + "", nameX + 10, nameY);
               TextRenderer.drawText(g, letters[letterIndex] + "", nameX + 20, nameY);
               break;
            case 3:
               TextRenderer.drawText(g, playerName.charAt(0) + "", nameX, nameY);
               TextRenderer.drawText(g, playerName.charAt(1) + "", nameX + 10, nameY);
               TextRenderer.drawText(g, playerName.charAt(2) + "", nameX + 20, nameY);
               break;
            default:
               break;
            }
         } else {
            TextRenderer.drawText(g, LocalizedStrings.getString(26), TextRenderer.centerX(LocalizedStrings.getString(26)), 133 + (screenOffset >> 1));
            // Without a new high score the name is treated as finished, so the first fire press
            // moves on.
            nameCharIndex = 3;
         }

         if(this.firePressed()) {
            // After the third letter, the next fire stores the score at rank if it qualifies,
            // resets saved progress to a new game and shows the high score table.
            if(nameCharIndex > 2) {
               if(newHS) {
                  highScores.addScore(playerName, score, rank);
               }

               settings.updateSettings(GameSettings.firstLevel, GameSettings.defaultLives, GameSettings.defaultShots, GameSettings.fullHealth, GameSettings.defaultScore, settings.getWorldsUnlocked(), soundEnabled);
               GAME_STATE = 14;
            } else {
               switch(nameCharIndex) {
               case 0:
                  playerName = String.valueOf(letters[letterIndex]) + String.valueOf(playerName.charAt(1)) + String.valueOf(playerName.charAt(2));
                  break;
               case 1:
                  playerName = String.valueOf(playerName.charAt(0)) + String.valueOf(letters[letterIndex]) + String.valueOf(playerName.charAt(2));
                  break;
               case 2:
                  playerName = String.valueOf(playerName.charAt(0)) + String.valueOf(playerName.charAt(1)) + String.valueOf(letters[letterIndex]);
                  break;
               default:
                  break;
               }

               // Each committed letter moves to the next position and starts the selection again
               // at A.
               letterIndex = 0;
            }

            ++nameCharIndex;
            return;
         }
         break;
      }
      case 17:
         // Final screen after the last level; fire leads to game over and name entry with the full
         // score.
         g.setColor(4460816);
         g.fillRect(0, 0, screenWidth, screenHeight);
         TextRenderer.setAltFontMode(true);
         TextRenderer.drawText(g, LocalizedStrings.getString(27), TextRenderer.centerX(LocalizedStrings.getString(27)), 20 + (screenOffset >> 1));
         TextRenderer.setAltFontMode(false);
         TextRenderer.drawText(g, LocalizedStrings.getString(37), TextRenderer.centerX(LocalizedStrings.getString(37)), 80 + (screenOffset >> 1));
         TextRenderer.drawText(g, LocalizedStrings.getString(38), TextRenderer.centerX(LocalizedStrings.getString(38)), 150 + (screenOffset >> 1));
         if(this.firePressed()) {
            GAME_STATE = 16;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Drops every level object so memory can be reclaimed before the next level or the menu; errors
    * while releasing are ignored so release always completes.
    */
   private void releaseResources() {
      mainLayer = null;

      try {
         TileMap.releaseResources();
      } catch (Exception e) {
      }

      levelMap = null;

      try {
         ActorManager.releaseImages();
      } catch (Exception e) {
      }

      lm = null;
      backgroundImage = null;
   }

   public final void commandAction(Command c, Displayable d) {
   }

   /**
    * serviceRepaints waits until paint has copied the buffer, so the next frame does not draw into
    * it while it is being shown.
    */
   private void flushFrame() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Pauses play when the canvas is hidden; other states carry on unchanged.
    */
   protected final void hideNotify() {
      if(GAME_STATE == 0) {
         GAME_STATE = 7;
      }

   }

   /**
    * Acts on the result of playerInstance.hurt: -1 costs a life and starts the death state, 1
    * plays the hit sound and shows the hit effect on the player, and other values do nothing.
    */
   private void onPlayerEvent(int event) {
      switch(event) {
      case -1:
         GAME_STATE = 5;
         playerInstance.lives--;
         playerInstance.dead = true;
         return;
      case 1:
         try {
            this.playSound(pickupSound);
         } catch (Exception e) {
         }

         hitEffect.setPosition(playerInstance.getX(), playerInstance.getY());
         hitEffect.setVisible(true);
         redrawSpriteLifesAndWeaponCounters = true;
         break;
      default:
         break;
      }

   }

   /**
    * Both players are realized up front so playSound can restart them without loading delay. If
    * anything fails, the remaining fields stay unset and playSound skips null players.
    */
   private void loadSounds() {
      try {
         pickupSound = Manager.createPlayer(this.getClass().getResourceAsStream("/ph.c"), "audio/mid");
         hitSound = Manager.createPlayer(this.getClass().getResourceAsStream("/ky.c"), "audio/mid");
         pickupSound.realize();
         hitSound.realize();
      } catch (Exception e) {
      }

   }

   /**
    * Digit keys are read by raw code only when the device maps them to no game action or to GAME_A
    * to GAME_D; keys mapped to a direction or fire are handled by the outer cases instead.
    */
   protected final void keyPressed(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case 0:
      case GAME_A:
      case GAME_B:
      case GAME_C:
      case GAME_D:
         // Math.abs lets negative device codes match too. Codes 6 and 21 go to onSoftKey as the
         // left soft key and 7 and 22 as the right one; 1 and 3 are diagonal jumps, 7 is the throw
         // key and 9 is boost.
         switch(Math.abs(keyCode)) {
         case 6:
         case 21:
            this.onSoftKey(true, false);
            return;
         case 7:
         case 22:
            this.onSoftKey(false, true);
            return;
         case KEY_NUM1:
            keyUpLeft = true;
            return;
         case KEY_NUM2:
            keyUp = true;
            // Running updateKeyLatch on the up press lets a left or right release just before it
            // become a diagonal jump at once.
            this.updateKeyLatch();
            return;
         case KEY_NUM3:
            keyUpRight = true;
            return;
         case KEY_NUM4:
            keyLeft = true;
            return;
         case KEY_NUM5:
            keyFire = true;
            return;
         case KEY_NUM6:
            keyRight = true;
            return;
         case KEY_NUM7:
            keyAction = true;
            return;
         case KEY_NUM8:
            keyDown = true;
            return;
         case KEY_NUM9:
            keyBoost = true;
            redrawSpriteLifesAndWeaponCounters = true;
            // Holding 9 raises speed to 6 until a jump, where updateFrame sets it back to 4; before
            // init there is no player yet.
            if(playerInstance != null) {
               playerInstance.speed = 6;
            }
            return;
         default:
            return;
         }
      case UP:
         keyUp = true;
         this.updateKeyLatch();
         return;
      case LEFT:
         keyLeft = true;
         return;
      case RIGHT:
         keyRight = true;
         return;
      case DOWN:
         keyDown = true;
         return;
      case FIRE:
         keyFire = true;
         return;
      default:
         break;
      }
   }

   /**
    * Only the game-action releases of left and right set the release flags; the digit keys 4 and 6
    * clear the direction without them. Key 9 has no release case because updateFrame clears boost
    * itself.
    */
   protected final void keyReleased(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case 0:
      case GAME_A:
      case GAME_B:
      case GAME_C:
      case GAME_D:
         switch(Math.abs(keyCode)) {
         case KEY_NUM1:
            keyUpLeft = false;
            return;
         case KEY_NUM2:
            keyUp = false;
            return;
         case KEY_NUM3:
            keyUpRight = false;
            return;
         case KEY_NUM4:
            keyLeft = false;
            return;
         case KEY_NUM5:
            keyFire = false;
            // Releasing fire is the only event that re-arms firePressed and the attack check.
            fireLatched = false;
            return;
         case KEY_NUM6:
            keyRight = false;
            return;
         case KEY_NUM7:
            keyAction = false;
            return;
         case KEY_NUM8:
            keyDown = false;
            return;
         default:
            return;
         }
      case UP:
         keyUp = false;
         return;
      case LEFT:
         keyLeft = false;
         leftReleased = true;
         return;
      case RIGHT:
         keyRight = false;
         rightReleased = true;
         return;
      case DOWN:
         keyDown = false;
         return;
      case FIRE:
         keyFire = false;
         fireLatched = false;
         return;
      default:
         break;
      }
   }

   // loads a level in several steps so the progress bar can be redrawn in between
   private void advanceLoad() throws Exception {
      switch(loadStep) {
      // Resets per-level state and reads lives, shots, health, score and level back from settings,
      // which the menus and tally wrote before switching to state 6.
      case 1:
         mapPosX = 0;
         mapPosY = 0;
         velX = 0;
         scrollDeltaX = 0;
         velY = 0;
         popupValue = 0;
         popupX = 0;
         popupY = 0;
         popupTimer = 0;
         collectedBonus = 0;
         killBonus = 0;
         letterIndex = 0;
         nameCharIndex = 0;
         playerName = "AAA";
         tallyDone = false;
         redrawSpriteLifesAndWeaponCounters = true;
         fireLatched = false;
         menuMoveLatched = false;
         playerInstance.lives = settings.getLives();
         playerInstance.shots = settings.getShots();
         playerInstance.health = settings.getHealth();
         score = settings.getScore();
         currentLevel = (byte)settings.getLevel();
         tileset = TileMap.tilesetFor(currentLevel);
         ++loadStep;
         return;
      case 2: {
         // The previous level is freed before anything new is allocated, which keeps peak memory
         // lower.
         this.releaseResources();
         playerInstance.reset();
         cursor.setVisible(false);
         byte backgroundNo;
         // Tileset 3 reuses background 1; the others have their own.
         if((backgroundNo = tileset) == 3) {
            backgroundNo = 1;
         }

         backgroundImage = Image.createImage("/bg" + backgroundNo + ".o");
         ++loadStep;
         return;
      }
      case 3:
         // LayerManager paints the first appended layer on top, so the hit effect, player and
         // thrown item all cover the map layer appended last.
         lm = new LayerManager();
         lm.append(hitEffect);
         lm.append(playerInstance);
         lm.append(cursor);
         ++loadStep;
         return;
      case 4:
         ActorManager.loadImages(tileset);
         ++loadStep;
         return;
      case 5:
         levelMap = new TileMap(currentLevel);
         mainLayer = levelMap.getLayer();
         ++loadStep;
         return;
      case 6:
         // Example: a map 20 tiles wide is 640 pixels, so mapPosX may reach 448.
         maxScrollX = (TileMap.mapWidth << 5) - 192;
         maxScrollY = (TileMap.mapHeight << 5) - 192;
         lm.append(mainLayer);
         // Setting loadStep to 0 tells paintScreen that loading is complete.
         loadStep = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Only copies the buffer; the game thread does all drawing and flushFrame requests this call.
    */
   protected final void paint(Graphics g) {
      g.drawImage(screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
   }

   // true when the map should scroll horizontally instead of moving the player
   private boolean scrollsHorizontally() {
      // The map scrolls only when the player's centre has passed the screen centre in the
      // direction of travel and the map has room for the whole step. Example: step 3 and centre 88
      // scroll when centerX is at least 85 and mapPosX is below maxScrollX - 3.
      if(scrollDeltaX > 0) {
         return playerInstance.getCenterX() >= screenCenterX - scrollDeltaX && mapPosX < maxScrollX - scrollDeltaX;
      } else if(scrollDeltaX < 0) {
         return playerInstance.getCenterX() <= screenCenterX - scrollDeltaX && mapPosX > -scrollDeltaX;
      } else {
         return false;
      }
   }

   // true when the map should scroll vertically instead of moving the player
   private boolean scrollsVertically() {
      // The vertical rule matches the horizontal one. Example: falling at 4 with screenCenterY 110
      // scrolls when centerY is at least 106 and mapPosY is below maxScrollY - 4.
      if(velY > 0) {
         return mapPosY < maxScrollY - velY && playerInstance.getCenterY() >= screenCenterY - velY;
      } else if(velY < 0) {
         return mapPosY > -velY && playerInstance.getCenterY() <= screenCenterY - velY;
      } else {
         return false;
      }
   }

   private void playSound(javax.microedition.media.Player sound) throws Exception {
      if(soundEnabled == 0) {
         return;
      }

      if(sound != null) {
         // Stopping and rewinding first makes a repeated sound start over instead of being ignored
         // while it still plays.
         sound.stop();
         sound.setMediaTime(0L);
         sound.start();
      }

   }

   /**
    * Each call performs one startup step and advances stageInit, so state 9 can redraw its
    * progress bar between the slow loads.
    */
   private void runInit() throws Exception {
      switch(stageInit) {
      case 0:
         titleLogo = null;
         screenWidth = this.getWidth();
         screenHeight = this.getHeight();
         screenCenterX = screenWidth >> 1;
         screenCenterY = screenHeight >> 1;
         // Example: a 208-pixel screen gives screenOffset -12, hudHeight 16 and the 16-pixel
         // status bar image; a 220-pixel screen gives 0 and the 28-pixel one.
         screenOffset = screenHeight - 220;
         ++stageInit;
         return;
      case 1:
         ++stageInit;
         return;
      case 2:
         if(screenOffset < -2) {
            hudHeight = 16;
         } else {
            hudHeight = 28;
         }

         tileSheet = Image.createImage("/hs.o");
         hudImage = Image.createImage("/br" + hudHeight + ".o");
         numbersImage = Image.createImage("/nb.o");
         scoreScreenImage = Image.createImage("/sc.o");
         pointsImage = Image.createImage("/pt.o");
         ++stageInit;
         return;
      case 3:
         new LocalizedStrings();
         TextRenderer.loadFonts(screenWidth);
         // Settings and high scores are read from storage before sound is set up, because the
         // stored sound flag decides soundEnabled.
         settings = new GameSettings("cfg_lq32");
         settings.load();
         highScores = new HighScores("his_lq32");
         highScores.load();
         soundEnabled = settings.getSound();
         this.loadSounds();
         ++stageInit;
         return;
      case 4:
         // The player needs the tile sheet loaded in step 2 and uses 32x32 frames; the cursor
         // sprite, also used as the thrown item, has 16x16 frames.
         hitEffect = new Sprite(Image.createImage("/ip.o"));
         hitEffect.setVisible(false);
         cursor = new AnimatedSprite(Image.createImage("/sh.o"), 16, 16, 0);
         playerInstance = new Player2(tileSheet, 32, 32);
         ++stageInit;
         break;
      default:
         break;
      }

   }

   // reports a fire press once until the key is released
   private boolean firePressed() throws Exception {
      // The latch is shared with updateFrame's attack check, so a press used by a menu cannot also
      // start an attack.
      if(!fireLatched && keyFire) {
         fireLatched = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws the background and every layer offset by hudHeight, then redraws the status bar only
    * when flagged, then the points popup.
    */
   private void drawHud(Graphics g) {
      g.drawImage(backgroundImage, 0, hudHeight, Graphics.LEFT | Graphics.TOP);
      lm.paint(g, 0, hudHeight);
      if(redrawSpriteLifesAndWeaponCounters) {
         int barY = 5;
         int barHeight = 5;
         // A status bar image taller than 16 pixels moves the bars down by 4 and makes the health
         // bar 3 pixels taller.
         if(hudImage.getHeight() > 16) {
            barY += 4;
            barHeight += 3;
         }

         g.drawImage(hudImage, 0, 0, Graphics.LEFT | Graphics.TOP);
         healthBarGreen = 0;
         // Boost shows the health bar in orange instead of red until updateFrame clears boost and
         // requests a redraw.
         if(keyBoost) {
            healthBarGreen = 100;
         }

         g.setColor(255, healthBarGreen, 0);
         // The health value is drawn directly as the bar width in pixels.
         g.fillRect(29, barY, playerInstance.health, barHeight);
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipHeight = g.getClipHeight();
         int clipWidth = g.getClipWidth();
         // numbersImage is a strip of 8-pixel digits: clipping an 8x8 window and shifting the
         // strip left by value * 8 shows one digit. Example: 3 shots draw the strip at 80, so its
         // pixels 24 to 31 appear at 104.
         g.clipRect(104, barY, 8, 8);
         g.drawImage(numbersImage, 104 - (playerInstance.shots << 3), barY, Graphics.LEFT | Graphics.TOP);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         g.clipRect(130, barY, 8, 8);
         g.drawImage(numbersImage, 130 - (playerInstance.lives << 3), barY, Graphics.LEFT | Graphics.TOP);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         // Without the key, the key slot is covered with a plain colour.
         if(!playerInstance.hasKey) {
            g.setColor(8930321);
            g.fillRect(142, 0, 12, 9 + barY);
         }

         redrawSpriteLifesAndWeaponCounters = false;
      }

      // floating points label rising from a collected item
      if(popupValue != 0) {
         // Frames in the points image are 15 pixels wide: 0 for 5 points, 15 for 10 and 30 for 50;
         // any other value, such as kill points, uses frame 0.
         int frameX = 0;
         if(popupValue == 50) {
            frameX = 30;
         } else if(popupValue == 10) {
            frameX = 15;
         }

         // The label rises 2 pixels per frame, 24 pixels over the 12 frames set by addBonus.
         popupY -= 2;
         popupTimer--;
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipHeight = g.getClipHeight();
         int clipWidth = g.getClipWidth();
         g.clipRect(popupX, popupY, 15, 11);
         g.drawImage(pointsImage, popupX - frameX, popupY, Graphics.LEFT | Graphics.TOP);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         if(popupTimer == 0) {
            popupValue = 0;
         }
      }

   }

   public final void run() {
      Graphics g = screenBuffer.getGraphics();
      Thread thisThread = Thread.currentThread();

      try {
         // Ends when gameThread no longer refers to this thread, after stopThread or a new
         // startThread.
         while(thisThread == gameThread) {
            long startTime = System.currentTimeMillis();
            if(GAME_STATE == 0) {
               this.updateFrame();
               this.drawHud(g);
            } else {
               this.paintScreen(g);
            }

            this.flushFrame();
            long elapsed;
            // about 20 frames per second
            if((elapsed = System.currentTimeMillis() - startTime) < 50L) {
               // Waiting on this object's monitor with the remaining time caps the loop at one
               // frame per 50 ms; a slow frame only yields before the next one.
               synchronized(this) {
                  this.wait(50L - elapsed);
               }
            } else {
               Thread.yield();
            }
         }
      } catch (Exception e) {
         // Any exception ends the loop, and the game stops updating.
         e.printStackTrace();
      }

   }

   // score modulo 1000
   private int scoreModThousand() {
      int remainder;
      // Repeated subtraction: 2345 becomes 1345, then 345. A score below 1000 is returned as it
      // is.
      for(remainder = score; remainder >= 1000; remainder -= 1000) {
      }

      return remainder;
   }

   /**
    * The left soft key toggles between play and pause. The right one pauses from play and, from
    * pause, frees the level and returns to the main menu with the cursor on the first entry.
    */
   private void onSoftKey(boolean left, boolean right) {
      if(left || right) {
         // Clearing keyFire stops a fire key still flagged as held from acting in the new state.
         keyFire = false;
         if(left) {
            if(GAME_STATE == 7) {
               GAME_STATE = 0;
            } else if(GAME_STATE == 0) {
               GAME_STATE = 7;
            }
         } else if(right) {
            if(GAME_STATE == 7) {
               // Freeing the level and running a collection first gives the menu screens memory
               // back before they are drawn.
               this.releaseResources();

               try {
                  System.gc();
                  Thread.sleep(500L);
                  GAME_STATE = 2;
               } catch (Exception e) {
               }

               cursor.setVisible(true);
               cursor.setPosition(30, 38 + (screenOffset >> 1));
            } else if(GAME_STATE == 0) {
               GAME_STATE = 7;
            }
         }

      }
   }

   /**
    * A new thread replaces the field, so a loop that was already running sees a different thread
    * and ends.
    */
   public final void startThread() {
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * The loop exits at its next check; the thread is not interrupted or joined.
    */
   public final void stopThread() {
      gameThread = null;
   }

   /**
    * One play frame, in order: ground test and gravity, ceiling check, input, vertical move,
    * horizontal move with tile checks, the thrown item, then map scroll, platforms and actors.
    * Everything later reads the mapPosX and mapPosY this frame produces.
    */
   private void updateFrame() {
      playerInstance.onGround = this.isOnGround(playerInstance.getY() + velY);
      hitEffect.setVisible(false);
      if(playerInstance.onGround) {
         // On the ground, velY is reduced by how far the predicted feet sink into their tile row,
         // putting the feet on the tile's top. Example: top 100, velY 4 and mapPosY 0 give 136 &
         // 31 = 8, so velY becomes -4 and the top lands at 96.
         velY += -this.getYOffset(playerInstance.getY() + velY + 32);
      } else {
         // In the air, gravity adds 1 per frame with a fall speed limit of 4 pixels per frame.
         ++velY;
         if(velY > 4) {
            velY = 4;
         }
      }

      // When rising into a solid tile, velY becomes minus the head's offset in its row, so the
      // head stops at the top edge of the row it is in. Example: offset 6 gives velY -6.
      if(velY < 0 && this.hitsCeiling(playerInstance.getY() + velY)) {
         velY = -this.getYOffset(playerInstance.getY());
      }

      // While the player cannot move, input is ignored and velX decays by 1 per frame toward 0.
      if(playerInstance.canMove) {
         this.updateKeyLatch();
         // A new fire press starts an attack only when canAttack allows; holding fire does not
         // repeat it.
         if(!fireLatched && keyFire) {
            fireLatched = true;
            playerInstance.attacking = playerInstance.canAttack();
         } else {
            playerInstance.attacking = false;
            // A fire press uses the whole frame, so velX does not change on that frame. Otherwise
            // it rises or falls by 1 toward the held direction's limit and decays when none is
            // held.
            if(!keyUpLeft && !keyLeft) {
               if(!keyUpRight && !keyRight) {
                  if(velX > 0) {
                     --velX;
                  } else if(velX < 0) {
                     ++velX;
                  }
               } else if(velX < playerInstance.speed) {
                  ++velX;
               }
            } else if(velX > -playerInstance.speed) {
               --velX;
            }
         }

         // Boost lasts only until the player leaves the ground; clearing keyBoost also sets the
         // health bar back to red on the next redraw.
         if(keyBoost && !playerInstance.onGround) {
            playerInstance.speed = 4;
            keyBoost = false;
            redrawSpriteLifesAndWeaponCounters = true;
         }

         // Down ducks. Any up key jumps. With neither, the throw key throws when standing, the
         // thrown item is not out and shots remain, or attacks when in the air; with no key held,
         // the throw, duck and jump flags are cleared.
         if(keyDown) {
            playerInstance.ducking = true;
         } else if(!keyUpLeft && !keyUpRight && !keyUp) {
            if(keyAction) {
               if(!cursor.isVisible() && playerInstance.shots != 0) {
                  if(playerInstance.onGround) {
                     playerInstance.throwing = true;
                     cursor.spawn(playerInstance.facingRight, playerInstance.getX(), playerInstance.getY() + 7, mapPosX, mapPosY);
                  } else {
                     playerInstance.attacking = true;
                  }
               }
            } else {
               playerInstance.throwing = false;
               playerInstance.ducking = false;
               playerInstance.jumping = false;
            }
         } else {
            playerInstance.jumping = true;
         }
      } else if(velX > 0) {
         --velX;
      } else if(velX < 0) {
         ++velX;
      }

      // Vertical motion scrolls the map when scrollsVertically allows it and moves the sprite
      // otherwise, never both.
      if(velY != 0) {
         if(this.scrollsVertically()) {
            mapPosY += velY;
         } else {
            playerInstance.move(0, velY);
         }
      }

      // On the ground, movement goes through moveOnGround and touchTile. A blocking tile, such as
      // a locked door or a wall, stops the step and sets velX to 0.
      if(playerInstance.onGround) {
         velX = playerInstance.moveOnGround(velX, velY);
         scrollDeltaX = velX + playerInstance.platformSpeed;
         // The probe is at head height on the leading edge: 28 pixels in when moving right and 4
         // when moving left, the same insets as the floor and ceiling checks.
         int edgeX = playerInstance.getX() + scrollDeltaX + mapPosX;
         int edgeY = playerInstance.getY() + velY + mapPosY;
         if(scrollDeltaX > 0) {
            edgeX += 28;
         } else if(scrollDeltaX < 0) {
            edgeX += 4;
         }

         if(!this.touchTile(edgeX, edgeY)) {
            if(this.scrollsHorizontally()) {
               mapPosX += scrollDeltaX;
            } else {
               playerInstance.move(scrollDeltaX, 0);
            }
         } else {
            velX = 0;
         }

         // The jump speed is set after the horizontal step and takes effect in the next frame's
         // vertical move.
         if(playerInstance.jumping) {
            velY = -12;
         }
      } else {
         // In the air the player's centre point collects pickups and triggers hazards; touchTile's
         // blocking result is ignored there, and walls are checked with isSolid below.
         this.touchTile(playerInstance.getX() + velX + 16 + mapPosX, playerInstance.getY() + velY + 16 + mapPosY);
         velX = playerInstance.moveInAir(velX, velY);
         scrollDeltaX = velX + playerInstance.platformSpeed;
         int edgeX = playerInstance.getX() + scrollDeltaX + mapPosX;
         int edgeY = playerInstance.getY() + velY + mapPosY;
         if(scrollDeltaX > 0) {
            edgeX += 28;
         } else if(scrollDeltaX < 0) {
            edgeX += 4;
         }

         // Both the head row and the row 32 pixels lower must be free, so the whole body height
         // clears the wall.
         if(!this.isSolid(edgeX, edgeY) && !this.isSolid(edgeX, edgeY + 32)) {
            if(this.scrollsHorizontally()) {
               mapPosX += scrollDeltaX;
            } else {
               playerInstance.move(scrollDeltaX, 0);
            }
         } else {
            velX = 0;
         }
      }

      // A visible thrown item travels and reacts to walls. The else branch spends one shot when
      // cursor.active is set and showOnFrame accepts the player's current animation frame.
      if(cursor.isVisible()) {
         cursor.moveTo(mapPosX, mapPosY);
         cursor.advance(this.isSolid(cursor.worldX, cursor.worldY));
      } else if(cursor.active && cursor.showOnFrame(playerInstance.getFrame())) {
         --playerInstance.shots;
         redrawSpriteLifesAndWeaponCounters = true;
      }

      // The tile layer is placed first because platforms and actors position themselves from the
      // same mapPosX and mapPosY.
      TileMap.scrollTo(mapPosX, mapPosY);
      this.updatePlatforms();
      this.updateActors();
   }

   // a left or right release shortly before holding up counts as a diagonal jump
   private void updateKeyLatch() {
      // Every call while a release flag is set counts one more frame, so the count measures time
      // since the release.
      if(rightReleased || leftReleased) {
         ++releaseFrames;
      }

      if(releaseFrames == 0) {
         return;
      }

      // While up is held, the diagonal is set during the first nine counted calls after a release,
      // right taking priority over left. It then stays set until up is let go.
      if(keyUp) {
         if(releaseFrames < 10) {
            if(rightReleased) {
               keyUpRight = true;
            } else if(leftReleased) {
               keyUpLeft = true;
            }
         }
         return;
      }

      // Any call that finds up not held forgets the release, so a release before up is pressed is
      // lost unless the up press arrives first.
      keyUpRight = false;
      keyUpLeft = false;
      leftReleased = false;
      rightReleased = false;
      releaseFrames = 0;
   }

   /**
    * Points are kept out of score until the tally or game over; pickups and kills are counted
    * apart so the tally screen can show both totals, and each call restarts the popup.
    */
   private void addBonus(int points, boolean collected, int x, int y) {
      popupValue = points;
      popupX = x;
      popupY = y;
      popupTimer = 12;
      if(collected) {
         collectedBonus += points;
         return;
      }

      killBonus += points;
   }
}
