/*
 * Runs every actor of a level from one fixed pool of 96 Actor objects: the player, hostile walkers
 * and flyers, a boss, hazards, switches and the gates they open, pickups, projectiles and one-shot
 * effects. The host calls initWorld once, then resetAll, spawn or setTile on actors taken with
 * acquireActor, and activateAll. After that, each frame runs updateAll, buildDrawList and one or
 * more drawActors calls. Movement is speculative: an actor first moves, then collects push
 * corrections from the tile map and from other actors, and undoes those pushes when blocked.
 * Shared static fields coordinate the actors and the host screen, which reads and drives them
 * through the public static hooks; these cover dialogs, the interaction prompt, switch locking,
 * the boss fight, hit freezes and the damage cooldown.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one pooled actor; the inherited LoopReader state (current, finished, next,
 * setData, setRepeat) is the actor's main animation cursor, and the frame in current is what gets
 * drawn.
 */
public final class Actor extends LoopReader implements GameConstants {

   /**
    * Indexed by facing: 0 gives no horizontal sign, 1 gives -1 (toward smaller x, as faceTarget
    * shows) and 2 gives +1; flipDirection swaps 1 and 2 by computing 3 - facing.
    */
   private static final int[] DIRECTION_SIGN = new int[] { 0, -1, 1 };
   private static GameScreen2 screen;
   private static TileMap tileMap;
   private static Camera camera;
   private static Actor player;
   private static Actor introActor;
   private static Actor introVehicle;
   private static Actor exitActor;
   private static Actor exitEffect;
   private static int actorCount;
   /**
    * Only the first actorCount entries are live. acquireActor hands out the next slot, and
    * updateAll removes an actor by swapping it with the last live one, so the order of the pool
    * changes during play.
    */
   private static Actor[] actorPool = new Actor[96];
   private static Actor firstActor;
   /**
    * Per-type byte records used by initFromData and setAnimation. Byte 0 is the category, 1 the
    * width (read unsigned), 2 the height, 3 the depth, 4 the sprite template, 5 the first
    * animation, 6 and 7 the placement offsets, and 8 the lives. Byte 9 above zero makes the actor
    * settle onto what lies below at activation. Bytes 10 and 11 feed the prompt, and byte 11 is
    * also the switch cost. Animation records start at byte 12.
    */
   public static byte[][] actorData;
   /**
    * Counts updateAll calls; drawActors uses its low bit so that blinking actors show on every
    * other frame.
    */
   private static int loopCount;
   /**
    * While positive, updateAll only counts it down and skips the whole frame; freezeFor can only
    * raise it.
    */
   private static int freezeTimer;
   /**
    * Frames left of the scripted walk out of the level; when it reaches zero, updateAll calls
    * screen.exitLevel and stops updating.
    */
   private static int exitWalkTimer;
   /**
    * Set each frame to a closed gate that is within 600 units at the same height as the player;
    * drawActors stretches the player sprite toward it.
    */
   private static Actor nearbyGate;
   /**
    * Opening progress shared by all gates, so only one gate animates at a time; it counts world
    * units for types 10 and 11 and frames for type 12.
    */
   private static int gateProgress;
   /**
    * Index 0 is horizontal, 1 vertical and 2 the action button. updateAll zeroes all three after
    * each frame, so a value passed to control lasts for one update only.
    */
   private static int[] input = new int[3];
   private static Sprite[] actorTemplates = new Sprite[27];
   private static Sprite[] effectSprites = new Sprite[10];
   private static Sprite bossSprite;
   /**
    * Cleared at the start of every updateAll and set by any actor the player can use this frame;
    * the player updates last, so tryStart sees this frame's candidate.
    */
   private static Actor interactTarget;
   /**
    * Set by the player's tryStart and cleared at the start of the next player update, so the
    * chosen actor sees it on the following frame, because the other actors update before the
    * player.
    */
   private static Actor lockedActor;
   /**
    * The switch that started a minigame; the result arrives through onMinigameDone and is handled
    * by that switch on its next update.
    */
   private static Actor pendingActor;
   private static boolean pendingRejected;
   /**
    * Dialog to show, or -1 for none; the player hands it to screen.setPhase together with
    * messageArg once idle in animation 0.
    */
   private static int messageId;
   private static int messageArg;
   /**
    * Screen event to start, or -1 for none; it is taken the same way as messageId, and the player
    * then enters state 50, which has no handler and waits for setupBoss or endStruggle.
    */
   private static int pendingEvent;
   /**
    * The frame value most recently returned by the player's next(); state 40 compares it with
    * fixed frame values to fire attack boxes and shots.
    */
   private static int playerFrameEvent;
   /**
    * Horizontal shift applied when the player grabs a ledge or vaults, derived from the probe
    * distance minus 48 and signed by facing.
    */
   private static int climbOffset;
   /**
    * Frames of damage immunity after a hit. canSeePlayer and the type 26 blast check fail while it
    * is above zero, and the player blinks during it.
    */
   private static int cooldown;
   /**
    * Set once the attack's damage frame has fired, so state 40 only lets the player fall after the
    * strike has happened.
    */
   private static boolean attackHit;
   /**
    * Whether the last hit emptied the screen's health; landing while it is set starts the death
    * sequence.
    */
   private static boolean fatalHit;
   /**
    * Set while the player is in the dying state; it freezes the boss in its idle animation.
    */
   private static boolean waitFlag;
   /**
    * Whether the player was within range of a type 12 gate on the previous check, so the
    * locked-gate message only shows when the player arrives.
    */
   private static boolean nearPlayer;
   /**
    * Set when the player touches the opened type 12 gate; the next walking frame starts the exit
    * walk.
    */
   private static boolean exitReached;
   /**
    * While set, updatePlayerLogic discards all input, for example during dialogs with the intro
    * actor, the exit struggle or a gate opening.
    */
   private static boolean inputLocked;
   /**
    * While set, the player ignores input and the intro actor pauses; the screen clears it through
    * endDialog.
    */
   private static boolean dialogFlag;
   /**
    * Set when the player comes close to the intro actor; it blocks actions and climbing, is read
    * by isFinished and is cleared when a boss engages.
    */
   private static boolean endFlag;
   /**
    * Scripted per-frame offsets for ledge hanging and climbing; advanceLoop adds them to the
    * player position each frame, with the x offsets mirrored by facing.
    */
   private static LoopReader shiftX = new LoopReader();
   private static LoopReader shiftY = new LoopReader();
   /**
    * Counted when type 8 actors are activated; compared with the screen's count to unlock the type
    * 12 gate and to word the type 8 reward message.
    */
   private static int collectibleCount;
   public static boolean bossActive;
   public static Actor boss;
   /**
    * Lives of the boss right after they are scaled by 13/16 at engagement.
    */
   public static int bossStartLives;
   /**
    * Set to 50 by resetAll. While it is nonzero, category 2 logic runs; the death sequences count
    * it down, and at zero the boss code stops for the rest of the level.
    */
   private static int bossTimer;
   /**
    * 424 units left of the boss's spawn x; the walking bosses turn toward the player when they
    * stop exactly here.
    */
   private static int bossHomeX;
   /**
    * Destination x for the current walk or charge of a category 2 boss, passed to
    * moveWithCollision as an explicit limit.
    */
   private static int bossTargetX;
   /**
    * Boss screen y fixed at engagement, so the camera height stays put during the fight.
    */
   private static int bossScreenY;
   /**
    * While set during an active fight, attack lands no hits at all and resolveImpact ignores
    * projectile contact with the boss; resetAll starts it as true.
    */
   private static boolean bossShielded;
   /**
    * Filled by findActor with up to four matches, and padded with null.
    */
   private static final Actor[] foundActors = new Actor[4];
   /**
    * This type's record from actorData; it stays null for tile and effect actors.
    */
   private byte[] spriteBytes;
   private int category;
   public int type;
   public int lives;
   /**
    * Bits 0 and 1 give a mode and bits 2 to 5 a group number that is used as a range, delay,
    * message line or switch group depending on type.
    */
   private int flags;
   /**
    * Sprite to draw from; null marks a tile actor drawn through the tile renderer.
    */
   private Sprite animState;
   /**
    * Screen position, recomputed from the world position by updateCellBounds.
    */
   private int screenX;
   private int screenY;
   /**
    * Category 5 and type 8 actors are culled by their own world box in buildDrawList instead of by
    * the sprite's visibility check.
    */
   private boolean boxCulled;
   /**
    * Values of 60 and above take the actor out of play: collision, attacks and canInteract all
    * require state < 60; 64 removes the actor once its animation ends.
    */
   private int state;
   /**
    * Step inside the current type's behaviour script; the meaning of each value depends on the
    * branch of update that runs.
    */
   private int phase;
   /**
    * Index of the animation playing on this actor's own cursor, or -1 when it was cleared.
    */
   private int animIndex;
   /**
    * Spawn position; patrol ranges and the vertical bands in pushAgainstWall are measured from it.
    */
   private int homeX;
   private int homeY;
   /**
    * Spawn side, 1 or 2; with a range, side 1 patrols [homeX - range, homeX] and side 2 patrols
    * [homeX, homeX + range].
    */
   private int side;
   /**
    * worldX is the horizontal centre and worldY the bottom edge, so the body spans worldY -
    * spriteHeight + 1 up to worldY.
    */
   private int worldX;
   private int worldY;
   private int velocityX;
   private int velocityY;
   private int facing;
   /**
    * World units: the record bytes times four, so a width byte of 12 gives 48.
    */
   private int spriteWidth;
   private int spriteHeight;
   /**
    * Draw layer; the draw list puts higher depths first, and drawActors stops at minDepth.
    */
   private int depth;
   /**
    * A climbing actor is drawn raised by its height and flipped vertically, and moveWithCollision
    * probes for ledges a row above its body and skips the floor snap.
    */
   private boolean climbing;
   /**
    * Bit sets marking the coarse cell (1024 wide, 1152 tall) of the actor and both neighbours;
    * overlaps uses them as a cheap proximity filter.
    */
   private int xCellMask;
   private int yCellMask;
   /**
    * Set for categories 9 and 10, which update even when the player is far away.
    */
   private boolean physicsEnabled;
   /**
    * Second animation cursor used for overlays and for the y offsets applied through advanceLoop.
    */
   private LoopReader animator = new LoopReader();
   private int counter;
   /**
    * While positive, update does nothing but count it down and buildDrawList hides the actor;
    * takeHit uses it to stagger hit effects.
    */
   private int delayTimer;
   private int timer;
   /**
    * Counts down in update and removes the actor on reaching zero; drawActors makes the last
    * frames blink.
    */
   private int fadeTimer;
   /**
    * Correction gathered by the collision helpers in the current move; undoPush subtracts it, so a
    * positive pushX moves the actor left.
    */
   private int pushX;
   private int pushY;
   private boolean blockedFlag;
   /**
    * The solid actor of category 1, 2 or 6 that blocked the last move; resolveImpact hits it.
    */
   private Actor collidedActor;
   /**
    * Platform actor the player stands on; updatePlatform drops it once the player's centre leaves
    * the platform's span.
    */
   private Actor platformBelow;
   /**
    * Set by takeHit and consumed by the type's script on its next update so that it reacts once.
    */
   private boolean hitStunFlag;
   /**
    * While set, the actor is skipped by collideActors, attack and canInteract and does not hurt
    * the player on contact, until its script clears it.
    */
   private boolean hitFlag;
   /**
    * A frozen actor is not drawn and is ignored by collision and attacks; types 34 and 35 start
    * frozen until a switch thaws them.
    */
   private boolean frozenFlag;
   /**
    * Marks the actor for removal by updateAll; update returns at once for it.
    */
   private boolean removeFlag;
   /**
    * Nonzero for shots from spawnRelative; update removes such a shot once it is more than 720
    * units beyond the player on the side given by the sign.
    */
   private int lockedDirection;
   /**
    * An actor with an owner is skipped by updateAll and moved and updated by its owner instead.
    */
   private Actor owner;
   private Actor attachedEffect;
   /**
    * Link in the draw list that buildDrawList builds and drawActors consumes.
    */
   private Actor nextActor;
   /**
    * Attack boxes as {dx, dy, width, height} in sprite units; attack multiplies them by four and
    * mirrors dx by facing.
    */
   private static final int[] hitOffsetsA = new int[] { 40, 8, 56, 80 };
   private static final int[] hitOffsetsB = new int[] { 45, -50, 96, 40 };
   private static final int[] hitOffsetsC = new int[] { 65, 0, 86, 58 };
   /**
    * Player action animations, indexed by screen.getMode().
    */
   private static final int[] ACTION_ANIMS = new int[] { 28, 29, 30 };
   /**
    * Angles for the three-shot spread of type 7, mirrored by the facing sign.
    */
   private static final int[] SPREAD_ANGLES = new int[] { 20, 16, 12 };
   /**
    * Shot angles for the flying boss when the player is less than 424 units ahead.
    */
   private static final int[] NEAR_SPREAD_ANGLES = new int[] { 95, 82, 72 };
   private static final int[] FAR_SPREAD_ANGLES = new int[] { 80, 71, 65 };
   /**
    * Per-frame y deltas for bobbing pickups, applied through advanceLoop; they sum to zero, so
    * each full cycle returns the pickup to its start height.
    */
   private static final byte[] BOB_OFFSETS = new byte[] { -3, -3, -3, -4, -1, 0, 1, 2, 2, 3, 3, 3, 2, 2, 1, 0, -1, -2, -2 };

   /**
    * Clears per-spawn state but keeps category, type, lives and position, which the callers set.
    */
   private void resetState() {
      this.spriteBytes = null;
      this.flags = 0;
      this.state = 0;
      this.phase = 0;
      this.animIndex = -1;
      // 1536 has bits 9 and 10 set, so only categories 9 and 10 skip the proximity test in
      // isActive.
      this.physicsEnabled = (1 << this.category & 1536) != 0;
      this.boxCulled = this.category == 5 || this.type == 8;
      this.animState = null;
      this.spriteWidth = 0;
      this.spriteHeight = 0;
      this.depth = 1;
      this.velocityX = 0;
      this.velocityY = 0;
      this.facing = 0;
      this.climbing = false;
      this.delayTimer = 0;
      this.timer = 0;
      this.fadeTimer = 0;
      this.counter = 0;
      this.hitStunFlag = false;
      this.hitFlag = false;
      this.frozenFlag = false;
      this.removeFlag = false;
      this.lockedDirection = 0;
      this.platformBelow = null;
      this.owner = null;
      this.attachedEffect = null;
      // Both cursors get empty frame data, so a reused pool slot does not keep the animation of
      // its previous occupant.
      this.setData(null, 1);
      this.animator.setData(null, 1);
   }

