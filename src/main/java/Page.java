/*
 * Keeps every level object (a "page") both as an instance and through static tables that all pages
 * share. loadTables and loadPages read the level stream, and refreshPages rebuilds each page from
 * its stored start values. Each frame, collectVisible picks and sorts the pages near the camera,
 * updateAll runs each page's per-type tick through dispatchTick, lateUpdate moves it, and
 * renderAll draws the sorted list. Positions are pixels mirrored by 8.8 fixed-point sub-values
 * (subX = posX << 8), and velocities and accelerations use the same 256-per-pixel units. setGrid
 * must run before loadPageState, because depth and row are derived from topY and rowStride.
 */
import javax.microedition.lcdui.Graphics;

public class Page {

   public static int pageCount;
   /**
    * Pages in stream order; page.index is the position here, and pageData and the active window
    * use the same indexing.
    */
   public static Page[] pages;
   /**
    * Sized at 50 slots by loadPages. collectVisible rebuilds it every frame, and updateSequence
    * can append a projectile directly through visibleCount.
    */
   public static Page[] visible;
   public static int visibleCount;
   /**
    * Ten shorts per page starting at index * 10: flags, sprite, animId, row, posX, posY, then the
    * four boxOffset values. readPageData writes them once and loadPageState reads them on every
    * restore, so a reset always returns a page to its loaded values.
    */
   public static short[] pageData;
   public static short[] tileChanges = new short[200];
   /**
    * Copied from changeCount whenever a checkpoint is saved.
    */
   public static byte checkpointChanges;
   public static byte changeCount;
   public static byte[] tableB;
   public static byte[] tableA;
   public static byte[] drawOrder;
   public static int tableLength;
   public static boolean looping;
   public static int loopCount;
   public static int loopStartX;
   public static int loopEndX;
   public static int loopStartTile;
   public static int loopEndTile;
   public static int loopTiles;
   public static int loopWidth;
   static PlayerCharacter player;
   static Page heldPage;
   static Page leadPage;
   static final Page partnerPage = null;
   /**
    * Set to a type 20 page when it becomes visible; in scrolling levels renderAll draws it before
    * every other page.
    */
   static Page focusPage;
   static GameCanvas canvas;
   /**
    * Decremented once per renderAll. The overlay frame is drawn only while it is 0 or more and
    * flashTimer % 3 is 0 or 1, so it shows on two of every three frames: 4 and 3 draw, 2 skips.
    */
   static int flashTimer;
   public static int colCount;
   public static int rowStride;
   public static int topY;
   public static int bottomY;
   public static int topPos;
   public static int bottomPos;
   /**
    * World-space boxes laid out as [left, top, right, bottom]. updateHitBox rebuilds hitBox from
    * the current animation frame; attackBox comes from updateAttackBox or is written directly by
    * setupRest.
    */
   public int[] hitBox = new int[4];
   public int[] attackBox = new int[4];
   /**
    * Shared by all pages. updateEdges writes slots 1 and 2 and checkGround reads them, so they
    * hold only the values for the page most recently passed through updateEdges.
    */
   public static byte[] edgeFlags = new byte[3];
   int linkIndex = -1;
   int index;
   int type;
   int flags;
   int sprite;
   int queuedAnim;
   /**
    * posX and posY are whole pixels; subX and subY hold the same position times 256 plus a
    * fraction, and setPos and setPosSub keep the two in step.
    */
   int posX;
   int subX;
   int posY;
   int subY;
   /**
    * In this class, 1 and 3 mean waiting off view, 2 means visible and ticking, 4 means hidden for
    * good until a reset, 5 is visible but skipped by dispatchTick, and 7 plays out an animation
    * before becoming 4.
    */
   int state;
   /**
    * Offsets from posX and from posY + depth giving the box that isOnScreen tests against the
    * camera; loaded from pageData.
    */
   int[] boxOffset = new int[4];
   short[] params;
   int countdown;
   int depthUnused;
   boolean facingLeft;
   /**
    * Ground-line offset of the page in scrolling levels. It is always added to posY for drawing
    * and camera tests, so posY is height relative to this line.
    */
   int depth;
   int subZ;
   int row;
   int prevRow;
   /**
    * Per-type scratch values, zeroed by refreshPages for every page it restores.
    */
   int[] data = new int[9];
   int bounces;
   int bounceVel;
   int savedAnim;
   int[] clipBox;
   int velX;
   int velY;
   int velZ;
   int accX;
   int accY;
   int sideTimer;
   /**
    * Camera scrollX seen by the previous collectVisible. refreshPages sets it to -10000, so the
    * first scan after a refresh takes the scrolling-right branch.
    */
   public static int lastCamX;
   /**
    * Pages below activeLimit are tested every frame. The window from activeFirst to activeLast
    * slides with the camera and never drops below activeLimit, so the two scans in collectVisible
    * never visit the same page.
    */
   public static int activeLimit;
   public static int activeFirst = 0;
   public static int activeLast = 0;
   Font anim;
   int animId;
   int frame;
   int frameTick;
   int facing;
   /**
    * One-shot requests read by updateCamera: the next follow call aims straight at the page on
    * that axis and then clears the flag.
    */
   public static boolean snapX;
   public static boolean snapY;
   public static int bonusTimer = 0;
   /**
    * Restore group. A partial refreshPages restores only pages in group 0 or in
    * GameCanvas.currentGroup, plus the player.
    */
   byte group;
   static final Cutscene cutscene = new Cutscene();

   /**
    * A scripted camera sequence. Nothing starts one, so it stays inactive.
    */
   static final class Cutscene {
      boolean active;
      int x;
      int y;

      void step() {
         // step only clears active, so a cutscene ends on its first step.
         this.active = false;
      }
   }

   static void register(PlayerCharacter page) {
      player = page;
   }

   /**
    * Type 46 pages celebrate the level's end: each appears (order + 1) · 8 frames in and rises.
    */
   final void startCelebration(int order) {
      this.countdown = (order + 1) * 8;
      // render draws only pages with flag 8 set, so clearing it keeps the page hidden while the
      // countdown runs.
      this.setFlag(8, false);
   }

   final void celebrate() {
      // Example with order 0: countdown starts at 8, the 8th call shows the page and starts anim
      // 0, and every call after that moves it 2 pixels up.
      if(--this.countdown == 0) {
         this.setFlag(8, true);
         this.setAction(0, 0, true);
      } else if(this.countdown < 0) {
         this.setPos(this.posX, this.posY - 2);
      }
   }

   final void finishCelebration() {
      this.setFlag(8, false);
   }

   /**
    * Drops the page's arrays and animation sheet so they can be collected. A null page is ignored.
    */
   static void clearPage(Page page) {
      if(page == null) {
         return;
      } else {
         page.anim = null;
         page.params = null;
         page.clipBox = null;
         page.hitBox = null;
         page.attackBox = null;
         page.data = null;
         return;
      }
   }

   static void releaseAll() {
      clearPage(heldPage);
      heldPage = null;
      clearPage(focusPage);
      focusPage = null;
      clearPage(leadPage);
      leadPage = null;
      pageData = null;
      if(player != null) {
         // The player is released before the reference is dropped; afterwards every static list is
         // emptied and set to null.
         player.release();
      }

      player = null;
      int i;
      if(pages != null) {
         for(i = 0; i < pageCount; ++i) {
            clearPage(pages[i]);
         }
      }

      pages = null;
      if(visible != null) {
         for(i = 0; i < visibleCount; ++i) {
            clearPage(visible[i]);
         }
      }

      visible = null;
      if(GameCanvas.sprites != null) {
         // The loop runs once and clears only sprite slot 0.
         for(i = 0; i < 1; ++i) {
            clearPage(GameCanvas.sprites[0]);
         }
      }

      GameCanvas.sprites = null;
   }

   static void loadPages() throws Exception {
      // Stream layout: a page count, one short that is read and skipped, then for each page a type
      // short followed by its readPageData record.
      GameCanvas.ensureRails();
      pageCount = GameCanvas.readShort();
      GameCanvas.readShort();
      pages = new Page[pageCount];
      pageData = new short[pageCount * 10];
      visible = new Page[50];

      for(int i = 0; i < pageCount; ++i) {
         short pageType;
         Page page;
         switch(pageType = GameCanvas.readShort()) {
         case 0:
            // Type 0 builds a PlayerCharacter and stores it in player; if several pages have type
            // 0, the last one read is kept. A type 5 page is also remembered as leadPage.
            player = new PlayerCharacter();
            page = player;
            break;
         case 5:
            leadPage = page = new Page();
            break;
         default:
            page = new Page();
         }

         pages[i] = page;
         page.index = i;
         page.type = pageType;
         page.readPageData();
      }

   }

   public static void setGrid(int top, int count, int stride) {
      // Example: top 100, count 3, stride 10 gives bottomY 120, topPos 25600 and bottomPos 30720,
      // the 8.8 limits used by setPosSubZ.
      colCount = count;
      rowStride = stride;
      topY = top;
      bottomY = top + (colCount - 1) * rowStride;
      topPos = topY << 8;
      bottomPos = bottomY << 8;
   }

   void setAction(int anim, int next, boolean loop) {
      // A negative anim leaves everything unchanged. The loop argument sets flag 16384, which
      // advanceAnim reads to decide whether the animation wraps. next is kept in queuedAnim and
      // starts when this animation ends.
      if(anim >= 0) {
         this.queuedAnim = next;
         this.setFlag(16384, loop);
         this.setAnimFrame(anim);
      }
   }

   final void startAnimForce(int anim, boolean once) {
      // Flag 262144 makes advanceAnim move the page to state 4 when the last frame ends, so a
      // forced animation plays once and the page then disappears.
      if(anim >= 0) {
         this.queuedAnim = anim;
         this.setState(7);
         this.setFlag(262144, once);
         this.setAnimFrame(anim);
      }
   }

   final boolean hasFlags(int mask) {
      return (this.flags & mask) != 0;
   }

   final boolean hasFlag(int mask) {
      return (this.flags & mask) != 0;
   }

   final void setFlag(int mask, boolean on) {
      if(on) {
         this.flags |= mask;
      } else {
         this.flags &= ~mask;
      }

   }

   final void updateEdges() {
      // Reads the collision one pixel below the hitbox, 5 pixels in from each side. checkGround
      // uses these two samples, so this must run first on the same page.
      int left = this.hitBox[0];
      int right = this.hitBox[2];
      int bottom = this.hitBox[3];
      edgeFlags[1] = canvas.getCollisionAt(left + 5, bottom + 1);
      edgeFlags[2] = canvas.getCollisionAt(right - 5, bottom + 1);
   }

   final boolean checkGround() {
      // In scrolling levels the ground is y = 0: a page is grounded when posY is 0 or more, or,
      // while on a rail, only when flag 32768 says it stands on it.
      if(GameCanvas.isScrollingLevel()) {
         return this.hasFlag(4194304)?this.hasFlag(32768):this.posY >= 0;
      } else if(this.velY < 0) {
         return false;
      } else {
         return GameCanvas.isSolid(edgeFlags[1]) || GameCanvas.isSolid(edgeFlags[2]) || this.hasFlag(4194304) && this.hasFlag(32768);
      }
   }

   final void updateAttached() {
      // Flag 4194304 records whether attachRail accepted the page, and flag 32768 whether it is
      // standing on that rail; standing also sets the ground flag 2048.
      this.setFlag(4194304, canvas.attachRail(this));
      if(this.hasFlag(4194304)) {
         this.setFlag(512, true);
         this.setFlag(32768, canvas.isOnRail(this.posX, this.posY, this));
         if(this.hasFlag(32768)) {
            this.setFlag(2048, true);
         }
      } else {
         this.setFlag(32768, false);
      }

   }

   void updateCollision() {
      if(!GameCanvas.isScrollingLevel()) {
         this.updateEdges();
      }

      // A page that changed row since its last lateUpdate drops off any rail for this tick instead
      // of re-attaching. The ground flag is then recomputed from scratch by checkGround.
      if(this.prevRow == this.row) {
         this.setFlag(4194304, canvas.attachRail(this));
      } else {
         this.setFlag(4194304, false);
      }

      if(this.hasFlag(4194304)) {
         this.setFlag(512, true);
         this.setFlag(32768, canvas.isOnRail(this.posX, this.posY, this));
      } else {
         this.setFlag(32768, false);
      }

      this.setFlag(2048, this.checkGround());
   }

   final void updateHitBox() {
      if(this.anim != null) {
         // facing is synced from facingLeft before the frame box is read, because frameBox returns
         // a box relative to the origin that depends on the flip.
         this.facing = this.facingLeft?1:0;
         this.anim.frameBox(this.hitBox, this.animId, this.frame, this.facing);
         this.hitBox[0] += this.posX;
         this.hitBox[2] += this.posX;
         this.hitBox[3] += this.posY;
         this.hitBox[1] += this.posY;
      }
   }

   final void updateAttackBox() {
      if(this.anim != null) {
         this.anim.frameBox(this.attackBox, this.animId, this.frame, this.facing);
         this.attackBox[0] += this.posX;
         this.attackBox[2] += this.posX;
         this.attackBox[3] += this.posY;
         this.attackBox[1] += this.posY;
      }
   }

   /**
    * The y values include depth, so the box is in the same space as GameCanvas.cameraRect.
    */
   final void computeBox(int[] box) {
      // Example: posY -10, depth 120 and boxOffset[1] -16 give a top of 94.
      box[1] = this.posY + this.depth + this.boxOffset[1];
      box[3] = this.posY + this.depth + this.boxOffset[3];
      box[0] = this.posX + this.boxOffset[0];
      box[2] = this.posX + this.boxOffset[2];
   }

