/*
 * Checks pickups, the inventory, the HUD and a character's exchange: each test places the hero
 * with moveHero, advances time with run or press, then reads the canvas and hero fields.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 7, 8 and 11: pick up, inventory and the HUD, characters. */
public class ItemsTest extends GameTestBase {

    @Test
    public void coinsCountItemsGoToTheInventoryAndRepeatsStack() throws Exception {
        play();
        Sprite hero = canvas.hero;
        moveHero(6, 2);
        run(20);
        assertEquals(1, canvas.coins);
        moveHero(7, 2);
        run(20);
        assertTrue(hero.indexOfChild(0x89) != -1);
        // Spawning 0x8F on the hero's own cell makes the next tick collect it; the second one
        // stacks onto the first child, so its amount reaches 10 while the child count stays 3.
        canvas.spawnActor(0x8F, 7, 2, 0, 0, 0, 0);
        run(20);
        canvas.spawnActor(0x8F, 7, 2, 0, 0, 0, 0);
        run(20);
        assertEquals(20, hero.maxEnergy);
        assertEquals(10, ((Sprite) hero.children.elementAt(hero.indexOfChild(0x8F))).amount);
        assertEquals(3, hero.children.size());
        canvas.spawnActor(0x93, 7, 2, 0, 0, 0, 0);
        run(20);
        assertEquals(25, hero.maxHealth);
    }

    @Test
    public void theInventorySelectsAndUsesItemsAndTheHudShowsTheHero() throws Exception {
        play();
        Sprite hero = canvas.hero;
        moveHero(7, 2);
        moveHero(7, 6);
        run(20);
        press(Canvas.KEY_NUM0);
        assertEquals(GameCanvas.STATE_INVENTORY, canvas.stateId);
        press(RIGHT);
        press(FIRE);
        assertEquals(1, hero.mode);
        press(RIGHT);
        assertEquals("Potion", ((Sprite) hero.children.elementAt(canvas.selectedIndex)).name);
        // Health 5 becomes 20 on using the Potion, which then leaves the children.
        hero.health = 5;
        press(FIRE);
        assertEquals(20, hero.health);
        assertEquals(-1, hero.indexOfChild(0x8A));
        press(LEFT);
        press(LEFT);
        assertEquals(1, canvas.selectedIndex);
        press(Canvas.KEY_NUM0);
        assertEquals(0, canvas.stateId);
        hero.health = 10;
        canvas.coins = 8;
        int[] screen = screen();
        // With health 10 the red bar reaches x=10 but not x=30; the 7 by 7 box from (140,182) is
        // then searched for the digit colour of the 8 coins.
        assertEquals(0xE02020, pixel(screen, 10, 184));
        assertTrue(pixel(screen, 30, 184) != 0xE02020);
        assertEquals(0x2060E0, pixel(screen, 30, 195));
        assertEquals(0xC0C0C0, pixel(screen, 80, 190));
        boolean digit = false;
        for (int x = 140; x < 147; x++) {
            for (int y = 182; y < 189; y++) {
                digit |= pixel(screen, x, y) == 0x291404;
            }
        }
        assertTrue(digit);
    }

    @Test
    public void aPotionAndARefillAddTheirAmountsBelowARaisedMaximum() throws Exception {
        play();
        Sprite hero = canvas.hero;
        hero.addChild(new Sprite(canvas, 0x8A));
        hero.addChild(new Sprite(canvas, 0x92));
        hero.maxHealth = 40;
        hero.health = 7;
        hero.maxEnergy = 20;
        hero.energy = 2;
        press(Canvas.KEY_NUM0);
        press(RIGHT);
        press(FIRE);
        // Health 7 plus the Potion gives 27, below the raised maximum 40, so the item adds a fixed
        // amount rather than filling; energy 2 plus the refill likewise gives 12.
        assertEquals(27, hero.health);
        press(RIGHT);
        press(FIRE);
        assertEquals(12, hero.energy);
        assertEquals(27, hero.health);
    }

    @Test
    public void theOldManTakesThePotionOpensTheGateAndGivesAGiftOnYes() throws Exception {
        play();
        Sprite hero = canvas.hero;
        // moveHero alone triggers the character, since no tick runs between the two moves; without
        // the potion the text is 300.
        moveHero(13, 12);
        moveHero(15, 12);
        assertEquals(game.getText(300), canvas.currentText);
        press(FIRE);
        assertEquals(0, canvas.stateId);
        moveHero(7, 6);
        run(20);
        moveHero(13, 12);
        moveHero(15, 12);
        assertEquals(game.getText(310), canvas.currentText);
        // Once the potion is handed over, tile (20,12) turns to floor and the score reaches 100.
        assertEquals(0, tile(20, 12));
        assertEquals(100, canvas.score);
        assertEquals(-1, hero.indexOfChild(0x8A));
        press(FIRE);
        assertEquals(GameCanvas.STATE_CHOICE, canvas.stateId);
        // RIGHT moves the choice's selection, shown as texts 206 and 210 joined by a space; FIRE
        // on it then gives 0x92.
        press(RIGHT);
        assertEquals(game.getText(206) + " " + game.getText(210), canvas.currentText);
        press(FIRE);
        assertTrue(hero.indexOfChild(0x92) != -1);
        moveHero(13, 12);
        moveHero(15, 12);
        assertEquals(game.getText(320), canvas.currentText);
    }
}
