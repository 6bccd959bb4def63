/*
 * Runs the play screen of a round on a 6 by 6 board, together with the item shop, the footer
 * prompts and the end-of-round dialogs. The constructor builds the widget layout once and gives
 * this instance to those widgets as their renderer and to its SegmentCursors as their listener.
 * onEnter resets the round counters, creates the fixed actors, loads sprites on a worker thread
 * and blocks until they are ready. Each frame, onCommand advances the timers, updates every actor
 * list and turns the pending win or game-over flags into a modal dialog, and handle reacts when a
 * cursor segment ends. Almost all state is static and shared with the actor classes, so resetGame
 * has to clear the lists and release the images before another round starts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves as the drawCell and drawCustom renderer for its widgets and as the
 * SegmentCursor listener. The static helpers reach the instance through MenuPage.gameScreen.
 */
public final class GameScreen extends MenuPage
{

    public GameScreen()
    {
        super(null, 9, 12);
        // Averages the two quotients 327680 / width and 245760 / height. For example, width 160
        // and height 120 give 2048 each, so the result is 2048.
        cellScale = (327680 / width + 245760 / height) / 2;
        // setPrompt swaps these three labels into the single footer slot. hudLabel holds the plain
        // hint, messageLabel the animated sticky message and promptBar the scrolling prompts. The
        // last two report to this screen, so handle is told when their cycle ends.
        hudLabel = Widget.ofText("", MenuPage.menuFont, 0xffa000, GameCanvas.screenWidth, 1);
        messageLabel = Widget.ofAnimatedText("", MenuPage.menuFont, 0xffff00, GameCanvas.screenWidth, 1, 600, 400, 3, this, 1, 0);
        promptBar = Widget.ofMarquee("", MenuPage.menuFont, 0xffff00, GameCanvas.screenWidth, 1, 0, this);
        int labelHeight = hudLabel.height;
        // The 26 pixels are the fixed rows stacked below: the 18 px header, the 2 px gap and the 6
        // px bottom gap. The footer label's height is subtracted as well.
        int boardAreaHeight = GameCanvas.screenHeight - (26 + labelHeight);
        // The board is 6 cells square, and integer division leaves a remainder. A 176 px screen
        // gives cellWidth 29 and rowWidth 174.
        cellWidth = GameCanvas.screenWidth / 6;
        cellHeight = boardAreaHeight / 6;
        rowWidth = 6 * cellWidth;
        rowHeight = 6 * cellHeight;
        // The rounding remainder of the height goes into the gap row, so the rows add up to the
        // screen height. For example, boardAreaHeight 160 gives cellHeight 26, rowHeight 156 and
        // spareHeight 4.
        int spareHeight = boardAreaHeight - rowHeight;
        // Seven 17 by 18 slots, one per shop item 0 to 6. drawCell uses the column number directly
        // as the menuItems index.
        slotCell = Widget.ofGrid(7, 1, 17, 18);
        slotCell.renderer = this;
        Vector topRow = new Vector();
        slotLabel = Widget.ofImage(null, 2, 18);
        topRow.addElement(slotLabel);
        topRow.addElement(slotCell);
        // The score box gets whatever width the slot label and slot grid leave. loadAssets later
        // builds hudImage at exactly this width.
        scoreFieldWidth = GameCanvas.screenWidth - (slotLabel.width + slotCell.width);
        scoreBox = new Widget(scoreFieldWidth, 18);
        scoreBox.renderer = this;
        topRow.addElement(scoreBox);
        Widget header = Widget.column(topRow, 18);
        Widget gap = new Widget(width, 2 + spareHeight);
        Vector boardRow = new Vector();
        playArea = new Widget(rowWidth, rowHeight);
        playArea.renderer = this;
        boardRow.addElement(playArea);
        // The width left beside the board is handed to distribute along with the board itself.
        Widget.distribute(boardRow, false, GameCanvas.screenWidth - rowWidth, rowHeight);
        Widget board = Widget.column(boardRow, rowHeight);
        Component bottomGap = new Component(width, 6);
        Vector footerItems;
        (footerItems = new Vector()).addElement(hudLabel);
        footerRow = Widget.row(footerItems, GameCanvas.screenWidth);
        Vector rows;
        (rows = new Vector()).addElement(header);
        rows.addElement(gap);
        rows.addElement(board);
        rows.addElement(bottomGap);
        rows.addElement(footerRow);
        // Stacks the header, gap, board, bottom gap and footer from top to bottom.
        body = Widget.row(rows, GameCanvas.screenWidth);
        halfCellWidth = cellWidth / 2;
        boardTop = 0;
        boardRight = rowWidth - 1;
        boardBottom = rowHeight - 1;
        // Height that paintText blacks out when unlocked[0] is set.
        playHeight = GameCanvas.screenHeight - 18;
        // Fixed point with 9 fractional bits. With cellHeight 26 and rowHeight 156, the value is
        // (13 << 9) / 156 = 42.
        Vehicle.slopeOffset = (cellHeight - 13 << 9) / rowHeight;
        Effect.sideMargin = halfCellWidth + 5 + 1;
        Obstacle.groundY = boardBottom - 30;
        // Centres the board horizontally. A 176 px screen with a 174 px board gives (176 - 174 +
        // 1) / 2 = 1.
        boardX = (GameCanvas.screenWidth - rowWidth + 1) / 2;
        hudLabelHeight = labelHeight;
        // The shop overlay is 126 by 152, exactly the 3 by 4 grid of 42 by 38 cells built next.
        // Rows 2 and 3 of columns 1 and 2 have no item (cellIndex returns -1), and drawCustom
        // paints infoBox over them at offset (42, 76).
        boardPanel = new Widget(126, 152);
        cellGrid = Widget.ofGrid(3, 4, 42, 38);
        cellGrid.renderer = this;
        Vector infoItems = new Vector();
        valueLabel = Widget.ofText("", MenuPage.menuFont, 0xa800, 83, 2);
        detailLabel = Widget.ofMarquee("", MenuPage.menuFont, 0xffffff, 83, 2, 4, null);
        infoItems.addElement(valueLabel);
        infoItems.addElement(detailLabel);
        // Spreads the price and description labels vertically over the 76 px (two grid rows) that
        // the info box fills.
        Widget.distribute(infoItems, true, 76 - (valueLabel.height + detailLabel.height), 83);
        Component infoColumn = Widget.row(infoItems, 83);
        Vector infoRow;
        (infoRow = new Vector()).addElement(new Component(1, infoColumn.height));
        infoRow.addElement(infoColumn);
        infoBox = Widget.column(infoRow, infoColumn.height);
        infoBox.renderer = this;
        // One timer widget is reused by every dialog. Its animator's segmentIndex must have left 0
        // before lookupItem accepts a confirming key.
        timerWidget = Widget.ofAnimatedText(StringTable.getString(34), GameCanvas.font, 0, MenuPage.scaledWidth, 1, 500, 500, 1, null, 0, 1000);
        // cheatLabel exists only with this flag set. lookupItem and onCommand test the same flag
        // before using it.
        if(GameMidlet.cheatsEnabled)
            cheatLabel = Widget.ofText("cheat", GameCanvas.font, 0xa800, MenuPage.scaledWidth, 10);
        // Twelve fixed actor slots indexed by actor id. onEnter fills them from the enabled flags,
        // and onCommand and drawCustom walk all twelve.
        actors = new Actor2[12];
        drops = new Vector();
        foodItems = new Vector();
        tankFish = new Vector();
        hunters = new Vector();
        invaders = new Vector();
        bottomFeeders = new Vector();
        bigHunters = new Vector();
        sinkingInvaders = new Vector();
        sparks = new Vector();
        starved = new Vector();
        // Fish and bottom feeders are also added here. checkCampaignDone raises the game-over flag
        // once this list is empty.
        eaters = new Vector();
        // Ring buffer of 40 timed particles. queueParticle sets each entry's fields: [0] remaining
        // ms, [1] and [2] position, [3] and [4] frame size, [5] frame count, [6] image id.
        particles = new short[40][7];
        unlocked = new boolean[3];
        // A looping 3000 ms cycle that only drives the background scroll offset in drawCustom.
        // It has no listener.
        shakeCursor = new SegmentCursor(null, new int[] {
            3000
        }, true);
        shakeCursor.start(1);
        // Loops every 20 s and reports to handle, which then adds a spark burst one time in three.
        pulseCursor = new SegmentCursor(this, new int[] {
            20000
        }, true);
        pulseCursor.start(1);
    }

