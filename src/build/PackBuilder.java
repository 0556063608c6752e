/*
 * Generates the game's resource files from code. drawImage paints one 256x512 ARGB sheet. main
 * registers rectangles of that sheet as cells, combines them into entry words, groups and
 * animation rows, and builds data tables, texts and two levels. The cell, group and animation
 * lists are static and grow with every helper call, so all registering must be done before header
 * serialises them. /res.png gets that header followed by the tables, sprite sets and levels;
 * /resimg.png gets the encoded sheet behind an int and a short length; and three identical silent
 * MIDI files are written.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs /res.png and /resimg.png and the silent /1.mid../3.mid
 * into the directory given as the argument. Run by the build before the tests; not part of
 * the MIDlet. The art is placeholder: solid rectangles, one colour per role.
 */
public class PackBuilder {

    // ---- the image: 32x32 swatches, strips, and large solid regions ----

    static final int[] SWATCHES = {
        0x6DB35A, // 0 plain
        0x2E6B2E, // 1 forest
        0xA0824B, // 2 hill
        0x6E6E6E, // 3 wall
        0x3C64DC, // 4 swordsman
        0x3CC8DC, // 5 mage
        0xDC3C3C, // 6 bandit
        0xE8902A, // 7 archer
        0xA03CC8, // 8 sorcerer
        0xFFE040, // 9 cursor (hollow frame)
        0xFFFFFF, // 10 spark, markers
        0x303030, // 11 defeat
        0xF0E0A0, // 12 arrow
        0x60FF90, // 13 heal
        0xFF5020, // 14 fire
        0xC060FF, // 15 status
        0xFFC000, // 16 strike
        0x8090A0, // 17 button
        0x40D040, // 18 HP/MP bars
        0xD0B060, // 19 item icons
    };

    /**
     * Swatches fill rows of eight, so the twenty colours take rows at y 0, 32 and 64, and the
     * strip of glyphs, buttons and item icons starts right below them at 96.
     */
    static final int STRIP_Y = 96;
    static final int PANEL_Y = 128; // 240x160 dark blue: menus and dialogs
    static final int GROUND_Y = 288; // 240x128: battle ground
    static final int LOGO_Y = 416; // 240x96: logo and title

