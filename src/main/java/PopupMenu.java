/*
 * Shows a centered popup panel on a 240x320 screen. The panel opens with a named animation, grows
 * from a collapsed height to full height, shows wrapped text (optionally with two choices below
 * it), a scrollable item list or two text columns, and then shrinks away. Callers run load first,
 * set content, call show, then call update and paint each frame with the same clock. update
 * advances the state machine and recomputes the layout that paint and the area getters read.
 * Sprite data, heights, panel width and padding are static, so all instances share them.
 */
import javax.microedition.lcdui.Graphics;

public final class PopupMenu {

	private static final int WIDTH = 240;
	private static final int HEIGHT = 320;

	private static final String RESOURCE_FILE = "game_intr";

	private static final int SCROLL_ARROWS_LAYER_ID = 4;
	private static final int SCROLL_B_ARROW_LAYER_ID = 5;

	/**
	 * State codes form a one-way lifecycle: show enters ANIM_IN, update moves through
	 * WAITING_INTERACTION to SCROLLING, hide enters ANIM_OUT, and update ends in CLOSED.
	 */
	private static final byte NOT_VISIBLE		= 0;
	private static final byte ANIM_IN			= 2;
	private static final byte WAITING_INTERACTION	= 4;
	private static final byte SCROLLING			= 6;
	private static final byte ANIM_OUT			= 8;
	private static final byte CLOSED				= 10;

	/**
	 * Sprite sheet shared by every instance; glyph sizes drive the whole layout, so it must be
	 * loaded before update, paint, show or any setter that reads glyphs.
	 */
	private static FontData resources;

	/** Defines whether the class is loaded. */
	private static boolean loaded = false;
	
	/**
	 * Both values come from glyph widths and are rewritten by several setters: setLines uses full
	 * widths, the others use half widths. Because they are static, the last setter called on any
	 * instance decides the padding for all of them.
	 */
	private static int ICON_WIDTH;
	private static int SIDE_PADDING;

	/** The current panel height and the collapsed panel height, in fixed point. */
	private static long height, collapsedHeight;

	/** The target panel height, in fixed point. */
	private static long targetHeight;
	
	private static int panelWidth;

	private byte state = NOT_VISIBLE;

	/** The time when the state has started. */
	private long stateStartTime;

	private String label = null;
	private short labelWidth;

	/**
	 * -1 means no choice row is shown; 0 or 1 is the highlighted choice of the two option strings
	 * drawn under the text.
	 */
	private byte selectedOption = -1;

	private int id = -1;
	private int tag = 0;

	/** The negated panel height. */
	private int offsetY;

	private String text;
	
	/**
	 * Wrapped text lines in text mode, item labels in menu mode, or the left column in two-column
	 * mode.
	 */
	private String[] lines;
	private int[] lineWidths;
	
	/**
	 * Non-null switches paint to two-column rendering.
	 */
	private String[] rightLines = null;

	/**
	 * scrollOffset is the index of the first visible line; scrollDirection holds a pending -1/0/+1
	 * request that paint applies once and then clears.
	 */
	private int scrollOffset;
	private int selectedIndex;
	private byte scrollDirection;

	private int iconOffsetFlag = -1;

	/**
	 * Non-null puts the popup in menu mode, where selectedIndex picks one of lines and
	 * getSelectedItemId maps it to an id.
	 */
	private int[] menuItemIds;

	/**
	 * Percentage of the 600 ms grow or shrink animation, measured from animStartTick; it is not
	 * clamped, so it can exceed 100.
	 */
	private int animProgress = 0;
	private int animStartTick = 0;
	/**
	 * Height actually drawn this frame, between the collapsed height and the full panel height.
	 */
	private int contentHeight = 0;
	private int panelX = 0;
	private int panelY = 0;
	private int contentBottom = 0;
	private int trackWidth = 0;
	private int trackStartX = 0;
	private int trackStartY = 0;
	private int trackLineWidth = 0;
	private int trackLineHeight = 0;
	private int textAreaStartY = 0;
	private int textAreaHeight = 0;
	private int arrowSpacing = 0;
	/**
	 * Vertical pixel shift of text that is taller than its area in text-with-options mode, bounded
	 * by dragMaxOffset; dragDirectionDown set means the scroller is in its one-second pause.
	 */
	private int dragOffset = 0;
	private int dragMaxOffset = 0;
	private int dragStartTime = 0;
	private boolean dragDirectionDown = false;
	private boolean panelVisible = false;
	private String leftSoftKeyText = null;
	private int leftSoftKeyTextWidth = 0;
	private String rightSoftKeyText = null;
	private int rightSoftKeyTextWidth = 0;
	private int softButtonLeftX = 0;
	private int softButtonRightX = 0;
	private int softButtonY = 0;

	private String leftButtonText = null;
	private String rightButtonText = null;
	private int rightButtonWidth = 0;