    /**
     * Sets up a fresh round unless returning from the pause menu, which keeps the running game
     * as it is. For a normal start, arg is a boolean[12] saying which fixed actors exist. If it is
     * null, the first `difficulty` actors are enabled.
     */
    public final void onEnter(Object arg, MenuPage from)
    {
        // The round is still live under the pause menu, so nothing must be reset here.
        if(from == MenuPage.pauseMenu)
            return;
        // A normal start must pass a boolean[12] or null. Any other type fails this cast.
        boolean enabledActors[] = (boolean[])arg;
        // serviceRepaints blocks until the pending repaint is done, so the screen is drawn before
        // the long setup below.
        GameMidlet.canvas.repaint();
        GameMidlet.canvas.serviceRepaints();
        int initialCreatures;
        if(inTutorial)
        {
            // Three segments, which handle reads as phases 0, 1 and 2. The first two are zero
            // length, so the first invader arrives after 4000 ms.
            waveCursor = new SegmentCursor(this, new int[] {
                0, 0, 4000
            }, false);
            rewardMode = 16;
            rewardCount = 0;
            timeText = "";
            score = 0;
            rocketCount = 5;
            initialCreatures = 15;
        } else
        {
            String hint;
            // A value other than -1 means a timed game was picked. The time limit comes from
            // timeLimitMinutes, or from the demo duration in demo mode.
            if(selectedDifficulty != -1)
            {
                if(GameMidlet.demoMode != 0)
                {
                    timeCursor = new SegmentCursor(MenuPage.gameScreen, new int[] {
                        GameMidlet.demoDuration * 1000
                    }, false);
                } else
                {
                    timeCursor = new SegmentCursor(MenuPage.gameScreen, new int[] {
                        timeLimitMinutes[selectedDifficulty] * 60000
                    }, false);
                }
                // The campaign level is parked in selectedDifficulty while the timed game plays a
                // fixed level, and resetGame restores it. For selectedDifficulty 1, the level
                // becomes (1 + 1) * 4 - 1 = 7, which is world 1, stage 3.
                int savedLevel = difficulty;
                setDifficulty((selectedDifficulty + 1) * 4 - 1, false);
                selectedDifficulty = savedLevel;
                // The footer starts with the full time limit. For example, 10 minutes is 600000
                // ms, which formats as 600 seconds.
                hint = UiUtil.formatTime(timeCursor.totalLength / 1000);
            } else
            {
                // World and stage are shown counting from 1.
                hint = StringTable.formatString(142, new String[] {
                    Integer.toString(1 + worldIndex), Integer.toString(1 + stageIndex)
                });
            }
            timeText = hint;
            score = 200;
            // A reward mode of -1 (difficulty 0) means no invader waves, and then waveCursor keeps
            // whatever value it had.
            rewardMode = rewardModes[difficulty];
            if(rewardMode != -1)
                waveCursor = new SegmentCursor(this, new int[] {
                    76000, 7500, 500
                }, false);
            rewardCount = 0;
            rocketCount = 0;
            initialCreatures = 2;
            // With no flags passed, the first `difficulty` actor ids are enabled. Difficulty 3
            // enables ids 0, 1 and 2.
            if(enabledActors == null)
            {
                enabledActors = new boolean[12];
                for(int index = 0; index < difficulty; index++)
                    enabledActors[index] = true;

            }
        }
        showLevelHint();
        overlay = null;
        // Per-round counters. These must be cleared before actors are created, since creation can
        // set playerActor, timerBar, protectorPet and hasSlowDropPet again.
        pendingSpawns = 0;
        carryBomb = false;
        hintCount = 0;
        mineCount = 0;
        shieldCount = 0;
        comboCount = 0;
        activeInvaderIndex = -1;
        ceilingShown = false;
        hintShown = false;
        bossHits = 0;
        shotsFired = 0;
        hitCount = 0;
        paused = false;
        protectorPet = null;
        hasSlowDropPet = false;
        timerBar = null;
        playerActor = null;
        dragEffect = null;
        dragActive = false;
        pendingWin = false;
        pendingGameOver = false;
        // Ids 0, 1, 4, 6 and 10 become Creatures and the rest become Effects. loadAssets builds
        // sprites for them by their mode, so the actors must exist before the loader thread
        // starts.
        if(enabledActors != null)
        {
            for(int index = 0; index < 12; index++)
            {
                if(!enabledActors[index])
                    continue;
                Actor2 actor = null;
                switch(index)
                {
                case 0:
                case 1:
                case 4:
                case 6:
                case 10:
                    actor = new Creature(index);
                    break;

                case 2:
                case 3:
                case 5:
                case 7:
                case 8:
                case 9:
                case 11:
                    actor = new Effect(index);
                    break;
                }
                actors[index] = actor;
                switch(index)
                {
                case 1:
                    playerActor = (Creature)actor;
                    // A looping 34000, 200, 6000 and 200 ms cycle. handle creates dragEffect above
                    // the player when segment index 1 is reported and despawns it at index 2.
                    timerBar = new SegmentCursor(MenuPage.gameScreen, new int[] {
                        34000, 200, 6000, 200
                    }, true);
                    break;

                case 8:
                    protectorPet = (Effect)actor;
                    break;

                case 9:
                    hasSlowDropPet = true;
                    break;
                }
            }

        }
        // The flag is cleared before the thread starts. Otherwise the wait loop could pass on the
        // true value left from the previous round.
        assetsReady = false;
        new Thread() {

            public final void run()
            {
                loadCachedIcon();
            }

        }
.start();
        // Polls every 25 ms until the canvas is running and loadAssets has set the volatile flag,
        // so nothing below touches sprites or menuItems before they exist.
        while(!GameCanvas.running || !assetsReady)
        {
            try
            {
                Thread.sleep(25L);
            }
            catch(Exception exception) { }
        }
        // Reads the stored counter, adds one and writes it back, keeping the new value in
        // GameMidlet.stateFlag.
        GameMidlet.stateFlag = SaveData.readInt(3, 0, 0) + 1;
        SaveData.writeInt(3, 0, 0, GameMidlet.stateFlag);
        setCursor(1, 1);
        for(int count = 0; count < initialCreatures; count++)
            spawnFish(0, true);

        // The startup burst of five sparks rises from x 25 at the board bottom.
        fillScatter(sparks, 25, boardBottom, 0, 5);
        if(waveCursor != null)
        {
            waveCursor.start(1);
            // On difficulty 1 the first 76000 ms wave segment starts 34000 ms in, so the first
            // wave callback comes after 42000 ms.
            if(difficulty == 1)
                waveCursor.position += 34000;
        }
        if(timeCursor != null)
            timeCursor.start(1);
        if(timerBar != null)
            timerBar.start(1);
        int promptId = -1;
        if(difficulty == 0)
            promptId = 143;
        else
        if(difficulty == 1)
            promptId = 144;
        else
        if(difficulty == 4)
            promptId = 146;
        else
        if(difficulty == 3 && timeCursor != null)
            promptId = 147;
        // Tutorial prompts are suppressed once the campaign has been completed.
        if(promptId != -1 && !campaignDone)
            showPrompt(promptId);
        // The first time any round starts, this flag is unset. A welcome dialog is shown once and
        // the flag is stored.
        if(!SaveData.readFlag(1, 0, 0))
        {
            SaveData.writeInt(1, 0, 0, 1);
            showDialog(111, StringTable.getString(112), 2000, null);
        }
    }

    public static MenuPage nextScreen(MenuPage from)
    {
        MenuPage target = MenuPage.gameScreen;
        // Level 11 with save flag (1, 0, 3) set replays this screen as the tutorial. Levels from 4
        // on, or any level after the campaign, go through the item selection page first.
        if(difficulty == 11 && SaveData.readFlag(1, 0, 3))
            inTutorial = true;
        else
        if(difficulty >= 4 || campaignDone)
            target = MenuPage.itemSelectPage;
        MenuPage transition = MenuPage.createTransition(from, target, 1, false, null);
        if(target == MenuPage.itemSelectPage)
            MenuPage.itemSelectPage.backTarget = MenuPage.createTransition(MenuPage.mainMenu, MenuPage.itemSelectPage, 1, false, null);
        return transition;
    }

    /**
     * Level 12 wraps to 0 and marks the campaign done, saving that flag too when save is true.
     * World and stage come from the level, so level 6 is world 1, stage 2.
     */
    public static void setDifficulty(int level, boolean save)
    {
        difficulty = level;
        if(difficulty == 12)
        {
            difficulty = 0;
            campaignDone = true;
            if(save)
                SaveData.writeInt(1, 0, 2, 1);
        }
        worldIndex = difficulty / 4;
        stageIndex = difficulty % 4;
        if(save)
            SaveData.writeInt(1, 0, 1, difficulty);
    }

    /**
     * Must run between rounds. It empties every actor list and the particle ring, ends the timed
     * and tutorial modes and nulls the sprite sheets, so the next loadAssets rebuilds them.
     */
    public final void resetGame(boolean releaseBackdrop)
    {
        try
        {
            for(int index = 0; index < 12; index++)
                actors[index] = null;

            drops.removeAllElements();
            foodItems.removeAllElements();
            tankFish.removeAllElements();
            hunters.removeAllElements();
            invaders.removeAllElements();
            bottomFeeders.removeAllElements();
            bigHunters.removeAllElements();
            sinkingInvaders.removeAllElements();
            sparks.removeAllElements();
            starved.removeAllElements();
            eaters.removeAllElements();
            menuItems = null;
            // A live timeCursor means a timed game, so the campaign level parked in
            // selectedDifficulty by onEnter is put back.
            if(timeCursor != null)
            {
                timeCursor = null;
                setDifficulty(selectedDifficulty, false);
                selectedDifficulty = -1;
            }
            inTutorial = false;
            waveCursor = null;
            overlay = null;
            particleTail = 0;
            particleHead = 0;
            for(int index = 0; index < 3; index++)
                unlocked[index] = false;

            spinner = null;
            cachedIcons = null;
            releaseAssets(releaseBackdrop);
            SoundManager.stopSound();
        }
        catch(Exception exception) { }
    }

