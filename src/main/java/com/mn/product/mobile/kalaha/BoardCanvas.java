package com.mn.product.mobile.kalaha;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.mn.midp.core.util.common.locale.LocaleInfo;
import com.mn.math.geom.IntVector2D;

/**
 * A BoardCanvas is responsible for visualizing a GameState on a canvas.
 */
public class BoardCanvas extends Canvas implements GameListener, CommandListener {

    protected static final boolean showHints = true;

    protected static final boolean animateMoves = true;

    protected static final boolean showGrid = true;

    /**
     * Margin between the board and player labels.
     */
    private static final int pitLabelMargin = 3;

    /**
     * Color of the highlight surrounding the current player's pits.
     */
    protected static final int whiteColor = 0xffffff;

    /**
     * Fill color of the pits of the waiting player.
     */
    protected static final int waitingPitColor = 0x00ffffff;

    /**
     * Color of the background.
     */
    protected static final int backgroundColor = 0xbfbfbf;

    /**
     * Color of the board and pit outlines.
     */
    protected static final int outlineColor = 0x7f7f7f;

    /**
     * Color of seeds and text.
     */
    protected static final int blackColor = 0;

    /**
     * Double buffer where drawing happens.
     */
    protected Image backBuffer;

    /**
     * The game that is monitored by this board.
     */
    protected Kalaha game;

    /**
     * The command for quitting the game.
     */
    protected Command quitCommand;

    /**
     * The type of game.
     */
    protected GameConfig config;

    /**
     * The current state of the game.
     */
    protected GameState state;

    /**
     * A second GameState built from the same configuration.
     */
    protected GameState previewState;

    /**
     * The animator for performing step-by-step visualizations.
     */
    protected MoveAnimator animator;

    /**
     * The scale and the position and size of the board.
     */
    protected int cellScale, boardWidth, boardHeight, boardX, boardY;

    /**
     * The size of the board margin.
     */
    protected int marginSize;

    /**
     * Corner arc size of the highlight around the current player's row.
     */
    protected int ringSize;

    /**
     * The size of a pit and the gap between pits.
     */
    protected int pitSize, gapSize;

    /**
     * The distance between the board and the store rows.
     */
    protected int cellGap;

    /**
     * The controllers of the players.
     */
    protected Pit[] players;

    /**
     * The horizontal and vertical coordinate stepping of a pit.
     */
    protected int pitStepX, pitStepY;

    /**
     * Set once the turn handling has taken over the game flow.
     */
    protected boolean endRequested;

    /**
     * Whether a pause/back request is pending in network mode.
     */
    protected boolean networkPausePending;

    /**
     * The player name label typeface.
     */
    protected Font statusFont;

    /**
     * The location of the player name labels.
     */
    protected int topLabelY, bottomLabelY, labelX;

    /**
     * Font for seed counts, used when the pits are too small to draw seeds.
     */
    protected Font countFont;

    /**
     * Flag indicating that the game is over, finished or cancelled.
     */
    protected boolean gameOver;

    /**
     * Handles a command on the board or on the result form.
     */
    public void commandAction(Command cmd, Displayable srcDialog) {
        // Handling of the main game commands.
        if (srcDialog == getCanvas()) {
            // The quit command also leads through endGame, so a running animation is cancelled
            // before the game is left.
            if (cmd == quitCommand) {
                endGame();
            }
            // The ITEM command is the Pause/Back entry added in network mode; marking the request
            // pending makes endGame choose quitGame, which answers the network client.
            if (cmd.getCommandType() == Command.ITEM) {
                networkPausePending = true;
                endGame();
            }
            return;
        }
        // Handling of the game result form.
        if (cmd.getCommandType() == Command.BACK) {
            quitGame();
            return;
        }
    }

    /**
     * Returns whether the specified player is controlled from this device.
     */
    protected boolean isHumanPlayer(int player) {
        return players[player].getType() == Pit.LOCAL;
    }

    /**
     * Returns the Canvas that holds this view.
     */
    public Canvas getCanvas() {
        return this;
    }

    /**
     * The current board state.
     */
    public GameState getBoard() {
        return state;
    }

