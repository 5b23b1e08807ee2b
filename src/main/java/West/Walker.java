package West;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A movable, animated element of the world.
 *
 */
public final class Walker {
  /**
   * Event table passed to runEvents in step() when the walker has no table of its own (state[8] <=
   * 0).
   */
  static int[] defaultEvents = { 273678753, 689963808, -1991245422 };
  protected int[][] frames;
  protected int[] overlay;
  protected int flags;
  protected short[] pos;
  protected byte[] state; //x,y,ox,oy,delay,?,frame,sequence,event,
                              //direction,mode,...
  private int moveProgress = 0;
  /**
   * Indexed by the current direction (0-3). Each row is the current direction plus two turns, and
   * one direction is never listed, so chooseDirection never reverses.
   */
  private static int[][] turnTable = {{0, 2, 3}, {1, 2, 3}, {2, 0, 1},
    {3, 0, 1}};
  private int countdown = 0;
  protected boolean lastCollided;
  protected WestGame world;

  /**
   * Create a new walker
   * @param _world the world
   * @param posSize the number of screen coordinates to store
   * in pos
   * @param stateSize the number of data elements to store in
   * state
   */
  public Walker(WestGame _world, int posSize,
                int stateSize) {
    world = _world;
    // Non-positive sizes fall back to 3 and 12. pos[2] is the hold time and init writes state[11],
    // so smaller arrays would overflow.
    if (posSize <= 0) {
      posSize = 3;
    }
    if (stateSize <= 0) {
      stateSize = 12;
    }
    pos = new short[posSize];
    state = new byte[stateSize];
    // A negative frame-set index means nothing is drawn and no collision event is fired.
    state[7] = -1;
  }

  /**
   * load the contents of the walker
   * @param in the data file
   * @throws Exception
   */
  final void load(DataInputStream in) throws Exception {
    pos = (short[]) world.canvas.readArray(in, 0, 2);
    // Fills the existing state array, so its size must match the one written by save().
    in.read(state);
  }

  /**
   * clear the visible frame (for hiding an onMap element)
   */
  final void clearFrame() {
    state[7] = -1;
  }

  /**
   * Draw the walker frame
   *
   * @param g the graphics
   * @param rect the rectangle to use as a clip
   */
  final void drawFrame(Graphics g, short[] rect) {
    if (state[7] < 0) {
      return;
    }
    int x = pos[0] + world.viewport[6];
    int y = pos[1] + world.viewport[7];
    // state[6] also steps through the overlay, so it can pass this set's length and is clamped
    // here.
    world.canvas.drawSprite(g, frames[state[7]], x, y,
                      Math.min(state[6], frames[state[7]].length - 1), -1, rect);
  }

  /**
   * Draw the walker overlay
   *
   * @param g the graphics
   * @param rect the rectangle to use as a clip
   */
  final void drawOverlay(Graphics g, short[] rect) {
    if (overlay != null) {
      world.canvas.drawSprite(g, overlay,
                        pos[0] + world.viewport[6], pos[1] + world.viewport[7],
                        Math.min(state[6], overlay.length - 1), -1, rect);
    }
  }

  /**
   * Choose a direction based on the directionMode
   * @return The new direction
   */
  final byte chooseDirection() {
    byte oldDir = state[9];

    //get a list of valid directions
    int[] dirs = {0, 0, 0};
    int dCount = 0;
    for (int i = 0; i < turnTable[oldDir].length; i++) {
      if (world.
          isFreeStep(state[0], state[1], turnTable[oldDir][i])) {
        dirs[dCount++] = turnTable[oldDir][i];
      }

    }

    // A one-shot request for direction counters[1]. It is cleared even when that direction is
    // blocked, and a random free direction is used instead.
    if (world.counters[2] == 1) {
      world.counters[2] = 0;
      for (int i = 0; i < dCount; i++) {
        if (dirs[i] == world.counters[1]) {
          //the requested direction is free
          state[9] = (byte) dirs[i];
          return state[9];
        }
      }
    }
    //direction was not locked.  guess a random one that wasn't backwards
    state[9] = (byte) dirs[Math.abs(world.nextRandom(dCount))];
    return state[9];
  }

  /**
   * Get the last frame of animation
   * @return the last frame
   */
  final int[] lastFrame() {
    if (frames == null) {
      return null;
    }
    return frames[frames.length - 1];
  }

  /**
   * Return a measure relative to the walker's position
   * @param mode the measure mode.  0-low, 1-high, 2-distance along
   * 		the background
   * @return the measure
   */
  final int measure(int mode) {
    if (mode < 2) {
      return pos[1];
    } else { //mode>=2 return distance along the background
      // Example: state[1] = 3 and state[0] = 10 give 300 + 100 - 10 = 390.
      return state[1] * 100 + 100 - state[0];
    }
  }

