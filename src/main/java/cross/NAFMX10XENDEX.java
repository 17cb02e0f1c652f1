/*
 * Serves as the MIDlet entry point. The first startApp builds a GameCanvas, wraps it in a
 * MenuScreen that has this object as its Lifecycle, shows it and launches it. Later starts show
 * that same canvas again and resume its controller. Both destroyApp and the exit callback end in
 * shutdown.
 */
package cross;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MenuScreen;
import unnamed.GameData;
import unnamed.AppHost;
import unnamed.Lifecycle;
import unnamed.GameView;
import unnamed.GameCanvas;

public class NAFMX10XENDEX extends MIDlet implements Lifecycle {

 public Display display;
 public AppHost screen;
 public static NAFMX10XENDEX instance;

 public NAFMX10XENDEX() {
  display = Display.getDisplay(this); 
  instance = this;
 }

 public void startApp() throws MIDletStateChangeException {
  // Null only until the first start, so a later call is a return from a pause.
  if (screen == null) {
   GameView canvas = new GameCanvas();
   canvas.setUseGameActions(true);
   screen = new MenuScreen(canvas);
   screen.setLifecycle(this);
   display.setCurrent(screen.getCanvas());
   screen.launch();
  } else {
   display.setCurrent(screen.getCanvas());
   screen.getController().resume();
  }
 }

 /**
  * Needs instance, which the constructor sets and shutdown clears.
  */
 public static final String readAppProperty(String key) {
  String value = instance.getAppProperty(key);
  if (value != null) {
   value = value.trim();
  }
  return value;
 }

 public void pauseApp() {
  if (screen != null) {
   screen.pause();
  }
 }

 public void destroyApp(boolean unconditional) {
  shutdown();
 }

 public void shutdown() {
  screen.releaseResources();
  GameData.instance = null;
  instance = null;
  notifyDestroyed();
 }

 public void exit() {
  shutdown();
 }
}