	private int arrowLeftX = 0;
	private int arrowRightX = 0;
	private int softButtonAreaX = 0;
	private int softButtonAreaWidth = 0;
	private int softButtonRightAreaX = 0;
	private int softButtonRightAreaWidth = 0;
	private int softButtonAreaY = 0;
	private int softButtonAreaHeight = 0;
	private int arrowAreaX = 0;
	private int arrowAreaWidth = 0;
	private int arrowRightAreaX = 0;
	private int arrowAreaWidthOnly = 0;
	private int trackLineX = 0;

	public PopupMenu(int id) {
		this.id = id;
		// height and targetHeight are static, so building any instance resets the panel height for
		// every instance to 213 pixels.
		targetHeight = RandomUtil.toFixed(213);
		height = targetHeight;
		this.offsetY = -RandomUtil.toInt(this.height);
	}

	/** Updates the menu. */
	public final void update(int time) {
		// Recomputes contentHeight and every layout coordinate from the current state; paint only
		// reads them, so update must run before paint each frame. In NOT_VISIBLE and CLOSED only
		// the layout part runs.
		int fullHeight = RandomUtil.toInt(this.height);
		contentHeight = fullHeight;
		animProgress = (time - animStartTick) * 100 / 600;

		switch (this.state) {
		case ANIM_IN:
			// The opening phase lasts exactly as long as animation "12" in the resource file.
			if (time - stateStartTime > Animation.get(RESOURCE_FILE + ".anm3", "12").getDuration()) {
				stateStartTime = time;
				state = WAITING_INTERACTION;
				return;
			}
			break;

		case WAITING_INTERACTION:
			panelVisible = true;
			// For the first 300 ms only the collapsed frame shows, and animStartTick keeps moving
			// forward, so growth measured by animProgress starts from 0 when the hold ends.
			if (time - stateStartTime <= 300) {
				contentHeight = RandomUtil.toInt(collapsedHeight);
				animStartTick = time;
			}

			if (time - stateStartTime > 300) {
				// Grows linearly over 600 ms, e.g. full 213 px at progress 50 gives 106 px, never
				// below the collapsed height; on reaching full height it enters SCROLLING with the
				// auto-scroller paused.
				contentHeight = fullHeight * animProgress / 100;
				if (contentHeight < RandomUtil.toInt(collapsedHeight)) {
					contentHeight = RandomUtil.toInt(collapsedHeight);
				}
				if (contentHeight >= fullHeight) {
					contentHeight = fullHeight;
					state = SCROLLING;
					dragDirectionDown = true;
					dragStartTime = time;
					stateStartTime = time;
				}
			}
			break;
				
		case SCROLLING:
			break;

		case ANIM_OUT:
			// Shrinks linearly from full height. Once below the collapsed height it holds that
			// height until 300 ms past the end of the 600 ms shrink, then hides the panel and
			// closes.
			contentHeight = fullHeight - fullHeight * animProgress / 100;
			if (contentHeight < RandomUtil.toInt(collapsedHeight)) {
				if (time - (animStartTick + 600) <= 300) {
					contentHeight = RandomUtil.toInt(collapsedHeight);
					break;
				}
				panelVisible = false;

				state = CLOSED;
				dragOffset = 0;
				dragStartTime = 0;
				stateStartTime = time;
			}
			break;
		}

		contentBottom = panelY + contentHeight;

		// Inner track spans the panel width minus the top-left and top-right corner glyphs;
		// trackLineHeight excludes the top corner and the bottom-right glyph.
		trackStartX = panelX + resources.glyphs[46].width;
		trackWidth = panelWidth - resources.glyphs[46].width - resources.glyphs[47].width;
		trackLineX = trackStartX;

		trackStartY = panelY + resources.glyphs[46].height;
		trackLineWidth = panelWidth - resources.glyphs[46].width - resources.glyphs[47].width;
		trackLineHeight = contentHeight - resources.glyphs[46].height
				- resources.glyphs[36].height;

		textAreaStartY = trackStartY + resources.glyphs[49].height;
		// Text area runs from below the header row to the top of the bottom border.
		textAreaHeight = contentBottom - resources.glyphs[34].height - textAreaStartY;

		if (lines != null && selectedOption >= 0) {
			// With choices shown, two font lines are reserved below the text for the option rows.
			textAreaHeight -= GameCanvas.fontSmallInactive.getHeight() << 1;
			if (lines.length * GameCanvas.fontSmallInactive.getHeight() > textAreaHeight) {
				// Excess pixel height of the text over its area, e.g. 12 lines of 12 px in a 100
				// px area gives 44.
				dragMaxOffset = lines.length * GameCanvas.fontSmallInactive.getHeight()
						- textAreaHeight;
				if (state == SCROLLING) {
					// Auto-scroll cycle while opened: pause one second, jump back to the top if
					// scrolled, pause again, then scroll down until dragMaxOffset is reached and
					// pause at the bottom.
					if (dragDirectionDown) {
						if (time - dragStartTime > 1000) {
							if (dragOffset != 0) {
								dragOffset = 0;
							} else {
								dragDirectionDown = false;
							}
							dragStartTime = time;
						}
					} else {
						// Speed is 3 px per 100 ms since the last update, at least 1 px per call,
						// e.g. a 50 ms frame gives 1 px and a 200 ms frame gives 6 px.
						int delta = (time - dragStartTime) * 3 / 100;
						dragOffset += delta > 0 ? delta : 1;

						if (dragOffset >= dragMaxOffset)
							dragDirectionDown = true;

						dragStartTime = time;
					}
				}
			}
		}

		softButtonY = contentBottom - resources.glyphs[34].height;

		softButtonLeftX = panelX + resources.glyphs[34].width
				- resources.glyphs[40].width;
		// Without button texts, the right soft-key glyph sits at the right border; with texts it
		// is moved left by the right button's measured width.
		if (leftButtonText == null && rightButtonText == null) {
			softButtonRightX = panelX + panelWidth - resources.glyphs[36].width;
		} else {
			softButtonRightX = panelX + panelWidth - resources.glyphs[36].width
					+ resources.glyphs[42].width - rightButtonWidth;
		}

		// The two scroll-arrow glyphs sit side by side, centered horizontally in the panel.
		arrowLeftX = panelX
				+ (panelWidth - (resources.glyphs[4].width << 1)) / 2;
		arrowRightX = arrowLeftX + resources.glyphs[4].width;

		// Touch areas are three glyph widths wide around each soft key and arrow and are exposed
		// through the area getters; they are valid only after update.
		softButtonAreaX = softButtonLeftX - resources.glyphs[40].width;
		softButtonAreaWidth = resources.glyphs[40].width * 3;
		softButtonRightAreaX = softButtonRightX - resources.glyphs[42].width;
		softButtonRightAreaWidth = resources.glyphs[42].width * 3;
		softButtonAreaY = softButtonY;
		softButtonAreaHeight = resources.glyphs[40].height << 1;
		arrowAreaX = arrowLeftX - (resources.glyphs[4].width << 1);
		arrowAreaWidth = resources.glyphs[4].width * 3;
		arrowAreaWidthOnly = resources.glyphs[5].width * 3;
		arrowRightAreaX = arrowRightX;
		trackAreaX = trackLineX;
		trackAreaWidth = trackLineWidth;
	}

