package jdev;

/**
 * <p>タイルです。</p>
 */
final class Tile {

    // タイル列
    byte col = -1;

    // タイル行
    byte row = -1;

    /**
     * <p>タイルを作成します。</p>
     * @param col 列
     * @param row 行
     */
    public Tile(BattleController ctl, byte col, byte row) {
    }

}
