/*
 * Parses the mode and stage from the command line, validates them and loads the archive, language
 * variant and saved profile. It then wires the shared sequencer to the display, generator and
 * battle before entering shop, play or battle. A timer loop calls the synchronized frame method
 * every speed milliseconds. Each frame advances the input flags and the frame counter, clears the
 * screen and runs one mode method. A mode method returns false when the mode ends, and the game
 * then adds the earned gold and saves. AWT key and window listeners lock the same object, so input
 * and suspension never change state partway through a frame.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The start: opens the window, loads init.dat and the profile, and runs one mode (shop, play N or
 * battle) every speed ms. The save file goes to the folder named by the system property
 * game.saveDir, by default the working directory.
 */
public final class main
{
  public String saveDir = System.getProperty("game.saveDir", ".");
  public SpriteArchive display = new SpriteArchive();
  public DjSequencer sequencer = new DjSequencer();
  public Generator generator = new Generator();
  public PurchaseMenu shop = new PurchaseMenu();
  public PlayMode play = new PlayMode();
  public BattleSlot battle = new BattleSlot();
  public EnemyData enemy;
  public String mode;
  public int stage;
  public int requested; // the last state the game was asked for
  public boolean suspended;
  public volatile boolean running = true;
  public Frame frame;
  public Canvas canvas;

  public static void main(String[] args) throws Exception
  {
    main game = new main();
    // Without arguments the game starts in the shop, and stage defaults to 2.
    String mode = args.length > 0 ? args[0] : "shop";
    int stage = args.length > 1 ? Integer.parseInt(args[1]) : 2;
    if (!game.setup(mode, stage))
    {
      System.err.println("usage: java -jar target/game.jar shop | play N (N 2..10) | battle");
      System.exit(2);
    }
    game.open();
    game.run();
  }

  /**
   * Loads the archive, picks the language variant, turns sound and vibration on, loads the
   * profile and enters the mode.
   */
  public final boolean setup(String mode, int stage)
  {
    this.mode = mode;
    this.stage = stage;
    // The arguments are checked before the archive loads, so a bad mode fails fast with the usage
    // message.
    if (!mode.equals("shop") && !mode.equals("battle") && !(mode.equals("play") && stage >= 2 && stage <= 10))
    {
      return false;
    }
    if (!display.load(this))
    {
      System.err.println("init.dat cannot be read");
      return false;
    }
    // max turns a negative detected variant into variant 0.
    display.selectVariant(SpriteArchive.max(display.detectVariant(), 0));
    display.soundEnabled = true;
    display.vibrationEnabled = true;
    display.effects.initialize(display);
    sequencer.display = display;
    sequencer.stats = generator;
    sequencer.game = this;
    sequencer.battle = battle;
    int[] words = new int[Generator.WORDS];
    // If no save words can be read, the generator keeps its initial values.
    if (display.readSaveWords(words, Generator.WORDS))
    {
      generator.unpack(words);
    }

    if (mode.equals("shop"))
    {
      display.ensureSprite(44);
      display.ensureSprite(47);
      shop.open(sequencer, display, generator);
    }
    else if (mode.equals("play"))
    {
      play.init(display);
      generator.fillCrate(sequencer, display);
      display.ensureSprite(72);
      display.ensureSprite(122);
      play.begin(sequencer, display, generator, stage);
      play.startSlot(sequencer, generator, 0, 0);
    }
    else
    {
      enemy = new EnemyData(display);
      sequencer.tempo = 3;
      // For each of the four slots, the player's tile comes from the generator and the rival's
      // pick is a random index within the enemy's column for that slot.
      for (int slot = 0; slot < 4; slot = slot + 1)
      {
        sequencer.tileColumns[slot] = generator.pickTile(sequencer, display, slot);
        sequencer.rivalPicks[slot] = display.randomBelow(enemy.tileColumns[slot].length);
      }
      display.ensureSprite(101);
      display.ensureSprite(111);
      battle.initTables(display);
      battle.enter(sequencer, display);
    }
    return true;
  }

  /**
   * Asks the game for a state; 25 ends the gig.
   */
  public final void update(int state)
  {
    requested = state;
  }