   /**
    * Used for tile actors and effects; type -1 keeps every type-specific branch of update and
    * activate from firing.
    */
   private void resetActor(int category, int unused) {
      this.category = category;
      this.type = -1;
      resetState();
      this.setState(0);
   }

   /**
    * Loads the type's record and starts its first animation; side sets both the patrol side and
    * the initial facing.
    */
   private void initFromData(int type, int side, int flags) {
      this.category = actorData[type][0];
      this.type = type;
      resetState();
      this.flags = flags;
      this.side = side;
      this.facing = side;
      this.spriteBytes = actorData[type];
      // The width byte is read unsigned and the height byte signed; both are then multiplied by
      // four below.
      this.spriteWidth = this.spriteBytes[1] & 255;
      this.spriteHeight = this.spriteBytes[2];
      this.depth = this.spriteBytes[3];
      this.spriteWidth <<= 2;
      this.spriteHeight <<= 2;
      this.lives = this.spriteBytes[8];
      // Category 2 actors all share the boss sprite built by loadBoss; the others take their
      // template from byte 4.
      if(this.category == 2) {
         this.animState = bossSprite;
      } else {
         byte template = this.spriteBytes[4];
         this.animState = actorTemplates[template];
      }

      this.setAnimation(this.spriteBytes[5], this);
      this.setState(this.state);
   }

   /**
    * Ids below 20 pack the side into the low bit: id 7 gives type 3 on side 2, and id 6 gives type
    * 3 on side 1. Larger ids map to type id - 10 on side 2, so 24 gives type 14.
    */
   public final void spawn(int id, int flags) {
      int side = 2;
      if(id < 20) {
         side = (id & 1) + 1;
         id >>= 1;
      } else {
         id -= 10;
      }

      // Types 28, 30 and 31 are always placed on side 1, which puts their pushAgainstWall ranges
      // to the left of home.
      if(id == 28 || id == 30 || id == 31) {
         side = 1;
      }

      this.initFromData(id, side, flags);
   }

   /**
    * Turns the slot into a tile actor of category 11 with no sprite; current holds the tile frame
    * and depth 5 or 0 puts it in front of or behind everything.
    */
   public final void setTile(int frame, boolean front) {
      this.resetActor(11, -1);
      this.current = frame;
      this.depth = front?5:0;
   }

   /**
    * Runs once per actor after the level is placed, in draw-list order, through activateAll.
    */
   private void activate() {
      // Drops the actor onto whatever lies within 24 units below; homeY then follows, so patrol
      // bands start from the settled height.
      if(this.spriteBytes != null && this.spriteBytes[9] > 0) {
         this.canDrop(24);
         this.homeY = this.worldY;
      }

      int mode = this.flags & 3;
      switch(this.type) {
      case 0:
         // Registers the player; updateAll, isActive and much of update dereference player, so a
         // type 0 actor must exist before the first update.
         player = this;
         break;
      case 6:
         this.climbing = true;
         break;
      case 8:
         this.setAnimation(1, this.animator);
         // Each type 8 actor adds to the count that the type 12 gate and the reward message
         // compare against.
         ++collectibleCount;
         break;
      case 9:
         this.setAnimation(1, this.spawnEffect(7, 0, 0));
         break;
      case 10:
      case 11:
      case 12:
         // The companion is acquired after activateAll built its list, so it would never be
         // reached by that walk; it is activated here directly.
         Actor frame = acquireActor();
         frame.initFromData(36, 2, 0);
         frame.setPosition(this.worldX, this.worldY, false);
         frame.activate();
         break;
      case 26:
         // Mode 0 starts a type 26 hazard already armed (phase 2), so the first touch triggers it.
         if(mode == 0) {
            this.setAnimation(1, this);
            this.phase = 2;
         }
         break;
      case 28:
         introActor = this;
         break;
      case 34:
      case 35:
         // Types 34 and 35 start hidden and intangible until a category 5 switch of their group
         // thaws them.
         this.frozenFlag = true;
         break;
      default:
         break;
      }

      if(this.category == 8) {
         // Repeat 0 keeps the bobbing running; update adds each delta to worldY.
         this.animator.setData(BOB_OFFSETS, 1);
         this.animator.setRepeat(0);
      }

      this.updateCellBounds();
      if(this.type == 36) {
         // The shift is applied after updateCellBounds and is lost at the next recomputation.
         this.screenX += 21;
      }

   }

   public final int getData(int index) {
      return this.spriteBytes[index];
   }

   /**
    * With useOffset, the record's offsets are added in sprite units times four and y is raised by
    * one unit; the home position is reset to the result.
    */
   public final void setPosition(int x, int y, boolean useOffset) {
      if(useOffset) {
         x += this.spriteBytes[6] << 2;
         y += (this.spriteBytes[7] << 2) - 1;
      }

      this.homeX = x;
      this.worldX = x;
      this.homeY = y;
      this.worldY = y;
      this.updateCellBounds();
   }

   /**
    * Speed is signed by facing, so a negative speed moves the actor backwards, and facing 0 gives
    * no horizontal motion.
    */
   private void setScaledVelocity(int speed, int velocityY) {
      this.velocityX = speed * DIRECTION_SIGN[this.facing];
      this.velocityY = velocityY;
   }

   /**
    * The vertical component is negated, so a positive screen.scaleY result moves the actor up.
    */
   private void setVelocityFromTable(int angle, int speed) {
      this.velocityX = screen.scaleX(angle, speed);
      this.velocityY = -screen.scaleY(angle, speed);
   }

   private void translate(int dx, int dy) {
      this.worldX += dx;
      this.worldY += dy;
   }

   private void applyVelocity() {
      this.worldX += this.velocityX;
      this.worldY += this.velocityY;
   }

   /**
    * Adds 16 per frame up to 90; from -80, eleven frames bring it to 96, which is capped to 90.
    */
   private void applyGravity() {
      this.velocityY += 16;
      if(this.velocityY >= 90) {
         this.velocityY = 90;
      }

      this.applyVelocity();
   }

   /**
    * Landing is only tested while descending, against tiles and against categories 4 and 7 (mask
    * 144). It returns true on the landing frame and leaves velocityY unchanged for the caller to
    * reset.
    */
   private boolean fallStep() {
      boolean landed = false;
      this.applyGravity();
      if(this.velocityY > 0) {
         this.clearCollision();
         this.pushDown(this.velocityY);
         this.collideActors(0, this.velocityY, 144, false);
         if(this.blockedFlag) {
            this.undoPush();
            landed = true;
         }
      }

      return landed;
   }

   // Probes dy units below; returns true when nothing is there to stand on.
   private boolean canDrop(int dy) {
      this.worldY += dy;
      this.clearCollision();
      this.pushDown(dy);
      this.collideActors(0, dy, 144, false);
      boolean free;
      // When blocked, the probe move is reduced by the gathered push, so the actor ends up resting
      // on the surface that stopped it instead of back at its start.
      if(free = !this.blockedFlag) {
         this.worldY -= dy;
      } else {
         this.worldY -= this.pushY;
      }

      return free;
   }

   private void stopMoving() {
      this.velocityY = 0;
      this.velocityX = 0;
   }

   /**
    * Used only for facing values 1 and 2.
    */
   private void flipDirection() {
      this.facing = 3 - this.facing;
   }

   private void faceTarget() {
      // A player at the same x counts as to the right.
      if(player.worldX - this.worldX < 0) {
         this.facing = 1;
         return;
      }

      this.facing = 2;
   }

   /**
    * For example, worldX 2500 gives screenX 468 and cell 2, whose mask has bits 1, 2 and 3 set.
    * Cells 2 and 4 then share bit 3 and pass overlaps, while cells 2 and 5 do not.
    */
   private void updateCellBounds() {
      this.screenX = this.worldX * 48 / 256;
      this.screenY = this.worldY * 27 / 144;
      int cellX = this.worldX / 1024;
      int cellY = this.worldY / 1152;
      this.xCellMask = 1 << cellX + 1 | 1 << cellX | 1 << cellX - 1;
      this.yCellMask = 1 << cellY + 1 | 1 << cellY | 1 << cellY - 1;
   }

   /**
    * Returns the reader's current value times four times scale and advances it. Once the reader
    * reports finished, its data is dropped, so later calls add nothing more.
    */
   private static int advanceLoop(LoopReader reader, int scale) {
      int offset = 0;
      if(!reader.finished) {
         offset = (reader.current << 2) * scale;
         reader.next();
         if(reader.finished) {
            reader.setData(null, 1);
         }
      }

      return offset;
   }

   /**
    * Actors of other categories update and draw only while their coarse cells touch the player's,
    * which freezes distant actors.
    */
   private boolean isActive() {
      return this.physicsEnabled || this.overlaps(player);
   }

   /**
    * True only when the other actor has exactly the same worldY and lies ahead in this actor's
    * facing, strictly beyond min and, unless max is 0, strictly short of max. For example, a
    * distance of 100 ahead with min 80 and max 180 passes.
    */
   private boolean isInRangeOf(Actor other, int min, int max) {
      int dx = other.worldX - this.worldX;
      int dy = other.worldY - this.worldY;
      int ahead = DIRECTION_SIGN[this.facing] * dx;
      return dy == 0 && (max == 0 || ahead < max) && ahead > min;
   }

   /**
    * Also records the player's frame values for the attack events in state 40.
    */
   public final int next() {
      int value = super.next();
      if(this == player) {
         playerFrameEvent = value;
      }

      return value;
   }

   /**
    * A negative index clears the target. The frames always come from this actor's record even when
    * the target is another reader, such as shiftX, animator or an effect.
    */
   private void setAnimation(int index, LoopReader target) {
      byte[] frames = null;
      byte repeat = 0;
      byte step = 1;
      if(index >= 0) {
         // Re-requesting the looping animation that is already running does nothing, which keeps
         // it from restarting every frame; a finite animation restarts.
         if(target == this && index == this.animIndex && this.repeatLimit == 0) {
            return;
         }

         // Records are variable length and each starts with its total length; for index 2 with
         // records of lengths 7 and 5, the offset goes 12, 19, 24.
         int offset = 12;
         int skip = index;

         while(--skip >= 0) {
            offset += this.spriteBytes[offset];
         }

         // The three header bytes are the length, the repeat count and the step, so a record holds
         // length - 3 frames.
         int length = this.spriteBytes[offset++] - 3;
         repeat = this.spriteBytes[offset++];
         step = this.spriteBytes[offset++];
         frames = new byte[length];

         for(int i = 0; i < length; ++i) {
            frames[i] = this.spriteBytes[offset++];
         }
      }

      target.setData(frames, step);
      target.setRepeat(repeat);
      if(this == target) {
         this.animIndex = index;
      }

   }

   /**
    * Returns whether the button was pressed, so the caller skips crouching and walking this frame.
    * With a target in reach, the press only locks that target, and with no target it starts the
    * action the screen's mode selects.
    */
   private boolean tryStart(boolean pressed) {
      if(endFlag) {
         pressed = false;
      }

      int action = -1;
      if(pressed) {
         if(interactTarget != null) {
            lockedActor = interactTarget;
         } else {
            action = screen.getMode();
         }
      }

      if(action >= 0) {
         // Full standing height of 240 for the attack; crouching uses 120.
         this.spriteHeight = 240;
         this.stopMoving();
         this.setAnimation(ACTION_ANIMS[action], this);
         this.setState(40);
         attackHit = false;
      }

      return pressed;
   }

   /**
    * Zero leaves facing alone and returns false; any other value faces that way and enters walking
    * state 2.
    */
   private boolean setFacingDirection(int direction) {
      boolean moving = direction != 0;
      if(direction < 0) {
         this.facing = 1;
      } else if(direction > 0) {
         this.facing = 2;
      }

      if(moving) {
         this.setState(2);
      }

      return moving;
   }

   private boolean tryCrouch(int direction) {
      boolean crouching;
      if(crouching = direction > 0) {
         this.spriteHeight = 120;
         this.setAnimation(4, this);
         this.setState(1);
         this.stopMoving();
      }

      return crouching;
   }

   /**
    * Called on the player with the x of the damage source. The player turns toward the source and
    * is knocked away from it: facing 2 gives -20. State 62 then runs only the shared gravity and
    * landing code, where fatalHit starts the death sequence.
    */
   private void hurtPlayer(int sourceX, int anim) {
      fatalHit = screen.loseHealth();
      int dx;
      if((dx = this.worldX - sourceX) < 0) {
         this.facing = 2;
      } else if(dx > 0) {
         this.facing = 1;
      }

      this.velocityX = this.facing == 1?20:-20;
      this.velocityY = -50;
      this.platformBelow = null;
      this.spriteHeight = 240;
      this.depth = 1;
      this.setAnimation(anim, this);
      this.setState(62);
      if(fatalHit) {
         bossActive = false;
      } else {
         // The cooldown lasts 45 frames during a boss fight and 30 otherwise.
         cooldown = bossActive?45:30;
      }

      camera.setLocked(false);
      screen.applyDamage(false);
   }

   /**
    * Drops the platform once the centre leaves [left, left + width).
    */
   private void updatePlatform() {
      if(this.platformBelow != null) {
         int left = this.platformBelow.worldX - (this.platformBelow.spriteWidth >> 1);
         if(!(this.worldX >= left && this.worldX < left + this.platformBelow.spriteWidth)) {
            this.platformBelow = null;
         }
      }

   }

   /**
    * Counter and timer reset here, so callers must set a new timer after calling setState, as
    * endStruggle does.
    */
   private void setState(int state) {
      this.state = state;
      this.counter = 0;
      this.timer = 0;
   }

