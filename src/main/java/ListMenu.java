/*
 * Implements an on-screen menu that measures, scrolls, animates and paints a list of items and
 * turns key events into actions. Layout mode 0 shows one-line selectable rows with a highlight
 * bar; mode 1 shows word-wrapped text snapped to a line grid and scrolled by holding a key.
 * Callers first set the shared static fonts and arrow and frame sprites, then call init, then
 * setTitle and the setItem variants, then setSize. setSize measures the title and every item into
 * itemBounds and picks a valid selection. After that, update is called each tick to advance
 * scrolling, marquees and sprites and to hand back at most one pending action, and paint draws
 * using that state. The title and the selected item share the marqueePos, marqueeDir and
 * marqueeTimer scratch fields, swapping their own values in and out around each updateMarquee
 * call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu
{
    /**
     * Shared by every menu instance; update reads currentFrame on both without a null check, so
     * setArrowSprites must run before the first update.
     */
    private static Sprite2 upArrow;
    private static Sprite2 downArrow;
    /**
     * Vertical room reserved above the list for the up arrow: the tallest frame of the sprite plus
     * 2 pixels, computed once in setArrowSprites.
     */
    private static int upArrowSpace;
    private static int downArrowSpace;
    /**
     * 0 means not scrolling, 1 moves the content up (offset grows) and 2 moves it back toward the
     * top; only handleKey sets 1 or 2, and only in layout mode 1.
     */
    private int scrollDirection;
    /**
     * Pixel distance the content is scrolled; update and selectItem keep it between 0 and
     * contentHeight minus viewHeight.
     */
    private int scrollOffset;
    /**
     * Milliseconds of held scrolling not yet turned into whole pixels, so slow frame rates and
     * fast ones scroll at the same speed.
     */
    private int scrollAccumulator;
    /**
     * Bottom edge of the last item relative to the content top, set by layoutItems; compared with
     * viewHeight to decide whether scrolling and arrows are needed.
     */
    private int contentHeight;
    private int arrowCenterX;
    private int upArrowY;
    private int downArrowY;
    /**
     * 0 right after a scroll key is pressed, 1 once update has moved at least once, 2 when the key
     * came up before that first move, which makes update stop after its next step.
     */
    private int scrollPhase;
    /**
     * Scratch state for updateMarquee; updateTitleMarquee and updateItem copy their own position,
     * direction and timer in before the call and back out after it.
     */
    private int marqueePos;
    private int marqueeDir;
    private int marqueeTimer;
    /**
     * Defaults supplied by setFonts and copied into each instance by init through loadFonts.
     */
    private static BitmapFont defaultTitleFont;
    private static BitmapFont defaultTextFont;
    private static BitmapFont defaultItemFont;
    private BitmapFont titleFont;
    private int titleFontHeight;
    private BitmapFont textFont;
    private int textFontHeight;
    private BitmapFont itemFont;
    private int itemFontHeight;
    /**
     * Font used by wrapLines when it is not asked to use wrapFont.
     */
    private static Font fallbackFont;
    /**
     * Passes the measuring font into the static wrapLines; every caller sets it just before the
     * call and wrapLines clears it afterwards.
     */
    private static BitmapFont wrapFont;
    /**
     * Chooses between the two highlight colours drawItem uses behind the selected row.
     */
    public boolean focused;
    private boolean gradientBackground;
    private boolean framed;
    private boolean titleInline;
    private boolean titleBelow;
    private int frameColorStart;
    private int frameColorEnd;
    private int backgroundColorTop;
    private int backgroundColorBottom;
    private int textColor;
    /**
     * Inner margins: 1 pixel each way when framed, otherwise 6 horizontally and 8 vertically, set
     * at the end of applyStyle.
     */
    private int paddingX;
    private int paddingY;
    /**
     * Screen rectangle used for an inline title and for the border clip; width and height come
     * from GameEngine in init, and boxMargin is subtracted from its bottom to keep the list above
     * the soft-key bar.
     */
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int boxMargin;
    /**
     * 0 gives selectable rows, 1 gives wrapped scrolling text; init also picks the visual style
     * from this value.
     */
    private int layoutMode;
    private int viewY;
    private int menuWidth;
    private int menuHeight;
    private int itemCount;
    /**
     * Set by handleKey and cleared when update returns actionResult, so only one action is queued
     * at a time and further keys are ignored until then.
     */
    private boolean actionPending;
    /**
     * Slot 0 holds the action kind (1 for an activated item, 0 for a command key) and slot 1 holds
     * the item value or the key code; the same array object is handed out by every update.
     */
    private final int[] actionResult;
    /**
     * Two command key codes, -1 when unset; slot 0 is offered only for enabled items and also
     * stands in for the number-5 key in layout mode 1, slot 1 always yields action 0.
     */
    private final int[] keyCodes;
    private boolean hasTitle;
    private int titleAlign;
    private int titleMarqueePos;
    private int titleMarqueeDir;
    private int titleMarqueeTimer;
    private String titleText;
    /**
     * Built from titleText by layoutTitle, which then clears titleText, so later layouts measure
     * these lines directly.
     */
    private String[] titleLines;
    private Image titleImage;
    private Sprite2 titleSprite;
    private int titleOffsetX;
    private int titleBarHeight;
    private int titleTextWidth;
    private int titleIconWidth;
    private int contentLeft;
    private int contentTop;
    private int contentWidth;
    private int viewHeight;
    private int alignFlags;
    /**
     * -1 marks an empty slot; types 0, 3, 4, 5 and 7 can be selected, 4 is a slider, 5 an option
     * cycler and 6 a grid laid out by layoutGridItem.
     */
    private int[] itemTypes;
    /**
     * Four ints per item at index i*4: x offset within the content area, y offset from the content
     * top, width and height.
     */
    private int[] itemBounds;
    /**
     * Layout mode 1 only: how many text lines an item's icon covers, so wrapping shortens those
     * lines and drawing indents them.
     */
    private int[] iconRowCounts;
    /**
     * Text column width per item including padding on both sides; drawItemText and the marquee
     * subtract the padding again to get the visible width.
     */
    private int[] itemTextWidths;
    private int[] itemIconWidths;
    private Image[][] itemImages;
    private Sprite2[] itemSprites;
    private String[] itemLabels;
    private String[][] itemTexts;
    private int[] itemAlignFlags;
    /**
     * Per-item horizontal padding; a null array or a -1 entry means the default of 4 pixels, a
     * rule repeated in every method that reads it.
     */
    private int[] itemPadding;
    public int selectedIndex;
    /**
     * 0 is normal and 1 is disabled (blocks activation and draws in a grey colour); any value
     * other than 0 selects icon frame 2.
     */
    private int[] itemStates;
    private int[] itemValues;
    private int visibleRowCount;
    private int rowHeight;
    private int itemMarqueePos;
    private int itemMarqueeDir;
    private int itemMarqueeTimer;
    private int lineIndex;
    private int[] optionTextWidths;
    private int[] valueWidths;
    /**
     * Current option index for type 5 items or filled level for type 4 sliders; allocated on first
     * use together with optionCounts, which holds the number of options or levels.
     */
    private int[] itemSelections;
    private int[] optionCounts;
    private String[][] optionLabels;
    private Image[][] optionImages;
    private Sprite2[] valueSprites;
    /**
     * Grid data per item: column weights (-1 means size to content, otherwise a percentage of the
     * leftover width) and cells listed row by row.
     */
    private int[][] gridColumnWeights;
    private String[][] gridLabels;
    private String[][][] gridCellLines;
    private Image[][] gridImages;
    private Sprite2[][] gridSprites;
    private int[][] gridColumnWidths;
    private int[][] gridRowHeights;
    /**
     * Milliseconds left in the opening animation; while positive, paint shrinks the frame and
     * skips the title, items and arrows.
     */
    private int openTimer;
    public static Sprite2[] frameSprites;
    private BitmapFont[][] gridCellFonts;
    /**
     * Screen number stored by initWithBack for the caller; -1 when none was given.
     */
    public int backScreen;
    
    public ListMenu() {
        this.backScreen = -1;
        this.actionResult = new int[2];
        this.keyCodes = new int[2];
    }
    
    /**
     * Takes effect for an instance only at its next init, which copies these into the instance
     * fields.
     */
    public static void setFonts(final BitmapFont titleFont, final BitmapFont textFont, final BitmapFont itemFont) {
        ListMenu.defaultTitleFont = titleFont;
        ListMenu.defaultTextFont = textFont;
        ListMenu.defaultItemFont = itemFont;
    }
    
    /**
     * Each frame is selected in turn so the reserved space fits the tallest one; for frames 5 and
     * 7 pixels high the space becomes 9. Both sprites are left on their last frame, and update
     * sets the wanted frame again.
     */
    public static void setArrowSprites(final Sprite2 upSprite, final Sprite2 downSprite) {
        ListMenu.upArrow = upSprite;
        ListMenu.downArrow = downSprite;
        ListMenu.upArrowSpace = 0;
        for (int i = 0; i < upSprite.getFrameCount(); ++i) {
            upSprite.setFrame(i, -1, true);
            ListMenu.upArrowSpace = Math.max(ListMenu.upArrowSpace, upSprite.getHeight() + 2);
        }
        ListMenu.downArrowSpace = 0;
        for (int j = 0; j < downSprite.getFrameCount(); ++j) {
            downSprite.setFrame(j, -1, true);
            ListMenu.downArrowSpace = Math.max(ListMenu.downArrowSpace, downSprite.getHeight() + 2);
        }
    }
    
    /**
     * Same as init, and additionally records the screen number the caller wants to return to.
     */
    public final void initWithBack(final int layoutMode, final int itemCount, final int alignFlags, final int backScreen) {
        this.init(layoutMode, itemCount, alignFlags);
        this.backScreen = backScreen;
    }
    
    /**
     * Must run before items are added and before setSize: it replaces every per-item array, so
     * earlier items are dropped. The lazily created option, slider and value arrays are not
     * touched here.
     */
    public final void init(final int layoutMode, final int itemCount, final int alignFlags) {
        this.layoutMode = layoutMode;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.scrollDirection = 0;
        this.alignFlags = alignFlags;
        this.scrollAccumulator = 0;
        this.titleAlign = alignFlags;
        // -1 marks every slot empty so setItem knows when it must clear an old item first.
        this.itemTypes = new int[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            this.itemTypes[i] = -1;
        }
        this.itemLabels = new String[itemCount];
        this.itemTexts = new String[itemCount][];
        this.itemValues = new int[itemCount];
        this.itemStates = new int[itemCount];
        this.itemImages = new Image[itemCount][];
        this.itemSprites = new Sprite2[itemCount];
        this.itemCount = itemCount;
        this.titleMarqueeDir = 1;
        this.hasTitle = false;
        this.itemMarqueeDir = 1;
        this.keyCodes[0] = -1;
        this.keyCodes[1] = -1;
        this.loadFonts(ListMenu.defaultTitleFont, ListMenu.defaultTextFont, ListMenu.defaultItemFont);
        // Mode 0 gets style 2, mode 1 style 5 and any other mode style 3, which applyStyle handles
        // only by recomputing padding from the current framed flag.
        if (layoutMode == 0) {
            this.applyStyle(2);
        }
        else if (layoutMode == 1) {
            this.applyStyle(5);
        }
        else {
            this.applyStyle(3);
        }
        // The menu may use the whole screen minus the soft-key bar height kept in boxMargin;
        // layoutItems reads these when limiting the view height.
        this.boxWidth = GameEngine.getWidth();
        this.boxHeight = GameEngine.getHeight();
        this.boxMargin = GameEngine.getSoftKeyHeight();
        this.openTimer = 0;
    }
    
    /**
     * slot must be 0 or 1; the code takes effect the next time resetInput registers commands and
     * is compared directly with key codes in handleKey.
     */
    public final void setKeyCode(final int keyCode, final int slot) {
        this.keyCodes[slot] = keyCode;
    }
    
    /**
     * Style 2 is a plain unframed menu with an inline title, style 5 a framed menu with a
     * single-colour gradient panel; other values keep the previous flags.
     */
    public final void applyStyle(final int style) {
        switch (style) {
            case 2: {
                this.gradientBackground = false;
                this.titleInline = true;
                this.textColor = 0;
                this.framed = false;
                break;
            }
            case 5: {
                this.gradientBackground = true;
                this.frameColorStart = 13690822;
                this.frameColorEnd = 13690822;
                this.titleInline = false;
                this.titleBelow = false;
                this.textColor = 0;
                this.framed = true;
                break;
            }
        }
        // A framed menu already has an 8-pixel border drawn outside its content, so it needs
        // almost no inner margin.
        if (this.framed) {
            this.paddingX = 1;
            this.paddingY = 1;
        }
        else {
            this.paddingX = 6;
            this.paddingY = 8;
        }
    }
    
    /**
     * A title exists when either text or image is given; it is centred (flag bit 1) and measured
     * later by layoutTitle during setSize.
     */
    public final void setTitle(final String titleText, final Image titleImage) {
        this.hasTitle = (titleText != null || titleImage != null);
        this.titleText = titleText;
        this.titleImage = titleImage;
        this.titleAlign = 1;
    }
    
    /**
     * Reusing an occupied slot first clears it, which also moves the selection away if it pointed
     * here. Layout happens only in setSize, so calls made after setSize are not measured until the
     * next setSize.
     */
    public final void setItem(final int index, final int type, final String label, final Image[] images, final int value) {
        if (this.itemTypes[index] != -1) {
            this.clearItem(index);
        }
        this.itemTypes[index] = type;
        this.itemValues[index] = value;
        this.itemImages[index] = images;
        this.itemLabels[index] = label;
    }
    
    /**
     * The sprite replaces any image array; icon drawing then picks the sprite frame from the item
     * state instead of an image.
     */
    public final void setSpriteItem(final int index, final int type, final String label, final Sprite2 sprite, final int value) {
        this.setItem(index, type, label, null, value);
        this.itemSprites[index] = sprite;
    }
    
    /**
     * The option count is the longer of the label and image arrays, e.g. three labels and no
     * images give options 0 to 2; the selection always starts at 0.
     */
    private void setOptionItem(final int index, final String label, final Image[] images, final String[] labels, final Image[] valueImages, final int value) {
        this.setItem(index, 5, label, images, value);
        if (this.itemSelections == null) {
            this.itemSelections = new int[this.itemCount];
            this.optionCounts = new int[this.itemCount];
        }
        this.itemSelections[index] = 0;
        // Either array may be null; with both null the count is 0, and any later modulo by this
        // count in handleKey would divide by zero.
        this.optionCounts[index] = Math.max((labels != null) ? labels.length : 0, (valueImages != null) ? valueImages.length : 0);
        if (this.optionLabels == null) {
            this.optionLabels = new String[this.itemCount][];
        }
        this.optionLabels[index] = labels;
        if (this.optionImages == null) {
            this.optionImages = new Image[this.itemCount][];
        }
        this.optionImages[index] = valueImages;
    }
    
    /**
     * The value sprite shows the current option by using its frame number equal to the selection,
     * so it needs one frame per option.
     */
    public final void setOptionSpriteItem(final int index, final String label, final Sprite2 sprite, final String[] labels, final Sprite2 valueSprite, final int value) {
        this.setOptionItem(index, label, null, labels, null, value);
        this.itemSprites[index] = sprite;
        if (this.valueSprites == null) {
            this.valueSprites = new Sprite2[this.itemCount];
        }
        this.valueSprites[index] = valueSprite;
    }
    
    /**
     * Levels run from 0 to maxValue, so maxValue 4 gives optionCounts 5 and four bars in
     * drawSlider; selection is the starting level.
     */
    private void setSliderItem(final int index, final String label, final Image[] images, final int selection, final int maxValue, final int value) {
        this.setItem(index, 4, label, images, value);
        if (this.itemSelections == null) {
            this.itemSelections = new int[this.itemCount];
            this.optionCounts = new int[this.itemCount];
        }
        this.itemSelections[index] = selection;
        this.optionCounts[index] = maxValue + 1;
    }
    
    public final void setSliderSpriteItem(final int index, final String label, final Sprite2 sprite, final int selection, final int maxValue, final int value) {
        this.setSliderItem(index, label, null, selection, maxValue, value);
        this.itemSprites[index] = sprite;
    }
    
    public final void clearItems() {
        for (int i = 0; i < this.itemCount; ++i) {
            this.clearItem(i);
        }
    }
    
    /**
     * When the cleared item is selected, the selection moves to the next selectable item; if that
     * search wrapped past the end it takes the nearest one before instead. The item's own type is
     * still set during the search, so a lone selectable item finds itself again.
     */
    private void clearItem(final int index) {
        final int type = this.itemTypes[index];
        if (type != -1) {
            if (this.selectedIndex == index) {
                this.selectedIndex = this.nextSelectable(index);
                if (this.selectedIndex < index) {
                    this.selectedIndex = this.previousSelectable(index);
                }
            }
            if (this.itemImages != null) {
                this.itemImages[index] = null;
            }
            if (this.optionImages != null) {
                this.optionImages[index] = null;
            }
            if (this.itemSprites != null) {
                this.itemSprites[index] = null;
            }
            if (this.valueSprites != null) {
                this.valueSprites[index] = null;
            }
            this.itemLabels[index] = null;
            this.itemTexts[index] = null;
            this.itemTypes[index] = -1;
            if (this.optionLabels != null) {
                this.optionLabels[index] = null;
            }
        }
    }
    
    /**
     * A null argument keeps the font already held, so the three defaults can be set independently.
     */
    private void loadFonts(final BitmapFont titleFont, final BitmapFont textFont, final BitmapFont itemFont) {
        if (titleFont != null) {
            this.titleFont = titleFont;
            this.titleFontHeight = titleFont.getHeight();
        }
        if (textFont != null) {
            this.textFont = textFont;
            this.textFontHeight = textFont.getHeight();
        }
        if (itemFont != null) {
            this.itemFont = itemFont;
            this.itemFontHeight = itemFont.getHeight();
        }
    }
    
    /**
     * width and height are the outer size; a framed menu loses 8 pixels per side to the border.
     * The title is laid out before the items because the items' top edge depends on the title bar
     * height.
     */
    public final void setSize(int width, int height) {
        if (this.framed) {
            width -= 16;
            height -= 16;
        }
        this.menuWidth = width;
        this.menuHeight = height;
        this.contentLeft = this.paddingX;
        this.contentWidth = this.menuWidth - (this.paddingX << 1);
        this.layoutTitle();
        this.layoutItems();
        // Number of whole rows fitting the view in mode 0, used by selectItem to centre the
        // selection.
        if (this.layoutMode == 0) {
            this.visibleRowCount = this.viewHeight / this.rowHeight;
        }
        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }
        // The next search followed by the previous one keeps the index when it is selectable,
        // otherwise lands on the nearest selectable item before it. Example: types [-1, 0, 0] with
        // index 0 give next 1, then previous wraps to 2.
        this.selectedIndex = this.nextSelectable(this.selectedIndex);
        if (this.selectedIndex != -1) {
            this.selectedIndex = this.previousSelectable(this.selectedIndex);
        }
        // Scrolling restarts from the top and selectItem then scrolls just far enough to show the
        // selection.
        this.scrollOffset = 0;
        if (this.selectedIndex != -1) {
            this.selectItem(this.selectedIndex);
        }
    }
    
    /**
     * Adds back the border removed in setSize so callers get the same outer size they passed in.
     */
    public final int getWidth() {
        int width = this.menuWidth;
        if (this.framed) {
            width += 16;
        }
        return width;
    }
    
    public final int getHeight() {
        int height = this.menuHeight;
        if (this.framed) {
            height += 16;
        }
        return height;
    }
    
    /**
     * Re-registers the command keys, stops any held scroll and restarts the title marquee timing.
     */
    public final void resetScroll() {
        this.resetInput();
        this.scrollDirection = 0;
        this.titleMarqueeTimer = 0;
    }
    
    /**
     * elapsed is in milliseconds. The returned array is the shared actionResult, returned once per
     * action; otherwise null.
     */
    public final int[] update(final int elapsed) {
        if (this.openTimer > 0) {
            this.openTimer -= elapsed;
        }
        // Only scrolls when the content is taller than the view, which also keeps the clamp below
        // from having a negative upper bound.
        if (this.scrollDirection != 0 && this.contentHeight > this.viewHeight) {
            this.scrollAccumulator += elapsed;
            // Speed is one text line (font height plus 4) per 300 ms. With a 10-pixel font and 100
            // ms accumulated, step is 100*14/300 = 4 pixels, 85 ms are consumed and 15 ms carry
            // over.
            final int step = this.scrollAccumulator * (this.textFontHeight + 4) / 300;
            this.scrollAccumulator -= step * 300 / (this.textFontHeight + 4);
            if (this.scrollDirection == 2) {
                this.scrollOffset -= step;
            }
            else if (this.scrollDirection == 1) {
                this.scrollOffset += step;
            }
            // A key released before the first movement still lets this one update scroll;
            // otherwise the phase records that movement began so the release stops it immediately.
            if (this.scrollPhase == 2) {
                this.scrollDirection = 0;
            }
            else {
                this.scrollPhase = 1;
            }
            this.scrollOffset = Math.max(this.scrollOffset, 0);
            this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewHeight);
        }
        if (this.hasTitle) {
            this.updateTitleMarquee(elapsed);
        }
        for (int i = 0; i < this.itemCount; ++i) {
            this.updateItem(i, elapsed);
        }
        // Frame 1 marks an arrow whose direction is being scrolled, frame 0 the idle state; the
        // frame is set only on change so the sprite animation is not restarted every tick.
        final int upFrame = (this.scrollDirection == 2) ? 1 : 0;
        if (upFrame != ListMenu.upArrow.currentFrame) {
            ListMenu.upArrow.setFrame(upFrame, -1, true);
        }
        final int downFrame = (this.scrollDirection == 1) ? 1 : 0;
        if (downFrame != ListMenu.downArrow.currentFrame) {
            ListMenu.downArrow.setFrame(downFrame, -1, true);
        }
        ListMenu.upArrow.advance(elapsed);
        ListMenu.downArrow.advance(elapsed);
        // The action is handed out once and the flag cleared so handleKey accepts the next key.
        if (this.actionPending) {
            this.actionPending = false;
            return this.actionResult;
        }
        return null;
    }
    
    /**
     * x and y are the outer top-left corner including any frame; the caller's clip is saved here
     * and restored at the end.
     */
    public final void paint(final Graphics graphics, int x, int y) {
        if (this.framed) {
            x += 8;
            y += 8;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        int titleX = 0;
        int titleY = 0;
        int titleWidth = 0;
        int titleHeight = 0;
        int frameX = x;
        int frameY = y;
        int menuWidth = this.menuWidth;
        int menuHeight = this.menuHeight;
        if (this.openTimer > 0) {
            // shrink the frame while the opening animation runs
            if (menuWidth < menuHeight) {
                // The shorter side sets the inset so the frame keeps its aspect as it grows.
                // Example: 200 by 100 with 250 ms left gives 50*250/500 = 25, so a 150 by 50 panel
                // inset 25 pixels.
                final int shrink = (menuWidth >> 1) * this.openTimer / 500;
                frameX += shrink;
                frameY += shrink;
                menuWidth -= shrink << 1;
                menuHeight -= shrink << 1;
            }
            else {
                final int shrink = (menuHeight >> 1) * this.openTimer / 500;
                frameX += shrink;
                frameY += shrink;
                menuWidth -= shrink << 1;
                menuHeight -= shrink << 1;
            }
        }
        // An inline title spans the screen box, otherwise it sits at the menu origin with the
        // menu's own width.
        if (this.hasTitle) {
            if (this.titleInline) {
                titleX = this.boxX;
                titleY = this.boxY;
                titleWidth = this.boxWidth;
            }
            else {
                titleX = x;
                titleY = y;
                titleWidth = this.menuWidth;
            }
            titleHeight = this.titleBarHeight;
        }
        // With the title drawn in its own background strip, the panel below it starts lower and is
        // shorter by the title bar height.
        if (this.hasTitle && this.titleBelow) {
            graphics.setClip(titleX, titleY, titleWidth, titleHeight);
            this.drawBackground(graphics, titleX, titleY, titleWidth, titleHeight);
            frameY += titleHeight;
            menuHeight -= titleHeight;
        }
        if (this.gradientBackground) {
            graphics.setClip(frameX, frameY, menuWidth, menuHeight);
            this.drawGradientFrame(graphics, frameX, frameY, menuWidth, menuHeight);
        }
        // When the title sat outside the panel, the border is grown back to enclose it; the border
        // sits 8 pixels outside the content, matching setSize and getWidth.
        if (this.framed) {
            if (!this.titleInline && this.titleBelow) {
                frameY -= titleHeight;
                menuHeight += titleHeight;
            }
            final int borderX = frameX - 8;
            final int borderY = frameY - 8;
            final int borderWidth = menuWidth + 16;
            final int borderHeight = menuHeight + 16;
            if (!this.gradientBackground) {
                this.drawBorder(graphics, borderX, borderY, borderWidth, borderHeight);
            }
        }
        int listTop = y;
        // The title waits until the opening animation ends, and the list then starts below the
        // title bar.
        if (this.openTimer <= 0 && this.hasTitle) {
            final int titleLeft = titleX + this.titleOffsetX;
            graphics.setClip(titleLeft, titleY, titleWidth, this.titleBarHeight);
            this.drawTitle(graphics, titleLeft, titleY, titleHeight);
            listTop += this.titleBarHeight;
        }
        // Limits drawing to the menu area below the title.
        graphics.setClip(x, listTop, this.menuWidth, this.menuHeight - this.titleBarHeight);
        // Alignment bit 2 centres short content vertically by moving it down half of the unused
        // height.
        if ((this.alignFlags & 0x2) != 0x0 && this.contentHeight < this.viewHeight) {
            y += this.viewHeight - this.contentHeight >> 1;
        }
        if (this.openTimer <= 0) {
            // Mode 0 draws a row only when it lies wholly inside the view, so partly scrolled rows
            // are skipped rather than cut.
            if (this.layoutMode == 0) {
                for (int i = 0; i < this.itemCount; ++i) {
                    final int itemX = x + this.contentLeft + this.itemBounds[i * 4 + 0];
                    final int itemY = this.itemBounds[i * 4 + 1] - this.scrollOffset;
                    final int itemWidth = this.itemBounds[i * 4 + 2];
                    final int itemHeight = this.itemBounds[i * 4 + 3];
                    if (itemY >= 0 && itemY + itemHeight <= this.viewHeight) {
                        final int drawY = itemY + (y + this.contentTop);
                        graphics.setClip(x + this.contentLeft, y + this.contentTop, this.contentWidth, this.viewHeight);
                        this.drawItem(graphics, i, itemX, drawY, itemWidth, itemHeight, x);
                    }
                }
            }
            else if (this.layoutMode == 1) {
                // Mode 1 draws every item that overlaps the view and lets the clip cut partial
                // lines, since drawItemText skips lines outside the clip anyway.
                for (int j = 0; j < this.itemCount; ++j) {
                    final int itemX = this.contentLeft + this.itemBounds[j * 4 + 0];
                    final int itemY = this.contentTop + this.itemBounds[j * 4 + 1] - this.scrollOffset;
                    final int itemWidth = this.itemBounds[j * 4 + 2];
                    final int itemHeight = this.itemBounds[j * 4 + 3];
                    if (itemY + itemHeight >= this.contentTop && itemY < this.contentTop + this.viewHeight) {
                        graphics.setClip(x + this.contentLeft, y + this.contentTop, this.contentWidth, this.viewHeight);
                        this.drawItem(graphics, j, x + itemX, y + itemY, itemWidth, itemHeight, x);
                    }
                }
            }
            // An arrow appears only when content lies beyond that edge; the caller's clip is
            // restored first because the arrows sit outside the list clip, centred on the points
            // layoutItems computed in its arrow pass.
            final boolean canScrollUp = this.scrollOffset > 0;
            final boolean canScrollDown = this.scrollOffset + this.viewHeight < this.contentHeight;
            if (canScrollUp) {
                final int arrowX = x + this.arrowCenterX;
                final int arrowY = y + this.upArrowY;
                final int spriteX = arrowX - (ListMenu.upArrow.getWidth() >> 1);
                final int spriteY = arrowY - (ListMenu.upArrow.getHeight() >> 1);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                ListMenu.upArrow.draw(graphics, spriteX + ListMenu.upArrow.getOriginX(), spriteY + ListMenu.upArrow.getOriginY() - 0);
            }
            if (canScrollDown) {
                final int arrowX = x + this.arrowCenterX;
                final int arrowY = y + this.downArrowY;
                final int spriteX = arrowX - (ListMenu.downArrow.getWidth() >> 1);
                final int spriteY = arrowY - (ListMenu.downArrow.getHeight() >> 1);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                ListMenu.downArrow.draw(graphics, spriteX + ListMenu.downArrow.getOriginX(), spriteY + ListMenu.downArrow.getOriginY() + 0);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Records at most one action: none is taken while one is pending. Event 0 goes through
     * GameEngine.getKeyChar and the Canvas number keys, event 1 ends a held scroll, and event 3
     * compares the raw code with the two command codes.
     */
    public final void handleKey(int keyCode, final int event) {
        int action = -1;
        if (!this.actionPending) {
            switch (event) {
                case 0: {
                    final int gameKey = GameEngine.getKeyChar(keyCode);
                    // Number keys 4 and 6 change a slider or option item in mode 0 unless it is
                    // disabled. Sliders stop at 0 and count-1; options wrap, e.g. with 3 options,
                    // 4 at selection 0 gives (-1+3)%3 = 2.
                    if (this.layoutMode == 0 && (this.itemTypes[this.selectedIndex] == 4 || this.itemTypes[this.selectedIndex] == 5) && this.itemStates[this.selectedIndex] != 1) {
                        final int previousSelection = this.itemSelections[this.selectedIndex];
                        if (gameKey == Canvas.KEY_NUM4) {
                            --this.itemSelections[this.selectedIndex];
                        }
                        else if (gameKey == Canvas.KEY_NUM6) {
                            ++this.itemSelections[this.selectedIndex];
                        }
                        if (this.itemTypes[this.selectedIndex] == 4) {
                            this.itemSelections[this.selectedIndex] = Math.max(Math.min(this.itemSelections[this.selectedIndex], this.optionCounts[this.selectedIndex] - 1), 0);
                        }
                        else {
                            this.itemSelections[this.selectedIndex] = (this.itemSelections[this.selectedIndex] + this.optionCounts[this.selectedIndex]) % this.optionCounts[this.selectedIndex];
                        }
                        // An action is raised only on a real change, so pressing past a slider's
                        // end does nothing.
                        if (this.itemSelections[this.selectedIndex] != previousSelection) {
                            action = 1;
                        }
                    }
                    // Number 5 activates a type 0 item or steps an option or slider forward with
                    // wraparound, so a full slider goes back to 0. In other layouts it acts like
                    // command key slot 0 and reports that code.
                    if (gameKey == Canvas.KEY_NUM5) {
                        if (this.layoutMode == 0) {
                            if (this.itemStates[this.selectedIndex] == 1) {
                                break;
                            }
                            if (this.itemTypes[this.selectedIndex] == 0) {
                                action = 1;
                                break;
                            }
                            if (this.itemTypes[this.selectedIndex] == 5 || this.itemTypes[this.selectedIndex] == 4) {
                                this.itemSelections[this.selectedIndex] = (this.itemSelections[this.selectedIndex] + 1) % this.optionCounts[this.selectedIndex];
                                action = 1;
                                break;
                            }
                            break;
                        }
                        else {
                            action = 0;
                            keyCode = this.keyCodes[0];
                            break;
                        }
                    }
                    else if (gameKey == Canvas.KEY_NUM2) {
                        if (this.layoutMode == 0) {
                            final int previous;
                            if ((previous = this.previousSelectable(this.selectedIndex)) != -1) {
                                this.selectItem(previous);
                                this.resetInput();
                            }
                            break;
                        }
                        if (this.layoutMode == 1) {
                            this.scrollDirection = 2;
                            this.scrollPhase = 0;
                            break;
                        }
                        break;
                    }
                    else {
                        // Number 8 mirrors number 2: the next selectable item in mode 0, wrapping
                        // at the end, or scrolling further down in mode 1.
                        if (gameKey == Canvas.KEY_NUM8) {
                            if (this.layoutMode == 0) {
                                final int next;
                                if ((next = this.nextSelectable(this.selectedIndex)) != -1) {
                                    this.selectItem(next);
                                    this.resetInput();
                                }
                                break;
                            }
                            if (this.layoutMode == 1) {
                                this.scrollDirection = 1;
                                this.scrollPhase = 0;
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                }
                // If update has already moved, scrolling stops now; otherwise phase 2 lets update
                // run once more before it stops, so a quick tap still has an effect.
                case 1: {
                    if (this.scrollPhase == 1) {
                        this.scrollDirection = 0;
                        break;
                    }
                    this.scrollPhase = 2;
                    break;
                }
                // In mode 0, command slot 1 gives action 0 and slot 0 activates an enabled item,
                // stepping sliders and options like number 5; when both slots hold the same code,
                // activation wins. In other modes any command gives action 0.
                case 3: {
                    if (this.layoutMode == 0) {
                        if (keyCode == this.keyCodes[1]) {
                            action = 0;
                        }
                        if (this.itemStates[this.selectedIndex] != 1 && keyCode == this.keyCodes[0]) {
                            if (this.itemTypes[this.selectedIndex] == 4 || this.itemTypes[this.selectedIndex] == 5) {
                                this.itemSelections[this.selectedIndex] = (this.itemSelections[this.selectedIndex] + 1) % this.optionCounts[this.selectedIndex];
                            }
                            action = 1;
                            break;
                        }
                        break;
                    }
                    else {
                        action = 0;
                        break;
                    }
                }
            }
        }
        // Action 1 reports the selected item's value, action 0 the key code, which for number 5 in
        // mode 1 was replaced by command slot 0.
        if (action != -1) {
            this.actionPending = true;
            this.actionResult[0] = action;
            if (action == 1) {
                this.actionResult[1] = this.itemValues[this.selectedIndex];
            }
            else {
                this.actionResult[1] = keyCode;
            }
        }
    }
    
    /**
     * Selects index if selectable, otherwise the next selectable item. Example for the scroll
     * below: rowHeight 20, 5 visible rows, 10 total rows, current row 0 and item row 7 give first
     * row 5, so rows 5 to 9 show with the item in the middle.
     */
    public final void selectItem(final int index) {
        this.selectedIndex = this.nextSelectable(index - 1);
        if (this.selectedIndex == -1) {
            return;
        }
        this.itemMarqueeTimer = 0;
        this.itemMarqueePos = 0;
        this.itemMarqueeDir = 0;
        if (this.contentHeight > this.viewHeight) {
            final int currentRow = this.scrollOffset / this.rowHeight;
            final int totalRows = this.contentHeight / this.rowHeight;
            final int itemRow = this.itemBounds[index * 4 + 1] / this.rowHeight;
            // keep the selected row roughly centred in the visible rows
            int firstRow = Math.max(currentRow, itemRow - (this.visibleRowCount >> 1));
            firstRow = Math.min(firstRow, itemRow - (this.visibleRowCount - 1 >> 1));
            // The clamp stops the view from scrolling past either end of the content.
            firstRow = Math.min(Math.max(firstRow, 0), totalRows - this.visibleRowCount);
            this.scrollOffset = firstRow * this.rowHeight;
        }
        else {
            this.scrollOffset = 0;
        }
        // The marquee restarts from its start for the newly selected item.
        this.itemMarqueeDir = 0;
        this.itemMarqueePos = 0;
    }
    
    public final void setItemState(final int index, final int state) {
        this.itemStates[index] = state;
    }
    
    public final void setItemSelection(final int index, final int selection) {
        this.itemSelections[index] = selection;
    }
    
    public final int getItemSelection(final int index) {
        return this.itemSelections[index];
    }
    
    /**
     * Steps in horizontal strips of stripHeight rows, each coloured by interpolating each channel
     * at its top row. Example: height 9 and strip 4 draw rows 0, 4 and 8, the last strip cut to 1
     * row and coloured exactly colorBottom since 8/(9-1) is 1.
     */
    public static void drawGradient(final Graphics graphics, final int x, final int y, final int width, final int height, final int colorTop, final int colorBottom, int stripHeight) {
        if (colorTop != colorBottom) {
            final int red = (colorTop & 0xFF0000) >> 16;
            final int green = (colorTop & 0xFF00) >> 8;
            final int blue = colorTop & 0xFF;
            final int deltaRed = ((colorBottom & 0xFF0000) >> 16) - red;
            final int deltaGreen = ((colorBottom & 0xFF00) >> 8) - green;
            final int deltaBlue = (colorBottom & 0xFF) - blue;
            for (int row = 0; row < height; row += stripHeight) {
                if (row + stripHeight > height) {
                    stripHeight = height - row;
                }
                graphics.setColor(red + row * deltaRed / (height - 1), green + row * deltaGreen / (height - 1), blue + row * deltaBlue / (height - 1));
                graphics.fillRect(x, y + row, width, stripHeight);
            }
        }
        else {
            graphics.setColor(colorTop);
            graphics.fillRect(x, y, width, height);
        }
    }
    
    /**
     * The width is raised to at least three times the width of "X" so very narrow cells still get
     * some text per line; no icon indent is applied.
     */
    public static String[] wrapText(final String text, final BitmapFont bitmapFont, final int width) {
        final int max = Math.max(width, bitmapFont.stringWidth("X") * 3);
        ListMenu.wrapFont = bitmapFont;
        return wrapLines(text, max, 0, 0, true);
    }
    
    /**
     * Computes the title bar height, the text column width and the horizontal offset for centring.
     * An icon gets 8 pixels of spacing and a sprite takes precedence over an image; the bar is the
     * taller of font and icon plus 8.
     */
    private void layoutTitle() {
        if (this.hasTitle) {
            int iconWidth = 0;
            int iconHeight = 0;
            if (this.titleImage != null) {
                iconWidth = this.titleImage.getWidth() + 8;
                iconHeight = this.titleImage.getHeight();
            }
            if (this.titleSprite != null) {
                iconWidth = this.titleSprite.getWidth() + 8;
                iconHeight = this.titleSprite.getHeight();
            }
            this.titleIconWidth = iconWidth;
            this.titleBarHeight = Math.max(this.titleFontHeight, iconHeight) + 8;
            int usedWidth = iconWidth;
            final int availableWidth = this.titleInline ? this.boxWidth : this.menuWidth;
            // The text becomes a one-line array and is then cleared, so calling setSize again
            // reuses titleLines.
            if (this.titleText != null) {
                this.titleLines = new String[] { this.titleText };
            }
            int textWidth = 0;
            boolean hasText = false;
            if (this.titleLines != null) {
                for (int i = 0; i < this.titleLines.length; ++i) {
                    final String line = this.titleLines[i];
                    textWidth = Math.max(textWidth, this.titleFont.stringWidth(line));
                }
                hasText = true;
                this.titleText = null;
            }
            if (hasText) {
                // Text is capped to the space left after the icon and 8 pixels, then 8 is added
                // for padding. Example: 176 available, icon 32, text 100 give a width of 108, 140
                // used and an offset of 18 when centred.
                this.titleTextWidth = Math.min(textWidth, availableWidth - usedWidth - 8) + 8;
                usedWidth += this.titleTextWidth;
            }
            else {
                this.titleTextWidth = 0;
            }
            this.titleOffsetX = 0;
            if ((this.titleAlign & 0x1) != 0x0) {
                this.titleOffsetX = availableWidth - usedWidth >> 1;
                return;
            }
        }
        else {
            this.titleBarHeight = 0;
        }
    }
    
    /**
     * Measures all items and fixes the view height, the content top and each item's position. It
     * may run its sizing loop twice: once without scroll arrows, then again with arrow space
     * reserved.
     */
    private void layoutItems() {
        final int top = this.hasTitle ? this.titleBarHeight : this.paddingY;
        this.contentTop = top;
        // Both candidate view heights are limited by the menu height and by the screen bottom
        // above the soft keys; arrowHeight also removes the space for both arrows.
        final int screenBottom = this.boxY + this.boxHeight - this.boxMargin;
        final int plainHeight = Math.min(this.viewY + this.menuHeight - this.contentTop - this.paddingY, screenBottom - this.contentTop);
        final int arrowHeight = Math.min(this.viewY + this.menuHeight - this.paddingY - ListMenu.downArrowSpace, screenBottom) - this.contentTop - ListMenu.upArrowSpace;
        int maxIconWidth = 0;
        int maxIconHeight = 0;
        boolean hasValues = false;
        // In mode 0 the icon column is sized to the widest and tallest icon of any item, over
        // every image and every sprite frame, so all rows line up.
        if (this.layoutMode == 0) {
            for (int i = 0; i < this.itemCount; ++i) {
                int padding = 4;
                if (this.itemPadding != null && this.itemPadding[i] != -1) {
                    padding = this.itemPadding[i];
                }
                final Image[] images = this.itemImages[i];
                if (images != null) {
                    for (int j = 0; j < images.length; ++j) {
                        if (images[j] != null) {
                            maxIconWidth = Math.max(maxIconWidth, images[j].getWidth() + (padding << 1));
                            maxIconHeight = Math.max(maxIconHeight, images[j].getHeight() + 8);
                        }
                    }
                }
                final Sprite2 sprite;
                if ((sprite = this.itemSprites[i]) != null) {
                    for (int k = 0; k < sprite.getFrameCount(); ++k) {
                        sprite.setFrame(k, -1, true);
                        maxIconWidth = Math.max(maxIconWidth, sprite.getWidth() + (padding << 1));
                        maxIconHeight = Math.max(maxIconHeight, sprite.getHeight() + 8);
                    }
                }
                // Slider or option items need the value column arrays allocated below.
                hasValues |= (this.itemTypes[i] == 4 || this.itemTypes[i] == 5);
                if (this.itemTypes[i] == 5) {
                    final Image[] valueImages = this.optionImages[i];
                    if (valueImages != null) {
                        for (int l = 0; l < valueImages.length; ++l) {
                            if (valueImages[l] != null) {
                                maxIconHeight = Math.max(maxIconHeight, valueImages[l].getHeight() + 8);
                            }
                        }
                    }
                    final Sprite2 valueSprite = this.valueSprites[i];
                    if (valueSprite != null) {
                        for (int frame = 0; frame < valueSprite.getFrameCount(); ++frame) {
                            valueSprite.setFrame(frame, -1, true);
                            maxIconHeight = Math.max(maxIconHeight, valueSprite.getHeight() + 8);
                        }
                    }
                }
            }
        }
        this.itemBounds = new int[this.itemCount * 4];
        this.itemIconWidths = new int[this.itemCount];
        this.itemTextWidths = new int[this.itemCount];
        if (this.layoutMode == 1) {
            this.iconRowCounts = new int[this.itemCount];
        }
        if (hasValues) {
            this.valueWidths = new int[this.itemCount];
            this.optionTextWidths = new int[this.itemCount];
        }
        if (this.layoutMode == 0) {
            // Rows are as tall as the tallest icon or the item font plus 8, whichever is more.
            this.rowHeight = Math.max(maxIconHeight, this.itemFontHeight + 8);
        }
        this.layoutItemSizes(maxIconWidth, maxIconHeight);
        // Horizontal centring follows alignment bit 1, taken from the item's own flags when set,
        // otherwise from the menu's flags.
        for (int i = 0; i < this.itemCount; ++i) {
            final boolean hasAlign = this.itemAlignFlags != null && this.itemAlignFlags[i] != -1;
            if ((hasAlign && (this.itemAlignFlags[i] & 0x1) != 0x0) || (!hasAlign && (this.alignFlags & 0x1) != 0x0)) {
                this.itemBounds[i * 4 + 0] = this.contentWidth - this.itemBounds[i * 4 + 2] >> 1;
            }
        }
        // a second pass reserves room for the scroll arrows
        int arrowPass = 0;
        do {
            // The arrow pass moves the content below the up arrow and places both arrows centred
            // in their reserved strips at the horizontal middle of the menu.
            if (arrowPass != 0) {
                this.contentTop = top + ListMenu.upArrowSpace;
                this.viewHeight = arrowHeight;
                this.arrowCenterX = this.menuWidth >> 1;
                this.upArrowY = this.contentTop - (ListMenu.upArrowSpace >> 1);
                this.downArrowY = this.contentTop + this.viewHeight + (ListMenu.downArrowSpace >> 1);
            }
            else {
                this.viewHeight = plainHeight;
            }
            // Mode 1 insets 4 pixels top and bottom and rounds the view down to whole lines.
            // Example: 108 pixels with 14-pixel lines keep 98 and move the top down by 5.
            if (this.layoutMode == 1) {
                this.contentTop += 4;
                this.viewHeight -= 8;
                final int lineStep = this.textFontHeight + 4;
                this.contentTop += this.viewHeight % lineStep >> 1;
                this.viewHeight = this.viewHeight / lineStep * lineStep;
            }
            int offset = 0;
            for (int i = 0; i < this.itemCount; ++i) {
                this.itemBounds[i * 4 + 1] = offset;
                offset += this.itemBounds[i * 4 + 3];
                // In mode 1 each following item starts on the line grid: an offset of 30 with
                // 14-pixel lines is raised to 42.
                if (this.layoutMode == 1 && offset != 0) {
                    offset = ((offset - 1) / (this.textFontHeight + 4) + 1) * (this.textFontHeight + 4);
                }
            }
            if (this.itemCount > 0) {
                this.contentHeight = this.itemBounds[(this.itemCount - 1) * 4 + 1] + this.itemBounds[(this.itemCount - 1) * 4 + 3];
            }
            // The second pass always ends the loop. A first pass triggers it when the content
            // overflows, or when the arrow layout still fits three rows in mode 0 or three lines
            // in mode 1.
            if (arrowPass != 0) {
                arrowPass = 0;
            }
            else if (this.contentHeight > this.viewHeight) {
                arrowPass = 1;
            }
            else if (this.layoutMode == 0 && arrowHeight / this.rowHeight >= 3) {
                arrowPass = 1;
            }
            else {
                arrowPass = ((this.layoutMode == 1 && (arrowHeight - 8) / (this.textFontHeight + 4) >= 3) ? 1 : 0);
            }
        } while (arrowPass != 0);
    }
    
    /**
     * Fills the width and height entries of itemBounds and the icon, text and value column widths.
     * It also turns labels into text lines, which later layouts reuse.
     */
    private void layoutItemSizes(final int iconWidth, final int iconHeight) {
        int i = 0;
        while (i < this.itemCount) {
            int padding = 4;
            if (this.itemPadding != null && this.itemPadding[i] != -1) {
                padding = this.itemPadding[i];
            }
            // Grid items have their own sizing.
            if (this.itemTypes[i] == 6) {
                this.layoutGridItem(i);
            }
            else {
                int itemIconWidth = 0;
                int itemIconHeight = 0;
                // Outside mode 0 each item uses its own first image or the sprite's current frame,
                // with padding on both sides; mode 0 uses the shared column size passed in.
                if (this.layoutMode != 0) {
                    if (this.itemImages[i] != null) {
                        itemIconWidth = this.itemImages[i][0].getWidth() + (padding << 1);
                        itemIconHeight = this.itemImages[i][0].getHeight();
                    }
                    if (this.itemSprites[i] != null) {
                        itemIconWidth = this.itemSprites[i].getWidth() + (padding << 1);
                        itemIconHeight = this.itemSprites[i].getHeight();
                    }
                }
                else {
                    itemIconWidth = iconWidth;
                    itemIconHeight = iconHeight;
                }
                this.itemIconWidths[i] = itemIconWidth;
                int totalWidth = 0;
                int itemHeight = itemIconHeight;
                // An option item reserves a value column for its widest image or sprite frame and
                // a label column for its widest option label, both padded; the label column is 0
                // without labels.
                if (this.itemTypes[i] == 5) {
                    int valueWidth = 0;
                    final Image[] valueImages = this.optionImages[i];
                    if (valueImages != null) {
                        for (int j = 0; j < valueImages.length; ++j) {
                            if (valueImages[j] != null) {
                                valueWidth = Math.max(valueWidth, valueImages[j].getWidth() + (padding << 1));
                            }
                        }
                    }
                    final Sprite2 valueSprite;
                    if ((valueSprite = this.valueSprites[i]) != null) {
                        for (int j = 0; j < valueSprite.getFrameCount(); ++j) {
                            valueSprite.setFrame(j, -1, true);
                            valueWidth = Math.max(valueWidth, valueSprite.getWidth() + (padding << 1));
                        }
                    }
                    this.valueWidths[i] = valueWidth;
                    int labelWidth = 0;
                    if (this.optionLabels[i] != null) {
                        for (int k = 0; k < this.optionLabels[i].length; ++k) {
                            final String optionLabel;
                            if ((optionLabel = this.optionLabels[i][k]) != null) {
                                labelWidth = Math.max(labelWidth, this.itemFont.stringWidth(optionLabel));
                            }
                        }
                        labelWidth += padding << 1;
                    }
                    this.optionTextWidths[i] = labelWidth;
                    totalWidth += valueWidth + labelWidth;
                }
                // Bars are 6 pixels wide, 7 apart, one per level above 0: five levels with padding
                // 4 give 6 + 3*7 + 8 = 35 pixels, matching drawSlider.
                if (this.itemTypes[i] == 4) {
                    final int sliderWidth = 6 + (this.optionCounts[i] - 2) * 7 + (padding << 1);
                    this.valueWidths[i] = sliderWidth;
                    this.optionTextWidths[i] = 0;
                    totalWidth += sliderWidth;
                }
                int wrapIconWidth = 0;
                int wrapIconRows = 0;
                // In mode 1 the icon covers enough text lines to reach its height: a 30-pixel icon
                // with 14-pixel lines covers (29/14)+1 = 3 lines.
                if (this.layoutMode == 1) {
                    if (this.itemImages[i] != null) {
                        wrapIconWidth = this.itemImages[i][0].getWidth() + (padding << 1);
                        wrapIconRows = (this.itemImages[i][0].getHeight() - 1) / (this.textFontHeight + 4) + 1;
                    }
                    if (this.itemSprites[i] != null) {
                        wrapIconWidth = this.itemSprites[i].getWidth() + (padding << 1);
                        wrapIconRows = (this.itemSprites[i].getHeight() - 1) / (this.textFontHeight + 4) + 1;
                    }
                    this.iconRowCounts[i] = wrapIconRows;
                }
                if (this.layoutMode == 0) {
                    totalWidth += itemIconWidth;
                }
                String[] lines = this.itemTexts[i];
                String label;
                // A pending label is wrapped in mode 1 to the width left after padding and value
                // columns, or kept as one line in mode 0 where the marquee handles overflow; it is
                // then cleared and the lines are stored in itemTexts.
                if ((label = this.itemLabels[i]) != null) {
                    if (this.layoutMode != 0) {
                        final int wrapWidth = this.contentWidth - (padding << 1) - totalWidth;
                        ListMenu.wrapFont = ((this.layoutMode == 0) ? this.itemFont : this.textFont);
                        lines = wrapLines(label, wrapWidth, wrapIconWidth, wrapIconRows, true);
                    }
                    else {
                        lines = new String[] { label };
                    }
                }
                if (lines != null) {
                    int maxLineWidth = 0;
                    for (int l = 0; l < lines.length; ++l) {
                        final String line = lines[l];
                        int lineWidth;
                        if (this.layoutMode != 0) {
                            lineWidth = this.textFont.stringWidth(line);
                        }
                        else {
                            lineWidth = this.itemFont.stringWidth(line);
                        }
                        if (l < wrapIconRows) {
                            lineWidth += wrapIconWidth;
                        }
                        maxLineWidth = Math.max(maxLineWidth, lineWidth);
                    }
                    // Text is capped to the remaining width, so long mode 0 labels are cut by the
                    // clip and scrolled by the marquee.
                    final int textWidth = Math.min(maxLineWidth, this.contentWidth - totalWidth - (padding << 1));
                    this.itemTextWidths[i] = textWidth + (padding << 1);
                    totalWidth += this.itemTextWidths[i];
                    int textHeight;
                    if (this.layoutMode != 0) {
                        textHeight = this.textFontHeight * lines.length + 4 * lines.length;
                    }
                    else {
                        textHeight = this.itemFontHeight + 8;
                    }
                    itemHeight = Math.max(itemHeight, textHeight);
                    this.itemLabels[i] = null;
                    this.itemTexts[i] = lines;
                }
                else if (this.itemImages[i] == null && this.itemSprites[i] == null) {
                    itemHeight = 0;
                }
                if (this.layoutMode == 1 && lines == null) {
                    totalWidth += itemIconWidth;
                }
                // Slider and option items span the whole content width so their value columns sit
                // at the right edge.
                if (this.itemTypes[i] == 5 || this.itemTypes[i] == 4) {
                    totalWidth = this.contentWidth;
                }
                // Every visible mode 0 row has the same height, which selectItem relies on when
                // converting offsets to rows.
                if (this.layoutMode == 0 && itemHeight > 0) {
                    itemHeight = this.rowHeight;
                }
                this.itemBounds[i * 4 + 2] = totalWidth;
                this.itemBounds[i * 4 + 3] = itemHeight;
            }
            ++i;
        }
    }
    
    /**
     * Sizes a grid item: content-sized columns first, percentage columns from what is left, then
     * row heights from each row's tallest cell, snapped to the text line grid.
     */
    private void layoutGridItem(final int index) {
        int padding = 4;
        if (this.itemPadding != null && this.itemPadding[index] != -1) {
            padding = this.itemPadding[index];
        }
        final int innerWidth = this.contentWidth - (padding << 1);
        int totalHeight = 0;
        final int[] weights;
        final int columns = (weights = this.gridColumnWeights[index]).length;
        int cellCount = 0;
        if (this.gridLabels[index] != null) {
            cellCount = this.gridLabels[index].length;
        }
        else if (this.gridImages[index] != null) {
            cellCount = this.gridImages[index].length;
        }
        else if (this.gridSprites[index] != null) {
            cellCount = this.gridSprites[index].length;
        }
        // Cells are read row by row; cells beyond a whole number of rows are not laid out.
        final int rows = cellCount / columns;
        final int[] columnWidths = new int[columns];
        final int[] rowHeights = new int[rows];
        final String[][] cellLines = new String[cellCount][];
        this.gridColumnWidths[index] = columnWidths;
        this.gridRowHeights[index] = rowHeights;
        this.gridCellLines[index] = cellLines;
        // columns weighted -1 take their content width, the rest share what is left in percent
        int freeWidth = innerWidth;
        for (int column = 0; column < columns; ++column) {
            if (weights[column] == -1) {
                int columnWidth = 0;
                for (int cell = column; cell < cellCount; cell += columns) {
                    if (this.gridLabels[index] != null && this.gridLabels[index][cell] != null) {
                        final String label = this.gridLabels[index][cell];
                        columnWidth = Math.max(columnWidth, this.textFont.stringWidth(label));
                        cellLines[cell] = new String[] { label };
                    }
                    if (this.gridImages[index] != null && this.gridImages[index][cell] != null) {
                        columnWidth = Math.max(columnWidth, this.gridImages[index][cell].getWidth());
                    }
                    if (this.gridSprites[index] != null && this.gridSprites[index][cell] != null) {
                        columnWidth = Math.max(columnWidth, this.gridSprites[index][cell].getWidth());
                    }
                }
                columnWidth += 4;
                columnWidths[column] = columnWidth;
                freeWidth -= columnWidth;
            }
        }
        // Example: inner width 160 with weights [-1, 50, 50] and a 40-pixel first column give 44,
        // then 116 left split into 58 and 58.
        for (int column = 0; column < columns; ++column) {
            if (weights[column] != -1) {
                columnWidths[column] = freeWidth * weights[column] / 100;
            }
        }
        // Rounding losses from the percentages go to the last column so the columns fill the inner
        // width exactly.
        int remainder = innerWidth;
        for (int column = 0; column < columns; ++column) {
            remainder -= columnWidths[column];
        }
        columnWidths[columns - 1] += remainder;
        int cell = 0;
        for (int row = 0; row < rows; ++row) {
            int tallest = 0;
            int column = 0;
            while (column < columns) {
                // Weighted columns wrap their labels to the column width less 4; content-sized
                // columns keep the single line set in the first pass.
                if (weights[column] != -1) {
                    final int cellWidth = columnWidths[column] - 4;
                    if (this.gridLabels[index] != null && this.gridLabels[index][cell] != null) {
                        final String label = this.gridLabels[index][cell];
                        cellLines[cell] = wrapText(label, this.textFont, cellWidth);
                    }
                }
                // A cell's height comes from its sprite, else its image, else its lines times the
                // column's font height.
                if (this.gridSprites[index] != null && this.gridSprites[index][cell] != null) {
                    tallest = Math.max(tallest, this.gridSprites[index][cell].getHeight());
                }
                else if (this.gridImages[index] != null && this.gridImages[index][cell] != null) {
                    tallest = Math.max(tallest, this.gridImages[index][cell].getHeight());
                }
                else if (this.gridLabels[index] != null && this.gridLabels[index][cell] != null) {
                    int lineHeight = this.textFontHeight;
                    if (this.gridCellFonts != null && this.gridCellFonts[index] != null && this.gridCellFonts[index][column] != null) {
                        lineHeight = this.gridCellFonts[index][column].getHeight();
                    }
                    tallest = Math.max(tallest, cellLines[cell].length * lineHeight);
                }
                ++column;
                ++cell;
            }
            // 4 pixels are added and the row is rounded up to whole text lines: 20 pixels with a
            // 10-pixel font become 24, then 28.
            tallest += 4;
            final int snappedHeight = ((tallest - 1) / (this.textFontHeight + 4) + 1) * (this.textFontHeight + 4);
            rowHeights[row] = snappedHeight;
            totalHeight += snappedHeight;
        }
        this.itemBounds[index * 4 + 2] = innerWidth + (padding << 1);
        this.itemBounds[index * 4 + 3] = totalHeight;
    }
    
    /**
     * Advances the title sprite and scrolls the title's first line when it is wider than the text
     * column minus its 8 pixels of padding.
     */
    private void updateTitleMarquee(final int elapsed) {
        if (this.titleSprite != null) {
            this.titleSprite.advance(elapsed);
        }
        String[] lines = null;
        if (this.titleLines != null) {
            lines = this.titleLines;
        }
        if (lines != null) {
            this.marqueeTimer = this.titleMarqueeTimer;
            this.marqueePos = this.titleMarqueePos;
            this.marqueeDir = this.titleMarqueeDir;
            this.updateMarquee(elapsed, this.titleFont.stringWidth(lines[0]), this.titleTextWidth - 8);
            this.titleMarqueePos = this.marqueePos;
            this.titleMarqueeDir = this.marqueeDir;
            this.titleMarqueeTimer = this.marqueeTimer;
        }
    }
    
    /**
     * Every item's sprites animate each tick, but only the selected item's first text line gets a
     * marquee.
     */
    private void updateItem(final int index, final int elapsed) {
        if (this.itemSprites[index] != null && this.itemSprites[index] != null) {
            this.itemSprites[index].advance(elapsed);
        }
        if (this.valueSprites != null && this.valueSprites[index] != null) {
            this.valueSprites[index].advance(elapsed);
        }
        if (index == this.selectedIndex && this.itemTexts[index] != null) {
            this.marqueeTimer = this.itemMarqueeTimer;
            final String[] lines;
            if ((lines = this.itemTexts[index]) != null) {
                this.marqueePos = this.itemMarqueePos;
                this.marqueeDir = this.itemMarqueeDir;
                final int stringWidth = this.itemFont.stringWidth(lines[0]);
                int padding = 4;
                if (this.itemPadding != null && this.itemPadding[index] != -1) {
                    padding = this.itemPadding[index];
                }
                this.updateMarquee(elapsed, stringWidth, this.itemTextWidths[index] - (padding << 1));
                this.itemMarqueePos = this.marqueePos;
                this.itemMarqueeDir = this.marqueeDir;
            }
            this.itemMarqueeTimer = this.marqueeTimer;
        }
    }
    
    /**
     * Moves 1 pixel per 40 ms and bounces between -25 and overflow+25, handling several steps when
     * elapsed is large. drawItemText shifts only for positions from 0 to overflow, so the outer 25
     * steps are 1-second pauses at each end. Text that fits just resets the position.
     */
    private void updateMarquee(final int elapsed, final int textWidth, final int visibleWidth) {
        final int overflow;
        if ((overflow = textWidth - visibleWidth) <= 0) {
            this.marqueePos = 0;
            return;
        }
        final int limit = overflow + 25;
        this.marqueeTimer -= elapsed;
        while (this.marqueeTimer < 0) {
            if (this.marqueeDir == 1) {
                ++this.marqueePos;
            }
            else {
                --this.marqueePos;
            }
            if (this.marqueePos > limit) {
                this.marqueePos = limit;
                this.marqueeDir = 0;
            }
            else if (this.marqueePos < -25) {
                this.marqueePos = -25;
                this.marqueeDir = 1;
            }
            this.marqueeTimer += 40;
        }
    }
    
    private void drawBackground(final Graphics graphics, final int x, final int y, final int width, final int height) {
        drawGradient(graphics, x, y, width, height, this.backgroundColorTop, this.backgroundColorBottom, 4);
    }
    
    /**
     * Fills the panel, then draws the frame sprites: 0 to 3 at the corners, 7 and 5 tiled down the
     * left and right edges, 4 and 6 along the top and bottom, all spaced by sprite 0's size.
     */
    public final void drawGradientFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int cornerWidth = ListMenu.frameSprites[0].getWidth();
        final int cornerHeight = ListMenu.frameSprites[0].getHeight();
        drawGradient(graphics, x, y, width, height, this.frameColorStart, this.frameColorEnd, 4);
        // The clip is widened by one sprite size on each side so edge pieces may hang outside the
        // panel; the tiling clips below drop the far side so the last tile stops before the bottom
        // or right corner.
        graphics.setClip(x - cornerWidth, y - cornerHeight, width + 2 * cornerWidth, height + 2 * cornerHeight);
        ListMenu.frameSprites[0].draw(graphics, x, y);
        ListMenu.frameSprites[1].draw(graphics, x + width, y);
        ListMenu.frameSprites[2].draw(graphics, x, y + height);
        ListMenu.frameSprites[3].draw(graphics, x + width, y + height);
        graphics.setClip(x - cornerWidth, y - cornerHeight, width + 2 * cornerWidth, height + 1 * cornerHeight);
        for (int i = y; i < y + height; i += cornerHeight) {
            ListMenu.frameSprites[7].draw(graphics, x, i);
            ListMenu.frameSprites[5].draw(graphics, x + width, i);
        }
        graphics.setClip(x - cornerWidth, y - cornerHeight, width + 1 * cornerWidth, height + 2 * cornerHeight);
        for (int j = x; j < x + width; j += cornerWidth) {
            ListMenu.frameSprites[4].draw(graphics, j, y);
            ListMenu.frameSprites[6].draw(graphics, j, y + height);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws four one-pixel rings: offsets 0, 1 and 3 in colour 0 and offset 2 in the frame colour.
     * The clip is opened to the screen box because the border lies outside the list area.
     */
    private void drawBorder(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
        graphics.setColor(this.frameColorStart);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Index -2 tells the shared icon and text routines to use the title's image, sprite, lines and
     * font.
     */
    private void drawTitle(final Graphics graphics, final int x, final int y, final int height) {
        final int titleTextWidth = this.titleTextWidth;
        final int titleIconWidth = this.titleIconWidth;
        this.drawItemIcon(graphics, -2, x, y, titleIconWidth, height);
        this.drawItemText(graphics, -2, x + titleIconWidth, y, titleTextWidth, height);
    }
    
    /**
     * In mode 1 an item with text draws its icon inside the first text lines, so the text is not
     * shifted right by the icon width. The selected mode 0 row gets a full-width highlight,
     * coloured by focused.
     */
    private void drawItem(final Graphics graphics, final int index, final int x, final int y, final int width, final int height, final int left) {
        final int textWidth = this.itemTextWidths[index];
        int iconWidth = this.itemIconWidths[index];
        if (this.layoutMode == 1 && textWidth > 0) {
            iconWidth = 0;
        }
        if (index == this.selectedIndex && this.layoutMode == 0) {
            if (this.focused) {
                graphics.setColor(9486550);
            }
            else {
                graphics.setColor(65280);
            }
            graphics.fillRect(left + this.contentLeft, y, this.contentWidth, height);
        }
        this.drawItemIcon(graphics, index, x, y, this.itemIconWidths[index], height);
        this.drawItemText(graphics, index, x + iconWidth, y, textWidth, height);
        if (this.itemTypes[index] == 5) {
            this.drawOption(graphics, index, x, y, width, height);
        }
        if (this.itemTypes[index] == 4) {
            this.drawSlider(graphics, index, x, y, width, height);
        }
    }
    
    /**
     * Picks the icon frame: 0 normal, 1 selected, 2 for any other state, and 3 for a slider or
     * option at selection 0 unless its line equals GameEngine.getString(33). Image arrays are
     * indexed by this frame, so they need entries for each frame used.
     */
    private void drawItemIcon(final Graphics graphics, final int index, final int x, final int y, final int width, final int height) {
        final boolean isTitle;
        int frame;
        if (!(isTitle = (index == -2)) && this.layoutMode != 1) {
            if (this.itemStates[index] == 0) {
                frame = ((this.selectedIndex == index) ? 1 : 0);
            }
            else {
                frame = 2;
            }
            if ((this.itemTypes[index] == 5 || this.itemTypes[index] == 4) && this.itemSelections[index] == 0 && this.itemTexts[index] != null && !this.itemTexts[index][this.lineIndex].equals(GameEngine.getString(33))) {
                frame = 3;
            }
        }
        else {
            frame = 0;
        }
        Image image = null;
        if (isTitle) {
            image = this.titleImage;
        }
        else if (this.itemImages[index] != null) {
            image = this.itemImages[index][frame];
        }
        if (image != null) {
            final int drawX = x + (width - image.getWidth() >> 1);
            int drawY = y;
            // In mode 1 an icon next to longer text is centred in the block of lines it covers,
            // otherwise top-aligned. Example: 3 lines of 14 pixels give a 38-pixel block, so a
            // 30-pixel icon moves down 4.
            if (!isTitle && this.layoutMode != 0) {
                if (this.itemTexts[index] != null && this.itemTexts[index].length > this.iconRowCounts[index]) {
                    int blockHeight = this.iconRowCounts[index] * (this.textFontHeight + 4) - 4;
                    if (image.getHeight() > blockHeight) {
                        blockHeight += 4;
                    }
                    drawY += blockHeight - image.getHeight() >> 1;
                }
            }
            else {
                drawY += height - image.getHeight() >> 1;
            }
            graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        Sprite2 sprite;
        if (isTitle) {
            sprite = this.titleSprite;
        }
        else {
            sprite = this.itemSprites[index];
        }
        if (sprite != null) {
            // The sprite frame is set only when it changes, so its animation is not restarted on
            // every paint.
            if (frame != sprite.currentFrame) {
                sprite.setFrame(frame, -1, true);
            }
            final int drawX = x + (width - sprite.getWidth() >> 1);
            int drawY = y;
            if (!isTitle && this.layoutMode != 0) {
                if (this.itemTexts[index] != null && this.itemTexts[index].length > this.iconRowCounts[index]) {
                    int blockHeight = this.iconRowCounts[index] * (this.textFontHeight + 4) - 4;
                    if (sprite.getHeight() > blockHeight) {
                        blockHeight += 4;
                    }
                    drawY += blockHeight - sprite.getHeight() >> 1;
                }
            }
            else {
                drawY += height - sprite.getHeight() >> 1;
            }
            sprite.draw(graphics, drawX + sprite.getOriginX(), drawY + sprite.getOriginY());
        }
    }
    
    /**
     * Mode 1 item text is drawn line by line within the clip; titles and mode 0 rows draw only
     * their first line, vertically centred and scrolled by the marquee when too wide.
     */
    private void drawItemText(final Graphics graphics, final int index, final int x, final int y, final int width, final int height) {
        int padding = 4;
        String[] lines;
        if (index == -2) {
            lines = this.titleLines;
        }
        else {
            if (this.itemPadding != null && this.itemPadding[index] != -1) {
                padding = this.itemPadding[index];
            }
            lines = this.itemTexts[index];
        }
        if (lines != null) {
            int textX = x + padding;
            BitmapFont bitmapFont;
            int fontHeight;
            if (index == -2) {
                bitmapFont = this.titleFont;
                fontHeight = this.titleFontHeight;
            }
            else if (this.layoutMode != 0) {
                bitmapFont = this.textFont;
                fontHeight = this.textFontHeight;
            }
            else {
                bitmapFont = this.itemFont;
                fontHeight = this.itemFontHeight;
            }
            // The selected item and the title share one fixed colour, normal items use textColor
            // and disabled ones a fixed grey; any other state keeps the colour already set.
            if (index == this.selectedIndex) {
                graphics.setColor(16777215);
            }
            else if (index == -2) {
                graphics.setColor(16777215);
            }
            else if (this.itemStates[index] == 0) {
                graphics.setColor(this.textColor);
            }
            else if (this.itemStates[index] == 1) {
                graphics.setColor(3355443);
            }
            if (index != -2 && this.layoutMode == 1) {
                // only the lines inside the current clip are drawn
                final int lineHeight = fontHeight + 4;
                final int top = y;
                final int clipY = graphics.getClipY();
                final int clipHeight = graphics.getClipHeight();
                int firstLine = 0;
                if (top < clipY) {
                    firstLine = (clipY - top) / lineHeight;
                }
                final int remaining = clipY + clipHeight - (top + firstLine * lineHeight);
                final int lastLine = Math.min(firstLine + ((remaining == 0) ? 0 : ((remaining - 1) / lineHeight + 1)), this.itemTexts[index].length);
                int iconWidth = 0;
                int iconRows = 0;
                if (this.layoutMode == 1) {
                    iconWidth = this.itemIconWidths[index];
                    iconRows = this.iconRowCounts[index];
                }
                for (int line = firstLine; line < lastLine; ++line) {
                    final String text = this.itemTexts[index][line];
                    int lineX = textX;
                    final int lineY = top + lineHeight * line;
                    // Lines beside the icon are indented past it; the rest may be centred by
                    // alignment bit 1, with the padding removed from the centring offset.
                    if (line < iconRows) {
                        lineX += iconWidth;
                    }
                    else {
                        final boolean hasAlign = this.itemAlignFlags != null && this.itemAlignFlags[index] != -1;
                        if ((hasAlign && (this.itemAlignFlags[index] & 0x1) != 0x0) || (!hasAlign && (this.alignFlags & 0x1) != 0x0)) {
                            lineX += (width - bitmapFont.stringWidth(text) >> 1) - padding;
                        }
                    }
                    bitmapFont.drawString(graphics, text, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                final int textY = y + (height - fontHeight >> 1);
                boolean fits = false;
                final int stringWidth;
                if ((stringWidth = bitmapFont.stringWidth(lines[0])) <= width - padding * 2) {
                    fits = true;
                }
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                // Overflowing text gets a clip matching its inner text box intersected with the
                // old clip, never with negative size, then shifts left by the marquee position,
                // capped at the overflow.
                if (!fits) {
                    final int clipRight = clipX + clipWidth;
                    final int clipBottom = clipY + clipHeight;
                    final int left = Math.max(clipX, textX);
                    final int top = Math.max(clipY, y);
                    graphics.setClip(left, top, Math.max(left, Math.min(clipRight, textX + (width - padding * 2))) - left, Math.max(top, Math.min(clipBottom, y + height)) - top);
                    if (index == -2) {
                        if (this.titleMarqueePos >= 0) {
                            textX -= Math.min(stringWidth - (this.titleTextWidth - (padding << 1)), this.titleMarqueePos);
                        }
                    }
                    else if (index == this.selectedIndex && this.itemMarqueePos >= 0) {
                        textX -= Math.min(stringWidth - (this.itemTextWidths[index] - (padding << 1)), this.itemMarqueePos);
                    }
                }
                bitmapFont.drawString(graphics, lines[0], textX, textY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }
    
    /**
     * Bars sit at the left of the value column, bottoms aligned just under the text line and
     * growing in height. Example: font 12 and 4 steps give bars 3, 6, 9 and 12 pixels; filled bars
     * up to the current level use one colour, the rest colour 0.
     */
    private void drawSlider(final Graphics graphics, final int index, int x, final int y, final int width, final int height) {
        int padding = 4;
        if (this.itemPadding != null && this.itemPadding[index] != -1) {
            padding = this.itemPadding[index];
        }
        x += width - this.optionTextWidths[index] - this.valueWidths[index];
        final int steps = this.optionCounts[index] - 1;
        final int value = this.itemSelections[index];
        for (int i = 1; i <= steps; ++i) {
            final int barX = x + (i - 1) * 7 + padding;
            final int baseY = y + (height + this.itemFontHeight >> 1);
            final int barHeight = this.itemFontHeight / steps * i;
            if (value >= i) {
                graphics.setColor(16711680);
            }
            else {
                graphics.setColor(0);
            }
            graphics.fillRect(barX, baseY - barHeight, 6, barHeight);
        }
    }
    
    /**
     * The value image or sprite is centred in the value column left of the label column, and the
     * option label follows after padding, vertically centred in the item font.
     */
    private void drawOption(final Graphics graphics, final int index, final int x, final int y, final int width, final int height) {
        int padding = 4;
        if (this.itemPadding != null && this.itemPadding[index] != -1) {
            padding = this.itemPadding[index];
        }
        final int labelWidth = this.optionTextWidths[index];
        final int valueWidth = this.valueWidths[index];
        final int valueX = x + width - labelWidth - valueWidth;
        final int selection = this.itemSelections[index];
        Image image;
        if (this.optionImages[index] != null && (image = this.optionImages[index][selection]) != null) {
            graphics.drawImage(image, valueX + (valueWidth >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.valueSprites[index] != null) {
            final Sprite2 sprite = this.valueSprites[index];
            if (selection != sprite.currentFrame) {
                sprite.setFrame(selection, -1, true);
            }
            sprite.draw(graphics, valueX + sprite.getOriginX() + (valueWidth - sprite.getWidth() >> 1), y + sprite.getOriginY() + (height - sprite.getHeight() >> 1));
        }
        final String label;
        if (this.optionLabels[index] != null && (label = this.optionLabels[index][selection]) != null) {
            final int labelX = valueX + valueWidth + padding;
            final int labelY = y + (height - this.itemFontHeight >> 1);
            this.itemFont.drawString(graphics, label, labelX, labelY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Re-registers the command keys with GameEngine, leaving out slot 0 when the selected item is
     * disabled. Mode 1 also jumps back to the top.
     */
    private void resetInput() {
        GameEngine.clearCommands();
        int state = 0;
        if (this.itemStates != null && this.selectedIndex < this.itemStates.length && this.selectedIndex != -1) {
            state = this.itemStates[this.selectedIndex];
        }
        if (this.keyCodes[0] != -1 && state != 1) {
            GameEngine.addCommand(this.keyCodes[0], 0);
        }
        if (this.keyCodes[1] != -1) {
            GameEngine.addCommand(this.keyCodes[1], 0);
        }
        if (this.layoutMode == 1) {
            this.scrollOffset = 0;
        }
        this.itemMarqueeTimer = 0;
    }
    
    /**
     * Searches forward with wraparound and checks index itself last, returning -1 after a full lap
     * with nothing found. Example: 4 items with 1 and 3 selectable, from 3 it finds 1; from -1 the
     * search starts at 0.
     */
    public final int nextSelectable(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        int remaining = this.itemCount;
        do {
            index = (index + 1) % this.itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!this.isSelectable(index));
        return index;
    }
    
    private int previousSelectable(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        // -1 is treated as 0 so the backward search begins at the last item.
        if (index == -1) {
            index = 0;
        }
        int remaining = this.itemCount;
        do {
            index = (index + this.itemCount - 1) % this.itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!this.isSelectable(index));
        return index;
    }
    
    /**
     * Empty slots (-1), grids (6) and other types are skipped by navigation and by the selection
     * fix in setSize.
     */
    private boolean isSelectable(final int index) {
        return this.itemTypes[index] == 0 || this.itemTypes[index] == 3 || this.itemTypes[index] == 4 || this.itemTypes[index] == 5 || this.itemTypes[index] == 7;
    }
    
    // "\\n" in the text forces a line break; the first iconRows lines are shortened by iconWidth
    private static String[] wrapLines(final String text, int width, final int iconWidth, final int iconRows, final boolean useBitmapFont) {
        // When a line has no space to break at, it is broken after one of these characters
        // instead.
        final char[] breakChars = { '.', '/' };
        if (useBitmapFont) {
            // Room is kept for the font's shadow so the last glyph's shadow still fits.
            width -= ListMenu.wrapFont.shadowOffset();
        }
        int start = 0;
        int lineEnd = 0;
        final int length = text.length();
        final Vector<String> vector = new Vector<String>();
        int lineCount = 0;
        // Empty text still yields one empty line so callers always get a first line.
        if (text.length() == 0) {
            vector.addElement(text);
        }
        while (lineEnd < length) {
            if ((lineEnd = text.indexOf("\\n", start)) == -1) {
                lineEnd = length;
            }
            boolean lastPiece = false;
            while (!lastPiece) {
                int pos = start;
                int lineWidth = 0;
                int lastSpace = -1;
                int maxWidth = width;
                if (lineCount < iconRows) {
                    maxWidth -= iconWidth;
                }
                // Characters are added until the width limit is reached or the segment ends; the
                // last space seen is remembered as a break point. Example with 10-pixel glyphs and
                // width 50: "ab cd ef" becomes "ab" and "cd ef".
                while (lineWidth < maxWidth && pos < lineEnd) {
                    final char character = text.charAt(pos);
                    if (useBitmapFont) {
                        lineWidth += ListMenu.wrapFont.charWidth(character);
                    }
                    else {
                        lineWidth += ListMenu.fallbackFont.charWidth(character);
                    }
                    ++pos;
                    if (character == ' ') {
                        lastSpace = pos;
                    }
                }
                // The rest of the segment fits, so it is the final piece before the break marker.
                if (pos == lineEnd && lineWidth <= maxWidth) {
                    lastPiece = true;
                }
                else if (lastSpace != -1) {
                    pos = lastSpace - 1;
                }
                else {
                    // no space: break after the last '.' or '/' if there is one
                    --pos;
                    boolean found = false;
                    for (int k = pos; k > start && !found; --k) {
                        final char character = text.charAt(k);
                        int b = breakChars.length;
                        while (--b >= 0 && !found) {
                            if (character == breakChars[b]) {
                                pos = k + 1;
                                found = true;
                            }
                        }
                    }
                }
                vector.addElement(text.substring(start, pos));
                ++lineCount;
                // After a segment's last piece, the two characters of the break marker are
                // skipped.
                if (lastPiece && pos < length) {
                    pos += 2;
                }
                else if (lastSpace != -1) {
                    ++pos;
                }
                start = pos;
            }
        }
        final String[] lines = new String[vector.size()];
        for (int k = 0; k < lines.length; ++k) {
            lines[k] = vector.elementAt(k);
        }
        // The static font reference is cleared so it does not outlive this call.
        if (useBitmapFont) {
            ListMenu.wrapFont = null;
        }
        else {
            ListMenu.fallbackFont = null;
        }
        return lines;
    }
    
    /**
     * Starts the 500 ms opening animation that update counts down and paint uses to grow the
     * frame.
     */
    public final void startOpening() {
        this.openTimer = 500;
    }
    
    /**
     * True once the opening animation has finished and the title and items are drawn.
     */
    public final boolean isReady() {
        return this.openTimer <= 0;
    }
    
    /**
     * Expects at least eight sprites, indexed as drawGradientFrame uses them: corners 0 to 3, top
     * 4, right 5, bottom 6, left 7.
     */
    public static void setFrameSprites(final Sprite2[] frameSprites) {
        ListMenu.frameSprites = frameSprites;
    }
    
    /**
     * Drops a queued action so handleKey accepts keys again, and stops any held scroll.
     */
    public final void cancelAction() {
        this.actionPending = false;
        this.scrollDirection = 0;
    }
}
