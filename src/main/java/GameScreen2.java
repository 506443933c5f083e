/*
 * Runs the game on its own thread: each pass paces the frame, applies pause and resume flags
 * raised on TouchCanvas, drains pressed keys and held-key masks into Actor, advances the scene,
 * then runs per-scene logic chosen by softKeyRow. Scene 92 loads resources in stages, one stage
 * per frame, indexed by frameCounter. Menu events come through onSelect, which moves
 * selectedRow/selectedCol, adjusts equipCounts, volume and language, and opens further menus.
 * Progress and settings are kept in record 0 through readSave and writeSave. When running is
 * cleared the loop exits, saves once more and notifies the application that it is destroyed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;

/**
 * Per-run stats (health, energy, score, streak, unit counts) are reset when a level starts in
 * scene 2, while bestCount and itemCounts persist across runs through the save record.
 */
public final class GameScreen2 extends GameScreen implements Runnable
{
  /**
   * Number of stage slots: 3 rows of 4 columns, addressed as row * 4 + col in exitLevel, and the
   * count of per-slot scores read and written by the save code.
   */
  static final int LEVEL_COUNT = 12;
  static final int SOUND_TEST = 0;
  
  private String catalogUrl = null;
  /**
   * Upper bounds for equipCounts: entry i is clamped to 0..slotCounts[i] - 1 by onSelect events 2
   * and 3, so entry 0 ranges 0..11, entry 1 0..1 and entry 2 0..2.
   */
  private static final int[] slotCounts =  { 12, 2, 3 };

  /**
   * Static and saved; -1 means no language chosen, which lets stage 0 of loading fall back to the
   * default-lang property or the first locale.
   */
  private static int defaultLang = -1;
  
  private Thread thread;
  private boolean running;
  private boolean saveDisabled = false;
  /**
   * Pre-incremented before each showSplash call, so the first call receives 0.
   */
  private int langScanIndex = -1;
  /**
   * Both tables are filled at loading stage 8 and indexed 0..179 by scaleX and scaleY, which
   * therefore need that stage to have run.
   */
  private byte[] resTable;
  private byte[] resTableAlt;
  /**
   * Current choice per row of menu 11; getLabel shows these values and the activate event passes
   * them to startSound or the minigame.
   */
  private int[] equipCounts = { 0, 0, 0 };

  /**
   * Settings are loaded before the thread starts; if no record can be read, the current values are
   * written, and if that write also fails every later writeSave returns false at once.
   */
  public GameScreen2(Main main, Display display)
  {
    super(main, display);
    
    resetStats();
    
    if(!readSave())
    {
      if(!writeSave())
      {
        saveDisabled = true;
      }
    }
  }
  
