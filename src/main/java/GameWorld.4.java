/*
 * A full-screen canvas that keeps the whole game state in static fields and sweeps a moving
 * Missile through the map to find what it touched. moveSprite splits the missile's last frame of
 * movement into sub-steps and calls probeMove at each one. probeMove clears the per-probe hit
 * counters, queries tile layers, bricks, walls and targets, and copies the results of any probe
 * that hit something into the saved and previous fields. applySlots merges those copies into
 * chosenSlots, which moveSprite reorders, de-duplicates and passes to updateActor. updateFrame2
 * advances the frame timers and dispatches on screenId, and the stats helpers fold per-round
 * deltas into highScores.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends Canvas implements Runnable
{
	public static String version = "x.x.x";
	public static int levelSizes[] = {18, 24, 30, 34, 38, 42};
	public static long bonusTime;
	public static byte unlockCount;
	public static byte dataBuffer[];
	public static boolean unlockedFlags[];
	public static boolean isBonusMode;
	public static int cursorX3;
	public static int stage;
	public static Missile enemies[];
	public static int enemyCount;
	public static byte lives;
	public static byte mode;
	public static int keyState;
	public static int coins3;
	public static int heldKeys;
	public static int actionFlags;
	public static int resourceCount;
	public static int cursorIndex;
	public static int bonusCount;
	public static int dirtyFlags;
	public static boolean blocked;
	/**
	 * Set by overlapsRect with one bit per missile corner inside the rectangle: 8 for top-left, 4
	 * for top-right, 2 for bottom-left and 1 for bottom-right.
	 */
	public static int collisionMask;
	public static int lastCollision;
	public static int savedCollision;
	public static int lastKey;
	public static int collisionSlots[];
	public static int prevSlots[];
	public static int playerStats[];
	public static int extraData[][];
	public static int savedSpriteSlots[][];
	public static int extraCollisionA;
	public static int hitIds[];
	public static int altSlots[];
	public static int extraCollisionB;
	public static int hitIdsB[];
	public static int forcedSlots[];
	public static int phase;
	public static int cursorIndex2;
	public static int pendingEvents;
	public static int savedEvents;
	public static boolean spriteActive[];
	/**
	 * Copy of spriteActive taken by the last probe that hit something; moveSprite reads it to link
	 * the missile to enemies.
	 */
	public static boolean savedActive[];
	public static int edgeHits;
	public static int savedBoundary;
	public static int boundaryFlag;
	public static boolean fireHeld;
	public static boolean inSpecialZone;
	public static boolean flagsTable[];
	public static boolean pendingFlags[];
	public static int wallHits;
	public static int blockedCount;
	public static int colCount;
	public static int abortMask;
	public static int neighbourTiles[];
	/**
	 * Four slot indices into actors2, with -1 meaning empty; applySlots rebuilds it and moveSprite
	 * reorders and clears entries.
	 */
	public static int chosenSlots[];
	public static int projectionOut[];
	/**
	 * Holds 57 entries laid out by resetStats; accumulateStats adds totals at fixed indices and
	 * keeps per-mode bests at 4 and 6 to 11.
	 */
	public static long highScores[];
	public static int coinDelta;
	public static int scoreDelta;
	public static int livesDelta;
	public static int bonusDelta;
	public static long elapsedMsDelta;
	public static int elapsedTicks;
	public static int stepsDelta;
	public static int jumpsDelta;
	public static int deadCount;
	public static int ropeDelta;
	public static int dashDelta;
	public static long currentTime;
	public static int currentMoves;
	public static int currentShots;
	public static long currentBonus;
	public static long elapsed;
	public static long frameDelta;
	public static int choiceIndex;
	public static int animStep;
	public static int hintLevel;
	public static short mapData[][][];
	public static short lowerTiles[][][];
	public static int effectCount;
	public static short cellMap[][];
	public static MapEntity actors2[];
	public static int actorCount2;
	public static int cameraX;
	public static int bestScore;
	public static int mapWidth;
	public static int mapHeight;
	public static int decorCount;
	public static int effectsCTimer;
	public static int confirmMode;
	public static int itemCount;
	public static int actorCount;
	public static int menuTick;
	public static int blockCount;
	public static int loadingProgress;
	public static int errorCode;
	public static int blinkTimer;
	public static int screenId;
	public static int bestLevel2;
	public static int actorTable[][];
	public static int intBuffer[];
	public static int arrowOffset;

	// Distance from (px, py, pz) to its projection on the line through the two given points;
	// the projected point is stored in projectionOut.
	private static int projectDistance(int x1, int y1, int z1, int x2, int y2, int z2, int px, int py, int pz)
	{
		// t is the dot product of the point offset with the segment, divided by the squared length
		// using integer division, so the projected point is x1 plus t whole segment vectors; if
		// both points are equal, len is 0 and the division throws ArithmeticException.
		int dx = x2 - x1;
		int dy = y2 - y1;
		int dz = z2 - z1;
		int scratch = 0;
		int len = isqrt(dx * dx + dy * dy + dz * dz);
		long t = (long) ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1) + (pz - z1) * (z2 - z1)) / (len * len);
		int cx = (int) (x1 + t * (x2 - x1));
		int cy = (int) (y1 + t * (y2 - y1));
		int cz = (int) (z1 + t * (z2 - z1));
		int ox = px - cx;
		int oy = py - cy;
		int oz = pz - cz;
		int dist = isqrt(ox * ox + oy * oy + oz * oz);
		projectionOut[0] = cx;
		projectionOut[1] = cy;
		projectionOut[2] = cz;
		return dist;
	}

	// Sets one collisionMask bit for each corner of the missile box that lies inside the rectangle.
	private static boolean overlapsRect(Missile missile, int rx, int ry, int rw, int rh)
	{
		// Cleared first, so a false return always leaves collisionMask at 0.
		collisionMask = 0;
		int left = missile.posX - missile.half;
		int top = missile.posY - missile.half;
		int scratch = 0;

		// The early test uses the rectangle shrunk by one unit on every side, so a box that only
		// grazes the edge returns false before any corner is tested.
		if (!rectsOverlap(left, top, missile.size, missile.size, rx + 1, ry + 1, rw - 2, rh - 2))
		{
			return false;
		}
		else
		{
			int inside = 0;
			// Corner tests use the full, unshrunk rectangle with inclusive bounds; for posX = posY
			// = 100, half 5 and size 10 against (90, 90, 20, 20), all four corners lie inside and
			// the mask is 15.
			if (left >= rx && left <= rx + rw && top >= ry && top <= ry + rh)
			{
				inside = 1;
			}
			collisionMask = inside != 0 ? 8 : 0;

			int rightIn = 0;
			if (left + missile.size >= rx && left + missile.size <= rx + rw && top >= ry && top <= ry + rh)
			{
				rightIn = 1;
			}
			collisionMask |= rightIn != 0 ? 4 : 0;

			int bottomIn = 0;
			if (left >= rx && left <= rx + rw && top + missile.size >= ry && top + missile.size <= ry + rh)
			{
				bottomIn = 1;
			}
			collisionMask |= bottomIn != 0 ? 2 : 0;

			int cornerIn = 0;
			if (left + missile.size >= rx && left + missile.size <= rx + rw && top + missile.size >= ry
					&& top + missile.size <= ry + rh)
			{
				cornerIn = 1;
			}
			collisionMask |= cornerIn != 0 ? 1 : 0;

			if (collisionMask == 0)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	private static int moveSprite(Missile missile)
	{
		// A pauseState of 1 skips the sweep, and the result is the same -1 as "no target".
		if (Missile.pauseState == 1)
		{
			return -1;
		}
		else
		{
			int spareA = 0;
			int spareB = 0;
			missile.lastHit = -1;
			int firstCollision = 0;

			if (missile.pathReady)
			{
				// A missile whose pathReady flag is set starts from empty slot arrays, so slots
				// saved by earlier sweeps cannot leak into this one.
				resetSlots2();
			}

			int spareC = 0;
			lastCollision = 0;
			pendingEvents = 0;
			edgeHits = 0;
			wallHits = 0;
			colCount = 0;

			int prevX = missile.prevX;
			int prevY = missile.prevY;
			int startX = missile.posX;
			int startY = missile.posY;
			int aimX = missile.posX - missile.half - 1792;
			int aimY = missile.posY - missile.half - 6912;
			int deltaX = missile.posX - prevX;
			int deltaY = missile.posY - prevY;
			// The sub-step count comes from the larger axis in units of 1792; for deltaX 5000 and
			// deltaY -1000, stepsX is 2 and stepsY is 0, and the increment below makes 3 steps of
			// 1666 and -333.
			int stepsX = deltaX / 1792 < 0 ? -(deltaX / 1792) : deltaX / 1792;
			int stepsY = deltaY / 1792 < 0 ? -(deltaY / 1792) : deltaY / 1792;
			int steps = stepsX;

			if (stepsX < stepsY)
			{
				steps = stepsY;
			}

			int hitFlag = 0;
			int moveX = deltaX;
			int moveY = deltaY;
			int travelX = 0;
			int travelY = 0;

			if (missile.resetPath)
			{
				missile.targetSlot = -1;
				missile.lastGroup = -1;
			}

			// The missile is rewound to its previous position so the loop can replay the movement
			// in sub-steps; probeX and probeY move in step with posX and posY at a fixed offset.
			missile.posX -= deltaX;
			missile.posY -= deltaY;

			int probeX = aimX - deltaX;
			int probeY = aimY - deltaY;

			steps++;

			int stepX = deltaX / steps;
			int stepY = deltaY / steps;

			for (int step = 0; step < steps; step++)
			{
				missile.posX += stepX;
				missile.posY += stepY;
				probeX += stepX;
				probeY += stepY;
				travelX += stepX;
				travelY += stepY;

				probeMove(missile, probeX, probeY);

				// The loop stops at the first sub-step where any hit counter is set, leaving the
				// missile at that sub-step.
				if (lastCollision != 0 || pendingEvents > 0 || edgeHits > 0 || wallHits != 0 || colCount != 0)
				{
					hitFlag = 1;
					break;
				}
			}

			if (hitFlag == 0) // no collision found while stepping
			{
				// Reaching here with the full delta travelled means there is no remainder left to
				// test, so the move stands and the target is cleared.
				if (moveX == travelX && moveY == travelY)
				{
					missile.targetSlot = -1;
					missile.lastGroup = -1;
					return -1;
				}

				// test the remainder left over by the integer step division
				int gapX = moveX - travelX;
				int gapY = moveY - travelY;
				missile.posX += gapX;
				missile.posY += gapY;
				probeX += gapX;
				probeY += gapY;

				// In the 5000 / -1000 example, the steps cover 4998 and -999, so this probe tests
				// the remaining 2 and -1.
				probeMove(missile, probeX, probeY);

				if (lastCollision == 0 && pendingEvents <= 0 && edgeHits <= 0 && wallHits == 0 && colCount == 0)
				{
					missile.targetSlot = -1;
					missile.lastGroup = -1;
					return -1;
				}
				else
				{
					travelX = moveX;
					travelY = moveY;
				}
			}

			int backX = travelX;
			int backY = travelY;
			boolean canMove;

			// canMove also decides later whether the chosen target is placed or only the path flag
			// is reset.
			if (canMove = needsRecheck(missile))
			{
				// halve the step back and forth to close in on the contact point
				while (backX != 0 || backY != 0)
				{
					// Each pass halves the step, then moves forward if the last probe was clear
					// and back if it hit, so the missile converges on the contact point to within
					// one unit.
					backX /= 2;
					backY /= 2;

					if (lastCollision == 0 && pendingEvents <= 0 && edgeHits <= 0 && wallHits == 0 && colCount == 0)
					{
						missile.posX += backX;
						missile.posY += backY;
						probeX += backX;
						probeY += backY;
					}
					else
					{
						// A hit equal to the missile's ignoreMask is not recorded as
						// firstCollision.
						if (lastCollision != missile.ignoreMask)
						{
							firstCollision = lastCollision;
						}

						missile.posX -= backX;
						missile.posY -= backY;
						probeX -= backX;
						probeY -= backY;
					}

					probeMove(missile, probeX, probeY);
				}

				if (((lastCollision != 0 || pendingEvents > 0 || edgeHits > 0 || wallHits != 0 || colCount != 0) &&
						(lastCollision != missile.ignoreMask)))
				{
					firstCollision = lastCollision;
				}
			}

			// abortMask holds the border mask of the last probe that hit something; each set bit
			// among the low four marks that side blocked, and the sweep ends with no target.
			if (abortMask != 0)
			{
				for (int idx = 0; idx < 4; idx++)
				{
					if ((abortMask & (1 << idx)) != 0)
					{
						missile.blockedSides[idx] = true;
					}
				}

				missile.targetSlot = -1;
				return missile.targetSlot;
			}

			if ((missile.flags & 8) != 0)
			{
				missile.stepCount--;
			}

			applySlots(missile);

			// savedEvents and savedActive come from the last probe that hit; each active enemy in
			// a group different from lastGroup is passed to updateActor and linked to the missile,
			// and the missile's slot is stored in that enemy.
			if (savedEvents > 0)
			{
				int flag = 0;

				for (int idx = 0; idx < enemyCount; idx++)
				{
					if (savedActive[idx])
					{
						if (idx == missile.ownSlot)
						{
							flag = 1;
						}
						else if (missile.lastGroup != enemies[idx].groupId)
						{
							flag = 1;

							updateActor(enemies[idx].groupId, missile, -1, 0);
							missile.linkTo(enemies[idx]);
							missile.lastGroup = enemies[idx].groupId;
							enemies[idx].ownSlot = missile.slot;
						}

						missile.resetPath = false;
					}
				}

				// When only enemies were hit, the missile returns to where it stood before the
				// sweep unless at least one enemy was active.
				if (savedCollision == 0)
				{
					if (flag == 0)
					{
						missile.posX = startX;
						missile.posY = startY;
					}

					missile.targetSlot = -1;
					return missile.targetSlot;
				}
			}

			// cursorIndex2 holds the stuckFlags result of the last hitting probe; when no slot was
			// chosen and no boundary was hit, tryMove decides whether the missile keeps its
			// position.
			if (cursorIndex2 > 0)
			{
				int flag = 1;

				for (int idx = 0; idx < 4; idx++)
				{
					if (chosenSlots[idx] >= 0)
					{
						flag = 0;
					}
				}

				if (savedBoundary > 0)
				{
					flag = 0;
				}

				if (flag != 0)
				{
					if (!missile.tryMove(cursorIndex2))
					{
						missile.posX = startX;
						missile.posY = startY;
					}

					missile.targetSlot = -1;
					return missile.targetSlot;
				}
			}

			// Slot handling runs only when neither the tile boundary nor blockedCount reported a
			// hit; otherwise the missile is placed against firstCollision at the end.
			if (savedBoundary <= 0 && blockedCount <= 0)
			{
				if ((missile.flags & 64) != 0)
				{
					for (int flag = 0; flag < 4; flag++)
					{
						if (chosenSlots[flag] >= 0)
						{
							MapEntity actor = actors2[chosenSlots[flag]];

							if (actor.isAerial())
							{
								missile.slack = 0;
							}
						}
					}
				}

				int targetSlot = missile.targetSlot;
				// The rotation cases permute the four slots: 1 swaps 0 with 3 and 1 with 2, 2
				// swaps 0 with 2 and 1 with 3, and 4 swaps 0 with 1 and 2 with 3.
				switch (missile.rotation())
				{
					case 1:
						int tmp = chosenSlots[0];
						chosenSlots[0] = chosenSlots[3];
						chosenSlots[3] = tmp;
						int tmp2 = chosenSlots[1];
						chosenSlots[1] = chosenSlots[2];
						chosenSlots[2] = tmp2;
						break;

					case 2:
						tmp = chosenSlots[0];
						chosenSlots[0] = chosenSlots[2];
						chosenSlots[2] = tmp;
						tmp2 = chosenSlots[1];
						chosenSlots[1] = chosenSlots[3];
						chosenSlots[3] = tmp2;
						break;

					case 4:
						tmp = chosenSlots[0];
						chosenSlots[0] = chosenSlots[1];
						chosenSlots[1] = tmp;
						tmp2 = chosenSlots[3];
						chosenSlots[3] = chosenSlots[2];
						chosenSlots[2] = tmp2;
						break;
				}

				// When slots 1 and 2 are both filled, slot 0 is dropped.
				if (chosenSlots[1] >= 0 && chosenSlots[2] >= 0)
				{
					chosenSlots[0] = -1;
				}

				// drop duplicate slots
				for (int flag = 0; flag < 3; flag++)
				{
					if (chosenSlots[flag] != -1)
					{
						for (int idx = flag + 1; idx < 4; idx++)
						{
							if (chosenSlots[flag] == chosenSlots[idx])
							{
								chosenSlots[idx] = -1;
							}
						}
					}
				}

				// Neighbours whose first param differs from the slot 0 actor have pathReady
				// cleared.
				if (chosenSlots[0] >= 0)
				{
					if (chosenSlots[2] >= 0 && actors2[chosenSlots[0]].params[0] != actors2[chosenSlots[2]].params[0])
					{
						actors2[chosenSlots[2]].pathReady = false;
					}

					if (chosenSlots[1] >= 0 && actors2[chosenSlots[0]].params[0] != actors2[chosenSlots[1]].params[0])
					{
						actors2[chosenSlots[1]].pathReady = false;
					}
				}

				// Every remaining slot is passed to updateActor, and the last non-empty slot in
				// index order becomes the returned target.
				for (int flag = 0; flag < 4; flag++)
				{
					if (chosenSlots[flag] >= 0)
					{
						updateActor(chosenSlots[flag], missile, -1, 0);
						missile.cooldown = 5;
						targetSlot = chosenSlots[flag];
					}
				}

				if (canMove)
				{
					missile.targetSlot = targetSlot;
					missile.place(missile.lastHit, 1792, 1792, targetSlot);
					return targetSlot;
				}

				missile.resetPath = false;
				return -1;
			}

			missile.place(firstCollision, 1792, 1792, -1);
			missile.targetSlot = -1;
			return missile.targetSlot;
		}
	}

	private static boolean needsRecheck(Missile missile)
	{
		// A missile with neither flag bit 1 nor bit 8 set always rechecks.
		if ((missile.flags & 9) != 0)
		{
			// Without a hit on the last probe, the slots are merged early, and a recheck is needed
			// only if one of them is aerial; bit 8 missiles then also have stepCount zeroed.
			if (phase == 0 && colCount == 0 && pendingEvents <= 0 && edgeHits <= 0 && wallHits == 0
					&& boundaryFlag == 0)
			{
				applySlots(missile);

				for (int i = 0; i < 4; i++)
				{
					if (chosenSlots[i] >= 0)
					{
						if (actors2[chosenSlots[i]].isAerial())
						{
							if ((missile.flags & 8) != 0)
							{
								missile.stepCount = 0;
							}

							return true;
						}
					}
				}

				return false;
			}
		}

		return true;
	}

	private static void probeMove(Missile missile, int x, int y)
	{
		lastCollision = 0;
		lastKey = 0;
		phase = 0;
		wallHits = 0;
		blocked = false;
		// A non-zero border mask skips all map queries and the snapshot, but colCount stays set,
		// so moveSprite still treats the probe as a hit.
		colCount = borderMask(missile);

		if (colCount != 0)
		{
			abortMask = colCount;
		}
		else
		{
			if (!missile.pathReady)
			{
				if (lowerTiles != null)
				{
					for (int k = 0; k < lowerTiles.length; k++)
					{
						// Each lower layer is probed with the point shifted by columns 13 and 14
						// of its actorTable row.
						playerStats[k] = tileMask(missile, x - actorTable[k][13], y - actorTable[k][14],
								lowerTiles[k]);

						// A layer that reports nothing while blocked is set ends the probe at
						// once, so later layers, cellMap and the snapshot are skipped.
						if (playerStats[k] == 0 && blocked)
						{
							return;
						}

						blocked = false;

						if (playerStats[k] > 0)
						{
							for (int dir = 0; dir < 4; dir++)
							{
								extraData[k][dir] = neighbourTiles[dir];
								if (neighbourTiles[dir] >= 0)
								{
									// Every neighbour tile an actor occupies has its pathReady
									// flag copied from its blocked flag.
									actors2[neighbourTiles[dir]].pathReady = actors2[neighbourTiles[dir]].blocked;
								}
							}
						}
						else
						{
							for (int dir = 0; dir < 4; dir++)
							{
								extraData[k][dir] = -1;
							}
						}

						lastCollision |= playerStats[k];
					}
				}

				lastKey = tileMask(missile, x, y, cellMap);

				if (lastKey > 0)
				{
					for (int k = 0; k < 4; k++)
					{
						collisionSlots[k] = neighbourTiles[k];
						if (neighbourTiles[k] >= 0)
						{
							actors2[neighbourTiles[k]].pathReady = actors2[neighbourTiles[k]].blocked;
						}
					}
				}
				else
				{
					for (int k = 0; k < 4; k++)
					{
						collisionSlots[k] = -1;
					}
				}

				lastCollision |= lastKey;
				scanBricks(missile, x, y);
				lastCollision |= extraCollisionA;
				scanWalls(missile, x, y);
				lastCollision |= extraCollisionB;
				updateTargets(missile);
				boundaryFlag = tileCollisionMask(missile);
				lastCollision |= boundaryFlag;
			}

			phase = missile.stuckFlags();
			lastCollision |= phase;

			// keep a copy of the state of the last probe that hit something
			if (lastCollision != 0 || pendingEvents > 0 || edgeHits > 0 || wallHits != 0 || colCount != 0)
			{
				savedCollision = lastCollision;

				for (int k = 0; k < 4; k++)
				{
					prevSlots[k] = collisionSlots[k];
					altSlots[k] = hitIds[k];
					forcedSlots[k] = hitIdsB[k];
				}

				savedEvents = pendingEvents;

				for (int k = 0; k < enemyCount; k++)
				{
					savedActive[k] = spriteActive[k];
				}

				if (lowerTiles != null)
				{
					for (int k = 0; k < lowerTiles.length; k++)
					{
						for (int dir = 0; dir < 4; dir++)
						{
							savedSpriteSlots[k][dir] = extraData[k][dir];
						}
					}
				}

				cursorIndex2 = phase;
				savedBoundary = boundaryFlag;

				if (flagsTable != null)
				{
					inSpecialZone = fireHeld;

					// Exactly 30 flags are copied, so pendingFlags and flagsTable must each hold
					// at least 30 entries.
					for (int k = 0; k < 30; k++)
					{
						pendingFlags[k] = flagsTable[k];
					}
				}

				abortMask = colCount;
			}
		}
	}

	private static void applySlots(Missile missile)
	{
		for (int s = 0; s < 4; s++)
		{
			// Priority rises along each index: prevSlots, then altSlots, then forcedSlots, then
			// each lower layer's saved slots, with later layers winning.
			chosenSlots[s] = prevSlots[s];

			if (altSlots[s] >= 0)
			{
				chosenSlots[s] = altSlots[s];
			}

			if (forcedSlots[s] >= 0)
			{
				chosenSlots[s] = forcedSlots[s];
			}
		}

		if (lowerTiles != null)
		{
			for (int s = 0; s < lowerTiles.length; s++)
			{
				int[] slots = savedSpriteSlots[s];
				for (int t = 0; t < 4; t++)
				{
					if (slots[t] >= 0)
					{
						chosenSlots[t] = slots[t];
					}
				}
			}
		}

		missile.lastHit = -1;

		for (int s = 0; s < 4; s++)
		{
			if (chosenSlots[s] >= 0)
			{
				// lastHit becomes the saved collision mask when any slot is filled, and stays -1
				// otherwise.
				missile.lastHit = savedCollision;
			}
		}
	}

	private static void resetSlots2()
	{
		// Clears every slot snapshot to -1 and the saved mask to 0, for the main map and for each
		// lower layer.
		savedCollision = 0;

		for (int s = 0; s < 4; s++)
		{
			chosenSlots[s] = -1;
			prevSlots[s] = -1;
			collisionSlots[s] = -1;
			altSlots[s] = -1;
			hitIds[s] = -1;
			forcedSlots[s] = -1;
			hitIdsB[s] = -1;
		}

		if (lowerTiles != null)
		{
			for (int s = 0; s < lowerTiles.length; s++)
			{
				int[] saved = savedSpriteSlots[s];
				int[] extra = extraData[s];
				for (int t = 0; t < 4; t++)
				{
					saved[t] = -1;
					extra[t] = -1;
				}
			}
		}
	}

	/**
	 * Tiles are indexed column first; any cell outside mapWidth by mapHeight reads as -1.
	 */
	public static short tileAt(int x, int y, short tiles[][])
	{
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
		{
			return tiles[x][y];
		}
		else
		{
			return -1;
		}
	}

	private static void clearLoadFlag()
	{
		SoundPlayer.loadFlag = false;
	}

	private synchronized void updateFrame2()
	{
		// Lives are capped at 99 before anything else runs.
		if (lives > 99)
		{
			lives = 99;
		}

		// On the first tick after blinkTimer is reset, the elapsed clock restarts.
		if (blinkTimer == 0)
		{
			elapsed = 0;
		}

		elapsed += frameDelta;
		blinkTimer++;

		// arrow bob offset over a 500 ms cycle
		int phaseTick = (int) (elapsed % 500);

		// Over each 500 ms cycle the offset is 0 from 0 to 149, -1 from 150 to 249, -2 from 250 to
		// 399 and -1 from 400 to 499; at elapsed 1320, phaseTick is 320 and the offset is -2.
		if (phaseTick < 150)
		{
			arrowOffset = 0;
		}
		else if (phaseTick < 250 || phaseTick >= 400)
		{
			arrowOffset = -1;
		}
		else
		{
			arrowOffset = -2;
		}

		// A queued sound plays when animStep counts down to 0, and choiceIndex then returns to -1,
		// so it plays once.
		if (choiceIndex != -1)
		{
			animStep--;
			if (animStep == 0)
			{
				SoundPlayer.playSound(choiceIndex, -1);
				choiceIndex = -1;
			}
		}

		try
		{
			// Any exception thrown by a screen handler is swallowed, so the frame continues.
			switch (screenId)
			{
				case 0:
					initState();
					break;

				case 2:
					cleanupScreen();
					break;

				case 1:
					advanceState();
					break;

				case 11:
					updateEnd();
					break;

				case 3:
					updateFrame();
					break;

				case 28:
					updateMenu();
					break;

				case 6:
					handlePageKeys();
					break;

				case 15:
					updateScroll();
					break;

				case 24:
					updateIntro();
					break;

				case 21:
					saveRecords();
					break;

				case 26:
					updateMenu2();
					break;

				case 16:
					updateSlide();
					break;

				case 20:
					tickCountdown();
					break;

				case 17:
					updateTimers();
					break;

				case 13:
					updateStateMachine();
					break;

				case 14:
					updateGame3();
					break;

				case 18:
					updateGame2();
					break;

				case 25:
					showErrorScreen();
					break;

				case 27:
					removeOldestMessage();
					break;

				case 29:
					handleInput2();
					break;

				case 5:
					int introCode = 0;

					// The key masks are tested in this order, and the first one that matches sets
					// introCode.
					if ((keyState & 1048576) != 0)
					{
						introCode = 26;
					}
					else if ((keyState & 524288) != 0)
					{
						introCode = 25;
					}
					else if ((keyState & 2064) != 0)
					{
						introCode = 25;
					}
					else if ((keyState & 257) != 0)
					{
						introCode = 21;
					}
					else if ((keyState & 16386) != 0)
					{
						introCode = 32;
					}
					else if ((keyState & 1028) != 0)
					{
						introCode = 23;
					}
					else if ((keyState & 4104) != 0)
					{
						introCode = 24;
					}

					boolean actionReady = IntroScreen.isActionReady(introCode);

					// A pending request is cleared before it is issued, so it is sent only once;
					// the app then sleeps 200 ms and destroys itself, and any failure is ignored.
					if (IntroScreen.pendingUrl != null)
					{
						String url = IntroScreen.pendingUrl;
						IntroScreen.pendingUrl = null;

						try
						{
							((MIDlet) GloftBBD2.midlet).platformRequest(url);
							Thread.sleep(200);
							GloftBBD2.midlet.destroyApp(true);
						}
						catch (Exception e)
						{
						}
					}

					// A ready intro action sets the route from intBuffer and switches to state 3.
					if (actionReady)
					{
						setActiveRoute(intBuffer, 1);
						setGameState(3);
					}

					break;

				case 19:
					break;

				default:
					return;
			}
		}
		catch (Exception e)
		{
		}
	}

	private static void resetDeltas()
	{
		scoreDelta = 0;
		livesDelta = 0;
		coinDelta = 0;
		bonusDelta = 0;
		elapsedMsDelta = 0;
		elapsedTicks = 0;
		stepsDelta = 0;
		jumpsDelta = 0;
		deadCount = 0;
		ropeDelta = 0;
		dashDelta = 0;
	}

	private static void resetStats()
	{
		// All 57 entries are zeroed, then for s from 0 to 7 indices 17+5s and 19+5s get 360000000
		// and 18+5s and 20+5s get 999999, while 21+5s stays 0.
		for (int s = 0; s < 57; s++)
		{
			highScores[s] = 0L;
		}

		for (int s = 0; s < 8; s++)
		{
			highScores[17 + 5 * s] = 360000000L;
			highScores[19 + 5 * s] = 360000000L;
			highScores[18 + 5 * s] = 999999L;
			highScores[20 + 5 * s] = 999999L;
		}
	}

	private static void resetTimers()
	{
		currentTime = 0;
		currentMoves = 0;
		currentShots = 0;
		currentBonus = 0;
	}

	private static void accumulateStats()
	{
		highScores[13] += coinDelta;
		// For example, 1500 ms becomes (1500 + 999) / 1000 * 1000 = 2000, and exactly 1000 ms
		// stays 1000.
		highScores[2] += (elapsedMsDelta + 999) / 1000 * 1000; // rounded up to whole seconds
		highScores[12] += stepsDelta;
		highScores[1] += jumpsDelta;
		
		// Only screen 17 counts a finished round, sets dirty bit 64 and raises the best for the
		// current mode; bestLevel2 carries across rounds, so each call adds one to it.
		if (screenId == 17)
		{
			highScores[0]++;
			dirtyFlags |= 64;

			if (mode == 5)
			{
				bestLevel2++;
				if (bestLevel2 > highScores[8])
				{
					highScores[8] = bestLevel2;
				}
			}

			if (mode == 0)
			{
				bestLevel2++;
				if (bestLevel2 > highScores[6])
				{
					highScores[6] = bestLevel2;
				}
			}

			if (mode == 1)
			{
				bestLevel2++;
				if (bestLevel2 > highScores[4])
				{
					highScores[4] = bestLevel2;
				}
			}

			if (mode == 3)
			{
				bestLevel2++;
				if (bestLevel2 > highScores[7])
				{
					highScores[7] = bestLevel2;
				}
			}

			if (mode == 8)
			{
				bestLevel2++;
				if (bestLevel2 > highScores[11])
				{
					highScores[11] = bestLevel2;
				}
			}

			if (mode == 4)
			{
				bestLevel2++;
				if (bestLevel2 > highScores[10])
				{
					highScores[10] = bestLevel2;
				}
			}

			if (mode == 6)
			{
				bestLevel2++;
				if (bestLevel2 > highScores[9])
				{
					highScores[9] = bestLevel2;
				}
			}
		}

		// Mode 9 also keeps running totals for the current session, and bonus time counts only
		// while isBonusMode is set.
		if (mode == 9)
		{
			currentTime += ((elapsedMsDelta + 999) / 1000 * 1000);
			currentMoves += coinDelta;
			currentShots += stepsDelta;

			if (isBonusMode)
			{
				currentBonus += ((elapsedMsDelta + 999) / 1000 * 1000);
			}
		}
	}

	public GameWorld()
	{
		// The canvas is made current before its thread starts, and full-screen mode is requested
		// after the thread is already running.
		Display.getDisplay(GloftBBD2.midlet).setCurrent(this);
		new Thread(this).start();
		setFullScreenMode(true);
	}
}