	/** Draws the menu. */
	public final boolean paint(Graphics g, long time) {
		// Returns true only once the popup has reached CLOSED, so callers can drop it.
		if (this.state == ANIM_IN) {
			Painter.resetClip();
			Animation.drawNamed(g, "12", RESOURCE_FILE + ".anm3",
					false, openAnimationX, openAnimationY, time, stateStartTime, false, false);
		} else if (panelVisible
				&& (state == WAITING_INTERACTION || state == SCROLLING || state == ANIM_OUT)) {
			Painter.resetClip();

			Rect clip = Painter.getClip();

			int w = panelWidth;
			int h = contentHeight;

			int x = panelX;
			int y = panelY;
			int right = x + w;
			int bottom = y + h;

			// Frame is built from corner glyphs with edge glyphs tiled between them; each tiled
			// run is clipped so the last tile cannot spill past the opposite corner.
			Painter.drawSprite(g, resources, 46, false, x, y);
			Painter.clipRect(trackStartX, y, trackWidth, resources.glyphs[48].height);
			int i = trackStartX;
			while (i < trackStartX + trackWidth) {
				Painter.drawSprite(g, resources, 48, false, i, y);
				i += resources.glyphs[48].width;
			}
			Painter.setClip(clip);
			Painter.drawSprite(g, resources, 47, false, trackStartX + trackWidth, y);

			Painter.clipRect(x, trackStartY, w, trackLineHeight);
			i = y + resources.glyphs[46].height;
			while (i < bottom - resources.glyphs[34].height) {
				Painter.drawSprite(g, resources, 33, false, x, i);
				Painter.drawSprite(g, resources, 35, false, right - resources.glyphs[35].width, i);
				i += resources.glyphs[34].height;
			}

			// Panel interior is filled with a solid color between the side borders.
			g.setColor(0x2DA566);
			g.fillRect(trackLineX, trackStartY, trackLineWidth, trackLineHeight);
			Painter.setClip(clip);

			int bottomPanelY = y + h - resources.glyphs[36].height;
			Painter.drawSprite(g, resources, 34, false, x, bottomPanelY);
			Painter.clipRect(trackStartX, bottomPanelY, trackWidth, resources.glyphs[8].height);
			i = trackStartX;
			while (i < trackStartX + trackWidth) {
				Painter.drawSprite(g, resources, 8, false, i, bottomPanelY);
				i += resources.glyphs[8].width;
			}
			Painter.setClip(clip);
			// Clips off the bottom-left glyph column so the bottom-right glyphs do not overdraw
			// it.
			Painter.clipRect(
					x
							+ resources.glyphs[34].width,
					0, w, HEIGHT);
			Painter.drawSprite(g, resources, 36, false, right
					- resources.glyphs[36].width, bottomPanelY);
			Painter.drawSprite(g, resources, 65, false, right
					- resources.glyphs[36].width
					- resources.glyphs[65].width,
					bottomPanelY);

			Painter.setClip(clip);

			i = y + resources.glyphs[46].height;
			Painter.drawSprite(g, resources, 49, false, x, i);
			Painter.clipRect(trackStartX, i, trackWidth, resources.glyphs[51].height);
			int j = trackStartX;
			while (j < trackStartX + trackWidth) {
				Painter.drawSprite(g, resources, 51, false, j, i);
				j += resources.glyphs[51].width;
			}
			Painter.setClip(clip);
			Painter.drawSprite(g, resources, 50, false, right - resources.glyphs[50].width, i);

			if (label != null && label.length() > 0) {
				// Header label is centered horizontally and vertically inside the top edge plus
				// header row, using the width cached by setLabel.
				int headerTextX = panelX
						+ ((panelWidth - labelWidth) >> 1);
				int headerTextY = panelY
						+ ((resources.glyphs[48].height + resources.glyphs[51].height - GameCanvas.fontBig.getHeight()) / 2);

				GameCanvas.fontBig.drawString(g, headerTextX, headerTextY, label);
			}

			// All content below is clipped to the area between the header row and the panel
			// bottom.
			Painter.clipRect(panelX, trackStartY
					+ resources.glyphs[49].height, 
					panelWidth, contentBottom
							- (trackStartY + resources.glyphs[49].height));

			// Content is hidden during the first half of growing and the second half of shrinking,
			// so text never appears in a panel too small for it.
			if (state == WAITING_INTERACTION && animProgress <= 50) {
				return false;
			} else if (state == ANIM_OUT && animProgress > 50) { 
				return false;
			} else {
				if (selectedOption >= 0) {
					String[] options = {
						Text.get(15),
						Text.get(16)
					};

					// Each option row is one font line plus a 6 px gap.
					int optionYoffset = 6;
					int optionHeight = GameCanvas.fontSmallInactive.getHeight() + optionYoffset;
					int startY;

					// Without text the two options are centered in the text area; with text they
					// start right after it, in the two lines update reserved.
					if (lines == null) {
						startY = textAreaStartY + (textAreaHeight - options.length * optionHeight) / 2;
					} else {
						startY = textAreaStartY + textAreaHeight;
					}

					// Recorded for getMenuStartY and getItemHeight so callers can map a y position
					// to an option row.
					menuStartY = startY;
					itemHeight = GameCanvas.fontSmallInactive.getHeight() + optionYoffset;

					int currentOptionWidth = GameCanvas.fontSmallInactive.stringWidth(options[selectedOption]);
					int currentOptionX = panelX
							+ ((panelWidth - currentOptionWidth) >> 1);

					// The highlighted option is flanked by glyph 41 on each side, one space width
					// away from the text.
					Painter.drawSprite(g, resources, 41, false, currentOptionX
							- resources.glyphs[41].width - arrowSpacing, startY
							+ (selectedOption * optionHeight)
							+ ((GameCanvas.fontSmallInactive.getHeight() - resources.glyphs[41].height) / 2));

					Painter.drawSprite(g, resources, 41, false, currentOptionX
							+ currentOptionWidth + arrowSpacing, startY
							+ (selectedOption * optionHeight)
							+ ((GameCanvas.fontSmallInactive.getHeight() - resources.glyphs[41].height) / 2));

					for (int optionIndex = 0; optionIndex < options.length; ++optionIndex) {
						currentOptionWidth = GameCanvas.fontSmallInactive.stringWidth(options[optionIndex]);
						currentOptionX = panelX
								+ ((panelWidth - currentOptionWidth) >> 1);

						if (optionIndex == selectedOption) {
							GameCanvas.fontSmall.drawString(g, currentOptionX, startY, options[optionIndex]);
						} else {
							GameCanvas.fontSmallInactive.drawString(g, currentOptionX, startY, options[optionIndex]);
						}

						startY += optionHeight;
					}
				}

				if (lines != null || rightLines != null) {
					int realWidth;
					boolean twoColumns = rightLines != null;

					// realWidth holds the pixel height of all lines and lineCount how many lines
					// fit; in menu mode rows are 6 px taller. E.g. 10 items of 12 px font give 180
					// px; in a 120 px area realWidth becomes 126 and lineCount 7.
					int lineCount;
					if (menuItemIds != null) {
						realWidth = lines.length * (GameCanvas.fontSmallInactive.getHeight() + 6);
						lineCount = realWidth / (GameCanvas.fontSmallInactive.getHeight() + 6);
					} else {
						realWidth = lines.length * GameCanvas.fontSmallInactive.getHeight();
						lineCount = realWidth / GameCanvas.fontSmallInactive.getHeight();
					}
					
					if (realWidth > textAreaHeight) {
						if (menuItemIds != null) {
							realWidth = textAreaHeight + 6;	
							lineCount = realWidth / (GameCanvas.fontSmallInactive.getHeight() + 6);
						} else {
							realWidth = textAreaHeight;
							lineCount = realWidth / GameCanvas.fontSmallInactive.getHeight();
						}
						
						// Scroll arrows appear only without choices: the first when lines are
						// hidden above, the second when lines remain below.
						if (selectedOption < 0) {
							if (scrollOffset != 0) {
								Painter.drawSprite(g,
										resources,
										SCROLL_ARROWS_LAYER_ID,
										false,
										arrowLeftX,
										softButtonY);
							}
							if (scrollOffset + lineCount < lines.length) {
								Painter.drawSprite(g,
										resources,
										SCROLL_B_ARROW_LAYER_ID,
										false,
										arrowRightX,
										softButtonY);
							}
						}
					}

					// Applies the pending scroll request once. Menu mode moves the selection by
					// one and scrolls just enough to keep it visible; text mode pages by
					// lineCount.
					if (scrollDirection < 0) {
						if (menuItemIds != null) {
							selectedIndex--;
							if (selectedIndex < 0) {
								selectedIndex = 0;
							}
							
							if (selectedIndex < scrollOffset) {
								scrollOffset = selectedIndex; 
							}							
						} else {
							scrollOffset -= lineCount;
							if (scrollOffset < 0) {
								scrollOffset = 0;	
							}
						}						
						scrollDirection = 0;

					} else if (scrollDirection > 0) {						
						if (menuItemIds != null) {
							selectedIndex++;
							if (selectedIndex == lines.length) {
								selectedIndex--;
							}
							
							if (selectedIndex >= scrollOffset + lineCount) {
								scrollOffset = selectedIndex - lineCount + 1;
							}							
						} else {
							scrollOffset += lineCount;
							// Both branches clamp the last page to lines.length - lineCount, e.g.
							// 10 lines, 4 per page, offset 6 becomes 10 and is set back to 6.
							if (scrollOffset >= lines.length - 1) {
								scrollOffset -= lineCount + (scrollOffset - lines.length);	
							} else if (lines.length - scrollOffset < lineCount) {
								scrollOffset = lines.length - lineCount;
							}
						}

						scrollDirection = 0;
					}

					int offsetStartY = 0;
					boolean centerText = false;
					
					// Content shorter than the area is centered vertically; taller content gets a
					// negative offset, which is clamped to 0 below.
					if (menuItemIds != null) {
						offsetStartY = (textAreaHeight - 
								lines.length * (GameCanvas.fontSmallInactive.getHeight() + 6)) / 2;
					} else if (lines != null && selectedOption >= 0) {
						int totalHeight = lines.length * GameCanvas.fontSmallInactive.getHeight();
						if (totalHeight < textAreaHeight) {
							offsetStartY = (textAreaHeight - lines.length * GameCanvas.fontSmallInactive.getHeight()) / 2;
						}
						centerText = true;
					}

					// dragOffset moves the text up for the auto-scroller.
					int startY = textAreaStartY + (offsetStartY > 0 ? offsetStartY : 0) - dragOffset;

					if (selectedOption < 0) {
						menuStartY = startY;
						itemHeight = GameCanvas.fontSmallInactive.getHeight() + 6;					
					}
					
					int menuX;
					int menuW;
					if (iconOffsetFlag < 0) {
						menuX = panelX + SIDE_PADDING;
						menuW = panelWidth - (SIDE_PADDING << 1);						
					} else {
						menuX = panelX + ICON_WIDTH;
						menuW = panelWidth - (SIDE_PADDING + ICON_WIDTH);
					}

					// Footer rows for the soft texts are reserved first; after drawing, realWidth
					// is cut to the real text height so the footer sits directly under the text.
					if (twoColumns) {
						int smallFontHeight = GameCanvas.fontSmall.getHeight();
						int yOff = 0;
						
						if (leftSoftKeyText != null)
							yOff += smallFontHeight;

						if (rightSoftKeyText != null)
							yOff += smallFontHeight;

						realWidth = textAreaHeight - yOff;

						GameCanvas.fontSmall.drawColumns(g, lines, rightLines, menuX, textAreaStartY,
								menuW, realWidth, scrollOffset);

						int totalTextHeight = lines.length
								* GameCanvas.fontSmall.getHeight();
						if (realWidth > totalTextHeight) {
							realWidth = totalTextHeight;
						}

						int buttonYOffset = textAreaStartY + realWidth;

						if (leftSoftKeyText != null) {
							// The left soft text is drawn right-aligned under a rule that spans
							// the panel minus 8 px on each side.
							menuX = panelX + 8;
							menuW = panelWidth - 16;
							g.drawLine(menuX, buttonYOffset, menuX + menuW,
									buttonYOffset);
							GameCanvas.fontSmallInactive.drawString(g,
									menuX + menuW - leftSoftKeyTextWidth,
									buttonYOffset, leftSoftKeyText);
							buttonYOffset += GameCanvas.fontSmallInactive.getHeight();
						} else {
							buttonYOffset = textAreaStartY + realWidth;
						}

						if (rightSoftKeyText != null) {
							// The right soft text is centered under its own rule, drawn in a fixed
							// blue.
							g.setColor(0x014476);
							g.drawLine(menuX, buttonYOffset, menuX + menuW,
									buttonYOffset);
							GameCanvas.fontSmall.drawString(g, menuX
									+ ((menuW - rightSoftKeyTextWidth) / 2),
									buttonYOffset, rightSoftKeyText);
						}

					// Render menu	
					} else if (menuItemIds != null) {
						// The extra 6 px lets the last row fit without its trailing gap; menuEndY
						// marks the bottom of the last fully visible row.
						int totalHeight = textAreaHeight + 6;
						int visibleCount = totalHeight / itemHeight;
						menuEndY = menuStartY + (itemHeight * visibleCount) - 6;
						
						GameCanvas.fontSmallInactive.drawSpacedLines(g, lines, menuX, startY, menuW, totalHeight, scrollOffset, 6, true, null);
					} else {
						int totalHeight = textAreaHeight;
						// Here menuStartY was set by the option block, so the end covers the two
						// option rows.
						menuEndY = menuStartY + (itemHeight << 1) - 6;

						Rect r = Painter.getClip();
						
						// With choices the whole text is passed and clipped to the text area, so
						// the auto-scroll shift is cut at both edges.
						if (selectedOption >= 0) {
							totalHeight = lines.length * GameCanvas.fontSmallInactive.getHeight();							
							Painter.clipRect(r.x, textAreaStartY, r.width, textAreaHeight);
						}
						
						GameCanvas.fontSmallInactive.drawLines(g, lines, menuX, startY, menuW, totalHeight, scrollOffset, centerText, centerText ? lineWidths : null);

						Painter.setClip(r);						
					}
					
					int currentOptionX = 0;
					int currentOptionY = 0;
					if (menuItemIds != null) {
						int currentOptionWidth = GameCanvas.fontSmallInactive.stringWidth(lines[selectedIndex]);
						currentOptionX = panelX + ((panelWidth - currentOptionWidth) / 2);
						// The selected item is redrawn in the active font over its row, e.g.
						// selectedIndex 5 with scrollOffset 3 and 18 px rows lands 36 px below
						// startY.
						currentOptionY = startY - ((scrollOffset - selectedIndex) * 
								(GameCanvas.fontSmallInactive.getHeight() + 6));
						
						GameCanvas.fontSmall.drawString(g, currentOptionX, currentOptionY, lines[selectedIndex]);

						Painter.drawSprite(g, resources, 41, false, currentOptionX
								- resources.glyphs[41].width - arrowSpacing, currentOptionY
								+ ((GameCanvas.fontSmallInactive.getHeight() - resources.glyphs[41].height) / 2));
						
						Painter.drawSprite(g, resources, 41, false, currentOptionX
								+ currentOptionWidth + arrowSpacing, currentOptionY
								+ ((GameCanvas.fontSmallInactive.getHeight() - resources.glyphs[41].height) / 2));	
					}
				}

				// Soft keys are glyphs 40 and 42 unless button texts were set, in which case both
				// strings are drawn at the same spots.
				if (leftButtonText == null && rightButtonText == null) {
					Painter.drawSprite(g, resources, 40, false, softButtonLeftX,
							softButtonY);
					Painter.drawSprite(g, resources, 42, false, softButtonRightX,
							softButtonY);
				} else {
					GameCanvas.fontSmall.drawString(g, softButtonLeftX, softButtonY,
							leftButtonText);
					GameCanvas.fontSmall.drawString(g, softButtonRightX, softButtonY,
							rightButtonText);
				}
			}
		}

		Painter.resetClip();
		
		return state == CLOSED;

	}