  /**
   * A second call while a thread exists is ignored; stopThread clears the field so the loop can
   * end.
   */
  public final void startThread()
  {
    if(thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }
  
  /**
   * Clearing running only ends the loop at the top of its next pass, after which run saves and
   * notifies the application.
   */
  private void stopThread()
  {
    releasePlayer();
    running = false;
    thread = null;
  }
  
  /**
   * The loop order matters: pacing first so elapsedTime is known, then pause/resume, then input,
   * then updateScene, then per-scene logic that may change softKeyRow for the next pass.
   */
  public final void run()
  {
    running = true;
	
	while(running)
    {
      flushFrame();

      long currentTimeMillis = System.currentTimeMillis();

      // Frame pacing: measure the last frame and sleep for the rest of the budget
      if(lastFrameTime == 0L)
      {
        // With no previous frame the budget counts as fully used, so waitTime comes out as -5, no
        // sleep happens and elapsedTime equals PAGE_MAX.
        frameTime = PAGE_MAX;
      }
      else
      {
        frameTime = (int) (currentTimeMillis - lastFrameTime);  
      }

      // Sleeps for what remains of PAGE_MAX after this frame and a 5 ms margin; when frameTime is
      // PAGE_MAX - 5 or more there is no sleep.
      int waitTime = PAGE_MAX - (frameTime + 5);

      if(waitTime > 0)
      {
        try
        {
          Thread.sleep(waitTime);
        }
        catch(Exception ex)
        {
        }

        currentTimeMillis = System.currentTimeMillis();

        // elapsedTime is measured after the sleep, so it covers the whole interval since the
        // previous pass, sleep included.
        if(lastFrameTime > 0)
        {
          elapsedTime = (int) (currentTimeMillis - lastFrameTime);
        }
      }
      else
      {
        elapsedTime = frameTime;
      }

      lastFrameTime = currentTimeMillis;
      
      // On pause the current row is kept in gameLevel and scene 93 is shown, but only while the
      // game is animating and not already on row 93 or above.
      if(TouchCanvas.pauseRequested)
      {
        TouchCanvas.pauseRequested = false;
        releasePlayer();
        if(animating && softKeyRow < 93)
        {
          gameLevel = softKeyRow;
          resetMode();
          setScene(93, false);
        }
      }

      // Resuming returns to gameLevel; rows 81 and 82 also restore state 1 or 2 before the scene
      // is set again.
      if(TouchCanvas.resumeRequested)
      {
        TouchCanvas.resumeRequested = false;

        if(gameLevel == 81)
        {
          state = 1;
          setScene(81, false);
        }
        else if(gameLevel == 82)
        {
          state = 2;
          setScene(82, false);
        }
        else
        {
          setScene(gameLevel, false);
        }
      }
      
      if(screenTimer > 0)
      {
        screenTimer -= elapsedTime;
      }

      tick();

      // pollPressedKey returns 0 when no press is queued, so every press from this frame is
      // handled before the scene updates.
      for(int code; (code = pollPressedKey()) != 0; )
      {
        switch(softKeyRow)
        {
          case 0:
            if(code == 16384)
            {
              Actor.control(2, 1);
            }

            break;

          case 1:
            // Each press adds 6 to meterX only while the struggle is undecided, racing the drop of
            // 2 per frame applied in the row 1 update.
            if(pointerDown && !pointerActive)
            {
              if(code == 16384)
              {
                meterX += 6;
                highlightMeter();
              }
            }

            break;

          case 10:
            minigame.onKey(code);

            break;

          case 60:
            if(code == 1024)
            {
              loadAward(-1, 12);
            }
            else if(code == 2048)
            {
              loadAward(1, 12);
            }

            if(code == 1)
            {
              TouchCanvas.resumeRequested = true;
            }

            break;

          case 21:
          case 20:
            if(code == 16384)
            {
              advanceText();  
            }
            
            break;

          case 91:
            if(code == 16384)
            {
              dismissSplash();
            }

            break;
          case 93:
            if(code == 1)
            {
              TouchCanvas.resumeRequested = true;  
            }

            break;
        }
      }

      // Held keys are tested as bit masks each frame for continuous movement; on axis 1 the first
      // mask takes priority, so holding both gives -1.
      if(softKeyRow == 0)
      {
        if((heldKeys & 0x1002) > 0) 
        {
          Actor.control(0, -1);
        }
        
        if((heldKeys & 0x2008) > 0) 
        {
          Actor.control(0, 1);
        }
        
        if((heldKeys & 0x40A) > 0) 
        {
          Actor.control(1, -1);
        }
        else if((heldKeys & 0x800) > 0) 
        {
          Actor.control(1, 1);
        }
      }
      
      // The per-row logic below runs after the scene update, so it sees state the update has just
      // changed.
      updateScene(elapsedTime);

      switch(softKeyRow)
      {
        case 92:
          try
          {
            // Each frame runs one stage and then increments frameCounter; if a stage throws, the
            // catch skips the increment and the same stage runs again next frame.
            switch(frameCounter)
            {
              case 0:
                String s;

                if((s = app.getAppProperty("UNITYGAMECATALOGURL")) != null)
                {
                  catalogUrl = s.trim();
                }

                if(catalogUrl != null)
                  hasOption = true;

                localePrefixes = readStringArray("/locales.bin");
                optionLabels = readStringArray("/langs.bin");
                loadSounds();
                loadResources();
                
                // The default-lang property is consulted only when no locale is set and no
                // language was saved.
                if(localePrefix == null && defaultLang == -1 && (s = app.getAppProperty("default-lang")) != null)
                {
                  localePrefix = localePrefixes[defaultLang = Integer.parseInt(s)];
                }
                
                if(defaultLang != -1 && optionLabels != null)
                {
                  localePrefix = localePrefixes[defaultLang];
                }
                
                // With no language chosen, the first locale is used so menu texts exist, and a
                // choice menu opens when more than one language is available.
                if(localePrefix == null && optionLabels != null)
                {
                  localePrefix = localePrefixes[0];
                  loadTexts();                
                  if(optionLabels.length > 1)
                  {
                    showMenu(13);
                  }
                }
                
              break;

              case 1:
                loadTexts();
                minigame = new PuzzleBoard(this, minitaskText);

              break;

              case 10:
                openResource("/actors.bin");
                Actor.loadActors(this, 1, 27);
                Actor.actorData = readFrameTable(43);
                closeResource();
                
              break;

              case 9:
                openResource("/rex.bin");
                Actor.loadActors(this, 0, 1);
                closeResource();
                
              break;

              case 8:
                openResource("/res.bin");
                resTable = readByteArray();
                resTableAlt = readByteArray();
                ZoneRenderer.loadTables(this);
                closeResource();
                
              break;

              case 7:
                camera = new Camera();
                camera.setScreenSize(screenWidth, bottomY);
                scenery = new TileMap(camera);

              break;

              case 6:
              case 5:
              case 4:
                loadStateResources(frameCounter);
                
              break;

              // The first visit opens menu 10 and continues without incrementing, so the stage
              // runs again; the second visit finds showHint set, breaks and moves on.
              case 3:
                if(!showHint)
                {
                  showMenu(10);
                  showHint = true;
                }
                else
                {
                  break;
                }
                
                continue;

              // Stage 2 repeats while showSplash returns true for the next index; once it returns
              // false, the counter steps past this stage.
              case 2:
                if(showSplash(++langScanIndex))
                  continue;
                else
                  frameCounter++;
                
                continue;

              case 11:
                Actor.initWorld(this, scenery, camera);

                animating = true;
                break;
            }
            
            // Stage 11 sets animating, so the check below opens menu 0 in the same frame that
            // loading finishes.
            frameCounter++;
          }
          catch(Exception ex) 
          { 
          }
          
          GameCanvas.collectGarbage();
          
          if(animating)
          {
            showMenu(0);
          }

          break;

        case 21:
          if(canUpdate())
          {
            clearCutscene();

            if(scriptTarget == 3)
            {
              openMenu(0, true);
            }
            else
            {
              resetLevel();
            }
          }

          break;

        case 20:
          Actor.updateAll();

          if(awaitingInput)
          {
            Actor.endDialog();

            setScene(0, false);          
          }

          break;

        case 4:
          if(screenTimer <= 0)
          {
            resetSequence();
          }

          break;

        // pausable guards the level load so it runs once per resetLevel; it is set even when
        // loading throws, so a failed load is not retried.
        case 2:
          if(!pausable)
          {
            try
            {
              scenery.loadLevel(this, selectedRow, selectedCol);
            }
            catch(Exception ex)
            {}
            
            pausable = true;
          }

          // resetLevel sets screenTimer to 2000 ms, so per-run values are reset and play begins
          // once that time has been counted down.
          if(screenTimer <= 0)
          {
            Actor.snapCamera();

            healthValue = 2;
            energyValue = -1;
            score = 0;
            timeLeft = 0;
            bonus = 0;
            streak = 0;
            trialMode = false;
            isPaused = false;
            muted = false;
            vibrate = false;

            // Counts down from 2 to 0, clearing all three entries of unitCounts.
            for(int i = 3; --i >= 0;)
            {
              unitCounts[i] = 0;
            }
            
            advanceSequence();
          }

          break;

        // The struggle started by startEvent begins at meterX 50 against meterY 100; from 50 it
        // needs a net gain of 50 to reach meterY, while a net loss of 50 reaches 0.
        case 1:
          Actor.updateAll();

          if(pointerDown && !pointerActive)
          {
            // Reaching meterY clamps the meter and calls endStruggle(false); reaching 0 calls
            // endStruggle(true) and restarts scene 0; pointerActive stops further updates and
            // presses.
            if(meterX >= meterY)
            {
              pointerActive = true;

              meterX = meterY;

              Actor.endStruggle(false);           
            }
            else
            {
              meterX -= 2;

              if(meterX <= 0)
              {
                pointerActive = true;
                
                meterX = 0;

                Actor.endStruggle(true);

                setScene(0, true);
              }              
            }
          }

          break;

        case 10:
          if(canUpdate())
          {
            vibrate = false;

            if(minigame.isDone())
            {
              Actor.onMinigameDone(minigame.mistaken);
            }
            else
            {
              Actor.onMinigameFailed();
            }
            
            enterScene(0);
          }
          else if(isSettled())
          {
            minigame.update();
          }
          
          break;

        // After canUpdate, the flags are checked in order: vibrate opens scene 10, trialMode (set
        // by exitLevel) opens scene 3, and muted (set by endDeath) shows scene 4 for 2000 ms.
        case 0:
          if(canUpdate())
          {
            if(vibrate)
            {
              enterScene(10);
            }
            else if(trialMode)
            {
              enterScene(3);
            }
            else if(muted)
            {
              screenTimer = 2000;
              
              setScene(4, false);
            }
          }
          else if(isSettled())
          {
            Actor.updateAll();
          }

          break;
      }
    }

    writeSave();
    app.notifyDestroyed();
  }

  private void resetStats()
  {
    bestCount = 0;

    // Clears all 12 stored slot scores, counting down from index 11.
    for(int i = LEVEL_COUNT; --i >= 0;)
    {
      itemCounts[i] = 0;
    }

    selectedCol = selectedRow = 0;    
  }
  
  /**
   * Clears pending phase and dialog values and arms the 2000 ms timer that scene 2 waits on before
   * play starts.
   */
  private void resetLevel()
  {
    pausable = false;
    screenTimer = 2000;
    repeatCount = -1;
    pendingScene = 0;
    pendingDialog = -1;

    setScene(2, false);
  }

  public final void onExitReached()
  {
    playSound(4);

    isPaused = true;

    applyState(0);
  }

  public final void startDeath()
  {
    playSound(5);

    isPaused = true;

    applyState(0);
  }

  public final void exitLevel()
  {
    trialMode = true;

    // Slot is row * 4 + col; for row 1, column 2 this gives slot 6.
    int slot = (selectedRow << 2) + selectedCol;

    // hasBadgeA is set only when the run's score beats the stored best for this slot, and only
    // then is the new score stored.
    hasBadgeA = score > itemCounts[slot];

    if(hasBadgeA)
    {
      itemCounts[slot] = score;
    }

    // After the increment slot is a 1-based stage number; hasBadgeD is true when it exceeds
    // bestCount, and bestCount then grows by exactly 1.
    hasBadgeD = (++slot > bestCount);
    hasBadgeB = hasBadgeD && slot < LEVEL_COUNT;
    // With row 0, column 3 and bestCount 3: slot becomes 4, hasBadgeD and hasBadgeB are true, and
    // hasBadgeC is true because column 3 is the last of four.
    hasBadgeC = hasBadgeB                   && (selectedCol + 1) >= 4;

    if(hasBadgeD)
    {
      bestCount++;
    }

    altIcon = false;
    unlockedAll = false;

    startSlide(1, 0xFF000000);
  }

  public final void endDeath()
  {
    startSlide(1, 0xFF000000);

    muted = true;
  }

  private void advanceSequence()
  {
    if(altIcon)
    {
      Actor.freezeBriefly();
    }

    enterScene(0);

    altIcon = true;
    unlockedAll = true;
  }
  
  private void resetSequence()
  {
    altIcon = false;
    unlockedAll = false;

    openMenu(0, true);
  }
  
  /**
   * True only while equipCounts[1] is above 0.
   */
  public final boolean canContinue()
  {
    return equipCounts[1] > 0;
  }

  public final void startMinigame(int stage, int difficulty)
  {
    minigame.startLevel(stage, difficulty);

    releasePlayer();
    startSlide(1, 0xFF000000);

    vibrate = true;
  }

  /**
   * By default the item adds one unit to unitCounts at the index from getData(11); type 17 raises
   * health up to a cap of 4, and types 19 to 21 set energyValue to 0, 1 or 2.
   */
  public final void collectItem(Actor actor)
  {
    switch(actor.type)
    {
      default:
        int i = actor.getData(11);
        unitCounts[i]++;
        break;
      case 17:
        if(++healthValue > 4)
        {
          healthValue = 4;
          return;
        }
        break;

      case 18:
        return;

      case 19:
        energyValue = 0;
        return;

      case 20:
        energyValue = 1;
        return;

      case 21:
        energyValue = 2;
        return;
    }
  }

  public final void setPhase(int repeat, int scene)
  {
    repeatCount = repeat;
    pendingScene = scene;

    applyState(0);  
  }

  public final void startEvent(int dialog)
  {
    pendingDialog = dialog;
    meterX = 50;
    meterY = 100;
    pointerDown = false;
    pointerActive = false;

    applyState(0);
  }
  
  public final int getMode()
  {
    return energyValue;
  } 

  /**
   * Returns true and spends one unit only when the count is positive; an empty count stays at 0.
   */
  public final boolean consumeAmmo(int i)
  {
    boolean retVal;
    if(retVal = unitCounts[i] > 0)
    {
      unitCounts[i]--;
    }
    
    return retVal;
  } 

  /**
   * Returns true once health falls below 0; from the starting value of 2 that happens on the third
   * call.
   */
  public final boolean loseHealth()
  {
    healthValue--;
    
    if(healthValue < 0)
      return true;
    
    return false;         
  } 

  /**
   * Each award raises both score and timeLeft by the same amount.
   */
  private void addScore(int points)
  {
    score += points;
    timeLeft += points;  
  }
  
  public final void addSmallScore()
  {
    addScore(200);
  } 

  public final void addMediumScore()
  {
    addScore(300);
    bonus++;
  } 

  /**
   * Returns the updated streak so the caller can compare it, as hasCount does.
   */
  public final int addBonus()
  {
    addScore(500);
    
    return ++streak;
  }

  public final boolean hasCount(int count)
  {
    if(streak == count)
      return true;
    
    return false;         
  }

  public final void applyDamage(boolean heavy)
  {
    vibrate(heavy ? 300 : 100);
  }

  /**
   * Text comes from labels when that array is set, otherwise from menuText through items.
   */
  public final String getLabel(int index)
  {
    String s = labels != null ? labels[index] : menuText[items[index]];

    // In menus 5 and 6 the %n% placeholder takes a 1-based number, so index 0 shows as 1.
    if(focusIndex == 5 || focusIndex == 6)
    {
      s = GameCanvas.replaceInt(s, "%n%", index + 1);
    }
    else if(focusIndex == 11)
    {
      int count;
      
      // Menu 11 shows the current equipCounts value; for counts 0 and 1, %b% is also filled from
      // menuText via ORDER_PAIR.
      s = GameCanvas.replaceInt(s, "%n%", count = equipCounts[index]);
      
      if(count <= 1)
      {
        s = GameCanvas.replaceString(s, "%b%", menuText[ORDER_PAIR[count]]);
      }
    }

    return s;
  }

  public final String getTitleText()
  {
    String s = menuText[titleId];
    
    // Title 39 fills %n% with the 1-based awardIndex and %d% with 12.
    if(titleId == 39)
    {
      s = GameCanvas.replaceAll(s, new String[] { "%n%", "%d%" }, new int[] { awardIndex + 1, 12 });
    }
    
    return s;
  }

  /**
   * Dispatches on event: 2 and 3 step a menu 11 value down or up, 4 follows the highlight in menus
   * 5 and 6, 0 and 1 handle menus 5, 6 and 11, 5 activates an item, 30 handles scene results, and
   * 7, 12 and 20 return to earlier menus.
   */
  public final void onSelect(int scene, int event, int data)
  {
    blinkTime = 0L;
    blinkOffset = 0;

    int titleBack = titleId;

    switch(event)
    {
      case 2:      
        if(focusIndex == 11)
        {
          // The post-decrement compares the old value, so a value already at 0 goes to -1 and is
          // set back to 0; entry 0 releases the player whenever its value changes.
          if(equipCounts[data]-- < 1)
          {
            equipCounts[data] = 0;
          }
          else
          {
            switch(data)
            {
              case SOUND_TEST:

                releasePlayer();

                break;
            }

            break;
          }        
        }
        return;

      case 3:
        if(focusIndex == 11)
        {
          // Values are clamped to slotCounts[data] - 1; for entry 2 at 2 an increase stays at 2
          // and leaves the player untouched.
          if(++equipCounts[data] > slotCounts[data] - 1)
          {
            equipCounts[data] = slotCounts[data] - 1;
          }
          else
          {
            switch(data)
            {
              case SOUND_TEST:

                releasePlayer();

                break;
            }

            break;
          }        
        }
        return;

      // Moving the highlight in menus 5 and 6 updates the selection immediately so updateLockState
      // matches the highlighted entry.
      case 4: 
        if(focusIndex == 5)
        {
          selectedRow = selectedIndex;
          updateLockState();
        }
        else if(focusIndex == 6)
        {
          selectedCol = selectedIndex;     
          updateLockState();
        }
        
        return;

      // Choosing a row in menu 5 also resets the column to 0 before the scene restarts.
      case 0:
      case 1:
        if(focusIndex == 5)
        {
          selectedRow = selectedIndex;
          selectedCol = 0;

          restartScene();
          
          return;
        }
        else if(focusIndex == 6)
        {
          selectedCol = selectedIndex;
          restartScene();
          return;
        }
        else if(focusIndex == 11)
        {
          releasePlayer();
          return;
        }
        
        break;
        
      // Activation dispatches first on focusIndex and then on the item id in items[data].
      case 5:
        resetMode();
        switch(focusIndex)
        {
          case 0:
            switch(items[data])
            {
              case 2:
                showMenu(5);
                break;

              case 3:
                showMenu(2);
                break;

              case 7:
                releasePlayer();
                showMenu(11);
                break;

              case 8:
                releasePlayer();
                showMenu(8);
                break;

              case 6:
                showHelp(0);
                break;

              case 5:
                showMenu(3);
                break;

              case 4:
                enterScene(60);
                break;

              // The thread is stopped only when platformRequest returns without throwing; on
              // failure the game keeps running.
              case 40:
                try
                {
                  app.platformRequest(catalogUrl);

                  stopThread();
                }
                catch(Exception ex)
                {}

                break;

              case 9:
                advanceSequence();
                
                break;
            }

            break;

          case 2:
            switch(items[data])
            {
              case 14: 
                showHelp(3);
                
                break;

              case 13: 
                showHelp(2);
                
                break;

              case 12: 
                showHelp(1);
                
                break;
            }

            break;

          case 1:
            switch(items[data])
            {          
              case 9:
                advanceSequence();
                break;

              case 11:
                unlockedAll = false;

                showMenu(0);

                writeSave();

                break;

              case 15:
                showMenu(4); 
                break;

              case 10:
                showMenu(7); 
                break;
            }        
  
            break;

          case 3:
            switch(items[data])
            {
              case 18: 
                showHelp(4);
                
                break;

              case 17:
                showMenu(9);

                break;

              case 16:
                showMenu(12);

                break;

              case 15:
                showMenu(4);

                break;
            }

            break;

          case 4:
            switch(items[data])
            {
              // Items 23 and 24 swap with each other through setItemValue, so the same row toggles
              // vibration; enabling it plays a short vibration as feedback.
              case 24:
                vibrateEnabled = true;
                
                applyDamage(false);

                setItemValue(data, 23);

                break;

              case 23:
                vibrateEnabled = false;

                setItemValue(data, 24);

                break;

              // Items 21 and 22 toggle volume between 100 and 0 in the same way; while unlockedAll
              // is false, playback is resumed or stopped directly.
              case 22:
                volume = 0x64;

                if(!unlockedAll)
                {
                  resumeSound();
                }
                else
                {
                  playSound(7);
                }

                setItemValue(data, 21);
                
                break;

              case 21:
                volume = 0x0;

                if(!unlockedAll)
                {
                  stopPlayback();
                }

                setItemValue(data, 22);

                break;
            }

            break;

          // Item 27 starts minigame level choice at difficulty 0 and returns before state is set;
          // other items fall through to state = 1.
          case 11:
            {
              int choice = equipCounts[data];
              switch(items[data])
              {
                case 25:
                  startSound(choice, 1);
                  
                  break;
                case 27:
                  minigame.startLevel(choice, 0);
                  setScene(10, false);
                  return;
              }
            }
            
            state = 1;

            break;

          case 5:
            showMenu(6);

            break;

          case 6:
            // The first stage of a world may open with a cutscene
            if(selectedCol == 0)
            {
              // If the cutscene cannot be loaded the level starts at once through resetLevel.
              int cutscene = INTRO_CUTSCENES[selectedRow];

              if(loadCutscene(cutscene, cutscene))
              {
                return;
              }
            }

            resetLevel();

            break;

          case 7:
            switch(items[data])
            {
              case 0:
                resetSequence();

                writeSave();
                
                return;

              case 1:
                showMenu(1);
                selectItem(10);

                break;              
            }

            break;

          case 8:
            switch(items[data])
            {
              case 0:
                stopThread();

                return;

              case 1:
                showMenu(0);

                break;
            }

            break;

          case 9:
            switch(items[data])
            {
              case 1:
                showMenu(3);
                selectItem(17);
                
                break;

              case 0:
                resetStats();
                showMenu(0);
  
                return;              
            }

            break;

          // The chosen language is saved at once; during play only the texts are reloaded,
          // otherwise loading restarts through scene 92.
          case 12:
          case 13:
            localePrefix = localePrefixes[data];
            defaultLang = data;
            
            writeSave();
            
            if(animating)
            {
              try
              {
                loadTexts();
              }
              catch(Exception ex) {}
              
              showMenu(3);
            }
            else
            {
              setScene(92, false);
            }
            
            break;

          case 10:
            switch(items[data])
            {
              case 21:
                volume = 0x64;
                break;
              case 22:
                volume = 0x0;
                break;
            }

            setScene(92, false);
            
            break;
        }

        break;

      case 30:
        switch(data)
        {
          case 2:
            if(scene == 3)
            {
              // Advances to the next stage: the column wraps after 4 and the row after 3, so row
              // 0, column 3 becomes row 1, column 0 and opens menu 5.
              if(++selectedCol >= 4)
              {
                selectedCol = 0;

                // After the last row the selection wraps to 0 and menu 0 opens if cutscene 0..3
                // cannot be loaded.
                if(++selectedRow >= 3)
                {
                  selectedRow = 0;

                  if(!loadCutscene(0, 3))
                    showMenu(0);
                }
                else
                {
                  showMenu(5);
                }
              }
              else
              {
                showMenu(6);

                writeSave();
              }
            }
            else if(scene == 10)
            {
              // A finished minigame either slides out when vibrate is set or returns to menu 11;
              // an unfinished one resumes.
              if(minigame.isDone())
              {
                if(vibrate)
                {
                  startSlide(1, 0xFF445D64);
                }
                else
                {
                  showMenu(11);
                }
              }
              else
              {
                minigame.resume();
              }
            }

            break;
          case 4:
            if(scene == 10)
            {
              if(vibrate)
              {
                startSlide(1, 0xFF445D64);
              }
              else
              {
                showMenu(11);
              }
            }
            else if(scene == 60)
            {
              showMenu(0);

              selectItem(4);
            }
            
            break;
          case 5:
            releasePlayer();

            showMenu(1);

            break;

          case 6:
            endScript();
            
            break;

          case 7:
            advanceText();
          
            break;

          case 1:
            if(scene == 81 && focusIndex == 8)
            {
              stopThread();
              
              return;
            }
            
            break;
        }

        return;

      // Data 4 returns to menu 1 or 3 depending on unlockedAll; each case except data 6 then
      // restores the highlight to the title that was shown before.
      case 7:
        if(data == 6)
        {        
          selectedCol = 0;

          showMenu(5);
        }

        else
        {
          if(data == 4)
          {
            if(unlockedAll)
              showMenu(1);
            else
              showMenu(3);
          }
          else
          {
            showMenu(0);
          }

          selectItem(titleBack); 
        }

        return;           

      case 12:
        if(data == 0)
        {        
          showMenu(0);        
        }
        else
        {
          if(data == 4)
            showMenu(3);
          else
            showMenu(2);
        }

        selectItem(titleBack);
        
        return; 
      case 20:
        hasHints = true;

        showMenu(0);
        
        return;
    }
  }
  
  /**
   * The pause flag is always raised, but the return value is true only when softKeyRow is below
   * 90.
   */
  public final boolean requestPause()
  {
    if(softKeyRow == 0)
    {
      releasePlayer();
      showMenu(1);
    }

    TouchCanvas.pauseRequested = true;
    
    if(softKeyRow < 90)
      return true;

    return false;
  }
  
  /**
   * Reads, in order, bestCount, the 12 slot scores from index 11 down to 0, volume, vibrateEnabled
   * and defaultLang; a short record can leave fields partly updated and returns false.
   */
  private boolean readSave()
  {
    byte[] bytes;
    boolean retVal = false;

    if((bytes = GameCanvas.loadRecord(0)) != null)
    {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

      try
      {
        bestCount = dis.readInt();
        for(int i = LEVEL_COUNT; --i >= 0;)
        {
          itemCounts[i] = dis.readInt();
        }

        volume = dis.readInt();
        vibrateEnabled = dis.readBoolean();
        defaultLang = dis.readInt();
          
        // retVal is set only after every field has been read.
        retVal = true;
      }
      catch (Exception ex) {}
    }
    
    return retVal;
  }
  
  private boolean writeSave()
  {
    System.out.println("rmsWrite()");
    
    // Set in the constructor when neither a read nor a write succeeded.
    if(saveDisabled)
      return false;
    
    byte[] bytes = null;
    ByteArrayOutputStream baos;
    DataOutputStream dos = new DataOutputStream(baos = new ByteArrayOutputStream());

    try
    {
      dos.writeInt(bestCount);
      // Uses the same order as readSave, index 11 down to 0, so records written here read back
      // field for field.
      for(int i = LEVEL_COUNT; --i >= 0;)
      {
        dos.writeInt(itemCounts[i]);
      }

      dos.writeInt(volume);
      dos.writeBoolean(vibrateEnabled);
      dos.writeInt(defaultLang);

      bytes = baos.toByteArray(); dos.close();
    }
    catch(Exception ex) {}
    
    // The result of saveRecord is passed on, which the constructor uses to decide whether saving
    // stays enabled.
    return GameCanvas.saveRecord(0, bytes);
  }
  
  // Table lookup with the angle wrapped into 0..179, scaled by scale / 64
  public final int scaleX(int angle, int scale)
  {
      // Adds 180 until the angle is not negative, so -30 becomes 150.
      do
            if(angle >= 0)
                  break;
            else
                  angle += 180;
      while(true);
      
      // Subtracts 180 until the angle is below 180, so 370 becomes 190 and then 10.
      do
            if(angle < 180)
                  break;
            else
                  angle -= 180;
      while(true);
      
      // The arithmetic shift divides by 64 rounding toward negative infinity, so an entry of -1
      // with scale 10 gives -10 >> 6 = -1.
      return resTable[angle] * scale >> 6;
  }
  
  /**
   * Same wrapping as scaleX, but the lookup uses the second table read at loading stage 8.
   */
  public final int scaleY(int angle, int scale)
  {
      do
            if(angle >= 0)
                  break;
            else
                  angle += 180;
      while(true);
      
      do
            if(angle < 180)
                  break;
            else
                  angle -= 180;
      while(true);
      
      // For angle 200 the loops give 20, and the result is resTableAlt[20] * scale >> 6.
      return resTableAlt[angle] * scale >> 6;
  }
}
