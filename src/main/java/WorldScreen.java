/*
 * Runs the in-map play screen and a separate world-map node picker, both as one GameState working
 * on the shared GameUtil statics. Outgoing requests are serialized by id in writeRequest from
 * globals that callers set before Network.send, and every request is then passed on to
 * GameScreen.writeRequest. Incoming packets are dispatched by id in handlePacket, which rebuilds
 * squads through SquadManager, spawn slots through SpawnPoints and player state, and every branch
 * ends by forwarding the packet to GameScreen.handlePacket. In state 1, drawContent is the
 * per-frame loop for input, simulation, position sync and HUD; the other states hand drawing to
 * game.gameScreen. The world map needs enterMap before render or the move methods, which step
 * through gridLinks only once render has eased the camera onto its target.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class WorldScreen extends GameState {
	/**
	 * Fill widths of the follower HP bars, 0 to 22 pixels, indexed by HUD slot; slots skip the
	 * local player, so slot 0 is the first follower other than the player.
	 */
	private int[] hpBarWidths;
	/**
	 * Actor ids of the followers in each HUD slot, used by updateUnitSlots to carry cached images
	 * and bar widths over when the chain changes.
	 */
	private int[] unitIds;
	/**
	 * Icons drawn in the follower panels, one per HUD slot; packets 33032 and 33063 replace single
	 * entries when a member's data arrives.
	 */
	private PixelImage[] portraits;
	/**
	 * Follower count of the chain when the HUD slots were last rebuilt; starting at 1 means a
	 * chain holding only the player needs no rebuild.
	 */
	private int unitCount;
	/**
	 * Set once drawContent has made its single moveToMap attempt after update(1); update(1) clears
	 * it so each map entry gets one attempt.
	 */
	private boolean mapReady;
	private int barOffsetX;
	private int barOffsetY;
	/**
	 * HP and experience gauge fills out of 60 pixels, computed in updateGauges and drawn as the
	 * part left uncovered by black rectangles.
	 */
	private int[] gaugeWidths;
	/**
	 * Player name rendered once at login (packet 33025) so drawContent does not render text every
	 * frame.
	 */
	private PixelImage playerNameImage;
	/**
	 * Name of the current map rendered when packet 33026 succeeds; drawContent draws it in the
	 * top-right box every frame in state 1.
	 */
	private PixelImage titleImage;
	/**
	 * Side of the screen for the follower panels: true puts them at x 1, false at x 176;
	 * drawContent flips it when the leader nears a view edge.
	 */
	private boolean facingRight;
	/**
	 * Shortened follower names rendered as images, indexed by HUD slot like portraits.
	 */
	private PixelImage[] nameImages;
	private String[] labels;
	/**
	 * Record list built once from GameUtil.recordCount on the first update(1) that has records;
	 * later calls keep the existing array.
	 */
	private String[] listItems;
	/**
	 * Makes drawContent send request 292 only once per update call; update resets it.
	 */
	private boolean introSent;
	private int[] flags;
	private int[] indices = new int[32];
	/**
	 * Cell of the chain owner on the previous frame, in 128-pixel cells; drawContent compares it
	 * with tileRow and tileCol to refresh visible squads only on a cell change.
	 */
	private static int prevTileRow = 0;
	private static int prevTileCol = 0;
	/**
	 * Selected row of GameUtil.gridLinks on the world map, or -1 before enterMap has picked one.
	 */
	public int currentIndex;
	/**
	 * Row whose point gets the position marker; only enterMap sets it, so moving the selection
	 * leaves the marker on the player's map.
	 */
	private int currentNode;
	/**
	 * Camera offset that would put the selected node's point at (homeX, homeY); render eases camX
	 * and camY toward it.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Current world-map camera offset; the map is drawn at minus this offset.
	 */
	private int camX;
	private int camY;
	/**
	 * Screen point where the selected node is shown; enterMap sets it to (88, 105), the center of
	 * the 176 by 210 area that render clears.
	 */
	private int homeX;
	private int homeY;
	/**
	 * Size of the world-map area that render clears before drawing the map.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Frames left to show the centered map-name box; packet 33026 sets 20 and drawContent counts
	 * down one per frame, and an open overlay cancels it.
	 */
	private int titleTimer;
	/**
	 * Current cell of the chain owner, derived from its position shifted right by 14, that is 7
	 * bits of sub-pixel fraction plus 7 bits for 128-pixel cells.
	 */
	private static int tileRow = 0;
	private static int tileCol = 0;

	/**
	 * Sets up the HUD arrays for up to four follower slots and the world-map defaults; no
	 * world-map sprite is loaded until enterMap.
	 */
	public WorldScreen(GameCanvas canvas) {
		super(canvas);
		flags = new int[32];
		String[] menuNames = new String[]{GameUtil.getStringById(201), GameUtil.getStringById(202), GameUtil.getStringById(203)};
		String[] helpNames = new String[]{GameUtil.getStringById(204), GameUtil.getStringById(205), GameUtil.getStringById(206)};
		labels = new String[]{GameUtil.getStringById(207), GameUtil.getStringById(208)};
		String[] routeData = new String[]{"1,1,1,1,1,1,1,,1,,1,,,1,,,,1,,,,1,,,,1,,1,,1,,1,1,,,1", "1", "1", "1", "1", "2", "2", "2", "2",
				"1", "1", "1", "1", "1", "1", "3"};
		String[] layerData = new String[]{"1", "2"};
		listItems = null;
		introSent = false;
		hpBarWidths = new int[4];
		gaugeWidths = new int[2];
		nameImages = new PixelImage[4];
		portraits = new PixelImage[4];
		unitIds = new int[4];
		// One, matching a chain that holds only the player, so updateUnitSlots does not rebuild
		// until the chain gains or loses members.
		unitCount = 1;
		facingRight = true;
		mapReady = false;
		// No node is selected until enterMap; computeTarget does nothing while this stays
		// negative.
		currentIndex = -1;
		currentNode = 0;
		targetX = 0;
		targetY = 0;
		camX = 0;
		camY = 0;
		screenWidth = 176;
		screenHeight = 210;
		homeX = 0;
		homeY = 0;
		// Each of the 32 slots starts as its own index with flag 1.
		for (int k = 0; k < indices.length; ++k) {
			indices[k] = (short) k;
			flags[k] = 1;
		}
	}

	/**
	 * Camera target is the node's frame point minus the home point, so drawing the map at minus
	 * the target puts the node at home; e.g. point (300, 200) with home (88, 105) gives target
	 * (212, 95).
	 */
	private void computeTarget() {
		if (currentIndex < 0) {
			return;
		}
		// GameUtil.tmpRect is a static scratch array reused by many calls, so the point is copied
		// out right away.
		GameUtil.worldMap.getFramePoint(0, currentIndex, GameUtil.tmpRect);
		targetX = GameUtil.tmpRect[0] - homeX;
		targetY = GameUtil.tmpRect[1] - homeY;
	}

	/**
	 * Drops the world-map sprite; render and computeTarget read GameUtil.worldMap, so enterMap
	 * must run again before either is used.
	 */
	public static void clearMap() {
		GameUtil.worldMap = null;
	}

	/**
	 * Draws the flashing bottom reminders, one for pending entries at the left and one for unspent
	 * points at x 175, each on an 11-pixel bar at y 289.
	 */
	private static void drawStatusBars(Graphics graphics) {
		if (game.hasEntries()) {
			// The bar colour alternates with GameUtil.tickCounters[2]: red (0xFF0000) while it is
			// 0 and yellow (0xFFFF00) otherwise; the points bar uses green (0x00FF00) instead of
			// red.
			graphics.setColor(GameUtil.tickCounters[2] == 0 ? 16711680 : 16776960);
			graphics.fillRect(0, 289, 82, 11);
			game.matterSprite.draw(graphics, 0, 289, 20);
		}
		if (PlayerState.getInstance().remainingPoints > 0) {
			graphics.setColor(GameUtil.tickCounters[2] == 0 ? 65280 : 16776960);
			graphics.fillRect(175, 289, 51, 11);
			game.addPointSprite.draw(graphics, 175, 289, 20);
		}
	}

	/**
	 * Draws the world map into the canvas back buffer and then moves the camera one step, so the
	 * easing advances once per rendered frame.
	 */
	public final void render() {
		PixelImage buffer = GameCanvas.getInstance().bufferImage;
		Graphics graphics = buffer.getGraphics();
		graphics.setColor(15253908);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		GameUtil.worldMap.drawFrame(graphics, -camX, -camY, 0);
		GameUtil.worldMap.getFramePoint(0, currentNode, GameUtil.tmpRect);
		// The marker sits on currentNode's point in map space, while the cursor drawn next stays
		// fixed at home, where the selected node ends up once the camera arrives.
		GameUtil.uiSprite.drawSequence(graphics, GameUtil.tmpRect[0] - camX, GameUtil.tmpRect[1] - camY, 15, 0);
		GameUtil.uiSprite.drawSequence(graphics, homeX, homeY, 0, 0);
		// Each axis moves at most 10 pixels per call and is clamped so it lands exactly on the
		// target; e.g. camX 0 toward 25 goes 10, 20, 25. The move methods need this exact equality
		// before they accept input.
		if (camX > targetX) {
			camX = camX - 10 < targetX ? targetX : camX - 10;
		} else if (camX < targetX) {
			camX = camX + 10 > targetX ? targetX : camX + 10;
		}
		if (camY > targetY) {
			camY = camY - 10 < targetY ? targetY : camY - 10;
		} else if (camY < targetY) {
			camY = camY + 10 > targetY ? targetY : camY + 10;
		}
	}

	/**
	 * The single instance held by the game canvas.
	 */
	public static WorldScreen getInstance() {
		return game.worldScreen;
	}

	/**
	 * Loads the world-map sprite and selects the node whose gridLinks column 4 equals the current
	 * map id, snapping the camera to it with no easing.
	 */
	public final void enterMap() {
		currentIndex = -1;
		homeX = 88;
		homeY = 105;
		GameUtil.worldMap = new Sprite("world_map.spk");
		// gridLinks columns 0 to 3 hold the up, right, down and left neighbour rows (-1 for none)
		// and column 4 a map id; the first matching row wins.
		for (int i = 0; i < GameUtil.gridLinks.length; ++i) {
			if (GameUtil.gridLinks[i][4] != GameMap.currentMapId) continue;
			currentIndex = i;
			currentNode = currentIndex;
			computeTarget();
			camX = targetX;
			camY = targetY;
			return;
		}
		// Reached only when no row matched, so currentIndex is still -1 here and row 1 is used as
		// the fallback.
		if (currentIndex == -1) {
			currentIndex = 1;
			currentNode = currentIndex;
			computeTarget();
			camX = targetX;
			camY = targetY;
		}
	}

	/**
	 * Entered with param 1 to start in-map play: clears effects, loads any pending map and
	 * restarts the encounter countdown; other params only clear effects and the 292 flag.
	 */
	public final void update(byte param) {
		EffectPool.clear();
		introSent = false;
		switch (param) {
			case 1: {
				GameUtil.worldActive = true;
				mapReady = false;
				GameUtil.viewMode = 0;
				// A map queued by a transfer (33070 or 33028) is loaded here and the camera is
				// centered on the chain owner.
				if (GameUtil.pendingMapId != -1) {
					GameUtil.gameMap.loadMap(GameUtil.pendingMapId, (byte) 0);
					GameUtil.pendingMapId = -1;
					GameUtil.centerCameraOn(GameUtil.followerChain.owner.posX, GameUtil.followerChain.owner.posY);
				}
				GameUtil.encounterEnabled = false;
				// If fewer than 25 ticks remained before encounters would turn on, the countdown
				// restarts at 24 from 0; e.g. delay 100 with 90 ticks gives delay 24, ticks 0,
				// while 50 ticks leave it as it is.
				if (GameUtil.encounterDelay - GameUtil.encounterTicks <= 24) {
					GameUtil.encounterDelay = 24;
					GameUtil.encounterTicks = 0;
				}
				// Encounter ticks count only after the owner moves again, so standing still after
				// entry never enables encounters.
				GameUtil.hasMoved = false;
				if (GameUtil.recordCount > 0 && listItems == null) {
					listItems = new String[GameUtil.recordCount];
					for (int i = 0; i < GameUtil.recordCount; ++i) {
						// Each entry is label 212, the score, label 213 and the first five
						// characters of the name followed by dots; e.g. a name of nine letters
						// keeps its first five.
						listItems[i] = new StringBuffer().append(GameUtil.getStringById(212)).append(":").append(GameUtil.recordScores[i]).append("   ").append(GameUtil.getStringById(213)).append(":").append(GameUtil.recordNames[i].substring(0, GameUtil.recordNames[i].length() > 5 ? 5 : GameUtil.recordNames[i].length())).append("......").toString();
					}
				}
				break;
			}
		}
	}

	/**
	 * Writes the body of request id request from GameUtil globals that the caller set before
	 * Network.send; ids not listed here write nothing, and every id then goes on to
	 * GameScreen.writeRequest.
	 */
	public final void writeRequest(int request, DataOutputStream out) throws IOException {
		switch (request) {
			case 257: {
				GameUtil.writeShortValue(out, GameMap.currentMapId);
				break;
			}
			// Door entry: after writing the building id, a door to another map stops position sync
			// and leaves the scene before the overlay is dismissed.
			case 258: {
				GameUtil.writeIntValue(out, GameUtil.targetBuildingId);
				if (GameUtil.doorTargetMapId != GameMap.currentMapId) {
					GameUtil.syncEnabled = false;
					GameUtil.exitToScene();
				}
				new StringBuffer().append("\u53d1\u9001\u5b8c\u7533\u8bf7\u4f20\u9001\u6d88\u606f:").append(GameUtil.targetBuildingId).toString();
				game.gameScreen.dismiss();
				break;
			}
			// Position sync: one tag byte then x and y in pixels (position shifted right by 7).
			// Resetting syncTicks restarts the 10-tick walking-resend count used in drawContent.
			case 259: {
				GameUtil.syncTicks = 0;
				int mx;
				int my;
				// A teleport (tag 7) takes priority over a landing (tag 2); each flag is cleared
				// so it is reported in one message only.
				if (GameUtil.teleported) {
					out.writeByte(7);
					GameUtil.teleported = false;
					mx = GameUtil.player.posX >> 7;
					my = GameUtil.player.posY >> 7;
				} else if (GameUtil.landed) {
					out.writeByte(2);
					GameUtil.landed = false;
					mx = GameUtil.player.posX >> 7;
					my = GameUtil.player.posY >> 7;
				} else {
					// Otherwise the tag is 12 when the player's state is 0 and 1 in any other
					// state.
					out.writeByte(GameUtil.player.state == 0 ? 12 : 1);
					if (GameUtil.player.state == 2) {
						// Because shift binds looser than minus, this is prevX >> 7, the pixel
						// position before the last step; e.g. posX 1300 and prevX 1280 give 10.
						mx = GameUtil.player.posX - (GameUtil.player.posX - GameUtil.player.prevX) >> 7;
						my = GameUtil.player.posY - (GameUtil.player.posY - GameUtil.player.prevY) >> 7;
						// After a drop-through the position was pushed down by 128 units, one
						// pixel, so one pixel is taken off y once and the flag is cleared.
						if (GameUtil.jumpStarted) {
							my -= 1;
							GameUtil.jumpStarted = false;
						}
					} else {
						mx = GameUtil.player.posX >> 7;
						my = GameUtil.player.posY >> 7;
					}
				}
				new StringBuffer().append("\u4e0a\u4f20:").append(mx).append(",").append(my).toString();
				GameUtil.writeShortValue(out, mx);
				GameUtil.writeShortValue(out, my);
				break;
			}
			case 260: {
				new StringBuffer().append("\u8bf7\u6c42").append(GameUtil.queryId).append("\u7684\u89d2\u8272\u4fe1\u606f").toString();
				GameUtil.writeIntValue(out, GameUtil.queryId);
				break;
			}
			case 261: {
				GameUtil.writeIntValue(out, GameUtil.requestTargetId);
				break;
			}
			case 262: {
				// Replies 262 and 264 send the accept or refuse byte before the id of the inviter
				// or applicant stored when the request arrived.
				out.writeByte(GameUtil.replyType);
				GameUtil.writeIntValue(out, GameUtil.inviterId);
				break;
			}
			case 263: {
				GameUtil.writeIntValue(out, GameUtil.applicantId);
				break;
			}
			case 264: {
				out.writeByte(GameUtil.replyType);
				GameUtil.writeIntValue(out, GameUtil.applicantId);
				break;
			}
			case 272: {
				GameUtil.writeIntValue(out, GameUtil.kickId);
				break;
			}
			case 274: {
				GameUtil.writeIntValue(out, GameUtil.followId);
				break;
			}
			case 275: {
				GameUtil.writeIntValue(out, GameUtil.queryId);
				break;
			}
			case 276: {
				GameUtil.writeIntValue(out, GameUtil.monsterId);
				break;
			}
			case 277: {
				GameUtil.writeShortValue(out, GameUtil.monsterSlot);
				break;
			}
			case 290: {
				GameUtil.writeIntValue(out, GameUtil.targetBuildingId);
				GameUtil.writeIntValue(out, GameUtil.targetPortal);
				break;
			}
			case 293: {
				GameUtil.writeData(out, GameUtil.extraData);
				break;
			}
		}
		// Runs for every request id, including those handled above.
		GameScreen.getInstance().writeRequest(request, out);
	}

	/**
	 * Dispatches an incoming packet by id; after its own handling every branch passes the packet,
	 * with the stream where this code left it, to GameScreen.handlePacket.
	 */
	public final void handlePacket(int res, DataInputStream in) throws IOException {
		switch (res) {
			// Entering the world after login: the player becomes the login hero, the saved map is
			// loaded and the player starts alone in a new chain at its saved pixel position.
			case 33025: {
				// The leading int is read and discarded.
				GameUtil.readIntCounted(in);
				PlayerState myPlayer = PlayerState.getInstance();
				GameUtil.player = game.loginScreen.hero;
				myPlayer.loadState(in, GameUtil.player);
				GameUtil.gameMap.loadMap(myPlayer.mapId, (byte) 0);
				// Positions are fixed point with 7 fractional bits, so pixel coordinates are
				// shifted left by 7; e.g. start x 40 gives 5120.
				GameUtil.player.posX = myPlayer.startX << 7;
				GameUtil.player.posY = myPlayer.startY << 7;
				GameUtil.player.setState((byte) 0);
				GameUtil.followerChain = new FollowerChain(GameUtil.player);
				GameUtil.centerCameraOn(GameUtil.followerChain.owner.posX, GameUtil.followerChain.owner.posY);
				GameUtil.cameraState = 0;
				SquadManager.place(GameUtil.followerChain);
				playerNameImage = GameUtil.renderText(GameUtil.player.label, 10, new int[]{0});
				updateGauges();
				GameUtil.loadUserMail();
				break;
			}
			// Map-entry result; 0 means success. Every other squad is rebuilt from the packet and
			// spawn slots are synced, then the map name is shown for 20 frames.
			case 33026: {
				int result = GameUtil.readIntCounted(in);
				if (result == 0) {
					if (GameUtil.pendingMapId != -1) {
						GameUtil.gameMap.loadMap(GameUtil.pendingMapId, (byte) 0);
						GameUtil.pendingMapId = -1;
						GameUtil.centerCameraOn(GameUtil.followerChain.owner.posX, GameUtil.followerChain.owner.posY);
					}
					SquadManager.reset();
					SquadManager.updateAll();
					// Each squad record is an owner id, a member count, a pixel position and that
					// many Actor records read in order.
					short squadCount = GameUtil.readShortCounted(in);
					FollowerChain squad = null;
					for (int u = 0; u < squadCount; ++u) {
						int ownerId = GameUtil.readIntCounted(in);
						byte memberCount = in.readByte();
						short tileX = GameUtil.readShortCounted(in);
						short tileY = GameUtil.readShortCounted(in);
						for (int i = 0; i < memberCount; ++i) {
							Actor member = new Actor(in);
							member.setState((byte) 0);
							if (i == 0) {
								squad = new FollowerChain(member);
								continue;
							}
							squad.addFollower(member);
						}
						// Swaps the owner into index 0 and makes it the chain owner; e.g. members
						// [A, B, C] with owner B become [B, A, C].
						for (int i = 0; i < memberCount; ++i) {
							if (squad.followers[i].id != ownerId) continue;
							Actor actor = squad.followers[0];
							squad.followers[0] = squad.followers[i];
							squad.followers[i] = actor;
							squad.owner = squad.followers[0];
						}
						// Members are reset to the squad's pixel position shifted into fixed
						// point, and that state is recorded before the squad is placed.
						squad.resetTo(tileX << 7, tileY << 7);
						squad.recordState();
						SquadManager.place(squad);
					}
					GameUtil.followerChain.recordState();
					// Slot records: a removed byte of 0 spawns a monster unless the slot is
					// already active or pointData[slot][11] is non-zero; any other value empties
					// the slot.
					byte entityCount = GameUtil.readByteCounted(in);
					for (int i = 0; i < entityCount; ++i) {
						short slot = GameUtil.readShortCounted(in);
						byte removed = GameUtil.readByteCounted(in);
						if (removed == 0) {
							if (SpawnPoints.getInstance().isActive(slot) || SpawnPoints.getInstance().pointData[slot][11] != 0) continue;
							Actor actor = SpawnPoints.getInstance().createMonster(slot);
							SpawnPoints.getInstance().placeMonster(slot, actor);
							continue;
						}
						SpawnPoints.getInstance().entities[slot] = null;
					}
					// Starts the 20-frame centered map-name box and renders the name for the
					// top-right box.
					titleTimer = 20;
					titleImage = GameUtil.renderText(GameUtil.nodeNames[GameMap.currentMapId], 10, new int[]{0});
				}
				break;
			}
			case 33027: {
				readNewSquad(in);
				break;
			}
			// Transfer result; on 0 the target map, a transfer id and a target tile follow. Tiles
			// are 16 pixels wide, and the target lands 8 pixels in and 15 pixels down.
			case 33028: {
				int result = GameUtil.readIntCounted(in);
				if (result == 0) {
					GameUtil.pendingMapId = GameUtil.readShortCounted(in);
					GameUtil.transferId = GameUtil.readIntCounted(in);
					byte targetX = GameUtil.readByteCounted(in);
					byte targetY = GameUtil.readByteCounted(in);
					// Same map: only a leading player teleports here, flagging the move so the 259
					// sent at once carries tag 7.
					if (GameUtil.pendingMapId == GameMap.currentMapId) {
						GameUtil.pendingMapId = -1;
						if (GameUtil.player == GameUtil.followerChain.owner) {
							// (x << 11) + 1024 is (16x + 8) << 7; e.g. tile 3 gives 7168, pixel
							// 56.
							GameUtil.followerChain.teleportTo((targetX << 11) + 1024, (targetY << 11) + 1920, true);
							GameUtil.teleported = true;
							Network.send(259);
						}
					} else {
						// Different map: sync stops and the chain is moved first; a follower
						// leaves the scene, while the leader loads the new map at once.
						GameUtil.syncEnabled = false;
						GameUtil.followerChain.resetTo((targetX << 11) + 1024, (targetY << 11) + 1920);
						if (GameUtil.followerChain.owner != GameUtil.player) {
							GameUtil.exitToScene();
							game.gameScreen.dismiss();
						} else {
							if (GameUtil.pendingMapId != -1) {
								GameUtil.gameMap.loadMap(GameUtil.pendingMapId, (byte) 0);
								GameUtil.pendingMapId = -1;
								GameUtil.centerCameraOn(GameUtil.followerChain.owner.posX, GameUtil.followerChain.owner.posY);
							}
						}
					}
				}
				break;
			}
			// Detail update for one member of a squad found by owner and member id; the member
			// reads its own data from the stream.
			case 33032: {
				int ownerId = GameUtil.readIntCounted(in);
				int targetId = GameUtil.readIntCounted(in);
				Actor target = SquadManager.findMember(ownerId, targetId);
				if (target != null) {
					target.readFrom(in);
					if (ownerId == GameUtil.followerChain.owner.id) {
						int slot = 0;
						// The slot counter skips the player exactly as updateUnitSlots does, so
						// the new icon lands in the panel of the matching follower.
						for (int ui = 0; ui < GameUtil.followerChain.followerCount; ++ui) {
							if (GameUtil.followerChain.followers[ui].id == GameUtil.player.id) continue;
							if (GameUtil.followerChain.followers[ui].id == target.id) {
								portraits[slot] = target.createIcon();
								break;
							}
							++slot;
						}
					}
				}
				break;
			}
			// Invitation: the inviter id is kept for the 262 reply, and a pending entry of type 0
			// plus a message are added.
			case 33033: {
				GameUtil.inviterId = GameUtil.readIntCounted(in);
				String name = GameUtil.readStringCounted(in);
				short level = GameUtil.readShortCounted(in);
				game.addEntry(new PendingAction((byte) 0, GameUtil.inviterId, name, level));
				GameUtil.addYellowMessage(new StringBuffer().append(name).append(GameUtil.getStringById(217)).toString());
				break;
			}
			case 33040: {
				readGroupUpdate(in);
				break;
			}
			// A player joined another squad; the squad is looked up by the owner id read inside
			// the find call.
			case 33041: {
				int memberId = GameUtil.readIntCounted(in);
				String name = GameUtil.readStringCounted(in);
				short level = GameUtil.readShortCounted(in);
				short pkLevel = GameUtil.readShortCounted(in);
				byte stunned = GameUtil.readByteCounted(in);
				byte lookVersion = GameUtil.readByteCounted(in);
				FollowerChain squad = SquadManager.find(GameUtil.readIntCounted(in));
				// Nothing changes unless the lookup's last source is 1.
				if (SquadManager.getLastSource() == 1) {
					FollowerChain follower = SquadManager.findSquadContaining(memberId);
					// A member not yet in any squad gets a placeholder actor, and request 275 asks
					// for its details.
					if (follower == null) {
						Actor member = new Actor(GameUtil.playerBoySprite, (byte) 5);
						follower = new FollowerChain(member);
						GameUtil.queryId = memberId;
						Network.send(275);
					}
					follower.owner.label = name;
					follower.owner.level = level;
					follower.owner.pkLevel = pkLevel;
					follower.owner.stunned = stunned;
					follower.owner.lookVersion = lookVersion;
					squad.addFollower(follower.owner);
				}
				break;
			}
			// A player joined our squad; the int is that member's id. An actor already owning a
			// squad is reused, otherwise a placeholder with the received fields is made.
			case 33042: {
				int result = GameUtil.readIntCounted(in);
				String name = GameUtil.readStringCounted(in);
				short level = GameUtil.readShortCounted(in);
				short pkLevel = GameUtil.readShortCounted(in);
				byte stunned = GameUtil.readByteCounted(in);
				byte lookVersion = GameUtil.readByteCounted(in);
				FollowerChain follower = SquadManager.findSquadContaining(result);
				if (follower != null) {
					follower.owner.label = name;
					follower.owner.level = level;
					follower.owner.pkLevel = pkLevel;
					follower.owner.stunned = stunned;
					follower.owner.lookVersion = lookVersion;
					GameUtil.followerChain.addFollower(follower.owner);
				} else {
					Actor member = new Actor(GameUtil.playerBoySprite, (byte) 5);
					member.id = result;
					member.label = name;
					member.level = level;
					member.pkLevel = pkLevel;
					member.stunned = stunned;
					member.lookVersion = lookVersion;
					GameUtil.followerChain.addFollower(member);
				}
				// Request 260 asks for the newcomer's full details with the id in queryId.
				GameUtil.queryId = result;
				Network.send(260);
				game.gameScreen.refresh();
				GameUtil.addYellowMessage(new StringBuffer().append(name).append(GameUtil.getStringById(223)).toString());
				break;
			}
			// Join application: the applicant id is kept for the 263 and 264 requests, and a
			// pending entry of type 1 is added.
			case 33043: {
				GameUtil.applicantId = GameUtil.readIntCounted(in);
				String name = GameUtil.readStringCounted(in);
				short level = GameUtil.readShortCounted(in);
				game.addEntry(new PendingAction((byte) 1, GameUtil.applicantId, name, level));
				GameUtil.addYellowMessage(new StringBuffer().append(name).append(GameUtil.getStringById(222)).toString());
				break;
			}
			// Mode 1 means our join went through and the given player is added to our chain; any
			// other mode shows refusal message 219 and reads nothing more.
			case 33044: {
				byte mode = in.readByte();
				if (mode == 1) {
					int id = GameUtil.readIntCounted(in);
					String name = GameUtil.readStringCounted(in);
					short level = GameUtil.readShortCounted(in);
					short pkLevel = GameUtil.readShortCounted(in);
					// This byte is read and discarded.
					GameUtil.readByteCounted(in);
					byte lookVersion = GameUtil.readByteCounted(in);
					FollowerChain follower = SquadManager.findSquadContaining(id);
					if (follower == null) {
						Actor member = new Actor(GameUtil.playerBoySprite, (byte) 5);
						follower = new FollowerChain(member);
					}
					follower.owner.id = id;
					follower.owner.label = name;
					follower.owner.level = level;
					follower.owner.lookVersion = lookVersion;
					follower.owner.pkLevel = pkLevel;
					GameUtil.followerChain.addFollower(follower.owner);
					GameUtil.addYellowMessage(new StringBuffer().append(name).append(GameUtil.getStringById(223)).toString());
					break;
				}
				GameUtil.addYellowMessage(GameUtil.getStringById(219));
				break;
			}
			// Leaving our squad: on 0 the player is taken out of the current chain and starts a
			// new solo chain at the pixel position sent; the screen is refreshed in either case.
			case 33045: {
				int result = GameUtil.readIntCounted(in);
				if (result == 0) {
					GameUtil.followerChain.removeFollower(GameUtil.player.id);
					FollowerChain self = new FollowerChain(GameUtil.player);
					GameUtil.player.posX = GameUtil.readShortCounted(in) << 7;
					GameUtil.player.posY = GameUtil.readShortCounted(in) << 7;
					GameUtil.player.setState((byte) 0);
					GameUtil.followerChain = self;
					SquadManager.place(self);
					SquadManager.regroup();
					GameUtil.addYellowMessage(GameUtil.getStringById(220));
				}
				game.gameScreen.refresh();
				break;
			}
			// A member left our squad: it is removed from our chain and placed as a squad of its
			// own.
			case 33046: {
				int id = GameUtil.readIntCounted(in);
				Actor member = GameUtil.followerChain.findFollower(id);
				GameUtil.followerChain.removeFollower(id);
				FollowerChain follower = new FollowerChain(member);
				SquadManager.place(follower);
				GameUtil.addYellowMessage(new StringBuffer().append(member.label).append(GameUtil.getStringById(220)).toString());
				game.gameScreen.refresh();
				break;
			}
			// We were put out of the squad: the player gets a solo chain at the pixel position
			// sent; unlike 33045 there is no result code.
			case 33048: {
				FollowerChain self = new FollowerChain(GameUtil.player);
				GameUtil.followerChain.removeFollower(GameUtil.player.id);
				GameUtil.followerChain = self;
				SquadManager.place(self);
				GameUtil.player.posX = GameUtil.readShortCounted(in) << 7;
				GameUtil.player.posY = GameUtil.readShortCounted(in) << 7;
				GameUtil.addYellowMessage(GameUtil.getStringById(221));
				game.gameScreen.refresh();
				break;
			}
			// A unit left some squad; it becomes a squad of its own at the given position only
			// when the owner's squad was found with last source 1 and the unit was in it.
			case 33049: {
				int unitId = GameUtil.readIntCounted(in);
				FollowerChain squad = SquadManager.find(GameUtil.readIntCounted(in));
				int count = SquadManager.getLastSource();
				if (squad == null) break;
				Actor unit = squad.removeFollower(unitId);
				if (unit == null || count != 1) break;
				FollowerChain newSquad = new FollowerChain(unit);
				unit.posX = GameUtil.readShortCounted(in) << 7;
				unit.posY = GameUtil.readShortCounted(in) << 7;
				SquadManager.place(newSquad);
				break;
			}
			// Relocation of our own squad; on 0 the squad moves to the tile sent.
			case 33056: {
				int result = GameUtil.readIntCounted(in);
				if (result == 0) {
					short tx = GameUtil.readShortCounted(in);
					short ty = GameUtil.readShortCounted(in);
					if (GameUtil.viewMode == 0) {
						SquadManager.relocate(GameUtil.followerChain.getOwnerId(), tx, ty);
					} else {
						int posX = GameUtil.player.posX;
						int posY = GameUtil.player.posY;
						SquadManager.relocate(GameUtil.followerChain.getOwnerId(), tx, ty);
						GameUtil.player.posX = posX;
						GameUtil.player.posY = posY;
					}
					// The chain is looked up again by the player's id after the relocation.
					GameUtil.followerChain = SquadManager.find(GameUtil.player.id);
					GameUtil.addYellowMessage(GameUtil.getStringById(225));
				}
				game.gameScreen.refresh();
				break;
			}
			// Relocates another squad by its owner id.
			case 33057: {
				int ownerId = GameUtil.readIntCounted(in);
				short tx = GameUtil.readShortCounted(in);
				short ty = GameUtil.readShortCounted(in);
				SquadManager.relocate(ownerId, tx, ty);
				break;
			}
			// Batch of squad movements: each unit carries a list of actions with points; the
			// lookup's last source decides how the first action sets the squad up, and later
			// actions are only queued.
			case 33059: {
				short count = GameUtil.readShortCounted(in);
				for (int i = 0; i < count; ++i) {
					int unitId = GameUtil.readIntCounted(in);
					byte actionCount = in.readByte();
					boolean relocate = true;
					FollowerChain squad = SquadManager.find(unitId);
					int existState = SquadManager.getLastSource();
					for (int a = 0; a < actionCount; ++a) {
						byte action = in.readByte();
						short tx = GameUtil.readShortCounted(in);
						short ty = GameUtil.readShortCounted(in);
						// The first action sets the squad up; actions 4 to 6 leave relocate false,
						// so the squad is not placed again after the loop.
						if (a == 0) {
							// No squad yet: a placeholder leader is made at the first point, and
							// requests 275 and 274 ask for its details and to follow it.
							if (existState == 0) {
								Actor actor = new Actor(GameUtil.playerBoySprite, (byte) 5);
								actor.id = unitId;
								actor.setState((byte) 0);
								squad = new FollowerChain(actor);
								squad.looping = false;
								squad.owner.posX = tx << 7;
								squad.owner.posY = ty << 7;
								GameUtil.queryId = unitId;
								GameUtil.followId = unitId;
								// Other first actions are queued as command 9 at the point, except
								// 10, which is queued as it is.
								switch (action) {
									case 4:
									case 5:
									case 6: {
										relocate = false;
										break;
									}
									default: {
										Network.send(275);
										Network.send(274);
										switch (action) {
											case 4:
											case 5:
											case 6: {
												relocate = false;
												break;
											}
											default: {
												if (action != 10) {
													SquadManager.pushCommand(squad, 9, tx, ty);
												} else {
													SquadManager.pushCommand(squad, action, tx, ty);
												}
												GameUtil.followId = unitId;
												Network.send(274);
												break;
											}
										}
										break;
									}
								}
							} else if (existState == 1) {
								SquadManager.pushCommand(squad, action, tx, ty);
								if (action == 6 || action == 5 || action == 8) {
									SquadManager.pushCommand(squad, 1, tx, ty);
								}
							} else if (existState == 2) {
								SquadManager.removeFromQueue(unitId);
								squad.owner.posX = tx << 7;
								squad.owner.posY = ty << 7;
								squad.looping = false;
								switch (action) {
									case 4:
									case 5:
									case 6: {
										relocate = false;
										break;
									}
									default: {
										if (action != 10) {
											SquadManager.pushCommand(squad, 9, tx, ty);
										} else {
											SquadManager.pushCommand(squad, action, tx, ty);
										}
										GameUtil.followId = unitId;
										Network.send(274);
										break;
									}
								}
							}
						} else {
							squad.looping = false;
							SquadManager.pushCommand(squad, action, tx, ty);
							if (action == 6 || action == 5 || action == 8) {
								SquadManager.pushCommand(squad, 1, tx, ty);
							}
						}
					}
					// New squads are placed; a squad found with last source 2 is removed by id
					// first so it is not registered twice.
					if (relocate && existState == 0) {
						SquadManager.place(squad);
					} else if (relocate && existState == 2) {
						SquadManager.removeById(unitId);
						SquadManager.place(squad);
					}
				}
				break;
			}
			case 33060: {
				readUnitMoves(in);
				break;
			}
			// Full info for one squad: owner fields, then member records. It stops early when the
			// result is non-zero or the squad is not found with last source 1.
			case 33061: {
				int result = GameUtil.readIntCounted(in);
				if (result != 0) break;
				int ownerId = GameUtil.readIntCounted(in);
				String name = GameUtil.readStringCounted(in);
				short level = GameUtil.readShortCounted(in);
				short pkLevel = GameUtil.readShortCounted(in);
				byte stunned = GameUtil.readByteCounted(in);
				byte lookVersion = GameUtil.readByteCounted(in);
				FollowerChain newSquad = SquadManager.find(ownerId);
				byte memberCount = in.readByte();
				if (newSquad == null || SquadManager.getLastSource() != 1) break;
				// A changed look version triggers request 260; the owner's fields are written only
				// at the end, so this compares with the old version.
				if (newSquad.owner.lookVersion != lookVersion) {
					GameUtil.queryId = ownerId;
					Network.send(260);
				}
				for (int i = 0; i < memberCount; ++i) {
					int followerId = GameUtil.readIntCounted(in);
					String followerName = GameUtil.readStringCounted(in);
					short followerLevel = GameUtil.readShortCounted(in);
					short followerPkLevel = GameUtil.readShortCounted(in);
					byte followerStunned = GameUtil.readByteCounted(in);
					byte followerLookVersion = GameUtil.readByteCounted(in);
					Actor follower;
					// A member that is a queued squad on its own is pulled into this squad and its
					// queue entry is removed.
					int oldSlot = SquadManager.indexInQueue(followerId);
					if (oldSlot >= 0) {
						FollowerChain old = GameUtil.followerChains[oldSlot];
						follower = old.owner;
						if (follower.lookVersion != followerLookVersion) {
							GameUtil.queryId = follower.id;
							Network.send(260);
						}
						newSquad.addFollower(follower);
						SquadManager.removeQueueAt(oldSlot);
					} else {
						follower = SquadManager.findMember(newSquad.owner.id, followerId);
						if (follower == null) {
							Actor newFollower = new Actor(GameUtil.playerBoySprite, (byte) 5);
							newFollower.id = followerId;
							newSquad.addFollower(newFollower);
							follower = newFollower;
						}
						GameUtil.queryId = followerId;
						Network.send(275);
					}
					follower.label = followerName;
					follower.level = followerLevel;
					follower.pkLevel = followerPkLevel;
					follower.stunned = followerStunned;
				}
				newSquad.owner.label = name;
				newSquad.owner.level = level;
				newSquad.owner.pkLevel = pkLevel;
				newSquad.owner.stunned = stunned;
				newSquad.owner.lookVersion = lookVersion;
				break;
			}
			// State of one squad member; a non-zero result instead removes the squad with the
			// owner id sent, unless it is our own chain.
			case 33063: {
				int result = GameUtil.readIntCounted(in);
				if (result != 0) {
					int ownerId = GameUtil.readIntCounted(in);
					FollowerChain squad = SquadManager.find(ownerId);
					if (squad != GameUtil.followerChain) {
						SquadManager.removeById(ownerId);
					}
					break;
				}
				// On 0 the member's state and status are read, and the HUD icon is refreshed when
				// the squad is ours.
				FollowerChain squad = SquadManager.find(GameUtil.readIntCounted(in));
				int memberId = GameUtil.readIntCounted(in);
				if (squad != null) {
					for (int i = 0; i < squad.followerCount; ++i) {
						Actor follower = squad.followers[i];
						if (follower.id != memberId) continue;
						follower.readState(in);
						follower.readStatus(in);
						if (squad.owner.id == GameUtil.followerChain.owner.id) {
							int slot = 0;
							for (int ui = 0; ui < GameUtil.followerChain.followerCount; ++ui) {
								if (GameUtil.followerChain.followers[ui].id == GameUtil.player.id) continue;
								if (GameUtil.followerChain.followers[ui].id == follower.id) {
									portraits[slot] = follower.createIcon();
									break;
								}
								++slot;
							}
						}
						break;
					}
				}
				break;
			}
			// Reads and discards one int.
			case 33065: {
				GameUtil.readIntCounted(in);
				break;
			}
			// Relocates our squad like a successful 33056, with no result code.
			case 33066: {
				short tx = GameUtil.readShortCounted(in);
				short ty = GameUtil.readShortCounted(in);
				if (GameUtil.viewMode == 0) {
					SquadManager.relocate(GameUtil.followerChain.getOwnerId(), tx, ty);
				} else {
					int posX = GameUtil.player.posX;
					int posY = GameUtil.player.posY;
					SquadManager.relocate(GameUtil.followerChain.getOwnerId(), tx, ty);
					GameUtil.player.posX = posX;
					GameUtil.player.posY = posY;
				}
				GameUtil.followerChain = SquadManager.find(GameUtil.player.id);
				GameUtil.addYellowMessage(GameUtil.getStringById(225));
				game.gameScreen.refresh();
				break;
			}
			// Battle reply using mode 2; result 0 starts the battle. Both paths forward and return
			// here, so the forward at the end of the method is not reached a second time.
			case 33067: {
				int resultId = GameUtil.readIntCounted(in);
				game.battleScene.battleMode = 2;
				switch (resultId) {
					case 0: {
						GameUtil.syncEnabled = false;
						// The overlay is stopped when it is not running or when it is paused.
						if (!GameScreen.getInstance().isRunning() || GameScreen.paused) {
							GameScreen.getInstance().stop();
						}
						game.switchScreen(game.battleScene, (byte) 0, (byte) -1);
						GameState.startLoading(null, new int[]{33281});
						GameUtil.battlePending = true;
						GameScreen.getInstance().handlePacket(res, in);
						return;
					}
				}
				// Any non-zero result only shows message 227.
				GameUtil.addYellowMessage(GameUtil.getStringById(227));
				GameScreen.getInstance().handlePacket(res, in);
				return;
			}
			case 33068: {
				Inventory.getInstance().loadInventory(in);
				break;
			}
			case 33069: {
				Inventory.getInstance().loadSlots(in);
				break;
			}
			// Battle reply using mode 1; on 0, a player who is not the leader and not already in
			// battle is moved into the battle scene.
			case 33070: {
				int resultId = GameUtil.readIntCounted(in);
				game.battleScene.battleMode = 1;
				switch (resultId) {
					case 0: {
						GameUtil.syncEnabled = false;
						// The leader is left alone here.
						if (GameUtil.followerChain.owner != GameUtil.player && game.currentScreen != game.battleScene) {
							if (!GameScreen.getInstance().isRunning() || GameScreen.paused) {
								GameScreen.getInstance().stop();
							}
							GameState.startLoading(null, new int[]{33281});
							game.switchScreen(game.battleScene, (byte) 0, (byte) -1);
							GameUtil.battlePending = true;
						}
						GameScreen.getInstance().handlePacket(res, in);
						return;
					}
				}
				// Non-zero is handled as a map transfer: outgoing queued messages are dropped and
				// the chain moves to the given pixel position.
				GameUtil.transferring = true;
				Network.outQueue = null;
				Network.outQueueSize = 0;
				GameUtil.pendingMapId = GameUtil.readShortCounted(in);
				int x = GameUtil.readIntCounted(in);
				int y = GameUtil.readIntCounted(in);
				GameUtil.followerChain.resetTo(x << 7, y << 7);
				WorldScreen next = GameCanvas.getInstance().worldScreen;
				// Loading waits for 33026 while this screen is entered with parameter 1, so
				// update(1) loads the pending map.
				GameState.startLoading(null, new int[]{33026});
				GameCanvas.getInstance().switchScreen(next, (byte) 1, (byte) -1);
				GameScreen.getInstance().handlePacket(res, in);
				return;
			}
			// Adds a pending entry of type 3 and a message.
			case 33071: {
				int id = GameUtil.readIntCounted(in);
				String name = GameUtil.readStringCounted(in);
				short level = GameUtil.readShortCounted(in);
				game.addEntry(new PendingAction((byte) 3, id, name, level));
				GameUtil.addYellowMessage(new StringBuffer().append(name).append(GameUtil.getStringById(226)).toString());
				break;
			}
			// Spawns a monster in the slot only when pointData[slot][11] is 0 and the slot is
			// empty.
			case 33072: {
				short slot = GameUtil.readShortCounted(in);
				if (SpawnPoints.getInstance().pointData[slot][11] == 0 && SpawnPoints.getInstance().entities[slot] == null) {
					Actor actor = SpawnPoints.getInstance().createMonster(slot);
					SpawnPoints.getInstance().placeMonster(slot, actor);
				}
				break;
			}
			// Empties the slot.
			case 33073: {
				short slot = GameUtil.readShortCounted(in);
				SpawnPoints.getInstance().entities[slot] = null;
				break;
			}
			case 33074: {
				readTileUpdates(in);
				break;
			}
			case 33084: {
				readDamage(in);
				break;
			}
			// Opens the building with the given id; the scene opens only when it is found, menu
			// lock 0 is clear, no overlay is paused and setItems returns 1.
			case 33088: {
				int buildingId = GameUtil.readIntCounted(in);
				EntityManager manager = EntityManager.getInstance();
				Building building = null;
				if (manager.buildings != null) {
					for (int i = 0; i < manager.buildings.length; ++i) {
						if (buildingId == manager.buildings[i].id) {
							building = manager.buildings[i];
							break;
						}
					}
				}
				if (building != null && GameUtil.menuLocks[0] == 0 && !GameScreen.paused && game.gameScreen.setItems(new SceneActor[]{building}) == 1 && !GameScreen.paused) {
					game.gameScreen.enterScene((byte) 21, (byte) 1);
				}
				break;
			}
			// Marks the world as inactive.
			case 33089: {
				GameUtil.worldActive = false;
				break;
			}
			// Team list: up to 6 actors, the received ones from index 0 and our chain's followers
			// from index 3.
			case 33090: {
				game.gameScreen.teamActors = new Actor[6];
				byte count = GameUtil.readByteCounted(in);
				for (int i = 0; i < count; ++i) {
					game.gameScreen.teamActors[i] = new Actor(in);
				}
				if (!GameScreen.getInstance().isRunning() || GameScreen.paused) {
					GameScreen.getInstance().stop();
				}
				// Followers fill from index 3, so at most three of them fit the six-entry array.
				for (int i = 0; i < GameUtil.followerChain.followerCount; ++i) {
					game.gameScreen.teamActors[i + 3] = GameUtil.followerChain.followers[i];
				}
				if (GameScreen.paused) {
					game.gameScreen.resetState();
				}
				// The leader gets scene 44; anyone else gets scene 45 and caption 216.
				if (GameUtil.followerChain.owner.id == GameUtil.player.id) {
					game.gameScreen.restartScene((byte) 44);
					break;
				}
				game.gameScreen.restartScene((byte) 45);
				GameUtil.showCaption(GameUtil.getStringById(216));
				break;
			}
			// Shows message 214 only while an overlay is paused.
			case 33091: {
				if (!GameScreen.paused) break;
				game.gameScreen.show(GameUtil.getStringById(214), (byte) -1, (byte) -1, (byte) 4, (byte) 19);
				break;
			}
			// Portal entry result: on 0 the player enters the portal kept in targetPortal, leaving
			// the scene when the door leads to another map; otherwise the world is marked inactive
			// and message 215 is shown.
			case 33092: {
				int result = GameUtil.readIntCounted(in);
				if (result == 0) {
					game.gameScreen.resetState();
					GameUtil.followerChain.checkFollowersReady(GameUtil.targetBuildingId);
					PlayerState myPlayer = PlayerState.getInstance();
					myPlayer.enterPortal(GameUtil.targetPortal);
					if (GameUtil.doorTargetMapId != GameMap.currentMapId) {
						GameUtil.syncEnabled = false;
						GameUtil.exitToScene();
						game.gameScreen.dismiss();
					}
					break;
				}
				GameUtil.worldActive = false;
				game.gameScreen.show(GameUtil.getStringById(215), (byte) -1, (byte) -1, (byte) 4, (byte) 19);
				break;
			}
		}
		// Reached by every branch that breaks; the battle branches forward and return on their
		// own.
		GameScreen.getInstance().handlePacket(res, in);
	}

	/**
	 * Events are ignored on this screen.
	 */
	public final void onEvent(byte type, byte what, int arg) {
	}

	/**
	 * Reads one squad record like those in 33026 and places it. Each member is first removed from
	 * any existing registration, so the same id is not kept in two squads.
	 */
	private static void readNewSquad(DataInputStream in) throws IOException {
		FollowerChain squad = null;
		int ownerId = GameUtil.readIntCounted(in);
		byte count = in.readByte();
		short tx = GameUtil.readShortCounted(in);
		short ty = GameUtil.readShortCounted(in);
		for (int i = 0; i < count; ++i) {
			Actor member = new Actor(in);
			SquadManager.removeById(member.id);
			member.setState((byte) 0);
			if (i == 0) {
				squad = new FollowerChain(member);
				continue;
			}
			squad.addFollower(member);
		}
		// Moves the owner to index 0 as in 33026.
		for (int i = 0; i < count; ++i) {
			if (squad.followers[i].id != ownerId) continue;
			Actor actor = squad.followers[0];
			squad.followers[0] = squad.followers[i];
			squad.followers[i] = actor;
			squad.owner = squad.followers[0];
		}
		// The position is sent in pixels and shifted into fixed point.
		squad.resetTo(tx << 7, ty << 7);
		squad.recordState();
		SquadManager.place(squad);
	}

	/**
	 * Each record is a command type and point, queued for our own chain in the order received.
	 */
	private static void readUnitMoves(DataInputStream in) throws IOException {
		byte count = in.readByte();
		for (int i = 0; i < count; ++i) {
			byte type = in.readByte();
			short tx = GameUtil.readShortCounted(in);
			short ty = GameUtil.readShortCounted(in);
			new StringBuffer().append("\u6536\u5230\u961f\u957f\u4f4d\u7f6e:").append(ty >> 4).append(",").append(tx >> 4).toString();
			SquadManager.pushCommand(GameUtil.followerChain, type, tx, ty);
		}
	}

	/**
	 * Same slot rules as in 33026: 0 spawns unless the slot is active or pointData[slot][11] is
	 * non-zero, anything else empties the slot.
	 */
	private static void readTileUpdates(DataInputStream in) throws IOException {
		byte count = GameUtil.readByteCounted(in);
		for (int i = 0; i < count; ++i) {
			short slot = GameUtil.readShortCounted(in);
			byte removed = GameUtil.readByteCounted(in);
			if (removed == 0) {
				if (SpawnPoints.getInstance().isActive(slot) || SpawnPoints.getInstance().pointData[slot][11] != 0) continue;
				Actor actor = SpawnPoints.getInstance().createMonster(slot);
				SpawnPoints.getInstance().placeMonster(slot, actor);
				continue;
			}
			SpawnPoints.getInstance().entities[slot] = null;
		}
	}

	/**
	 * Group update: ptMode 1 makes the player join the squad whose owner fields come first, with
	 * its member list; any other mode shows refusal message 219.
	 */
	private static void readGroupUpdate(DataInputStream in) throws IOException {
		byte ptMode = in.readByte();
		int id = GameUtil.readIntCounted(in);
		String name = GameUtil.readStringCounted(in);
		short level = GameUtil.readShortCounted(in);
		short pkLevel = GameUtil.readShortCounted(in);
		byte stunned = GameUtil.readByteCounted(in);
		byte lookVersion = GameUtil.readByteCounted(in);
		// All member records are read before the lookup's last source is checked, so the stream is
		// consumed the same way in every case.
		if (ptMode == 1) {
			int tx = GameUtil.readShortCounted(in) << 7;
			int ty = GameUtil.readShortCounted(in) << 7;
			byte count = in.readByte();
			FollowerChain squad = SquadManager.find(id);
			int[] ids = new int[count];
			String[] names = new String[count];
			short[] levels = new short[count];
			short[] pkLevels = new short[count];
			byte[] lookVersions = new byte[count];
			byte[] stuns = new byte[count];
			for (int i = 0; i < count; ++i) {
				ids[i] = GameUtil.readIntCounted(in);
				names[i] = GameUtil.readStringCounted(in);
				levels[i] = GameUtil.readShortCounted(in);
				pkLevels[i] = GameUtil.readShortCounted(in);
				stuns[i] = GameUtil.readByteCounted(in);
				lookVersions[i] = GameUtil.readByteCounted(in);
			}
			switch (SquadManager.getLastSource()) {
				// No squad yet: the owner becomes a placeholder leader, and each member reuses the
				// owner actor of a squad that holds it or gets a placeholder.
				case 0: {
					Actor member = new Actor(GameUtil.playerBoySprite, (byte) 5);
					member.id = id;
					member.label = name;
					member.level = level;
					member.pkLevel = pkLevel;
					member.stunned = stunned;
					member.lookVersion = lookVersion;
					squad = new FollowerChain(member);
					for (int i = 0; i < count; ++i) {
						FollowerChain follower = SquadManager.findSquadContaining(ids[i]);
						if (follower == null) {
							Actor newMember = new Actor(GameUtil.playerBoySprite, (byte) 5);
							newMember.label = names[i];
							newMember.level = levels[i];
							newMember.pkLevel = pkLevels[i];
							newMember.lookVersion = lookVersions[i];
							newMember.id = ids[i];
							follower = new FollowerChain(newMember);
						}
						squad.addFollower(follower.owner);
					}
					break;
				}
				// Existing squad: followers from index 1 whose ids are missing from the list are
				// removed, then members not yet present are added.
				case 1: {
					boolean kept;
					for (int i = 1; i < squad.followerCount; ++i) {
						kept = false;
						for (int a = 0; a < count; ++a) {
							if (squad.followers[i].id != ids[a]) continue;
							kept = true;
							break;
						}
						if (kept) continue;
						squad.removeFollower(squad.followers[i].id);
						// The index steps back so index i is checked again after the removal.
						--i;
					}
					for (int i = 0; i < count; ++i) {
						Actor member = squad.findFollower(ids[i]);
						if (member != null) continue;
						Actor newMember = new Actor(GameUtil.playerBoySprite, (byte) 5);
						newMember.id = ids[i];
						squad.addFollower(newMember);
						newMember.label = names[i];
						newMember.level = levels[i];
						newMember.pkLevel = pkLevels[i];
						newMember.stunned = stuns[i];
						newMember.lookVersion = lookVersions[i];
					}
					break;
				}
				// With last source 2 every listed member is added to the found squad.
				case 2: {
					for (int i = 0; i < count; ++i) {
						FollowerChain follower = SquadManager.findSquadContaining(ids[i]);
						if (follower == null) {
							Actor newMember = new Actor(GameUtil.playerBoySprite, (byte) 5);
							newMember.id = ids[i];
							newMember.label = names[i];
							newMember.level = levels[i];
							newMember.pkLevel = pkLevels[i];
							newMember.lookVersion = lookVersions[i];
							follower = new FollowerChain(newMember);
						}
						squad.addFollower(follower.owner);
					}
					break;
				}
			}
			// The player's old registration and this squad's are both removed before the player
			// joins and the squad is placed once at its new position.
			SquadManager.removeById(GameUtil.player.id);
			SquadManager.removeById(squad.getOwnerId());
			squad.addFollower(GameUtil.player);
			GameUtil.followerChain = squad;
			squad.resetTo(tx, ty);
			SquadManager.place(squad);
			GameUtil.addYellowMessage(GameUtil.getStringById(218));
		} else {
			GameUtil.addYellowMessage(GameUtil.getStringById(219));
		}
		game.gameScreen.refresh();
	}

	/**
	 * Nothing happens on enter.
	 */
	public final void onEnter(byte param) {
	}

	/**
	 * Passes the exit to the overlay only while it is paused.
	 */
	public final void onExit(byte param) {
		if (GameScreen.paused) {
			game.gameScreen.onExit(param);
		}
	}

	public final void onTransition(byte prevState, byte nextState) {
		if (GameScreen.paused) {
			game.gameScreen.onTransition(prevState, nextState);
		}
	}

	/**
	 * Stores param as the drawing state and clears input. Param 1 ends a transfer and turns sync
	 * back on; 9, 4, 7 and 5 open overlay states that drawContent then paints.
	 */
	public final void onLoad(byte param) {
		state = param;
		GameState.clearInputFlags();
		switch (param) {
			case 1: {
				GameUtil.transferring = false;
				GameUtil.syncEnabled = true;
				SquadManager.updateAll();
				break;
			}
			case 9: {
				game.gameScreen.changeState((byte) 2);
				break;
			}
			case 4: {
				game.gameScreen.changeState((byte) 10);
				break;
			}
			case 7: {
				game.gameScreen.changeState((byte) 36);
				break;
			}
			case 5: {
				game.gameScreen.restartScene((byte) 12);
				break;
			}
		}
	}

	/**
	 * Rebuilds the HUD slot arrays when the chain's follower count changed. Followers already
	 * shown keep their bar width, name image and icon; new ones get fresh images and a zero bar
	 * width until damage data arrives.
	 */
	private void updateUnitSlots() {
		if (unitCount != GameUtil.followerChain.followerCount) {
			int[] nh = new int[4];
			PixelImage[] ni = new PixelImage[4];
			PixelImage[] np = new PixelImage[4];
			int[] ui = new int[4];
			int slot = 0;
			for (int i = 0; i < GameUtil.followerChain.followerCount; ++i) {
				boolean found = false;
				// The player is never given a slot, so it is marked found and skipped.
				for (int j = 0; j < unitCount; ++j) {
					if (GameUtil.followerChain.followers[i].id == GameUtil.player.id) {
						found = true;
						break;
					}
					if (unitIds[j] != GameUtil.followerChain.followers[i].id) continue;
					found = true;
					nh[slot] = hpBarWidths[j];
					ni[slot] = nameImages[j];
					np[slot] = portraits[j];
					break;
				}
				if (!found) {
					// shorten the name to four narrow or two wide characters
					String name = GameUtil.followerChain.followers[i].label;
					StringBuffer result = new StringBuffer();
					// Width counts ASCII characters as 1 and others as 2, cutting before the first
					// character that takes it past 4; e.g. a nine-letter ASCII name becomes its
					// first four letters plus two dots, and three wide characters keep two.
					int len = 0;
					int k = 0;
					int n = name.length();
					while (k < n) {
						len += name.charAt(k) < 128 ? 1 : 2;
						if (len > 4) {
							name = name.substring(0, k);
							break;
						}
						++k;
					}
					// The dots are added only when characters were cut.
					if (k < n) {
						result.append(name).append("..");
						name = result.toString();
					}
					ni[slot] = GameUtil.renderText(name, 10, new int[]{0});
					np[slot] = GameUtil.followerChain.followers[i].createIcon();
				}
				// Slots advance only for followers other than the player, which keeps slot order
				// equal to chain order minus the player.
				if (GameUtil.followerChain.followers[i].id != GameUtil.player.id) {
					ui[slot] = GameUtil.followerChain.followers[i].id;
					slot++;
				}
			}
			// The new arrays replace the old ones whole, so slots whose followers left are
			// dropped.
			hpBarWidths = nh;
			nameImages = ni;
			portraits = np;
			unitCount = GameUtil.followerChain.followerCount;
			unitIds = ui;
		}
	}

	/**
	 * Damage report for one follower: slots are rebuilt first so indexes match the current chain.
	 */
	private void readDamage(DataInputStream in) throws IOException {
		this.updateUnitSlots();
		int unitId = GameUtil.readIntCounted(in);
		int curHp = GameUtil.readIntCounted(in);
		int maxHp = GameUtil.readIntCounted(in);
		int slot = 0;
		for (int i = 0; i < GameUtil.followerChain.followerCount; ++i) {
			if (GameUtil.followerChain.followers[i].id == GameUtil.player.id) continue;
			if (unitId == GameUtil.followerChain.followers[i].id) {
				// Bar width is curHp * 22 / maxHp with integer division; e.g. 150 of 300 gives 11.
				hpBarWidths[slot] = curHp * 22 / maxHp;
			}
			++slot;
		}
	}

	public final void updateGauges() {
		PlayerState myPlayer = PlayerState.getInstance();
		// HP fill out of 60 against computed stat 11; e.g. hp 45 of 90 gives 30.
		this.gaugeWidths[0] = 60 * myPlayer.hp / myPlayer.getComputedStat(11);
		// large values are divided first to avoid int overflow
		if (myPlayer.exp > 35791394) {
			// 35791394 is 2147483647 / 60 rounded down, the largest exp for which 60 * exp still
			// fits in an int.
			this.gaugeWidths[1] = myPlayer.exp / (myPlayer.levelExp / 60);
		} else {
			this.gaugeWidths[1] = 60 * myPlayer.exp / myPlayer.levelExp;
		}
	}

	/**
	 * Per-frame work by state. State 1 runs input, simulation, sync and the HUD; states 4, 5, 7
	 * and 9 paint the overlay. The parts after the switch run in every state.
	 */
	public final void drawContent(Graphics graphics) {
		switch (state) {
			case 1: {
				// Request 292 goes out once after each update call.
				if (!introSent) {
					Network.send(292);
					introSent = true;
				}
				// One moveToMap attempt per map entry, made only when a quest layout is active.
				if (!this.mapReady) {
					if (GameUtil.layoutReady) {
						GameUtil.moveToMap(GameUtil.targetMapId, GameUtil.pendingTarget);
					}
					this.mapReady = true;
				}
				// The layout turns off once the player is on the target map within 30 pixels (3840
				// units) of the focus point on both axes.
				if (GameUtil.layoutReady && GameMap.currentMapId == GameUtil.targetMapId && GameUtil.abs((GameUtil.focusX << 7) - GameUtil.player.posX) < 3840 && GameUtil.abs((GameUtil.focusY << 7) - GameUtil.player.posY) < 3840) {
					GameUtil.disableLayout();
				}
				if (GameUtil.levelUpPending) {
					game.gameScreen.restartScene((byte) 50);
					GameUtil.levelUpPending = false;
				}
				// Breaking out of this block skips input, simulation and sync for the frame, while
				// the drawing below still runs.
				tick: {
					if (!GameScreen.paused) {
						if (GameScreen.getInstance().isRunning()) {
							// a running overlay takes over the whole world update
							GameScreen.getInstance().update();
							break tick;
						}
						// Shortcut keys open overlays; the else-if chain handles only the first
						// match, and two of them need entries or unspent points.
						if (game.keysDown != 0) {
							if (GameState.isKeyPressed(GameCanvas.keyMaskLeftSoft)) {
								game.gameScreen.restartScene((byte) 5);
							} else if (GameState.isKeyPressed(GameCanvas.keyMaskRightSoft)) {
								game.gameScreen.restartScene((byte) 49);
							} else if (GameState.isKeyPressed(32768) && game.entries.size() > 0) {
								game.gameScreen.restartScene((byte) 14);
							} else if (GameState.isKeyPressed(65536) && PlayerState.getInstance().remainingPoints > 0) {
								game.gameScreen.enterScene((byte) 33, (byte) 1);
							} else if (GameState.isKeyPressed(1)) {
								game.gameScreen.restartScene((byte) 4);
							}
						}
						// Movement and interaction keys work only while the player leads its
						// chain.
						if (GameUtil.followerChain.owner == GameUtil.player) {
							GameUtil.player.getHitBox(GameUtil.tmpRect);
							// Hit box converted to pixels must lie inside the viewport for
							// movement keys to act.
							boolean ok = GameUtil.rectInsideRect(GameUtil.scrollX, GameUtil.scrollY, GameUtil.gameMap.viewportWidth, GameUtil.gameMap.viewportHeight, GameUtil.tmpRect[0] >> 7, GameUtil.tmpRect[1] >> 7, GameUtil.tmpRect[2] >> 7, GameUtil.tmpRect[3] >> 7);
							if (ok) {
								if (GameState.isKeyHeld(GameCanvas.keyMaskLeft)) {
									GameUtil.player.velX = -GameUtil.walkSpeed;
								} else if (GameState.isKeyHeld(GameCanvas.keyMaskRight)) {
									GameUtil.player.velX = GameUtil.walkSpeed;
								}
								// A jump starts only when the player is not already in state 2.
								if (GameState.isKeyPressed(GameCanvas.keyMaskUp) && GameUtil.player.state != 2) {
									GameUtil.player.velY = GameUtil.jumpSpeed;
									GameUtil.player.setState((byte) 2);
								}
								// Dropping down needs free space below and state 0 or 1; the
								// one-pixel nudge and jumpStarted are reported in the next 259.
								if (GameState.isKeyPressed(GameCanvas.keyMaskDown) && GameMap.isFreeBelow(GameUtil.player) && (GameUtil.player.state == 0 || GameUtil.player.state == 1)) {
									GameUtil.player.setState((byte) 2);
									GameUtil.player.posY += 128;
									GameUtil.jumpStarted = true;
								}
								// Key masks 2 and 8 jump left or right when pressed and walk when
								// held; accept is checked only when neither is active.
								if (GameState.isKeyPressed(2)) {
									GameUtil.player.velX = -GameUtil.walkSpeed;
									if (GameUtil.player.state != 2) {
										GameUtil.player.velY = GameUtil.jumpSpeed;
										GameUtil.player.setState((byte) 2);
									}
								} else if (GameState.isKeyPressed(8)) {
									GameUtil.player.velX = GameUtil.walkSpeed;
									if (GameUtil.player.state != 2) {
										GameUtil.player.velY = GameUtil.jumpSpeed;
										GameUtil.player.setState((byte) 2);
									}
								} else if (GameState.isKeyHeld(2)) {
									GameUtil.player.velX = -GameUtil.walkSpeed;
								} else if (GameState.isKeyHeld(8)) {
									GameUtil.player.velX = GameUtil.walkSpeed;
								} else {
									SceneActor[] objects;
									// Accept acts on nearby actors; a single building is entered
									// directly, anything else goes to the item menu.
									if (GameState.isKeyPressed(GameCanvas.keyMaskAccept) && (objects = GameUtil.collectNearbyActors()) != null) {
										if (objects.length == 1 && objects[0].typeCode == 2) {
											GameUtil.targetBuildingId = objects[0].id;
											// Stage-mode buildings send the position first and
											// request the door (258) only when the followers are
											// ready.
											if (((Building) objects[0]).isStageMode()) {
												if (GameUtil.followerChain.owner == GameUtil.player && GameUtil.player.state == 0) {
													Network.send(259);
													if (GameUtil.followerChain.checkFollowersReady(((Building) objects[0]).id)) {
														Network.send(258);
													}
												}
											} else {
												game.gameScreen.setItems(objects);
												if (GameUtil.followerChain.owner == GameUtil.player && GameUtil.player.state == 0) {
													game.gameScreen.enterScene((byte) 21, (byte) 0);
												}
											}
										} else if (game.gameScreen.setItems(objects) == 1) {
											game.gameScreen.dirty = true;
											game.gameScreen.enterScene((byte) 21, (byte) 1);
										}
									}
								}
							}
							// Releases stop horizontal motion even when the hit box left the
							// viewport.
							if (GameState.wasKeyReleased(GameCanvas.keyMaskLeft)) {
								GameUtil.player.velX = 0;
							} else if (GameState.wasKeyReleased(GameCanvas.keyMaskRight)) {
								GameUtil.player.velX = 0;
							}
							if (GameState.wasKeyReleased(2)) {
								GameUtil.player.velX = 0;
							} else if (GameState.wasKeyReleased(8)) {
								GameUtil.player.velX = 0;
							}
						}
					}
					// Ticks count only after the owner has moved; e.g. with delay 24 encounters
					// turn on at the 25th counted frame.
					if (!GameUtil.encounterEnabled && GameUtil.hasMoved) {
						GameUtil.encounterTicks++;
					}
					if (!GameUtil.hasMoved && (GameUtil.followerChain.owner.velX != 0 || GameUtil.followerChain.owner.velY != 0)) {
						GameUtil.hasMoved = true;
					}
					if (!GameUtil.encounterEnabled && GameUtil.encounterTicks > GameUtil.encounterDelay && GameUtil.hasMoved) {
						GameUtil.encounterEnabled = true;
					}
					// Squad commands advance before monsters are refilled and moved.
					SquadManager.tickAll();
					SpawnPoints eem = SpawnPoints.getInstance();
					// A monster whose updateRouteDirection returns false gets a new route from its
					// roam mode, then the route is started.
					for (int m = 0; m < eem.count; ++m) {
						FollowerChain mon = eem.entities[m];
						if (mon == null || mon.updateRouteDirection()) continue;
						switch (eem.entities[m].owner.roamMode) {
							// Mode 0: five random points between pointData columns 3 and 4 in
							// pixels, each followed by seededRandom(3, 7) idle commands (12).
							case 0: {
								for (int r = 0; r < 5; ++r) {
									int roamX = GameUtil.seededRandom(eem.pointData[m][3] >> 7, eem.pointData[m][4] >> 7);
									SquadManager.pushCommand(mon, 1, roamX, 0);
									int idleFrames = GameUtil.seededRandom(3, 7);
									for (int ef = 0; ef < idleFrames; ++ef) {
										SquadManager.pushCommand(mon, 12, roamX, 0);
									}
								}
								break;
							}
							// Mode 2: twenty commands to the column 3 end, then twenty to the
							// column 4 end.
							case 2: {
								for (int r = 0; r < 20; ++r) {
									SquadManager.pushCommand(mon, 1, eem.pointData[m][3] >> 7, 0);
								}
								for (int r = 0; r < 20; ++r) {
									SquadManager.pushCommand(mon, 1, eem.pointData[m][4] >> 7, 0);
								}
								break;
							}
							// Mode 3: one command to each end.
							case 3: {
								SquadManager.pushCommand(mon, 1, eem.pointData[m][3] >> 7, 0);
								SquadManager.pushCommand(mon, 1, eem.pointData[m][4] >> 7, 0);
								break;
							}
						}
						mon.updateRouteDirection();
					}
					eem = SpawnPoints.getInstance();
					// Each monster's followers update before the map moves its owner by its step.
					for (int m = 0; m < eem.count; ++m) {
						FollowerChain mon = eem.entities[m];
						if (mon == null) continue;
						mon.updateFollowers();
						GameUtil.gameMap.moveBody(mon.owner, mon.owner.stepX, mon.owner.stepY);
					}
					GameUtil.gameMap.adjustCamera(GameUtil.player, (byte) 0);
					int interactIdx = -1;
					// Encounters are checked only when enabled and the player leads; the first
					// monster whose box overlaps the player's is taken.
					if (GameUtil.encounterEnabled && GameUtil.followerChain.owner == GameUtil.player) {
						eem = SpawnPoints.getInstance();
						GameUtil.player.getCollisionBox(GameUtil.tmpRect);
						int boxX = GameUtil.tmpRect[0];
						int boxY = GameUtil.tmpRect[1];
						int boxWidth = GameUtil.tmpRect[2];
						int boxHeight = GameUtil.tmpRect[3];
						for (int m = 0; m < eem.count; ++m) {
							if (eem.entities[m] == null) continue;
							eem.entities[m].owner.getCollisionBox(GameUtil.tmpRect2);
							if (!GameUtil.intersectsRect(GameUtil.tmpRect2, boxX, boxY, boxWidth, boxHeight)) continue;
							interactIdx = m;
							break;
						}
					}
					if (interactIdx != -1) {
						GameUtil.monsterSlot = interactIdx;
						GameUtil.monsterId = SpawnPoints.getInstance().entities[interactIdx].owner.id;
						// The slot is emptied before request 277 sends the recorded slot, then the
						// battle scene starts loading and waits for 33281.
						SpawnPoints.getInstance().entities[interactIdx] = null;
						Network.send(277);
						if (!GameScreen.getInstance().isRunning() || GameScreen.paused) {
							GameScreen.getInstance().stop();
						}
						game.switchScreen(game.battleScene, (byte) 0, (byte) -1);
						GameState.startLoading(null, new int[]{33281});
						new StringBuffer().append("\u4e0e\u602a\u7269").append(interactIdx).append("\u53d1\u751f\u78b0\u649e").toString();
					}
					// Visible squads are refreshed only when the owner crosses into another
					// 128-pixel cell.
					tileRow = GameUtil.followerChain.owner.posY >> 14;
					tileCol = GameUtil.followerChain.owner.posX >> 14;
					if (tileRow != prevTileRow || tileCol != prevTileCol) {
						SquadManager.refreshVisible();
					}
					prevTileRow = tileRow;
					prevTileCol = tileCol;
					EffectPool.updateAll();
					EffectPool.removeDead();
					EntityManager.getInstance().tickAll();
					// Position sync runs only for a leading player while sync is on; syncTicks
					// counts frames since the last 259.
					if (GameUtil.syncEnabled && GameUtil.followerChain.owner == GameUtil.player) {
						// State 2 frames go through syncJumpStart and never reach the rule below.
						if (GameUtil.player.state == 2) {
							if (GameUtil.syncJumpStart()) {
							}
						} else if (GameUtil.player.state != GameUtil.lastMoveState || GameUtil.player.state == 1 && GameUtil.syncTicks >= 10) {
							// landed, started or stopped walking, or walking on: the position for the others
							GameUtil.landed = GameUtil.lastMoveState == 2;
							Network.send(259);
						}
					}
					// lastMoveState is updated every frame, so the state-change test compares with
					// the previous frame.
					GameUtil.syncTicks++;
					GameUtil.lastMoveState = GameUtil.player.state;
				}
				// HUD and world are drawn only when viewMode is 0.
				if (GameUtil.viewMode == 0) {
					GameUtil.gameMap.drawLayers(graphics, GameUtil.scrollX, GameUtil.scrollY, GameUtil.gameMap.viewportWidth, GameUtil.gameMap.viewportHeight);
					SpawnPoints eem = SpawnPoints.getInstance();
					for (int m = 0; m < eem.count; ++m) {
						FollowerChain mon = eem.entities[m];
						if (mon == null) continue;
						mon.draw(graphics);
					}
					SquadManager.paint(graphics);
					EntityManager buildings = EntityManager.getInstance();
					if (buildings.buildings != null) {
						for (int m = 0; m < buildings.buildings.length; ++m) {
							Building building = buildings.buildings[m];
							building.drawInView(graphics, GameUtil.scrollX, GameUtil.scrollY);
							graphics.setColor(0);
						}
					}
					GameUtil.followerChain.draw(graphics);
					EffectPool.draw(graphics);
					this.updateUnitSlots();
					// Panels move right once the leader is within 70 pixels (8960 units) plus
					// walkSpeed of the view's left edge, and left past 170 pixels (21760) minus
					// walkSpeed; in between the side is kept.
					if (GameUtil.followerChain.owner.posX - (GameUtil.scrollX << 7) <= 8960 + GameUtil.walkSpeed) {
						this.facingRight = false;
					} else if (GameUtil.followerChain.owner.posX - (GameUtil.scrollX << 7) >= 21760 - GameUtil.walkSpeed) {
						this.facingRight = true;
					}
					barOffsetX = 0;
					barOffsetY = 0;
					GameUtil.walkUiSprite.drawImage(graphics, 0, 0, 0, 20);
					graphics.setColor(0);
					// Black rectangles cover the empty part of each 60-pixel gauge; e.g. a fill of
					// 45 covers x 87 to 101.
					graphics.fillRect(42 + gaugeWidths[0], 4, 60 - gaugeWidths[0], 5);
					graphics.fillRect(42 + gaugeWidths[1], 12, 60 - gaugeWidths[1], 5);
					// With a PK level above 0 the name shifts right to make room for the level
					// frame.
					if (GameUtil.player.pkLevel > 0) {
						playerNameImage.draw(graphics, 44, 20, 20);
						GameUtil.pkLvSprite.drawFrame(graphics, 43, 19, GameUtil.player.pkLevel);
					} else {
						playerNameImage.draw(graphics, 36, 20, 20);
					}
					GameUtil.drawNumber(graphics, GameCanvas.numberSprites, GameUtil.player.level, 14, 27, 16757760, 20);
					GameUtil.player.drawPart(graphics, 0, 0, 1, 0);
					boolean passedSelf = false;
					int drawX = facingRight ? 1 : 176;
					int startY = 39;
					for (int ui = 0; ui < GameUtil.followerChain.followerCount; ++ui) {
						if (GameUtil.followerChain.followers[ui].id == GameUtil.player.id) {
							passedSelf = true;
							continue;
						}
						// Once the player has been passed, the slot is the chain index minus one,
						// matching updateUnitSlots.
						int iconIdx = passedSelf ? ui - 1 : ui;
						portraits[iconIdx].draw(graphics, drawX + 4, startY + 4, 20);
						GameUtil.walkUiSprite.drawImage(graphics, drawX, startY, 1, 20);
						graphics.setColor(0);
						// The 22-pixel HP bar is drawn by blacking out the part past the fill
						// width.
						graphics.fillRect(drawX + 37 + hpBarWidths[iconIdx], startY + 17, 22 - hpBarWidths[iconIdx], 5);
						nameImages[iconIdx].draw(graphics, drawX + 28, startY + 5, 20);
						GameUtil.drawNumber(graphics, GameCanvas.numberSprites, GameUtil.followerChain.followers[ui].level, drawX + 11, startY + 20, 16757760, 20);
						GameCanvas.numberSprites[GameUtil.followerChain.followers[ui].rank].draw(graphics, drawX - 1, startY - 1, 20);
						// Each panel is 29 pixels below the previous one, starting at y 39.
						startY += 29;
					}
					int buffX = 108;
					int buffY = 0;
					int itemCount = 0;
					// Active buff icons run in a row from x 108, 17 pixels apart; the fifth one
					// starts a second row at y 16.
					for (int i = 0; i < 6; ++i) {
						if (GameUtil.buffTimers[i + 0] <= 0) continue;
						if (itemCount == 4) {
							buffY = 16;
							buffX = 108;
						}
						GameUtil.uiSprite.drawImage(graphics, buffX, buffY, i + 35, 20);
						GameUtil.drawNumber(graphics, game.numberWhiteSprites, GameUtil.buffTimers[i + 0], buffX + 16, buffY + 10, 0, 24);
						buffX += 17;
						itemCount++;
					}
					PlayerState myPlayer = PlayerState.getInstance();
					graphics.setColor(16777215);
					// Map name box is right-aligned 3 pixels from x 240.
					int bx = 240 - titleImage.getWidth() - 3;
					graphics.fillRect(bx, 27, titleImage.getWidth() + 1, titleImage.getHeight() + 1);
					graphics.setColor(16777215);
					graphics.drawRect(bx, 27, titleImage.getWidth() + 1, titleImage.getHeight() + 1);
					titleImage.draw(graphics, bx + 1, 28, 20);
					GameUtil.uiSprite.drawImage(graphics, 214, 16, 34, 20);
					GameUtil.drawNumber(graphics, GameCanvas.numberSprites, myPlayer.gold, 227, 19, 65280, 20);
					// A timer state of -1 hides the timer icon and time.
					if (myPlayer.timerState != -1) {
						GameUtil.uiSprite.drawImage(graphics, 177, 14, myPlayer.timerState, 20);
						myPlayer.shortTimer.drawTime(graphics, GameCanvas.numberSprites, 192, 18, 16777215, 20);
					}
				}
				break;
			}
			// Once the overlay is done, its next state is loaded and the done flag cleared,
			// skipping the paint for that frame.
			case 4: {
				if (game.gameScreen.isDone()) {
					onLoad(game.gameScreen.getNextState());
					game.gameScreen.clearDone();
					break;
				}
				game.gameScreen.paint(graphics);
				break;
			}
			case 5: {
				if (game.gameScreen.isDone()) {
					onLoad(game.gameScreen.getNextState());
					game.gameScreen.clearDone();
					break;
				}
				game.gameScreen.paint(graphics);
				break;
			}
			// Unlike 4 and 5, state 7 still paints on the frame it finishes.
			case 7: {
				if (game.gameScreen.isDone()) {
					onLoad(game.gameScreen.getNextState());
					game.gameScreen.clearDone();
				}
				game.gameScreen.paint(graphics);
				break;
			}
			// State 9 only paints the overlay.
			case 9: {
				game.gameScreen.paint(graphics);
				break;
			}
		}
		// A paused overlay draws over the status bars and cancels the map-name box.
		if (GameScreen.paused) {
			WorldScreen.drawStatusBars(graphics);
			game.gameScreen.paint(graphics);
			titleTimer = 0;
		} else {
			Inventory bag = Inventory.getInstance();
			long now = System.currentTimeMillis();
			long delta = now - GameUtil.lastTick;
			// Once per second at most: after useAllIn(2), one item position is used, stepping
			// pendingCount from 0 to 71 and back to 0.
			if (delta >= 1000L) {
				bag.useAllIn(2);
				int currentPtr = bag.pendingCount;
				int page = 0;
				int offset = 0;
				// Positions 0 to 31 are page 0 and 32 to 71 page 1 at minus 32; e.g. 40 gives page
				// 1, offset 8.
				if (currentPtr < 32) {
					page = 0;
					offset = currentPtr;
				} else if (currentPtr >= 32 && currentPtr < 72) {
					page = 1;
					offset = currentPtr - 32;
				}
				bag.useItem(page, offset);
				bag.pendingCount = bag.pendingCount + 1 >= 72 ? 0 : bag.pendingCount + 1;
				GameUtil.lastTick = now;
			}
			GameScreen.drawFooterLabels(graphics, GameUtil.getStringById(210), GameUtil.getStringById(211));
			// Tapping the back or OK rectangle opens the same scenes as the soft keys.
			if (GameState.wasPointerReleased() && GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, game.backButtonRect)) {
				game.gameScreen.restartScene((byte) 5);
			} else if (GameState.wasPointerReleased() && GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, game.okButtonRect)) {
				game.gameScreen.restartScene((byte) 49);
			}
			WorldScreen.drawStatusBars(graphics);
		}
		// Quest marker: getDirection gives -1 when the point is on screen, or a code for the edge
		// point where the arrow is pinned.
		if (GameUtil.layoutReady) {
			if (GameUtil.showQuestMarker) {
				int mx;
				int my;
				if (GameMap.currentMapId == GameUtil.targetMapId) {
					mx = GameUtil.focusX;
					my = GameUtil.focusY;
				} else {
					mx = GameUtil.targetX;
					my = GameUtil.targetY;
				}
				// On the target map the marker points at the focus point, elsewhere at the target
				// point.
				byte loc = GameUtil.getDirection(mx, my);
				switch (loc) {
					case -1: {
						if (GameMap.currentMapId == GameUtil.targetMapId) {
							mx = GameUtil.focusX;
							my = GameUtil.focusY;
						} else {
							mx = GameUtil.targetX;
							my = GameUtil.targetY;
						}
						// On screen, the marker is drawn 40 pixels above the point.
						GameUtil.uiSprite.drawSequence(graphics, mx - GameUtil.scrollX, my - GameUtil.scrollY - 40, 13, -1);
						break;
					}
					// Off screen, codes 7 to 14 pin the arrow to the 240 by 320 screen edge; e.g.
					// 8 draws at (240, 0) and 13 at the point's x on y 320.
					case 7: {
						GameUtil.uiSprite.drawSequence(graphics, 240, my - GameUtil.scrollY, loc, -1);
						break;
					}
					case 8: {
						GameUtil.uiSprite.drawSequence(graphics, 240, 0, loc, -1);
						break;
					}
					case 9: {
						GameUtil.uiSprite.drawSequence(graphics, mx - GameUtil.scrollX, 0, loc, -1);
						break;
					}
					case 10: {
						GameUtil.uiSprite.drawSequence(graphics, 0, 0, loc, -1);
						break;
					}
					case 11: {
						GameUtil.uiSprite.drawSequence(graphics, 0, my - GameUtil.scrollY, loc, -1);
						break;
					}
					case 12: {
						GameUtil.uiSprite.drawSequence(graphics, 0, 320, loc, -1);
						break;
					}
					case 13: {
						GameUtil.uiSprite.drawSequence(graphics, mx - GameUtil.scrollX, 320, loc, -1);
						break;
					}
					case 14: {
						GameUtil.uiSprite.drawSequence(graphics, 240, 320, loc, -1);
						break;
					}
				}
			}
		}
		// Centered box around (120, 160), 4 pixels wider and 2 taller than the text, shown while
		// titleTimer counts down.
		if (this.titleTimer > 0) {
			int boxWidth = GameUtil.textWidth(GameUtil.nodeNames[GameMap.currentMapId], GameCanvas.defaultFont) + 4;
			int boxHeight = GameCanvas.fontHeight + 2;
			GameUtil.drawPanel(graphics, 16113847, 9862970, 120 - (boxWidth >> 1), 160 - (boxHeight >> 1), boxWidth, boxHeight, 2);
			graphics.setColor(7289603);
			graphics.drawString(GameUtil.nodeNames[GameMap.currentMapId], 120, 160 - (GameCanvas.fontHeight >> 1), 17);
			this.titleTimer--;
		}
		// Messages, toasts, the message bar, pending entries and player timers update in every
		// state, overlay or not.
		GameUtil.chatScreen.drawMessages(graphics, GameUtil.getLayoutEdge((byte) 1, true));
		GameUtil.chatScreen.drawToasts(graphics, GameUtil.getLayoutEdge((byte) 2, true));
		GameUtil.drawMessageBar(graphics, GameUtil.getLayoutEdge((byte) 4, true));
		game.updateEntries();
		PlayerState.getInstance().tickTimers();
	}

	/**
	 * Steps the selection along column 1 of the current row. enterMap must have run so
	 * currentIndex is a valid row.
	 */
	public final void moveRight() {
		// Input is ignored until render has brought the camera onto the current target.
		if (camX != targetX || camY != targetY) {
			return;
		}
		if (GameUtil.gridLinks[currentIndex][1] != -1) {
			currentIndex = GameUtil.gridLinks[currentIndex][1];
			computeTarget();
		}
	}

	/**
	 * Steps the selection along column 2; -1 leaves it unchanged.
	 */
	public final void moveDown() {
		if (camX != targetX || camY != targetY) {
			return;
		}
		if (GameUtil.gridLinks[currentIndex][2] != -1) {
			currentIndex = GameUtil.gridLinks[currentIndex][2];
			computeTarget();
		}
	}

	/**
	 * Steps the selection along column 3; -1 leaves it unchanged.
	 */
	public final void moveLeft() {
		if (camX != targetX || camY != targetY) {
			return;
		}
		if (GameUtil.gridLinks[currentIndex][3] != -1) {
			currentIndex = GameUtil.gridLinks[currentIndex][3];
			computeTarget();
		}
	}

	/**
	 * Steps the selection along column 0; -1 leaves it unchanged.
	 */
	public final void moveUp() {
		if (camX != targetX || camY != targetY) {
			return;
		}
		if (GameUtil.gridLinks[currentIndex][0] != -1) {
			currentIndex = GameUtil.gridLinks[currentIndex][0];
			computeTarget();
		}
	}
}
