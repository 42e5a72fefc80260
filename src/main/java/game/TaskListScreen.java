/*
 * Lists the quests from MapScreen.tasks that are not finished, each marked ready or not ready, in
 * a scrolling menu drawn over the darkened previous screen. The left soft key opens a detail text
 * box for the entry returned by getFirstTitle, and the right soft key closes that box or, from the
 * list, goes back. Each menu entry's title is the quest's index in tasks as a string, which is
 * parsed to find the quest again. LEFT/RIGHT game actions open the story or main menu screen in
 * either state.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.InputManager;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public final class TaskListScreen extends Screen {
	private static TaskListScreen instance;
	private ScrollingText taskMenu;
	private TextBox detailText;
	/**
	 * Shared sprites loaded once by loadIcons: index 0 uses animation "rw" and is always drawn,
	 * while index 1 uses "queding" and is drawn only while the list is shown.
	 */
	public static Sprite[] icons;

	/* Get the singleton instance */
	public static TaskListScreen getInstance() {
		if (instance == null) {
			instance = new TaskListScreen();
		}
		return instance;
	}
	public static void loadIcons() {
		if (icons == null) {
			icons = new Sprite[2];
			icons[0] = Sprite.load("ui.an");
			icons[0].setAnimation("rw", 0);
			icons[1] = Sprite.load("ui.an");
			icons[1].setAnimation("queding", 0);
		}
	}
	private TaskListScreen() {
		loadIcons();
	}

	public final void show(Screen back) {
		// The menu is rebuilt on every show so it reflects the current quest states.
		taskMenu = new ScrollingText(136, 180,4, null);

		for (int i = 0; i < MapScreen.tasks.size(); i++) {
			Quest task = (Quest) MapScreen.tasks.elementAt(i);
			if(!(task.finished)){
				// Finished quests are skipped, so the keys need not be contiguous; for example, if
				// quest 0 is finished and quest 1 is not, the only entry is "1".
				taskMenu.add(String.valueOf(i), task.title+(Quest.checkReady(task)?" 已完成":" 未完成"));
			}
            
		}
		taskMenu.setColors(0xf2f047, 0xff0000);
		super.show(back);
	}

	public final void paint(Graphics g) {
		previous.paint(g);
		GraphicsUtil.tileImage(g, GraphicsUtil.darkMask, 0, 0, screenWidth, screenHeight);
		icons[0].paint(g, 0, -1);
		icons[0].nextFrame();
		if (detailText != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			detailText.startScroll();
			detailText.paint(g, 50, 120 - 5);
		} else {
			icons[1].paint(g, 0, -screenHeight + 17);
			icons[1].nextFrame();
			taskMenu.render(g, 50, 145 - 15);
		}
	}

	public final void handleKey(int key) {
		int action = canvas.getGameAction(key);
		if (action == Canvas.LEFT) {
			// These jumps happen before the rest of the handling, and the same key is still
			// processed below.
			StoryScreen.getInstance().show(MapScreen.getInstance());
		}else if(action==Canvas.RIGHT){
			MainMenuScene.getInstance().show(MapScreen.getInstance());
		}
		if (detailText == null) {
			if (key == InputManager.rightSoftKey) {
				goBack();
				return;
			}
			if (taskMenu.size() <= 0)
				return;
			if (key == InputManager.leftSoftKey) {
				// getFirstTitle returns a key stored at add time, so parsing it gives the quest's
				// position in MapScreen.tasks.
				int id = Integer.parseInt(taskMenu.getFirstTitle());
				Quest quest = (Quest) MapScreen.tasks.elementAt(id);
                String text = quest.title+"\n"+quest.description+"\n完成状态:";
                if(quest.ready){
                	text += "已完成，请尽快提交任务！";
                }else if(quest.enemy!=null){
                	text += quest.enemy[4]+"/"+quest.enemy[3];
                }else{
                	text+="未完成";
                }
				detailText = new TextBox(
				        text, 136, 120 - 10,4, null, false);
				detailText.setColor(0xffffff);
			}
		} else {

			if (key == InputManager.rightSoftKey) {
				// Clearing the detail box returns to the list on the next paint.
				detailText = null;
				return;
			}
			if (action == Canvas.UP) {
				detailText.scrollUp();
			} else if (action == Canvas.DOWN) {
				detailText.scrollDown();
			}
		}
	}
}