	private int openAnimationX, openAnimationY;

	/** Shows the menu. */
	public final void show(long time) {
		this.state = ANIM_IN;

		this.stateStartTime = time;

		// Fixed frame height: top corner, header row and twice the bottom border height.
		int frameHeight = resources.glyphs[46].height + resources.glyphs[49].height
				+ (resources.glyphs[34].height << 1);

		this.height = targetHeight = RandomUtil.toFixed(213);

		// Fits the panel height to the content.
		if (selectedOption >= 0) {
			if (lines != null) {
				int requiredHeight = frameHeight
						+ ((lines.length + 2) * GameCanvas.fontSmallInactive.getHeight());

				if (requiredHeight < RandomUtil.toInt(targetHeight)) {
					targetHeight = RandomUtil.toFixed(requiredHeight);
				}
			} else {
				this.height = targetHeight = RandomUtil.toFixed(frameHeight
						+ (GameCanvas.fontSmallInactive.getHeight() << 1));
			}

			this.height = targetHeight;
		} else if (menuItemIds != null) {
			// Menu mode sizes by the item-id count, each row one line plus 6 px, and only ever
			// shrinks the panel.
			long requiredHeight = RandomUtil.toFixed(frameHeight
					+ ((GameCanvas.fontSmallInactive.getHeight() + 6) * menuItemIds.length));

			if (requiredHeight < targetHeight) {
				targetHeight = requiredHeight;
				this.height = requiredHeight;
			}
		} else {
			// Plain text with a right soft text gets a fixed four-line panel; otherwise the 213 px
			// default stays.
			if (rightSoftKeyText != null) {
				this.height = targetHeight = RandomUtil.toFixed(frameHeight
						+ (GameCanvas.fontSmallInactive.getHeight() << 2));
			}
		}

		offsetY = -RandomUtil.toInt(this.height);
		animProgress = 0;
		animStartTick = (int) time;
		arrowSpacing = GameCanvas.fontSmallInactive.charWidth(' ');

		// The panel is centered on the fixed screen size, e.g. a 213 px height gives panelY 53;
		// the opening animation is drawn at the horizontal center, just below the top corner.
		panelX = (WIDTH - panelWidth) / 2;
		panelY = (HEIGHT - RandomUtil.toInt(this.height)) / 2;

		openAnimationX = 120;
		openAnimationY = panelY + resources.glyphs[46].height;
	}