  public final void save()
  {
    int[] words = new int[Generator.WORDS];
    generator.pack(words);
    display.writeSaveWords(words, Generator.WORDS);
  }

  /**
   * Runs one frame of the mode and draws it; false once the mode has ended.
   */
  public final synchronized boolean frame(int elapsed)
  {
    // Input flags are updated before any mode logic, so keys pressed since the last frame count in
    // this one. The clip is then reset and the whole screen is filled before drawing.
    display.updateFlags(elapsed);
    sequencer.frameCounter = sequencer.frameCounter + elapsed;
    display.setClipRect(0, 0, 0, 0);
    display.fillBox(0, 0, display.width, display.height, 0, 0);
    if (mode.equals("shop"))
    {
      return shopFrame(elapsed);
    }
    if (mode.equals("play"))
    {
      return playFrame(elapsed);
    }
    return battleFrame(elapsed);
  }

  public final boolean shopFrame(int elapsed)
  {
    shop.handleInput(sequencer, display, generator, elapsed, display.maskActiveFlags(0x2A8F, 0));
    // The purchase is saved in the same frame, so the gold just spent is written at once.
    if (display.hasActiveFlag(1040))
    {
      shop.purchase(sequencer, generator);
      save();
    }
    display.drawSpriteFlags(44, 5, 60, 9);
    shop.draw(sequencer, display, generator, 5, 60);
    display.setCurrentSlot(130);
    // Formats entry 372 with the current gold into entry 973, then draws it centred in white,
    // 0xFFFFFF.
    display.source.format(display.entries[973], display.entries[372], generator.gold);
    display.drawEntryBasic(973, display.width / 2, 30, 16777215, 18);
    return true;
  }

  public final boolean playFrame(int elapsed)
  {
    if (play.phase == 1 || play.phase == 2)
    {
      if (display.hasActiveFlag(520))
      {
        // Steps the focus back one of 12 slots with wrap-around: 0 becomes 11. Adding 11 keeps the
        // modulo non-negative.
        play.startSlot(sequencer, generator, (sequencer.focus + 11) % 12, 1);
      }
      else if (display.hasActiveFlag(2052))
      {
        play.startSlot(sequencer, generator, (sequencer.focus + 1) % 12, 1);
      }
    }
    if (display.hasActiveFlag(1040))
    {
      play.handleCommand(sequencer, display, generator, 1);
    }
    if (display.hasActiveFlag(32))
    {
      play.handleCommand(sequencer, display, generator, 2);
    }
    // Scored hits play one a beat from frameCounter 0.
    int beat = 60000 / sequencer.tempos[sequencer.tempo];
    // Hit k is due once frameCounter reaches k beats. For example, a tempo value of 120 gives a
    // beat of 500 ms, so hit 3 is due at 1500.
    if (play.hitsSoFar < play.pendingHits && sequencer.frameCounter >= play.hitsSoFar * beat)
    {
      sequencer.dialog.addItem(play.nextHit(sequencer, play.hitsSoFar));
      // Stars are the capped progress as a percentage, in steps of 33. For example, 50 of 100
      // gives 1 star and a full goal gives 3.
      sequencer.dialog.setStars(SpriteArchive.min(play.progress, play.goalValue) * 100 / play.goalValue / 33);
      if (play.hitsSoFar == play.pendingHits)
      {
        play.unlock();
      }
    }
    // atEnd becomes true once every pending hit has been added.
    sequencer.atEnd = play.hitsSoFar >= play.pendingHits;
    if (play.phase == 5 && play.waitTicks == 0)
    {
      play.phase = play.lastPhase;
    }
    boolean going = play.update(sequencer, display, generator, elapsed);

    display.drawSpriteFlags(122, 60, 40, 9);
    play.trackState.drawNotes(display, 0, 0);
    play.drawLevels(sequencer, display, generator, 60, 40);
    play.drawStatus(sequencer, display, generator, 0, 16);
    play.drawHud(display, 0, 0);
    sequencer.dialog.draw(display, 76, 290);
    // Either the mode ending or a request for state 25 closes the gig. The banked score is added
    // to gold and saved before the loop is told to stop.
    if (!going || requested == 25)
    {
      play.end(sequencer, display);
      generator.gold = generator.gold + play.bankedScore;
      save();
      System.out.println("gig over: progress " + play.progress + " of " + play.goalValue + ", score " + play.bankedScore + ", gold " + generator.gold);
      return false;
    }
    return true;
  }