    /** Returns the left pixel coordinate of the board. */
    protected int getBoardLeft() {
        return boardX + marginSize;
    }

    /** Returns the top pixel coordinate of the board. */
    protected int getBoardTop() {
        return boardY + marginSize;
    }

    /** Returns the total width of the pit rows. */
    protected int getBoardPixelWidth() {
        // For six pits per row with pitSize 12 and gapSize 1 scaled by 3, the width is 39 * 6 =
        // 234 pixels.
        return getPitStepX() * config.getPitsPerRow();
    }

    /** Returns the total height of the pit rows. */
    protected int getBoardPixelHeight() {
        // The two pit rows are one pitStepY apart, so the height is that step plus the height of
        // the lower row; with the scale of 3 it is 78 + 36 = 114.
        return getPitStepY() * (config.getRowCount() - 1) + getPitHeight();
    }

    /** Returns the right pixel coordinate of the board. */
    protected int getBoardRight() {
        return getBoardLeft() + getBoardPixelWidth();
    }

    /** Returns the bottom pixel coordinate of the board. */
    protected int getBoardBottom() {
        return getBoardTop() + getBoardPixelHeight();
    }

    /**
     * Returns the horizontal distance between adjacent pits.
     */
    protected int getPitStepX() {
        return pitStepX;
    }

    /**
     * Returns the vertical distance between the pit rows.
     */
    protected int getPitStepY() {
        return pitStepY;
    }

    /**
     * Returns the width of one pit.
     */
    protected int getPitDiameter() {
        return pitSize;
    }

    /**
     * Returns the height of one pit.
     */
    protected int getPitHeight() {
        return pitSize;
    }

    /**
     * Returns the reference size used to scale the seeds inside a pit.
     */
    protected int getRingSize() {
        return pitSize;
    }

    /**
     * Returns the size of a seed in a store row.
     */
    protected int getSeedSize() {
        return pitSize / 3;
    }

    /**
     * Returns the left coordinate of the store row of a player.
     */
    protected int getStoreX(int player) {
        return boardX;
    }

    /**
     * Returns the y coordinate of the top of the store row.
     */
    protected int getStoreTop(int player) {
        // Player 0's store row sits above the board and player 1's below it, each cellGap away
        // from the board outline.
        return (player == 0) ? (boardY - getSeedSize() - cellGap) : (boardY + boardHeight + cellGap);
    }

    /**
     * Returns the total width of the board.
     */
    protected int getBoardWidth() {
        return boardWidth;
    }

    /**
     * Returns the distance between two adjacent seeds in a store row.
     */
    protected int getSeedSpacing() {
        return getSeedSize();
    }

    /**
     * Returns the x coordinate of the left side of a player's pit-row box.
     */
    protected int getPitRowX(int player) {
        // Each pit-row box covers half the columns; player 1's box starts halfway along the board.
        return (player == 0)
                ? (boardX + marginSize) : (getBoardLeft() + getPitStepX() * (config.getPitsPerRow() / 2));
    }

    /**
     * Returns the top pixel coordinate of the pit-row boxes.
     */
    protected int getPitRowY(int row) {
        // Both pit-row boxes share this vertical position between the two pit rows, one pit plus
        // one gap below the board top, whatever the row.
        return boardY + marginSize + pitSize + gapSize;
    }

    protected int getPitRowWidth() {
        // The box spans half a row: three pits and two gaps for six pits per row.
        return pitSize * (config.getPitsPerRow() / 2) + gapSize * (config.getPitsPerRow() / 2 - 1);
    }

    /**
     * Returns the height of the pit-row boxes.
     */
    protected int getPitRowHeight() {
        return pitSize;
    }

    /**
     * Returns the corner arc size of the pit-row boxes.
     */
    protected int getPitSpan() {
        return getPitRowHeight();
    }

