package unnamed;

import javax.microedition.lcdui.Graphics;

public class ImageItem extends MenuItem {
   private boolean enabled;
   private String detailText;

   public ImageItem() {
      super(3, MenuScreen.isPremium ? 5 : 4, true);
      int slot = 0;
      this.setEntry(slot++, 2, 28);
      this.setEntry(slot++, 39, 28);
      this.setEntry(slot++, 17, 20);
      this.setEntry(slot++, 12, -2);
      // Reserves one subtitle line plus 1 px above the list for detailText.
      this.extraHeight = ListView.fontSubtitle.getHeight() + 1;
   }

   /**
    * detailText is drawn centered, clipped to clipLeft..clipRight,
    * and the previous clip is then restored. drawString throws on a null string, so handleEvent
    * must set detailText first.
    */
   public void draw(Graphics graphics) {
      super.draw(graphics);
      if (this.clipLeft < this.clipRight) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         graphics.setClip(this.clipLeft, 0, Math.max(0, this.clipRight - this.clipLeft), this.owner.height);
         graphics.setColor(ListView.colorNormal);
         graphics.setFont(ListView.fontSubtitle);
         graphics.drawString(this.detailText, this.owner.width >> 1, this.listTop - ListView.fontSubtitle.getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }

   public boolean handleEvent(AppHost host) {
      GameSession session = GameData.instance.getSession();
      PageEntry page = session.currentEntry;
      this.detailText = "(" + session.name + ")";
      this.subtitle = page.name + " - " + GameData.formatTime(page.time);
      super.handleEvent(host);
      return true;
   }

   public void activate(int index) {
      // demoMode is true only for the second item.
      RaceScreen.demoMode = index == 1;
      // Items 2 and 39 copy the session label into the titles of owner items 14 and 25.
      if (super.itemIds[index] == 2 || super.itemIds[index] == 39) {
         GameSession session = GameData.instance.getSession();

         MenuItem target;
         if (super.itemIds[index] == 2) {
            target = (MenuItem)this.owner.getScreen(14);
            target.title = session.name;
         }

         if (super.itemIds[index] == 39) {
            target = (MenuItem)this.owner.getScreen(25);
            target.title = session.name;
         }
      }

      super.activate(index);
   }

   public void setFocused(boolean focused) {
      if (focused) {
         PageEntry page = GameData.instance.getSession().currentEntry;
      }

      super.setFocused(focused);
   }

   public boolean isItemEnabled(int index) {
      // Without premium every item is enabled. With premium, index 2 follows enabled.
      if (!MenuScreen.isPremium) {
         return true;
      } else {
         return index == 2 ? this.enabled : true;
      }
   }
}
