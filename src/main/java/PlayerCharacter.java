/*
 * Drives the player sprite each tick: update reads input unless a cooldown or skid blocks it, then
 * takes one of several exclusive paths (exit, grab, swing, freeze, the data[0] == 1 path, or a
 * handler chosen by animId), after which updateMovement turns the handlers' accelerations into
 * velocities through approachSpeed, and the result is clamped and followed by the camera. Speeds
 * and accelerations carry 8 fractional bits, so values are shifted right by 8 to get pixels. The
 * counters array and setCounter hold lives, health, a carried tally and bit flags, with cascading
 * rules between them. Grab and swing motion runs on an angle in degrees placed on a 40 px arc
 * through sineTable. The static fields superForm, speedIndex, cameraSpeed and floorY are shared by
 * every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerCharacter extends Page
{
  /**
   * animIds that render treats as idle: while data[5] is counting down in one of these, hurt is
   * not newly set, so the sprite flashes palette 1 instead of blinking.
   */
  public static byte[] idleStates =
  {
    21, 63, 3
  };

  /**
   * Set by startSwing to pivotY + 10; while swinging, updateCamera never lets targetY go below it.
   */
  public static int floorY;

  /**
   * Recomputed by updateCamera each tick; handleSpin, handleSpecialC, handleSpecialD and
   * updateAirVelocity use it as the forward speed to match.
   */
  public static int cameraSpeed;
  public static int speedIndex;
  public static boolean superForm = false;
  public static boolean exiting = false;

  /**
   * Indexed by speedIndex; shifted right by 8 it is the camera advance per tick, e.g. 1303 >> 8 =
   * 5 px, 1675 >> 8 = 6 px, 1861 >> 8 = 7 px.
   */
  public static final int[] speedTable =
  {
    1303, 1675, 1861
  };

  /**
   * cosDegrees takes sqrt(65536 - s*s), so entries are scaled with 256 as one; findAngleIndex
   * binary-searches indexes 0 to 90 and so needs them ascending.
   */
  public static int[] sineTable;

  boolean skidding = false;
  /**
   * Counted down by update; input is read only on a tick where it was already 0 or less, so a
   * value of 3 clears input for three ticks (3, 2, 1) and reads it again at 0.
   */
  int cooldown = -1;
  int jumpCount;
  /**
   * When 2 and velY is negative, updateMovement uses fallSpeed as gravity; isGrounded drops it
   * back to 0 once velY stops being negative.
   */
  int phase = 0;
  int fallSpeed;
  int turnDelay = 0;
  boolean wantsTurn;
  boolean visible;
  boolean onSlope;
  boolean hurt = false;
  boolean jumpQueued = false;
  /**
   * Index 0 is kept in 0..99, index 1 is capped at 3 on increase, index 2 carries into index 0
   * above 99 and index 3 is a bit set; see setCounter.
   */
  int[] counters = new int[4];
  int lastX;
  boolean frozen;
  boolean hidden;
  int freezeTicks;

  int animState;

  /**
   * Degrees: grabs run between 0 and 180 and swings between 0 and 360, and placeOnArc ends either
   * one once the angle leaves that range.
   */
  int angle;
  int angularVelocity;
  int pivotX;
  int pivotY;
  /**
   * -1 means neither, 0 a grab run by updateGrab, and 1 or more a swing run by updateSwing while
   * swinging is true.
   */
  int swingMode = -1;
  boolean blocked;
  boolean swungPast;
  boolean swinging;
  int dashTimer;
  boolean countered;
  int attackCount;
  boolean leftHeld;
  boolean rightHeld;
  boolean attackHeld;
  boolean upHeld;
  boolean jumpPressed;
  boolean steerAway;
  boolean steerToward;
  Page partner;
  int fallVelocity;
  int fallOffset;
  int chargeCount;
  int tickCounter;
  Page target;
  int accelZ;

  final void resetPage()
  {
    super.resetPage();
    phase = 0;
    // On scrolling levels a reset also drops super form and returns to the first speedTable entry,
    // with velX set to that same 1303.
    if (GameCanvas.isScrollingLevel())
    {
      superForm = false;
      speedIndex = 0;
      setPos(posX, 0);
      velX = 1303;
    }
    visible = true;
  }

  final void init()
  {
    Page.snapY = false;
    Page.snapX = false;
    Page.register(this);
  }

  /**
   * Probes the pixel one below the hitbox bottom at the leading edge (left edge when facing left,
   * else right); x outside the map width gives false, and so does being on a rail, being blocked,
   * solid collision or a rail at that pixel.
   */
  private boolean isAtLedge()
  {
    int i = hitBox[3] + 1;
    int j = facingLeft ? hitBox[0] : hitBox[2];
    if ((j < 0) || (j >= Page.canvas.mapPixelWidths[1])) {
      return false;
    }

    if ((!hasFlag(4194304)) && (!blocked) && (GameCanvas.isPassable(Page.canvas.getCollisionAt(j, i))) && 
      (Page.canvas.findRail(j, i, 0) == -1)) {
      return true;
    }
    return false;
  }

  /**
   * Order matters: the early returns drop a 0-to-1 health change and any lives value outside 0..99
   * before anything is stored.
   */
  final void setCounter(int index, int value)
  {
    if ((index == 1) && (counters[index] == 0) && (value == 1)) {
      return; }
    if ((index == 0) && ((value > 99) || (value < 0))) {
      return;
    }

    // Must be computed before counters[index] is overwritten below.
    boolean decrease = value < counters[index];
    // With levelFlags 6 or more a drop in lives is not stored at all; it goes straight to
    // loseLife.
    if ((index == 0) && (GameCanvas.levelFlags >= 6) && (decrease)) {
      loseLife();
      return;
    }

    boolean healthOut = false;
    if ((index == 1) && (GameCanvas.levelFlags >= 6) && (value == 0)) {
      healthOut = true;
    }

    // Index 3 is not stored as given: value is a bit number that case 3 ORs in.
    if (index != 3)
      counters[index] = value;
    if ((index <= 3) && ((index != 0) || (!decrease)))
      GameCanvas.setDirty(1 << index);
    switch (index)
    {
    case 0:
      if (decrease) {
        loseLife();
      }
      // Overrides the single bit set above and marks all five low dirty bits.
      GameCanvas.dirtyFlags = 31;
      break;
    case 1:
      if (decrease)
      {
        if (healthOut) {
          GameCanvas.stopMusic();
        }
        // A drop that leaves health above 0 ends here; reaching 0 or less costs a life through the
        // recursive call, which then takes the decrease path of case 0.
        if (value > 0) break;
        setCounter(0, counters[0] - 1); break;
      }

      // The value above 3 was already stored, so it is overwritten with 3, and the return skips
      // the animFrame reset.
      if (value > 3)
      {
        counters[1] = 3;
        return;
      }
      GameCanvas.animFrame = 0;
      break;
    case 2:
      // Carry example: setting 105 stores 105, adds a life, then stores 105 - 99 - 1 = 5.
      if (counters[2] <= 99) break;
      setCounter(0, counters[0] + 1);
      setCounter(2, counters[2] - 99 - 1);
      break;
    case 3:
      counters[3] |= 1 << value;
      GameCanvas.sprites[0].setAction(0 + value - 1, -1, false);
      GameCanvas.sprites[0].setState(2);
      GameCanvas.sprites[0].setFlag(4, true);
    }
  }

  /**
   * While frozen, update skips input handlers and only adds velX and velY to the sub-position
   * until freezeTicks reaches exactly 0; hide also stops updateCamera from moving the camera.
   */
  final void startFreeze(int ticks, boolean hide, boolean stopVelocity)
  {
    frozen = true;
    hidden = hide;
    freezeTicks = ticks;
    skidding = false;
    if (stopVelocity)
    {
      velX = 0; accX = 0; velY = 0; accY = 0;
    }
  }

  /**
   * Actions 18, 19 and 20 form the chain that update advances on buffered jump presses; during
   * them the attack box is refreshed and updateMovement leaves velocity alone.
   */
  final boolean checkSpecial()
  {
    if ((animId >= 18) && (animId <= 20))
    {
      updateAttackBox();
      return true;
    }

    return false;
  }

  private boolean isIdleState()
  {
    for (int i = 0; i < idleStates.length; i++)
      if (animId == idleStates[i]) {
        return true;
      }

    return false;
  }

  /**
   * True only when data[0] is 1. In phase 2 the phase is reset to 0 once velY stops being
   * negative; the method still returns false then.
   */
  final boolean isGrounded()
  {
    if (data[0] == 1) {
      return true;
    }

    if (phase == 2)
    {
      if (velY < 0) {
        return false;
      }

      phase = 0;
    }

    return false;
  }

  final void update()
  {
    // Kept so updateCamera can tell which way the sprite moved this tick while swinging.
    lastX = posX;

    // data[5] drops every tick and reaching 0 ends the hurt blink. handleHit accepts a new hit
    // only once it is negative, so the 30 it sets gives about 31 ticks of immunity.
    if (--data[5] == 0)
    {
      hurt = false;
      visible = true;
    }

    // The skidding test short-circuits, so cooldown is not decremented while skidding.
    if ((!skidding) && (cooldown-- <= 0))
    {
      // With data[0] nonzero the input flags are neither read nor cleared and keep their last
      // values.
      if (data[0] == 0) {
        readInput();
      }
    }
    else {
      clearInput();
    }

    // Exit, grab and swing paths each return early, so none of the handlers, movement or clamps
    // below run for them.
    if (exiting)
    {
      updateCamera(true);
      return;
    }

    if (swingMode == 0)
    {
      updateGrab();
      GameCanvas.setFlags(true, true, false);
      updateCamera(true);
      return;
    }

    if ((swingMode > 0) && (swinging))
    {
      updateSwing();
      GameCanvas.setFlags(true, true, false);
      updateCamera(true);
      return;
    }

    if (frozen)
    {
      freezeTicks -= 1;

      if (freezeTicks == 0) {
        frozen = false;
      }
      // Velocity is applied without acceleration, so a frozen sprite drifts at constant speed; the
      // camera follows Page.player rather than this instance.
      setPosSub(subX + velX, subY + velY);
      Page.player.updateCamera(true);
      clampToLevel();
      return;
    }

    // hidden only lasts as long as a freeze, so it is cleared on the first normal tick.
    hidden = false;
    setFlag(4096, true);
    turnDelay -= 1;

    if (isGrounded())
    {
      velX += accX;
      velY += accY;
      setPosSub(subX + velX, subY + velY);
      // This path integrates accX and accY directly and never goes through updateMovement or
      // clampToLevel.
      if (GameCanvas.isScrollingLevel())
      {
        // The run ends once the left edge is more than 148 px past scrollX, 20 beyond the right
        // clamp at scrollX + 128.
        if (hitBox[0] > GameCanvas.scrollX + 128 + 20) {
          GameCanvas.setState(22);
        }
      }
      else if (!isOnScreen())
      {
        // On other levels leaving the screen sets state 4 on the sprite and moves the canvas to
        // state 22.
        setState(4);
        GameCanvas.setState(22);
      }

      GameCanvas.setFlags(true, true, true);

      if (data[0] == 0) {
        updateCamera(true);
      }

      return;
    }

    updateSteering();

    switch (animId)
    {
    // Drop states place the sprite on its partner and return before movement, clamping and the
    // acceleration reset.
    case 4:
    case 6:
      handleDrop();
      updateCamera(true);
      return;
    case 5:
    case 8:
    case 16:
      handleWalk();
      break;
    case 9:
    case 22:
      handleIdle();
      break;
    case 10:
    case 11:
      handleBraking();
      break;
    case 31:
    case 32:
    case 28:
    case 14:
      handleRoll();
      break;
    case 12:
    case 33:
    case 34:
    case 13:
      handleLand();
      break;
    // Action 17 freezes control entirely: no movement, clamp, camera or acceleration reset this
    // tick.
    case 17:
      return;
    case 18:
      // Horizontal motion stops while a jump press is buffered; once the animation finishes with a
      // buffered press, 18 chains to 19 and 19 to 20.
      velX = 0; accX = 0;

      if (jumpPressed) {
        jumpQueued = true;
      }

      if ((isAnimDone()) && (jumpQueued))
      {
        jumpQueued = false;
        setAction(19, 8, false);
      }
      break;
    case 19:
      if (jumpPressed) {
        jumpQueued = true;
      }
      if ((isAnimDone()) && (jumpQueued))
      {
        jumpQueued = false;
        setAction(20, 8, false);
      }
      break;
    case 23:
    case 24:
    case 25:
    case 27:
    case 30:
      handleRun();
      break;
    case 63:
      handleSpin();
      break;
    case 21:
      handleFinish();
      break;
    case 62:
      handleCharge();
      break;
    case 56:
    case 57:
      handleSpecialD();
      break;
    case 42:
    case 43:
    case 46:
    case 47:
    case 48:
    case 49:
    case 50:
    case 51:
      handleSpecialA();
      break;
    case 52:
    case 53:
    case 54:
    case 55:
      handleSpecialB();
      break;
    case 44:
    case 45:
    case 65:
      handleSpecialC();
    }

    updateMovement();
    super.lateUpdate();

    if (GameCanvas.isScrollingLevel()) {
      // Example: with scrollX 200, posX is held between 210 and 328.
      setPos(GameCanvas.clamp(posX, GameCanvas.scrollX + 10, GameCanvas.scrollX + 128), posY);
    }

    clampToLevel();
    updateCamera(true);

    // Accelerations are zeroed so that each tick's handlers and updateMovement start from nothing.
    accX = 0; accY = 0; accelZ = 0;
  }

  private void clampToLevel()
  {
    if (GameCanvas.isScrollingLevel()) {
      return;
    }

    // A hitbox bottom below the map or above its top sets health to 0 through setCounter, which
    // then costs a life.
    if ((hitBox[3] >= Page.canvas.mapPixelHeights[0]) || (hitBox[3] < 0))
    {
      setCounter(1, 0);
      return;
    }

    int i;
    if (velX > 0)
    {
      // Only the edge in the direction of motion is checked. Example: mapPixelWidths[0] 1000, hitBox[2]
      // 1010, x 1000 gives x 990, putting the right edge on 1000.
      if ((i = hitBox[2]) > Page.canvas.mapPixelWidths[0])
      {
        posX = (Page.canvas.mapPixelWidths[0] - (i - posX));

        setPos(posX, posY);
      }
    }
    else if ((velX < 0) && ((i = hitBox[0]) < 0))
    {
      // Example: hitBox[0] at -6 moves posX right by 6, so the left edge sits on 0.
      posX -= hitBox[0];

      setPos(posX, posY);
    }
  }

  final void updateSteering()
  {
    super.updateCollision();
    if (hasFlag(4194304))
    {
      // railPoints holds five ints per slope: entries 1 and 3 give its direction, entry 4 its type.
      boolean fallsRight = Page.canvas.railPoints[(linkIndex * 5 + 1)] < Page.canvas.railPoints[(linkIndex * 5 + 3)];
      onSlope = (((fallsRight) && (velX > 0)) || ((!fallsRight) && (velX < 0)));
    }

    // Actions 17 and 60 drop the rail flag each tick, and 43 always sets flag 2048.
    if ((animId == 17) || (animId == 60))
      setFlag(4194304, false);
    else if (animId == 43)
      setFlag(2048, true); 
  }

  final void render(Graphics g)
  {
    // Grab and swing frames are drawn directly, 24 px lower, skipping the hurt palette and
    // visibility handling below.
    if ((swingMode == 0) || ((swingMode > 0) && (swinging)))
    {
      int x = posX - GameCanvas.scrollX;
      int y = posY + depth - GameCanvas.scrollY + 24;
      Page.drawFrame(g, anim, frame, x, y, facingLeft ? 1 : 0);
      return;
    }

    // data[5] counts down the invulnerability time after a hit
    if (data[5] > 0)
    {
      if (!isIdleState()) {
        hurt = true;
      }

      // While hurt the sprite is hidden on every fifth tick of data[5]; otherwise palette 1
      // flashes every third tick.
      if (hurt)
      {
        if (data[5] % 5 == 0)
          visible = false;
        else
        {
          anim.palette = 0;
          visible = true;
        }
      } else if (data[5] % 3 == 0)
        anim.palette = 1;
      else
        anim.palette = 0;

    } else {
      anim.palette = 0;
    }

    // Screen state 19, the one loseLife sets, draws the sprite even while the blink has hidden it.
    if ((visible) || (GameCanvas.screenState == 19))
      super.render(g);
  }

  final void setAction(int action, int nextAction, boolean hFlip)
  {
    wantsTurn = false;

    // Special actions come in pairs: even offsets are normal, odd offsets the super-form variant
    if ((action >= 42) && (action <= 57))
    {
      int i;
      // Example: action 44 (offset 2) becomes 45 in super form, and 45 becomes 44 without it.
      if ((((i = action - 42) & 0x1) == 0) && (superForm))
        action++;
      else if ((((i & 0x1) == 1) && (!superForm)))
        action--;
    }

    // nextAction gets the same mapping, so a queued special action also matches the current form.
    if ((nextAction >= 42) && (nextAction <= 57))
    {
      int i;
      if ((((i = nextAction - 42) & 0x1) == 0) && (superForm))
        nextAction++;
      else if ((((i & 0x1) == 1) && (!superForm))) {
        nextAction--;
      }
    }
    super.setAction(action, nextAction, hFlip);
  }

  public final void setSuperForm(boolean superForm)
  {
    PlayerCharacter.superForm = superForm;
    // Reapplies the current and queued actions so the pair mapping in setAction switches variants
    // at once; hFlip comes from flag 16384.
    setAction(animId, queuedAnim, hasFlag(16384));
  }

  public final void updateCamera(boolean smooth)
  {
    if (hidden) {
      return;
    }

    GameCanvas.focusSprite = this;

    if (GameCanvas.isScrollingLevel())
    {
      // Example: speedIndex 0 in super form gives 1303 + 186 = 1489, so the target moves 1489 >> 8
      // = 5 px per tick.
      cameraSpeed = speedTable[speedIndex] + (superForm ? 186 : 0);
      Page.canvas.setCameraTarget(Page.canvas.cameraX + (cameraSpeed >> 8), posY + depth);
      GameCanvas.smoothScroll = false;
    }
    else if ((animId != 4) && (animId != 6))
    {
      // Without smoothing the target is set at once 40 px ahead in the facing direction and 30 px
      // up.
      if (!smooth)
      {
        Page.canvas.setCameraTarget(posX + (facingLeft ? -40 : 40), posY - 30);
        return;
      }

      int offset = Page.canvas.cameraX - posX;
      int lookahead;
      // Standing still, the lookahead depends on where the camera already is. Facing right with
      // cameraX - posX = -20 gives 0; at -50 it gives -40; at +10 it gives 40.
      if (velX == 0)
      {
        if (!facingLeft)
        {
          if (offset <= -40)
            lookahead = -40;
          else if (offset <= 0)
            lookahead = 0;
          else
            lookahead = 40;
        }
        else if (offset < 40)
        {
          if (offset >= 0)
            lookahead = 0;
          else
            lookahead = -40;
        }
        else
          lookahead = 40;
      }
      else if (facingLeft) {
        lookahead = -40;
      } else {
        lookahead = 40;
      }
      int targetX = posX + lookahead;
      int targetY;

      // Vertical dead zone: the camera moves only when the hitBox leaves cameraY ± 30.
      if (hasFlag(2048))
        targetY = posY - 30;
      else if (hitBox[1] < Page.canvas.cameraY - 30)
        targetY = hitBox[1] + 30;
      else if (hitBox[3] > Page.canvas.cameraY + 30)
        targetY = hitBox[3] - 30;
      else {
        targetY = Page.canvas.cameraY;
      }
      // snapX and snapY are one-shot requests, cleared as soon as they are used.
      if (Page.snapX)
      {
        targetX = posX;
        Page.snapX = false;
      }
      if (Page.snapY)
      {
        targetY = posY;
        Page.snapY = false;
      }

      if (swinging)
      {
        // A negative product means the target lies opposite to this tick's movement, so the camera
        // stays put instead of swinging back.
        if ((targetX - Page.canvas.cameraX) * (posX - lastX) < 0) {
          targetX = Page.canvas.cameraX;
        }

        if (targetY > floorY) {
          targetY = floorY;
        }
      }
      Page.canvas.setCameraTarget(targetX, targetY);
    }
    else
    {
      // In drop states the camera moves 7 px per tick (1861 >> 8) in the facing direction, then is
      // kept within 64 px of the hitbox edges.
      cameraSpeed = (facingLeft ? -1861 : 1861);
      Page.canvas.setCameraTarget(Page.canvas.cameraX + (cameraSpeed >> 8), posY);

      if (Page.canvas.cameraX - 64 > hitBox[0])
        Page.canvas.setCameraTarget(hitBox[0] + 64, posY);
      else if (Page.canvas.cameraX + 64 < hitBox[2])
        Page.canvas.setCameraTarget(hitBox[2] - 64, posY);
      GameCanvas.smoothScroll = false;
    }
  }

  final void lateUpdate()
  {
  }

  /**
   * Soft limit for velX in approachSpeed, chosen by animId; anything not listed gets 3723.
   */
  private int getSpeedLimit()
  {
    switch (animId)
    {
    case 10:
    case 11:
      return 1675;
    case 22:
      return 2234;
    case 32:
      return 3723;
    case 42:
      return 7819;
    }

    return 3723;
  }

  private static int getMaxSpeed()
  {
    return 8936;
  }

  private void updateMovement()
  {
    // Actions 18 to 20 are the jump chain that update drives; their velocity is left unchanged
    // here.
    if ((animId >= 18) && (animId <= 20)) {
      return;
    }

    // Only wave and scrolling levels choose animState; on any other level it keeps its last value.
    // animState 4 matches no case below, so accelerations stay as the handlers set them.
    if (GameCanvas.isWaveLevel())
    {
      if (velY >= 0)
      {
        if (hasFlag(32768))
        {
          animState = 1;
        }
        else if (animId == 1)
          animState = 3;
        else if ((hasFlag(2048)) && (velY >= 0))
          animState = 0;
        else
          animState = 2;
      }
      else
        animState = 2;
    }
    else if (GameCanvas.isScrollingLevel())
    {
      if (animId == 62)
        animState = 4;
      else if (hasFlag(2048)) {
        animState = 5;
      }
      else
        animState = 2;
    }
    switch (animState)
    {
    case 0:
      // Friction opposes the motion: 372 per tick, 58 for action 23 and none for 27, then 430 more
      // in the held direction. velY is zeroed before gravity 3840 is added, so it ends each tick
      // at 3840.
      int i = GameCanvas.sign(velX);
      velY = 0;

      if (((i > 0) && (rightHeld)) || ((i < 0) && (leftHeld))) {
        facingLeft = (i < 0);
      }
      if (velX == 0)
        accX = 0;
      else if (animId == 23)
        accX = (-i * 58);
      else {
        accX = (-i * 372);
      }
      if (animId == 27) {
        accX = 0;
      }
      if (rightHeld)
        accX += 430;
      else if (leftHeld) {
        accX -= 430;
      }
      accY = 3840;
      break;
    case 1:
      // Vertical speed is fixed rather than accelerated: 4468 going down a slope, 2234 otherwise.
      velY = (onSlope ? 4468 : 2234);
      accY = 0;
      accX = (getSlopeBoost() + getDriftSpeed() + getSteerSpeed());
      break;
    case 2:
      accX = 0;
      // Reads the shared player instead of this instance when choosing the faster fallSpeed
      // gravity.
      if ((Page.player.phase == 2) && (Page.player.velY < 0))
      {
        accY = fallSpeed;
      }
      else if (GameCanvas.isScrollingLevel()) {
        accY = 430;
      } else {
        accY = 674;
      }
      if ((animId != 11) && (animId != 10))
        break;
      if (leftHeld)
        accX = -430;
      else if (rightHeld) {
        accX = 430;
      }
      break;
    case 3:
      accY = 0; accX = 0;
      break;
    case 5:
      updateAirVelocity();
      break;
    }

    // In animState 5 velX is pulled toward cameraSpeed within 1117 of it; otherwise toward 0
    // within 3723.
    if (animState == 5)
      velX = approachSpeed(0, 1117, cameraSpeed);
    else if ((animId == 28) || (animId == 14))
      velX = approachSpeed(0, 3723, 0);
    else {
      velX = approachSpeed(0, 3723, 0);
    }
    velY += accY;

    if (GameCanvas.isScrollingLevel())
      velZ = approachSpeed(2, 1117, 0);
    // Downward speed is capped at 4096 (16 px per tick) except in action 13.
    if ((velY > 4096) && (animId != 13))
      velY = 4096;
  }

  /**
   * Returns the next value of velX, velY or velZ (mode 0, 1, anything else) moving
   * toward referenceSpeed. The field itself is not assigned; callers store the result.
   */
  private int approachSpeed(int mode, int maxSpeed, int referenceSpeed)
  {
    int speed;
    int accel;
    int softLimit;
    if (mode == 0)
    {
      speed = velX;
      accel = accX;
      softLimit = getSpeedLimit();
    }
    else if (mode == 1)
    {
      speed = velY;
      accel = accY;
      softLimit = getMaxSpeed();
    }
    else
    {
      speed = velZ;
      accel = accelZ;
      softLimit = 1117;
    }

    int result;
    // A negative product means this step would carry speed past the reference, so it lands exactly
    // on it. Example: speed 100, accel -300, reference 0 gives (-200)(100) < 0, so the result is
    // 0.
    if ((speed + accel - referenceSpeed) * (speed - referenceSpeed) < 0) {
      result = referenceSpeed;
    }
    else {
      // Above softLimit, acceleration is applied only when it points back toward the reference;
      // within it, the sum is clamped to reference ± softLimit. The final clamp uses maxSpeed as
      // the hard limit.
      if (GameCanvas.abs(speed - referenceSpeed) > softLimit)
      {
        if ((speed - referenceSpeed) * accel < 0)
          speed += accel;
      }
      else {
        speed = GameCanvas.clamp(speed + accel, referenceSpeed - softLimit, referenceSpeed + softLimit);
      }
      // Example: velX 4000 with limit 3723 and accX +430 ignores the push, since it points away
      // from 0, and the hard clamp then gives 3723.
      result = GameCanvas.clamp(speed, referenceSpeed - maxSpeed, referenceSpeed + maxSpeed);
    }

    return result;
  }

  /**
   * Rail entry 4 picks the size of the push along the slope; the sign is negative when entry 1 is
   * not less than entry 3. Types other than 0 to 3 give 0.
   */
  private int getSlopeBoost()
  {
    int i = 0;

    switch (Page.canvas.railPoints[(linkIndex * 5 + 4)])
    {
    case 0:
      i = 256;

      break;
    case 1:
      i = 465;

      break;
    case 2:
      i = 430;

      break;
    case 3:
      i = 0;

      break;
    }

    if (Page.canvas.railPoints[(linkIndex * 5 + 1)] >= Page.canvas.railPoints[(linkIndex * 5 + 3)])
      i = -i; 
    return i;
  }

  /**
   * Always opposes velX. Rail types 0 and 3 give 186 and 372; on a slope, holding the direction of
   * motion gives 558, holding against it gives 0 and no input gives 372.
   */
  private int getDriftSpeed()
  {
    if (velX == 0) {
      return 0;
    }
    int i = 0;

    if (Page.canvas.railPoints[(linkIndex * 5 + 4)] == 0)
    {
      if (velX > 0)
        i = -186;
      else
        i = 186;
    }
    else if (Page.canvas.railPoints[(linkIndex * 5 + 4)] == 3)
    {
      if (velX > 0)
        i = -372;
      else
        i = 372;
    }
    else if (onSlope)
    {
      if (velX > 0)
      {
        if (rightHeld) {
          i = -558;
        } else {
          if (leftHeld) {
            return i;
          }
          i = -372;
        }
      }
      else if (velX < 0)
      {
        if (leftHeld)
          i = 558;
        else {
          if (rightHeld) {
            return i;
          }
          i = 372;
        }
      }

    }
    else if (velX > 0)
      i = -372;
    else {
      i = 372;
    }
    return i;
  }

  private int getSteerSpeed()
  {
    int speed = 0;

    // When both directions are held, left wins; rail type 1 halves the result, e.g. 430 becomes
    // 215.
    if (rightHeld)
      speed = 430;

    if (leftHeld)
      speed = -430;

    if (Page.canvas.railPoints[(linkIndex * 5 + 4)] == 1) {
      speed >>= 1;
    }
    return speed;
  }

  private void updateAirVelocity()
  {
    int steer = 0; int depthPush = 0; int pull = 0; int damping = 0;

    // Once turnDelay has run out, velX is pulled toward cameraSpeed by 186 per tick.
    if (velX != cameraSpeed)
    {
      if (turnDelay <= 0)
      {
        if (velX > cameraSpeed)
          pull = -186;
        else
          pull = 186;
      }
    }

    if (leftHeld)
      steer = -372;
    else if (rightHeld)
      steer = 372;
    // Example: left held while velX is above cameraSpeed gives -372 - 186 = -558.
    accX = (steer + pull);

    if (velZ == 0)
      damping = 0;
    else if (velZ > 0) {
      damping = -279;
    }
    else
      damping = 279;
    if (attackHeld)
      depthPush = -558;
    else if (upHeld)
      depthPush = 558;
    // velZ is damped toward 0 by 279 per tick, while attackHeld and upHeld add -558 or +558.
    accelZ = (depthPush + damping);
  }

  private void readInput()
  {
    // Each key counts when newly pressed or still held.
    leftHeld = (GameCanvas.isKeyPressed(292) || (GameCanvas.isKeyHeld(292)));
    rightHeld = (GameCanvas.isKeyPressed(1160) || (GameCanvas.isKeyHeld(1160)));
    attackHeld = (GameCanvas.isKeyPressed(225) || (GameCanvas.isKeyHeld(225)));
    upHeld = (GameCanvas.isKeyPressed(4098) || (GameCanvas.isKeyHeld(4098)));

    if (GameCanvas.isScrollingLevel())
    {
      // On scrolling levels two extra keys act as diagonals, setting upHeld with left or right.
      if (GameCanvas.isKeyPressed(2048) || GameCanvas.isKeyHeld(2048))
      {
        upHeld = true;
        leftHeld = true;
      }

      if (GameCanvas.isKeyPressed(8192) || GameCanvas.isKeyHeld(8192))
      {
        upHeld = true;
        rightHeld = true;
      }

    }

    // Jump uses only the press edge, so holding the key does not repeat it.
    jumpPressed = GameCanvas.isKeyPressed(786944);
    // steerAway means holding the direction faced and steerToward the opposite one.
    steerAway = (((leftHeld) && (facingLeft)) || ((rightHeld) && (!facingLeft)));
    steerToward = (((leftHeld) && (!facingLeft)) || ((rightHeld) && (facingLeft)));
  }

  private void clearInput()
  {
    leftHeld = false; rightHeld = false; attackHeld = false; upHeld = false; jumpPressed = false; steerAway = false; steerToward = false;
  }

  private void handleIdle()
  {
    if (jumpPressed)
    {
      setAction(18, 9, false);
      return;
    }
    // These choices have no return, so a later setAction in this call can still replace them.
    if (velX == 0)
      setAction(8, 8, true);
    else if (!hasFlag(2048))
      setAction(10, 10, true);
    else if ((isAtLedge()) && (hasFlag(512))) {
      setAction(5, 5, true);
    }
    // Jump off a surface: action 11 with velY -4032; handleWalk and handleRun use the same launch.
    if ((attackHeld) && (hasFlag(2048)))
    {
      setAction(11, 11, true);
      velY = -4032;
      GameCanvas.playMusic(5, 1);
      setFlag(2048, false);
      return;
    }

    // Without flag 512 or with the hitbox at a map edge, motion stops and the pose depends only on
    // whether a direction is held.
    if ((!hasFlag(512)) || (hitBox[0] <= 0) || (hitBox[2] >= Page.canvas.mapPixelWidths[1] - 1))
    {
      if ((!rightHeld) && (!leftHeld))
        setAction(8, 8, true);
      else {
        setAction(9, 9, true);
      }
      velX = 0;
      return;
    }

    // Speeds up through the run stages: 9 becomes 22 at 1489 unless isMovingAway, and 22 becomes
    // 24 at 2234 going down a rail slope.
    if ((animId == 9) && (GameCanvas.abs(velX) >= 1489) && (!isMovingAway()))
    {
      setAction(22, 22, true);
      velX = (facingLeft ? -1489 : 1489);
      return;
    }if ((animId == 22) && (GameCanvas.abs(velX) >= 2234) && (hasFlag(4194304)) && (onSlope))
    {
      setAction(24, 24, true);
      velX = (facingLeft ? -3351 : 3351);
      return;
    }

    // Off rails, or on rail types 0 and 3, holding the direction of motion keeps speed between 744
    // and 2234.
    if ((swingMode == -1) && ((!hasFlag(4194304)) || (Page.canvas.railPoints[(linkIndex * 5 + 4)] == 0) || (Page.canvas.railPoints[(linkIndex * 5 + 4)] == 3)))
    {
      if ((rightHeld) && (velX > 0))
      {
        velX = GameCanvas.clamp(velX, 744, 2234); return;
      }if ((leftHeld) && (velX < 0))
        velX = GameCanvas.clamp(velX, -2234, -744);
    }
  }

  private void handleWalk()
  {
    if (jumpPressed)
    {
      setAction(18, 8, false);
      return;
    }

    if (!hasFlag(2048))
    {
      setAction(10, 10, true);
      return;
    }

    // The pose is refreshed every tick: 5 at a ledge, otherwise 8.
    if (isAtLedge()) setAction(5, 5, true); else
      setAction(8, 8, true);

    if (steerToward)
    {
      // Input is cleared after turning so updateMovement later this tick sees no held direction.
      facingLeft = (!facingLeft);

      clearInput();
      return;
    }

    if (attackHeld)
    {
      setAction(11, 11, true);
      velY = -4032;
      GameCanvas.playMusic(5, 1);
      setFlag(2048, false);
      return;
    }

    if (steerAway)
    {
      if (velX == 0) {
        // Starting from rest gives a first push of 744.
        velX = (facingLeft ? -744 : 744);
      }

      setAction(9, 9, true);
    }
  }

  private void handleBraking()
  {
    if ((hasFlag(2048)) && (velY > 0))
    {
      if (wantsTurn)
        setAction(16, 8, true);
      else if (steerAway)
        setAction(9, 9, true);
      else {
        setAction(8, 8, true);
      }
      if (hasFlag(4194304))
      {
        // Landing on rail types 1 or 2 sets 1117 along the slope direction and blocks input for
        // three ticks through cooldown.
        if ((Page.canvas.railPoints[(linkIndex * 5 + 4)] == 1) || (Page.canvas.railPoints[(linkIndex * 5 + 4)] == 2))
        {
          velX = ((Page.canvas.railPoints[(linkIndex * 5 + 1)] < Page.canvas.railPoints[(linkIndex * 5 + 3)]) ? 1117 : -1117); cooldown = 3; return;
        }
      }
      else if ((!leftHeld) && (!rightHeld)) {
        // With no input, landing sheds 1675 per tick, e.g. 4000 becomes 2325, then 650, then 0.
        if (GameCanvas.abs(velX) < 1675)
        {
          velX = 0; return;
        }velX -= (velX > 0 ? 1675 : -1675);

        return; }
    } else { if (!hasFlag(512))
      {
        velX = 0; return; }
      // In the air the facing follows whichever direction is held, right winning when both are.
      if (leftHeld)
        facingLeft = true;
      if (rightHeld)
        facingLeft = false;
    }
  }

  /**
   * Shown on the partner: action 6 is a hop from partner.hitBox[1]. From -3351 with 674 gravity it
   * peaks after four ticks at -6664, 27 px up, and returns to 4 on the ninth tick. partner must be
   * set while animId is 4 or 6.
   */
  private void handleDrop() {
    if (animId == 4)
    {
      if (attackHeld)
      {
        setAction(6, 6, true);
        GameCanvas.playMusic(5, 1);
        fallVelocity = -3351;
        fallOffset = 0;
      }
    }
    else if (animId == 6)
    {
      fallVelocity += 674;
      fallOffset += fallVelocity;

      if (fallOffset >= 0)
      {
        setAction(4, 4, true);
        fallOffset = 0; fallVelocity = 0;
      }

    }

    setPos(partner.posX, partner.hitBox[1] + (fallOffset >> 8));
  }

  private void handleRun()
  {
    if (skidding) {
      // A skid forces full speed 3723 in the facing direction.
      velX = (facingLeft ? -3723 : 3723);
    }
    if (!hasFlag(2048))
      velY = 0;
    if (hasFlag(8192))
    {
      if ((animId >= 23) && (animId <= 25))
      {
        // A bounce from the run stages 23 to 25 picks action 31 or 32 at random and then 28.
        setAction(GameCanvas.randomRange(0, 1) == 0 ? 31 : 32, 28, true);
      }

      velY = -4032;
      setFlag(8192, false);
      return;
    }

    if (attackHeld)
    {
      if (steerToward)
      {
        facingLeft = (!facingLeft);
        velX = 0;
        setAction(11, 11, true);
      }
      else if ((animId >= 23) && (animId <= 25))
        setAction(14, 14, true);
      else {
        setAction(11, 11, true);
      }
      GameCanvas.playMusic(5, 1);

      velY = -4032;
      // While swinging, the jump also gets a horizontal speed back toward the pivot.
      applySwingPull();
      return;
    }if (!hasFlag(512))
    {
      setAction(8, 8, true);
      velX = 0;
      return;
    }if (GameCanvas.abs(velX) < 1489)
    {
      setAction(9, 9, true);
      velX = (facingLeft ? -1489 : 1489);
      return;
    }

    if (hasFlag(4194304))
    {
      if (animId == 30)
        return;
      // Going down a slope forces velY to 4096 and stage 24; other rail sections use 25, and
      // leaving the rail returns to 23.
      if (onSlope)
      {
        velY = 4096;

        if ((animId == 23) || (animId == 25))
          setAction(24, 24, true); 
      }
      else if ((animId == 23) || (animId == 24))
        setAction(25, 25, true);
    }
    else {
      if ((animId == 24) || (animId == 25))
        setAction(23, 23, true);
    }
  }

  /**
   * Jump presses add charge and one is removed every sixth tick; more than 3 launches action 42 at
   * cameraSpeed + 930 and sets target.data[0] to 2. target must be set while animId is 62.
   */
  private void handleCharge()
  {
    if (jumpPressed) {
      chargeCount += 1;
    }

    if (tickCounter++ % 6 == 0)
    {
      if (chargeCount > 0) {
        chargeCount -= 1;
      }

    }

    if (chargeCount > 3)
    {
      setAction(42, 42, true);
      velX = (cameraSpeed + 930);
      target.data[0] = 2;
    }

    setPos(target.posX, 0);
  }

  /**
   * Folds 0..360 into 0..90: 210 becomes 30 with the sign flipped, giving -sineTable[30].
   */
  private static int sinDegrees(int angle)
  {
    int i = 1;
    if (angle > 180)
    {
      angle -= 180;
      i = -1;
    }
    if (angle > 90)
      angle = 180 - angle;
    return i * sineTable[angle];
  }

  /**
   * Negative strictly between 90 and 270; example 120 becomes 60 with sign -1, giving -sqrt(65536
   * - sineTable[60]²).
   */
  private static int cosDegrees(int angle)
  {
    int i = 1;
    if ((angle > 90) && (angle < 270))
      i = -1;
    if (angle > 180)
      angle -= 180;
    if (angle > 90)
      angle = 180 - angle;
    if (angle == -1)
      System.out.println("\tAngle : " + angle);
    return i * GameCanvas.sqrt(65536 - sineTable[angle] * sineTable[angle]);
  }

  /**
   * Returns an index whose entry equals sineValue, or, when none matches, the upper bound j where
   * the search stopped.
   */
  private static int findAngleIndex(int sineValue)
  {
    int i = 0; int j = 90;

    while (i < j)
    {
      int k = i + j >> 1;

      if (sineTable[k] == sineValue)
        return k;

      if (sineTable[k] < sineValue)
        i = k + 1;
      else {
        j = k - 1;
      }
    }

    return j;
  }

  /**
   * Mode 0 only records the pivot, since startGrab handles the rest. Mode 1 needs the player in
   * action 23 or 27 and starts at angle 0 or 360 with velX plus or minus 2978. Other modes start
   * only when wait is set: mode 2 at 200 moving positive, the rest at 160 moving negative.
   */
  final void startSwing(int pivotX, int pivotY, int swingType, boolean wait)
  {
    this.pivotX = pivotX;
    this.pivotY = pivotY;
    swingMode = swingType;

    if (swingMode == 0) {
      return;
    }

    if (swingMode == 1)
    {
      if ((Page.player.animId != 23) && (Page.player.animId != 27))
      {
        swinging = false;
        return;
      }

      if (velX > 0)
      {
        angle = 0;
        angularVelocity = (velX + 2978);
      }
      else
      {
        angle = 360;
        angularVelocity = (velX - 2978);
      }

      velX = 0; velY = 0;
      // Starts 40 px below the pivot and 1 px to the side in the direction of rotation.
      setPos(this.pivotX + 1 * (angularVelocity > 0 ? 1 : -1), this.pivotY + 40);

      swinging = true;
      floorY = (this.pivotY + 40 - 30);
      return;
    }

    if (wait)
    {
      if (swingMode == 2)
      {
        angle = 200;
        angularVelocity = 3351;
      }
      else
      {
        angle = 160;
        angularVelocity = -3351;
      }

      velX = 0; velY = 0;
      setAction(23, 23, true);
      placeOnArc(angle);
      swinging = true;
      floorY = (this.pivotY + 40 - 30);
      facingLeft = (!facingLeft);
      frame = 4;
      return;
    }

    swinging = false;
  }

  final void cancelSwing()
  {
    swingMode = -1;
    swinging = false;
  }

  private void updateSwing()
  {
    // Angles 0 and 360 are below the pivot and 180 above it (see placeOnArc), so this 349 works
    // against motion toward 180 from either side.
    if (angle < 180)
      angularVelocity -= 349;
    else {
      angularVelocity += 349;
    }

    // The velocity divided by 40 is looked up as a sine value, and the index found is the number
    // of degrees to turn this tick.
    int j = findAngleIndex(GameCanvas.abs(angularVelocity) / 40);
    int i = angle;

    angle += j * (angularVelocity > 0 ? 1 : -1);

    if (angularVelocity > 0)
    {
      // swungPast flips each time the angle crosses 180 in either direction.
      if ((i <= 180) && (angle > 180))
        swungPast = (!swungPast);
    }
    else if ((i >= 180) && (angle < 180)) {
      swungPast = (!swungPast);
    }

    animId = -1;

    // Cycles frames 4 to 7 while on the arc.
    if (++frame > 7)
      frame = 4;
    placeOnArc(angle);
  }

  private void applySwingPull()
  {
    if (swingMode >= 1)
      velX = (findAngleIndex((GameCanvas.abs(posX - pivotX) << 8) / 40) >> 2) * 186 * (posX > pivotX ? -1 : 1); 
  }

  /**
   * Places the sprite 40 px beside the pivot at angle 180 (direction true) or 0, and turns the
   * vertical speed into angular speed.
   */
  final void startGrab(boolean direction, int pivotX, int pivotY) {
    swingMode = 0;
    facingLeft = direction;
    this.pivotX = pivotX;
    this.pivotY = pivotY;
    angle = (direction ? 180 : 0);
    velX = 0;
    angularVelocity = velY;
    setPos(this.pivotX + (direction ? 40 : -40), this.pivotY);
    frame = 4;
  }

  private void updateGrab()
  {
    // Holding the facing direction adds 186 per tick, and speed never falls below 279, so the grab
    // always moves forward.
    if (((facingLeft) && (leftHeld)) || ((!facingLeft) && (rightHeld)))
    {
      angularVelocity += 186;
    }

    if (angularVelocity < 279)
      angularVelocity = 279;
    angle += (facingLeft ? -1 : 1) * findAngleIndex(angularVelocity / 40);
    animId = -1;

    if (++frame > 7) {
      frame = 4;
    }
    placeOnArc(angle);
  }

  private void placeOnArc(int angle)
  {
    if (swingMode == 0)
    {
      // Leaving 0..180 ends the grab with action 12, launching upward at the angular speed from
      // the side it left.
      if ((angle < 0) || (angle > 180))
      {
        setAction(12, 12, true);
        velX = 0;
        velY = (-angularVelocity);
        swingMode = -1;

        if (angle < 0) {
          setPos(pivotX - 40, pivotY - (40 * sinDegrees(-angle) >> 8));
        } else if (angle > 180) {
          setPos(pivotX + 40, pivotY - (40 * sinDegrees(angle - 180) >> 8));
        }

      }
      else
      {
        setPos(pivotX - (40 * cosDegrees(angle) >> 8), pivotY + (40 * sinDegrees(angle) >> 8));
      }

    }
    else if (swingMode >= 1)
    {
      // Leaving 0..360 ends the swing with action 23, carrying the angular speed into velX 1 px
      // above the bottom of the arc.
      if ((angle < 0) || (angle > 360))
      {
        setAction(23, 23, true);
        velX = angularVelocity;
        velY = 0;
        swingMode = -1;

        if (angle < 0)
          setPos(pivotX - (40 * sinDegrees(-angle) >> 8), pivotY + 40 - 1);
        else {
          setPos(pivotX + (40 * sinDegrees(angle - 360) >> 8), pivotY + 40 - 1);
        }

      }
      else
      {
        setPos(pivotX + (40 * sinDegrees(angle) >> 8), pivotY + (40 * cosDegrees(angle) >> 8));
      }
    }
  }

  private void handleLand()
  {
    velX = 0;

    // Action 12 that starts falling turns around and becomes 13.
    if ((velY > 0) && (animId == 12))
    {
      facingLeft = (!facingLeft);
      setAction(13, 13, true);
    }

    GameCanvas.setFlags(true, true, true);
  }

  private void handleRoll()
  {
    int j = 23;
    // Gravity 674 applies while rolling; action 32 also forces fast scrolling and full speed.
    accY = 674;

    if (animId == 32)
    {
      GameCanvas.fastScroll = true;
      velX = (facingLeft ? -3723 : 3723);
    }
    if (hasFlag(2048))
    {
      if (hasFlag(4194304))
      {
        // On touching down, a rail chooses 24 or 25 by comparing the slope direction with the
        // facing, otherwise 23; without flag 512 the sprite stops in action 10.
        if (Page.canvas.railPoints[(linkIndex * 5 + 1)] < Page.canvas.railPoints[(linkIndex * 5 + 3)])
          j = facingLeft ? 25 : 24;
        else {
          j = facingLeft ? 24 : 25;
        }
      }

      setAction(j, j, true);
      velY = 0;
    }
    else if (!hasFlag(512))
    {
      setAction(10, 10, true);
      velX = 0;
      return;
    }
  }

  private void handleFinish()
  {
    if (isAnimDone())
      setAction(8, 8, true);
  }

  private void handleSpin()
  {
    // dashTimer is post-decremented, so from 2 velZ is zeroed on the third tick.
    velX = cameraSpeed;

    if (dashTimer-- == 0) {
      velZ = 0;
    }
    if (isAnimDone())
      setAction(42, 42, true);
  }

  final void handleHit(boolean pit, int direction)
  {
    // Gated on data[5] being negative, so hits are ignored during the countdown and its tick at 0.
    if (data[5] < 0)
    {
      data[5] = 30;

      if (GameCanvas.isWaveLevel())
      {
        setCounter(1, counters[1] - 1);

        if (!frozen)
        {
          // On wave levels a hit costs one health and, unless frozen, knocks the sprite 2234 away
          // from the hit side in action 21.
          setAction(21, 21, false);
          velX = (-direction * 2234);

          facingLeft = (direction < 0);
        }
      }
      else if (GameCanvas.isScrollingLevel())
      {
        setSuperForm(false);

        if (pit)
        {
          // A pit hit takes one health and uses action 63 unless already in 60; other hits use 52
          // or 54 depending on the sign of velZ.
          if (animId != 60)
            setAction(63, 63, false);
          setCounter(1, counters[1] - 1);
        }
        else
        {
          if (velZ > 0)
            setAction(52, 52, true);
          else
            setAction(54, 54, true);

        }

        // A hit in trial mode resets y, reverses velZ and holds the new action for dashTimer
        // ticks.
        posY = 0; 
        velY = 0; 
        velZ = (-velZ);
        dashTimer = 2;
      }
    }
  }

  private void loseLife()
  {
    // Below levelFlags 6 a lost life freezes nothing further, counts rewardCounts[3] and moves the
    // screen to state 19; otherwise the canvas goes to state 23.
    if (GameCanvas.levelFlags < 6)
    {
      frozen = false;
      setFlag(16384, false);
      GameCanvas.rewardCounts[3] += 1;
      data[5] = 0;
      GameCanvas.setState(19);
    }
    else
    {
      GameCanvas.setState(23);
    }
  }

  /**
   * handleDrop and handleCharge use partner and target, so these must be set again before those
   * actions run.
   */
  final void release()
  {
    partner = null;
    target = null;
  }

  final void show() {
    visible = true;
  }

  final void hide()
  {
    visible = false;
  }

  private void handleSpecialA()
  {
    // Attack moves one row down through action 52 and up moves one row up through 54, staying
    // within 0 and colCount - 1.
    if ((attackHeld) && (row > 0))
    {
      setAction(52, 52, true);
      return;
    }

    if ((upHeld) && (row < Page.colCount - 1))
    {
      setAction(54, 54, true);
      return;
    }

    if ((hasFlag(4194304)) && (posY < 0))
    {
      velZ = 0;
      setAction(56, 56, true);
      return;
    }

    // With no direction held, actions 46 and 47 play out before returning to 42; if partnerPage is
    // type 4, the player then takes the data[0] == 1 path in update.
    if ((!leftHeld) && (!rightHeld))
    {
      if ((animId == 46) || (animId == 47))
      {
        if (isAnimDone()) {
          setAction(42, 42, true);
          if ((Page.partnerPage != null) && (Page.partnerPage.type == 4))
          {
            ((Page)Page.player).data[0] = 1;
          }
        }
      }
      else if (animId != 42) {
        setAction(42, 42, true);
      }
    }
    else if (leftHeld)
      setAction(50, 50, true);
    else
      setAction(48, 48, true);
  }

  private void handleSpecialB()
  {
    // The dashTimer of 2 set by handleHit holds this action for three ticks (2, 1, 0), zeroing
    // velZ on the last.
    if (dashTimer-- >= 0)
    {
      if (dashTimer < 0) {
        velZ = 0;
      }
      return;
    }

    if (hasFlag(4194304))
    {
      setAction(56, 56, true);
      return;
    }

    if ((attackHeld) && (row > 0))
    {
      setAction(52, 52, true);
      return;
    }

    if ((upHeld) && (row < Page.colCount - 1))
    {
      setAction(54, 54, true);
      return;
    }

    if (velZ == 0)
      setAction(42, 42, true);
  }

  /**
   * After a bounce (countered) a jump press while rising chains action 65 into 44, once per
   * bounce.
   */
  private void handleSpecialC()
  {
    if (turnDelay < 0) {
      velX = cameraSpeed;
    }

    velZ = 0;

    if ((countered) && (velY < 0) && (jumpPressed))
    {
      setAction(65, 44, true);
      countered = false;
    }

    // Touching down ends the sequence: action 56 on a rail, otherwise 46 with attackCount reset.
    if (hasFlag(2048))
    {
      velY = 0;
      countered = false;

      if (hasFlag(4194304))
      {
        setAction(56, 56, true);
      }
      else
      {
        setAction(46, 46, true);
        attackCount = 0;
        return;
      }
    }
  }

  private void handleSpecialD()
  {
    velX = cameraSpeed;
    velZ = 0;

    // Action 56 ends once flag 2048 is set without flag 32768.
    if ((!hasFlag(32768)) && (hasFlag(2048)))
      setAction(42, 42, true);
    if (hasFlag(8192))
    {
      setFlag(8192, false);
      attackCount += 1;
      countered = true;

      setAction(44, 44, true);
      // Example: normal form with jumpCount other than 2 gives -2234 * 12 / 10 = -2680; jumpCount
      // 2 gives -2234, and super form -2904.
      velY = (-(superForm ? 2420 : 2234) * (jumpCount == 2 ? 10 : 12) / 10);
    }
  }
}
