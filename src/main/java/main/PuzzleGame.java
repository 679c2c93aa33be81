/*
 * Runs the whole game as one integer state machine. setState records the previous state, tears
 * down what the old state needs (saving a pending score, resetting the menu) and builds the new
 * screen. handleKey routes each key by the current state, either to the shared MenuPanel, the
 * Board2 or a local page, cursor or skip rule. paint draws the screen and also drives the timed
 * states, so most automatic transitions (splash, logo, level results, loading) happen inside a
 * frame. The Board2, Scene and MenuPanel built in the constructor are shared by every state.
 * Settings and progress persist in the "apd_cfg" record store, and high scores in one store per
 * game mode.
 */
package main;

import common.GameUtils;
import common.LevelConfig;
import common.MainMIDlet;
import common.MenuPanel;
import common.RecordList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PuzzleGame
{
	//#############################################################################
	// VARIABLES
	//#############################################################################

	
	//
	//menu variables
	//

	/**
	 * Menu.
	 */
	public MenuPanel menu;

	//
	//game logic variables
	//
	
	/**
	 * Board.
	 */
	public Board2 board;

	/**
	 * Renderer.
	 */
	public Scene renderer;

	/**
	 * True while the credits screen is shown.
	 */
	public static boolean creditsShown;

	/**
	 * Current game state.
	 */
	public int state;

	/**
	 * Previous game state.
	 */
	public int previousState;

	/**
	 * Main MIDlet reference.
	 */
	public MainMIDlet midlet;

	//
	//UI related variables
	//

	/**
	 * Fonts used by the screens.
	 */
	public static Font fontPlain, fontCounter, fontMenu, fontTitle;

	/**
	 * Whether or not a message is currently being displayed.
	 */
	public boolean messageShown = false;

	/**
	 * Used for various time/delay/animation logic.
	 */
	public long stateTime;

	/**
	 * Used for animations.
	 */
	public int animCounter;

	/**
	 * Indicates whether or not the continue menu is being used.
	 */
	public boolean continueMode = false;

	/**
	 * Height available for wrapped text pages.
	 */
	private int menuHeight = 0;

	/**
	 * Width available for wrapped text pages.
	 */
	private int menuWidth = 0;

	/**
	 * While set, key input is ignored; cleared on the next game frame.
	 */
	public boolean redrawPending = false;

	/**
	 * Frames drawn since the last progress reset.
	 */
	private int frameCount;

	/**
	 * Text scrolled across the banner screen.
	 */
	public String bannerText = "";

	/**
	 * Banner scroll position, speed and limit, in 1/32 pixel units.
	 */
	private int scrollX = 0, scrollSpeed = 0, scrollLimit = 0;

	//
	//Storage and record management
	//

	/**
	 * Records.
	 */
	public ScoreEntry[] highScores;

	/**
	 * Current player's record.
	 */
	public ScoreEntry currentScore;

	/**
	 * Number of entries loaded into highScores by loadHighScores; state 19 uses it to find the
	 * last, lowest entry.
	 */
	public int recordCount = 0;
	
	/**
	 * Name for high score entry/edition.
	 */
	public String recordName;

	/**
	 * Index of the digit being edited, for high score entry/edition.
	 */
	public int cursorIndex;

	/**
	 * Letter counters (indexes of each character of the high score name string)
	 * being edited, for high score entry/edition.
	 */
	public int[] letterIndexes;

	/**
	 * Whether the high score entry/edition process was completed or not.
	 */
	public boolean nameSubmitted;

	/**
	 * Indicates whether there's a storage error.
	 */
	public boolean storageError = false;

	//
	//the following variables store the player's progress
	//
	
	/**
	 * Highest blockers level reached.
	 */
	public short blockersLevel;

	/**
	 * Highest lightup level reached.
	 */
	public short lightupLevel;

	/**
	 * Saved blockers level to continue from.
	 */
	public short blockersContinueLevel;

	/**
	 * Saved lightup level to continue from.
	 */
	public short lightupContinueLevel;

	//
	//loading variable
	//
	
	/**
	 * Stores the current loading state.
	 */
	public byte progress = 0;

	/**
	 * Indicates whether the loading screen has finished its work.
	 */
	public boolean progressDone = false;

	/**
	 * Credits text that showCredits wraps into pages with fontCounter; '\n' and '\t' characters
	 * break it into lines and sections.
	 */
	private static final String credits = "Absolute Puzzle Deluxe\nVersion " + GameUtils.version
		+ "\n" + "contact@studio.example"
		+ "\n" + "www.studio.example\t"
		+ "Producer\nAlex Morgan\t"
		+ "Lead Programmer\nSam Carter\t"
		+ "Programmer\nJordan Reyes\t"
		+ "Lead Designer\nCasey Lin\t"
		+ "Designer\nTaylor Brooks\t"
		+ "Art Director\nMorgan Hale\t"
		+ "Portings\nRiley Quinn\t"
		+ "Composer\nDrew Ellis\t"
		+ "Art Consultant\nJamie Ford\t";

	/**
	 * Characters available for name entry.
	 */
	public char[] alphabet = new char[]
	{
		'_',
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
		'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
	};

	//#############################################################################
	// METHODS
	//#############################################################################

	public PuzzleGame(MainMIDlet m)
	{
		// The name-entry flag starts cleared, so saveScore writes nothing until a name has been
		// submitted in state 20.
		midlet = m;
		nameSubmitted = false;

		//create all the helper objects
		menu = new MenuPanel(this);
		// Board2 and Scene both get this controller; Scene also takes the menu and board, so those
		// two must exist before it is built.
		board = new Board2(this);
		renderer = new Scene(this, menu, board);

		//creates all the style objects
		fontCounter = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// The fonts are static and are reassigned each time a controller is constructed; three
		// share the small bold face and only the title uses the medium size.
		fontMenu = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontTitle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		currentScore = new ScoreEntry();
		recordName = "";
		// Seven name slots, each an index into alphabet; 0 selects '_', so a fresh name is seven
		// underscores.
		letterIndexes = new int[7];
		letterIndexes[6] = letterIndexes[5] = letterIndexes[4] = letterIndexes[3] = letterIndexes[2] = letterIndexes[1] = letterIndexes[0] = 0;
		cursorIndex = 0;
	}

	public final void resetProgress()
	{
		// frameCount is cleared too, because the loading screen and state 66 count frames from
		// zero after a reset.
		frameCount = progress = 0;
		progressDone = false;
	}

	public final void addProgress(int percent)
	{
		// Increments add up until they are clamped at 100, the full width of the loading bar drawn
		// in paint.
		progress += percent;
		if(progress > 100)
		{
			progress = 100;
		}
		// Loading work runs inside paint after progressDone is set, so in states 254 and 134 each
		// increment forces an immediate repaint and the bar moves while that work is still
		// running.
		if((state == 254 || state == 134) && progressDone)
		{
			midlet.canvas.repaintNow();
		}
	}

	/**
	 * Use this method instead of modifying the value directly. Always.
	 */
	public final void setState(int s)
	{
		// previousState is recorded first so the cases below can test where the transition came
		// from; a nested setState call overwrites it again.
		previousState = state;
		state = s;

		if(previousState == 26)
		{
			menu.reset(true, false);
		}
		// Leaving name entry saves the score, and saveScore does nothing unless a name was
		// submitted; the table is dropped unless the new state is still 20.
		if(previousState == 20)
		{
			//save score
			saveScore();
			if(state != 20)
			{
				highScores = null;
			}
		}
		// Recomputed on every transition, so it is true only while the state is 4.
		creditsShown = state == 4;
		switch(s)
		{
			case -1:
				// Settings are read first, which also sets GameUtils.soundEnabled and
				// languageIndex, and then the first music channel starts.
				loadSettings();
				//create and start the first channel used for music
				SoundManager.startChannel(0, 0, 0);
				SoundManager.playMusic(0, false);
				break;

			case 1:
				// Reaching state 26 passes through state 133, which calls resetScreen, so coming
				// from 26 only restarts the music; any other origin resets the renderer and the
				// channels first.
				if(previousState != 26)
				{
					renderer.reset();
					resetScreen();
				} else
				{
					SoundManager.playMusic(1, true);
				}
				setupStartMenu();
				break;

			case 2:
				// State 2 is rewritten to 1, so both values build the same start menu and the
				// field holds 1 afterwards.
				state = 1;
				setupStartMenu();
				break;

			case 3:
				setupSettings(true);
				break;

			case 4:
				showCredits();
				break;

			case 9:
				setupOptions();
				break;

			case 10:
				// Entering play from a mode menu (27, 28 or 29) goes through the loading screen
				// 254, whose paint does the loading; any other origin loads at once.
				if(previousState != 27 && previousState != 28 && previousState != 29)
				{
					startLoading();
				} else
				{
					resetProgress();
					setState(254);
				}
				break;

			case 12:
				setupRetryMenu();
				break;

			case 15:
				// Ends a clear-mode game like startNewGame but also marks the score as pending
				// before the nested high score check; execution then continues into the banner
				// setup below.
				renderer.reset();
				board.puzzle = null;
				board.puzzleData = null;
				menu.selectedIndex = 0;
				SoundManager.stopChannel(1);
				board.scorePending = true;
				setState(19);
				//falls through

			case 16:
				//the banner scrolls in from the right edge
				scrollX = GameUtils.screenWidth;
				for(int i = 0; i < bannerText.length(); i++)
				{
					scrollX += fontTitle.charWidth(bannerText.charAt(i));
				}
				// The start position is the screen width plus the text width, scaled by 32; with a
				// 176 px screen and 100 px of text it is 276 * 32 = 8832.
				scrollX <<= 5;
				// -64 in 1/32 units moves the banner two pixels left per frame, so the example
				// above takes about (8832 + 32) / 64 = 139 frames to leave.
				scrollSpeed = -64;
				scrollLimit = scrollX;
				break;

			case 19:
				if(board.scorePending)
				{
					setState(20);
				}
				buildHighScores(board.gameMode);
				loadHighScores(board.gameMode);
				// The new score must beat the last table entry, the lowest one; with a last entry
				// of 300, a score of 450 goes to name entry and 300 does not.
				if(board.scorePending && recordCount > 0 && highScores[recordCount - 1] != null && board.score > highScores[recordCount - 1].getScore())
				{
					setState(20);
				} else
				{
					// Without a qualifying score the table is dropped and the loading screen runs;
					// paint state 254 then sees previousState 19 and moves to the table.
					highScores = null;
					resetProgress();
					setState(254);
				}
				if(board.scorePending)
				{
					// Cleared so the pending score is tested only once per finished game.
					board.scorePending = false;
				}
				break;

			case 20:
				cursorIndex = 0;
				break;

			case 21:
				setupHighScoreTable();
				break;

			case 25:
				setupExitConfirm();
				break;

			case 26:
				// paint shows the logo until 5000 ms after this time.
				stateTime = System.currentTimeMillis();
				break;

			case 27:
				setupPuzzleMenu();
				break;

			case 28:
				setupBlockersMenu();
				break;

			case 29:
				setupLightupMenu();
				break;

			case 30:
				// The counter animates the total from zero; in campaign mode the level score is
				// added to the total once, on entry.
				animCounter = 0;
				stateTime = System.currentTimeMillis();
				if(board.campaignMode)
				{
					board.score += board.levelScore;
				}
				break;

			case 34:
				// State 34 starts its own music channel and then shares the timestamp setup of 31
				// and 33.
				SoundManager.startChannel(3, 0, 0);
				SoundManager.playMusic(3, false);
				//falls through
			case 31:
			case 33:
				stateTime = System.currentTimeMillis();
				break;

			case 35:
				// The result music starts here, and paint moves on to state 30 after 5000 ms.
				stateTime = System.currentTimeMillis();
				SoundManager.startChannel(2, 0, 0);
				SoundManager.playMusic(2, false);
				break;

			case 60:
				showClearHelp();
				break;

			case 62:
				showBlockersHelp();
				break;

			case 63:
				showLightupHelp();
				break;

			case 64:
				showMainHelp();
				break;

			case 131:
				setupSoundPrompt();
				break;

			case 133:
				// The progress and the timestamp restart so paint waits 5000 ms in state 133
				// before continuing.
				resetProgress();
				stateTime = System.currentTimeMillis();
				break;

			default:
				break;
		}
		//coming back from the high scores into a puzzle menu restarts the menu music
		if(previousState == 21 && (state == 27 || state == 28 || state == 29))
		{
			SoundManager.playMusic(1, true);
		}
	}

	/**
	 * Keys: Canvas game actions, -11 and -12 the soft keys.
	 */
	public final void handleKey(int key, int keyCode)
	{
		// Keys are ignored until paint draws the first game frame after a load and clears this
		// flag.
		if(redrawPending)
		{
			return;
		}

		//any key dismisses a message
		if(messageShown)
		{
			// The key that dismisses a message is consumed, and menu music resumes on channel 1.
			messageShown = false;
			SoundManager.playMusic(1, true);
			return;
		}

		switch(state)
		{
			case 1:
			case 2:
			case 3:
			case 5:
			case 9:
			case 12:
			case 13:
			case 25:
			case 27:
			case 28:
			case 29:
			case 131:
			case 132:
				// All menu states share one mapping: key -12 goes back to a state that depends on
				// the current one, and the other keys become the codes MenuPanel.onKey takes.
				switch(key)
				{
					case -12:
						switch(state)
						{
							case 1:
								setState(25);
								break;

							case 3:
							case 131:
								setState(2);
								break;

							case 5:
							case 13:
								setState(3);
								break;

							case 7:
								setState(2);
								break;

							case 9:
								// While the exit confirmation built by setupExitConfirm is up, its
								// title is the text 73 string, and back returns to the options
								// list instead of going to state 10.
								if(menu.title == GameUtils.getText(73))
								{
									//return to the options screen
									setupOptions();
									break;
								}
								setState(10);
								break;

							case 25:
								setState(2);
								break;

							case 27:
								menu.selectedIndex = 0;
								// In continue mode state 27 is rebuilt, and setupPuzzleMenu clears
								// continueMode, so a second back press reaches the main menu.
								if(continueMode)
								{
									setState(27);
								} else
								{
									setState(2);
								}
								break;

							case 28:
								menu.selectedIndex = 1;
								setState(2);
								break;

							case 29:
								menu.selectedIndex = 2;
								setState(2);
								break;

							case 64:
								setState(2);
								break;

							default:
								break;
						}
						break;

					case -11:
					case Canvas.FIRE:
						menu.onKey(253);
						break;

					case Canvas.UP:
						menu.onKey(255);
						break;

					case Canvas.LEFT:
						menu.onKey(250);
						break;

					case Canvas.RIGHT:
						menu.onKey(249);
						break;

					case Canvas.DOWN:
						menu.onKey(254);
						break;

					default:
						break;
				}
				return;

			case 4:
			case 64:
				// Text pages: forward past the last page returns to the main menu; back on page 0
				// goes to the main menu with no puzzle loaded, or to the options screen during a
				// game.
				switch(key)
				{
					case -11:
					case Canvas.RIGHT:
					case Canvas.DOWN:
					case Canvas.FIRE:
						//scroll down
						board.page++;

						//return to the main menu if was the last page of text
						if(board.page > board.pageCount)
						{
							setState(2);
						}
						break;

					case -12:
					case Canvas.LEFT:
					case Canvas.UP:
						//scroll up
						if(board.page > 0)
						{
							board.page--;
						} else if(board.puzzle == null)
						{
							setState(2);
						} else
						{
							setState(9);
						}
						break;
				}
				break;

			case 7:
				switch(key)
				{
					case -12:
					case -11:
					case Canvas.FIRE:
						setState(2);
						break;

					default:
						break;
				}
				return;

			case 10:
				board.handleKey(key, keyCode);
				break;

			case 16:
				// Any confirm or soft key ends the banner early and enters play.
				if(key == Canvas.FIRE || key == -11 || key == -12)
				{
					setState(10);
					return;
				}
				break;

			case 18:
				switch(key)
				{
					case -12:
						setState(2);
						break;

					case -11:
					case Canvas.FIRE:
						menu.onKey(253);
						break;

					case Canvas.LEFT:
						menu.onKey(250);
						break;

					case Canvas.RIGHT:
						menu.onKey(249);
						break;

					default:
						break;
				}
				return;

			case 20:
				switch(key)
				{
					case -11:
					case Canvas.FIRE:
						// FIRE finishes only on the last slot, index 6, while key -11 finishes
						// from any slot; the seven letters become recordName, so slots 1, 2, 3
						// then 0 give "ABC____".
						if(key == Canvas.FIRE && cursorIndex == 6 || key == -11)
						{
							//finish
							recordName = "";
							for(int i = 0; i < letterIndexes.length; i++)
							{
								recordName += alphabet[letterIndexes[i]];
							}
							nameSubmitted = true;
							resetProgress();
							// The loading screen 254 follows; its paint sees previousState 20,
							// saves the score and shows the table.
							setState(254);
						} else if(key == Canvas.FIRE)
						{
							//advance a character
							cursorIndex++;
						}
						break;

					case Canvas.UP:
						letterIndexes[cursorIndex]--;
						break;

					case Canvas.LEFT:
						cursorIndex--;
						break;

					case Canvas.RIGHT:
						cursorIndex++;
						break;

					case Canvas.DOWN:
						letterIndexes[cursorIndex]++;
						break;

					default:
						break;
				}
				//fix cursor position
				while(cursorIndex < 0)
				{
					// The cursor wraps both ways: LEFT at 0 gives -1, then 6; RIGHT at 6 gives 7,
					// then 0 after the modulo below.
					cursorIndex += 7;
				}
				cursorIndex = cursorIndex % 7;
				//fix letter index
				if(letterIndexes[cursorIndex] < 0)
				{
					// Letters wrap over the 37 alphabet characters: UP from '_' (0) gives -1, then
					// 36 ('9'); DOWN from 36 gives 37 % 37 = 0.
					letterIndexes[cursorIndex] = alphabet.length - 1;
				} else
				{
					letterIndexes[cursorIndex] = letterIndexes[cursorIndex] % alphabet.length;
				}
				return;

			case 21:
				if(key == Canvas.FIRE || key == -11 || key == -12)
				{
					// After the table the player returns to the menu of the current game mode: 2
					// goes to 27, 0 to 28 and any other value to 29.
					if(board.gameMode == 2)
					{
						if(!continueMode)
						{
							setState(27);
						} else
						{
							// The state is assigned directly because setState(27) would run
							// setupPuzzleMenu, which sets continueMode to false; the continue menu
							// is rebuilt by hand instead.
							state = 27;
							setupContinueMenu();
							SoundManager.playMusic(1, true);
						}
					} else if(board.gameMode == 0)
					{
						setState(28);
					} else
					{
						setState(29);
					}
					highScores = null;
					return;
				}
				break;

			case 30:
			case 31:
			case 33:
				if(key == Canvas.FIRE || key == -11 || key == -12)
				{
					//skip the delay
					stateTime = -1;
					return;
				}
				break;

			case 60:
				// Same paging as the other help screens; leaving with no puzzle loaded goes to
				// menu 27 here, to 28 for state 62 and to 29 for state 63, and to the options
				// screen 9 during a game.
				switch(key)
				{
					case -11:
					case Canvas.RIGHT:
					case Canvas.DOWN:
					case Canvas.FIRE:
						//scroll down
						board.page++;
						if(board.page > board.pageCount)
						{
							if(board.puzzle == null)
							{
								setState(27);
							} else
							{
								setState(9);
							}
						}
						break;

					case -12:
					case Canvas.LEFT:
					case Canvas.UP:
						//scroll up
						if(board.page > 0)
						{
							board.page--;
						} else if(board.puzzle == null)
						{
							setState(27);
						} else
						{
							setState(9);
						}
						break;
				}
				break;

			case 62:
				switch(key)
				{
					case -11:
					case Canvas.RIGHT:
					case Canvas.DOWN:
					case Canvas.FIRE:
						//scroll down
						board.page++;
						if(board.page > board.pageCount)
						{
							if(board.puzzle == null)
							{
								setState(28);
							} else
							{
								setState(9);
							}
						}
						break;

					case -12:
					case Canvas.LEFT:
					case Canvas.UP:
						//scroll up
						if(board.page > 0)
						{
							board.page--;
						} else if(board.puzzle == null)
						{
							setState(28);
						} else
						{
							setState(9);
						}
						break;
				}
				break;

			case 63:
				switch(key)
				{
					case -11:
					case Canvas.RIGHT:
					case Canvas.DOWN:
					case Canvas.FIRE:
						//scroll down
						board.page++;
						if(board.page > board.pageCount)
						{
							if(board.puzzle == null)
							{
								setState(29);
							} else
							{
								setState(9);
							}
						}
						break;

					case -12:
					case Canvas.LEFT:
					case Canvas.UP:
						//scroll up
						if(board.page > 0)
						{
							board.page--;
						} else if(board.puzzle == null)
						{
							setState(29);
						} else
						{
							setState(9);
						}
						break;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Loads the resources and the current level when no puzzle is active.
	 */
	public final boolean startLoading()
	{
		// Loading happens only when no puzzle is held; any exception ends it silently. The
		// renderer flags are reset in every case and the result is always true.
		if(board.puzzle == null)
		{
			try
			{
				renderer.reset();
				loadResources(board.gameMode);
				if(board.randomMode)
				{
					board.setupRandomLevel();
				}
				// Progress after loadResources: 53 or 61 from the channels, plus 10 here; the
				// final 100 clamps the bar full.
				addProgress(10);
				board.loadLevel(board.level);
				addProgress(100);
			} catch(Exception e)
			{
			}
		}

		renderer.paused = renderer.hinting = renderer.finished = false;
		renderer.tick = 0;
		return true;
	}

	/**
	 * Starts the sound channels used while playing.
	 */
	public final void loadResources(int gameMode)
	{
		// Each started channel adds 8 after an initial 5, totalling 53, or 61 when mode 2 or 0
		// needs its extra channel.
		SoundManager.stopChannel(1);
		addProgress(5);
		SoundManager.startChannel(2, 0, 0);
		addProgress(8);
		SoundManager.startChannel(3, 0, 0);
		addProgress(8);
		SoundManager.startChannel(9, 0, 0);
		addProgress(8);
		SoundManager.startChannel(4, 0, 0);
		addProgress(8);
		SoundManager.startChannel(7, 0, 0);
		addProgress(8);
		SoundManager.startChannel(5, 0, 0);
		addProgress(8);
		if(gameMode == 2)
		{
			SoundManager.startChannel(6, 0, 0);
			addProgress(8);
		} else if(gameMode == 0)
		{
			SoundManager.startChannel(8, 0, 0);
			addProgress(8);
		}
	}

	public final void resetScreen()
	{
		// All channels are released before channel 1 is started again, and the two increments add
		// 65 to the progress.
		SoundManager.releaseAllChannels();
		addProgress(45);

		//create and start the first channel used for music
		SoundManager.startChannel(1, 0, 0);
		addProgress(20);
	}

	public final void paint(Graphics g)
	{
		if(messageShown)
		{
			// A message replaces every other screen with the background and text 28 centred, until
			// handleKey dismisses it.
			renderer.drawBackground(g);
			g.setColor(0xffffff);
			g.setFont(fontMenu);
			g.drawString(GameUtils.getText(28), GameUtils.screenWidth >> 1, GameUtils.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		switch(state)
		{
			case -1:
				//splash screen
				renderer.drawSplash(g);
				// The splash shows for 2500 ms, then its image is released and state 133 begins.
				if(System.currentTimeMillis() - stateTime > 2500L)
				{
					renderer.splashImage = null;
					stateTime = System.currentTimeMillis();
					setState(133);
				}
				return;

			case 1:
			case 2:
			case 3:
			case 5:
			case 7:
			case 13:
			case 25:
			case 27:
			case 28:
			case 29:
			case 131:
			case 132:
				// These menu states draw nothing here and fall through to the shared menu drawing
				// after the switch.
				break;

			case 4:
			case 60:
			case 62:
			case 63:
			case 64:
				// The left label changes on the last page, pageCount; for credits (state 4) it
				// changes one page earlier, at pageCount - 1.
				if(board.page == board.pageCount - (state == 4 ? 1 : 0))
				{
					menu.setLeftLabel(GameUtils.getText(17));
				} else
				{
					menu.setLeftLabel(GameUtils.getText(56));
				}
				break;

			case 9:
			case 12:
				renderer.drawBackground(g);
				menu.render(g);
				return;

			case 10:
				if(redrawPending)
				{
					// The flag is cleared on the first game frame, and a non-empty banner text
					// switches to the banner state 16 before play.
					redrawPending = false;
					if(bannerText != "")
					{
						setState(16);
					}
				}
				renderer.drawGame(g);
				return;

			case 16:
			{
				//scrolling banner
				int top = GameUtils.screenHeight / 2 - (fontTitle.getHeight() / 2 + 1);
				int right = GameUtils.screenWidth - 2;
				int bottom = top + (fontTitle.getHeight() + 2);
				int width = GameUtils.screenWidth - 2;
				int height = fontTitle.getHeight() + 2;
				g.setColor(0x005500);
				// The first clip covers the box and its bevel lines; the second, inside the bevel,
				// keeps the stripes and the text inside the box.
				g.setClip(1, top, width + 2, height + 2);
				g.fillRect(1, top, width, height);
				g.setColor(0xffffff);
				g.drawLine(1, top, right, top);
				g.drawLine(1, top, 1, bottom);
				g.setColor(0xdddddd);
				g.drawLine(1, top - 1, right, top - 1);
				g.drawLine(0, top, 0, bottom);
				g.setColor(0x999999);
				g.drawLine(right, top, right, bottom);
				g.drawLine(right, bottom, 1, bottom);
				g.setColor(0x666666);
				g.drawLine(right + 1, top, right + 1, bottom);
				g.drawLine(right, bottom + 1, 1, bottom + 1);
				g.setClip(2, top + 1, width - 1, height - 1);
				g.setColor(0);
				// Black vertical lines on every other column stripe the green box.
				for(int x = 1; x < right; x += 2)
				{
					g.drawLine(x, top, x, bottom);
				}
				g.setFont(fontTitle);
				scrollX += scrollSpeed;
				// Below -32, which is under -1 px, the text's right edge has left the screen and
				// play begins; a position above the limit is held at the limit.
				if(scrollX < -32)
				{
					setState(10);
				} else if(scrollX > scrollLimit)
				{
					scrollSpeed = 0;
					scrollX = scrollLimit;
				}
				// The position is converted from 1/32 units to pixels and used as the right edge
				// of the text.
				GameUtils.drawShadowedString(g, bannerText, scrollX >> 5, bottom - 1, 0x00dd44, 0x008811, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			}

			case 20:
				renderer.drawNameEntry(g);
				return;

			case 21:
				renderer.drawHighScores(g);
				return;

			case 26:
				renderer.drawLogo(g);
				// The logo stays for 5000 ms measured from setState(26), then the start menu
				// opens.
				if(System.currentTimeMillis() - stateTime > 5000L)
				{
					setState(1);
				}
				return;

			case 30:
			{
				// The panel is six menu lines high, centred, with a tenth of the width as side
				// margin; with a 15 px font and a 176 px screen that is 90 px high at x 17, 142 px
				// wide.
				int margin = fontMenu.getHeight() * 3;
				int delta = GameUtils.screenWidth / 10;
				int top = GameUtils.screenHeight / 2 - margin;

				renderer.drawPanel(g, delta, top, GameUtils.screenWidth - (delta * 2), margin * 2);

				int y = top;
				if(!board.campaignMode)
				{
					// Outside campaign mode one line fewer is drawn, so the text starts three
					// quarters of a line lower.
					y += fontMenu.getHeight() / 2 + fontMenu.getHeight() / 4;
				}
				g.setFont(fontMenu);

				String str;
				// Level 30 gets its own message; otherwise lightup mode shows the time in seconds,
				// campaign mode the total moves, and any other case the moves of this level.
				if(board.level == 30)
				{
					str = GameUtils.getText(14);
				} else if(board.gameMode == 1)
				{
					str = GameUtils.getText(87) + (board.elapsedTime / 1000) + GameUtils.getText(44);
				} else if(board.campaignMode)
				{
					str = GameUtils.getText(48) + ": " + board.totalMoves;
				} else
				{
					str = GameUtils.getText(47) + ": " + board.levelMoves;
				}

				y += fontMenu.getHeight() / 2;
				if(board.bonus == 0)
				{
					y += fontMenu.getHeight() / 2;
				}
				GameUtils.drawShadowedString(g, str, GameUtils.screenWidth / 2, y + 1, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);

				if(board.bonus > 0)
				{
					//if the player earned a bonus
					y += fontMenu.getHeight() + fontMenu.getHeight() / 4;
					String temp;
					if(board.gameMode == 1) // lightup
					{
						temp = GameUtils.getText(89);
					} else
					{
						temp = GameUtils.getText(104);
					}
					GameUtils.drawShadowedString(g, temp + board.bonus, GameUtils.screenWidth / 2, y, 0xff3333, 0, Graphics.TOP | Graphics.HCENTER);
				}
				y += fontMenu.getHeight() + fontMenu.getHeight() / 4;
				GameUtils.drawShadowedString(g, GameUtils.getText(41) + ": " + board.levelScore, GameUtils.screenWidth / 2, y, 0xffdd55, 0, Graphics.TOP | Graphics.HCENTER);

				if(board.campaignMode)
				{
					// The total counts up in steps of score / 33: a total of 660 rises by 20 a
					// frame. Until the counter reaches the total, stateTime keeps moving forward,
					// so the 5000 ms wait starts only after the count ends.
					animCounter += board.score / 33;//count up over about 33 frames
					if(animCounter > board.score)
					{
						animCounter = board.score;
					} else if(stateTime > 0)
					{
						//if delay hasn't been reset
						stateTime = System.currentTimeMillis();
					}
					y += fontMenu.getHeight() + fontMenu.getHeight() / 4;
					GameUtils.drawShadowedString(g, GameUtils.getText(42) + animCounter, GameUtils.screenWidth / 2, y, 0xffdd55, 0, Graphics.TOP | Graphics.HCENTER);
				}

				if(System.currentTimeMillis() - stateTime > 5000L)
				{
					// Finishing level 30 marks the campaign of that mode as completed, saves the
					// settings and goes to the high score check. Any other level (after a new
					// random layout, in random mode) goes to the intro state 31.
					if(board.level == 30)
					{
						if(board.campaignMode)
						{
							if(board.gameMode == 0)
							{
								board.blockersCompleted = true;
							} else if(board.gameMode == 1)
							{
								board.lightupCompleted = true;
							}
							board.scorePending = true;
						}
						saveSettings(false);
						startNewGame();
						return;
					}
					if(board.randomMode)
					{
						board.setupRandomLevel();
					}
					setState(31);
				}
				return;
			}

			case 31:
				renderer.drawBox(g, 0, 0, GameUtils.screenWidth, GameUtils.screenWidth);

				g.setFont(fontTitle);
				// Levels are shown one-based, by adding 1, except in random mode.
				GameUtils.drawShadowedString(g, GameUtils.getText(31) + " " + (board.level + (board.randomMode ? 0 : 1)),
					GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 - fontMenu.getHeight(), 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);

				if(System.currentTimeMillis() - stateTime > 5000L)
				{
					// After 5000 ms the level starts and play begins.
					board.startLevel();
					setState(10);
				}
				return;

			case 33:
			{
				g.setFont(fontMenu);

				int baseY = GameUtils.screenHeight / 2;
				int offset = 0;
				if(board.gameMode == 2)
				{
					// In clear mode the panel is moved up by the height of the first sprite frame,
					// and the text is moved with it.
					offset = renderer.sprites.getFrame(0).height;
				}

				int x = GameUtils.screenWidth / 2 - 60;
				int y = (GameUtils.screenHeight - offset) / 2 - 32;

				renderer.drawPanel(g, x, y, 120, 64);

				if(board.gameMode == 2) // clear
				{
					animCounter += board.score / 33;//count up over about 33 frames
					if(animCounter > board.score)
					{
						animCounter = board.score;
					} else if(stateTime > 0)
					{
						//if delay hasn't been reset
						stateTime = System.currentTimeMillis();
					}

					String str;
					if(!board.timed)
					{
						// The rating depends on the cells left over after the moves: on a 6x6
						// puzzle, 25 moves leave 11, above 5 but not above 15, so text 34 is
						// shown.
						int remaining = board.puzzle.width * board.puzzle.height - board.moves;
						if(remaining > 15)
						{
							str = GameUtils.getText(33);
						} else if(remaining > 5)
						{
							str = GameUtils.getText(34);
						} else if(remaining > 0)
						{
							str = GameUtils.getText(35);
						} else
						{
							str = GameUtils.getText(36);
						}
					} else
					{
						str = GameUtils.getText(15);
					}

					GameUtils.drawShadowedString(g, str, GameUtils.screenWidth / 2, baseY - 1 - offset / 2, 0xffffff, 0, Graphics.BOTTOM | Graphics.HCENTER);
					GameUtils.drawShadowedString(g, GameUtils.getText(41) + ": " + animCounter, GameUtils.screenWidth / 2, baseY + 1 - offset / 2, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);

				} else if(board.gameMode == 1)
				{ // LIGHTUP
					if(board.mineHit)
					{
						GameUtils.drawShadowedString(g, GameUtils.getText(86), GameUtils.screenWidth / 2, baseY - 1,
							0xffffff, 0, Graphics.BOTTOM | Graphics.HCENTER);
						GameUtils.drawShadowedString(g, GameUtils.getText(15), GameUtils.screenWidth / 2, baseY + 1,
							0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
					} else
					{
						GameUtils.drawShadowedString(g, GameUtils.getText(15), GameUtils.screenWidth / 2, baseY - fontCounter.getHeight() / 2,
							0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
					}
				}
				// After the wait, clear mode ends the game through state 15 and the other modes
				// open the retry menu 12.
				if(System.currentTimeMillis() - stateTime > 5000L)
				{
					if(board.gameMode == 2)
					{
						setState(15);
					} else
					{
						setState(12);
					}
				}
				return;
			}

			case 34:
				renderer.drawGame(g);
				// The game screen stays visible for 2500 ms before the result panel 33.
				if(System.currentTimeMillis() - stateTime > 2500L)
				{
					setState(33);
				}
				return;

			case 35:
				renderer.drawGame(g);
				// The game screen stays for 5000 ms before the level-complete panel 30.
				if(System.currentTimeMillis() - stateTime > 5000L)
				{
					setState(30);
				}
				return;

			case 66:
				// The menu is reset and the loading text drawn for three frames, then the help
				// page matching the origin opens: the main help from the start menu, otherwise the
				// help of the current game mode.
				menu.reset(false, false);
				renderer.drawBackground(g);
				g.setFont(fontTitle);
				GameUtils.drawShadowedString(g, GameUtils.getText(26), GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 - fontTitle.getHeight() / 2, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);

				frameCount++;
				if(frameCount == 3)
				{
					//go to the help text matching where we came from
					if(previousState == 1)
					{
						setState(64);
					} else if(board.gameMode == 2)
					{
						setState(60);
					} else if(board.gameMode == 0)
					{
						setState(62);
					} else if(board.gameMode == 1)
					{
						setState(63);
					}
				}
				return;

			case 133:
				// After 5000 ms, a storage error seen by loadSettings, which includes the first
				// run with an empty settings store, opens the sound prompt 131. Otherwise the
				// channels are reset and the logo follows.
				if(System.currentTimeMillis() - stateTime > 5000L)
				{
					if(storageError)
					{
						setState(131);
						return;
					}
					resetScreen();
					setState(26);
				}
				return;

			case 134:
			case 254:
			{
				// The title is drawn only until the work starts; later repaints from addProgress
				// redraw just the bar over it.
				if(!progressDone)
				{
					renderer.drawBackground(g);
					g.setFont(fontTitle);
					GameUtils.drawShadowedString(g, GameUtils.getText(26), GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 - fontTitle.getHeight() / 2,
						0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
				}
				// The bar spans the middle half of the screen: with a 176 px screen it starts at x
				// 44, is 88 px wide, and 50 percent fills 44 px.
				int progressX = GameUtils.screenWidth / 4;
				int progressW = GameUtils.screenWidth - progressX - progressX;
				int progressY = GameUtils.screenHeight / 2 + fontTitle.getHeight();

				g.setColor(0x826715);
				g.drawRect(progressX - 1, progressY - 1, progressW + 1, 7);
				g.setColor(0xf5c425);
				g.fillRect(progressX, progressY, (progress * progressW) / 100, 6);

				frameCount++;
				// Waiting more than 8 frames lets the loading screen show before the blocking
				// work, and progressDone makes the work run once.
				if(frameCount > 8 && !progressDone)
				{
					if(state == 134)
					{
						//quitting...
						progressDone = true;
						SoundManager.stopChannel(1);
						quitGame();
					} else if(previousState != 20 && previousState != 19)
					{
						progressDone = true;
						//free current level resources
						renderer.gameImage = null;
						addProgress(15);
						menu.clearSprite();
						addProgress(10);
						startLoading();
						state = 10;
					} else
					{
						// Coming from name entry (20) or the high score check (19), the score is
						// saved where a name was submitted and the high score table opens.
						progressDone = true;
						//high score saved, proceed to the high score table
						resetScreen();
						if(previousState == 20)
						{
							saveScore();
							addProgress(15);
						}
						addProgress(100);
						setState(21);
						menu.selectedIndex = 0;
					}
				}
				return;
			}

			default:
				return;
		}

		//menu and text screens
		if(state >= 60 && state <= 64 || state == 4 || state == 131)
		{
			renderer.drawBackground(g);
		} else
		{
			renderer.drawMenuBackground(g);
			renderer.drawPanel(g, 8, 34, 110, 70);
		}

		menu.render(g);

		try
		{
			if(state == 4)
			{
				g.setFont(fontTitle);
				GameUtils.drawShadowedString(g, "(c) 2006 Example Studio", GameUtils.screenWidth / 2, fontTitle.getHeight() / 2, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);

				// Once the credits reach page pageCount, the settings menu 3 opens.
				if(board.page == board.pageCount)
				{
					setState(3);
				}
			}

			g.setFont(fontCounter);
			g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
			// Credits start three eighths of the way down the screen; other pages start just below
			// the menu.
			GameUtils.drawPage(
				g,
				board.page,
				GameUtils.screenWidth >> 1,
				state == 4 ? GameUtils.screenHeight * 3 >> 3 :
				menu.getHeight() + menu.topY + 3,
				0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		} catch(Exception e)
		{
		}
	}

	/**
	 * Game main menu.
	 */
	private final void setupStartMenu()
	{
		//prepare menu for use with the global anchored positions
		setupLayout(true);

		//replace a few fields
		setupCommon();

		// The start menu lists the three game modes (items 99, 98 and 100) plus entries 53 and 22,
		// with white text on a black label background.
		menu.listOffset = 0;
		menu.setAnchor(0);
		menu.hasChild = true;
		menu.labelColor = 0xffffff;
		menu.labelBackColor = 0;
		menu.dimColor = menu.titleColor = 0xffffff;
		menu.itemShadowColor = menu.titleShadowColor = 0;

		menu.setHighlightColors(LevelConfig.colorPalette, 5);

		//add the menu entries
		menu.addItem(99);
		menu.addItem(98);
		menu.addItem(100);
		menu.addItem(53);
		menu.addItem(22);

		menu.setLeftLabel(GameUtils.getText(55));
		menu.setRightLabel(GameUtils.getText(54));
	}

	/**
	 * Common layout settings for menus and text pages.
	 */
	private final void setupLayout(boolean allowTitle)
	{
		resetProgress();

		menu.reset(true, false);
		menu.hasTitle = false;

		//this value is used when wrapping text pages
		menuHeight = (GameUtils.screenHeight - (fontMenu.getHeight() * 2 + menu.topY + 3));

		//this value is used when wrapping text pages
		menuWidth = (GameUtils.screenWidth - fontMenu.getHeight());

		GameUtils.clearText();

		if(allowTitle)
		{
			//the most common
			menu.selectedIndex = 0;
			menu.setLeftLabel(GameUtils.getText(55));
			menu.setRightLabel(GameUtils.getText(18));
		} else
		{
			// Text pages always open at page 0, and their labels differ from those of the menus.
			board.page = 0;
			menu.setLeftLabel(GameUtils.getText(56));
			menu.setRightLabel(GameUtils.getText(18));
		}
	}

	private final void showCredits()
	{
		//set the appropiate state and clear the title
		setupLayout(false);
		menu.title = "";

		//fill the rest of the space with credits ...
		board.pageCount = GameUtils.wrapText(credits, menuWidth, menuHeight, fontCounter, 2);
	}

	private final void showMainHelp()
	{
		setupLayout(false);
		menu.title = GameUtils.getText(22);
		board.pageCount = GameUtils.wrapText(GameUtils.getText(1), menuWidth, menuHeight, fontCounter, 2);
	}

	private final void showClearHelp()
	{
		setupLayout(false);
		menu.title = GameUtils.getText(22);
		board.pageCount = GameUtils.wrapText(GameUtils.getText(2), menuWidth, menuHeight, fontCounter, 2);
	}

	private final void showBlockersHelp()
	{
		setupLayout(false);
		menu.title = GameUtils.getText(22);
		board.pageCount = GameUtils.wrapText(GameUtils.getText(4), menuWidth, menuHeight, fontCounter, 2);
	}

	private final void showLightupHelp()
	{
		setupLayout(false);
		menu.title = GameUtils.getText(22);
		board.pageCount = GameUtils.wrapText(GameUtils.getText(3), menuWidth, menuHeight, fontCounter, 2);
	}

	private final void setupPuzzleMenu()
	{
		//reset menu
		setupLayout(true);

		menu.setAnchor(5);
		menu.title = GameUtils.getText(99);

		//fill with text
		menu.addItem(7);
		menu.addItem(8);
		menu.addItem(77);
		menu.addItem(22);

		// Building the plain puzzle menu leaves continue mode, so items 7 and 8 start a game
		// again.
		continueMode = false;
	}

	private final void setupContinueMenu()
	{
		//reset menu
		setupLayout(true);

		menu.title = GameUtils.getText(77);

		//fill with text
		menu.addItem(7);
		menu.addItem(8);

		// In continue mode, items 7 and 8 choose which clear table (untimed or timed) onMenuAction
		// shows instead of starting a game.
		continueMode = true;
	}

	private final void setupBlockersMenu()
	{
		setupLayout(true);
		menu.title = GameUtils.getText(98);
		// The blockers menu offers continue only from a saved level above 1 that has not been
		// completed, and the random game and level pick only once a level above 1 was reached.
		board.campaignMode = false;
		board.randomMode = false;
		board.level = 1;
		if(blockersContinueLevel > 1 && !board.blockersCompleted)
		{
			menu.addItem(28);
		}
		menu.addItem(11);
		if(blockersLevel > 1)
		{
			menu.addItem(59);
			// The level picker ranges from 1 up to the highest blockers level reached.
			menu.addItemWithRange(58, (short) 1, blockersLevel, false, GameUtils.getText(58), "");
		}
		menu.addItem(77);
		menu.addItem(22);
	}

	private final void setupLightupMenu()
	{
		setupLayout(true);
		menu.title = GameUtils.getText(100);
		board.campaignMode = false;
		board.level = 1;
		if(lightupContinueLevel > 1 && !board.lightupCompleted)
		{
			menu.addItem(28);
		}
		menu.addItem(11);
		if(lightupLevel > 1)
		{
			menu.addItemWithRange(58, (short) 1, lightupLevel, false, GameUtils.getText(58), "");
		}
		menu.addItem(77);
		menu.addItem(22);
	}

	/**
	 * Common menu fonts and spacing.
	 */
	private final void setupCommon()
	{
		menu.reset(true, true);
		menu.selectedIndex = 0;
		menu.labelYOffset = 4;
		menu.topY = 0;
		menu.font = fontMenu;
		menu.dimFont = fontCounter;
		menu.labelFont = fontCounter;
		menu.rowSpacing = menu.labelYOffset;
		menu.marginY = 1;
		// Menus using a font 10 px high or smaller move their list up by 5 px.
		menu.listOffset = menu.font.getHeight() > 10 ? 0 : -5;
	}

	/**
	 * In-game options menu.
	 */
	private final void setupOptions()
	{
		setupCommon();

		menu.title = GameUtils.getText(60);
		menu.hasTitle = true;
		menu.dimColor = menu.titleColor = 0xffffff;
		menu.itemShadowColor = menu.titleShadowColor = 0;
		menu.setHighlightColors(LevelConfig.colorPalette, 5);
		menu.setAnchor(0);

		menu.addItem(28);
		menu.addItem(61);
		menu.addItem(62);

		if(!GameUtils.soundEnabled)
		{
			// The sound item shows 85 while sound is off and 84 while it is on; onMenuAction swaps
			// it on each use.
			menu.addItemWithRange(85, (short) 0, (short) 0, false, null, null);
		} else
		{
			menu.addItemWithRange(84, (short) 0, (short) 0, false, null, null);
		}

		menu.addItem(22);

		menu.setLeftLabel(GameUtils.getText(63));
		menu.setRightLabel(GameUtils.getText(18));
	}

	/**
	 * Sound on/off prompt.
	 */
	private final void setupSoundPrompt()
	{
		setupCommon();

		menu.title = GameUtils.getText(64);
		menu.hasTitle = true;
		menu.hasChild = false;
		menu.centered = true;

		// The prompt list is moved up by a seventh of the screen height and centred.
		menu.listOffset = -GameUtils.screenHeight / 7;

		menu.setAnchor(0);
		menu.labelColor = 0xffffff;
		menu.labelBackColor = 0;
		menu.dimColor = menu.titleColor = 0xffffff;
		menu.itemShadowColor = menu.titleShadowColor = 0;

		menu.setHighlightColors(LevelConfig.colorPalette, 5);
		menu.setAnchor(0);
		menu.addItem(65);
		menu.addItem(66);

		menu.setLeftLabel(GameUtils.getText(17));
	}

	/**
	 * Menu shown after a failed level.
	 */
	private final void setupRetryMenu()
	{
		menu.reset(true, false);

		menu.addItem(29);
		menu.addItem(62);

		menu.clearLabels();
		menu.setLeftLabel(GameUtils.getText(55));
	}

	/**
	 * Exit confirmation.
	 */
	private final void setupExitConfirm()
	{
		menu.reset(true, false);
		menu.topY = 0;
		menu.hasTitle = false;
		menu.title = GameUtils.getText(73);

		menu.addItem(74);
		menu.addItem(75);

		menu.selectedIndex = 0;
		menu.clearLabels();
		menu.setLeftLabel(GameUtils.getText(55));
		menu.setRightLabel(GameUtils.getText(18));
	}

	/**
	 * Settings: sound on/off.
	 */
	private final void setupSettings(boolean allowTitle)
	{
		menu.reset(allowTitle, false);
		menu.hasTitle = false;
		menu.title = GameUtils.getText(53);
		menu.selectedIndex = 0;

		//add new items
		if(!GameUtils.soundEnabled)
		{
			menu.addItemWithRange(85, (short) 0, (short) 0, false, null, null);
		} else
		{
			menu.addItemWithRange(84, (short) 0, (short) 0, false, null, null);
		}
		menu.addItem(83);

		menu.setLeftLabel(GameUtils.getText(55));
		menu.setRightLabel(GameUtils.getText(18));
	}

	/**
	 * Drops the current puzzle and goes to the high score check.
	 */
	public final void startNewGame()
	{
		renderer.reset();
		board.puzzle = null;
		board.puzzleData = null;
		menu.selectedIndex = 0;
		SoundManager.stopChannel(1);
		setState(19);
	}

	/**
	 * Behaviour for all game menu items.
	 */
	public final void onMenuAction(String title, Integer action)
	{
		switch(action.intValue())
		{
			case 7:
			case 8:
				//8 plays with the timer
				board.timed = action.intValue() == 8;
				board.score = 0;
				if(continueMode)
				{
					// In continue mode the choice only selects a table: music stops and the high
					// score table for that timing opens.
					SoundManager.stopChannel(1);
					setState(21);
					return;
				}
				board.campaignMode = true;
				menu.reset(true, false);
				setState(10);
				return;

			case 11:
				board.campaignMode = true;
				board.level = 1;
				if(board.gameMode == 0)
				{
					// A new campaign resets the saved continue level of its mode to 1 and stores
					// it at once.
					blockersContinueLevel = 1;
				} else if(board.gameMode == 1)
				{
					lightupContinueLevel = 1;
				}
				board.totalMoves = 0;
				board.score = 0;
				menu.reset(true, false);
				setState(10);
				saveSettings(false);
				return;

			case 22:
				resetProgress();
				// State 66 shows the loading text for a few frames and then the help page chosen
				// by where it came from.
				setState(66);
				return;

			case 28:
				if(board.puzzle == null)
				{
					// Continuing loads the saved score and level of the current mode and loads it
					// right away; with a puzzle still held, play just resumes.
					board.campaignMode = true;
					board.puzzleData = null;
					if(board.gameMode == 0)
					{
						board.score = board.blockersScore;
						board.level = blockersContinueLevel;
					} else if(board.gameMode == 1)
					{
						board.score = board.lightupScore;
						board.level = lightupContinueLevel;
					}
					startLoading();
					menu.reset(true, false);
				}
				setState(10);
				return;

			case 29:
				board.puzzle = null;
				menu.reset(true, false);
				setState(10);
				return;

			case 52:
				setState(2);
				return;

			case 53:
				setState(3);
				return;

			case 54:
				if(state == 1)
				{
					// Item 54 acts only on the start menu, where it opens the exit confirmation.
					setState(25);
					return;
				}
				break;

			case 58:
				board.score = 0;
				board.totalMoves = 0;
				// The chosen level comes from the range item, and score, moves and the loaded
				// puzzle are cleared first.
				board.level = menu.selectedValue();
				board.puzzle = null;
				board.puzzleData = null;
				renderer.offset = 0;
				menu.reset(true, false);
				setState(10);
				return;

			case 59:
				board.randomMode = true;
				board.score = 0;
				menu.reset(true, false);
				setState(10);
				return;

			case 61:
				board.puzzle = null;
				board.puzzleData = null;
				menu.reset(true, false);
				setState(10);
				return;

			case 62:
				// In the retry menu (state 12) item 62 ends the game; elsewhere it opens the exit
				// confirmation.
				if(state == 12)
				{
					startNewGame();
					return;
				}
				setupExitConfirm();
				return;

			case 65:
				GameUtils.soundEnabled = true;
				menu.selectedIndex = 0;
				saveSettings(false);
				resetScreen();
				setState(26);
				return;

			case 66:
				GameUtils.soundEnabled = false;
				menu.selectedIndex = 0;
				saveSettings(false);
				setState(26);
				return;

			case 67:
				setState(13);
				return;

			case 68:
				GameUtils.languageIndex = 1;
				saveSettings(false);
				setState(3);
				return;

			case 69:
				GameUtils.languageIndex = 0;
				saveSettings(false);
				setState(3);
				return;

			case 70:
				GameUtils.languageIndex = 2;
				saveSettings(false);
				setState(3);
				return;

			case 71:
				GameUtils.languageIndex = 3;
				saveSettings(false);
				setState(3);
				return;

			case 74:
				// Confirming while in the options (state 9) ends the game; otherwise the quit
				// screen 134 runs and its paint calls quitGame.
				if(state == 9)
				{
					startNewGame();
					return;
				}
				resetProgress();
				setState(134);
				return;

			case 75:
				if(state == 9)
				{
					setupOptions();
					return;
				}
				setState(2);
				return;

			case 76:
				setState(2);
				return;

			case 77:
				menu.selectedIndex = 0;
				// In clear mode the table is picked through the continue menu, since untimed and
				// timed games keep separate tables.
				if(board.gameMode == 2)
				{
					setupContinueMenu();
					return;
				}
				SoundManager.stopChannel(1);
				setState(21);
				return;

			case 83:
				setState(4);
				break;

			case 84:
				GameUtils.soundEnabled = false;
				saveSettings(false);
				// Outside the options screen the menu music stops at once; the swapped item then
				// shows the "sound off" choice.
				if(state != 9)
				{
					SoundManager.stopChannel(1);
				}
				menu.setSelectedValue(85);
				return;

			case 85:
				GameUtils.soundEnabled = true;
				saveSettings(false);
				if(state != 9)
				{
					// From the menus the music restarts; during a game the channels of the current
					// mode are started again.
					resetScreen();
					SoundManager.playMusic(1, true);
				} else
				{
					loadResources(board.gameMode);
				}
				menu.setSelectedValue(84);
				return;

			case 98:
				board.gameMode = 0;
				menu.reset(true, false);
				setState(28);
				return;

			case 99:
				board.campaignMode = true;
				board.gameMode = 2;
				board.timed = false;
				menu.reset(true, false);
				setState(27);
				return;

			case 100:
				board.gameMode = 1;
				menu.reset(true, false);
				setState(29);
				return;

			default:
				break;
		}
	}

	private final void quitGame()
	{
		try
		{
			// Sound is disabled before the music stops, the bar fills and the MIDlet exits; any
			// failure in the sound steps is ignored.
			GameUtils.soundEnabled = false;
			SoundManager.stopChannel(1);
			addProgress(10);
			addProgress(10);
		} catch(Exception inner)
		{
		}
		addProgress(100);
		midlet.exitApp();
	}

	/**
	 * High score table.
	 */
	private final void setupHighScoreTable()
	{
		// Defaults are written first, so a store that has never been used still shows a full
		// table.
		buildHighScores(board.gameMode);
		loadHighScores(board.gameMode);

		//setup menu
		menu.reset(true, false);
		menu.hasTitle = true;
		menu.title = GameUtils.getText(77);

		renderer.reset();

		menu.setLeftLabel(GameUtils.getText(63));
		menu.setRightLabel(GameUtils.getText(54));
	}

	/**
	 * Fills the record store with default entries when it has fewer than five.
	 */
	private final void buildHighScores(byte gameMode)
	{
		String name;
		// Each mode has its own store, and timed clear games use a separate one from untimed ones.
		if(gameMode == 2)
		{
			if(board.timed)
			{
				name = "apd_clear2";
			} else
			{
				name = "apd_clear";
			}
		} else if(gameMode == 0)
		{
			name = "apd_blockers";
		} else
		{
			name = "apd_lightup";
		}
		RecordList list = new RecordList(currentScore, 5, name);

		String[] names =
		{
			"ZED", "KAI", "LOU", "REX", "VIC"
		};

		int[] levels =
		{
			15, 12, 9, 6, 3
		};

		// Untimed clear defaults get level 0 for every entry; the check inside the loop below also
		// zeroes each level for the timed clear store.
		if(name == "apd_clear")//clear
		{
			levels = new int[]
			{
				0, 0, 0, 0, 0
			};
		}

		int[] scores =
		{
			1500, 1200, 900, 600, 300
		};

		int k = 0;
		int j;
		if(list.count < 5)
		{
			// The loop starts at count - 1: an empty store gets five default entries (j from 0 to
			// 4), while a store holding 3 gets the defaults for j from 2 to 4.
			for(j = list.count - 1; j < 5; j++)
			{
				if(j >= 0 && j < 5)
				{
					if(name == "apd_clear" || name == "apd_clear2")
					{
						levels[k] = 0;
					}
					// Default scores are a third of the listed values: 500, 400, 300, 200, 100.
					list.insertItem(new ScoreEntry(names[k], levels[k], scores[k] / 3));
					k++;
				}
			}
			list.saveToStore(name, true);
		}
	}

	public final void loadHighScores(byte gameMode)
	{
		String name;
		if(gameMode == 2)
		{
			if(board.timed)
			{
				name = "apd_clear2";
			} else
			{
				name = "apd_clear";
			}
		} else if(gameMode == 0)
		{
			name = "apd_blockers";
		} else
		{
			name = "apd_lightup";
		}
		try
		{
			// The entries are copied into new ScoreEntry objects; a failure leaves highScores and
			// recordCount as they were.
			RecordList list = new RecordList(currentScore, 5, name);
			recordCount = list.count;
			highScores = new ScoreEntry[recordCount];

			ScoreEntry entry;
			for(int j = 0; j < list.count; j++)
			{
				entry = list.items[j];
				highScores[j] = new ScoreEntry(entry.getName(), entry.getLevel(), entry.getScore());
			}
		} catch(Exception e)
		{
		}
	}

	public final void saveScore()
	{
		String name;
		if(board.gameMode == 2)
		{
			if(board.timed)
			{
				name = "apd_clear2";
			} else
			{
				name = "apd_clear";
			}
		} else if(board.gameMode == 0)
		{
			name = "apd_blockers";
		} else
		{
			name = "apd_lightup";
		}

		// The flag is cleared before writing, so the several callers reached after name entry
		// (leaving state 20 and the loading screen) insert the score only once.
		if(!nameSubmitted)
		{
			return;
		}
		nameSubmitted = false;

		RecordList list = new RecordList(currentScore, 5, name);
		// Underscores used as blanks during entry become spaces; the entry stores the board's
		// level and score.
		list.insertItem(new ScoreEntry(recordName.replace('_', ' '), board.level, board.score));

		list.saveToStore(name, false);
	}

	/**
	 * Loads the saved settings and progress.
	 */
	public final void loadSettings()
	{
		RecordStore store = null;
		RecordEnumeration e = null;
		try
		{
			// The first record holds 8 shorts, 2 booleans and 2 bytes, 20 bytes in all, in the
			// order saveSettings writes them.
			store = RecordStore.openRecordStore("apd_cfg", true);
			e = store.enumerateRecords(null, null, false);
			ByteArrayInputStream bais = new ByteArrayInputStream(e.nextRecord());
			DataInputStream dis = new DataInputStream(bais);
			try
			{
				blockersLevel = dis.readShort();
				lightupLevel = dis.readShort();
				blockersContinueLevel = dis.readShort();
				lightupContinueLevel = dis.readShort();
				board.reservedScore = dis.readShort();
				board.totalMoves = dis.readShort();
				board.lightupScore = dis.readShort();
				board.blockersScore = dis.readShort();
				board.blockersCompleted = dis.readBoolean();
				board.lightupCompleted = dis.readBoolean();
				GameUtils.soundEnabled = dis.readByte() > 0;
				GameUtils.languageIndex = dis.readByte();
			} catch(IOException inner)
			{
				// A short or damaged record keeps whatever was read, raises each level below 2 to
				// 1, and turns sound off with the default language.
				if(blockersLevel < 2)
				{
					blockersLevel = 1;
				}
				if(lightupLevel < 2)
				{
					lightupLevel = 1;
				}
				if(blockersContinueLevel < 2)
				{
					blockersContinueLevel = 1;
				}
				if(lightupContinueLevel < 2)
				{
					lightupContinueLevel = 1;
				}

				storageError = true;
				GameUtils.soundEnabled = false;
				GameUtils.languageIndex = GameUtils.defaultLanguage;
			}
		} catch(RecordStoreException me)
		{
			// A store with no record makes nextRecord throw, so defaults are set and
			// saveSettings(true) adds the first record.
			blockersLevel = 1;
			lightupLevel = 1;
			blockersContinueLevel = 1;
			lightupContinueLevel = 1;
			board.totalMoves = 0;
			GameUtils.soundEnabled = false;
			storageError = true;
			GameUtils.languageIndex = GameUtils.defaultLanguage;
			saveSettings(true);
		}
		try
		{
			// The enumeration and the store are released after either path; a failure here only
			// raises storageError.
			if(e != null)
			{
				e.destroy();
			}
			if(store != null)
			{
				store.closeRecordStore();
			}
		} catch(RecordStoreException me)
		{
			storageError = true;
		}
	}

	/**
	 * Saves current options to disk.
	 */
	public final void saveSettings(boolean add)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("apd_cfg", true);
			//write new settings
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try
			{
				// The field order must match loadSettings exactly, or every later field is read
				// from the wrong bytes.
				dos.writeShort(blockersLevel);
				dos.writeShort(lightupLevel);
				dos.writeShort(blockersContinueLevel);
				dos.writeShort(lightupContinueLevel);
				dos.writeShort(board.reservedScore);
				dos.writeShort(board.totalMoves);
				dos.writeShort(board.lightupScore);
				dos.writeShort(board.blockersScore);
				dos.writeBoolean(board.blockersCompleted);
				dos.writeBoolean(board.lightupCompleted);
				dos.writeByte(GameUtils.soundEnabled ? 1 : 0);
				dos.writeByte(GameUtils.languageIndex);

				byte[] buffer = baos.toByteArray();
				// With add true a new record is appended; otherwise record id 1, the one
				// loadSettings reads first, is overwritten.
				if(add)
				{
					store.addRecord(buffer, 0, buffer.length);
				} else
				{
					store.setRecord(1, buffer, 0, buffer.length);
				}
			} catch(IOException inner)
			{
			}
			store.closeRecordStore();
		} catch(Exception e)
		{
		}
	}

	/**
	 * Marks a message as shown while a menu or text screen is active.
	 */
	public final void showMessage()
	{
		switch(state)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 13:
			case 25:
			case 27:
			case 28:
			case 29:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
				// Messages are flagged only in menu and text states; paint then draws the message
				// over everything until a key is pressed.
				messageShown = true;
				break;

			default:
				break;
		}
	}

	/**
	 * Stops the menu music while a menu or text screen is active.
	 */
	public final void stopMenuMusic()
	{
		switch(state)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 13:
			case 25:
			case 27:
			case 28:
			case 29:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
				// Only menu and text states stop channel 1; game states keep their sound.
				SoundManager.stopChannel(1);
				break;

			default:
				break;
		}
	}

	public final void playPendingMusic()
	{
		if(GameUtils.soundEnabled)
		{
			// Pending music plays only while sound is enabled.
			SoundManager.playPending();
		}
	}
}