    public final Object lookupItem(Widget widget, int position, int key)
    {
        if(widget == boardPanel)
        {
            // The description marquee sees every key, before any other handling.
            detailLabel.resolve(position, key);
            if(key != 0)
            {
                int item = -1;
                boolean purchase = false;
                int direction;
                // Keys with no direction bits, other than 32768, are direct shortcuts. 0x100000
                // maps to item 7, which only closes the panel.
                if((direction = key & 0xf0000) == 0 && key != 32768)
                {
                    if(key == 0x100000)
                    {
                        item = 7;
                        purchase = true;
                    } else
                    if((key & 0x3f800000) != 0)
                    {
                        // One key bit per item. For example, 0x1000000 / 0x800000 = 2, and log2
                        // gives item 1. Bits 0x800000 to 0x20000000 map to items 0 to 6.
                        item = GraphicsUtil.log2((key & 0x3f800000) / 0x800000);
                        purchase = true;
                    }
                } else
                {
                    // Rows 2 and 3 hold only column 0 (items 6 and 7). Moving down from row 1
                    // therefore forces column 0, and the horizontal keys are ignored there so the
                    // selection never lands on an empty cell.
                    int selectedRow = ((IntChain[])cellGrid.content)[1].value;
                    if(direction == 0x20000 && selectedRow == 1)
                        ((IntChain[])cellGrid.content)[0].value = 0;
                    boolean blocked = (direction == 0x40000 || direction == 0x80000) && selectedRow > 1;
                    Object selection[];
                    if(!blocked && (selection = (Object[])cellGrid.resolve(position, key)) != null)
                    {
                        // A selection event means buy. Any other result only moves the highlight,
                        // and the item's details are then shown.
                        purchase = selection[0] == Widget.EVENT_SELECT;
                        item = cellIndex(((Integer)((Object[])selection[1])[0]).intValue(), ((Integer)((Object[])selection[2])[0]).intValue());
                    }
                }
                if(item != -1)
                {
                    if(purchase)
                    {
                        // tryPurchase returns 0 on success, and success is turned into item 7 so
                        // the panel closes. A locked, unaffordable or finished item keeps the
                        // panel open.
                        if(item != 7 && tryPurchase(item) == 0)
                            item = 7;
                        if(item == 7)
                            overlay = null;
                    } else
                    {
                        showItemInfo(item);
                    }
                }
            }
            // Every key on the shop panel is reported as handled.
            return Widget.EVENT_SELECT;
        }
        if(widget == playArea)
        {
            int action;
            // The low 15 bits are dropped. The item bits act as buy shortcuts even without the
            // shop open.
            if(((action = key & 0xffff8000) & 0x3f800000) != 0)
            {
                int item;
                // Result 1 means the score is below the price, which is then shown in a prompt.
                if(tryPurchase(item = GraphicsUtil.log2((action & 0x3f800000) / 0x800000)) == 1)
                    setPrompt(StringTable.formatString(154, GraphicsUtil.formatCurrency(((Integer)menuItems[item][1]).intValue())), 5, false, 154);
            } else
            if(activeInvaderIndex != -1)
            {
                if((action & 0xf0000) != 0)
                {
                    int dx = 0;
                    int dy = 0;
                    switch(action)
                    {
                    case 65536: 
                        dy = -1;
                        break;

                    case 131072: 
                        dy = 1;
                        break;

                    case 262144: 
                        dx = -1;
                        break;

                    case 524288: 
                        dx = 1;
                        break;
                    }
                    ((Monster)invaders.elementAt(activeInvaderIndex)).fire(dx, dy);
                } else
                if(action == 32768 || action == 0x400000)
                {
                    if(difficulty == 1 && !campaignDone)
                        showPrompt(175);
                    // Select cycles through the invaders. The modulo wraps back to 0 after the
                    // last one.
                    activeInvaderIndex = (activeInvaderIndex + 1) % invaders.size();
                }
            } else
            if((action & 0xf0000) != 0)
            {
                int column = cursorCol;
                int row = cursorRow;
                switch(action)
                {
                case 65536: 
                    // Cursor moves wrap around the 6 by 6 board. Up from row 0 gives (0 + 5) % 6 =
                    // 5.
                    row = (cursorRow + 6 - 1) % 6;
                    break;

                case 131072: 
                    row = (cursorRow + 1) % 6;
                    break;

                case 262144: 
                    column = (cursorCol + 6 - 1) % 6;
                    break;

                case 524288: 
                    column = (cursorCol + 1) % 6;
                    break;
                }
                setCursor(column, row);
            } else
            if(action == 32768 || action == 0x400000)
            {
                if(!inTutorial)
                    if(pendingSpawns < mineCount + 1)
                    {
                        if(score >= 5)
                        {
                            // A carried bomb (type 3) replaces the normal type and is used up.
                            // Otherwise the type follows the number of shield upgrades.
                            int type = carryBomb ? 3 : shieldCount;
                            addFood(cursorX + (cellWidth - Enemy.widths[type]) / 2, cursorY + (cellHeight - Enemy.heights[type]) / 2, type, false);
                            carryBomb = false;
                            score -= 5;
                        }
                    } else
                    if(hintCount == 0)
                    {
                        if(difficulty == 0)
                        {
                            hintCount++;
                            if(!campaignDone)
                                showPrompt(149);
                        }
                        if(difficulty == 1 && ((Integer)menuItems[2][0]).intValue() == 1)
                        {
                            hintCount++;
                            if(!campaignDone)
                                showPrompt(150);
                        }
                    }
            }
        } else
        if(overlay != null && widget == promptDialog && overlay.animator == null)
        {
            if(key == 32768 && timerWidget.animator.segmentIndex != 0)
            {
                switch(promptDialog.iconId)
                {
                // Confirming the difficulty 0 game-over dialog brings in a new fish, and the
                // dialog that appears when no score is left resets it to 100.
                case 126: 
                    spawnFish(0, true);
                    break;

                case 134: 
                    score = 100;
                    break;
                }
                overlay = null;
            }
            if(promptDialog.iconId == 136 && key == 0x100000)
                showMainMenu();
        } else
        if(GameMidlet.cheatsEnabled && widget == cheatLabel)
        {
            if(key != 0)
            {
                overlay = null;
                // The top 12 bits pick one cheat action. The world and stage tests keep spawns to
                // kinds that have sprites loaded.
                switch(key & 0xfff00000)
                {
                case -2147483648: 
                    pendingGameOver = true;
                    break;

                case 4194304: 
                    score += 5000;
                    break;

                case 8388608: 
                    spawnFish(0, false);
                    break;

                case 16777216: 
                    spawnFish(1, false);
                    break;

                case 33554432: 
                    spawnFish(2, false);
                    break;

                case 67108864: 
                    if(worldIndex == 1)
                        spawnFish(3, false);
                    break;

                case 134217728: 
                    if(worldIndex == 0 && stageIndex > 1 || worldIndex == 2)
                        spawnFish(4, false);
                    else
                    if(worldIndex == 1 && stageIndex > 0)
                        spawnBottomFeeder();
                    break;

                case 268435456: 
                    if(worldIndex == 2 && stageIndex > 0)
                        spawnFish(5, false);
                    break;

                case 536870912: 
                    // In a timed game this moves the clock to 3 s before the end. In the tutorial
                    // it leaves every invader one hit from removal.
                    if(timeCursor != null)
                        timeCursor.position = timeCursor.segmentEnd - 3000;
                    else
                    if(inTutorial && comboCount != 2)
                    {
                        for(int index = 0; index < invaders.size(); index++)
                            ((Monster)invaders.elementAt(index)).health = 1;

                    } else
                    {
                        pendingWin = true;
                    }
                    break;

                case 1073741824: 
                    if(waveCursor != null)
                        waveCursor.position = waveCursor.segmentEnd;
                    break;
                }
            }
        } else
        if(key == 32768 && overlay != null && overlay.animator != null && overlay.animator.remaining == 0 && timerWidget.animator.segmentIndex != 0)
        {
            timerWidget.animator.remaining = 0;
            overlay.animator.start(-1);
        }
        return null;
    }

    public final MenuPage getChild(int command)
    {
        // Command 9 opens the pause menu over this screen. onEnter returns early when coming back
        // from it, so the round continues.
        if(command == 9)
            return MenuPage.createTransition(this, MenuPage.pauseMenu, 0, true, null);
        else
            return null;
    }

    public final MenuPage onCommand(int elapsed, int key, Object arg)
    {
        if(key == 9)
            return MenuPage.createTransition(this, MenuPage.pauseMenu, 0, true, null);
        // Opens the shop, except in the tutorial before its second combo purchase.
        if(key == 0x100000)
        {
            if(!inTutorial || comboCount == 2)
                showMainMenu();
        } else
        if(GameMidlet.cheatsEnabled && key == 0x200000)
            overlay = Widget.wrap(cheatLabel, 1, 0, this, 0, 0);
        if(timeCursor != null)
        {
            // The footer text is only rebuilt when the displayed whole second changes. For
            // example, 59999 ms left reads 59 before and after a 40 ms step.
            int secondsBefore = (timeCursor.totalLength - timeCursor.position) / 1000;
            timeCursor.advance(elapsed);
            int secondsAfter = (timeCursor.totalLength - timeCursor.position) / 1000;
            if(secondsBefore != secondsAfter)
            {
                timeText = UiUtil.formatTime(secondsAfter);
                if(currentPrompt == hudLabel && hudLabel.iconId == 14)
                    showLevelHint();
            }
        }
        if(waveCursor != null)
            waveCursor.advance(elapsed);
        shakeCursor.advance(elapsed);
        pulseCursor.advance(elapsed);
        // Drops are collected by the board cursor, so only in cursor mode (no active invader).
        // Kind 6 drops are never collected this way.
        if(activeInvaderIndex == -1)
        {
            for(int index = 0; index < drops.size(); index++)
            {
                Vehicle item;
                if((item = (Vehicle)drops.elementAt(index)).kind != 6)
                    checkPickup(item);
            }

            if(dragEffect != null)
                checkPickup(dragEffect);
        }
        for(int index = 0; index < 12; index++)
        {
            Actor2 actor;
            if((actor = actors[index]) != null)
                actor.update(elapsed);
        }

        updateAll(drops, elapsed);
        updateAll(foodItems, elapsed);
        updateAll(tankFish, elapsed);
        updateAll(hunters, elapsed);
        updateAll(invaders, elapsed);
        updateAll(bottomFeeders, elapsed);
        updateAll(bigHunters, elapsed);
        updateAll(sinkingInvaders, elapsed);
        int expired = 0;
        // Walks the live part of the ring from tail to head, counted before the loop. Expired
        // entries move the tail forward during the loop, so the index is shifted back by the number
        // already expired to keep visiting the same slots.
        for(int index = 0, live = (particleHead - particleTail + 40) % 40; index < live; index++)
        {
            short particle[];
            (particle = particles[(particleTail - expired + index) % 40])[0] = (short)(particle[0] - elapsed);
            // queueParticle starts every entry at 300 ms and all are decremented by the same
            // elapsed time, so entries expire oldest first from the tail.
            if(particle[0] <= 0)
            {
                particleTail = (particleTail + 1 + 40) % 40;
                expired++;
            }
        }

        updateParticles(sparks, elapsed);
        int dialogId;
        String message;
        int delay;
        Component extra;
        // Win and game over are flags set elsewhere and resolved here once per frame, so at most
        // one dialog opens per frame.
        if(pendingWin)
        {
            pendingWin = false;
            GameMidlet.playSound(131074);
            int completedLevel = -1;
            if(!campaignDone)
                completedLevel = difficulty;
            // After the last level, pendingReward keeps the finished level for the reward dialog
            // that follows the tutorial. Outside the tutorial, the dialog shows the animated
            // frames of the fourth invader type.
            boolean finalLevel = difficulty == 11;
            Widget rewardView = null;
            if(finalLevel)
            {
                pendingReward = completedLevel;
                if(!inTutorial)
                {
                    dialogId = 114;
                    String tail = StringTable.getString(115);
                    message = (new StringBuffer()).append(StringTable.getString(113)).append(" ").append(StringTable.getString(116)).append(". ").append(tail).toString();
                    rewardView = createSpinner(loadRewardFrames(Integer.MAX_VALUE));
                } else
                {
                    // The tutorial ends the campaign. Level 11 + 1 = 12 wraps to 0 and sets
                    // campaignDone.
                    setDifficulty(difficulty + 1, true);
                    dialogId = 121;
                    message = StringTable.getString(122);
                }
            } else
            {
                setDifficulty(difficulty + 1, true);
                // completedLevel is -1 after the campaign is done, so replays get the plain dialog
                // 119 without a reward picture.
                if(completedLevel != -1)
                {
                    dialogId = 113;
                    String tail = StringTable.getString(82 + completedLevel);
                    message = (new StringBuffer()).append(StringTable.getString(113)).append(" ").append(StringTable.getString(96 + completedLevel)).append(". ").append(tail).toString();
                    rewardView = createSpinner(loadRewardFrames(completedLevel));
                } else
                {
                    dialogId = 119;
                    message = StringTable.getString(120);
                }
            }
            delay = 2000;
            extra = rewardView;
        } else
        {
            if(pendingGameOver)
            {
                pendingGameOver = false;
                // On the first campaign, level 0 offers a retry (dialog 126) with no delay instead
                // of the final game-over dialog.
                if(campaignDone || difficulty != 0)
                {
                    GameMidlet.playSound(131075);
                    dialogId = 117;
                    message = StringTable.getString(118);
                    delay = 2000;
                } else
                {
                    dialogId = 126;
                    message = StringTable.getString(127);
                    delay = 0;
                }
            } else
            {
                // Normally nothing happens here. Only a first-campaign level 0 round with no
                // points left and no overlay open gets dialog 134, which refills the score.
                if(score != 0 || difficulty != 0 || overlay != null || campaignDone)
                    return this;
                dialogId = 134;
                message = StringTable.getString(135);
                delay = 0;
            }
            extra = null;
        }
        showDialog(dialogId, message, delay, extra);
        return this;
    }