   static final boolean boxesOverlap(int[] first, int[] second) {
      // Both boxes must be non-empty (left < right and top < bottom). Edges that touch count as
      // overlap: [0,0,10,10] and [10,5,20,15] overlap.
      return first[0] < first[2] && first[1] < first[3] && second[0] < second[2] && second[1] < second[3]?(first[2] < second[0]?false:(first[0] > second[2]?false:(first[3] < second[1]?false:first[1] <= second[3]))):false;
   }

   static final boolean boxContains(int[] box, int x, int y) {
      // All four edges are inclusive, and unlike boxesOverlap there is no check that the box is
      // non-empty.
      return x > box[2]?false:(x < box[0]?false:(y > box[3]?false:y >= box[1]));
   }

   public static void updateAll() {
      // Order matters: the player's own update runs first, then every other page except type 27,
      // then the player's dispatchTick, and type 27 pages last, so they see the player's state
      // after its tick.
      player.update();

      int i;
      Page page;
      for(i = 0; i < visibleCount; ++i) {
         if((page = visible[i]).type != 0 && page.type != 27) {
            page.dispatchTick();
         }
      }

      player.dispatchTick();

      for(i = 0; i < visibleCount; ++i) {
         if((page = visible[i]).type == 27) {
            page.dispatchTick();
         }
      }

   }

   /**
    * With partial true, only the player and pages whose group is 0 or equals
    * GameCanvas.currentGroup are restored; the rest keep their state. A full reset also recounts
    * GameCanvas.scoreMax and restarts currentGroup at 1.
    */
   public static void refreshPages(boolean partial) {
      // Zeroing data before loadPageState means every per-type routine starts from zero in its
      // scratch slots.
      int[] blank = new int[9];
      looping = false;
      if(!partial) {
         GameCanvas.scoreMax = 0;
      }

      int i;
      Page page;
      for(i = 0; i < pageCount; ++i) {
         page = pages[i];
         if(!partial || page.group == 0 || page.group == GameCanvas.currentGroup || i == player.index) {
            System.arraycopy(blank, 0, page.data, 0, 9);
            page.loadPageState();
         }
      }

      lastCamX = -10000;
      // If no type 1 page with animId below 3 exists, activeLimit stays pageCount, every page is
      // tested in the first scan of collectVisible, and the window stays empty.
      activeFirst = activeLimit = pageCount;
      activeLast = activeFirst;

      for(i = 0; i < pageCount; ++i) {
         page = pages[i];
         // scoreMax counts only type 1 pages enabled for the current difficulty bit in params[2]:
         // animId 0 adds 1 and animId 2 adds 5, the same amounts updateShoot awards.
         if(!partial && page.type == 1 && (page.params[2] & 1 << GameCanvas.difficulty) != 0) {
            if(page.animId == 0) {
               ++GameCanvas.scoreMax;
            } else if(page.animId == 2) {
               GameCanvas.scoreMax += 5;
            }
         }

         if(!partial || page.group == 0 || page.group == GameCanvas.currentGroup || i == player.index) {
            page.resetPage();
         }

         // The first type 1 page with animId below 3 becomes the start of the sliding window;
         // pages before it are tested every frame.
         if(activeLimit == pageCount && page.type == 1 && page.animId < 3) {
            activeFirst = activeLast = activeLimit = i;
         }
      }

      if(!partial) {
         GameCanvas.currentGroup = 1;
      }

   }

   public final boolean isOnScreen() {
      // Flag 4 forces the page on screen and flag 2 forces it off; only when neither is set is the
      // box compared with GameCanvas.cameraRect.
      if(this.hasFlags(4)) {
         return true;
      } else if(this.hasFlags(2)) {
         return false;
      } else {
         int[] box = new int[4];
         this.computeBox(box);
         return boxesOverlap(GameCanvas.cameraRect, box);
      }
   }

   final void onAnimEnd(boolean skip) {
      if(!skip) {
         // Only visible pages (state 2) react. The page's type chooses the dirty bit, the page is
         // drawn straight to the screen, and a finished page with flag 4 goes back to waiting.
         if(this.state == 2) {
            switch(this.type) {
            case 0:
               GameCanvas.setDirty(16);
               break;
            case 1:
               GameCanvas.setDirty(2);
               break;
            case 2:
               GameCanvas.setDirty(8);
            }

            this.drawOverlay();
            if(this.isAnimDone() && (this.flags & 4) != 0) {
               this.setState(1);
            }

         }
      }
   }

   void dispatchTick() {
      // States 4 and 5 do nothing here. Flag 4096 is cleared every tick; a type's update sets it
      // again when lateUpdate should move the page with collision.
      if(this.state != 4) {
         if(this.state != 5) {
            this.setFlag(4096, false);
            switch(this.type) {
            case 1:
               this.updateShoot();
               return;
            case 2:
               return;
            case 3:
               this.updateInteract();
               return;
            case 6:
               this.updateCarry();
               return;
            case 7:
               this.updateGuard();
               return;
            case 10:
               this.updateLaunch();
               return;
            case 13:
               this.updateTrigger();
               return;
            case 14:
               // Type 14 pages share one type: params[0] 0 or 1 selects the enemy logic and 2 the
               // ridable logic; any other value does nothing.
               if(this.params[0] != 0 && this.params[0] != 1) {
                  if(this.params[0] == 2) {
                     this.updateRide();
                  }
               } else {
                  this.updateEnemy();
               }

               return;
            case 15:
               this.updateExit();
               return;
            case 16:
               this.updateHitCheck();
               return;
            case 17:
               this.updateChase();
               return;
            case 18:
               this.updateDoor();
               return;
            case 20:
               this.saveCheckpoint();
               return;
            case 21:
               this.updateSequence();
               return;
            case 22:
               this.updateFollow();
               return;
            case 25:
               this.updateSwap();
               return;
            case 27:
               this.updateBridge();
               return;
            default:
               return;
            }
         }
      }

   }

   final boolean updateBounce(int min, int max, int pauseTicks, int bounceAnim, boolean horizontal) {
      // Returns true while the bounce is being handled. Example, horizontal with min 100, max 200,
      // posX 205, velX 512 and pauseTicks 3: the page is put at 200, bounceVel becomes -512 and
      // velX 0. The next three calls count bounces 3→2→1→0, and the last one restores velX -512
      // and flips facing.
      boolean active = false;
      boolean outside;
      int edge;
      if(horizontal) {
         outside = this.posX < min || this.posX > max;
         edge = this.posX < min?min:max;
      } else {
         outside = this.posY < min || this.posY > max;
         edge = this.posY < min?min:max;
      }

      if(outside) {
         active = true;
         if(horizontal) {
            this.setPos(edge, this.posY);
            this.velX *= -1;
         } else {
            this.setPos(this.posX, edge);
            this.velY *= -1;
         }

         // With no pause, facing flips at once on a horizontal bounce. With a pause, the flip
         // waits until the pause ends.
         if(pauseTicks > 0) {
            this.bounces = pauseTicks;
            this.bounceVel = horizontal?this.velX:this.velY;
            if(horizontal) {
               this.velX = 0;
            } else {
               this.velY = 0;
            }
         } else if(horizontal) {
            this.facingLeft = !this.facingLeft;
         }

         // The current anim is saved so that the bounce animation's end, detected in the third
         // branch, can restore it as a looping animation.
         if(bounceAnim != -1) {
            this.savedAnim = this.animId;
            this.setAction(bounceAnim, bounceAnim, false);
         }
      } else if(pauseTicks > 0 && this.bounces != 0) {
         active = true;
         if(--this.bounces == 0) {
            if(horizontal) {
               this.velX = this.bounceVel;
               this.facingLeft = !this.facingLeft;
            } else {
               this.velY = this.bounceVel;
            }
         }
      } else if(bounceAnim != -1 && this.animId == bounceAnim) {
         active = true;
         if(this.isAnimDone()) {
            active = false;
            this.setAction(this.savedAnim, this.savedAnim, true);
         }
      }

      return active;
   }

   final void checkPlatform() {
      // Flag 1048576 stays set while the player's special attack box overlaps this page. Flag
      // 2097152 is set only on the first tick of such contact, because it is computed before
      // 1048576 is raised.
      this.setFlag(2097152, false);
      if(player.checkSpecial() && boxesOverlap(player.attackBox, this.hitBox)) {
         this.setFlag(2097152, !this.hasFlag(1048576));
         this.setFlag(1048576, true);
      } else {
         this.setFlag(1048576, false);
      }

   }

   final void readPageData() throws Exception {
      // Record layout: a byte parameter count, ten shorts for pageData, then that many shorts of
      // params.
      byte paramCount = GameCanvas.readByte();

      for(int i = 0; i < 10; ++i) {
         pageData[this.index * 10 + i] = GameCanvas.readShort();
      }

      this.params = new short[paramCount];

      for(int i = 0; i < paramCount; ++i) {
         this.params[i] = GameCanvas.readShort();
      }

   }

   final void loadPageState() {
      this.flags = pageData[this.index * 10 + 0];
      this.sprite = pageData[this.index * 10 + 1];
      this.animId = pageData[this.index * 10 + 2];
      this.frame = 0;
      this.facing = 0;
      this.queuedAnim = this.animId;
      this.row = pageData[this.index * 10 + 3];
      // Example: topY 100, rowStride 10 and row 2 give depth 120.
      this.depth = topY + this.row * rowStride;
      this.posX = pageData[this.index * 10 + 4];
      this.posY = pageData[this.index * 10 + 5];
      // In scrolling levels the stored y includes depth, so subtracting it turns posY into height
      // above the lane: stored 110 at depth 120 becomes -10. The player always starts on the
      // ground at 0.
      if(GameCanvas.isScrollingLevel()) {
         if(this.type == 0) {
            this.posY = 0;
         } else {
            this.posY -= this.depth;
         }
      }

      // setPosZ clamps depth to the grid and recomputes row, so a stored row outside the grid is
      // pulled onto it.
      this.setPosZ(this.posX, this.posY, this.depth);
      this.boxOffset[0] = pageData[this.index * 10 + 6];
      this.boxOffset[1] = pageData[this.index * 10 + 7];
      this.boxOffset[2] = pageData[this.index * 10 + 8];
      this.boxOffset[3] = pageData[this.index * 10 + 9];
   }

   final void setup(int spriteId, int animId, int pageType, int x, int y) {
      this.animId = animId;
      this.sprite = spriteId;
      // -1 means no queued animation, so advanceAnim holds or loops the current one instead of
      // switching.
      this.queuedAnim = -1;
      this.type = pageType;
      if(this.sprite != -1) {
         this.anim = GameCanvas.views[this.sprite];
         this.setAnimFrame(this.animId);
      }

      this.setState(1);
      this.posX = x;
      this.posY = y;
      // flags are cleared after setAnimFrame, so the page starts without loop, visibility or any
      // other flag bits.
      this.flags = 0;
   }

   void resetPage() {
      if(this.sprite != -1) {
         this.anim = GameCanvas.views[this.sprite];
         this.setAnimFrame(this.animId);
      }

      this.setState(1);
      this.setFlag(16384, true);
      this.setFlag(262144, false);
      // Bit 1 of the loaded flags gives the starting direction.
      this.facingLeft = this.hasFlags(1);
      this.setFlag(4096, false);
      this.setFlag(512, true);
      this.setFlag(1024, true);
      this.updateHitBox();
      this.velY = this.velX = this.accY = this.accX = 0;
      this.group = 0;
      switch(this.type) {
      case 0:
         player.frozen = false;
         player.freezeTicks = 0;
         return;
      case 1:
         // checkEntry moves a page not enabled for the current difficulty to state 4, so it never
         // appears.
         if(this.checkEntry(this.params[2])) {
            this.updateProbe();
            return;
         }
         break;
      case 2:
         this.snapFloor();
         return;
      case 3:
         this.setupRest();
         return;
      case 6:
         return;
      case 7:
         this.initGuard();
         return;
      case 10:
         this.data[0] = 0;
         return;
      case 13:
         this.updateSpawn();
         return;
      case 14:
         // Patrol bounds for type 14: with posX 400, params[1] 5 and params[2] 3, data[1] is 360
         // and data[2] 424. updateEnemy turns around before a hop would cross them.
         if(this.checkEntry(this.params[9])) {
            this.countdown = this.params[4];
            this.data[0] = 0;
            this.data[1] = this.posX - this.params[1] * 8;
            this.data[2] = this.posX + this.params[2] * 8;
            return;
         }
         break;
      case 15:
      case 16:
         // Type 16 pages, and type 15 pages with params[0] not 0, clear the collision under their
         // hitbox when reset.
         if(this.type == 15 && this.params[0] == 0) {
            return;
         }

         this.updateHitBox();
         GameCanvas.fillCollision(this.hitBox, 0, false);
         return;
      case 17:
         short linked;
         // A type 17 page linked to another type 17 page starts in data[0] state 1, the catching
         // state of updateChase; otherwise it starts in state 4, the receiving state.
         if((linked = this.params[3]) >= 0) {
            if(pages[linked].type == 17) {
               this.data[0] = 1;
               return;
            }

            this.data[0] = 4;
            return;
         }
         break;
      case 20:
         // A visible checkpoint already past anim 9 gets data[0] 2, which saveCheckpoint treats as
         // already used.
         if(this.hasFlag(8) && this.animId >= 9) {
            this.data[0] = 2;
            break;
         }

         this.data[0] = 0;
         return;
      case 21:
         if(this.checkEntry(this.params[7])) {
            this.startSequence(false);
            return;
         }
         break;
      case 22:
         this.startSlide();
         return;
      default:
         break;
      }

   }

