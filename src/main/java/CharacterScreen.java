/*
 * Runs a party member's status menu on a MIDP canvas. It has four pages (attributes, skills,
 * equipment and skill learning), each with a browsing state and a focused state, plus a
 * skill-description popup and an equipment action menu, all chosen by the integer tab. The caller
 * drives it with tick each frame, paint to draw, and onKey for each key press; onKey changes tab,
 * cursor and the other fields, and the next paint reads them. Wrapped description text is kept in
 * the static descLines and descScroll: key handlers set descLines to null whenever the described
 * subject changes, and paint rebuilds it on demand. Attribute spending is staged in the static
 * statBonus array and only written to Unit.roleStats when the player confirms. tick, paint and
 * most onKey paths dereference character without checks, so it must be assigned before they run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CharacterScreen {
    private GameCore game;
    /**
     * Unit whose data every page reads and edits; release sets it back to null.
     */
    Unit character = null;
    /**
     * Page state: 0 to 3 are the browsing states of the attribute, skill, equipment and learning
     * pages, and adding 4 gives the focused state of the same page (4 to 7). 8 is the skill
     * description popup and 9 the equipment action menu. paint and onKey both switch on this
     * value.
     */
    int tab = 0;
    /**
     * Only tick reads it, for its frame count, and release frees it.
     */
    Animation background = null;
    /**
     * Item the equipment menu acts on. Cursor moves in tab 6 and openEquipMenu set it, and it may
     * be null when an empty slot is selected.
     */
    private ItemData selectedItem = null;
    /**
     * Entries of the equipment menu, built by openEquipMenu and cleared by closeMenu. onKey tab 9
     * identifies the chosen action by comparing the entry with the same literals, so the texts in
     * both places must stay identical.
     */
    private String[] menuItems = null;
    /**
     * One row index reused by every page: attribute row 0 to 4 in tab 4, skill list index in tab
     * 5, inventory row in tab 6 list mode 1, and learnable slot 0 to 8 in tab 7. Page switches
     * reset it to 0 because its meaning changes.
     */
    private int cursor = 0;
    private int menuCursor = 0;
    /**
     * Indices 0 to 4 hold points staged onto the five attributes, and index 5 is the unspent point
     * pool mirrored from roleStats attributes[5]. The array is static and every constructor call
     * replaces it, so all instances share the latest array.
     */
    public static int[] statBonus;
    /**
     * Focus on the equipment page: 0 means the slot list on the left, 1 means the inventory list
     * on the right for the selected slot's type.
     */
    private int listMode = 0;
    /**
     * Overwritten with each inventory row as drawEquipPage draws it, so after a paint it holds the
     * last visible row.
     */
    private ItemData hoverItem = null;
    /**
     * Progress value handed to drawHighlight. Cursor moves reset it to 0 and tick grows it, so the
     * highlight animates again after each move.
     */
    private int highlightOffset = 0;
    /**
     * Set when a point moves between an attribute and the pool. The next paint draws the alternate
     * icon beside the cursor row and then clears the flag, so the icon changes for a single frame.
     */
    private boolean pendingRefresh = false;
    /**
     * Index of the focused slot in both character.equipment and character.slotTypes.
     */
    private int equipSlot = 0;
    /**
     * Null means the text must be rebuilt: the next paint that needs it wraps the current
     * description and stores it here.
     */
    static String[] descLines = null;
    /**
     * Index of the first description line shown. Scroll keys wrap it within 0 and descLines.length
     * minus 1.
     */
    static int descScroll = 0;

    /**
     * Assigning a fresh zeroed array here discards any staged points, the pool in index 5
     * included.
     */
    public CharacterScreen(GameCore game) {
        statBonus = new int[6];
        this.game = game;
    }

    /**
     * The unit's animation frame advances once every four ticks and wraps at the background's
     * frame count; for example, tickCount 50 with 6 frames gives 50 / 4 = 12 and 12 % 6 = 0.
     */
    final void tick() {
        character.animFrame = GameCore.tickCount / 4 % Animation.frameCount(background, 0);
        // The value goes 0, 6, 12, 18, 24 and then stops, because the test fails once it reaches
        // 20 or more. The highlight animation therefore finishes four ticks after each reset.
        if (highlightOffset < 20) { highlightOffset += 6; }
    }

    /**
     * Draws "label symbol value" and, when newline is true, a second symbol followed by
     * maxValue (for example hp/maxHp).
     */
    private void drawAttribute(Graphics g, String label, int value, int maxValue, int x, int y, boolean newline) {
        // The width returned by drawLabel becomes the x advance, so the symbol sprite (frame 15)
        // and the number follow the label directly. Both are drawn one pixel lower than the label.
        int i = game.drawLabel(g, label, x, y);
        GfxUtil.drawSprite(GameCore.canvas, g, GameCore.symbolImage, x + i, y + 1, 6, 9, 15);
        // 10 pixels are reserved for the 6-pixel symbol, which leaves a gap before the value.
        i += 10;
        i += GameCore.drawNumber(g, value, x + i, y + 1);
        if (newline) {
            // Frame 10 separates the value from maxValue, 6 pixels further on, giving a pair such
            // as current and maximum.
            GfxUtil.drawSprite(GameCore.canvas, g, GameCore.symbolImage, x + i, y + 1, 6, 9, 10);
            i += 6;
            GameCore.drawNumber(g, maxValue, x + i, y + 1);
        }
    }

    /**
     * Draws the role portrait and the state of that role's nine skills. Skill ids are roleIndex *
     * 9 + slot, so role 2 with highlighted slot 3 refers to skill 21.
     */
    private void drawPortrait(Graphics g, Unit player, int x, int y, int highlightIdx, int screenWidth) {
        // Maps roles to portrait columns: 0 to 2, 1 to 1, 2 to 0, 3 to 3. Any other role keeps
        // column 0. The column also selects the role's icon and highlight frames below.
        int portraitIndex = 0;
        if (player.roleIndex == 0) {
            portraitIndex = 2;
        } else if (player.roleIndex == 1) {
            portraitIndex = 1;
        } else if (player.roleIndex == 2) {
            portraitIndex = 0;
        } else if (player.roleIndex == 3) {
            portraitIndex = 3;
        }
        GfxUtil.drawRegion(g, game.skillImages[0], portraitIndex * 80, 0, 80, 79, 0, x, y, 0);
        // Under 230 pixels wide there is no ring of icons. Only the highlighted skill's name is
        // centered below the portrait, with two arrows that shift by one pixel every three ticks.
        if (screenWidth < 230) {
            String prompt;
            g.setColor(0xfbde90);
            g.drawString(prompt = SkillData.getName(player.roleIndex * 9 + highlightIdx, game), (screenWidth - GameCanvas.font.stringWidth(prompt)) / 2, y + 84, 0);
            GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, screenWidth / 2 - 35 - GameCore.tickCount / 3 % 2, y + 84, 8, 14, 0);
            GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, screenWidth / 2 + 27 + GameCore.tickCount / 3 % 2, y + 84, 8, 14, 1);
        } else {
            // Each pair is the center of one skill icon, relative to the portrait's top-left
            // corner; nine pairs for the nine slots, indexed by slot.
            int offsets[][] = { { 20, -16 }, { 60, -16 }, {-12, 10 }, { 92, 10 }, {-19, 50 }, { 99, 50 }, { 2, 85 }, { 78, 85 }, { 40, 100 } };
            for (byte i = 0; i < 9; i++) {
                // A learned skill shows the role's 24-pixel icon at column portraitIndex * 24. An
                // unlearned one shows the common frame at x 96 of the same strip.
                if (Unit.hasSkill(player, player.roleIndex * 9 + i)) {
                    GfxUtil.drawRegion(g, game.skillImages[1], portraitIndex * 24, 0, 24, 24, 0, x + offsets[i][0] - 12, y + offsets[i][1] - 12, 0);
                } else {
                    GfxUtil.drawRegion(g, game.skillImages[1], 96, 0, 24, 24, 0, x + offsets[i][0] - 12, y + offsets[i][1] - 12, 0);
                }
            }
            // The 28-by-28 highlight frame comes from the strip's second row (y 24). It is
            // centered on the highlighted icon by subtracting 14 from the center.
            GfxUtil.drawRegion(g, game.skillImages[1], portraitIndex * 28, 24,28, 28, 0, x + offsets[highlightIdx][0] - 14, y + offsets[highlightIdx][1] - 14, 0);
        }
    }

    final void release() {
        // The background is released only when game has no active scene; otherwise the reference
        // is left in place.
        if (game.activeScene == null) { Animation.release(background); background = null; }
        character = null;
        // Clearing the item cache and asking for garbage collection frees memory held for this
        // screen once it closes.
        ItemData.clearCache();
        System.gc();
    }

    /**
     * Draws the skill page used by tabs 1 and 5 and beneath the popup of tab 8. The window holds a
     * list panel, a 35-pixel description panel at the bottom, page arrows, a scroll bar and soft
     * keys. The graphics color is restored at the end.
     */
    private void drawSkillsPage(Graphics g) {
        int origColor = g.getColor();
        g.setColor(0, 255, 0);
        int listItemH = GameCanvas.font.getHeight();
        int skillCount = GameCore.getSkillCount(character);
        int midX = GameCore.canvas.getWidth() / 2;
        int screenW = GameCore.canvas.getWidth();
        int screenH = GameCore.canvas.getHeight();
        // Margins collapse to 0 when the canvas is narrower than game.minPaddedWidth, so small
        // screens use the full width and height.
        int pad = screenW < game.minPaddedWidth ? 0 : 30;
        int padV = screenW < game.minPaddedWidth ? 0 : 30;
        GameCore.drawWindow(g, pad, padV, screenW - (pad << 1), screenH - (padV << 1));
        game.drawLabel(g, "\u6280\u80fd", (screenW - 31) / 2, padV + 3);

        GameCore.drawPanel(g, pad + 12, padV + 30, screenW - (pad << 1) - 24, screenH - (padV << 1) - 78);
        GameCore.drawPanel(g, pad + 12, screenH - padV - 45, screenW - (pad << 1) - 24, 35);
        // The left and right arrows appear only in focused tab 5, and only when lines exist before
        // or after the current scroll position.
        if (descLines != null) {
            if (tab == 5 && descScroll > 0) {
                GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, pad + (GameCore.tickCount / 4 % 2 << 1), screenH - padV - 34, 8, 14, 0);
            }
            if (tab == 5 && descScroll < descLines.length - 1) {
                GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, screenW - pad - 8 - (GameCore.tickCount / 4 % 2 << 1), screenH - padV - 34, 8, 14, 1);
            }
            // The description panel is 35 pixels tall, so a 12-pixel font shows 35 / 12 = 2 lines.
            int visibleLines = 35 / GameCanvas.font.getHeight();
            for (int i = 0; i < visibleLines; i++) {
                if (descScroll + i < descLines.length) {
                    g.setColor(0xfbde90);
                    GfxUtil.drawText(g, descLines[descScroll + i], pad + 15, i * listItemH + screenH - padV - 45);
                }
            }
        } else if (character.skills[cursor][0] != -1) {
            // With no skill at the cursor there is nothing to wrap, and the page goes on to the
            // empty-list text.
            String wrapIn = SkillData.getDescription(character.skills[cursor][0], game, character.skills[cursor][1]);
            int wrapW = screenW - (pad << 1) - 30;
            // The lines built here are not drawn in this frame; the next paint takes the branch
            // above and shows them. Each skills entry holds the skill id at [0] and its level at
            // [1], and -1 at [0] marks an empty entry.
            descLines = GfxUtil.wrapText(wrapIn, wrapW);
            descScroll = 0;
        }
        if (skillCount > 0) {
            // Example: screenH 320 and padV 30 give 320 - 60 - 90 = 170 pixels, which holds 14
            // rows of a 12-pixel font.
            int listVisibleH = screenH - (padV << 1) - 90;
            int visibleRows = listVisibleH / listItemH;
            int firstIdx = 0;
            int topOffset = 0;
            int endIdx = cursor;
            // While the cursor fits in the first page the window starts at 0. Past that, the
            // window scrolls so the cursor sits on the last visible row. Example: with 5 visible
            // rows and cursor 7, firstIdx is 3, the highlight is on row 4 and endIdx is min(8,
            // skillCount).
            if (cursor < visibleRows) {
                firstIdx = 0;
                topOffset = cursor;
                // endIdx is the exclusive end index of the visible rows, clamped to skillCount.
                endIdx = (firstIdx + visibleRows >= skillCount) ? skillCount : (firstIdx + visibleRows);
            } else {
                firstIdx = cursor - (visibleRows - 1);
                topOffset = visibleRows - 1;
                endIdx = (firstIdx + visibleRows >= skillCount) ? skillCount : (firstIdx + visibleRows);
            }
            // topOffset changes from a row number to a pixel offset here, and the highlight,
            // cursor and experience bar all use it.
            topOffset = topOffset * listItemH;
            int drawY = padV + 35;
            int skillIdx = 0;
            for (skillIdx = firstIdx; skillIdx < endIdx; skillIdx++) {
                int skillId = character.skills[skillIdx][0];
                if (cursor == skillIdx) {
                    g.setColor(0x8a5146);
                    GameCore.drawHighlight(g, pad + 13, topOffset + padV + 35, screenW - (pad << 1) - 26, listItemH, highlightOffset);
                    if (tab == 5) {
                        g.drawImage(GameCore.cursorImage, pad - 5, padV + 35 + (listItemH - 11) / 2 + topOffset, 0);
                    }
                    // The experience bar is placed 5 pixels after the selected entry's name and
                    // level text, measured with the same string the list draws.
                    int barX =  pad + 30 + GameCanvas.font.stringWidth(SkillData.getName(skillId, game) + "  lv:" + character.skills[skillIdx][1]) + 5;
                    int skillExp = character.skills[skillIdx][3];
                    // Experience needed grows by 5 per level: level 2 needs 15. Entry [3] holds
                    // the current experience.
                    int expCap = 5 + character.skills[skillIdx][1] * 5;
                    // vertical skill experience bar next to the selected entry
                    int barY = topOffset + padV + 35;
                    int prevColor = g.getColor();
                    int barH = GameCanvas.font.getHeight() - 2;
                    g.setColor(0);
                    g.drawRect(barX - 1, barY - 1, 6, barH + 2);
                    g.setColor(0, 255, 255);
                    // The fill grows upward from the bottom of the bar. Example: experience 6, cap
                    // 15 and a 12-pixel bar give 6 * 12 / 15 = 4 pixels, starting at barY + 8.
                    g.fillRect(barX, barY + (barH - skillExp * barH / expCap), 4, skillExp * barH / expCap);
                    g.setColor(prevColor);
                }
                int drawColor = 0xfbde90;
                if (skillIdx == cursor) {
                    drawColor = 0xfffcb5;
                }
                GameCore.drawOutlinedString(g, SkillData.getName(skillId, game) + "  lv:" + character.skills[skillIdx][1], pad + 30, drawY, drawColor, 0x3a2231);
                drawY += listItemH;
            }
            // The up arrow appears when rows are hidden above the window, and the down arrow when
            // endIdx stops short of skillCount. Both bob by two pixels every six ticks.
            if (firstIdx > 0) {
                GfxUtil.drawSprite(GameCore.canvas, g, GameCore.scrollArrowImage, screenW - 14 >> 1, padV + 25 - (GameCore.tickCount / 6 % 2 << 1), 14, 8, 0);
            }
            if (endIdx < skillCount) {
                GfxUtil.drawSprite(GameCore.canvas, g, GameCore.scrollArrowImage, screenW - 14 >> 1, screenH - padV - 48 - (GameCore.tickCount / 6 % 2 << 1), 14, 8, 1);
            }
        } else {
            GameCore.drawOutlinedString(g, "\u89d2\u8272\u5c1a\u672a\u5b66\u5f97\u4efb\u4f55\u6280\u80fd", pad + 15, screenH - padV - 45, 0xfbde90, 0x3a2231);
        }
        GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, midX - 30 - GameCore.tickCount / 3 % 2, padV + 3, 8, 14, 0);
        GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, midX + 26 + GameCore.tickCount / 3 % 2, padV + 3, 8, 14, 1);
        // The scroll bar spans the list panel's height and shows cursor out of skillCount.
        GameCore.drawScrollBar(g, screenW - pad - 12, padV + 30,cursor, skillCount, screenH - padV * 2 - 78);
        GameCore.drawSoftKeys(g, true, true);
        g.setColor(origColor);
    }

    /**
     * Draws the equipment page used by tabs 2 and 6 and beneath the menu of tab 9. The slots and
     * equipped items are on the left, the inventory for the focused slot's type is on the right,
     * and the selected item's description is in a 60-pixel panel at the bottom.
     */
    private void drawEquipPage(Graphics g) {
        int origColor = g.getColor();
        int pad = 0;
        int rowStart = 0;
        int listItemH = GameCanvas.font.getHeight();
        int screenW = GameCore.canvas.getWidth();
        int screenH = GameCore.canvas.getHeight();
        pad = screenW < game.minPaddedWidth ? 0 : 30;
        int padV = screenW < game.minPaddedWidth ? 0 : 30;
        int midX = screenW / 2;

        GameCore.drawWindow(g, pad, padV, screenW - pad * 2, screenH - padV * 2);
        game.drawLabel(g, "\u88c5\u5907", (screenW - 31) / 2, padV + 3);
        GameCore.drawPanel(g, pad + 7, padV + 25, midX - 10 - pad, screenH - padV * 2 - 100);
        GameCore.drawPanel(g, midX + 3, padV + 25, midX - 10 - pad, screenH - padV * 2 - 100);
        GameCore.drawPanel(g, pad + 7, screenH - padV - 70, screenW - pad * 2 - 14, 60);

        // The clip, offset and highlight are recomputed for every slot row, and the clip is reset
        // to the full screen at the end of each pass.
        for (byte i = 0; i < character.equipment.length; i++) {
            int curColor = 0xfbde90;
            String itemName = null;
            // The clip confines slot rows to the left panel below its header row, so rows shifted
            // upward by rowOffset do not cover the header.
            g.setClip(0, padV + 30 + listItemH, midX, screenH - padV * 2 - 100 - 5 - listItemH);
            int rowOffset = 0;
            // The list is shifted up one row at a time until the row after the focused slot fits
            // in the panel. Example: rows of 14, a 100-pixel panel and equipSlot 6 give 8 * 14 =
            // 112, then 98 after one shift, so rowOffset ends at -14.
            while ((equipSlot + 2) * listItemH + rowOffset >= screenH - padV * 2 - 100) { rowOffset -= listItemH; }
            if (i == equipSlot) {
                g.setColor(0x8a5146);
                GameCore.drawHighlight(g, pad + 8, padV + 30 + listItemH + equipSlot * listItemH + rowOffset, midX - 12 - pad, listItemH, highlightOffset);
                if (tab == 6 && listMode == 0) {
                    g.drawImage(GameCore.cursorImage, pad - 10, padV + 30 + listItemH + (listItemH - 11) / 2 + equipSlot * listItemH + rowOffset, 0);
                }
            }
            if (character.equipment[i] == null) {
                itemName = "\u65e0";
            } else {
                itemName = ItemData.getName(character.equipment[i], character.equipment[i].id, game);
            }
            curColor = 0xfbde90;
            if (i == equipSlot) {
                curColor = 0xfffcb5;
            }
            int labelX = 0;
            GameCore.drawOutlinedString(g, ItemData.getSlotName(character.slotTypes[i]) + ":", pad + 12, padV + 30 + listItemH + i * listItemH + rowOffset, curColor, 0x3a2231);
            // The slot label's width is measured so the item name starts right after it. The same
            // width narrows the space given to the scrolling name.
            labelX += GameCanvas.font.stringWidth(ItemData.getSlotName(character.slotTypes[i]) + ":");
            int nameColor = curColor;
            if (character.equipment[i] != null) {
                // getColor returns an RGB triple. Setting it on the graphics object and reading it
                // back packs it into one int for drawScrollingString.
                int[] itemColor = ItemData.getColor(character.equipment[i].id, game);
                g.setColor(itemColor[0], itemColor[1], itemColor[2]);
                nameColor = g.getColor();
            }
            // The name scrolls only for the focused slot, and only while the slot list has focus.
            GameCore.drawScrollingString(g, itemName, pad + 12 + labelX, padV + 30 + listItemH + i * listItemH + rowOffset, nameColor, 0x3a2231, midX - (pad + 12 + labelX) - 5, listMode == 0 && equipSlot == i);
            labelX = 0;
            g.setClip(0, 0, screenW, screenH);
        }
        GameCore.drawOutlinedString(g, "\u5f53\u524d\u88c5\u5907", pad + 10, padV + 30, 0xfbde90, 0x3a2231);
        int equipCount = 0;
        // The inventory rows, description and list arrows are drawn only when the focused slot's
        // type has at least one item. With an empty inventory equipCount stays 0 and the scroll
        // bar gets 0 as its count.
        if ((equipCount = GameCore.inventory[character.slotTypes[equipSlot]].size()) > 0) {
            int equipVisibleH = screenH - padV * 2 - 100;
            int equipVisibleRows = equipVisibleH / listItemH;
            rowStart = 0;
            int rowEnd = 0;
            int rowCursor = cursor;
            // Same windowing as the skill list: a cursor past the first page is pinned to the last
            // visible row and rowStart follows it.
            if (cursor < equipVisibleRows) {
                rowStart = 0;
                rowCursor = cursor;
                rowEnd = (rowStart + equipVisibleRows < equipCount) ? (rowStart + equipVisibleRows) : equipCount;
            } else {
                rowStart = cursor - (equipVisibleRows - 1);
                rowCursor = equipVisibleRows - 1;
                rowEnd = (rowStart + equipVisibleRows < equipCount) ? (rowStart + equipVisibleRows) : equipCount;
            }
            int rowIdx = 0;
            int rowY = padV + 25;
            for (rowIdx = rowStart; rowIdx < rowEnd; rowIdx++) {
                // The highlight and cursor image are drawn only while the inventory list has focus
                // in tab 6.
                if (listMode == 1 && tab == 6 && rowIdx == cursor) {
                    g.setColor(0x8a5146);
                    GameCore.drawHighlight(g, midX + 5, padV + 25 + rowCursor * listItemH, midX - 16 - pad, listItemH, highlightOffset);
                    g.drawImage(GameCore.cursorImage, midX - 12, padV + 25 + (listItemH - 11) / 2 + rowCursor * listItemH, 0);
                }
                hoverItem = (ItemData) GameCore.inventory[character.slotTypes[equipSlot]].elementAt(rowIdx);
                String rowText = ItemData.getName(hoverItem, hoverItem.id, game);
                int rowColor = 0xfbde90;
                if (hoverItem != null) {
                    int[] rowRgb = ItemData.getColor(hoverItem.id, game);
                    g.setColor(rowRgb[0], rowRgb[1], rowRgb[2]);
                    rowColor = g.getColor();
                }
                GameCore.drawScrollingString(g, rowText, midX + 10, rowY, rowColor, 0x3a2231, midX - 20 - pad, listMode == 1 && cursor == rowIdx);
                rowY += listItemH;
            }
            String rawDesc = null;
            // Text source for the description: tab 2 shows a fixed label. In slot mode it is the
            // slot name for an empty slot or the equipped item's description. In list mode it is
            // the description of selectedItem.
            if (tab == 2) {
                rawDesc = "\u88c5\u5907";
            } else if (listMode == 0) {
                if (character.equipment[equipSlot] == null) {
                    rawDesc = ItemData.getSlotName(character.slotTypes[equipSlot]);
                } else {
                    rawDesc = ItemData.getDescription(character.equipment[equipSlot], character.equipment[equipSlot].id, game);
                }
            } else if (listMode == 1 && selectedItem != null) {
                rawDesc = ItemData.getDescription(selectedItem, selectedItem.id, game);
            }
            if (rawDesc != null) {
                // The text is wrapped once and reused until a key handler sets descLines to null.
                if (descLines == null) {
                    int wrapW = screenW - (pad << 1) - 30;
                    descLines = GfxUtil.wrapText(rawDesc, wrapW);
                    descScroll = 0;
                }
                // The description panel is 60 pixels tall, so a 12-pixel font gives 5 lines.
                int descVisibleLines = 60 / listItemH;
                for (int i = 0; i < descVisibleLines; i++) {
                    if (descScroll + i < descLines.length) {
                        g.setColor(0xfbde90);
                        GfxUtil.drawText(g, descLines[descScroll + i], pad + 10, screenH - padV - 70 + 3 + i * listItemH);
                    }
                }
            }
            if (rowStart > 0) {
                GfxUtil.drawSprite(GameCore.canvas, g, GameCore.scrollArrowImage, midX + 3 + (midX - 10 - pad - 14 >> 1), padV + 15 - (GameCore.tickCount / 6 % 2 << 1), 14, 8, 0);
            }
            if (rowEnd < equipCount) {
                GfxUtil.drawSprite(GameCore.canvas, g, GameCore.scrollArrowImage, midX + 3 + (midX - 10 - pad - 14 >> 1), screenH - padV - 70 - (GameCore.tickCount / 6 % 2 << 1), 14, 8, 1);
            }
        }
        GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, midX - 30 - GameCore.tickCount / 3 % 2, padV + 3, 8, 14, 0);
        GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, midX + 22 + GameCore.tickCount / 3 % 2, padV + 3, 8, 14, 1);
        // The scroll bar follows cursor only in list mode; in slot mode it sits at position 0.
        GameCore.drawScrollBar(g, screenW - pad - 12, padV + 25, listMode == 1 ? cursor : 0, equipCount, screenH - padV * 2 - 100);
        GameCore.drawSoftKeys(g, true, true);
        g.setColor(origColor);
    }

    /**
     * Dispatches on tab. Each browsing state and its focused state share one drawing path, and the
     * focused state adds the cursor image and scroll arrows. Tabs 8 and 9 draw their own page
     * first and then the popup on top.
     */
    final void paint(Graphics g, Animation bg) {
        int midX = 0;
        switch (tab) {
        case 0:
        case 4: {
            // Attribute page: a top panel with the role name and health, energy and experience
            // pairs; a left column of the five attributes plus the point pool; and a right column
            // of derived combat values.
            int roleIndex = character.roleIndex;
            int origColor = g.getColor();
            g.setColor(0, 255, 0);
            int sw = GameCore.canvas.getWidth();
            int sh = GameCore.canvas.getHeight();
            int pad = sw < game.minPaddedWidth ? 0 : 30;
            int padV = sw < game.minPaddedWidth ? 0 : 30;
            midX = GameCore.canvas.getWidth() / 2;
            GameCore.drawWindow(g, pad, padV, sw - pad * 2, sh - padV * 2);
            game.drawLabel(g, "\u72b6\u6001", (sw - 31) / 2, padV + 3);
            GameCore.drawPanel(g, pad + 7, padV + 25, sw - pad * 2 - 14,80);
            GameCore.drawPanel(g, pad + 7, padV + 110, midX - 10 - pad, sh - padV * 2 - 118);
            GameCore.drawPanel(g, midX + 3, padV + 110, midX - 10 - pad, sh - padV * 2 - 118);
            game.drawLabel(g, Unit.getRoleName(roleIndex), (sw - 37) / 2, padV + 27);
            // The clip keeps the attribute rows, which are 14 pixels apart, inside the left panel
            // while they are shifted.
            g.setClip(pad, padV + 115, midX - pad, sh - padV * 2 - 118);
            int scrollOffset = 0;
            // On narrow screens the rows move up by one row when the row after the cursor would
            // pass the panel's bottom. Example: padV 0 and cursor 4 give 115 + 14 * 6 = 199, which
            // shifts the rows once the screen is shorter than 207.
            if (padV + 115 + 14 * (cursor + 2) > sh - padV - 8 && sw < game.minPaddedWidth) {
                scrollOffset = -14;
            }
            g.setColor(0x8a5146);
            GameCore.drawHighlight(g, pad + 8, padV + 115 + cursor * 14 + scrollOffset, midX - 12 - pad, 14, highlightOffset);
            if (tab == 4) {
                g.drawImage(GameCore.cursorImage, pad - 5, padV + 115 + 1 + cursor * 14 + scrollOffset, 0);
            }

            // One icon is drawn beside each of the five attribute rows. When pendingRefresh is
            // set, the row at the cursor uses the frame at x 12 instead.
            for (int i = 0; i < 5; i++) {
                if (pendingRefresh && i == cursor) {
                    GfxUtil.drawRegion(g, GameCore.icons[6], 12, 0, 12, 12, 0, midX - 17, padV + 115 + 1 + cursor * 14, 0);
                } else {
                    GfxUtil.drawRegion(g, GameCore.icons[6], 0, 0, 12, 12, 0, midX - 17, padV + 115 + 1 + i * 14, 0);
                }
            }
            pendingRefresh = false;
            int[] textColors = { 0xfbde90, 0xfbde90, 0xfbde90, 0xfbde90, 0xfbde90, 0xfbde90 };
            textColors[cursor] = 0xfffcb5;
            // The first attribute row is drawn only when nothing is shifted, so the upward shift
            // hides it rather than draw it above the panel.
            if (padV + 115 + scrollOffset >= padV + 115) {
                // Each shown value is the stored attribute plus the points staged in statBonus, so
                // the player sees the result before confirming.
                drawAttribute(g, "\u529b\u91cf", Unit.roleStats[roleIndex].attributes[0] + statBonus[0], 0, pad + 15, padV + 115 + scrollOffset, false);
            }
            drawAttribute(g, "\u5185\u529b", Unit.roleStats[roleIndex].attributes[1] + statBonus[1], 0, pad + 15, padV + 115 + scrollOffset + 14, false);
            drawAttribute(g, "\u6839\u9aa8", Unit.roleStats[roleIndex].attributes[2] + statBonus[2], 0, pad + 15, padV + 115 + scrollOffset + 28, false);
            drawAttribute(g, "\u5185\u606f", Unit.roleStats[roleIndex].attributes[3] + statBonus[3], 0, pad + 15, padV + 115 + scrollOffset + 42, false);
            drawAttribute(g, "\u8eab\u6cd5", Unit.roleStats[roleIndex].attributes[4] + statBonus[4], 0, pad + 15, padV + 115 + scrollOffset + 56, false);
            // The pool row (statBonus[5]) is drawn only when it fits above the bottom edge.
            if (padV + 115 + scrollOffset + 84 < sh - padV) {
                drawAttribute(g, "\u672a\u7528", statBonus[5], 0, pad + 15, padV + 115 + scrollOffset + 70, false);
            }
            g.setClip(0, 0, sw, sh);
            drawAttribute(g, "\u7269\u653b", character.physAttack, 0, midX + 10, padV + 115, false);
            drawAttribute(g, "\u7269\u9632", character.physDefense, 0, midX + 10, padV + 115 + 14, false);
            drawAttribute(g, "\u5185\u653b", character.innerAttack, 0, midX + 10, padV + 115 + 28, false);
            drawAttribute(g, "\u5185\u9632", character.innerDefense, 0, midX + 10, padV + 115 + 42, false);
            drawAttribute(g, "\u7cbe\u51c6", character.accuracy, 0, midX + 10, padV + 115 + 56, false);
            // Under 250 pixels wide the three pairs move from the center to the left margin of the
            // top panel.
            if (sw < 250) { midX = pad; }
            // Rows at padV + 43, + 55 and + 67 are 12 pixels apart, tighter than the 14-pixel
            // attribute rows.
            drawAttribute(g, "\u8840\u6c14", character.hp, character.maxHp, midX + 10, padV + 43, true);
            drawAttribute(g, "\u7cbe\u6c14", character.energy, character.maxEnergy, midX + 10, padV + 41 + 14, true);
            drawAttribute(g, "\u7ecf\u9a8c", character.exp, character.maxExp, midX + 10, padV + 39 + 28, true);
            GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, sw / 2 - 30 - GameCore.tickCount / 3 % 2, padV + 4, 8, 14, 0);
            GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, sw / 2 + 22 + GameCore.tickCount / 3 % 2, padV + 4, 8, 14, 1);
            GameCore.drawSoftKeys(g, true, true);
            g.setColor(origColor);
            break;
        }

        case 1:
        case 5:
            drawSkillsPage(g);
            break;

        case 2:
        case 6:
            drawEquipPage(g);
            break;

        case 3:
        // Skill learning page: the portrait with the role's nine skills, and the description of
        // the skill at cursor below it.
        case 7: {
            int origColor = g.getColor();
            midX = GameCore.canvas.getWidth() / 2;
            int sw = GameCore.canvas.getWidth();
            int sh = GameCore.canvas.getHeight();
            int pad = sw < game.minPaddedWidth ? 0 : 30;
            int padV = sw < game.minPaddedWidth ? 0 : 30;
            GameCore.drawWindow(g, pad, padV, sw - pad * 2, sh - padV * 2);
            game.drawLabel(g, "\u4fee\u70bc", (sw - 31) / 2, padV + 3);
            GameCore.drawPanel(g, pad + 7, padV + 25, sw - pad * 2 - 14, sh - padV * 2 - 100);
            GameCore.drawPanel(g, pad + 7, sh - padV - 70, sw - pad * 2 - 14, 60);
            // On narrow screens the portrait sits at a fixed y of 27. Otherwise it is centered
            // vertically in the upper panel, at 53 plus half of the space the panel has left after
            // the 80-pixel portrait.
            if (sw < 230) {
                drawPortrait(g, character, (sw - 80) / 2, 27, cursor, sw);
            } else {
                drawPortrait(g, character, (sw - 80) / 2, 53 + (sh - padV * 2 - 100 - 80) / 2, cursor, sw);
            }
            if (descLines == null) {
                // The described skill is roleIndex * 9 + cursor, the same id drawPortrait
                // highlights. The level argument comes from character.skills[cursor][1].
                String text = SkillData.getDescription(character.roleIndex * 9 + cursor, game, character.skills[cursor][1]);
                int wrapW = sw - (pad << 1) - 30;
                descLines = GfxUtil.wrapText(text, wrapW);
                descScroll = 0;
            }
            if (tab == 7 && descScroll > 0) {
                GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, pad + (GameCore.tickCount / 4 % 2 << 1), sh - padV - 34, 8, 14, 0);
            }
            if (tab == 7 && descScroll < descLines.length - 1) {
                GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, sw - pad - (GameCore.tickCount / 4 % 2 << 1), sh - padV - 34, 8, 14, 1);
            }
            // Up to 60 / font height lines are drawn, starting at descScroll.
            int visibleLines = 60 / GameCanvas.font.getHeight();
            for (int i = 0; i < visibleLines; i++) {
                if (descScroll + i < descLines.length) {
                    g.setColor(0xfbde90);
                    GfxUtil.drawText(g, descLines[descScroll + i], pad + 15, i * GameCanvas.font.getHeight() + sh - padV - 70);
                }
            }
            GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, midX - 33 - GameCore.tickCount / 3 % 2, padV + 4, 8, 14, 0);
            GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, midX + 25 + GameCore.tickCount / 3 % 2, padV + 4, 8, 14, 1);
            GameCore.drawSoftKeys(g, true, true);
            g.setColor(origColor);
            break;
        }

        case 8: {
            // skill description popup over the skills page
            drawSkillsPage(g);
            int lineH = GameCanvas.font.getHeight();
            // The popup is the canvas width minus 10 pixels and three lines plus 10 pixels tall,
            // centered on the canvas.
            int qw = GameCore.canvas.getWidth() - 10;
            int qh = lineH * 3 + 10;
            int qx = (GameCore.canvas.getWidth() - qw) >> 1;
            int qy = (GameCore.canvas.getHeight() - qh) >> 1;
            GameCore.drawDialogBox(g, qx, qy, qw, qh);
            int prevColor = g.getColor();
            g.setColor(0);
            if (descLines == null) {
                String text = SkillData.getDescription(character.skills[cursor][0], game, character.skills[cursor][1]);
                int innerW = GameCore.canvas.getWidth() - 10;
                descLines = GfxUtil.wrapText(text, innerW);
                descScroll = 0;
            }
            if (descScroll > 0) {
                GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, qx + (GameCore.tickCount / 4 % 2 << 1), qy + (qh - GameCore.arrowImage.getHeight() >> 1), 8, 14, 0);
            }
            if (descScroll < descLines.length - 1) {
                GfxUtil.drawSprite(GameCore.canvas, g, GameCore.arrowImage, GameCore.canvas.getWidth() - 8 - (GameCore.tickCount / 4 % 2 << 1), qy + (qh - GameCore.arrowImage.getHeight() >> 1), 8, 14, 1);
            }
            // visibleLines is the number of text lines that fit in the popup. The pixels left
            // over are split evenly above and below the text to centre it.
            int visibleLines = (qh - 3) / lineH;
            // Example: a 12-pixel font gives qh 46, so visibleLines is 43 / 12 = 3, leftover is 43
            // - 36 = 7 and each line moves down by 3.
            int leftover = qh - 3 - visibleLines * lineH;
            int textY = qy + 3;
            for (int i = 0; i < visibleLines; i++) {
                if (descScroll + i < descLines.length) {
                    GfxUtil.drawText(g, descLines[descScroll + i], qx + 5, textY + 3 + i * lineH + leftover / 2);
                }
            }
            g.setColor(prevColor);
            GameCore.drawSoftKeys(g, true, true);
            break;
        }

        case 9: {
            // equipment option menu over the equipment page
            drawEquipPage(g);
            int lineH = GameCanvas.font.getHeight();
            // The menu width comes from the first entry's text width plus 40 pixels, and the
            // height is one line per entry plus 10.
            int qw = GameCanvas.font.stringWidth(menuItems[0]);
            qw += 40;
            int qh = lineH * menuItems.length + 10;
            int qx = (GameCore.canvas.getWidth() - qw) >> 1;
            // The menu is centered vertically in the canvas height minus 40 pixels.
            int qy = (GameCore.canvas.getHeight() - 40 - qh) >> 1;
            game.drawMenu(g, menuItems, qx, qy, qw, qh, menuCursor);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Open the equipment options popup menu for a selected item.
     */
    private void openEquipMenu(ItemData item) {
        selectedItem = item;
        Vector menuVec = new Vector();
        // In slot mode the first entry is added only when the slot's type has items in the
        // inventory, and the second is always added. In list mode a single different entry is
        // added instead. The last two entries are always added, so slot mode with an empty
        // inventory gives three entries.
        if (listMode == 0) {
            if (GameCore.inventory[character.slotTypes[equipSlot]].size() != 0) {
                menuVec.addElement("\u66f4\u6362\u88c5\u5907");
            }
            menuVec.addElement("\u5378\u4e0b\u88c5\u5907");
        } else if (listMode == 1) {
            menuVec.addElement("\u7ed9\u4e88\u88c5\u5907");
        }
        menuVec.addElement("\u4e22\u5f03\u88c5\u5907");
        menuVec.addElement("\u8fd4\u56de");
        menuItems = new String[menuVec.size()];
        // The entries are copied into the array that paint and onKey read, and the temporary
        // vector is then emptied.
        menuVec.copyInto(menuItems);
        menuVec.removeAllElements();
        // Switching to tab 9 makes paint draw the menu over the equipment page and sends later
        // keys to the menu handler.
        tab = 9;
    }

    /**
     * Handle key input for the character screen.
     * Navigates tabs and handles actions per active tab.
     */
    final void onKey(int key) {
        switch (tab) {
        case 0:
        case 1:
        case 2:
        case 3:
            // Page overview: switch pages or enter the current page
            switch (key) {
            // Leaving the screen clears the cached description before game.exitMenu runs.
            case -7:
                descLines = null;
                game.exitMenu();
                break;

            case -6:
            case -5:
            case -2:
            case 53:
            case 56:
                // Adding 4 turns the browsing state into the focused state of the same page.
                tab += 4;
                // Entering the learning page empties the message queue, so the instruction hint is
                // shown right away instead of after older messages.
                if (tab == 7) {
                    while (GameCore.messageQueue != null && GameCore.messageQueue.size() > 0) {
                        GameCore.messageQueue.removeElementAt(0);
                    }

                    game.showHint("\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u8981\u5b66\u4e60\u7684\u6280\u80fd\uff0c\u6309\u5de6\u53f3\u952e\u67e5\u770b\u63cf\u8ff0\uff0c\u6309\u786e\u5b9a\u952e\u5b66\u4e60\u6280\u80fd");
                }
                descLines = null;
                break;

            case -4:
            case 54:
                descLines = null;
                // Moving to the next page wraps from 3 to 0. The cursor is reset because each page
                // uses it differently.
                tab++;
                if (tab >= 4) {
                    tab = 0;
                }
                cursor = 0;
                break;

            case -3:
            case 52:
                descLines = null;
                // Moving to the previous page wraps from 0 to 3.
                tab--;
                if (tab < 0) {
                    tab = 3;
                }
                cursor = 0;
                break;

            default:
                break;
            }
            break;

        case 4:
            // Attribute point distribution
            switch (key) {
            // The cursor wraps over the five attribute rows, and every move shows that attribute's
            // tip.
            case -2:
            case 56:
                pendingRefresh = false;
                highlightOffset = 0;
                cursor++;
                if (cursor >= 5) {
                    cursor = 0;
                }
                showAttributeTip(cursor);
                break;

            case -1:
            case 50:
                pendingRefresh = false;
                highlightOffset = 0;
                cursor--;
                if (cursor < 0) {
                    cursor = 4;
                }
                showAttributeTip(cursor);
                break;

            case 53:
            case -5:
            case -6:
                pendingRefresh = false;
                tab -= 4;
                cursor = 0;

                // Confirming adds each staged point to the stored attributes 0 to 4 and zeroes it,
                // stores the remaining pool in attributes[5], and recalculates the unit's stats
                // for its level. Example: attribute 10 with 3 staged becomes 13.
                for (byte i = 0; i < statBonus.length - 1; i++) {
                    Unit.roleStats[character.roleIndex].attributes[i] += statBonus[i];
                    statBonus[i] = 0;
                }

                Unit.roleStats[character.roleIndex].attributes[5] = statBonus[5];
                Unit.recalcStats(character, character.level);
                break;

            case -7:
                pendingRefresh = false;
                tab -= 4;
                cursor = 0;

                // Cancelling discards the staged points and reloads the pool from the stored
                // value, so every point moved during the visit returns to the pool.
                for (byte i = 0; i < statBonus.length - 1; i++) {
                    statBonus[i] = 0;
                }

                statBonus[5] = Unit.roleStats[character.roleIndex].attributes[5];
                break;

            case -4:
            case 54:
                // Moves one point from the pool to the attribute at the cursor. With an empty pool
                // it stores this screen as game.returnScreen and calls KillAllSkill.show().
                if (statBonus[5] > 0) {
                    statBonus[5]--;
                    statBonus[cursor]++;
                    pendingRefresh = true;
                } else {
                    game.returnScreen = this;
                    KillAllSkill.show();
                }
                break;

            case -3:
            case 52:
                // A staged point can go back to the pool only while the attribute has staged
                // points, so no attribute drops below its stored value.
                if (statBonus[cursor] != 0) {
                    statBonus[cursor]--;
                    statBonus[5]++;
                    pendingRefresh = true;
                }
                break;

            default:
                break;
            }
            break;

        case 5: {
            // Skills list with description scrolling
            int skillCount = GameCore.getSkillCount(character);
            switch (key) {
            case -2:
            case 56:
                highlightOffset = 0;
                descScroll = 0;
                descLines = null;
                // With no skills the cursor stays where it is, which avoids a modulo of zero
                // entries.
                if (skillCount != 0) {
                    cursor++;
                    if (cursor >= skillCount) {
                        cursor = 0;
                    }
                }
                break;

            case -1:
            case 50:
                descScroll = 0;
                highlightOffset = 0;
                descLines = null;
                if (skillCount != 0) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = skillCount - 1;
                    }
                }
                break;

            case -4:
            case 54:
                // descLines is built by the first paint after a selection change; before that
                // there is nothing to scroll.
                if (descLines == null) {
                    return;
                }
                descScroll++;
                if (descScroll >= descLines.length) {
                    descScroll = 0;
                }
                break;

            case -3:
            case 52:
                if (descLines == null) {
                    return;
                }
                descScroll--;
                if (descScroll < 0) {
                    descScroll = descLines.length - 1;
                }
                break;

            case -7:
            case -6:
            case -5:
            case 53:
                descScroll = 0;
                tab -= 4;
                descLines = null;
                break;

            default:
                break;
            }
            break;
        }

        case 6: {
            // Equipment slots and inventory list
            GameCore.refreshInventory();
            int itemType = character.slotTypes[equipSlot];
            if (GameCore.inventory[itemType].size() <= 0 && listMode == 1) {
                listMode = 0;
                cursor = 0;
            }
            switch (key) {
            case -2:
            case 56:
                // In slot mode the slot index wraps over all equipment slots and selectedItem
                // becomes the equipped item, which may be null. In list mode the inventory row
                // wraps and selectedItem becomes that item.
                if (listMode == 0) {
                    highlightOffset = 0;
                    equipSlot++;
                    if (equipSlot >= character.equipment.length) {
                        equipSlot = 0;
                    }
                    selectedItem = character.equipment[equipSlot];
                } else if (listMode == 1) {
                    highlightOffset = 0;
                    cursor++;
                    if (cursor >= GameCore.inventory[itemType].size()) {
                        cursor = 0;
                    }
                    selectedItem = (ItemData) GameCore.inventory[itemType].elementAt(cursor);
                }
                descScroll = 0;
                descLines = null;
                break;

            case -1:
            case 50:
                if (listMode == 0) {
                    highlightOffset = 0;
                    equipSlot--;
                    if (equipSlot < 0) {
                        equipSlot = character.equipment.length - 1;
                    }

                    selectedItem = character.equipment[equipSlot];
                } else if (listMode == 1) {
                    highlightOffset = 0;
                    cursor--;
                    if (cursor < 0) {
                        cursor = GameCore.inventory[itemType].size() - 1;
                    }
                    selectedItem = (ItemData) GameCore.inventory[itemType].elementAt(cursor);
                }
                descScroll = 0;
                descLines = null;
                break;

            case -7:
                // Back leaves list mode for the slot list. From the slot list it returns to
                // browsing tab 2 and resets both indices.
                descLines = null;
                if (listMode == 0) {
                    tab = 2;
                    equipSlot = 0;
                    cursor = 0;
                }
                if (listMode == 1) {
                    descScroll = 0;
                    listMode = 0;
                    cursor = 0;
                }
                break;

            case 53:
            case -5:
            case -6:
                // An empty slot with matching items opens the inventory list directly, and a
                // filled slot opens the menu for its item. An empty slot with no matching items
                // does nothing except reset menuCursor.
                if (listMode == 0 && character.equipment[equipSlot] == null && GameCore.inventory[itemType].size() > 0) {
                    listMode = 1;
                    cursor = 0;
                    descLines = null;
                    selectedItem = (ItemData) GameCore.inventory[itemType].elementAt(cursor);
                } else {
                    menuCursor = 0;
                    if (listMode == 0 && character.equipment[equipSlot] != null) {
                        openEquipMenu(character.equipment[equipSlot]);
                    } else if (listMode == 1) {
                        openEquipMenu(selectedItem);
                        hoverItem = null;
                    }
                }
                break;

            case -4:
            case 54:
                // Description scrolling wraps in both directions and is ignored until paint has
                // built the lines.
                if (descLines != null) {
                    descScroll++;
                    if (descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;

            case -3:
            case 52:
                if (descLines != null) {
                    descScroll--;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;

            default:
                break;
            }
            break;
        }

        case 7:
            // Skill learning: show skill info and allow learning
            switch (key) {
            case -2:
            case 56:
                highlightOffset = 0;
                descScroll = 0;
                descLines = null;
                cursor++;
                // The cursor wraps over the nine learnable slots of the role.
                if (cursor >= 9) {
                    cursor = 0;
                }
                break;

            case -1:
            case 50:
                descScroll = 0;
                highlightOffset = 0;
                descLines = null;
                cursor--;
                if (cursor < 0) {
                    cursor = 8;
                }
                break;

            case -4:
            case 54:
                // descLines is built by the first paint after a selection change. Before that
                // there is nothing to scroll.
                if (descLines == null) {
                    return;
                }
                descScroll++;
                if (descScroll >= descLines.length) {
                    descScroll = 0;
                }
                break;

            case -3:
            case 52:
                if (descLines == null) {
                    return;
                }
                descScroll--;
                if (descScroll < 0) {
                    descScroll = descLines.length - 1;
                }
                break;

            case -7:
                descScroll = 0;
                tab -= 4;
                descLines = null;
                break;

            case 53:
            case -5:
            case -6: {
                // The level required rises by 10 every two slots, starting at 5: slot 5 needs 2 *
                // 10 + 5 = 25. Slot 8 needs 55 instead of 45.
                int reqLevel = cursor / 2 * 10 + 5;
                if (cursor == 8) {
                    reqLevel = 55;
                }
                // Point costs per pair, indexed by cursor / 2. Slot 8 uses index 4 and costs
                // 30.
                int[] requiredPoints = { 5, 10, 15,
                        20, 30
                };
                // The checks run in order: already learned, level too low, not enough stored
                // points, and then the two-step confirmation.
                if (Unit.hasSkill(character, character.roleIndex * 9 + cursor)) {
                    GameCore.showMessage("\u5df2\u7ecf\u5b66\u4f1a\u6b64\u6280\u80fd", null);
                } else if (character.level < reqLevel) {
                    GameCore.showMessage("\u7b49\u7ea7\u4e0d\u8db3\uff0c\u9700\u8981" + reqLevel + "\u7ea7\u65b9\u53ef\u5b66\u4e60", null);
                } else if (Unit.roleStats[character.roleIndex].attributes[5] < requiredPoints[cursor / 2]) {
                    KillAllSkill.show();
                } else if (GameCore.confirmed) {
                    GameCore.confirmed = false;
                    // The cost is taken from the stored pool, and statBonus[5] is set to the new
                    // value so the attribute page shows the same pool.
                    statBonus[5] = Unit.roleStats[character.roleIndex].attributes[5] -= requiredPoints[cursor / 2];
                    Unit.learnSkill(character, character.roleIndex * 9 + cursor, 1);
                    GameCore.showMessage("\u5b66\u4e60\u6210\u529f", null);
                } else {
                    // Without a confirmation the same key shows a prompt that includes the role
                    // name, the skill name and the point cost.
                    GameCore.showConfirm("\u662f\u5426\u8ba9 " + Unit.getRoleName(character.roleIndex) + "\u5b66\u4e60" + SkillData.getName(character.roleIndex * 9 + cursor, game) + "?\u9700\u8981\u6d88\u8017" + requiredPoints[cursor / 2] + "\u80fd\u529b\u70b9\u6570");
                }
                break;
            }

            default:
                break;
            }
            break;

        case 8:
            // Skill description popup
            switch (key) {
            case -7:
            case 53:
            case -5:
            case -6:
                // Closing the popup sets tab 4 and drops its wrapped lines.
                tab = 4;
                descLines = null;
                break;

            case -4:
            case 54:
                descScroll++;
                if (descScroll >= descLines.length) {
                    descScroll = 0;
                }
                break;

            case -3:
            case 52:
                descScroll--;
                if (descScroll < 0) {
                    descScroll = descLines.length - 1;
                }
                break;

            default:
                break;
            }
            break;

        case 9:
            // Equipment context menu
            switch (key) {
            case -7:
                closeMenu();
                break;

            case 53:
            case -5:
            case -6:
                String action;
                // The chosen entry is identified by comparing its text with the literals that
                // openEquipMenu added.
                if ((action = menuItems[menuCursor]).equals("\u8fd4\u56de")) {
                    closeMenu();
                } else if (action.equals("\u66f4\u6362\u88c5\u5907")) {
                    // The swap entry switches to list mode with the first matching item
                    // preselected, then closes the menu.
                    listMode = 1;
                    cursor = 0;
                    descLines = null;
                    selectedItem = (ItemData) GameCore.inventory[character.slotTypes[equipSlot]].elementAt(cursor);
                    closeMenu();
                } else if (action.equals("\u5378\u4e0b\u88c5\u5907")) {
                    // Unequipping takes two passes: the first shows a confirmation, and a later
                    // pass with GameCore.confirmed set performs it and clears the flag.
                    if (!GameCore.confirmed) {
                        GameCore.showConfirm("\u662f\u5426\u786e\u5b9a\u5378\u4e0b " + ItemData.getName(selectedItem, selectedItem.id, game) + " ?");
                    } else {
                        GameCore.confirmed = false;
                        int typeIdx = ItemData.getType(selectedItem.id, game);
                        // The slot to clear is found from the item's type through
                        // Unit.getSlotIndex, not from equipSlot.
                        int posIdx = Unit.getSlotIndex(character, typeIdx);
                        if (listMode == 0) {
                            character.equipment[posIdx] = null;
                        } else if (listMode == 1) {
                            GameCore.inventory[character.slotTypes[equipSlot]].removeElementAt(cursor);
                        }
                        cursor = 0;
                        // After stats are recalculated, the item is added to the inventory list of
                        // its own type.
                        Unit.updateEquipStats(character);
                        GameCore.getInventory(ItemData.getType(selectedItem.id, game)).addElement(selectedItem);
                        closeMenu();
                        GameCore.showMessage("\u5df2\u7ecf\u5378\u4e0b\u653e\u56de\u884c\u56ca", null);
                    }
                } else if (action.equals("\u4e22\u5f03\u88c5\u5907")) {
                    // Discarding clears the slot or removes the inventory row the same way, but
                    // the item is not put back into any inventory.
                    if (!GameCore.confirmed) {
                        GameCore.showConfirm("\u662f\u5426\u786e\u5b9a\u4e22\u5f03 " + ItemData.getName(selectedItem, selectedItem.id, game) + " ?");
                    } else {
                        GameCore.confirmed = false;
                        int typeIdx = ItemData.getType(selectedItem.id, game);
                        int posIdx = Unit.getSlotIndex(character, typeIdx);
                        if (listMode == 0) {
                            character.equipment[posIdx] = null;
                        } else if (listMode == 1) {
                            GameCore.inventory[typeIdx].removeElementAt(cursor);
                        }
                        cursor = 0;
                        Unit.updateEquipStats(character);
                        closeMenu();
                        GameCore.showMessage("\u5df2\u7ecf\u4e22\u5f03", null);
                    }
                } else if (action.equals("\u7ed9\u4e88\u88c5\u5907"))  {
                    int typeIdx = ItemData.getType(selectedItem.id, game);
                    // When the unit's level is below the item's required level, a message is shown
                    // and the method returns, so the menu stays open.
                    if (character.level < ItemData.getRequiredLevel(selectedItem.id, game))  {
                        GameCore.showMessage("\u89d2\u8272\u7b49\u7ea7" + character.level + "\u7269\u54c1\u7b49\u7ea7" + ItemData.getRequiredLevel(selectedItem.id, game) + ",\u7b49\u7ea7\u4e0d\u8db3\uff0c\u65e0\u6cd5\u88c5\u5907", null);
                        return;
                    }
                    ItemData prevItem = character.equipment[Unit.getSlotIndex(character, typeIdx)];
                    String confirmMsg = "\u662f\u5426\u786e\u5b9a \u4e3a " + game.getCharacterName(character, true) + " \u88c5\u5907 " + ItemData.getName(selectedItem, selectedItem.id, game) + " ?";
                    // The confirmation text gains a note when the target slot already holds an
                    // item.
                    if (prevItem != null) {
                        confirmMsg = confirmMsg + " \u5c06\u66ff\u6362\u539f\u5148\u5df2\u6709\u88c5\u5907";
                    }
                    if (!GameCore.confirmed) {
                        GameCore.showConfirm(confirmMsg);
                    } else {
                        GameCore.confirmed = false;
                        game.equipItem(character, selectedItem);
                        // After equipping, the first remaining item of that type becomes
                        // selectedItem, or null when none remains, and the cursor returns to row
                        // 0.
                        if (GameCore.inventory[typeIdx].size() > 0) {
                            selectedItem = (ItemData) GameCore.inventory[typeIdx].elementAt(0);
                        } else {
                            selectedItem = null;
                        }
                        GameCore.showMessage("\u5df2\u7ecf\u88c5\u5907\u5b8c\u6bd5", null);
                        cursor = 0;
                        closeMenu();
                    }
                }
                break;

            case -2:
            case 56:
                // menuCursor wraps over the menu entries in both directions.
                menuCursor++;
                if (menuCursor >= menuItems.length) {
                    menuCursor = 0;
                }
                break;

            case -1:
            case 50:
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = menuItems.length - 1;
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Closing the menu drops its entries and the cached description and returns focus to tab 6.
     */
    private void closeMenu() {
        menuItems = null;
        descLines = null;
        tab = 6;
        System.gc();
    }

    /**
     * Tip texts exist for attribute rows 0 to 4; any other index shows an empty hint.
     */
    private void showAttributeTip(int index) {
        String tipText = "";
        switch (index) {
        case 0:
            tipText = "\u6bcf\u52a01\u70b9\u529b\u91cf\uff0c\u7269\u7406\u653b\u51fb\u52a03\uff0c\u7269\u7406\u9632\u5fa1\u52a02,";
            break;

        case 1:
            tipText = "\u6bcf\u52a01\u70b9\u5185\u529b\uff0c\u5185\u529b\u653b\u51fb\u52a03\uff0c\u5185\u529b\u9632\u5fa1\u52a02";
            break;

        case 2:
            tipText = "\u6bcf\u52a01\u70b9\u6839\u9aa8\uff0c\u6c14\u8840\u4e0a\u9650\u52a05";
            break;

        case 3:
            tipText = "\u6bcf\u52a01\u70b9\u5185\u606f\uff0c\u7cbe\u6c14\u4e0a\u9650\u52a05";
            break;

        case 4:
            tipText = "\u6bcf\u52a01\u70b9\u8eab\u6cd5\uff0c\u7cbe\u51c6\u52a03";
            break;

        default:
            break;
        }

        // The message queue is emptied first, so the tip replaces any queued messages instead of
        // waiting behind them.
        while (GameCore.messageQueue != null && GameCore.messageQueue.size() > 0) {
            GameCore.messageQueue.removeElementAt(0);
        }

        game.showHint(tipText);
    }
}