   /**
    * With no lives left, the actor only shows a burst effect and stays as it is. Otherwise it
    * loses a life and runs update at once, so its script reacts within the same attack.
    */
   private void takeHit(int delay) {
      if(this.lives <= 0) {
         this.spawnCenteredEffect(4);
         return;
      }

      this.hitStunFlag = true;
      this.hitFlag = true;
      --this.lives;
      this.update();
      // Category 1 scores; categories 6 and 4 get no hit effect.
      if(this.category == 1) {
         screen.addSmallScore();
      } else if(this.category == 6 || this.category == 4) {
         return;
      }

      Actor effect = this.spawnEffect(2, 0, -48);
      // For category 7, delay is the order of this hit within the attack (0, 1, 2...), so several
      // struck actors start their reactions and effects one frame apart.
      if(this.category == 7) {
         this.timer = delay;
         effect.delayTimer = delay;
      }

   }

   /**
    * Returns true when there is no horizontal speed, or when the move ended against something
    * horizontal: a wall, a ledge found at the leading edge, or a range limit. A range above zero
    * overrides limitX; a limitX of 0 means no limit.
    */
   private boolean moveWithCollision(int range, int limitX) {
      if(this.velocityX == 0) {
         return true;
      }

      this.applyVelocity();
      this.clearCollision();
      this.resolveWalls(this.velocityX, this.velocityY, false);
      int moveX = this.velocityX;
      int x = this.worldX - this.pushX;
      int y = this.worldY - this.pushY;
      int remaining = moveX - this.pushX;
      int edgeX;
      if(moveX < 0) {
         edgeX = x - (this.spriteWidth >> 1);
      } else {
         edgeX = x + (this.spriteWidth >> 1);
      }

      // A climbing actor probes the row just above its head, so it turns where the ceiling ends.
      if(this.climbing) {
         y -= this.spriteHeight + 1;
      }

      int[] push;
      if((push = tileMap.findLedge(edgeX, y, remaining)) != null) {
         this.addPush(push);
      }

      if(range > 0) {
         if(this.velocityX < 0) {
            // For example, side 2, homeX 1000 and range 600 stop movement at 1600 going right and
            // at 1000 going left.
            limitX = this.side == 1?this.homeX - range:this.homeX;
         } else if(this.velocityX > 0) {
            limitX = this.side == 1?this.homeX:this.homeX + range;
         }
      }

      if(limitX > 0) {
         this.clampHorizontal(limitX, this.velocityX);
      }

      if(!this.climbing) {
         this.pushDown(this.velocityY);
      }

      boolean hitWall = false;
      // A vertical correction alone is not a wall, so hitWall is only true when something moved x
      // back.
      if(this.blockedFlag) {
         this.undoPush();
         hitWall = this.pushX != 0;
      }

      return hitWall;
   }

   /**
    * Moves, then confines the actor to a horizontal range on its side of home and to an optional
    * vertical band, returning true when something stopped it. rangeY above zero allows [homeY -
    * rangeY, homeY], below zero [homeY, homeY - rangeY], and 0 means no band. With range 0 a
    * horizontally moving actor cannot leave homeX.
    */
   private boolean pushAgainstWall(int range, int rangeY) {
      this.applyVelocity();
      this.clearCollision();
      if(this.velocityX != 0) {
         int limitX;
         if(this.velocityX < 0) {
            limitX = this.side == 1?this.homeX - range:this.homeX;
         } else {
            limitX = this.side == 1?this.homeX:this.homeX + range;
         }

         this.resolveWalls(this.velocityX, this.velocityY, false);
         this.clampHorizontal(limitX, this.velocityX);
      }

      if(this.velocityY != 0) {
         int overshoot = 0;
         if(rangeY > 0) {
            if(this.velocityY < 0) {
               // For example, homeY 1000 and rangeY 400 stop an upward move at 600.
               overshoot = this.homeY - (this.worldY + rangeY);
            } else {
               overshoot = this.worldY - this.homeY;
            }
         } else if(rangeY < 0) {
            if(this.velocityY < 0) {
               overshoot = this.homeY - this.worldY;
            } else {
               overshoot = this.worldY + rangeY - this.homeY;
            }
         }

         if(overshoot > 0) {
            this.pushY += this.velocityY > 0?overshoot:-overshoot;
            this.blockedFlag = true;
         }
      }

      if(this.blockedFlag) {
         this.undoPush();
      }

      return this.blockedFlag;
   }

   /**
    * Horizontal distance strictly under range, with the same worldY required.
    */
   private boolean inPlayerRange(int range) {
      int dx = player.worldX - this.worldX;
      int dy = player.worldY - this.worldY;
      return -dx < range && dx < range && dy == 0;
   }

   /**
    * Faces the player, then the negated speed pushes the actor away: with the player to the right,
    * speed 96 gives velocityX -96.
    */
   private void launch(int speed, int velocityY) {
      this.faceTarget();
      this.setScaledVelocity(-speed, velocityY);
   }

   /**
    * Offsets are in sprite units, mirrored by facing. A nonzero speed gives the child this actor's
    * facing and registers it for out-of-range removal; speed 0 leaves the child facing 0, so
    * callers set its motion themselves.
    */
   private Actor spawnRelative(int id, int dx, int dy, int speed) {
      int direction = speed == 0?0:this.facing;
      int offsetX = dx * (DIRECTION_SIGN[this.facing] << 2);
      int offsetY = dy << 2;
      Actor child = acquireActor();
      child.initFromData(id, direction, 0);
      child.setPosition(this.worldX + offsetX, this.worldY + offsetY, false);
      child.setScaledVelocity(speed, 0);
      if(speed != 0) {
         child.lockedDirection = speed;
      }

      return child;
   }

   // Inserts this actor into the draw list, ordered by depth and then by y.
   private void insertIntoDrawList() {
      Actor previous = null;
      Actor cursor = firstActor;

      while(true) {
         int dy = 0;
         int dDepth = 0;
         if(cursor != null) {
            dy = cursor.worldY - this.worldY;
            dDepth = cursor.depth - this.depth;
         }

         // Actors already in the list with greater depth, or with the same depth and a larger
         // worldY, stay ahead; so the list runs from high depth to low, and from larger y to
         // smaller within a depth. Ties go in front of existing entries.
         if(dDepth < 0 || dDepth == 0 && dy <= 0) {
            break;
         }

         previous = cursor;
         cursor = cursor.nextActor;
      }

      this.nextActor = cursor;
      if(previous == null) {
         firstActor = this;
         return;
      }

      previous.nextActor = this;
   }

   /**
    * Matches type and the group bits (flags & 60). It returns the match with the lowest pool
    * index, because the scan runs downward, and lists all matches in foundActors.
    */
   private static Actor findActor(int type, int group) {
      Actor found = null;
      int count = 0;
      int index = actorCount;

      while(--index >= 0) {
         Actor actor = actorPool[index];
         if(actor.type == type && (actor.flags & 60) == group) {
            found = actor;
            foundActors[count++] = actor;
         }
      }

      while(count < 4) {
         foundActors[count++] = null;
      }

      return found;
   }

   private void clearCollision() {
      this.pushY = 0;
      this.pushX = 0;
      this.blockedFlag = false;
      this.collidedActor = null;
   }

   private void addPush(int[] push) {
      this.pushX += push[0];
      this.pushY += push[1];
      this.blockedFlag = true;
   }

   private void undoPush() {
      this.worldX -= this.pushX;
      this.worldY -= this.pushY;
   }

   /**
    * Centred spans with strict comparisons, so edges that only touch do not count: at worldX 100
    * and width 40 against x 130 and width 20, the reach is 30 and 130 < 130 fails.
    */
   private boolean overlapsX(int x, int width) {
      int reach = (this.spriteWidth >> 1) + (width >> 1);
      return x + reach > this.worldX && x < this.worldX + reach;
   }

   /**
    * Bodies are anchored at the bottom; an actor of zero height never overlaps, which is how a
    * collapsed platform becomes intangible.
    */
   private boolean overlapsY(int y, int height) {
      return this.spriteHeight > 0 && y < this.worldY + height && y > this.worldY - this.spriteHeight;
   }

   /**
    * The other actor must be in play and not mid-hit, and the two bodies must overlap on both
    * axes.
    */
   private boolean canInteract(Actor other) {
      return other.state < 60 && !other.hitFlag && this.overlapsX(other.worldX, other.spriteWidth) && this.overlapsY(other.worldY, other.spriteHeight);
   }

   private boolean canSeePlayer() {
      return cooldown <= 0 && this.state < 60 && this.canInteract(player);
   }

   /**
    * True when the coarse cells differ by at most two, since each mask covers three neighbouring
    * cells.
    */
   private boolean overlaps(Actor other) {
      return (this.xCellMask & other.xCellMask) != 0 && (this.yCellMask & other.yCellMask) != 0;
   }

   /**
    * Asks the tile map for the floor below the already corrected position, limited to the move
    * still left, and adds any correction; returns whether floor was found.
    */
   private boolean pushDown(int dy) {
      int x = this.worldX - this.pushX;
      int y = this.worldY - this.pushY;
      int remaining = dy - this.pushY;
      int[] push;
      if((push = tileMap.resolveSlide(x, y, remaining)) != null) {
         this.addPush(push);
      }

      return push != null;
   }

   /**
    * Probes tile corners in a fixed order: bottom corners, then top corners, then side midpoints.
    * Each probe only runs while nothing has been found yet, so at most one wall push is added per
    * call. Upward motion is dropped for the bottom probes, and stepUp raises the bottom probe 12
    * units so small steps do not stop a walker.
    */
   private boolean resolveWalls(int dx, int dy, boolean stepUp) {
      int x = this.worldX - this.pushX;
      int left = x - (this.spriteWidth >> 1);
      int right = left + this.spriteWidth - 1;
      int bottom = this.worldY - this.pushY;
      int top = bottom + 1 - this.spriteHeight;
      int middle = bottom + 1 - (this.spriteHeight >> 1);
      if(stepUp) {
         bottom -= 12;
      }

      int moveX = dx - this.pushX;
      int moveY = dy - this.pushY;
      int[] push = null;
      if(moveX > 0 || moveY > 0) {
         if(moveY < 0) {
            push = tileMap.findWall(right, bottom, moveX, 0);
         } else {
            push = tileMap.findWall(right, bottom, moveX, moveY);
         }
      }

      if(push == null && (moveX < 0 || moveY > 0)) {
         if(moveY < 0) {
            push = tileMap.findWall(left, bottom, moveX, 0);
         } else {
            push = tileMap.findWall(left, bottom, moveX, moveY);
         }
      }

      if(push == null && (moveX > 0 || moveY < 0)) {
         push = tileMap.findWall(right, top, moveX, moveY);
      }

      if(push == null && (moveX < 0 || moveY < 0)) {
         push = tileMap.findWall(left, top, moveX, moveY);
      }

      if(push == null && moveX > 0) {
         push = tileMap.findWall(right, middle, moveX, 0);
      }

      if(push == null && moveX < 0) {
         push = tileMap.findWall(left, middle, moveX, 0);
      }

      if(push != null) {
         this.addPush(push);
      }

      return push != null;
   }