   final boolean checkEntry(int mask) {
      // Each difficulty owns one bit. Example: difficulty 1 tests bit value 2, so mask 5 (bits 0
      // and 2) disables the page.
      if((mask & 1 << GameCanvas.difficulty) != 0) {
         return true;
      } else {
         this.setState(4);
         return false;
      }
   }

   void lateUpdate() {
      if(this.type != 0) {
         this.applyAccel();
      }

      // Flag 4096 chooses collision movement. In scrolling levels that means landing at y = 0: a
      // falling page that reaches or passes 0 is set to 0 and marked grounded.
      if(this.hasFlag(4096)) {
         if(GameCanvas.isScrollingLevel()) {
            this.setPosSubZ(this.subX + this.velX, this.subY + this.velY, this.subZ + this.velZ);
            if(this.velY >= 0 && this.posY >= 0) {
               this.setFlag(2048, true);
               this.velY = 0;
               this.posY = 0;
            } else {
               this.setFlag(2048, false);
            }
         } else {
            this.moveWithCollision();
         }
      } else {
         this.setPosSubZ(this.subX + this.velX, this.subY + this.velY, this.subZ + this.velZ);
      }

      this.updateAttached();
      // A page on a rail has its y replaced by the rail height at its x after movement, overriding
      // the vertical result above.
      if(this.hasFlag(4194304)) {
         this.posY = canvas.getRailY(this.posX, this.posY, this);
         this.setPos(this.posX, this.posY);
      }

      // Saving the row here lets updateCollision tell whether the page changed row since this
      // move.
      this.prevRow = this.row;
   }

   final void moveWithCollision() {
      // Tiles are 8 pixels. The old edges are saved in tile units before moving, so the scans
      // below cover exactly the tiles crossed this tick.
      int oldLeft = this.hitBox[0] / 8;
      int oldRight = this.hitBox[2] / 8;
      int oldBottom = this.hitBox[3] / 8;
      if(this.velY > 0) {
         // When falling, the old bottom row is moved up by one so that the row the feet started in
         // is also checked. Example: bottom going from 79 to 90 scans rows 10, 9 and 8.
         --oldBottom;
      }

      this.setPosSubZ(this.subX + this.velX, this.subY + this.velY, this.subZ + this.velZ);
      int left = this.hitBox[0] / 8;
      int right = this.hitBox[2] / 8;
      int bottom = this.hitBox[3] / 8;
      int newX = this.posX;
      int newY = this.posY;
      int leftCol = left;
      int rightCol = right;
      int leftTile = canvas.getCollision(left, bottom);
      int rightTile = canvas.getCollision(right, bottom);
      boolean free = true;
      int col;
      // Collision value 4 blocks. If the destination column is not blocking, the crossed columns
      // are scanned back from the new edge, and the first blocking one sets the stop point.
      // Example: col 12 with a right offset of 6 gives newX 97 and a right edge of 103.
      if(this.velX > 0 && rightTile != 4 && !this.hasFlag(4194304)) {
         for(col = right - 1; col >= oldRight; --col) {
            if(canvas.getCollision(col, bottom) == 4) {
               rightCol = col;
               newX = (col + 1) * 8 - (this.hitBox[2] - this.posX) - 1;
               free = false;
               break;
            }
         }
      } else if(this.velX < 0 && leftTile != 4 && !this.hasFlag(4194304)) {
         for(col = left + 1; col <= oldLeft; ++col) {
            if(canvas.getCollision(col, bottom) == 4) {
               leftCol = col;
               newX = col * 8 + (this.posX - this.hitBox[0]);
               free = false;
               break;
            }
         }
      }

      int tileRow;
      if(this.velY < 0) {
         // Rising: if either bottom corner has a value below 3, crossed rows are scanned. The
         // first row where both corners are 4 puts the bottom one pixel below that row and stops
         // upward speed.
         if(canvas.getCollision(rightCol, bottom) < 3 || canvas.getCollision(leftCol, bottom) < 3) {
            for(tileRow = bottom + 1; tileRow <= oldBottom; ++tileRow) {
               if(canvas.getCollision(leftCol, tileRow) == 4 && canvas.getCollision(rightCol, tileRow) == 4) {
                  newY = (tileRow + 1) * 8 - (this.hitBox[3] - this.posY) + 1;
                  this.velY = 0;
                  break;
               }
            }
         }
      } else if(this.velY >= 0 && (canvas.getCollision(rightCol, bottom) < 3 || canvas.getCollision(leftCol, bottom) < 3)) {
         // Falling: the first crossed row blocked at both corners lands the page one pixel above
         // the next tile row. accY 0 then marks it grounded.
         for(tileRow = bottom - 1; tileRow >= oldBottom; --tileRow) {
            if(canvas.getCollision(leftCol, tileRow) == 4 && canvas.getCollision(rightCol, tileRow) == 4) {
               newY = (tileRow + 1) * 8 - (this.hitBox[3] - this.posY) - 1;
               this.accY = 0;
               break;
            }
         }

         // Only when no row stopped the fall are the crossed columns scanned diagonally for a
         // blocking tile, which stops the page both sideways and vertically.
         if(tileRow < oldBottom) {
            int scanRow;
            if(this.velX > 0) {
               for(col = right - 1; col >= oldRight; --col) {
                  scanRow = bottom - 1;
                  while(scanRow >= oldBottom) {
                     if(canvas.getCollision(col, scanRow) != 4) {
                        --scanRow;
                        continue;
                     }

                     newX = (col + 1) * 8 - (this.hitBox[2] - this.posX) - 1;
                     free = false;
                     newY = (scanRow + 1) * 8 - (this.hitBox[3] - this.posY) - 1;
                     this.accY = 0;
                     break;
                  }

                  if(scanRow >= oldBottom) {
                     break;
                  }
               }
            } else if(this.velX < 0) {
               for(col = left + 1; col <= oldLeft; ++col) {
                  scanRow = bottom - 1;
                  while(scanRow >= oldBottom) {
                     if(canvas.getCollision(col, scanRow) != 4) {
                        --scanRow;
                        continue;
                     }

                     newX = col * 8 + (this.posX - this.hitBox[0]);
                     free = false;
                     newY = (scanRow + 1) * 8 - (this.hitBox[3] - this.posY) - 1;
                     this.accY = 0;
                     break;
                  }

                  if(scanRow >= oldBottom) {
                     break;
                  }
               }
            }
         }
      }

      // The ground flag comes from accY being cleared by a landing, and flag 512 is cleared when a
      // wall stopped horizontal motion.
      this.setFlag(2048, this.accY == 0);
      this.setFlag(512, free);
      if(newX != this.posX || newY != this.posY) {
         this.setPos(newX, newY);
      }

   }

   final void setPos(int x, int y) {
      this.posX = x;
      this.posY = y;
      // The sub-position is reset only when the pixel changed, so the fraction survives. Example:
      // subX 0x1280 at posX 18 keeps its 0x80 under setPos(18, y), while setPos(19, y) gives
      // 0x1300.
      if(this.subX >> 8 != this.posX) {
         this.subX = this.posX << 8;
      }

      if(this.subY >> 8 != this.posY) {
         this.subY = this.posY << 8;
      }

      this.updateHitBox();
   }

   final void setPosZ(int x, int y, int z) {
      this.setPos(x, y);
      if(GameCanvas.isScrollingLevel()) {
         // Type 7 pages in anims 2 to 5 may take any depth and keep their row; all others are
         // clamped to the grid and get row = (depth - topY) / rowStride, rounded down.
         if(this.type == 7 && this.animId >= 2 && this.animId <= 5) {
            this.depth = z;
            if(this.subZ >> 8 != this.depth) {
               this.subZ = this.depth << 8;
            }
         } else {
            this.depth = GameCanvas.clamp(z, topY, bottomY);
            if(this.subZ >> 8 != this.depth) {
               this.subZ = this.depth << 8;
            }

            this.row = (this.depth - topY) / rowStride;
         }

      }
   }

   final void setPosSub(int x, int y) {
      this.subX = x;
      this.subY = y;
      // The pixel position is derived from the sub-position here, the reverse of setPos.
      this.posX = this.subX >> 8;
      this.posY = this.subY >> 8;
      this.updateHitBox();
   }

   final void setPosSubZ(int x, int y, int z) {
      this.setPosSub(x, y);
      if(GameCanvas.isScrollingLevel()) {
         this.subZ = GameCanvas.clamp(z, topPos, bottomPos);
         this.depth = this.subZ >> 8;
         // Here row is rounded to the nearest lane. With topY 100 and stride 10, depth 114 gives
         // row 1 and depth 116 gives row 2.
         this.row = (this.depth + (rowStride >> 1) - topY) / rowStride;
      }
   }

   final int distanceToEdge(int animIndex, int frameIndex, int flip, int edge, boolean fromRight) {
      // Returns the origin x that puts the frame's right edge (or its left edge) at edge, since
      // frame boxes are relative to the origin; -1 without a sheet.
      if(this.anim == null) {
         return -1;
      } else {
         int[] box = new int[4];
         this.anim.frameBox(box, animIndex, frameIndex, flip);
         int distance;
         if(fromRight) {
            distance = edge - box[2];
         } else {
            distance = edge - box[0];
         }

         return distance;
      }
   }

   final void setClipBounds() {
      // A side of -1 means the default screen limit (0, 24, 128 or 96); any other value is a world
      // coordinate moved to the screen by the scroll.
      int left = this.clipBox[0] == -1?0:this.clipBox[0] - GameCanvas.scrollX;
      int top = this.clipBox[1] == -1?24:this.clipBox[1] - GameCanvas.scrollY;
      int right = this.clipBox[2] == -1?128:this.clipBox[2] - GameCanvas.scrollX;
      int bottom = this.clipBox[3] == -1?96:this.clipBox[3] - GameCanvas.scrollY;
      this.anim.setBounds(left, top, right, bottom);
   }

   public static void renderAll(Graphics g) {
      int i;
      if(GameCanvas.isScrollingLevel()) {
         // In scrolling levels focusPage is drawn first, then the sorted pages up to the first one
         // in row 0, then heldPage, then the rest. Types 8 and 20 are never drawn from the list.
         if(focusPage != null) {
            focusPage.render(g);
         }

         for(i = 0; i < visibleCount && visible[i].row != 0; ++i) {
            if(visible[i].type != 8 && visible[i].type != 20) {
               visible[i].render(g);
            }
         }

         if(heldPage != null) {
            heldPage.render(g);
         }

         while(i < visibleCount) {
            if(visible[i].type != 8 && visible[i].type != 20) {
               visible[i].render(g);
            }

            ++i;
         }

         // The page named by heldPage.params[0] is moved onto the held page, given its depth and
         // drawn last, so it appears on top of everything.
         if(heldPage != null) {
            Page partner;
            (partner = pages[heldPage.params[0]]).setPos(heldPage.posX, heldPage.posY);
            partner.depth = heldPage.depth;
            partner.render(g);
         }
      } else {
         // Outside scrolling levels the list is drawn back to front, so the first entry in sort
         // order ends up on top.
         for(i = visibleCount - 1; i >= 0; --i) {
            visible[i].render(g);
         }
      }

      --flashTimer;
      if(flashTimer >= 0 && flashTimer % 3 <= 1) {
         drawFrame(g, GameCanvas.views[21], 21, 64, 50, 0);
      }

   }

