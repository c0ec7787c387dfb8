/*
 * Runs a side-view climbing game on a full-screen MIDP canvas. The constructor starts one game
 * thread, and run() loops through a state machine: loading, main menu, stage banner, play, pause,
 * retry prompt and help. That thread composes each frame in an off-screen buffer and then calls
 * repaint and serviceRepaints; paint only copies the buffer and overlays text. The key handlers
 * run on the event thread and only set fields such as gameState, menuIndex, holdState and
 * releasedKey, which the loop reads on its next pass. During play each tick moves platforms and
 * discs, turns keys into nextAction, turns that into heroPhase and pendingAction, and lets
 * updatePhysics move, draw and collide the hero. Stage layouts, images and a sine table come from
 * binary resources, and the stage to continue from is kept in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas is its own Runnable. All game updates happen on the thread started in the
 * constructor, while the platform calls paint and the key handlers on its own thread, so the two
 * sides talk only through fields.
 */
class MountainCanvas extends FullCanvas implements Runnable {
    
    //图像参数常量定义
    private final byte tileWidth  = 16;     //瓦片宽度
    private final byte tileHeight = 16;     //瓦片高度


    /**
     * isBlocked compares its argument with dirLeft (1) and with 0. Its caller passes flipFlag, so
     * a hero facing right (1) checks the step toward higher x.
     */
    private final byte dirNone  = 0;
    private final byte dirLeft  = 1;
    private final byte dirUp    = 2;
    private final byte dirRight = 3;

    /**
     * The loop and the key handlers use stateLoading and stateHelp by name, but write the other
     * states as the literals 1 to 5.
     */
    private final byte stateLoading   = 0;
    private final byte stateMenuLevel = 1;
    private final byte stateMenuHelp  = 2;
    private final byte stateMenuQuit  = 3;
    private final byte stateMenuAbout = 4;
    private final byte stateMenuExtra = 5;
    private final byte stateHelp      = 6;

    private final byte pauseNone   = 0;
    private final byte pauseResume = 1;

    private final byte choiceNo = 0;
    private final byte choiceYes = 1;

    /**
     * pendingAction and nextAction mostly hold bare numbers. 1 is a swing on the hand, 2 a swing
     * on the foot, 3 and 4 flight, 5 landing, 7 a walk left, 8 a walk right and 9 a turn round.
     */
    private final byte opNone  = 0;
    private final byte opJump  = 1;
    private final byte opLeft  = 2;
    private final byte opRight = 3;
    private final byte opSwing = 4;
    private final byte opHold  = 5;
    private final byte opBack  = 6;
    
    /**
     * heroPhase takes phaseFlight (2) and phaseLand (3) by name when a flight starts. Elsewhere it
     * is set to literals such as 0, 1, 3, 4, 5 and 6.
     */
    private final byte phaseIdle   = 0;
    private final byte phaseLaunch = 1;
    private final byte phaseFlight = 2;
    private final byte phaseLand   = 3;
    private final byte phaseSlide  = 4;
    private final byte phaseStun   = 5;
    private final byte phaseFall   = 7;
    private final byte phaseWin    = 8;
    private final byte phaseEnd    = 9;

    /**
     * This is the highest selectable index of the pause menu, and of the main menu when there is
     * no save. With a save, the main menu allows one more.
     */
    private final byte menuItemCount = 2;
    
    //游戏参数量定义
    private Main game;
    private int screenWidth;
    private int screenHeight;
    /**
     * 176 / 16 = 11 columns and 208 / 16 = 13 rows of whole tiles fit on screen. drawBackground
     * adds one more column or row when the camera sits between tile edges.
     */
    private byte viewTilesX;
    private byte viewTilesY;
    
    //缓冲图像与绘图上下文
    private Image backBuffer;
    /**
     * drawBackground fills this with a snapshot of sky, clouds and tiles. renderGame can then
     * redraw a frame without walking the tile map or moving the clouds.
     */
    private Image mapImage;
    private Graphics graphics;  //缓冲绘图
    private Graphics mapBuffer;
    
    //游戏状态参数定义
    private RecordStore recordStore = null;
    /**
     * Refreshed whenever the main menu is entered. When false, the main menu hides its first entry
     * by shifting every index up by one.
     */
    private boolean hasSave = false;

    private Image[] menuImages;
    /**
     * Holds the selected entry in the main and pause menus, and the page number (0 to 3) on the
     * help screen.
     */
    private byte menuIndex;
    // 0载入 1主菜单 2进入关卡 3游戏中 4暂停菜单 5失败询问 6帮助
    private byte gameState;
    /**
     * The back key on the help screen returns to this state. Help opened from the pause menu
     * therefore leads back to the paused game.
     */
    private byte prevState;
    private byte stageNumber;
    /**
     * keyReleased sets this to 1 for left, 2 for right and 3 for jump. updateInput clears it when
     * a launch consumes it, and loadStage clears it for a new stage.
     */
    private byte releasedKey;
    /**
     * Uses the same codes as releasedKey while a key is down. updateInput reacts to 1 and 2 on
     * every tick, and 3 matches none of its cases, so a jump waits for the release.
     */
    private byte holdState;

    private int mapWidth;
    private int mapHeight;
    private byte[][] mapTiles; // 地图数据（平台瓦片）
    private Image[] tileImages;
    /**
     * Top-left of the view in map pixels, kept inside the map. The tile and pixel offsets below
     * are recomputed from it each time it moves.
     */
    private int cameraX;
    private int cameraY;
    private byte tileOffsetX;
    private byte tileOffsetY;
    private byte pixelOffsetX;
    private byte pixelOffsetY;

    //角色数据参数
    private int heroX;
    private int heroY;
    /**
     * Angle in degrees, kept within 0 to 359 by the modulo steps. Spawning and landing both set it
     * to 90.
     */
    private int heroAngle;
    private int handX;
    private int handY;
    private int footX;
    private int footY;
    private int headX;
    private int headY;
    // 0左手抓圆盘 1右手抓圆盘 2、3飞出 4死亡 5过关 6站立
    private byte heroPhase;
    /**
     * Holds the step updatePhysics carries out on each tick. Walking, turning and landing reset it
     * to none after one tick, while swings and flights stay in place until replaced.
     */
    private byte pendingAction;
    /**
     * Requested by updateInput or handleLanding. run() turns it into heroPhase and pendingAction
     * at the start of the next play tick, then clears it.
     */
    private byte nextAction;
    /**
     * Each stage starts with 3 lives, and fruit can raise the count back up to 3 but no higher.
     */
    private byte lives;
    private Image[] heroImages;
    /**
     * Holds, for each frame, the shift from the body centre to the sprite's top-left corner,
     * indexed like heroImages.
     */
    private byte[][] heroFrameOffsets;
    /**
     * Frames 0 to 15 are rotation frames picked from heroAngle. Frames 16 to 21 are for standing
     * and walking.
     */
    private byte heroFrame;
    /**
     * Air steering with a value of -1, 0 or 1. Each flight tick adds it to velocityX with a weight
     * that falls as the flight goes on.
     */
    private byte swingDir;

    /**
     * Holds the pivot that findTarget found, or -1 when there is none.
     */
    private short targetIndex;
    /**
     * Index into collisionBoxes of the box the hero stands on. It is -1 when the hero stands on
     * the floor band or is in the air. moveObstacles uses it to carry the hero along on a moving
     * block.
     */
    private byte landingBox;
    /**
     * The x taken from whichever body point touched a surface first. The landing step moves the
     * hero to this x.
     */
    private int landingX;
    /**
     * 0 selects the walk-left frames 19 to 21 and 1 the walk-right frames 16 to 18. The same value
     * is passed to isBlocked as the walking direction.
     */
    private byte flipFlag;
    
    private byte enemyCount;
    /**
     * Enemy waypoints are stored in pixels per stage. Each enemy walks them in order and goes from
     * the last one back to the first.
     */
    private int[] enemyX;
    private int[] enemyY;
    private byte[] enemyPathLength;
    private int[][] enemyPathX;
    private int[][] enemyPathY;
    private byte[] enemyPathIndex;
    private Image[] enemyImages;
    private byte[][] enemyFrameOffsets;


    /**
     * Per platform: x and y in pixels, then an orientation (0 stretches along x, 1 along y) and a
     * length in tiles. updateCollisionBoxes turns these into corners.
     */
    private int[][] platformData;
    /**
     * Pixel centres of map tiles 10 and 11, which the limbs can grab. addSwingPoint grows the
     * array one entry at a time while the map is read.
     */
    private int[][] swingPoints;
    private Image circleImage;

    private int platformCount;
    private int swingPointCount;
    private Image cloudImage;
    private byte cloudCount;
    /**
     * Cloud positions in map pixels. Each full frame moves them left, and they wrap around at the
     * map edge.
     */
    private int[][] cloudPositions;
    private Image blockLineImage;

    /**
     * Per block: current x and y, then end A and end B, all in pixels. The block moves one pixel
     * per tick between A and B.
     */
    private int[][] movingBlocks;
    /**
     * 0 moves the block from A toward B, and 1 moves it back toward A.
     */
    private byte[] blockDirection;
    /**
     * Per disc: centre x and y, radius in pixels, rim angle in degrees, rim x, rim y, and a mode.
     * Mode 1 keeps turning; mode 0 rests at 270° unless a limb holds it.
     */
    private int[][] rotatingObstacles;
    private int movingBlockCount;
    private int rotatingCount;

  
    /**
     * Fruit positions are in tiles. After a fruit is collected its position keeps changing while
     * it drifts off screen.
     */
    private byte[] fruitX;
    private byte[] fruitY;
    private byte fruitCount;
    /**
     * Becomes false once the fruit is collected. fruitVisible stays true until the drift carries
     * the fruit past the right edge of the screen.
     */
    private boolean[] fruitActive;
    private boolean[] fruitVisible;
    private byte[] fruitType;
    private Image[] fruitImages;
    /**
     * Counts fruit toward the next extra life and resets to 0 after every tenth fruit.
     */
    private byte collectedFruit;

    /**
     * Pixel centre of the goal tile. The stage is cleared when the head point comes within 8 px of
     * it on both axes.
     */
    private int goalX;
    private int goalY;

    /**
     * A quarter-wave table for 0° to 90°. sin and cos fold every angle onto it, and callers divide
     * the products by 100000 to get pixels.
     */
    private int[] sinTable = new int[91];
    /**
     * Start point of the current flight arc. Each flight position is computed from this point, not
     * added up step by step.
     */
    private int launchX;
    private int launchY;
    /**
     * The time value in the flight formula. It grows by 2 on every flight tick.
     */
    private int flightTicks;
    /**
     * Scaled launch speed. The flight formula moves heroX by velocityX * flightTicks / 10000
     * pixels.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Counts airborne ticks since the last bounce, relaunch or enemy hit. Those reactions wait
     * until it is above 4, which gives a short grace period.
     */
    private int stuckCounter = 0;
    
    private int collisionBoxCount ;
    /**
     * Eight ints per box: the top-left, top-right, bottom-left and bottom-right corners as x,y
     * pairs.
     */
    private int[][] collisionBoxes;

    /**
     * wallBounds[1] holds the x of the left and right walls used for collisions. floorBounds[0]
     * and floorBounds[1] are the y bands in which the left and right walls apply.
     * floorBounds[0][1] is also the floor the hero spawns and lands on when no box is underfoot.
     */
    private int[][] wallBounds;
    private int[][] floorBounds;
    /**
     * Set to -1 after a hit classified as type 2 and to 1 after type 4. The next launch halves its
     * speed, forces a sideways push in that direction, then clears it.
     */
    private byte bounceState;
    /**
     * Each entry is a vertical edge: column, first row, last row and side type, all in tiles.
     * classifyCollision reports the type; isBlocked and resolveWall use 2 and 4 like the right and
     * left walls.
     */
    private byte[][] voidTiles;
    private int voidCount;