   /**
    * Tests this body against each other actor whose category is in categoryMask, that is in play,
    * that is neither frozen, hit nor removed, and whose coarse cells are near. Sweep stretches
    * this body back over the horizontal travel, so a fast shot also hits what it passed.
    */
   private void collideActors(int dx, int dy, int categoryMask, boolean sweep) {
      int index = actorCount;

      while(--index >= 0) {
         Actor other = actorPool[index];
         if(other != this && !other.frozenFlag && !other.hitFlag && !other.removeFlag && (1 << other.category & categoryMask) != 0 && other.spriteHeight != 0 && other.state < 60 && this.overlaps(other)) {
            int x = this.worldX - this.pushX;
            int y = this.worldY - this.pushY;
            int moveX = dx - this.pushX;
            int moveY = dy - this.pushY;
            int width = this.spriteWidth;
            if(sweep) {
               int distance = moveX > 0?moveX:-moveX;
               x -= moveX >> 1;
               width += distance;
            }

            int left = x - (this.spriteWidth >> 1);
            int otherLeft = other.worldX - (other.spriteWidth >> 1);
            // Positive when this bottom is below the other actor's top.
            int overlapY = y + other.spriteHeight - other.worldY;
            if(left + width > otherLeft && left < otherLeft + other.spriteWidth) {
               boolean centerInside = x >= otherLeft && x < otherLeft + other.spriteWidth;
               switch(other.category) {
               case 1:
               case 2:
               case 6:
               case 7:
                  // Solid actors push this body out sideways by the penetration depth; category 7
                  // blocks without being recorded as collidedActor, so resolveImpact never hits
                  // it.
                  if(overlapY > 0 && y - this.spriteHeight < other.worldY) {
                     if(moveX > 0) {
                        this.pushX += left + width - otherLeft;
                     } else if(moveX < 0) {
                        this.pushX += left - (otherLeft + other.spriteWidth);
                     }

                     this.blockedFlag = true;
                     if(other.category != 7) {
                        this.collidedActor = other;
                     }
                  }
                  break;
               case 4:
                  // A platform only catches a body whose centre is over it and whose penetration
                  // is no more than this frame's fall plus 12, so walking into its side does not
                  // lift the body onto it.
                  if(centerInside && overlapY > 0 && moveY + 12 >= overlapY) {
                     this.pushY += overlapY;
                     this.platformBelow = other;
                     this.blockedFlag = true;
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   /**
    * Pushes back past the limit in the direction of travel: moving left with limit 1000 from a
    * corrected x of 990 adds -10, and undoPush restores 1000.
    */
   private void clampHorizontal(int limitX, int dx) {
      int x = this.worldX - this.pushX;
      int over = x - limitX;
      if(dx < 0) {
         if(over < 0) {
            this.pushX += over;
            this.blockedFlag = true;
         }
      } else if(dx > 0 && over > 0) {
         this.pushX += over;
         this.blockedFlag = true;
      }

   }

   /**
    * Per-frame step for every actor except the player's own script, which is in updatePlayerLogic;
    * the order of early returns sets priority.
    */
   private void update() {
      if(this.category == 11) {
         return;
      }

      if(this.removeFlag) {
         return;
      }

      // delayTimer pauses the whole actor, including its animation.
      if(this.delayTimer > 0) {
         --this.delayTimer;
         return;
      }

      if(!this.isActive()) {
         return;
      }

      if(this.animState != null) {
         this.next();
      }

      // State 64 only lets the animation finish before removal.
      if(this.state == 64) {
         if(this.finished) {
            this.removeFlag = true;
         }

         return;
      }

      // The start position is kept so an attached effect can move by the same net amount.
      int startX = this.worldX;
      int startY = this.worldY;
      if(this == player) {
         this.updatePlayerLogic();
      } else if(this == introActor) {
         // The intro script pauses while a dialog is open and waits out timer between phases.
         if(!dialogFlag) {
            if(this.timer > 0) {
               --this.timer;
            } else {
               boolean becomesBoss = (this.flags & 3) != 0;
               switch(this.phase) {
               case 0: {
                  int dx = player.worldX - this.worldX;
                  int dy = player.worldY - this.worldY;
                  // A Manhattan distance under 900 sets endFlag, which blocks player actions and
                  // climbing until a boss engages.
                  if((dx < 0?-dx:dx) + (dy < 0?-dy:dy) < 900) {
                     endFlag = true;
                  }

                  // An intro actor with mode bits set waits for the player within 500 units,
                  // otherwise 280, at the same height; its message is 90 plus its group.
                  if(this.inPlayerRange(becomesBoss?500:280)) {
                     messageId = (this.flags >> 2 & 15) + 90;
                     messageArg = 0;
                     dialogFlag = true;
                     inputLocked = true;
                     this.timer = 10;
                     ++this.phase;
                  }
                  break;
               }
               case 1:
                  // When mode bits are set, the intro actor becomes a category 2 boss in place, so
                  // the boss branch takes over from the next update with counter 3.
                  if(becomesBoss) {
                     this.category = 2;
                     introActor = null;
                     inputLocked = false;
                     this.counter = 3;
                     this.phase = 0;
                     break;
                  }

                  // The first pass only spawns the type 29 actor and starts its animation 1; the
                  // later passes wait for that animation to finish.
                  if(introVehicle == null) {
                     introVehicle = acquireActor();
                     introVehicle.initFromData(29, 0, 0);
                     introVehicle.setPosition(this.worldX + 160, this.worldY - 185, false);
                     introVehicle.setAnimation(1, introVehicle);
                     break;
                  }

                  if(introVehicle.finished) {
                     introVehicle.setAnimation(0, introVehicle);
                     this.timer = 10;
                     ++this.phase;
                  }
                  break;
               // Moves back and up at 8 per frame, capped at 24 above home in the next phase,
               // until it is 150 units past the vehicle.
               case 2:
                  this.setScaledVelocity(-16, -8);
                  this.setAnimation(4, this);
                  ++this.phase;
                  break;
               case 3:
                  this.applyVelocity();
                  if(this.velocityY < 0) {
                     int minY = this.homeY - 24;
                     if(this.worldY <= minY) {
                        this.worldY = minY;
                        this.velocityY = 0;
                     }
                  }

                  if(this.worldX > introVehicle.worldX + 150) {
                     this.stopMoving();
                     ++this.phase;
                  }
                  break;
               case 4:
                  introVehicle.setAnimation(2, introVehicle);
                  ++this.phase;
                  break;
               // Both actors are removed together and input is released, ending the intro.
               case 5:
                  if(introVehicle.finished) {
                     introVehicle.removeFlag = true;
                     this.removeFlag = true;
                     introActor = null;
                     introVehicle = null;
                     inputLocked = false;
                  }
                  break;
               default:
                  break;
               }
            }
         }
      } else if(this.type == 8) {
         // The overlay cursor advances every frame, even while the actor is in use.
         this.animator.next();
         if(this.state != 61) {
            boolean inReach;
            if(player.state < 60) {
               // It becomes the prompt target when it faces the player at the same height and the
               // player faces it from 81 to 179 units away.
               inReach = this.isInRangeOf(player, 0, 0) && player.isInRangeOf(this, 80, 180);
            } else {
               inReach = false;
            }

            if(inReach) {
               interactTarget = this;
            }
         }

         // The timer only counts while animation 5 is finished; then the reward is granted. For
         // example, with 3 type 8 actors counted and addBonus returning 2, message 111 is shown
         // with argument 1.
         if(this.animIndex == 5 && this.finished && --this.timer <= 0) {
            this.setAnimation(6, this);
            this.animator.setData(null, 1);
            this.state = 66;
            int collected = screen.addBonus();
            messageId = collected == collectibleCount?110:111;
            messageArg = collectibleCount - collected;
            dialogFlag = true;
            inputLocked = false;
         }

         // Locking this actor marks it as exitActor, locks input and queues screen event 0, which
         // the idle player starts.
         if(this.state < 60 && lockedActor == this) {
            exitActor = this;
            inputLocked = true;
            pendingEvent = 0;
            this.state = 61;
         }
      } else {
         byCategory:
         switch(this.category) {
         case 0:
            // Category 0 actors talk once: after their message they enter state 61 and stop
            // offering a prompt.
            if(this.state != 61) {
               if(this.isInRangeOf(player, 0, 0) && player.isInRangeOf(this, 80, 200)) {
                  interactTarget = this;
               }

               if(lockedActor == this) {
                  int line = this.flags >> 2 & 15;
                  int base = 0;
                  // Message id is the group plus 50 for type 2, 60 for type 1, 70 for type 3 and 0
                  // otherwise.
                  if(this.type == 2) {
                     base = 50;
                  } else if(this.type == 1) {
                     base = 60;
                  } else if(this.type == 3) {
                     base = 70;
                  }

                  messageId = line + base;
                  messageArg = 0;
                  dialogFlag = true;
                  this.state = 61;
               }
            }
            break;
         case 1:
            // Contact damage is suspended while the actor is mid-hit.
            if(!this.hitFlag && this.canSeePlayer()) {
               player.hurtPlayer(this.worldX, 25);
            }

            if(this.state != 63) {
               byType:
               switch(this.type) {
               case 4: {
                  // The patrol range is (group + 1) * 300, so group 2 allows 900 units.
                  int range = this.flags >> 2 & 15;
                  // A hit knocks the walker 96 away from the player; phase 2 then slows it.
                  if(this.hitStunFlag) {
                     this.launch(96, 0);
                     this.setAnimation(0, this);
                     this.phase = 2;
                     break;
                  }

                  switch(this.phase) {
                  case 0:
                     this.setScaledVelocity(12, 0);
                     this.setAnimation(2, this);
                     ++this.phase;
                     // hitFlag stays set from the hit until the walker starts patrolling again, so
                     // it cannot be hit twice in one knockback.
                     this.hitFlag = false;
                     break byType;
                  case 1:
                     if(this.moveWithCollision((range + 1) * 300, 0)) {
                        this.stopMoving();
                        this.flipDirection();
                        break;
                     }
                     break byType;
                  case 2:
                     if(this.moveWithCollision(0, 0)) {
                        this.stopMoving();
                     } else {
                        // With decel 24, a knockback of -96 goes -72, -48, -24 and then 0, four
                        // frames.
                        this.velocityX = approach(0, this.velocityX, 12, 0, 24);
                     }

                     // A surviving walker falls through to phase 0 and resumes; one with no lives
                     // scores and fades out over 40 frames.
                     if(this.velocityX == 0) {
                        if(this.lives > 0) {
                           break;
                        }

                        screen.addMediumScore();
                        this.fadeTimer = 40;
                        this.setAnimation(1, this);
                        this.state = 63;
                     }
                     break byType;
                  default:
                     break byType;
                  }

                  this.phase = 0;
                  break;
               }
               case 5: {
                  // Mode 0 hovers up and down and keeps facing the player, mode 1 patrols at 12
                  // dropping bombs, and mode 2 patrols at 20 along a curve.
                  boolean dead = this.lives <= 0;
                  int mode = this.flags & 3;
                  if(this.hitStunFlag) {
                     // A hit pops the flyer upward with no horizontal push; phase 4 then lets it
                     // fall under gravity.
                     this.launch(0, -80);
                     if(dead) {
                        screen.addMediumScore();
                        this.setAnimation(1, this);
                        this.fadeTimer = 16;
                        this.depth = 1;
                        this.state = 65;
                     } else {
                        this.setAnimation(0, this);
                     }

                     this.phase = 4;
                     break;
                  }

                  if(this.timer > 0) {
                     --this.timer;
                     break;
                  }

                  boolean dropBomb = false;
                  switch(this.phase) {
                  case 0:
                     if(mode == 0) {
                        // Moving toward home height first: below or at home it rises, above home
                        // it sinks.
                        this.velocityY = this.worldY < this.homeY?12:-12;
                     } else if(mode == 1) {
                        this.setScaledVelocity(12, 0);
                     } else if(mode == 2) {
                        this.setScaledVelocity(20, 0);
                     }

                     // Mode 1 goes through the bomb phases; the other modes go straight to plain
                     // motion in phase 3.
                     this.phase = mode == 1?1:3;
                     break byType;
                  case 1: {
                     // A bomb drops when the flyer is exactly at either end of its 528-unit
                     // patrol.
                     int farX = this.homeX + DIRECTION_SIGN[this.side] * 528;
                     dropBomb = this.worldX == this.homeX || this.worldX == farX;
                     ++this.phase;
                  }
                  // fall through
                  case 2:
                     if(!dropBomb) {
                        int middleOffset = DIRECTION_SIGN[this.side] * 264;
                        // The product turns non-positive once the flyer has passed the midpoint in
                        // its direction of travel, so a second bomb drops there and phase 3 stops
                        // checking.
                        if(dropBomb = (this.homeX + middleOffset - this.worldX) * this.velocityX <= 0) {
                           ++this.phase;
                        }
                     }

                     if(dropBomb) {
                        this.spawnRelative(39, 0, 0, 0).setScaledVelocity(0, 6);
                     }
                     break;
                  case 3:
                     break;
                  case 4:
                     this.applyGravity();
                     break byType;
                  default:
                     break byType;
                  }

                  // Vertical band [homeY - 400, homeY]; at either bound the flyer pauses 8 frames
                  // and picks a new direction in phase 0.
                  boolean turned = this.pushAgainstWall(528, 400);
                  if(mode == 2) {
                     // The angle runs from 0 at home to 90 at 528 units away, and screen.scaleX of
                     // it at 192 sets the height offset.
                     int angle = (this.worldX - this.homeX) * 90 / 528;
                     this.worldY = this.homeY + screen.scaleX(angle, 192);
                  }

                  if(mode == 0) {
                     this.faceTarget();
                  }

                  if(turned) {
                     this.stopMoving();
                     if(mode != 0) {
                        this.flipDirection();
                     }

                     this.timer = 8;
                     this.phase = 0;
                  }
                  break;
               }
               case 6:
               case 7: {
                  // Types 6 and 7 patrol like type 4, and a climbing one drops on a player passing
                  // below it.
                  int range = this.flags >> 2 & 15;
                  int mode = this.flags & 3;
                  if(this.hitStunFlag) {
                     this.setAnimation(0, this);
                     // A climbing walker hit in place falls straight down instead of being knocked
                     // back.
                     if(this.climbing) {
                        this.climbing = false;
                        this.stopMoving();
                        this.phase = 3;
                        break;
                     }

                     if(this.phase <= 1) {
                        this.launch(96, 0);
                        this.phase = 4;
                     }
                     break;
                  }

                  if(this.timer > 0) {
                     --this.timer;
                     break;
                  }

                  // With one life or fewer, the walker patrols at 16 instead of 8.
                  boolean enraged = this.lives <= 1;
                  boolean dead = false;
                  switch(this.phase) {
                  case 0:
                     this.setScaledVelocity(enraged?16:8, 0);
                     this.setAnimation(2, this);
                     ++this.phase;
                     this.hitFlag = false;
                     break;
                  case 1: {
                     if(this.moveWithCollision((range + 1) * 300, 0)) {
                        this.stopMoving();
                        this.flipDirection();
                        this.phase = 0;
                     }

                     int below;
                     // Mode 1 never drops; otherwise the walker drops when the player is below
                     // within 800 units and overlaps its centre column.
                     if(mode != 1 && this.climbing && (below = player.worldY - this.worldY) > 0 && below < 800 && player.overlapsX(this.worldX, 0)) {
                        this.stopMoving();
                        this.setAnimation(-1, this);
                        this.timer = 12;
                        this.phase = 2;
                     }
                     break;
                  }
                  case 2:
                     this.setAnimation(4, this);
                     this.climbing = false;
                     ++this.phase;
                     break;
                  case 3:
                     // The cap comes before fallStep adds 16, so the fall speed per frame settles
                     // at 52.
                     if(this.velocityY > 36) {
                        this.velocityY = 36;
                     }

                     if(this.fallStep() && !(dead = this.lives <= 0)) {
                        this.faceTarget();
                        this.setAnimation(3, this);
                        this.phase = 0;
                        this.hitFlag = false;
                     }
                     break;
                  case 4:
                     if(this.moveWithCollision(0, 0)) {
                        this.stopMoving();
                     } else {
                        this.velocityX = approach(0, this.velocityX, 16, 0, 24);
                     }

                     // Once the knockback stops, type 6 resumes at once, while type 7 waits 14
                     // frames and fires its spread.
                     if(this.velocityX == 0 && !(dead = this.lives <= 0)) {
                        if(this.type == 6) {
                           this.phase = 6;
                           break;
                        }

                        this.phase = 5;
                        this.timer = 14;
                     }
                     break;
                  case 5: {
                     int count = SPREAD_ANGLES.length;

                     // Three shots of type 40 at the spread angles, mirrored by facing, at speed
                     // 64; then 16 frames of rest.
                     while(--count >= 0) {
                        int angle = SPREAD_ANGLES[count] * DIRECTION_SIGN[this.facing];
                        this.spawnRelative(40, -8, -12, 0).setVelocityFromTable(angle, 64);
                     }

                     this.timer = 16;
                  }
                  // fall through
                  case 6:
                     this.phase = 0;
                     break;
                  default:
                     break;
                  }

                  if(dead) {
                     screen.addMediumScore();
                     this.fadeTimer = 40;
                     this.setAnimation(1, this);
                     this.state = 63;
                  }
                  break;
               }
               default:
                  break;
               }

               // Cleared on every path through the type switch, so each hit is handled once.
               this.hitStunFlag = false;
            }
            break;
         case 2:
            if(bossTimer != 0) {
               if(boss == null) {
                  // Engages when the player comes within 600 at the same height: scrolling is
                  // limited from 1024 units left of the boss and its lives are scaled by 13/16, so
                  // 16 becomes 13.
                  if(this.inPlayerRange(600)) {
                     tileMap.setScrollRange(this.worldX - 1024, 1200);
                     this.lives = this.lives * 13 >> 4;
                     boss = this;
                     bossStartLives = this.lives;
                     bossHomeX = this.worldX - 424;
                     bossScreenY = this.screenY;
                     endFlag = false;
                     bossActive = true;
                  }
                  break;
               }

               boolean flying = this.type == 28;
               // While the player is dying, the boss stands still in its idle animation.
               if(waitFlag) {
                  this.stopMoving();
                  this.setAnimation(flying?7:3, this);
                  break;
               }

               // Death sequence counted down by bossTimer from its current value: bursts between
               // 35 and 12, animation 1 at 35, and at 12 animation 2 with a camera shake and
               // screen.applyDamage(true). At zero the fight ends and scrolling is restored.
               if(this.state == 63) {
                  if(--bossTimer <= 0) {
                     bossActive = false;
                     tileMap.resetScroll();
                     break;
                  }

                  if(bossTimer > 12 && bossTimer < 35) {
                     this.spawnRandomEffect(3, this.spriteHeight);
                  }

                  if(bossTimer == 12) {
                     this.setAnimation(2, this);
                     camera.shake();
                     screen.applyDamage(true);
                     break;
                  }

                  if(bossTimer == 35) {
                     this.setAnimation(1, this);
                  }
                  break;
               }

               // Walking bosses handle hits here: a hit with no lives left starts the death state,
               // and hitFlag holds until the hit animation finishes.
               if(!flying) {
                  if(this.hitStunFlag) {
                     if(this.lives <= 0) {
                        this.state = 63;
                     }

                     this.setAnimation(0, this);
                     this.hitStunFlag = false;
                     break;
                  }

                  if(this.hitFlag) {
                     if(this.timer > 0) {
                        --this.timer;
                     }

                     if(this.finished) {
                        this.setAnimation(3, this);
                        this.hitFlag = false;
                     }
                     break;
                  }
               }

               if(this.state != 63) {
                  if(!this.hitFlag && this.canSeePlayer()) {
                     player.hurtPlayer(this.worldX, 25);
                  }

                  // Adds any bobbing offsets playing on the animator.
                  this.worldY += advanceLoop(this.animator, 1);
                  if(this.timer > 0) {
                     --this.timer;
                     break;
                  }

                  switch(this.type) {
                  case 28: {
                     // Hits can only land while unshielded: with lives left it is knocked back and
                     // returns shielded, otherwise it starts dying.
                     if(this.hitStunFlag) {
                        if(this.lives <= 0) {
                           this.stopMoving();
                           this.setAnimation(1, this);
                           this.phase = 8;
                        } else {
                           this.launch(96, 0);
                           this.setAnimation(0, this);
                           this.phase = 7;
                        }

                        this.hitStunFlag = false;
                        break;
                     }

                     // The flying boss rises 400 above home, hovers and fires, drifts to the other
                     // end, and on every third cycle dives unshielded; reaching a bound returns it
                     // to the hover at phase 2.
                     boolean reached = false;
                     switch(this.phase) {
                     case 0:
                        this.setScaledVelocity(0, -16);
                        this.setAnimation(5, this);
                        ++this.phase;
                        break;
                     case 1:
                        if(this.pushAgainstWall(0, 400)) {
                           reached = true;
                        }
                        break;
                     case 2:
                        this.worldY = this.homeY - 400;
                        this.setAnimation(9, this);
                        this.setAnimation(-1, this.animator);
                        this.timer = 6;
                        ++this.phase;
                        break;
                     case 3: {
                        int ahead = (player.worldX - this.worldX) * DIRECTION_SIGN[this.facing];
                        // Uses NEAR_SPREAD_ANGLES when the player is less than 424 units ahead.
                        int[] angles = ahead < 424?NEAR_SPREAD_ANGLES:FAR_SPREAD_ANGLES;
                        int count = angles.length;

                        while(--count >= 0) {
                           int angle = angles[count] * DIRECTION_SIGN[this.facing];
                           this.spawnRelative(41, -6, -78, 0).setVelocityFromTable(angle, 36);
                        }

                        this.setAnimation(10, this);
                        this.timer = 16;
                        ++this.phase;
                        break;
                     }
                     case 4:
                        // counter counts hover cycles: while cycles remain, the boss turns and
                        // moves at 28 against its new facing; at zero it dives and counter resets
                        // to 3.
                        if(--this.counter <= 0) {
                           this.setScaledVelocity(48, 0);
                           this.setAnimation(6, this);
                           this.phase = 6;
                           bossShielded = false;
                           this.counter = 3;
                           break;
                        }

                        this.flipDirection();
                        this.setScaledVelocity(-28, 0);
                        this.setAnimation(4, this);
                        ++this.phase;
                        break;
                     case 5:
                     case 6: {
                        // Both phases stay within 848 units left of home, since this boss spawns
                        // on side 1.
                        boolean arrived = this.pushAgainstWall(848, 0);
                        if(this.phase == 6) {
                           // During the dive, height tracks home plus screen.scaleX(angle, 200)
                           // less 400, with the angle growing from 0 at home to 90 at 848 away.
                           int angle = (this.homeX - this.worldX) * 90 / 848;
                           int rise = this.homeY + screen.scaleX(angle, 200) - (400 + this.worldY);
                           this.worldY += rise;
                           if(this.animIndex == 6 && rise < 0) {
                              this.setAnimation(5, this);
                           }
                        }

                        if(arrived) {
                           if(this.phase == 6) {
                              this.flipDirection();
                           }

                           reached = true;
                        }
                        break;
                     }
                     case 7:
                        if(this.pushAgainstWall(848, 0)) {
                           this.stopMoving();
                           this.hitFlag = false;
                           this.phase = 0;
                           this.timer = 4;
                           bossShielded = true;
                        }
                        break;
                     case 8:
                        // The dying flyer keeps bursting until bossTimer drops to 12, then falls,
                        // shows message 91 plus its group and waits for the dialog to close.
                        if(--bossTimer <= 12) {
                           this.setAnimation(0, this);
                           ++this.phase;
                           bossActive = false;
                        }

                        this.spawnRandomEffect(3, this.spriteHeight);
                        break;
                     case 9:
                        if(this.fallStep()) {
                           this.setAnimation(2, this);
                           this.stopMoving();
                           messageId = (this.flags >> 2 & 15) + 90 + 1;
                           messageArg = 0;
                           dialogFlag = true;
                           ++this.phase;
                        }
                        break;
                     case 10:
                        if(!dialogFlag) {
                           this.state = 63;
                        }
                        break;
                     default:
                        break;
                     }

                     if(reached) {
                        this.stopMoving();
                        this.setAnimation(7, this);
                        this.setAnimation(8, this.animator);
                        this.phase = 2;
                        this.timer = 16;
                        bossShielded = true;
                     }
                     break;
                  }
                  case 30: {
                     // Phases that must wait leave with break byCategory, which skips the
                     // assignment of nextPhase at the end.
                     int nextPhase;
                     switch(this.phase) {
                     case 0:
                        this.timer = 20;
                        nextPhase = this.phase + 1;
                        break;
                     case 1:
                        bossShielded = true;
                        this.setAnimation(5, this);
                        // The boss fires 1 + randomInt(3) shots of type 38 at speed 64, three
                        // frames apart, while shielded.
                        this.counter = 1 + GameCanvas.randomInt(3);
                        this.timer = 8;
                        nextPhase = this.phase + 1;
                        break;
                     case 2:
                        this.spawnRelative(38, 48, -48, 64);
                        if(--this.counter <= 0) {
                           this.timer = 4;
                           nextPhase = this.phase + 1;
                           break;
                        }

                        this.timer = 3;
                        break byCategory;
                     case 3:
                        this.setAnimation(6, this);
                        nextPhase = this.phase + 1;
                        break;
                     case 4:
                        // It becomes hittable once animation 6 ends, and it rests 6 frames if it
                        // stands exactly at bossHomeX.
                        if(this.finished) {
                           bossShielded = false;
                           if(this.worldX == bossHomeX) {
                              this.setAnimation(3, this);
                              this.timer = 6;
                           }

                           nextPhase = this.phase + 1;
                           break;
                        }
                        break byCategory;
                     case 5:
                        // Walks 424 units ahead at speed 12; bossTargetX serves as the explicit
                        // limit for moveWithCollision.
                        bossTargetX = this.worldX + DIRECTION_SIGN[this.facing] * 424;
                        this.setScaledVelocity(12, 0);
                        nextPhase = this.phase + 1;
                        break;
                     case 6:
                        this.setAnimation(4, this);
                        if(this.moveWithCollision(0, bossTargetX)) {
                           this.stopMoving();
                           if(this.worldX == bossHomeX) {
                              this.faceTarget();
                           } else {
                              this.flipDirection();
                           }

                           // After turning, it shoots again when the player is level with it,
                           // otherwise it walks again.
                           nextPhase = player.overlapsY(this.worldY, this.spriteHeight)?1:5;
                           break;
                        }
                        break byCategory;
                     default:
                        break byCategory;
                     }

                     this.phase = nextPhase;
                     break;
                  }
                  case 31:
                     switch(this.phase) {
                     case 0:
                        bossShielded = false;
                        this.timer = 30;
                        this.phase = 2;
                        break;
                     case 1:
                        bossShielded = false;
                        this.setAnimation(3, this);
                        this.timer = 40;
                        ++this.phase;
                        break;
                     case 2:
                        if(this.animIndex != 4) {
                           // A charge goes 848 units when the player is level and the boss is away
                           // from bossHomeX, otherwise 424; the boss stays shielded through the
                           // wind-up.
                           boolean level = player.overlapsY(this.worldY, this.spriteHeight);
                           boolean atHome = this.worldX == bossHomeX;
                           int distance = level && !atHome?848:424;
                           bossTargetX = this.worldX + DIRECTION_SIGN[this.facing] * distance;
                           bossShielded = true;
                           this.setAnimation(4, this);
                        }

                        if(this.finished) {
                           this.setAnimation(5, this);
                           ++this.phase;
                           this.timer = 16;
                        }
                        break;
                     case 3:
                        if(this.animIndex != 6) {
                           this.setAnimation(6, this);
                        }

                        if(this.finished) {
                           // The charge runs at 60 per frame until bossTargetX; then the boss
                           // turns, and phase 1 leaves it unshielded for 40 frames.
                           this.setScaledVelocity(60, 0);
                           this.setAnimation(7, this);
                           ++this.phase;
                        }
                        break;
                     case 4:
                        if(this.moveWithCollision(0, bossTargetX)) {
                           this.stopMoving();
                           if(this.worldX == bossHomeX) {
                              this.faceTarget();
                           } else {
                              this.flipDirection();
                           }

                           this.setAnimation(6, this);
                           this.phase = 1;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  default:
                     break;
                  }
               }
            }
            break;
         case 3: {
            boolean harmful = false;
            int mode = this.flags & 3;
            int delay = this.flags >> 2 & 15;
            if(this.timer > 0) {
               --this.timer;
            } else if(this.type == 9) {
               // Moving hazard: it hurts on contact and reverses at the ends of its band after a
               // 10-frame pause, with no pause in mode 2.
               int sign = DIRECTION_SIGN[this.facing];
               harmful = this.canSeePlayer();
               switch(this.phase) {
               case 0:
                  if(mode == 0) {
                     this.velocityX = sign * 12;
                     if(this.worldX != this.homeX) {
                        this.velocityX = -this.velocityX;
                     }
                  } else if(mode == 1) {
                     this.velocityY = sign * 16;
                     if(this.worldY != this.homeY) {
                        this.velocityY = -this.velocityY;
                     }
                  } else if(mode == 2) {
                     // Mode 2 traces a square from home on side 2: right to homeX + 200, down to
                     // homeY + 200, left to homeX, up to homeY, chosen by which home coordinates
                     // it currently matches.
                     if(this.worldX == this.homeX && this.worldY == this.homeY) {
                        this.velocityX = 16;
                     } else if(this.worldX == this.homeX) {
                        this.velocityY = -16;
                     } else if(this.worldY == this.homeY) {
                        this.velocityY = 16;
                     } else {
                        this.velocityX = -16;
                     }
                  } else if(mode == 3) {
                     this.velocityX = sign * 12;
                     if(this.worldX != this.homeX) {
                        this.velocityX = -this.velocityX;
                     }
                  }

                  ++this.phase;
                  break;
               case 1: {
                  boolean turned;
                  if(mode == 2) {
                     turned = this.pushAgainstWall(200, -200);
                  } else {
                     // The vertical band follows the side: side 2 allows 240 below home and side 1
                     // allows 240 above.
                     turned = this.pushAgainstWall(720, -240 * DIRECTION_SIGN[this.side]);
                  }

                  if(mode == 3) {
                     // The angle grows from 0 to 180 over 720 units and is negated while moving
                     // right, giving the wave height through screen.scaleX at 96.
                     int angle = (this.worldX - this.homeX) * 180 / 720;
                     if(this.velocityX > 0) {
                        angle = -angle;
                     }

                     this.worldY = this.homeY + screen.scaleX(angle, 96);
                  }

                  if(turned) {
                     this.stopMoving();
                     this.timer = mode == 2?0:10;
                     this.phase = 0;
                  }
                  break;
               }
               default:
                  break;
               }
            } else if(this.type == 26) {
               // Type 26 arms when the player steps on and then off it, triggers on the next touch
               // and explodes 9 + 3 * delay frames later.
               boolean touching = this.canInteract(player);
               switch(this.phase) {
               case 0:
                  if(touching) {
                     ++this.phase;
                  }
                  break;
               case 1:
                  if(!touching) {
                     this.setAnimation(1, this);
                     ++this.phase;
                  }
                  break;
               case 2:
                  if(touching) {
                     this.setAnimation(2, this);
                     this.timer = 9 + delay * 3;
                     ++this.phase;
                  }
                  break;
               case 3:
                  // The blast hurts a player in play whose body overlaps a 240 by 160 box at the
                  // hazard, as long as no damage cooldown runs.
                  harmful = cooldown <= 0 && this.state < 60 && player.state < 60 && player.overlapsX(this.worldX, 240) && player.overlapsY(this.worldY, 160);
                  createActor(1, this.worldX, this.worldY);
                  this.removeFlag = true;
                  break;
               default:
                  break;
               }
            } else if(this.type == 42) {
               // Type 42 plays three animations in turn and is harmful only during the second.
               switch(this.phase) {
               case 0:
                  if(this.finished) {
                     this.setAnimation(1, this);
                     ++this.phase;
                  }
                  break;
               case 1:
                  harmful = this.canSeePlayer();
                  if(this.finished) {
                     this.setAnimation(2, this);
                     ++this.phase;
                  }
                  break;
               case 2:
                  if(this.finished) {
                     this.removeFlag = true;
                  }
                  break;
               default:
                  break;
               }
            }

            if(harmful) {
               // Type 9 hurts the player with animation 26, the others with 25.
               int anim = this.type == 9?26:25;
               player.hurtPlayer(this.worldX, anim);
            }
            break;
         }
         case 4: {
            boolean carryingPlayer = this == player.platformBelow;
            switch(this.type) {
            case 27:
               // A hit collapses the platform: zero height makes it intangible at once; a player
               // standing on it loses it, the screen takes damage and the game freezes three
               // frames; removal follows when the animation ends.
               if(this.hitStunFlag) {
                  this.spriteHeight = 0;
                  this.setAnimation(0, this);
                  if(carryingPlayer) {
                     player.platformBelow = null;
                     screen.applyDamage(true);
                     freezeFor(3);
                  }

                  this.hitStunFlag = false;
               }

               if(this.spriteHeight == 0 && this.finished) {
                  this.removeFlag = true;
               }
               break;
            default:
               break;
            }
            break;
         }
         case 5:
            if(this.state != 61) {
               int group = this.flags & 60;
               int mode = this.flags & 3;
               boolean open = false;
               // The minigame result is applied here: a rejection hurts the player, success opens
               // the gate as mode 0, group 0.
               if(pendingActor == this) {
                  if(pendingRejected) {
                     player.hurtPlayer(this.worldX, 26);
                  } else {
                     mode = 0;
                     group = 0;
                     open = true;
                  }

                  pendingActor = null;
               } else if(lockedActor == this) {
                  // Type 16 starts a minigame with its mode and group; the other switch types open
                  // when the screen can take the cost in byte 11.
                  if(this.type == 16) {
                     pendingActor = this;
                     screen.startMinigame(mode, group >> 2);
                  } else if(screen.consumeAmmo(this.spriteBytes[11])) {
                     open = true;
                  }
               } else if(this.canSeePlayer() && player.isInRangeOf(this, 16, 0)) {
                  interactTarget = this;
               }

               if(open) {
                  // Mode 0 opens the group's type 10 gate and locks input until it finishes; other
                  // modes restart the animations of the group's types 32 to 35 and thaw the 34s
                  // and the 35.
                  if(mode == 0) {
                     inputLocked = true;
                     findActor(10, group).state = 30;
                     gateProgress = 0;
                  } else {
                     Actor first = findActor(32, group);
                     first.setAnimation(0, first);
                     Actor second = findActor(33, group);
                     second.setAnimation(0, second);
                     findActor(34, group);
                     int index = 4;

                     while(--index >= 0) {
                        Actor part;
                        if((part = foundActors[index]) != null) {
                           part.setAnimation(0, part);
                           part.frozenFlag = false;
                        }
                     }

                     Actor last = findActor(35, group);
                     last.setAnimation(0, last);
                     last.frozenFlag = false;
                  }

                  // State 61 makes the switch single-use.
                  this.setAnimation(1, this);
                  this.state = 61;
               }
            }
            break;
         case 6:
            switch(this.type) {
            case 10:
               // Opens 16 per frame, so a height of 240 takes 15 frames, then releases input.
               if(this.state == 30 && (gateProgress += 16) >= this.spriteHeight) {
                  inputLocked = false;
                  this.state = 61;
               }
               break;
            // Type 11 starts opening when hit and shows debris while progress is under 288.
            case 11:
               if(this.state == 0) {
                  if(this.hitStunFlag) {
                     gateProgress = 0;
                     this.state = 30;
                     this.setAnimation(1, this);
                  }
                  break;
               }

               if(this.state == 30) {
                  if((gateProgress += 16) >= this.spriteHeight) {
                     this.state = 61;
                     break;
                  }

                  if(gateProgress < 288) {
                     this.spawnRandomEffect(0, this.spriteHeight - gateProgress);
                  }
               }
               break;
            case 12:
               if(this.state == 0) {
                  boolean near;
                  // Opens when the player is within 300 and the screen's count covers every type 8
                  // actor; otherwise message 112 shows once per approach.
                  if(near = this.inPlayerRange(300)) {
                     if(screen.hasCount(collectibleCount)) {
                        gateProgress = 0;
                        this.state = 30;
                     } else if(!nearPlayer) {
                        messageId = 112;
                        messageArg = 0;
                        dialogFlag = true;
                     }
                  }

                  nearPlayer = near;
                  break;
               }

               if(this.state == 30) {
                  if(++gateProgress >= 7) {
                     this.state = 61;
                  }
                  break;
               }

               // Touching the open gate sets exitReached, which starts the exit walk from the
               // player's next walking frame.
               if(this.state == 61 && this.canInteract(player)) {
                  exitReached = true;
               }
               break;
            default:
               break;
            }

            if(this.state == 0 && this.inPlayerRange(600)) {
               nearbyGate = this;
            }

            this.hitStunFlag = false;
            break;
         case 7:
            switch(this.type) {
            case 25:
               // A hit throws the actor up and back, and it fades over 16 frames while gravity
               // pulls it down.
               if(this.hitStunFlag) {
                  this.launch(20, -90);
                  this.fadeTimer = 16;
                  this.depth = 1;
                  this.state = 65;
                  this.setAnimation(0, this);
                  break;
               }

               if(this.timer > 0) {
                  --this.timer;
                  break;
               }

               if(this.state == 65) {
                  this.applyGravity();
               }
               break;
            default:
               break;
            }

            this.hitStunFlag = false;
            break;
         case 8:
            // The pickup bobs by the loop offsets; on touch it can show message 100 plus its
            // group, shows a sparkle and is collected and removed.
            this.worldY += advanceLoop(this.animator, 1);
            if(this.canInteract(player)) {
               int message;
               if((message = this.flags >> 2 & 15) > 0) {
                  messageId = message + 100;
                  messageArg = 0;
                  dialogFlag = true;
               }

               this.spawnCenteredEffect(5);
               screen.collectItem(this);
               this.removeFlag = true;
            }
            break;
         case 9: {
            boolean falls = this.type == 38 || this.type == 39 || this.type == 40 || this.type == 41;
            // Types 39 and 40 gain 6 per frame of fall speed up to 90; 38 and 41 keep their speed.
            if(this.type == 39 || this.type == 40) {
               this.velocityY += 6;
               if(this.velocityY > 90) {
                  this.velocityY = 90;
               }
            }

            this.applyVelocity();
            this.clearCollision();
            this.resolveWalls(this.velocityX, this.velocityY, false);
            if(falls) {
               if(this.velocityY > 0) {
                  this.collideActors(0, this.velocityY, 144, false);
                  this.pushDown(this.velocityY);
               }

               // On landing, type 38 vanishes, type 41 leaves a type 42 actor and the others play
               // their impact animation before removal.
               if(this.blockedFlag) {
                  this.undoPush();
                  this.stopMoving();
                  if(this.type == 38) {
                     this.removeFlag = true;
                  } else if(this.type == 41) {
                     Actor splash = acquireActor();
                     splash.initFromData(42, 0, 0);
                     splash.setPosition(this.worldX, this.worldY, false);
                     this.removeFlag = true;
                  } else {
                     this.state = 64;
                     this.setAnimation(2, this);
                  }
               }

               if(this.canSeePlayer()) {
                  player.hurtPlayer(this.worldX, 25);
                  this.state = 64;
                  this.setAnimation(0, this);
               }
               break;
            }

            // Other projectiles hit solid actors of categories 1, 2, 6 and 7 (mask 198) and tiles,
            // through resolveImpact.
            this.collideActors(this.velocityX, this.velocityY, 198, false);
            this.resolveImpact();
            break;
         }
         case 10:
            if(this.finished) {
               this.removeFlag = true;
            }
            break;
         default:
            break;
         }
      }

      // The owned effect is moved and updated here, since updateAll skips actors that have an
      // owner.
      if(this.attachedEffect != null) {
         this.attachedEffect.translate(this.worldX - startX, this.worldY - startY);
         this.attachedEffect.update();
         if(this.attachedEffect.removeFlag) {
            this.attachedEffect = null;
         }
      }

      this.updateCellBounds();
      if(!this.removeFlag) {
         int dx = player.worldX - this.worldX;
         if(this.lockedDirection < 0) {
            this.removeFlag = dx > 720;
         } else if(this.lockedDirection > 0) {
            this.removeFlag = -dx > 720;
         }
      }

      // Counted down only after the script ran, so a fade started this frame lasts its full
      // length.
      if(this.fadeTimer > 0 && --this.fadeTimer <= 0) {
         this.removeFlag = true;
      }

   }

   /**
    * Player state machine. Most states break out of the physics block after their own handling,
    * while states 10 to 13 and 62 fall into the shared gravity, collision and landing code at the
    * end.
    */
   private void updatePlayerLogic() {
      lockedActor = null;
      boolean actionPressed = input[2] != 0;
      int moveX = input[0];
      int moveY = input[1];
      boolean autoWalk = exitWalkTimer > 0;
      // Locked input or an open dialog zeroes everything; the automatic exit walk then forces
      // steady rightward input.
      if(inputLocked || dialogFlag) {
         moveX = 0;
         moveY = 0;
         actionPressed = false;
      }

      if(autoWalk) {
         moveX = 1;
         moveY = 0;
         actionPressed = false;
      }

      this.updatePlatform();
      physics: {
         switch(this.state) {
         case 0:
            // With no platform and nothing within 20 units below, the idle player starts falling.
            if(this.platformBelow == null && this.canDrop(20)) {
               this.setAnimation(11, this);
               this.setState(12);
               break physics;
            }

            // Queued messages and events are only delivered once the player is settled in the idle
            // animation.
            if(this.animIndex == 0) {
               if(messageId >= 0) {
                  screen.setPhase(messageArg, messageId);
                  messageId = -1;
               }

               if(pendingEvent >= 0) {
                  screen.startEvent(pendingEvent);
                  this.setAnimation(31, this);
                  this.setState(50);
                  pendingEvent = -1;
               }
            }

            // Up tries, in order, to hang from a ledge above, to vault a low wall ahead whose top
            // is clear, and otherwise to jump straight up; the probes return a negative value when
            // nothing is found.
            if(!this.tryStart(actionPressed) && !this.tryCrouch(moveY)) {
               if(this.finished) {
                  this.setAnimation(0, this);
               }

               if(this.animIndex == 0) {
                  boolean climbed;
                  if(!endFlag && moveY < 0) {
                     climbOffset = 0;
                     this.platformBelow = null;
                     this.setAnimation(7, this);
                     int sign = DIRECTION_SIGN[this.facing];
                     // Look for a ledge above to hang from.
                     int ledge = tileMap.probeDistance(this.worldX - sign * 48, this.worldY - 432, sign, -sign, 96);
                     boolean hang;
                     if(ledge < 0) {
                        hang = false;
                     } else {
                        climbOffset = (ledge - 48) * sign;
                        hang = true;
                     }

                     if(hang) {
                        this.worldX += climbOffset;
                        this.setState(20);
                        climbed = true;
                     } else {
                        // Look for a low step ahead to vault over.
                        int wall = tileMap.probeDistance(this.worldX, this.worldY, sign, sign, 96);
                        boolean vault;
                        if(wall < 0) {
                           vault = false;
                        } else if(tileMap.probeDistance(this.worldX + wall * sign, this.worldY, sign, -sign, 288) < 0) {
                           vault = false;
                        } else {
                           climbOffset = (wall - 48) * sign;
                           vault = true;
                        }

                        if(vault) {
                           this.worldX += climbOffset;
                           this.setState(11);
                        } else {
                           this.setState(10);
                        }

                        climbed = true;
                     }
                  } else {
                     climbed = false;
                  }

                  if(!climbed && this.setFacingDirection(moveX)) {
                     // Entering walking state 2 re-runs the update so movement starts in the same
                     // frame.
                     this.updatePlayerLogic();
                  }
               }
            }
            break physics;
         case 1: {
            // Horizontal input without vertical, or up, stands the player back up.
            boolean standUp = moveX != 0 && moveY == 0 || moveY < 0;
            if(standUp) {
               this.spriteHeight = 240;
               this.setAnimation(6, this);
               this.setState(0);
            }

            if(!standUp && !this.tryStart(actionPressed) && this.finished) {
               this.setAnimation(5, this);
            }
            break physics;
         }
         case 2:
            if(!this.tryStart(actionPressed) && !this.tryCrouch(moveY)) {
               // following is true when the speed is zero or already has the sign of the input.
               // Reversing at 32 or more plays the skid animation 24; a slower reversal stops at
               // once.
               boolean following = !(this.velocityX != 0 && (moveX <= 0 || this.velocityX <= 0) && (moveX >= 0 || this.velocityX >= 0));
               if(this.animIndex == 24) {
                  if(following) {
                     this.setAnimation(1, this);
                  }
               } else if(!following) {
                  if(!(this.velocityX < 32 && this.velocityX > -32)) {
                     this.setAnimation(24, this);
                  } else {
                     this.stopMoving();
                  }
               }

               boolean wasStill = this.velocityX == 0;
               boolean reversing = this.velocityX < 0 && moveX > 0 || this.velocityX > 0 && moveX < 0;
               int accel = reversing?12:8;
               // The player reaches 32 in four frames from rest (8, 16, 24, 32), brakes by 12 per
               // frame with no input (32, 20, 8, 0), and accelerates at 12 while reversing.
               this.velocityX = approach(moveX, this.velocityX, 32, accel, 12);
               if(this.velocityX == 0) {
                  if(wasStill) {
                     this.setAnimation(0, this);
                  } else {
                     this.setAnimation(3, this);
                  }

                  this.setState(0);
               } else {
                  if(this.velocityX < 0) {
                     this.facing = 1;
                  } else if(this.velocityX > 0) {
                     this.facing = 2;
                  }

                  this.applyVelocity();
                  // The automatic exit walk skips all collision.
                  if(!autoWalk) {
                     this.clearCollision();
                     this.updatePlatform();
                     // On a platform only walls are checked; otherwise the walk also collides with
                     // categories 4, 6 and 7 (mask 208) and snaps to the floor, and walking off an
                     // edge starts a fall.
                     if(this.platformBelow != null) {
                        this.resolveWalls(this.velocityX, this.velocityY, true);
                        if(this.blockedFlag) {
                           this.undoPush();
                        }
                     } else {
                        this.resolveWalls(this.velocityX, this.velocityY, true);
                        this.collideActors(this.velocityX, this.velocityY, 208, false);
                        boolean onFloor = this.pushDown(this.velocityY);
                        if(this.blockedFlag) {
                           this.undoPush();
                        }

                        if(!onFloor && this.canDrop(20)) {
                           this.setAnimation(11, this);
                           this.setState(12);
                           break physics;
                        }
                     }

                     if(this.pushX != 0) {
                        this.stopMoving();
                        if(wasStill) {
                           this.setAnimation(0, this);
                        } else {
                           this.setAnimation(3, this);
                        }

                        this.setState(0);
                     } else if(wasStill) {
                        this.setAnimation(2, this);
                     } else if(this.animIndex == 2 && this.finished) {
                        this.setAnimation(1, this);
                     }
                  }
               }
            }
            break physics;
         case 10:
         case 11:
            // Straight jump: after the crouch animation 7, the player rises at 44 per frame, and
            // animation 9 takes over near the apex, once rising slower than 12.
            if(this.state == 10) {
               if(this.animIndex == 7) {
                  if(!this.finished) {
                     break physics;
                  }

                  this.setAnimation(8, this);
                  this.velocityY = -44;
               }

               if(this.animIndex == 8 && this.velocityY > -12) {
                  this.setAnimation(9, this);
               }
               break;
            }

            // Vault: after animation 7, a forward leap at 40 across and 32 up; landing from it
            // slides in state 14.
            if(this.state == 11) {
               if(this.animIndex == 7) {
                  if(!this.finished) {
                     break physics;
                  }

                  this.setAnimation(20, this);
                  this.setScaledVelocity(40, -32);
               }

               if(this.animIndex == 20 && this.velocityY > -12) {
                  this.setAnimation(21, this);
               }
            }
            break;
         case 12:
         case 13:
         case 62:
            break;
         case 14:
            // The landing slide brakes by 18 per frame, then returns to idle.
            this.velocityX = approach(0, this.velocityX, 32, 0, 18);
            this.applyVelocity();
            if(this.velocityX == 0) {
               this.setAnimation(23, this);
               this.setState(0);
            }
            break physics;
         case 20:
            // The player hangs after animation 7 ends; the shift cursors then move it through the
            // grab, with the x shift only played when facing 2.
            if(this.animIndex == 7) {
               if(!this.finished) {
                  break physics;
               }

               this.setAnimation(12, this);
               if(this.facing == 2) {
                  this.setAnimation(13, shiftX);
               }

               this.setAnimation(14, shiftY);
            }

            if(this.finished) {
               // Up climbs over with the camera locked while the shifts run; down lets go into
               // state 13, which falls without wall or actor collision.
               boolean climbUp = moveY < 0;
               if(climbUp) {
                  camera.setLocked(true);
                  this.setAnimation(17, this);
                  this.setAnimation(18, shiftX);
                  this.setAnimation(19, shiftY);
                  this.setState(21);
               }

               if(!climbUp && moveY > 0) {
                  this.setScaledVelocity(0, 0);
                  this.setAnimation(15, this);
                  if(this.facing == 2) {
                     this.setAnimation(16, shiftX);
                  }

                  this.setState(13);
               }
            }
            break physics;
         case 21:
            if(this.finished) {
               camera.setLocked(false);
               this.setAnimation(0, this);
               this.setState(0);
            }
            break physics;
         case 40:
            // Once the strike has fired, losing the ground drops the player out of the action.
            if(attackHit && this.platformBelow == null && this.canDrop(20)) {
               this.setAnimation(8, this);
               this.setState(12);
               break physics;
            }

            if(playerFrameEvent == 36) {
               // Hit sparks are always spawned when something was struck; with no hit, they only
               // appear where the tile at their spot is solid.
               int hits = this.attack(hitOffsetsA);
               Actor first = this.spawnEffectAt(6, 25, 0, 1, hits == 0);
               Actor second = this.spawnEffectAt(6, 63, 0, 2, hits == 0);
               if(first != null || second != null) {
                  camera.shake();
               }

               attackHit = true;
            } else if(playerFrameEvent == 39) {
               // The shot is swept back to the player at once, so a target between the player and
               // the muzzle is hit this frame; with nothing blocking, a muzzle effect appears
               // instead.
               Actor shot = this.spawnRelative(37, 51, -49, 48);
               shot.clearCollision();
               shot.collideActors(shot.worldX - this.worldX, 0, 198, true);
               if(!shot.resolveImpact()) {
                  this.spawnEffectAt(8, 44, -55, 2, false);
               }

               attackHit = true;
            } else if(playerFrameEvent == 40) {
               this.attack(hitOffsetsB);
            } else if(playerFrameEvent == 41) {
               this.attack(hitOffsetsC);
            }

            if(this.finished) {
               this.setAnimation(0, this);
               this.setState(0);
            }
            break physics;
         case 63:
            // Dying player: waitFlag freezes the boss, and after the timer the screen ends the
            // death.
            waitFlag = true;
            if(this.timer > 0 && --this.timer <= 0) {
               screen.endDeath();
            }
            break physics;
         case 66:
            if(this.finished) {
               this.setAnimation(0, this);
            }

            // After 16 frames the exit actor plays animation 5, and its own 16-frame timer then
            // grants the reward.
            if(--this.timer <= 0) {
               exitActor.setAnimation(5, exitActor);
               exitActor.timer = 16;
               this.setState(0);
            }
            break physics;
         default:
            break physics;
         }

         // The player falls with its own gravity of 7 per frame capped at 60, lighter than
         // applyGravity's 16 and 90.
         this.velocityY += 7;
         if(this.velocityY >= 60) {
            this.velocityY = 60;
         }

         this.applyVelocity();
         boolean landed = false;
         this.clearCollision();
         if(this.state != 13) {
            this.resolveWalls(this.velocityX, this.velocityY, false);
            this.collideActors(this.velocityX, this.velocityY, 208, false);
         }

         if(this.velocityY >= 0) {
            this.pushDown(this.velocityY);
         }

         if(this.blockedFlag) {
            this.undoPush();
            if(this.pushX != 0) {
               this.velocityX = 0;
            }

            // A push upward (negative) means a ceiling and stops the rise; a push downward means
            // the player landed.
            if(this.pushY < 0) {
               this.velocityY = 0;
            }

            if(this.pushY > 0) {
               landed = true;
            }
         }

         if(landed) {
            this.depth = 2;
            // A landing after a fatal hit starts the death sequence, a vault landing slides in
            // state 14, and any other landing returns to idle.
            if(fatalHit) {
               screen.startDeath();
               this.setAnimation(27, this);
               this.setState(63);
               this.timer = 20;
            } else if(this.state == 11) {
               this.velocityY = 0;
               this.setAnimation(22, this);
               this.setState(14);
            } else {
               this.stopMoving();
               this.setAnimation(10, this);
               this.setState(0);
            }
         } else if(this.state == 12) {
            // While falling in state 12, horizontal speed bleeds off by 5 per frame.
            this.velocityX = approach(0, this.velocityX, 32, 0, 5);
         }
      }

      this.worldX += advanceLoop(shiftX, DIRECTION_SIGN[this.facing]);
      this.worldY += advanceLoop(shiftY, 1);
      // The exit walk starts on the first walking frame after the gate was touched: 20 frames
      // moving right, after which updateAll calls exitLevel.
      if(!autoWalk && exitReached && this.state == 2) {
         exitWalkTimer = 20;
         this.setFacingDirection(1);
         this.setAnimation(1, this);
         screen.onExitReached();
      }

   }

   /**
    * A blocked projectile is removed with effect 0. A recorded solid actor takes a hit unless it
    * is the shielded boss. Returns whether the projectile was blocked.
    */
   private boolean resolveImpact() {
      if(this.blockedFlag) {
         this.undoPush();
         this.spawnCenteredEffect(0);
         this.removeFlag = true;
      }

      if(this.collidedActor == boss && bossShielded) {
         this.collidedActor = null;
      }

      if(this.collidedActor != null) {
         this.collidedActor.takeHit(0);
      }

      return this.blockedFlag;
   }

   /**
    * When parts is null the sprites are chained through next and the first is returned; otherwise
    * they are stored in parts and null is returned.
    */
   private static Sprite buildSprite(GameScreen2 factory, int[] frameWidths, int[] frameHeights, int[] offsetsX, int[] offsetsY, Sprite[] parts) {
      int length = frameWidths.length;
      Sprite last = null;
      Sprite first = null;

      for(int index = 0; index < length; ++index) {
         Sprite part = factory.createSprite(frameWidths[index], frameHeights[index]);
         part.setOffset(offsetsX[index], offsetsY[index]);
         if(parts != null) {
            parts[index] = part;
         } else {
            if(last == null) {
               first = part;
            } else {
               last.next = part;
            }

            last = part;
         }
      }

      return first;
   }

   public static void loadBoss(GameScreen2 factory, int index) {
      bossSprite = buildSprite(factory, GameConstants.bossFrameWidths[index], GameConstants.bossFrameHeights[index], GameConstants.bossOffsetsX[index], GameConstants.bossOffsetsY[index], null);
   }

   /**
    * Clears the sprite references held by all 96 pool slots and the boss sprite; the templates in
    * actorTemplates are kept.
    */
   public static void resetTemplates() {
      int index = 96;

      while(--index >= 0) {
         actorPool[index].animState = null;
      }

      bossSprite = null;
   }

   /**
    * Builds templates from index from up to to - 1; the call that reaches index 27 also builds the
    * effect sprites.
    */
   public static void loadActors(GameScreen2 factory, int from, int to) {
      for(int index = from; index < to; ++index) {
         actorTemplates[index] = buildSprite(factory, GameConstants.actorFrameWidths[index], GameConstants.actorFrameHeights[index], GameConstants.actorOffsetsX[index], GameConstants.actorOffsetsY[index], null);
      }

      if(to == 27) {
         buildSprite(factory, GameConstants.effectFrameWidths, GameConstants.effectFrameHeights, GameConstants.effectOffsetsX, GameConstants.effectOffsetsY, effectSprites);
      }

   }

   /**
    * Must run before any other static method, since the pool slots are allocated here once and
    * reused by every level.
    */
   public static void initWorld(GameScreen2 gameScreen, TileMap map, Camera view) {
      screen = gameScreen;
      tileMap = map;
      camera = view;
      int index = 96;

      while(--index >= 0) {
         actorPool[index] = new Actor();
      }

   }

   /**
    * Frame order: freeze, exit countdown, damage cooldown, clearing of the prompt and gate
    * candidates, every other actor, then the player, then the camera.
    */
   public static void updateAll() {
      if(freezeTimer > 0) {
         --freezeTimer;
         return;
      }

      if(exitWalkTimer > 0 && --exitWalkTimer <= 0) {
         screen.exitLevel();
         return;
      }

      if(cooldown > 0) {
         --cooldown;
      }

      interactTarget = null;
      nearbyGate = null;
      int index = actorCount;

      // The loop runs downward, so the actor swapped in from the end by a removal was already
      // updated this frame; owned effects are updated by their owners.
      while(--index >= 0) {
         Actor actor = actorPool[index];
         if(actor != player && actor.owner == null) {
            actor.update();
         }

         if(actor.removeFlag) {
            actorPool[index] = actorPool[--actorCount];
            actorPool[actorCount] = actor;
         }
      }

      int oldX = player.screenX;
      int oldY = player.screenY;
      player.update();
      int targetX = player.screenX;
      int targetY = player.screenY;
      int lookAhead = DIRECTION_SIGN[player.facing];
      if(bossActive) {
         // Pull the camera toward the boss during the fight.
         targetX += boss.screenX - player.screenX >> 2;
         targetY = bossScreenY - 37;
         lookAhead = 0;
      }

      camera.follow(false, targetX, targetY, player.screenX - oldX, player.screenY - oldY, lookAhead, 0);
      int key = 3;

      while(--key >= 0) {
         input[key] = 0;
      }

      ++loopCount;
   }

   /**
    * Sets the sprite clipping area from the camera and inserts every active, visible actor into
    * the draw list. drawActors empties the list again as it draws, so this must run once per frame
    * before drawing.
    */
   public static void buildDrawList() {
      Camera view = camera;
      Sprite.areaX = view.posX;
      Sprite.areaY = view.getTopEdge();
      Sprite.areaW = view.getRightEdge();
      Sprite.areaH = view.getBottomEdge();
      int index = actorCount;

      while(--index >= 0) {
         Actor actor = actorPool[index];
         if(actor.isActive()) {
            boolean visible;
            // Removed, frozen and delayed actors are never drawn.
            if(!actor.removeFlag && !actor.frozenFlag && actor.delayTimer <= 0) {
               if(actor.animState == null) {
                  visible = tileMap.tileRenderer.isFrameVisible(actor.current, actor.screenX, actor.screenY);
               } else if(actor.boxCulled) {
                  // The world box is converted to screen units with the same scale as the
                  // position.
                  int width = actor.spriteWidth * 48 / 256;
                  int height = actor.spriteHeight * 27 / 144;
                  int left = actor.screenX - (Sprite.areaX + (width >> 1));
                  int top = actor.screenY - (Sprite.areaY + height - 1);
                  visible = left + width > 0 && left < Sprite.areaW && top + height > 0 && top < Sprite.areaH;
               } else {
                  int lift = actor.climbing?actor.spriteHeight * 27 / 144:0;
                  visible = actor.animState.isVisible(actor.screenX, actor.screenY - lift, actor.facing == 1, actor.climbing);
               }
            } else {
               visible = false;
            }

            if(visible) {
               actor.insertIntoDrawList();
            }
         }
      }

   }

   /**
    * Draws and removes from the head of the list every actor whose depth is at least minDepth, so
    * calls with decreasing minDepth draw the layers back to front.
    */
   public static void drawActors(Graphics graphics, int minDepth) {
      while(firstActor != null && firstActor.depth >= minDepth) {
         Actor actor = firstActor;
         int x = actor.screenX - camera.getLeftEdge();
         int y = actor.screenY - camera.getTopEdge();
         drawing: {
            if(actor.animState == null) {
               tileMap.tileRenderer.drawFrame(graphics, x, y, actor.current);
            } else if(actor.category == 5) {
               // Switches draw a base frame, an overlay chosen by type, and their current frame 15
               // pixels higher; an unused type 16 shifts its overlay by the current frame.
               int overlay = 0;
               switch(actor.type) {
               case 13:
                  overlay = 1;
                  break;
               case 14:
                  overlay = 4;
                  break;
               case 15:
                  overlay = 7;
                  break;
               case 16:
                  overlay = 10;
                  if(actor.state == 0) {
                     overlay = 10 + (actor.current - 11);
                  }
                  break;
               default:
                  break;
               }

               actor.animState.draw(graphics, x, y, 0);
               actor.animState.draw(graphics, x, y, overlay);
               actor.animState.draw(graphics, x, y - 15, actor.current);
            } else if(actor.category == 6) {
               int shrink = 0;
               int opened = 0;
               actor.animState.draw(graphics, x, y, 0);
               // An opened gate draws only its base, except type 12, whose leaves stay visible
               // fully retracted.
               if(actor.state == 61) {
                  if(actor.type != 12) {
                     break drawing;
                  }

                  shrink = 7;
               }

               int doorY = y + 9;
               if(actor.state == 30) {
                  // Progress is scaled to screen rows: a gateProgress of 144 opens 27 of the 63
                  // rows.
                  opened = gateProgress * 27 / 144;
               }

               // Type 10 slides up and type 11 slides down, each clipped to the rows still
               // covered.
               if(actor.type == 10) {
                  int visibleHeight;
                  if((visibleHeight = 63 - opened) > 0) {
                     actor.animState.setStartY(doorY, visibleHeight);
                     actor.animState.draw(graphics, x + 6, doorY - opened, actor.current);
                  }
               } else if(actor.type == 11) {
                  int top = doorY + opened;
                  int visibleHeight;
                  if((visibleHeight = 63 - opened) > 0) {
                     actor.animState.setStartY(top, visibleHeight);
                     actor.animState.draw(graphics, x + 6, top, actor.current);
                  }
               } else if(actor.type == 12) {
                  // The two leaves of type 12 retract sideways by one pixel per opening frame, up
                  // to 7.
                  if(actor.state == 30) {
                     shrink = gateProgress;
                  }

                  int leftX = x + 6;
                  int rightX = x + 12;
                  actor.animState.setStartX(leftX, 15 - shrink);
                  actor.animState.draw(graphics, leftX - shrink, doorY, 3);
                  actor.animState.setStartX(rightX + shrink, 15 - shrink);
                  actor.animState.draw(graphics, rightX + shrink, doorY, 4);
               }
            } else if(actor.type == 35) {
               int clipLeft = x + 14;
               actor.animState.setStartX(clipLeft, 18);
               actor.animState.draw(graphics, clipLeft, y, actor.current);
            } else if(actor.type == 28) {
               // The intro actor's sprite part is stretched toward the vehicle while the vehicle
               // exists.
               if(introVehicle != null) {
                  actor.animState.getPart(actor.current).stretchRight(x, introVehicle.screenX - camera.getLeftEdge(), true);
               }

               actor.animState.draw(graphics, x, y, actor.current, actor.facing == 1, false);
            } else if(actor.type == 8) {
               actor.animState.draw(graphics, x, y, actor.current, actor.facing == 1, false);
               if(actor.animIndex != 6) {
                  actor.animState.draw(graphics, x, y, actor.animator.current, actor.facing == 1, false);
               }
            } else {
               // The player blinks during the damage cooldown except in animations 26 and 34,
               // category 1 in its last 9 fade frames, and state 65 in its last 5; blinking hides
               // the sprite on odd frames and never during a freeze.
               boolean blink = false;
               if(actor == player) {
                  blink = actor.animIndex != 26 && actor.animIndex != 34 && cooldown > 0;
               } else if(actor.category == 1) {
                  blink = actor.fadeTimer > 0 && actor.fadeTimer < 10;
               } else if(actor.state == 65) {
                  blink = actor.fadeTimer > 0 && actor.fadeTimer < 6;
               }

               if(blink) {
                  blink = freezeTimer <= 0 && (loopCount & 1) != 0;
               }

               if(!blink) {
                  if(actor.climbing) {
                     y -= actor.spriteHeight * 27 / 144;
                  }

                  if(actor == player && nearbyGate != null && player.isInRangeOf(nearbyGate, 0, 0)) {
                     int gateX = nearbyGate.screenX - camera.getLeftEdge();
                     if(player.facing == 1) {
                        actor.animState.getPart(actor.current).stretchLeft(x, gateX, true);
                     } else if(player.facing == 2) {
                        actor.animState.getPart(actor.current).stretchRight(x, gateX - 7, false);
                     }
                  }

                  actor.animState.draw(graphics, x, y, actor.current, actor.facing == 1, actor.climbing);
               }
            }
         }

         firstActor = firstActor.nextActor;
      }

      // After the last layer, the prompt is drawn above the current interaction target, raised to
      // the player's head when the player stands taller, except for icon 2 and for type 8.
      if(minDepth == 0 && interactTarget != null) {
         Actor target = interactTarget;
         boolean chest = target.type == 8;
         byte icon = target.spriteBytes[10];
         byte label = target.spriteBytes[11];
         if(chest && target.state == 66) {
            icon = 3;
         }

         int top = target.worldY - target.spriteHeight;
         int playerTop;
         if(icon != 2 && !chest && (playerTop = player.worldY - player.spriteHeight) < top) {
            top = playerTop;
         }

         int promptY = top * 27 / 144;
         screen.drawPrompt(graphics, icon, label, target.screenX, promptY - 2);
      }

   }

   /**
    * Hands out the next free slot without clearing it; the caller must initialise it with
    * initFromData, resetActor or setTile.
    */
   public static Actor acquireActor() {
      return actorPool[actorCount++];
   }

   /**
    * Effects are category 10 and play their sprite's frames once, so update removes them when
    * finished.
    */
   private static Actor createActor(int effect, int x, int y) {
      Actor actor = acquireActor();
      actor.resetActor(10, -1);
      actor.animState = effectSprites[effect];
      int frameCount = actor.animState.getFrameCount();
      actor.data = null;
      actor.length = frameCount;
      actor.delay = 1;
      actor.rewind();
      actor.setRepeat(1);
      actor.setPosition(x, y, false);
      return actor;
   }

   private Actor spawnCenteredEffect(int effect) {
      return createActor(effect, this.worldX, this.worldY - (this.spriteHeight >> 1));
   }

   /**
    * The effect is owned by this actor, so it follows this actor's movement and is updated from
    * its update; a new call replaces the previous attachment reference.
    */
   private Actor spawnEffect(int effect, int unused, int dy) {
      Actor child = this.spawnCenteredEffect(effect);
      child.translate(0, dy);
      child.updateCellBounds();
      child.owner = this;
      this.attachedEffect = child;
      return child;
   }

   /**
    * Offsets are in sprite units, mirrored by facing. With onlyOnWall, nothing is spawned unless
    * the spot is solid. A nonzero direction is mirrored when this actor faces 1.
    */
   private Actor spawnEffectAt(int effect, int dx, int dy, int direction, boolean onlyOnWall) {
      int x = this.worldX + (dx << 2) * DIRECTION_SIGN[this.facing];
      int y = this.worldY + (dy << 2);
      if(onlyOnWall && !tileMap.isSolid(x, y)) {
         return null;
      }

      Actor spawned = createActor(effect, x, y);
      spawned.facing = direction;
      if(this.facing == 1 && direction != 0) {
         spawned.flipDirection();
      }

      return spawned;
   }

   /**
    * Picks a random point inside the body width and the given height above the bottom edge.
    */
   private void spawnRandomEffect(int effect, int height) {
      int offsetX = GameCanvas.randomInt(this.spriteWidth);
      int offsetY = GameCanvas.randomInt(height);
      createActor(effect, this.worldX + offsetX - (this.spriteWidth >> 1), this.worldY + 1 + offsetY - height);
   }

   /**
    * Tests the box against categories 1, 2, 3, 4 and 7 (mask 158); each target gets its hit order
    * as delay. During a shielded boss fight no hit lands at all.
    */
   private int attack(int[] box) {
      if(bossActive && bossShielded) {
         return 0;
      }

      int x = this.worldX + (box[0] << 2) * DIRECTION_SIGN[this.facing];
      int y = this.worldY + (box[1] << 2);
      int width = box[2] << 2;
      int height = box[3] << 2;
      int hits = 0;
      int index = actorCount;

      while(--index >= 0) {
         Actor target = actorPool[index];
         if(!target.frozenFlag && !target.hitFlag && !target.removeFlag && (1 << target.category & 158) != 0 && target.spriteHeight != 0 && target.state < 60 && this.overlaps(target) && target.overlapsX(x, width) && target.overlapsY(y, height)) {
            target.takeHit(hits++);
         }
      }

      if(hits > 0) {
         freezeFor(0);
      }

      return hits;
   }

   /**
    * Builds the draw list only to activate actors in draw order, and empties the list while doing
    * so.
    */
   public static void activateAll() {
      int index = actorCount;

      while(--index >= 0) {
         actorPool[index].insertIntoDrawList();
      }

      while(firstActor != null) {
         firstActor.activate();
         firstActor = firstActor.nextActor;
      }

   }

   /**
    * Clears the shared level state. bossTimer starts at 50 and bossShielded as true, and -1 marks
    * no pending message or event; the pool slots are reused as they are by the next spawns.
    */
   public static void resetAll() {
      actorCount = 0;
      collectibleCount = 0;
      player = null;
      boss = null;
      introActor = null;
      introVehicle = null;
      exitActor = null;
      exitEffect = null;
      freezeTimer = 0;
      loopCount = 0;
      exitWalkTimer = 0;
      gateProgress = 0;
      interactTarget = null;
      lockedActor = null;
      exitReached = false;
      nearPlayer = false;
      inputLocked = false;
      dialogFlag = false;
      endFlag = false;
      fatalHit = false;
      waitFlag = false;
      cooldown = 0;
      shiftX.setData(null, 1);
      shiftY.setData(null, 1);
      bossActive = false;
      bossTimer = 50;
      bossShielded = true;
      messageId = -1;
      pendingEvent = -1;
   }

   /**
    * Jumps the camera straight to the player instead of easing toward it.
    */
   public static void snapCamera() {
      camera.follow(true, player.screenX, player.screenY, 0, 0, DIRECTION_SIGN[player.facing], 0);
   }

   // Moves speed toward maxSpeed in the given direction, or toward zero when direction is 0.
   private static int approach(int direction, int speed, int maxSpeed, int accel, int decel) {
      int change = 0;
      if(direction < 0) {
         int room;
         // Below -maxSpeed there is no room, so no acceleration is added.
         if((room = -maxSpeed - speed) < 0 && (change = -accel) < room) {
            change = room;
         }
      } else if(direction > 0) {
         int room;
         if((room = maxSpeed - speed) > 0) {
            change = accel;
            if(accel > room) {
               change = room;
            }
         }
      } else if(speed > 0) {
         int limit = -speed;
         if((change = -decel) < limit) {
            change = limit;
         }
      } else if(speed < 0) {
         int limit = -speed;
         change = decel;
         if(decel > limit) {
            change = limit;
         }
      }

      // Overspeed bleeds off by at most decel per frame: a speed of 96 with input right, a maximum
      // of 32 and decel 12 becomes 84.
      if(speed > maxSpeed) {
         int room = maxSpeed - speed;
         int brake;
         if((brake = -decel) < room) {
            brake = room;
         }

         if(brake < change) {
            change = brake;
         }
      }

      if(-speed > maxSpeed) {
         int room = -maxSpeed - speed;
         int brake = decel;
         if(decel > room) {
            brake = room;
         }

         if(brake > change) {
            change = brake;
         }
      }

      return speed + change;
   }

   public static void control(int key, int value) {
      input[key] = value;
   }

   public static void freezeBriefly() {
      freezeFor(8);
   }

   /**
    * Reports endFlag.
    */
   public static boolean isFinished() {
      return endFlag;
   }

   public static void endDialog() {
      dialogFlag = false;
   }

   public static void onMinigameFailed() {
      pendingActor = null;
   }

   /**
    * The switch still in pendingActor reads the result on its next update.
    */
   public static void onMinigameDone(boolean rejected) {
      interactTarget = null;
      pendingRejected = rejected;
   }

   /**
    * Starts the struggle at the exit actor: the player plays animation 32, and effect 9 is placed
    * beside the player and plays the exit actor's animation 7.
    */
   public static void setupBoss() {
      Actor chest = exitActor;
      player.setAnimation(32, player);
      chest.setAnimation(2, chest);
      chest.setAnimation(3, chest.animator);
      exitEffect = player.spawnEffectAt(9, 7, -13, 2, false);
      chest.setAnimation(7, exitEffect);
   }

   /**
    * Trapped hurts the player with animation 34 and resets the exit actor so it can be used again;
    * otherwise the player enters state 66, which later grants the reward, and the effect is
    * removed.
    */
   public static void endStruggle(boolean trapped) {
      Actor chest = exitActor;
      if(trapped) {
         player.hurtPlayer(chest.worldX, 34);
         chest.state = 0;
         chest.setAnimation(0, chest);
         chest.setAnimation(8, exitEffect);
         inputLocked = false;
      } else {
         player.setAnimation(33, player);
         player.setState(66);
         player.timer = 16;
         chest.setAnimation(4, chest);
         exitEffect.removeFlag = true;
      }

      chest.setAnimation(1, chest.animator);
   }

   /**
    * Only extends the freeze, so a shorter request never cuts a longer one short.
    */
   private static void freezeFor(int frames) {
      if(frames > freezeTimer) {
         freezeTimer = frames;
      }

   }

}