	/** Hides the menu. */
	public final void hide(long time) {
		state = ANIM_OUT;
		this.stateStartTime = time;

		// The shrink starts from full progress; update recomputes animProgress from animStartTick
		// on its next call.
		animProgress = 100;
		animStartTick = (int) time;
	}

	/** Loads the needed resources. */
	public static final void load(Rect infoPanelRect) {
		// Calling load again has no effect until unload runs.
		if (loaded) {
			return;
		}

		// Loads the resources.		
		if ((resources = Painter.getResource(RESOURCE_FILE + ".obj",
				RESOURCE_FILE + ".png")) == null) {
			Painter.loadResource(RESOURCE_FILE + ".obj");
			resources = Painter.getResource(RESOURCE_FILE + ".obj",
					RESOURCE_FILE + ".png");
		}

		Painter.cache(resources);
		Animation.load(RESOURCE_FILE + ".anm3");
		
		// Collapsed height is just the top corner plus the bottom border, the smallest frame that
		// can be drawn.
		collapsedHeight = RandomUtil.toFixed(resources.glyphs[46].height
				+ resources.glyphs[34].height);
		
		// Panel width is three quarters of the given rectangle's width, e.g. 240 gives 180.
		panelWidth = infoPanelRect.width * 3 / 4;	
		
		ICON_WIDTH = resources.glyphs[33].width / 2; 
		SIDE_PADDING = resources.glyphs[35].width / 2;
		
		loaded = true;
	}

