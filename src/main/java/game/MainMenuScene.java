/*
 * Draws an in-game menu over the previous screen with a highlight that moves over four options. UP
 * and DOWN move the selection with wrap-around, and LEFT and RIGHT jump to the task list or the
 * status panel. FIRE or the left soft key acts on the option: go back, open a second menu, open
 * the about screen, or ask to confirm exit. action records which question is open so that
 * onDialogResult can handle the answer to the confirm dialog.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.InputManager;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public final class MainMenuScene extends Screen {

	private static MainMenuScene instance;
	public static Sprite[] sprites;
	public static boolean confirmExit;
	private int selection;// 菜单选项 0到3
	private String action;

	public static MainMenuScene getInstance() {
		if (instance == null) {
			instance = new MainMenuScene();
		}
		return instance;
	}

	private MainMenuScene() {
		loadResources();
	}

	public static void loadResources() {
		if (sprites == null) {
			sprites = new Sprite[3];
			sprites[0] = Sprite.load("ui.an");
			sprites[0].setAnimation("xt", 0);
			sprites[1] = Sprite.load("ui.an");
			sprites[1].setAnimation("tmk", 0);
			sprites[2] = Sprite.load("ui.an");
			sprites[2].setAnimation("xtz", 0);
		}
	}

	public void show(Screen fromScene) {
		// Each time the menu opens, the selection goes back to the first option.
		selection = 0;
		super.show(fromScene);
	}

	public void paint(Graphics g) {
		previous.paint(g);// 绘制地图
		GraphicsUtil.tileImage(g, GraphicsUtil.darkMask, 0, 0, screenWidth, screenHeight);
		sprites[0].paint(g, 0, 0);
		sprites[0].nextFrame();
		// The highlight sprite moves down 26 pixels per option, drawn with a -selection * 26
		// offset.
		sprites[1].paint(g, 0, -selection * 26);
		sprites[1].nextFrame();
		sprites[2].paint(g, 0, 0);
		sprites[2].nextFrame();
	}

	public void handleKey(int keyCode) {
		if (keyCode == InputManager.rightSoftKey) {
			goBack();
			return;
		}
		int gameKey = canvas.getGameAction(keyCode);
		if (gameKey == Canvas.UP) {// 上下移动
			// Moving up from option 0 wraps to 3, and moving down from 3 wraps to 0.
			selection--;
			if (selection < 0) {
				selection = 3;
			}
		} else if (gameKey == Canvas.DOWN) {
			selection++;
			if (selection > 3) {
				selection = 0;
			}
		} else if (gameKey == Canvas.LEFT) {
			TaskListScreen.getInstance().show(MapScreen.getInstance());
		} else if (gameKey == Canvas.RIGHT) {
			GameScene.getInstance().show(MapScreen.getInstance());
		} else if (gameKey == Canvas.FIRE || keyCode == InputManager.leftSoftKey) {
			if (selection == 0) {
				confirmExit = false;
				goBack();
			} else if (selection == 1) {
				MainMenuScene2.getInstance().show(this);
				confirmExit = false;
				MainMenuScene2.getInstance().show(this);
			} else if (selection == 2) {
				confirmExit = false;
				AboutScreen.getInstance().open(this, 1);
			} else if (selection == 3) {
				// Only the exit option sets action here; the "sound" branch in onDialogResult
				// handles that value when set.
				action = "exit";
				confirmExit = true;
				ConfirmScreen.getInstance().openDialog(this, "确定要退出游戏吗？",
						new String[] { "是", "否" });
			}
		}
	}

	public void onDialogResult(int btnIndex) {
		// Takes back the current screen from the dialog before acting on its answer.
		currentScreen = this;
		if ("sound".equals(action)) {
			if (btnIndex == 0) {
				MusicPlayer.setVolume(6);
				MusicPlayer.playTrack("0.mid");
			} else {
				MusicPlayer.setVolume(0);
				MusicPlayer.stop();
			}
		} else if ("exit".equals(action)) {
			// Button 0 is the first label passed to openDialog, the yes answer.
			if (btnIndex == 0) {// 是，退出
				LoadingScreen.getInstance().startScene(this);
			}
		}
	}
}
