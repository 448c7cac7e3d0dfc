// The locked shop row, the unlock and G codes, refusing and making a purchase, editing the
// custom palette 7 with the sliders, and finding it saved and offered on the board.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.After;
import org.junit.Test;

public class ShopTest {
    @After
    public void end() {
        Phone.destroy();
    }

    @Test
    public void buyAndEditCostumes() throws Exception {
        Play.toMainMenu();
        Play.keys(Phone.FIRE);
        Play.onScreen(15);
        // Row 4 of screen 15 is the shop; while locked, FIRE leaves the screen at 15, which the
        // 300 ms wait gives time to show.
        Play.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.sleep(300);
        assertEquals("the shop is locked", 15, GameScreens.currentScreen);
        // The unlock code is typed as digit characters and sets flag 1.
        Phone.press('9', '7', '3', '1');
        Play.until("the unlock code", () -> Game.isFlagSet(1));
        Play.keys(Phone.FIRE);
        Play.onScreen(34);
        // DOWN and two RIGHTs select palette 2 of fighter 0; with an empty wallet SOFT_LEFT buys
        // nothing, so its state stays 1, not the bought state 2.
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT);
        Phone.sleep(200);
        assertEquals("no G, no sale", 1, Game.paletteState(0, 2));
        // SOFT_RIGHT leaves the buy attempt and the digits add 5000 G; the two SOFT_LEFTs then
        // make the sale, taking exactly getCost(2) from the wallet.
        Phone.press(Phone.SOFT_RIGHT, '1', '3', '7', '9');
        Play.until("the G code", () -> Game.getWallet() == 5000);
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        Play.until("the purchase", () -> Game.paletteState(0, 2) == 2);
        assertEquals(5000 - Game.getCost(2), Game.getWallet());

        // Five more RIGHTs move from palette 2 to palette 7, which the two SOFT_LEFTs buy.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        Play.until("palette 7 bought", () -> Game.paletteState(0, 7) == 2);
        int before = GameScreens.customColors[0][0];
        // DOWN enters the swatches; LEFT from the first swatch stops on the last,
        // customColorCounts[0] - 1.
        Phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals("left from the first swatch stops on the last", GameScreens.customColorCounts[0] - 1, GameScreens.swatchIndex);
        // The slider presses change the first custom colour, so the test waits until it differs
        // from the value kept before.
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        Play.until("the edited colour", () -> GameScreens.customColors[0][0] != before);
        int edited = GameScreens.customColors[0][0];
        Phone.press(Phone.SOFT_RIGHT);
        Play.onScreen(15);
        // Record 0 holds the saved data: after 23 bytes comes a positive byte, then the first
        // custom colour as a 4-byte int.
        DataInputStream saved = new DataInputStream(GameSupport.readRecord(0));
        saved.skipBytes(23);
        assertTrue(saved.readByte() > 0);
        assertEquals("palette 7 is saved", edited, saved.readInt());

        // On the board the owned palettes are 0, 2 and 7 plus one more, four in all, with 7 at
        // index 3; three DOWNs select it.
        Play.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        Play.until("the board", () -> (int) Play.get(GameScreens.class, "arrangeState") == 1);
        Phone.press(Phone.FIRE);
        int[] offered = GameScreens.ownedPalettes;
        assertEquals(4, GameScreens.ownedPaletteCount);
        assertEquals(7, offered[3]);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Play.roundOn();
        assertEquals("the fighter wears palette 7", 7, Game.player1.variant);
        // The fighter's palette 7, colour 1, is the edited customColors[0][0].
        assertEquals(edited, Game.player1.anim.spriteData.imageSet.getPaletteColor(7, 1));
    }
}
