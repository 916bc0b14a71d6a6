/*
 * Loads a sprite resource from /res/ and draws its frames, animated sequences and single images.
 * readSprite fills the geometry arrays (frameData, sequences, imageRects) and the image arrays.
 * The draw methods walk a frame's tile records and pass each one either to drawTile, which decodes
 * a per-tile image from imageData on first use, or to drawTileRect, which cuts a region out of the
 * single image frameImages[0]. Decoded images can be dropped with releaseFrame, drawFrame or
 * releaseIds and are rebuilt from the kept bytes when next drawn, while reset and reload discard
 * or re-read everything by name.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
	/** 翻转组合表: [图块翻转][绘制翻转] */
	public static final byte[][] TRANSFORM_TABLE = {
		{ 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 0, 3, 2, 5, 4, 7, 6 },
		{ 2, 3, 0, 1, 6, 7, 4, 5 }, { 3, 2, 1, 0, 7, 6, 5, 4 },
		{ 4, 6, 5, 7, 0, 2, 1, 3 }, { 5, 7, 4, 6, 1, 3, 0, 2 },
		{ 6, 4, 7, 5, 2, 0, 3, 1 }, { 7, 5, 6, 4, 3, 1, 2, 0 } };
	/**
	 * Set by readSprite from the format byte. When true, a tile's first value indexes its own
	 * image in frameImages. When false, every tile is a region of frameImages[0] described by
	 * imageRects.
	 */
	boolean compressed = false;
	int sequenceCount;
	/**
	 * Each frame holds tileCount, rectCount and pointCount, then 4 shorts per tile (image, x, y,
	 * transform), 4 per rect and 2 per point. For example, 2 tiles, 1 rect and 1 point give 3 + 8
	 * + 4 + 2 = 17 shorts.
	 */
	short[][] frameData;
	/**
	 * Each sequence holds its length, its default transform, then that many frame ids.
	 */
	short[][] sequences;
	/** 图片原始数据 */
	private byte[][] imageData = null;
	/** 图片对象 */
	PixelImage[] frameImages = null;
	/** 释放动画帧id */
	private short[] releasableIds = null;
	/** 动画帧数量 */
	private int frameCount;
	/** 帧裁剪数据 */
	short[][] imageRects;
	/** 图片数量 */
	private int imageCount;
	/** 定义数量 */
	int sliceCount = 0;
	/** 图片索引匹配表 */
	byte[] frameIndexMap = null;
	/** 动画名字 */
	private String name = null;

	/** 加载动画 */
	public Sprite(String spriteName, boolean preloadImages) {
		new StringBuffer().append("load sprite :").append(spriteName)
				.append("........").toString();
		Sprite spriteRef = this;
		spriteRef.name = spriteName;
		java.io.DataInputStream dataInput = GameUtil.openResourceFrom("/res/", spriteName);
		// With preloadImages false, type-0 images are kept as raw bytes in imageData and decoded
		// on first draw. With true, every non-slice image is decoded during loading.
		if (!spriteRef.readSprite(dataInput, preloadImages))
			new StringBuffer().append("spritex (").append(spriteName)
					.append(") load failed.").toString();
	}

	/** 加载动画 */
	public Sprite(String spriteName) {
		new StringBuffer().append("load sprite :").append(spriteName)
				.append("........").toString();
		Sprite spriteRef = this;
		spriteRef.name = spriteName;
		java.io.DataInputStream dataInput = GameUtil.openResourceFrom("/res/", spriteName);
		// Same as the two-argument constructor with preloading always on.
		if (!spriteRef.readSprite(dataInput, true))
			new StringBuffer().append("spritex (").append(spriteName)
					.append(") load failed.").toString();
	}

	/**
	 * Returns a new array one longer than the input, so each call copies every element. A null
	 * array yields a one-element array.
	 */
	private static short[] appendShort(short array[], short value) {
		if (array == null) {
			return (new short[] { value });
		} else {
			short src[] = array;
			short result[] = new short[array.length + 1];
			for (int i = 0; i < src.length; i++)
				result[i] = src[i];
			result[src.length] = value;
			return result;
		}
	}

	/**
	 * Drops all images but keeps name and geometry, so reload can read the images again. Returns
	 * false only when no name was set.
	 */
	public final boolean reset() {
		Sprite spriteRef = this;
		if (spriteRef.name != null) {
			spriteRef.frameImages = null;
			spriteRef.imageData = null;
			spriteRef.releasableIds = null;
			spriteRef.sliceCount = 0;
			return true;
		} else {
			return false;
		}
	}

	/** 释放动画帧图片 */
	public final void releaseFrame(Graphics g, int x, int y, int id) {
		Sprite thiz = this;
		// Draws the frame untransformed. After each tile is drawn, its decoded image is dropped if
		// raw bytes remain for it, so it is decoded again on next use. Nothing happens for
		// uncompressed sprites.
		short[] tileData = thiz.frameData[id];
		int tileCount = tileData[0];
		int paramOffset = 3;
		if (thiz.compressed) {
			for (int i = 0; i < tileCount; i++) {
				int tileIndex = thiz.drawTile(g, x, y, tileData, 0, paramOffset);
				if (thiz.imageData != null && thiz.imageData[tileIndex] != null)
					thiz.frameImages[tileIndex] = null;
				paramOffset += 4;
			}
		}
	}

	/** 绘制动画帧图片 */
	public final void drawFrame(Graphics g, int x, int y, int id) {
		short[] tileData = this.frameData[id];
		int tileCount = tileData[0];
		int paramOffset = 3;
		// Only compressed sprites use per-tile images that can be dropped. Uncompressed sprites
		// draw atlas regions and keep frameImages[0].
		if (this.compressed) {
			for (int i = 0; i < tileCount; i++) {
				this.drawTile(g, x, y, tileData, 0, paramOffset);
				paramOffset += 4;
			}
			Sprite thiz = this;
			int frameId = id;
			// After drawing, tiles whose images came from kept bytes lose their decoded image, so
			// memory is held only during the draw.
			if (thiz.imageData != null) {
				short tiles[] = thiz.frameData[frameId];
				int tileCount1 = tiles[0];
				for (int i = 0; i < tileCount1; i++) {
					// i << 2 steps over 4-short tile records, so 3 + 4i is the image index of tile
					// i.
					short tileIndex = tiles[3 + (i << 2)];
					if (thiz.imageData[tileIndex] != null) {
						thiz.frameImages[tileIndex] = null;
					}
				}
			}
		} else {
			for (int i = 0; i < tileCount; i++) {
				this.drawTileRect(g, x, y, tileData, 0, paramOffset);
				paramOffset += 4;
			}
		}
	}

	/** 绘制动画帧序列图片 */
	public final void drawSequence(Graphics g, int x, int y, int id, int transform) {
		// -1 selects the sequence's stored default transform. The frame itself comes from the
		// shared tick counters through getSequenceFrame.
		if (transform == -1) {
			transform = this.sequences[id][1];
		}
		short[] tileData = this.getSequenceFrame(id);
		int count = tileData[0];
		int paramOffset = 3;
		if (this.compressed) {
			for (int i = 0; i < count; i++) {
				this.drawTile(g, x, y, tileData, transform, paramOffset);
				paramOffset += 4;
			}
		} else {
			for (int i = 0; i < count; i++) {
				this.drawTileRect(g, x, y, tileData, transform, paramOffset);
				paramOffset += 4;
			}
		}
	}

	/** 绘制动画帧序列部分图片 */
	public final void drawSequencePart(Graphics g, int x, int y, int id,
			int frameIndex, int direction) {
		Sprite thiz = this;
		// frameIndex picks a sequence entry directly instead of using the animation counters. The
		// + 2 skips the length and transform slots.
		short[] tileData = thiz.frameData[thiz.sequences[id][frameIndex + 2]];
		int tileCount = tileData[0];
		int offset = 3;
		if (thiz.compressed) {
			for (int i = 0; i < tileCount; i++) {
				thiz.drawTile(g, x, y, tileData, direction, offset);
				offset += 4;
			}
		} else {
			for (int i = 0; i < tileCount; i++) {
				thiz.drawTileRect(g, x, y, tileData, direction, offset);
				offset += 4;
			}

		}
	}

	/** 绘制动画帧图片矩形 */
	public final void drawFrameRects(Graphics g, int x, int y, int id,
			int direction) {
		Sprite thiz = this;
		short[] tileData = thiz.frameData[id];
		int count = tileData[0];
		int paramOffset = 3;
		if (thiz.compressed) {
			for (int i = 0; i < count; i++) {
				thiz.drawTile(g, x, y, tileData, direction, paramOffset);
				paramOffset += 4;
			}
		} else {
			for (int i = 0; i < count; i++) {
				thiz.drawTileRect(g, x, y, tileData, direction, paramOffset);
				paramOffset += 4;
			}

		}
	}

	/** 绘制图片 */
	public final void drawImage(Graphics g, int x, int y, int imageIndex,
			int anchor) {
		Sprite thiz = this;
		// Only compressed sprites have per-image entries, and images are decoded from imageData on
		// first use. For uncompressed sprites this draws nothing.
		if (thiz.compressed) {
			if (thiz.frameImages[imageIndex] == null) {
				thiz.frameImages[imageIndex] = new PixelImage(thiz.imageData[imageIndex]);
			}
			thiz.frameImages[imageIndex].draw(g, x, y, anchor);
		}
	}

	/** 绘制图片 */
	public final void drawImageTransformed(Graphics g, int x, int y, int imageIndex,
			int transform) {
		Sprite thiz = this;
		if (thiz.compressed) {
			if (thiz.frameImages[imageIndex] == null) {
				thiz.frameImages[imageIndex] = new PixelImage(thiz.imageData[imageIndex]);
			}
			thiz.frameImages[imageIndex].drawTransformed(g, x, y, transform);
		}
	}

	/** 绘制图块 */
	public final int drawTile(Graphics g, int x, int y, short tileData[],
			int direction, int paramOffset) {
		// Decodes the tile's image on first use. Transforms above 3 swap width and height, because
		// the table treats them as the axis-swapping turns.
		int imageIndex = tileData[paramOffset + 0];
		if (frameImages[imageIndex] == null) {
			frameImages[imageIndex] = new PixelImage(imageData[imageIndex]);
		}
		int w, h;
		int tileTransform = tileData[paramOffset + 3];
		if (tileTransform > 3) {
			w = frameImages[imageIndex].height;
			h = frameImages[imageIndex].width;
		} else {
			w = frameImages[imageIndex].width;
			h = frameImages[imageIndex].height;
		}
		// Bit 2 of direction mirrors horizontally, so an offset becomes minus the offset minus the
		// size. For example, x = 5 and w = 10 give xr = -15. Bit 1 does the same vertically.
		int xr = (direction & 2) > 0 ? -tileData[paramOffset + 1] - w
				: tileData[paramOffset + 1];
		int yr = (direction & 1) > 0 ? -tileData[paramOffset + 2] - h
				: tileData[paramOffset + 2];
		// Directions above 3 swap axes, so the mirrored offsets are applied crosswise.
		// TRANSFORM_TABLE combines the tile's own transform with the draw direction into one.
		if (direction > 3) {
			frameImages[imageIndex].drawTransformed(g, x + yr, y + xr, TRANSFORM_TABLE[tileTransform][direction]);
		} else {
			frameImages[imageIndex].drawTransformed(g, x + xr, y + yr, TRANSFORM_TABLE[tileTransform][direction]);
		}

		// releaseFrame uses the returned index to drop that image after drawing.
		return imageIndex;
	}

	/** 绘制图块矩形 */
	public final void drawTileRect(Graphics g, int x, int y, short tileData[],
			int direction, int paramOffset) {
		// Same placement rules as drawTile, but width and height come from imageRects, and the
		// image drawn is always the atlas region at imageRects x, y, w, h.
		int tileIndex = tileData[paramOffset + 0];
		int h, w;
		int tileTransform = tileData[paramOffset + 3];
		if (tileTransform > 3) {
			w = imageRects[tileIndex][3];
			h = imageRects[tileIndex][2];
		} else {
			w = imageRects[tileIndex][2];
			h = imageRects[tileIndex][3];
		}
		int x0 = (direction & 2) > 0 ? -tileData[paramOffset + 1] - w : tileData[paramOffset + 1];
		int y0 = (direction & 1) > 0 ? -tileData[paramOffset + 2] - h : tileData[paramOffset + 2];
		if (direction > 3) {
			frameImages[0].drawRegion(g, x + y0, y + x0,
					imageRects[tileIndex][0], imageRects[tileIndex][1],
					imageRects[tileIndex][2], imageRects[tileIndex][3],
					TRANSFORM_TABLE[tileTransform][direction]);
		} else {
			frameImages[0].drawRegion(g, x + x0, y + y0,
					imageRects[tileIndex][0], imageRects[tileIndex][1],
					imageRects[tileIndex][2], imageRects[tileIndex][3],
					TRANSFORM_TABLE[tileTransform][direction]);
		}
	}

	/** 获取帧序列默认翻转 */
	public final int getSequenceTransform(int sequenceIndex) {
		return sequences[sequenceIndex][1];
	}

	/** 获取帧序列帧数据 */
	public final short[] getSequenceFrame(int id) {
		Sprite thiz = this;
		int sequenceIndex;
		// sequences[id][0] is the length. A length below the number of tick counters uses the
		// counter at that index as the frame position. For example, length 4 reads
		// tickCounters[4], while a length at or above the counter count uses frameCounter %
		// length.
		if (thiz.sequences[id][0] >= GameUtil.tickCounters.length)
			sequenceIndex = GameUtil.frameCounter % thiz.sequences[id][0];
		else
			sequenceIndex = GameUtil.tickCounters[thiz.sequences[id][0]];
		return thiz.frameData[thiz.sequences[id][sequenceIndex + 2]];
	}

	/** 获取动画图片 */
	public final PixelImage[] getImages() {
		return frameImages;
	}

	/**加载动画图片 */
	public static PixelImage[] load(String spriteName) {
		return new Sprite(spriteName, true).frameImages;
	}

	/** 获取帧点 */
	public final int[] getFramePoint(int id, int pointIndex, int outPoint[]) {
		Sprite thiz = this;
		if (outPoint == null) {
			outPoint = new int[2];
		}
		short tileData[] = thiz.frameData[id];
		// Skips the header, the tile and rect blocks, then 2 shorts per point. For example, 2
		// tiles, 1 rect and point 0 give 8 + 3 + 4 = 15.
		int paramOffset = 4 * tileData[0] + 3 + (tileData[1] << 2)
				+ (pointIndex << 1);
		outPoint[0] = tileData[paramOffset];
		outPoint[1] = tileData[paramOffset + 1];
		return outPoint;
	}

	/** 获取帧矩形 */
	public final int[] getFrameRect(int id, int paramIndex, int outRect[]) {
		Sprite thiz = this;
		if (outRect == null) {
			outRect = new int[4];
		}
		short tileData[] = thiz.frameData[id];
		// Rect records follow the 3-short header and the 4-short tile records, and outRect
		// receives them as x, y, width, height.
		int paramOffset = 4 * tileData[0] + 3 + (paramIndex << 2);
		outRect[2] = tileData[paramOffset + 2];
		outRect[3] = tileData[paramOffset + 3];
		outRect[0] = tileData[paramOffset];
		outRect[1] = tileData[paramOffset + 1];
		return outRect;
	}

	/** 获取首个帧序列的帧数 */
	public final short getSequenceLength(int id) {
		return this.sequences[0][0];
	}

	/** 判断图片是否均未加载 */
	public final boolean isUnloaded() {
		Sprite thiz = this;
		if (thiz.frameImages == null && thiz.imageData == null)
			return true;
		else
			return false;
	}

	/** 读取动画 */
	private boolean readSprite(java.io.DataInputStream dataInput, boolean preloadImages) {
		Sprite sprite = this;
		try {
			byte decodedParamCount = 0;
			int spriteTag = 1;
			java.io.DataInputStream din = dataInput;
			// The three header bytes are combined big-endian into one int.
			int version = din.readByte() << 16 | din.readByte() << 8
					| din.readByte();
			switch (version) {
			case 7565426: // "spr"
				// This header falls through to the same break, but with spriteTag 0, so only
				// geometry is read and the image section is skipped.
				spriteTag = 0;
			case 7565419: // "spk"
				break;
			default:
				return false;
			}
			java.io.DataInputStream in = dataInput;
			// Geometry read errors are printed and swallowed. Reading then goes on to the image
			// section with whatever was filled.
			try {
				Sprite st = sprite;
				st.compressed = in.readByte() == 84;
				st.imageCount = in.readShort();
				if (!st.compressed) {
					st.imageRects = new short[st.imageCount][4];
					for (int i = 0; i < st.imageCount; i++) {
						st.imageRects[i][0] = in.readShort();
						st.imageRects[i][1] = in.readShort();
						st.imageRects[i][2] = in.readShort();
						st.imageRects[i][3] = in.readShort();
					}
				}
				st.frameCount = in.readShort();
				if (st.frameCount > 0)
					st.frameData = new short[st.frameCount][];
				for (int i = 0; i < st.frameCount; i++) {
					// The tile count is read unsigned (0..255), while the rect and point counts
					// are signed bytes.
					short tileCount = (short) (in.readByte() & 0xff);
					byte rectCount = in.readByte();
					byte pointCount = in.readByte();
					st.frameData[i] = new short[3 + (tileCount << 2)
							+ (rectCount << 2) + (pointCount << 1)];
					st.frameData[i][0] = tileCount;
					st.frameData[i][1] = rectCount;
					st.frameData[i][2] = pointCount;
					int ind = 3;
					for (int j = 0; j < tileCount; j++) {
						st.frameData[i][ind + 0] = in.readShort();
						st.frameData[i][ind + 1] = in.readShort();
						st.frameData[i][ind + 2] = in.readShort();
						// A tile's transform is stored as one byte. drawTile uses it as the first
						// index of TRANSFORM_TABLE, so it must be in 0..7.
						st.frameData[i][ind + 3] = (short) in.readByte();
						ind += 4;
					}

					for (int j = 0; j < rectCount; j++) {
						st.frameData[i][ind + 0] = in.readShort();
						st.frameData[i][ind + 1] = in.readShort();
						st.frameData[i][ind + 2] = in.readShort();
						st.frameData[i][ind + 3] = in.readShort();
						ind += 4;
					}

					for (int j = 0; j < pointCount; j++) {
						st.frameData[i][ind + 0] = in.readShort();
						st.frameData[i][ind + 1] = in.readShort();
						ind += 2;
					}

				}

				st.sequenceCount = in.readShort();
				if (st.sequenceCount > 0)
					st.sequences = new short[st.sequenceCount][];
				for (int i = 0; i < st.sequenceCount; i++) {
					// The sequence length is unsigned, and the default transform that follows is a
					// signed byte.
					int seqLength = in.readByte() & 0xff;
					st.sequences[i] = new short[2 + seqLength];
					st.sequences[i][0] = (short) seqLength;
					st.sequences[i][1] = (short) in.readByte();
					int ind = 2;
					for (int j = 0; j < seqLength; j++) {
						st.sequences[i][ind] = in.readShort();
						ind++;
					}

				}

			} catch (Exception exception) {
				exception.printStackTrace();
			}
			// A boolean after the geometry selects the palette layout. The palette arrays are
			// passed to every image decoder in this branch.
			if (spriteTag != 0)
				if (dataInput.readBoolean()) {
					// 调色板, 每项三个字节
					short paletteCount = dataInput.readShort();
					int ind = 0;
					byte palettes[][] = null;
					if (paletteCount > 0) {
						palettes = new byte[paletteCount][];
						for (ind = 0; ind < palettes.length; ind++)
							palettes[ind] = (new byte[] { dataInput.readByte(),
									dataInput.readByte(),
									dataInput.readByte() });

					}
					short frameImageCount = dataInput.readShort();
					// A positive slice count creates frameIndexMap with every entry -1, marking
					// images that are not slices, plus size slots in imageRects for compressed
					// sprites.
					sliceCount = dataInput.readShort();
					if (sliceCount > 0) {
						frameIndexMap = new byte[imageCount];
						for (int i = 0; i < frameIndexMap.length; i++)
							frameIndexMap[i] = -1;

						if (compressed)
							imageRects = new short[sliceCount][4];
					}
					decodedParamCount = 0;
					frameImages = new PixelImage[frameImageCount];
					if (preloadImages) {
						for (ind = 0; ind < frameImages.length; ind++) {
							// Type 2 entries carry no pixels. They map this index to the next
							// slice number and, for compressed sprites, read its width and height.
							// Every other type is decoded at once.
							int imageType = dataInput.readByte();
							switch (imageType) {
							case 2:
								frameIndexMap[ind] = decodedParamCount;
								if (compressed) {
									imageRects[decodedParamCount][2] = dataInput
											.readShort();
									imageRects[decodedParamCount][3] = dataInput
											.readShort();
								}
								decodedParamCount++;
								break;

							default:
								frameImages[ind] = GameUtil.readImage(dataInput, palettes);
								break;
							}
						}

					} else {
						// Type 0 keeps raw bytes and records the index as releasable, type 1 is
						// decoded now with no bytes kept, and type 2 is a slice as above.
						imageData = new byte[frameImages.length][];
						for (ind = 0; ind < imageData.length; ind++) {
							int imageType = dataInput.readByte();
							switch (imageType) {
							case 0:
								releasableIds = appendShort(releasableIds, (short) ind);
								imageData[ind] = GameUtil.decodePng(dataInput, palettes);
								break;

							case 1:
								frameImages[ind] = GameUtil.readImage(dataInput, palettes);
								imageData[ind] = null;
								break;

							case 2:
								frameIndexMap[ind] = decodedParamCount;
								if (compressed) {
									imageRects[decodedParamCount][2] = dataInput
											.readShort();
									imageRects[decodedParamCount][3] = dataInput
											.readShort();
								}
								decodedParamCount++;
								break;
							}
						}

					}
				} else {
					// Without a palette flag, only compressed sprites have an image list. An
					// uncompressed sprite reads one atlas image into frameImages[0].
					int imageCount = dataInput.readShort();
					if (compressed) {
						sliceCount = dataInput.readShort();
						if (sliceCount > 0) {
							frameIndexMap = new byte[this.imageCount];
							for (int i = 0; i < frameIndexMap.length; i++)
								frameIndexMap[i] = -1;

							if (compressed)
								imageRects = new short[sliceCount][4];
						}
						decodedParamCount = 0;
						frameImages = new PixelImage[imageCount];
						if (preloadImages) {
							for (int ind = 0; ind < frameImages.length; ind++) {
								int imageType = dataInput.readByte();
								switch (imageType) {
								case 2:
									frameIndexMap[ind] = decodedParamCount;
									if (compressed) {
										imageRects[decodedParamCount][2] = dataInput
												.readShort();
										imageRects[decodedParamCount][3] = dataInput
												.readShort();
									}
									decodedParamCount++;
									break;

								default:
									frameImages[ind] = GameUtil.readImage(dataInput,
											null);
									break;
								}
							}

						} else {
							imageData = new byte[frameImages.length][];
							for (int ind = 0; ind < imageData.length; ind++) {
								int imageType = dataInput.readByte();
								switch (imageType) {
								case 0:
									releasableIds = appendShort(releasableIds, (short) ind);
									imageData[ind] = GameUtil.decodePng(dataInput, null);
									break;

								case 1:
									frameImages[ind] = GameUtil.readImage(dataInput,
											null);
									imageData[ind] = null;
									break;

								case 2:
									frameIndexMap[ind] = decodedParamCount;
									if (compressed) {
										imageRects[decodedParamCount][2] = dataInput
												.readShort();
										imageRects[decodedParamCount][3] = dataInput
												.readShort();
									}
									decodedParamCount++;
									break;
								}
							}

						}
					} else {
						frameImages = new PixelImage[1];
						frameImages[0] = GameUtil.readImage(dataInput, null);
					}
				}
			dataInput.close();
		} catch (Exception _ex) {
			// Any exception outside the geometry block, including truncated image data, makes
			// loading report failure.
			return false;
		}
		return true;
	}

	/** 释放动画帧 */
	public final void releaseIds(short frameIds[]) {
		Sprite thiz = this;
		if (thiz.imageData == null || thiz.releasableIds == null) {
			return;
		}

		// A null argument releases every index recorded from type-0 images. Raw bytes remain in
		// imageData, so dropped images are rebuilt when next drawn.
		short[] ids = frameIds != null ? frameIds : thiz.releasableIds;
		for (int i = 0; i < ids.length; i++) {
			thiz.frameImages[ids[i]] = null;
		}
	}

	/** 重置动画 */
	public final boolean reload(boolean preloadImages) {
		Sprite spriteRef = this;
		if (spriteRef.name != null) {
			java.io.DataInputStream dataInput = GameUtil.openResourceFrom("/res/",
					spriteRef.name);
			// readSprite overwrites the geometry and image arrays with freshly read data.
			if (!spriteRef.readSprite(dataInput, preloadImages)) {
				new StringBuffer().append("spritex (")
						.append(spriteRef.name).append(") load failed.")
						.toString();
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/** 重置动画图片 */
	public final void setImages(PixelImage[] images) {
		Sprite spriteRef = this;
		// Images are only installed when none are present and the array length equals imageCount.
		if (spriteRef.frameImages != null)
			return;
		if (images.length != spriteRef.imageCount)
			return;
		spriteRef.frameImages = images;
	}

	/** 拷贝动画 */
	public final void copyFrom(Sprite source) {
		Sprite spriteRef = this;
		// Takes over the source's arrays by reference, so both sprites then share the same image
		// objects. The geometry of this sprite is kept.
		if (spriteRef.frameImages != null || spriteRef.imageCount != source.imageCount)
			return;
		spriteRef.frameImages = source.frameImages;
		spriteRef.imageData = source.imageData;
		spriteRef.releasableIds = source.releasableIds;
		spriteRef.sliceCount = source.sliceCount;
		spriteRef.frameIndexMap = source.frameIndexMap;
	}
}