  /**
   * Return if this walker collided with the avatar
   * @param playerRect the rectangle need to check for
   *                   collision of the player.
   * @return true if collided
   */
  final boolean checkHit(short[] playerRect) {
    boolean collided = state[7] >= 0;

    if (collided || frames == null) {
      // Walkers without frames collide by tile position, inside the viewport tile rectangle
      // widened by one tile on each side.
      if (frames == null) {
        collided = (state[0] >= world.viewport[2] - 1
                    && state[0] < world.viewport[4] + 1
                    && state[1] >= world.viewport[3] - 1
                    && state[1] < world.viewport[5] + 1);
      } else {
        //find our current collision rectangle
        short[] itemRect = {0, 0, 0, 0};
        int x = pos[0] + world.viewport[6];
        int y = pos[1] + world.viewport[7];
        int[] frame = frames[state[7]];
        int frameIndex = Math.min(state[6], frame.length -
            1);
        world.canvas.frameBounds(x, y, frame[frameIndex],
                          itemRect, -1);

        //check for a collision
        collided = GameCanvas.intersects(playerRect, itemRect);
      }
    }

    //message the event handler, if there is a collision change
    if (lastCollided != collided) {
      // Only frame sets above 0 fire collision events. Set 0 still updates lastCollided and
      // requests a redraw.
      if (state[7] > 0) {
        if (collided) {
          step(5, 0); //STEP_COLLISION
        } else {
          step(12, 0); //STEP_DECOLLISION
        }

      }
      world.redrawFlags |= 0x04;
      lastCollided = collided;
    }
    return collided;
  }