    /**
     * SegmentCursor callbacks. Overlay state 1 means the popup has opened. Any other state means it
     * closed, and the dialog id then picks the next screen.
     */
    public final Object handle(SegmentCursor animator)
    {
        // Direction 1 means the popup finished opening, so the timer widget starts. Any other
        // direction means it closed, and the dialog id chooses where to go next.
        if(overlay != null && animator == overlay.animator)
        {
            MenuPage next = null;
            if(animator.direction == 1)
            {
                timerWidget.animator.start(1);
            } else
            {
                Widget dialog = (Widget)overlay.content;
                overlay = null;
                if(dialog == promptDialog)
                {
                    MenuPage transition;
                    switch(promptDialog.iconId)
                    {
                    case 113:
                    case 119:
                        // The level was already advanced, so difficulty 0 here means the campaign
                        // just wrapped past its last level and play returns to the main menu.
                        if(difficulty == 0)
                        {
                            resetGame(true);
                            transition = MenuPage.createTransition(this, MenuPage.mainMenu, 1, false, null);
                        } else
                        {
                            resetGame(true);
                            transition = nextScreen(this);
                        }
                        break;

                    case 114:
                        // The backdrop is kept because the tutorial replays this screen in the
                        // same world. Save flag (1, 0, 3) makes nextScreen pick the tutorial again
                        // later.
                        resetGame(false);
                        SaveData.writeInt(1, 0, 3, 1);
                        inTutorial = true;
                        transition = MenuPage.createTransition(this, this, 1, false, null);
                        break;

                    case 117:
                    case 123:
                        resetGame(true);
                        if(GameMidlet.demoMode == 0)
                            transition = MenuPage.createTransition(this, MenuPage.mainMenu, 0, false, null);
                        else
                            transition = MenuPage.createTransition(this, MenuPage.demoPage, 0, false, null);
                        break;

                    case 121:
                        SaveData.writeInt(1, 0, 3, 0);
                        // After the tutorial, the reward saved for level 11 is shown as dialog
                        // 113. Closing that returns to the main menu, because the level is now 0.
                        if(pendingReward != -1)
                        {
                            String tail = StringTable.getString(82 + pendingReward);
                            int titleId = 96 + pendingReward;
                            showDialog(113, (new StringBuffer()).append(StringTable.getString(113)).append(" ").append(StringTable.getString(titleId)).append(". ").append(tail).toString(), 2000, createSpinner(loadRewardFrames(pendingReward)));
                            return next;
                        }
                        resetGame(true);
                        transition = MenuPage.createTransition(this, MenuPage.mainMenu, 1, false, null);
                        break;

                    default:
                        return next;
                    }
                    next = transition;
                }
            }
            return next;
        }
        if(animator == timeCursor)
        {
            // A timed game ends with the final score, and the best score per world is stored in
            // save slot (2, worldIndex, 0).
            int best = SaveData.readInt(2, worldIndex, 0);
            if(score > best)
            {
                best = score;
                SaveData.writeInt(2, worldIndex, 0, score);
            }
            showDialog(123, (new StringBuffer()).append(StringTable.getString(124)).append("\n").append(Integer.toString(score)).append("\n\n").append(StringTable.getString(125)).append("\n").append(Integer.toString(best)).toString(), 2000, null);
        } else
        if(animator == waveCursor)
        {
            int phase;
            if((phase = waveCursor.segmentIndex) == 0)
            {
                if(inTutorial && rewardCount == 0)
                    showPrompt(172);
                else
                    setPrompt(StringTable.getString(171), 4, true, 171);
                waveCursor.visited[0] = true;
            } else
            if(phase == 1)
            {
                if(difficulty == 1)
                {
                    if(rewardCount == 0)
                    {
                        if(!campaignDone)
                            showDialog(128, StringTable.getString(129), 0, null);
                    } else
                    if(rewardCount == 1 && !campaignDone)
                        showDialog(130, StringTable.getString(131), 0, null);
                } else
                if(difficulty == 6 && rewardCount == 3 && !campaignDone)
                    showDialog(140, StringTable.getString(141), 0, null);
                waveCursor.visited[1] = true;
            } else
            if(phase == 2)
            {
                // If phase 2 arrives before both earlier phase callbacks have run, the cursor
                // jumps to the segment end and marks them, and no invader is spawned this time.
                if(!inTutorial && (!waveCursor.visited[0] || !waveCursor.visited[1]))
                {
                    waveCursor.position = waveCursor.segmentEnd;
                    waveCursor.visited[0] = true;
                    waveCursor.visited[1] = true;
                    return waveCursor;
                }
                // Low two bits of rewardMode choose the shot type. Bit 4 sets the flag passed to
                // Monster, and bit 8 adds a second shot from the fourth reward on.
                int shotType = rewardMode & 3;
                // The first tutorial invader is type 3, matching the type 3 sprites loaded for the
                // tutorial reward mode 16. The tutorial restarts the cursor here, while normal
                // rounds restart it in onInvaderRemoved.
                if(inTutorial)
                {
                    if(rewardCount == 0)
                        shotType = 3;
                    waveCursor.start(1);
                }
                // The first invader takes over input from the board cursor.
                if(activeInvaderIndex == -1)
                    activeInvaderIndex = 0;
                boolean flagged = (rewardMode & 4) != 0;
                boolean doubled = (rewardMode & 8) != 0;
                invaders.addElement(new Monster(shotType, flagged));
                if(doubled && rewardCount >= 3)
                    invaders.addElement(new Monster(shotType, flagged));
                rewardCount++;
            }
        } else
        if(playerActor != null && animator == timerBar)
        {
            // dragEffect is created 2 px above the player when segment index 1 is reported and
            // despawned when index 2 is reported, provided dragActive is still set.
            if(animator.segmentIndex == 1)
            {
                dragEffect = new Vehicle(((Actor2)playerActor).x + 0, ((Actor2)playerActor).y - 2, 5, false);
                dragActive = true;
            } else
            if(animator.segmentIndex == 2 && dragActive)
                dragEffect.despawn();
        } else
        if(animator == messageLabel.animator)
        {
            // When the animated message reaches its last segment, the footer returns to the level
            // or time hint.
            if(animator.segmentIndex == animator.segmentCount - 1)
                showLevelHint();
        } else
        if(animator == pulseCursor)
        {
            if(UiUtil.randomBelow(3) == 0)
                fillScatter(sparks, 25, boardBottom, 0, 5);
        } else
        if(animator == promptBar.animator)
        {
            // Some prompts chain at the end of their cycle: 143 leads to 151, 144 to 145 and 147
            // to 148. Other non-looping prompts fall back to the level hint.
            if(animator.segmentIndex == animator.segmentCount - 1)
            {
                int shownId;
                if((shownId = promptBar.iconId) == 144)
                {
                    if(!campaignDone)
                        showPrompt(145);
                } else
                if(shownId == 143)
                {
                    if(!campaignDone)
                        showPrompt(151);
                } else
                if(shownId == 147)
                    showPrompt(148);
                else
                if(!animator.looping)
                    showLevelHint();
            }
        } else
        if(animator == spinner.animator)
            spinner.content = cachedIcons[spinner.animator.segmentIndex];
        return null;
    }

    public final void paintText(Graphics g)
    {
        // unlocked[0] replaces the backdrop with a black fill of playHeight.
        if(unlocked[0])
        {
            g.setColor(0);
            g.fillRect(0, height - 1 - playHeight, width, playHeight);
            return;
        }
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the backdrop sits on the bottom edge.
        g.drawImage(backdrop, 0, height, 36);
    }

    public final boolean drawCell(Graphics g, Widget widget, int column, int row, boolean selected, int cellW, int cellH)
    {
        if(widget == cellGrid)
        {
            int item;
            if((item = cellIndex(column, row)) != -1)
            {
                Object entry[];
                boolean available;
                // Available items use the lower 38 px frame of the cell sheet. Item numbers also
                // select a 7 by 7 marker from image 16 at row item * 7.
                int frameY = (available = ((Integer)(entry = menuItems[item])[0]).intValue() == 1) ? 38 : 0;
                GraphicsUtil.drawClippedImage(g, ResourceLoader.loadImage(13), 0, 0, cellW, cellH, 0, frameY);
                GraphicsUtil.drawClippedImage(g, ResourceLoader.loadImage(16), cellW - 9, cellH - 9, 7, 7, 0, item * 7);
                if(available)
                {
                    drawIcon((Image)entry[4], item, g, cellW, 38, -1);
                    g.drawImage(ResourceLoader.loadImage(14), 0, 0, 0);
                }
                if(selected)
                    g.drawImage(ResourceLoader.loadImage(15), 0, 0, 0);
            }
        } else
        if(widget == slotCell)
        {
            Object entry[];
            boolean available;
            // Slot frames are 18 px tall, and available items use the second one.
            int frameY = (available = ((Integer)(entry = menuItems[column])[0]).intValue() == 1) ? 18 : 0;
            GraphicsUtil.drawClippedImage(g, ResourceLoader.loadImage(12), 0, 0, cellW, cellH, 0, frameY);
            if(available)
                drawIcon((Image)entry[3], column, g, cellW, cellH, 0);
        }
        return true;
    }

