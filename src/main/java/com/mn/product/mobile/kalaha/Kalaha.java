/*
 * Runs a Kalaha game as a MIDP application: a main menu, a manual, a settings form and an optional
 * network form, with every command routed through one commandAction that decides by which screen
 * sent it. The chosen opponent is kept as one index, opponentType, whose values follow the order
 * of entries in the settings choice group: human, network, then one per name in AI_NAMES. Settings
 * are read from record 1 of the preferences store at start and written back after editing. Start
 * either opens a lobby for network play or builds a local board and canvas.
 */
package com.mn.product.mobile.kalaha;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.mn.midp.core.util.common.locale.LocaleInfo;
import com.mn.midp.core.util.common.rms.RecordStoreUtil;
import com.mn.ui.text.WrappedTextCanvas;

/**
 * Acts as its own command listener for every form and canvas it creates, so all screen changes
 * pass through commandAction; the lifecycle methods and commandAction are synchronized on this
 * instance.
 */
public class Kalaha
extends MIDlet
implements CommandListener{
    /**
     * Obtained in startApp and set to null in pauseApp, so screen methods depend on startApp
     * having run first.
     */
    protected Display
        display;

    /**
     * Canvas of the running local game; null when none runs, and reset by gameFinished and
     * pauseApp.
     */
    protected BoardCanvas
        game;

    /**
     * Created once in the instance initializer and handed to every board and canvas built here.
     */
    protected GameConfig
        config;
    
    /**
     * Board of the latest local game; replaced by a fresh GameState on each local start.
     */
    protected GameState
        board;

    /**
     * Recreated by displayMainScreen on each call; commandAction compares the sender against this
     * reference, so clearMainScreen nulls it when the menu is left.
     */
    protected Form
        mainForm;

    /**
     * Kept so commandAction can tell the three main-menu commands apart by identity; the manual
     * command is not stored and is recognised by its HELP type instead.
     */
    protected Command
        startCommand,
        exitCommand,
        settingsCommand;

    /**
     * Forms of the settings flow; built on demand and released together by clearSettingsScreen.
     */
    protected Form
        settingsForm,
        networkForm;

    /**
     * Inputs of the network form; their text is copied into username and password only when that
     * form's OK command fires.
     */
    protected TextField
        usernameField,
        pinField;

    /**
     * Lobby for network play; startGame creates one only while this is null, and
     * unsetCurrentNetworkClient clears it.
     */
    protected LobbyScreen
        networkClient;

    /**
     * Its selected index becomes opponentType, so the order of its entries must match
     * OPPONENT_HUMAN, OPPONENT_NETWORK and FIRST_AUTO_LEVEL.
     */
    protected ChoiceGroup
        opponentChoice;

    /**
     * Manual canvas; exists only while shown and is dropped by clearHelpScreen.
     */
    protected WrappedTextCanvas
        helpScreen;

    // settings
    
    protected int
        opponentType;
    
    /**
     * Network credentials; they start as empty strings, may be replaced from the record store or
     * the network form, and are always written by savePreferencesToRecordStore.
     */
    protected String
        username,
        password;

    // constants
    
    protected final static int
	OPPONENT_HUMAN = 0,
        OPPONENT_NETWORK = 1,
        FIRST_AUTO_LEVEL = OPPONENT_NETWORK + 1;
    
    /**
     * Opponent indices from NEGAMAX_THRESHOLD upward use the second formula in getOpponentLevel.
     * With FIRST_AUTO_LEVEL at 2 the threshold is 2 + 4 = 6, so the automatic players at indices 2
     * to 5 fall below it.
     */
    protected final static int 
        NEGAMAX_THRESHOLD_LEVEL = 4
       ,NEGAMAX_THRESHOLD = FIRST_AUTO_LEVEL + NEGAMAX_THRESHOLD_LEVEL
       ,PITS_PER_PLAYER = 6
    ;


    /**
     * Runs at first start and again after a pause, fetching the display anew because pauseApp
     * cleared it. The menu does not depend on preferences, so they are loaded after it;
     * opponentType and the credentials are only used later, when settings or Start are chosen.
     */
    protected synchronized void startApp ()
    throws MIDletStateChangeException {
        display = Display.getDisplay (this);
	displayMainScreen();

        loadPreferencesFromRecordStore(); // if any
    }

    /**
     * One automatic opponent per entry: entry a appears in the choice group at index
     * FIRST_AUTO_LEVEL + a, and getOpponentName maps back by subtracting FIRST_AUTO_LEVEL. With
     * nine names the valid opponentType values run from 0 to 10.
     */
    final protected static String[]
        AI_NAMES = {
        "Andrew",
        "Brianna",
        "Christopher",
        "Destiny",
        "Ethan",
        "Faith",
        "Gavin",
        "Hannah",
        "Isaiah",
    };

    /**
     * Builds a fresh menu form on each call and makes it current; the new Command objects go into
     * the fields so commandAction can match them. Labels switch between German and English through
     * LocaleInfo.
     */
    protected void displayMainScreen () {
        mainForm = new Form ("Kalaha");

        mainForm.append("Kalaha copyright \u00a9 2001");
        // If the logo cannot be loaded or there is no memory left for it, a line of text takes its
        // place so the menu still appears.
        try {
            final Image logo = Image.createImage("/data/Medium.net.logo.v2.w240.fewcolored.png");
            mainForm.append(logo);
        } catch (OutOfMemoryError e) {
            mainForm.append("Studio Sample");
        } catch (IOException e) {
            mainForm.append("Studio Sample");
        }
        mainForm.append("http://www.studiosample.example/");

        // add commands

        mainForm.addCommand(new Command(
            LocaleInfo.isGerman() ?
                "Anleitung"
            :
                "Manual"
            ,
            Command.HELP,
            4
        ));

        // Priorities 1 to 4 rank Start highest and the manual lowest wherever the device orders
        // commands by priority.
        mainForm.addCommand(settingsCommand = new Command(
            LocaleInfo.isGerman() ?
                "Einstellungen"
            :
                "Settings"
            ,
            Command.ITEM,
            3
        ));

	mainForm.addCommand(exitCommand = new Command (
            LocaleInfo.isGerman() ?
                "Ende"
            :
                "Exit"
            ,
            Command.EXIT  ,
            2
        ));

        mainForm.addCommand(startCommand = new Command (
             "Start",
            Command.OK,
            1
        ));

        // Registers this object so the menu commands reach commandAction.
        mainForm.setCommandListener (this);
        display.setCurrent (mainForm);
    }

    /**
     * Dispatches first on which displayable sent the command, then on the command. Commands on the
     * settings, help and network screens are created inline and never stored, so those branches
     * test for type OK instead of identity.
     */
    public synchronized void commandAction (Command c, Displayable d) {
        if (d == mainForm) {

            // main screen
	    
            if (c == startCommand)
                startGame ();

            else if (c == exitCommand)
                try {
                    // destroyApp releases the screen references and then calls notifyDestroyed;
                    // its checked exception is only printed.
                    destroyApp (false);
                } catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }

            else if (c == settingsCommand) {
                // Drops the menu references before the settings form is built; the menu is rebuilt
                // by displayMainScreen once saving finishes.
                clearMainScreen();
            
                // display settings screen
                settingsForm = new Form (
                    LocaleInfo.isGerman() ?
                        "Einstellungen"
                    :
                        "Settings"
                );

                // Entries are appended in index order: 0 human, 1 network, then the automatic
                // players, matching the opponent constants.
                opponentChoice = new ChoiceGroup (
                    LocaleInfo.isGerman() ?
                        "Gegner"
                    :
                        "Opponent"
                    ,
                    ChoiceGroup.EXCLUSIVE
                );
                opponentChoice.append(
                    LocaleInfo.isGerman() ?
                        "Mensch"
                    :
                        "Human"
                    ,
                    /*Image*/null
                );
                
                opponentChoice.append(
                    LocaleInfo.isGerman() ?
                        "Netzwerk-Spieler"
                    :
                        "Network player"
                    ,
                    /*Image*/null
                );

                // Each name gets a fixed prefix; with nine names this fills indices 2 to 10.
                for (int a = 0; a < AI_NAMES.length; ++a)
                    opponentChoice.append(
                        "auto: " + AI_NAMES[a]
                    ,
                        /*Image*/null
                    );

                    // Preselects the stored opponent. If opponentType lies outside the list, for
                    // example after reading an unexpected record, the exception is swallowed and
                    // the group keeps its default selection.
                    try {
                        opponentChoice.setSelectedIndex(opponentType,true);
                    } catch (IndexOutOfBoundsException ex) {
                    }

                settingsForm.append(opponentChoice);

                // Done has type OK, which the settingsForm branch checks instead of comparing
                // references.
                settingsForm.addCommand(
                    new Command (
                        LocaleInfo.isGerman() ?
                            "Fertig"
                        :
                            "Done"
                        ,
                        Command.OK  ,
                        1
                    )
                );
                settingsForm.setCommandListener (this);
                display.setCurrent (settingsForm);
            } else {
                // assume this is the help screen
                if (c.getCommandType() == Command.HELP) {
                    // Built on each HELP command and dropped again when its Done command returns
                    // to the menu; the whole manual text is passed in here together with a small
                    // proportional font.
                    helpScreen = new WrappedTextCanvas(
                        "\u00a0\u00a0Kalaha ist ein al\u00b7tes Spiel, was ver\u00b7mut\u00b7lich schon vor 3500 Jahren im heu\u00b7tigen \u00c4gyp\u00b7ten ges\u00b7pielt wur\u00b7de.\n" +
                        "\u00a0\u00a0Es sitzen sich 2 Spie\u00b7ler ge\u00b7gen\u00b7\u00fcber, in der Mit\u00b7te das Spiel\u00b7feld. Je\u00b7dem Spie\u00b7ler ge\u00b7h\u00f6rt ei\u00b7ne Rei\u00b7he von 6 klei\u00b7nen Mul\u00b7den. Die zwei Mul\u00b7den-Rei\u00b7hen der Spie\u00b7ler ste\u00b7hen sich ge\u00b7gen\u00b7\u00fcber. Je\u00b7dem Spie\u00b7ler ge\u00b7h\u00f6rt auch ei\u00b7ne Ge\u00b7winn\u00b7mulde.\n" +
                        "\u00a0\u00a0Ge\u00b7spielt wird mit Mur\u00b7meln. Am An\u00b7fang des Spiels be\u00b7fin\u00b7den sich in je\u00b7der klei\u00b7nen Mul\u00b7de 6 Mur\u00b7meln, die Ge\u00b7winn\u00b7mul\u00b7den sind leer. Ein Spie\u00b7ler f\u00e4ngt an. Ein Spiel\u00b7zug be\u00b7steht da\u00b7rin, dass der zie\u00b7hen\u00b7de Spie\u00b7ler sich ei\u00b7ne ei\u00b7ge\u00b7ne klei\u00b7ne, nicht lee\u00b7re Mul\u00b7de aus\u00b7sucht und al\u00b7le Mur\u00b7meln aus die\u00b7ser Mul\u00b7de he\u00b7raus\u00b7nimmt. Die\u00b7se Mur\u00b7meln wer\u00b7den auf die n\u00e4chs\u00b7ten, ent\u00b7ge\u00b7gen des Uhr\u00b7zei\u00b7ger\u00b7sinns be\u00b7nach\u00b7bar\u00b7ten Mul\u00b7den ver\u00b7teilt, und zwar so, dass in je\u00b7de be\u00b7such\u00b7te Mul\u00b7de ge\u00b7nau ei\u00b7ne Mur\u00b7mel f\u00e4llt. Der Spie\u00b7ler geht al\u00b7so zur n\u00e4chs\u00b7ten Mul\u00b7de, l\u00e4sst ei\u00b7ne Mur\u00b7mel fal\u00b7len, geht von die\u00b7ser zur n\u00e4chs\u00b7ten Mul\u00b7de, l\u00e4sst wie\u00b7der ei\u00b7ne Mur\u00b7mel fal\u00b7len,... Dies geht im\u00b7mer so wei\u00b7ter, bis er kei\u00b7ne Mur\u00b7meln mehr hat.\n" +
                        "\n" +
                        "N\u00e4chs\u00b7te Mul\u00b7den:\n" +
                        "1.\u00a0Die n\u00e4chs\u00b7te Mul\u00b7de ei\u00b7ner klei\u00b7nen Mul\u00b7de des zie\u00b7hen\u00b7den Spie\u00b7lers ist die klei\u00b7ne Mul\u00b7de rechts der ak\u00b7tu\u00b7el\u00b7len Mul\u00b7de.\n" +
                        "2.\u00a0Die n\u00e4chs\u00b7te Mul\u00b7de sei\u00b7ner klei\u00b7nen Mul\u00b7de rechts au\u00dfen ist sei\u00b7ne Ge\u00b7winn\u00b7mul\u00b7de.\n" +
                        "3.\u00a0Die be\u00b7nach\u00b7bar\u00b7te Mul\u00b7de sei\u00b7ner Ge\u00b7winn\u00b7mul\u00b7de ist die klei\u00b7ne Mul\u00b7de des Geg\u00b7ners, die der eigenen klei\u00b7nen Mul\u00b7de rechts au\u00dfen ge\u00b7gen\u00b7\u00fcber steht.\n" +
                        "4.\u00a0Die be\u00b7nach\u00b7bar\u00b7te Mul\u00b7de der letz\u00b7ten Mul\u00b7de des Geg\u00b7ners ist nicht die Ge\u00b7winn\u00b7mul\u00b7de des Geg\u00b7ners, son\u00b7dern die ei\u00b7ge\u00b7ne klei\u00b7ne Mul\u00b7de links au\u00dfen.\n" +
                        "\n" +
                        "Fol\u00b7gen\u00b7de Re\u00b7geln gel\u00b7ten:\n" +
                        "1.\u00a0Ist die Mul\u00b7de, in die die letz\u00b7te Mur\u00b7mel ei\u00b7nes Zu\u00b7ges hin\u00b7ein\u00b7f\u00e4llt, die ei\u00b7ge\u00b7ne Ge\u00b7winn\u00b7mul\u00b7de, so darf man noch ein\u00b7mal zie\u00b7hen.\n" +
                        "2.\u00a0War die Mul\u00b7de, in die die letz\u00b7te Mul\u00b7de ei\u00b7nes Zu\u00b7ges hin\u00b7ein\u00b7f\u00e4llt, leer, so darf man die Mur\u00b7meln der geg\u00b7ner\u00b7ischen Mul\u00b7de ge\u00b7gen\u00b7\u00fcber aus\u00b7r\u00e4u\u00b7men und in die ei\u00b7gene Ge\u00b7winn\u00b7mulde tun.\n" +
                        "\u00a0\u00a0Das Spiel ist zu\u00b7ende, wenn der Spie\u00b7ler, der zie\u00b7hen muss, nicht mehr zie\u00b7hen kann. Be\u00b7fin\u00b7den sich zu die\u00b7sem Zeit\u00b7punkt noch Mur\u00b7meln in den klei\u00b7nen Mul\u00b7den, wer\u00b7den die\u00b7se in die Ge\u00b7winn\u00b7mul\u00b7de des Spie\u00b7lers ge\u00b7tan, in dem die Mur\u00b7meln ge\u00b7h\u00f6\u00b7ren."
                        +
                        "Ziel des Spiels ist, am En\u00b7de mehr Mur\u00b7meln in der ei\u00b7gen\u00b7en Ge\u00b7winn\u00b7mul\u00b7de zu ha\u00b7ben als der Geg\u00b7ner. Der Spie\u00b7ler mit den meis\u00b7ten Mur\u00b7meln hat ge\u00b7won\u00b7nen."

                        ,
                        Font.getFont(
                            Font.FACE_PROPORTIONAL,
                            Font.STYLE_PLAIN,
                            Font.SIZE_SMALL
                        ),
                        0x00_ff_ff_ff,
                        0
                    );

                    helpScreen.addCommand (
                        new Command (
                            LocaleInfo.isGerman() ?
                                "Fertig"
                            :
                                "Done"
                            ,
                            Command.OK  ,
                            1
                        )
                    );

                    // Registers this object so Done arrives in the helpScreen branch further down.
                    helpScreen.setCommandListener (this);
                    display.setCurrent (helpScreen);
                } // if helpcommand
            }

        } else if (d == settingsForm) {
            // Only the OK command is handled, and the selected index is stored right away, before
            // anything is saved.
            if (c.getCommandType() == Command.OK) {
                // store settings
                opponentType = opponentChoice.getSelectedIndex();

                // Network play needs credentials, so saving waits until the network form is
                // confirmed; any other choice is saved at once.
                if (isOpponentNetwork()) {
                    // display server form

                    networkForm = new Form(
                        LocaleInfo.isGerman() ?
                            "Netzwerk-Einstellungen"
                        :
                            "Network settings"
                    );

                    // Prefilled with the current user name, up to 40 characters.
                    usernameField = new TextField(
                        LocaleInfo.isGerman() ?
                            "Benutzername"
                        :
                            "User name"
                        ,
                        getNetworkGameUsername(),
                        40,
                        TextField.ANY
                    );

                    // Prefilled with the current PIN; accepts digits only and masks what is typed.
                    pinField = new TextField(
                        LocaleInfo.isGerman() ?
                            "PIN"
                        :
                            "Passnumber"
                        ,
                        getNetworkGamePassword(),
                        40,
                        TextField.NUMERIC|TextField.PASSWORD
                    );

                    networkForm.append(usernameField);
                    networkForm.append(pinField);

                    networkForm.setCommandListener(this);
                    networkForm.addCommand(
                        new Command (
                            LocaleInfo.isGerman() ?
                                "Fertig"
                            :
                                "Done"
                            ,
                            Command.OK  ,
                            1
                        )
                    );
                    
                    display.setCurrent(networkForm);
                } else {
                    visuallySavePreferencesToRecordStore();
                }
            }
        } else if (d == helpScreen) {
            if (c.getCommandType() == Command.OK) {
                // Releases the manual canvas and requests garbage collection before the menu is
                // rebuilt.
                clearHelpScreen();
                displayMainScreen();
            }
        } else if (d == networkForm) {
            // Credentials are taken from the fields only on OK and then saved together with the
            // opponent already stored from the settings form.
            if (c.getCommandType() == Command.OK) {
                username = usernameField.getString();
                password = pinField.getString();

                visuallySavePreferencesToRecordStore();
            }
        }
    }

    /**
     * Branches on the stored opponentType. The menu references are dropped first because this
     * leaves the main screen.
     */
    protected void startGame () {
        clearMainScreen();

        if (isOpponentNetwork()) {
            // Locks this instance so a lobby is only created while none is held; the lock is
            // re-entrant, so the call from the synchronized commandAction does not block.
            synchronized (this) {
                if (networkClient == null)
                    networkClient = new LobbyScreen (this);
            }
        } else {
            // set up a board

            board = new GameState (config);
            // Makes player 1 the current player of the new board.
            board.setCurrentPlayer (1);

            // set up seed position
            switch (0) {
                default: case 0:
                    break;
                
                case 1:
                    board.cellAt(0,0).setStones(10);
                    board.cellAt(0,1).setStones(3);
                    board.cellAt(0,2).setStones(10);
                    board.cellAt(0,3).setStones(1);
                    board.cellAt(0,4).setStones(10);
                    board.cellAt(0,5).setStones(2);
                    board.cellAt(0,6).setStones(4);

                    board.cellAt(1,0).setStones(5);
                    board.cellAt(1,1).setStones(4);
                    board.cellAt(1,2).setStones(3);
                    board.cellAt(1,3).setStones(2);
                    board.cellAt(1,4).setStones(13);
                    board.cellAt(1,5).setStones(0);
                    board.cellAt(1,6).setStones(5);

                    board.setCurrentPlayer(0);
                    break;

                case 2:
                    board.cellAt(0,0).setStones(3);
                    board.cellAt(0,1).setStones(0);
                    board.cellAt(0,2).setStones(1);
                    board.cellAt(0,3).setStones(10);
                    board.cellAt(0,4).setStones(0);
                    board.cellAt(0,5).setStones(1);
                    board.cellAt(0,6).setStones(17);

                    board.cellAt(1,0).setStones(1);
                    board.cellAt(1,1).setStones(0);
                    board.cellAt(1,2).setStones(15);
                    board.cellAt(1,3).setStones(3);
                    board.cellAt(1,4).setStones(1);
                    board.cellAt(1,5).setStones(12);
                    board.cellAt(1,6).setStones(8);

                    board.setCurrentPlayer(0);
                    break;

                case 3:
                    for (int a = 0; a < 2; ++a) {
                        for (int b = 0; b < 5; ++b)
                            board.cellAt(a,b).setStones(0);
                        board.cellAt(a,5).setStones(1);
                    }

                    board.cellAt(0,6).setStones(34);
                    board.cellAt(1,6).setStones(36);
                    break;
            }

            // select opponent
            game = new BoardCanvas (
                this,
                config,
                board
            );

                // The canvas is made current before continueTurn is called on it.
                display.setCurrent (game.getCanvas());
                game.continueTurn();
        }
    }

    /**
     * Drops the finished game's canvas and rebuilds the menu from scratch, since startGame nulled
     * it through clearMainScreen.
     */
    protected void gameFinished () {
        game = null;
        
        displayMainScreen();
    }

    /**
     * Nulls every settings-flow reference so the next visit rebuilds them; the stored opponentType
     * and credentials are not touched.
     */
    protected void clearSettingsScreen () {
        settingsForm = null;
        opponentChoice = null;
        networkForm = null;
        usernameField = null;
        pinField = null;
    }

    protected void clearHelpScreen () {
        helpScreen = null;
        // System.gc only asks the VM to collect; it does not guarantee that memory is freed.
        System.gc();
    }

    /**
     * Afterwards commandAction no longer matches the old menu form, because d == mainForm now
     * compares against null.
     */
    protected void clearMainScreen () {
        // clear command references
        
        mainForm = null;

        startCommand = null;
        exitCommand = null;
        settingsCommand = null;
    }

    /**
     * Releases the screens, the display and the game canvas, then reports the paused state; board
     * and config stay referenced, and startApp fetches the display again on resume.
     */
    protected synchronized void pauseApp () {
        clearSettingsScreen();
        clearHelpScreen();
        display = null;
        game = null;
        notifyPaused();
    }

    /**
     * Reuses pauseApp to release references and then reports destruction; the unconditional flag
     * is not consulted.
     */
    protected synchronized void destroyApp (boolean unconditional)
    throws MIDletStateChangeException {
        // remove references
        pauseApp();
    
        notifyDestroyed();
    }

    protected boolean isOpponentHuman () {
        return opponentType == OPPONENT_HUMAN;
    }

    protected boolean isOpponentNetwork () {
        return opponentType == OPPONENT_NETWORK;
    }

    /**
     * Turns an automatic opponent index into a level within its group. Below the threshold, index
     * 3 gives 3 - 2 + 1 = 2. From the threshold on, index 7 gives 7 - 6 + 1 + 1 = 3, so levels in
     * the upper group start at 2 for index 6.
     */
    protected int getOpponentLevel () {
        return isNegamaxBoundingOpponent()
            ? opponentType - NEGAMAX_THRESHOLD + 1 + 1
            : opponentType - FIRST_AUTO_LEVEL + 1
        ;
    }
    
    protected boolean isNegamaxBoundingOpponent () {
        // True for indices 6 to 10, the last five automatic players.
        return opponentType >= NEGAMAX_THRESHOLD;
    }

    // record storage

    protected void loadPreferencesFromRecordStore () {
        // Reads record 1 of the preferences store. A null stream leaves all defaults in place, and
        // a record whose version is not 1 is ignored.
        DataInputStream input = null;
        try {
            input = RecordStoreUtil.readRecord(
                "preferences",
                1
            );

            if (input != null) {
                // read version
                if (input.readInt() == 1) {
                    opponentType = input.readInt();
                    // Credentials are optional in the record: if no bytes follow the opponent
                    // index, the empty-string defaults stay.
                    if (input.available() > 0) {
                        username = input.readUTF();
                        password = input.readUTF();
                    }
                }
            }
        } catch (IOException ex) {
            // Failures are only printed; any field read before the failure keeps its new value.
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a wait alert, then queues the save through callSerially so the alert can be painted
     * before the store write begins.
     */
    protected void visuallySavePreferencesToRecordStore () {
        if (LocaleInfo.isGerman())
            display.setCurrent(new Alert (
                "Bitte warten"
               ,"Speichere Einstellungen..."
               ,null  // image
               ,AlertType.INFO
            ));
        else
            display.setCurrent(new Alert (
                "Please wait"
               ,"Saving settings"
               ,null  // image
               ,AlertType.INFO
            ));

        display.callSerially(new Runnable () {
            public final void run () {
                savePreferencesToRecordStore();

                // Once the save has returned, whether it worked or not, the settings screens are
                // released and the menu is rebuilt on the same serial call.
                clearSettingsScreen();
                displayMainScreen();
            }
        }
        );
    }
    /**
     * Writes version 1, opponentType, then username and password as UTF strings, the same layout
     * loadPreferencesFromRecordStore reads. The store is created if it does not exist.
     */
    protected void savePreferencesToRecordStore () {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore ("preferences", true);
            try {

                // write preferences to buffer
                final ByteArrayOutputStream
                    arrayOutputStream = new ByteArrayOutputStream(
                        + 4  // version
                        + 4  // opponentType
                    );
                // The initial capacity covers the two ints; the byte buffer grows as the strings
                // are written.
                final DataOutputStream output = new DataOutputStream (arrayOutputStream);
                output.writeInt(1);
                output.writeInt(opponentType);
                
                output.writeUTF(username);
                output.writeUTF(password);
                                
                // Flushes so every written byte is in the array before toByteArray is taken.
                output.flush();

                // store preferences buffer to RecordStore
                RecordStoreUtil.writeRecord (
                    recordStore,
                    1,
                    arrayOutputStream.toByteArray()
                );
            } finally {
                // Closed in finally so the store is released even if serialising or writing
                // throws.
                recordStore.closeRecordStore();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    protected Display getDisplay () { return display; }

    /**
     * Meant for automatic opponents only: index 2 maps to AI_NAMES[0], while a human or network
     * index gives a negative array index and throws.
     */
    protected String getOpponentName () { return AI_NAMES[opponentType - FIRST_AUTO_LEVEL]; }

    protected String getNetworkGameUsername () { return username; }
    protected String getNetworkGamePassword () { return password; }

    protected GameConfig getConfig () { return config; }

    /**
     * Clears the held lobby so the next network Start builds a new one.
     */
    protected synchronized void unsetCurrentNetworkClient (NetworkClient nc) {
        // NOTE: clearing the references, freeing precious memory
        networkClient = null;
    }
    protected LobbyScreen getCurrentNetworkClient () { return networkClient; }

    {
        // Instance initializer, run before the constructor body. Empty strings give the text
        // fields and writeUTF non-null values before any preferences are loaded.
        this.username
         =this.password
         =""
        ;

        this.config = new GameConfig ();
        // The default opponent is the first automatic player, index 2, until preferences or the
        // settings form change it.
        this.opponentType = FIRST_AUTO_LEVEL;
    }
}
