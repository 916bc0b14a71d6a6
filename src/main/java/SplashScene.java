/*
 * Shows three logo images in turn, then a prompt where the player accepts or backs out, and either
 * choice leads to the login screen. The constructor loads the images and resets the logo counters
 * held in GameUtil. In state 0, drawContent advances those counters each frame; after the last
 * logo it frees the images and requests transition (1, 0). onLoad sets the state from its result
 * and switches to the login screen for result 1. In state 1 the accept and back keys both reach
 * the login screen through onTransition.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 启动画面场景 - 显示Logo
 */
public final class SplashScene extends GameState {

    //| Logo图片数量
    private static final int LOGO_COUNT = 3;

    //| 每帧显示时间
    private static final int LOGO_DURATION = 20;

    public SplashScene(GameCanvas gameRef) {
        super(gameRef);
        //| 加载Logo图片
        this.game.backgroundSprites = new PixelImage[LOGO_COUNT];
        for (int i = 0; i < LOGO_COUNT; i++) {
            // The files are named logo_0.png, logo_1.png and logo_2.png.
            this.game.backgroundSprites[i] = GameUtil.loadImage(new StringBuffer().append("logo_").append(i).append(".png").toString());
        }
        this.state = 0;
        GameUtil.logoIndex = 0;
        GameUtil.logoTicks = 0;
    }

    /**
     * 更新
     */
    public final void update(byte code) {
        switch (code) {
            // Code 1 asks the canvas to load its resources; other codes are ignored.
            case 1:
                this.game.loadResources();
                break;
        }
    }

    /**
     * 事件处理 - 启动画面不需要处理事件
     */
    public final void onEvent(byte prevState, byte eventType, int param) {
    }

    /**
     * 进入场景动作
     */
    public final void onEnter(byte transition) {
        this.game.backgroundSprites = null;  //| 释放Logo资源
    }

    /**
     * 退出场景动作
     */
    public final void onExit(byte transition) {
    }

    /**
     * 处理转场请求
     */
    public final void onTransition(byte from, byte to) {
        switch (to) {
            case 6:
                this.game.switchScreen(this.game.loginScreen, (byte) 0, (byte) 1);
                return;
            case 7:
                this.game.switchScreen(this.game.loginScreen, (byte) 0, (byte) 1);
                break;
        }
    }

    /**
     * 设置状态
     */
    public final void onLoad(byte result) {
        // state chooses what drawContent paints: 0 for the logo sequence and 1 for the prompt.
        this.state = result;
        clearInputFlags();  //| 清空按键状态
        
        switch (result) {
            case 1:
                this.game.switchScreen(this.game.loginScreen, (byte) 0, (byte) 1);
                break;
        }
    }

    /**
     * 绘制内容
     */
    public final void drawContent(Graphics g) {
        switch (this.state) {
            case 0:  //| 播放Logo动画
                // A logo advances when any key is down or after 20 ticks. With no key pressed,
                // logo 0 stays for ticks 1 to 19, and the 20th tick moves to logo 1 and resets the
                // count.
                if (this.game.keysDown != 0 || ++GameUtil.logoTicks >= LOGO_DURATION) {
                    clearInputFlags();
                    GameUtil.logoTicks = 0;
                    // After the third logo the index would be 3. The images are dropped and the
                    // index is reset to 0 before returning, so the array is never read at 3.
                    if (++GameUtil.logoIndex >= LOGO_COUNT) {
                        //| 所有Logo播放完毕
                        this.game.backgroundSprites = null;
                        System.gc();
                        requestTransition((byte) 1, (byte) 0);
                        GameUtil.logoIndex = 0;
                        return;
                    }
                }
                // A missing image leaves that frame unpainted. Otherwise the screen is filled
                // white and the logo is centred at (120, 160) using anchor 3.
                if (this.game.backgroundSprites[GameUtil.logoIndex] != null) {
                    GameCanvas.fillArea(g, 16777215, null);
                    this.game.backgroundSprites[GameUtil.logoIndex].draw(g, 120, 160, 3);
                }
                break;
                
            case 1:
                GameUtil.drawBackdrop(g);
                // drawLoading returns the position where prompt string 200 is drawn.
                int[] pos = this.game.drawLoading(g, 12, null, 80);
                GameUtil.drawWavyText(g, GameUtil.getStringById(200), pos[0], pos[1], 7289603, 17);
                GameScreen.drawFooterLabels(g, GameUtil.getStringById(198), GameUtil.getStringById(199));
                this.game.handlePointer();
                
                // Accept is checked before back, so it wins when both are pressed. The two keys
                // pass targets 6 and 7 to onTransition, and both switch to the login screen.
                if (isKeyPressed(GameCanvas.keyMaskAccept)) {
                    onTransition((byte) 0, (byte) 6);
                } else if (isKeyPressed(GameCanvas.keyMaskBack)) {
                    onTransition((byte) 1, (byte) 7);
                }
                break;
        }
    }

}