  /**
   * Process a step event
   * @param eventId the event id, or negative to advance the animation
   * @param step unused
   * @return if an event stop should be called
   */
  final boolean step(int eventId, int step) {
    // Bits 4-9 of flags. When they are zero and frames exist, step events are ignored.
    int eventBits = (flags >> 4) & 0x3F;

    if (eventId >= 0) {
      //StepEvent-a collision or level event
      if (eventBits > 0 || frames == null) {
        boolean trigger = false;

        //use this walker's own event table if it has one
        if (state[8] > 0) {
          trigger = world.runEvents(world.eventTables[state[8]], eventId,
              world.
              mapFlag( -1, state[8], 0, false),
              world.
              mapFlag( -1, 0, 0, false),
              world.menuLabels[state[8]],
              this);

        } else {
          trigger = world.runEvents(
              defaultEvents, eventId,
              1,
              world.
              mapFlag( -1, 0, 0, false),
              world.menuLabels[0],
              this);
        }
        if (trigger) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }

    //for simple combination of animation
    boolean makeDecision = false;
    boolean cycle = false;
    boolean turn = false;
    if (state[7] >= 0 && frames != null) {
      // The low 4 bits divide the animation rate. Values 0 and 1 advance every tick; 3 advances
      // only when animTick[0] is a multiple of 3.
      if ( (flags & 0x0F) < 2
          || world.animTick[0] % (flags & 0x0F) == 0) {

        //increment or reset the current frame
        int frameCount = frames[state[7]].length;
        // Uses the longer of the frame set and the overlay so both cycle together; drawing clamps
        // the shorter one.
        if (overlay != null &&
            frameCount < overlay.length) {
          frameCount = overlay.length;
        }

        if (state[6] + 1 < frameCount) {
          ++state[6];
        } else {
          state[6] = 0;
          // cycle is true only on the tick the frame index wraps. The halt and turning modes
          // depend on it.
          cycle = true;
        }
        world.redrawFlags |= 0x01;
      }
    }

    //go to the next mode (simple combos)
    switch (state[10]) {
      case 0: //halt
        if (state[4] > 0) {
          --state[4]; //decrement immobility
        }
        //if the cycle is complete and a delay is still active
        if (cycle && state[4] > 0) {
          setMode(state[9], 4); //mode_transition
        }
        break;
      case 1: //walking
        // advance() returns true only at a tile boundary; countdown counts the remaining tiles.
        if (advance()) {
          --countdown;
          byte oldDir = state[9];
          state[9] = chooseDirection();
          if (countdown > 0) {
            //make sure walking into a goal fails
            if (world.
                checkGoalReached(state[0],
                state[1])) {
              countdown = 0;
              //turn around, no countdown for recovery
              state[9] = WestGame.turnBack[oldDir];
              setMode(state[9], 0); //MODE_HALT
              break;
            }

            //advance twice to force
            //movement (scrolling)
            if (oldDir == state[9]) {
              // Taken only when the direction did not change.
              advance();
            }
            setMode(state[9], 1); //MODE_WALK
          } else {
            world.updateDaily();
            state[9] = oldDir; //use old dir
            //if locked to a direction
            if (!world
                .isFreeStep(state[0], state[1],
                            state[9])) {
              state[9] = chooseDirection();
            }
            setMode(state[9], 0); //MODE_HALT
            world.centerView(state[0], state[1],
                             true,true);
            //check that a goal hasn't been reached
            if (world.
                checkGoalReached(state[0], state[1])) {
              countdown = 0;
              //turn around, no countdown for recovery
              state[9] = WestGame.turnBack[oldDir];
              setMode(state[9], 0); //MODE_HALT
            } else {
              //cycle completed ...
              //run a tile action
              world.
                  performTileAction(state[0],
                                                state[1],
                                                state[9]);
            }
          }
        }
        world.redrawFlags |= 0x02;
        break;
      case 4: //transition
        if (state[4] > 0) {
          --state[4]; //decrement immobility
          break;
        }
        setMode(state[9], 0); //MODE_HALT
        break;
      case 5: //turning
        if (cycle) {
          //remove the frame for the next tile
          clearFrame();
        }
        break;
      default:
        //do nothing
    }

    //hold time
    if (pos[2] > 0) {
      // pos[2] counts down once per step. Reaching zero fires event 8 and returns its result.
      pos[2]--;
      if (pos[2] <= 0) {
        return step(8, 0); //release
      }
    }
    return false;
  }

  /**
   * Advance a walker along its path
   * @return if the movement is complete
   */
  final boolean advance() {
    //check mode
    int speed = (flags >> 10) & 0x3F; //bits 10-15

    short[] newcoords;
    short[] rpos;

    // A tile is 22 progress units. Example: progress 20 and speed 5 give 25 > 22, so the walker
    // moves cw = 2 to the boundary and progress resets to 0.
    if (moveProgress + speed > 22) {
      int cw = 22 -
          moveProgress;
      //step only by the part that is left up to the tile boundary
      newcoords = world.tileToScreen(pos[0], pos[1],
                                     cw, state[9]);
      pos[0] = newcoords[0];
      pos[1] = newcoords[1];
      rpos = world.
          viewportPos(pos[0], pos[1],
                      null, true);
      // Tile coordinates are stored as bytes, so they must fit in -128..127.
      state[0] = (byte) rpos[0];
      state[1] = (byte) rpos[1];
        world.centerView(pos[0], pos[1],
                         false, false);

      moveProgress = 0;
      return true;
    } else {
      //still within the current tile
      newcoords = world.tileToScreen(pos[0], pos[1],
                                     speed, state[9]);
      pos[0] = newcoords[0];
      pos[1] = newcoords[1];

      rpos = world.viewportPos(pos[0], pos[1],
                               null, true);
      state[0] = (byte) rpos[0];
      state[1] = (byte) rpos[1];

      world.redrawFlags |= 0x02;
    }

    moveProgress += speed;
    // Exactly 22 is a boundary hit from the else branch; other sums below 22 keep walking within
    // the tile.
    if (moveProgress == 22) {
      moveProgress = 0;
      return true;
    }
    world.centerView(pos[0], pos[1], false, false);
    return false;
  }

  /**
   * Write the current contents of the walker to a stream
   * @param dos the data file
   * @throws Exception
   */
  final void save(DataOutputStream dos) throws Exception {
    world.canvas.writeArray(dos, pos, 2);
    dos.write(state);
  }

  /**
   * Set the display mode of the tile
   * @param newDir the direction
   * @param newMode the mode
   */
  final void setMode(int newDir, int newMode) {
    // Any direction above 3 picks a random one from 0-3.
    if (newDir > 3) {
      newDir = world.nextRandom(4);
    }
    state[9] = (byte) newDir;
    state[10] = (byte) newMode;
    overlay = null;

    // Without frames the walker stays invisible and setMode only records direction and mode.
    if (frames == null) {
      state[7] = -1;
      return;
    }

    state[6] = 0; //initial
    // Frame sets are grouped four per mode. Example: mode 1 with direction 2 selects frames[6].
    state[7] = (byte) (newMode * 4 + newDir);
  }

  final void init(int newTx, int newTy, int[][] newFrames,
               int newFlags, int menu, byte[] follow) {
    state[0] = state[2] = (byte) newTx;
    state[1] = state[3] = (byte) newTy;
    lastCollided = false;
    overlay = null;

    world.tileToScreenInto(state[2], state[3], pos);

    state[8] = (byte) menu;

    //initialize frames
    state[7] = -1; //initially off
    // flags and frames keep their old values when null frames are passed.
    if (newFrames != null) {
      flags = newFlags;
      frames = newFrames;
      state[11] = 2;
    }
    pos[2] = 0;
  }

  /**
   * Reset the walker to a new cycle
   * @param newCountdown
   */
  final void reset(int newCountdown) {
    moveProgress = 0;
    countdown = newCountdown;
    // Keeps the current direction and restarts walking with a fresh tile countdown.
    setMode(state[9], 1); //MODE_WALK
  }
}
