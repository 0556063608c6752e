/*
 * Loads a packed data resource at construction (offset tables, texts, sprite cell and group
 * descriptors, animations and an optional screen and key-map section), keeps images from a second
 * image pack loaded by reference count, and then starts a thread that runs the whole game in
 * run(). That thread shows the logo countdown and a sound prompt, then loops between the title
 * menu (screenState 100, where selectOption feeds onCommand) and play (screenState 101, where keys
 * go to the BattleController). Dialogs are modal: selectOption, showOptions and runSubMenu block
 * the game thread, set shared fields such as optionItems, currentLines, menuMode and menuFlags,
 * and call repaintNow so paint() draws from those fields at once. Key callbacks only set heldKey
 * and keyPending; pollKey turns them into at most one event per frame with a repeat delay, so the
 * loops poll once per frame.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Main canvas: loads the resources, draws the menus and dialogs and runs the
 * game thread.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
  /**
   * Holds the full text of each wrapped dialog line while showOptions types it out into
   * currentLines; drawMenu sums the lengths of these lines to tell when typing has finished.
   */
  private String[] textLines;

  /**
   * selectOption stores its allowCancel argument here; drawOptionList draws the bottom-right
   * cursor sprite only while it is true.
   */
  private boolean allowCancel;// 显示菜单允许取消

  /**
   * Whether the loading screen is active.
   */
  protected boolean loadingActive;// 是否加载状态

  /**
   * Whether this canvas is not visible to the user.
   */
  private boolean paused;// 不可见状态

  /**
   * playMusic does nothing while this is false, so stopping music needs it briefly set to true
   * (see onCommand row 2).
   */
  protected boolean soundOn;// 声音开关
  /**
   * requesting the exit of the main thread.
   */
  private boolean exitRequested;// 游戏退出标记

  protected boolean redrawPending;

  private int startX;// 画面进入过渡动画参数
  /**
   * paint recomputes this each frame as screenHeight minus twice animPos, so the bottom bar grows
   * upward as the top bar grows downward.
   */
  private int barBottomY;// 过渡动画底部黑色条的Y坐标

  /**
   * paint draws the black bars only while this is positive; runTransition sets 1 when closing the
   * bars and -1 when it has opened them.
   */
  private byte barState;// 过渡动画状态

  /**
   * Each paint with a positive value decrements it and shifts the whole frame; the paint that
   * brings it to 0 uses no offset.
   */
  protected byte shakeTimer;// 震动动画计时器

  /**
   * Static so other classes can read it without a canvas reference; the static block sets
   * defaults, the resource's screen section may replace them, and the constructor then sets 240 by
   * 320.
   */
  static short screenHeight;// 屏幕高度
  /**
   * 屏幕宽度
   */
  static short screenWidth;// 屏幕宽度

  static {
    // Defaults in effect until the constructor reads the resource.
    screenWidth = 128;

    screenHeight = 128;

  }

  protected Font font;// 当前字体

  /**
   * Indexed by image id; an entry stays null until adjustImageRefs loads it and is nulled again
   * when its count in imageRefCounts drops to 0 or below, and drawCell draws nothing for a null
   * entry.
   */
  private Image[] images;// 加载的图片资源数组

  /**
   * Created in run() after the logo countdown; paint (states 2 and 101, shake, dialogs) and every
   * dialog method dereference it, so none of them may run before that point.
   */
  private BattleController game;

  /**
   * Sub-sprites to paint as an overlay.
   */
  private int[] overlaySprites;// 叠加层的子图集

  /**
   * Pairs of bytes, raw code then replacement; keyPressed swaps the first matching raw code before
   * any other handling.
   */
  private byte[] keyMap;// 按键映射表
  /**
   * Value of the most recent key.
   */
  private int heldKey;// 最后一次有效按键值

  /**
   * Time left until handling the next repeated keyDown event.
   */
  private byte repeatTimer;// 重复触发该按键剩余时间
  /**
   * Timer to enforce a gap between key release and the next keyDown event.
   */
  private byte releaseDelay;// 该按键已释放冷却时间

  /**
   * The three players are made in the constructor from /1.mid, /2.mid and /3.mid; playMusic starts
   * one at a time and stops the other two.
   */
  private Player track1Player;// midi音效播放器1
  private Player track2Player;// midi音效播放器2
  private Player track3Player;// midi音效播放器3

  /**
   * Sub-sprites of the main menu.
   */
  private Vector panelSprites;

  /**
   * Holds texts[3] wrapped to screenWidth - 8, built once in run(), which then nulls texts[3]; the
   * help screen (screenState 3) draws from here.
   */
  private String[] wrappedTexts;// 第三个菜单的文字

  private short flashOffset;// 过渡动画参数，偏移

  /**
   * Top edge for the mode 5 scrolling panel; drawMenu clips rows at or above it to a thin strip.
   */
  private short scrollTop;// 滚动区域顶部

  /**
   * playWipe reads it to pick the wave width and resets it to 0 when done; paint draws the wave
   * only in mode 0.
   */
  protected byte transitionMode;// 动画过渡模式

  /**
   * optionDialog, selecting and listOpen each make drawOptionList draw a different two-row dialog
   * in screenState 101 in place of the plain menu list; onCommand sets the flag before
   * selectOption and clears it after.
   */
  private boolean optionDialog;// 选项对话框显示中

  /**
   * Frame index into mainSprites. run() counts it down from 10 to 0 during the splash, where
   * screen 0 prints it as a countdown, then steps it up through the logo frames; keyPressed
   * shortens the countdown.
   */
  private byte fadeLevel;// LOGO动画帧

  /**
   * Sub-sprites of a small dialog box.
   */
  private Vector dialogSprites;// 对话框的图像

  private boolean selecting;// 正在打开左右两个按钮的菜单

  /**
   * Like the other sprite vectors, holds [short[] image ids, int[] frames] as filled by
   * loadSprites; drawSpriteVector reads element 1.
   */
  public Vector frameSprites;// 一部分框的图像

  /**
   * Sub-sprites of some item icons.
   */
  public Vector iconSprites;// 一部分图像的图集

  /**
   * One value per screen row, set by playWipe from the negated result of game.randomInt(50); paint
   * shifts each row's black line by it.
   */
  public byte[] waveOffsets;// 波浪过渡偏移

  private boolean listOpen;// 列表对话框显示中

  /**
   * Colour used to redraw the finished lines in dialog modes 1 and 2; showOptions steps it through
   * a short fade.
   */
  private int textColor;// 剧情文字颜色

  private boolean loadingText;// 等待按键提示显示中

  /**
   * Frames of sub-sprites.
   */
  private int[] spriteCells;// 子图像的帧

  /**
   * Overlay effect type.
   */
  private byte overlayType;// 叠加层效果类型

  /**
   * Arrays of frame indices for each animation.
   */
  private int[][] spriteGroups;// 各动画的序号帧

  protected int[] tileIndices;

  /**
   * For each image, the number of sprite frames using it.
   */
  private byte[] imageRefCounts;// 每个动画引用该图片的次数

  private byte[] imageData;// 图片包数据

  /**
   * panelWidth, panelHeight and panelY describe the showOptions panel; paint uses them for the
   * text clip and for placing extra options.
   */
  private short panelHeight;// 菜单高度

  /**
   * Selection index within {@link #extraItems}
   */
  private byte extraSelected;// 菜单多余的那一行的选中项

  private byte menuFlags;// 菜单按键配置,1开启B键，2开启A键，4显示退出提示，8结束后刷新

  private short panelWidth;// 菜单宽度

  /**
   * Top of the dialog text; in mode 5 showOptions moves it upward each frame to slide the panel
   * in.
   */
  private short panelY;// 菜单顶部Y坐标

  /**
   * Height of the font.
   */
  protected byte lineHeight;// 字体高度

  /**
   * Level loading progress (1-100), or -1 after loading, or 0 to disable
   * drawing the progress bar.
   */
  protected byte loadProgress;// 加载进度条，0为加载完，不显示动画

  /**
   * Number of menu items to display.
   */
  private int pageCount;// 游戏中各显示菜单行数，个数

  /**
   * Visible row count for drawOptionList; 0 or less means all rows.
   */
  private byte visibleCount;// 菜单可见行数

  /**
   * menuX and menuY hold selectOption's left and top; a negative value makes drawOptionList centre
   * the list on that axis.
   */
  private int menuX;// 菜单X坐标

  private int menuY;// 菜单Y坐标

  /**
   * Sprite frames of type 2 animations.
   */
  protected int[][][] animationFrames;// 动画帧数据

  /**
   * Mapping of type 2 animations to sprite frames.
   */
  protected int[] animationIds;// 动画序号

  /**
   * the index of a menu item that the user has selected.
   */
  public int selectedIndex;// 用于记录当前游戏中菜单选择的行数

  /**
   * Animation position.
   */
  public short animPos;// 动画播放位置

  /**
   * Rows read from the header of the data resource. As used here, row 1 holds byte offsets of
   * frame tables, row 3 byte offsets of images in the image pack, row 4 offsets of sprite records
   * and row 5 offsets of levels.
   */
  private int[][] tableOffsets;// 资源偏移表
  /**
   * Screen state.
   */
  private byte screenState;// 当前屏幕状态

  /**
   * -1 once the held key has been released, else 0.
   */
  private int keyPending;// 按键是否已释放

  /**
   * Index of the line being typed in showOptions; drawMenu draws it and, once it is typed, the
   * line before.
   */
  private int lineIndex;// 当前加载完备的文本菜单行号

  /**
   * Animation tick counter.
   */
  public int tickCount;// 帧数
  /**
   * Chooses panel position and text width in showOptions, frame art and line height in drawMenu,
   * and text placement in paint; callers set it before showOptions and reset it to 0 after.
   */
  protected byte menuMode;// 对话框模式

  protected Vector itemSprites;// 物品图集数据

  private Vector popupSprites;// 弹出窗口显示的图集

  /**
   * Incremented for every character typed; drawMenu compares it with line lengths to decide which
   * lines are complete.
   */
  public byte charsRevealed;// 已加载完备的字数

  /**
   * Set after prepareMenus loads every table and dialog sprite, so later calls return at once.
   */
  private boolean menuLoaded;// 是否已预加载游戏内菜单图像数据

  /**
   * Menu screen text.
   */
  protected String[] texts;// 菜单文本框内容

  /**
   * Path to resource with images for the sprite systems.
   */
  private String imageResPath;// 小数据包图片路径

  /**
   * Non-null only while a showOptions dialog is open; paint draws the dialog panel only then, and
   * showOptions nulls it before returning.
   */
  private String[] currentLines;// 对话框/菜单显示文本 逐渐显现

  /**
   * The actual items displayed to the user for the current menu.
   */
  private String[] optionItems;// 菜单全部显示文本 不变

  /**
   * Selectable labels to draw after the menu items.
   */
  private String[] extraItems;// 菜单显示文本额外多出来的一行

  private String dataResourcePath = "/res.png";// 数据包路径

  /**
   * Main game thread.
   */
  private Thread gameThread;// 游戏主线程

  /**
   * Sub-sprites of the main menu graphics.
   */
  private Vector mainSprites;// LOGO图集数据

  /**
   * Sub-sprites of the list dialog.
   */
  private Vector listSprites;// 信息总览的图像

  public Vector cursorSprites;// 游戏中鼠标显示的图集

  /**
   * Sets default state, then reads the data resource in a fixed order: header, offset tables, one
   * skipped string, texts, tile indices, sprite cells, sprite groups, animations and the optional
   * screen section. The image pack and the MIDI players follow, then sprite record 0, and the
   * thread starts last so run() sees every field set.
   */
  public MainCanvas() {

    // 图片包路径

    imageResPath = "/resimg.png";

    loadingActive = true;

    keyMap = null;

    heldKey = 0;

    repeatTimer = 0;

    releaseDelay = 0;

    keyPending = 0;

    tickCount = 0;

    font = Font.getFont(Font.FACE_SYSTEM,

        Font.STYLE_PLAIN, Font.SIZE_SMALL);

    lineHeight = 20;

    cursorSprites = new Vector();

    mainSprites = new Vector();

    listSprites = new Vector();

    exitRequested = false;

    paused = false;

    allowCancel = true;

    optionItems = null;

    dialogSprites = new Vector();

    frameSprites = new Vector();

    iconSprites = new Vector();

    panelSprites = new Vector();

    itemSprites = new Vector();

    popupSprites = new Vector();

    menuMode = 0;

    flashOffset = 0;

    textColor = 0;

    fadeLevel = 10;

    soundOn = false;

    currentLines = null;

    extraItems = null;

    overlaySprites = null;

    lineIndex = 0;

    charsRevealed = 0;

    overlayType = -1;

    barState = -1;

    startX = 0;

    barBottomY = 0;

    try {

      DataInputStream ds = new DataInputStream(

          this.getClass().getResourceAsStream(

              dataResourcePath));

      // The header int packs the table count in its top byte and the screen-section flag in bit
      // 23; for example 0x06800000 gives six tables with a screen section.
      int tableLength = ds.readInt();// 全局配置

      boolean hasScreenSection = ((tableLength >> 23) & 1) != 0;

      // Each table is an int array with its own short length, read by readArray with length 0.
      tableOffsets = new int[tableLength >> 24][];
      // 加载图集

      for (int a = 0; a < tableOffsets.length; ++a)

        tableOffsets[a] = (int[]) readArray(ds, 0, 1);

      // One image slot for each offset in table 3.
      images = new Image[tableOffsets[3].length];// 图片数组

      // Every count starts at 1, so the first pass with the load bit set (loadSprites below, mode
      // 3) loads every image in the pack, not only those of sprite record 0.
      imageRefCounts = new byte[images.length];

      for (int i = 0; i < imageRefCounts.length; ++i)// 初始化引用计数

        imageRefCounts[i] = 1;

      // Reads and discards a string that precedes the texts.
      ds.readUTF();

      // 加载文本
      texts = (String[]) readArray(ds, 0, 0);

      tileIndices = (int[]) readArray(ds, 0, 1);

      // 加载子动画集

      spriteCells = new int[ds.readShort() << 1];

      spriteCells = (int[]) readArray(ds, spriteCells.length,

          1);

      // 加载动画集

      int count = ds.readShort();

      spriteGroups = new int[count][];

      for (int a = 0; a < count; ++a)

        spriteGroups[a] = (int[]) readArray(ds, 0, 1);

      // The count is stored as a byte and taken as unsigned; a byte of -56 becomes 200.
      int animationCount = ds.readByte();

      if (animationCount < 0) {

        animationCount += 256;

      }

      animationIds = new int[animationCount];

      animationFrames = new int[animationCount][][];

      for (int a = 0; a < animationCount; ++a) {

        animationIds[a] = ds.readInt();

        int numFrames = ds.readByte();

        animationFrames[a] = new int[numFrames][];

        for (int b = 0; b < numFrames; ++b)

          animationFrames[a][b] = (int[]) readArray(ds, 0, 1);

      }

      // The screen section holds a skipped byte, width and height as shorts, a key count and then
      // keyCount pairs of bytes for keyMap.
      if (hasScreenSection) {

        ds.readByte();

        screenWidth = ds.readShort();

        screenHeight = ds.readShort();

        byte keyCount = ds.readByte();

        if (keyCount > 0) {

          keyMap = (byte[]) readArray(ds, keyCount << 1, 3);

        }

      }

      ds.close();

      ds = new DataInputStream(this.getClass()

          .getResourceAsStream(imageResPath));

      int imageLength = ds.readInt();

      imageData = new byte[imageLength + 4];

      ds.read(imageData, 4, imageLength - 4);

      ds.close();

      // These fixed values replace both the static defaults and any size read from the screen
      // section.
      screenWidth = 240;

      screenHeight = 320;

      // Player creation shares one try, so a failure leaves that player and any after it null and
      // the constructor carries on.
      try {

        track1Player = Manager.createPlayer(this

            .getClass().getResourceAsStream("/1.mid"),

            "audio/midi");

        track2Player = Manager.createPlayer(this

            .getClass().getResourceAsStream("/2.mid"),

            "audio/midi");

        track3Player = Manager.createPlayer(this

            .getClass().getResourceAsStream("/3.mid"),

            "audio/midi");

      } catch (Exception e) {

      }

      // Loads sprite record 0 for the logo; through the initial counts above this pass also loads
      // every image.
      loadSprites(0, mainSprites, true);// 加载图集

      // Started last so the thread sees fully loaded tables; if anything above throws, the
      // exception is swallowed and the thread is not started.
      gameThread = new Thread(this);

      gameThread.start();

    } catch (Exception e) {
    }

  }

  /**
   * Draws rows centred in a box text width + 16 wide, each row lineHeight + 2 tall, with y first
   * moved up 40. A negative x or y centres the box on that axis. With useArgs the row equal to
   * index is highlighted, otherwise the row equal to selectedIndex, and cursor sprite frame 26
   * marks the highlighted row.
   */
  private void drawMenuList(Graphics g, String[] items,

      int x, int y, int count, int index,

      boolean useArgs) {

    y -= 40;

    int[] tw = new int[items.length];

    int textWidth = measureItems(items, tw);

    int boxWidth = textWidth + 16;

    if (count <= 0)

      count = items.length;

    final int height = lineHeight + 2;

    int boxHeight = height * count;

    if (x < 0) {

      x = ((screenWidth - boxWidth) >> 1);

    }

    if (y < 0) {

      y = ((screenHeight - boxHeight) >> 1);

    }

    // The window starts so the selected row is the last visible one: with count 3 and
    // selectedIndex 4, rows 2, 3 and 4 are drawn; a selectedIndex below count starts it at 0.
    int first = selectedIndex - count + 1;

    if (first < 0)

      first = 0;

    int yPos = y + 1;

    int xPos = x + (boxWidth >> 1);

    for (int a = 0; a < count; ++a) {

      // The modulo keeps j inside items when first plus count runs past the end.
      final int j = (a + first) % items.length;

      if (useArgs) {

        if (j == index) {

          drawOutlineText(g, items[j],

              xPos - (tw[j] >> 1), yPos, 14994242,

              2889988);

        } else {

          drawOutlineText(g, items[j],

              xPos - (tw[j] >> 1), yPos, 8080137,

              2889988);

        }

      } else {

        if (j == selectedIndex) {

          drawOutlineText(g, items[j],

              xPos - (tw[j] >> 1), yPos, 14994242,

              2889988);

        } else {

          drawOutlineText(g, items[j],

              xPos - (tw[j] >> 1), yPos, 8080137,

              2889988);

        }

      }

      if (useArgs) {

        if (j == index) {

          drawSpriteVector(g, cursorSprites, xPos,

              yPos + ((height) >> 1) + 2, 26, -1);

        }

      } else {

        if (j == selectedIndex) {

          drawSpriteVector(g, cursorSprites, xPos,

              yPos + ((height) >> 1) + 2, 26, -1);

        }

      }

      yPos += height;

    }

  }

  /**
   * With a positive mode the bars open: animPos falls from screenHeight / 4 by mode each 40 ms
   * frame while game.redrawMode is set from the game state, and afterwards barState is -1 and
   * game.flags 35. Otherwise the bars close: barState becomes 1 and animPos rises by -mode per 50
   * ms frame up to screenHeight / 4, where a line sweeps across the middle.
   */
  final void runTransition(int mode) {// 画面进入游戏动画

    if (mode > 0) {

      this.animPos = (short) (screenHeight >> 2);

      for (; this.animPos >= 0; this.animPos -= mode) {

        game.flags = 3;

        if (15 != game.bitField(0, 0, false)

            && game.level != -1) {

          if (18 == game.bitField(0, 0, false)

              || 27 == game.bitField(0, 0, false)) {

            game.redrawMode = 3;

          }

        } else {

          game.redrawMode = 4;

        }

        repaintNow();

        sleep(40);

      }

      this.barState = -1;

      game.flags = 35;

    } else {

      this.startX = 0;

      this.barBottomY = screenHeight - 2;

      this.barState = 1;

      for (this.animPos = 0; this.animPos <= (screenHeight >> 2); this.animPos -= mode) {

        if (this.animPos == (screenHeight >> 2)) {

          int b = 0;

          // flashOffset grows by a + 1 + b per frame, with b raised by 2 whenever a is a multiple
          // of 30. From 0 it goes 3, 7, 12, 18, and with screenWidth 240 it passes 240 at a = 19
          // (250), after 20 frames of 20 ms.
          for (int a = 0; a < screenWidth

              && this.flashOffset < screenWidth; ++a) {

            if (a % 30 == 0) {

              ++b;

              ++b;

            }

            this.flashOffset += a;

            ++this.flashOffset;

            this.flashOffset += b;

            repaintNow();

            sleep(20);

          }

        }

        // Reset after the sweep so later frames draw only the bars.
        this.flashOffset = 0;

        repaintNow();

        sleep(50);

      }

    }

  }

  /**
   * Flags 8 give a dialog with no buttons that sets game.flags to 127 and repaints on closing;
   * with timeout 0 it waits for a key unless the menuMode branch in showOptions sets its own
   * timeout.
   */
  final void showText(String msg, int[] overlay) {

    showOptions(msg, 8, 0, null, overlay);

  }

  /**
   * Flags 11 enable both buttons and the refresh. Tracing showOptions, codes -6, -5 and KEY_NUM5
   * give result 1, so true, and -7 or -8 give 2, so false.
   */
  final boolean confirm(String msg) {

    return showOptions(msg, 11, 0, null, null) == 1;

  }

  /**
   * Forgets the held key, any pending release and both timers, so pollKey returns 0 until a new
   * key is pressed; the modal loops call it before and after waiting so one press does not act in
   * two places.
   */
  protected final void clearInput() {

    keyPending = 0;

    heldKey = 0;

    repeatTimer = 0;

    releaseDelay = 0;

  }

  // 选项

  public final void onCommand(int command) {

    // The command is a menu row and means different things on the title menu (screenState 100) and
    // in play (101): row 0 calls saveSlot or starts a game, 1 sets bit 26 or loads, 2 sets sound
    // or shows help, 3 sets quickBattle or shows the about list, 4 returns to the title or exits,
    // and 5 marks units. A cancelled selectOption feeds -6 through keyPressed, so the main loop's
    // next pollKey returns it.
    String[] buttonText = { "1", "2" };

    int rc;

    switch (command) {

    case 0:

      // In play, row 0 does nothing unless game.bitField(0, 0, false) returns 4.
      if (screenState == 101)

        if (game.bitField(0, 0, false) != 4)

          return;

        else {

          selecting = true;

          // With selecting set, drawOptionList draws the dialog from texts[1] labels, not from
          // buttonText; the returned value plus one is the slot passed to saveSlot.
          if ((rc = selectOption(buttonText, 0, -1,

              0, true)) < 0) {

            clearInput();

            keyPressed(-6);

            selecting = false;

            return;

          }

          if (game.saveSlot(rc + 1)) {

            this.showText(getLine(texts[4], 4),

                (int[]) null);

            game.saveSettings();

          } else {

            this.showText(getLine(texts[4], 5),

                (int[]) null);

          }

          selecting = false;

        }

      else {

        // Starting a game frees the logo sprites, loads the menu tables once, repaints and resets
        // the game before play begins.
        releaseSprites(mainSprites);

        prepareMenus();

        repaintNow();

        game.resetGame();

        screenState = 101;

      }

      break;

    case 1:
      if (screenState == 101) {

        game.bitField(0, 26, true);

      } else {

        selecting = true;

        // On the title menu row 1 asks for a load slot, with the dialog top at 65.
        if ((rc = selectOption(buttonText, 0, -1,

            65, true)) < 0) {

          selecting = false;

          clearInput();

          keyPressed(-6);

          return;

        }

        repaintNow();

        releaseSprites(mainSprites);

        prepareMenus();

        if (!game.loadGame(this.screenState == 101,

            rc + 1)) {

          selecting = false;

          showText(getLine(texts[4], 2),

              (int[]) null);

          game.resetGame();

          screenState = 101;

        }

        selecting = false;

        screenState = 101;

      }

      break;

    case 2:

      if (screenState == 101) {

        // listOpen makes drawOptionList draw the sound dialog; row 0 turns sound on and any other
        // row turns it off.
        listOpen = true;

        if ((rc = selectOption(buttonText, 0, -1,

            35, true)) < 0) {

          clearInput();

          this.keyPressed(-6);

          listOpen = false;

          break;

        }

        if (rc == 0) {

          this.soundOn = true;

        } else {

          this.soundOn = false;

        }

        listOpen = false;

        // playMusic ignores calls while sound is off, so game.display's flag is raised just long
        // enough for playMusic(-1) to stop the started players.
        if (!game.display.soundOn) {

          game.display.soundOn = true;

          game.display.playMusic(-1);

          game.display.soundOn = false;

          game.display.clearInput();

        } else {

          // Track 1 plays when game.bitField(2, 0, false) returns 0xA, track 2 otherwise.
          if (game.bitField(2, 0, false) != 0xA) {

            game.display.playMusic(2);

          } else {

            game.display.playMusic(1);

          }

          game.display.soundOn = true;

        }

      } else {

        byte prevScreen = screenState;

        screenState = 3;

        // Scroll limit for the help text: with 30 wrapped lines, screenHeight 320 and lineHeight
        // 20 it is 30 + 5 - 240 / 20 = 23; runSubMenu restores the previous screen on exit.
        int maxIndex = wrappedTexts.length + 5

            - ((screenHeight - 80) / lineHeight);

        if (maxIndex < 0)
          maxIndex = 0;

        runSubMenu(maxIndex, prevScreen);

      }

      break;

    case 3:
      if (screenState == 101) {

        optionDialog = true;

        if ((rc = selectOption(buttonText, 0, -1,

            45, true)) < 0) {

          clearInput();

          optionDialog = false;

          this.keyPressed(-6);

          break;

        }

        // Row 0 clears quickBattle and any other row sets it.
        if (rc == 0) {

          game.quickBattle = false;

        } else {

          game.quickBattle = true;

        }

        optionDialog = false;

        break;

      }

      byte prevScreen = screenState;

      screenState = 2;

      // listSprites are needed only while the about list shows, so they are loaded here and
      // released once runSubMenu returns.
      loadSprites(4, listSprites, true);

      short[] cellBounds = { 0, 0, 0, 0 };

      int maxIndex;

      computeCellBounds(0, 0, listSprites, 0,

          cellBounds);

      // Scroll limit from the sprite height, the text lines and the screen lines: a 60-pixel
      // sprite gives 64 / 20 = 3, and with 10 lines and 320 / 20 = 16 the sum 3 + 10 - 16 + 1 = -2
      // becomes 0; a positive result gains one more step.
      maxIndex = ((cellBounds[3] - cellBounds[1] + 4) / lineHeight)
          + ((splitLines(texts[2], false)).length)
          - screenHeight / lineHeight + 1;

      if (maxIndex < 0)
        maxIndex = 0;

      else
        ++maxIndex;

      runSubMenu(maxIndex, prevScreen);

      releaseSprites(listSprites);

      break;

    case 4:
      if (screenState == 101) {

        // Leaving play stops the game, drops queued events and reloads logo sprite record 1 before
        // the title menu takes over.
        game.ready2 = false;

        game.eventQueue.removeAllElements();

        game.prepareExit();

        this.loadSprites(1, mainSprites, true);

        screenState = 100;

      } else {

        // On the title menu the settings are saved before the exit request ends the run loop.
        game.saveSettings();

        game.prepareExit();

        exitRequested = true;

        CatMID.exit();

      }

      break;
    case 5:

      // Skipped when game.bitField(0, 0, false) returns 6.
      if (game.bitField(0, 0, false) != 6) {

        // The while ends with break, so it acts as an if: each unit with state[13] below 10,
        // state[43] equal to 0 and state[14] not 3 gets setState(0, 0), state[14] = 3, and its
        // state[0] and state[1] copied to state[2] and state[3]. Bit 17 is set afterwards.
        for (int b = 0; b < game.units.size(); ++b)

          while (((Unit) game.units.elementAt(b))

                                                 .state[13] < 10

              && ((Unit) game.units.elementAt(b)).state[43] == 0

              && ((Unit) game.units.elementAt(b)).state[14] != 3)
          {

            ((Unit) game.units.elementAt(b)).setState(0, 0);

            ((Unit) game.units.elementAt(b)).state[14] = 3;

            ((Unit) game.units.elementAt(b)).state[2] = ((Unit) game.units.elementAt(b)).state[0];

            ((Unit) game.units.elementAt(b)).state[3] = ((Unit) game.units.elementAt(b)).state[1];

            break;

          }

        game.bitField(0, 17, true);

      }
      break;

    default:
      break;

    }

  }

  /**
   * Draws text.
   */
  static void drawShadowText(String msg, int x, int y,

      Graphics g, int color, int shadowColor) {

    // The shadow goes one pixel right and down first so the main text is painted over it.
    g.setColor(shadowColor);

    g.drawString(msg, x + 1, y + 1, Graphics.LEFT

        | Graphics.TOP);

    g.setColor(color);

    g.drawString(msg, x, y, Graphics.LEFT

        | Graphics.TOP);

  }

  static void drawOutlineText(Graphics g, String msg,

      int x, int y, int color, int outlineColor) {

    // Four copies shifted one pixel in each direction form the outline before the main text is
    // drawn on top.
    g.setColor(outlineColor);

    g.drawString(msg, x, y + 1, Graphics.LEFT

        | Graphics.TOP);

    g.drawString(msg, x + 1, y, Graphics.LEFT

        | Graphics.TOP);

    g.drawString(msg, x, y - 1, Graphics.LEFT

        | Graphics.TOP);

    g.drawString(msg, x - 1, y, Graphics.LEFT

        | Graphics.TOP);

    g.setColor(color);

    g.drawString(msg, x, y, Graphics.LEFT

        | Graphics.TOP);

  }

  /**
   * Draws a sub-sprite.
   *
   * @param highlight
   *            Constants select a subsprite, or -1 to draw all.
   */
  final void drawSpriteGroup(Graphics g, int[] sprite,

      int ox, int oy, int frame, int highlight,

      short[] clip) {

    // sprite holds one entry per frame and the frame number wraps, so frame 7 of a 3-frame sprite
    // draws entry 1.
    frame %= sprite.length;

    int[] group = new int[] { sprite[frame] };

    // With bit 31 set the entry is an index into spriteGroups; otherwise it is itself one packed
    // cell.
    if (((group[0] >> 31) & 1) != 0) {

      group = spriteGroups[group[0] & 0x7fffffff];

    }

    // Each packed cell holds the cell id in bits 20-30 and x and y offsets in bits 10-19 and 0-9,
    // both biased by 0x200: (5 << 20) | (0x205 << 10) | 0x1FE is cell 5 at +5, -2 from the origin.
    // A non-negative highlight draws only the cell at that position in the group.
    for (int b = 0; b < group.length; ++b)

      if (highlight < 0 || b == highlight)

        drawCell(g, (group[b] >> 20) & 0x7ff, ox

            + ((group[b] >> 10) & 0x3ff) - 0x200, oy

            + (group[b] & 0x3ff) - 0x200, clip, 0);

  }

  private void drawCell(Graphics g, int spriteId, int ox,

      int oy, short[] clip, int extra) {

    // spriteCells stores two ints per cell. The first packs the image index in bits 24-31 and the
    // source x and y in bits 12-23 and 0-11, each biased by 2048; the second packs the transform
    // in bits 24-31, width in bits 12-23 and height in bits 0-11. extra moves the source x, which
    // drawNumber uses to pick a glyph.
    spriteId <<= 1;

    final Image img = images[(spriteCells[spriteId] >> 24)

        & 0xff];

    int srcX = ((spriteCells[spriteId] >> 12) & 0xfff)

        - 2048 + extra;

    int srcY = (spriteCells[spriteId] & 0xfff) - 2048;

    int transform = (spriteCells[spriteId + 1] >> 24)

        & 0xff;

    int width = (spriteCells[spriteId + 1] >> 12)

        & 0xfff;

    int height = spriteCells[spriteId + 1] & 0xfff;

    if (img == null) {

      return;

    }

    // Transforms 1 and 3 rotate by 90 and 270 degrees, so the drawn box swaps width and height.
    if (transform == 1 || transform == 3) {

      int tmp = width;

      width = height;

      height = tmp;

    }

    // (ox, oy) is the centre of the cell. For an 8 by 8 cell at source (16, 0) centred on (100,
    // 50), the box is 96-104 by 46-54, and transform 0 draws the whole image at (80, 46) behind
    // that clip.
    ox -= width >> 1;

    oy -= height >> 1;

    int left = ox;

    int top = oy;

    int right = ox + width;

    int bottom = oy + height;

    // An optional clip rectangle (left, top, right, bottom) narrows the box before drawing.
    if (clip != null) {

      if (left < clip[0]) {

        left = clip[0];

      }

      if (top < clip[1]) {

        top = clip[1];

      }

      if (right > clip[2]) {

        right = clip[2];

      }

      if (bottom > clip[3]) {

        bottom = clip[3];

      }

    }

    if (right <= left || bottom <= top) {

      return;// off display

    }

    if (left >= screenWidth || top >= screenHeight

        || right <= 0 || bottom <= 0) {

      return;// off display

    }

    // The clip exposes only the cell's region of the full image; it is reset to the whole screen
    // at the end.
    g.setClip(left, top, right - left, bottom - top);

    DirectGraphics directGraphics = null;

    // DirectGraphics is fetched only for transformed cells; each case offsets the image so the
    // rotated or flipped source region lands in the clip box (2 is 180 degrees, 4 a horizontal and
    // 5 a vertical flip).
    if (transform != 0) {

      directGraphics = DirectUtils

          .getDirectGraphics(g);

    }

    switch (transform) {

    case 0:

      g.drawImage(img, ox - srcX, oy - srcY,

          Graphics.TOP | Graphics.LEFT);

      break;

    case 1:

      directGraphics.drawImage(img, ox - srcY, oy

          - (img.getWidth() - srcX - height),

          Graphics.TOP | Graphics.LEFT, 90);

      break;

    case 5:

      directGraphics.drawImage(img, ox - srcX, oy

          - (img.getHeight() - srcY - height),

          Graphics.TOP | Graphics.LEFT,

          DirectGraphics.FLIP_VERTICAL);

      break;

    case 2:

      directGraphics.drawImage(img, ox

          - (img.getWidth() - srcX - width), oy

          - (img.getHeight() - srcY - height),

          Graphics.TOP | Graphics.LEFT, 180);

      break;

    case 4:

      directGraphics.drawImage(img, ox

          - (img.getWidth() - srcX - width), oy

          - srcY, Graphics.TOP | Graphics.LEFT,

          DirectGraphics.FLIP_HORIZONTAL);

      break;

    case 3:

      directGraphics.drawImage(img, ox

          - (img.getHeight() - srcY - width), oy

          - srcX, Graphics.TOP | Graphics.LEFT, 270);

      break;

    }

    g.setClip(0, 0, screenWidth, screenHeight);

  }

  /**
   * Draws a string for a label.
   */
  final void drawLabelBox(int x, int y, Graphics g,

      String msg, boolean rightAligned, int fillColor) {

    // The box is the text width plus 8 by lineHeight plus 5, anchored at its bottom edge and, when
    // rightAligned, at its right edge.
    int w = font.stringWidth(msg) + 8;

    int h = lineHeight + 5;

    if (rightAligned)

      x -= w;

    y -= h;

    // Bevel: the outer frame is 120 darker, the top and left edges 40 lighter, and the bottom and
    // right edges 60 darker than fillColor.
    tintGraphics(g, fillColor, -120);

    g.drawRect(x - 1, y - 1, w + 1, h + 1);

    g.setColor(fillColor);

    g.fillRect(x, y, w, h);

    tintGraphics(g, fillColor, 40);

    g.fillRect(x, y + 1, 1, h - 2);

    g.fillRect(x + 1, y, w - 2, 1);

    tintGraphics(g, fillColor, -60);

    g.fillRect(x + 1, y + h - 1, w - 2, 1);

    g.fillRect(x + w - 1, y + 1, 1, h - 2);

    drawOutlineText(g, msg, x + 4, y + 1, 15060034,

        2889988);

  }

  private void drawMenu(Graphics g, int x, int y, int w,

      int h, String[] items, int selIndex,

      int[] overlay) {

    // 叠加层位置

    int imgX = 0;

    int imgY = 0;

    // The menuMode switch draws the frame art and, for modes 1 to 4, sets where the overlay sprite
    // goes; most modes also set lineHeight to 20 here, which then applies to every later layout.
    switch (menuMode) {

    case 0:
      if ((menuFlags & 1) == 1) {

        drawSpriteVector(g, frameSprites, screenWidth >> 1,

            screenHeight >> 1, 22, -1);

      } else {

        drawSpriteVector(g, frameSprites, screenWidth >> 1,

            screenHeight >> 1, 13, -1);
      }

      break;
    case 1:

      // Modes 1 and 2 draw entry 0 or 1 of the animation picked by game.tileIds[0][1], animated by
      // game.counters[0] and clipped by game.dialogClip.
      drawSpriteGroup(g,

          animationFrames[game.tileIds[0][1]][0],

          screenWidth >> 1, screenHeight >> 1,

          game.counters[0], -1, game.dialogClip);

      imgX = 3;

      imgY = screenHeight - 80 - 40;

      lineHeight = 20;

      break;

    case 2:

      imgX = screenWidth - 30;

      imgY = screenHeight - 40 - 40;

      lineHeight = 20;

      drawSpriteGroup(g,

          animationFrames[game.tileIds[0][1]][1],

          screenWidth >> 1, screenHeight >> 1,

          game.counters[0], -1, game.dialogClip);

      break;

    case 3:

      imgX = 6;

      imgY = 44;

      lineHeight = 20;// 字体大小

      drawSpriteVector(g, frameSprites, screenWidth >> 1,

          (screenHeight >> 1) - (screenHeight - 47 - 80), 13, -1);

      break;

    case 4:

      imgX = screenWidth - 32;

      imgY = 44;

      lineHeight = 20;// 字体大小

      drawSpriteVector(g, frameSprites, screenWidth >> 1,

          (screenHeight >> 1) - (screenHeight - 47 - 80), 13, -1);

      break;

    case 5:

      lineHeight = 20;// 字体大小

      break;

    case 10:

      drawSpriteVector(g, frameSprites, screenWidth >> 1,

          (screenHeight >> 1) - 40 - 18, 13, -1);

      lineHeight = 20;// 字体大小
      break;

    case 15:

      drawSpriteVector(g, cursorSprites, screenWidth >> 1,

          screenHeight >> 1, 25, -1);

      break;

    }

    // The help screen paints its own background and art over whatever the switch drew.
    if (screenState == 3) {// 游戏说明

      g.setColor(10447373);

      g.fillRect(0, 0, screenWidth, screenHeight);

      drawSpriteVector(g, cursorSprites, screenWidth >> 1,

          screenHeight >> 1, 24, -1);

    }

    // The overlay sprite animates with tickCount at (imgX, imgY).
    if (overlay != null) {

      short[] clip = { 0, 0, 0, 0 };

      this.computeBounds(0, 0, overlay[0], clip, -1);

      this.drawSpriteGroup(g, overlay, imgX, imgY,

          this.tickCount, -1, null);

    }

    // The text clip reaches 25 pixels below the panel.
    g.setClip(x, y, w, h + 25);

    y++;

    // One row is kept free for the button hints when the dialog uses any of the low three flag
    // bits.
    int maxLines = h / lineHeight;

    if (currentLines != null && (menuFlags & 0x7) != 0)

      maxLines--;

    if (items == null)

      return;

    int i, typedLine;

    String str;

    int color;

    // List modes draw whole lines starting at selIndex, so each step of selIndex scrolls the text
    // by one line.
    if (menuMode == 0 || menuMode == 5 || menuMode == 6

        || menuMode == 15) {

      for (i = 0; i < maxLines; ++i) {

        if (i + selIndex >= items.length) {

          break;

        }

        if (menuMode == 5) {

          int yOffset = 0;

          // Mode 5 clips each row by its position: rows at or above scrollTop show only a 2-pixel
          // strip at scrollTop and rows near the bottom only an 8-pixel strip, so lines appear to
          // enter and leave through thin bands.
          if (y <= scrollTop) {

            color = 15125827;

            yOffset = scrollTop;

            g.setClip(0, yOffset, screenWidth, 0x2);

            g.setColor(color);

          } else if (y >= (screenHeight - 20) - 40) {

            color = 9730840;

            yOffset = (screenHeight) - 0xC - 40;

            g.setClip(0, yOffset, screenWidth, 0x8);

            g.setColor(color);

          } else {

            yOffset = scrollTop;

            g.setClip(0, yOffset, screenWidth,

                (screenHeight) - 4 - 40);

            color = 15125827;

          }

          g.setColor(color);

          g.drawString(items[selIndex + i], x + 1, y,

              Graphics.LEFT | Graphics.TOP);

        } else {

          // A line starting with '#' drops the marker and gets other colours plus one extra pixel
          // above and below.
          if (items[selIndex + i].length() > 0

              && items[i + selIndex].charAt(0) == '#') {

            str = items[selIndex + i].substring(1);

            y++;

            drawShadowText(str, x + 2, y, g,

                10453799, 2763306);

            y++;

          } else {

            drawShadowText(items[i + selIndex], x + 2,

                y, g, 14005813, 2889988);

          }

        }

        y += lineHeight;

      }

    } else {

      int len = 0;

      int previousLine = 0;

      // Typing modes: the loop body runs once and draws at most the previous line and the line
      // being typed.
      for (i = 0; i < 1; ++i) {

        y += i * lineHeight;

        typedLine = lineIndex;

        previousLine = 0;

        if (lineIndex > 0)

          previousLine = lineIndex - 1;

        // The previous line is drawn only when charsRevealed exceeds the length of
        // currentLines[lineIndex - 1].
        for (int j = previousLine; j < lineIndex; ++j) {

          if (this.charsRevealed > ((this.currentLines[lineIndex - 1]).length())) {

            if (menuMode == 10) {

              drawOutlineText(g, items[previousLine], x

                  + 1, y, 15125827,

                  5123592);

            } else { // 文本

              drawShadowText(items[previousLine], x + 1,

                  y, g, 15125827, 5123592);

            }

            y += lineHeight;

          }

        }

        if (items != null) {

          if (menuMode == 10) {

            drawOutlineText(g, items[typedLine], x

                + 1, y, 15125827, 5123592);

          } else {

            if (items[typedLine] != null) {

              drawShadowText(items[typedLine], x + 1,

                  y, g, 15125827, 5123592);

            }

          }

        }

        // len is the total length of all lines; once the last line is current and charsRevealed
        // passes len, typing is over.
        len = 0;

        for (int j = 0; j < textLines.length; ++j)

          len = len + textLines[j].length();

        if (lineIndex + 1 == this.currentLines.length // 文本显示完毕

            && charsRevealed > len) {

          if (menuMode != 1 && menuMode != 2) {

            break;

          }

          // Modes 1 and 2 then redraw the last visible lines in textColor. With typedLine 0, skip
          // is 1 and only that line is redrawn at the same y; otherwise skip is 0, so j = -1 moves
          // up one line to redraw typedLine - 1 and j = 0 moves back down for typedLine.
          int skip;

          if (typedLine < 1) {

            skip = 1;

          } else {

            skip = 0;

          }

          for (int j = -1; j < 1 - skip; ++j) {

            if (j == 0) {

              y += lineHeight;

            } else {

              y += lineHeight * (j + skip);

            }

            drawShadowText(items[typedLine + j + skip],

                x + 1, y, g, textColor, 5123592);

          }

          sleep(10);

          break;

        }

      }

    }

    g.setClip(0, 0, screenWidth, screenHeight);

  }

  private void drawOptionList(Graphics g) {// 绘制选项界面

    // Without an open option list only sub-sprite 0 is drawn at bottom left; with one, sub-sprite
    // 1 goes there and, if cancel is allowed, sub-sprite 2 at bottom right.
    if (optionItems == null) {

      drawSpriteVector(g, cursorSprites, 1, screenHeight

          - 1 - 40, 1, 0);

    } else {

      drawSpriteVector(g, cursorSprites, 1, screenHeight

          - 1 - 40, 1, 1);

      if (allowCancel)

        drawSpriteVector(g, cursorSprites, screenWidth

            - 1, screenHeight - 1 - 40, 1, 2);

      String[] items = optionItems;

      int x = menuX;

      int y = menuY;

      int count = visibleCount;

      int[] tw = new int[items.length];

      // game.mode 1 draws an icon list: rows are 12 pixels apart and each shows the frameSprites
      // icon picked by game.optionIcons[j][0].
      if (game.mode == 1) {

        int textWidth = measureItems(items, tw);

        int boxWidth;

        // Narrow lists get wider padding: a 30-pixel text width gives a box 48 wide, a 50-pixel
        // one a box 55 wide.
        if (textWidth >= 42) {

          boxWidth = textWidth + 5;

        } else {

          boxWidth = textWidth + 18;

        }

        if (count <= 0)

          count = items.length;

        int boxHeight = 12 * count;

        if (x < 0) {

          x = screenWidth - boxWidth >> 1;

        }

        if (y < 0) {

          y = screenHeight - boxHeight >> 1;

        }

        // The frame art depends on the icon count: 8 icons use frame 18, otherwise count - 2, so 5
        // icons use frame 3.
        if (game.optionIcons.length == 8) {

          drawSpriteVector(g, frameSprites, x, y, 18, -1);

        } else {

          drawSpriteVector(g, frameSprites, x, y,

              1 + game.optionIcons.length - 3, -1);

        }

        int first = selectedIndex - count + 1;

        if (first < 0)

          first = 0;

        int yPos = y + 1;

        int xPos = x + (boxWidth >> 1);

        for (int a = 0; a < count; ++a) {

          final int j = (a + first) % items.length;

          drawSpriteVector(g, frameSprites, xPos - (tw[j] >> 1),

              yPos, 20, game.optionIcons[j][0]);

          if (j == selectedIndex) {

            drawSpriteVector(g, frameSprites, xPos, yPos + 6, 6, 0);

          }

          if (game.optionIcons[a][1] != 0) {

            drawSpriteVector(g, frameSprites,

                xPos + (tw[j] >> 1) - 7, yPos + 2, 7, 0);

          }

          yPos += 12;

        }

        return;

      }

      // game.mode 2 and above treat each item as a decimal number. Mode 3 shows labels read from
      // game.skillTable in rows lineHeight - 1 apart; other modes show cursor sprite frame 9,
      // sub-sprite number - 1, in rows 12 apart.
      if (game.mode >= 2) {

        int textWidth = measureItems(items, tw);

        int boxWidth = textWidth + 18;

        if (count <= 0)

          count = items.length;

        int step = 12;

        if (game.mode == 3) {

          boxWidth = textWidth + 2;

          step = lineHeight - 1;

        }

        int boxHeight = step * count;

        if (x < 0) {

          x = screenWidth - boxWidth >> 1;

        }

        if (y < 0) {

          y = screenHeight - boxHeight >> 1;

        }

        // Frame art by item count: in mode 3, five or more items use frame 5, one item frame 17,
        // else count - 1; in other modes one item uses frame 16, else count - 2.
        if (game.mode == 3) {

          if (items.length >= 5) {

            drawSpriteVector(g, frameSprites, x, y, 5, -1);

          } else if (items.length == 1) {

            drawSpriteVector(g, frameSprites, x, y, 17, -1);

          } else {

            drawSpriteVector(g, frameSprites, x, y,

                items.length - 1, -1);

          }

        } else if (items.length == 1) {

          drawSpriteVector(g, frameSprites, x, y, 16, -1);

        } else {

          drawSpriteVector(g, frameSprites, x, y,

              1 + items.length - 3, -1);

        }

        int first = selectedIndex - count + 1;

        if (first < 0)

          first = 0;

        int yPos = y + 1;

        int xPos = x + (boxWidth >> 1);

        for (int a = 0; a < count; ++a) {

          final int j = (a + first) % items.length;

          if (game.mode == 3) {

            String[] label = { "" };

            // In mode 3 each item is a decimal id. Its label is the string from the skill
            // table at that column, field 0.
            readPackedField(game.skillTable,

                Integer.parseInt(items[j]), 0, 0, label, false);

            drawOutlineText(g, label[0], xPos - (tw[0] >> 1) - 2,

                yPos, j == selectedIndex ? 15125827 : 11634201,

                2889988);

          } else {

            drawSpriteVector(g, cursorSprites, xPos - (tw[j] >> 1),

                yPos + 1, 9, Integer.parseInt(items[j]) - 1);

          }

          if (j == selectedIndex) {

            if (game.mode == 3) {

              drawSpriteVector(g, frameSprites, xPos + 12,

                  yPos + (step >> 1) + 6, 6, 0);

            } else {

              drawSpriteVector(g, frameSprites, xPos + 9,

                  yPos + (step >> 1) + 2, 6, 0);

            }

          }

          yPos += step;

        }

        return;

      }

      // In play, the flags set by onCommand pick the dialog art and the texts[1] labels with
      // highlight index 0, 2 or 3; with no flag set the plain list of items is drawn.
      if (screenState == 101) {

        if (selecting) {

          drawSpriteVector(g, dialogSprites, screenWidth >> 1,

              screenHeight >> 1, 0, -1);

          drawMenuList(g, splitLines(texts[1], false), -1, -1,

              count, 0, true);

          drawSpriteVector(g, cursorSprites, screenWidth >> 1,

              screenHeight >> 1, selectedIndex + 18, -1);

        } else if (listOpen) {

          drawSpriteVector(g, dialogSprites, screenWidth >> 1,

              screenHeight >> 1, 2, -1);

          drawMenuList(g, splitLines(texts[1], false), -1, -1,

              count, 2, true);

          drawSpriteVector(g, cursorSprites, screenWidth >> 1,

              (screenHeight >> 1) + y, selectedIndex + 20, -1);

        } else {

          if (!optionDialog) {

            drawSpriteVector(g, dialogSprites, screenWidth >> 1,

                screenHeight >> 1, 0, -1);

            drawMenuList(g, items, x, y, count, tickCount, false);

            return;

          }

          drawSpriteVector(g, dialogSprites, screenWidth >> 1,

              screenHeight >> 1, 3, -1);

          drawMenuList(g, splitLines(texts[1], false), -1, -1,

              count, 3, true);

          drawSpriteVector(g, cursorSprites, screenWidth >> 1,

              (screenHeight >> 1) + y, selectedIndex + 20, -1);

        }

      } else {

        // On the title screen the lists sit on panelSprites; the selecting dialog uses texts[0]
        // rows placed like the title menu.
        if (selecting) {

          drawSpriteVector(g, panelSprites, screenWidth >> 1,

              screenHeight >> 1, 0, -1);

          drawMenuList(g, splitLines(texts[0], false), -1,

              screenHeight - lineHeight * 5 - 23, count, 1, true);

          drawSpriteVector(g, cursorSprites, screenWidth >> 1,

              (screenHeight >> 1) + y, selectedIndex + 18, -1);

          return;

        }

        drawSpriteVector(g, panelSprites, screenWidth >> 1,

            screenHeight >> 1, 0, -1);

        drawMenuList(g, items, x, y, count, tickCount, false);

      }

    }

  }

  protected final void drawNumber(Graphics g, int ox,

      int oy, String numStr, boolean alt,

      short[] clip) {

    // Digits use the cell packed in entry 8 of cursorSprites' frames; each glyph is that cell with
    // its source moved 7 pixels per glyph number.
    int[] spr = (int[]) cursorSprites.elementAt(1);

    if (spr.length < 4)

      return;

    int spriteId = (spr[8] >> 20) & 0x7ff;

    int originX = ((spr[8] >> 10) & 0x3ff) - 0x200;

    int originY = (spr[8] & 0x3ff) - 0x200;

    int c;

    // '0'-'9' map to glyphs 0-9 and '/', '-', '+' to 10, 11 and 12. Other characters leave a
    // 6-pixel gap and each glyph advances 7, so "12/3" uses source shifts 7, 14, 70 and 21 and
    // spans 28 pixels.
    for (int a = 0; a < numStr.length(); ++a) {

      switch (c = numStr.charAt(a)) {

      case '/':

        c = 10;

        break;

      case '-':

        c = 11;

        break;

      case '+':

        c = 12;

        break;

      default:

        c -= '0';

        break;

      }

      if (c < 0 || c > 12) {

        ox += 6;

        continue;

      }

      int extra = c * 7;

      int saved = spriteCells[c << 1];

      drawCell(g, spriteId, originX + ox, originY

          + oy, clip, extra);

      spriteCells[c << 1] = saved;

      ox += 7;

    }

  }

  /**
   * Draws a sub-sprite.
   *
   * @param highlight
   *            Constants select a subsprite, or -1 to draw all.
   */
  final void drawSpriteVector(Graphics g, Vector sprites,

      int ox, int oy, int frame, int highlight) {

    // A vector that loadSprites has not filled (fewer than two elements) draws nothing.
    if (sprites.size() < 2)

      return;

    int[] sprite = (int[]) sprites.elementAt(1);

    drawSpriteGroup(g, sprite, ox, oy, frame,

        highlight, null);

  }

  /**
   * Creates a string from the script's text format.
   */
  static String formatText(String string, String[] args) {

    // '%' followed by digit n inserts args[n], or nothing when n is out of range or args[n] is
    // null; '%' followed by any other character emits that character, so "%%" gives "%". "HP
    // %0/%1" with {"5", "9"} gives "HP 5/9".
    String txt = "";

    int digit;

    char c;

    for (int b = 0; b < string.length(); ++b) {

      if ((c = string.charAt(b)) != '%') {

        txt += c;

        continue;

      }

      if ((c = string.charAt(++b)) >= '0' && c <= '9') {

        if ((digit = c - '0') < args.length

            && args[digit] != null) {

          txt += args[digit];

        }

      } else {

        txt += c;

      }

    }

    return txt;

  }

  /**
   * Empties all main game arrays to allow the level data to be garbage
   * collected.
   */
  final void clearLevel(BattleController g) {

    g.visibleUnits.removeAllElements();

    g.units.removeAllElements();

    // Level images lose one reference each but stay loaded until the next adjustImageRefs call
    // with bit 1 set.
    adjustImageRefs(g.frameData, 0);

    g.frameData = null;

    g.params = null;

    g.masks = null;

    g.scriptStrings = null;

    g.scriptCode = null;

    g.cellData = null;

  }

  /**
   * Decrements the reference count of sprites, and empties the vector.
   */
  private void releaseSprites(Vector spr) {

    // Element 0 of a sprite vector is its image id list; the counts drop without freeing, so the
    // images go at the next loading pass.
    if (spr.size() > 0) {

      adjustImageRefs(

          (short[]) spr.elementAt(0),

          0);

    }

    spr.removeAllElements();

  }

  /**
   * Calculates the bounds of a sub-sprite.
   *
   * @param x0
   *            Horizontal offset of the parent sprite.
   * @param y0
   *            Vertical offset of the parent sprite.
   * @param bounds
   *            4 elements of the bounding box.
   */
  final void computeBounds(int x0, int y0, int subId,

      short[] bounds, int height) {

    // bounds receives the union of every cell of the entry, relative to (x0, y0); an empty group
    // leaves bounds unchanged.
    short[] tempBounds = { 0, 0, 0, 0 };

    boolean first = true;

    int[] group = new int[] { subId };

    if (((subId >> 31) & 1) != 0) {

      group = spriteGroups[subId & 0x7fffffff];

    }

    if (group.length <= 0) {

      return;

    }

    int x, y, id;

    for (int b = 0; b < group.length; ++b) {

      id = (group[b] >> 20) & 0x7ff;

      x = ((group[b] >> 10) & 0x3ff) - 0x200;

      y = (group[b] & 0x3ff) - 0x200;

      if (first) {// 是否第一次

        first = false;

        setBounds(x0 + x, y0 + y, id, bounds);

      } else {

        setBounds(x0 + x, y0 + y, id, tempBounds);

        if (bounds[0] > tempBounds[0])

          bounds[0] = tempBounds[0];

        if (bounds[1] > tempBounds[1])

          bounds[1] = tempBounds[1];

        if (bounds[2] < tempBounds[2])

          bounds[2] = tempBounds[2];

        if (bounds[3] < tempBounds[3])

          bounds[3] = tempBounds[3];

      }

    }

  }

  private void setBounds(int x0, int y0, int id,

      short[] bounds) {

    final int width;

    final int height;

    id <<= 1;

    width = (spriteCells[id + 1] >> 12) & 0xfff;

    height = spriteCells[id + 1] & 0xfff;

    // A cell's box is centred on its position: an 8 by 6 cell at (10, -4) gives (6, -7, 14, -1).
    bounds[0] = (short) (x0 - (width >> 1));

    bounds[1] = (short) (y0 - (height >> 1));

    bounds[2] = (short) (bounds[0] + width);

    bounds[3] = (short) (bounds[1] + height);

  }

  private void computeCellBounds(int x0, int y0,

      Vector sprites, int frame, short[] bounds) {

    if (sprites.size() < 2)

      return;

    int[] sprite = (int[]) sprites.elementAt(1);

    // Uses the frame entry for frame, wrapped by the frame count, with the origin at (0, 0).
    computeBounds(0, 0, sprite[frame % sprite.length],

        bounds, -1);

  }

  /**
   * @return The held key, -1000 while waiting to repeat it, or 0.
   */
  protected final int pollKey() {

    // Call once per frame. After a fresh press (repeatTimer -1) the key is returned once, then
    // -1000 for four polls, then on every poll while held. A key pressed while another is held or
    // during releaseDelay starts at 0 and repeats at once. A release is applied only after the key
    // has been returned, so a tap released before the next poll still yields one event; it then
    // clears the key and sets releaseDelay to 16.
    int key = 0;

    if (releaseDelay > 0)

      releaseDelay--;

    if (repeatTimer > 0) {

      repeatTimer--;

      key = -1000;

    } else if (heldKey != 0) {

      key = heldKey;

      if (repeatTimer < 0) {

        repeatTimer = 4;

      }

    }

    if (keyPending != 0) {

      keyPending = 0;

      heldKey = 0;

      repeatTimer = 0;

      releaseDelay = 16;

    }

    return key;

  }

  /**
   * @return Maximum text width of items.
   */
  private int measureItems(String[] items, int[] widths) {

    // widths receives each item's width; a null list gives 0 and leaves widths untouched.
    if (items == null)

      return 0;

    int maxWidth = font.stringWidth(items[0]);

    widths[0] = maxWidth;

    for (int b = 1; b < items.length; ++b) {

      final int w = font.stringWidth(items[b]);

      widths[b] = w;

      if (maxWidth < w)

        maxWidth = w;

    }

    return maxWidth;

  }

  final int selectOption(String[] items, int count,

      int left, int top, boolean allowCancel) {

    int i;

    // left becomes the menu x and top the menu y; a negative value centres that axis. count limits
    // the visible rows, and 0 or less shows all. Returns -1 on cancel, the row index, or in
    // game.mode 2 and 3 the item text parsed as a number.
    if (count > items.length)

      count = items.length;

    // The shared fields carry the list to drawOptionList, which paint calls while this loop
    // repaints.
    this.allowCancel = allowCancel;

    this.optionItems = items;

    this.selectedIndex = 0;

    // A mode-1 list opens on the row of jumpIndex.
    if (game.mode == 1)

      this.selectedIndex = game.jumpIndex;

    this.tickCount = 0;

    this.visibleCount = (byte) count;

    menuX = left;

    menuY = top;

    game.flags = 127;

    clearInput();

    // Each 50 ms frame polls, moves the cursor with flags 7 (both axes, wrapping), handles cancel
    // or confirm, and keeps the game animating in mode 2 and above.
    for (boolean flag = true; flag;) {

      ++this.tickCount;

      int key;

      if ((key = pollKey()) != 0) {

        if (this.optionItems != null

            && this.optionItems.length != 0)

          this.selectedIndex = moveCursor(

              this.selectedIndex,

              this.optionItems.length, key, 7);

        switch (key) {

        // Cancel codes -8 and -7 act only when cancel is allowed, and the result is then -1.
        case -8:

        case -7:
          if (allowCancel) {

            flag = false;

            this.selectedIndex = -1;

            // In mode 2 a cancel undoes the pending move of the first active piece: a unit with
            // state[14] 3 only clears the selection; one with state[13] of 10 or more also resets
            // state[7]; any other goes back to its saved state[2], state[3], the player follows,
            // the view is updated and visibility is recomputed for the player and every unit.
            if (game.mode == 2

                && game.activePieces.size() != 0) {

              Unit unit = (Unit) game.activePieces

                  .elementAt(0);

              if (unit.state[14] == 3) {

                game.activePieces = new Vector();

                game.mode = 0;

              } else if (unit.state[13] >= 10) {

                unit.state[7] = 0;

                game.activePieces = new Vector();

                game.pendingTargets = null;

                game.mode = 0;

              } else {

                unit.state[14] = 0;

                unit.state[7] = 0;

                if (game.actors != null)

                  game.actors.removeAllElements();

                unit.state[0] = game.player.state[0] = unit.state[2];

                unit.state[1] = game.player.state[1] = unit.state[3];

                game.toScreenCoords(unit.state[0], unit.state[1], unit.stats);

                game.player.stats[0] = unit.stats[0];

                game.player.stats[1] = unit.stats[1];

                game.updateViewport(unit.stats[0], unit.stats[1], false, false);

                game.ready = false;

                game.mode = 0;

                game.pendingTargets = null;

                game.visibleUnits.removeAllElements();

                game.updateVisibility(game.player);

                for (i = 0; i < game.units.size(); ++i)

                  game.updateVisibility((Unit) game.units.elementAt(i));

                game.activePieces = new Vector();

              }

            }

            // In mode 3 a cancel also sends KEY_NUM5 to the player and returns -1 at once.
            if (game.mode == 3) {

              game.player.update(-1, KEY_NUM5);

              this.optionItems = null;

              game.flags = 127;

              return -1;

            }

          }

          break;

        case -6:
        case -5:
        // -6, -5 and KEY_NUM5 confirm the highlighted row.
        case KEY_NUM5:

          // Confirming clears the player's state[7] before the loop ends.
          game.player.state[7] = 0;

          flag = false;

          break;

        }

        clearInput();

      }

      // In mode 2 and above the game keeps running under the list: the player is updated, an event
      // is dispatched when that update returns false, and counters[0] advances.
      if (game.mode >= 2) {

        if (!game.player.update(-1, 0))

          game.dispatchEvent(-1, 0);

        game.counters[0]++;

      }

      if (flag) {

        game.flags |= 1;

        this.repaintNow();

        sleep(50);

      }

    }

    // In mode 2 and above the chosen item text becomes the result, so items "3" and "7" with row 1
    // chosen return 7.
    if (game.mode >= 2 && this.selectedIndex != -1) {

      clearInput();

      final int selected = Integer

          .parseInt(this.optionItems[this.selectedIndex]);

      this.optionItems = null;

      game.flags = 127;

      if (screenState != 100) {

        this.repaintNow();

      }

      return selected;

    } else

      clearInput();

    this.optionItems = null;

    game.flags = 127;

    if (screenState != 100) {

      this.repaintNow();

    }

    return this.selectedIndex;

  }

  final String getText(int index, int subIdx) {

    // An out-of-range index gives null; a negative subIdx gives the whole block, otherwise one
    // line of it through getLine.
    if (index < 0 || index >= texts.length)

      return null;

    if (subIdx < 0) {

      return texts[index];

    } else {

      return getLine(texts[index], subIdx);

    }

  }

  /**
   * Returns a single line of text from a newline-separated block.
   */
  static String getLine(String in, int index) {

    int loc;

    String txt;

    // Splits on '\n' (char 10): "a\nb\nc" with index 1 gives "b", while index 5 or an empty input
    // gives "".
    while (in.length() > 0) {

      if ((loc = in.indexOf(10)) < 0) {

        txt = in;

        in = "";

      } else {

        txt = in.substring(0, loc);

        in = in.substring(loc + 1);

      }

      if (index <= 0)

        return txt;

      --index;

    }

    return "";

  }

  protected final void hideNotify() {

    // The run loop idles while paused; showNotify clears it.
    paused = true;

  }

  /**
   * Computes the intersection of two rectangles.
   */
  static boolean intersects(short[] r1, short[] r2) {

    // Writes the intersection into r2: r1 (0, 0, 10, 10) and r2 (5, 5, 20, 20) leave r2 as (5, 5,
    // 10, 10) and return true. An empty axis returns false at once, leaving r2 partly changed.
    r2[0] = (short) Math.max(r1[0], r2[0]);

    if ((r2[2] = (short) Math.min(r1[2], r2[2])) <= r2[0])

      return false;

    r2[1] = (short) Math.max(r1[1], r2[1]);

    if ((r2[3] = (short) Math.min(r1[3], r2[3])) <= r2[1])

      return false;

    return true;

  }

  protected final void keyPressed(int code) {

    if (keyMap != null) {

      for (int b = 0; b < keyMap.length; b += 2)

        if (code == keyMap[b]) {

          code = keyMap[b + 1];

          break;

        }

    }

    // On the logo countdown a key cuts fadeLevel to 7, then 3, then 1: from 9 one press gives 7,
    // the next 3, the next 1.
    if (screenState == 0 && fadeLevel > 1) {// 快进到完整LOGO界面

      if (fadeLevel > 7)
        fadeLevel = 7;
      else if (fadeLevel > 3)
        fadeLevel = 3;
      else
        fadeLevel = 1;

    } else if (heldKey != code) {

      // Pressing the held code again changes nothing. A new key while another is held or during
      // releaseDelay gets repeatTimer 0 (no first delay in pollKey); otherwise -1 marks a fresh
      // press. Setting keyPending to 0 cancels a release not yet applied.
      if (heldKey != 0

          || releaseDelay > 0)

        repeatTimer = 0;

      else

        repeatTimer = -1;

      heldKey = code;

      keyPending = 0;

    }

  }

  protected final void keyReleased(int code) {

    // The released code is not compared, so releasing any key marks the held key as released;
    // pollKey applies it.
    if (heldKey != 0) {

      keyPending = -1;

      if (releaseDelay <= 0) {

        releaseDelay = 8;

      }

    }

  }

  /**
   * Reads a primitive array of the given type, or a string array. The
   * length is read from the input stream when 0 or less is passed.
   *
   * @param typeCode
   *            Primitive type: 0=string array, 1=integer,
   *            2=short, 3=byte.
   * @return The array filled with data, of the corresponding type.
   */
  protected static Object readArray(DataInputStream ds,

      int len, int typeCode) throws Exception {

    // A non-positive len reads a short length from the stream; if that is also 0 or less, null is
    // returned, so an empty array comes back as null, as writeArray's output for null does.
    if (len <= 0) {

      len = ds.readShort();

    }

    if (len <= 0) {

      return null;

    }

    switch (typeCode) {

    case 0: // 文本

      String strings[] = new String[len];

      for (int a = 0; a < len; ++a) {

        strings[a] = ds.readUTF();

      }

      return strings;

    case 1:

      int ints[] = new int[len];

      for (int a = 0; a < len; ++a) {

        ints[a] = ds.readInt();

      }

      return ints;

    case 2:

      short shorts[] = new short[len];

      for (int a = 0; a < len; ++a) {

        shorts[a] = ds.readShort();

      }

      return shorts;

    case 3:

      byte bytes[] = new byte[len];

      // Byte arrays are filled with a single read call.
      ds.read(bytes);

      return bytes;

    }

    return null;

  }

  /**
   * Draws the screen for screenState, then layers the loading bar or open dialog, the popup
   * sprite, the overlay effect and the black bars on top, in that order, so later layers cover
   * earlier ones.
   */
  protected final void paint(Graphics g) {

    if (shakeTimer > 0) {

      shakeTimer--;

      // Each offset is (game.randomInt(3) - 1) * 3, and the last shake frame uses 0 on both axes.
      int offsetX = game.randomInt(3) - 1;

      int offsetY = game.randomInt(3) - 1;

      offsetX *= 3;

      offsetY *= 3;

      if (shakeTimer <= 0) {

        offsetY = offsetX = 0;

      }

      g.translate(offsetX, offsetY);

    }

    g.setFont(font);

    short[] cellBounds;

    int cellWidth;

    String str;

    int numStartX, numStartY;

    switch (screenState) {

    case 0: // 显示LOGO
    case 1:
    case 100:

      // States 0, 1 and 100 share the logo art at frame fadeLevel, with one background colour for
      // screen 0 and another for the others.
      if (mainSprites.size() > 0) {

        if (screenState == 0)
          g.setColor(16777215);
        else
          g.setColor(1203902);

        g.fillRect(0, 0, screenWidth, screenHeight);

        drawSpriteVector(g, mainSprites,

            screenWidth >> 1, screenHeight >> 1,

            fadeLevel, -1);// LOGO图像界面

      }

      if (screenState == 100) {

        drawOptionList(g);

      } else

        if (screenState == 0) {

          str = formatText(getLine(texts[4], 0),

              new String[] { fadeLevel + "" });

          drawShadowText(str, 2, screenHeight

              - lineHeight, g, 14207056, 2889988);

        } else {

          str = getLine(texts[4], 1);

          if (loadingText) {

            str = getLine(texts[4], 6);

            // The key prompt shows only on every fifth tick, which makes it blink.
            if ((tickCount % 5) == 0) {

              drawOutlineText(g, str,

                  (screenWidth >> 1)

                      - (font.stringWidth(str) >> 1),

                  screenHeight - lineHeight

                      - 4 - 50,

                  14207056, 2889988);

            }

          } else {

            if (fadeLevel == 0) {

              drawShadowText(str, 2, screenHeight

                  - lineHeight, g, 14207056,

                  2889988);

            }

          }

        }

      break;
    case 3:

      drawMenu(g, 4, 44, screenWidth - 8, screenHeight

          - 8 - 80, wrappedTexts, selectedIndex, null);

      drawSpriteVector(g, cursorSprites, screenWidth

          - 4, screenHeight - 1 - 40, 1, 2);

      break;
    case 2:// 明细状态列表

      str = texts[2];

      String[] aboutLines = splitLines(str, false);

      cellBounds = new short[] { 0, 0, 0, 0 };

      g.setColor(0x000000);

      g.fillRect(0, 0, screenWidth, screenHeight);

      computeCellBounds(0, 0, listSprites, tickCount,

          cellBounds);

      cellWidth = screenWidth - 30;

      // The about text is centred when the sprite and lines fit the screen; otherwise it scrolls
      // by selectedIndex lines.
      numStartY = 4 + cellBounds[3] - cellBounds[1]

          + aboutLines.length * lineHeight;

      if (numStartY > screenHeight) {

        numStartY = -selectedIndex * lineHeight + 0x2;

      } else

        numStartY = (screenHeight - numStartY) >> 1;

      numStartY += cellBounds[3] - cellBounds[1] + 2;

      g.setColor(14267684);

      g.drawRect(15, 55, cellWidth, screenHeight - 30

          - 80);

      g.setColor(14267684);

      g.drawString(aboutLines[5], screenWidth >> 1, 70,

          Graphics.HCENTER | Graphics.TOP);

      g.setColor(14267684);

      for (int a = 0; a < aboutLines.length - 1; a++) {

        g.drawString(aboutLines[a], screenWidth >> 1,

            numStartY,

            Graphics.HCENTER | Graphics.TOP);

        numStartY += lineHeight + 6;

      }

      drawSpriteVector(g, cursorSprites, screenWidth

          - 1, screenHeight - 1 - 40, 1, 2);

      // Arrows appear only when there is more to scroll that way, using pageCount from runSubMenu.
      if (selectedIndex > 0) {

        drawSpriteVector(g, cursorSprites,

            (screenWidth >> 1) + 1, screenHeight

                - 1 - 40, 1, 0);

      }

      if (selectedIndex + 1 < pageCount) {

        drawSpriteVector(g, cursorSprites,

            (screenWidth >> 1) - 1, screenHeight

                - 1 - 40, 1, 3);

      }

      break;
    case 101:

      game.draw(g);

      // During play with no open list only the game is drawn.
      if (game.isPlaying() && optionItems == null) {

        break;

      }

      drawOptionList(g);

      break;

    }

    // While loading, a black screen with a 112-pixel bar covers everything: 112 * loadProgress /
    // 100 / 10 segments of 9 pixels on a 10-pixel pitch, so 50 shows 5 and 100 shows 11.
    if (this.loadProgress > 0 && loadingActive) {

      str = getLine(texts[4], 1);

      cellWidth = font.stringWidth(str) >> 1;

      numStartX = ((screenWidth - 112) >> 1);

      numStartY = screenHeight - lineHeight - 40;

      g.setColor(0x000000);

      g.fillRect(0, 0, screenWidth, screenHeight);

      g.setColor(14267684);

      g.drawRect(numStartX - 1, numStartY - 1, 112, 5);

      for (int a = 0; a < 112 * loadProgress / 100 / 10; ++a) {

        g.setColor(14267684);

        g.fillRect(numStartX + 1 + a * 10,

            numStartY + 1, 9, 2);

      }

      drawOutlineText(g, str, (screenWidth >> 1)

          - cellWidth, numStartY - lineHeight

          - 10, 14207056, 2889988);

    } else if (this.currentLines != null) {

      // Panel x defaults to centred; menuMode overrides x and the bottom edge used for extra
      // options and hint labels.
      numStartX = screenWidth - this.panelWidth >> 1;

      numStartY = this.panelY;

      int panelBottom = this.panelY + this.panelHeight;

      // 位置处理

      switch (menuMode) {

      case 1:

        numStartX = 38;

        numStartY = this.panelY;

        panelBottom = screenHeight - 4 - 40;

        break;

      case 2:

        numStartX = 5;

        numStartY = this.panelY;

        panelBottom = screenHeight - 4 - 40;

        break;

      case 5:

        numStartX = (screenWidth - this.panelWidth >> 1) + 5;

        numStartY = this.panelY;

        panelBottom = screenHeight - 3 - 40;

        break;

      case 3:

        numStartX = 40;

        numStartY = this.panelY;

        panelBottom = 85;

        break;

      case 4:

        numStartX = 11;

        numStartY = this.panelY;

        panelBottom = 85;

        break;

      case 10:

        numStartY = this.panelY;

        panelBottom = numStartY + 40;

        break;

      case 15:

        numStartX = (screenWidth >> 1)

            - (this.panelWidth >> 1);

        panelBottom = screenHeight - 1 - 40;

        g.setColor(0);

        g.fillRect(0, 0, screenWidth, screenHeight);

        break;

      }

      drawMenu(g, numStartX, numStartY, panelWidth,

          panelHeight, currentLines, selectedIndex,

          overlaySprites);

      g.setClip(numStartX, numStartY, panelWidth,

          panelHeight);

      if (extraItems != null) {

        // Extra options start below the text lines, are centred in the panel and stop at
        // panelBottom; the selected one gets cursor sprites on both sides.
        int yPos = numStartY

            + (currentLines.length * lineHeight + 2);

        int xPos = numStartX + (panelWidth >> 1);

        for (int a = 0; a < extraItems.length; yPos += lineHeight, ++a) {

          if (yPos >= panelBottom)

            break;

          cellWidth = font.stringWidth(extraItems[a]) >> 1;

          drawShadowText(extraItems[a], xPos - cellWidth,

              yPos, g, a == extraSelected ? 9568433

                  : 7340168, 13619151);

          if (a == extraSelected) {

            drawSpriteVector(g, cursorSprites, xPos

                - cellWidth - 2, yPos

                + (lineHeight >> 1), 2, 0);

            drawSpriteVector(g, cursorSprites, xPos

                + cellWidth + 2,

                yPos + (lineHeight >> 1), 2, 1);

          }

        }

      }

      int y = panelBottom;

      g.setClip(0, 0, screenWidth, screenHeight);

      // 下方操作提示

      String[] hint = splitLines(texts[5], false);

      // Button hints come from texts[5] lines. With no button flags a bobbing arrow shows, its
      // offset ((counters[0] >> 1) % 3) + 1 cycling 1, 2, 3 with each value lasting two counts.
      if ((menuFlags & 0x7) == 0) {// 继续箭头提示

        int oxOffset = ((game.counters[0] >> 1) % 3) + 1;

        drawSpriteVector(g, cursorSprites,

            (screenWidth >> 1) + 3, panelBottom + 2

                + oxOffset, 1, 3);

      }

      if ((menuFlags & 0x4) == 0x4) {

        drawLabelBox(screenWidth - 5, y - 4, g, hint[3],

            true, 8080137);

      }
      if ((menuFlags & 0x2) == 0x2) {

        if (menuMode == 15) {

          drawLabelBox(screenWidth - 5, y - 4, g,

              hint[6], true, 8080137);

        } else

          drawLabelBox(screenWidth - 5, y - 4, g,

              hint[1], true, 8080137);

      }
      if ((menuFlags & 0x1) == 0x1) {

        if (menuMode == 15) {

          drawLabelBox(5, y - 4, g, hint[5], false,

              8080137);

        } else

          drawLabelBox(5, y - 4, g, hint[0], false,

              8080137);

      }

    }

    if (this.popupSprites != null && this.popupSprites.size() != 0) {

      drawSpriteVector(g, popupSprites,

          screenWidth >> 1, screenHeight >> 1, 19, -1);

    }

    // Overlay 0 is the wave from playWipe, overlay 1 the darkening from playWipe with a positive
    // mode.
    if (this.overlayType >= 0) {

      switch (overlayType) {

      case 0:// 波浪过渡

        int t;

        switch (transitionMode) {

        case 0:

          for (int a = 0; a < screenHeight; ++a) {

            // Each row draws a black line from t to t + screenWidth. At animPos 0 the line ends at
            // the row's offset, and the row is fully covered when t is 0, that is when animPos
            // equals screenWidth minus the offset.
            t = waveOffsets[a] + animPos - screenWidth;

            g.setColor(0);

            g.drawLine(t, a, t + screenWidth, a);

          }

          break;

        }

        break;

      case 1:

        if (transitionMode == 0

            && (game.actors == null || game.actors.size() <= 2)) {

          // The value passed to fillQuad carries 0x30 + animPos * 0x15, capped at 0xFF, in its top
          // byte: 0x30 at animPos 0, 153 at 5 and 0xFF from 10 on (48 + 210 = 258, capped). It is
          // drawn only in transition mode 0 while game.actors is null or holds at most two
          // entries.
          BattleController.fillQuad(g, 0, 0, screenWidth, screenHeight,

              Math.min(0xFF, Math.max(0, 0x30 + animPos * 0x15)) << 24);

        }

        break;

      }

    }

    // Each bar is 2 * animPos tall; the sweep line is drawn only while flashOffset is positive.
    if (barState > 0) {// 黑条过渡

      int barHeight = (animPos << 1);

      barBottomY = screenHeight - (animPos << 1);

      g.setColor(0);

      g.fillRect(0, 0, screenWidth, barHeight);

      g.setColor(0);

      g.fillRect(0, barBottomY, screenWidth, barHeight);

      if (flashOffset > 0) {

        g.setColor(13356226);

        g.drawLine(screenWidth - this.flashOffset,

            screenHeight >> 1, this.flashOffset

                + screenWidth + 20, screenHeight >> 1);

        g.setColor(0xFFFFFF);

        g.drawLine(screenWidth - this.flashOffset,

            screenHeight >> 1, screenWidth

                - this.flashOffset + 3,

            screenHeight >> 1);

      }

    }

  }

  final void playMusic(int track) {

    // Does nothing while sound is off and swallows player errors. -1 stops each started player; 1
    // to 3 start that track looping without end and stop the other two unless it is already
    // playing; other values do nothing.
    if (soundOn) {

      try {

        if (track == -1) {

          if (track1Player != null

              && track1Player

                  .getState() == Player.STARTED) {

            track1Player.stop();

          }

          if (track2Player != null

              && track2Player

                  .getState() == Player.STARTED) {

            track2Player.stop();

          }

          if (track3Player != null

              && track3Player

                  .getState() == Player.STARTED) {

            track3Player.stop();

          }

        } else {

          switch (track) {

          case 1:

            if (track1Player.getState() != Player.STARTED) {

              track3Player.stop();

              track2Player.stop();

              track1Player.setLoopCount(-1);

              track1Player.start();

              sleep(10);

            }

            break;

          case 2:

            if (track2Player.getState() != Player.STARTED) {

              track1Player.stop();

              track3Player.stop();

              track2Player.setLoopCount(-1);

              track2Player.start();

              sleep(10);

            }

            break;

          case 3:

            if (track3Player.getState() != Player.STARTED) {

              track1Player.stop();

              track2Player.stop();

              track3Player.setLoopCount(-1);

              track3Player.start();

              sleep(10);

            }

            break;

          }

        }

      } catch (Exception e) {

      }

    }

  }

  /**
   * Loads a table of strings and packed values from the main resource into
   * the vector.
   */
  final boolean loadFrames(int typeIndex, Vector frames) {

    // Opens a fresh stream on each call, so the table offset counts from the start of the
    // resource. Read errors are swallowed and true is returned, leaving the vector possibly partly
    // filled.
    frames.removeAllElements();

    DataInputStream ds = new DataInputStream(

        this.getClass().getResourceAsStream(

            dataResourcePath));

    try {

      try {

        ds.skip(tableOffsets[1][typeIndex]);

        // Record layout: labels and packed descriptors, numLabels of each, then numCaptions pairs
        // of a string array (stringCount) and an int array (intCount). The vector ends up as
        // [labels, descriptors, strings0, ints0, strings1, ints1, ...], the shape readPackedField
        // expects.
        int numLabels = ds.readShort();

        int numCaptions = ds.readShort();

        String[] labels = (String[]) readArray(ds,

            numLabels, 0);

        int[] descriptors = (int[]) readArray(ds, numLabels, 1);

        frames.addElement(labels);

        frames.addElement(descriptors);

        short stringCount = ds.readShort();

        short intCount = ds.readShort();

        String[] str;

        int[] lengths;

        for (int b = 0; b < numCaptions; ++b) {

          str = new String[stringCount];

          for (int a = 0; a < stringCount; ++a)

            str[a] = ds.readUTF();

          frames.addElement(str);

          lengths = new int[intCount];

          for (int a = 0; a < intCount; ++a)

            lengths[a] = ds.readInt();

          frames.addElement(lengths);

        }

      } catch (Exception e) {

      }

      ds.close();

    } catch (Exception e) {

    }

    return true;

  }

  /**
   * Loads the data of one level into the controller.
   */
  final boolean loadLevel(int index, BattleController g,

      boolean prepareSprites) {

    // Old level data is released first; an index outside table 5 then returns false with nothing
    // loaded.
    this.clearLevel(g);

    if (tableOffsets[5] == null || index < 0

        || index >= tableOffsets[5].length)

      return false;

    DataInputStream ds = new DataInputStream(

        this.getClass().getResourceAsStream(

            dataResourcePath));

    try {

      try {

        ds.skip(tableOffsets[5][index]);

        // Level record: name (skipped), image map, base script strings and code, 12 param bytes, 5
        // masks, a skipped list of short pairs, two tile-id tables, numTypes script string and code
        // pairs, then the grid.
        ds.readUTF();

        g.frameData = (short[]) readArray(ds, 0,

            2);

        String[] baseStrings = (String[]) readArray(ds, 0,

            0);

        int[] baseCode = (int[]) readArray(ds, 0, 1);

        g.params = new byte[12];

        ds.read(g.params);

        g.masks = (int[]) readArray(ds, 5, 1);

        short pairCount = ds.readShort();

        if (pairCount > 0)

          readArray(ds, pairCount << 1, 2);

        for (int a = 0; a < 2; ++a) {

          int count = ds.readShort();

          g.tileIds[a] = new short[count];

          for (int b = 0; b < count; ++b) {

            // Tile ids are stored as bytes and taken as unsigned, so -1 becomes 255.
            g.tileIds[a][b] = ds.readByte();

            if (g.tileIds[a][b] < 0) {

              g.tileIds[a][b] += 256;
            }

          }
        }

        int numTypes = ds.readShort();

        g.scriptStrings = new String[numTypes + 1][];

        g.scriptCode = new int[numTypes + 1][];

        // Slot 0 holds the base string and code arrays read earlier; the per-type arrays follow.
        g.scriptStrings[0] = baseStrings;

        g.scriptCode[0] = baseCode;

        for (int a = 0; a < numTypes; ++a) {

          g.scriptStrings[a + 1] = (String[]) readArray(ds,

              0, 0);

          g.scriptCode[a + 1] = (int[]) readArray(ds, 0,

              1);

        }

        byte numCols = ds.readByte();

        byte numRows = ds.readByte();

        // cellData has one row per grid row, each numCols ints long.
        g.cellData = new int[numRows][];

        for (int a = 0; a < numRows; ++a)

          g.cellData[a] = (int[]) readArray(ds, numCols,

              1);

        // drawOffset 8 and 9 derive from the grid size and params: with 10 columns, 8 rows,
        // params[6] 12 and params[9] 4, entry 8 is 10 * 12 + 8 * 4 = 152.
        g.drawOffset[8] = (short) (numCols

            * g.params[6] + numRows * g.params[9]);

        g.drawOffset[9] = (short) (numRows

            * g.params[8] + numCols * g.params[7]);

        g.drawOffset[10] = numCols;

        g.drawOffset[11] = numRows;

      } catch (Exception e) {

      }

      ds.close();

      // The level's images gain a reference and missing ones load now; read errors are swallowed
      // and true is returned.
      adjustImageRefs(g.frameData, 3);

    } catch (Exception e) {

    }

    return true;

  }

  /**
   * Loads a sprite and resources from the main resource file.
   */
  private boolean loadSprites(int index, Vector sprites,

      boolean layout) {

    // The old record's references drop before the new ones rise, so images shared by both stay
    // counted.
    releaseSprites(sprites);// 清空关联游戏资源ID

    DataInputStream ds = new DataInputStream(

        this.getClass().getResourceAsStream(

            dataResourcePath));

    short imageRefs[] = null;

    try {

      try {

        ds.skip(tableOffsets[4][index]);

        imageRefs = (short[]) readArray(ds, 0, 2);

        int[] frames = (int[]) readArray(ds, 0, 1);

        sprites.addElement(imageRefs);

        sprites.addElement(frames);

      } catch (Exception e) {
      }
      ds.close();
      // With layout the images load now (mode 3); without it they are only counted (mode 1) and
      // load at the next pass with bit 1 set, such as the layout call that follows in run().
      adjustImageRefs(imageRefs, layout ? 3 : 1);

    } catch (Exception e) {
    }

    return true;

  }

  /**
   * Alters the reference count for each image, and optionally deletes
   * entries and loads images from the resource.
   *
   * @param mode
   *            bit 0=increase reference count,
   *            bit 1=delete resources and load images
   */
  private void adjustImageRefs(short[] imgMap, int mode) {

    if (imgMap != null)

      for (int a = 0; a < imgMap.length; ++a) {

        int id = imgMap[a];

        // Ids outside the images array are skipped.
        if (id < 0 || id >= images.length)

          continue;

        if ((mode & 1) != 0)

          ++imageRefCounts[id];

        else

          --imageRefCounts[id];

      }

    if ((mode & 2) == 0)

      return;

    // Delete/load

    int missing = 0;

    // Any image with a count of 0 or less is freed; missing counts the images needed but not yet
    // loaded.
    for (int a = 0; a < imageRefCounts.length; ++a) {

      if (imageRefCounts[a] <= 0) {

        images[a] = null;

        continue;

      }

      if (images[a] == null) ++missing;

    }

    if (missing > 0) {

      // Load

      if (screenState > 1) {

        // The progress bar is used only past screenState 1. If a previous pass left loadProgress
        // at 100, loadingActive is cleared, which stops paint drawing the bar while it stays
        // false.
        if (loadProgress == 100) {

          this.repaintNow();

          loadingActive = false;

        }

        loadProgress = 10;

        this.repaintNow();

      }

      int loaded = 0;

      try {

        DataInputStream ds = new DataInputStream(

            this.getClass().getResourceAsStream(

                imageResPath));

        // Images are read in index order: the stream skips to image 0, each image is a short
        // length followed by its bytes, and an unneeded image is skipped by the gap between its
        // offset and the next one.
        ds.skipBytes(tableOffsets[3][0]);

        for (int a = 0; a < this.imageRefCounts.length; ++a) {

          if (imageRefCounts[a] > 0

              && images[a] == null) {

            byte[] buf = new byte[ds.readShort()];

            ds.read(buf);

            images[a] = Image.createImage(buf, 0,

                buf.length);

            ++loaded;

            if (screenState > 1) {

              // Progress runs from 10 to 100 as images load: with 4 missing it reads 32, 55, 77
              // and 100.
              loadProgress = (byte) (10 + 90 * loaded / missing);

              this.repaintNow();

            }

          } else if (a + 1 < imageRefCounts.length) {

            ds.skipBytes(tableOffsets[3][a + 1]

                - tableOffsets[3][a]);

          }

        }

        // -1 marks loading as done for paint, which draws the bar only for positive values.
        if (loadProgress >= 0) {

          loadProgress = -1;

          this.repaintNow();

        }

        ds.close();

      } catch (Exception e) {

      }

    }

  }

  /**
   * Main game thread
   */
  public final void run() {

    // Splash: ten half-second steps count fadeLevel from 10 to 0; at 0 the logo, cursor and popup
    // sprites are loaded (the last with layout, which loads any of their images still missing) and
    // screenState becomes 1.
    this.tickCount = 10;

    this.fadeLevel = 10;

    while (this.fadeLevel > 0) {

      --this.tickCount;

      --this.fadeLevel;

      if (this.fadeLevel <= 0) {

        this.loadSprites(1, mainSprites, false);

        this.loadSprites(2, cursorSprites, false);

        this.loadSprites(5, popupSprites, true);

        screenState = 1;

      }

      this.sleep(500);

      this.repaintNow();

    }

    // The controller is built after the splash and given the number of levels in table 5, or 0
    // when that table is missing.
    game = new BattleController(this,

        tableOffsets[5] == null ? 0 : tableOffsets[5].length);

    // The sound prompt uses the menuMode 15 layout; confirming turns sound on and starts track 1.
    this.menuMode = 15;

    if (this.confirm("开启音效")) {

      soundOn = true;

      playMusic(1);

    } else {

      soundOn = false;

    }

    this.menuMode = 0;

    int[] ints = ((int[]) mainSprites.elementAt(1));

    this.fadeLevel = 1;

    this.repaintNow();

    // Plays the logo frames from 1 onward at 50 ms each, then holds the last frame.
    while (this.fadeLevel < ints.length) {

      this.sleep(50);

      this.repaintNow();

      ++this.fadeLevel;

    }

    this.fadeLevel = (byte) (ints.length - 1);

    this.loadSprites(13, panelSprites, true);

    // Help text is wrapped once here and texts[3] is dropped, since only the wrapped lines are
    // used later.
    this.wrappedTexts = wrapText(texts[3], screenWidth - 8);

    this.texts[3] = null;

    this.sleep(50);

    this.repaintNow();

    this.clearInput();

    // Waits for any key with the blinking prompt; clearInput first so an earlier press does not
    // skip it.
    while (this.pollKey() == 0) {

      loadingText = true;

      ++this.tickCount;

      this.repaintNow();

      this.sleep(100);

    }

    loadingText = false;

    this.screenState = 100;

    this.repaintNow();

    System.gc();

    // ***** MAIN LOOP

    try {

      int key;

      int selectedMenu;

      long lastTime = System.currentTimeMillis();

      long time;

      while (!this.exitRequested) {

        if (this.paused) {

          this.sleep(50);

        } else {

          switch (this.screenState) {

          case 100:

            // Title menu: five visible rows of texts[0], centred horizontally, top at screenHeight
            // - 5 * lineHeight - 23 (197 at 320 and 20), with cancel off, so the result goes
            // straight to onCommand.
            selectedMenu = this

                .selectOption(

                    splitLines(this.texts[0], false),

                    5,

                    -1,

                    screenHeight - lineHeight

                        * 5 - 23, false);

            this.onCommand(selectedMenu);

            this.clearInput();

            break;

          case 101:

            key = pollKey();

            // handleKey returning true ends play: back to the title with the game reset and logo
            // sprites reloaded.
            if (this.game.handleKey(key)) {

              this.screenState = 100;

              this.game.reset();

              this.loadSprites(1, mainSprites, true);

              break;

            }

            // Menu keys are handled only when a key arrived and game.isPlaying() is false.
            if (key == 0 || this.game.isPlaying())

              break;

            switch (key) {

            case -9:
            case -6:

              // -9 or -6 open the in-game menu from texts[1] when game.bitField(0, 0, false)
              // returns 4.
              if (game.bitField(0, 0, false) == 4) {

                this.onCommand(this.selectOption(

                    splitLines(this.texts[1],

                        false), 0, -1, -1,

                    true));

                // When onCommand fed -6 back after a cancelled dialog, the input is kept so the
                // next poll reopens this menu.
                if (heldKey != -6)

                  this.clearInput();

              }

              break;

            case -7:

              // -7 in mode 0 with state 4 asks for confirmation in menuMode 6 after
              // game.runTurns(-5) with messageIndex 67; on yes, units are marked as in onCommand
              // row 5 and bit 17 is set. menuMode and messageIndex are reset afterwards.
              if (game.mode == 0 && heldKey != 0
                  && game.bitField(0, 0, false) == 4) {

                int select;

                menuMode = 6;

                game.messageIndex = 67;

                game.runTurns(-5);

                if (this.confirm("")) {

                  for (select = 0; select < game.units.size(); ++select)

                    while (((Unit) game.units.elementAt(select)).state[13] < 10

                        && ((Unit) game.units.elementAt(select)).state[43] == 0

                        && ((Unit) game.units.elementAt(select)).state[14] != 3) {

                      ((Unit) game.units.elementAt(select)).setState(0, 0);

                      ((Unit) game.units.elementAt(select)).state[14] = 3;

                      ((Unit) game.units.elementAt(select)).state[2] = ((Unit) game.units.elementAt(select)).state[0];

                      ((Unit) game.units.elementAt(select)).state[3] = ((Unit) game.units.elementAt(select)).state[1];

                      break;

                    }

                  game.runTurns(30);

                  menuMode = 0;

                  game.messageIndex = 0;

                  game.bitField(0, 17, true);

                }

                game.runTurns(30);

                menuMode = 0;

                game.messageIndex = 0;

                this.clearInput();

              }

              break;
            }

            break;

          }

        }

        // Frame pacing: each pass lasts at least 50 ms, so a pass taking 20 ms sleeps another 30.
        time = System.currentTimeMillis();

        if (time - lastTime < 50L)
          Thread

              .sleep(50 - (time - lastTime));

        lastTime = System.currentTimeMillis();

        tickCount++;

      }

    } catch (Exception e) {

      // Any exception in the loop is printed and ends the thread.
      e.printStackTrace();

    }

  }

  final void playWipe(int mode) {

    int len = screenWidth, min;

    min = 0;

    // A positive mode darkens through overlay 1 with animPos rising by mode from 0 past 10, one
    // repaint each; otherwise a wave of black rows sweeps across with overlay 0.
    if (mode > 0) {

      this.overlayType = 1;

      animPos = 0;

      while (animPos <= 10) {

        if (game.bitField(0, 0, false) == 7

            || game.bitField(0, 0, false) == 11) {

          game.redrawMode = 6;

        }

        game.flags = 127;

        repaintNow();

        sleep(1);

        animPos += mode;

      }

      animPos = 0;

      this.overlayType = -1;

      game.flags = 127;

    } else {

      this.overlayType = 0;

      // init random offsets

      waveOffsets = new byte[screenHeight];

      // min records the most negative row offset so the sweep runs long enough for the row that
      // starts furthest behind.
      for (int a = 0; a < waveOffsets.length; ++a) {

        waveOffsets[a] = (byte) -game.randomInt(50);

        if (waveOffsets[a] < min) min = waveOffsets[a];

      }

      // Transition modes 1 and 2 turn the overlay off and shorten the sweep to half the screen
      // plus 30, with a 15 ms pause per frame in some game states.
      switch (transitionMode)

      {

      case 1:

      case 2:

        game.animating2 = false;

        this.overlayType = -1;

        len = (screenWidth >> 1) + 30;

      }

      // mode drops by one whenever animPos is a multiple of 4, so the sweep speeds up: from mode
      // 0, animPos goes 0, 1, 2, 3, 4, 6, 8, 11, 14, 17, 20, 24, 29.
      for (animPos = 0; animPos <= (len - min + 20); animPos -= mode) {

        if ((animPos & 3) == 0) --mode;

        if (game.bitField(0, 0, false) == 7

            || game.bitField(0, 0, false) == 11) {

          game.redrawMode = 6;

          if (transitionMode != 0) this

              .sleep(15);

        }

        this.repaintNow();

      }

      // Resets so the next wipe uses mode 0, and frees the offsets.
      transitionMode = 0;

      waveOffsets = null;

    }

  }

  /**
   * Handles menu movement.
   *
   * @param flags
   *            Bit 0=left/right keys, 1=up/down keys,
   *            2=wraparound.
   */
  static int moveCursor(int index, int count, int key,

      int flags) {

    // -1 to -4 are the Nokia FullCanvas up, down, left and right codes, and KEY_NUM2, KEY_NUM8,
    // KEY_NUM4 and KEY_NUM6 the keypad's. Other codes, including -1000, leave the index unchanged.
    // Example with 5 items and flags 6: down at index 4 wraps to 0, while with flags 2 it stays at
    // 4.
    if ((key == -2 || key == KEY_NUM8)

        && (flags & 2) != 0 || (key == -4

        || key == KEY_NUM6) && (flags & 1) != 0) {

      if (index + 1 < count) {

        ++index;

      } else if ((flags & 4) != 0) {

        index = 0;

      }

    }

    if ((key == -1 || key == KEY_NUM2) && (flags & 2) != 0

        || (key == -3 || key == KEY_NUM4)

        && (flags & 1) != 0) {

      if (index > 0) {

        --index;

      } else if ((flags & 4) != 0) {

        index = count - 1;

      }

    }

    return index;

  }

  private void runSubMenu(int maxIndex, byte nextScreen) {

    // pageCount feeds the scroll arrows in paint. moveCursor with flags 2 moves vertically without
    // wrapping, so the index stays between 0 and maxIndex - 1, or at 0 when maxIndex is 0. Codes
    // -8, -7 and -5 return to nextScreen.
    this.pageCount = (short) maxIndex;

    this.selectedIndex = 0;

    boolean show = true;

    this.tickCount = 0;

    this.repaintNow();

    int key;

    while (show) {

      if ((key = this.pollKey()) != 0) {

        this.selectedIndex = moveCursor(this.selectedIndex,

            maxIndex, key, 2);

        switch (key) {

        case -8:

        case -7:

        case -5:

          show = false; // 返回

          this.screenState = nextScreen;

          this.clearInput();

          game.flags = 127;

          break;

        }

        this.repaintNow();

      }

      ++this.tickCount;

      this.sleep(50);

    }

  }

  /**
   * Sets a color, adjusting the RGB components by a constant amount.
   */
  private static void tintGraphics(Graphics g, int color,

      int tint) {

    int[] rgb = new int[] { 0, 0, 0 };

    for (int a = 0; a < 3; ++a) {

      // Channels are read blue first (a = 0) and set back in red, green, blue order, each moved by
      // tint and clamped to 0-255: 0x804020 becomes 0xA86848 with +40 and 0x440400 with -60.
      rgb[a] = (color >> (a << 3)) & 0xff;

      rgb[a] += tint;

      rgb[a] = Math.min(0xff, Math.max(0, rgb[a]));

    }

    g.setColor(rgb[2], rgb[1], rgb[0]);

  }

  /**
   * Shows a dialog and waits for a key.
   *
   * @param mode
   *            Number of frames after which the dialog closes by itself
   *            (set for some menu modes).
   * @return The pressed button, with the selected extra item in bits 8+.
   */
  final int showOptions(String message, int flags,

      int timeout, String[] extraOptions, int[] overlay) {

    // Layout: panel width screenWidth - 8 and text wrapped to 5 pixels less, or to 194 in modes 1
    // and 2 and 186 in modes 3 and 4.
    panelWidth = (short) (screenWidth - 8);// 菜单框宽度

    overlaySprites = overlay;

    int innerWidth = this.panelWidth - 5;

    int defaultHeight = (lineHeight << 1) - 8;

    if (this.menuMode > 0 && this.menuMode < 3)

      innerWidth = 194;

    if (this.menuMode > 2 && this.menuMode < 5)

      innerWidth = 186;

    menuFlags = (byte) flags;

    this.currentLines = wrapText(

        message, innerWidth);

    // Height is the text lines or 2 * lineHeight - 8, whichever is larger, plus lineHeight + 8 for
    // hints and one row per extra option; three lines at lineHeight 20 with flags 11 give 60 + 28
    // = 88.
    panelHeight = (short) Math
        .max(this.currentLines.length * lineHeight,

            defaultHeight);

    if ((menuFlags & 0x7) != 0)

      this.panelHeight += lineHeight + 8;

    if (extraOptions != null) {

      this.extraItems = extraOptions;

      this.panelHeight += lineHeight * extraOptions.length;

    }

    // A panel taller than screenHeight - 64 is cut to that height and pageCount limits scrolling;
    // otherwise scrolling is off.
    if (this.panelHeight > screenHeight - 24 - 40) {

      this.pageCount = (this.panelHeight

          - screenHeight - 80 + 24) / lineHeight;

      this.panelHeight = (short) (screenHeight - 24 - 40);

      if ((menuFlags & 0x7) != 0)

        this.pageCount += 2;

    } else

      this.pageCount = 0;

    int result = 0;

    // 调整顶部Y值

    int keypress = 0;

    this.selectedIndex = keypress;

    extraSelected = (byte) keypress;

    switch (this.menuMode) {

    case 0:
    case 6:

      this.panelY = (short) (screenHeight - 40);

      // Modes 0 and 6 sit the panel 3 pixels above the 40-pixel bottom strip: with screenHeight
      // 320 and height 88, panelY is 189. Some game states and mode 6 move it.
      this.panelY = (short) (screenHeight - panelHeight - 3

          - 40);

      if (game.bitField(0, 0, false) == 6

          && (menuFlags & 0x1) == 0x1)
      {

        this.panelY = (short) (screenHeight - panelHeight

            - 1 - 34 - 40);

      }

      if (game.bitField(0, 0, false) == 7

          || game.bitField(0, 0, false) == 11) {

        this.panelY = (short) ((screenHeight >> 1) + 11);

      }

      if (this.menuMode == 6) {

        this.panelY = ((short) (screenHeight

            - panelHeight - 1 - 34 - 40));

      }

      break;

    case 1:

    case 2:
    case 3:
    case 4:
    case 10:

      // Typing modes close by themselves after 20 frames when the flags allow it (see the wait
      // loop).
      timeout = 20;

      // textLines keeps the full lines while currentLines is rebuilt one character at a time.
      this.textLines = new String[this.currentLines.length];

      switch (this.menuMode) {

      case 1:

        this.panelY = (short) (screenHeight - 86 - 40);

        break;

      case 2:

        this.panelY = (short) (screenHeight - 40 - 43);

        break;

      case 3:
      case 4:

        this.panelY = 42;

        break;

      case 10:

        this.panelY = (short) ((screenHeight >> 1) + 18);

        break;

      }

      for (int b = 0; b < this.currentLines.length; ++b) {

        this.textLines[b] = this.currentLines[b];

      }

      this.currentLines = null;

      this.currentLines = new String[this.textLines.length];

      // 显示文本循环 从上至下 每行一个

      for (int b = 0; b < this.textLines.length; ++b) {

        this.textColor = 15125827;

        // Before each even line after the first, typing waits for a key, so text shows two lines
        // at a time while the game keeps animating.
        if ((b & 1) == 0 && b > 0)

          while ((keypress = this.pollKey()) == 0) {

            this.tickCount++;

            game.counters[0]++;

            this.repaintNow();

            this.sleep(100);

          }

        // 连续打印

        lineIndex = b;

        // Each character costs one repaint and a 5 ms pause; lines are rebuilt as growing
        // prefixes.
        for (int a = 1; a <= this.textLines[b].length(); ++a) {

          keypress = a;

          this.currentLines[b] = this.textLines[b]

              .substring(0, keypress);

          game.counters[0]++;

          this.charsRevealed++;// 已显示字数

          if (menuMode == 1 || menuMode == 2) {

            game.redrawMode = 4;

          }

          this.repaintNow();

          this.sleep(5);

        }

      }

      if (menuMode == 1 || menuMode == 2) {

        game.redrawMode = 4;

        charsRevealed++;

        // Modes 1 and 2 then step textColor through four colours for two 2 ms frames each, ending
        // with two frames of a fifth colour.
        for (int tc = 0; tc < 50; tc += 5) {

          this.textColor = 11634201;

          if (tc / 10 < 4)

            switch (tc / 10) {

            case 0:
              this.textColor = 14336573;

              break;

            case 1:

              this.textColor = 13613114;

              break;

            case 2:

              this.textColor = 13606954;

              break;

            case 3:

              this.textColor = 12752162;

              break;
            }

          this.repaintNow();

          this.sleep(2);

        }

      }

      this.repaintNow();

      sleep(30);

      break;

    case 5:

      timeout = 20;

      // Mode 5 slides the panel up from screenHeight - 40 by 3 pixels a frame, or 9 while a key is
      // returned, until its top sits panelHeight above that line; a minimum 82-pixel panel takes
      // 28 frames at 3 pixels, the last clamped.
      this.panelHeight = (short) Math

          .max(this.currentLines.length * lineHeight + 3, 82);

      this.panelY = (short) (screenHeight - 40);

      this.scrollTop = (short) ((screenHeight) - 79 - 40);

      int panelBottom = screenHeight - 40 - this.panelHeight;

      int step;

      this.clearInput();

      while (this.panelY > panelBottom) {

        ++game.counters[0];

        if ((keypress = this.pollKey()) != 0) {

          step = 9;

        } else {

          step = 3;

        }

        this.panelY -= step;

        if (this.panelY < panelBottom) {

          this.panelY = (short) panelBottom;

        }

        game.redrawMode = 4;

        this.repaintNow();

        this.sleep(20);

      }

      break;

    case 15:

      // Mode 15 fits the panel to the first line plus 8.
      this.panelWidth = (short) (font.stringWidth(this.currentLines[0]) + 8);

      this.panelY = (short) ((screenHeight >> 1) + 8);

      break;

    }

    int waited = 0;

    this.clearInput();

    while (result == 0) {

      if ((keypress = this.pollKey()) != 0) {

        // Extra options move with up and down and wrap (flags 6); without them, paging moves
        // selectedIndex vertically without wrapping.
        if (extraOptions != null) {

          extraSelected = (byte) moveCursor(

              extraSelected, extraOptions.length,

              keypress, 6);

          if (pageCount > 0

              && extraOptions.length - extraSelected > pageCount

                  - selectedIndex) {

            ++selectedIndex;

          }

        } else if (pageCount > 0) {

          selectedIndex = moveCursor(

              selectedIndex, pageCount,

              keypress, 2);

        }

        // With no button flags, any of these keys gives 4. -7 or -8 give 2 with flag 2, else 4
        // with flag 4; confirm keys give 1 with flag 1, but flag 4 turns them into 4. Other keys
        // keep the dialog waiting.
        switch (keypress) {

        case -8:

        case -7:

          if ((menuFlags & 0x7) == 0)

            result = 4;

          if ((menuFlags & 0x2) == 0x2) {

            result = 2;

            break;

          }

          if ((menuFlags & 0x4) == 0x4)

            result = 4;

          break;

        case -6:

        case -5:

        case KEY_NUM5:

          if ((menuFlags & 0x7) == 0)

            result = 4;

          if ((menuFlags & 0x1) == 0x1)

            result = 1;

          if ((menuFlags & 0x4) == 0x4)

            result = 4;

          break;

        }

      }

      if (this.menuMode == 1 || this.menuMode == 2) {

        game.redrawMode = 4;

      }

      this.repaintNow();

      sleep(50);

      waited++;

      ++this.tickCount;

      // The timeout closes the dialog with result 1 after more than timeout frames of 50 ms, but
      // only with flag 4 or flags exactly 8: a showText in mode 1 closes after 21 frames, about a
      // second.
      if (timeout > 0 && waited > timeout

          && ((menuFlags & 0x4) == 0x4 || menuFlags == 0x8)) {

        result = 1;

      }

    }

    this.clearInput();

    this.overlaySprites = (null);

    // The extra option index is packed from bit 8 up: result 1 with option 2 gives 513.
    if (this.extraItems != null) {

      result |= extraSelected << 8;

    }

    this.currentLines = null;

    this.extraItems = null;

    // Flag 8 requests a full game redraw and repaints after closing.
    if ((flags & 8) != 0) {

      game.flags = 127;

      if (menuMode == 1 || menuMode == 2) {

        game.redrawMode = 4;
      }

      this.repaintNow();

    }

    return result;

  }

  protected final void showNotify() {

    paused = false;

    // Setting game.flags to 127 on return to view matches what the dialogs set on closing.
    if (game != null) {

      game.flags = 127;

    }

  }

  final void sleep(int ms) {

    // An interruption ends the sleep early without an error.
    try {

      Thread.sleep(ms);

    } catch (Exception e) {

    }

  }

  /**
   * Creates the lines of text in a text bubble.
   */
  final String[] wrapText(String text, int width) {

    // Greedy, one character at a time: a character that would push the line past width starts a
    // new line, '\n' always breaks, and an empty line between two newlines is kept. With a width
    // fitting four characters, "abcdefg" gives "abcd" and "efg".
    Vector lines = new Vector();

    String line;

    char c;

    int length = text.length();

    line = "";

    for (int b = 0; b < length; ++b) {

      if ((c = text.charAt(b)) == '\n') {

        lines.addElement(line);

        line = "";

        continue;

      }

      if (font.stringWidth(line + c) > width) {

        lines.addElement(line);

        line = "" + c;

        continue;

      }

      line += c;

    }

    if (line.length() > 0)

      lines.addElement(line);

    String[] a = new String[lines.size()];

    for (int b = 0; b < lines.size(); ++b) {

      a[b] = (String) lines.elementAt(b);

    }

    lines.removeAllElements();

    return a;

  }

  static String[] splitLines(String string,

      boolean usePound) {

    int pos;

    Vector parts = new Vector();

    // Splits on '#' when usePound, else on '\n'; the remainder after the last separator is the
    // final element, so "a\nb\n" gives "a", "b" and "".
    while ((usePound ? (pos = string.indexOf('#'))

        : (pos = string.indexOf('\n'))) > 0) {

      parts.addElement(string.substring(0, pos));

      string = string.substring(pos + 1);

    }

    parts.addElement(string);

    String result[] = new String[parts.size()];

    for (int c = 0; c < parts.size(); ++c) {

      result[c] = (String) parts.elementAt(c);

    }

    parts.removeAllElements();

    return result;

  }

  /**
   * Loads the menu tables and dialog sprites once.
   */
  private void prepareMenus() {

    // Loads frame tables 0-8 into the controller's vectors, skipping any already filled, and
    // raises loadProgress by 10 per table with a repaint so the bar shows progress; the dialog,
    // frame, icon and item sprites are only counted, not loaded.
    if (menuLoaded)

      return;

    BattleController g = game;

    if (g.classTable.size() == 0)

      g.display.loadFrames(0, g.classTable);

    g.display.loadProgress = 10;

    g.display.repaintNow();

    if (g.cards.size() == 0)

      g.display.loadFrames(2, g.cards);

    g.display.loadProgress = 20;

    g.display.repaintNow();

    if (g.itemTable.size() == 0)

      g.display.loadFrames(1, g.itemTable);

    g.display.loadProgress = 30;

    g.display.repaintNow();

    if (g.skillTable.size() == 0)

      g.display.loadFrames(3, g.skillTable);

    g.display.loadProgress = 40;

    g.display.repaintNow();

    if (g.growthTable.size() == 0)

      g.display.loadFrames(4, g.growthTable);

    g.display.loadProgress = 50;

    g.display.repaintNow();

    if (g.itemNames.size() == 0)

      g.display.loadFrames(5, g.itemNames);

    g.display.loadProgress = 60;

    g.display.repaintNow();

    if (g.descriptions.size() == 0)

      g.display.loadFrames(6, g.descriptions);

    g.display.loadProgress = 70;

    g.display.repaintNow();

    if (g.roster.size() == 0)

      g.display.loadFrames(7, g.roster);

    g.display.loadProgress = 80;

    g.display.repaintNow();

    if (g.items2.size() == 0)

      g.display.loadFrames(8, g.items2);

    g.display.loadProgress = 90;

    g.display.repaintNow();

    loadProgress = 90;

    loadSprites(10, dialogSprites, false);

    loadProgress = 90;

    loadSprites(11, frameSprites, false);

    loadProgress = 90;

    loadSprites(12, iconSprites, false);

    loadProgress = 100;

    loadSprites(3, itemSprites, false);

    this.sleep(10);

    this.repaintNow();

    // Resetting progress to 0 stops paint drawing the bar.
    loadProgress = 0;

    menuLoaded = true;

  }

  final void repaintNow() {

    // repaint only queues a paint; serviceRepaints waits for it, so each modal loop's frame is on
    // screen before its sleep.
    this.repaint();

    this.serviceRepaints();

  }

  /**
   * Returns a single value from a packed array, without reading all values.
   */
  static int readPackedField(Vector data, int column,

      int dataIndex, int count, String[] strOut,

      boolean allowString) {

    int stringsIndex;

    // column selects a (strings, ints) pair after the labels and descriptors, so column 0 uses
    // elements 2 and 3. A missing pair or descriptor gives 0.
    if ((stringsIndex = (column << 1) + 2) + 1 >= data.size())

      return 0;

    final int[] descriptors = (int[]) data.elementAt(1);

    if (dataIndex >= descriptors.length)

      return 0;

    // Descriptor layout: a low byte of 0 means a string, anything else an int; bits 8-15 give the
    // value index, 16-23 the shift and 24-31 the bit width. (5 << 24) | (3 << 16) | (2 << 8) | 1
    // with ints[2] = 420 gives (420 >> 3) & 31 = 20.
    int val = descriptors[dataIndex];

    int valueIndex = (val >> 8) & 0xff;

    int shift = (val >> 16) & 0xff;

    int width = (val >> 24) & 0xff;

    if ((val & 0xff) == 0) {

      if (strOut != null) {

        strOut[0] = ((String[]) data.elementAt(stringsIndex))[valueIndex];

      }

      return 0;

    }

    int[] ints = (int[]) data.elementAt(stringsIndex + 1);

    val = ints[valueIndex] >> shift;

    // A width of 32 or more keeps every shifted bit.
    if (width < 32) {

      val &= (1 << width) - 1;

    }

    return val;

  }

  /**
   * Writes an array to the output stream, preceded by its length.
   */
  protected static void writeArray(DataOutputStream ds,

      Object arr, int type) throws Exception {

    // Null writes length 0, which readArray reads back as null; an empty array does the same.
    if (arr == null) {

      ds.writeShort(0);

      return;

    }

    switch (type) {

    case 0:
      final String strings[] = (String[]) arr;

      ds.writeShort(strings.length);

      for (int a = 0; a < strings.length; ++a)

        ds.writeUTF(strings[a]);

      break;

    case 1:

      final int ints[] = (int[]) arr;

      ds.writeShort(ints.length);

      for (int a = 0; a < ints.length; ++a)

        ds.writeInt(ints[a]);

      break;

    case 2:

      final short shorts[] = (short[]) arr;

      ds.writeShort(shorts.length);

      for (int a = 0; a < shorts.length; ++a)

        ds.writeShort(shorts[a]);

      break;

    case 3:

      final byte bytes[] = (byte[]) arr;

      ds.writeShort(bytes.length);

      ds.write(bytes);

      break;

    }

  }

}
