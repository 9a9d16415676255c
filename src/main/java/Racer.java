/*
 * Models one racer in fixed-point coordinates, where 256 units make one pixel, with its width
 * taken from a shared size table indexed by gear. The game loop calls update() to run down timers,
 * move and clamp the racer horizontally and advance the jump states 8 and 9, then draw() to render
 * its sprite and effect sprites. A flags bitmask turns effects on; several paths end them by
 * clearing mask 0x2b8e and setting GameWorld.levelStarted false once GameWorld.lastPressTime is at
 * or below zero. The isPlayer instance trails GameWorld.players[0] rather than steering itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Racer {

	public int		posX;		public int		posY;
	public int		bounce;
	public int		lift;		// * 256
	public int		steer;
	/**
	 * width is the full width in fixed point; sizeTable is static, so every constructor points all
	 * racers at GameWorld.levelSizes.
	 */
	public int		width; 		public static int[]	sizeTable;				// * 256
	public int		flags;

	public int		hits = 0;
	public int		state = 0;
	public int		spriteIndex = 0;

	public AnimatedSprite exhaust = null;
	public AnimatedSprite flash = null;
	public AnimatedSprite wave = null;

	public AnimatedSprite crash = null;
	public AnimatedSprite trail = null;
	public AnimatedSprite dust = null;

	public boolean pendingBump = false;
	public int pushAmount = 0;
	public int bonus = 0;
	public int frame;

	public int		gear;
	public long		stunTimer;
	public boolean	isPlayer = false;
	public long slideTimer = 0;
	public int jumpTop = 0;
	public int jumpLimit = 0;

	public boolean busy;
	public boolean blink = false;
	public long blinkTime = 0;
	public long boostTimer;
	public long steerTimer;
	public long spinTimer;
	public long crashTimer;

	public boolean grounded;
	public int lane;
	public AnimatedSprite spinEffect;
	public boolean effectActive;

	public static Image buffer			= null;
	public static Graphics bufferGraphics	= null;

	public int rank;

	/**
	 * When p1 is true, GameWorld.players[0] must already exist, since its x and gear are copied;
	 * the gear is one lower and y sits at 29 px.
	 */
	public Racer(boolean p1) {
		sizeTable = GameWorld.levelSizes;  	// widths indexed by gear
		posX = 88 << 8;
		posY = 178 << 8;
		bounce = 0;
		lift = 0;
		gear = 3;
		boostTimer = 0;
		steerTimer = 0;
		spinTimer = 0;
		crashTimer = 0;
		grounded = false;
		lane = 0;
		rank = 0;
		stunTimer = 0;
		effectActive = false;
		busy = false;
		if (p1) {
			isPlayer = true;
			posX = GameWorld.players[0].posX;
			posY = (29 << 8);
			setFlags(1);
			gear = GameWorld.players[0].gear - 1;
			spriteIndex = 80;
		} else {
			spriteIndex = 79;
			exhaust =	new AnimatedSprite((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 82);
			flash =		new AnimatedSprite((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 83);
			wave =		new AnimatedSprite((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 85);
			crash =		new AnimatedSprite((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 88);
			trail =		new AnimatedSprite((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 89);
			trail.setAnimation((byte) 6);
			dust =		new AnimatedSprite((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 90);
			dust.setAnimation((byte) 1);
		}
		frame = 0;
		// Computed after the branch because the p1 branch changes gear.
		width = computeSizeFixed();

		// The buffer is shared and made only once, 8 pixels high and as wide as the last entry of
		// levelSizes.
		if (buffer == null) {
			int size = GameWorld.levelSizes[GameWorld.levelSizes.length - 1];
			buffer = Image.createImage(size, 8);
			bufferGraphics = buffer.getGraphics();
		}
	}

	/**
	 * Returns early if any requested bit is already set, so setFlags(0x6) with 0x2 present sets
	 * nothing.
	 */
	public final void setFlags(int flgs){if((flgs&flags)!=0)return;flags|=flgs;}

	public final int getDrawY(){return(state==9?posY-bounce:posY);}
	/**
	 * 2<<10 is 2048 units, an 8-pixel drop; bounce is added only in state 8, while getDrawY
	 * subtracts it only in state 9.
	 */
	public final int getShadowY(){return(posY+(2<<10)+(state==8?bounce:0));}
	public final int getLeft(){return posX-(width>>1);}
	public final int getRight(){return posX+(width>>1);}
	public final int getLevelSize(){return(sizeTable[gear]);}
	public final int computeSizeFixed(){return(sizeTable[gear]<<8);}

	/**
	 * Gear ranges 1..5; a change on players[0] sets players[1] one gear lower, so players[1] can
	 * reach 0.
	 */
	public final void raiseGear() {
		if(gear<5){gear++;if(this==GameWorld.players[0]&&GameWorld.players[1]!=null){GameWorld.players[1].gear=gear-1;}}
	}

	public final void lowerGear() {
		if (gear>1) { gear--; if(this==GameWorld.players[0]&&GameWorld.players[1]!=null){GameWorld.players[1].gear=gear-1;} }
	}

	/**
	 * Leaves flags, steer, position and gear unchanged.
	 */
	public final void reset(){
		state=0;lift=0;boostTimer=0;steerTimer=0;stunTimer=0;spinTimer=0;crashTimer=0;
	}

	/**
	 * Palette for sprite 79 is chosen in order: 0, then 2 for flag 0x2 or else 1 for a pending
	 * bump, and busy overrides with 4.
	 */
	private void syncHudFlags() {
		GameWorld.sprites[79].setPalette(0);
		if ((flags & 0x0002) != 0) {
			GameWorld.sprites[79].setPalette(2);
		} else if (pendingBump) {
			GameWorld.sprites[79].setPalette(1);
		}
		if (busy) {
			GameWorld.sprites[79].setPalette(4);
		}
	}

	/**
	 * Flips blink at most once per interval of clock2 and returns the current phase.
	 */
	private boolean toggleBlink(long interval) {
		if (GameWorld.clock2 - blinkTime > interval) {
			blink = !blink;
			blinkTime = GameWorld.clock2;
		}
		return blink;
	}

	public final void draw(Graphics g, boolean ready) {
		int blinkLayer = 0;
		if (isPlayer) {
			ready = true;
		}
		// The stun cycle is 104 frames: 0-11 flicker every 3 frames, 12-51 hidden, 52-63 flicker,
		// 64-103 shown; frame 30 gives 30, so hidden. frame only advances on screen 14.
		if ((flags & 0x0040) != 0) {
			if (GameWorld.screenId == 14) {
				frame++;
			}
			if (frame % 104 < 12) {
				if (frame % 6 < 3) {
					blinkLayer = 1;
				}
			} else if (frame % 104 < 52) {
				blinkLayer = 1;
			} else if (frame % 104 < 64 && frame % 6 < 3) {
				blinkLayer = 1;
			}
		}
		int raise = 0;
		syncHudFlags();
		// A bump is consumed once, then pushAmount grows by bonus on every draw while nonzero;
		// with bonus 2 from 0, raise is 512 then 1024.
		if (pendingBump) {
			pendingBump = false;
			pushAmount += bonus;
			raise = pushAmount << 8;
		} else if (pushAmount != 0) {
			pushAmount += bonus;
			raise = pushAmount << 8;
		}
		int yOff = 0;
		int drawLayer = 0;
		// ready adds 8 px and layer 2; otherwise y is rebuilt from the 178 px baseline, lift and
		// raise, except on screen 17.
		if (ready) {
			yOff = 8;
			drawLayer = 2;
		} else if (GameWorld.screenId != 17) {
			posY = (178 << 8) + (lift - raise);
		}
		Sprite.setGraphics(g);
		// Edges in whole pixels; crash and flash are drawn once at each edge, the second time with
		// render bit 0x0001 set and cleared afterwards.
		int left = (posX >> 8) - (getLevelSize() >> 1);
		int right = (posX >> 8) + (getLevelSize() >> 1);
		int drawY = posY >> 8;
		Sprite.setGraphics(g);
		Sprite.setGraphics(g);
		if (isPlayer && blinkLayer == 0) {
			GameWorld.sprites[spriteIndex].drawFrame(g, gear, posX >> 8, (posY >> 8) + yOff, drawLayer);
		} else {
			if ((flags & 0x0002) != 0 && !trail.isDone() && blinkLayer == 0) {
				trail.setPosition(posX, posY);
				trail.draw(g);
			}
			if (GameWorld.screenId == 16) {
				g.setClip(0, 0, 176, 204);
				// Precedence shifts the sum, so fadeOffset is in fixed point too.
				GameWorld.sprites[spriteIndex].drawFrame(g, gear, posX + GameWorld.fadeOffset >> 8,
						(posY >> 8) + yOff, drawLayer);
			} else if (blinkLayer == 0) {
				GameWorld.sprites[spriteIndex].drawFrame(g, gear, posX >> 8, (posY >> 8) + yOff, drawLayer);
			}
			// States 6 to 9 drive the crash animation: finished 2 moves to 4, state 6 with no
			// press time left moves to 3, and finished 3 ends the effect.
			if (crash != null && state >= 6 && state <= 9) {
				if (crash.animation == 2 && crash.isDone()) {
					crash.setAnimation((byte) 4);
				}
				if (GameWorld.lastPressTime <= 0L && state == 6) {
					crash.setAnimation((byte) 3);
				}
				if (crash.animation == 3 && crash.isDone()) {
					state = 0;
					GameWorld.levelStarted = false;
					// 0x2b8e clears bits 0x2, 0x4, 0x8, 0x80, 0x100, 0x200, 0x800 and 0x2000,
					// keeping 0x40 and 0x1.
					flags &= ~0x2b8e;
				} else {
					crash.update();
					crash.setPosition(left << 8, drawY << 8);
					if (blinkLayer == 0) {
						crash.draw(g);
					}
					crash.setPosition(right << 8, drawY << 8);
					crash.renderFlags |= 0x0001;
					if (blinkLayer == 0) {
						crash.draw(g);
					}
					crash.renderFlags &= ~0x0001;
				}
			}
			if (crashTimer > 0L) {
				dust.setPosition(posX, posY);
				if (blinkLayer == 0) {
					dust.draw(g);
				}
			}
		}
		if (steer != 0 && exhaust != null) {
			// The layer bits are added only for this draw and then removed.
			exhaust.renderFlags |= drawLayer;
			exhaust.update();
			if (blinkLayer == 0) {
				exhaust.draw(g);
			}
			exhaust.renderFlags &= ~drawLayer;
		}
		if ((flags & 0x0004) != 0) {
			if (GameWorld.lastPressTime <= 0L) {
				// Starting animation 2 happens once, from animation 0, and also clears render bit
				// 0x010000.
				if (flash.animation == 0) {
					flash.setAnimation((byte) 2);
					flash.renderFlags &= ~0x010000;
				}
				if (flash.animation == 2 && flash.isDone()) {
					GameWorld.levelStarted = false;
					flags &= ~0x2b8e;
				}
			}
			flash.update();
			flash.setPosition(left << 8, drawY << 8);
			if (blinkLayer == 0) {
				flash.draw(g);
			}
			flash.setPosition(right << 8, drawY << 8);
			flash.renderFlags |= 0x0001;
			if (blinkLayer == 0) {
				flash.draw(g);
			}
			flash.renderFlags &= ~0x0001;
		}
		if ((flags & 0x2000) != 0) {
			if (GameWorld.lastPressTime <= 0L) {
				if (wave.animation == 0) {
					wave.setAnimation((byte) 2);
					wave.renderFlags &= ~0x010000;
				}
				if (wave.animation == 2 && wave.isDone()) {
					GameWorld.levelStarted = false;
					flags &= ~0x2b8e;
				}
			}
			wave.update();
			// Unlike flash, wave is drawn once, centred on posX.
			wave.setPosition(posX, drawY << 8);
			if (blinkLayer == 0) {
				wave.draw(g);
			}
		}
	}

	public final void drawHealthBar() {
		// Fills the shared buffer with 0xFF00FF across the current gear's width.
		int w = getLevelSize();
		bufferGraphics.setColor(0xFF00FF);
		bufferGraphics.fillRect(0, 0, w, 8);
	}

	public final void updateEffects() {
		if ((flags & 0x0008) != 0) {
			// Steps at most maxBalls actors.
			int total = GameWorld.ballCount < GameWorld.maxBalls ? GameWorld.ballCount : GameWorld.maxBalls;
			for (int i = 0; i < total; i++) {
				GameWorld.actors[i].step();
			}
		}
		if (crashTimer <= 0L) {
			if ((flags & 0x0004) != 0 && GameWorld.buttonState2 < 3
					&& System.currentTimeMillis() - GameWorld.lastClickTime > 300L) {
				GameWorld.spawnHit(0);
				GameWorld.spawnShot(0, 3840);
				if (GameWorld.buttonState2 >= 2) {
					GameWorld.spawnShot(0, 1);
					GameWorld.spawnShot(0, 3840);
				}
			}
			if ((flags & 0x2000) != 0) {
				GameWorld.spawnHit(2);
			}
			// Starts a jump: the peak is 15 px (3840 units) below the current lift, and state 8
			// carries lift toward it.
			if ((flags & 0x0200) != 0 && state == 6 && GameWorld.lastPressTime > 0L) {
				jumpTop = lift;
				slideTimer = 0;
				bounce = 2048;
				jumpLimit = jumpTop - (15 << 8);
				state = 8;
				crash.setAnimation((byte) 0);
			}
			if ((flags & 0x0080) != 0 && GameWorld.buttonState3 < 3
					&& System.currentTimeMillis() - GameWorld.lastClickTime > 300L) {
				GameWorld.spawnShot(1, 0);
				for (int ix = 0; ix < GameWorld.buttonState3; ix++) {
					// Multiplication binds before the shift, so buttonState3 of 2 spawns at 0,
					// 5120 and 10240.
					GameWorld.spawnShot(1, (ix + 1) * 20 << 8);
				}
			}
		}
		if (GameWorld.highScores2[0] == 0 && GameWorld.highScores2[1] > 0) {
			GameWorld.d();
		}
	}

	/**
	 * Same spawning as updateEffects, but it also needs 500 ms of clock2 since lastPressTime and
	 * ignores crashTimer.
	 */
	public final void playCueIfReady() {
		if ((flags & 0x0004) != 0 && GameWorld.buttonState2 < 3
				&& GameWorld.clock2 - GameWorld.lastPressTime > 500L
				&& System.currentTimeMillis() - GameWorld.lastClickTime > 300L) {
			GameWorld.spawnHit(0);
			GameWorld.spawnShot(0, 3840);
			if (GameWorld.buttonState2 >= 2) {
				GameWorld.spawnShot(0, 1);
				GameWorld.spawnShot(0, 3840);
			}
		}
		if ((flags & 0x0080) != 0 && GameWorld.buttonState3 < 3
				&& System.currentTimeMillis() - GameWorld.lastClickTime > 300L) {
			GameWorld.spawnShot(1, 0);
			for (int i = 0; i < GameWorld.buttonState3; i++) {
				GameWorld.spawnShot(1, (i + 1) * 20 << 8);
			}
		}
	}

	public final void advanceState() {
		if (state == 4) {
			hits++;
			state = 5;
		}
	}

	/**
	 * Reversing or starting jumps to 3 px, then adds 2 px below 4 px and 3 px above, capped at 12
	 * px: from 0 right gives 3, 5, 8, 11, 12 px.
	 */
	public final void steer(boolean right) {
		if (GameWorld.paused) {
			return;
		}
		if (spinTimer > 0L) {
			right = !right;
		}
		if (right) {
			if (steer<=0){
				steer=3<<8;
			}else if(steer<4<<8){steer+=2<<8;}
			else{steer+=3<<8;}
			if(steer>=12<<8){steer=12<<8;return;}
		}else{
			if(steer>=0){
				steer=-3<<8;
			}
			else if(steer>-4<<8){steer-=2<<8;}
			else{steer-=3<<8;}
			if(steer<=-12<<8){steer=-12<<8;return;}
		}
	}

	public final void update() {
		// Every active timer counts down by frameDelta and marks busy; steerTimer caps steer at 6
		// px and crashTimer holds it at zero.
		width=computeSizeFixed();busy=false;
		if (steerTimer>0) {
			steerTimer-=GameWorld.frameDelta;
			if(steer>6<<8){steer=6<<8;}
			if(steer<-(6<<8)){steer=-(6<<8);}busy=true;}
		if (boostTimer>0) {
			boostTimer-=GameWorld.frameDelta;busy=true;}
		if (spinTimer>0) {
			busy=true;spinTimer-=GameWorld.frameDelta;}
		if (crashTimer>0) {busy=true;
			steer=0;dust.update();crashTimer-=GameWorld.frameDelta;}
		moveHorizontally();
		// Steer is zeroed unless a matching key is held, by per-player masks in mode 0 and mask
		// 0x140c otherwise.
		if(GameWorld.mode==0){
			if(this==GameWorld.players[2]&&(GameWorld.heldKeys&0x600280)==0){steer=0;}
			if(this==GameWorld.players[0]&&(GameWorld.heldKeys&0x60000)==0){steer=0;}}
		else{if((GameWorld.heldKeys&0x140c)==0){steer=0;}}
		if(stunTimer>0){
			busy=true;stunTimer-=GameWorld.frameDelta;}else{flags&=~0x0040;}
		// busy becomes the 200 ms blink phase, so palette 4 flickers.
		if(busy){busy=toggleBlink(200);}
		updateHazard();updateJump();
		// Flag 0x8 ends when press time runs out; until then ball sizes are reset every update.
		if((flags&0x0008)!=0){if(GameWorld.lastPressTime<=0L)
		{GameWorld.levelStarted=false;flags&=~0x2b8e;}
		else{GameWorld.resetBallSizes();}}
		if(effectActive){spinEffect.update();
			if(spinEffect.isDone()){effectActive=false;}}
		return;
	}

	/**
	 * Each step is (jumpTop-jumpLimit)*frameDelta/150, so the 15 px move takes about 150 ms:
	 * 3840*16/150 gives 409 units per 16 ms. Overshoot is trimmed from bounce and lift is clamped;
	 * 8 turns to 9 at jumpLimit, and 9 returns to 6 at jumpTop.
	 */
	private void updateJump(){
		if(state==8){bounce=(int)((jumpTop-jumpLimit)*GameWorld.frameDelta/
			150L);lift-=bounce;
			if(lift>jumpLimit){return;}
			bounce-=jumpLimit-lift;lift=jumpLimit;state=9;return;}
		if(state==9){bounce=(int)((jumpTop-jumpLimit)*GameWorld.frameDelta/
			150L);lift+=bounce;
			if(lift<jumpTop){return;}
			bounce-=lift-jumpTop;lift=jumpTop;state=6;
			crash.setAnimation((byte)4);}}

	/**
	 * Only with flag 0x2: when press time runs out it clears the flags and launches every held
	 * actor, otherwise it advances the trail.
	 */
	private void updateHazard(){
		if((flags&0x0002)==0){return;}
		if(GameWorld.lastPressTime<=0L){
			GameWorld.levelStarted=false;flags&=~0x2b8e;
			for(int i=0;i<GameWorld.ballCount;i++){
				if(GameWorld.actors[i].held){
					GameWorld.actors[i].launch();}}}
		else{if(!trail.isDone()){trail.update();}}}

	/**
	 * The player racer closes a quarter of the gap each update, 100 px moving 25 px; others move
	 * by steer scaled by time. Outside screen 17 edges are held within 7..169 px, and touching an
	 * edge zeroes steer.
	 */
	private void moveHorizontally() {
		if (isPlayer) {
			posX += GameWorld.players[0].posX - posX >> 2;
		} else {
			posX += GameWorld.scaleByTime(steer);
		}
		if (GameWorld.screenId != 17) {
			if (posX - (width >> 1) < 7 << 8) {
				posX = (width >> 1) + (7 << 8);
				steer = 0;
			}
			if (posX + (width >> 1) > 169 << 8) {
				posX = (169 << 8) - (width >> 1);
				steer = 0;
			}
		}
	}

}