  public final boolean battleFrame(int elapsed)
  {
    // beatsLeft is true while the queue still has entries between head and tail.
    sequencer.beatsLeft = battle.queueHead < battle.queueTail;
    battle.scanQueue(sequencer, display, elapsed);
    boolean going = battle.tick(sequencer, display, elapsed);
    // A result is applied once and then cleared, and inputTime is stamped with the current frame
    // counter.
    if (sequencer.pendingResult != 0)
    {
      battle.applyDamage(sequencer, sequencer.pendingResult);
      sequencer.pendingResult = 0;
      sequencer.inputTime = sequencer.frameCounter;
    }
    display.drawSpriteFlags(101, 0, 100, 9);
    battle.draw(sequencer, display, 50, 100);
    battle.drawHud(sequencer, display, 20, 100);
    battle.drawSelection(sequencer, display, enemy, 0, 40);
    if (!going)
    {
      battle.exit(display);
      generator.gold = generator.gold + battle.damage;
      save();
      System.out.println("battle over: damage " + battle.damage + ", average " + battle.average + ", gold " + generator.gold);
      return false;
    }
    return true;
  }

  /**
   * Iconifying the window suspends the gig; restoring it resumes it.
   */
  public final synchronized void suspend(boolean iconified)
  {
    // Only the play mode reacts, and a repeat of the current state is ignored, so two iconify
    // events do not end the gig twice.
    if (!mode.equals("play") || iconified == suspended)
    {
      return;
    }
    suspended = iconified;
    if (iconified)
    {
      // Ending the gig on iconify and calling begin with resuming set on restore rebuilds the gig
      // from the stage.
      play.end(sequencer, display);
      // begin's resume path lays the turn's items in again
      sequencer.dialog.itemCount = 0;
    }
    else
    {
      play.resuming = true;
      play.begin(sequencer, display, generator, stage);
    }
  }

  public final void open()
  {
    frame = new Frame("Game");
    canvas = new Canvas()
    {
      public void paint(Graphics g)
      {
        g.drawImage(display.source.backBuffer, 0, 0, null);
      }

      // Overriding update skips AWT's default background clear, so each repaint just copies the
      // back buffer and does not flicker.
      public void update(Graphics g)
      {
        paint(g);
      }
    };
    canvas.setPreferredSize(new Dimension(display.width, display.height));
    canvas.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        // Locks the same object as frame, so key bits never change while a frame is reading them.
        synchronized (main.this)
        {
          display.addFlagBits(e.getKeyCode(), true);
        }
      }

      public void keyReleased(KeyEvent e)
      {
        synchronized (main.this)
        {
          display.addFlagBits(e.getKeyCode(), false);
        }
      }
    });
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        // Only clears the flag, so the loop finishes its current iteration and then saves and
        // exits.
        running = false;
      }

      public void windowIconified(WindowEvent e)
      {
        suspend(true);
      }

      public void windowDeiconified(WindowEvent e)
      {
        suspend(false);
      }
    });
    frame.add(canvas);
    frame.setResizable(false);
    frame.pack();
    frame.setVisible(true);
    canvas.requestFocus();
  }

  /**
   * The frame loop; closing the window saves the profile and unloads.
   */
  public final void run() throws InterruptedException
  {
    while (running)
    {
      long start = System.currentTimeMillis();
      // While suspended, no frame runs, but the canvas is still repainted.
      if (!suspended && !frame(display.speed))
      {
        running = false;
      }
      canvas.repaint();
      // Sleeps for what is left of the frame time, and at least 1 ms. With a speed of 50, a 12 ms
      // frame sleeps 38 ms and a 70 ms frame sleeps 1 ms.
      Thread.sleep(SpriteArchive.max(1, display.speed - (int) (System.currentTimeMillis() - start)));
    }
    // The profile is saved on every exit, whether by closing the window or by the mode ending.
    save();
    display.unload();
    frame.dispose();
    System.exit(0);
  }
}