    /** Renders the pits with seeds. */
    public void paint(Graphics screen) {
        Graphics g = backBuffer.getGraphics();
        // Drawing is limited to the dirty region handed to paint, so the helpers below can skip
        // parts outside it.
        g.setClip(screen.getClipX(), screen.getClipY(), screen.getClipWidth(), screen.getClipHeight());

        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        int absTop = g.getClipY();
        int absBottom = absTop + g.getClipHeight();
        int rowTop = getBoardTop();
        final int boardBottom = getBoardBottom();

        // Pits and the boxes are drawn only when the dirty region overlaps the pit rows
        // vertically.
        if ((absBottom > rowTop) && (absTop < boardBottom)) {
            for (int row = 0; row < config.getRowCount(); ++row) {
                int x = getBoardLeft();
                if (row == state.getCurrentPlayer()) {
                    // Fill the area with white to highlight the current player.
                    g.setColor(whiteColor);
                    int ringTop = boardY;
                    int ringHeight = marginSize + pitSize + gapSize;
                    if (row != 0) {
                        // The lower highlight starts below the upper highlight and the pit-row
                        // boxes, one more pit height further down.
                        ringTop += marginSize + pitSize + gapSize + getPitRowHeight();
                    } else {
                        --ringTop;
                    }
                    g.fillRoundRect(boardX, ringTop + 1, boardWidth + 1, ringHeight, ringSize, ringSize);
                }
                for (int pit = 0; pit < config.getPitsPerRow(); ++pit) {
                    drawPit(g, pit, row, x, rowTop);
                    x += getPitStepX();
                }
                // rowTop ends one step below the last row and is reused below to decide whether
                // the top label is in the dirty region.
                rowTop += getPitStepY();
            }

            int y = getPitRowY(0);
            if ((absBottom > y) && (absTop < y + getPitRowHeight())) {
                drawSeeds(g, getPitRowX(0), y, state.getStoreCell(0));
                drawSeeds(g, getPitRowX(1), y, state.getStoreCell(1));
            }
        }

        drawSeedRow(g, getStoreX(0), getStoreTop(0), getBoardWidth(),
                getSeedSpacing(), state.getRow(0).getStoreCell(), 0);

        drawSeedRow(g, getStoreX(1), getStoreTop(1), getBoardWidth(),
                getSeedSpacing(), state.getRow(1).getStoreCell(), 1);

        g.setColor(outlineColor);
        g.drawRoundRect(boardX, boardY, boardWidth, boardHeight,
                ringSize, ringSize);

        if (statusFont != null) {
            // Display the player names above and below the board.
            if (absTop < rowTop) {
                g.setColor(blackColor);
                g.drawString(getPlayerName(0), labelX, topLabelY,
                        Graphics.TOP | Graphics.RIGHT);
            }
            if (absBottom > boardBottom) {
                g.setColor(blackColor);
                g.drawString(getPlayerName(1), labelX, bottomLabelY,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        // The whole back buffer is copied; only its clipped part was redrawn in this pass.
        screen.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    protected static void drawStore(Graphics g, int color, int x, int y, int width, int height) {
        // The fill is cut to the clip rectangle before the dotted lines, so the loop never draws
        // more lines than the visible height.
        int ux = g.getClipX(), uy = g.getClipY(), uw = g.getClipWidth(), uh = g.getClipHeight();
        // Calculate the clipped area
        if (ux > x) {
            width -= ux - x;
            x = ux;
        }
        if (uy > y) {
            height -= uy - y;
            y = uy;
        }
        if (uw < width) {
            width = uw;
        }
        if (uh < height) {
            height = uh;
        }
        g.fillRect(x, y, width, height);
        g.setColor(color);
        g.drawRect(x, y, width, height);
        int strokeStyle = g.getStrokeStyle();
        int endX = x + width;
        g.setStrokeStyle(Graphics.DOTTED);
        // One dotted line per pixel row shades the rectangle.
        while (height > 0) {
            g.drawLine(x, y, endX, y);
            ++y;
            --height;
        }
        g.setStrokeStyle(strokeStyle);
    }

    /**
     * Renders a hole with seeds.
     */
    protected void drawPit(Graphics g, int pit, int row, int x, int y) {
        // A new Position is built on every call, so painting allocates one object per visible pit.
        GameState.Position c = toPosition(pit, row);
        GameState.Cell cell = state.cellAt(c);

        // Determine if the specified cell is visible, i.e. intersects the dirty region.
        boolean visible = (x < g.getClipX() + g.getClipWidth())
                && (x + getPitStepX() > g.getClipX());
        if (visible) {
            // Only the waiting player's pits are filled; the current player's row shows the white
            // highlight behind it.
            if (row != state.getCurrentPlayer()) {
                g.setColor(waitingPitColor);
                g.fillArc(x, y, pitSize, pitSize, 0, 360);
            }

            g.setColor(outlineColor);
            g.drawArc(x, y, pitSize - 1, pitSize - 1, 0, 360);

            int drawSeeds = cell.getCount();

            g.setColor(blackColor);
            // countFont exists only when pits are smaller than 15 pixels; then the count is
            // printed instead of seed circles.
            if (countFont != null) {
                String str = Integer.toString(drawSeeds);
                g.setFont(countFont);
                int pitFontHeight = countFont.getHeight() * 4 / 5;
                g.drawString(str, x + getPitDiameter() / 2, y + getPitHeight() / 2 - pitFontHeight / 2 - 1, Graphics.HCENTER | Graphics.TOP);
            } else {
                // One seed goes to the pit center, so only count - 1 are placed on the hex grid;
                // an empty pit draws nothing.
                --drawSeeds;
                if (drawSeeds >= 0) {
                    // Seeds are laid out on a hex grid around the pit center, in 16.16 fixed point.
                    int fixedDistance;
                    if (drawSeeds > 0) {
                        fixedDistance = HexGrid.ringOf(drawSeeds - 1) << 10;
                    } else {
                        fixedDistance = HexGrid.centerRing() << 10;
                    }
                    // Half a ring is added so the outermost seeds still fit inside the pit.
                    fixedDistance += 512;

                    // Dividing by the pit size before dividing into 512 keeps the result in range;
                    // a zero quotient would throw, which needs fixedDistance at least as large as
                    // getRingSize.
                    int seedSize = 512 / (fixedDistance / getRingSize());
                    // The origin is the pit center in 16.16 fixed point; shifting (size + 1) left
                    // by 15 adds half of it.
                    IntVector2D origin = new IntVector2D(((x << 16) + ((getPitDiameter() + 1) << 15)), ((y << 16) + ((getPitHeight() + 1) << 15)));
                    int backupStones = cell.getBackup();
                    int counter = 1;
                    for (int i = 0; i < drawSeeds; ++i) {
                        IntVector2D stonePos = HexGrid.positionOf(i).multiplyInPlace(seedSize).addVector(origin).shiftRightInPlace(16);
                        boolean filled = false;
                        // counter starts at 1 and the center seed takes the first backup seed, so
                        // ring seed i is filled while i + 1 is below the backup count.
                        if (counter++ < backupStones) {
                            filled = true;
                        }
                        drawSeed(g, stonePos, seedSize, filled);
                    }
                    // shiftRightInPlace changes origin itself; it is not used again after this
                    // point.
                    IntVector2D centerPos = origin.shiftRightInPlace(16);
                    boolean filled = false;
                    if (backupStones > 0) {
                        filled = true;
                    }
                    drawSeed(g, centerPos, seedSize, filled);
                }
            }
        }
    }

    protected void drawSeed(Graphics g, IntVector2D seedPos, int seedSize, boolean filled) {
        // The seed position is its center, so half the size is taken off for the bounding box.
        drawSeedCircle(g, seedPos.getX() - seedSize / 2, seedPos.getY() - seedSize / 2, seedSize, filled);
    }

    /**
     * Draws a seed as a filled or an unfilled circle.
     */
    protected void drawSeedCircle(Graphics g, int x, int y, int size, boolean filled) {
        if (filled) {
            // One is subtracted so the arc spans exactly size pixels.
            g.fillArc(x, y, size - 1, size - 1, 0, 360);
        } else {
            g.drawArc(x, y, size - 1, size - 1, 0, 360);
        }
    }

    /**
     * Returns the state of a pit.
     */
    protected GameState.Cell getPitState(int pit, int row) {
        return state.cellAt(toPosition(pit, row));
    }

    /**
     * Returns the coordinate for a pit in the current state.
     */
    protected GameState.Position toPosition(int pit, int row) {
        int actualRow = row;
        int actualPit;

        // Row 0 is shown mirrored so that sowing runs round the board; with six pits, screen
        // column 0 is pit 5.
        if (actualRow == 0) { // TOP, inverted column indexes.
            actualPit = config.getPitCount() - 1 - pit;
        } else {
            actualPit = pit;
        }

        return new GameState.Position(actualRow, actualPit);
    }

    protected void drawSeeds(Graphics g, int x, int y, GameState.Cell cell) {
        g.setColor(outlineColor);
        g.drawRoundRect(x, y, getPitRowWidth(), getPitRowHeight(), getPitSpan(), getPitSpan());
        g.setColor(blackColor);
        HexGrid grid = new HexGrid();
        // The box width over its height, in 16.16 fixed point, tells the grid how wide the layout
        // of seeds may be.
        int maxSize = ((getPitRowWidth() << 16) / getPitRowHeight());
        IntVector2D stones[] = grid.layOut(cell.getCount(), maxSize);
        int stoneSize = ((getPitRowHeight() * grid.getStepSize()) >> 12);
        int blackPadding = 2;
        int actualSize = getPitRowHeight() - blackPadding;
        // The stones are centered across the box, with the result rounded to whole pixels.
        x += (((maxSize - grid.getScale()) * actualSize + (1 << 16)) >> 17);
        x += ((getPitRowHeight() - actualSize) * getPitRowWidth() / getPitRowHeight() + 1) / 2;
        y += (getPitRowHeight() - actualSize + 1) / 2;

        for (int i = 0; i < stones.length; ++i) {
            IntVector2D stonePos = stones[i];
            // Stone positions are scaled in place from unit to pixel coordinates; the array from
            // layOut is altered here.
            stonePos.multiplyInPlace(actualSize).shiftRightInPlace(16);

            // Translate to the pit position.
            stonePos.translate(x, y);

            boolean filled = false;
            // The first getBackup seeds are drawn filled, the rest as outlines.
            if (i < cell.getBackup()) {
                filled = true;
            }

            drawSeed(g, stonePos, stoneSize, filled);
        }
    }

    /**
     * Renders the seeds of a store row.
     */
    protected void drawSeedRow(Graphics g, int x, int y, int width, int step,
            GameState.Cell cell, int side) {

        // Determine if the specified row is visible, i.e. intersects the dirty region.
        boolean visible = (g.getClipY() < y + getSeedSpacing()) &&
                ((g.getClipY() + g.getClipHeight()) > y);
        if (!visible) {
            return;
        }

        int absLeft = g.getClipX();
        int drawSeeds = cell.getCount();
        int backupStones = cell.getBackup();

        // absRight is the right edge of the next seed; a seed is drawn only when it is to the
        // right of the clip's left side.
        int absRight = x + step;

        g.setColor(blackColor);

        for (int i = 0; i < drawSeeds; ++i) {
            if (absRight > absLeft) {
                boolean filled = false;
                if (i < backupStones) {
                    filled = true;
                }
                drawSeedCircle(g, x, y, step, filled);
            }
            x += step;
            absRight += step;
        }
    }

    /**
     * Makes a move on the specified pit if it belongs to the current player
     * and is not empty.
     *
     * @param pos the pit to play.
     */
    public void makeMove(GameState.Position pos) {
        // Only a non-empty pit in the current player's row starts a move; other taps and keys are
        // ignored.
        if ((pos.getRow() == state.getCurrentPlayer())
                && (state.cellAt(pos).getCount() != 0)) {
            // The move is sent to the network peer before it is played locally so both sides apply
            // the same move.
            if (game.isOpponentNetwork() && isHumanPlayer(pos.getRow())) {
                game.getCurrentNetworkClient().sendMove(pos);
            }
            animator.startAnimatedMove(pos);
        }
    }

    /**
     * Waits until the running animation is over and then makes a move on the
     * specified pit.
     *
     * @param pos the pit to play.
     */
    protected void startMove(GameState.Position pos) {
        // Blocks until the animation thread has cleared moveBusy, so two moves never overlap.
        animator.waitUntil(false);
        makeMove(pos);
    }

    /**
     * Repaints the entire board.
     */
    protected void refresh() {
        repaint(boardX, boardY, boardWidth, boardHeight);
    }

    /**
     * Repaints a single hole.
     */
    protected void repaintPit(int pit, int row) {
        repaint(getBoardLeft() + pit * getPitStepX(),
                getBoardTop() + row * getPitStepY(),
                getPitDiameter(), getPitHeight());
    }

    /**
     * Repaints a single hole or store.
     */
    protected void repaintMoveStep(GameState.Position c, int repaintStart, int repaintStop) {
        int row = c.getRow();
        GameState.Row gameRow = state.getRow(row);
        int index = c.getIndex();
        if (index < gameRow.getPitCount()) {
            int pit = index;
            // Row 0 is mirrored on screen, as in toPosition.
            if (row == 0) {
                pit = config.getPitCount() - 1 - pit;
            }
            repaintPit(pit, row);
        } else if (index == gameRow.getStoreIndex()) {
            // Repaint the changed part of the store row.
            int x = getStoreX(row);
            // Seed slots in a store row are getSeedSize pixels wide, so slots 2 to 5 at size 12
            // span x + 8 to x + 20.
            int fromX = x + getSeedSize() * repaintStart;
            int toX = x + getSeedSize() * repaintStop;
            repaint(fromX, getStoreTop(row), toX - fromX, getSeedSpacing());
        } else if (index == gameRow.getLastPitIndex()) {
            // Repaint the player's pit-row box.
            repaint(getPitRowX(row), getPitRowY(row), getPitRowWidth(), getPitRowHeight());
        }
    }

    /**
     * Repaints the board area.
     */
    protected void repaintBoard() {
        repaint(boardX, boardY, boardWidth, boardHeight);
    }

    /**
     * Lets the next player move, or ends the turn handling.
     */
    protected void advanceTurn() {
        // endRequested is set once endGame has run; until a network pause is answered no
        // further player is asked to move.
        if (!endRequested) {
            if (!state.isFinished()) {
                players[state.getCurrentPlayer()].onChanged();
            } else {
                endGame();
            }
        } else {
            endGame();
        }
    }

    protected void continueTurn() {
        advanceTurn();
    }

    /**
     * Ends the game flow: stops a running animation first, then either quits
     * the game or shows the result.
     */
    protected void endGame() {
        // Set first, so the animation thread, calling advanceTurn when it ends, comes back here
        // instead of starting the next player.
        endRequested = true;
        // While a move is running the animation is cancelled and this method returns; it runs
        // again from advanceTurn after the move ends.
        if (animator.isMoveBusy()) {
            // The animation thread advances the turn again when it is done.
            animator.cancelWait();
            return;
        }

        // && binds before ||, so the game quits when it is unfinished or when a network pause/back
        // request is pending.
        if (game.isOpponentNetwork() && networkPausePending || !state.isFinished()) {
            quitGame();
        } else {
            showGameOver();
        }
    }

    /**
     * Returns the name of a player.
     */
    protected String getPlayerName(int player) {
        if (game.isOpponentNetwork()) {
            return game.getCurrentNetworkClient().getPlayerName(player);
        }
        if (game.isOpponentHuman()) {
            // Player indexes are 0-based; the shown labels start at 1.
            player++;
            return LocaleInfo.isGerman()
                    ? "Spieler " + player : "Player " + player;
        }
        if (player == 0) {
            return game.getOpponentName();
        }
        return LocaleInfo.isGerman()
                ? "Mensch" : "Human";
    }

    protected void showGameOver() {
        Form messageForm = new Form(LocaleInfo.isGerman()
                ? "Spiel beendet" : "Game finished");
        int firstScore = state.getStoreCell(0).getCount();
        int secondScore = state.getStoreCell(1).getCount();
        String winnerName = null;
        String loserName = null;
        int winner, loser;
        // -1 stands for a draw.
        winner = -1;
        if (firstScore > secondScore) {
            winner = 0;
        } else if (firstScore < secondScore) {
            winner = 1;
        }
        // On a draw loser becomes 0, but it is then only used on paths that require a winner.
        loser = (winner == 0) ? 1 : 0;
        if (winner == 1) {
            // Swap the scores so that the winner's score comes first.
            int swap = firstScore;
            firstScore = secondScore;
            secondScore = swap;
        }
        if (winner != -1) {
            addWinnerImage(winner, messageForm);
        }
        String text = null;
        if (winner != -1 && !isHumanPlayer(winner)) {
            loserName = LocaleInfo.isGerman() ? "Sie" : "you";
        }
        if (text == null) {
            if (winner == -1) {
                text = LocaleInfo.isGerman()
                        ? ("Das Spiel endet in einem Gleichstand zwischen " + getPlayerName(0) + " und " + getPlayerName(1) + '.')
                        : ("The game ends in a draw between " + getPlayerName(0) + " and " + getPlayerName(1) + '.');
            } else {
                if (winnerName == null) {
                    winnerName = getPlayerName(winner);
                }
                if (loserName == null) {
                    loserName = getPlayerName(loser);
                }
                text = LocaleInfo.isGerman()
                        ? (winnerName + " gewinnt mit " + firstScore + " zu " +
                        secondScore + " gegen " + loserName + '.')
                        : (winnerName + " wins against " + loserName +
                        " with " + firstScore + " to " +
                        secondScore + '.');
            }
        }
        messageForm.append(text);
        messageForm.addCommand(new Command("OK", Command.BACK, 0));
        messageForm.setCommandListener(this);
        game.getDisplay().setCurrent(messageForm);
    }

    protected void addWinnerImage(int winner, Form messageForm) {
        if (isHumanPlayer(winner)) {
            try {
                messageForm.append(Image.createImage(
                        "/data/Gewinner.pokal.png"));
            } catch (IOException ex) {}
        }
    }

    protected void leaveNetworkGame() {
        boolean accept = !networkPausePending;
        game.getCurrentNetworkClient().handleDialogResult(accept);
        networkPausePending = endRequested = false;
    }

    /**
     * Ends a game of Kalaha, or answers the network client in network mode.
     */
    protected void quitGame() {
        if (game.isOpponentNetwork()) {
            leaveNetworkGame();
        } else {
            // Guarded by gameOver so gameFinished runs once, even if both quit paths arrive.
            synchronized (this) {
                if (!gameOver) {
                    gameOver = true;
                    game.gameFinished();
                }
            }
        }
    }

    /**
     * Resets the game-over flag.
     */
    private final void resetFlags() {
        gameOver = false;
    }

    /**
     * Number keys select a pit of the current player; key 1 maps to the
     * highest pit index. A key press stops a running animation.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (!animator.isMoveBusy()) {
            int max = config.getPitCount();
            // Key '1' gives pit max - 1 and key '6' pit 0, matching the mirrored column order of
            // the top row.
            int pit = max - 1 - (keyCode - '1');
            if ((pit >= 0) && (pit < max)) {
                GameState.Position pos = new GameState.Position(state.getCurrentPlayer(), pit);
                if (isHumanPlayer(pos.getRow())) {
                    makeMove(pos);
                }
            }
        } else {
            // Any key press during a move skips the animation to its final state.
            animator.cancelWait();
        }
    }

    protected synchronized void pointerReleased(int x, int y) {
        if (!animator.isMoveBusy()) {
            GameState.Position pos = null;
            // Test pit bounds.
            if ((x >= getBoardLeft()) && (x < getBoardRight()) &&
                    (y >= getBoardTop()) && (y < getBoardBottom())) {
                x -= getBoardLeft();
                y -= getBoardTop();
                // Taps are mapped by step, then the remainder is checked so gaps between pits do
                // not select a pit.
                int col = x / getPitStepX();
                int row = y / getPitStepY();
                if ((x - col * getPitStepX() < getPitDiameter()) &&
                        (y - row * getPitStepY() < getPitHeight())) {
                    pos = toPosition(col, row);
                    if (isHumanPlayer(pos.getRow())) {
                        makeMove(pos);
                    }
                }
            }
        } else {
            animator.cancelWait();
        }
    }

    /**
     * Stops any running animation.
     */
    protected synchronized void pointerPressed(int x, int y) {
        if (animator.isMoveBusy()) {
            animator.cancelWait();
        }
    }

    /**
     * Creates a canvas for drawing a Kalaha board.
     *
     * @param game the event processor for this board.
     * @param gameType the parameters of the board.
     * @param initialState the initial state of the board.
     */
    public BoardCanvas(Kalaha game, GameConfig gameType, GameState initialState) {
        resetFlags();

        this.game = game;
        this.config = gameType;
        state = initialState;
        previewState = new GameState(gameType);

        players = new Pit[gameType.getPlayerCount()];
        if (game.isOpponentNetwork()) {
            int myIndex = game.getCurrentNetworkClient().getMyIndex();
            for (int i = 0; i < players.length; ++i) {
                if (i == myIndex) {
                    players[i] = new Pit(this, Pit.LOCAL);
                } else {
                    players[i] = new Pit(this, Pit.REMOTE);
                }
            }
        } else {
            if (game.isOpponentHuman()) {
                players[0] = new Pit(this, Pit.LOCAL);
            } else if (!game.isNegamaxBoundingOpponent()) {
                players[0] = new TreeSearch(this, game.getOpponentLevel(), true);
            } else {
                players[0] = new NegamaxSearch(this, game.getOpponentLevel());
            }
            players[1] = new Pit(this, Pit.LOCAL);
        }

        int pitMargin = 1;

        int pitSize = 12;
        int gapSize = 1;

        // Compute board total sizes from the specified hole parameters.
        int boardWidthUnit = 2 * pitMargin + config.getPitsPerRow() * pitSize + (config.getPitsPerRow() - 1) * gapSize;
        // Height units cover the two pit rows plus one more row for the pit-row boxes between
        // them.
        int boardHeightUnit = 2 * pitMargin + (config.getRowCount() + 1) * pitSize + (config.getRowCount() + 1 - 1) * gapSize;

        // Scale and position of the centered playing field.
        cellScale = Math.min((getWidth() - 1) / boardWidthUnit, (getHeight() - 1) / boardHeightUnit);
        marginSize = cellScale * pitMargin;
        this.pitSize = cellScale * pitSize;
        ringSize = this.pitSize;
        this.gapSize = cellScale * gapSize;
        boardWidth = cellScale * boardWidthUnit;
        boardHeight = cellScale * boardHeightUnit;
        boardX = (getWidth() - 1) / 2 - boardWidth / 2;
        boardY = (getHeight() - 1) / 2 - boardHeight / 2;

        cellGap = this.gapSize;

        animator = new MoveAnimator(this);

        pitStepX = this.pitSize + this.gapSize;
        // pitStepY spans two pit heights because the pit-row boxes sit between the rows.
        pitStepY = (this.pitSize + this.gapSize) * 2;

        getCanvas().addCommand(quitCommand = new Command(LocaleInfo.isGerman() ? "Beenden" : "Quit", Command.BACK, 0));
        if (game.isOpponentNetwork()) {
            statusFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int fontH = statusFont.getHeight();
            topLabelY = boardY - (fontH + pitLabelMargin);
            if (topLabelY < 0) {
                topLabelY = 0;
            }
            bottomLabelY = boardY + boardHeight + (fontH + pitLabelMargin);
            labelX = boardX + boardWidth - 1;

            String label = null;
            // A player with a seat index gets Pause, a spectator without one gets Back.
            if (game.getCurrentNetworkClient().getMyIndex() >= 0) {
                label = "Pause";
            } else {
                label = LocaleInfo.isGerman() ? "Zurück" : "Back";
            }
            getCanvas().addCommand(new Command(label, Command.ITEM, 0));
        } else {
            statusFont = null;
        }

        // Small pits show their seed count as a number.
        if (this.pitSize < 15) {
            countFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        getCanvas().setCommandListener(this);

        if (backBuffer == null) {
            backBuffer = Image.createImage(getWidth(), getHeight());
        }
    }
}