   final void drawOverlay() {
      // Draws straight to the screen graphics at the raw position, clipped to 128 by 142, and
      // advances the animation.
      GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, 128, 142);
      this.drawAt(GameCanvas.screenGraphics, this.posX, this.posY);
      this.advanceAnim();
   }

   void render(Graphics g) {
      int scrollX = GameCanvas.scrollX;
      int scrollY = GameCanvas.scrollY;
      // Without flag 8 the page is not drawn but its animation still advances, so timing carries
      // on while it is hidden.
      if(!this.hasFlags(8)) {
         this.advanceAnim();
      } else {
         this.clearFacing();
         this.facing = this.facingLeft?1:0;
         int x = this.posX - scrollX;
         // World to screen: depth is added to posY, and the 24-pixel top offset matches the
         // default top in setClipBounds.
         int y = this.posY + this.depth - scrollY + 24;
         if(this.hasFlag(524288)) {
            this.setClipBounds();
         }

         this.drawAt(g, x, y);
         this.advanceAnim();
         // During screen states 17 and 21 in scrolling levels, a second image is drawn at the
         // ground line from depth alone: for the player only while it is above the ground, and for
         // type 1 pages below anim 11.
         if(GameCanvas.isScrollingLevel() && (GameCanvas.screenState == 17 || GameCanvas.screenState == 21)) {
            if(this.type == 0 && this.posY < 0) {
               drawSprite(g, this.anim, 66, 0, x, this.depth - scrollY + 24);
            } else if(this.type == 1 && this.animId < 11) {
               drawFrame(g, GameCanvas.views[2], 15, x, this.depth - scrollY + 24, 0);
            }
         }

      }
   }

   final void applyAccel() {
      // An acceleration that would reverse the velocity stops it at zero instead. Example: velX
      // 300 with accX -500 gives -200 × 300 < 0, so velX becomes 0. From a standstill the product
      // is 0, so the acceleration applies.
      if((this.velX + this.accX) * this.velX < 0) {
         this.velX = 0;
      } else {
         this.velX += this.accX;
      }

      if((this.velY + this.accY) * this.velY < 0) {
         this.velY = 0;
      } else {
         this.velY += this.accY;
      }

      // The type 14 page the player rides has its speed kept between 1303 and 2420 in its facing
      // direction.
      if(this.type == 14 && player.partner != null && player.partner.index == this.index) {
         if(this.facingLeft) {
            this.velX = GameCanvas.clamp(this.velX, -2420, -1303);
         } else {
            this.velX = GameCanvas.clamp(this.velX, 1303, 2420);
         }
      }

   }

   final boolean isMovingAway() {
      // Returns false when velX is 0, since sign gives 0.
      int direction = this.facingLeft?-1:1;
      return GameCanvas.sign(this.velX) * direction == -1;
   }

   /**
    * Entering state 4 always stamps group with GameCanvas.currentGroup, replacing any earlier
    * group. Partial refreshPages uses that group to decide what to restore.
    */
   final void setState(int newState) {
      this.state = newState;
      if(newState != 2) {
         if(newState == 4) {
            this.setGroup(GameCanvas.currentGroup, true);
         }

      }
   }

   final void setGroup(byte newGroup, boolean force) {
      // Without force, only a page still in group 0 takes the new group, so an earlier group is
      // kept.
      if(force || this.group == 0) {
         this.group = newGroup;
      }

   }

   public final boolean updateVisible() {
      // Returns whether the page belongs in the visible list this frame. States 1 and 3 enter view
      // and get their per-type entry step, states 2, 5 and 7 stay, and 4 is left out.
      switch(this.state) {
      case 1:
      case 3:
         if(partnerPage != null && (partnerPage.state == 4 || partnerPage.data[0] == 18)) {
            return false;
         } else {
            // While the map loops, every page entering view is reset first.
            if(looping) {
               this.resetPage();
            }

            // Type 2 moves itself to state 2 in startClimb, because the rail must be added only on
            // the first transition.
            if(this.type != 2) {
               this.setState(2);
            }

            switch(this.type) {
            case 2:
               this.startClimb();
               break;
            case 3:
               if(this.animId == 10) {
                  // The other case steps the player through a sequence, one step each time this
                  // page enters view: data[0] below 2 becomes 2 with anim 42 aimed at the linked
                  // page's x, 2 becomes 3 with the player moved to row params[5], and 3 becomes 0
                  // with both the player and the linked page moved to their rows.
                  if(this.params[0] == 1) {
                     looping = true;
                     // posX 83 gives tile 10 and px 80; another page at 171 gives 21 and 168, so
                     // loopTiles is 11 and loopWidth 88. releaseGrab, restoreGuardGrab and
                     // updateGripEnd shift pages by loopWidth from home positions saved while
                     // looping.
                     loopStartTile = this.posX / 8;
                     loopStartX = this.posX / 8 * 8;
                     Page other;
                     loopEndTile = (other = pages[this.params[1]]).posX / 8;
                     loopEndX = other.posX / 8 * 8;
                     loopTiles = loopEndTile - loopStartTile;
                     loopWidth = loopEndX - loopStartX;
                     other.setState(4);
                  } else if(player.data[0] < 2) {
                     player.data[0] = 2;
                     player.data[1] = pages[this.params[1]].posX;
                     player.setAction(42, 42, true);
                     player.velZ = 0;
                     player.sideTimer = 0;
                  } else if(player.data[0] == 2) {
                     player.data[0] = 3;
                     player.setPosZ(player.posX, 0, topY + this.params[5] * rowStride);
                  } else if(player.data[0] == 3) {
                     player.data[0] = 0;
                     player.setPosZ(player.posX, 0, topY + this.params[5] * rowStride);
                     pages[this.params[1]].setPosZ(pages[this.params[1]].posX, 0, topY + this.params[4] * rowStride);
                  }

                  this.setState(4);
               }
               break;
            case 6:
               // Entering view shows a type 6 page with anim 12, the state in which updateCarry
               // reacts to contact.
               this.flags |= 8;
               this.setAction(12, 12, true);
               break;
            case 13:
               this.hideAway();
               break;
            case 20:
               focusPage = this;
            }

            return true;
         }
      case 2:
      case 5:
      case 7:
         return true;
      case 4:
      default:
         return false;
      }
   }

   public final void updateInactive(boolean forced) {
      // Called for pages outside the camera. Pages already hidden are left as they are.
      if(this.state == 4) {
         return;
      }

      // A page finishing an animation leaves view by becoming hidden; a type 18 page first fills
      // its hitbox with collision value 4, the same result updateDoor gives when its animation
      // ends.
      if(this.state == 7) {
         if(this.type == 18) {
            GameCanvas.fillCollision(this.hitBox, 4, true);
         }

         this.setState(4);
         return;
      }

      if(this.state == 2 || this.state == 6) {
         if(this.type != 2) {
            this.setState(3);
         }

         switch(this.type) {
         case 2:
            this.tryBoard();
            return;
         case 3:
            this.releaseGrab();
            return;
         case 7:
            this.shiftRight();
            this.restoreGuardGrab();
            return;
         case 13:
            this.lockPlayer();
            this.updateGripEnd();
            return;
         case 14:
            // A type 14 enemy in the moving state 5 that leaves view is stopped and put into state
            // 6 with anim 16.
            if(this.params[0] != 0 && this.params[0] != 1 || this.data[0] != 5) {
               break;
            }

            this.setAction(16, 16, true);
            this.velY = this.velX = this.accY = this.accX = 0;
            this.data[0] = 6;
            break;
         case 21:
            if(this.data[3] == 4) {
               this.setState(4);
            }

            if(this.data[3] == 3 || this.data[3] == 5 || this.data[3] == 6) {
               this.setState(4);
               return;
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * A byte length followed by the three arrays, read in the order A, C, B. Outside trial mode,
    * drawOrder indexed by page type is the draw sort key.
    */
   public static void loadTables() throws Exception {
      tableLength = GameCanvas.readByte();
      tableA = new byte[tableLength];
      drawOrder = new byte[tableLength];
      tableB = new byte[tableLength];
      GameCanvas.readBytes(tableA);
      GameCanvas.readBytes(drawOrder);
      GameCanvas.readBytes(tableB);
   }

   public static void collectVisible() {
      visibleCount = 0;

      int i;
      Page page;
      // Pages below activeLimit are offered to updateVisible if their x and their bottom (posY +
      // depth) lie in the camera rect. The player, and type 18 pages that are neither anim 4 nor
      // hidden, are always offered.
      for(i = 0; i < activeLimit; ++i) {
         page = pages[i];
         int bottom = page.posY + page.depth;
         if(page.type != 0 && (page.type != 18 || page.animId == 4 || page.state == 4) && (page.posX < GameCanvas.cameraRect[0] || page.posX > GameCanvas.cameraRect[2] || bottom < GameCanvas.cameraRect[1] || bottom > GameCanvas.cameraRect[3])) {
            page.updateInactive(false);
         } else if(page.updateVisible()) {
            visible[visibleCount++] = page;
         }
      }

      // The window scans assume pages from activeLimit on are ordered by posX. Moving right,
      // activeLast advances through pages not past the right edge and activeFirst past pages not
      // beyond the left edge; moving left does the reverse.
      if(GameCanvas.scrollX > lastCamX) {
         while(activeLast < pageCount - 1 && pages[activeLast].posX <= GameCanvas.cameraRect[2]) {
            ++activeLast;
         }

         while(activeFirst < activeLast && pages[activeFirst].posX <= GameCanvas.cameraRect[0]) {
            ++activeFirst;
         }
      } else if(GameCanvas.scrollX < lastCamX) {
         while(activeFirst > activeLimit && pages[activeFirst].posX >= GameCanvas.cameraRect[0]) {
            --activeFirst;
         }

         while(activeLast > activeFirst && pages[activeLast].posX >= GameCanvas.cameraRect[2]) {
            --activeLast;
         }
      }

      lastCamX = GameCanvas.scrollX;

      int bottom;
      // Pages in the window are tested only on the vertical bottom, since the window already
      // limits x.
      for(i = activeFirst; i <= activeLast; ++i) {
         page = pages[i];
         if((bottom = page.posY + page.depth) >= GameCanvas.cameraRect[1] && bottom <= GameCanvas.cameraRect[3]) {
            if(page.updateVisible()) {
               visible[visibleCount++] = page;
            }
         } else {
            page.updateInactive(false);
         }
      }

      // Sorting happens after every page is collected, and the player is moved into place
      // afterwards, because the sort does not keep any order among equal keys.
      quickSort(visible, 0, visibleCount - 1);
      placePlayerInOrder();
   }

   // moves the player into its drawing slot among the sorted visible pages
   private static void placePlayerInOrder() {
      // If several type 0 pages are visible, the last one is used.
      int playerSlot = -1;
      int playerKey = -1;
      int targetSlot = -1;

      int i;
      for(i = 0; i < visibleCount; ++i) {
         if(visible[i].type == 0) {
            playerSlot = i;
            playerKey = GameCanvas.isScrollingLevel()?visible[i].row:drawOrder[visible[i].type];
         }
      }

      // In trial mode the player goes into the slot before the first page in a higher row, or into
      // the last slot. Otherwise it goes to the first page sharing its drawOrder key.
      for(i = 0; i < visibleCount; ++i) {
         if(GameCanvas.isScrollingLevel()) {
            if(visible[i].row > playerKey) {
               targetSlot = i - 1;
               break;
            }

            if(i == visibleCount - 1) {
               targetSlot = i;
               break;
            }
         } else if(drawOrder[visible[i].type] == playerKey) {
            targetSlot = i;
            break;
         }
      }

      // This is a swap, not a shift: the page that was in the target slot takes the player's old
      // slot.
      if(targetSlot >= 0 && playerSlot != targetSlot) {
         swapVisible(playerSlot, targetSlot);
      }

   }

   /**
    * Sorts list[low..high] in place, ascending by row in scrolling levels and by drawOrder of the
    * page type otherwise.
    */
   public static void quickSort(Page[] list, int low, int high) {
      int pivot;
      if(low < high) {
         pivot = partition(list, low, high);
         quickSort(list, low, pivot - 1);
         quickSort(list, pivot + 1, high);
      }

   }

   public static int partition(Page[] list, int low, int high) {
      // The first element is the pivot. Elements move into the hole left on each side, and the
      // pivot drops into the final hole, which is the returned split point.
      Page pivot = list[low];
      if(GameCanvas.isScrollingLevel()) {
         while(low < high) {
            while(low < high && list[high].row >= pivot.row) {
               --high;
            }

            if(low < high) {
               list[low++] = list[high];
            }

            while(low < high && list[low].row <= pivot.row) {
               ++low;
            }

            if(low < high) {
               list[high--] = list[low];
            }
         }
      } else {
         while(low < high) {
            while(low < high && drawOrder[list[high].type] >= drawOrder[pivot.type]) {
               --high;
            }

            if(low < high) {
               list[low++] = list[high];
            }

            while(low < high && drawOrder[list[low].type] <= drawOrder[pivot.type]) {
               ++low;
            }

            if(low < high) {
               list[high--] = list[low];
            }
         }
      }

      list[low] = pivot;
      return low;
   }

   private static void swapVisible(int first, int second) {
      Object none = null;
      Page page = visible[first];
      visible[first] = visible[second];
      visible[second] = page;
   }

   final void setFacing(boolean left) {
      this.facingLeft = left;
      this.facing = this.facingLeft?1:0;
   }

   final void clearFacing() {
      this.facing = 0;
   }

   final void setAnimFrame(int newAnim) {
      // Asking for the current animation changes nothing, so repeated setAction calls with the
      // same anim do not restart it.
      if(newAnim != this.animId) {
         this.animId = newAnim;
         this.frame = 0;
         this.frameTick = 0;
         this.updateHitBox();
      }

   }

   final boolean isAnimDone() {
      // Done means the last frame and its last tick, or a last frame whose tick count is 0.
      // Example: 4 frames of 3 ticks are done at frame 3, frameTick 2.
      if(this.frame != this.anim.frameCount(this.animId) - 1) {
         return false;
      } else {
         int ticks;
         return (ticks = this.anim.frameTicks(this.animId, this.frame)) == 0 || this.frameTick == ticks - 1;
      }
   }

   public final void drawAt(Graphics g, int x, int y) {
      if(this.anim != null) {
         // A negative frameTick draws without frame timing: the whole animation by animId, or
         // frame alone when animId is negative.
         if(this.frameTick >= 0) {
            this.anim.drawFrame(g, this.animId, this.frame, x, y, this.facing, 0, 0);
         } else if(this.animId >= 0) {
            this.anim.draw(g, this.animId, x, y, this.facing);
         } else if(this.frame >= 0) {
            this.anim.draw(g, this.frame, x, y, this.facing, 0, 0);
         }
      }
   }

   static void drawSprite(Graphics g, Font sheet, int animIndex, int frameIndex, int x, int y) {
      sheet.drawFrame(g, animIndex, frameIndex, x, y, 0, 0, 0);
   }

   static void drawFrame(Graphics g, Font sheet, int frameIndex, int x, int y, int flip) {
      sheet.draw(g, frameIndex, x, y, flip, 0, 0);
   }

   final void advanceAnim() {
      if(this.anim == null) {
         return;
      } else if(this.frameTick < 0) {
         return;
      } else {
         int ticks;
         // A tick count of 0 holds the frame indefinitely. Otherwise the frame advances after that
         // many calls; with 2 ticks, calls 1 and 2 move frame 0 to frame 1.
         if((ticks = this.anim.frameTicks(this.animId, this.frame)) != 0) {
            ++this.frameTick;
            if(ticks <= this.frameTick) {
               this.frameTick = 0;
               ++this.frame;
               if(this.frame >= this.anim.frameCount(this.animId)) {
                  // At the end: a forced one-shot hides the page, a different queued animation
                  // starts looping, the loop flag wraps to frame 0, and otherwise the last frame
                  // is held at its last tick, so isAnimDone stays true.
                  if(this.hasFlag(262144)) {
                     this.frame = 0;
                     this.setState(4);
                     return;
                  }

                  if(this.queuedAnim != this.animId && this.queuedAnim >= 0) {
                     this.setAction(this.queuedAnim, this.queuedAnim, true);
                  } else if(this.hasFlag(16384)) {
                     this.frame = 0;
                  } else {
                     --this.frame;
                     this.frameTick = this.anim.frameTicks(this.animId, this.frame) - 1;
                  }
               }

               this.updateHitBox();
            }
         }
      }
   }

   final void snapFloor() {
      // Snaps to the 8-pixel grid. Example with posY 45: anim 4 gives 49, one below the next row's
      // top; other anims give 39. Those pages also move one pixel left when they lie right of
      // their linked page.
      if(this.animId == 4) {
         this.posX = this.posX / 8 * 8;
         this.posY = this.posY / 8 * 8 + 8 + 1;
      } else {
         this.posX = this.posX / 8 * 8;
         this.posY = this.posY / 8 * 8 - 1;
         if(this.posX > pages[this.params[0]].posX) {
            --this.posX;
         }
      }

   }

   final void startClimb() {
      // The rail is added only when the page was not already visible, so repeated calls do not add
      // it twice.
      if(this.state != 2) {
         canvas.addRail(this);
      }

      this.setState(2);
   }

   final void tryBoard() {
      short linked = this.params[0];
      Page other = pages[linked];
      // The rail is removed only when the page was visible, the player is not linked to anything
      // (linkIndex -1), and the linked page is waiting off view.
      if(this.state == 2 && player.linkIndex == -1 && other.state == 3) {
         GameCanvas.removeRail(this);
      }

      this.setState(3);
   }

   public final void startSlide() {
      // data[0] and data[1] are the slide limits used by updateFollow. Example: posX 50, params[0]
      // 40 and params[2] 2 give 50 to 90 with velX 512; params[2] -2 gives 10 to 50 with velX
      // -512. params[3] 1 slides horizontally, anything else vertically.
      if(this.params[2] > 0) {
         this.data[0] = this.params[3] == 1?this.posX:this.posY;
         this.data[1] = this.data[0] + this.params[0];
      } else {
         this.data[1] = this.params[3] == 1?this.posX:this.posY;
         this.data[0] = this.data[1] - this.params[0];
      }

      if(this.params[3] == 1) {
         this.velX = this.params[2] << 8;
      } else {
         this.velY = this.params[2] << 8;
      }

   }

   public final void updateFollow() {
      // The page bounces between its limits with a pause of params[1] ticks and hurts the player
      // on contact, pushed in the sign of the x difference.
      this.updateBounce(this.data[0], this.data[1], this.params[1], -1, this.params[3] == 1);
      if(boxesOverlap(player.hitBox, this.hitBox)) {
         int direction = GameCanvas.sign(this.subX - player.subX);
         player.handleHit(true, direction);
      }

      this.lateUpdate();
   }

   public final void startSequence(boolean keepOrigin) {
      // With keepOrigin the origin from the first start is kept, so a restart after a stun patrols
      // the same range.
      if(!keepOrigin) {
         this.data[0] = this.posX;
         this.data[1] = this.posY;
      }

      // A non-negative params[3] names a projectile page: data[3] 1 is the timed shooting cycle,
      // with its first wait of params[4] frames. Otherwise data[3] 0 walks at params[2] pixels per
      // tick.
      if(this.params[3] >= 0) {
         this.data[3] = 1;
         this.data[2] = GameCanvas.frameCount + this.params[4];
         this.setAction(0, 0, true);
      } else {
         this.data[3] = 0;
         this.velX = this.params[2] << 8;
         this.setAction(2, 2, true);
      }

   }

   public final void updateSequence() {
      this.checkPlatform();
      // data[3] selects the mode: 0 walk, 1 shoot, 2 stunned, 3 kicked, 4 projectile in flight, 5
      // and 6 just move.
      switch(this.data[3]) {
      case 0:
         if(this.animId == 2) {
            // The walk patrols from origin - params[0] to origin + params[1], pausing one tick at
            // each end.
            this.updateBounce(this.data[0] - this.params[0], this.data[0] + this.params[1], 1, -1, true);
            this.lateUpdate();
         }
         break;
      case 1:
         // Shooting cycle: anim 0 waits params[4] frames, anim 1 waits params[5] frames, and anim
         // 9 fires when it ends.
         if(this.animId == 0 && GameCanvas.frameCount > this.data[2]) {
            this.setAction(1, 1, true);
            this.data[2] = GameCanvas.frameCount + this.params[5];
         }

         if(this.animId == 1 && GameCanvas.frameCount > this.data[2]) {
            this.setAction(9, 9, false);
         }

         if(this.animId == 9 && this.isAnimDone()) {
            this.setAction(0, 0, true);
            this.data[2] = GameCanvas.frameCount + this.params[4] + 2;
            Page shot;
            // A projectile that was not visible is appended to the list directly, so it ticks and
            // draws in the same frame.
            if((shot = pages[this.params[3]]).state != 2) {
               visible[visibleCount++] = shot;
            }

            shot.resetPage();
            shot.setState(2);
            shot.setFlag(8, true);
            shot.setPos(this.posX, this.posY);
            shot.updateCollision();
            shot.setAction(10, 10, true);
            shot.data[3] = 4;
            shot.velX = 0;
            shot.accX = 0;
            // The projectile starts upward at params[2] pixels per tick with 674 gravity and
            // enters mode 4.
            shot.velY = -(this.params[2] << 8);
            shot.setFacing(this.facingLeft);
            shot.accY = 674;
         }
         break;
      case 2:
         if(this.animId == 4) {
            // While stunned with anim 4, a new stomp or any touch from the player plays anim 6,
            // which kicks the page; otherwise after data[4] the page plays anim 8 and restarts.
            if(!this.hasFlag(2097152) && !boxesOverlap(player.hitBox, this.hitBox)) {
               if(GameCanvas.frameCount > this.data[4]) {
                  this.setAction(8, 8, false);
               }
               break;
            }

            this.setAction(6, 6, false);
            break;
         }

         if(this.animId == 6) {
            if(this.isAnimDone()) {
               // The kick follows the player's facing at 4468, and state 7 lets the page finish
               // when it leaves view.
               this.velX = player.facingLeft?-4468:4468;
               this.setState(7);
               this.data[3] = 3;
               GameCanvas.playMusic(4, 1);
            }
            break;
         }

         if(this.animId == 8 && this.isAnimDone()) {
            this.startSequence(true);
            // Restarting restores the walking speed saved in data[5] when the stun began.
            this.velX = this.data[5];
         }
         break;
      case 3:
         this.updateCollision();
         // A wall cleared flag 512: the kicked page bounces back slightly and falls away in mode
         // 6.
         if(!this.hasFlag(512)) {
            this.velX = this.velX > 0?-446:446;
            this.velY = -2234;
            this.accY = 674;
            this.data[3] = 6;
            break;
         }

         for(int i = 0; i < visibleCount; ++i) {
            Page other;
            // A kicked page knocks every other type 21 page it touches that is not already kicked,
            // knocked or in flight into mode 5, sending it along its own speed and upward.
            if((other = visible[i]).type == 21 && other.data[3] != 3 && other.data[3] != 5 && other.data[3] != 4 && boxesOverlap(this.hitBox, other.hitBox)) {
               other.data[3] = 5;
               other.setAction(7, 7, false);
               other.velX = this.velX;
               other.velY = -2234;
            }
         }

         this.setFlag(4096, true);
         this.lateUpdate();
         break;
      case 4:
         if(this.animId == 10) {
            this.setFlag(4096, true);
            this.lateUpdate();
            this.updateCollision();
            // The projectile ends with a one-shot anim 11 when it lands or hits the player;
            // data[3] -1 stops all further mode handling.
            if(this.hasFlag(2048)) {
               this.startAnimForce(11, true);
               this.data[3] = -1;
            }

            if(boxesOverlap(this.hitBox, player.hitBox)) {
               int direction = GameCanvas.sign(this.subX - player.subX);
               player.handleHit(true, direction);
               this.startAnimForce(11, true);
               this.accY = 0;
               this.velY = 0;
               this.data[3] = -1;
            }
         }
         break;
      case 5:
         this.lateUpdate();
         break;
      case 6:
         this.lateUpdate();
      }

      // Only walking or shooting pages can be stomped (the first tick of a special hit) or hurt
      // the player. The stomp plays anim 3, then stuns with anim 4 for params[6] frames, keeping
      // velX in data[5].
      if(this.data[3] == 1 || this.data[3] == 0) {
         if(this.hasFlag(2097152)) {
            this.setAction(3, 3, false);
            this.facingLeft = player.facingLeft;
            GameCanvas.playMusic(3, 1);
         } else if(this.animId == 3 && this.isAnimDone()) {
            this.setAction(4, 4, true);
            this.data[3] = 2;
            this.data[4] = GameCanvas.frameCount + this.params[6];
            this.data[5] = this.velX;
            this.velX = 0;
         }

         if(boxesOverlap(player.hitBox, this.hitBox)) {
            int direction = GameCanvas.sign(this.subX - player.subX);
            player.handleHit(true, direction);
         }
      }

   }

   final void setupRest() {
      // Type 3 pages snap to the 8-pixel grid and get a fixed trigger box: anim 8 spans 56 either
      // side and 56 below; anims 0, 5 and 9 span 48 either side and 56 above and below.
      if(this.animId == 8) {
         this.posX = this.posX / 8 * 8;
         this.posY = this.posY / 8 * 8;
         this.attackBox[0] = this.posX - 56;
         this.attackBox[1] = this.posY;
         this.attackBox[2] = this.posX + 56;
         this.attackBox[3] = this.posY + 56;
      } else if(this.animId == 0 || this.animId == 5 || this.animId == 9) {
         this.posX = this.posX / 8 * 8;
         this.posY = this.posY / 8 * 8;
         this.attackBox[0] = this.posX - 48;
         this.attackBox[1] = this.posY - 56;
         this.attackBox[2] = this.posX + 48;
         this.attackBox[3] = this.posY + 56;
      }

      if(looping) {
         // The home x is saved only while looping, for releaseGrab.
         this.data[1] = this.posX;
      }

   }

   final void releaseGrab() {
      if(looping) {
         this.setPos(this.data[1] + loopWidth, this.posY);
      }

      if(this.animId == 0 || this.animId == 5) {
         // Anims 0 and 5 can set player.blocked, so leaving view clears it.
         player.blocked = false;
      }

   }

   final void updateInteract() {
      if(this.animId == 0) {
         // Anim 0: a grounded player entering the box faster than 2234 is stopped at this x and
         // plays anim 1 then 23. Its speed is kept in data[2] and given back once anim 23 starts,
         // with the player put just past the box's right edge.
         if(boxContains(this.attackBox, player.posX, player.posY) && player.velX > 2234 && !player.blocked && player.hasFlag(2048)) {
            player.blocked = true;
            player.setPos(this.posX, player.posY);
            player.setAction(1, 23, true);
            player.skidding = true;
            this.data[2] = player.velX;
            player.velY = 0;
            player.velX = 0;
            return;
         }

         if(player.blocked) {
            if(player.animId == 23) {
               player.blocked = false;
               player.setPos(this.attackBox[2] + 1, player.posY);
               player.velX = this.data[2];
               player.skidding = false;
               return;
            }

            // While the player is held, GameCanvas.setFlags is applied on every tick.
            GameCanvas.setFlags(true, false, true);
            return;
         }
      } else if(this.animId == 1) {
         // Anim 1 catches a player in anims 22 to 25 and pins it here with anim 17.
         if(boxesOverlap(this.hitBox, player.hitBox) && player.animId >= 22 && player.animId <= 25) {
            player.setAction(17, 17, true);
            player.velX = 0;
            player.velY = 0;
            player.setPos(this.posX, this.posY);
            return;
         }
      } else if(this.animId == 5) {
         if(!boxContains(this.attackBox, player.posX, player.posY)) {
            player.blocked = false;
            return;
         }

         // Anim 5 is a swing point. Crossing this x in the direction set by params[0] starts a
         // swing, and crossing back cancels it. Example with swungPast true: lastX 98 and posX 103
         // around x 100 count as a crossing.
         int swingType = this.params[0] == 1?2:3;
         if(player.animId == 17 && player.isAnimDone()) {
            player.startSwing(this.posX, this.posY, swingType, true);
            return;
         }

         player.swungPast = this.params[0] != 1;
         player.blocked = true;
         boolean crossed = player.swungPast && player.lastX <= this.posX && player.posX > this.posX || !player.swungPast && player.lastX >= this.posX && player.posX < this.posX;
         if(crossed && player.swingMode == -1) {
            player.startSwing(this.posX, this.posY, swingType, false);
         }

         boolean crossedBack = player.swungPast && player.lastX >= this.posX && player.posX < this.posX || !player.swungPast && player.lastX <= this.posX && player.posX > this.posX;
         if(crossedBack) {
            player.cancelSwing();
            return;
         }
      } else {
         if(this.animId == 2) {
            if(boxesOverlap(this.hitBox, player.hitBox)) {
               // Anim 2 holds player flag 8192 set only while the boxes overlap.
               player.setFlag(8192, true);
               player.skidding = false;
               return;
            }

            player.setFlag(8192, false);
            return;
         }

         if(this.animId == 3) {
            int[] box = new int[4];
            this.computeBox(box);
            // In scrolling levels the depth is taken out again, because the player's hitBox does
            // not include depth.
            if(GameCanvas.isScrollingLevel()) {
               box[1] -= this.depth;
               box[3] -= this.depth;
            }

            if(boxesOverlap(box, player.hitBox)) {
               player.data[0] = 1;
               player.facingLeft = this.facingLeft;
               if(GameCanvas.isScrollingLevel()) {
                  player.setAction(42, 42, true);
               } else {
                  player.setAction(23, 23, true);
               }

               // Anim 3 launches the player at 3351 in this page's facing and then hides itself,
               // so it fires once.
               player.velX = this.facingLeft?-3351:3351;
               player.velY = 0;
               player.accX = 0;
               player.accY = 0;
               this.setState(4);
               return;
            }
         } else {
            if(this.animId == 7) {
               // Anim 7 sets the player's speed index as soon as it ticks, then hides.
               PlayerCharacter.speedIndex = this.params[3];
               this.setState(4);
               return;
            }

            if(this.animId == 8) {
               if(this.params[5] == 1) {
                  // Anim 8 lets a falling player that is not swinging grab the point at this
                  // page's position.
                  if(player.swingMode == -1 && player.velY > 0 && boxesOverlap(this.attackBox, player.hitBox)) {
                     player.startGrab(player.posX - this.posX > 0, this.posX, this.posY);
                     return;
                  }
               } else if(player.swingMode == -1 && player.velY > 0 && boxesOverlap(this.attackBox, player.hitBox)) {
                  player.startGrab(player.posX - this.posX > 0, this.posX, this.posY);
                  return;
               }
            } else if(this.animId == 9 && boxesOverlap(this.hitBox, player.hitBox)) {
               // Anim 9 snaps the player to this tile column and turns half of its horizontal
               // speed into vertical speed.
               player.setPos(this.posX / 8 * 8, player.posY);
               player.velY = player.velX >> 1;
               player.velX = 0;
               player.setAction(13, 13, true);
               this.setState(4);
            }
         }
      }
   }

   final void updateBridge() {
      if(this.animId == 0) {
         this.updateAttackBox();
         // Anim 0 catches a player in phase 0 or falling onto it: the page plays anim 1 once, then
         // 0, and the player is pinned on top and enters phase 1.
         if(boxesOverlap(this.hitBox, player.hitBox) && (player.phase == 0 || player.velY > 0)) {
            this.setAction(this.animId + 1, this.animId, false);
            player.setAction(11, 11, true);
            player.wantsTurn = true;
            player.startFreeze(1, false, true);
            player.phase = 1;
            player.setPos(this.posX, this.hitBox[1]);
            return;
         }
      } else if(this.animId == 1 && boxesOverlap(this.hitBox, player.hitBox)) {
         // While the player is frozen it stays pinned; once free in phase 1 it is launched toward
         // page params[0], or back to phase 0 when params[0] is negative.
         if(player.frozen) {
            player.setPos(this.posX, this.hitBox[1]);
            return;
         }

         if(player.phase == 1) {
            GameCanvas.playMusic(2, 1);
            short targetIndex;
            if((targetIndex = this.params[0]) >= 0) {
               player.phase = 2;
               Page target = pages[targetIndex];
               pages[targetIndex].setState(2);
               player.subY = this.hitBox[1] << 8;
               player.subX = this.subX;
               // dy is the vertical gap in sub-units. Above 48 pixels (12288) the arc height is
               // 5/4 of it, otherwise a fixed 60 pixels (15360). fallSpeed = 2h / (f² + f) is the
               // per-tick slowdown that rises h in f frames, starting from fallSpeed × (f + 1).
               int dy = GameCanvas.abs((target.hitBox[1] << 8) - player.subY);
               int dx = target.subX - player.subX;
               short frames = this.params[1];
               boolean far = dy >= 12288;
               int height = far?dy * 5 / 4:15360;
               player.fallSpeed = 2 * height / (frames * frames + frames);
               player.velY = -player.fallSpeed * (frames + 1);
               int steps = 0;
               int limit;
               if(far) {
                  limit = dy / 4;
               } else {
                  limit = 15360 - dy;
               }

               // steps counts ticks to drop limit sub-units with 674 more each tick. Example:
               // limit 11264 (near, dy 4096) sums 674, 2022, 4044, 6740, 10110, 14154, so steps is
               // 6; with 10 frames velX is dx / 17.
               for(int travelled = 0; travelled < limit; travelled += 674 * steps) {
                  ++steps;
               }

               player.velX = dx / (frames + steps + 1);
               if(this.index == 30) {
                  System.out.println("set vx: " + player.velX + " " + player.velY);
               }

               if(target.subX > this.subX) {
                  player.facingLeft = false;
               } else {
                  player.facingLeft = true;
               }
               return;
            }

            player.phase = 0;
            return;
         }
      } else if(boxesOverlap(player.hitBox, this.hitBox) && player.velY >= 0) {
         player.phase = 0;
      }

   }

   public void updateCamera(boolean follow) {
      GameCanvas.focusSprite = this;
      if(!follow) {
         // Without follow, the camera aims 40 pixels ahead of the facing and 30 above.
         canvas.setCameraTarget(this.posX + (this.facingLeft?-40:40), this.posY - 30);
      } else {
         int x = this.posX;
         int y = this.posY;
         int offset = canvas.cameraX - x;
         int lead;
         // While standing, the lead depends on where the camera already is, so it does not jump.
         // Facing right: offset -40 or less gives -40, above -40 up to 0 gives 0, and positive
         // gives 40. Moving always leads 40 in the facing.
         if(this.velX == 0) {
            if(!this.facingLeft) {
               lead = offset <= -40?-40:(offset <= 0?0:40);
            } else if(offset < 40) {
               lead = offset >= 0?0:-40;
            } else {
               lead = 40;
            }
         } else if(this.facingLeft) {
            lead = -40;
         } else {
            lead = 40;
         }

         int targetX = x + lead;
         int targetY;
         // Grounded pages pull the camera 30 above them; in the air the camera holds still until
         // the hitbox leaves a band of 30 around cameraY.
         if(this.hasFlag(2048)) {
            targetY = y - 30;
         } else if(this.hitBox[1] < canvas.cameraY - 30) {
            targetY = this.hitBox[1] + 30;
         } else if(this.hitBox[3] > canvas.cameraY + 30) {
            targetY = this.hitBox[3] - 30;
         } else {
            targetY = canvas.cameraY;
         }

         if(snapX) {
            targetX = x;
            snapX = false;
         }

         if(snapY) {
            targetY = y;
            snapY = false;
         }

         canvas.setCameraTarget(targetX, targetY);
      }
   }

   final void initGuard() {
      this.updateAttackBox();
      this.data[0] = 0;
      if(looping) {
         // The home x is saved only while looping, for restoreGuardGrab.
         this.data[2] = this.posX;
      }

   }

   final void restoreGuardGrab() {
      // Only while looping and in anims 0 and 1 is the page moved one loop width ahead of home and
      // its scratch state reset.
      if(looping && this.animId <= 1) {
         this.setPosZ(this.data[2] + loopWidth, this.posY, this.depth);
         this.data[0] = 0;
      }

   }

  final void updateGuard() {
    if (animId == 0) {
      int dist;
      // Anim 0 grants the super form when the player is in the same row or up to two rows above
      // (player.row - row from 0 to 2) and touches the page.
      if ((dist = player.row - row) >= 0 && dist <= 2 && boxesOverlap(hitBox, player.hitBox)) {
        player.setSuperForm(true);
        bonusTimer = 140;
        player.accX = 930;
        GameCanvas.playMusic(6, 1);
      }
    } else if (animId == 1) {
      // Anim 1: data[0] 0 drifts left unless the player is exiting and catches a player within one
      // row, 1 carries it at cameraSpeed - 372, and 2 starts once the player leaves anim 62 with
      // data[5] negative, moving this page and its linked page to state 6.
      switch (data[0]) {
        case 0:
          velX = PlayerCharacter.exiting ? 0 : -186;
          if (GameCanvas.abs(row - player.row) <= 1 && boxesOverlap(hitBox, player.hitBox)) {
            player.setSuperForm(false);
            player.setAction(62, 62, true);
            player.setPosZ(posX, 0, depth);
            player.target = this;
            player.velX = 0;
            player.velZ = 0;
            player.chargeCount = 0;
            player.tickCounter = 0;
            data[0] = 1;
          }
          break;
        case 1:
          if (player.animId != 62 && player.data[5] < 0)
            data[0] = 2;
          velX = PlayerCharacter.cameraSpeed - 372;
          break;
        case 2:
          setState(6);
          if (params[0] > 0) {
            Page linked;
            (linked = pages[params[0]]).setState(6);
          }
          break;
        default:
          break;
      }
      this.lateUpdate();
      // A linked page (params[0] above 0) follows this page's x every tick.
      if (params[0] > 0) {
        Page linked;
        (linked = pages[params[0]]).setPos(posX, linked.posY);
      }
    }
  }
  final void shiftRight() {
    // Anims 2 to 5 move 160 pixels right when they leave view.
    if (animId >= 2 && animId <= 5)
      posX += 160;
  }
  final void hideAway() {
    // Anims 2 and 3 add their rail when entering view unless data[0] is 1, which lockPlayer sets
    // when they leave, so the rail is added only once.
    if ((animId == 2 || animId == 3) && data[0] != 1) {
      canvas.addRail(this);
    }
  }
  final void lockPlayer() {
    if (animId == 2 || animId == 3) {
      GameCanvas.removeRail(this);
      data[0] = 1;
    }
  }
  final void updateSpawn() {
    updateAttackBox();
    if (animId == 0) {
      // Anim 0 moves along depth at params[1] pixels per tick, and also right at 372 when
      // params[0] is 1. While looping, home x and depth are saved for updateGripEnd.
      velZ = params[1] * 256;
      if (params[0] == 1)
        velX = 372;
    }
    if (looping) {
      data[1] = posX;
      data[2] = depth;
    }
  }
  final void updateGripEnd() {
    // While looping, leaving view returns the page to anim 0, clears its state and moves it one
    // loop width ahead of home at home depth.
    if (looping) {
      if (animId == 1)
        setAction(0, 0, true);
      data[0] = 0;
      this.setPosZ(data[1] + loopWidth, posY, data[2]);
    }
  }
  final void updateTrigger() {
    if (animId == 2 || animId == 3) {
      int dist;
      // Rows count only when the player is in this row or up to two above. Anim 3 hurts a player
      // standing on its rail inside the hitbox, unless canvas.railLeft is set; otherwise a player
      // in anim 56 or 57 gets flag 8192 once, with jumpCount set to this animId.
      if ((dist = player.row - row) >= 0 && dist <= 2) {
        player.updateCollision();
        if (animId == 3 && boxContains(hitBox, player.posX, player.posY) && canvas.isOnRail(player.posX, player.posY - 1, this) && !canvas.railLeft) {
          player.handleHit(false, 0);
        } else if (boxesOverlap(attackBox, player.hitBox) && !player.hasFlag(8192) && (player.animId == 56 || player.animId == 57)) {
          player.setFlag(8192, true);
          player.jumpCount = animId;
        }
      }
      if (Page.partnerPage != null && GameCanvas.abs(row - partnerPage.row) <= 1 && boxesOverlap(attackBox, partnerPage.hitBox))
        partnerPage.setFlag(8192, true);
    } else if (animId == 0) {
      // Anim 0 hurts a player within one row unless the player is in anim 63, then moves. Anim 1
      // hides the page as state 6 when it ends.
      if (GameCanvas.abs(row - player.row) <= 1 && boxesOverlap(hitBox, player.hitBox) && player.animId != 63)
        player.handleHit(true, 0);
      if (Page.partnerPage != null && type == 13)
        if (GameCanvas.abs(row - partnerPage.row) <= 1 && boxesOverlap(hitBox, partnerPage.hitBox))
          setAction(1, 1, true);
      this.lateUpdate();
    } else if (animId == 1) {
      if (isAnimDone())
        setState(6);
    }
  }
  public final void updateProbe() {
    // Anims 3 and above map to a slot: 3 and 4 give 0, 5 and 6 give 1. Lower anims give -1, which
    // updateShoot treats as an ordinary pickup.
    if (animId >= 3) {
      data[0] = (animId - 3) / 2;
    } else {
      data[0] = -1;
    }
    if (looping && animId == 1) {
      data[4] = animId;
      data[5] = posX;
    }
  }
  final void updateShoot() {
    // Type 1 pages run only while screenState is 17.
    if (GameCanvas.screenState != 17)
      return;
    if (animId == 15) {
      // Anim 15 flies from the saved screen point in data[2], data[3] to (84 + 11 × slot, 120)
      // over params[0] ticks. Example: params[0] 10, tick 5, start x 20, slot 1 gives x = scrollX
      // + 57. On the last tick the counter is set, and the tick after that the page hides and
      // clears flag 4.
      if (++data[1] > params[0]) {
        setState(4);
        flags &= -5;
        return;
      }
      if (data[1] == params[0])
        Page.player.setCounter(3, data[0] + 1);
      int endX = 84 + 11 * data[0];
      int zero = 0;
      setPos(GameCanvas.scrollX + data[2] + (endX - data[2]) * data[1] / params[0], GameCanvas.scrollY + data[3] + (120 - data[3]) * data[1] / params[0] - 24);
      return;
    }
    // A landed pickup stops falling.
    if (hasFlag(2048)) {
      velY = 0;
      accY = 0;
    }
    // While hidden, the page waits until page params[1] has a negative countdown, then pops out 9
    // pixels above it with upward speed 1861 and 372 gravity.
    if (!hasFlags(8)) {
      if (params[1] > 0 && pages[params[1]].countdown < 0) {
        flags |= 8;
        setPos(pages[params[1]].posX, pages[params[1]].posY - 9);
        velY = -1861;
        accY = 372;
      }
      this.lateUpdate();
      return;
    }
    if (animId < 11) {
      if (GameCanvas.abs(row - Page.player.row) <= 1) {
        int target = -1;
        // For slot pages the target anim is slot × 2 + 4: slot 0 gives 4, slot 1 gives 6.
        if (data[0] >= 0)
          target = data[0] * 2 + 3 + 1;
        if (boxesOverlap(hitBox, Page.player.hitBox)) {
          if (data[0] < 0) {
            // Ordinary pickups: anim 0 adds 1 to counter 2, anim 1 adds 1 to counter 1, anim 2
            // adds 5 to counter 2. Each then plays anim 11 once in state 7 and hides.
            if (animId == 0) {
              Page.player.setCounter(2, Page.player.counters[2] + 1);
              GameCanvas.rewardCounts[0]++;
            } else if (animId == 1) {
              Page.player.setCounter(1, Page.player.counters[1] + 1);
            } else if (animId == 2) {
              Page.player.setCounter(2, Page.player.counters[2] + 5);
              GameCanvas.rewardCounts[2]++;
            }
          }
          if (data[0] >= 0) {
            // A slot page plays its target anim once, moved 12 right and 32 up. When that ends,
            // its screen position is recorded and the flight in anim 15 begins.
            if (animId != target) {
              flags |= 4;
              GameCanvas.rewardCounts[1]++;
              setAction(target, target, false);
              setPos(posX + 12, posY - 32);
            }
          } else {
            setAction(11, 11, true);
            setState(7);
          }
        }
        if (animId == target && isAnimDone()) {
          setAction(15, 15, true);
          int dy = posY - GameCanvas.scrollY + 24;
          int dx = posX - GameCanvas.scrollX;
          data[2] = dx;
          data[3] = dy;
          data[1] = 0;
        }
      }
    } else if (animId == 11 && isAnimDone()) {
      setState(4);
    }
    this.lateUpdate();
  }
  final void updateCarry() {
    // Anim 11 finishing hides the page by clearing flag 8.
    if (animId == 11 && isAnimDone())
      flags &= -9;
    // Touching anim 12 plays 13 then 11. With params[0] 1 the player is thrown at 3723 into anims
    // 27 and 23, an airborne player is put on the tile row, and the player's speed is mirrored
    // when the page faces left.
    if (animId == 12 && boxesOverlap(hitBox, player.hitBox)) {
      setAction(13, 11, false);
      if (params[0] == 1) {
        player.velX = 3723;
        player.setAction(27, 23, true);
      }
      if (!player.hasFlag(2048))
        player.setPos(posX, posY / 8 * 8 + 8 - 1);
      player.facingLeft = facingLeft;
      if (facingLeft)
        player.velX = -player.velX;
      player.turnDelay = 3;
      GameCanvas.playMusic(6, 1);
    }
  }
  public final void updateSwap() {
    // data[0] makes this edge-triggered: only the first tick with the player's point inside the
    // hitbox moves page params[0] onto the player. It re-arms once the player leaves.
    if (!GameCanvas.inRange(Page.player.posX, hitBox[0], hitBox[2]) || !GameCanvas.inRange(Page.player.posY, hitBox[1], hitBox[3])) {
      data[0] = 0;
      return;
    }
    if (data[0] == 0) {
      data[0] = 1;
      Page.pages[params[0]].setPos(Page.player.posX, Page.player.posY);
      // The choice uses this page's own velX: at least 1489 in either direction plays anim 10,
      // otherwise anim 9, each followed by 11.
      if (GameCanvas.abs(velX) >= 1489) {
        pages[params[0]].setAction(10, 11, false);
      } else {
        pages[params[0]].setAction(9, 11, false);
      }
    }
  }
  /**
   * Runs once per page, guarded by data[0]. The page is stamped with GameCanvas.currentGroup, which
   * is then incremented. A later partial refreshPages restores only group 0 and the new
   * group, so this checkpoint keeps its triggered state.
   */
  public final void saveCheckpoint() {
    if (boxesOverlap(hitBox, Page.player.hitBox) && data[0] == 0) {
      GameCanvas.savedState[0] = posX;
      GameCanvas.savedState[1] = posY;
      GameCanvas.savedState[2] = params[0];
      GameCanvas.savedState[5] = Page.player.counters[2];
      GameCanvas.savedState[6] = Page.player.counters[3];
      GameCanvas.savedState[7] = PlayerCharacter.speedIndex;
      GameCanvas.savedState[8] = GameCanvas.rewardCounts[0];
      GameCanvas.savedState[9] = GameCanvas.rewardCounts[2];
      GameCanvas.savedState[10] = GameCanvas.rewardCounts[1];
      // Plays the next animation once and then the one after it, marking the checkpoint as taken.
      setAction(animId + 1, animId + 2, false);
      Page.checkpointChanges = Page.changeCount;
      setGroup(GameCanvas.currentGroup, true);
      GameCanvas.currentGroup++;
      data[0] = 1;
    }
  }
  public static boolean tryLatch(Page obj) {
    // Only the first visible type 14 page in the moving state 5 whose attack box overlaps obj
    // acts. obj is knocked up at -2560 with 1024 gravity and sideways at 1240 in that page's
    // direction, and enters state 10.
    for (int i = 0; i < visibleCount; i++) {
      Page other = Page.visible[i];
      if (other.type != 14)
        continue;
      other.updateAttackBox();
      if (other.data[0] != 5 || !boxesOverlap(obj.hitBox, other.attackBox))
        continue;
      obj.setAction(10, 10, false);
      obj.facingLeft = false;
      obj.velX = other.velX > 0 ? 1240 : -1240;
      obj.velY = -2560;
      obj.accY = 1024;
      obj.data[0] = 10;
      obj.setFlag(2048, false);
      return true;
    }
    return false;
  }
  public final void updateEnemy() {
    // States 0, 1, 2, 8 and 9 can be hit. A special attack costs one point of countdown (from
    // params[4]) and plays a hit anim chosen by the player's anim 19, 20 or another.
    if (data[0] != 3 && data[0] != 4 && data[0] != 5 && data[0] != 6 && data[0] != 7 && data[0] != 10) {
      if (Page.player.checkSpecial() && boxesOverlap(hitBox, Page.player.attackBox)) {
        countdown--;
        velY = 0;
        velX = 0;
        data[0] = 3;
        if (Page.player.animId == 19) {
          setAction(7, 7, false);
        } else if (Page.player.animId == 20) {
          setAction(8, 8, false);
        } else {
          setAction(6, 6, false);
        }
        facingLeft = !Page.player.facingLeft;
        GameCanvas.playMusic(3, 1);
        return;
      }
      if (tryLatch(this))
        return;
      // Touching the page hurts the player unless the player is in anim 21, pushed in the sign of
      // the x difference.
      if (boxesOverlap(hitBox, Page.player.hitBox) && Page.player.animId != 21) {
        int dir = GameCanvas.sign(posX - Page.player.posX);
        Page.player.handleHit(true, dir);
      }
    }
    int dirSign = facingLeft ? -1 : 1;
    if (data[0] == 0) {
      // State 0 waits for the player within params[3] tiles on the facing side: facing right, a
      // player further right gives sign -1, which differs from 1. A player at the same x also
      // triggers.
      if (GameCanvas.abs(posX - Page.player.posX) < params[3] * 8 && GameCanvas.sign(posX - Page.player.posX) != dirSign) {
        setAction(2, 2, false);
        data[0] = 1;
      }
    } else if (data[0] == 1) {
      if (isAnimDone()) {
        // After the alert anim, params[0] 1 makes a hopping enemy (anim 3, state 9); others return
        // to anim 0.
        if (params[0] == 1) {
          setAction(3, 3, true);
          data[0] = 9;
        } else {
          setAction(0, 0, true);
        }
      }
    } else if (data[0] == 2) {
      // Landing from a hop waits 10 ticks in state 8 before the next hop.
      if (hasFlag(2048)) {
        setAction(0, 0, true);
        velY = velX = accY = accX = 0;
        data[3] = 10;
        data[0] = 8;
      }
    } else {
      if (data[0] == 3) {
        if (isAnimDone()) {
          // A hit that followed the stunned state (anim 9) sends the page moving at 2234 in state
          // 5, optionally freezing the player when params[8] is 1. Otherwise a countdown of 0 or
          // less starts the stun (anim 11, then state 4), and any other hit returns to waiting.
          if (animId == 9) {
            setAction(13, 13, true);
            velX = facingLeft ? -2234 : 2234;
            velY = 2234;
            if (params[8] == 1)
              Page.player.startFreeze(-1, true, true);
            data[0] = 5;
            GameCanvas.playMusic(4, 1);
            return;
          }
          if (countdown <= 0) {
            setAction(11, 11, false);
            data[0] = 4;
            return;
          }
          setAction(0, 0, true);
          data[3] = 10;
          data[0] = 8;
          return;
        }
        tryLatch(this);
        return;
      }
      if (data[0] == 8) {
        // Before a hop the enemy turns around if the hop of params[5] tiles would pass the patrol
        // bound set by resetPage.
        if (--data[3] < 0 && params[0] == 1) {
          if (dirSign > 0 && posX + params[5] * 8 > data[2] || dirSign < 0 && posX - params[5] * 8 < data[1])
            facingLeft = !facingLeft;
          setAction(3, 3, true);
          data[0] = 9;
        }
      } else if (data[0] == 9) {
        if (isAnimDone()) {
          setAction(4, 4, true);
          // A hop covers params[5] tiles over params[7] ticks, peaking params[6] tiles up.
          // Example: 4, 8 and 2 give accY 512, velX 1024 and velY -2048, and 2048² / (2 × 512) =
          // 4096 is the 16-pixel peak.
          accY = 2 * (params[6] * 8 << 8) / (params[7] * params[7] / 4);
          velX = dirSign * (params[5] * 8 << 8) / params[7];
          velY = -accY * params[7] / 2;
          data[0] = 2;
        }
      } else if (data[0] == 4) {
        if (isAnimDone()) {
          setAction(16, 16, true);
          data[0] = 6;
          // The stunned enemy takes the current group, so a partial refresh after a later
          // checkpoint leaves it stunned.
          setGroup(GameCanvas.currentGroup, true);
        }
      } else if (data[0] == 6) {
        Page.player.updateAttackBox();
        // A stopped, stunned enemy hit by a special attack plays anim 9 and goes through state 3
        // into state 5.
        if (Page.player.checkSpecial() && boxesOverlap(hitBox, Page.player.attackBox) && velX == 0) {
          setAction(9, 9, false);
          facingLeft = Page.player.facingLeft;
          data[0] = 3;
        }
      } else if (data[0] == 7) {
        // State 7 slows by 609 per tick until stopped, then frees the player, sets exiting, sets
        // GameCanvas.scrollSpeed to 12 and returns to the stunned state.
        if (velX != 0) {
          accX = velX > 0 ? -609 : 609;
        } else {
          setAction(16, 16, true);
          Page.player.frozen = false;
          Page.player.hidden = false;
          PlayerCharacter.exiting = true;
          GameCanvas.scrollSpeed = 12;
          velY = velX = accY = accX = 0;
          data[0] = 6;
        }
      } else if (data[0] == 10 && hasFlag(2048)) {
        accY = 0;
        velY = 0;
        velX = 0;
      }
    }
    setFlag(4096, true);
    // An airborne page with no vertical motion and no acceleration starts falling at 2234.
    if (!hasFlag(2048) && accY == 0 && velY == 0)
      velY = 2234;
    this.lateUpdate();
    // While the player is frozen and this page is moving, GameCanvas.setFlags is applied and the
    // camera follows this page.
    if (Page.player.frozen && data[0] == 5) {
      GameCanvas.setFlags(true, false, true);
      this.updateCamera(true);
    }
  }
  public final void updateRide() {
    updateCollision();
    if (data[0] == 0) {
      // Touching the page seats the frozen player on top with anim 11. When that ends, the player
      // is released in anim 4 with this page as partner, and the page runs at 1861 in state 5.
      if (boxesOverlap(hitBox, Page.player.hitBox)) {
        setAction(11, 11, false);
        Page.player.skidding = false;
        Page.player.startFreeze(-1, false, true);
        Page.player.facingLeft = facingLeft;
        Page.player.velY = 0;
        Page.player.velX = 0;
        Page.player.accY = 0;
        Page.player.accX = 0;
        Page.player.setPos(posX, hitBox[1]);
        data[0] = 4;
      }
    } else if (data[0] == 4) {
      if (isAnimDone()) {
        setAction(13, 13, true);
        Page.player.setAction(4, 4, true);
        Page.player.frozen = false;
        Page.player.partner = this;
        Page.player.velY = 0;
        Page.player.velX = 0;
        Page.player.fallVelocity = 0;
        Page.player.fallOffset = 0;
        velX = facingLeft ? -1861 : 1861;
        velY = 2234;
        data[0] = 5;
        canvas.setCameraTarget(posX, canvas.cameraY);
      }
      Page.player.setPos(posX, hitBox[1]);
    } else if (data[0] == 5) {
      accX = 0;
      // While the rider is in anim 4, key mask 292 accelerates at -372 and key mask 1160 at 372,
      // each only while the page is less than 60 pixels from cameraX on that side. applyAccel then
      // keeps the speed in the partner range.
      if (Page.player.animId == 4) {
        if (!GameCanvas.isKeyPressed(292) && !GameCanvas.isKeyHeld(292) || Page.canvas.cameraX - posX >= 60) {
          if ((GameCanvas.isKeyPressed(1160) || GameCanvas.isKeyHeld(1160)) && posX - Page.canvas.cameraX < 60)
            accX = 372;
        } else {
          accX = -372;
        }
      }
      // Without steering, or when more than 60 pixels from the camera, speed returns to the base
      // 1861 in the facing direction.
      if (accX == 0 || GameCanvas.abs(Page.canvas.cameraX - posX) > 60) {
        velX = facingLeft ? -1861 : 1861;
        if (accX != 0)
          posX = Page.canvas.cameraX - posX > 0 ? (posX - 60) : (posX + 60);
      }
    } else if (data[0] == 7) {
      // State 7, set by updateHitCheck, slows by 609 per tick and ends in state 10, facing right.
      if (velX != 0) {
        accX = velX > 0 ? -609 : 609;
      } else {
        facingLeft = false;
        velY = velX = accY = accX = 0;
        data[0] = 10;
      }
    }
    setFlag(4096, true);
    this.lateUpdate();
  }
  public final void updateExit() {
    // With params[0] 0 the collision under the hitbox is cleared every tick.
    if (params[0] == 0) {
      this.updateHitBox();
      GameCanvas.fillCollision(this.hitBox, 0, true);
    }
    if (animId != 1) {
      if (animId == 2 && isAnimDone())
        setAction(0, 0, true);
      // A special attack plays anim 2, which returns to anim 0. A moving type 14 page touching it
      // sets anim 1, writes collision value 4 over the hitbox and stamps the current group, so a
      // partial refresh keeps it in that state.
      if (animId != 2 && Page.player.checkSpecial() && boxesOverlap(hitBox, Page.player.attackBox))
        setAction(2, 2, false);
      for (int i = 0; i < visibleCount; i++) {
        Page other = Page.visible[i];
        if (other.type != 14)
          continue;
        other.updateAttackBox();
        if (other.data[0] == 5 && boxesOverlap(hitBox, other.attackBox)) {
          setAction(1, 1, false);
          GameCanvas.fillCollision(hitBox, 4, false);
          setGroup(GameCanvas.currentGroup, true);
        }
      }
    }
    this.lateUpdate();
  }
  public final void updateHitCheck() {
    for (int i = 0; i < visibleCount; i++) {
      Page other = Page.visible[i];
      if (other.type != 14)
        continue;
      other.updateAttackBox();
      if (other.data[0] != 5 || !boxesOverlap(hitBox, other.attackBox))
        continue;
      // A moving type 14 page that touches this one is reversed, slowed by 609 against its new
      // motion, and put into state 7.
      other.facingLeft = !other.facingLeft;
      other.velX = -other.velX;
      other.accX = other.velX > 0 ? -609 : 609;
      other.data[0] = 7;
      // When the page is a ridable one, the player is thrown off toward page params[0], with the
      // launch point 40 pixels above this page. riseTime and fallTime count the ticks of each leg
      // under 674 gravity, velX spreads the distance over both, and velY takes GameCanvas.sqrt(2 ×
      // 674 × distY).
      if (other.params[0] == 2) {
        short s;
        if ((s = params[0]) >= 0) {
          Page page = Page.pages[s];
          int launchY = subY - 10240;
          int dist = GameCanvas.abs(page.subX - Page.player.subX);
          int distY = GameCanvas.abs(Page.player.subY - launchY);
          int distY2 = GameCanvas.abs((page.hitBox[1] << 8) - launchY);
          int riseTime = GameCanvas.sqrt((long)(2 * distY / 674));
          int fallTime = GameCanvas.sqrt((long)(2 * distY2 / 674));
          if (riseTime + fallTime != 0)
            Page.player.velX = dist / (riseTime + fallTime);
          Page.player.velY = -GameCanvas.sqrt((long)(1348 * distY));
        } else {
          // With no target, a fixed throw of 1861 forward and 3351 up is used.
          Page.player.velX = 1861;
          Page.player.velY = -3351;
        }
        Page.player.velX = Page.player.facingLeft ? -Page.player.velX : Page.player.velX;
        Page.player.setAction(11, 11, true);
        Page.player.setFlag(512, true);
        Page.player.partner = null;
        Page.player.skidding = true;
        Page.player.accY = 0;
        Page.player.accX = 0;
      }
    }
    this.lateUpdate();
  }
  final void updateChase() {
    switch (data[0]) {
      case 1:
        this.updateAttackBox();
        // State 1: a player falling into the attack box is taken in from above (anim 5 then 6),
        // hidden at the box bottom. Side contact plays anim 1 then 6 and places the player against
        // the near edge using distanceToEdge. Both freeze the player.
        if (Page.player.velY > 0 && boxesOverlap(attackBox, Page.player.hitBox)) {
          setAction(5, 6, false);
          Page.player.startFreeze(-1, false, true);
          int x = posX;
          int y = attackBox[3];
          Page.player.hide();
          Page.player.setPos(x, y);
          data[0] = 2;
          GameCanvas.setFlags(true, false, false);
          return;
        }
        if (boxesOverlap(hitBox, Page.player.hitBox)) {
          setAction(1, 6, false);
          Page.player.startFreeze(-1, false, true);
          Page.player.setFacing(facingLeft);
          Page.player.setAction(8, 8, false);
          int x, y = posY;
          if (facingLeft) {
            x = Page.player.distanceToEdge(Page.player.animId, Page.player.frame, Page.player.facing, hitBox[2], false);
          } else {
            x = Page.player.distanceToEdge(Page.player.animId, Page.player.frame, Page.player.facing, hitBox[0], true);
          }
          Page.player.setPos(x, y);
          data[0] = 2;
          GameCanvas.setFlags(true, false, false);
          return;
        }
        break;
      case 2:
        if (isAnimDone()) {
          // Two timers start: data[1] from params[0] and data[2] from params[1]; data[3] counts
          // presses.
          data[1] = params[0];
          data[2] = params[1];
          data[3] = 0;
          Page.player.hide();
          Page.player.setPos(posX, hitBox[1]);
          data[0] = 3;
          return;
        }
        break;
      case 3:
        // Because of short-circuit evaluation, data[2] counts down only on ticks when data[1] did
        // not reach 0. Either timer reaching 0 releases the player.
        if (--data[1] == 0 || --data[2] == 0) {
          Page.player.show();
          Page.player.setCounter(1, 0);
          Page.player.setAction(21, 21, false);
          data[0] = 1;
          Page.player.frozen = false;
          return;
        }
        // Each press restarts data[1]. The params[2]-th press, when params[3] names a target,
        // throws the player: steps from GameCanvas.sqrt of |2dy / 674| (at least 1), velY -674 ×
        // (steps + 1), velX dx / steps. The target page is then put into state 4.
        if (GameCanvas.isKeyPressed(786944)) {
          setAction(2, 6, true);
          data[1] = params[0];
          short s;
          if (++data[3] == params[2] && (s = params[3]) >= 0) {
            setAction(3, 0, true);
            Page.player.setAction(11, 11, true);
            Page.player.show();
            Page.player.frozen = false;
            Page.player.skidding = true;
            int dx = Page.pages[s].posX - Page.player.posX << 8;
            int dy = Page.pages[s].posY - Page.player.posY << 8;
            Page.player.accX = 0;
            Page.player.accY = 674;
            int steps = GameCanvas.sqrt((long)GameCanvas.abs(2 * dy / Page.player.accY));
            if (steps == 0)
              steps = 1;
            Page.player.velY = -Page.player.accY * (steps + 1);
            Page.player.velX = dx / steps;
            data[0] = 1;
            Page.pages[s].data[0] = 4;
            return;
          }
        }
        break;
      case 4:
        // State 4 catches a player arriving from another chaser: with params[3] set it aims velX
        // so the player reaches that page's x in the steps of its drop; otherwise the player's
        // skid is cleared.
        if (boxesOverlap(hitBox, Page.player.hitBox)) {
          short s;
          if ((s = params[3]) >= 0) {
            int dx = Page.pages[s].posX - Page.player.posX << 8;
            int dy = Page.pages[s].hitBox[1] - Page.player.posY << 8;
            Page.player.accY = 674;
            int steps;
            if ((steps = GameCanvas.sqrt((long)GameCanvas.abs(2 * dy / Page.player.accY))) == 0)
              steps = 1;
            Page.player.velY = 0;
            Page.player.velX = dx / steps;
            Page.player.setFacing(Page.player.velX < 0);
          } else {
            Page.player.skidding = false;
          }
          data[0] = 5;
        }
        break;
      default:
        break;
    }
  }
  final void updateDoor() {
    if (animId == 4) {
      // Touching anim 4 opens the door: anim 5 then 6, unless the player is in anim 23.
      if (boxesOverlap(hitBox, Page.player.hitBox) && Page.player.animId != 23)
        setAction(5, 6, true);
    } else if (animId == 5) {
      // State 7 makes leaving view finish the same way, so collision value 4 is filled over the
      // hitbox even if the animation ends off screen.
      setState(7);
      if (isAnimDone())
        GameCanvas.fillCollision(hitBox, 4, true);
    } else if (animId == 6) {
      if (isAnimDone())
        setState(4);
    }
  }
  final void updateLaunch() {
    this.updateAttackBox();
    // step stays 1 in every state except 0, so the camera follows the page only while it is
    // working. State 5 returns before movement and camera.
    int step = 1;
    switch (data[0]) {
      case 0:
        step = 0;
        if (boxesOverlap(attackBox, Page.player.hitBox)) {
          // A non-negative params[1] is the x where the ride ends; the player is frozen onto the
          // page. A negative params[1] skips straight to the drop-off in state 4. Either way the
          // page takes the current group.
          if (params[1] >= 0) {
            data[0] = 1;
            Page.player.setAction(2, 2, false);
            Page.player.startFreeze(-1, true, true);
            Page.player.facingLeft = facingLeft;
            Page.player.setPos(posX, posY);
          } else {
            data[0] = 4;
          }
          setGroup(GameCanvas.currentGroup, true);
        }
        break;
      case 1:
        if (Page.player.isAnimDone()) {
          Page.player.setAction(3, 3, true);
          if (facingLeft) {
            // The page moves at params[0] pixels per tick in its facing once the player's mount
            // animation ends.
            velX = -params[0] << 8;
          } else {
            velX = params[0] << 8;
          }
          data[0] = 2;
        }
        break;
      case 2:
        // Travel ends at or past params[1] in the direction of motion. Example: velX positive,
        // posX 300 and params[1] 320 gives -20 × velX < 0, so it keeps going. Vertical speed is
        // params[3] while either key mask is pressed, otherwise params[2].
        if ((posX - params[1]) * velX >= 0) {
          accY = velY = velX = 0;
          data[0] = 4;
        } else {
          velY = params[2] << 8;
          if (!GameCanvas.isKeyPressed(786944) && !GameCanvas.isKeyPressed(65)) {
            setAction(4, 4, true);
          } else {
            velY = params[3] << 8;
            setAction(3, 3, true);
          }
        }
        break;
      case 3:
        if (isAnimDone()) {
          // The player leaves at 2234 in the facing direction. A riding page then stops in state
          // 5, and a drop-off page re-arms in state 0.
          setAction(9, 0, true);
          Page.player.velX = facingLeft ? -2234 : 2234;
          Page.player.velY = 0;
          Page.player.wantsTurn = true;
          Page.player.frozen = false;
          if (params[1] >= 0) {
            data[0] = 5;
          } else {
            data[0] = 0;
          }
        } else {
          int ax;
          if (facingLeft) {
            // Until the anim ends, the player is kept 3 pixels inside the attack box edge on the
            // facing side.
            ax = Page.player.distanceToEdge(Page.player.animId, Page.player.frame, Page.player.facing, attackBox[0] + 3, true);
          } else {
            ax = Page.player.distanceToEdge(Page.player.animId, Page.player.frame, Page.player.facing, attackBox[2] - 3, false);
          }
          Page.player.setPos(ax, Page.player.posY);
        }
        break;
      case 4:
        if (params[1] >= 0) {
          setAction(6, 6, true);
          Page.player.setAction(11, 11, true);
        } else {
          setAction(8, 8, true);
          Page.player.setAction(11, 11, true);
          Page.player.facingLeft = facingLeft;
          int ax;
          if (facingLeft) {
            ax = Page.player.distanceToEdge(Page.player.animId, Page.player.frame, Page.player.facing, attackBox[0] + 3, true);
          } else {
            ax = Page.player.distanceToEdge(Page.player.animId, Page.player.frame, Page.player.facing, attackBox[2] - 3, false);
          }
          Page.player.setPos(ax, attackBox[3] - 5);
          Page.player.startFreeze(-1, true, true);
        }
        data[0] = 3;
        break;
      case 5:
        return;
      default:
        break;
    }
    setFlag(4096, true);
    this.lateUpdate();
    // While the player is frozen and the page is travelling, the player is held at the page's
    // position after each move.
    if (Page.player.frozen && data[0] == 2)
      Page.player.setPos(posX, posY);
    if (step != 0)
      this.updateCamera(true);
  }
}