    /**
     * Paints the sheet every cell refers to, so the cell calls in main depend on these exact
     * positions, and moving a rectangle here means moving its cells too. Swatch i goes to
     * (swatchX(i), swatchY(i)). The strip holds thirteen 7-px glyphs from x 0 and, from x 100,
     * five 20x12 numbered buttons with five 12x12 numbered item icons 14 px below them. The panel,
     * ground and logo regions are plain fills.
     */
    static BufferedImage drawImage() {
        BufferedImage img = new BufferedImage(256, 512, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // With text antialiasing off the glyphs keep hard edges instead of pixels blended against
        // the transparent sheet.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        for (int i = 0; i < SWATCHES.length; i++) {
            g.setColor(new Color(SWATCHES[i]));
            // Swatch 9 is a hollow 24x24 frame of four 2-px bars; the rest of its 32x32 square
            // stays transparent.
            if (i == 9) {
                g.fillRect(swatchX(i), swatchY(i), 24, 2);
                g.fillRect(swatchX(i), swatchY(i) + 22, 24, 2);
                g.fillRect(swatchX(i), swatchY(i), 2, 24);
                g.fillRect(swatchX(i) + 22, swatchY(i), 2, 24);
            } else {
                g.fillRect(swatchX(i), swatchY(i), 32, 32);
            }
        }
        Font font = new Font(Font.MONOSPACED, Font.BOLD, 11);
        g.setFont(font);
        String glyphs = "0123456789/-+";
        for (int c = 0; c < glyphs.length(); c++) {
            g.setColor(Color.WHITE);
            // Glyph c starts at x = 7c, so the 7-px-wide digit cell in main covers exactly one
            // glyph, and the thirteen glyphs end at x 91, before the buttons at 100.
            g.drawString(glyphs.substring(c, c + 1), c * 7, STRIP_Y + 9);
        }
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(SWATCHES[17]));
            // Button i spans x 100 + 22i to 119 + 22i, so the fifth is at 188..207; main builds
            // the command cells from the same formula.
            g.fillRect(100 + 22 * i, STRIP_Y, 20, 12);
            g.setColor(Color.BLACK);
            g.drawString(Integer.toString(i + 1), 100 + 22 * i + 7, STRIP_Y + 10);
            g.setColor(new Color(SWATCHES[19]));
            // Item icon i sits at x 100 + 14i, y 110; the cells at (100, 110) and (114, 110) in
            // sets[2] reuse the first two icons.
            g.fillRect(100 + 14 * i, STRIP_Y + 14, 12, 12);
            g.setColor(Color.BLACK);
            g.drawString(Integer.toString(i + 1), 100 + 14 * i + 3, STRIP_Y + 24);
        }
        g.setColor(new Color(0x203060));
        g.fillRect(0, PANEL_Y, 240, 160);
        g.setColor(new Color(0x4A6A3A));
        g.fillRect(0, GROUND_Y, 240, 128);
        g.setColor(new Color(0xE04040));
        g.fillRect(0, LOGO_Y, 240, 96);
        g.dispose();
        return img;
    }

    /**
     * Swatch i is in column i mod 8 and row i / 8 of 32-px squares, so swatch 9 lands at x 32, y
     * 32 and swatch 19 at x 96, y 64.
     */
    static int swatchX(int i) {
        return (i % 8) * 32;
    }

    static int swatchY(int i) {
        return (i / 8) * 32;
    }

    // ---- sprite cells, group entries and groups ----

    static List<int[]> cells = new ArrayList<int[]>();
    static List<int[]> groups = new ArrayList<int[]>();

    /**
     * Appends a cell and returns its index. The first word holds both corner coordinates plus 2048
     * in 12-bit halves, so coordinates from -2048 to 2047 fit. The second word holds the size
     * masked to 12 bits per half. The digit cell (0, 96, 7, 11) becomes 0x800860 and 0x700B.
     */
    static int cell(int sx, int sy, int w, int h) {
        cells.add(new int[] { (sx + 2048) << 12 | (sy + 2048), (w & 0xFFF) << 12 | (h & 0xFFF) });
        return cells.size() - 1;
    }

    // a w x h cell of swatch i
    static int swatch(int i, int w, int h) {
        // Every call appends a fresh cell, even for a swatch and size registered before.
        return cell(swatchX(i), swatchY(i), w, h);
    }

    /**
     * Builds a sprite entry. The cell index goes in bits 20..30, and dx and dy, each plus 512, go
     * in two 10-bit fields. So offsets from -512 to 511 and cells up to 2047 fit, and bit 31 stays
     * clear. at(3, 10, 6) gives 3 << 20 | 522 << 10 | 518.
     */
    static int at(int cell, int dx, int dy) {
        return (cell & 0x7FF) << 20 | (dx + 0x200) << 10 | (dy + 0x200);
    }

    /**
     * Stores the entries as one group and returns its index with bit 31 set, which tells a group
     * reference apart from an at entry, whose bit 31 is clear.
     */
    static int group(int... entries) {
        groups.add(entries);
        return 0x80000000 | (groups.size() - 1);
    }

    static int[] repeat(int entry, int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = entry;
        }
        return a;
    }

    // ---- animations ----

    static List<int[][]> animationRows = new ArrayList<int[][]>();
    /**
     * Parallel to animationRows: element a is the info word of animation a, which header writes
     * just before that animation's rows.
     */
    static List<Integer> animationInfo = new ArrayList<Integer>();

    // delay 0-3, kind or type 4-9, step or terrain category 10-15, half extents 16-23 and 24-31
    static int animation(int delay, int kind, int step, int half, int[]... rows) {
        // Packs the info word, with half going into both extent bytes, and returns the animation's
        // index. header stores the animation count and each row count in one byte, and main casts
        // indices to byte for tiles0 and tiles1. unitAnimation's call animation(3, 1, 4, 10, ...)
        // packs to 0x0A0A1013.
        animationInfo.add(delay | kind << 4 | step << 10 | half << 16 | half << 24);
        animationRows.add(rows);
        return animationRows.size() - 1;
    }

    /**
     * Twelve rows of two frames in swatch colour. By default a 20x20 square alternates with an
     * 18x18 one. Rows 3 and 4 shift the big square 4 px right and left. Rows 5 and 10 alternate it
     * with a white 20x20 square from swatch 10. Rows 7 and 11 show 12x12 and 6x6 squares. Each
     * call registers seven new cells; delay 3, step 4, half extent 10.
     */
    static int unitAnimation(int kind, int colour) {
        int a = at(swatch(colour, 20, 20), 0, 0);
        int b = at(swatch(colour, 18, 18), 0, 0);
        int hit = at(swatch(10, 20, 20), 0, 0);
        int small = at(swatch(colour, 12, 12), 0, 0);
        int tiny = at(swatch(colour, 6, 6), 0, 0);
        int[][] rows = new int[12][];
        for (int r = 0; r < 12; r++) {
            rows[r] = new int[] { a, b };
        }
        rows[3] = new int[] { at(swatch(colour, 20, 20), 4, 0), a };
        rows[4] = new int[] { at(swatch(colour, 20, 20), -4, 0), a };
        rows[5] = new int[] { a, hit };
        rows[7] = new int[] { small, tiny };
        rows[10] = new int[] { a, hit };
        rows[11] = new int[] { small, tiny };
        return animation(3, kind, 4, 10, rows);
    }

    // four direction rows and the impact row of a Mover
    static int effectAnimation(int type, int step, int colour) {
        // The travel frames alternate 12 and 16 px squares and the impact row shrinks from 24 to
        // 16 to 8. All four direction rows share one array, so the effect looks the same whichever
        // way it travels.
        int[] travel = { at(swatch(colour, 12, 12), 0, 0), at(swatch(colour, 16, 16), 0, 0) };
        int[] impact = { at(swatch(colour, 24, 24), 0, 0), at(swatch(colour, 16, 16), 0, 0),
            at(swatch(colour, 8, 8), 0, 0) };
        return animation(1, type, step, 8, travel, travel, travel, travel, impact);
    }

    // ---- data tables ----

    static class Table {
        /**
         * Each record is an Object[] of String and Integer fields. write takes the field count and
         * the types from the first record, so every record needs the same length and the same type
         * in each position.
         */
        List<Object[]> records = new ArrayList<Object[]>();

        Table add(Object... fields) {
            records.add(fields);
            return this;
        }

        /**
         * Writes the field count and record count as shorts, then the names f0, f1, ..., then one
         * descriptor int per field, then the numbers of string and int fields as shorts, then each
         * record. An empty table fails at records.get(0).
         */
        void write(DataOutputStream out) throws IOException {
            Object[] first = records.get(0);
            int strings = 0;
            int ints = 0;
            int[] descriptors = new int[first.length];
            for (int f = 0; f < first.length; f++) {
                // A string field's descriptor is its rank among string fields shifted left 8; an
                // int field's is 0x20000001 with its rank among int fields shifted left 8. For
                // tables[1], whose field 0 is a string, field 0 gets 0, field 1 gets 0x20000001
                // and field 2 gets 0x20000101.
                descriptors[f] = first[f] instanceof String ? strings++ << 8 : 0x20000001 | ints++ << 8;
            }
            out.writeShort(first.length);
            out.writeShort(records.size());
            for (int f = 0; f < first.length; f++) {
                out.writeUTF("f" + f);
            }
            for (int f = 0; f < first.length; f++) {
                out.writeInt(descriptors[f]);
            }
            out.writeShort(strings);
            out.writeShort(ints);
            // Inside each record the strings come before the ints, whatever the field order, so
            // tables[7]'s strings at fields 0, 17 and 22 are written first.
            for (Object[] r : records) {
                for (Object o : r) {
                    if (o instanceof String) {
                        out.writeUTF((String) o);
                    }
                }
                for (Object o : r) {
                    if (!(o instanceof String)) {
                        out.writeInt((Integer) o);
                    }
                }
            }
        }
    }

    // ---- levels ----

    static final int BLOCKED = 1;
    static final int COSTLY = 2;
    /**
     * The flag values stay below bit 8, where grid puts the terrain; BattleController.markReach
     * turns BLOCKED into its value-4 mark while it computes reach.
     */
    static final int ROUGH = 8;

    /**
     * Script words keep the op in bits 28..31, as BattleController.executeCommands decodes them;
     * on(1) is 0x11000000 and opens the run of entry 1.
     */
    static int on(int entry) {
        return 1 << 28 | entry << 24;
    }

    /**
     * say(1, 27, 0) is 0x311B0000: side 1, portrait from animation slot 27, and caption 0 of the
     * script's strings.
     */
    static int say(int side, int portrait, int caption) {
        return 3 << 28 | side << 24 | portrait << 16 | caption;
    }

    /**
     * give(2, 4) is 0x40020004: the count goes in bits 16..23 and the item in the low 16 bits.
     */
    static int give(int count, int item) {
        return 4 << 28 | count << 16 | item;
    }

    /**
     * The column goes in bits 8..15 and the row in bits 0..7, so walk(2, 4, 6) is 0x62000406 and
     * sends the unit with script 2 to column 4, row 6.
     */
    static int walk(int script, int col, int row) {
        return 6 << 28 | script << 24 | col << 8 | row;
    }

    /**
     * Op 0, which ends a script run.
     */
    static final int END = 0;

    /**
     * Map letters: . plain, f forest, h hill, # wall; S swordsman (script 2 on level 0),
     * M mage, B bandit, A archer, W sorcerer, * the level script's host (script 1).
     */
    static int[][] grid(String[] rows, boolean firstLevel) {
        // The width comes from the first row; a longer later row would index past the grid, and a
        // shorter one leaves zero cells.
        int[][] grid = new int[rows.length][rows[0].length()];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                // Terrain 1 (plain) is the default, so unit letters and * stand on plain ground.
                int terrain = 1;
                int bits = 0;
                int anim = 0;
                int script = 0;
                switch (ch) {
                case 'f':
                    terrain = 4;
                    bits = COSTLY | ROUGH;
                    break;
                case 'h':
                    terrain = 6;
                    break;
                case '#':
                    terrain = 7;
                    bits = BLOCKED;
                    break;
                case 'S':
                    anim = 1;
                    script = firstLevel ? 2 : 0;
                    break;
                case 'M':
                    anim = 2;
                    break;
                case 'B':
                    anim = 3;
                    break;
                case 'A':
                    anim = 4;
                    break;
                case 'W':
                    anim = 5;
                    break;
                case '*':
                    script = 1;
                    break;
                default:
                    break;
                }
                // A cell word holds the flag bits, the terrain at bit 8, the animation at 12 and
                // the script at 18. 'f' gives 10 | 4 << 8 = 1034, and 'S' on level 0 gives 256 +
                // 4096 + 524288 = 528640.
                grid[r][c] = bits | terrain << 8 | anim << 12 | script << 18;
            }
        }
        return grid;
    }

    static void writeLevel(DataOutputStream out, String name, int area, byte[] tiles0, byte[] tiles1,
            String[][] captions, int[][] code, int[][] grid) throws IOException {
        // Writes, in order: the name, a fixed preamble, twelve parameter bytes, five mask ints,
        // the two animation tables, the scripts as string and code pairs, then the width and
        // height bytes and the cell words row by row.
        out.writeUTF(name);
        out.writeShort(1);
        out.writeShort(0);
        writeStrings(out, new String[] { "" });
        out.writeShort(0);
        // Byte 0 is the area. Bytes 2..4 (8, 12 and 18) equal the shifts grid uses for terrain,
        // animation and script. The masks 0xF, 0x3F and 0xF at positions 1..3 are exactly as wide
        // as those fields.
        out.write(new byte[] { (byte) area, 0, 8, 12, 18, 0, 24, 0, 24, 0, 80, 80 });
        for (int m : new int[] { 0, 0xF, 0x3F, 0xF, 0 }) {
            out.writeInt(m);
        }
        out.writeShort(0);
        out.writeShort(tiles0.length);
        out.write(tiles0);
        out.writeShort(tiles1.length);
        out.write(tiles1);
        out.writeShort(captions.length);
        // One strings/code pair per script; code needs at least as many entries as captions, since
        // code[t] is read for every t of captions.
        for (int t = 0; t < captions.length; t++) {
            writeStrings(out, captions[t]);
            writeInts(out, code[t]);
        }
        // Width and height go out as single bytes: 18 and 14 for both maps.
        out.writeByte(grid[0].length);
        out.writeByte(grid.length);
        for (int[] row : grid) {
            for (int v : row) {
                out.writeInt(v);
            }
        }
    }

    /**
     * Writes the count as a short, then each string with writeUTF.
     */
    static void writeStrings(DataOutputStream out, String[] a) throws IOException {
        out.writeShort(a.length);
        for (String s : a) {
            out.writeUTF(s);
        }
    }

    static void writeInts(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a.length);
        for (int v : a) {
            out.writeInt(v);
        }
    }

    // ---- texts ----

    static String[] texts() {
        // Builds the 68 texts. Every slot is set to "" first, so unused slots are written as empty
        // strings. The entries BattleController names TEXT_TURN to TEXT_OBJECTIVE use indices 6 to
        // 16, and TEXT_OBJECTIVE + level reaches 16 and 17, one objective per level.
        String[] t = new String[68];
        for (int i = 0; i < t.length; i++) {
            t[i] = "";
        }
        t[0] = "新游戏\n继续游戏\n游戏说明\n关于\n退出";
        t[1] = "保存进度\n任务目标\n音效\n战斗动画\n返回标题\n结束回合";
        t[2] = "回合制战棋游戏\n版本 1.0\n方向键移动光标\n5键确认，F2返回\n祝你游戏愉快\n关于本游戏";
        t[3] = "#操作\n方向键：移动光标\n5键：选择单位或确认\nF2：取消或结束回合\nF1：游戏菜单\n*键：跳到下一个单位\n"
                + "#指令\n1 攻击\n2 技能\n3 道具\n4 待机\n5 状态\n#目标\n击败所有敌人即可过关。";
        t[4] = "JDEV %0\n读取中……\n读取失败\n\n保存成功\n保存失败\n请按任意键";
        t[5] = "确定\n返回\n取消\n继续\n跳过\n是\n否";
        t[6] = "第%0回合";
        t[7] = "敌军回合";
        t[8] = "胜利！";
        t[9] = "全军覆没……";
        t[10] = "山贼被全部击败，\n村庄恢复了和平。";
        t[11] = "%0升到了%1级！";
        t[12] = "%0  等级%1\nHP %2/%3  MP %4/%5\n经验 %6/%7";
        t[13] = "攻击%0 防御%1 魔力%2\n魔防%3 回避%4 命中%5";
        t[14] = "%0恢复了%1点HP";
        t[16] = "任务目标：\n击败所有山贼";
        t[17] = "任务目标：\n击败山贼首领和部下";
        t[67] = "结束回合？";
        return t;
    }

    // ---- the packs ----

    public static void main(String[] args) throws IOException {
        // args[0] is the output directory; mkdirs creates it, with any parents, when it is
        // missing.
        File dir = new File(args[0]);
        dir.mkdirs();

        // The sheet is encoded in memory first because its byte count must come before it.
        // /resimg.png is an int 4, the PNG length as a short, then the PNG, so the PNG must stay
        // under 65536 bytes.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(drawImage(), "png", png);
        ByteArrayOutputStream resimg = new ByteArrayOutputStream();
        DataOutputStream imgOut = new DataOutputStream(resimg);
        imgOut.writeInt(4);
        imgOut.writeShort(png.size());
        imgOut.write(png.toByteArray());

        // cells 0..12 must exist for drawNumber; cell 0 is the digit strip
        int digits = cell(0, STRIP_Y, 7, 11);
        // empty is cell 1, a zero-size rectangle. The loop then fills cells 2 to 12 with white 4x4
        // squares, so the next cell registered is 13.
        int empty = cell(0, 0, 0, 0);
        for (int i = 2; i < 13; i++) {
            swatch(10, 4, 4);
        }
        // Entries shared across the sets: marker is a 6x6 white square and flag a 4x4 square in
        // the bar colour. button and arrow are bare cell indices, placed below with different
        // offsets.
        int marker = at(swatch(10, 6, 6), 0, 0);
        int flag = at(swatch(18, 4, 4), 0, 0);
        int button = swatch(17, 30, 14);
        int arrow = swatch(10, 6, 4);
        int[] commands = new int[5];
        int[] itemIcons = new int[5];
        for (int i = 0; i < 5; i++) {
            // The command and item cells repeat drawImage's button and icon rectangles, and their
            // offsets are half the cell size: 10 and 6 for a 20x12 button.
            commands[i] = at(cell(100 + 22 * i, STRIP_Y, 20, 12), 10, 6);
            itemIcons[i] = at(cell(100 + 14 * i, STRIP_Y + 14, 12, 12), 6, 6);
        }
        int dialog = at(cell(0, PANEL_Y, 236, 76), 0, 83);

        // sprite sets (table 4)
        int[][] sets = new int[14][];
        // sets[0] holds 11 copies of the logo cell; sets[1] holds four copies of a larger logo
        // cell raised 70 px.
        sets[0] = repeat(at(cell(0, LOGO_Y, 160, 60), 0, 0), 11);
        sets[1] = repeat(at(cell(0, LOGO_Y, 200, 80), 0, -70), 4);
        // sets[2] starts as 27 markers and only the indices set below change, so 3 to 7, 10 to 17
        // and 23 stay markers.
        sets[2] = repeat(marker, 27);
        sets[2][1] = group(at(button, 16, -8), at(button, 16, -8), at(button, -16, -8), at(arrow, 0, 0));
        sets[2][2] = group(at(arrow, -4, 0), at(arrow, 4, 0));
        sets[2][8] = at(digits, 0, 0);
        sets[2][9] = group(commands);
        sets[2][18] = at(cell(100, STRIP_Y + 14, 12, 12), 0, 50);
        sets[2][19] = at(cell(114, STRIP_Y + 14, 12, 12), 0, 50);
        sets[2][20] = at(cell(100, STRIP_Y + 14, 12, 12), 0, 40);
        sets[2][21] = at(cell(114, STRIP_Y + 14, 12, 12), 0, 40);
        sets[2][22] = at(cell(0, GROUND_Y, 72, 28), -77, 143);
        sets[2][24] = at(cell(0, PANEL_Y, 232, 160), 0, 0);
        sets[2][25] = at(cell(0, PANEL_Y, 200, 120), 0, 60);
        sets[2][26] = at(arrow, 0, 0);
        sets[3] = new int[] { marker };
        sets[4] = new int[] { at(cell(0, LOGO_Y, 200, 40), 0, 0) };
        sets[5] = new int[] { at(empty, 0, 0) };
        sets[10] = repeat(at(cell(0, PANEL_Y, 200, 150), 0, 0), 4);
        sets[11] = repeat(marker, 23);
        for (int k = 0; k <= 5; k++) {
            // Panels of growing height, 43 px to the right. For k 0 to 5, h is 40, 60, ..., 140,
            // so the min with 160 never applies here. dy = h / 2 - 2, which is 18 for k 0.
            int h = Math.min(20 * (k + 2), 160);
            sets[11][k] = at(cell(0, PANEL_Y, 90, h), 43, h / 2 - 2);
        }
        sets[11][6] = marker;
        sets[11][7] = flag;
        sets[11][13] = dialog;
        sets[11][16] = at(cell(0, PANEL_Y, 40, 20), 18, 8);
        sets[11][17] = at(cell(0, PANEL_Y, 90, 22), 43, 9);
        sets[11][18] = at(cell(0, PANEL_Y, 90, 100), 43, 48);
        sets[11][20] = group(itemIcons);
        sets[11][22] = dialog;
        sets[12] = new int[] { marker };
        sets[13] = new int[] { at(cell(0, PANEL_Y, 130, 116), 0, 52) };

        // animations
        int plain = animation(0, 0, 0, 0, new int[] { at(swatch(0, 24, 24), 0, 0) });
        int forest = animation(0, 0, 5, 0, new int[] { at(swatch(1, 24, 24), 0, 0) });
        int hill = animation(0, 0, 7, 0, new int[] { at(swatch(2, 24, 24), 0, 0) });
        int wall = animation(0, 0, 0, 0, new int[] { at(swatch(3, 24, 24), 0, 0) });
        int[] backdrop = { at(cell(0, PANEL_Y, 236, 84), 0, 75) };
        // Two identical rows of the dialog backdrop.
        int dialogFrame = animation(0, 0, 0, 0, backdrop, backdrop);
        // spark grows from 4 to 12 px and back over five frames; defeat shrinks a dark square from
        // 20 to 4 px in two identical rows.
        int spark = animation(0, 0, 0, 0, new int[] { at(swatch(10, 4, 4), 0, 0), at(swatch(10, 8, 8), 0, 0),
            at(swatch(10, 12, 12), 0, 0), at(swatch(10, 8, 8), 0, 0), at(swatch(10, 4, 4), 0, 0) });
        int[] fading = { at(swatch(11, 20, 20), 0, 0), at(swatch(11, 16, 16), 0, 0), at(swatch(11, 12, 12), 0, 0),
            at(swatch(11, 8, 8), 0, 0), at(swatch(11, 4, 4), 0, 0) };
        int defeat = animation(0, 0, 0, 0, fading, fading);
        int[] cursorFrame = { at(swatch(9, 24, 24), 0, 0) };
        // The cursor animation uses delay 4 and step 12 on the hollow frame of swatch 9.
        int cursor = animation(4, 0, 12, 0, cursorFrame);
        // Kinds 1 and 2 are below 17, the player side in BattleController, and kinds 17 to 19 are
        // the enemies. The second argument picks the swatch colour.
        int swordsman = unitAnimation(1, 4);
        int mage = unitAnimation(2, 5);
        int bandit = unitAnimation(17, 6);
        int archer = unitAnimation(18, 7);
        int sorcerer = unitAnimation(19, 8);
        // For the arrow, rows 0 and 2 use a tall 4x10 cell, rows 1 and 3 a wide 10x4 one, and the
        // fifth row a white square shrinking from 8 to 4.
        int arrowEffect = animation(1, 1, 8, 6, new int[] { at(swatch(12, 4, 10), 0, 0) },
                new int[] { at(swatch(12, 10, 4), 0, 0) }, new int[] { at(swatch(12, 4, 10), 0, 0) },
                new int[] { at(swatch(12, 10, 4), 0, 0) },
                new int[] { at(swatch(10, 8, 8), 0, 0), at(swatch(10, 4, 4), 0, 0) });
        // Effect types 2, 3, 10 and 4 use the heal, fire, status and strike colours; damage reuses
        // type 3 in white.
        int heal = effectAnimation(2, 0, 13);
        int fire = effectAnimation(3, 0, 14);
        int weaken = effectAnimation(10, 0, 15);
        int strike = effectAnimation(4, 0, 16);
        int damage = effectAnimation(3, 0, 10);
        // Six status icon rows, each bobbing one pixel between dy -14 and -15 in its own colour.
        int[][] icons = new int[6][];
        int[] iconColours = { 17, 13, 14, 15, 18, 10 };
        for (int r = 0; r < 6; r++) {
            icons[r] = new int[] { at(swatch(iconColours[r], 6, 6), 0, -14), at(swatch(iconColours[r], 6, 6), 0, -15) };
        }
        int statusIcons = animation(4, 0, 0, 0, icons);
        // The battle backdrop is one frame whose group stacks the panel above the centre, a 32-px
        // ground strip, and the full ground below.
        int scene = animation(0, 0, 0, 0, new int[] { group(at(cell(0, PANEL_Y, 240, 160), 0, -80),
            at(cell(0, GROUND_Y, 240, 32), 0, 16), at(cell(0, GROUND_Y, 240, 128), 0, 96)) });
        int heroPortrait = animation(0, 0, 0, 0, new int[] { at(swatch(4, 28, 30), 16, -20) });
        int banditPortrait = animation(0, 0, 0, 0, new int[] { at(swatch(6, 28, 30), 0, -20) });

        // Counted from one, positions 1, 4, 6 and 7 hold plain, forest, hill and wall, matching
        // grid's terrain numbers under the t - 1 indexing of BattleController.drawMap. Positions
        // 2, 3 and 5 hold the dialog frame, spark and defeat.
        byte[] tiles0 = { (byte) plain, (byte) dialogFrame, (byte) spark, (byte) forest, (byte) defeat, (byte) hill,
            (byte) wall };
        // Every slot of tiles1 defaults to the damage effect and is overridden below; the byte
        // casts hold because all 23 animation indices are below 128.
        byte[] tiles1 = new byte[49];
        for (int i = 0; i < tiles1.length; i++) {
            tiles1[i] = (byte) damage;
        }
        // Slot 0 is the cursor placeCursor reads. Slots 1 to 5 hold the units for grid's animation
        // codes 1 to 5. Slot 26 is the scene drawScene draws, and 27 and 28 are the portraits
        // named by say.
        tiles1[0] = (byte) cursor;
        tiles1[1] = (byte) swordsman;
        tiles1[2] = (byte) mage;
        tiles1[3] = (byte) bandit;
        tiles1[4] = (byte) archer;
        tiles1[5] = (byte) sorcerer;
        tiles1[7] = (byte) arrowEffect;
        tiles1[9] = tiles1[24] = tiles1[36] = tiles1[48] = (byte) heal;
        tiles1[10] = tiles1[37] = (byte) fire;
        tiles1[13] = tiles1[40] = (byte) weaken;
        tiles1[20] = tiles1[47] = (byte) strike;
        tiles1[25] = (byte) statusIcons;
        tiles1[26] = (byte) scene;
        tiles1[27] = (byte) heroPortrait;
        tiles1[28] = (byte) banditPortrait;

        // data tables (table 1)
        Table[] tables = new Table[9];
        tables[0] = new Table()
                .add("剑士", 1, 40, 6, 12, 6, 4, 4, 8, 9, 1, 3, 5, 4, 0, 0, 0, 0)
                .add("法师", 1, 30, 24, 6, 4, 14, 8, 8, 8, 1, 0, 0, 4, 0, 0, 0, 0);
        tables[1] = new Table()
                .add("铁剑", 1, 1, 20, 0, 0, 0, 0)
                .add("短弓", 3, 1, 16, 0, 0, 0, 0)
                .add("皮甲", 2, 2, 4, 0, 0, 0, 0)
                .add("伤药", 4, 0, 30, 0, 0, 0, 0)
                .add("复活石", 5, 0, 0, 0, 0, 0, 5);
        tables[2] = new Table().add("卡片");
        tables[3] = new Table();
        // Skill records are indexed by id, so 29 records are written: ids 0, 5, 14 and 28 get real
        // skills, and the rest are nameless with 99 in the last field.
        for (int s = 0; s <= 28; s++) {
            switch (s) {
            case 0:
                tables[3].add("治疗", 3, 10, 1, 0, 4);
                break;
            case 5:
                tables[3].add("火焰", 3, 10, 0, 0, 6);
                break;
            case 14:
                tables[3].add("虚弱", 3, 0, 0, 0, 4);
                break;
            case 28:
                tables[3].add("重斩", 1, 0, 0, 0, 5);
                break;
            default:
                tables[3].add("", 0, 0, 0, 0, 99);
                break;
            }
        }
        tables[4] = new Table()
                .add("剑士", "34455667", "01010101", "11112222", "11111122", "00011111", "00111111", "11111122", "11112222")
                .add("法师", "23344556", "22334455", "00011111", "01010111", "11222233", "11112222", "11111122", "11111111");
        tables[5] = new Table().add("物品");
        tables[6] = new Table().add("剑士", "0328").add("法师", "0100#0105");
        tables[7] = new Table();
        // One record per enemy and area; area 1 adds 6 to field 2 and 1 to fields 1, 4 and 5 and
        // others. Field 18 is the area, and field 19 holds the kinds 17, 18 and 19 that
        // unitAnimation gives the bandit, archer and sorcerer.
        for (int area = 0; area < 2; area++) {
            int hp = area * 6;
            int plus = area;
            tables[7].add("山贼", 1 + area, 22 + hp, 0, 10 + plus, 5 + plus, 2, 3, 7, 8, 4, 1, 0, 0, 0, 0, 0, "",
                    area, 17, 0, 40 + 10 * area, "");
            tables[7].add("弓手", 1 + area, 18 + hp, 0, 9 + plus, 4 + plus, 2, 3, 8, 9, 4, 2, 0, 0, 0, 0, 0, "",
                    area, 18, 0, 40 + 10 * area, "");
            tables[7].add("术士", 1 + area, 18 + hp, 16, 5, 3 + plus, 12 + plus, 8, 7, 8, 3, 1, 0, 0, 0, 0, 0, "",
                    area, 19, 0, 40 + 10 * area, "15");
        }
        tables[8] = new Table().add("—");

        // Both maps are 18 columns by 14 rows of the letters grid reads, with * in the top-left
        // corner hosting script 1.
        String[] map0 = {
            "*.................",
            "..ff......#.......",
            "..ff......#...hh..",
            "..........#...hh..",
            "......ff..........",
            "......ff..........",
            "..S.........B.....",
            "........h.........",
            "..M.....h.....A...",
            "..........ff......",
            "....#.....ff...W..",
            "....#.............",
            "..........hh......",
            "..................",
        };
        String[] map1 = {
            "*.................",
            "....hh............",
            "....hh.....ff.....",
            "...........ff..B..",
            "..S...............",
            "........#.........",
            "..M.....#....A....",
            "........#.........",
            ".............W....",
            "......ff..........",
            "......ff.....hh...",
            "..................",
            "..................",
            "..................",
        };

        // records after the header, at offsets from byte 0
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Offsets are taken from body before any header exists; header later shifts them by its
        // own length.
        int[] tableOffsets = new int[9];
        for (int i = 0; i < 9; i++) {
            tableOffsets[i] = out.size();
            tables[i].write(out);
        }
        int[] setOffsets = new int[14];
        for (int i = 0; i < 14; i++) {
            if (sets[i] == null) {
                continue;
            }
            setOffsets[i] = out.size();
            // the image map: every set uses image 0
            out.writeShort(1);
            out.writeShort(0);
            writeInts(out, sets[i]);
        }
        // Sets left null share set 0's offset, so sets 6 to 9 still point at a valid record.
        for (int i = 0; i < 14; i++) {
            if (sets[i] == null) {
                setOffsets[i] = setOffsets[0];
            }
        }
        int[] levelOffsets = new int[2];
        levelOffsets[0] = out.size();
        // Level 0 has two scripts. The first runs from entry 1: it shows two portrait lines, walks
        // the unit with script 2 to column 4, row 6, and gives two of item 4. The second holds
        // only END and one empty caption.
        writeLevel(out, "map0", 0, tiles0, tiles1,
                new String[][] { { "剑士：前面就是山贼的营地。", "山贼：哼，又来送死的！" }, { "" } },
                new int[][] { { on(1), say(1, 27, 0), say(2, 28, 1), walk(2, 4, 6), give(2, 4), END }, { END } },
                grid(map0, true));
        levelOffsets[1] = out.size();
        writeLevel(out, "map1", 1, tiles0, tiles1, new String[][] { { "剑士：山贼首领就在前方！" } },
                new int[][] { { on(1), say(1, 27, 0), END } }, grid(map1, false));
        out.close();

        // The header is built twice: first with base 0 only to learn its length, then with that
        // length as the base. Every offset is a fixed-width int, so the second header has the same
        // length and its offsets land on the records in data, which follows it.
        byte[] header = header(tableOffsets, setOffsets, levelOffsets, 0);
        byte[] data = body.toByteArray();
        byte[] pack = header(tableOffsets, setOffsets, levelOffsets, header.length);
        FileOutputStream res = new FileOutputStream(new File(dir, "res.png"));
        res.write(pack);
        res.write(data);
        res.close();

        FileOutputStream img = new FileOutputStream(new File(dir, "resimg.png"));
        img.write(resimg.toByteArray());
        img.close();

        // The same silent track is written as 1.mid, 2.mid and 3.mid.
        for (int n = 1; n <= 3; n++) {
            FileOutputStream mid = new FileOutputStream(new File(dir, n + ".mid"));
            mid.write(silentMidi());
            mid.close();
        }
    }

    // the part of /res.png before the records; base is added to every record offset
    static byte[] header(int[] tableOffsets, int[] setOffsets, int[] levelOffsets, int base) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fields follow in this order: a leading int, table offsets, the sprite-set image list
        // and offsets, level offsets, texts, then the cell, group and animation lists. So every
        // cell must be registered before this runs.
        out.writeInt(6 << 24);
        out.writeShort(0);
        writeInts(out, add(tableOffsets, base));
        out.writeShort(0);
        writeInts(out, new int[] { 4 });
        writeInts(out, add(setOffsets, base));
        writeInts(out, add(levelOffsets, base));
        out.writeUTF("");
        writeStrings(out, texts());
        writeInts(out, new int[] { 0 });
        // The cell and group counts are shorts, while the animation count and each row count are
        // single bytes.
        out.writeShort(cells.size());
        for (int[] c : cells) {
            out.writeInt(c[0]);
            out.writeInt(c[1]);
        }
        out.writeShort(groups.size());
        for (int[] g : groups) {
            writeInts(out, g);
        }
        out.writeByte(animationRows.size());
        for (int a = 0; a < animationRows.size(); a++) {
            out.writeInt(animationInfo.get(a));
            int[][] rows = animationRows.get(a);
            out.writeByte(rows.length);
            for (int[] row : rows) {
                writeInts(out, row);
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Returns a shifted copy, so the caller's offsets stay unchanged for the second header call.
     */
    static int[] add(int[] a, int base) {
        int[] b = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i] + base;
        }
        return b;
    }

    // format 0, one track, a tempo and the end of the track after one beat
    static byte[] silentMidi() {
        return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 11,
            0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 96, (byte) 0xFF, 0x2F, 0 };
    }
}