    /**
     * Alternates between 0 and 1. Menus use it to bob the arrows, and enemies use it to pick their
     * animation frame.
     */
    private byte animFrame = 0;
    private Random random = new Random();
    /**
     * Play time counted before the latest resume. Together with startTime and pauseTime it lets
     * drawHud stop the clock during a pause.
     */
    private long elapsedBase;
    private long startTime;
    private long pauseTime;
    private Image heartImage;
    private boolean timerPaused;
    private Font font;

    /**
     * Fixes the screen at 176 by 208 and creates both off-screen buffers. The thread is started
     * last because run() begins drawing into graphics at once.
     */
    public MountainCanvas(Main game) {
        this.game = game;
        //画布大小
        screenWidth = 176;
        screenHeight = 208;
        //计算视口范围
        viewTilesX = (byte)(screenWidth / tileWidth);
        viewTilesY = (byte)(screenHeight / tileHeight);
        //创建后备缓冲
        backBuffer = Image.createImage(screenWidth, screenHeight);
        graphics = backBuffer.getGraphics();
        //设置字体
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        mapImage = Image.createImage(screenWidth, screenHeight);
        mapBuffer = mapImage.getGraphics();
        
        gameState = stateLoading;
        prevState = gameState;
        
        new Thread(this).start();
    }

