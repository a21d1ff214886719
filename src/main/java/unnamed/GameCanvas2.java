/*
 * Keeps keyboard input as bitmasks and passes key and pointer events to the driver held by the key
 * canvas. handleKeyEvent maps each mapped key code to one bit and updates the held mask and the
 * per-frame pressed and released masks. endFrame clears the per-frame masks and counts down the
 * input lock that resetInput sets. The static helpers reach the active instance through
 * GameSystem.getKeyCanvas().scene, and setScreen binds a screen to the painter made in the
 * constructor before the driver renders it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * ゲーム用キャンバス(キー入力・ポインタ入力の受付)
 */
public final class GameCanvas2 extends Canvas 
{

	static
	{
		// キー割り当て表(生成のみで参照されない)
		int[] keyMapIds = {32, 1, 64, 4, 16, 8, 131072, 2, 262144};
	}

	/** このフレームで押されたキー */
	private int justPressedMask;
	/** 押下中のキー */
	private int downMask;
	/** このフレームで離されたキー */
	private int justReleasedMask;
	/** 入力を無効にする残りフレーム数 */
 	private int lockCount;
	/** 描画先 */
	private Graphics2 screenGraphics;
  
   /**
    * 任意のキー状態の取得
    */
	public static boolean isKeyDown(int key) 
    {
		// Reads the held mask of the key canvas's instance; a key value combining several bits
		// returns true if any of them is held.
		KeyCanvas canvas = GameSystem.getKeyCanvas();
		return ((canvas.scene.downMask & key) != 0);
	}

	public static void resetInput(int waitFrames) 
    {
		KeyCanvas canvas = GameSystem.getKeyCanvas();
		GameCanvas2 scene = canvas.scene;
		// While lockCount is above zero, handleKeyEvent and all pointer handlers return early, so
		// input is ignored for that many endFrame calls.
		scene.lockCount    = waitFrames;
		// Clearing downMask without calling driver.releaseKey means a key still held reads as up
		// until it is pressed again.
		scene.justPressedMask  = 0;
		scene.downMask         = 0;
		scene.justReleasedMask = 0;
	}

	/**
	 * システム経過時間の取得
	 * @return	システム経過時間
	 */
	public static long elapsedTime()
	{
		return GameSystem.currentTimeMs() - GameSystem.getKeyCanvas().startTime;
	}

   /**
    * 画面の横幅の取得
    */
	public final int getWidth() 
    {
		// The size comes from GameSystem's parameters, not from the Canvas itself.
		return GameSystem.getFirstParam(GameSystem.getParams());  
	}
  
  /**
   * 画面の縦幅の取得
   */
	public final int getHeight() 
    {
		return GameSystem.getSecondParam(GameSystem.getParams());
	}

	public final void keyPressed(int code) 
    {
		// Platform codes are turned into internal codes first, so the switch in handleKeyEvent
		// sees internal numbers.
		handleKeyEvent(GameSystem.toInternalCode(code), true);
	}

	public final void keyReleased(int code) 
    {
		handleKeyEvent(GameSystem.toInternalCode(code), false);
	}

	/**
	 * Repeats change nothing; a held key stays set in downMask from its press.
	 */
	public final void keyRepeated(int code) 
    {
	}

	/**
	 * リソースの確保
	 */
	public GameCanvas2() 
    {
	    this.screenGraphics = Factory.newPainter();
        GameSystem.markKeyMapDirty(GameSystem.getKeyboard());
	}
      
	/**
	 * フレーム毎の入力状態の更新
	 */
	public final void endFrame() 
	{
		// The lock counts down once per frame and stops at zero; resetInput(3) followed by three
		// endFrame calls lets input through again.
		if(0 < lockCount) 
		{
			lockCount--;  
		}
		// justPressedMask and justReleasedMask hold one frame's events only, while downMask is kept until
		// the key's release event.
		justPressedMask  = 0;
		justReleasedMask = 0;
	}

	public final void setScreen(GameSystem screen) 
    {
		Graphics2 graphics = this.screenGraphics; 
		// A painter already marked ready is detached first; binding the new screen does not set
		// ready again.
		if (graphics.ready)
		{
			graphics.impl = null;
			graphics.ready = false;
		}
		graphics.impl = screen;
		GameSystem.getKeyCanvas().driver.render(this.screenGraphics);
	}

	public final void paint(Graphics g) 
    {
	}
  
	public final void handleKeyEvent(int code, boolean pressed)
	{
		// Events arriving while locked are dropped, not queued.
		if(0 < lockCount) 
		{
			return;
		}
		int mask;
		// Each mapped code gets its own bit, for example KEY_NUM5 gives 4096; unmapped codes give
		// 0.
		switch (code) 
		{
			case 1:		mask = 1;			break;
			case 2:		mask = 2;			break;
			case 3:		mask = 4;			break;
			case 4:		mask = 8;			break;
			case 7:		mask = 16;			break;
			case 8:		mask = 1048576;		break;
			case 9:		mask = 524288;		break;
			case 10:	mask = 8388608;		break;
			case 11:	mask = 2097152;		break;
			case 12:	mask = 4194304;		break;
			case 13:	mask = 32;			break;
			case 14:	mask = 64;			break;
			case KEY_POUND:	mask = 262144;		break;
			case KEY_STAR:	mask = 131072;		break;
			case KEY_NUM0:	mask = 128;			break;
			case KEY_NUM1:	mask = 256;			break;
			case KEY_NUM2:	mask = 512;			break;
			case KEY_NUM3:	mask = 1024;		break;
			case KEY_NUM4:	mask = 2048;		break;
			case KEY_NUM5:	mask = 4096;		break;
			case KEY_NUM6:	mask = 8192;		break;
			case KEY_NUM7:	mask = 16384;		break;
			case KEY_NUM8:	mask = 32768;		break;
			case KEY_NUM9:	mask = 65536;		break;
			default:	mask = 0;			break;
		}

		if(mask == 0)
        {
			if (GameSystem.toExternalCode(code) != 0)
			{
				elapsedTime();
			}
		}
		else
		{
			elapsedTime();
			InputListener2 driver = GameSystem.getKeyCanvas().driver;
			if(pressed)
			{  
				// A press and a release in the same frame leave the bit set in both justPressedMask and
				// justReleasedMask but clear in downMask.
				justPressedMask |= mask;
				downMask |= mask;
				// Masks are updated before the driver is told, so a driver calling isKeyDown sees
				// the new state.
				driver.pressKey(mask);
			}  
			else
			{
				justReleasedMask |= mask;
				downMask &= ~mask;
				driver.releaseKey(mask);
			}
		}  
	}

	public final void handlePointerPress(int x, int y)
	{
		if(lockCount > 0)
		{
			return;
		}
		
		InputListener2 driver = GameSystem.getKeyCanvas().driver;
		elapsedTime();
		getHeight();
		driver.handlePointer(x, y);
	}
  
	public final void handlePointerRelease(int x, int y)
	{ 
		if (lockCount > 0)
		{
			return;
		}

		InputListener2 driver = GameSystem.getKeyCanvas().driver;
		elapsedTime();
		driver.releasePointer(x, y);
	}
 
	public final void handlePointerDrag(int x, int y)
	{
        if (lockCount > 0)
        {
        	return;
		}
        
		InputListener2 driver = GameSystem.getKeyCanvas().driver;
		elapsedTime();
		driver.dragPointer(x, y);
	}
}