	/** Unloads the resources. */
	public final static void unload() {
		// Releases the sheet and the animation and clears the flag so a later load reads them
		// again.
		if (!loaded) {
			return;
		}

		Painter.release(resources);
		resources = null;

		Animation.unload(RESOURCE_FILE + ".anm3");
		loaded = false;
	}

	public final int getTag() {
		return tag;
	}

	public final void setTag(int tag) {
		this.tag = tag;
	}

	public final void setLabel(String label) {
		this.label = label;
		// Caches the width so paint can center the label without measuring it each frame.
		this.labelWidth = (short) GameCanvas.fontBig.stringWidth(this.label);
	}

	public final int getId() {
		return id;
	}

	public final void setText(String text) {
		// Text cannot replace menu items; setMenuItems(null, ...) must clear menu mode first.
		if (menuItemIds != null) {
			System.out
					.println("Setting a text is illegal while menu is active.");
			throw new IllegalStateException();
		}

		rightLines = null;

		// Empty text is stored as null before wrapping. Lines are wrapped to the panel width minus
		// padding on both sides, and each line's width is cached for centered drawing.
		this.text = text.length() == 0 ? null : text;

		lines = GameCanvas.fontSmallInactive.wrapText(this.text, panelWidth - (SIDE_PADDING << 1));
		
		lineWidths = new int[lines.length];
		
		for (int i = 0; i < lines.length; ++i) {
			lineWidths[i] = GameCanvas.fontSmallInactive.stringWidth(lines[i]);
		}

		this.scrollOffset = 0;
		this.scrollDirection = 0;
		ICON_WIDTH = resources.glyphs[33].width / 2; 
		SIDE_PADDING = resources.glyphs[35].width / 2;
	}