    /**
     * Runs on the paint thread. It copies the finished frame, then draws labels chosen from the
     * gameState, menuIndex and heroPhase values that the game thread sets.
     */
    public void paint(Graphics gr) {
        gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        gr.setFont(font);
        
        // Stage banner shown during the one-second hold in startStage, while gameState is still 2.
        // stageNumber is zero-based, so stage 0 shows as 1.
        if(gameState == 2) {
            gr.setColor(255, 255, 255);
            gr.drawString("第" + (stageNumber+1) + "关", (screenWidth - 40) / 2, (getHeight() - 20) / 2, Graphics.TOP | Graphics.LEFT);
        }
        
        switch(gameState) {
            case 1: {
                gr.setColor(255, 255, 255);
                gr.drawString("选择", 0, 196, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 4: {
                gr.setColor(255, 255, 255);
                gr.drawString("选择", 0, 196, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // Retry prompt. The left soft key restarts the stage, and the back key returns to the
            // main menu.
            case 5: {
                gr.setColor(0, 0, 0);
                gr.fillRect(0, 0, screenWidth, screenHeight);
                gr.setColor(0, 228, 108);
                gr.drawString("再来一次？", (screenWidth - 60) / 2, (screenHeight - 12) / 2, Graphics.TOP | Graphics.LEFT);
                gr.setColor(255, 255, 255);
                gr.drawString("是", 0, 196, Graphics.TOP | Graphics.LEFT);
                gr.drawString("否", 164, 196, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // The help text is paged eight lines at a time, with menuIndex picking the page. With
            // 26 strings, page 3 holds only the last two.
            case stateHelp: {
                gr.translate(34, 34);
                gr.setColor(255, 255, 255);
                gr.fillRect(-2 ,-2, getWidth() - 68 + 4, getHeight() - 68 + 4);
                gr.setColor(0, 0, 0);
                gr.fillRect(0, 0, getWidth() - 68, getHeight() - 68);
                String[] aboutStr = {
                  "        游戏规则", 
                  "这是一款操作简单的", 
                        "动作游戏，您要控制", 
                        "泰山躲开巡逻的敌人", 
                        "、吃到美味的水果，", 
                  "爬到森林的最上面。",
                  "",
                  "        操作方式", 
                  "５键为跳跃，４键为",
                  "向左移动，６键为向",
                  "右移动。",
                  "当泰山的双手与画面", 
                  "中的圆盘接触，按住",
                  "４或６键（４键控制", 
                  "左手、６键控制右手", 
                  "）可以使泰山围绕圆", 
                  "盘旋转，松开按键泰",
                  "山则会飞出去。",
                  "",
                  "        公司介绍", 
                  "示例游戏", 
                  "开发工作室",
                  "客服电话：",
                  "000-00000000",
                  "E-MAIL：",
                  "support@studio.example"
                };
                int len = aboutStr.length;
                gr.setColor(0, 228, 108);
                // Example: page 1 draws strings 8 to 15, at y = 0, 18, …, 126 inside the framed
                // box that the translate puts at (34, 34).
                for(int i=8*menuIndex;i<Math.min(8*(menuIndex+1), len);i++) {
                    gr.drawString(aboutStr[i], 0, (i%8) * 18, Graphics.TOP | Graphics.LEFT);
                }
                gr.translate(-34, -34);
                
                // The arrows are shown only when a page exists above or below, which matches the 0
                // to 3 clamp in moveSelection.
                if(menuIndex != 0) {
                    gr.drawImage(menuImages[5], screenWidth / 2, 31, Graphics.VCENTER | Graphics.HCENTER);
                }
                if(menuIndex != 3) {
                    gr.drawImage(menuImages[6], screenWidth / 2, getHeight() - 34 + 3, Graphics.VCENTER | Graphics.HCENTER);
                }
                gr.setColor(255, 255, 255);
                gr.drawString("返回", 152, 196, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 3: {
                // Phase 5 is on screen while run() sleeps. run() has already advanced stageNumber,
                // so a value above 7 means the eighth stage was the one just cleared.
                if(heroPhase == 5) {
                    gr.setColor(0, 0, 0);
                    gr.fillRect(0, 0, screenWidth, screenHeight);
                    gr.setColor(255, 255, 255);
                    if(stageNumber > 7) {
                        gr.drawString("恭喜通关！！", (screenWidth - 72) / 2, (getHeight() - 12) / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        gr.drawString("过关！！", (screenWidth - 48) / 2, (getHeight() - 12) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                gr.setColor(255, 255, 255);
                gr.drawString("菜单", 0, 196, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }
    /**
     * Menus wrap from one end to the other, while help pages stop at 0 and 3. Example: with a save
     * the main menu has max 3, so pressing up at 0 gives 3; without a save, max is 2. Up is key
     * code -1 or the 2 key, and down is -2 or the 8 key.
     */
    private void moveSelection(int keyCode) {
        int max = 0;
        switch(gameState) {
            case 1:
                max = hasSave ? menuItemCount + 1 : menuItemCount;
                break;
            case 4:
                max = menuItemCount;
                break;
            case stateHelp:
                max = 3;
                break;
        }
        switch(keyCode) {
            case -1: 
            case 50: {
                menuIndex--;
                if(menuIndex < 0) {
                    if(gameState == stateHelp) {
                        menuIndex = 0;
                    } else {
                        menuIndex = (byte)max;
                    }
                }
                break;
            }
            case 56:
            case -2: {
                menuIndex++;
                if(menuIndex > max) {
                    if(gameState == stateHelp) {
                        menuIndex = (byte)max;
                    } else {
                        menuIndex = 0;
                    } 
                }
                break;
            }
        }
    }

    /**
     * The 4 key or left maps to 1, the 6 key or right to 2, and 5 or fire to 3. Any other key
     * clears the hold, so pressing a second key cancels a swing.
     */
    private void setHoldState(int keyCode) {
        switch(keyCode) {
            case -4:
            case 54: {
                holdState = 2;
                break;
            }
            case -3:
            case 52: {
                holdState = 1;
                break;
            }
            case -5:
            case 53: {
                holdState = 3;
                break;
            }
            default: {
                holdState = opNone;
                break;
            }
        }
    }

    /**
     * Runs on the event thread and only changes state fields; the game thread acts on them on its
     * next pass. -6 and -5 select, and -7 goes back.
     */
    protected void keyPressed(int keyCode) {
        // For keys other than select and fire, the back key leaves help or the retry prompt. Every
        // other key goes to the navigation switch at the bottom.
        if(keyCode != -6 && keyCode != -5) {
            if(keyCode == -7 && gameState == stateHelp) {
                menuIndex = 0;
                gameState = prevState;
                prevState = stateHelp;
                return;
            }
            if(keyCode == -7 && gameState == 5) {
                menuIndex = 0;
                hasSave = hasSavedGame();
                prevState = gameState;
                gameState = 1;
                return;
            }
        } else {
            switch(gameState) {
                case 1: {
                    // Without a save, the first visible entry is New game. Adding one to the index
                    // reaches the same cases as when all four entries are shown.
                    int index = menuIndex;
                    if(!hasSave) index++;
                    switch(index) {
                        case 0: 
                            // Continue reads the saved stage number, then state 2 loads that
                            // stage.
                            loadProgress();
                            prevState = gameState;
                            gameState = 2;
                            break;
                        case 1: 
                            stageNumber = 0;
                            prevState = gameState;
                            gameState = 2;
                            break;
                        case 2: 
                            menuIndex = 0;
                            prevState = gameState;
                            gameState = stateHelp;
                            break;
                        case 3: 
                            game.exitApp();
                            break;
                    }
                    break;
                }
                case 3: {
                    // During play fire is the jump key, so only the left soft key opens the pause
                    // menu. Fire continues to setHoldState below.
                    if(keyCode == -5) 
                        break;
                    menuIndex = 0;
                    // Stops the HUD clock. The next drawHud call adds the time played so far to
                    // elapsedBase.
                    timerPaused = true;
                    prevState = gameState;
                    gameState = 4;
                    break;
                }
                case 4: {
                    switch(menuIndex) {
                        case 0: 
                            // Resuming restarts the clock from now, since the time before the
                            // pause is already in elapsedBase.
                            startTime = System.currentTimeMillis();
                            timerPaused = false;
                            prevState = gameState;
                            gameState = 3;
                            break;
                        case 1: 
                            menuIndex = 0;
                            prevState = gameState;
                            gameState = stateHelp;
                            break;
                        case 2: 
                            menuIndex = 0;
                            hasSave = hasSavedGame();
                            prevState = gameState;
                            gameState = 1;
                            break;
                    }
                    break;
                }
                case 5: {
                    // Retry sends the game back to state 2, which reloads the same stage, resets
                    // lives to 3 and restarts the clock.
                    prevState = gameState;
                    gameState = 2;
                    break;
                }
            }
            // Only fire during play falls through to the switch below, where it sets holdState 3.
            if(keyCode != -5 || gameState != 3) return;
        }

       switch(gameState) {
           case 1:
           case 4:
           case stateHelp:
               moveSelection(keyCode);
               break;
           case 3:
               setHoldState(keyCode);
               break;
       }
    }

    /**
     * Turns key releases into releasedKey, which updateInput uses to launch from a grip or from
     * standing. Clearing holdState ends a swing, a walk or steering on the next tick.
     */
    protected void keyReleased(int keyCode) {
        if (gameState == 3) {
            switch(keyCode) {
                case -4: case 54: releasedKey = 2;holdState=opNone; break;
                case -3: case 52: releasedKey = 1;holdState=opNone; break;
                case -5: case 53: releasedKey = 3;holdState=opNone; break;
                default: break;
            }
        }
    }

    /**
     * Handles one state per pass. Outside play each pass sleeps 100 ms. During play there is no
     * sleep, and the pace comes from the blocking serviceRepaints calls inside updatePhysics.
     */
    public void run() {
        while(true) {
            switch(gameState) {
                case stateLoading: 
                    showLogo(); 
                    drawLoadingBar(); 
                    menuIndex = 0; 
                    hasSave = hasSavedGame();
                    prevState = gameState;
                    gameState = 1; 
                    break;
                case 1: 
                    drawMainMenu();
                    break;
                case 2: 
                    startStage(stageNumber); 
                    prevState = gameState;
                    gameState = 3;
                    break;
                case 3:
                {
                    // Death and stage clear are handled here, one tick after handleLanding or the
                    // goal test set the phase.
                    if(heroPhase == 4) {
                        prevState = gameState;
                        gameState = 5;
                        break;
                    }else if(heroPhase == 5) {
                        // The stage number is advanced before paint shows the message, so the
                        // message and the save both see the next stage.
                        stageNumber += 1;
                        if(stageNumber > 7) {
                            repaint();serviceRepaints();
                            try{
                                Thread.sleep(1000*2);
                            }catch(Exception ex){
                                
                            }
                            // After the last stage, the game returns to the menu at stage 0
                            // without writing to the record store.
                            stageNumber = 0;
                            menuIndex = 0; 
                            hasSave = hasSavedGame();
                            prevState = gameState;
                            gameState = 1; 
                            break;
                        }else {
                            // Saves the stage to start next, which Continue will then load.
                            saveProgress();
                        }
                        repaint();serviceRepaints();
                        try{
                            Thread.sleep(1000);
                        }catch(Exception ex){
                            
                        }
                        prevState = gameState;
                        gameState = 2; 
                        break;
                    }
                    // Per-tick order: obstacles move and carry a rider, input becomes nextAction,
                    // nextAction becomes phase and pendingAction, then updatePhysics moves, draws
                    // and collides the hero. That last step may set nextAction for the following
                    // tick.
                    moveObstacles();
                    updateInput();
                    switch (nextAction) {
                        case 1:
                            heroPhase = 0;
                            pendingAction = nextAction;
                            nextAction = opNone;
                            break;
                        case 2:
                            heroPhase = 1;
                            pendingAction = nextAction;
                            nextAction = opNone;
                            break;
                        case 3:
                        case 4:
                            // A launch ends any standing on a box, so moveObstacles stops carrying
                            // the hero.
                            landingBox = -1;
                            heroPhase = nextAction == opRight ? phaseFlight : phaseLand;
                            pendingAction = nextAction;
                            nextAction = opNone;
                            launchX = heroX;
                            launchY = heroY;
                            flightTicks = 0;
                            // Base launch speed is 25, or 12 just after a bounce (25 / 2 in
                            // integer division). Each velocity component is the base times the
                            // table value divided by 100.
                            int base = 25;
                            if(bounceState != 0){base /= 2;}
                            // Action 3 uses the signs as given and action 4 negates both. Example:
                            // base 25 and a cosine of 40000 give velocityX 10000 for action 3 and
                            // -10000 for action 4.
                            velocityX = pendingAction == 3 ? base * cos(heroAngle) / 100 : -base * cos(heroAngle) / 100;
                            velocityY = pendingAction == 3 ? base * sin(heroAngle) / 100 : -base * sin(heroAngle) / 100;
                            // After a bounce, the sideways speed is at least 12000 in the
                            // direction of bounceState, so the hero moves away from the wall just
                            // hit.
                            if(bounceState!=0 && Math.abs(velocityX)<12*1000){velocityX = bounceState * 12*1000;}
                            bounceState = 0;
                            break;
                        case 5:
                        case 7:
                        case 8:
                        case 9:
                            heroPhase = 6;
                            pendingAction = nextAction;
                            nextAction = opNone;
                            break;
                    }
                    updatePhysics();
                }
                    break;
                case 4: 
                    drawPauseMenu();
                    break;
                case 5:
                    repaint();serviceRepaints();
                    break;
                case stateHelp: 
                    drawHelp(); 
                    break;
            }
            // The collector is invoked on every pass, including play ticks, because each collision
            // test allocates small result arrays.
            System.gc();
            Thread.yield();
            if(gameState != 3) {
                try {
                    Thread.sleep(100);
                } catch(Exception e) {}
            }
        }
    }

    /**
     * Loads the stage, resets the clock and draws the first frame. It then holds for one second
     * while paint shows the stage banner, since gameState is still 2.
     */
    private void startStage(int stage) {
        loadStage(stage);
        elapsedBase = 0L;
        startTime = System.currentTimeMillis();
        timerPaused = false;
        updateGame();
        repaint(); 
        serviceRepaints();
        try {
            Thread.sleep(1000);
        } catch(Exception e) {}
    }

    /**
     * Draws the background, the selected label in a 90 by 18 box, and two arrows. The arrows move
     * 2 px as nextAnimFrame alternates.
     */
    private void drawMainMenu() {
        int imgIdx = menuIndex;
        // Without a save the labels shift by one, so index 0 shows image 1, the same as the index
        // change in keyPressed.
        if(!hasSave)imgIdx += 1;
        graphics.drawImage(menuImages[7], 0, 0, Graphics.TOP | Graphics.LEFT);
        // With a 208 px high canvas the box sits at (43, 142): (176 - 90) / 2 = 43 and (208 - 18)
        // * 3 / 4 = 142. The translate is undone at the end so later drawing starts at the origin
        // again.
        graphics.translate((screenWidth - 90) / 2, (getHeight() - 18) * 3 / 4);
        graphics.setColor(196, 223, 155);
        graphics.drawRect(0, 0, 90, 18);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(1, 1, 88, 16);
        graphics.drawImage(menuImages[imgIdx], 45, 9, Graphics.VCENTER | Graphics.HCENTER);
        int p = nextAnimFrame();
        graphics.drawImage(menuImages[5], 45, -5 - p*2, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(menuImages[6], 45, 23 + p*2, Graphics.VCENTER | Graphics.HCENTER);
        graphics.translate(-(screenWidth - 90) / 2, -(getHeight() - 18) * 3 / 4);
        repaint();
        serviceRepaints();
    }

    /**
     * Redraws the paused scene from mapImage, then the menu box. menuIndex 0, 1 and 2 show labels
     * 0, 2 and 4.
     */
    private void drawPauseMenu() {
        renderGame();
        graphics.translate((screenWidth - 90) / 2, (getHeight() - 18) * 3 / 4);
        graphics.setColor(196, 223, 155);
        graphics.drawRect(0, 0, 90, 18);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(1, 1, 88, 16);
        int o = 0;
        switch(menuIndex){
            case 0: o = 0; break;
            case 1: o = 2; break;
            case 2: o = 4; break;
        }
        graphics.drawImage(menuImages[o], 45, 9, Graphics.VCENTER | Graphics.HCENTER);
        int p = nextAnimFrame();
        graphics.drawImage(menuImages[5], 45, -5 - p*2, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(menuImages[6], 45, 23 + p*2, Graphics.VCENTER | Graphics.HCENTER);
        graphics.translate(-(screenWidth - 90) / 2, -(getHeight() - 18) * 3 / 4);
        repaint();
        serviceRepaints();
    }

    /**
     * paint draws the help text itself. This method only supplies the backdrop, which is the
     * frozen game when help was opened from the pause menu.
     */
    private void drawHelp() {
        if(prevState  == 4){
            renderGame();
        }else{
            graphics.drawImage(menuImages[7], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Stores the tiles just drawn into mapImage so renderGame can reuse them.
     */
    private void copyToMapBuffer() {
        mapBuffer.drawImage(backBuffer, 0, 0 , Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Restores sky, clouds and tiles from the last snapshot, covering whatever the buffer held
     * before.
     */
    private void flushMapBuffer() {
        graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repaints the scene without moving clouds or fruit and without the pickup test. Enemies still
     * step, since drawEnemies moves them, and fruits are not drawn. Both this method and
     * updateGame draw while holding the canvas lock.
     */
    private void renderGame() {
        synchronized(this) {
            flushMapBuffer();
            drawObstacles();
            drawHero();//绘制角色
            drawEnemies();//绘制其他生物
            drawHud();//绘制生命值与计时
        }
    }

    /**
     * Draws a full frame: tiles and clouds are redrawn and stored, collected fruit drifts, enemies
     * step, and then fruit pickup is tested.
     */
    private void updateGame() {
        synchronized(this) {
            drawBackground();//绘制背景
            drawObstacles();
            drawFruits();
            drawHero();//绘制角色
            drawEnemies();//绘制其他生物
            drawHud();//绘制生命值与计时
            
            for(int i = 0; i < fruitCount; i++) {
              if(fruitActive[i]) {
              // A fruit is taken when any of the four body points lies in its tile. Example: a
              // point at (40, 90) lies in tile (2, 5).
              if((heroX / tileWidth == fruitX[i] && heroY / tileHeight == fruitY[i]) ||
                 (handX / tileWidth == fruitX[i] && handY / tileHeight == fruitY[i]) ||
                 (footX / tileWidth == fruitX[i] && footY / tileHeight == fruitY[i]) ||
                 (headX / tileWidth == fruitX[i] && headY / tileHeight == fruitY[i])) {
                            fruitActive[i] = false;
                            collectedFruit += 1;
                            // Every tenth fruit gives back a life, capped at 3.
                            if(collectedFruit >= 10){
                                lives++;
                                if(lives>3) lives=3;
                                collectedFruit = 0;
                            }
                        }
              }                    
            }
        }
    }

    private void drawBackground() {
        graphics.setColor(82, 216, 253);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        scrollClouds();
        // When the camera is between tile edges, a partial column and row show at the far edges.
        // Example: cameraX 40 gives tileOffsetX 2 and pixelOffsetX 8, so 12 columns are drawn
        // starting at x = -8.
        int columns = pixelOffsetX > 0 ? viewTilesX + 1 : viewTilesX;
        int rows = pixelOffsetY > 0 ? viewTilesY + 1 : viewTilesY;

        for(int i = 0; i < columns; i++) {
            for(int j = 0; j < rows; j++) {
                try {
                    // A tile value of 0 or below is empty, which is why tileImages[0] is never
                    // filled.
                    if(mapTiles[tileOffsetX + i][tileOffsetY + j] > 0) {
                        graphics.drawImage(tileImages[mapTiles[tileOffsetX + i][tileOffsetY + j]], i * tileWidth - pixelOffsetX, j * tileHeight - pixelOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                } catch (Exception e) {
                    // An out-of-range tile index is logged and that tile is skipped, so the rest
                    // of the frame still draws.
                    System.out.println("drawBackground Error " + e);
                    System.out.println("LCDMapX,i,LCDMapY,j "+tileOffsetX+" "+i+" "+tileOffsetY+" "+j);
                    
                }
            }
        }
        // The snapshot is taken before obstacles, fruit and sprites are drawn, so mapImage holds
        // only sky, clouds and tiles.
        copyToMapBuffer();
    }

    /**
     * Draws the current frame at the body centre, shifted by that frame's offset into screen
     * space.
     */
    private void drawHero() {
    	graphics.drawImage(heroImages[heroFrame], 
    	        heroX - cameraX + heroFrameOffsets[heroFrame][0], heroY - cameraY + heroFrameOffsets[heroFrame][1], 
    			Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Enemies step one pixel per render, so their speed follows how often the scene is drawn. All
     * enemies share one of the two animation frames. The inView margin of 2 tiles keeps enemies
     * that are partly on screen.
     */
    private void drawEnemies() {
        moveEnemies();
        int p = nextAnimFrame();
        for(int i = 0; i < enemyCount; i++) {
            if(inView(enemyX[i], enemyY[i], 2)) {
                graphics.drawImage(enemyImages[p], enemyX[i] - cameraX + enemyFrameOffsets[p][0], enemyY[i] - cameraY + enemyFrameOffsets[p][1], Graphics.TOP | Graphics.LEFT);                
            }
        }
    }

    
    private void drawObstacles() {
        for(int i = 0; i < movingBlockCount; i++) {
          // Moving blocks are drawn 8 px below their stored y, the same offset
          // updateCollisionBoxes uses for their top edge.
          graphics.drawImage(blockLineImage, movingBlocks[i][0] - cameraX, movingBlocks[i][1] + 8 - cameraY, Graphics.TOP | Graphics.LEFT);
        }
        for(int i = 0; i < rotatingCount; i++) {
            // Discs are drawn centred on their rim point, which is also what the limbs grab, not
            // on the disc centre.
            graphics.drawImage(circleImage, 
                    rotatingObstacles[i][4] - cameraX, rotatingObstacles[i][5] - cameraY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws each cloud, then moves it 1 px left per full frame.
     */
    private void scrollClouds() {
        for(int i = 0; i < cloudCount; i++) {
            graphics.drawImage(cloudImage, 
                    cloudPositions[i][0] - cameraX, cloudPositions[i][1] - cameraY,  
                    Graphics.TOP | Graphics.LEFT);
            cloudPositions[i][0]--;
            // A cloud that passes x 0 jumps to the map's right edge.
            if(cloudPositions[i][0] < 0){
            	cloudPositions[i][0] = mapWidth;
            }
        }
    }

    private void drawFruits() {
        moveFruits();
        for(int i = 0; i < fruitCount; i++) {
            // A fruit is drawn while it is still visible, including while it drifts after
            // collection, and only near the view.
            if(fruitVisible[i] && inView(fruitX[i] * tileWidth, fruitY[i] * tileHeight, 1)) {
                graphics.drawImage(fruitImages[fruitType[i]], fruitX[i] * tileWidth + tileWidth / 2 - cameraX, fruitY[i] * tileHeight + tileHeight / 2 - cameraY, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws one heart per life, then the elapsed play time at the top right.
     */
    private void drawHud() {
        for(int i = 0; i < lives; i++) {    
            graphics.drawImage(heartImage, 1 + i * 10, 1, Graphics.TOP | Graphics.LEFT);
    	}
        long now;
            // While paused, the first call adds the interval from startTime to the last unpaused
            // frame to elapsedBase, then sets pauseTime to startTime so later paused calls add
            // nothing. Example: start 1000, last frame 61000, so elapsedBase becomes 60000. After
            // a resume at 90000, a frame at 91000 shows 61000 ms.
            if(timerPaused) {
                elapsedBase += pauseTime - startTime;
                pauseTime = startTime;
            } else {
                pauseTime = System.currentTimeMillis();
            }
            now = elapsedBase + pauseTime - startTime;
            // Example: 3725000 ms gives hour 1, min 2 and sec 5, printed as "01:02:05". Each part
            // is padded to two digits by printing its tens and ones separately.
            long hour = now/(60*60*1000);
            long min = now % (60*60*1000)/(60*1000);
            long sec = now % (60*1000)/(1000);
            String timeStr = "";
            if(hour > 0) {
                timeStr += Long.toString(hour/10)+hour%10 + ":";
            }
            timeStr += Long.toString(min/10)+min%10+":"+Long.toString(sec/10)+sec%10;
            graphics.setColor(255, 255, 255);
            graphics.drawString(timeStr,screenWidth - font.stringWidth(timeStr) - 1, 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Advances the current pendingAction by one step and draws the result, then checks the goal or
     * collisions.
     */
    private void updatePhysics() {
        switch(pendingAction) {
            case 1:
                // targetIndex below 1000 is a swingPoints index. 1000 and above is a
                // rotatingObstacles index plus 1000, pivoting on the rim point (slots 4 and 5).
                handX = targetIndex >= 1000 ? rotatingObstacles[targetIndex-1000][4] : swingPoints[targetIndex][0];
                handY = targetIndex >= 1000 ? rotatingObstacles[targetIndex-1000][5] : swingPoints[targetIndex][1];
                // A hand swing turns 12° per tick. swingLimbs(-1) then hangs the body and foot
                // from the pinned hand.
                heroAngle = (heroAngle + 12 + 360) % 360;
                swingLimbs(-1);
                break;
            case 2:
                footX = targetIndex >= 1000 ? rotatingObstacles[targetIndex-1000][4] : swingPoints[targetIndex][0];
                footY = targetIndex >= 1000 ? rotatingObstacles[targetIndex-1000][5] : swingPoints[targetIndex][1];
                heroAngle = (heroAngle - 12 + 360) % 360;
                swingLimbs(1);
                break;
            case 3:
                // flightTicks grows by 2 per tick, so the steering added to velocityX fades: 6000
                // / 2 = 3000 per unit of swingDir at tick 2, and 600 at tick 10.
                flightTicks += 2;
                velocityX += swingDir * 1000 * 6/flightTicks;
                setPlayerPos(flightTicks, launchX, launchY);
                computeLimbs();
                break;
            case 4:
                flightTicks += 2;
                velocityX += swingDir * 1000 * 6/flightTicks;
                setJumpPos(flightTicks, launchX, launchY);
                computeLimbs();
                break;
        }
        
        // A walk is three 2 px sub-steps, each with its own frame, camera update and full render.
        // Example: action 7 moves heroX by -6 and shows frames 19, 20 and 21; action 8 shows 16 to
        // 18.
        if(pendingAction == 7 || pendingAction == 8) {
            byte p = pendingAction == 7 ? (byte)19 : (byte)16;
            int s = pendingAction == 7 ? -2 : 2;
            pendingAction = opNone;
            for(int i = 0; i < 3; i++) {
                heroX += s;
                computeLimbs();
                heroFrame = p;
                p++;
                // The camera centres the hero across the screen and places it 138 px (2 * 208 / 3)
                // down, then clamps to the map. Example: heroX 40 gives cameraX -48, which is
                // raised to 0.
                cameraX = heroX - screenWidth / 2;
                cameraY = heroY - 2 * screenHeight / 3;
                if(cameraX < 0) {
                    cameraX = 0;
                } else if(cameraX + screenWidth > mapWidth) {
                    cameraX = mapWidth - screenWidth;
                }
                if(cameraY < 0) {
                    cameraY = 0;
                } else if(cameraY + screenHeight > mapHeight) {
                    cameraY = mapHeight - screenHeight;
                }
                // Example: cameraY 162 splits into tileOffsetY 10 and pixelOffsetY 2, which
                // drawBackground uses to pick and shift tiles.
                tileOffsetX = (byte)(cameraX / tileWidth);
                tileOffsetY = (byte)(cameraY / tileHeight);
                pixelOffsetX = (byte)(cameraX % tileWidth);
                pixelOffsetY = (byte)(cameraY % tileHeight);
                updateGame();
                repaint();serviceRepaints();
            }
            
            // Walking past either end of the box underfoot pushes the hero 15 px further out. It
            // then starts a fall: action 4 from phase 3.
            if(landingBox >= 0 && (heroX < collisionBoxes[landingBox][0] || heroX > collisionBoxes[landingBox][2])) {
                heroX += (heroX < collisionBoxes[landingBox][0]) ? -15 : 15; 
                computeLimbs();
                heroPhase = 3;
                nextAction = 4;
            }
            }else if(pendingAction == opNone){
        	// With nothing pending, standing still or swinging, the tick only redraws.
        	updateGame();
        	repaint();serviceRepaints();
        }else if(pendingAction == 9) {
            // Turning toggles flipFlag and shows the last walk frame of the new direction: 18 for
            // right and 21 for left.
            heroFrame = flipFlag == 0 ? (byte)18 : (byte)21;
            flipFlag ^= 1;
            pendingAction = opNone;
            
            cameraX = heroX - screenWidth / 2;
            cameraY = heroY - 2 * screenHeight / 3;
            if(cameraX < 0) {
                cameraX = 0;
            } else if(cameraX + screenWidth > mapWidth) {
                cameraX = mapWidth - screenWidth;
            }
            if(cameraY < 0) {
                cameraY = 0;
            } else if(cameraY + screenHeight > mapHeight) {
                cameraY = mapHeight - screenHeight;
            }
            tileOffsetX = (byte)(cameraX / tileWidth);
            tileOffsetY = (byte)(cameraY / tileHeight);
            pixelOffsetX = (byte)(cameraX % tileWidth);
            pixelOffsetY = (byte)(cameraY % tileHeight);
            updateGame();
        	repaint();serviceRepaints();
        }else if(pendingAction == 5) {
            // Landing stands the hero upright, 24 px above the surface, at the x of the point that
            // touched it, and faces left.
            heroAngle = 90;
            if(landingBox >= 0) {
                heroY = collisionBoxes[landingBox][1] - 24;
            } else {
                // With no box underfoot the hero stands on floorBounds[0][1], the same height used
                // at spawn.
                heroY = floorBounds[0][1] - 24;
            }
            heroX = landingX;
            computeLimbs();
            heroFrame = 21;
            flipFlag = 0;
            pendingAction = opNone;
            cameraX = heroX - screenWidth / 2;
            cameraY = heroY - 2 * screenHeight / 3;
            if(cameraX < 0) {
                cameraX = 0;
            } else if(cameraX + screenWidth > mapWidth) {
                cameraX = mapWidth - screenWidth;
            }
            if(cameraY < 0) {
                cameraY = 0;
            } else if(cameraY + screenHeight > mapHeight) {
                cameraY = mapHeight - screenHeight;
            }
            tileOffsetX = (byte)(cameraX / tileWidth);
            tileOffsetY = (byte)(cameraY / tileHeight);
            pixelOffsetX = (byte)(cameraX % tileWidth);
            pixelOffsetY = (byte)(cameraY % tileHeight);
            updateGame();
        	repaint();serviceRepaints();
        }else if(pendingAction != opNone){
        	// heroAngle is rounded to the nearest of 16 frames, 22.5° apart. Example: 100° gives
        	// 1000 / 225 = 4 with remainder 100, so frame 4. 350° gives 15 with remainder 125,
        	// rounded up to 16, which wraps to 0.
        	heroFrame = (byte)(heroAngle * 10 / 225 + (heroAngle * 10 % 225 > 112 ? 1 : 0));
            if(heroFrame > 15){
            	heroFrame = 0;
            }
            cameraX = heroX - screenWidth / 2;
            cameraY = heroY - 2 * screenHeight / 3;
            if(cameraX < 0) {
                cameraX = 0;
            } else if(cameraX + screenWidth > mapWidth) {
                cameraX = mapWidth - screenWidth;
            }
            if(cameraY < 0) {
                cameraY = 0;
            } else if(cameraY + screenHeight > mapHeight) {
                cameraY = mapHeight - screenHeight;
            }
            tileOffsetX = (byte)(cameraX / tileWidth);
            tileOffsetY = (byte)(cameraY / tileHeight);
            pixelOffsetX = (byte)(cameraX % tileWidth);
            pixelOffsetY = (byte)(cameraY % tileHeight);
            updateGame();
        	repaint();serviceRepaints();
        }
        	
        // The goal is tested with the head point. handleLanding runs only if the goal has not been
        // reached.
        if(Math.abs(headX - goalX) <= 8 && Math.abs(headY - goalY) <= 8) {
            heroPhase = 5;
        } else {
            handleLanding();
        }
    }

    /**
     * A collected fruit moves one tile right and one tile up per full frame. It stops being drawn
     * once it passes the right edge of the screen.
     */
    private void moveFruits() {
        for(int i = 0; i < fruitCount; i++) {
            if(!fruitActive[i] && fruitVisible[i]) {
                fruitX[i]++;
                fruitY[i]--;
                // Only the x position ends the drift, since both coordinates change together.
                if(fruitX[i] * tileWidth> screenWidth + cameraX) fruitVisible[i] = false;
            }
        }
    }

    //敌人移动
    private void moveEnemies() {
        for(int i = 0; i < enemyCount; i++) {
            // The last waypoint leads back to the first, which closes the loop. Arriving there
            // resets the index to 0.
            if(enemyPathIndex[i] == enemyPathLength[i] - 1) {
                int[] next = lerpPoint(enemyPathX[i][enemyPathIndex[i]], enemyPathY[i][enemyPathIndex[i]], 
                                               enemyPathX[i][0], enemyPathY[i][0], 
                                               enemyX[i], enemyY[i]);
                enemyX[i] = next[0];
                enemyY[i] = next[1];
                // Arrival is exact equality. lerpPoint moves one pixel per step along a line
                // through the two waypoints, so it lands on the target exactly.
                if((enemyX[i] == enemyPathX[i][0]) && (enemyY[i] == enemyPathY[i][0])) {
                    enemyPathIndex[i] = 0;
                }
            } else {
                int[] next = lerpPoint(enemyPathX[i][enemyPathIndex[i]], enemyPathY[i][enemyPathIndex[i]], 
                                              enemyPathX[i][enemyPathIndex[i] + 1], enemyPathY[i][enemyPathIndex[i] + 1], 
                                              enemyX[i], enemyY[i]);
                enemyX[i] = next[0];
                enemyY[i] = next[1];
                if((enemyX[i] == enemyPathX[i][enemyPathIndex[i] + 1]) && (enemyY[i] == enemyPathY[i][enemyPathIndex[i] + 1])) {
                    enemyPathIndex[i]++;
                }
            }
        }
    }

    /**
     * Moves a point one pixel from (src_x, src_y) toward (x2, y2) on the line through (x1, y1).
     * The two waypoints must differ: when both coordinates match, the first branch divides by
     * zero.
     */
    private int[] lerpPoint(int x1, int y1, int x2, int y2, int src_x, int src_y) {
        int[] point = {src_x, src_y};
        // Vertical and horizontal segments step one pixel on one axis, with the sign taken from
        // the segment direction.
        if(x1 == x2) {
            point[1] = src_y + (y2 - y1) / Math.abs(y2 - y1);
        } else if(y1 == y2) {
            point[0] = src_x + (x2 - x1) / Math.abs(x2 - x1);
        } else {
            point[0] = src_x + (x2 - x1) / Math.abs(x2 - x1);
            // On a slanted segment x steps by one and y is recomputed on the line. Example: (0,0)
            // to (32,16) from (10,5) gives x 11 and y 11 * 16 / 32 = 5; the next call gives (12,
            // 6).
            point[1] = y1 + ((point[0] - x1)*(y2 - y1)/(x2 - x1));
        }
        return point;
    }

    //移动平台与旋转圆盘
    private void moveObstacles() {
        // Moves each block one pixel along its track and carries a hero standing on it. The
        // collision boxes are then rebuilt, and the discs are turned.
        for(int i = 0; i < movingBlockCount; i++) {
            // Reaching end A turns the block toward B, and reaching B turns it back. Between the
            // ends the direction is kept.
            if(movingBlocks[i][0] == movingBlocks[i][2] && movingBlocks[i][1] == movingBlocks[i][3]) {
                blockDirection[i] = 0;
            } else if(movingBlocks[i][0] == movingBlocks[i][4] && movingBlocks[i][1] == movingBlocks[i][5]) {
                blockDirection[i] = 1;
            }
            int[] next;
            // The block steps along the line from its current end toward the other end. Its
            // position must lie on that line for the slanted case.
            if(blockDirection[i] == 0) {
                next = lerpPoint(movingBlocks[i][2], movingBlocks[i][3], movingBlocks[i][4], movingBlocks[i][5],
                        movingBlocks[i][0], movingBlocks[i][1]);
            } else {
                next = lerpPoint(movingBlocks[i][4], movingBlocks[i][5], movingBlocks[i][2], movingBlocks[i][3],
                        movingBlocks[i][0], movingBlocks[i][1]);
            }
            // 角色停在该平台上时随平台移动
            if(landingBox == platformCount + i) {
                // landingBox indexes collisionBoxes, where block i is entry platformCount + i. The
                // rider gets the same delta before the block's own position is overwritten.
                heroX += next[0] - movingBlocks[i][0];
                heroY += next[1] - movingBlocks[i][1];
                computeLimbs();
            }
            movingBlocks[i][0] = next[0];
            movingBlocks[i][1] = next[1];
        }
        // Boxes are rebuilt after all blocks move, so this tick's collision tests see the new
        // positions.
        updateCollisionBoxes();
        for(int i = 0; i < rotatingCount; i++) {
            // Precedence groups this as (rim not at 270° or the hero holds this rim) && mode 0,
            // or mode 1. Mode 1 always turns. Mode 0 stops at 270° unless held. Each pass turns by
            // 1°.
            if((rotatingObstacles[i][3] != 270
                    || pendingAction == 1 && handX == rotatingObstacles[i][4] && handY == rotatingObstacles[i][5]
                    || pendingAction == 2 && footX == rotatingObstacles[i][4] && footY == rotatingObstacles[i][5])
                    && rotatingObstacles[i][6] == 0 || rotatingObstacles[i][6] == 1) {
                // Angles decrease by one degree per pass and wrap from 0 to 359.
                rotatingObstacles[i][3] = (rotatingObstacles[i][3] - 1 + 360) % 360;
                // The rim point is the radius times the table value divided by 100000. y is
                // subtracted because screen y grows downward.
                rotatingObstacles[i][4] = rotatingObstacles[i][0] + rotatingObstacles[i][2] * cos(rotatingObstacles[i][3]) / 100000;
                rotatingObstacles[i][5] = rotatingObstacles[i][1] - rotatingObstacles[i][2] * sin(rotatingObstacles[i][3]) / 100000;
            }
        }
    }

    /**
     * Tests the four body points against walls, floor, boxes and edges, and sets nextAction to
     * land, bounce or relaunch. With no contact it checks the enemies instead.
     */
    private void handleLanding() {
    	// Standing and gripping are skipped, so only flights and falls are tested here.
    	if(heroPhase == 6 || heroPhase == 0 || heroPhase == 1){
    		return;
    	}
        stuckCounter += 1;
    
        // The points are tested in the order body, hand, foot, head. The first one that qualifies
        // decides where the hero lands.
        byte[] bodyResult = classifyCollision(heroX, heroY);
        byte[] handResult = classifyCollision(handX, handY);
        byte[] footResult = classifyCollision(footX, footY);
        byte[] headResult = classifyCollision(headX, headY);
        if((bodyResult[0] > 0) || (handResult[0] > 0) || (footResult[0] > 0) || (headResult[0] > 0)) {
            // A top-surface hit (type 1) lands the hero when it is the floor below the level (box
            // -1), or when heroAngle is 170 or more, or 20 or less. The head point needs only
            // heroAngle up to 180.
            if(bodyResult[0] == 1 && bodyResult[1] == -1 
                    || bodyResult[0] == 1 && (heroAngle >= 180-10 || heroAngle <= 20)) {
                landingBox = bodyResult[1];
                landingX = heroX;
                nextAction = 5;
                resolveWall();
            } else if(handResult[0] == 1 && handResult[1] == -1 
                    || handResult[0] == 1 && (heroAngle >= 180-10 || heroAngle <= 20)) {
                landingBox = handResult[1];
                landingX = handX;
                nextAction = 5;
                resolveWall();
            } else if(footResult[0] == 1 && footResult[1] == -1 
                    || footResult[0] == 1 && (heroAngle >= 180-10 || heroAngle <= 20)) {
                landingBox = footResult[1];
                landingX = footX;
                nextAction = 5;
                resolveWall();
            } else if(headResult[0] == 1 && headResult[1] == -1 
                    || headResult[0] == 1 && heroAngle <= 180) {
                landingBox = headResult[1];
                landingX = headX;
                nextAction = 5;
                resolveWall();
            } else if(bodyResult[0] == 2 || handResult[0] == 2 || footResult[0] == 2 || headResult[0] == 2) {
                // A type-2 hit turns the flight leftward after the grace period. Angles 96 to 264
                // take action 3 with a negative cosine; angles outside 85 to 275 take action 4
                // with a positive one. Near-vertical angles alternate between the two actions at a
                // fixed angle of 80 or 100. Every choice makes velocityX negative, and bounceState
                // -1 then holds it at 12000 or more to the left.
                if(stuckCounter > 4) {
                    if(heroAngle >= 90 - 5 && heroAngle <= 270 + 5) {
                        if(heroAngle <= 90 + 5 && heroAngle >= (90 - 5) || heroAngle >= (270-5) && heroAngle <= (270 + 5)) {
                            nextAction = heroPhase == 3 ? (byte)3 : (byte)4;
                            if(nextAction == 4) heroAngle = 80;
                            else heroAngle = 100;
                        } else {
                            nextAction = 3;
                        }
                    } else {
                        nextAction = 4;
                    }
                    bounceState = -1;
                    stuckCounter = 0;
                }
            } else if(bodyResult[0] == 4 || handResult[0] == 4 || footResult[0] == 4 || headResult[0] == 4) {
                // A type-4 hit is the mirror case: every choice makes velocityX positive, and
                // bounceState 1 pushes the next launch to the right.
                if(stuckCounter > 4) {
                    if(heroAngle > 90+5 && heroAngle < 270-5) {
                        nextAction = 4;
                    } else if(heroAngle <= 90 + 5 && heroAngle >= (90 - 5) || heroAngle >= (270-5) && heroAngle <= (270 + 5)) {
                        nextAction = heroPhase == 3 ? (byte)3 : (byte)4;
                        if(nextAction == 4) heroAngle = 100;
                        else heroAngle = 80;
                    } else {
                        nextAction = 3;
                    }
                    bounceState = 1;
                    stuckCounter = 0;
                }
            } else if(stuckCounter > 4) {
                    // Any other contact, such as a ceiling or a top hit at a steep angle,
                    // relaunches from the current point after the grace period. Switching between
                    // actions 3 and 4 flips the sign of both velocity components for the same
                    // heroAngle.
                    nextAction = heroPhase == 3 ? (byte)3 : (byte)4;
                    stuckCounter = 0;
        	}
    	}else{
    		// With no contact, enemy hits are checked, but only after the grace period, so a hit
    		// cannot repeat on consecutive ticks.
    		if(stuckCounter > 4) {
    			for(int i=0;i<enemyCount;i++){
    				// Overlap means a body point lies 0 to 16 px right of and below the enemy's
    				// stored position.
    				if(((heroX - enemyX[i])>=0 && (heroX - enemyX[i])<=16 && (heroY - enemyY[i])>=0 && (heroY - enemyY[i]) <= 16)
                            ||((handX - enemyX[i])>=0 && (handX - enemyX[i])<=16 && (handY - enemyY[i])>=0 && (handY - enemyY[i]) <= 16)
                            ||((footX - enemyX[i])>=0 && (footX - enemyX[i])<=16 && (footY - enemyY[i])>=0 && (footY - enemyY[i]) <= 16)
                            ||((headX - enemyX[i])>=0 && (headX - enemyX[i])<=16 && (headY - enemyY[i])>=0 && (headY - enemyY[i]) <= 16)){
    				     // Each hit costs one life and relaunches the hero. At zero lives,
    				     // heroPhase 4 makes run() show the retry prompt.
    				     lives--;
    				     if(lives <= 0) heroPhase = 4;
    					 nextAction = heroPhase == 3 ? (byte)3 : (byte)4;
    				     stuckCounter = 0;
    				     break;
    				}
    			}
    		}
    	}
    }

    /**
     * Returns true when the step is blocked and false when there is room. d == 0 tests room toward
     * lower x, against wallBounds[1][0] and type-4 void edges. d == dirLeft tests room toward
     * higher x, against wallBounds[1][1] and type-2 void edges. Any position within tileWidth + 6
     * = 22 px of such an edge counts as blocked.
     */
    private boolean isBlocked(byte d) {
        if(d == dirLeft) {
            // The wall counts only inside its y band; above or below the band only the edge list
            // can block a step.
            if(heroX < wallBounds[1][1] - tileWidth-6 || heroY > floorBounds[1][1] || heroY < floorBounds[1][0]) {
                for(int i = 0; i < voidCount; i++) {
                    if(voidTiles[i][3] == 2 && heroX >= voidTiles[i][0] * tileWidth - tileWidth-6 && heroX <= voidTiles[i][0] * tileWidth 
                            && heroY >= voidTiles[i][1] * tileHeight && heroY <= voidTiles[i][2] * tileHeight) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        } else if(d == 0) {
            if(heroX > wallBounds[1][0] + tileWidth+6 || heroY > floorBounds[0][1] || heroY < floorBounds[0][0]) {
                for(int i = 0; i < voidCount; i++) {
                    if(voidTiles[i][3] == 4 && heroX <= voidTiles[i][0] * tileWidth + tileWidth+6 && heroX >= voidTiles[i][0] * tileWidth 
                            && heroY >= voidTiles[i][1] * tileHeight && heroY <= voidTiles[i][2] * tileHeight) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private void resolveWall() {
        // Pushes heroX to 18 px (12 + 6) inside the first wall or edge whose y band contains the
        // hero. Example: a left wall at x 32 moves heroX 40 to 50.
        if(heroX <= wallBounds[1][0] + 12 + 6 && heroY <= floorBounds[0][1] && heroY >= floorBounds[0][0]) {
            heroX = wallBounds[1][0] + 12 + 6;
            return;
        }
        if(heroX >= wallBounds[1][1] - 18 && heroY <= floorBounds[1][1] && heroY >= floorBounds[1][0]) {
            heroX = wallBounds[1][1] - 18;
            return;
        }
        // Type-4 edges push toward higher x, and all other edge types push toward lower x.
        for(int i = 0; i < voidCount; i++) {
            if(voidTiles[i][3] == 4) {
                if(heroX <= voidTiles[i][0] * tileWidth + 12 + 6 && heroX >= voidTiles[i][0] * tileWidth 
                        && heroY >= voidTiles[i][1] * tileHeight && heroY <= voidTiles[i][2] * tileHeight) {
                    heroX = voidTiles[i][0] * tileWidth + 12 + 6;
                    return;
                }
            }else{
                if(heroX >= voidTiles[i][0] * tileWidth - 18 && heroX <= voidTiles[i][0] * tileWidth 
                        && heroY >= voidTiles[i][1] * tileHeight && heroY <= voidTiles[i][2] * tileHeight) {
                    heroX = voidTiles[i][0] * tileWidth - 18;
                    return;
                }                
            }
        }
    }

    /**
     * Turns the held or released key into nextAction, or into a steering value, for the current
     * heroPhase.
     */
    private void updateInput() {
        switch(holdState) {
            case opNone: 
                switch(heroPhase) {
                    // With no key held, a release starts a launch: left while hanging by the hand,
                    // right while hanging by the foot, jump while standing. The launch uses the
                    // current heroAngle, so a standing jump at 90° goes straight up.
                    case 0:
                        if(releasedKey == 1) {
                            nextAction = 3;
                            releasedKey = opNone;
                        }
                        break;
                    case 1:
                        if(releasedKey == 2) {
                            nextAction = 3;
                            releasedKey = opNone;
                        }
                        break;
                    case 2:
                    case 3:
                        // With no key held in flight, steering stops.
                        swingDir = 0;
                        break;
                    case 6:
                        if(releasedKey == 3) {
                            nextAction = 3;
                            releasedKey = opNone;
                        }
                        break;
                }
                break;
            case 1:
            	// When standing, holding left turns round if the hero faces right. Otherwise it
            	// walks left unless a wall or edge is within reach.
            	if(heroPhase == 6){
            		if(flipFlag == 1){
            			nextAction = 9;
            		}else if(isBlocked(flipFlag)){
            			nextAction = opNone;
            		}else{
            			nextAction = 7;
            		}
            		swingDir = 0;
            	}else{
                	// Holding left grabs any pivot within reach of the hand. A hand already on its
                	// pivot finds it again each tick, so the swing goes on. Holding left while
                	// hanging by the foot with nothing to grab lets go, and in the air it steers
                	// left.
                	targetIndex = findTarget((byte)1);
                    if(targetIndex != -1) {
                        nextAction = 1;
                        swingDir = 0;
                    } else if(heroPhase == 1) {
                        // Grabbing with one limb while the other holds releases the hold as a
                        // launch.
                        nextAction = 3;
                        swingDir = 0;
                    } else {
                        swingDir = -1;
                    }
            	}
                break;
            case 2:
            	if(heroPhase == 6){
            		if(flipFlag == 0){
            			nextAction = 9;
            		}else if(isBlocked(flipFlag)){
            			nextAction = opNone;
            		}else{
            			nextAction = 8;
            		}
            		swingDir = 0;
            	}else{
                	// Holding right works the same way with the foot, using action 8 for walking
                	// and swingDir 1 for steering.
                	targetIndex = findTarget((byte)2);
                	if(targetIndex != -1) {
                        nextAction = 2;
                        swingDir = 0;
                    } else if(heroPhase == 0) {
                        nextAction = 3;
                        swingDir = 0;
                    } else {
                        swingDir = 1;
                    }
            	}
                break;
        }
    }


    /**
     * Accepts positions within w tiles of the screen on every side. The vertical margin also uses
     * tileWidth, which equals tileHeight here. Example: with w 2 the x range is -32 to 207 screen
     * pixels.
     */
    private boolean inView(int x, int y, int w) {
        if (x - cameraX < screenWidth + w * tileWidth && x - cameraX >= -w * tileWidth 
            && y - cameraY < screenHeight + w * tileWidth && y - cameraY >= -w * tileWidth) return true;
        else return false;
    }


    /**
     * Every call flips the shared frame, so callers that draw twice per tick see both values.
     */
    private int nextAnimFrame() {
        animFrame++;
        if(animFrame > 1) {animFrame = 0;}
        return animFrame;
    }

    /**
     * Returns a value in the inclusive range. Example: (0, 4) maps the random number modulo 5 onto
     * 0 to 4.
     */
    private byte randomInt(int i1, int i2) {
        return (byte) ((Math.abs(random.nextInt()) % (i2 - i1 + 1)) + i1);
    }

    /**
     * Places the hand at heroAngle + 90° and the foot at heroAngle - 90°, each 12 px from the
     * body, and the head 18 px away at heroAngle + 180°. y is subtracted because screen y grows
     * downward.
     */
    private void computeLimbs() {
        int len = 12;
        int limbAngle = (heroAngle + 90 + 360) % 360;
        handX = heroX + len * cos(limbAngle) / 100000;
        handY = heroY - len * sin(limbAngle) / 100000;
        limbAngle = (heroAngle - 90 + 360) % 360;
        footX = heroX + len * cos(limbAngle) / 100000;
        footY = heroY - len * sin(limbAngle) / 100000;
        limbAngle = (heroAngle + 180 + 360) % 360;
        headX = heroX + len * 3/2 * cos(limbAngle) / 100000;
        headY = heroY - len * 3/2 * sin(limbAngle) / 100000;
    }

    /**
     * The reverse of computeLimbs, with one limb pinned to a pivot. dir -1 keeps the hand and
     * places the body 12 px and the foot 24 px from it along heroAngle - 90°. dir 1 keeps the foot
     * and places the body and hand along heroAngle + 90°. The head then follows the body as in
     * computeLimbs.
     */
    private void swingLimbs(int dir) {
        int len = 12;
        if(dir == -1) {
            int limbAngle = (heroAngle - 90 + 360) % 360;
            heroX = handX + (len * cos(limbAngle) / 100000);
            heroY = handY - (len * sin(limbAngle) / 100000);
            footX = handX + (2 * len * cos(limbAngle) / 100000);
            footY = handY - (2 * len * sin(limbAngle) / 100000);
        } else if(dir == 1) {
            int limbAngle = (heroAngle + 90 + 360) % 360;
            heroX = footX + (len * cos(limbAngle) / 100000);
            heroY = footY - (len * sin(limbAngle) / 100000);
            handX = footX + (2 * len * cos(limbAngle) / 100000);
            handY = footY - (2 * len * sin(limbAngle) / 100000);
        }
        int limbAngle = (heroAngle + 180 + 360) % 360;
        headX = heroX + len * 3/2 * cos(limbAngle) / 100000;
        headY = heroY - len * 3/2 * sin(limbAngle) / 100000;
    }

    /**
     * Position on the arc from the launch point is x + velocityX·f/10000 and y - velocityY·f/10000
     * + 0.03·f². Example: launchY 100, velocityY 25000 and f 2 give (1000000 - 50000 + 1200) /
     * 10000 = 95.
     */
    private void setPlayerPos(int f, int x, int y) {
        heroX = (1000 * x * 10 + velocityX * f) / 10000;
        heroY = (1000 * y * 10 - velocityY * f + 3 * f * f * 1000 / 10) / 10000;
    }

    /**
     * Uses the same arc formula as setPlayerPos. Flight action 4 calls this one and action 3 calls
     * the other.
     */
    private void setJumpPos(int f, int x, int y) {
        heroX = (1000 * x * 10 + velocityX * f) / 10000;
        heroY = (1000 * y * 10 - velocityY * f + 3 * f * f * 1000 / 10) / 10000;
    }

    /**
     * Returns the first pivot within 7 px of the chosen limb on both axes. Swing points are
     * checked before disc rims. Example: with 4 swing points, a hit on disc 1 is i = 5, returned
     * as 1001.
     */
    private short findTarget(byte mode) {
        if(mode == 1) {
            for(int i = 0; i < swingPointCount + rotatingCount; i++) {
                if(i < swingPointCount) {
                    if(Math.abs(handX - swingPoints[i][0]) < 8 && Math.abs(handY - swingPoints[i][1]) < 8) {   
                            return (short)i;
                    }
                }else{
                    if(Math.abs(handX - rotatingObstacles[i-swingPointCount][4]) < 8 && Math.abs(handY - rotatingObstacles[i-swingPointCount][5]) < 8) {   
                        return (short)(i-swingPointCount + 1000);
                    }
                }
            }
        } else if(mode == 2) {
            for(int i = 0; i < swingPointCount + rotatingCount; i++) {
                if(i < swingPointCount) {
                    if(Math.abs(footX - swingPoints[i][0]) < 8 && Math.abs(footY - swingPoints[i][1]) < 8) {   
                            return (short)i;
                    }
                }else{
                    if(Math.abs(footX - rotatingObstacles[i-swingPointCount][4]) < 8 && Math.abs(footY - rotatingObstacles[i-swingPointCount][5]) < 8) {   
                        return (short)(i-swingPointCount + 1000);
                    }
                }
            }        
        }
        return -1;
    }

    /**
     * Rebuilds every box from current data, so it must run after blocks move and after loadStage
     * fills both lists.
     */
    private void updateCollisionBoxes() {
    	for(int j = 0; j < platformCount; j++) {
            for(int k = 0; k < 8; k++) {
                if(k % 2 == 0) {
                    // Example: a platform at (32, 64) with orientation 0 and length 3 gives
                    // corners (32,64), (80,64), (32,80) and (80,80).
                    collisionBoxes[j][k] = platformData[j][0] + (k % 4) / 2 * (platformData[j][2] == 0 ? platformData[j][3] * tileWidth : tileWidth);
                } else {
                    collisionBoxes[j][k] = platformData[j][1] + (k  / 4) * (platformData[j][2] == 1 ? platformData[j][3] * tileWidth : tileWidth);
                }
                
            }
        }
        for(int j = 0; j < movingBlockCount; j++) {
            for(int k = 0; k < 8; k++) {
                if(k % 2 == 0) {
                    // Blocks are three tiles wide and 8 px tall, starting 8 px below the stored y.
                    // A block at (64, 96) spans x 64 to 112 and y 104 to 112.
                    collisionBoxes[j + platformCount][k] = movingBlocks[j][0] + (k % 4) / 2 * 3 * tileWidth;
                } else {
                    collisionBoxes[j + platformCount][k] = movingBlocks[j][1] + 8 + (k / 4) * 8;
                }
                
            }
        }

    }


    /**
     * Binary search for an integer square root between the bounds. It stops when the midpoint
     * meets a bound and returns that midpoint. Example: value 50 from 0 to 10 tries 5, 7 and 8,
     * then returns 7.
     */
    private int sqrtSearch(int value, int leftValue, int rightValue) {
        int ib = (rightValue + leftValue) / 2;
        while(ib != leftValue && ib != rightValue) {
            if(ib * ib < value) {
                leftValue = ib;
                ib = (rightValue + leftValue) / 2;
            } else if(ib * ib > value){
                rightValue = ib;
                ib = (rightValue + leftValue) / 2;
            } else {
                break;
            }
        }
        return ib;
    }


    /**
     * Returns {type, box}. 1 is a top surface, 2 a wall met moving right, 3 a ceiling or box
     * bottom, 4 a wall met moving left, and 0 is no contact. box is the collisionBoxes index, or
     * -1 for walls, floor and edges.
     */
    private byte[] classifyCollision(int dx, int dy) {
        // Map walls and the floor are tested before boxes, so a point past a wall never reports a
        // box.
        if(dx < wallBounds[1][0]) return new byte[]{4, -1};
        // The right-wall and past-the-map tests check heroY rather than dy, so all four points use
        // the body's height there.
        if(dx > wallBounds[1][1] && heroY <= floorBounds[1][1] && heroY >= floorBounds[1][0]) return new byte[]{2, -1};
        if(dx > mapWidth && heroY <= floorBounds[1][0]) return new byte[]{2, -1};
        // A point below the floor band gives type 1 with box -1, which handleLanding treats as the
        // floor.
        if(dy < Math.min(floorBounds[0][0], floorBounds[1][0])) return new byte[]{3, -1};
        if(dy > floorBounds[1][1]) return new byte[]{1, -1};
        for(byte b = 0; b < collisionBoxCount; b++) {
            // Box edges get 3 px of slack across the edge. Example: a point at (50, 62) against a
            // box top at y 64 spanning x 32 to 80 reports type 1.
            if(dx >= Math.min(collisionBoxes[b][0], collisionBoxes[b][2]) && dx <= Math.max(collisionBoxes[b][0], collisionBoxes[b][2])
               && dy >= Math.min(collisionBoxes[b][1], collisionBoxes[b][3]) - 3 && dy <= Math.max(collisionBoxes[b][1], collisionBoxes[b][3]) + 3) {
                return new byte[]{1, b};
            }
            // Edges are tested top, bottom, right, then left, so a point near a corner reports the
            // first edge that matches.
            if(dx >= Math.min(collisionBoxes[b][6], collisionBoxes[b][4]) && dx <= Math.max(collisionBoxes[b][6], collisionBoxes[b][4]) 
               && dy >= Math.min(collisionBoxes[b][7], collisionBoxes[b][5]) - 3 && dy <= Math.max(collisionBoxes[b][7], collisionBoxes[b][5]) + 3) {
                return new byte[]{3, b};
            }
            if(dx >= Math.min(collisionBoxes[b][2], collisionBoxes[b][6]) - 3 && dx <= Math.max(collisionBoxes[b][2], collisionBoxes[b][6]) + 3
               && dy >= Math.min(collisionBoxes[b][3], collisionBoxes[b][7]) && dy <= Math.max(collisionBoxes[b][3], collisionBoxes[b][7])) {
                return new byte[]{4, b};
            }
            if(dx >= Math.min(collisionBoxes[b][4], collisionBoxes[b][0]) - 3 && dx <= Math.max(collisionBoxes[b][4], collisionBoxes[b][0]) + 3
               && dy >= Math.min(collisionBoxes[b][5], collisionBoxes[b][1]) && dy <= Math.max(collisionBoxes[b][5], collisionBoxes[b][1])) {
                return new byte[]{2, b};
            }

        }
        // An edge counts within 3 px of the column's left x, between its first and last row.
        for(int i = 0; i < voidCount; i++) {
            if(dx <= voidTiles[i][0] * tileWidth + 3 && dx >= voidTiles[i][0] * tileWidth - 3
                    && dy >= voidTiles[i][1] * tileHeight && dy <= voidTiles[i][2] * tileHeight) {
                return new byte[]{voidTiles[i][3], -1};
            }
        }

        return new byte[]{0, -1};
    }

    /**
     * Returns a copy one entry longer, so the caller must store the result back. Example: tile (3,
     * 5) adds the point (56, 88).
     */
    private int[][] addSwingPoint(int i, int j) {
        int[][] points = new int[swingPointCount + 1][2];
        for(int ib = 0; ib < swingPointCount; ib++) {
            points[ib][0] = swingPoints[ib][0];
            points[ib][1] = swingPoints[ib][1];
        }
        points[swingPointCount][0] = i * tileWidth + tileWidth / 2;
        points[swingPointCount][1] = j * tileHeight + tileHeight / 2;
        swingPointCount++;
        return points;
    }

    /**
     * Reads a stage resource as signed bytes, mostly in tiles, scaled to pixels here. The order is
     * size, tiles, bounds, edges, fruit, platforms, discs, moving blocks, hero x, enemies, goal
     * and clouds.
     */
    private void loadStage(int stage) {
        try {
            InputStream is = getClass().getResourceAsStream("/stageData" + stage + ".bin");
            DataInputStream dis = new DataInputStream(is);
            // Keys held or released during the previous stage or the menu must not act in the new
            // one.
            holdState = opNone;releasedKey=opNone;
            // Signed bytes limit every field to -128 to 127, so a map is at most 127 tiles on each
            // side.
            byte mapWidthSize = dis.readByte();
            byte mapHeightSize = dis.readByte();
            mapWidth = mapWidthSize * tileWidth;
            mapHeight = mapHeightSize * tileHeight;
            swingPointCount = 0;
            mapTiles = new byte[mapWidthSize][mapHeightSize];
            // The file stores tiles row by row with x changing fastest, but they are held as
            // mapTiles[x][y].
            for(int j = 0; j < mapHeightSize; j++) {
                for(int i = 0; i < mapWidthSize; i++) {
                    mapTiles[i][j] = dis.readByte();
                    // swingPointCount is reset above, so the points collected here replace those
                    // of the previous stage.
                    if(mapTiles[i][j] == 10 || mapTiles[i][j] == 11) {
                        swingPoints = addSwingPoint(i, j); 
                    }
                }
            }
            wallBounds = new int[2][2];
            floorBounds = new int[2][2];
            
            // The eight bound bytes come in the order wall pair, right band, left and right walls,
            // left band.
            wallBounds[0][0] = dis.readByte() * tileWidth;
            wallBounds[0][1] = dis.readByte() * tileWidth;
            floorBounds[1][0] = dis.readByte() * tileWidth;
            floorBounds[1][1] = dis.readByte() * tileWidth;
            wallBounds[1][0] = dis.readByte() * tileWidth;
            wallBounds[1][1] = dis.readByte() * tileWidth;
            floorBounds[0][0] = dis.readByte() * tileWidth;
            floorBounds[0][1] = dis.readByte() * tileWidth;
            
            voidCount = dis.readByte();
            voidTiles = new byte[voidCount][4];
            for(int i = 0; i < voidCount; i++) {
                voidTiles[i][0] = dis.readByte();
                voidTiles[i][1] = dis.readByte();
                voidTiles[i][2] = dis.readByte();
                voidTiles[i][3] = dis.readByte();
            }
            
            fruitCount = dis.readByte();
            fruitX = new byte[fruitCount];
            fruitY = new byte[fruitCount];
            fruitActive = new boolean[fruitCount];
            fruitType = new byte[fruitCount];
            fruitVisible = new boolean[fruitCount];
            for(int i = 0; i < fruitCount; i++) {
                fruitX[i] = dis.readByte();
                fruitY[i] = dis.readByte();
                fruitActive[i] = true;
                // Fruit type is random on every load and picks one of the five fruit images.
                fruitType[i] = randomInt(0, 4);
                fruitVisible[i] = true;
            }
            bounceState = 0;collectedFruit=0;
            platformCount = dis.readByte();
            platformData = new int[platformCount][4];
            for(int i = 0; i < platformCount; i++) {
                platformData[i][0] = dis.readByte() * tileWidth;
                platformData[i][1] = dis.readByte() * tileWidth;
                platformData[i][2] = dis.readByte();
                platformData[i][3] = dis.readByte();
            }
            
            rotatingCount = dis.readByte();
            rotatingObstacles = new int[rotatingCount][7];
            for(int i = 0; i < rotatingCount; i++) {
                rotatingObstacles[i][0] = dis.readByte() * tileWidth + tileWidth / 2;
                rotatingObstacles[i][1] = dis.readByte() * tileWidth + tileWidth / 2;
                rotatingObstacles[i][2] = dis.readByte();
                // Angles are stored in tens of degrees, so a byte of 9 means 90°. The radius is
                // read in pixels.
                rotatingObstacles[i][3] = dis.readByte() * 10;
                rotatingObstacles[i][4] = (rotatingObstacles[i][0] + rotatingObstacles[i][2] * cos(rotatingObstacles[i][3])/100000);
                rotatingObstacles[i][5] = (rotatingObstacles[i][1] - rotatingObstacles[i][2] * sin(rotatingObstacles[i][3])/100000);
                rotatingObstacles[i][6] = dis.readByte();
            }


            movingBlockCount = dis.readByte();
            movingBlocks = new int[movingBlockCount][6];
            blockDirection = new byte[movingBlockCount];
            for(int i = 0; i < movingBlockCount; i++) {
                
                // All six values are scaled by tileWidth. The starting position comes first, then
                // ends A and B.
                for(int k = 0; k < 6; k++) {
                    if(k % 2 == 0) {
                    	movingBlocks[i][k] = dis.readByte() * tileWidth;
                    } else {
                    	movingBlocks[i][k] = dis.readByte() * tileWidth;
                    }
                    
                }
                blockDirection[i] = 0;
            }
            
            // The hero starts 24 px above the left floor band's lower edge, the height that
            // landing also uses without a box.
            heroX = dis.readByte() * tileWidth;
            // The spawn camera uses the same centring and clamping as updatePhysics.
            heroY = floorBounds[0][1] - 24;
            computeLimbs();
            cameraX = heroX - screenWidth / 2;
            cameraY = heroY - 2 * screenHeight / 3;
            if(cameraX < 0) {
                cameraX = 0;
            } else if(cameraX + screenWidth > mapWidth) {
                cameraX = mapWidth - screenWidth;
            }
            if(cameraY < 0) {
                cameraY = 0;
            } else if(cameraY + screenHeight > mapHeight) {
                cameraY = mapHeight - screenHeight;
            }
            tileOffsetX = (byte)(cameraX / tileWidth);
            tileOffsetY = (byte)(cameraY / tileHeight);
            pixelOffsetX = (byte)(cameraX % tileWidth);
            pixelOffsetY = (byte)(cameraY % tileHeight);  
            heroAngle = 90;
            heroPhase = 6;
            pendingAction = opNone;
            nextAction = opNone;
            lives = 3;
            flipFlag = 0;
            heroFrame = 21;
            swingDir = 0;
            targetIndex = -1;
            
            // Each enemy starts on its first waypoint, heading toward the second.
            enemyCount = dis.readByte();
            enemyPathLength = new byte[enemyCount];
            enemyPathX = new int[enemyCount][];
            enemyPathY = new int[enemyCount][];
            enemyX = new int[enemyCount];
            enemyY = new int[enemyCount];
            enemyPathIndex = new byte[enemyCount];
            for(int i = 0; i < enemyCount; i++) {
                enemyPathLength[i] = dis.readByte();
                enemyPathX[i] = new int[enemyPathLength[i]];
                enemyPathY[i] = new int[enemyPathLength[i]];
                for(int ib = 0; ib < enemyPathLength[i]; ib++) {
                    enemyPathX[i][ib] = dis.readByte() * tileWidth;
                    enemyPathY[i][ib] = dis.readByte() * tileHeight;
                }
                enemyX[i] = enemyPathX[i][0];
                enemyY[i] = enemyPathY[i][0];
                enemyPathIndex[i] = 0;
            }

            // The goal is stored in tiles and converted to the tile's pixel centre, the point the
            // head must reach.
            goalX = dis.readByte() * tileWidth + tileWidth / 2;
            goalY = dis.readByte() * tileHeight + tileHeight / 2;

            cloudCount = dis.readByte();
            cloudPositions = new int[cloudCount][2];
            for(int i = 0; i < cloudCount; i++) {
                cloudPositions[i][0] = dis.readByte() * tileWidth;
                cloudPositions[i][1] = dis.readByte() * tileHeight;
            }

            is.close();
            
            // Static platforms come first and moving blocks after. landingBox and classifyCollision
            // rely on this order.
            collisionBoxCount = platformCount + movingBlockCount;
            collisionBoxes = new int[collisionBoxCount][8];
            updateCollisionBoxes();

            // A new stage starts with no box underfoot, so moveObstacles carries nothing.
            landingBox = -1;

            return;
        } catch (Exception e) {
        	// A read error stops loading and leaves the fields set so far; the game continues with
        	// them.
        	System.out.println("read stageData Error " + e);
        }
        
    }

    /**
     * Fills the bar in five steps (15, 31, 46, 62 and 78 of its 78 inner pixels), one after each
     * resource group loads. The sine table is loaded before any stage, because loadStage already
     * calls cos.
     */
    private void drawLoadingBar() {
        graphics.setColor(0, 255, 0);
        graphics.fillRect((screenWidth - 80) / 2, 150, 80, 12);
        graphics.setColor(255, 0, 0);
        graphics.drawString("载入中", (screenWidth - 51) / 2, 130, Graphics.TOP | Graphics.LEFT);
        graphics.fillRect((screenWidth - 80) / 2 + 1, 151, 15, 10);
        repaint();
        serviceRepaints();
        loadMenuImages();
        graphics.fillRect((screenWidth - 80) / 2 + 1, 151, 31, 10);
        repaint();
        serviceRepaints();
        loadSinTable();
        graphics.fillRect((screenWidth - 80) / 2 + 1, 151, 46, 10);
        repaint();
        serviceRepaints();
        loadHeroImages();
        graphics.fillRect((screenWidth - 80) / 2 + 1, 151, 62, 10);
        repaint();
        serviceRepaints();
        loadStageImages();
        graphics.fillRect((screenWidth - 80) / 2 + 1, 151, 78, 10);
        repaint();
        serviceRepaints();
    }

    /**
     * Reads the tile image container: a count byte, then for each image a length as two bytes (low
     * first) followed by that many bytes. Example: length bytes 0x20 0x03 mean 800 bytes.
     */
    private void loadStageImages() {
        try {
            InputStream is = getClass().getResourceAsStream("/map.mpng");
            DataInputStream dis = new DataInputStream(is);
            byte imgCount = dis.readByte();
            // Tile images start at index 1, so tile value n uses image n and 0 stays empty.
            tileImages = new Image[imgCount + 1];
            for(int i = 1; i < imgCount + 1; i++) {
                    int len = dis.readUnsignedByte() + ((dis.readUnsignedByte() & 0xFF) << 8);
                    byte[] data = new byte[len];
                    dis.readFully(data);
                    tileImages[i] = Image.createImage(data, 0, data.length);
                }
            is.close();           
            circleImage = Image.createImage("/circle.png");
            cloudImage = Image.createImage("/cloud.png");

            fruitImages = new Image[5];
            for(int i = 0; i < 5; i++) {
                fruitImages[i] = Image.createImage("/fruit/fruit" + i + ".png");
            }

            blockLineImage = Image.createImage("/blockline.png");
        } catch(Exception e) {
            System.out.println("png used in stage load Error " + e);
        }
    }

    /**
     * Menu images are indexed from 0. 0 to 4 are option labels, 5 and 6 are the arrows and 7 is
     * the background.
     */
    private void loadMenuImages() {
        try {
            InputStream is = getClass().getResourceAsStream("/menu.mpng");
            DataInputStream dis = new DataInputStream(is);
            byte imgCount = dis.readByte();
            menuImages = new Image[imgCount];
            for(int i = 0; i < imgCount; i++) {
                    int len = dis.readUnsignedByte() + ((dis.readUnsignedByte() & 0xFF) << 8);
                    byte[] data = new byte[len];
                    dis.readFully(data);
                    menuImages[i] = Image.createImage(data, 0, data.length);
                }
            is.close();           
        } catch(Exception e) {
            System.out.println("create menuImage Error " + e);
        }
    }

    /**
     * Loads the heart, the hero frames and two enemy frames. The offset tables are assigned after
     * the try block, so they exist even when an image fails to load.
     */
    private void loadHeroImages() {
        try {
            heartImage = Image.createImage("/hp.png");
            InputStream is = getClass().getResourceAsStream("/hero.mpng");
            DataInputStream dis = new DataInputStream(is);
            byte imgCount = dis.readByte();
            heroImages = new Image[imgCount];
            for(int i = 0; i < imgCount; i++) {
                    int len = dis.readUnsignedByte() + ((dis.readUnsignedByte() & 0xFF) << 8);
                    byte[] data = new byte[len];
                    dis.readFully(data);
                    heroImages[i] = Image.createImage(data, 0, data.length);
                }
            is.close();
            
            enemyImages = new Image[2];
            for(int i = 0; i < 2; i++) {
                enemyImages[i] = Image.createImage("/enemy/enemy" + i + ".png");
            }
            
        } catch(Exception e) {
            System.out.println("create heroImage Error " + e);
        }
        
        // 22 entries match the 16 rotation frames followed by the 6 standing and walking frames.
        heroFrameOffsets = new byte[][]{
          {-26, -17}, {-24, -15}, {-19, -13}, {-16, -9}, 
          {-16, -7}, {-15, -10}, {-14, -13}, {-10, -15}, 
          {-7, -16}, {-9, -16}, {-13, -19}, {-15, -23},
          {-17, -25}, {-16, -24}, {-19, -20}, {-24, -16},
          {-6, -3}, {-6, -3}, {-6, -3}, {-6, -3},   
          {-6, -3}, {-6, -3}
        };
        
        // One offset per enemy frame, indexed by the same 0 or 1 that drawEnemies takes from
        // nextAnimFrame.
        enemyFrameOffsets = new byte[][]{
          {-5, -18}, {-6,-12}
        };
    }

    /**
     * Plays two short intro animations on a white background, sleeping 20 ms per frame, before the
     * loading bar.
     */
    private void showLogo() {
        try{
            Image sloganImg = Image.createImage("/logo/slogan.png"), monternetImg = Image.createImage("/logo/monternet.png"), 
            logoImg = Image.createImage("/logo/logo.png"), bboxImg = Image.createImage("/logo/bbox50.png");
            for(int i = 1; i <= 24; i++) {
            	graphics.setColor(255, 255, 255);
            	graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(monternetImg, (screenWidth - 120) / 2, (screenHeight - 72 - 20 - 20) / 2, Graphics.TOP | Graphics.LEFT);
                // The clip grows 5 px per frame, which reveals the second image from left to right
                // over 24 frames.
                graphics.setClip((screenWidth - 120) / 2, (screenHeight - 72 - 20 - 20) / 2 + 72 + 20, i * 5, 20);
                graphics.drawImage(sloganImg, (screenWidth - 120) / 2, (screenHeight - 72 - 20 - 20) / 2 + 72 + 20, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                repaint();
                serviceRepaints();
                Thread.sleep(20);
            }
            for(int i = 1; i <= 20; i++) {
            	graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(bboxImg, 4, 18, Graphics.TOP | Graphics.LEFT);
                // The third image slides in from the right edge by 7 px per frame, clipped to the
                // part already on screen.
                graphics.setClip(screenWidth - i * 7 - 18, 90, i * 7 + 18, 27);
                graphics.drawImage(logoImg, screenWidth - i * 7 - 18, 90, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                repaint();
                serviceRepaints();
                Thread.sleep(20);
            }
            // Dropping the references lets the collector free the intro images.
            sloganImg = null;monternetImg = null;logoImg = null;bboxImg = null;

        } catch(Exception e) {
        	System.out.println("show logo Error");
        }
    }

    /**
     * Stores the next stage number as a single-byte record in the store named "action".
     */
    private void saveProgress(){
    	try {
        	recordStore = RecordStore.openRecordStore("action", true);
            byte[] data;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeByte(stageNumber);
                data = baos.toByteArray();
                dos.close();
            }catch (IOException ioe){
                throw new RecordStoreException();
            }
            // Record IDs start at 1, so the first save adds record 1 and every save then
            // overwrites it.
            if(recordStore.getNumRecords() == 0)
                recordStore.addRecord(data, 0, 1);
            recordStore.setRecord(1, data, 0, 1);
            
            recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			System.out.println("writeStore Error");
		}
    }

    /**
     * Sets stageNumber from the saved record. With no record it keeps the current value.
     */
    private void loadProgress(){
    	try {
            recordStore = RecordStore.openRecordStore("action", true);
            if(recordStore.getNumRecords() == 0){
            	recordStore.closeRecordStore();
                return;
            }
            byte[] data;
            try {
            	data = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                stageNumber= dis.readByte();
                dis.close();
            }catch (IOException ioe){
            }
            recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			System.out.println("readStore Error");
		}
    }

    private boolean hasSavedGame(){
        boolean save = false;
        try {
        	// Opening with create set to true makes an empty store on first use, which still
        	// reports no save.
        	recordStore = RecordStore.openRecordStore("action", true);
            if(recordStore.getNumRecords() != 0 ){
            	save = true;
            }
            recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
        return save;
    }

    /**
     * Same folding as cos(int), with different entries. 0..90 reads entry angle, 91..180
     * entry 180-angle, 181..270 the negated entry angle-180, and 271..360 the negated entry
     * 360-angle. The input must stay within 0..360.
     */
    private int sin(int angle) {
        int value = 0;
        if(angle <= 180 && angle > 90) {
            value = sinTable[(180 - angle)];
        } else if(angle <= 270 && angle > 180) {
            value = -sinTable[(angle - 180)];
        } else if(angle <= 360 && angle > 270) {
            value = -sinTable[(360 - angle)];
        } else {
            value = sinTable[angle];
        }
        return value;
    }

    /**
     * Folds the angle onto the quarter table: 0 to 90 reads entry 90 - angle, 91 to 180 the
     * negated entry angle - 90, 181 to 270 the negated entry 270 - angle, and 271 to 360 entry
     * angle - 270. Example: cos(120) is -sinTable[30]. The input must stay within 0 to 360.
     */
    private int cos(int angle) {
        int value = 0;
        if(angle <= 180 && angle > 90) {
            value = -sinTable[(angle - 90)];
        } else if(angle <= 270 && angle > 180) {
            value = -sinTable[(270 - angle)];
        } else if(angle <= 360 && angle > 270) {
            value = sinTable[(angle - 270)];
        } else {
            value = sinTable[(90 - angle)];
        }
        return value;
    }

    /**
     * Reads 91 four-byte entries, one for each degree from 0 to 90.
     */
    private void loadSinTable() {
        try {
            InputStream is = getClass().getResourceAsStream("/sinData.bin");
            DataInputStream dis = new DataInputStream(is);
            for(int i = 0; i < 91; i++) {
                byte a = dis.readByte();
                byte b = dis.readByte();
                byte c = dis.readByte();
                byte d = dis.readByte();
                // Each entry is little-endian: the first byte is the lowest. Example: bytes 0x10,
                // 0x27, 0, 0 form 0x2710 = 10000.
                sinTable[i] = ((d & 0xFF) << 24)|((c & 0xFF) << 16)|((b & 0xFF) << 8)|(a & 0xFF);
            }
            is.close();
        } catch(Exception e2) {
        	System.out.println("loadSinData Error " + e2);
        }
    }

}