    public final boolean drawCustom(Graphics g, Widget widget)
    {
        if(widget == slotCell)
            return false;
        if(widget == scoreBox)
        {
            g.drawImage(hudImage, 0, 0, 0);
            // In the tutorial the score stays hidden until item 6 has been bought twice.
            if(!inTutorial || comboCount >= 2)
            {
                int remaining = score;
                int digitX = widget.width - 1 - 1;
                Image digits = ResourceLoader.loadImage(18);
                // Digits are drawn right to left, and the do-while draws one digit for score 0.
                // For a box of width w, score 205 puts 5, 0 and 2 at x = w - 8, w - 14 and w - 20.
                do
                {
                    int digit = remaining % 10;
                    remaining /= 10;
                    digitX -= 6;
                    GraphicsUtil.drawClippedImage(g, digits, digitX, 5, 6, 8, 0, digit * 8);
                } while(remaining != 0);
            }
            return true;
        }
        if(widget == playArea)
        {
            Image background = ResourceLoader.loadImage(22);
            // The background scrolls horizontally by 0 to 49 px over each 3000 ms shakeCursor
            // cycle.
            GraphicsUtil.drawClippedImage(g, background, 0, 0, width, background.getHeight(), (shakeCursor.position * 50) / shakeCursor.totalLength, 0);
            // Draw order sets overlap. The player and dragEffect sit lowest, then the actor lists,
            // the other fixed actors, the drops, the particles and the sparks, and the cursor is
            // on top.
            if(playerActor != null)
            {
                playerActor.render(g);
                if(dragEffect != null)
                    dragEffect.render(g);
            }
            paintList(g, bottomFeeders);
            paintList(g, foodItems);
            paintList(g, tankFish);
            paintList(g, hunters);
            paintList(g, bigHunters);
            paintList(g, sinkingInvaders);
            paintList(g, invaders);
            for(int index = 0; index < 12; index++)
            {
                Actor2 actor;
                if((actor = actors[index]) != null && actor != playerActor)
                    actor.render(g);
            }

            paintList(g, drops);
            for(int index = 0; index < (particleHead - particleTail + 40) % 40; index++)
            {
                short particle[] = particles[(particleTail + index) % 40];
                // Frame index from the time used so far. With 150 ms left of 300 and 4 frames,
                // (300 - 150) * 4 / 300 = 2.
                int frame = (300 - particle[0]) * particle[5] / 300;
                GraphicsUtil.drawClippedImage(g, ResourceLoader.loadImage(particle[6]), particle[1], particle[2], particle[3], particle[4], 0, frame * particle[4]);
            }

            paintSparks(sparks, g);
            if(activeInvaderIndex == -1)
            {
                int left = cursorX;
                int top = cursorY;
                int cornerWidth = cellWidth / 3;
                int cornerHeight = cellHeight / 3;
                // The cursor is drawn twice, once in grey and once in white inset by 1 px, as
                // corner brackets one third of the cell long.
                g.setColor(6447714);
                paintBorder(g, left, top, cornerWidth, cornerHeight, cellWidth, cellHeight);
                g.setColor(0xffffff);
                paintBorder(g, left + 1, top + 1, cornerWidth - 1, cornerHeight - 1, cellWidth - 2, cellHeight - 2);
                int centerX = left + halfCellWidth - 1;
                int centerY = top + cellHeight / 2 - 1;
                // The centre dot is 2 px, or 3 px along an odd cell side, so it stays centred.
                g.fillRect(centerX, centerY, 2 + cellWidth % 2, 2 + cellHeight % 2);
                if(carryBomb)
                    g.drawImage(Enemy.frames[3][0], centerX, centerY, 3);
            }
            return true;
        }
        if(widget == boardPanel)
        {
            cellGrid.paint(g);
            // (42, 76) is column 1, row 2 of the shop grid, the empty area beside items 6 and 7.
            g.translate(42, 76);
            infoBox.paint(g);
            g.translate(-42, -76);
            return true;
        }
        if(widget == infoBox)
        {
            int boxWidth = infoBox.width;
            int boxHeight = infoBox.height;
            GraphicsUtil.drawClippedImage(g, ResourceLoader.loadImage(13), 0, 0, 1, 38, 0, 0);
            GraphicsUtil.drawClippedImage(g, ResourceLoader.loadImage(13), 0, 38, 1, 38, 0, 0);
            GraphicsUtil.drawClippedImage(g, ResourceLoader.loadImage(13), 0, 0, 42, 1, 0, 0);
            GraphicsUtil.drawClippedImage(g, ResourceLoader.loadImage(13), 42, 0, 42, 1, 0, 0);
            int right = boxWidth - 1;
            int bottom = boxHeight - 1;
            // Three nested fills shading from dark grey towards orange
            for(int layer = 0; layer < 3; layer++)
            {
                // Layer 0 gives 0x505050, layer 1 gives RGB (137, 107, 60) and layer 2 gives (194,
                // 135, 40). Each layer is inset by one more pixel.
                g.setColor(80 + (114 * layer) / 2 << 16 | 80 + (55 * layer) / 2 << 8 | 80 + (-40 * layer) / 2);
                g.fillRect(1 + layer, 1 + layer, right - 2 * layer, bottom - 2 * layer);
            }

            g.setColor(5263440);
            g.drawRect(4, 4, right - 6 - 1, bottom - 6 - 1);
            return false;
        }
        return false;
    }

    /**
     * Draws only the eight corner strokes of a box, two per corner, each cornerWidth or
     * cornerHeight long and 1 px thick.
     */
    private static void paintBorder(Graphics g, int left, int top, int cornerWidth, int cornerHeight, int boxWidth, int boxHeight)
    {
        g.fillRect(left, top, cornerWidth, 1);
        g.fillRect(left, top, 1, cornerHeight);
        g.fillRect(left, top + (boxHeight - 1), cornerWidth, 1);
        g.fillRect(left, top + (boxHeight - cornerHeight), 1, cornerHeight);
        g.fillRect(left + (boxWidth - cornerWidth), top, cornerWidth, 1);
        g.fillRect(left + (boxWidth - 1), top, 1, cornerHeight);
        g.fillRect(left + (boxWidth - cornerWidth), top + (boxHeight - 1), cornerWidth, 1);
        g.fillRect(left + (boxWidth - 1), top + (boxHeight - cornerHeight), 1, cornerHeight);
    }

    /**
     * Builds a modal popup: padding, an optional picture, wrapped text, the timer widget and
     * padding again. The text height is whatever is left over. With a delay, remaining 0 makes
     * lookupItem wait for a press before closing.
     */
    private static void showDialog(int dialogId, String text, int delay, Component extra)
    {
        // The text gets what is left of scaledHeight after the timer widget, the two 7 px paddings
        // (14) and any picture.
        int textHeight = MenuPage.scaledHeight - timerWidget.height;
        textHeight -= 14;
        if(extra != null)
            textHeight -= extra.height;
        String lines[] = TextUtil.wrapText(MenuPage.menuFont, text, MenuPage.scaledWidth - 14);
        Widget textWidgets[] = new Widget[1];
        Widget textList = Widget.ofList(2, lines, null, lines.length, MenuPage.menuFont, 0, textHeight, MenuPage.scaledWidth, 0x70000, 255, 64, textWidgets);
        textWidgets[0].alignment = 1;
        Vector items = new Vector();
        Component padding = new Component(MenuPage.scaledWidth, 7);
        items.addElement(padding);
        if(extra != null)
            items.addElement(extra);
        items.addElement(textList);
        items.addElement(timerWidget);
        items.addElement(padding);
        promptDialog = Widget.row(items, MenuPage.scaledWidth);
        // The dialog id is stored on the widget. lookupItem and handle read it back through
        // promptDialog.iconId to decide what confirming or closing does.
        promptDialog.iconId = dialogId;
        promptDialog.background = -3;
        MenuPage.gameScreen.overlay = Widget.wrap(promptDialog, 0, delay, MenuPage.gameScreen, 0, -1);
        timerWidget.animator.start(1);
        // With a delay, remaining 0 stops the timer's countdown until the player presses a key.
        if(delay != 0)
            timerWidget.animator.remaining = 0;
    }

    private static void setPrompt(String text, int kind, boolean sticky, int messageId)
    {
        Widget target = null;
        if(kind == 4)
        {
            if(sticky)
            {
                messageLabel.setText(text);
                messageLabel.animator.start(1);
                target = messageLabel;
            } else
            {
                hudLabel.setText(text);
                target = hudLabel;
            }
        } else
        if(currentPrompt != promptBar || !promptBar.content.equals(text))
        {
            promptBar.setMarqueeText(text);
            promptBar.animator.looping = sticky;
            target = promptBar;
        }
        if(target != null)
        {
            target.iconId = messageId;
            ((Component[])footerRow.content)[0] = target;
            currentPrompt = target;
        }
    }

    public static void showPrompt(int messageId)
    {
        // Kind 5 routes to the non-looping scrolling prompt bar.
        setPrompt(StringTable.getString(messageId), 5, false, messageId);
    }

    private static void showLevelHint()
    {
        // The level hint is identified by id 14, which onCommand checks before refreshing the time
        // text.
        setPrompt(timeText, 4, false, 14);
    }

    private static void updateAll(Vector vector, int elapsed)
    {
        // The size is read again on each pass, so elements added during an update are updated in
        // the same frame.
        for(int index = 0; index < vector.size(); index++)
        {
            Actor2 actor;
            (actor = (Actor2)vector.elementAt(index)).update(elapsed);
        }

    }

    private static void paintList(Graphics g, Vector vector)
    {
        for(int index = 0; index < vector.size(); index++)
            ((Actor2)vector.elementAt(index)).render(g);

    }

    /**
     * Called after an invader is removed. Once none is left, control goes back to the cursor,
     * placed where the last invader ended. Otherwise the newest invader becomes the active one.
     */
    public static void onInvaderRemoved(Monster invader)
    {
        // Sparks rise from the bottom centre of the removed invader.
        fillScatter(sparks, invader.x + invader.width / 2, invader.y + invader.height, 0, 5);
        if(invaders.size() == 0)
        {
            activeInvaderIndex = -1;
            if(inTutorial)
            {
                // Ending the last tutorial invader finishes the tutorial: item 6 becomes available
                // and the score is filled to 99999.
                waveCursor = null;
                addSpecial(menuItems[6], 1);
                comboCount = 2;
                score = 99999;
                setPrompt(StringTable.getString(174), 5, true, 174);
            } else
            {
                // Outside the tutorial the wave cursor restarts only after the last invader is
                // gone, so waves do not overlap.
                waveCursor.start(1);
            }
            if(!inTutorial)
                showLevelHint();
            // The cursor returns to the cell that contains the invader's top-left corner.
            setCursor(invader.x / cellWidth, invader.y / cellHeight);
            if(protectorPet != null)
            {
                // Fish hiding behind the protector pet come out where it is. The loop runs
                // backward so syncPosition can change the list.
                for(int index = tankFish.size() - 1; index >= 0; index--)
                {
                    Actor fish = (Actor)tankFish.elementAt(index);
                    if(fish.idle)
                    {
                        fish.fixedX = protectorPet.fixedX;
                        fish.fixedY = protectorPet.fixedY;
                        fish.syncPosition();
                        fish.idle = false;
                    }
                }

            }
        } else
        {
            // The newest invader in the list takes control.
            activeInvaderIndex = invaders.size() - 1;
        }
    }