	public final int getSoftButtonAreaX() {
		return softButtonAreaX;
	}

	public final int getSoftButtonAreaWidth() {
		return softButtonAreaWidth;
	}

	public final int getSoftButtonRightAreaX() {
		return softButtonRightAreaX;
	}

	public final int getSoftButtonRightAreaWidth() {
		return softButtonRightAreaWidth;
	}

	public final int getSoftButtonAreaY() {
		return softButtonAreaY;
	}

	public final int getSoftButtonAreaHeight() {
		return softButtonAreaHeight;
	}

	public final int getArrowAreaX() {
		return arrowAreaX;
	}

	public final int getArrowAreaWidth() {
		return arrowAreaWidth;
	}

	public final int getArrowRightAreaX() {
		return arrowRightAreaX;
	}

	public final int getArrowAreaWidthOnly() {
		return arrowAreaWidthOnly;
	}

	public final int getTrackAreaX() {
		return trackAreaX;
	}

	public final int getTrackAreaWidth() {
		return trackAreaWidth;
	}

	private int menuStartY = 0;
	
	private int itemHeight = 0;

	public final int getMenuStartY() {
		// Returns -1 when neither menu items nor choices are shown, since no row layout exists
		// then.
		if (menuItemIds != null || selectedOption >= 0) {
			return menuStartY;
		}
		return -1;
	}