    public static void addFood(int x, int y, int type, boolean free)
    {
        // Free food does not count toward pendingSpawns, so it is not limited by the mineCount + 1
        // cap in lookupItem.
        if(!free)
            pendingSpawns++;
        foodItems.addElement(new Enemy(x, y, type, free));
    }

    public static void spawnDrop(int x, int y, int type, boolean flag, boolean triggerNow)
    {
        // On level 0 the first drop of a round shows a one-time prompt. onEnter clears
        // ceilingShown.
        if(difficulty == 0 && !ceilingShown)
        {
            ceilingShown = true;
            if(!campaignDone)
                showPrompt(156);
        }
        Vehicle item = new Vehicle(x, y, type, flag);
        drops.addElement(item);
        if(triggerNow)
            item.onAction();
    }

    private static void spawnFish(int type, boolean active)
    {
        Actor fish = new Actor(type);
        // The fish adds itself to its own group list and to eaters, which checkCampaignDone
        // watches. Sparks mark its arrival a twelfth of the board height from the top.
        fish.group.addElement(fish);
        eaters.addElement(fish);
        if(active)
            fish.state = 2;
        fillScatter(sparks, fish.centerX(), rowHeight / 12, 0, 5);
    }

    private static void spawnBottomFeeder()
    {
        Obstacle feeder = new Obstacle();
        bottomFeeders.addElement(feeder);
        eaters.addElement(feeder);
    }

    private static void showMainMenu()
    {
        // The grid is refreshed and item 0's details are shown before the shop opens as an
        // overlay.
        cellGrid.update();
        showItemInfo(0);
        MenuPage.gameScreen.overlay = Widget.wrap(boardPanel, 1, 0, MenuPage.gameScreen, 0, 0);
    }

    public static void unlockItem(int item)
    {
        // Item 6 stays locked in timed games. Only locked items (state 0) become available, and
        // the tutorial dialog or prompt for the item then appears.
        if(item == 6 && timeCursor != null)
            return;
        Object entry[];
        if(((Integer)(entry = menuItems[item])[0]).intValue() == 0)
        {
            addSpecial(entry, 1);
            int promptId = -1;
            int dialogId = -1;
            int textId = -1;
            switch(item)
            {
            case 0:
                if(difficulty == 0)
                {
                    dialogId = 136;
                    textId = 137;
                } else
                if(difficulty == 1)
                {
                    dialogId = 132;
                    textId = 133;
                }
                if(difficulty == 1 || difficulty == 4 || difficulty == 8)
                    promptId = 176;
                break;

            case 1:
                if(difficulty == 1)
                    promptId = 159;
                break;

            case 2:
                if(difficulty == 1)
                    promptId = 155;
                break;

            case 6:
                if(difficulty == 0)
                {
                    dialogId = 138;
                    textId = 139;
                }
                break;
            }
            if(dialogId != -1 && !campaignDone)
                showDialog(dialogId, StringTable.getString(textId), 0, null);
            if(promptId != -1 && !campaignDone)
                showPrompt(promptId);
        }
    }

    /**
     * Returns 3 for a locked item, 1 for too few points, 2 for state 2 and 0 when the purchase
     * went through. Upgrades that reach their maximum move to state 2: two shields, eight mines,
     * five rockets or three combos.
     */
    private static int tryPurchase(int item)
    {
        int result = -1;
        Object entry[];
        switch(((Integer)(entry = menuItems[item])[0]).intValue())
        {
        case 0:
            result = 3;
            break;

        case 1:
            int price;
            if((price = ((Integer)entry[1]).intValue()) <= score)
            {
                score -= price;
                switch(item)
                {
                case 0:
                    spawnFish(0, false);
                    break;

                case 1:
                    shieldCount++;
                    if(shieldCount == 2)
                        addSpecial(entry, 2);
                    // Buying a shield in world 0, stage 1 unlocks items 2 and 6.
                    if(worldIndex == 0 && stageIndex == 1)
                    {
                        unlockItem(2);
                        unlockItem(6);
                    }
                    break;

                case 2:
                    mineCount++;
                    if(mineCount == 8)
                        addSpecial(entry, 2);
                    break;

                case 3:
                    // In world 1, item 3 gives a bomb for the next food placement. In worlds 0 and
                    // 2, it buys a type 4 fish instead and may unlock further items by stage.
                    if(worldIndex != 0 && worldIndex != 2)
                    {
                        carryBomb = true;
                        if(worldIndex == 1 && stageIndex == 0 && !hintShown)
                        {
                            hintShown = true;
                            if(!campaignDone)
                                showPrompt(170);
                        }
                        break;
                    }
                    spawnFish(4, false);
                    if(worldIndex == 0)
                    {
                        if(stageIndex >= 2)
                        {
                            unlockItem(6);
                            unlockItem(5);
                        }
                        break;
                    }
                    if(worldIndex == 2)
                    {
                        if(stageIndex != 0)
                        {
                            unlockItem(4);
                            unlockItem(5);
                        }
                        unlockItem(6);
                    }
                    break;

                case 4:
                    if(worldIndex == 1)
                    {
                        spawnBottomFeeder();
                        if(stageIndex >= 1)
                        {
                            unlockItem(6);
                            unlockItem(5);
                        }
                    } else
                    if(worldIndex == 2)
                        spawnFish(5, false);
                    break;

                case 5:
                    rocketCount++;
                    if(rocketCount == 5)
                        addSpecial(entry, 2);
                    break;

                case 6:
                    // The third purchase of item 6 wins the level on the next frame.
                    comboCount++;
                    switch(comboCount)
                    {
                    case 1:
                        if(difficulty == 0 && !campaignDone)
                            showPrompt(152);
                        break;

                    case 2:
                        if(difficulty == 0 && !campaignDone)
                            showPrompt(153);
                        break;

                    case 3:
                        pendingWin = true;
                        addSpecial(entry, 2);
                        break;
                    }
                    break;
                }
                result = 0;
            } else
            {
                result = 1;
            }
            break;

        case 2:
            result = 2;
            break;
        }
        return result;
    }

    private static void addSpecial(Object entry[], int state)
    {
        entry[0] = new Integer(state);
    }

    /**
     * Items 1, 2, 5 and 6 have stacked frames for their upgrade count, and the frame count is the
     * sheet height divided by 2, 8, 5 or 3. Other items are drawn whole and centred.
     */
    private static void drawIcon(Image image, int item, Graphics g, int areaWidth, int areaHeight, int offsetX)
    {
        int imageHeight = image.getHeight();
        int frameY = -1;
        int frameHeight = -1;
        switch(item)
        {
        case 1:
            frameHeight = imageHeight / 2;
            frameY = shieldCount * frameHeight;
            break;

        case 2:
            frameHeight = imageHeight / 8;
            frameY = mineCount * frameHeight;
            break;

        case 5:
            frameHeight = imageHeight / 5;
            frameY = rocketCount * frameHeight;
            break;

        case 6:
            frameHeight = imageHeight / 3;
            frameY = comboCount * frameHeight;
            break;
        }
        if(frameY != -1)
        {
            int imageWidth = image.getWidth();
            GraphicsUtil.drawClippedImage(g, image, (areaWidth - imageWidth) / 2 + offsetX, (areaHeight - frameHeight) / 2, imageWidth, frameHeight, 0, frameY);
        } else
        {
            g.drawImage(image, areaWidth / 2 + offsetX, areaHeight / 2, 3);
        }
    }

    /**
     * Locked items show text 66 and state 2 shows text 67. An available item shows its own
     * description only when affordable, and text 65 otherwise. The price is shown only for
     * available items with a non-zero price.
     */
    private static void showItemInfo(int item)
    {
        Object entry[] = menuItems[item];
        int state = ((Integer)entry[0]).intValue();
        int price = ((Integer)entry[1]).intValue();
        valueLabel.setText(state == 1 && price != 0 ? GraphicsUtil.formatCurrency(price) : "");
        String description = null;
        switch(state)
        {
        case 0:
            description = StringTable.getString(66);
            break;

        case 1:
            description = price <= score ? (String)entry[2] : StringTable.getString(65);
            break;

        case 2:
            description = StringTable.getString(67);
            break;
        }
        detailLabel.setMarqueeText(description);
    }

    /**
     * Rows 0 and 1 give items 0 to 5. Column 0 of rows 2 and 3 gives items 6 and 7, and every
     * other cell gives -1. For example, (0, 3) gives 7.
     */
    private static int cellIndex(int column, int row)
    {
        if(row < 2)
            return row * 3 + column;
        if(column == 0)
            return 6 + (row - 2);
        else
            return -1;
    }

    public static void fillScatter(Vector vector, int x, int y, int limitY, int count)
    {
        for(int index = 0; index < count; index++)
        {
            int spark[];
            (spark = new int[5])[0] = x + (UiUtil.randomBelow(11) - 5);
            // vertical position is kept in fixed point with 9 fractional bits
            spark[1] = y << 9;
            spark[2] = limitY;
            spark[3] = UiUtil.randomBelow(5);
            spark[4] = UiUtil.randomBelow(3);
            vector.addElement(spark);
        }

    }

    public static void updateParticles(Vector vector, int elapsed)
    {
        for(int index = 0; index < vector.size(); index++)
        {
            int spark[] = (int[])vector.elementAt(index);
            // Rises at 40 + 5 * speed px per second in 9-bit fixed point. For 50 ms at speed 2,
            // the step is (2500 << 9) / 1000 = 1280, which is 2.5 px.
            spark[1] -= (elapsed * (40 + 5 * spark[3]) << 9) / 1000;
            // Sparks above their limit row are removed, and index is stepped back so the element
            // that moved into that slot is not skipped.
            if(spark[1] >> 9 < spark[2])
                vector.removeElementAt(index--);
        }

    }

    public static void paintSparks(Vector vector, Graphics g)
    {
        for(int index = 0; index < vector.size(); index++)
        {
            int spark[] = (int[])vector.elementAt(index);
            int sparkY = spark[1] >> 9;
            int sparkX = spark[0];
            int frame = spark[4];
            // Each spark frame is a 10 by 10 tile in image 11, at row frame * 10.
            GraphicsUtil.drawClippedImage(g, ResourceLoader.loadImage(11), sparkX, sparkY, 10, 10, 0, frame * 10);
        }

    }

    public static void queueParticle(short x, short y, short frameWidth, short frameHeight, short frameCount, short imageId)
    {
        // One slot always stays empty so that full and empty can be told apart, which leaves room
        // for 39 particles. New particles are dropped while the ring is full.
        if((particleHead + 1) % 40 != particleTail)
        {
            short particle[];
            (particle = particles[particleHead])[0] = 300;
            particle[1] = x;
            particle[2] = y;
            particle[3] = frameWidth;
            particle[4] = frameHeight;
            particle[5] = frameCount;
            particle[6] = imageId;
            particleHead = (particleHead + 1) % 40;
        }
    }

    /**
     * Cursor pixel coordinates are cached for drawing, food placement and pickup tests.
     */
    private static void setCursor(int column, int row)
    {
        cursorCol = column;
        cursorRow = row;
        cursorX = cursorCol * cellWidth;
        cursorY = cursorRow * cellHeight;
    }

    /**
     * Each frame gets 150 ms on a looping cursor reported to handle. cachedIcons keeps the frames
     * for handle to swap in.
     */
    private static Widget createSpinner(Image frames[])
    {
        Vector items = new Vector();
        Image first;
        spinner = Widget.ofImage(first = frames[0], MenuPage.scaledWidth, first.getHeight());
        cachedIcons = frames;
        int delays[] = new int[frames.length];
        for(int index = 0; index < delays.length; index++)
            delays[index] = 150;

        spinner.animator = new SegmentCursor(MenuPage.gameScreen, delays, true);
        spinner.animator.start(1);
        items.addElement(spinner);
        return Widget.row(items, MenuPage.scaledWidth);
    }

    private static void checkPickup(Vehicle item)
    {
        // Strict overlap test between the cursor cell and the drop's rectangle. Touching edges do
        // not count.
        if(cursorX + cellWidth > item.x && cursorX < item.x + item.width && cursorY + cellHeight > item.y && cursorY < item.y + item.height)
            item.onAction();
    }

    public static void checkCampaignDone()
    {
        if(eaters.size() == 0)
            pendingGameOver = true;
    }

    /**
     * Integer.MAX_VALUE selects the four frames of the fourth invader type. Any other value is a
     * level index into itemImageIds, with three frames.
     */
    public static Image[] loadRewardFrames(int level)
    {
        short imageId;
        int frameCount;
        if(level == Integer.MAX_VALUE)
        {
            imageId = Monster.offsets[3];
            frameCount = 4;
        } else
        {
            imageId = itemImageIds[level];
            frameCount = 3;
        }
        Image images[] = ResourceLoader.loadImages(null, imageId, frameCount, 0, true);
        return GraphicsUtil.buildFrameSequence(images, 0, frameCount, true);
    }

    private static void loadAssets()
    {
        // Eight steps, with GameCanvas.loadIndex counting them for a progress display. assetsReady
        // turns true only after the last step, which releases onEnter's wait loop.
        assetsReady = false;
        GameCanvas.currentHint = StringTable.getString(2);
        GameCanvas.loadIndex = 0;
        GameCanvas.loadCount = 8;
        for(int step = 0; step < 8; step++)
        {
            // By default a step runs outside the tutorial only. Step 2 always runs, because the
            // tutorial flag is ORed back in. Step 3 also needs world 1, step 4 depends only on the
            // reward mode, and step 7 always runs.
            boolean needed = true & !inTutorial;
            switch(step)
            {
            case 2:
                needed |= inTutorial;
                break;

            case 3:
                needed &= worldIndex == 1;
                break;

            case 4:
                needed = rewardMode != -1;
                break;

            case 7:
                needed = true;
                break;
            }
            if(needed)
                switch(step)
                {
                case 0:
                    if(Vehicle.sprites == null)
                    {
                        // Nineteen images are split among seven vehicle types by frameCounts, and
                        // types with a count of 0 keep a null entry.
                        Image images[] = ResourceLoader.loadImages(null, 52, 19, 0, true);
                        int offset = 0;
                        Vehicle.sprites = new Image[7][];
                        for(int type = 0; type < 7; type++)
                        {
                            byte count;
                            if((count = Vehicle.frameCounts[type]) != 0)
                            {
                                Vehicle.sprites[type] = GraphicsUtil.buildFrameSequence(images, offset, count, true);
                                offset += count;
                            }
                        }

                    }
                    break;

                case 1:
                    if(Enemy.frames == null)
                    {
                        Image images[] = ResourceLoader.loadImages(null, 71, 12, 0, true);
                        int offset = 0;
                        Enemy.frames = new Image[4][];
                        for(int type = 0; type < 4; type++)
                        {
                            byte count = Enemy.frameCounts[type];
                            Enemy.frames[type] = GraphicsUtil.buildFrameSequence(images, offset, count, true);
                            offset += count;
                        }

                    }
                    break;

                case 2:
                    if(Actor.frames == null)
                    {
                        Actor.frames = new Image[6][2][][][];
                        for(int type = 0; type < 6; type++)
                        {
                            for(int side = 0; side < 2; side++)
                            {
                                boolean skip = false;
                                // Type 5 is loaded only in world 2, and type 4 everywhere except
                                // world 1.
                                if(type == 5)
                                    skip = worldIndex != 2;
                                else
                                if(type == 4)
                                    skip = worldIndex == 1;
                                if(skip)
                                    continue;
                                int imageCount = 10;
                                int imageId = -1;
                                int variant = -1;
                                switch(type)
                                {
                                case 0:
                                    imageId = 83;
                                    variant = side == 0 ? 0 : 1;
                                    break;

                                case 1:
                                    imageId = 93;
                                    variant = side == 0 ? 0 : 1;
                                    break;

                                case 2:
                                    imageId = 103;
                                    variant = side == 0 ? 0 : 1;
                                    break;

                                case 3:
                                    imageId = 103;
                                    variant = side == 0 ? 2 : 1;
                                    break;

                                case 4:
                                    imageId = 113;
                                    variant = side == 0 ? 0 : 3;
                                    break;

                                case 5:
                                    imageId = 123;
                                    variant = side == 0 ? 0 : 4;
                                    break;
                                }
                                int animationCount = 4;
                                // Side 1 has three animations (3 + 3 + 2 = 8 images). Type 3, side
                                // 0, also loads 8 images because its fourth animation reuses type
                                // 2's, which the loop has already built. Other side 0 sets use 3 +
                                // 3 + 2 + 2 = 10.
                                if(side == 1 || type == 3)
                                {
                                    if(side == 1)
                                        animationCount = 3;
                                    imageCount -= 2;
                                }
                                Image images[] = ResourceLoader.loadImages(null, imageId, imageCount, variant, true);
                                int offset = 0;
                                Image animations[][][] = new Image[animationCount][][];
                                for(int animation = 0; animation < animationCount; animation++)
                                {
                                    int frameCount = -1;
                                    boolean firstAnimation = false;
                                    switch(animation)
                                    {
                                    case 0:
                                        frameCount = 3;
                                        firstAnimation = true;
                                        break;

                                    case 1:
                                        frameCount = 3;
                                        break;

                                    case 2:
                                        frameCount = 2;
                                        break;

                                    case 3:
                                        frameCount = 2;
                                        break;
                                    }
                                    if(type == 3 && animation == 3)
                                    {
                                        animations[animation] = Actor.frames[2][side][3];
                                    } else
                                    {
                                        animations[animation] = new Image[1][];
                                        for(int part = 0; part < 1; part++)
                                        {
                                            animations[animation][part] = GraphicsUtil.buildFrameSequence(images, offset, frameCount, firstAnimation);
                                            offset += frameCount;
                                        }

                                    }
                                }

                                Actor.frames[type][side] = animations;
                                System.gc();
                            }

                        }

                    }
                    break;

                case 3:
                    if(Obstacle.sprites == null)
                    {
                        Obstacle.sprites = new Image[2][][];
                        for(int variant = 0; variant < 2; variant++)
                        {
                            Image images[] = ResourceLoader.loadImages(null, 174, 3 + (variant == 0 ? 2 : 0), variant == 0 ? 0 : 5, true);
                            int offset = 0;
                            int animationCount = variant == 0 ? 2 : 1;
                            Obstacle.sprites[variant] = new Image[animationCount][];
                            for(int animation = 0; animation < animationCount; animation++)
                            {
                                byte count = Obstacle.PARAMS[animation];
                                Obstacle.sprites[variant][animation] = GraphicsUtil.buildFrameSequence(images, offset, count, animation == 0);
                                offset += count;
                            }

                        }

                    }
                    break;

                case 4:
                    if(Monster.frames == null)
                    {
                        // One bit per invader type from the low two bits of rewardMode, plus type
                        // 3 when bit 0x10 is set. The tutorial mode 16 therefore loads types 0 and
                        // 3.
                        int typeMask = 1 << (rewardMode & 3);
                        if((rewardMode & 0x10) != 0)
                            typeMask |= 8;
                        Monster.images = ResourceLoader.loadImages(null, 170, 4, 0, true);
                        Monster.frames = new Image[4][][][][];
                        for(int type = 0; type < 4; type++)
                        {
                            if((typeMask & 1 << type) == 0)
                                continue;
                            int imageCount = 7;
                            int animationCount = 1;
                            // Type 2 has three animations, 4 + 3, 4 + 3 and 2 frames, which is 16
                            // images. The other types have one animation of 4 + 3 = 7 images.
                            if(type == 2)
                            {
                                imageCount = 16;
                                animationCount = 3;
                            }
                            Image images[] = ResourceLoader.loadImages(null, Monster.offsets[type], imageCount, 0, true);
                            int offset = 0;
                            Monster.frames[type] = new Image[animationCount][][][];
                            for(int animation = 0; animation < animationCount; animation++)
                            {
                                int directions = animation == 2 ? 1 : 2;
                                Monster.frames[type][animation] = new Image[directions][][];
                                for(int direction = 0; direction < directions; direction++)
                                {
                                    int frameCount = animation == 2 ? 2 : direction == 0 ? 4 : 3;
                                    boolean firstDirection = direction == 0;
                                    Monster.frames[type][animation][direction] = new Image[1][];
                                    for(int part = 0; part < 1; part++)
                                    {
                                        Monster.frames[type][animation][direction][part] = GraphicsUtil.buildFrameSequence(images, offset, frameCount, firstDirection);
                                        offset += frameCount;
                                    }

                                }

                            }

                        }

                    }
                    break;

                case 5:
                    if(Effect.frames == null)
                    {
                        Effect.frames = new Image[12][][][];
                        for(int index = 0; index < 12; index++)
                        {
                            // Only actors with mode 5 get effect frames. Actor 8 loads 8 images
                            // and three animations, and the others load 6 images and two.
                            if(actors[index] != null && actors[index].mode == 5)
                            {
                                int animationCount = index == 8 ? 3 : 2;
                                Effect.frames[index] = new Image[animationCount][][];
                                short imageId = itemImageIds[index];
                                int imageCount = 6;
                                if(index == 8)
                                    imageCount += 2;
                                Image images[] = ResourceLoader.loadImages(null, imageId, imageCount, 0, true);
                                int offset = 0;
                                for(int animation = 0; animation < animationCount; animation++)
                                {
                                    byte count = Effect.frameCounts[animation];
                                    boolean firstAnimation = animation == 0;
                                    Effect.frames[index][animation] = new Image[1][];
                                    for(int part = 0; part < 1; part++)
                                    {
                                        Effect.frames[index][animation][part] = GraphicsUtil.buildFrameSequence(images, offset, count, firstAnimation);
                                        offset += count;
                                    }

                                }

                            }
                        }

                    }
                    break;

                case 6:
                    Creature.frames = new Image[12][][][];
                    for(int index = 0; index < 12; index++)
                        if(actors[index] != null && actors[index].mode == 6)
                        {
                            int imageCount = 0;
                            byte counts[] = null;
                            int animationCount = -1;
                            switch(index)
                            {
                            case 0:
                                counts = Creature.idleFrames;
                                animationCount = 3;
                                break;

                            case 1:
                                counts = Creature.jumpFrames;
                                animationCount = 4;
                                break;

                            case 4:
                                counts = Creature.fallFrames;
                                animationCount = 1;
                                break;

                            case 6:
                                counts = Creature.runFrames;
                                animationCount = 2;
                                break;

                            case 10:
                                counts = Creature.hurtFrames;
                                animationCount = 2;
                                break;
                            }
                            // The number of images loaded equals the sum of that creature's
                            // animation frame counts.
                            for(int countIndex = 0; countIndex < counts.length; countIndex++)
                                imageCount += counts[countIndex];

                            Creature.frames[index] = new Image[animationCount][][];
                            Image images[] = ResourceLoader.loadImages(null, itemImageIds[index], imageCount, 0, true);
                            int offset = 0;
                            for(int animation = 0; animation < animationCount; animation++)
                            {
                                byte count = counts[animation];
                                boolean firstAnimation = animation == 0;
                                Creature.frames[index][animation] = new Image[1][];
                                for(int part = 0; part < 1; part++)
                                {
                                    Creature.frames[index][animation][part] = GraphicsUtil.buildFrameSequence(images, offset, count, firstAnimation);
                                    offset += count;
                                }

                            }

                        }
                    break;

                case 7:
                    {
                        // The backdrop survives resetGame(false), so it is only loaded when
                        // missing.
                        if(backdrop == null)
                            backdrop = loadBackdrop(worldIndex);
                        // Each item row holds state, price, description, slot icon and panel icon.
                        // Item 7 starts available with no slot icon.
                        menuItems = new Object[8][5];
                        Image icons[] = ResourceLoader.loadImages(null, 33, 19, 0, true);
                        int offset = 0;
                        for(int item = 0; item < 8; item++)
                        {
                            int state = 0;
                            int price = 0;
                            int textId = -1;
                            boolean hasSlotIcon = true;
                            int skipBefore = 0;
                            int skipAfter = 0;
                            switch(item)
                            {
                            case 0:
                                price = 100;
                                textId = 55;
                                break;

                            case 1:
                                price = 200;
                                textId = 56;
                                break;

                            case 2:
                                price = 300;
                                textId = 57;
                                break;

                            case 3:
                                // Items 3 and 4 have two icon pairs in the sheet. World 1 skips
                                // the first pair and the other worlds skip the second, so the 19
                                // images are fully consumed: seven pairs, one panel icon and two
                                // skipped pairs.
                                if(worldIndex != 0 && worldIndex != 2)
                                {
                                    price = 250;
                                    textId = 59;
                                    skipBefore = 2;
                                    break;
                                }
                                price = 1000;
                                textId = 58;
                                skipAfter = 2;
                                break;

                            case 4:
                                if(worldIndex != 0 && worldIndex != 2)
                                {
                                    price = 750;
                                    textId = 61;
                                    skipBefore = 2;
                                    break;
                                }
                                price = 10000;
                                textId = 60;
                                skipAfter = 2;
                                break;

                            case 5:
                                price = 1000 * (worldIndex == 2 ? 5 : 1);
                                textId = 62;
                                break;

                            case 6:
                                if(!inTutorial)
                                    price = levelPrices[difficulty];
                                textId = 63;
                                break;

                            case 7:
                                state = 1;
                                textId = 64;
                                hasSlotIcon = false;
                                break;
                            }
                            menuItems[item][0] = new Integer(state);
                            menuItems[item][1] = new Integer(price);
                            if(textId != -1)
                                menuItems[item][2] = StringTable.getString(textId);
                            int iconIndex = offset + skipBefore;
                            if(hasSlotIcon)
                            {
                                menuItems[item][3] = icons[iconIndex];
                                iconIndex++;
                            }
                            menuItems[item][4] = icons[iconIndex];
                            iconIndex++;
                            offset = iconIndex + skipAfter;
                        }

                        Image parts[] = ResourceLoader.loadImages(null, 23, 4, 0, true);
                        // Builds the score box background at its exact width: a left cap, a middle
                        // strip repeated from x 11 for scoreFieldWidth - 15 px, and a right cap
                        // after it.
                        hudImage = Image.createImage(scoreFieldWidth, 18);
                        Graphics graphics = hudImage.getGraphics();
                        graphics.drawImage(parts[0], 0, 0, 0);
                        int middleWidth = scoreFieldWidth - 15;
                        GraphicsUtil.drawRepeatedImage(graphics, parts[1], 11, 0, middleWidth, 1, false);
                        graphics.drawImage(parts[2], 11 + middleWidth, 0, 0);
                        slotLabel.content = parts[3];
                        break;
                    }
                }
            System.gc();
            GameCanvas.loadIndex++;
            GameMidlet.canvas.repaint();
        }

        assetsReady = true;
    }