	public final int getItemHeight() {
		if (menuItemIds != null || selectedOption >= 0) {
			return itemHeight;
		}
		return -1;
	}

	private int menuEndY = 0;
	
	public final int getMenuEndY() {
		return menuEndY;
	}

	private int trackAreaX = 0;
	private int trackAreaWidth = 0;

	/** Sets the scroll direction for the menu. */
	public final void scrollBy(boolean down) {
		// Ignored while text with choices is shown, because that text scrolls by itself. The
		// request only takes effect on the next paint.
		if (lines == null || selectedOption < 0) {
			scrollDirection = (byte) (down ? 1 : -1);
		}
	}

	public final void resetScroll() {
		scrollDirection = 0;
		selectedIndex = 0;
		scrollOffset = 0;
	}

	public final void setOptionSelected(boolean selected) {
		// Enabling choices always starts on option 0.
		selectedOption = (byte) (selected ? 0 : -1);
		ICON_WIDTH = resources.glyphs[33].width / 2; 
		SIDE_PADDING = resources.glyphs[35].width / 2;
	}

	public final void toggleOption() {
		// Swaps between the two choices and does nothing while choices are off.
		if (this.selectedOption == 0) {
			this.selectedOption = 1;
		} else if (this.selectedOption == 1) {
			this.selectedOption = 0;
		}
	}

	public final byte getSelectedOption() {
		return this.selectedOption;
	}

	public final boolean isClosed() {
		return this.state == CLOSED;
	}

	public final boolean isOpened() {
		// True only after the panel has fully grown and until hide is called.
		return this.state == SCROLLING;
	}

	/**
	 * Switches to menu mode by copying both arrays, so later changes by the caller do not affect
	 * the popup. Passing null ids leaves menu mode. items must be non-null whenever itemIds is
	 * non-null.
	 */
	public final void setMenuItems(int[] itemIds, String[] items) {
		rightLines = null;
		lines = null;
		text = null;

		if (itemIds == null) {
			menuItemIds = null;
			lines = null;
		} else {
			menuItemIds = new int[itemIds.length];
			System.arraycopy(itemIds, 0, menuItemIds, 0, itemIds.length);
			
			lines = new String[items.length];			
			System.arraycopy(items, 0, lines, 0, items.length);
		}

		scrollDirection = 0;
		scrollOffset = 0;
		selectedIndex = 0;
		ICON_WIDTH = resources.glyphs[33].width / 2; 
		SIDE_PADDING = resources.glyphs[35].width / 2;
	}

	public final int getSelectedItemId() {
		if (menuItemIds == null) {
			return -1;
		}

		// Menu mode: id at the selected row's position in menuItemIds; -1 when no menu is set.
		return menuItemIds[selectedIndex];
	}

	public final void setSelectedLine(String line) {
		// Replaces the selected row's label in the popup's own copy of the labels.
		lines[selectedIndex] = line;
	}

	public final void selectItem(int index) {
		if (menuItemIds != null) {
			// In menu mode index counts from the first visible row; indexes past the end are
			// ignored.
			if (index >= 0 && scrollOffset + index < lines.length) {
				selectedIndex = scrollOffset + index;
			}
		} else if (selectedOption >= 0) {
			// In option mode values above 1 are clamped to 1; a negative index is stored as is,
			// which turns the choices off.
			if (index > 1) {
				index = 1;
			}

			this.selectedOption = (byte) index;
		}
	}

	public final void setLines(String[] left, String[] right) {
		// Two-column mode turns off choices and soft texts, keeps the caller's arrays without
		// copying, and uses full glyph widths for padding.
		setOptionSelected(false);

		lines = left;
		rightLines = right;
		leftSoftKeyText = null;
		rightSoftKeyText = null;
		ICON_WIDTH = resources.glyphs[33].width; 
		SIDE_PADDING = resources.glyphs[35].width;
	}

	public final void setLeftSoftText(String text) {
		leftSoftKeyText = text;

		// A null text hides the row but keeps the last measured width.
		if (text != null) {
			leftSoftKeyTextWidth = GameCanvas.fontSmallInactive.stringWidth(text);
		}
	}

	public final void setRightSoftText(String text) {
		rightSoftKeyText = text;

		if (text != null) {
			rightSoftKeyTextWidth = GameCanvas.fontSmallInactive.stringWidth(text);
		}
		ICON_WIDTH = resources.glyphs[33].width / 2; 
		SIDE_PADDING = resources.glyphs[35].width / 2;
	}

	public final void setButtonTexts(String leftButtonText,
			String rightButtonText) {
		this.leftButtonText = leftButtonText;
		this.rightButtonText = rightButtonText;
		// The right button's width is used by update to move the right soft key left.
		this.rightButtonWidth = GameCanvas.fontSmallInactive.stringWidth(rightButtonText);
	}

}