    public static Image loadBackdrop(int world)
    {
        return GraphicsUtil.loadImage(8 + world);
    }

    /**
     * Nulling every sheet makes the null checks in loadAssets rebuild them for the next round. The
     * backdrop is kept unless asked for.
     */
    private static void releaseAssets(boolean releaseBackdrop)
    {
        Vehicle.sprites = null;
        Enemy.frames = null;
        Actor.frames = null;
        Obstacle.sprites = null;
        Monster.frames = null;
        Monster.images = null;
        Effect.frames = null;
        Creature.frames = null;
        hudImage = null;
        ResourceLoader.releaseRange(1, 12, 11);
        if(releaseBackdrop)
            backdrop = null;
        System.gc();
    }

    public static void loadCachedIcon()
    {
        loadAssets();
    }

    public static int cellScale;
    public static int cellWidth;
    public static int cellHeight;
    public static int rowWidth;
    public static int rowHeight;
    public static int halfCellWidth;
    public static int boardRight;
    public static int boardBottom;
    public static int boardTop;
    public static int boardX;
    public static int hudLabelHeight;
    private static int playHeight;
    public static int scoreFieldWidth;
    /**
     * Price of item 6 for each level, indexed by difficulty.
     */
    private static final int levelPrices[] = {
        150, 500, 2000, 4000, 750, 3000, 5000, 9000, 3000, 25000, 
        50000, 99999
    };
    /**
     * Invader wave setting per level. -1 disables waves, and the low bits and bits 4 and 8 are
     * read in handle and loadAssets.
     */
    private static final byte rewardModes[] = {
        -1, 4, 0, 1, 0, 1, 8, 2, 1, 2, 
        2, 9
    };
    /**
     * Time limit in minutes per timed game choice, indexed by selectedDifficulty.
     */
    public static final byte timeLimitMinutes[] = {
        5, 10, 10
    };
    private static Widget slotCell;
    private static Widget slotLabel;
    private static Widget scoreBox;
    private static Widget playArea;
    private static Widget footerRow;
    public static Widget currentPrompt;
    private static Widget hudLabel;
    private static Widget messageLabel;
    public static Widget promptBar;
    private static Widget cellGrid;
    private static Widget infoBox;
    private static Widget valueLabel;
    private static Widget detailLabel;
    private static Widget boardPanel;
    private static Widget promptDialog;
    private static Widget timerWidget;
    private static Widget cheatLabel;
    private static Widget spinner;
    /**
     * Rows of state, price, description, slot icon and panel icon, rebuilt by loadAssets step 7
     * for each round.
     */
    private static Object menuItems[][];
    public static Actor2 actors[];
    public static Vector drops;
    public static Vector foodItems;
    public static Vector tankFish;
    public static Vector hunters;
    public static Vector invaders;
    public static Vector bottomFeeders;
    public static Vector bigHunters;
    public static Vector sinkingInvaders;
    private static Vector sparks;
    public static Vector starved;
    public static Vector eaters;
    private static short particles[][];
    /**
     * Ring indices into particles. The ring is empty when they are equal.
     */
    private static int particleHead;
    private static int particleTail;
    private static SegmentCursor waveCursor;
    public static SegmentCursor timeCursor;
    private static SegmentCursor shakeCursor;
    private static SegmentCursor pulseCursor;
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorX;
    private static int cursorY;
    public static int score;
    /**
     * -1 outside timed games. During a timed game it holds the campaign level to restore.
     */
    public static int selectedDifficulty;
    public static String timeText;
    public static int difficulty;
    public static boolean campaignDone;
    private static int pendingReward;
    public static int worldIndex;
    public static int stageIndex;
    public static int rewardMode;
    private static int rewardCount;
    /**
     * -1 puts input on the board cursor. Otherwise it is the index into invaders of the invader
     * that receives fire and select keys.
     */
    public static int activeInvaderIndex;
    /**
     * Count of paid food placements, capped at mineCount + 1 when placing.
     */
    public static int pendingSpawns;
    private static boolean carryBomb;
    private static int hintCount;
    public static int shieldCount;
    public static int mineCount;
    public static int rocketCount;
    private static int comboCount;
    private static boolean ceilingShown;
    private static boolean hintShown;
    public static int bossHits;
    public static int shotsFired;
    public static int hitCount;
    private static boolean pendingGameOver;
    private static boolean pendingWin;
    public static boolean inTutorial;
    public static boolean paused;
    public static Effect protectorPet;
    public static boolean hasSlowDropPet;
    public static SegmentCursor timerBar;
    public static Creature playerActor;
    public static Vehicle dragEffect;
    public static boolean dragActive;
    public static boolean unlocked[];
    private static volatile boolean assetsReady;
    public static Image backdrop;
    private static Image hudImage;
    private static Image cachedIcons[];
    /**
     * Image ids by fixed actor id, also used by level index for the reward frames.
     */
    public static final short itemImageIds[] = {
        223, 232, 179, 185, 240, 191, 243, 197, 203, 211, 
        249, 217
    };

}
